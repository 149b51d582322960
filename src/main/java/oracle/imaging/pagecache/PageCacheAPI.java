/*
 * What the rendering and document services ask of the page cache: the cached source and
 * transformed files of a document, its page count, and dropping its cached annotations.
 */
package oracle.imaging.pagecache;

import oracle.imaging.Document;
import oracle.imaging.ImagingException;

public interface PageCacheAPI
{
  String getDocumentCachePath(Document document) throws ImagingException;

  String getTransformedSourcePath(Document document) throws ImagingException;

  int getDocumentPageCount(Document document) throws ImagingException;

  void removeDocumentAnnotationSet(Document document) throws ImagingException;
}
