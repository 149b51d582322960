/* Stand-in of the platform security API: a search of resource types by name, every condition added holding. */
package oracle.security.jps.service.policystore.search;

import java.util.ArrayList;
import java.util.List;
import oracle.security.jps.search.SearchQuery;

public class ResourceTypeSearchQuery extends SearchQuery
{
  public enum SEARCH_PROPERTY
  {
    NAME
  }

  private final List<Object[]> conditions = new ArrayList<Object[]>();

  public void addQuery(SEARCH_PROPERTY property, boolean negation, ComparatorType comparator, String value,
    MATCHER matcher)
  {
    conditions.add(new Object[] {value, matcher});
  }

  public boolean matches(String name)
  {
    for (Object[] condition : conditions)
    {
      if (!matches(name, (String) condition[0], (MATCHER) condition[1]))
      {
        return false;
      }
    }
    return true;
  }
}
