/*
 * Stand-in of the host server core: security checks. A user's privilege on a group is the union
 * of the privileges its roles hold there, as the RoleDefinition table lists them.
 */
package zendatra.shared;

import java.util.Vector;
import zendatra.data.DataResultSet;

public class SecurityUtils
{
  public static boolean isUserOfRole(UserData user, String role)
  {
    Vector roles = (user == null) ? null : user.getAttributes("role");
    for (int i = 0; roles != null && i < roles.size(); i++)
    {
      if (((UserAttribInfo) roles.get(i)).m_attribName.equalsIgnoreCase(role))
      {
        return true;
      }
    }
    return false;
  }

  public static int determineGroupPrivilege(UserData user, String group)
    throws zendatra.data.DataException, zendatra.common.ServiceException
  {
    int priv = 0;
    Vector roles = (user == null) ? null : user.getAttributes("role");
    DataResultSet defs = SharedObjects.getTable("RoleDefinition");
    for (int i = 0; roles != null && i < roles.size(); i++)
    {
      UserAttribInfo role = (UserAttribInfo) roles.get(i);
      if (role.m_attribName.equals("admin"))
      {
        priv |= 15;
      }
      for (boolean more = defs != null && defs.first(); more; more = defs.next())
      {
        if (role.m_attribName.equals(defs.getStringValueByName("dRoleName"))
          && group != null && group.equalsIgnoreCase(defs.getStringValueByName("dGroupName")))
        {
          priv |= Integer.parseInt(defs.getStringValueByName("dPrivilege"));
        }
      }
    }
    return priv;
  }

  /** The user's roles, as attributes of type role; an empty list for no user. */
  public static Vector<UserAttribInfo> getRoleList(UserData user)
  {
    Vector roles = (user == null) ? null : user.getAttributes("role");
    return (roles == null) ? new Vector<>() : roles;
  }
}
