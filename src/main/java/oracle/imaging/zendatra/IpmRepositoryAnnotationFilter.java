/*
 * Filter hooks that, selected by the filter parameter, keep annotation documents from being
 * downloaded and send redacted imaging documents to the viewer. On a security or URL check,
 * determineDocType classifies the document from a result set. Annotation documents raise
 * AccessDeniedException. For annotated imaging documents with a redaction, addRedirectParameters
 * caches ipmDocId and ipmViewerUrlFormat on the service. checkForRedirect later turns those cached
 * values into a redirect URL on the HTTP implementor and swaps the download stream for an HTML
 * refresh page. For URL checks, the same values are also copied to the servlet request's parent
 * context, where immediateResponsePage reads them to send a 303. The cached objects are the only
 * link between the hooks, so the check must run before any redirect step in the same request.
 */
package oracle.imaging.zendatra;

import zendatra.common.DataStreamWrapper;
import zendatra.common.ExecutionContext;
import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.idcwls.CalvoNorRequestContext;
import zendatra.server.ServiceHttpImplementor;
import zendatra.util.IdcMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A class containing custom filters that restrict access to imaging documents
 * with annotations and redirect documents with redactions to the viewer.
 */
public class IpmRepositoryAnnotationFilter extends Filter
{

  // Default list of services that will trigger the extended security check.
  //
  private final static List<String> ANNOTATION_DISALLOWED_SERVICES;

  /**
   * HTML template used for redirecting to the IPM Viewer.
   * This is used when a document has redactions & needs to be viewed via the IPM viewer.
   */
  private final static String REDIRECT_HTML =
    "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\">\n" + 
    "<HTML>\n" + 
    "<HEAD>\n" + 
    "<TITLE>%1$s</TITLE>\n" + 
    "<META http-equiv=\"REFRESH\" content=\"5;url=%2$s\"><META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n" + 
    "</HEAD>\n" + 
    "<BODY>\n" + 
    "<P>%3$s</P>\n" + 
    "<P><a href=\"%2$s\">%4$s</a></P></BODY>\n" + 
    "</HTML>\n";

  /**
   * Builds the service names that cause checkSecurity to consult the security profile; any other
   * service passes checkSecurity untouched.
   */
  static
  {
    ANNOTATION_DISALLOWED_SERVICES = new ArrayList<String>();
    ANNOTATION_DISALLOWED_SERVICES.add("GET_FILE");
    ANNOTATION_DISALLOWED_SERVICES.add("WEBDAV_GET");
    ANNOTATION_DISALLOWED_SERVICES.add("GET_THUMBNAIL");    
    ANNOTATION_DISALLOWED_SERVICES.add("GET_RENDITION");

  }


