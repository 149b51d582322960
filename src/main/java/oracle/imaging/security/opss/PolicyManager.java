/*
 * The imaging application's policy in the platform policy store: its application roles, the
 * grants of rights on definition and document resources to users, groups and roles, and the
 * members a user belongs to.
 */
package oracle.imaging.security.opss;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.imaging.BasePermissions;
import oracle.imaging.BaseSecurity;
import oracle.imaging.Definition;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.SecurityMember;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;
import oracle.security.jps.service.policystore.ApplicationPolicy;
import oracle.security.jps.service.policystore.PolicyObjectNotFoundException;
import oracle.security.jps.service.policystore.entitymanager.AppRoleManager;
import oracle.security.jps.service.policystore.info.AppRoleEntry;
import oracle.security.jps.service.policystore.info.GrantEntry;
import oracle.security.jps.service.policystore.info.GranteeEntry;
import oracle.security.jps.service.policystore.info.InfoFactory;
import oracle.security.jps.service.policystore.info.PermissionEntry;
import oracle.security.jps.service.policystore.info.PrincipalEntry;
import oracle.security.jps.service.policystore.info.common.InvalidArgumentException;
import oracle.security.jps.service.policystore.info.resource.ResourceActionsEntry;
import oracle.security.jps.service.policystore.info.resource.ResourceEntry;

/**
 * Holds one ApplicationPolicy and answers policy questions for the current session. Reads and
 * edits of its grants lock that policy, and checks compare each grant's grantees with the
 * principal entries of the session's user, groups and roles. Permission entries are built one per
 * right from BasePermissions objects, and are turned back into Document or Definition permissions
 * by their action names. Application roles are looked up and created through an AppRoleManager
 * that the caller passes in.
 */
public class PolicyManager
{
  /**
   * Shared instance, made on the first getInstance and dropped by reset; both methods lock the
   * class, so two threads can't build two instances.
   */
  private static PolicyManager instance;
  private final ApplicationPolicy appPolicy = new ApplicationPolicy();

  public static synchronized PolicyManager getInstance()
  {
    if (instance == null)
    {
      instance = new PolicyManager();
    }
    return instance;
  }

  public static synchronized void reset()
  {
    // The next getInstance builds a new manager with a new ApplicationPolicy, so grants added to
    // the old one are not carried over.
    instance = null;
  }

  public ApplicationPolicy getAppPolicy()
  {
    return appPolicy;
  }

  public List<AppRoleEntry> searchAppRoles(AppRoleManager manager, String name) throws ImagingException
  {
    // A null or blank name is replaced by "*"; any other name is passed on untrimmed.
    return manager.getAppRoles(name == null || name.trim().isEmpty() ? "*" : name);
  }

  public PrincipalEntry getAppRole(AppRoleManager manager, String name) throws ImagingException
  {
    try
    {
      return manager.getAppRole(name);
    }
    catch (PolicyObjectNotFoundException e)
    {
      // A role the store lacks becomes ImagingException TCM-06022 with the role name, in the
      // user's locale; other failures pass through unchanged.
      throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-06022", new String[] {name});
    }
  }

  public PrincipalEntry createAppRole(AppRoleManager manager, String name)
  {
    return manager.createAppRole(name);
  }

  /** The principal entries of the session's user, groups and roles. */
  private List<PrincipalEntry> currentPrincipals() throws ImagingException
  {
    List<PrincipalEntry> principals = new ArrayList<PrincipalEntry>();
    SessionData session = SessionContext.getSessionData();
    // Without a session the list is empty, so only grants with no grantees can match.
    if (session != null)
    {
      for (SecurityMember member : session.getAllMembers())
      {
        principals.add(principalOf(member));
      }
    }
    return principals;
  }

  private static PrincipalEntry principalOf(SecurityMember member) throws ImagingException
  {
    // Roles become application role entries by name; users and groups are resolved to principals
    // through IdentityManager.
    return member.getType() == SecurityMember.Type.ROLE ? new AppRoleEntry(member.getName())
      : IdentityManager.getInstance().getPrincipalEntry(IdentityManager.getInstance().getPrincipal(member));
  }

