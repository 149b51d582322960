/*
 * How the viewer renders a page image from its cache: the page, its format and compression, the fit
 * of the bounding rectangle or the scale (percent), the rotation, and whether annotations are drawn.
 * The renderer sets the scale it used.
 */
package oracle.imaging.rendering.options;

import java.awt.Rectangle;

public class RenderOptions
{
  public static enum CompressionType
  {
    PNG
  }

  public static enum Format
  {
    NATIVE, GIF, JPEG, PNG, TIFF
  }

  public static enum FitMode
  {
    FITBEST, FITHEIGHT, FITWIDTH, FITSCALE
  }

  public static enum RotationStop
  {
    ZERO, NINETY, ONE_EIGHTY, TWO_SEVENTY, PAGE
  }

  private Format format = Format.PNG;
  private Rectangle boundRect;
  private FitMode fitMode = FitMode.FITSCALE;
  private int pageNumber = 1;
  private RotationStop rotation = RotationStop.ZERO;
  private int scaleFactor = 100;
  private boolean withAnnotations;

  /** Sets the format of a MIME type (NATIVE for one not listed) and returns it. */
  public Format setFormat(String mime)
  {
    format = "image/tiff".equals(mime) ? Format.TIFF : "image/jpeg".equals(mime) ? Format.JPEG
      : "image/png".equals(mime) ? Format.PNG : "image/gif".equals(mime) ? Format.GIF : Format.NATIVE;
    return format;
  }

  public void setFormat(Format format)
  {
    this.format = format;
  }

  public Format getFormat()
  {
    return format;
  }

  public void setBoundRect(Rectangle boundRect)
  {
    this.boundRect = boundRect;
  }

  public Rectangle getBoundRect()
  {
    return boundRect;
  }

  public void setFitMode(FitMode fitMode)
  {
    this.fitMode = fitMode;
  }

  public FitMode getFitMode()
  {
    return fitMode;
  }

  public void setPageNumber(int pageNumber)
  {
    this.pageNumber = pageNumber;
  }

  public int getPageNumber()
  {
    return pageNumber;
  }

  public void setRotation(RotationStop rotation)
  {
    this.rotation = rotation;
  }

  public RotationStop getRotation()
  {
    return rotation;
  }

  public void setScaleFactor(int scaleFactor)
  {
    this.scaleFactor = scaleFactor;
  }

  public int getScaleFactor()
  {
    return scaleFactor;
  }

  public void setWithAnnotations(boolean withAnnotations)
  {
    this.withAnnotations = withAnnotations;
  }
}
