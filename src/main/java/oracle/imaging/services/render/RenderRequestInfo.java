package oracle.imaging.services.render;

import java.awt.Rectangle;
import java.util.Locale;
import java.util.logging.Level;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.imaging.ImagingException;
import oracle.imaging.RenderOptions;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.services.ImagingServlet;
import oracle.imaging.ui.common.RequestUtils;

/**
 *Represents a complete request to the render image servlet.
 *
 */
public class RenderRequestInfo
{
  // These strings are the URL parameter names that the render servlet accepts
  // on the REST, Web Application Description Language (WADL), and HTML GET interfaces.
  // They are are exposed as public so that applications can build their own HTML forms
  // if desired.
  /**
   * Zoom URL parameter name.
   */
  public static final String PARAM_ZOOM       = "pct";

  /**
   * Rotate URL parameter name.
   */
  public static final String PARAM_ROTATE     = "deg";

  /**
   * Crop URL parameter name.
   */
  public static final String PARAM_CROP       = "crop";

  /**
   * Fit order URL parameter name.
   */
  public static final String PARAM_FIT        = "fit";

  /**
   * Annotate URL parameter name.
   */
  public static final String PARAM_ANNOTATE   = "annotations";

  /**
   * Page URL parameter name.
   */
  public static final String PARAM_PAGE       = "page";

  /** Download URL parameter name.
   */
  public static final String PARAM_DOWNLOAD   = "download";

  /**
   * Close URL parameter name.
   */
  public static final String PARAM_CLOSE      = "close";

  /**
   * Format URL parameter name.
   */
  public static final String PARAM_FORMAT     = "format";

  /**
   * Document ID URL parameter name.
   */
  public static final String PARAM_DOCUMENT_ID  = "documentId";

  /**
   * Document version URL parameter name.
   */
  public static final String PARAM_VERSION      = "version";


  /**
   * Default values for rendering options
   */
  public static final RenderOptions DEFAULT_OPTIONS = new RenderOptions();

  /**
   * Default value for whether the file is downloaded.
   */
  public static final boolean DEFAULT_DOWNLOAD = false;

  /**
   * Default value for whether the file is closed.
   */
  public static final boolean DEFAULT_CLOSE    = false;

  /**
   * Full path and file name starting from contextRoot of the file to request
   * if this is a request to a resource file within the image:ui framework.
   */
  private String resourceFile       = null;

  /**
   * ID of a document to open and or render.
   */
  private String documentId         = null;

  /**
   * Optional version parameter. if this is not specified, the latest version
   * of the document will be rendered
   */
  private Long   version            = null;

  /**
   * Whether the servlet response is a download or rendered in the browser.  Setting
   * this to True will cause the client to display a download dialog, otherwise the
   * file will be rendered within the browser (if the client supports it).
   */
  private boolean download          = false;

  /**
   * When this request is complete, specifying True will cause the servlet to
   * close the document on the render server.
   */
  private boolean close             = false;

  /**
   * Encapsulates the render options set in the request.
   */
  private RenderOptions renderOptions     = null;

  /**
   * Log object to use within this class.
   */
  IpmLogger localLogger       = IpmLogger.getUILogger(this);

