/* Stand-in of the host server core: a workspace on a JDBC database, with its manager. */
package zendatra.jdbc;

import zendatra.data.Workspace;

public interface JdbcWorkspace extends Workspace
{
  JdbcManager getManager();
}
