/*
 * A cached page's number, its size in pixels at 96 DPI and the resolution it was rendered at, kept
 * serialized in the document's ".info" file.
 */
package oracle.imaging.viewer.cache.cachedobject;

import java.io.Serializable;

public class PageInfo implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final int pageNumber;
  private final int width;
  private final int height;
  private final int xDpi;
  private final int yDpi;

  public PageInfo(int pageNumber, int width, int height, int xDpi, int yDpi)
  {
    this.pageNumber = pageNumber;
    this.width = width;
    this.height = height;
    this.xDpi = xDpi;
    this.yDpi = yDpi;
  }

  @Override
  public String toString()
  {
    return "page " + pageNumber + " " + width + "x" + height + " at " + xDpi + "x" + yDpi + " dpi";
  }
}
