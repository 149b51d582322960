/* Stand-in of the host server core: the auto-suggest engine: the description of a context, its table and whether it is a security context. */
package zendatra.autosuggest.records;

public class ContextInfo
{
  public String m_table;
  public boolean m_isSecurityContext;

  public String getTable()
  {
    return m_table;
  }

  public boolean isSecurityContext()
  {
    return m_isSecurityContext;
  }
}
