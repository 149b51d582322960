/* Stand-in of the host server core: the base of the file store's event implementors. */
package zendatra.filestore.filesystem;

import zendatra.filestore.BaseFileStore;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.filestore.JaldeTro;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.provider.Provider;

public class BaseEventImplementor
{
  protected BaseFileStore m_fileStore;
  protected Provider m_provider;

  public void init(JaldeTro fs, Provider provider)
  {
    m_fileStore = (BaseFileStore) fs;
    m_provider = provider;
  }

  /** Other events leave the file where it is; the web file's time records the change. */
  public void notifyOfEvent(IdcFileDescriptor descriptor, Map data, ExecutionContext cxt)
    throws DataException, ServiceException, IOException
  {
    updateWebFileTimestamp(descriptor);
  }

  public void updateWebFileTimestamp(IdcFileDescriptor descriptor)
  {
    String path = descriptor.getProperty("path");
    if (path != null && new File(path).exists())
    {
      new File(path).setLastModified(System.currentTimeMillis());
    }
  }

  /** The base store keeps files where they are on release. */
  public void renameOnEvent(String type, IdcFileDescriptor descriptor, Map data, ExecutionContext cxt)
    throws DataException, ServiceException, IOException
  {
  }
}
