/* Stand-in of the platform security API: an application's policy, kept in memory: its roles,
 * resource types, resources and the grants of permissions to principals. */
package oracle.security.jps.service.policystore;

import java.util.ArrayList;
import java.util.List;

import oracle.security.jps.service.policystore.entitymanager.AppRoleManager;
import oracle.security.jps.service.policystore.entitymanager.ResourceManager;
import oracle.security.jps.service.policystore.entitymanager.ResourceTypeManager;
import oracle.security.jps.service.policystore.info.GrantEntry;

public class ApplicationPolicy
{
  private final AppRoleManager appRoles = new AppRoleManager();
  private final ResourceTypeManager resourceTypes = new ResourceTypeManager();
  private final ResourceManager resources = new ResourceManager();
  private final List<GrantEntry> grants = new ArrayList<GrantEntry>();
  private String name;
  private final java.util.Map<String, java.util.Set<String>> roleMembers = new java.util.LinkedHashMap<>();

  public ApplicationPolicy()
  {
  }

  public ApplicationPolicy(String name)
  {
    this.name = name;
  }

  public String getApplicationName()
  {
    return name;
  }

  /** Makes the user a member of the application role. */
  void addAppRoleMember(String role, String user)
  {
    roleMembers.computeIfAbsent(role, r -> new java.util.LinkedHashSet<>()).add(user);
  }

  /** The application roles the user is a member of. */
  public List<oracle.security.jps.principals.JpsApplicationRole> getAllGrantedAppRoles(java.security.Principal user)
    throws PolicyStoreException
  {
    List<oracle.security.jps.principals.JpsApplicationRole> roles = new ArrayList<>();
    roleMembers.forEach((role, users) -> {
      if (users.contains(user.getName()))
      {
        roles.add(new oracle.security.jps.principals.JpsApplicationRole(role));
      }
    });
    return roles;
  }

  public AppRoleManager getAppRoleManager()
  {
    return appRoles;
  }

  public ResourceTypeManager getResourceTypeManager()
  {
    return resourceTypes;
  }

  public ResourceManager getResourceManager()
  {
    return resources;
  }

  /** The grants, to read and change. */
  public List<GrantEntry> getGrants()
  {
    return grants;
  }
}
