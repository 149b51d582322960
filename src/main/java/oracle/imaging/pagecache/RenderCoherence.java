/*
 * The three caches the page cache keeps its entries in (documents, annotation sets, transformed
 * documents), each entry kept for an idle time, and the listeners that tidy up after them.
 */
package oracle.imaging.pagecache;

public interface RenderCoherence
{
  void initializeDocListener();

  void initializeAnnotationListener();

  void initializeXFormedDocEventListener();

  void destroyDocsCache();

  void destroyAnnotsCache();

  void destroyXFormedDocsCache();

  boolean isDocsCacheEntryPresent(String id);

  DocumentCacheEntry getDocsCacheEntry(String id);

  void setDocsCacheEntry(String id, DocumentCacheEntry entry, long idleMillis);

  void removeDocsCacheEntry(String id);

  boolean isAnnotationCacheEntryPresent(String id);

  AnnotCacheEntry getAnnotationCacheEntry(String id);

  void setAnnotationCacheEntry(String id, AnnotCacheEntry entry, long idleMillis);

  void removeAnnotationCacheEntry(String id);

  boolean isXFormedDocsCacheEntryPresent(String id);

  XformedDocCacheEntry getXFormedDocCacheEntry(String id);

  void setXFormedDocCacheEntry(String id, XformedDocCacheEntry entry, long idleMillis);

  void removeXFormedDocsCacheEntry(String id);
}