  /**
   * Dispatches to the handler matching the filter parameter.
   * 
   * @param ws Workspace
   * @param dataBinder DataBinder
   * @param cxt ExecutionContext
   * @return int filter result
   * @throws ServiceException
   * @throws DataException
   */
  public int doFilter(@SuppressWarnings("unused") final Workspace ws,
                      @SuppressWarnings("unused") final DataBinder dataBinder,
                      @SuppressWarnings("unused") final ExecutionContext cxt)
    throws ServiceException, DataException
  {
    // init must run first, because parameter, service and dataBinder are read right after it.
    init(ws, dataBinder, cxt);

    // need to have the current service to proceed with any filtering,
    // except for immediateResponsePage
    //
    if (null == parameter || null == service && !parameter.equals("immediateResponsePage"))
    {
      // && binds tighter than ||, so this exits when parameter is null, or when service is null
      // and the parameter is not immediateResponsePage. immediateResponsePage is exempt because it
      // reads from cxt rather than from service.
      return 0;
    }

    if (parameter.equals("checkExtendedSecurityModelDocAccess"))
    {
      try
      {
        // An AccessDeniedException thrown anywhere inside checkSecurity becomes a denyAccess
        // result, so checked denials never leave doFilter as exceptions.
        return checkSecurity();
      }
      catch (@SuppressWarnings("unused") final AccessDeniedException ex)
      {
        return denyAccess("unauthorized access to imaging document", null);
      }
    }
    else if (parameter.equals("docUrlAllowAccess"))
    {
      try
      {
        // checkUrl may cache redirect parameters, and checkForRedirect then acts on them in the
        // same call, so the order matters. Only checkUrl's result is returned. checkForRedirect
        // can still throw a ServiceException when a redirect is pending but there is no
        // HttpImplementor.
        int result = checkUrl();
        checkForRedirect();
        return result;
      }
      catch (@SuppressWarnings("unused") final AccessDeniedException ex)
      {
        return denyUrlAccess("attempt to access imaging document");
      }
    }
    else if (parameter.equals("sendDataForServerResponseBytes"))
    {
      // These later events run the redirect again, using parameters cached earlier in the request,
      // so the final response stream is replaced as well.
      return checkForRedirect();
    }
    else if (parameter.equals("prepareForFileResponse"))
    {
      return checkForRedirect();
    } else if (parameter.equals("immediateResponsePage"))
    {
      try
      {
        // Reads the redirect values from the context passed in, which is where checkUrl put them
        // on the parent context.
        return immediateResponsePage(cxt);
      }
      catch (IOException e)
      {
        // An IOException is only traced, and control falls through to return 0.
        IpmRepositoryUtils.traceVerbose("IOException occured while sending redirect response. error : " + e.getMessage());
      }
    }
    else if (parameter.equals("updateGetFileAvailableFlags"))
    {
      return updateGetFileAvailableFlags(cxt);
    }
    // Unknown parameters, and immediateResponsePage calls that sent nothing, return 0 and leave
    // the request unchanged.
    return 0;
  }

  /**
   * Checks the user's access to an imaging document for the disallowed services,
   * based on the security profile of the service.
   * 
   * @return int filter result
   * @throws DataException
   * @throws ServiceException
   */
  private int checkSecurity() throws DataException, AccessDeniedException, ServiceException
  {
    traceFilter();
    // Exempt users skip every check, including the no-cache header and the redirect setup.
    if (isUserExempt(false))
    {
      return 0;
    }
    if (isDisallowedService(ANNOTATION_DISALLOWED_SERVICES))
    {
      // This may be null when no profile was cached; then there is nothing to classify.
      ResultSet rs = getSecurityProfileResultSet();
      if (rs == null)
      {
        // no security profile found, nothing to do
        //
        return 0;
      }
      return determineDocType(rs, false);
    }
    
    return 0;
  }

  /**
   * Determine type of document from Security Profile.
   * 
   * @return int
   * @throws DataException
   * @throws AccessDeniedException
   */
  private int determineDocType(final ResultSet rs, boolean urlCheck)
    throws DataException, AccessDeniedException, ServiceException
  {
    // The dID and dDocName values below are read only for the trace line.
    DocumentType docType = getDocumentType(rs);
    String id = rs.getStringValueByName("dID");
    String name = rs.getStringValueByName("dDocName");
    IpmRepositoryUtils.traceVerbose(" id=" + id + ", name=" + name + ", docType=" + docType);

    switch (docType)
    {
    // The urlCheck flag is handed to the handlers unchanged.
    case IMAGING_UNANNOTATED:
      // if document is imaging and not annotated, allow access
      //
      return handleUnannotated(rs,urlCheck);

    case IMAGING_ANNOTATED:
      // if document is imaging and annotated,
      //    if that document has redactions, it is redirected to the viewer
      //    if there are annotations but NO redactions, allow access
      //
      return handleAnnotated(rs,urlCheck);

    // Annotation documents, redacted or not, are always refused; doFilter catches this and turns
    // it into a denial.
    case ANNOTATION:
    case ANNOTATION_REDACTION:
      // disallow access
      //
      throw new AccessDeniedException();

    // Supporting content, other documents and any type not listed pass with 0 and no extra header.
    case OTHER:
    case SUPPORTING_CONTENT:
    default:
      // not imaging/annotation, allow access
      //
      return 0;
    }

  }



