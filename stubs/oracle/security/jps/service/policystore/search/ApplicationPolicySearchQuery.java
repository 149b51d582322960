/*
 * Stand-in of the platform security API: a search of application policies: by name (EXACT a value,
 * ANY every one), or several such searches, any of which matches.
 */
package oracle.security.jps.service.policystore.search;

import java.util.List;

import oracle.security.jps.search.SearchQuery;

public class ApplicationPolicySearchQuery extends SearchQuery
{
  public enum SEARCH_PROPERTY
  {
    NAME
  }

  private final String value;
  private final MATCHER matcher;
  private final List<ApplicationPolicySearchQuery> queries;

  public ApplicationPolicySearchQuery(SEARCH_PROPERTY property, boolean negation, ComparatorType comparator, String value,
    MATCHER matcher)
  {
    this.value = value;
    this.matcher = matcher;
    this.queries = null;
  }

  public ApplicationPolicySearchQuery(List<ApplicationPolicySearchQuery> queries, boolean negation, boolean isOr)
  {
    this.value = null;
    this.matcher = null;
    this.queries = queries;
  }

  /** Whether the application of that name is one the search finds. */
  public boolean matches(String name)
  {
    if (queries != null)
    {
      return queries.stream().anyMatch(q -> q.matches(name));
    }
    return matcher == MATCHER.ANY || name.equals(value);
  }
}
