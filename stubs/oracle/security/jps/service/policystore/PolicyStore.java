/*
 * Stand-in of the platform security API: the policy store, kept in memory (a database store). Its
 * applications' roles and their members come from the system property jps.appRoles,
 * "APP/role:user,user;APP/role:user"; an application is added when first asked for.
 */
package oracle.security.jps.service.policystore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.security.jps.service.policystore.search.ApplicationPolicySearchQuery;

public class PolicyStore
{
  private final Map<String, ApplicationPolicy> policies = new LinkedHashMap<String, ApplicationPolicy>();

  public PolicyStore()
  {
    for (String entry : System.getProperty("jps.appRoles", "").split(";"))
    {
      int slash = entry.indexOf('/');
      int colon = entry.indexOf(':');
      if (slash > 0 && colon > slash)
      {
        ApplicationPolicy app = getApplicationPolicy(entry.substring(0, slash).trim());
        for (String user : entry.substring(colon + 1).split(","))
        {
          app.addAppRoleMember(entry.substring(slash + 1, colon).trim(), user.trim());
        }
      }
    }
  }

  public PolicyStoreType getPolicyStoreType()
  {
    return PolicyStoreType.DB;
  }

  public synchronized ApplicationPolicy getApplicationPolicy(String name)
  {
    return policies.computeIfAbsent(name, ApplicationPolicy::new);
  }

  public synchronized List<ApplicationPolicy> getApplicationPolicies(ApplicationPolicySearchQuery query)
  {
    List<ApplicationPolicy> found = new ArrayList<ApplicationPolicy>();
    for (ApplicationPolicy app : policies.values())
    {
      if (query.matches(app.getApplicationName()))
      {
        found.add(app);
      }
    }
    return found;
  }
}
