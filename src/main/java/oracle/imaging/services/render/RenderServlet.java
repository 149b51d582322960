/*
 * Serves document renditions and related data over HTTP GET and HEAD. doGet lower-cases the
 * request path and tests it against a fixed order of matchers; the first match runs its handler
 * (WADL description, export zip, supporting content, client ping, viewer-cache page, page count,
 * cache-enabled flag, page dimensions, original document, frame-busting whitelist). A path that
 * matches none of them falls through to handleCacheRequest when a viewer cache path is configured,
 * or to handleRender when it is not. The render paths share RenderCache entries keyed by document
 * id and version, which also drive the HTTP 304 checks that doHead and handleRender run through
 * wasRenderModified. The injected ViewerCache and ImageManipulationBean beans and one
 * IpmSystemConfig instance are shared by all requests to the servlet.
 */
package oracle.imaging.services.render;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.SocketException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.ejb.EJB;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import oracle.dms.instrument.Event;
import oracle.dms.instrument.PhaseEvent;
import oracle.imaging.Document;
import oracle.imaging.DocumentContentService;
import oracle.imaging.DocumentService;
import oracle.imaging.ImagingException;
import oracle.imaging.LocalDocumentService;
import oracle.imaging.PrincipalUserToken;
import oracle.imaging.RenderOptions;
import oracle.imaging.RenderPage;
import oracle.imaging.RenderResult;
import oracle.imaging.RenderingException;
import oracle.imaging.Rendition;
import oracle.imaging.ServicesFactory;
import oracle.imaging.UserToken;
import oracle.imaging.common.AutoDeleteFileInputStream;
import oracle.imaging.common.ServerUtils;
import oracle.imaging.common.StringHelper;
import oracle.imaging.common.TempFileManager;
import oracle.imaging.common.ZipOutputFileWrapper;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.document.DocumentServiceImpl;
import oracle.imaging.factory.AgentUserToken;
import oracle.imaging.services.HttpDownloader;
import oracle.imaging.services.ImagingServlet;
import oracle.imaging.ui.common.RequestUtils;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectStatus;
import oracle.imaging.viewer.cache.cachedobject.PageInfo;
import oracle.imaging.viewer.cache.manager.ImageManipulationBean;
import oracle.imaging.viewer.cache.manager.ViewerCache;

/**
 * getLogger, getImagingServicesFactory, getPhaseTimer, getOperationSensor, reportException and
 * reportThrowable are not declared in this class, so they are inherited through ImagingServlet.
 */
public class RenderServlet extends ImagingServlet
{
  //These are custom headers added to document responses.
  public static final String HEADERNAME_DOCUMENT_ID = "ORACLE.IMAGING.DOCUMENTID";
  /**
   * Filled from getRequestURI through String.valueOf, so a null URI would be sent as the text
   * "null".
   */
  public static final String HEADERNAME_REQUEST_URL = "ORACLE.IMAGING.REQUESTURL";
  /**
   * generateCustomResponseHeaders adds this header only for a page number above zero.
   */
  public static final String HEADERNAME_PAGE_NUMBER = "ORACLE.IMAGING.PAGENUMBER";
  /**
   * Added only for a count above -1, so callers pass -1 to leave it out.
   */
  public static final String HEADERNAME_PAGE_COUNT = "ORACLE.IMAGING.PAGECOUNT";
  /**
   * Header that handleIsViewerCacheRequest sets to the text "true" or "false", with no response
   * body.
   */
  public static final String HEADERNAME_IS_VIEWER_CACHE_ENABLED = "IsViewerCacheEnabled";
  
  /**
   * Injected by the container and transient because servlets are Serializable. Supplies page
   * counts, cache status and page dimensions for the viewer-cache handlers.
   */
  @EJB ( )   
  private transient ViewerCache cacheInterface;
  /**
   * Renders page images for handleCacheRequest. handleCacheRequest then reads the scale factor
   * back from the options object it passed in.
   */
  @EJB ( )
  private transient ImageManipulationBean imageTransformer;
  
  /**
   * Shared by all requests. A non-empty viewer cache path sends unmatched GET paths to
   * handleCacheRequest. handlesetIpmViewerFrameBustingWhiteList writes to this same instance.
   */
  private transient IpmSystemConfig config = new IpmSystemConfig();
    
  /**
   * The parameter named config shadows the IpmSystemConfig field. Calling super.init keeps the
   * ServletConfig that getServletConfig later returns to wasModifiedSince.
   */
  public void init(ServletConfig config)
  {
    super.init(config);
    
  }
  
  /**
   * Replies HTTP_NOT_MODIFIED when the If-Modified-Since header of the request
   * is not later than the given last modified date.
   */
  private boolean wasModifiedSince(HttpServletRequest request, HttpServletResponse response, long lastModifiedDate)
                    throws IOException
  {
    // getDateHeader returns -1 when the header is absent, so the lower bound below treats a
    // missing header as modified. Example: no header gives -1, and the method returns true. A
    // header equal to the cached date gives 304 and returns false.
    long ifModifiedSinceDate = request
                                        .getDateHeader("If-Modified-Since");
    if (0 <= ifModifiedSinceDate && ifModifiedSinceDate <= lastModifiedDate)
    {
       // The Date, Server and Last-Modified headers are set before sendError because sendError
       // commits the response.
       response.setDateHeader("Date", System.currentTimeMillis());
       ServletConfig localConfig = getServletConfig();
       if (null != localConfig)
       {
           ServletContext localContext = localConfig.getServletContext();
           response.setHeader("Server",localContext.getServerInfo());
       }
       response.setDateHeader("Last-Modified", lastModifiedDate);
       // Returning false tells the caller that a 304 has already been committed and nothing more
       // may be written.
       response.sendError(HttpServletResponse.SC_NOT_MODIFIED);
       return false;
    }
    return true;
  }
  
