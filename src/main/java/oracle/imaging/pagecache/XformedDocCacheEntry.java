/*
 * The cached transformed (page image) form of one document version: its file in the cache
 * location, the document status it was made at and its page count.
 */
package oracle.imaging.pagecache;

import java.io.Serializable;

public class XformedDocCacheEntry implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final String itemCurrentStatus;
  private final String contentCacheFilename;
  private final int pageCount;

  public XformedDocCacheEntry(String itemCurrentStatus, String contentCacheFilename, int pageCount)
  {
    this.itemCurrentStatus = itemCurrentStatus;
    this.contentCacheFilename = contentCacheFilename;
    this.pageCount = pageCount;
  }

  public String getItemCurrentStatus()
  {
    return itemCurrentStatus;
  }

  public String getContentCacheFilename()
  {
    return contentCacheFilename;
  }

  public int getPageCount()
  {
    return pageCount;
  }
}
