/* Stand-in of the host server core: the base of the file store's metadata implementors (cached file facts). */
package zendatra.filestore.filesystem;

import zendatra.filestore.BaseFileStore;
import zendatra.filestore.BasicIdcFileDescriptor;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.filestore.JaldeTro;

import java.io.File;
import java.util.Map;
import zendatra.common.ExecutionContext;
import zendatra.provider.Provider;

public class BaseMetadataImplementor
{
  protected BaseFileStore m_fileStore;
  protected Provider m_provider;

  public void init(JaldeTro fs, Provider provider)
  {
    m_fileStore = (BaseFileStore) fs;
    m_provider = provider;
  }

  /** Puts the file's size, time and existence (fileSize, lastModified, fileExists) into the cache data. */
  public void updateCacheData(IdcFileDescriptor desc, Map cacheData, ExecutionContext cxt)
  {
    File f = new File(String.valueOf(desc.getProperty("path")));
    if (cacheData != null)
    {
      cacheData.put("fileExists", f.exists() ? "1" : "0");
      cacheData.put("fileSize", String.valueOf(f.length()));
      cacheData.put("lastModified", String.valueOf(f.lastModified()));
    }
    if (desc instanceof BasicIdcFileDescriptor)
    {
      ((BasicIdcFileDescriptor) desc).putCacheValue("fileExists", f.exists() ? "1" : "0");
      ((BasicIdcFileDescriptor) desc).putCacheValue("fileSize", String.valueOf(f.length()));
    }
  }
}