  /**
   * checkUrl filter is notified when a request for a doc's URL is made. It analyzes the
   * document info, denies access to annotation docs and, for docs with redactions, passes
   * the viewer redirect parameters on to the parent context.
   * 
   * @return int filter result
   * @throws ServiceException
   * @throws DataException
   */
  private int checkUrl() throws DataException, AccessDeniedException, ServiceException
  {
    IpmRepositoryUtils.traceVerbose("filter "+parameter);
    if (isUserExempt(false))
    {
      return 0;
    }
    // Prefers DOC_URL_INFO and falls back to DOC_INFO when it is missing or empty. If both are
    // absent there is nothing to classify and access is allowed.
    ResultSet rs = dataBinder.getResultSet("DOC_URL_INFO");
    if (rs == null || rs.isEmpty())
    {
      IpmRepositoryUtils.traceVerbose(" no DOC_URL_INFO, trying DOC_INFO");
      rs = dataBinder.getResultSet("DOC_INFO");
    }
    if (rs == null || rs.isEmpty())
    {
      // no document data found, nothing to do
      //
      IpmRepositoryUtils.traceVerbose(" no document data found");
      return 0;
    }
    
    // The return value is ignored. What matters is the exception for annotation types and the
    // redirect parameters that handleAnnotated may cache on the service.
    determineDocType(rs,true);
    
    String originalDocId = (String)service.getCachedObject("ipmDocId");
    String viewerUrlFormat = (String)service.getCachedObject("ipmViewerUrlFormat");
   
    // Both values are needed. addRedirectParameters can cache ipmDocId and then throw before
    // caching the format, and that case returns 0 here.
    if (originalDocId == null || viewerUrlFormat == null)
    {
      return 0;
    }
    // Marks the request in the binder as denied whenever a viewer redirect is pending, even if no
    // servlet context is found below.
    dataBinder.putLocal("isAccessDenied", "1");
    
    Object obj = context.getCachedObject("CalvoNorRequestContext");
    
    // Returns 1 only when a servlet request context exists to carry the values upward. Otherwise
    // the binder flag is set but the result is 0.
    if (obj instanceof CalvoNorRequestContext)
    {
      // the redirect parameters are set on the parent context, where
      // immediateResponsePage reads them
      //
      IpmRepositoryUtils.traceVerbose("Adding ipmDocId & ipmViewerUrlFormat to parent context ");
      
      CalvoNorRequestContext rctx = (CalvoNorRequestContext) obj;
      rctx.getParentExecutionContext().setCachedObject("ipmDocId", originalDocId);
      rctx.getParentExecutionContext().setCachedObject("ipmViewerUrlFormat", viewerUrlFormat);
      
      
      return 1;
    }
    return 0;
  }

  /**
   * Sends a 303 redirect response to the viewer URL when redirect parameters are present
   * in the given context.
   */
  protected int immediateResponsePage(ExecutionContext cxt) throws IOException{
    
    IpmRepositoryUtils.traceVerbose("filter "+parameter);
    
    // Both values must be present, or nothing is sent and 0 is returned.
    String originalDocId = (String)cxt.getCachedObject("ipmDocId");
    String viewerUrlFormat = (String)cxt.getCachedObject("ipmViewerUrlFormat");
    
    IpmRepositoryUtils.traceVerbose("originalDocId "+originalDocId);
    IpmRepositoryUtils.traceVerbose("viewerUrlFormat "+viewerUrlFormat);
    
    if (originalDocId != null && viewerUrlFormat != null)
    {
      // The format's placeholder receives the document id. For example, format "x%sy" with id
      // "7.DOC1" gives "x7.DOC1y".
      String url = String.format(viewerUrlFormat, originalDocId);
      
      // only executed when a servlet request context is available
      //
      Object obj = context.getCachedObject("CalvoNorRequestContext");
      if (obj instanceof CalvoNorRequestContext)
      {
        IpmRepositoryUtils.traceVerbose("Redirecting to : " + url);
        CalvoNorRequestContext rctx = (CalvoNorRequestContext) obj;
        // Sends 303 with a Location header, then marks the response as sent so it is not written
        // again.
        rctx.setHttpResponseStatusCode(303);
        rctx.setResponseHeader("Location", url);
        rctx.sendStandardHttpErrorResponse();
   
        rctx.setResponseSent(true);
        return 1;
        
      }
    }
    return 0;    
  }
  
  
  

