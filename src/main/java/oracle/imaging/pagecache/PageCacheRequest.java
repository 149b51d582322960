/*
 * What a cache loader is asked to load: the document and, for annotations, the permission mask of
 * the annotation set wanted.
 */
package oracle.imaging.pagecache;

import oracle.imaging.Document;

public class PageCacheRequest
{
  private final Document document;
  private final long securityFlags;

  public PageCacheRequest(Document document)
  {
    this(document, 0);
  }

  public PageCacheRequest(Document document, long securityFlags)
  {
    this.document = document;
    this.securityFlags = securityFlags;
  }

  public Document getDocument()
  {
    return document;
  }

  public long getSecurityFlags()
  {
    return securityFlags;
  }
}
