/*
 * Backs the viewer for one imaging document, keeping the loaded Document and the RenderRequestInfo
 * that describes which page, scale, fit mode, bound rectangle, rotation and format to render.
 * Navigation, zoom and rotation actions change the request's RenderOptions and clear imageUrl, so
 * the next getImageUrl call writes the request into the RenderCache and rebuilds the URL.
 * getDocument loads lazily and reloads when forced, when the latest revision's status changes
 * (checked at most every 5000 ms), or when updateDocURL is set. After any load failure it returns
 * an empty placeholder instead of retrying. updateCachedRenderingSettings reads the page count,
 * rotation and scale back from the cache once the document has been rendered.
 */
package oracle.imaging.ui.backing.viewer;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;

import oracle.imaging.Document;
import oracle.imaging.DocumentService;
import oracle.imaging.ImagingException;
import oracle.imaging.LocalDocumentService;
import oracle.imaging.RenderOptions;
import oracle.imaging.annotation.security.SecurityDialogFrame;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.StringHelper;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.common.viewer.ViewerOptions;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.rendering.options.ZoomLevels;
import oracle.imaging.services.render.CacheInterface;
import oracle.imaging.services.render.RenderCache;
import oracle.imaging.services.render.RenderCacheItem;
import oracle.imaging.services.render.RenderRequestInfo;
import oracle.imaging.services.render.RenderServlet;
import oracle.imaging.ui.common.NlsHelpers;
import oracle.imaging.ui.document.DocumentBean;
import oracle.imaging.ui.document.DocumentBeanManager;
import oracle.imaging.ui.document.DocumentBeanMode;
import oracle.imaging.ui.model.ImagingADFBean;

public class ImagingDocument extends ImagingADFBean
{
  /**
   * getDocument and releaseDocument both pass this set, so the release covers the same sections
   * that the load requested.
   */
  public static final Document.SectionSet DOC_SECTION_SET =
    Document.SectionSet.of(Document.SectionFlag.FIELDVALUES,
                           Document.SectionFlag.PROPERTIES,
                           Document.SectionFlag.PERMISSIONS,
                           Document.SectionFlag.HISTORY);

  public static final Document.SectionSet DOC_PROPS_SET =
    Document.SectionSet.of(Document.SectionFlag.PROPERTIES);

  /**
   * Minimum gap between status checks in isDocumentFresh. A call 3000 ms after the last check
   * skips the service; a call after 6000 ms queries it.
   */
  private static final int FRESHNESS_RECHECK_MILLIS = 5000;
  
  public enum WrapperType
  {
    Image,
    Applet,
    Native
  }
  
  private int uid = 0;
  private Document document;
  private String docName;
  /**
   * Once true, getDocument stops loading and returns a new placeholder on every call. No method in
   * this class sets it back to false.
   */
  private boolean documentLoadError = false;
  private boolean autoSet = false;
  private boolean wasLoaded = false;
  private String exceptionMessage;
  /**
   * Starts at construction time, so the first freshness check can happen only after the document
   * has existed for at least FRESHNESS_RECHECK_MILLIS.
   */
  private long lastCheckedMillis = System.currentTimeMillis();

  // Will be used just to provide the data on the properties dialog
  private DocumentBean propertiesDocumentBean;
  
  private ViewerOptions.ZoomLevel defaultZoom;

  private int centerX = 0;
  private int centerY = 0;

  /**
   * Cached render URL. null means getImageUrl must rebuild it. Every action that changes the
   * render options sets it back to null.
   */
  private String imageUrl;
  private boolean supportsZoom = true;
  private boolean supportsRotation = true;

  // cache allows lighter weight navigation
  private Boolean valid = null;
  /**
   * -1 until updateCachedRenderingSettings or setEndPage supplies the page count. Until then the
   * next and last navigation checks are false, because -1 is never greater than the current page.
   */
  private int endPage = -1;

  private boolean showTabs = true;
  private boolean showMenuBar = true;

  // updateDocUrl - when a new doc rev is added, need to update the document URL. This flag will be true in this case
  private boolean updateDocURL = false;

  // Render request info - object to encapsulate properties used to make a rendering request
  private RenderRequestInfo requestInfo = new RenderRequestInfo();

  // document Cache Interface object
  private CacheInterface docCache;
  /**
   * Only read in getImageUrl, to decide whether a viewer cache path is configured and an audit
   * flag belongs on the URL.
   */
  private transient IpmSystemConfig config = new IpmSystemConfig();
  
  // just a flag to let us know if we made an auditing call
  private boolean isAudited;
  

  /**
   * Starts at page 1 and builds docCache from the current Faces request. If either step throws,
   * the error is only logged, which leaves docCache null.
   */
  public ImagingDocument(String documentId, Long version)
  {
    this.requestInfo.setDocumentId(documentId);
    this.requestInfo.setVersion(version);

    // Start on the first page
    try
    {
      this.requestInfo.getRenderOptions().setPageNumber(1);
      this.docCache = new CacheInterface((HttpServletRequest)FacesContext.getCurrentInstance().getExternalContext().getRequest());
    }
    catch (Exception ex)
    {
      ExceptionHandler.logException(ex);
    }
  }

  /**
   * Returns the document, loading it from the repository if needed.
   */
  public Document getDocument()
  {
    return this.getDocument(false);
  }

