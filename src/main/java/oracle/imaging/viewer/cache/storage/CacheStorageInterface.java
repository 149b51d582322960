/*
 * Where the viewer cache keeps its objects: the rendered pages of a document's version, their page
 * information and the object's status, cleaned up when they expire.
 */
package oracle.imaging.viewer.cache.storage;

import java.io.InputStream;
import java.util.List;

import oracle.imaging.RenderingException;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectID;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectStatus;
import oracle.imaging.viewer.cache.cachedobject.PageInfo;

public interface CacheStorageInterface
{
  void runCleanup();

  InputStream loadObject(CacheObjectID objectID) throws RenderingException;

  CacheObjectStatus getObjectState(CacheObjectID objectID) throws RenderingException;

  CacheObjectStatus getDocumentState(String documentID, long version) throws RenderingException;

  void prepForCaching(CacheObjectID objectID) throws RenderingException;

  String getTransformTempDirectory(CacheObjectID objectID) throws RenderingException;

  void saveTempFilesToCacheStorage(String tempPath, CacheObjectID objectID) throws RenderingException;

  int getDocumentPageCount(CacheObjectID id) throws RenderingException;

  List<PageInfo> getDocumentPageInfo(String documentID, long version) throws RenderingException;

  void resetCacheObjectStorage(CacheObjectID objectID) throws RenderingException;
}
