/*
 * The cached annotation set of one document version as a user of one permission mask sees it: its
 * file in the cache location (none when the document has no annotations) and the document status
 * it was loaded at.
 */
package oracle.imaging.pagecache;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Serializable;

public class AnnotCacheEntry implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final String itemCurrentStatus;
  private final String contentCacheFilename;

  public AnnotCacheEntry(String itemCurrentStatus, String contentCacheFilename)
  {
    this.itemCurrentStatus = itemCurrentStatus;
    this.contentCacheFilename = contentCacheFilename;
  }

  public String getItemCurrentStatus()
  {
    return itemCurrentStatus;
  }

  public String getContentCacheFilename()
  {
    return contentCacheFilename;
  }

  /** The cached annotation set, or null when the document has none. */
  public InputStream getInputStream() throws FileNotFoundException
  {
    return contentCacheFilename == null ? null : new FileInputStream(contentCacheFilename);
  }
}