  /**
   * Built only on the first call and then reused. It comes from the page's DocumentBeanManager
   * when one is present, otherwise from a new DocumentBean in VIEW mode. Either way it gets this
   * document's id as the documentId dialog parameter.
   */
  public DocumentBean getPropertiesDocumentBean()
  {
    if (null == this.propertiesDocumentBean)
    {
        // use the doc bean provided by the design team if present on this page.
        DocumentBeanManager dbm = this.getAdfManagedBean("DocumentBeanManager", DocumentBeanManager.class);
        if (dbm == null)
        {
          this.propertiesDocumentBean = new DocumentBean();
          this.propertiesDocumentBean.setUseMode(DocumentBeanMode.VIEW);
        }
        else
        {
          this.propertiesDocumentBean = dbm.generateViewDocumentBean();
        }
      
        this.propertiesDocumentBean.setDisplayTitles(false);
        this.propertiesDocumentBean.initializeDialogContent();
        Map<String, String> params = new HashMap<String, String>();
        params.put("documentId", this.requestInfo.getDocumentId().toString());
        this.propertiesDocumentBean.provideDialogParameter(params);
    }
    return this.propertiesDocumentBean;
  }

  /**
   * Returns true without calling the service unless all of these hold: a document with properties
   * is loaded, the request targets the latest revision (version is null), and more than
   * FRESHNESS_RECHECK_MILLIS have passed since the last check.
   */
  protected boolean isDocumentFresh() throws Exception
  {
    LogPoint lp = logger.logEnteringMethod("isDocumentFresh");

    boolean isFresh = true;

    try
    {
      // Only needed for latest revision in case it was changed in ECM
      if (null != this.document && null != this.document.getProperties() && null == this.requestInfo.getVersion() &&
          FRESHNESS_RECHECK_MILLIS < (System.currentTimeMillis() - this.lastCheckedMillis))
      {
      
        LocalDocumentService lds = this.getDocumentService();
        if (null != lds)
        {
          LogPoint lpd = logger.logEnteringDependency("hasStatusChanged", DocumentService.class);
          // Stale means the service reports a status change since the one stored in the loaded
          // properties.
          isFresh = !lds.hasStatusChanged(this.document.getId(), this.document.getProperties().getStatus());
          logger.logExitingDependency(lpd);
        }

        this.lastCheckedMillis = System.currentTimeMillis();
      }
    }
    catch (Exception ex)
    {
      this.logger.logException(lp, ex);

      // Assume a problem is due to a change in status...
      isFresh = false;

      // Don't try every single time if this is broken
      this.lastCheckedMillis = System.currentTimeMillis();
    }
    finally
    {
      logger.exiting(lp);
    }

    if (!isFresh)
    {
      // Clear cached image URL if the document is no longer fresh.
      // Document having been changed on the back-end is the only reason this would happen.
      this.imageUrl = null;
    }

    return isFresh;
  }

  /**
   * Loads when reload is true, when nothing has been loaded and validity is unknown, when
   * updateDocURL is set, or when isDocumentFresh reports a change. Short-circuiting means the
   * freshness check runs only if the earlier conditions are all false.
   */
  public Document getDocument(boolean reload)
  {
    LogPoint lp = logger.logEnteringMethod("getDocument");

    try
    {
      // Back-off once it appears to have failed
      if (!this.documentLoadError &&
          (reload ||
          (null == this.document && null == this.valid) ||
          !this.isDocumentFresh() || updateDocURL))
      {
        // With no document id there is nothing to fetch. An empty document is stored and valid is
        // set to FALSE, so the "nothing loaded yet" condition stays false and later calls do not
        // rebuild it.
        if (null == this.requestInfo.getDocumentId())
        {
          this.document = new Document();
          this.document.setProperties(new Document.Properties());
          this.valid = Boolean.FALSE;
        }
        else
        {
          // The cached name is cleared so getDocumentName recomputes it from the reloaded field
          // values.
          this.docName = null;

          LogPoint lpd = logger.logEnteringDependency("getDocument", DocumentService.class);
          this.document = this.getDocument(this.requestInfo.getDocumentId(), this.requestInfo.getVersion(), DOC_SECTION_SET);
          logger.logExitingDependency(lpd);

          // A fresh load counts as a status check, which restarts the recheck interval.
          this.lastCheckedMillis = System.currentTimeMillis();
        }
      }
    }
    catch (Exception ex)
    {
      this.documentLoadError = true;
      this.valid = Boolean.FALSE;
      this.logger.logException(lp, ex);
    }
    catch (Error er)
    {
      this.documentLoadError = true;
      Exception ex = new Exception(er.getLocalizedMessage(), er);
      this.logger.logException(lp, ex);
    }
    finally
    {
      logger.exiting(lp);
    }

    // Protection from an error retrieving the document
    if (null == this.document)
    {
      this.documentLoadError = true;
    }
    
    // You get here if it was previously set to isValid, or if it had an error loading.
    if (this.documentLoadError)
    {
      // Provide mockup
      this.document = new Document();
      // The placeholder has empty field values and properties, so callers such as getDocumentName
      // and getDocumentStatus can read it without null checks on those parts.
      this.document.setFieldValues(new ArrayList<Document.FieldValue>());
      this.document.setProperties(new Document.Properties());
      this.imageUrl = null;
    }

    return this.document;
  }

  /**
   * Does nothing when no document id is set. An ImagingException from the service is logged and
   * not rethrown.
   */
  public void releaseDocument()
  {
    LogPoint lp = logger.logEnteringMethod("releaseDocument");

    try
    {
      if (null != this.requestInfo.getDocumentId())
      {
        this.releaseDocument(this.requestInfo.getDocumentId(), this.requestInfo.getVersion(), DOC_SECTION_SET);
      }
    }
    catch (ImagingException e)
    {
      this.logger.logException(lp, e);
    }
    finally
    {
      logger.exiting(lp);
    }
  }