  /**
   * Returns WADL describing the application services provided by this servlet.
   *
   * <pre>
   * @return WADL describing only the query parameters taken by the api
   * class.  It does not contain the base URI, and it does
   * not include the resources and methods the class
   * defines.  These are usually supplied by the calling
   * application.
   */
  public static String getMethodRequestInfo()
  {
    // Do not add tabs or extra spaces to or remove extra spaces from this string,
    // doing so will change the generated WADL.
    String rots = "";
    for (RenderOptions.RotationStop rot : RenderOptions.RotationStop.values())
    {
      rots += "          <option value=\"" + rotationStopToInt(rot) + "\"/>\n";
    }

    String fits = "";
    for (RenderOptions.FitMode fit : RenderOptions.FitMode.values())
      fits += "          <option value=\"" + fit + "\"/>\n";

    String fmts = "";
    for (RenderOptions.OutputFormat fmt : RenderOptions.OutputFormat.values())
      fmts += "          <option value=\"" + fmt + "\"/>\n";

    String applicationWadl =
        "    <request>\n" +

        "       <query_variable name=\""+ PARAM_DOCUMENT_ID  +"\" type=\"xsd:string\" required=\"true\">\n" +
        "          <!-- ID of the document to render -->\n" +
        "       </query_variable>\n" +

        "       <query_variable name=\""+ PARAM_VERSION      +"\" type=\"xsd:long\">\n" +
        "          <!-- Version of the document to render - latest version will be used if not specified -->\n" +
        "       </query_variable>\n" +

        "       <query_variable name=\""+ PARAM_ZOOM +"\" type=\"xsd:int\">\n" +
        "          <!-- Percantage to zoom: 100 (default) will return the image at original scale -->\n" +
        "       </query_variable>\n" +

        "       <query_variable name=\""+ PARAM_ROTATE +"\" type=\"oim:RotationStop\">\n" +
        "          <!-- Rotation to render the document: 0 (default) will return the image at original rotation -->\n" +
         rots +
        "       </query_variable>\n" +

        "       <query_variable name=\""+ PARAM_FIT +"\" type=\"oim:FitMode\">\n" +
        "          <!-- Specifies how the crop parameter should be interpreted (if a fit of FITSCALE is\n" +
        "               specified or fit is blank, crop is ignored)\n" +
        "          -->\n" +
         fits +
        "       </query_variable>\n" +

        "       <query_variable name=\""+ PARAM_CROP +"\" type=\"xsd:string\">\n"+
        "          <!-- Simple representation of a rectangle in document coordinates\n"+
        "               with the following format:\n"+
        "                 ##T##L##H##W\n"+
        "               i.e., for a rectangle with a top coordinate of 10, a left coordinate of 50,\n"+
        "               a height of 100 and a width of 200, this parameter would be:\n"+
        "                 10T50L100H200W\n"+
        "               Crop must be specified if the fit parameter is specified.\n"+
        "          -->\n" +
        "       </query_variable>\n" +

        "       <query_variable name=\""+ PARAM_ANNOTATE +"\" type=\"xsd:boolean\">\n" +
        "          <!-- Whether to render annotations -->\n" +
        "       </query_variable>\n" +

        "       <query_variable name=\""+ PARAM_DOWNLOAD +"\" type=\"xsd:boolean\">\n" +
        "          <!-- Specifying true will cause the client to show the Open / Save / Close browser dialog -->\n" +
        "       </query_variable>\n" +

        "       <query_variable name=\""+ PARAM_FORMAT +"\" type=\"oim:Format\" required=\"true\">\n" +
        "          <!-- Specifies what image format to render the document.\n" +
        "               Using NATIVE will cause the file to be wrapped in a ZIP file\n" +
        "               and the download param will be set to true.\n" +
        "          -->\n" +
         fmts +
        "       </query_variable>\n" +

        "    </request>\n";

    return applicationWadl;
  }

  public RenderRequestInfo()
  {
    renderOptions = new RenderOptions();
  }

  /**
   * Constructor for requesting a resource file within the image:ui application.
   *
   *<pre>
   * @param resourceFile Full path and file name starting from contextRoot of the file to request
   *
   */
  public RenderRequestInfo(String resourceFile)
  {
    this.resourceFile = resourceFile;
    renderOptions = new RenderOptions();
  }
  /**
   * Full constructor using typed parameters
   *
   *<pre>
   * @param documentId ID of a rendered document.
   *
   * @param version optional numeric version of the document.  If not
   *             specified the latest version will be rendered.
   *
   * @param download Whether the servlet response is a download or rendered in the
   *                 browser.  Setting this to True will cause the client to display
   *                 a download dialog, otherwise the file will be rendered within
   *                 the browser (if the client supports it).
   *
   * @param close When this request is complete, specifying True will cause the servlet
   *              to close the document on the renderServer.  Specifying false will
   *              cause the cached rendered document to remain open on the server.
   *
   * @param renderOptions - options for rendering or converting the image
   */
  public RenderRequestInfo(String documentId, Long version, boolean download,
                           boolean close, RenderOptions renderOptions)
    throws ImagingException
  {
    init(documentId, version, renderOptions.getFormat(), renderOptions.getScaleFactor(),
         renderOptions.getRotation(), renderOptions.getFitMode(),
         renderOptions.getBoundRect(), renderOptions.getWithAnnotations(),
         renderOptions.getPageNumber(), download, close);
  }

