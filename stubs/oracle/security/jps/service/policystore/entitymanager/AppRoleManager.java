/* Stand-in of the platform security API: the application roles of an application policy. */
package oracle.security.jps.service.policystore.entitymanager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.security.jps.service.policystore.PolicyObjectNotFoundException;
import oracle.security.jps.service.policystore.info.AppRoleEntry;

public class AppRoleManager implements java.io.Serializable
{
  private final Map<String, AppRoleEntry> roles = new LinkedHashMap<String, AppRoleEntry>();

  public synchronized AppRoleEntry getAppRole(String name) throws PolicyObjectNotFoundException
  {
    AppRoleEntry role = roles.get(name);
    if (role == null)
    {
      throw new PolicyObjectNotFoundException(name);
    }
    return role;
  }

  public synchronized AppRoleEntry createAppRole(String name)
  {
    AppRoleEntry role = new AppRoleEntry(name);
    // A role already held under the name is replaced without error in this stub, unlike the
    // platform API, whose createAppRole refuses a duplicate with
    // PolicyObjectAlreadyExistsException.
    roles.put(name, role);
    return role;
  }

  public synchronized List<AppRoleEntry> getAppRoles(oracle.security.jps.service.policystore.search.AppRoleSearchQuery query)
  {
    List<AppRoleEntry> found = new ArrayList<AppRoleEntry>();
    for (AppRoleEntry role : roles.values())
    {
      if (query.matches(role.getName()))
      {
        found.add(role);
      }
    }
    return found;
  }

  /** Removes the role; whether it was there. */
  public synchronized boolean removeAppRole(String name)
  {
    return roles.remove(name) != null;
  }

  /** The roles whose names match the pattern, "*" matching any text. */
  public synchronized List<AppRoleEntry> getAppRoles(String pattern)
  {
    String regex = ("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q");
    List<AppRoleEntry> found = new ArrayList<AppRoleEntry>();
    for (AppRoleEntry role : roles.values())
    {
      if (role.getName().matches(regex))
      {
        found.add(role);
      }
    }
    return found;
  }
}
