/* Stand-in of the platform security API: a search of the policy store; how a value is matched. */
package oracle.security.jps.search;

public class SearchQuery
{
  /** Whether the text is found by the value as the matcher compares (null text never). */
  public static boolean matches(String text, String value, MATCHER matcher)
  {
    if (matcher == MATCHER.ANY)
    {
      return true;
    }
    if (text == null || value == null)
    {
      return false;
    }
    return (matcher == MATCHER.BEGINS_WITH) ? text.startsWith(value) : text.equals(value);
  }
  public enum MATCHER
  {
    EXACT, ANY, BEGINS_WITH
  }
}