  /**
   * Constructor using string and integer values that are converted to
   * the corresponding enumerations.
   *
   *<pre>
   * @param documentId ID of a rendered document.
   *
   * @param version optional numeric version of the document.
   *
   * @param format name of the image format
   *
   * @param zoomLevelPct desired percentage to scale the image for this request.
   *
   * @param rotationDeg rotation in degrees, rounded to the closest rotation stop
   *
   * @param fitMode name of the fit mode
   *
   * @param boundsRect bounds rectangle for the image.
   *
   * @param annotate whether to render the image with annotations
   *
   * @param firstPage the page number of the first page to be rendered.
   *
   * @param download whether the servlet response is a download
   *
   * @param close whether to close the document on the render server
   */
  public RenderRequestInfo(String documentId, Long version, String format,
                           int zoomLevelPct, int rotationDeg,
                           String fitMode, Rectangle boundsRect,
                           boolean annotate, int firstPage,
                           boolean download, boolean close) throws ImagingException
  {
    init(documentId, version, formatFromString(format), zoomLevelPct,
        rotationStopFromInt(rotationDeg), fitModeFromString(fitMode), boundsRect,
        annotate, firstPage, download, close);
  }

  /**
   * Constructor using strongly typed enumerations
   *
   *<pre>
   * @param documentId ID of a rendered document.
   *
   * @param version optional numeric version of the document.  If not
   *                specified the latest version will be rendered.
   *
   * @param format - image format for rendering or converting the image
   *
   * @param zoomLevelPct desired percentage to scale the image for this request.
   *
   * @param rotation desired amount of rotation for the image.  Default is 0
   *
   * @param fitMode - image fit order for rendering or converting the image
   *
   * @param boundsRect - bounds rectangle for the image.
   *
   * @param annotate whether to render the image with annotations
   *
   * @param firstPage the page number of the first page to be rendered. This is
   *              a 1 based index (i.e., 1 will return page 1).
   *
   * @param download Whether the servlet response is a download or rendered in the
   *                 browser.  Setting this to True will cause the client to display
   *                 a download dialog, otherwise the file will be rendered within
   *                 the browser (if the client supports it).
   *
   * @param close When this request is complete, specifying True will cause the servlet
   *              to close the document on the renderServer.  Specifying false will
   *              cause the cached rendered document to remain open on the server.
   *
   */
  public RenderRequestInfo(String documentId, Long version,
                           RenderOptions.OutputFormat format, int zoomLevelPct,
                           RenderOptions.RotationStop rotation,
                           RenderOptions.FitMode fitMode, Rectangle boundsRect,
                           boolean annotate, int firstPage,
                           boolean download, boolean close) throws ImagingException
  {
    init(documentId, version, format, zoomLevelPct, rotation, fitMode, boundsRect,
        annotate, firstPage, download, close);
  }

