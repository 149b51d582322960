/* Stand-in of the host server core: the auto-suggest engine: one occurrence of a term, in one item. */
package zendatra.autosuggest.records;

public class OccurrenceInfo
{
  public String m_identifier;

  public String toString()
  {
    return "OccurrenceInfo[" + m_identifier + "]";
  }
}
