/*
 * Stand-in of the host server core: the archiver's handler of one archive (IDC_Name, aArchiveName
 * in its binder). Its export selects the released revisions (with their primary files' original
 * names) and writes them as the archive's batch file (batch.hda); a command runs with the archive's
 * directory and a binder.
 */
package zendatra.server.archive;

import java.io.IOException;
import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;

public class ArchiveHandler
{
  public Workspace m_workspace;
  public DataBinder m_binder;
  public ExecutionContext m_cxt;

  public DataBinder getDataBinder()
  {
    return m_binder;
  }

  /** The archive's settings (archive.hda of its directory); null when they cannot be read. */
  public DataBinder getArchiveData()
  {
    try
    {
      return ArchiveUtils.readArchiveFileForCollection(ArchiveUtils.getCollection(m_binder).m_name,
        m_binder.getLocal("aArchiveName"), false);
    }
    catch (ServiceException e)
    {
      return null;
    }
  }

  protected String getArchiveDir()
  {
    return ArchiveUtils.buildArchiveDirectory(ArchiveUtils.getCollection(m_binder).m_location,
      m_binder.getLocal("aArchiveName"));
  }

  public void doExport() throws DataException, ServiceException, IOException
  {
    DataResultSet batch = doExportQuery();
    DataBinder batchBinder = new DataBinder();
    batchBinder.addResultSet("ExportResults", batch);
    executeCommand(getArchiveDir(), batchBinder);
    ResourceUtils.serializeDataBinder(getArchiveDir(), "batch.hda", batchBinder, true, false);
  }

  protected DataResultSet doExportQuery() throws ServiceException, DataException
  {
    DataResultSet rows = new DataResultSet();
    rows.copy(m_workspace.createResultSetSQL("SELECT r.*, m.*, d.dOriginalName FROM Revisions r JOIN DocMeta m"
      + " ON r.dID = m.dID LEFT JOIN Documents d ON r.dID = d.dID WHERE r.dReleaseState = 'Y' ORDER BY r.dID"));
    return rows;
  }

  public void executeCommand(String dir, DataBinder binder) throws DataException, ServiceException
  {
    binder.putLocal("aArchiveDir", dir);
  }
}