  /** Initializes the local values for this class.  This method is called by all
   * the constructors.  See details of the parameters within that method.
   */
  public void init(String documentId, Long version, RenderOptions.OutputFormat format,
                      int zoomLevelPct, RenderOptions.RotationStop rotation,
                      RenderOptions.FitMode fitMode, Rectangle boundsRect,
                      boolean annotate, int firstPage,
                      boolean download, boolean close) throws ImagingException
  {
    this.documentId = documentId;
    this.version = version;
    this.download = download;
    this.close = close;

    renderOptions = new RenderOptions();
    try
    {
      renderOptions.setScaleFactor(zoomLevelPct);
    }
    catch (Exception ignore)
    {
      ExceptionHandler.logAndIgnoreException(ignore);
    }
    renderOptions.setRotation(rotation);
    renderOptions.setFormat(format);
    renderOptions.setWithAnnotations(annotate);
    try
    {
      renderOptions.setPageNumber(firstPage);
    }
    catch (Exception ignore)
    {
      ExceptionHandler.logAndIgnoreException(ignore);
    }
    renderOptions.setFitMode(fitMode);
    if (fitMode != RenderOptions.FitMode.FITSCALE)
    {
      try
      {
        renderOptions.setBoundRect(boundsRect);
      }
      catch (Exception ex)
      {
        if (localLogger.isLoggable(Level.FINE))
        {
          localLogger
            .log(Level.FINE,"RenderrequestInfo.init: RenderServlet request path:" +
                            renderOptions.getRequestURL());
        }

        // Fall back to scaling when the bounding rectangle is invalid
        renderOptions.setFitMode(RenderOptions.FitMode.FITSCALE);
        renderOptions.setScaleFactor(100);

        // Should not normally happen, lets log it at the very least
        if (localLogger.isLoggable(Level.FINE))
        {
          localLogger.log(Level.FINE, "Recovered from invalid bounding rectangle."+
          " Set image format to Fit Scale, and set scale factor to 100%");
        }
      }
    }
  }

  /**
   * Check if a string is a valid name for one of our supported extensions
   * @param ext
   * @return true if the string is a valid image format, or is null or empty
   */
  public static boolean isValidExtension(String ext){
    DEFAULT_OPTIONS.getFormat();
    if ((null == ext) || (0 >= ext.length()))
    {
      return true;
    }
    try
    {
      RenderOptions.OutputFormat.valueOf (ext.toUpperCase(Locale.US) );
    }
    catch (IllegalArgumentException ex)
    {
       return false;
    }
    return true;
  }

  /**
   * Takes a user entered string and sets the image format
   *
   * @param format
   */
  public static RenderOptions.OutputFormat formatFromString(String format)
  {
    RenderOptions.OutputFormat fmt = DEFAULT_OPTIONS.getFormat();

    if ((null != format) && (0 < format.length()))
    {
      fmt = RenderOptions.OutputFormat.valueOf(format.toUpperCase(Locale.US));
    }
    return fmt;
  }

  /**
   * Converts the stop to an integer.
   * @param rotationStop
   * @return
   */
  public static int rotationStopToInt(RenderOptions.RotationStop rotationStop)
  {
    switch(rotationStop)
    {
      case NINETY:
        return 90;
      case ONE_EIGHTY:
        return 180;
      case TWO_SEVENTY:
        return 270;
      case ZERO:
      default:
        return 0;
    }
  }

  /**
   * Returns closest stop to an integer.
   * @param rotationStop
   * @return
   */
  public static RenderOptions.RotationStop rotationStopFromInt(int rotationStop)
  {
    // normalize
    rotationStop %= 360;
    if (0 > rotationStop)
    {
      rotationStop += 360;
    }

    if(45 > rotationStop) // Rotate down to zero
      return RenderOptions.RotationStop.ZERO;
    else if ((45 <= rotationStop) && (135 > rotationStop)) // Rotate up to ninety
      return RenderOptions.RotationStop.NINETY;
    else if ((135 <= rotationStop) && (225 > rotationStop)) // Rotate up to 180
      return RenderOptions.RotationStop.ONE_EIGHTY;
    else if ((225 <= rotationStop) && (315 > rotationStop)) // Rotate up to 270
      return RenderOptions.RotationStop.TWO_SEVENTY;
    else
      return RenderOptions.RotationStop.ZERO;
  }

  /**
   * Takes a user entered string and sets the fit mode
   *
   * @param fitMode
   */
  public static RenderOptions.FitMode fitModeFromString(String fitMode)
  {
    RenderOptions.FitMode mode = DEFAULT_OPTIONS.getFitMode();

    if ((null != fitMode) && (0 < fitMode.length()))
    {
      // the caller sent in a non-empty string, so it overrides the default
      mode = RenderOptions.FitMode.valueOf( fitMode.toUpperCase(Locale.US) );
    }
    return mode;
  }