  /**
   * This examines the request to determine if the content was modifed since the one presented by the client.
   * HTTP_NOT_MODIFIED is replied if the request has a status parameter equal to the document status
   * stored in the cache and an If-Modified-Since header not earlier than the date stored in the cache.
   * 
   * To determine if the content was not modified, the cache must have an entry to examine.
   * 
   */
  private boolean wasRenderModified(HttpServletRequest request, HttpServletResponse response)
  {
    LogPoint lp = getLogger().logEnteringMethod("testRenderStatus");
    // Starts as true, so an absent status parameter, a cache miss, a status mismatch or an
    // exception before the date check all let the caller render normally.
    boolean wasModified = true;
    try
    {
        // The client echoes the document status it last saw. Without it, no conditional reply is
        // attempted.
        String documentStatusParsed = request.getParameter("status");
        if (null != documentStatusParsed)
        {
          // Parses the document id and version from the same request parameters that the render
          // path uses, so the lookup finds the entry that the render stored.
          RenderRequestInfo requestInfo = RenderRequestInfo.getRenderOptionsFromRequest(request);
          RenderCache cache = new RenderCache(request);
          RenderCacheItem cacheItem = cache.getItem(requestInfo.getDocumentId(), requestInfo.getVersion());
          // Both conditions are needed: an entry must exist, and its stored status must equal the
          // client's, before the date comparison runs.
          if (null != cacheItem && documentStatusParsed.equals(cacheItem.getDocumentStatus()))
          {
             wasModified = wasModifiedSince(request, response, cacheItem.getLastModifiedDate());
          }
       }
   }
   catch (Exception ex)
   {
      // Reports the failure on the response and returns the current flag. That flag is still true
      // unless wasModifiedSince had already completed.
      reportException(ex, lp, response);
      return wasModified;
   }
   catch (java.lang.Throwable ex)
   {
      reportThrowable(ex, lp, response);
      return wasModified;
   }
   finally
   {
      // Runs on every exit path, including the early returns in the catch blocks.
      getLogger().exiting(lp);
   }
   return wasModified;
  }
  
  /**
   * Checks for render requests whether the rendered document is up-to-date,
   * replying HTTP_NOT_MODIFIED if it was not modified.
   * WADL, export and supporting content requests are ignored.
   */
  protected void doHead(HttpServletRequest request, HttpServletResponse response)
  {
    // Only plain render paths are checked. WADL, export and supporting-content paths get no
    // HEAD-specific handling.
    LogPoint lp = getLogger().logEnteringMethod("doHead");
    try
    {
       String requestPath = ImagingServlet.getRequestPathInfo(request);
       if (null != requestPath && 0 < requestPath.length())
       {
          // The empty branches skip those paths, so the response keeps whatever the container sets
          // by default.
          if (requestIsWadl(requestPath)){}
          else if (requestIsExport(requestPath)) {}
          else if (requestIsSupportingContent(requestPath)){}
          else
          {
              // The boolean result is ignored, because the 304 reply sent inside the check is the
              // only effect a HEAD needs.
              wasRenderModified(request, response);
          }
       }
    }
    finally
    {
      getLogger().exiting(lp);
    }
  }
  
  private boolean requestIsWadl(String requestPath)
  {
    // String.matches tests the whole path, so only the exact path "/application.wadl" matches. A
    // longer path containing it does not.
    return (requestPath.matches("/application.wadl$"));
  }
  
  private boolean requestIsExport(String requestPath)
  {
    // Example: "/doc/export" and "/doc/export/1" match, but "/doc/exporter" does not, because only
    // '?' or '/' may follow the segment.
    return (requestPath.matches(".*/export([?/].*)?"));
  }
  
  private boolean requestIsSupportingContent(String requestPath)
  {
    // Same shape as the export matcher. Example: "/x/getsupportingcontent" matches after doGet
    // lower-cases the path, and "/x/getsupportingcontentx" does not.
    return (requestPath.matches(".*/getSupportingContent([?/].*)?"));
  }
  
  //Viewer cache page request
  private boolean requestIsPs5(String requestPath)
  {
    // Whole-path regex. Example: "/viewer/ps5" and "/viewer/ps5/2" match.
    return requestPath.matches(".*/ps5*([?/].*)?");
  }
  
  //Client ping request
  private boolean requestIsPingServer(String requestPath)
  {
    // Prefix test, so any path beginning with "/pingserver" in any letter case is treated as a
    // ping.
    return requestPath.toLowerCase().startsWith("/pingserver");
  }
  