  /**
   * Marks the renditions as unavailable for annotation docs and for
   * imaging docs with redactions.
   */
  protected int updateGetFileAvailableFlags(ExecutionContext cxt) throws DataException, ServiceException{
    
    traceFilter();
    // Exempt users see rendition availability unchanged.
    if (isUserExempt(false))
    {
      return 0;
    }
    // Without a cached security profile the document can't be classified, so all flags stay as
    // they were.
    ResultSet rs = getSecurityProfileResultSet();
    if (rs == null)
    {
      // no security profile found, nothing to do
      //
      return 0;
    }
    DocumentType docType = getDocumentType(rs);
    String id = rs.getStringValueByName("dID");
    String name = rs.getStringValueByName("dDocName");
    IpmRepositoryUtils.traceVerbose(" id=" + id + ", name=" + name + ", docType=" + docType);

    switch (docType)
    {
      // Annotation documents get every rendition marked unavailable, whether or not they hold a
      // redaction.
      case ANNOTATION:
      case ANNOTATION_REDACTION:
        // for getFile of annotation doc,  make isAvailable flag as unavailable
        
        setUnAvailableFlags();
        
        break;    
      case IMAGING_ANNOTATED:
        // Only the first row of the cached annotation info is checked for ipmRedaction; a missing
        // or unparsable value counts as false.
        ResultSet annotation = (ResultSet)service.getCachedObject("ipmAnnotationDocInfo");
        
        if (annotation == null || annotation.isEmpty())
        {
          return 0;
        }        
        annotation.first();
        String redaction = annotation.getStringValueByName("ipmRedaction"); 
        boolean isRedaction = StringUtils.convertToBool(redaction,false);
      
        // make isAvailable flag as unavailable for getFile of imaging doc with redaction
        //
        if (isRedaction)
        {      
          setUnAvailableFlags();
          // Unlike addRedirectParameters, a missing viewer format does not throw here;
          // IpmViewerURL is just left unset.
          String docId = getIpmDocId(rs);
          String viewerUrlFormat = getViewerUrlFormat(rs);
          String url = viewerUrlFormat != null ? String.format(viewerUrlFormat, docId) : null;
       
          if (url != null)
          {
            dataBinder.putLocal("IpmViewerURL", url);
          }
        }
        
      // IMAGING_ANNOTATED falls through into these empty cases. IMAGING_UNANNOTATED and
      // SUPPORTING_CONTENT reach default, so all of them leave the flags alone.
      case OTHER:
      default:
        // nothing to do
        //
    }    
    return 0;    
  }
  
  /**
   * Sets isAvailable to "0" on every row of RENDITIONS_INFO. This does nothing when the result set
   * is absent, and throws when the set exists but has no isAvailable column.
   */
  private void setUnAvailableFlags() throws DataException
  {
    // The cast assumes RENDITIONS_INFO is a DataResultSet, because setCurrentValue below needs it.
    DataResultSet renditionsResultSet = (DataResultSet)dataBinder.getResultSet("RENDITIONS_INFO");
    if (null == renditionsResultSet)
    {
      return;
    }
    int availableIndex = ResultSetUtils.getIndexMustExist(renditionsResultSet, "isAvailable");
    for(renditionsResultSet.first();renditionsResultSet!=null && renditionsResultSet.isRowPresent();renditionsResultSet.next())
    {          
      renditionsResultSet.setCurrentValue(availableIndex, "0");
    }
  }
  
