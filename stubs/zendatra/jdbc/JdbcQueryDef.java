/* Stand-in of the host server core: a named query's definition, its SQL text. */
package zendatra.jdbc;

public class JdbcQueryDef
{
  public String m_name;
  public String m_query;
}
