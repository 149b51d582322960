/* Stand-in of the platform security API: a search of application roles by name. */
package oracle.security.jps.service.policystore.search;

import oracle.security.jps.search.SearchQuery;

public class AppRoleSearchQuery extends SearchQuery
{
  public enum SEARCH_PROPERTY
  {
    NAME
  }

  private final String value;
  private final MATCHER matcher;

  public AppRoleSearchQuery(SEARCH_PROPERTY property, boolean negation, ComparatorType comparator, String value,
    MATCHER matcher)
  {
    this.value = value;
    this.matcher = matcher;
  }

  public boolean matches(String name)
  {
    return matches(name, value, matcher);
  }
}
