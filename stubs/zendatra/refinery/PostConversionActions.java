/*
 * Stand-in of the host server core: the content server's handling of a conversion job returned by
 * the refinery; the filters of processRefineryConversionResults get it with the job's directory
 * and binder; the job is converted unless the refinery said otherwise.
 */
package zendatra.refinery;

import java.util.Properties;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.shared.PluginFilters;

public class PostConversionActions
{
  /** The directory the returned job's files were unpacked to. */
  public String m_tempDir;
  protected DataBinder m_binder;
  protected Workspace m_workspace;

  public PostConversionActions(DataBinder binder, Workspace ws)
  {
    m_binder = binder;
    m_workspace = ws;
  }

  public void init()
  {
    m_tempDir = m_binder.getLocal("TempRecieveDir");
  }

  public void processRefineryConversionResults() throws DataException, ServiceException
  {
    // the job's state as the refinery returned it, else converted
    if (m_binder.getLocal("dConversionState") == null)
    {
      m_binder.putLocal("dConversionState", "Converted");
    }
    zendatra.common.ExecutionContextAdaptor cxt = new zendatra.common.ExecutionContextAdaptor();
    cxt.setCachedObject("PostConversionActions", this);
    // the filters' parameters: these actions and the job's binder
    cxt.setCachedObject("processRefineryConversionResults:parameters", new Object[] {this, m_binder});
    PluginFilters.filter("processRefineryConversionResults", m_workspace, m_binder, cxt);
  }

  public Properties getConvertedProps()
  {
    return m_binder.getLocalData();
  }

  /** Removes the job's unpacked files. */
  public void cleanup() throws ServiceException
  {
    if (m_tempDir != null)
    {
      zendatra.common.FileUtils.deleteDirectory(new java.io.File(m_tempDir), true);
    }
  }
}
