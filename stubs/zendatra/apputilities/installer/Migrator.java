/*
 * Stand-in of the host server core: migrates a server instance to the current server. It opens
 * the instance's database with the environment's JDBC settings and brings its tables to the
 * server's own (zendatra.host.Host.CORE_TABLES: the tables created where missing, their columns
 * added where missing), one item a statement, reporting each to the environment's progress.
 */
package zendatra.apputilities.installer;

import java.io.File;
import java.math.BigDecimal;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.host.H2Workspace;
import zendatra.host.Host;
import zendatra.util.IdcException;

public class Migrator
{
  public MigrationEnvironment m_environment = new MigrationEnvironment();

  /** Checks the instance is there, opens its database and lists the items. */
  public void init(int flags, Object[] args) throws IdcException
  {
    MigrationEnvironment env = m_environment;
    if (env.m_sourceBinDir == null || !new File(env.m_sourceBinDir, "zendatra.cfg").isFile())
    {
      throw new ServiceException("!csMigrateSourceNotFound," + env.m_sourceBinDir);
    }
    try
    {
      Class.forName(env.m_jdbcDriver);
    }
    catch (ClassNotFoundException e)
    {
      throw new DataException(e, "!csJdbcDriverNotFound," + env.m_jdbcDriver);
    }
    env.m_workspace = new H2Workspace(env.m_jdbcConnectionString, env.m_jdbcUser, env.m_jdbcPassword);
    env.m_binder.putLocal("MigrateType", env.m_migrateType);
    env.m_binder.putLocal("ProductName", env.m_productName);
    for (String sql : Host.CORE_TABLES)
    {
      env.m_items.add(new MigrateItem(sql));
    }
    env.m_currentItemIndex = 0;
  }

  public void doNextMigrateItem() throws IdcException
  {
    MigrationEnvironment env = m_environment;
    MigrateItem item = env.m_items.get(env.m_currentItemIndex);
    item.run(env.m_workspace);
    env.m_currentItemIndex++;
    report(item.toString(), env.m_currentItemIndex);
  }

  public void finishMigrate() throws IdcException
  {
    report("Migrated " + m_environment.m_items.size() + " items", m_environment.m_items.size());
    if (m_environment.m_workspace instanceof H2Workspace)
    {
      ((H2Workspace) m_environment.m_workspace).close();
    }
  }

  protected void report(String msg, int done)
  {
    if (m_environment.m_reportProgress != null)
    {
      m_environment.m_reportProgress.reportProgress(0, msg, BigDecimal.valueOf(done),
        BigDecimal.valueOf(m_environment.m_items.size()));
    }
  }
}
