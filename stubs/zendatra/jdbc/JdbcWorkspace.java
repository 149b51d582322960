/* Stand-in of the host server core: a workspace on a JDBC database, with its manager. */
package zendatra.jdbc;

import zendatra.data.Workspace;

public interface JdbcWorkspace extends Workspace
{
  JdbcManager getManager();

  /** Column-name translations (column, alias) added to the workspace's map; the database keeps names as given. */
  default void loadColumnMap(zendatra.data.DataResultSet map)
  {
  }

  /** The connection whose query definitions are the workspace's named queries. */
  JdbcConnection getJdbcConnection() throws zendatra.data.DataException;

  /** The SQL as the database takes it; the embedded database takes the server's SQL as it is. */
  default String parseSQL(String sql) throws zendatra.data.DataException
  {
    return sql;
  }
}