  /**
   * Returns a document's "name" based on the field with the lowest id.
   * If this is not available, it assumes the document's display/file name.
   */
  public String getDocumentName()
  {
    Document doc = this.getDocument();
    if (null != doc)
    {
      if (null == this.docName)
      {
        // get the lowest field id
        Document.FieldValue valLowestId = null;
        for (Document.FieldValue val : doc.getFieldValues())
        {
          if (null == valLowestId || valLowestId.getId() > val.getId())
          {
            valLowestId = val;
          }
        }

        if (null != valLowestId)
        {
          // non-string types need to be formatted specially
          this.docName = valLowestId.getStringValue();
          // NUMBER, DECIMAL (two decimal places), DATE and DATETIME values are formatted for the
          // user's locale, and the dates also for the user's time zone. Any other type keeps the
          // raw string value.
          switch (valLowestId.getType())
          {
            case NUMBER:
              Integer selectValue = (Integer) valLowestId.getValue();
              docName = NlsHelpers.convertIntToString(getUserLocale(), selectValue);
              break;
            case DECIMAL:
              BigDecimal selectValueBigDecimal = (BigDecimal) valLowestId.getValue();
              int decimalCount = 2;
              docName = NlsHelpers.convertDecimalToString(getUserLocale(), selectValueBigDecimal,
                                                          decimalCount);
              break;
            case DATE:
              Date selectValueDate = (Date)valLowestId.getValue();
              docName = NlsHelpers.convertDateToString(getUserLocale(), 
                                                       getUserTimeZone(),
                                                       selectValueDate, 1);
              break;
            case DATETIME:
              Date selectValueDateTime = (Date)valLowestId.getValue();
              docName = NlsHelpers.convertDateTimeToString(getUserLocale(), getUserTimeZone(),
                                                           selectValueDateTime, 1, 2);
              break;
            default:
              break;
          }
        }

        // Falls back to the document's own name when there are no field values or the chosen value
        // formats to null or to an empty string.
        if (null == this.docName || 0 == this.docName.length())
        {
          this.docName = doc.getName();
        }
      }
    }

    return this.docName;
  }

  public boolean isCanAnnotate()
  {
    boolean canAnnotate = false;
    Document document = this.getDocument();
    if (null != document)
    {
      canAnnotate = isCanAnnotate(document.getPermissions());
    }

    return canAnnotate;
  }

  /**
   * True if any one of the standard, restricted or hidden annotation permissions is granted. Null
   * permissions give false.
   */
  public static boolean isCanAnnotate(Document.Permissions perm)
  {
    boolean canAnnotate = false;
    if (null != perm)
    {
      if (perm.getAnnotateStandard() ||
          perm.getAnnotateRestricted() ||
          perm.getAnnotateHidden())
      {
        canAnnotate = true;
      }
    }

    return canAnnotate;
  }

  public String getAnnotSecurity()
  {
    String annotSecurity = null;
    Document document = this.getDocument();
    if (null != document)
    {
      annotSecurity = getAnnotSecurity(document.getPermissions());
    }

    return annotSecurity;
  }

  /**
   * Builds the security-level string from the three annotation permission flags. Null permissions
   * give null.
   */
  public static String getAnnotSecurity(Document.Permissions perm)
  {
    String annotSecurity = null;
    if (null != perm)
    {
      annotSecurity = SecurityDialogFrame.generateEnableSecurityLevelsString(perm.getAnnotateStandard(),
                                                                             perm.getAnnotateRestricted(),
                                                                             perm.getAnnotateHidden());
    }

    return annotSecurity;
  }
  
  /**
   * Returns false when there is no authenticated user. Otherwise returns true when nobody holds
   * the lock (lockedBy is null or empty), or when the lock holder's name equals the current
   * principal's name.
   */
  public boolean isCanLock()
  {
    boolean canLock = false;
    FacesContext context = FacesContext.getCurrentInstance();    
    Principal userPrincipal = context.getExternalContext().getUserPrincipal(); 

    if (null != userPrincipal)
    {
      Document document = this.getDocument();
      if (null != document)
      {
        Document.Properties docProps = document.getProperties();
        if (null != docProps )
        {
          
          String lockedBy = docProps.getLockedBy();          
          canLock =  null != lockedBy && !lockedBy.isEmpty() ? lockedBy.equals(userPrincipal.getName()) : true;            
        }
      }
    }

    return canLock;
  }
  
  /**
   * Defaults to true when there is no authenticated user or no properties, so only a loaded
   * document that says otherwise reports an older revision.
   */
  public boolean isLatestVer()
  {
    boolean isLatest = true;
    FacesContext context = FacesContext.getCurrentInstance();    
    Principal userPrincipal = context.getExternalContext().getUserPrincipal(); 

    if (null != userPrincipal)
    {
      Document document = this.getDocument();
      if (null != document)
      {
        Document.Properties docProps = document.getProperties();
        if (null != docProps)
        {
          isLatest = docProps.isLatestVersion();
        }
      }
    }
    
    return isLatest;
  }


  /**
   * Returns null for an unauthenticated request, without loading the document.
   */
  public String getDocFilename()
  {
    String docFilename = null;
    FacesContext context = FacesContext.getCurrentInstance();
    Principal userPrincipal = context.getExternalContext().getUserPrincipal();

    if (null != userPrincipal)
    {
      Document document = this.getDocument();
      if (null != document)
      {
        docFilename = document.getName();
      }
    }

    return docFilename;
  }


  public void setShowTabs(boolean showTabs)
  {
    this.showTabs = showTabs;
  }

  public void setShowMenuBar(boolean showMenuBar)
  {
    this.showMenuBar = showMenuBar;
  }

  public boolean isShowMenuBar()
  {
    return this.showMenuBar;
  }

  public boolean isShowTabs()
  {
    return this.showTabs;
  }

  /**
   * Releases the document first, while requestInfo still holds its id and version. Clearing
   * document and valid together makes the next getDocument call load again. documentLoadError,
   * updateDocURL, exceptionMessage and autoSet are left as they are.
   */
  public void flushCaches()
  {
    this.releaseDocument();

    this.document = null;
    this.valid = null;
    this.imageUrl = null;
    this.docName = null;
  }

  public void setDocumentId(String newId)
  {
    // Must run before the id changes, so the release targets the previously loaded document.
    this.flushCaches();
    this.requestInfo.setDocumentId(newId);
  }

