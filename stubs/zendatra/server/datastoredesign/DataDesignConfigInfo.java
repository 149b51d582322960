/* Stand-in of the host server core: which query reads a component's installed version. */
package zendatra.server.datastoredesign;

public class DataDesignConfigInfo
{
  public String m_query;
  public String m_table;

  public void setQueryInfo(String query, String table)
  {
    m_query = query;
    m_table = table;
  }

  /** The versions to record once the install is done: key to "key=version". */
  public java.util.Map<String, String> m_configTableValues = new java.util.LinkedHashMap<>();
}
