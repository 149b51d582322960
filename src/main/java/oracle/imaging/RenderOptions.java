/*
 * Holds the settings for turning a stored image into a rendered view: output format, rotation,
 * scale percentage, fit mode, page number, whether annotations are drawn, an optional bounding
 * rectangle and a request URL. The setters for scale, page and bounds check their input and throw
 * ImagingException with a message key when it is out of range, leaving the old value in place. The
 * class is bound to XML by field, so the nested RenderBoundRect stands in for java.awt.Rectangle
 * in the XML form, and getBoundRect converts it back. RenderResult extends this class, so each
 * result carries these fields as well.
 */
package oracle.imaging;

import java.awt.Rectangle;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Rendering options for Imaging
 * 
 * This class supplies a variety of options that control the conversion of an image into some other form.
 * The defaults will provide a TIFF image of 100% size, zero rotation and annotations included.
 * For the rotation angle, see {@link RotationStop}.
 */
@XmlRootElement(name = "RenderOptions")
@XmlAccessorType(XmlAccessType.FIELD)

public class RenderOptions {
  
  /**
   * Inclusive percentage limits checked by setScaleFactor: 20 and 200 are accepted, while 19 and
   * 201 are rejected.
   */
  public static final int MIN_SCALE_FACTOR = 20;
  public static final int MAX_SCALE_FACTOR = 200;
  
  /**
   * Chosen directly through setFormat(OutputFormat) or derived from a MIME string by
   * setFormat(String).
   */
  public static enum OutputFormat {
    /**
     * the native format of the stored image
     */
    NATIVE,
    /**
     * image is converted to Graphics Interchange Format
     */
    GIF,
    /**
     * image is converted to Joint Photographic Experts Group format
     */
    JPEG,
    /**
     * image is converted to Portable Network Graphics format
     */
    PNG,
    /**
     * image is converted to Tagged Image File format
     */
    TIFF
  }

  public static enum CompressionType {
    /**
     * use CCITT Group 4 compression
     */
    FAX4,
    /**
     * use Lempel-Ziv-Welch compression
     */
    LZW
  }

  public static enum FitMode {
    /**
     * fit the image to the smaller of the width or height of the bounding rectangle
     */
    FITBEST,
    /**
     * scale image to fit the bounding rectangle height
     */
    FITHEIGHT,
    /**
     * scale image to fit the bounding rectangle width
     */
    FITWIDTH,
    /**
     * scale image to match the page fit percentage
     */
    FITSCALE 
  }
  
  public static enum RenditionOutput {
   TIFF,    
   ORIGINALORTIFF
  }
  
  public static enum RotationStop {
    /**
     * rotate image zero degrees
     */
    ZERO,
    /**
     * rotate image ninety degrees
     */
    NINETY,
    /**
     * rotate image one-hundred and eighty degrees
     */
    ONE_EIGHTY,
    /**
     * rotate image two-hundred and seventy degrees
     */
    TWO_SEVENTY,
    PAGE;
  }

  /**
   * Private mirror of java.awt.Rectangle holding four plain int fields, so JAXB can marshal the
   * bounds field by field.
   */
  @XmlType(name = "RenderBoundRect")
  @XmlAccessorType(XmlAccessType.FIELD)
  private static class RenderBoundRect {
    //
    // WARNING: order of attributes is important, because these are used in XML marshaling.
    //
    private int x, y, width, height;

    public RenderBoundRect() {
    }

    /**
     * Copies the four values, so later changes to the caller's Rectangle do not alter the stored
     * bounds.
     */
    public RenderBoundRect(Rectangle r) {
      x = r.x;
      y = r.y;
      width = r.width;
      height = r.height;
    }

    /**
     * Builds a new Rectangle on every call.
     */
    public Rectangle toRectangle() {
      return new Rectangle(x, y, width, height);
    }
  }

  /**
   * These initializers give the documented defaults: FITSCALE, TIFF, no rotation, scale 100, page
   * 1 and annotations on.
   */
  private FitMode fitMode = FitMode.FITSCALE;
  private OutputFormat format = OutputFormat.TIFF;
  private RotationStop rotation = RotationStop.ZERO;  
  private int scaleFactor = 100;
  private int pageNumber = 1;
  private boolean withAnnotations = true;
  /**
   * Stays null until setBoundRect succeeds, and getBoundRect reports null until then.
   */
  private RenderBoundRect boundRect;
  private String requestURL;
  