  private static boolean targets(PermissionEntry p, ResourceEntry resource)
  {
    // A permission targets the resource only when both its type and its name are equal.
    return p.getResourceType().equals(resource.getResourceTypeName()) && p.getResourceName().equals(resource.getName());
  }

  public List<GrantEntry> getGrantEntries(ResourceEntry resource)
  {
    List<GrantEntry> found = new ArrayList<GrantEntry>();
    synchronized (appPolicy)
    {
      for (GrantEntry grant : appPolicy.getGrants())
      {
        for (PermissionEntry p : grant.getPermissionEntries())
        {
          if (targets(p, resource))
          {
            found.add(grant);
            // Each grant is listed once, even when several of its permissions target the resource.
            break;
          }
        }
      }
    }
    return found;
  }

  /** Removes the grants on the resource; with all, the grants that also hold other permissions too. */
  public void removeGrants(ResourceEntry resource, boolean all)
  {
    synchronized (appPolicy)
    {
      for (Iterator<GrantEntry> it = appPolicy.getGrants().iterator(); it.hasNext();)
      {
        GrantEntry grant = it.next();
        // onResource stays true only if every permission of the grant targets the resource, and
        // any turns true if at least one does. Example: removing R, a grant on R and S has any
        // true and onResource false, so it is removed only when all is set. A grant with no
        // permissions is never removed.
        boolean onResource = true;
        boolean any = false;
        for (PermissionEntry p : grant.getPermissionEntries())
        {
          onResource &= targets(p, resource);
          any |= targets(p, resource);
        }
        if (any && (onResource || all))
        {
          it.remove();
        }
      }
    }
  }

  public void privilegedGrant(ApplicationPolicy policy, PrincipalEntry principal, List<PermissionEntry> permissions)
  {
    // An empty list adds no grant at all.
    if (permissions.isEmpty())
    {
      return;
    }
    List<PrincipalEntry> grantees = new ArrayList<PrincipalEntry>();
    grantees.add(principal);
    // This locks the policy passed in; it keeps out the other methods only when that policy is
    // this manager's appPolicy.
    synchronized (policy)
    {
      policy.getGrants().add(new GrantEntry(new GranteeEntry(grantees), permissions));
    }
  }

  /** Whether the session's user, one of its groups or roles is granted the permission. */
  public boolean hasPermission(PermissionEntry permission) throws ImagingException
  {
    List<PrincipalEntry> principals = currentPrincipals();
    synchronized (appPolicy)
    {
      for (GrantEntry grant : appPolicy.getGrants())
      {
        // A grant counts only when every one of its grantees is among the session's principals. A
        // grant to a user and a group needs both, and a grant with no grantees counts for anyone.
        if (!principals.containsAll(grant.getGranteeEntry().getPrincipalEntries()))
        {
          continue;
        }
        for (PermissionEntry p : grant.getPermissionEntries())
        {
          // Type, name and action must all be equal.
          if (p.getResourceType().equals(permission.getResourceType()) && p.getResourceName().equals(permission.getResourceName())
              && p.getAction().equals(permission.getAction()))
          {
            return true;
          }
        }
      }
    }
    return false;
  }

  /** The resources the session's members are granted actions on, with those actions. */
  public Set<ResourceActionsEntry> getCurrentUserGrantedResources() throws ImagingException
  {
    List<PrincipalEntry> principals = currentPrincipals();
    Map<String, Set<String>> actions = new HashMap<String, Set<String>>();
    Map<String, ResourceEntry> resources = new HashMap<String, ResourceEntry>();
    synchronized (appPolicy)
    {
      for (GrantEntry grant : appPolicy.getGrants())
      {
        if (!principals.containsAll(grant.getGranteeEntry().getPrincipalEntries()))
        {
          continue;
        }
        for (PermissionEntry p : grant.getPermissionEntries())
        {
          // Grants are merged by resource type and name, so one resource found in two grants gives
          // one entry with the union of their actions. Example: view from one grant and modify
          // from another give one entry holding both.
          String key = p.getResourceType() + "/" + p.getResourceName();
          try
          {
            resources.put(key, appPolicy.getResourceManager().getResource(p.getResourceType(), p.getResourceName()));
          }
          catch (PolicyObjectNotFoundException e)
          {
            // A permission whose resource the resource manager can't find is left out, and adds
            // neither resource nor action.
            continue;
          }
          if (!actions.containsKey(key))
          {
            actions.put(key, new HashSet<String>());
          }
          actions.get(key).add(p.getAction());
        }
      }
    }
    Set<ResourceActionsEntry> result = new HashSet<ResourceActionsEntry>();
    for (String key : resources.keySet())
    {
      result.add(new ResourceActionsEntry(resources.get(key), actions.get(key)));
    }
    return result;
  }