  /**
   * @param originalDoc originalDoc
   * @return 0
   * @throws DataException
   * @throws ServiceException 
   */
  private int handleUnannotated(@SuppressWarnings("unused") final ResultSet originalDoc,boolean urlCheck) throws DataException, ServiceException
  {
    // prevent the response from being cached
    //
    setHttpHeader(service, "Cache-Control","no-cache");
    // Always allows access after adding the no-cache header. setHttpHeader receives service as the
    // context whose CustomHttpHeaders collects it.
    return 0;
    
  }

  /**
   * @param originalDoc originalDoc
   * @return int filter result
   * @throws DataException
   * @throws AccessDeniedException
   * @throws ServiceException 
   */
  private int handleAnnotated(@SuppressWarnings("unused") final ResultSet originalDoc,boolean urlCheck) throws DataException, AccessDeniedException,
      ServiceException
  {
    // Annotation info is read from the service cache. When it is missing or empty, 0 is returned
    // without even the no-cache header.
    ResultSet annotation =
        (ResultSet) service.getCachedObject("ipmAnnotationDocInfo");

    if (annotation != null && !annotation.isEmpty())
    {
      annotation.first();
      String redaction = annotation.getStringValueByName("ipmRedaction");
      boolean isRedaction = StringUtils.convertToBool(redaction, false);
      // A redacted document is blocked with a 403 ServiceException for WEBDAV_GET and refused for
      // thumbnails from the ADF WCC UI. Every other request caches redirect parameters and is
      // allowed, so the later checkForRedirect can replace the content.
      if (isRedaction){
        if(service.getServiceData().m_name!=null && 
            service.getServiceData().m_name.equals("WEBDAV_GET")){
          IpmRepositoryUtils.traceVerbose("Document has redactions, WEBDAV_GET request. Throwing  exception ");
          ServiceException se = new ServiceException("!csIpmUnableToRetrieveHasRedactions");
          se.m_protocolCode = 403;
          se.m_errorCode = -64;
          throw se;
        }
        if(isAdfWccUIRequest && isThumbnailRequest){
          IpmRepositoryUtils.traceVerbose("Document has redactions, Thumbnail request from WCC UI. Throwing  exception ");
          throw new AccessDeniedException();
        }
        // document has redactions, we need to redirect to viewer
        //
        StringBuffer sb = new StringBuffer(" document has redactions, redirecting"); 
        
        IpmRepositoryUtils.traceVerbose(sb.toString());
        addRedirectParameters(originalDoc);
      }
      // finally, handle same as unannotated
      //
      return handleUnannotated(originalDoc,urlCheck);
    }
    return 0;
    
  }

  /**
   * @param originalDoc originalDoc
   * @throws DataException
   * @throws ServiceException 
   */
  private void addRedirectParameters(final ResultSet originalDoc) throws DataException, ServiceException
  {
    // add redirect parameter ipmDocId
    // the actual redirect happens later in checkForRedirect / immediateResponsePage
    //
    String docId = getIpmDocId(originalDoc);
    // ipmDocId is cached before the viewer format is checked. If the format is missing, this id
    // stays cached while the exception propagates.
    service.setCachedObject("ipmDocId", docId);
    
    String docRevision = getIpmDocRevision(originalDoc);
    service.setCachedObject("ipmRevision", docRevision);
    
    String  viewerUrlFormat = getViewerUrlFormat(originalDoc);
    
    if (viewerUrlFormat != null)
    {
      service.setCachedObject("ipmViewerUrlFormat", viewerUrlFormat);
      IpmRepositoryUtils.traceVerbose(" adding redirect parameter ipmDocId="+docId);
      IpmRepositoryUtils.traceVerbose(" adding redirect parameter ipmViewerUrlFormat="+viewerUrlFormat);
    }
    else
    {
      // Without a viewer format no redirect can be built, so the request fails rather than serving
      // redacted content.
      IdcMessage errMsg =
        new IdcMessage("csIpmUnableToRedirect");
      ServiceException se = new ServiceException(null, errMsg);
      throw se;
    }
  }
  
