/* Stand-in of the identity directory API: an attribute condition of a search; "*" in the value
 * matches any text, an empty value any name. */
package oracle.igf.ids;

public class SearchFilter
{
  public static enum Operator
  {
    EQUALS
  }

  private final String attribute;
  private final String value;

  public SearchFilter(String attribute, Operator operator, String value)
  {
    this.attribute = attribute;
    this.value = value;
  }

  boolean matches(String name)
  {
    String regex = ("\\Q" + value + "\\E").replace("*", "\\E.*\\Q");
    return name != null && (value.isEmpty() || java.util.regex.Pattern.compile(regex, java.util.regex.Pattern.CASE_INSENSITIVE).matcher(name).matches());
  }
}
