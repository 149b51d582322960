/* Stand-in of the host server core: one step of a migration, a statement on the instance's database. */
package zendatra.apputilities.installer;

import zendatra.data.DataException;
import zendatra.data.Workspace;

public class MigrateItem
{
  protected final String m_sql;

  public MigrateItem(String sql)
  {
    m_sql = sql;
  }

  public void run(Workspace ws) throws DataException
  {
    ws.executeSQL(m_sql);
  }

  public String toString()
  {
    return m_sql;
  }
}