  /**
   * Formats a request to the render servlet based on all of the properties
   * in this class, using URL query parameters.
   * @return
   */
  public String formatRequestUrlUsingUrlParams()
  {
    String imageUrl ="/renderimage?deg="
                        + renderOptions.getRotation() + "&"
                        + PARAM_FIT + "=" + renderOptions.getFitMode() + "&"
                        +  ((RenderOptions.FitMode.FITSCALE == renderOptions.getFitMode())
                                ? "pct=" +  renderOptions.getScaleFactor()
                                : "crop=" + ImagingServlet.formatRectangleRequestParam(renderOptions.getBoundRect())) + "&"
                        + PARAM_ANNOTATE + "=" + renderOptions.getWithAnnotations() + "&"
                        + PARAM_PAGE + "=" + renderOptions.getPageNumber() + "&"
                        + PARAM_DOWNLOAD + "=" + download + "&"
                        + PARAM_CLOSE + "=" + close + "&"
                        + PARAM_DOCUMENT_ID + "=" + documentId
                        + ((null != version)?("&version="+version):(""))+"&"
                        + PARAM_FORMAT + "=" + renderOptions.getFormat();

    return imageUrl;
  }

  /**
   * Formats a request to the render servlet based on all of the properties
   * in this class.  This uses formatRequestUrlForREST with base parts separated by "/"
   * @return
   */
  public String formatRequestUrlUsingRESTWithSlashes()
  {
    return formatRequestUrlForREST("/");
  }

  /** Use placeholder for javascript extension.
   * Normally when this object is used to format a request for the RenderImageServlet
   * the extension for the request is the name of the file format we are rendering
   * in.  When javascript decides at run time what image format to render,
   * this component replaces the image format with a placeholder
   * value "__EXT_PLACE_HOLD__" that will need to be set later by javascript code.
   * <br>
   * The default behavior of this class is left intact; the caller has to
   * request this behavior.
   *
   */
  public void usePlaceHolderForJavaScriptExtenstion()
  {
    ___usePlaceHolderForJavaScriptExtenstion=true;
  }

  /**
   * Formats a request to the render servlet based on all of the properties
   * in this class in a REST style.  All of the parts that are separated by slashes
   * in the REST interface (see ImagingServlet.class) will be separated by the
   * sep parameter passed in to this method.
   * @param sep The sperator string that the method will place in between each item of
   *            this object when creating the request url.
   *
   * @return the image url string
   **/
  private String formatRequestUrlForREST(String sep)
  {
    String imageUrl = "/renderimage/" + renderOptions.getRotation() + "deg" + sep +
                      PARAM_FIT + renderOptions.getFitMode()+ sep +
                      (RenderOptions.FitMode.FITSCALE == renderOptions.getFitMode()
                              ? renderOptions.getScaleFactor() + "pct"
                              : "crop" + ImagingServlet.formatRectangleRequestParam(renderOptions.getBoundRect())) + sep +
                      PARAM_ANNOTATE + renderOptions.getWithAnnotations() + sep +
                      PARAM_PAGE + renderOptions.getPageNumber() +
                      (download?(sep+PARAM_DOWNLOAD):("")) +
                      (close?(sep+PARAM_CLOSE):("")) +
                      ((null != version)? (sep + PARAM_VERSION + version) : ("")) + sep +
                      documentId;
    if( ! ___usePlaceHolderForJavaScriptExtenstion )
    {
      imageUrl += "." + renderOptions.getFormat();
    }
    else
    {
      // Placeholder that javascript replaces with the image format at runtime.
      imageUrl += ".__EXT_PLACE_HOLD__";
   }

    return imageUrl;
  }

  /**
   * parses the incoming request and creates an instance.  This method will try
   * to use all of the logic in getRenderOptionsFromUrlParams first.  If that
   * yields no result, then we will use getRenderOptionsFromPathInfo
   * which will try to parse the request path info.
   *
   *<pre>
   * @param request - the request object to parse
   *
   */
  public static RenderRequestInfo getRenderOptionsFromRequest(ServletRequest request)
    throws ImagingException
  {
    RenderRequestInfo requestInfo = getRenderOptionsFromUrlParams(request);

    if(null == requestInfo)
    {
      requestInfo = getRenderOptionsFromPathInfo (request);
    }

    return requestInfo;
  }

