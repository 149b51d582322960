/*
 * Stand-in of the platform security API: authorization checks. The resources granted to a subject
 * are those of the grants of the current application (AppSecurityContext) to its principals, by name.
 */
package oracle.security.jps.util;

import java.security.Principal;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import javax.security.auth.Subject;
import oracle.security.jps.JpsContextFactory;
import oracle.security.jps.JpsException;
import oracle.security.jps.runtime.AppSecurityContext;
import oracle.security.jps.service.policystore.ApplicationPolicy;
import oracle.security.jps.service.policystore.PolicyStore;
import oracle.security.jps.service.policystore.info.GrantEntry;
import oracle.security.jps.service.policystore.info.PermissionEntry;
import oracle.security.jps.service.policystore.info.PrincipalEntry;
import oracle.security.jps.service.policystore.info.resource.ResourceActionsEntry;
import oracle.security.jps.service.policystore.info.resource.ResourceEntry;

public class JpsAuth
{
  public static Set<ResourceActionsEntry> getGrantedResources(Subject subject, boolean checkPermission)
  {
    PolicyStore store;
    try
    {
      store = (PolicyStore) JpsContextFactory.getContextFactory().getContext().getServiceInstance(PolicyStore.class);
    }
    catch (JpsException e)
    {
      throw new IllegalStateException(e);
    }
    ApplicationPolicy policy = store.getApplicationPolicy(AppSecurityContext.getApplicationID());
    Set<String> names = new LinkedHashSet<String>();
    for (Principal principal : subject.getPrincipals())
    {
      names.add(principal.getName());
    }
    Map<String, ResourceActionsEntry> granted = new LinkedHashMap<String, ResourceActionsEntry>();
    synchronized (policy)
    {
      for (GrantEntry grant : policy.getGrants())
      {
        boolean isGrantee = false;
        for (PrincipalEntry principal : grant.getGranteeEntry().getPrincipalEntries())
        {
          // Only names are compared, so a grantee principal of any class matches a subject
          // principal of the same name; the platform's grants name a principal by class and by
          // name.
          isGrantee |= names.contains(principal.getName());
        }
        for (PermissionEntry permission : isGrantee ? grant.getPermissionEntries() : new java.util.ArrayList<PermissionEntry>())
        {
          String key = permission.getResourceType() + "/" + permission.getResourceName();
          ResourceActionsEntry entry = granted.get(key);
          if (entry == null)
          {
            entry = new ResourceActionsEntry(new ResourceEntry(permission.getResourceType(), permission.getResourceName(),
              null, null), new LinkedHashSet<String>());
            granted.put(key, entry);
          }
          for (String action : permission.getAction().split(","))
          {
            entry.getActions().add(action.trim());
          }
        }
      }
    }
    return new LinkedHashSet<ResourceActionsEntry>(granted.values());
  }
}
