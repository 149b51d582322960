/* Stand-in of the host server core: the auto-suggest engine: the description of an index. */
package zendatra.autosuggest.records;

public class MetaInfo
{
  public String m_field;
}