  /**
   * Parses all the URL parameters based on the values in this class
   *
   * @param request
   *
   * @return RenderRequestInfo
   */
  protected static RenderRequestInfo getRenderOptionsFromUrlParams(ServletRequest request)
  {
    RenderRequestInfo requestInfo = null;

    String strDocumentId   = request.getParameter(PARAM_DOCUMENT_ID);

    // protect against CR/LFs
    strDocumentId = RequestUtils.replaceCRLF(strDocumentId);

    if (null != strDocumentId && 0 < strDocumentId.length())
    {
      try
      {
        String documentId = strDocumentId;

        // get specified object versionNumber
        String temp = request.getParameter(PARAM_VERSION);
        Long version=null;
        if(null != temp && 0 < temp.length())
        {
          version = new Long(temp);
        }

        int zoom = ImagingServlet.getIntRequestParam(request, PARAM_ZOOM,
          DEFAULT_OPTIONS.getScaleFactor(), false);

        RenderOptions.RotationStop rotation = DEFAULT_OPTIONS.getRotation();

        temp = request.getParameter(PARAM_ROTATE);
        if(null != temp && 0 < temp.length())
        {
          if (Character.isDigit (temp.charAt(0)))
            rotation = rotationStopFromInt(Integer.parseInt(temp));
          else
            rotation = RenderOptions.RotationStop.valueOf (temp.toUpperCase(Locale.US));
        }

        RenderOptions.FitMode fitMode = fitModeFromString (
            ImagingServlet.getStringRequestParam (request, PARAM_FIT, DEFAULT_OPTIONS.getFitMode().toString(), false));

        Rectangle crop = ImagingServlet.getRectangleRequestParam (request, PARAM_CROP,
          new Rectangle(0,0,0,0), false);

        boolean annotate = ImagingServlet.getBooleanRequestParam(request, PARAM_ANNOTATE,
            DEFAULT_OPTIONS.getWithAnnotations(), false);

        int pageNumber  = ImagingServlet.getIntRequestParam(request, PARAM_PAGE, -1, false);

        if( -1 == pageNumber )
        {
          pageNumber = DEFAULT_OPTIONS.getPageNumber();
        }

        boolean download = ImagingServlet.getBooleanRequestParam(request, PARAM_DOWNLOAD, DEFAULT_DOWNLOAD, false);
        boolean close = ImagingServlet.getBooleanRequestParam(request, PARAM_CLOSE, DEFAULT_CLOSE, false);

        RenderOptions.OutputFormat format = formatFromString(request.getParameter(PARAM_FORMAT));

        requestInfo = new RenderRequestInfo(documentId, version, format, zoom, rotation,
                                            fitMode, crop, annotate, pageNumber, download, close);
        if (request instanceof HttpServletRequest)
        {
          requestInfo.setRequestURL(getHTTPRequestURL((HttpServletRequest) request));
        }

      }
      catch (Exception ignore)
      {
        ExceptionHandler.logAndIgnoreException(ignore);
      }
    }

    return requestInfo;
  }

  /**
   * Parses the rotation from a string which is either a number of degrees
   * or any one of "ZERO", "NINETY", "ONE_EIGHTY" or "TWO_SEVENTY"
   *
   *
   * @param param
   * @return RotationStop
   */
  public static RenderOptions.RotationStop rotationStopFromString(String param)
  {
    RenderOptions.RotationStop rotation = DEFAULT_OPTIONS.getRotation();
    if(null != param && 0 < param.length())
    {
      if (Character.isDigit (param.charAt (param.length () - 1)))
            rotation = rotationStopFromInt(Integer.parseInt(param));
          else
            rotation = RenderOptions.RotationStop.valueOf (param.toUpperCase(Locale.US));
    }
    return rotation;
  }

