/*
 * Stand-in of the host server core: a segment of a file result set, a run of its rows from
 * m_startIndex. Unloaded, its rows are written to a temporary .hda file and released; loaded, they
 * are read back into m_resultSet.
 */
package zendatra.data.fileresultset;

import java.io.File;
import java.io.IOException;
import zendatra.common.Report;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.resource.ResourceUtils;

public class FileResultSetSegment
{
  public int m_startIndex;
  public boolean m_isLoaded;
  public DataResultSet m_resultSet;
  protected FileResultSet m_parent;
  protected File m_file;

  public FileResultSetSegment(FileResultSet parent)
  {
    m_parent = parent;
    m_resultSet = new DataResultSet();
    m_resultSet.mergeFields(parent);
    m_isLoaded = true;
  }

  public void setStartIndex(int index)
  {
    m_startIndex = index;
  }

  public void load()
  {
    if (m_isLoaded)
    {
      return;
    }
    try
    {
      DataBinder binder = ResourceUtils.readDataBinderFromPath(m_file.getPath());
      m_resultSet = new DataResultSet();
      m_resultSet.copy(binder.getResultSet("Segment"));
      m_isLoaded = true;
    }
    catch (Exception e)
    {
      Report.error("system", "unable to load the result set segment " + m_file, e);
    }
  }

  public void unload() throws zendatra.common.ServiceException
  {
    if (!m_isLoaded)
    {
      return;
    }
    try
    {
      if (m_file == null)
      {
        m_file = File.createTempFile("rsetsegment", ".hda");
        m_file.deleteOnExit();
      }
    }
    catch (IOException e)
    {
      throw new zendatra.common.ServiceException(e, "!csUnableToWriteResultSetSegment");
    }
    DataBinder binder = new DataBinder();
    binder.addResultSet("Segment", m_resultSet);
    ResourceUtils.serializeDataBinder(m_file.getParent(), m_file.getName(), binder, true, false);
    m_resultSet = null;
    m_isLoaded = false;
  }
}
