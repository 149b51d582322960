/*
 * Stand-in of the host server core: what a migration of a server instance works with, the
 * instance's directories, its database and the items still to run.
 */
package zendatra.apputilities.installer;

import java.util.ArrayList;
import java.util.List;
import zendatra.common.ReportProgress;
import zendatra.data.DataBinder;
import zendatra.data.Workspace;

public class MigrationEnvironment
{
  public ReportProgress m_reportProgress;
  public String m_migrateType;
  public String m_productName;
  /** The bin directory of the instance migrated (its zendatra.cfg) and the home of the new server. */
  public String m_sourceBinDir;
  public String m_targetHomeDir;
  public String m_dbType;
  public String m_jdbcDriver;
  public String m_jdbcConnectionString;
  public String m_jdbcUser;
  public String m_jdbcPassword;
  public String m_jdbcPasswordEncoding;
  public DataBinder m_binder = new DataBinder();
  public Workspace m_workspace;
  public List<MigrateItem> m_items = new ArrayList<>();
  public int m_currentItemIndex;
}
