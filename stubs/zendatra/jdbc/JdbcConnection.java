/* Stand-in of the host server core: a connection of a JDBC workspace, with its named queries. */
package zendatra.jdbc;

import java.util.Map;
import zendatra.data.DataException;

public class JdbcConnection
{
  protected Map<String, String[]> m_queries;

  /** The queries: name to SQL and parameters. */
  public JdbcConnection(Map<String, String[]> queries)
  {
    m_queries = queries;
  }

  public JdbcQueryDef getQueryDef(String name) throws DataException
  {
    String[] query = m_queries.get(name);
    if (query == null)
    {
      throw new DataException("!csQueryNotFound," + name);
    }
    JdbcQueryDef def = new JdbcQueryDef();
    def.m_name = name;
    def.m_query = query[0];
    return def;
  }
}
