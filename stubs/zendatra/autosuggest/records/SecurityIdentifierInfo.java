/* Stand-in of the host server core: the auto-suggest engine: the security identifier of an item. */
package zendatra.autosuggest.records;

public class SecurityIdentifierInfo
{
  public String m_identifier;
}
