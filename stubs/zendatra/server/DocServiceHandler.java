/* Stand-in of the host server core: the document service handler; its counters are the host's IdcCounter. */
package zendatra.server;

import zendatra.common.ServiceException;
import zendatra.data.DataException;

public class DocServiceHandler extends ServiceHandler
{
  /** Puts the next value of the counter into the binder under the name. */
  public void addIncrementID(String table, int increment, String name) throws DataException, ServiceException
  {
    java.math.BigInteger value = zendatra.data.IdcCounterUtils.nextBigIntValue(m_workspace, name);
    m_binder.putLocal(name, String.valueOf(value));
  }

  /** Keeps the request's primary file (primaryFile, uploaded to primaryFile:path) in the vault: vault/<dID>/<name>. */
  public void addFiles() throws DataException, ServiceException
  {
    String path = m_binder.getLocal("primaryFile:path");
    if (path == null)
    {
      throw new ServiceException("!csFileRequired,primaryFile");
    }
    String name = m_binder.getLocal("primaryFile");
    name = new java.io.File((name == null) ? path : name).getName();
    String target = DirectoryLocator.computeVaultPath(name, m_binder);
    zendatra.common.FileUtils.copyFile(path, target);
    // the stored file's descriptor (its path and storage rule), as the postAddFiles filters read it
    zendatra.filestore.BasicIdcFileDescriptor descriptor = new zendatra.filestore.BasicIdcFileDescriptor();
    descriptor.put("path", target);
    String rule = m_binder.getAllowMissing("xStorageRule");
    descriptor.put("StorageRule", (rule == null || rule.isEmpty()) ? "default" : rule);
    m_service.setCachedObject("primaryFile:descriptor", descriptor);
  }

  /**
   * Queues the revision's conversion: a conversion job (RefineryJobs, state New) for the revision
   * the query finds (dID), and the revision waits for it (GENWWW).
   */
  public void processDocConversion(boolean isResubmit, String query) throws DataException, ServiceException
  {
    zendatra.data.ResultSet rset = m_workspace.createResultSet(query, m_binder);
    if (rset == null || !rset.first())
    {
      throw new ServiceException("!csUnableToGetRevInfo," + m_binder.getLocal("dID"));
    }
    m_binder.putLocal("dConvJobID", String.valueOf(zendatra.data.IdcCounterUtils.nextBigIntValue(m_workspace, "ConvJobID")));
    m_workspace.execute("IrefineryJob", m_binder);
    m_binder.putLocal("dStatus", "GENWWW");
    m_workspace.execute("UrevisionStatus", m_binder);
  }

  /** The revision's conversion is done: it is released (RELEASED). */
  public void advanceDocumentState() throws DataException
  {
    m_binder.putLocal("dStatus", "RELEASED");
    m_workspace.execute("UrevisionStatus", m_binder);
  }
}