  /**
   * This is the universal method that handles all requests.
   * 
   * 1. /application.wadl
   * 2. /export
   * 3. /getSupportingContent
   * 4. Render
   */
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
  {
    // Wall-clock start, used for the FINE duration log written in the finally block.
    long methodStart = System.currentTimeMillis();
    LogPoint lp = getLogger().logEnteringMethod("doGet");
    getLogger().log(Level.FINE, "RenderServlet request path:" + request.getPathInfo());
     //Start the phase event timer
    PhaseEvent phaseEvent = getPhaseTimer("Get Rendered Document", "Time to render documents");
    long eventToken = 0;    
    try
    {
        //Start timing this method.
        eventToken = phaseEvent.start();
        // Set by every matched branch. When it stays false, the default render dispatch below
        // runs.
        boolean wasAlternateExecuted = false;
        String requestPath = ImagingServlet.getRequestPathInfo(request);
        if (null != requestPath && 0 < requestPath.length())
        {
           // Lower-cased here so every matcher compares case-insensitively. Handlers still read
           // the request itself, not this copy.
           requestPath = requestPath.toLowerCase();
           // Branch order decides ambiguous paths: the first match wins. Example:
           // "/a/export/getsupportingcontent" is handled as an export.
           if (requestIsWadl(requestPath))
           {
             wasAlternateExecuted = true;
             handleWadl(request, response);
           }
           else if (requestIsExport(requestPath))
           {
             wasAlternateExecuted = true;
             handleExport(request, response);
           }
           else if (requestIsSupportingContent(requestPath))
           {
             wasAlternateExecuted = true;
             handleGetSupportingContent(request, response);
           }
           else if (requestIsPingServer(requestPath))
           {
             String phaseName = request.getParameter("phaseName");
             String theDocId = request.getParameter("documentId");
             getLogger().finest(lp, "Client ping reports phase name: " + phaseName);
             wasAlternateExecuted = true;
             String baseAddr = 
                (request.isSecure() ? "https" : "http") + "://" +
                request.getServerName() + ":" + request.getServerPort() +
                request.getContextPath();
             Date now = new Date();
             // Normalizes the phase to "createGUI", "viewDocument" or "Unknown", so the raw
             // parameter text never appears in the XML reply.
             String phaseNameFixed = "Unknown";
             if( phaseName.compareToIgnoreCase("createGUI") == 0 )
             {
                 phaseNameFixed = "createGUI";
             }
             else if( phaseName.compareToIgnoreCase("viewDocument") == 0 )
             {
                 phaseNameFixed = "viewDocument";
             }
             //
             // If the client sent a start timestamp, calculate the number of milliseconds between
             // then and now.
             //
             String startTime = request.getParameter("startTime");
             Long timeDif = null;
             long nowTime = now.getTime();
             if( startTime != null )
             {
               // Example: startTime "1000" with a server time of 1500 gives a TimeSpan of 500.
               timeDif = new Long( nowTime - Long.parseLong( startTime ) );
             }
             // Example reply:
             // <IPMServerPingResult><PingPhase>viewDocument</PingPhase><TimeSpan>500</TimeSpan><ServerTime>1500</ServerTime></IPMServerPingResult>.
             // TimeSpan is present only when startTime was sent.
             String pingResponse = "<IPMServerPingResult><PingPhase>" + phaseNameFixed + "</PingPhase>";
             if( startTime != null )
             {
               pingResponse += "<TimeSpan>" + timeDif.toString() + "</TimeSpan>";
             }
             pingResponse += "<ServerTime>" + now.getTime() + "</ServerTime></IPMServerPingResult>";
             getLogger().finest(lp, "Client ping response for DocId '" + theDocId + "': " + pingResponse);
             ByteArrayInputStream strStm = new ByteArrayInputStream( pingResponse.getBytes());
             // Sent as text/xml under the name "Ping.html". The document id is only logged and
             // does not affect the reply.
             HttpDownloader.sendFileWithCaching(response, false, true, "Ping.html", "text/xml", strStm, null, true);
           }
           else if (requestIsPs5(requestPath))
           {
             wasAlternateExecuted = true;
             handleCacheRequest(request, response);
           }
           else if (requestIsPageCount(requestPath))
           {
             wasAlternateExecuted = true;
             handlePageCountRequest(request, response);
           }
           else if (requestIsViewerCacheEnabled(requestPath))
           {
             wasAlternateExecuted = true;
             handleIsViewerCacheRequest(response);
           }
           
           else if (requestIsGetDocDimensions(requestPath))
           {
             wasAlternateExecuted = true;
             handleGetDocDimensionsRequest(request, response);
           }
           else if (requestIsGetOriginalDocument(requestPath))
           {
           	wasAlternateExecuted = true;
           	handleGetOriginalDocumentRequest(request, response);
           }
           else if(requestIsSetIpmViewerFrameBustingWhiteList(requestPath))
           {
           	wasAlternateExecuted = true;
           	handlesetIpmViewerFrameBustingWhiteList(request, response);
           }//this should be the last... 
        }
         
        // Reached when the path is empty, null or matched none of the branches above.
        if (!wasAlternateExecuted)
        {
           // A configured viewer cache path makes the cache handler the default renderer.
           // Otherwise the document service renders through handleRender.
           if(StringHelper.hasContent(config.getViewerCachePath()))
           {
             handleCacheRequest(request, response);
           }
           else
            handleRender(request, response);
        }
    }
    catch (java.net.SocketException ex)
    {
        if(getLogger().isLoggable(Level.FINE))
        {
            getLogger().log(Level.FINE, "RenderServlet request path:" + request.getPathInfo());
            getLogger().logException(lp, ex);
        }
         reportException(ex, lp, response);
         return;
    }
    catch (Exception ex)
    {
        if(getLogger().isLoggable(Level.SEVERE))
        {
            getLogger().log(Level.SEVERE, "RenderServlet request path:" + request.getPathInfo());
            getLogger().logException(lp, ex);
        }
         reportException(ex, lp, response);
         return;
    }
    catch (java.lang.Throwable ex)
    {
         if(getLogger().isLoggable(Level.SEVERE))
         {
            getLogger().log(Level.SEVERE, "RenderServlet request path:" + request.getPathInfo());
            getLogger().logException(lp, ex);
         }
         reportThrowable(ex, lp, response);
         return;
    }
    finally
    {
        // Any exception from the flush is only logged, so it cannot replace an error already
        // reported by the catch blocks.
        try
        {
             //Any stream operation that does not perform a "flush" will
             //fail to send data.
             if (!response.isCommitted())
             {
               response.flushBuffer();
             }
        }
        catch (Exception ex)
        {
          getLogger().logException(lp, ex);
        }
        // Stopped after the flush, so the recorded phase time includes sending any buffered
        // output.
        phaseEvent.stop(eventToken);
        getLogger().exiting(lp);
        getLogger().log(Level.FINE, "Executed REST request in " + (System.currentTimeMillis() - methodStart) + "ms");
    }
  }
  
  /**
   * Builds a WADL document with two GET resources: renderimage and renderimage\export. Each
   * method's request section comes from the matching request-info class.
   */
  protected void handleWadl(HttpServletRequest request, HttpServletResponse response)
         throws IOException, Exception
  {
      String baseAddr = 
                (request.isSecure() ? "https" : "http") + "://" +
                request.getServerName() + ":" + request.getServerPort() +
                request.getContextPath();
      
      String applicationWadl =
            "<application xmlns=\"http://research.sun.com/wadl/2006/07\"\n" +
            "             xmlns:oim=\"http://oracle.com/imaging\"\n" +
            "             xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n" +
            " <resources base=\"" + baseAddr + "\">\n" +
            "    <resource uri=\"renderimage\">\n" +
            "       <method href=\"#RenderImage\"/>\n" +
            "    </resource>\n" +
            "    <resource uri=\"renderimage\\export\">\n" +
            "       <method href=\"#Export\"/>\n" +
            "    </resource>\n" +
            " </resources>\n" +
            " <method name=\"GET\" id=\"RenderImage\">\n" +
            RenderRequestInfo.getMethodRequestInfo() +
            "    <response>\n" +
            "        <representation mediaType=\"*/*\"/>\n" +
            "    </response>\n" +
            " </method>\n";
          
            applicationWadl +=
            " <method name=\"GET\" id=\"Export\">\n" +
            ExportRequestInfo.getMethodRequestInfo() +
            "    <response>\n" +
            "        <representation mediaType=\"application/zip\"/>\n" +
            "    </response>\n" +
            " </method>\n" +
            "</application>";
       // getBytes uses the platform default charset, and the XML carries no encoding declaration.
       ByteArrayInputStream strStm = new ByteArrayInputStream( applicationWadl.getBytes());
       HttpDownloader.sendFileWithCaching(response, false, true, "application.wadl", "text/xml", strStm, null, false);
  }
    