  /**
   * Transient, so the logger is left out of Java serialization and out of JAXB's field binding.
   */
  private transient Logger logger = Logger.getLogger("oracle.imaging.client");

  /**
   * Sets the storage format of the image.
   * Default: TIFF;
   * 
   * @param fmt the format.
   */
  public void setFormat(OutputFormat fmt) {
    format = fmt;
  }

  /**
   * Determine correct format from the mime type.
   * 
   * @param mime supplied mime type as string representation
   * @return class of type OutputFormat
   */
  public OutputFormat setFormat(String mime) {
    // Each comparison is called on the literal, so a null MIME type does not throw and falls
    // through to NATIVE, as does any unlisted type such as image/bmp; matching is exact, so
    // "IMAGE/PNG" also gives NATIVE.
    if ("image/tiff".equals(mime))
      setFormat(OutputFormat.TIFF);
    else if ("image/jpeg".equals(mime))
      setFormat(OutputFormat.JPEG);
    else if ("image/png".equals(mime))
      setFormat(OutputFormat.PNG);
    else if ("image/gif".equals(mime))
      setFormat(OutputFormat.GIF);
    else setFormat(OutputFormat.NATIVE);
    // Returns the format just chosen, so callers can see what the MIME string mapped to.
    return format;
  }  
  /**
   * Gets the storage format for the image
   * 
   * @return the format
   */
  public OutputFormat getFormat() {
    return format;
  }

  /**
   * Set the degrees to rotate the image if other than the page's orientation.
   * Default:  RotationStop.ZERO
   * 
   * @param rot angle to turn the image in ninety-degree increments.
   * @see RotationStop
   */
  public void setRotation(RotationStop rot) {
    rotation = rot;
  }

  /**
   * Get the degrees to rotate the image if other than the original orientation.
   * 
   * @return the angle rotation
   * @see RotationStop
   */
  public RotationStop getRotation() {
    return rotation;
  }

  /**
   * Set the amount to magnify (or reduce) the image to generate the view. Values are percentage
   * uses of the native image's size. The factor implies an integer in the range parameters,
   * i.e. between the constants MIN_SCALE_FACTOR and MAX_SCALE_FACTOR.
   * 
   * Default:	100%
   * Range:	MIN_SCALE_FACTOR - MAX_SCALE_FACTOR;
   * 
   * @param factor integer percentage between MIN_SCALE_FACTOR and MAX_SCALE_FACTOR
   */
  public void setScaleFactor(int factor) throws ImagingException
  {
    // Both bounds are inclusive; a rejected value throws before scaleFactor is assigned, so the
    // previous scale remains.
    if ((MIN_SCALE_FACTOR <= factor) && (MAX_SCALE_FACTOR >= factor))
    {
      scaleFactor = factor;
      // The level check avoids building the log message when INFO logging is off.
      if (logger.isLoggable(Level.INFO))
        logger.info("Set zoom scale to: " + factor);
    }
    else
      throw new ImagingException(Locale.getDefault(), "TCM-07019",
                                 String.valueOf(MIN_SCALE_FACTOR),
                                 String.valueOf(MAX_SCALE_FACTOR));
  }

  /**
   * Set the scale factor using an integer percentage value, optionally checking that
   * it lies between MIN_SCALE_FACTOR and MAX_SCALE_FACTOR.
   * 
   * @param factor integer percentage value
   * @param checkRange if turned off then no range checking is performed on the factor value
   * @throws ImagingException
   */
  public void setScaleFactor(int factor, boolean checkRange) throws ImagingException {
    // With checkRange false any int is stored, including 0 or negative values; with it true, the
    // accepted range matches the one-argument overload.
    if (checkRange && ((MIN_SCALE_FACTOR > factor) || (MAX_SCALE_FACTOR < factor)))
      throw new ImagingException(Locale.getDefault(), "TCM-07019",
                                 String.valueOf(MIN_SCALE_FACTOR),
                                 String.valueOf(MAX_SCALE_FACTOR));
    
    scaleFactor = factor;
    if (logger.isLoggable(Level.INFO))
      logger.info("Set zoom scale to: " + factor);
  }

