/*
 * The viewer cache manager as its callers reach it (bound as
 * ejb.oracle.imaging.viewer.CacheManager): documents are queued at a priority to have their pages
 * rendered into the viewer cache, and their page count there is read back (-1 while not ready), with
 * their status and their pages' sizes.
 */
package oracle.imaging.viewer.cache.manager;

import java.util.List;

import oracle.imaging.RenderingException;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectStatus;
import oracle.imaging.viewer.cache.cachedobject.PageInfo;

public interface ViewerCache
{
  public static enum CachePriority
  {
    CACHE_PRIORITY_LOW, CACHE_PRIORITY_MED
  }

  void addDocumentToCache(String documentId, long version, CachePriority priority, int maxPages) throws RenderingException;

  int getDocumentPageCount(String documentId, long version) throws RenderingException;

  CacheObjectStatus getDocumentStatus(String documentId, long version) throws RenderingException;

  List<PageInfo> getDocumentPageInfo(String documentId, Long version) throws RenderingException;
}
