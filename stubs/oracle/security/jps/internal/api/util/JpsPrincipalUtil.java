/* Stand-in of the platform security API: the principals of users, enterprise roles (groups) and
 * application roles. */
package oracle.security.jps.internal.api.util;

import java.security.Principal;

import oracle.igf.ids.Group;
import oracle.igf.ids.User;
import oracle.security.jps.service.policystore.info.AppRoleEntry;

public class JpsPrincipalUtil
{
  /** The principal of the user of that name. */
  public static Principal getEnterpriseUserPrincipal(String name) throws oracle.security.jps.JpsException
  {
    return new weblogic.security.principal.WLSUserImpl(name);
  }

  public static Principal getEnterpriseUserPrincipal(User user)
  {
    return user;
  }

  public static Principal getEnterpriseRolePrincipal(String name) throws oracle.security.jps.JpsException
  {
    return new Group(name);
  }

  public static Principal getEnterpriseRolePrincipal(Group group)
  {
    return group;
  }

  public static Principal getPrincipal(final AppRoleEntry role)
  {
    return new Principal() {
      public String getName()
      {
        return role.getName();
      }
    };
  }
}