  /**
   * Streams a zip holding the rendition of the document referenced by the documentId parameter
   * together with the serialized document data.
   * Optional version parameter indicates the document version, otherwise the latest version is referenced.
   */
  protected void handleExport(HttpServletRequest request, HttpServletResponse response)
      throws ImagingException, IOException, RuntimeException, Exception, Error
  {
    // Export flow: resolve services, parse the request, retrieve the rendition, serialize the
    // document to XML, zip both into a temp file, then stream that file.
    LogPoint lp = getLogger().logEnteringMethod("doExport");
    InputStream stream = null;
    InputStream streamDoc = null; 
    try
    {
        ServicesFactory servicesFactory = getImagingServicesFactory(request, response);
        // A null factory ends the request with no output written by this method.
        if (null == servicesFactory)
        {
            return;
        }
        DocumentContentService documentContentService = servicesFactory.getDocumentContentService();
    
        // documentId and the optional version, annotations, color and output settings are parsed
        // from the request parameters.
        ExportRequestInfo requestInfo = ExportRequestInfo.getRenderOptionsFromRequest(request);
        LogPoint lpd = getLogger().logEnteringDependency("retrieveRendition", RenderServlet.class);
        Rendition rendition = null;
        DocumentServiceImpl dsi = null; 
        //Hand the UI cached document to the document service
        if(DocumentServiceImpl.class.isAssignableFrom(documentContentService.getClass()))
        {
        	Document cachedDoc =null;
        	if(null==requestInfo.getVersion()){
        		// A version of -1L asks for the latest version's cached document, matching the
        		// null-version rendition call below.
        		cachedDoc =getUICachedDocument(request, response,requestInfo.getDocumentId(),-1L);
        	}
        	else
        	{
        		cachedDoc =getUICachedDocument(request, response,requestInfo.getDocumentId(),requestInfo.getVersion());
        	}
        	dsi = (DocumentServiceImpl)documentContentService;
        	// Set just before retrieval and cleared after it returns, so the cached document
        	// applies to this retrieval only.
        	dsi.setDocumentCacheObject(cachedDoc);
        }
        // A null version retrieves the latest rendition. Otherwise the given version is retrieved.
        if(null== requestInfo.getVersion()){
        rendition = documentContentService.retrieveRendition(requestInfo.getDocumentId(),
                                                                                                  requestInfo.isAnnotations(),
                                                                                                  requestInfo.isColor(),
                                                                                                  requestInfo.getRenditionOutput(),null);
        }
        else
        {
        rendition = documentContentService.retrieveVersionRendition(requestInfo.getDocumentId(),requestInfo.getVersion(),
                                                                                                  requestInfo.isAnnotations(),
                                                                                                  requestInfo.isColor(),
                                                                                                  requestInfo.getRenditionOutput(),null);  
        }
        getLogger().logExitingDependency(lpd);
        if(dsi != null){
        	dsi.setDocumentCacheObject(null);
        }
        stream = rendition.getContent().getInputStream();
        if (null == rendition || null == rendition.getContent() || null == stream)
        {
            throw new IllegalArgumentException();
        }
        
        String fileName = rendition.getOriginalFilename();
        String mimeType = rendition.getMimeType();
        // When the rendition reports no MIME type, it is guessed from the file name's extension.
        // The guess may itself be null.
        if (null == mimeType || 0 == mimeType.length())
        {
            mimeType = URLConnection.guessContentTypeFromName(fileName);
        }
        
      
        //Create Doc.dat here....
        Writer writer = new StringWriter();
        saveToStream(writer, rendition.getDocument());
    	
        try {
            streamDoc = new ByteArrayInputStream(writer.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RenderingException(Locale.getDefault(),e);
        }
        
        
        
        
        // Temp zip named from the original file name plus ".zip". Its path becomes the zip target
        // below.
        File tempFile = TempFileManager.createTempFile(fileName, ".zip");

        // The resulting zip holds fileName + ".dat" with the document XML and fileName with the
        // rendition content. The returned stream replaces the rendition stream for sending and
        // closing.
        stream = generateAutoDeleteZipFile(tempFile.getAbsolutePath(), fileName, stream, true,streamDoc);
        
        // The download name is the temp file's name, not the original file name.
        fileName = tempFile.getName();

        // Page number and count are passed as -1, so the export reply carries only the document-id
        // and URL headers.
        Map<String, Object> headers = generateCustomResponseHeaders(requestInfo.getDocumentId(),
                                                    request.getRequestURI().toString(),
                                                    -1,
                                                    -1);
        
        lpd = getLogger().logEnteringDependency("sendFileWithCaching", HttpDownloader.class);
        HttpDownloader.sendFileWithCaching(response, false, true, fileName, mimeType, stream, headers, true);
        getLogger().logExitingDependency(lpd);
    }
    finally
    {
        getLogger().exiting(lp);
        // The nested finally closes streamDoc even when closing the main stream throws.
        try {
            if(stream != null){
                stream.close();                
            }
        } finally {
            if(streamDoc!=null){
                streamDoc.close();
            }
        }
    }
  }


  /**
   * Creates a new JAXBContext for Document on each call. A creation failure is logged at FINE
   * only, and the method then returns null.
   */
  private static JAXBContext getDocJaxbContext()
  {
    final String methodName = "getJaxbContext";
    Logger localLogger =  Logger.getLogger("oracle.imaging.service");
    localLogger.log(Level.FINE, "Entering getJaxbContext");
    JAXBContext jaxbContext = null;
    try
    {
      jaxbContext = JAXBContext.newInstance(Document.class);
    }
    catch (Exception e)
    {
      localLogger.log(Level.FINE, e.getMessage());
    }
    finally
    {
      localLogger.log(Level.FINE, "Leaving getJaxbContext");
    }
    return jaxbContext;
  }

  
  /**
   * Marshals the document as formatted UTF-8 XML into the writer. A RuntimeException, including a
   * NullPointerException from a null context, is rethrown unchanged. Checked failures are wrapped
   * in a RenderingException.
   */
  private void saveToStream(Writer output, Document doc) throws RenderingException
  {
      JAXBContext jaxbContext = getDocJaxbContext();
      try
      {
        // Create the Marshaller Object using the JaxB Context
        Marshaller marshaller = jaxbContext.createMarshaller();

        // Format the XML output and encode it as UTF-8
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");

          // Marshal the document to the writer
          marshaller.marshal( doc, output);
          // Flushes so that a buffering writer holds the full XML before the caller reads it.
          output.flush();

      }
      catch (RuntimeException e)
      {
          throw e;
      }
      catch (Exception ex)
      {
          throw new RenderingException(Locale.getDefault(), ex, "Serializing Doc for RenderServlet");
      }
  }
  
  /**
   * Streams one named supporting-content item of a document. The key parameter serves both as the
   * content lookup key and as the reply file name.
   */
  protected void handleGetSupportingContent(HttpServletRequest request, HttpServletResponse response)
      throws ImagingException, IOException, RuntimeException, Exception, Error
  {
    LogPoint lp = getLogger().logEnteringMethod("getSupportingContent");
    InputStream stream = null;
    try
    {
        ServicesFactory servicesFactory = getImagingServicesFactory(request, response);
        if (null == servicesFactory)
        {
            return;
        }
            
        String documentId = request.getParameter("documentId");
        // A missing or empty documentId is rejected with 400 before any service call.
        if (null == documentId || 0 == documentId.length())
        {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }    
        
        String key = request.getParameter("key");
        
        // Since we are using key to reply back in the response
        // Remove CR/LF to prevent header injection
        key = RequestUtils.replaceCRLF(key);
    
        LogPoint lpd = getLogger().logEnteringDependency("retrieveRendition", RenderServlet.class);
        DataHandler dataHandler = servicesFactory.getDocumentService().getSupportingContent(documentId,key);
        getLogger().logExitingDependency(lpd);
        // A missing DataHandler or a null stream from it both produce 400 rather than an empty
        // body.
        if (null == dataHandler)
        {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        stream = dataHandler.getInputStream();
        if (null == stream)
        {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        String fileName = key;
        // guessContentTypeFromStream returns null for streams without mark support or with
        // unrecognized leading bytes, and the octet-stream fallback covers both cases.
        String mimeType = URLConnection.guessContentTypeFromStream(stream);
        if (null == mimeType  || 0 == mimeType.length())
        {
            mimeType = "APPLICATION/OCTET-STREAM";
        }
        
        lpd = getLogger().logEnteringDependency("sendFileWithCaching", HttpDownloader.class);

        // Supporting content gets only the document-id and URL headers, because both page values
        // are -1.
        Map<String, Object> headers = generateCustomResponseHeaders(documentId,
                                                    request.getRequestURI().toString(),
                                                    -1,
                                                    -1);
        HttpDownloader.sendFileWithCaching(response, false, true, fileName, mimeType, stream, headers,false);
        getLogger().logExitingDependency(lpd);
    }
    finally
    {
        getLogger().exiting(lp);
        if(stream != null){
            stream.close();                
        }
    }
  }

  
  /**
   * Streams documents that can be rendered, such as TIFF document to a browser.
   * Optional version parameter indicates the document version, otherwise the latest version is referenced.
   * Optional currentpage parameter indicates which page to render.
   */
  protected void handleRender(HttpServletRequest request, HttpServletResponse response)
      throws ImagingException, IOException, RuntimeException, Exception, Error
  {
    // Render flow: 304 check, resource-file shortcut, render through the document service (which
    // caches the result), pick the requested page, optionally zip it, then stream it.
    LogPoint lp = getLogger().logEnteringMethod("doRender");
    InputStream stream = null;
    try
    {
        // Runs first, so an unchanged document is answered with 304 before any service lookup or
        // render.
        if (!wasRenderModified(request, response))
        {
            return;
        }
        ServicesFactory servicesFactory = this.getImagingServicesFactory(request, response);
        if (null == servicesFactory)
        {
            return;
        }
        
        RenderRequestInfo requestInfo = RenderRequestInfo.getRenderOptionsFromRequest(request);
        // When the request names a resource file, that class-path resource is sent in place of any
        // rendered page.
        if (null != requestInfo.getResourceFile())
        {
            Map<String,Object> headers = generateCustomResponseHeaders(requestInfo.getDocumentId(),
                                                        request.getRequestURI().toString(),
                                                        -1,
                                                        -1);
            HttpDownloader.sendResource(response, getClass().getClassLoader(), requestInfo.getResourceFile(), requestInfo.isDownload(), headers);
            return;
        }

        String status = request.getParameter("status");
        RenderCache cache = new RenderCache(request);
    
        // Renders and stores the result, or the ImagingException, in the render cache under the
        // client's status.
        RenderResult renderResult= getRenderResult(servicesFactory.getDocumentService(),
                                                                           requestInfo,
                                                                           cache,
                                                                           status,
                                                                           getLogger());
        if (null == renderResult)
        {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
    
        RenderPage pages[] = renderResult.getPages();
        // The result's pages start at the options' page number. Example: current page 5 with a
        // starting page of 3 gives index 2. With only two pages returned, the reply is 204.
        int pageIndex = requestInfo.getCurrentPageNumber() - requestInfo.getRenderOptions().getPageNumber();
        if (null == pages || pageIndex >= pages.length)
        {
            response.sendError(HttpServletResponse.SC_NO_CONTENT);
            return;
        }
        RenderPage page = pages[pageIndex];
        // Page bytes come inline when present. Otherwise they are read from the page's resource
        // URL.
        if (null != page.getPageData())
        {
            stream = page.getPageData().getInputStream();    
        }
        else
        {
            stream = page.getResourceUrl().openStream();    
        } 
        String fileName = renderResult.getFilename();
        // Falls back to the document id when the result has no file name.
        if (null == fileName || 0 == fileName.length())
        {
            fileName = requestInfo.getDocumentId();
        }
        String mimeType = null;
        // NATIVE output is forced to download, so it is sent zipped rather than shown inline.
        if (RenderOptions.OutputFormat.NATIVE==renderResult.getFormat())
        {
            requestInfo.setDownload(true);
        }
        if (requestInfo.isDownload())
        {
            // Create empty destination zip file
            File tempFile = TempFileManager.createTempFile(requestInfo.getDocumentId() + ".", ".zip");
            // Example: document id "ABC" gives a temp file with prefix "ABC." and a reply named
            // "ABC.zip" with type application/zip.
            stream = generateAutoDeleteZipFile(tempFile.getAbsolutePath(), fileName, stream, true);
            fileName = requestInfo.getDocumentId() + ".zip";
            mimeType = "application/zip";
        }
        else
        {
            mimeType = renderResult.getMimeType();
        }
    
        LogPoint lpd = getLogger().logEnteringDependency("sendFileWithCaching", HttpDownloader.class);
        try
        {   
            // Unlike export, the page number and total page count are included, so the client can
            // page through the document.
            Map<String,Object> headers = generateCustomResponseHeaders(requestInfo.getDocumentId(),
                                                        request.getRequestURI().toString(),
                                                        requestInfo.getCurrentPageNumber(),
                                                        renderResult.getDocPageCount());
            
            HttpDownloader.sendFileWithCaching(response, false, requestInfo.isDownload(), fileName, mimeType, stream, headers, true);
        }
        finally
        {
            getLogger().logExitingDependency(lpd);
        }
    }
    finally
    {
        getLogger().exiting(lp);
        // In the download case, this closes the zip file stream that replaced the page stream.
        if(stream != null){
          stream.close();                
      }
    }
  }
  
  /**
   * Streams a page image rendered through the viewer cache to a browser.
   * Optional version parameter indicates the document version, otherwise the latest version is referenced.
   * Optional currentpage parameter indicates which page to render.
   */
  protected void handleCacheRequest(HttpServletRequest request, HttpServletResponse response)
         throws ImagingException, RenderingException, IOException, Exception
  {
    // Viewer-cache flow: convert the client options, render the page image through
    // imageTransformer, write back any changed scale factor to the render cache, optionally audit
    // or zip, then send. Failures are recorded in the render cache.
    LogPoint lp = getLogger().logEnteringMethod("handleCacheRequest");
    getLogger().log(Level.INFO, "Starting cache load page request");
    long timeRenderOpStart = System.currentTimeMillis();
    long timeAfterDocProcessing = 0;

    RenderRequestInfo requestInfo = RenderRequestInfo.getRenderOptionsFromRequest(request);
    RenderCache cache = new RenderCache(request);
    String status = request.getParameter("status");
    InputStream imageStream = null;
    boolean logged = false;
    try
    {
      // -1 stands for the latest version in the viewer cache calls below.
      long version = -1;
      if(requestInfo.getVersion() != null){
        version = requestInfo.getVersion();
      }
      String fileName = requestInfo.getDocumentId();
      // Page images are sent as PNG unless the download branch replaces this with a zip.
      String mimeType = "image/png";
      
      //Wrap render options in image manipulation render options
      oracle.imaging.rendering.options.RenderOptions options = new oracle.imaging.rendering.options.RenderOptions();
      oracle.imaging.RenderOptions clientOptions = requestInfo.getRenderOptions();
      if (clientOptions.getBoundRect() != null){
        options.setBoundRect(clientOptions.getBoundRect());
      }
      // Enum values are mapped by constant name through valueOf(toString()). A client constant
      // with no same-named counterpart throws IllegalArgumentException.
      options.setFitMode(oracle.imaging.rendering.options.RenderOptions.FitMode.valueOf(clientOptions.getFitMode().toString()));
      options.setFormat(oracle.imaging.rendering.options.RenderOptions.Format.valueOf(clientOptions.getFormat().toString()));
      options.setPageNumber(clientOptions.getPageNumber());
      options.setRotation(oracle.imaging.rendering.options.RenderOptions.RotationStop.valueOf(clientOptions.getRotation().toString()));
      options.setScaleFactor(clientOptions.getScaleFactor());
      options.setWithAnnotations(clientOptions.getWithAnnotations());
      
      UserToken token = null;
      getLogger().log(Level.INFO, "Getting user token");
      // An authenticated request renders as its principal. Without a principal, an agent token is
      // used.
      if(request.getUserPrincipal() != null){
          token = new PrincipalUserToken(request.getUserPrincipal());
      }
      else {
          token = new AgentUserToken();
      }
      getLogger().log(Level.INFO, "Rendering image");
      try {
    	  imageStream = imageTransformer.renderImage(
          token,requestInfo.getDocumentId(), version, options);
      }
      catch (OutOfMemoryError e) {
    	  System.out.println(e.getMessage());
      }

      
      // If the returned scale factor is different than the client self, update the render cache.
      if(options.getScaleFactor() != clientOptions.getScaleFactor()){
        // To avoid an expensive full refresh on the client, update the client cache object without
        // firing a getRendition change event. The exception to this rule is if the image is set to fit
        // in the screen. If it is then a full refresh is in order, so fire a getRendition change event
        if(clientOptions.getFitMode() != RenderOptions.FitMode.FITSCALE){
          clientOptions.setScaleFactor(options.getScaleFactor(), false);
        }
        else {
          // If the fit mode is Fit the whole document, then do a full refresh
          clientOptions.setScaleFactor(options.getScaleFactor(), true);
        }
        // Stores the updated client options under this status, so later requests see the scale
        // factor the renderer chose.
        cache.setItem(requestInfo.getDocumentId(), requestInfo.getVersion(), status, requestInfo);      
      }
      
      LogPoint lpd = getLogger().logEnteringDependency("sendFileWithCaching", HttpDownloader.class);
      try
      {
            // The page count for the page-count header comes from the viewer cache, not from the
            // render call.
            int pageCount = cacheInterface.getDocumentPageCount(requestInfo.getDocumentId(),version);
            
            timeAfterDocProcessing = System.currentTimeMillis();
            
            long customHeaderTimeStart = System.currentTimeMillis();
            Map<String,Object> headers = generateCustomResponseHeaders(requestInfo.getDocumentId(),
                                                        request.getRequestURI().toString(),
                                                        requestInfo.getCurrentPageNumber(),
                                                        pageCount);
            getLogger().log(Level.INFO, "Generate Custom Responce Headers took "+(System.currentTimeMillis() - customHeaderTimeStart)+"ms");
            
            String auditRequest = request.getParameter("audit");
            // Auditing runs only for an audit parameter of "true" in any letter case, and it
            // requires the document service to be a DocumentServiceImpl.
            if(StringHelper.hasContent(auditRequest, true) && auditRequest.equalsIgnoreCase("true"))
            {
            	 ServicesFactory servicesFactory = getImagingServicesFactory(request, response);
            	 if (null == servicesFactory)
            	 {
            	     return;
            	 }
            	 DocumentServiceImpl ds = (DocumentServiceImpl)servicesFactory.getDocumentService();
            	 ds.auditDocRetrieval(requestInfo.getDocumentId());
            }
            
            if (requestInfo.isDownload())
            {
                ServicesFactory servicesFactory = getImagingServicesFactory(request, response);
                if (null == servicesFactory)
                {
                    return;
                }
                DocumentServiceImpl ds = (DocumentServiceImpl)servicesFactory.getDocumentService();
                // Only the properties section is fetched, because the document name is all that
                // the download branch needs.
                Document doc = ds.getDocument(requestInfo.getDocumentId(), Document.SectionSet.of(Document.SectionFlag.PROPERTIES));      
                fileName = doc.getName();
                //-- we need to change the extension of the filename depending on selected the selected output format
                StringBuilder newFilename = new StringBuilder(fileName);
                String ext = null;
                ext = ServerUtils.getFormatExtension(requestInfo.getRenderOptions().getFormat());
                if(null != ext)
                {
                    // A name without extension gets the extension appended
                    int extensionStart = newFilename.lastIndexOf(".");
                    if (extensionStart < 0)
                    {
                        extensionStart = newFilename.length();
                    }
                    newFilename.replace(extensionStart, newFilename.length(), ext);
                    fileName = newFilename.toString();
                }
                // Create empty destination zip file
                File tempFile = TempFileManager.createTempFile(requestInfo.getDocumentId() + ".", ".zip");
                // The renamed image becomes the single zip entry. The reply name is reset to the
                // document id plus ".zip".
                imageStream = generateAutoDeleteZipFile(tempFile.getAbsolutePath(), fileName, imageStream, true);
                fileName = requestInfo.getDocumentId() + ".zip";
                mimeType = "application/zip";
            }
            long sendFileWithCachingTimeStart = System.currentTimeMillis();
            HttpDownloader.sendFileWithCaching(response, false, requestInfo.isDownload(), fileName, mimeType, imageStream, headers, true);
            getLogger().log(Level.INFO, "Send file with caching took "+(System.currentTimeMillis() - sendFileWithCachingTimeStart)+"ms");
      }
      finally
      {
        getLogger().logExitingDependency(lpd);
        getLogger().log(Level.INFO, "Post image processing took "+(System.currentTimeMillis() - timeAfterDocProcessing)+"ms");
      }
    }
    catch (RenderingException re)
    {
          logged = true;
          cache.setItem(requestInfo.getDocumentId(),requestInfo.getVersion(), status, re);
          throw re;
    }
    catch (ImagingException ie)
    {
          logged = true;
          cache.setItem(requestInfo.getDocumentId(),requestInfo.getVersion(), status, ie);
          throw ie;
    }
    finally
    {
        getLogger().exiting(lp);
        getLogger().log(Level.INFO, "Render operation took "+(System.currentTimeMillis() - timeRenderOpStart)+"ms to render");
        // Any exit with no image stream and no error already cached stores a generic
        // ImagingException. This covers the OutOfMemoryError case above and exceptions of other
        // types.
        if(imageStream == null && !logged){
            ImagingException terminalOutOfMemoryException = new ImagingException(
                    Locale.getDefault(), new OutOfMemoryError("Internal JVM error occurred, possibly an OutOfMemoryError: Check Server logs for more information."));
            cache.setItem(requestInfo.getDocumentId(),requestInfo.getVersion(), status, terminalOutOfMemoryException);
        }
    }
  }

  
  /**
   * Sends a render request to the document service and caches the result, or the error, in the render cache. 
   */
  public static RenderResult getRenderResult(
            LocalDocumentService documentService,  
            RenderRequestInfo requestInfo, 
            RenderCache cache, 
            String documentStatus,
            IpmLogger logger) throws ImagingException
  {    
    // Returns the render result or throws. Either outcome is written to the cache under
    // documentStatus, which handleRender relies on for later 304 checks.
    RenderResult renderResult = null;
    LogPoint lp = logger.logEnteringMethod("getRenderResult");
    try
    {   
        // A null version renders from the latest document. Otherwise the given version is
        // rendered.
        if (null == requestInfo.getVersion())
        {
          LogPoint lpd = logger.logEnteringDependency("retrievePage", LocalDocumentService.class);
          renderResult = documentService.retrievePage(requestInfo.getDocumentId(),
                                          requestInfo.getRenderOptions());
          logger.logExitingDependency(lpd);
        }
        else
        {
          LogPoint lpd = logger.logEnteringDependency("retrieveVersionPage", LocalDocumentService.class);
          renderResult = documentService.retrieveVersionPage(requestInfo.getDocumentId(),
                                                requestInfo.getVersion(),
                                                requestInfo.getRenderOptions());
          logger.logExitingDependency(lpd);
        }            
        // The operation sensor may be absent, so the event count is taken only when one is
        // returned.
        Event evtRender = getOperationSensor("New document render","Result of Render Page Access");
        if(null != evtRender)
        {
            evtRender.occurred();
        }
        cache.setItem(requestInfo.getDocumentId(),requestInfo.getVersion(), documentStatus, renderResult);
    }
    catch (ImagingException ie)
    {
        // The failure is cached before rethrowing, so the cache entry reflects the error.
        cache.setItem(requestInfo.getDocumentId(),requestInfo.getVersion(), documentStatus, ie);
        throw ie;
    }
    finally
    {
        logger.exiting(lp);
    }
    return renderResult;
  }

  /**
   * Example: page 3 of 10 adds all four headers. Passing -1 and -1 leaves only the document-id and
   * URL headers.
   */
  private Map<String,Object> generateCustomResponseHeaders(String  documentId,
                                                                                   String  url,
                                                                                   int currentPageNumber,
                                                                                   int documentPageCount)
   {
        Map<String,Object> headers = new HashMap<String,Object>();
        headers.put(HEADERNAME_DOCUMENT_ID, documentId);
        headers.put(HEADERNAME_REQUEST_URL, String.valueOf(url));
        if (0< currentPageNumber)
        {
            headers.put(HEADERNAME_PAGE_NUMBER, String.valueOf(currentPageNumber));
        }
        if (-1 < documentPageCount)
        {
            headers.put(HEADERNAME_PAGE_COUNT, String.valueOf(documentPageCount));
        }
        return headers;
   }
  
  /**
   * Single-entry form: the zip holds just the content under fileName.
   */
  private AutoDeleteFileInputStream  generateAutoDeleteZipFile(String  fullZipFileName, String fileName, InputStream in, boolean closeStream)
          throws IOException
  {
      return generateAutoDeleteZipFile(fullZipFileName, fileName, in, closeStream, null);
  }
  
  /**
   * The zip is closed before the input stream is opened, so the reader sees a complete archive.
   * closeStream applies to the first entry only: the content entry in the two-entry form is added
   * with false.
   */
  private AutoDeleteFileInputStream  generateAutoDeleteZipFile(String  fullZipFileName, String fileName, InputStream in, boolean closeStream, InputStream inDoc)
        throws IOException
  {
      // Create Zip
      ZipOutputFileWrapper zipWrap = new ZipOutputFileWrapper(fullZipFileName);
      if(inDoc == null)
      {
    	  zipWrap.addZipEntry(fileName, in, closeStream);
      }
      else
      {
    	  // The document XML entry is named fileName + ".dat". Example: "scan.tif" produces
    	  // "scan.tif.dat" beside "scan.tif".
    	  zipWrap.addZipEntry(fileName + ".dat", inDoc, closeStream);
    	  zipWrap.addZipEntry(fileName, in, false);
      }
      zipWrap.close();
      
      // return auto delete filestream
      return new AutoDeleteFileInputStream(fullZipFileName);
  }
  
  
  /**
   * Prefix tests like this one run on the path doGet has already lower-cased, so the extra
   * toLowerCase does not change the outcome there.
   */
  private boolean requestIsPageCount(String requestPath)
  {
    return requestPath.toLowerCase().startsWith("/pagecount");
  }
  
  private boolean requestIsViewerCacheEnabled(String requestPath)
  {
    return requestPath.toLowerCase().startsWith("/isviewercache");
  }
  
  private boolean requestIsSetIpmViewerFrameBustingWhiteList(String requestPath)
  {
    return requestPath.toLowerCase().startsWith("/setipmviewerframebustingwhitelist");
  }

  private boolean requestIsGetDocDimensions(String requestPath)
  {
    return requestPath.toLowerCase().startsWith("/docdimensions");
  }
  
/**
 * Checks for a request to stream the original document to the client.
 */
  private boolean requestIsGetOriginalDocument(String requestPath)
  {
    return requestPath.toLowerCase().startsWith("/originaldoc");
  }
  
  /**
   * Get document page count
   */
  protected void handlePageCountRequest(HttpServletRequest request, HttpServletResponse response)
          throws ImagingException, RenderingException, IOException, Exception
   {

     // Uses the export parser only for the document id and optional version.
     ExportRequestInfo requestInfo = ExportRequestInfo.getRenderOptionsFromRequest(request);
     long version = -1;
     if(requestInfo.getVersion() != null){
       version = requestInfo.getVersion();
     }
     int pageCount = cacheInterface.getDocumentPageCount(requestInfo.getDocumentId(),version);
     CacheObjectStatus cacheObjectStatus = cacheInterface.getDocumentStatus(requestInfo.getDocumentId(),version);
     
     //Simply add the document page count in the header variable "ContentDisposition"
     String contentDisposition = "PageCount="+pageCount+";DocumentStatus="+cacheObjectStatus;
     // reset clears any buffered body and headers, so the reply carries only this header and the
     // status line.
     response.reset();
     response.setHeader("Content-Disposition", contentDisposition);
   }
  
  /**
   * Check if viewer cache is enabled
   */
  protected void handleIsViewerCacheRequest(HttpServletResponse response)
          throws ImagingException, RenderingException, IOException, Exception
  {
     String isViwerCacheEnabled = "false";
    // Reports "true" when a viewer cache path is configured, matching the test doGet uses to pick
    // the default renderer.
    if(StringHelper.hasContent(config.getViewerCachePath()))
    {
      isViwerCacheEnabled = "true";   
    }
    response.reset();
    response.setHeader(HEADERNAME_IS_VIEWER_CACHE_ENABLED, isViwerCacheEnabled);    
  }
  
  /**
   * Get Doc Dimensions
   */
  protected void handleGetDocDimensionsRequest(HttpServletRequest request, HttpServletResponse response)
          throws ImagingException, RenderingException, IOException, Exception
   {
      RenderRequestInfo requestInfo = RenderRequestInfo.getRenderOptionsFromRequest(request);
      // The version is passed as a Long and may be null, unlike the -1 substitution used by the
      // other cache calls.
      List<PageInfo> pageDims = cacheInterface.getDocumentPageInfo(requestInfo.getDocumentId(),
                                                                            requestInfo.getVersion());
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      // Each PageInfo is written as a separate serialized object with no leading count, so a
      // reader must read objects until the stream ends.
      ObjectOutputStream objStream = new ObjectOutputStream(baos);
      Iterator<PageInfo> itr = pageDims.iterator();
     
      while(itr.hasNext())
      
      {
        objStream.writeObject(itr.next());       
      }
      ByteArrayInputStream returnStream = new ByteArrayInputStream(baos.toByteArray());
      // Sent as application/octet-stream under the name "DocDimensions.html".
      HttpDownloader.sendFileWithCaching(response, false, true, "DocDimensions.html", 
                "application/octet-stream", returnStream, null, false);
    }
  
  /**
   * Stream the original Document to the client.
   */
  protected void handleGetOriginalDocumentRequest(HttpServletRequest request, HttpServletResponse response)
          throws ImagingException, RenderingException, IOException, Exception
    {
    final String CONTENT_SECURITY_POLICY_HEADER = "Content-Security-Policy"; 
    final String X_CONTENT_SECURITY_POLICY_HEADER = "X-Content-Security-Policy"; 
    LogPoint lp = getLogger().logEnteringMethod("handleGetOriginalDocumentRequest");
      try
      {
        RenderRequestInfo requestInfo = RenderRequestInfo.getRenderOptionsFromRequest(request);
        String docId = requestInfo.getDocumentId();
        Long version = requestInfo.getVersion();
        // A missing document id, factory, service or document ends the request without output from
        // this method. doGet then flushes an empty response.
        if(docId !=null) {
            ServicesFactory servicesFactory = getImagingServicesFactory(request, response);
            if (null != servicesFactory) {
                DocumentService ds = servicesFactory.getDocumentService();
                if(ds!=null) {
                    DocumentContentService dcs = servicesFactory.getDocumentContentService();
                    if(dcs !=null) {
                        Document document;
                        // Only properties are fetched here, for the name and MIME type. The
                        // content is retrieved separately through the content service.
                        if(version == null ) {
                            document = ds.getDocument(docId, Document.SectionSet.of(Document.SectionFlag.PROPERTIES));
                        }
                        else {
                            document = ds.getDocumentVersion(docId, version, Document.SectionSet.of(Document.SectionFlag.PROPERTIES));
                        }
                        if(document!=null) {
                            
                            DataHandler dh;
                            if(version == null ) {
                                dh = dcs.retrieve(docId);
                            }
                            else {
                                dh = dcs.retrieveVersion(docId, version);
                            }
                            LogPoint lpd = getLogger().logEnteringDependency("sendFileWithCaching", HttpDownloader.class);
                            HashMap<String, Object> header_map = new HashMap<String, Object>();
                            try {
                               String ua = request.getHeader( "user-agent");
                               String mimeType = document.getProperties().getMimeType();

                               // Every type except PDF is sent with sandbox content security
                               // policy headers, in both the standard and the X-prefixed form.
                               if(!mimeType.equalsIgnoreCase("application/pdf"))
                               {
                                 header_map.put(CONTENT_SECURITY_POLICY_HEADER, "sandbox");
                                 header_map.put(X_CONTENT_SECURITY_POLICY_HEADER, "sandbox");
                               }

                               // Mime types the browser shows without launching the native viewer
                               List<String> arr = new ArrayList<>(8);
                               arr.add("text/plain");
                               arr.add("text/html");
                               arr.add("image/bmp");
                               arr.add("image/gif");
                               arr.add("image/png");
                               arr.add("image/x-icon");
                               arr.add("image/svg+xml");
                               arr.add("image/jpeg");
                               arr.add("application/pdf");
                               final boolean supportedMimeType = arr.contains(mimeType);
                               
                               // Detect Safari from the user-agent header
                               boolean isSafari = false;
                               // True when the user agent contains the first browser token but not
                               // the second.
                               if (ua != null && ua.indexOf("Safari") != -1 && ua.indexOf("Chrome") <= -1)
                                   isSafari = true;

                               // For the matched user agents with an unlisted type, a localized
                               // text message from the resource bundle is written instead of the
                               // document content.
                               if(ua!=null && (ua.contains("MSIE") || ua.contains("Trident/") || isSafari) && !supportedMimeType)
                               {
                                   ResourceBundle bundle = ResourceBundle.getBundle("oracle.imaging.resources.RenderingStringValues", Locale.getDefault());
                                   String launchNativeMessage = bundle.getString("IE_LAUNCH_NATIVE_MESSAGE");

                                   PrintWriter out = response.getWriter();
                                   out.print(launchNativeMessage);
                               }
                               else
                               {
                                   // All other requests stream the content under the document's
                                   // name and MIME type. The download parameter picks between
                                   // download and inline display.
                                   HttpDownloader.sendFileWithCaching(response, false, requestInfo.isDownload(), document.getName(), document.getProperties().getMimeType(), dh.getInputStream(), header_map, false);
                               }
                            }
                            finally {
                               getLogger().logExitingDependency(lpd);
                            }

                        }
                    }
                }
            }
        }
      }
      finally
      {
        getLogger().exiting(lp);
      }
   }

  /**
   * Sets the viewer frame busting white list to the domain parameter.
   */
  protected void handlesetIpmViewerFrameBustingWhiteList(HttpServletRequest request, HttpServletResponse response) throws ImagingException,
      RenderingException, IOException, Exception
  {
    // The domain parameter is stored in the shared config as given, with no reply body written.
    String domain = request.getParameter("domain");
    config.setIpmViewerFrameBustingWhiteList(domain);
  }
}
