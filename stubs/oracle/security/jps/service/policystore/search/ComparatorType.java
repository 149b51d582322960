/* Stand-in of the platform security API: how a search property is compared. */
package oracle.security.jps.service.policystore.search;

public enum ComparatorType
{
  EQUALITY
}
