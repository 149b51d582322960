/*
 * Stand-in of the platform security API: a search of grants: by a grantee principal (a principal,
 * or its entry, by name), or by a permission's resource type or resource name; or several such
 * searches, any (isOr) or all of which hold.
 */
package oracle.security.jps.service.policystore.search;

import java.security.Principal;
import java.util.List;
import oracle.security.jps.search.SearchQuery;
import oracle.security.jps.service.policystore.info.GrantEntry;
import oracle.security.jps.service.policystore.info.PermissionEntry;
import oracle.security.jps.service.policystore.info.PrincipalEntry;

public class GrantSearchQuery extends SearchQuery
{
  public enum SEARCH_PROPERTY
  {
    PRINCIPAL, PRINCIPAL_ENTRY, RESOURCETYPE_NAME, RESOURCE_NAME
  }

  private SEARCH_PROPERTY property;
  private Object value;
  private MATCHER matcher;
  private List<GrantSearchQuery> queries;
  private boolean isOr;

  /**
   * In this stub, negation and comparator are ignored, so a negated query matches as if unnegated;
   * the platform inverts a negated condition.
   */
  public GrantSearchQuery(SEARCH_PROPERTY property, boolean negation, ComparatorType comparator, Object value,
    MATCHER matcher)
  {
    this.property = property;
    this.value = value;
    this.matcher = matcher;
  }

  /**
   * The negation flag is ignored here too, so a negated group of queries gives the same result as
   * the plain group.
   */
  public GrantSearchQuery(List<GrantSearchQuery> queries, boolean negation, boolean isOr)
  {
    this.queries = queries;
    this.isOr = isOr;
  }

  public boolean matches(GrantEntry grant)
  {
    if (queries != null)
    {
      for (GrantSearchQuery query : queries)
      {
        if (query.matches(grant) == isOr)
        {
          return isOr;
        }
      }
      return !isOr;
    }
    if (property == SEARCH_PROPERTY.PRINCIPAL || property == SEARCH_PROPERTY.PRINCIPAL_ENTRY)
    {
      String name = (value instanceof Principal) ? ((Principal) value).getName()
        : (value instanceof PrincipalEntry) ? ((PrincipalEntry) value).getName() : String.valueOf(value);
      for (PrincipalEntry principal : grant.getGranteeEntry().getPrincipalEntries())
      {
        if (matches(principal.getName(), name, matcher))
        {
          return true;
        }
      }
      return false;
    }
    for (PermissionEntry permission : grant.getPermissionEntries())
    {
      String text = (property == SEARCH_PROPERTY.RESOURCETYPE_NAME) ? permission.getResourceType()
        : permission.getResourceName();
      if (matches(text, (String) value, matcher))
      {
        return true;
      }
    }
    return false;
  }
}
