/* Stand-in of the host server core: one parameter of a named query. */
package zendatra.data;

public class QueryParameterInfo
{
  public String m_name;

  public QueryParameterInfo(String name)
  {
    m_name = name;
  }
}
