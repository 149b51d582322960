/* Stand-in of the platform security API: an application's policy, kept in memory: its roles,
 * resource types, resources and the grants of permissions to principals. */
package oracle.security.jps.service.policystore;

import java.util.ArrayList;
import java.util.List;

import oracle.security.jps.service.policystore.entitymanager.AppRoleManager;
import oracle.security.jps.service.policystore.entitymanager.ResourceManager;
import oracle.security.jps.service.policystore.entitymanager.ResourceTypeManager;
import oracle.security.jps.service.policystore.info.AppRoleEntry;
import oracle.security.jps.service.policystore.info.GrantEntry;
import oracle.security.jps.service.policystore.info.GranteeEntry;
import oracle.security.jps.service.policystore.info.PermissionEntry;
import oracle.security.jps.service.policystore.info.PrincipalEntry;

public class ApplicationPolicy implements java.io.Serializable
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
      if (users.contains(memberName(user)))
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

  /** The manager of the class asked for (roles, resource types, resources, grants). */
  public Object getEntityManager(Class<?> managerClass) throws PolicyStoreException
  {
    if (managerClass == ResourceManager.class)
    {
      return resources;
    }
    if (managerClass == ResourceTypeManager.class)
    {
      return resourceTypes;
    }
    if (managerClass == AppRoleManager.class)
    {
      return appRoles;
    }
    if (managerClass == oracle.security.jps.service.policystore.entitymanager.GrantManager.class)
    {
      return new oracle.security.jps.service.policystore.entitymanager.GrantManager(this);
    }
    throw new PolicyStoreException("No entity manager " + managerClass.getName());
  }

  public synchronized AppRoleEntry createAppRole(String name, String displayName, String description,
    oracle.security.jps.config.ExtendedProperty attributes) throws PolicyStoreException
  {
    if (!appRoles.getAppRoles(name).isEmpty())
    {
      throw new PolicyObjectAlreadyExistsException(name);
    }
    AppRoleEntry role = appRoles.createAppRole(name);
    role.setDisplay(displayName, description);
    return role;
  }

  public synchronized void alterAppRole(String name, String description, String displayName)
    throws PolicyStoreException
  {
    appRoles.getAppRole(name).setDisplay(displayName, description);
  }

  /** Removes the role; one that still holds grants only when they go with it. */
  public synchronized void removeAppRole(String name, boolean removeGrants) throws PolicyStoreException
  {
    appRoles.getAppRole(name);
    List<GrantEntry> held = new ArrayList<GrantEntry>();
    for (GrantEntry grant : grants)
    {
      for (PrincipalEntry principal : grant.getGranteeEntry().getPrincipalEntries())
      {
        if (principal.getName().equals(name) && AppRoleEntry.TYPE.equals(principal.getType()))
        {
          held.add(grant);
        }
      }
    }
    if (!held.isEmpty() && !removeGrants)
    {
      throw new ApplicationRoleInUseException(name);
    }
    grants.removeAll(held);
    appRoles.removeAppRole(name);
    roleMembers.remove(name);
  }

  /** Makes the principal a member of the application role. */
  public synchronized void addPrincipalToAppRole(java.security.Principal principal, String role) throws PolicyStoreException
  {
    appRoles.getAppRole(role);
    addAppRoleMember(role, memberName(principal));
  }

  /** A user by its name, an enterprise role (a group) apart from a user of the same name. */
  private static String memberName(java.security.Principal principal)
  {
    return (principal instanceof oracle.igf.ids.Group) ? "group:" + principal.getName() : principal.getName();
  }

  /** Grants the permissions to the principals. */
  public synchronized void grant(List<PrincipalEntry> principals, Object codeSource, List<PermissionEntry> permissions)
  {
    grants.add(new GrantEntry(new GranteeEntry(new ArrayList<PrincipalEntry>(principals)),
      new ArrayList<PermissionEntry>(permissions)));
  }

  /** Takes the permissions (same type, resource and actions) from the grants to exactly these principals. */
  public synchronized void revoke(List<PrincipalEntry> principals, Object codeSource, List<PermissionEntry> permissions)
  {
    for (java.util.Iterator<GrantEntry> it = grants.iterator(); it.hasNext(); )
    {
      GrantEntry grant = it.next();
      if (!new java.util.HashSet<PrincipalEntry>(grant.getGranteeEntry().getPrincipalEntries())
        .equals(new java.util.HashSet<PrincipalEntry>(principals)))
      {
        continue;
      }
      grant.getPermissionEntries().removeIf(p -> permissions.stream().anyMatch(r -> r.getResourceType().equals(
        p.getResourceType()) && r.getResourceName().equals(p.getResourceName()) && r.getAction().equals(p.getAction())));
      if (grant.getPermissionEntries().isEmpty())
      {
        it.remove();
      }
    }
  }

  /** The grants, to read and change. */
  public List<GrantEntry> getGrants()
  {
    return grants;
  }
}