  /**
   * parses all the options from the request's path info, or from the request URI
   * if there is no path info.  Everything up to and including "/renderimage/" is
   * stripped off.  A path starting with "resources/" is treated as a resource file
   * request.  Otherwise the remaining path is split on '/' and each part is parsed
   * as an option: ##pct (zoom), ##deg (rotation), fitMODE, crop##T##L##H##W,
   * annotationsBOOLEAN, page##, version##, download and close.  The first part
   * containing a dot is the document ID, followed by the extension naming the
   * output format.
   *
   *<pre>
   * @param srvRequest the request object with the path info and or request URI
   *
   */
  protected static RenderRequestInfo getRenderOptionsFromPathInfo(ServletRequest srvRequest)
    throws ImagingException
  {
    RenderRequestInfo requestInfo = null;

    HttpServletRequest request = (HttpServletRequest) srvRequest;
    String fileName       = getHTTPRequestURL(request);

    if( null != fileName && 0 < fileName.length() )
    {
      int pos = fileName.indexOf("/renderimage/");
      if( -1 < pos )
      {
        // URL was in REST format, we need to strip the extra stuff.
        fileName = fileName.substring(pos + 12, fileName.length());
      }

      // According to the servlet spec, all path info strings start with a forward slash.  Remove it.
      fileName = fileName.substring(1);

      if( fileName.startsWith("resources/") )
      {
        // Disallow retrieval of resource files above the context root
        fileName = fileName.replaceAll("\\.\\.", "");
        requestInfo = new RenderRequestInfo(fileName);
      }
      else
      {
        // OK, not looking for a resource file, going ahead and parsing options
        int lastPart         = 0;
        String documentId     = null;
        Long   version       = null;
        int zoom                  = DEFAULT_OPTIONS.getScaleFactor();
        RenderOptions.RotationStop rotation = DEFAULT_OPTIONS.getRotation();
        RenderOptions.FitMode fitMode = DEFAULT_OPTIONS.getFitMode();
        Rectangle crop            = DEFAULT_OPTIONS.getBoundRect();
        boolean annotate                  = DEFAULT_OPTIONS.getWithAnnotations();
        int pageNumber            = DEFAULT_OPTIONS.getPageNumber();
        boolean download          = DEFAULT_DOWNLOAD;
        boolean close             = DEFAULT_CLOSE;
        RenderOptions.OutputFormat format = DEFAULT_OPTIONS.getFormat();

        String [] pathParts = fileName.split( "/" );
        lastPart = pathParts.length;

        for( int i = 0; i < lastPart; i++ )
        {
          String pathPart = pathParts[i];

          if( null == documentId && -1 < pathPart.indexOf(".") )
          {
            // Current part is a document ID.  If no supported extension was used
            // assume the document ID is the entire string.  Otherwise chop off
            // the extension and use the string before it for the documentId.
            int dotPos = pathPart.lastIndexOf(".");

            // Whenever we detect a document id, we also determine the extension
            String ext = null;
            if(-1 < dotPos)
            {
              ext = pathPart.substring(dotPos + 1);
              if ("jpg".equalsIgnoreCase(ext))
              {
                ext = RenderOptions.OutputFormat.JPEG.toString();
              }
              if( isValidExtension(ext) )
              {
                // looks like it is a supported extension, parse it out
                documentId = pathPart.substring(0, dotPos);
              }
              else
              {
                // An extension was in the URI, but it is invalid:
                // keep it as part of the document ID and render as JPEG
                documentId = pathPart;
                ext = RenderOptions.OutputFormat.JPEG.toString();
              }
            }
            else
            {
              // No extension in the URI, just grab entire value for document ID
              // and render as JPEG
              documentId = pathPart;
              ext = RenderOptions.OutputFormat.JPEG.toString();
            }
            format = formatFromString(ext);
          }
          else if( pathPart.startsWith("version") )
          {
            // part is a version
            version = new Long (pathPart.substring("version".length()));
          }
          else if( pathPart.endsWith(PARAM_ZOOM) )
          {
            // Current part contains a zoom value.  Strip off the PARAM string and parse
            // the rest to get the zoom factor.
            zoom = Integer.parseInt(pathPart.substring(0, pathPart.length() - PARAM_ZOOM.length()));
          }
          else if( pathPart.endsWith(PARAM_ROTATE) )
          {
            // Current part contains a rotation value.  Strip off the PARAM string and parse
            // the rest to get the rotation stop.
            rotation = rotationStopFromString(pathPart.substring(0, pathPart.length() - PARAM_ROTATE.length()));
          }
          else if( pathPart.startsWith(PARAM_FIT) )
          {
            if (pathPart.toLowerCase(Locale.US).startsWith("fitfit"))
            {
              // Accept "fitfit" as well as "fit" as the parameter prefix
              pathPart = pathPart.substring("fit".length());
            }

            fitMode = fitModeFromString(pathPart);
          }
          else  if( pathPart.startsWith(PARAM_CROP) )
          {
            // Current part contains a crop specification. Parse it and
            // add each values to the current crop bounds.
            crop = ImagingServlet.updateRectangleFromString(crop, pathPart.substring(PARAM_CROP.length()));
          }
          else if( pathPart.startsWith(PARAM_ANNOTATE) )
          {
            // Current part contains an annotations value.  Parse True or False from the end of the string
            annotate = ImagingServlet.updateBooleanFromString(
                           annotate, pathPart.substring(PARAM_ANNOTATE.length()));
          }
          else if( pathPart.startsWith(PARAM_PAGE) )
          {
            // Current part contains a page value. Strip the PAGE parameter
            // and parse the rest to get the page number.
            pageNumber = Integer.parseInt(pathPart.substring(PARAM_PAGE.length()));
          }
          else if( PARAM_DOWNLOAD.equalsIgnoreCase(pathPart) )
          {
            // Current part requests a download.
            download = true;
          }
          else if( PARAM_CLOSE.equals(pathPart) )
          {
            // Current part requests closing the document.
            close = true;
          }
        }

        requestInfo = new RenderRequestInfo(documentId, version,
                                 format, zoom, rotation, fitMode,
                                 crop, annotate, pageNumber, download, close);
        requestInfo.setRequestURL( getHTTPRequestURL(request) );

      } // else document is in fact a render request: not a resource
    }

    return requestInfo;
  }

