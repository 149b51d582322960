/*
 * Names one object of the viewer cache: a page of a document's version.
 */
package oracle.imaging.viewer.cache.cachedobject;

import java.io.Serializable;

/**
 * Identifies a cached object by document, object type, page and version. All fields are final and
 * set only in the constructor.
 */
public class CacheObjectID implements Serializable
{
  /**
   * A fixed serialVersionUID keeps serialized ids readable as long as the fields stay the same.
   */
  private static final long serialVersionUID = 1L;

  private final String documentID;
  private final CacheObjectType objectType;
  /**
   * The cache manager uses page 1 to name a whole document version's status and page count.
   */
  private final int pageNumber;
  private final long version;

  public CacheObjectID(String documentID, CacheObjectType objectType, int pageNumber, long version)
  {
    this.documentID = documentID;
    this.objectType = objectType;
    this.pageNumber = pageNumber;
    this.version = version;
  }

  public String getDocumentID()
  {
    return documentID;
  }

  public CacheObjectType getObjectType()
  {
    return objectType;
  }

  public int getPageNumber()
  {
    return pageNumber;
  }

  public long getVersion()
  {
    return version;
  }
}