  /**
   * Sets up the redirect to the viewer when redirect parameters are present and
   * replaces the requested stream with an HTML redirect page.
   *  
   * @throws ServiceException 
   */
  private int checkForRedirect() throws ServiceException
  {
    // Both cached values must be present, set earlier by addRedirectParameters or copied by
    // checkUrl. Otherwise nothing is redirected and 0 is returned.
    String originalDocId = (String)service.getCachedObject("ipmDocId");
    String viewerUrlFormat = (String)service.getCachedObject("ipmViewerUrlFormat");
   
    if (originalDocId == null || viewerUrlFormat == null)
    {
      return 0;
    }
    Object obj = service.getCachedObject("HttpImplementor");
    if (obj instanceof ServiceHttpImplementor)
    {
      IpmRepositoryUtils.traceVerbose("filter "+parameter);
      
      String url = String.format(viewerUrlFormat, originalDocId);
      
      ServiceHttpImplementor impl = (ServiceHttpImplementor) obj;
      // Allows a redirect to any host, since the viewer URL may point outside this server.
      impl.m_allowRedirectUrl = true;
      impl.m_allowableRedirectHosts = "*";
      impl.m_redirectUrl = url; 
      
      IpmRepositoryUtils.traceVerbose(" setting redirect URL: " + impl.m_redirectUrl);
     
      // replace requested stream with HTML redirect
      //
      DataStreamWrapper wrapper = service.getDownloadStream(false);
      if (wrapper != null && wrapper.m_useStream)
      {
        try
        {
          IpmRepositoryUtils.traceVerbose(" replacing stream with HTML redirect");
          replaceStreamWithRedirect(wrapper, url);
        }
        catch (UnsupportedEncodingException e)
        {
          IpmRepositoryUtils.trace(" error encountered replacing document stream. "+e.getMessage());
          IpmRepositoryUtils.traceVerbose(" setting useStream to false");
          // If the page can't be encoded, the stream is turned off, so the original document is
          // not sent either.
          wrapper.m_useStream = false;
        }
      }
      return 1;
    }      
    else
    {
      // A pending redirect with no HTTP implementor to carry it fails the request, so the redacted
      // document is not delivered.
      IpmRepositoryUtils.traceVerbose(" document has redactions, throwing ServiceException");
      IdcMessage errMsg =
        new IdcMessage("csIpmUnableToRetrieveHasRedactions");
      ServiceException se = new ServiceException(null, errMsg);
    
      throw se;
    }
  }

  /**
   * replaces the document stream with an HTML redirect page
   * @param wrapper response stream
   * @param url redirect URL
   * @throws UnsupportedEncodingException
   */
  private void replaceStreamWithRedirect(DataStreamWrapper wrapper, String url) throws UnsupportedEncodingException
  {
    // The three texts are localized for the current context and go into the template with the URL:
    // %1 title, %2 URL (used by both the 5-second refresh and the link), %3 message, %4 link text.
    String title =
      LocaleResources.getString("csIpmRedirectToViewerTitle", context);
    String message =
      LocaleResources.getString("csIpmRedirectToViewerMessage", context);
    String linkText =
      LocaleResources.getString("csIpmRedirectToViewerLinkText", context);

    // Escapes & for use inside HTML attributes. For example, "a?x=1&y=2" becomes "a?x=1&amp;y=2".
    String encodedUrl = url.replaceAll("&", "&amp;");
    String markup =
      String.format(REDIRECT_HTML, title, encodedUrl, message, linkText);
    byte[] bytes = markup.getBytes("UTF-8");
    InputStream in = new ByteArrayInputStream(bytes);
    // The stream length is given in UTF-8 bytes, not characters, so non-ASCII texts keep a correct
    // length.
    wrapper.initWithInputStream(in, bytes.length);
    // Marks the stream as existing, simple and text/html, so it is served as a page and not as the
    // original file type.
    wrapper.m_determinedExistence = true;
    wrapper.m_streamLocationExists = true;
    wrapper.m_isSimpleFileStream = true;
    wrapper.m_dataType = "text/html";
    // Appends ".htm" when the name lacks an HTML extension, so a client saving the response opens
    // it as a page. For example, "scan.tif" becomes "scan.tif.htm".
    if (wrapper.m_clientFileName.endsWith(".htm") || wrapper.m_clientFileName.endsWith(".html"))
    {
      // it already has a valid extension for an HTML file
      //
    }
    else
    {
      // it does *not* have a valid extension for an HTML file so add ".htm"
      //
      wrapper.m_clientFileName = wrapper.m_clientFileName + ".htm";
    }
  }

