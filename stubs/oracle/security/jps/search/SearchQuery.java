/* Stand-in of the platform security API: a search of the policy store; how a value is matched. */
package oracle.security.jps.search;

public class SearchQuery
{
  public enum MATCHER
  {
    EXACT, ANY
  }
}