  public String getDocumentId()
  {
    return this.requestInfo.getDocumentId();
  }

  public void setVersion(long version)
  {
    // Flushes before the version changes, for the same reason as setDocumentId.
    this.flushCaches();
    this.requestInfo.setVersion(new Long(version));

    // Reset back to first page since we are a new version
    try
    {
      // Only the request's current page number is reset here. A failure is shown in the UI instead
      // of being thrown.
      this.requestInfo.setCurrentPageNumber(1);
    }
    catch (ImagingException e)
    {
      this.reportErrorInUI(e);
    }
  }

  public Long getVersion()
  {
    return requestInfo.getVersion();
  }

  /**
   * Creates a new RenderCache wrapper around the current request on every call, so it must run
   * inside a Faces request.
   */
  private RenderCache getRenderCache()
  {
    FacesContext ctxt = FacesContext.getCurrentInstance();
    HttpServletRequest request = 
      (HttpServletRequest)ctxt.getExternalContext().getRequest();

    return new RenderCache(request);
  }

  public void updateCachedRenderingSettings()
  {
    LogPoint lp = logger.logEnteringMethod("updateCachedRenderingSettings");

    try
    {
      // Exceptions are logged and swallowed, so this overload can be used where a checked
      // exception is not allowed.
      this.updateCachedRenderingSettings(false);
    }
    catch (Exception ex)
    {
      logger.logException(lp, ex);
    }
    finally
    {
      logger.exiting(lp);
    }
  }

  /**
   * Pulls the result of a render back into this bean. A cache item that is missing, or whose page
   * count is -1, is taken to mean the document has not been rendered yet.
   */
  public void updateCachedRenderingSettings(boolean createIfMissing) throws Exception
  {
    LogPoint lp = logger.logEnteringMethod("updateCachedRenderingSettings");
    RenderCache cache = this.getRenderCache();
    RenderCacheItem cacheItem = cache.getItem(this.getDocumentId(), this.getVersion());

    // If the CacheItem is missing or incomplete,
    // invoke servlet to build document rendering before proceeding
    if (createIfMissing && (null == cacheItem || -1 == cacheItem.getDocPageCount()))
    {
      try
      {
        // Renders the document through the servlet's code path so the cache item is filled in. An
        // ImagingException is ignored, and the second lookup below then simply finds whatever the
        // cache holds.
        RenderServlet.getRenderResult(this.getDocumentService(), requestInfo,
                                      cache, getDocumentStatus(), getLogger());
      }
      catch (ImagingException ex)
      {
        ExceptionHandler.logAndIgnoreException(ex);
      }

      // Retrieve newly built CacheItem
      cacheItem = cache.getItem(this.getDocumentId(), this.getVersion());
    }

    // update data from retrieved CacheItem
    if (null != cacheItem)
    {
      // The cached error message is copied even when it is null. A null message clears any earlier
      // error shown for this bean.
      this.exceptionMessage = cacheItem.getErrorMessage();
      if (null == this.exceptionMessage)
      {
         // Set the total page count
          this.endPage = docCache.getDocumentPageCount(this.requestInfo.getDocumentId(), this.requestInfo.getVersion());
          
          // The rotation will need to be updated
          this.requestInfo.getRenderOptions().setRotation(cacheItem.getRotation());
        
        // The second argument to setScaleFactor is true only when the fit mode is FITSCALE.
        if (this.requestInfo.getRenderOptions().getFitMode() != RenderOptions.FitMode.FITSCALE)
        {
          this.requestInfo.getRenderOptions().setScaleFactor(cacheItem.getScaleFactor(), false);
        }
        else
        {
          this.requestInfo.getRenderOptions().setScaleFactor(cacheItem.getScaleFactor(), true);
        }
      }
    }

    logger.exiting(lp);
  }

  public String getExceptionMessage()
  {
    return this.exceptionMessage;
  }

  public void setExceptionMessage(String message)
  {
    this.exceptionMessage = message;
  }

  public int getCurrentPage()
  {
    return this.requestInfo.getCurrentPageNumber();
  }

  /**
   * Goes through jumpToPageNumber, so values of zero or less are ignored.
   */
  public void setCurrentPage(int page)
  {
    this.jumpToPageNumber(page);
  }

  public void setEndPage(int page)
  {
    this.endPage = page;
  }

  public int getEndPage()
  {
    return this.endPage;
  }

  public void setCenter(int xc, int yc)
  {
    this.centerX = xc;
    this.centerY = yc;
  }

  public int getCenterX()
  {
    return this.centerX;
  }

  public int getCenterY()
  {
    return this.centerY;
  }

  public void setWasLoaded(boolean wasLoaded)
  {
    this.wasLoaded = wasLoaded;
  }

  public boolean wasLoaded()
  {
    return this.wasLoaded;
  }

  public String getImageUrl() throws ImagingException
  {
    return getImageUrl(false);
  }

  public String getImageUrlWithPlaceholderExt() throws ImagingException
  {
    return getImageUrl(true);
  }