  /**
   * @param rs resultSet
   * @return ipmDocId
   * @throws DataException
   * @throws ServiceException 
   */
  private String getIpmDocId(final ResultSet rs) throws DataException, ServiceException
  {
    // The result is the imaging id, a dot and dDocName. For example, imaging id "3" and dDocName
    // "ABC" give "3.ABC". With no application data or no imaging id, the result is "0.ABC".
    String dDocName = rs.getStringValueByName("dDocName");
    String internalAppId = rs.getStringValueByName(Config.systemFieldAppId());
    
    ApplicationData appData = ImagingData.getApplicationData(internalAppId);
    
    if( appData!=null && appData.getImagingId()!=null){
      return appData.getImagingId()+"."+dDocName;
    }
    else{
      // have to return at least something for imagingId
      return "0" + "." + dDocName;
    }
  }

  /**
   * @param rs resultSet
   * @return ipmDocRevision
   */
  private String getIpmDocRevision(final ResultSet rs)
  {
    // Use the revisionID of this specific revision of the document.
    //
    String dRevisionID = rs.getStringValueByName("dRevisionID");
    // Returns the dRevisionID of the current row.
    return dRevisionID;
  }

  /**
   * @param rs resultSet
   * @return viewer URL format
   * @throws DataException
   * @throws ServiceException 
   */
  private String getViewerUrlFormat(final ResultSet rs) throws DataException, ServiceException
  {
    // The application id column name comes from Config. The result can be null, and callers check
    // for that.
    String internalAppId = rs.getStringValueByName(Config.systemFieldAppId());
    return IpmRepositoryUtils.getViewerUrlFormat(internalAppId);
  }

  /**
   * @return security profile result set
   */
  protected ResultSet getSecurityProfileResultSet()
  {
    // Returns null both when nothing is cached and when the cached object is not a ResultSet.
    Object object = service.getCachedObject("securityProfileResultSet");
    if (object instanceof ResultSet)
    {
      return (ResultSet) object;
    }
    return null;    
  }

  /**
   * @param cxt context
   * @param header header
   * @param value value
   */
  private void setHttpHeader(final ExecutionContext cxt, final String header, final String value)
  {
    // The header vector is created on first use and stored on the context. Each call appends
    // "Name: value", for example "Cache-Control: no-cache", and repeated calls add duplicate
    // entries.
    Vector headers = (Vector) cxt.getCachedObject("CustomHttpHeaders");
    if (headers == null)
    {
      headers = new Vector();
      cxt.setCachedObject("CustomHttpHeaders", headers);
    }
    headers.addElement(header + ": " + value);
  }
  
  /**
   * A checked exception used only inside this filter to signal denial. determineDocType and
   * handleAnnotated throw it, and doFilter catches it.
   */
  private class AccessDeniedException extends Exception
  {
    AccessDeniedException()
    {
    }
  }
  /**
   * @param arg
   * @return Information about this java file.
   */
  public static Object idcVersionInfo(@SuppressWarnings("unused") final Object arg)
  {
    // Returns a fixed descriptor string and ignores the argument.
    return "releaseInfo=dev,releaseRevision=$Rev: 120175 $";
  }

}