  /**
   * Get the zoom factor from the scale attribute.
   * 
   * Default, and when not used:	100 percent;
   * 
   * @return the scale as an integer representing percentage size of the image rendition
   */
  public int getScaleFactor() {
    return scaleFactor;
  }

  /**
   * Set the page to render.
   * 
   * Default:		1
   * Range:		0 - maximum in the document
   * 
   * @param pageNumber the page number to render; must not be negative
   * @throws ImagingException
   */
  public void setPageNumber(int pageNumber) throws ImagingException {
    // Zero passes this check even though the default is 1; only negative values throw, and there
    // is no upper bound against the document's page count here.
    if (0 > pageNumber)
      throw new ImagingException(Locale.getDefault(), "TCM-07025");
    this.pageNumber = pageNumber;
  }

  /**
   * Get the page number from the pageNumber attribute.
   * 
   * Default, and when not used:  1
   * 
   * @return the page number being requested
   */
  public int getPageNumber() {
    return pageNumber;
  }

  /**
   * Sets whether the annotations should be rendered into the rendition image.
   * 
   * Default:	true
   * 
   * @param withAnnotations true if annotations should be concatenated to the image
   */
  public void setWithAnnotations(boolean withAnnotations) {
    this.withAnnotations = withAnnotations;
  }

  /**
   * Gets the state of whether to render annotations into the rendered image.
   * 
   * Default, and when not used:	true
   * 
   * @return true if annotations should be concatenated to the image
   */
  public boolean getWithAnnotations() {
    return withAnnotations;
  }

  /**
   * Sets the fit mode.
   * 
   * Default:	FITSCALE
   * 
   * @param fitMode  the fit mode
   */
  public void setFitMode(FitMode fitMode) {
    this.fitMode = fitMode;
  }

  /**
   * Gets the fit mode.
   * 
   * Default:	FITSCALE
   * 
   * @return  the fit mode
   */
  public FitMode getFitMode() {
    return fitMode;
  }

  /**
   * Set the boundRect to render the page. When this parameter is not empty, then
   * the page is rendered to fit in the rectangle, ignoring the scale setting.
   * 
   * @param boundRect the boundaries of the image to render as a java.awt.Rectangle
   * @throws ImagingException
   */
  public void setBoundRect(Rectangle boundRect) throws ImagingException {
    // Rectangle.isEmpty is true when the width or height is zero or negative, so a 0 by 50
    // rectangle throws; the position does not affect the check, and the argument must not be null.
    if (boundRect.isEmpty())
      throw new ImagingException(Locale.getDefault(), "TCM-07026");
    this.boundRect = new RenderBoundRect(boundRect);
  }

  /**
   * Set the bound rectangle to render the page. When this parameter is not empty, then
   * the page is rendered to fit in the rectangle, ignoring the scale setting.
   * 
   * @param width the horizontal size of the render bounding rectangle
   * @param height the vertical size of the render bounding rectangle
   * @throws ImagingException
   */
  public void setBoundRect(int width, int height) throws ImagingException {
    // Places the rectangle at the origin; setBoundRect(Rectangle) repeats the emptiness check, so
    // either path rejects a size such as 100 by 0.
    Rectangle r = new Rectangle(0, 0, width, height);
    if (r.isEmpty())
      throw new ImagingException(Locale.getDefault(), "TCM-07026");
    setBoundRect(r);
  }

  /**
   * Gets the image boundaries object from the RenderOptions.
   * 
   * @return the bound rectangle that was set for a render options object
   */
  public Rectangle getBoundRect() {
    // Returns a fresh copy each time, so editing the result does not change these options.
    return boundRect == null ? null : boundRect.toRectangle();
  }

  /**
   * Sets the request URL.
   * 
   * @param requestURL
   */
  public void setRequestURL(String requestURL) {
    // Stored as given, with no validation.
    this.requestURL = requestURL;

  }

  /**
   * Gets the request URL
   * 
   * @return request URL
   */
  public String getRequestURL() {
    return requestURL;
  }

  /**
   * Class identification and debug use only
   * @return version info for class
   */
  static public Object idcVersionInfo(Object pkg) {
    // Returns a constant string whatever argument is passed.
    return "releaseInfo=dev,releaseRevision=$Rev: 120175 $";
  }
}