  /**
   * For the latest revision, an existing URL is always marked for rebuild, because a new revision
   * may have been added since it was built. While updateDocURL is set, each getDocument call in
   * this method reloads from the service.
   */
  public String getImageUrl(boolean usePlaceholderExtension) throws ImagingException
  {
    // if the imageURL is not null and no specific version is requested, the latest version may have changed
    if (null != this.imageUrl && !documentLoadError && null == this.requestInfo.getVersion())
    {
      this.updateDocURL = true;
    }
    // Keep trying to build URL until we hit an error
    if ((null == this.imageUrl && !this.documentLoadError)|| this.updateDocURL )
    {
      // Ensure that the page number was initialized
      if (0 > this.requestInfo.getRenderOptions().getPageNumber())
      {
        // Take care of issue that page number was not yet initialized...
        try
        {
          this.requestInfo.getRenderOptions().setPageNumber(1);
        }
        catch (Exception ex)
        {
          ExceptionHandler.logException(ex);
        }
      }

      //update the cached rendering settings with our current document information before building the URL
      try
      {
        RenderCache cache = this.getRenderCache();

        // Put information about the document in the cache so the servlet can use it
        cache.setItem(this.getDocumentId(), this.getVersion(), getDocumentStatus(),
                      requestInfo);
      }
      catch (Exception ex)
      {
        ExceptionHandler.logException(ex);
      }

      // Instruct the URL to use a different extension than .js, if this renderer is being used to produce alternative
      // output such as when generating a PDF.
      if (usePlaceholderExtension)
      {
        requestInfo.usePlaceHolderForJavaScriptExtenstion();
      }
      
      this.imageUrl = requestInfo.formatRequestUrlUsingRESTWithSlashes();

      // Get the document
      Document doc = this.getDocument();
      // only append the status if the doc is not null
      if (null != doc)
      {
        // The status is added as a query parameter so the URL changes whenever the status changes,
        // and the browser does not reuse a stale image.
        this.imageUrl += "?status=" + getDocumentStatus();  // support IE caching of images  
              
        // The audit flag is added at most once per bean, and only when a viewer cache path is
        // configured. isAudited then keeps it off every later URL until setAudited(false) is
        // called.
        if ((!isAudited) && StringHelper.hasContent(config.getViewerCachePath()))
        {
          this.imageUrl += "&audit=true";
          isAudited = true;
        }  
      } 
      else {
        
        if ((!isAudited) && StringHelper.hasContent(config.getViewerCachePath()))
          {
            // With no status parameter before it, the audit flag must start the query string with
            // "?" instead of "&".
            this.imageUrl += "?audit=true";
            isAudited = true;
          }  
      }

      this.updateDocURL = false;
    }
    return this.imageUrl;
  }

  public String getDocumentStatus()
  {
    String status = null;
    Document doc = this.getDocument();
    if (null != doc && null != doc.getProperties())
    {
      status = doc.getProperties().getStatus();
    }

    return status;
  }

  /**
   * Returns -1 when no document or no properties are available.
   */
  public long getDocumentVersion()
  {
    long version = -1;
    Document doc = this.getDocument();
    if (null != doc && null != doc.getProperties())
    {
      version = doc.getProperties().getVersion();
    }

    return version;
  }

  public void setFormat(String newformat)
  {
    // The name is upper-cased with Locale.US so locale-specific case rules cannot change the enum
    // name. An unknown name makes valueOf throw IllegalArgumentException. Changing the format
    // invalidates the cached URL.
    this.requestInfo.getRenderOptions().setFormat(RenderOptions.OutputFormat.valueOf(newformat.toUpperCase(Locale.US)));
    this.imageUrl = null;
  }

  public String getFormat()
  {
    return this.requestInfo.getRenderOptions().getFormat().toString();
  }

  /**
   * Pages of zero or less, and the page already shown, return false and leave the URL alone. There
   * is no check against endPage here. Both the request's current page and the render options' page
   * are updated, and true is returned even if setting them threw.
   */
  private boolean jumpToPageNumber(int pageNumber)
  {
    if (0 < pageNumber)
    {
      int currentPage = this.requestInfo.getCurrentPageNumber();
      if (currentPage != pageNumber)
      {
        try
        {
          // Update Current and RenderOptions page numbers
          this.requestInfo.setCurrentPageNumber(pageNumber);
          this.requestInfo.getRenderOptions().setPageNumber(pageNumber);
        }
        catch (Exception ex)
        {
          ExceptionHandler.logException(ex);
        }

        this.imageUrl = null;
        return true;
      }
    }
    return false;
  }

  public boolean jumpToPage(int pageNumber)
  {
     return jumpToPageNumber(pageNumber);
  }


  /**
   * First and previous need the document to be valid and the current page to be above 1.
   */
  public boolean getCanNavigatePageFirst()
  {
    return 1 < this.requestInfo.getCurrentPageNumber() && this.isValid();
  }

  public void navigatePageFirst()
  {
    if (this.getCanNavigatePageFirst())
    {
      this.jumpToPageNumber(1);
    }
  }

  public boolean getCanNavigatePagePrevious()
  {
    return 1 < this.requestInfo.getCurrentPageNumber() && this.isValid();
  }

  public void navigatePagePrevious()
  {
    if (this.getCanNavigatePagePrevious())
    {
      this.jumpToPageNumber(this.requestInfo.getCurrentPageNumber() - 1);
    }
  }

  /**
   * Next and last need the document to be valid and endPage above the current page, so they stay
   * disabled until the page count is known.
   */
  public boolean getCanNavigatePageNext()
  {
    return this.getEndPage() > this.requestInfo.getCurrentPageNumber() && this.isValid();
  }

  public void navigatePageNext()
  {
    if (this.getCanNavigatePageNext())
    {
      this.jumpToPageNumber(this.requestInfo.getCurrentPageNumber() + 1);
    }
  }

  public boolean getCanNavigatePageLast()
  {
    return this.getEndPage() > this.requestInfo.getCurrentPageNumber() && this.isValid();
  }

  public void navigatePageLast()
  {
    if (this.getCanNavigatePageLast())
    {
      this.jumpToPageNumber(this.getEndPage());
    }
  }

  public void setDefaultZoom(ViewerOptions.ZoomLevel defaultZoom)
  {
    this.defaultZoom = defaultZoom;
  }

  public ViewerOptions.ZoomLevel getDefaultZoom()
  {
    return this.defaultZoom;
  }

  public boolean getSupportsZoom()
  {
    return this.supportsZoom && this.isValid();
  }

  public boolean getCanZoomActual()
  {
    return this.getSupportsZoom();
  }