  /**
   * Obtain the HTTP_REQUEST_URL from the request.
   *
   * @param request - Servlet request to obtain URL
   *
   * @return The original request URL.
   */
  private static String getHTTPRequestURL(HttpServletRequest request)
  {
    String requestPath=request.getPathInfo();

    if( ( null == requestPath ) || ( 0 == requestPath.length() )  )
    {
      requestPath = request.getRequestURI();
    }

    // protect against CR/LFs
    requestPath = RequestUtils.replaceCRLF(requestPath);

    return requestPath;
  }

  public void setDocumentId(String newdocumentId)
  {
    documentId = newdocumentId;
  }

  public String getDocumentId()
  {
    return documentId;

  }

  public void setVersion(Long newversion)
  {
    version = newversion;
  }

  public Long getVersion()
  {
    return version;
  }

  public void setRenderOptions(RenderOptions  newrenderOptions)
  {
    renderOptions = newrenderOptions;
  }

  public RenderOptions getRenderOptions()
  {
    return renderOptions;
  }

  public void setDownload(boolean newdownload)
  {
    download = newdownload;
  }

  public boolean isDownload()
  {
    return download;
  }

  public void setCurrentPageNumber(int newcurrentPageNumber) throws ImagingException
  {
    renderOptions.setPageNumber(newcurrentPageNumber);
  }

  public int getCurrentPageNumber()
  {
    return renderOptions.getPageNumber();
  }

  public void setClose(boolean newclose)
  {
    close = newclose;
  }

  public boolean isClose()
  {
    return close;
  }

  public void setResourceFile(String newresourceFile)
  {
    resourceFile = newresourceFile;
  }

  public String getResourceFile()
  {
    return resourceFile;
  }

  public void setRequestURL(String requestURL)
  {
    renderOptions.setRequestURL( requestURL);
  }

  boolean ___usePlaceHolderForJavaScriptExtenstion=false;
}
