/* Stand-in of the host server core: the auto-suggest engine: its column names. */
package zendatra.autosuggest;

public class AutoSuggestConstants
{
  public static final String FIELD_AUTOSUGGEST_IDENTIFIER = "AutoSuggestIdentifier";
  public static final String FIELD_AUTOSUGGEST_GUID = "AutoSuggestGUID";
}