  /**
   * Sets a fixed 100% scale in FITSCALE mode, and only when zoom is supported and the document is
   * valid.
   */
  public void zoomActual()
  {
    if (this.getCanZoomActual())
    {
      try
      {
        int scale = 100;
        this.requestInfo.getRenderOptions().setFitMode(RenderOptions.FitMode.FITSCALE);
          this.requestInfo.getRenderOptions().setScaleFactor(scale);
        }
      catch (Exception ex)
      {
        ExceptionHandler.logException(ex);
      }
      
      this.imageUrl = null;
    }
  }

  public boolean getCanZoomIn()
  {
    // 200 is the largest zoom level
    return this.getSupportsZoom() && RenderOptions.MAX_SCALE_FACTOR > this.requestInfo.getRenderOptions().getScaleFactor();
  }

  /**
   * Adds 25 to the current scale and clamps the result to 200. Only a sum of 200 or less is passed
   * to ZoomLevels.getNextZoomInLevel. For example, from 190 the sum is 215, which is clamped to
   * 200. getCanZoomIn has already required a current scale below 200.
   */
  public void zoomIn()
  {
    if (this.getCanZoomIn())
    {
      try
      {
        int scale = Math.round(this.requestInfo.getRenderOptions().getScaleFactor()+25);
        if(scale>RenderOptions.MAX_SCALE_FACTOR)
        {
        scale  = RenderOptions.MAX_SCALE_FACTOR;
        }
        else{
          scale = ZoomLevels.getNextZoomInLevel(scale);
        }
        if (logger.isLoggable(Level.INFO))
        {
          logger.log(Level.INFO, "Changed zoom level from " +
                                 Math.round(this.requestInfo.getRenderOptions().getScaleFactor()) +
                                 " to " + scale);
        }

        this.requestInfo.getRenderOptions().setFitMode(RenderOptions.FitMode.FITSCALE);
        this.requestInfo.getRenderOptions().setScaleFactor(scale);
      }
      catch (Exception ex)
      {
        ExceptionHandler.logException(ex);
      }
      this.imageUrl = null;
    }
  }
  /**
   * Sets the same 100% FITSCALE state as zoomActual, but without checking validity or zoom
   * support. Failures go to printStackTrace instead of the logger.
   */
  public void restoreDefault()
  {
    try
    {
        int scale = 100;
        this.requestInfo.getRenderOptions().setFitMode(RenderOptions.FitMode.FITSCALE);
        this.requestInfo.getRenderOptions().setScaleFactor(scale);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    this.imageUrl = null;
  }
  public boolean getCanZoomOut()
  {
    // 20 is the smallest zoom level
    return this.getSupportsZoom() && 20 < this.requestInfo.getRenderOptions().getScaleFactor();
  }

  /**
   * Subtracts 25 and clamps the result to 20. Only a result of 20 or more is passed to
   * ZoomLevels.getNextZoomOutLevel. For example, from 40 the result is 15, which is clamped to 20.
   * getCanZoomOut has already required a current scale above 20.
   */
  public void zoomOut()
  {
    if (this.getCanZoomOut())
    {
      try
      {
        int scale = Math.round(this.requestInfo.getRenderOptions().getScaleFactor()-25);
        if(scale<20)
        {
          scale = 20;
        }
        else
        {
          scale = ZoomLevels.getNextZoomOutLevel(scale);
        }
        if (logger.isLoggable(Level.INFO))
        {
          logger.log(Level.INFO, "Changed zoom level from " +
                                 Math.round(this.requestInfo.getRenderOptions().getScaleFactor()) +
                                 " to " + scale);
        }

        this.requestInfo.getRenderOptions().setFitMode(RenderOptions.FitMode.FITSCALE);
        this.requestInfo.getRenderOptions().setScaleFactor(scale);
      }
      catch (Exception ex)
      {
        ExceptionHandler.logException(ex);
      }
      this.imageUrl = null;
    }
  }

  /**
   * Reset rectZoom to fit rectFit
   */
  public void zoomToFitRectangle(Rectangle rectZoom, Rectangle rectFit)
          throws ImagingException
  {
    // The new scale is computed from the current scale factor, so it must be computed before
    // setScaleFactor changes that factor.
    int scale = getScaleToFitRectangle(rectZoom, rectFit);

    RenderOptions options = this.requestInfo.getRenderOptions();
    options.setScaleFactor(scale);
    options.setFitMode(RenderOptions.FitMode.FITSCALE);
    options.setBoundRect(rectFit);

    this.imageUrl = null;
  }

  /**
   * Scales the zoom rectangle, keeping its aspect ratio, until it reaches rectFit's limiting side,
   * then multiplies by the current scale and clamps the result to 20..200. Example: rectFit 800
   * wide by 600 high has a ratio of 0.75 and rectZoom 400 by 400 has 1.0; the fit is relatively
   * wider, so topVal is 600 and 600/400 × 100 gives 150.
   */
  private int getScaleToFitRectangle(Rectangle rectZoom, Rectangle rectFit)
  {
    double heightWidthRatioFit = rectFit.getHeight() / rectFit.getWidth();
    double heightWidthRatioZoom =rectZoom.getHeight() / rectZoom.getWidth();

    double topVal = (heightWidthRatioFit < heightWidthRatioZoom) ? rectFit.getHeight() :
        (rectFit.getWidth() * heightWidthRatioZoom);

    double scaleFactor = (topVal / rectZoom.getHeight()) *
                         this.requestInfo.getRenderOptions().getScaleFactor();
    int scale = (int)Math.round(scaleFactor);
    if (scale > RenderOptions.MAX_SCALE_FACTOR)
    {
      scale = RenderOptions.MAX_SCALE_FACTOR;
    }

    if (scale < RenderOptions.MIN_SCALE_FACTOR)
    {
      scale = RenderOptions.MIN_SCALE_FACTOR;
    }
    return scale;
  }

  public int getZoomLevel()
  {
    return this.requestInfo.getRenderOptions().getScaleFactor();
  }

  public void zoomToFitWidth(Rectangle rectFit)
          throws ImagingException
  {
    // Only the fit mode and bound rectangle change here. The scale factor is left as it is;
    // autoUpdateScale derives one for the fit modes.
    this.imageUrl = null;

    RenderOptions options = this.requestInfo.getRenderOptions();
    options.setFitMode(RenderOptions.FitMode.FITWIDTH);
    options.setBoundRect(rectFit);
  }

  public void zoomToFitHeight(Rectangle rectFit)
          throws ImagingException
  {
    this.imageUrl = null;

    RenderOptions options = this.requestInfo.getRenderOptions();
    options.setFitMode(RenderOptions.FitMode.FITHEIGHT);
    options.setBoundRect(rectFit);
  }

  public void zoomToBestFit(Rectangle rectFit)
          throws ImagingException
  {
    this.imageUrl = null;
    RenderOptions options = this.requestInfo.getRenderOptions();
    options.setFitMode(RenderOptions.FitMode.FITBEST);
    options.setBoundRect(rectFit);
  }

  public void setFitRectangle(Rectangle rectFit) throws ImagingException
  {
    this.imageUrl = null;
    RenderOptions options = this.requestInfo.getRenderOptions();
    options.setBoundRect(rectFit);
  }

  public Rectangle getFitRectangle()
  {
    RenderOptions options = this.requestInfo.getRenderOptions();
    return ((null == options) ? null : options.getBoundRect());
  }

  /**
   * The autoSet flag makes this apply only on the first successful call. If a setter throws, or a
   * null defaultZoom makes the switch throw NullPointerException, autoSet stays false and the next
   * call tries again.
   */
  public void autoSetZoomLevel(Rectangle rectFit)
  {
    // This may be called repeatedly from a client viewer... so just set it once
    if (!this.autoSet)
    {
      logger.logEnteringMethod("autoSetZoomLevel");

      RenderOptions options = this.requestInfo.getRenderOptions();

      // Set scale / fit settings only if not already set
      try
      {
        // Default to fit scale
        RenderOptions.FitMode fitMode = RenderOptions.FitMode.FITSCALE;
        int scale = 0;

        switch (defaultZoom)
        {
          case ZOOM_20:
            scale = 20;
            break;
          case ZOOM_50:
            scale = 50;
            break;
          case ZOOM_100:
            scale = 100;
            break;
          case ZOOM_150:
            scale = 150;
            break;
          case ZOOM_200:
            scale = 200;
            break;
          case ZOOM_BEST_FIT:
            fitMode = RenderOptions.FitMode.FITBEST;
            break;
          case ZOOM_FIT_HEIGHT:
            fitMode = RenderOptions.FitMode.FITHEIGHT;
            break;
          case ZOOM_FIT_WIDTH:
            fitMode = RenderOptions.FitMode.FITWIDTH;
            break;
          default:
            break;
        }
        
        // The fixed zoom levels give a positive scale and force FITSCALE. The fit levels leave
        // scale at 0 and set only their fit mode.
        if (0 < scale)
        {
          options.setFitMode(RenderOptions.FitMode.FITSCALE);
          options.setScaleFactor(scale);
        }
        else
        {
          options.setFitMode(fitMode);
        }
        
        // Always set the bound rect
        
        options.setBoundRect(new Rectangle(rectFit));

        this.imageUrl = null;

        // Just once...
        this.autoSet = true;
      }
      catch (ImagingException ex)
      {
        ExceptionHandler.logAndIgnoreException(ex);
      }
      catch (Exception ex)
      {
        this.reportErrorInUI(ex);
      }
    }
  }

  /**
   * True only for FITBEST, FITHEIGHT and FITWIDTH. FITSCALE and any other mode give false.
   */
  public boolean isFitMode()
  {
    boolean isFitMode = false;

    switch (this.requestInfo.getRenderOptions().getFitMode())
    {
      case FITBEST:
        isFitMode = true;
        break;
      case FITHEIGHT:
        isFitMode = true;
        break;
      case FITWIDTH:
        isFitMode = true;
        break;
      default:
        isFitMode = false;
        break;
    }

    return isFitMode;
  }

  /**
   * Converts a fit mode into an equivalent scale factor from the displayed image size. For
   * FITHEIGHT, a 600-pixel bound height at scale 100 with an 800-pixel image gives (int)(600 × 100
   * / 800) = 75. FITSCALE keeps the current scale. The cached URL is not cleared.
   */
  public void autoUpdateScale(Rectangle rectFit, int viewerImgWidth, int viewerImgHeight)
  {
    int scale = this.requestInfo.getRenderOptions().getScaleFactor();

    switch (this.requestInfo.getRenderOptions().getFitMode())
    {
      case FITBEST:
        Rectangle rectZoom = new Rectangle(viewerImgWidth, viewerImgHeight);
        scale = getScaleToFitRectangle(rectZoom, rectFit);
        break;
      case FITHEIGHT:
        scale = (int)(rectFit.getHeight() * this.requestInfo.getRenderOptions().getScaleFactor() / viewerImgHeight);
        break;
      case FITWIDTH:
        scale = (int)(rectFit.getWidth() * this.requestInfo.getRenderOptions().getScaleFactor() / viewerImgWidth);
        break;
      default:
        break;
    }

    try
    {
      this.requestInfo.getRenderOptions().setScaleFactor(scale);
    }
    catch (ImagingException e)
    {
        ExceptionHandler.logAndIgnoreException(e);
    }
  }

  public boolean getSupportsRotate()
  {
    return this.supportsRotation && this.isValid();
  }

  public boolean getCanRotateReset()
  {
    return this.getSupportsRotate();
  }

  public void rotateReset()
  {
    if (this.getCanRotateReset())
    {
      this.requestInfo.getRenderOptions().setRotation(RenderOptions.RotationStop.ZERO);
      this.imageUrl = null;
    }
  }

  public boolean getCanRotateLeft()
  {
    return this.getSupportsRotate();
  }

  /**
   * Steps counterclockwise: 0 goes to 270, 270 to 180, 180 to 90, and 90 to 0. When rotation is
   * unsupported or the document is not valid, the rotation is set to 270 instead. The URL is
   * cleared in both cases.
   */
  public void rotateLeft()
  {
    if (this.getCanRotateLeft())
    {
      switch (this.requestInfo.getRenderOptions().getRotation())
      {
        case ZERO:
          this.requestInfo.getRenderOptions().setRotation(RenderOptions.RotationStop.TWO_SEVENTY);
          break;
        case NINETY:
          this.requestInfo.getRenderOptions().setRotation(RenderOptions.RotationStop.ZERO);
          break;
        case ONE_EIGHTY:
          this.requestInfo.getRenderOptions().setRotation(RenderOptions.RotationStop.NINETY);
          break;
        case TWO_SEVENTY:
          this.requestInfo.getRenderOptions().setRotation(RenderOptions.RotationStop.ONE_EIGHTY);
          break;
        default:
          break;
      }
    }
    else
    {
      this.requestInfo.getRenderOptions().setRotation(RenderOptions.RotationStop.TWO_SEVENTY);
    }
    this.imageUrl = null;
  }

  public boolean getCanRotateRight()
  {
    return this.getSupportsRotate();
  }

  /**
   * Steps clockwise: 0 goes to 90, 90 to 180, 180 to 270, and 270 to 0. When rotation is
   * unsupported or the document is not valid, the rotation is set to ZERO. The URL is cleared in
   * both cases.
   */
  public void rotateRight()
  {
    if (this.getCanRotateRight())
    {
      switch (this.requestInfo.getRenderOptions().getRotation())
      {
        case ZERO:
          this.requestInfo.getRenderOptions().setRotation(RenderOptions.RotationStop.NINETY);
          break;
        case NINETY:
          this.requestInfo.getRenderOptions().setRotation(RenderOptions.RotationStop.ONE_EIGHTY);
          break;
        case ONE_EIGHTY:
          this.requestInfo.getRenderOptions().setRotation(RenderOptions.RotationStop.TWO_SEVENTY);
          break;
        case TWO_SEVENTY:
          this.requestInfo.getRenderOptions().setRotation(RenderOptions.RotationStop.ZERO);
          break;
        default:
          break;
      }
    }
    else
    {
      this.requestInfo.getRenderOptions().setRotation(RenderOptions.RotationStop.ZERO);
    }
    this.imageUrl = null;
  }

  /**
   * Each rotateTo check is false when the document is already at that stop, so the matching action
   * leaves the URL untouched.
   */
  public boolean getCanRotateTo0()
  {
    return this.getSupportsRotate() && RenderOptions.RotationStop.ZERO != this.requestInfo.getRenderOptions().getRotation();
  }

  public void rotateTo0()
  {
    if (this.getCanRotateTo0())
    {
      this.requestInfo.getRenderOptions().setRotation(RenderOptions.RotationStop.ZERO);
      this.imageUrl = null;
    }
  }

  public boolean getCanRotateTo90()
  {
    return this.getSupportsRotate() && RenderOptions.RotationStop.NINETY != this.requestInfo.getRenderOptions().getRotation();
  }

  public void rotateTo90()
  {
    if (this.getCanRotateTo90())
    {
      this.requestInfo.getRenderOptions().setRotation(RenderOptions.RotationStop.NINETY);
      this.imageUrl = null;
    }
  }

  public boolean getCanRotateTo180()
  {
    return this.getSupportsRotate() && RenderOptions.RotationStop.ONE_EIGHTY != this.requestInfo.getRenderOptions().getRotation();
  }

  public void rotateTo180()
  {
    if (this.getCanRotateTo180())
    {
      this.requestInfo.getRenderOptions().setRotation(RenderOptions.RotationStop.ONE_EIGHTY);
      this.imageUrl = null;
    }
  }

  public boolean getCanRotateTo270()
  {
    return this.getSupportsRotate() && RenderOptions.RotationStop.TWO_SEVENTY != this.requestInfo.getRenderOptions().getRotation();
  }

  public void rotateTo270()
  {
    if (this.getCanRotateTo270())
    {
      this.requestInfo.getRenderOptions().setRotation(RenderOptions.RotationStop.TWO_SEVENTY);
      this.imageUrl = null;
    }
  }

  /**
   * Converts the rotation stop to degrees. ZERO, and any stop not listed, gives 0.
   */
  public int getRotation()
  {
    int rotation = 0;

    switch (this.requestInfo.getRenderOptions().getRotation())
    {
      case NINETY:
        rotation = 90;
        break;
      case ONE_EIGHTY:
        rotation = 180;
        break;
      case TWO_SEVENTY:
        rotation = 270;
        break;
      default:
        rotation = 0;
        break;
    }

    return rotation;
  }

  /**
   * Computed once from the loaded document: true only when it has an id. The result stays cached
   * until flushCaches sets valid back to null.
   */
  public boolean isValid()
  {
    if (null == this.valid)
    {
      Document doc = this.getDocument();
      if (null != doc && null != doc.getId())
      {
        this.valid = Boolean.TRUE;
      }
      else
      {
        this.valid = Boolean.FALSE;
      }
    }
    return this.valid;
  }

  public void setUid(int uid)
  {
    this.uid = uid;
  }

  public int getUid()
  {
    return uid;
  }
  
  public boolean isAudited()
  {
    return isAudited;
  }

  public void setAudited(boolean audited)
  {
    isAudited = audited;
  }
  
  /**
   * Returns the bean's own request object. Changes made through it do not clear imageUrl.
   */
  public RenderRequestInfo getRequestInfo()
  {
    return this.requestInfo;
  }
  
}
