/*
 * Gives the viewer cache its storage: the cache directory on disk.
 */
package oracle.imaging.viewer.cache.storage;

import oracle.imaging.RenderingException;
import oracle.imaging.viewer.cache.storage.disk.DiskAdaptor;

public class StorageAdaptorFactory
{
  public static CacheStorageInterface loadStorageAdaptor() throws RenderingException
  {
    return new DiskAdaptor();
  }
}