  /** Deletes a resource, and with its grants when asked. */
  public void deleteResource(String resourceTypeName, String resourceName, boolean removeGrants) throws ImagingException
  {
    try
    {
      // A missing resource ends the call quietly, with no grant removed.
      ResourceEntry resource = appPolicy.getResourceManager().getResource(resourceTypeName, resourceName);
      if (removeGrants)
      {
        // Grants are removed first, with all set, so grants that also cover other resources go
        // too.
        removeGrants(resource, true);
      }
      appPolicy.getResourceManager().deleteResource(resourceTypeName, resourceName);
    }
    catch (PolicyObjectNotFoundException e)
    {
      return;
    }
  }

  /** One permission entry for each right the permissions hold. */
  public List<PermissionEntry> createPermissionEntries(String resourceTypeName, String resourceName, BasePermissions permissions)
    throws InvalidArgumentException
  {
    List<PermissionEntry> entries = new ArrayList<PermissionEntry>();
    for (BasePermissions.Permission key : permissions.getKeys())
    {
      // Only rights set to true give entries. Example: with view and delete set, there are two
      // entries, whose actions are those rights' property names.
      if (permissions.getPermission(key))
      {
        entries.add(InfoFactory.newPermissionEntry(resourceTypeName, ResourceConstants.RESOURCE_PERM_CLASS, resourceName, key.getPropName()));
      }
    }
    return entries;
  }

  private static void grantActions(BasePermissions permissions, List<PermissionEntry> entries)
  {
    for (PermissionEntry entry : entries)
    {
      for (BasePermissions.Permission key : permissions.getKeys())
      {
        // Matching is by property name. Actions that no key uses are ignored, and no key is ever
        // set back to false.
        if (key.getPropName().equals(entry.getAction()))
        {
          permissions.setPermission(key, true);
        }
      }
    }
  }

  public Document.Permissions createDocumentPermissions(List<PermissionEntry> entries)
  {
    // Every right starts false, so only rights named by an entry end up true.
    Document.Permissions permissions = new Document.Permissions(false);
    grantActions(permissions, entries);
    return permissions;
  }

  public Definition.Permissions createDefinitionPermissions(List<PermissionEntry> entries)
  {
    Definition.Permissions permissions = new Definition.Permissions(false);
    grantActions(permissions, entries);
    return permissions;
  }

  /** Creates the application roles that security entries name and the store does not hold yet. */
  public void ensureSecurityItems(List<? extends BaseSecurity> security) throws ImagingException
  {
    // Null security needs nothing.
    if (security == null)
    {
      return;
    }
    for (BaseSecurity item : security)
    {
      // Only role entries are checked; users and groups are left as they are.
      if (item.getType() == SecurityMember.Type.ROLE)
      {
        IdentityManager.getInstance().verifyApplicationRole(item.getName());
      }
    }
  }

  /** The groups of the user, as security members. */
  public List<SecurityMember> getUserSecurityGroupMembers(String userName) throws ImagingException
  {
    List<SecurityMember> groups = new ArrayList<SecurityMember>();
    for (String group : IdentityManager.getInstance().getUser(userName).getGroups())
    {
      // Group names are trimmed of surrounding spaces before they become members.
      groups.add(new SecurityMember(group.trim(), SecurityMember.Type.GROUP));
    }
    return groups;
  }

  /**
   * The application roles granted to the session's user or groups. Roles here are only grantees of
   * rights; no user or group is made a member of one, so there are none.
   */
  public List<SecurityMember> getUserSecurityRoleMembers(SessionData sessionData) throws ImagingException
  {
    return new ArrayList<SecurityMember>();
  }
}
