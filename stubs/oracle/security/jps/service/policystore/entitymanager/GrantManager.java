/* Stand-in of the platform security API: the grants of an application policy, searched. */
package oracle.security.jps.service.policystore.entitymanager;

import java.util.ArrayList;
import java.util.List;
import oracle.security.jps.service.policystore.ApplicationPolicy;
import oracle.security.jps.service.policystore.info.GrantEntry;
import oracle.security.jps.service.policystore.search.GrantSearchQuery;

public class GrantManager
{
  private final ApplicationPolicy policy;

  public GrantManager(ApplicationPolicy policy)
  {
    this.policy = policy;
  }

  public List<GrantEntry> getGrants(GrantSearchQuery query)
  {
    List<GrantEntry> found = new ArrayList<GrantEntry>();
    synchronized (policy)
    {
      for (GrantEntry grant : policy.getGrants())
      {
        if (query.matches(grant))
        {
          found.add(grant);
        }
      }
    }
    return found;
  }
}
