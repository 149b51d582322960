/*
 * One document version's render in the session's render cache.
 */
package oracle.imaging.services.render;

import java.io.Serializable;

import oracle.imaging.RenderOptions;

public class RenderCacheItem implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final String documentStatus;
  /**
   * Set when the item is built; RenderCache replaces an item on every setItem rather than changing
   * it, so this is the time of the latest one.
   */
  private final long lastModifiedDate = System.currentTimeMillis();
  /**
   * -1 when unknown, as after a failed render; CacheInterface then asks the viewer cache for the
   * count instead.
   */
  private final int docPageCount;
  private final RenderOptions.RotationStop rotation;
  private final int scaleFactor;
  /**
   * Non-null only for a failed render, whose item also has a null rotation and a scale of 0.
   */
  private final String errorMessage;

  RenderCacheItem(String documentStatus, int docPageCount, RenderOptions.RotationStop rotation, int scaleFactor,
    String errorMessage)
  {
    this.documentStatus = documentStatus;
    this.docPageCount = docPageCount;
    this.rotation = rotation;
    this.scaleFactor = scaleFactor;
    this.errorMessage = errorMessage;
  }

  public String getDocumentStatus()
  {
    return documentStatus;
  }

  public long getLastModifiedDate()
  {
    return lastModifiedDate;
  }

  public int getDocPageCount()
  {
    return docPageCount;
  }

  public RenderOptions.RotationStop getRotation()
  {
    return rotation;
  }

  public int getScaleFactor()
  {
    return scaleFactor;
  }

  public String getErrorMessage()
  {
    return errorMessage;
  }
}
