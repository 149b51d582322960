/*
 * The kinds of objects the viewer cache keeps: a document's rendered pages.
 */
package oracle.imaging.viewer.cache.cachedobject;

public enum CacheObjectType
{
  DOCUMENT_PAGE
}
