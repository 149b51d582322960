/*
 * The cached content of one document version: its file in the cache location, the document status
 * it was loaded at, its page count (0 when the content is not paged images) and whether it is a
 * sealed document.
 */
package oracle.imaging.pagecache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;

import javax.activation.DataSource;
import javax.activation.FileDataSource;

public class DocumentCacheEntry implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final String itemCurrentStatus;
  private final String contentCacheFilename;
  private final int pageCount;
  private final boolean sealed;

  public DocumentCacheEntry(String itemCurrentStatus, String contentCacheFilename, int pageCount, boolean sealed)
  {
    this.itemCurrentStatus = itemCurrentStatus;
    this.contentCacheFilename = contentCacheFilename;
    this.pageCount = pageCount;
    this.sealed = sealed;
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

  public boolean isSealed()
  {
    return sealed;
  }

  /** The cached content; its file may have been cleaned out of the cache location since. */
  public DataSource getDataSource() throws FileNotFoundException
  {
    File file = new File(contentCacheFilename);
    if (!file.isFile())
    {
      throw new FileNotFoundException(contentCacheFilename);
    }
    return new FileDataSource(file);
  }
}
