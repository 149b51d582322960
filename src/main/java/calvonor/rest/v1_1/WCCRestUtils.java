/*
 * Bridges JAX-RS resource calls to REST implementation classes that live in the class loader of a
 * server integration wrapper. A resource first calls one of the init overloads, which picks the
 * wrapper by the X-Web-Key header or takes the first one, preloads the implementation classes once
 * per JVM, and takes the report and CORS helper classes from that loader; the overloads with
 * UriInfo also flatten query parameters, selected headers and multipart fields into one string
 * map. executeRESTImplementation then creates the class named by the stored class path, gives it
 * the user from the security Subject, calls the requested method by reflection and adds CORS and
 * common headers to its Response, or turns a failure into an error body. The instance fields are
 * filled by init, so init must run before the other calls.
 */
package calvonor.rest.v1_1;

import calvonor.common.ClassHelperUtils;
import calvonor.common.SubjectInfo;
import calvonor.rest.DocumentsRestService;
import calvonor.rest.beans.ErrorBean;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.security.auth.Subject;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.ContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

/**
 * WCCRestUtils contains methods that are common to the REST layer.
 *
 */
public class WCCRestUtils
{

  /*
     * Paths
     */
  public static final String _V11 = "wcc/api/v1.1/";
  /**
   * Resource path prefixes; each is the _V11 base followed by one segment, and the bulk segment
   * starts with a dot.
   */
  public static final String _V1_1_FILES = "wcc/api/v1.1/files";
  public static final String _V1_1_SYSTEM = "wcc/api/v1.1/system";
  public static final String _V1_1_WORKFLOWS = "wcc/api/v1.1/workflows";
  public static final String _V1_1_FOLDERS = "wcc/api/v1.1/folders";
  public static final String _V1_1_USERS = "wcc/api/v1.1/users";
  public static final String _V1_1_PAGES = "wcc/api/v1.1/pages";
  public static final String _V1_1_PUBLICLINKS =  "wcc/api/v1.1/publiclinks";
  public static final String _V1_1_APPLINKS = "wcc/api/v1.1/applinks";
  public static final String _V1_1_GENERIC = "wcc/api/v1.1/generic";
  public static final String _V1_1_TAXONOMIES = "wcc/api/v1.1/taxonomies";
  public static final String _V1_1_BULK = "wcc/api/v1.1/.bulk";

  // Commonly used HTTP methods
  public static final String GET = "GET";
  public static final String POST = "POST";
  public static final String PUT = "PUT";
  public static final String DELETE = "DELETE";
  public static final String OPTIONS = "OPTIONS";

  /**
   * Fully qualified names that are resolved through the wrapper's class loader rather than this
   * class's own loader; init preloads all of them and the component map below is keyed by them.
   */
  public static final String FOLDERS_REST_IMPLEMENTATION_CLASS = "zendatra.rest.v1_1.WCCFoldersRestImplementation";
  public static final String FILES_REST_IMPLEMENTATION_CLASS = "zendatra.rest.v1_1.WCCFilesRestImplementation";
  public static final String PUBLICLINKS_REST_IMPLEMENTATION_CLASS = "zendatra.rest.v1_1.WCCPublicLinksRestImplementation";
  public static final String APPLINKS_REST_IMPLEMENTATION_CLASS = "zendatra.rest.v1_1.WCCAppLinksRestImplementation";
  public static final String TAXONOMIES_REST_IMPLEMENTATION_CLASS = "zendatra.rest.v1_1.WCCTaxonomiesRestImplementation";
  public static final String TOKEN_REST_IMPLEMENTATION_CLASS = "zendatra.rest.v1_1.WCCTokenRestImplementation";
  public static final String APPLICATIONS_REST_IMPLEMENTATION_CLASS = "zendatra.rest.v1_1.WCCApplicationsRestImplementation";
  public static final String OFFICE_FILES_REST_IMPLEMENTATION_CLASS = "zendatra.office.server.rest.OfficeFilesRestImplementation";
  public static final String BULK_ACTIONS_IMPLEMENTATION_CLASS = "zendatra.rest.v1_1.WCCBulkRestImplementation";
  public static final String F_ATTACHMENTS_IMPLEMENTATION_CLASS = "zendatra.rest.v1_1.WCCAttachmentsRestImplementation";
  public static final String GENERIC_REST_IMPLEMENTATION_CLASS = "zendatra.rest.v1_1.WCCGenericRestImplementation";
  public static final String PAGES_REST_IMPLEMENTATION_CLASS = "zendatra.rest.v1_1.WCCPagesRestImplementation";
  public static final String SYSTEM_REST_IMPLEMENTATION_CLASS = "zendatra.rest.v1_1.WCCSystemRestImplementation";
  public static final String USER_REST_IMPLEMENTATION_CLASS = "zendatra.rest.v1_1.WCCUsersRestImplementation";
  public static final String WORKFLOW_REST_IMPLEMENTATION_CLASS = "zendatra.rest.v1_1.WCCWorkflowsRestImplementation";


  /*
   * Reusable classes
   */
  List<String> restImplementationClasses = Arrays.asList(
      FOLDERS_REST_IMPLEMENTATION_CLASS,
      FILES_REST_IMPLEMENTATION_CLASS,
      PUBLICLINKS_REST_IMPLEMENTATION_CLASS,
      APPLINKS_REST_IMPLEMENTATION_CLASS,
      TAXONOMIES_REST_IMPLEMENTATION_CLASS,
      TOKEN_REST_IMPLEMENTATION_CLASS,
      APPLICATIONS_REST_IMPLEMENTATION_CLASS,
      OFFICE_FILES_REST_IMPLEMENTATION_CLASS,
      BULK_ACTIONS_IMPLEMENTATION_CLASS,
      F_ATTACHMENTS_IMPLEMENTATION_CLASS,
      GENERIC_REST_IMPLEMENTATION_CLASS,
      PAGES_REST_IMPLEMENTATION_CLASS,
      SYSTEM_REST_IMPLEMENTATION_CLASS,
      USER_REST_IMPLEMENTATION_CLASS,
      WORKFLOW_REST_IMPLEMENTATION_CLASS
                                                                 );

  /**
   * Reported as the component name when a class that failed to load has no entry in the map below,
   * e.g. the pages, users or workflows class.
   */
  private static final String REST_IMPLEMENTATION_CLASS_DEFAULT_COMPONENT = "RestImplementation";

  /**
   * Maps an implementation class name to the component that must be enabled for that class to
   * load; the two link classes share one component.
   */
  private static final Map<String, String> s_restImplementationClassToComponentMap;

  static {
    // Filled in a plain HashMap and then wrapped, so the map cannot change after class
    // initialization.
    Map<String, String> map = new HashMap<>();
    map.put(FOLDERS_REST_IMPLEMENTATION_CLASS, "FrameworkFolders");
    map.put(PUBLICLINKS_REST_IMPLEMENTATION_CLASS, "SharedLinks");
    map.put(APPLINKS_REST_IMPLEMENTATION_CLASS, "SharedLinks");
    map.put(TAXONOMIES_REST_IMPLEMENTATION_CLASS, "Taxonomies");
    map.put(TOKEN_REST_IMPLEMENTATION_CLASS, "IDCSIntegration");
    map.put(OFFICE_FILES_REST_IMPLEMENTATION_CLASS, "OfficeOnline");
    map.put(BULK_ACTIONS_IMPLEMENTATION_CLASS, "BulkActions");
    map.put(F_ATTACHMENTS_IMPLEMENTATION_CLASS, "ZipRenditionManagement");

    // Make it unmodifiable by default
    s_restImplementationClassToComponentMap = Collections.unmodifiableMap(map);
  }

  /**
   * Both classes are loaded by name through the wrapper's loader and are only used by reflection.
   */
  private static final String REPORT_CLASS_PATH="zendatra.common.Report";
  private static final String CORSHELPER_CLASS_PATH="zendatra.server.CORSHelper";
  /**
   * Reserved keys under which prepareRequestParams stores header values in the same map as the
   * query parameters; headers are written last, so a query parameter with the same name is
   * overwritten.
   */
  private static final String PARAMS_KEY_HTTP_COOKIE = "__HTTP_COOKIE__";
  private static final String PARAMS_KEY_HTTP_X_APPLINK_ACCESS_TOKEN = "__HTTP_X_APPLINK_ACCESS_TOKEN__";
  private static final String PARAMS_KEY_HTTP_RANGE_HEADER_TOKEN = "__HTTP_RANGE__";
  /**
   * Shared by all instances and set only after a complete preload; if loading the report or CORS
   * helper class throws, it stays false and the next init tries the preload again.
   */
  private static boolean restLayerClassesLoaded = false;
  /**
   * Lock that lets only one thread run the preload loop at a time.
   */
  private static final Object SYNCHRONIZER = new Object();

  /**
   * Injected per request by JAX-RS; init reads it directly, so it must be injected before init
   * runs, while processCORS and prepareRequestParams check it for null.
   */
  @Context
  protected HttpHeaders m_requestHeaders;
  private Object m_integratedServerwrapper=null;
  private Class<?> m_reportClass=null;
  private Class<?> m_CORSHelper=null;
  /**
   * Copied from the report class's verbose flag during init; it stays false when init fails, so
   * trace drops every message.
   */
  private Boolean m_isVerbose = false;
  private String m_classPath=null;
  /**
   * Protected and never assigned in this class; when set before executeRESTImplementation it is
   * passed to the implementation through setURL.
   */
  protected String m_incomingURL=null;

  /**
   * Initializes the class.
   *
   * @param classPath of the class to be initialized
   */
  public void init(String classPath)
  {
    // Stored even when the wrapper lookup below fails; executeRESTImplementation checks the
    // wrapper before it uses the class path.
    m_classPath = classPath;

    // use X-Web-Key to get server
    String webKey = m_requestHeaders.getHeaderString("X-Web-Key");
    // With a key, the wrapper registered for that key is used, otherwise the first one; either
    // lookup may give null, which is handled below.
    if (webKey != null)
    {
      m_integratedServerwrapper = DocumentsRestService.getIntegrateWrapper(webKey);
    }
    else
    {
      m_integratedServerwrapper = DocumentsRestService.getFirstServerIntegrateWrapper();
    }

    if (m_integratedServerwrapper != null)
    {
      Class<?> wrapperClass = m_integratedServerwrapper.getClass();
      // Every later loadClass goes through this loader, so the report, CORS and implementation
      // classes all come from the wrapper's side.
      ClassLoader classLoader = wrapperClass.getClassLoader();
      try
      {
        /*
         * Ensure the rest layer classes are loaded once through the wrapper's class loader
         */
        if (!restLayerClassesLoaded) {
          // The outer test avoids taking the lock on every request; the inner test stops a thread
          // that waited for the lock from repeating a preload that has just finished.
          synchronized (SYNCHRONIZER) {
            if (!restLayerClassesLoaded) {
              // A missing implementation class is skipped on its own, but the two loads after the
              // loop are outside that try, so a missing report or CORS helper class goes to the
              // outer catch and the flag stays false.
              for (String className : restImplementationClasses) {
                try {
                  classLoader.loadClass(className);
                } catch (ClassNotFoundException ignore) {
                  // Ignored: the class belongs to a component that may not be enabled
                }
              }
              classLoader.loadClass(REPORT_CLASS_PATH);
              classLoader.loadClass(CORSHELPER_CLASS_PATH);
              // Set last, so the flag records only a preload that finished without an exception.
              restLayerClassesLoaded = true;
            }
          }
        }

        // Loaded again on every init even after the preload, because each instance needs its own
        // references to these classes.
        m_reportClass = classLoader.loadClass(REPORT_CLASS_PATH);
        // Field.get ignores its target argument for a static field, so any object works here; if
        // the field were not static the call would throw and land in the catch below.
        Field isVerboseField = m_reportClass.getDeclaredField("m_verbose");
        Object staticTarget = new Object();
        m_isVerbose = (Boolean) isVerboseField.get(staticTarget);
        m_CORSHelper = classLoader.loadClass(CORSHELPER_CLASS_PATH);
      } catch (Exception trouble) {
        // The report class is still null when the failure came before it was loaded, for example
        // during the preload, so the stack trace goes to standard error instead.
        if (m_reportClass != null)
        {
          ClassHelperUtils.executeStaticMethodSuppressException(m_reportClass,
                                                                "error",
                                                                "idcrest",
                                                                "The REST layer cannot load the service layer",
                                                                trouble);
        }
        else {
          trouble.printStackTrace();
        }
      }
    }
    else
    {
      // Without a wrapper every reflective field stays null; executeRESTImplementation then
      // answers with 401 or 500 and never touches the class path.
      System.err.println("ERROR: The server IntegrateWrapper cannot be loaded");
    }
  }

  /**
   * Initializes and collects the request params from the URI and headers.
   *
   * @param classPath of the class of the class to be initialized
   * @param uriInfo
   *
   * @return params(map) - With all the parameters that was added
   */
  public Map<String, String> init(String classPath, UriInfo uriInfo)
  {
    // The params are built from the query string and headers only, so they do not depend on
    // whether the wrapper lookup succeeded.
    init(classPath);
    return prepareRequestParams(uriInfo);
  }

  /**
   * Initializes and collects the request params, including the form data.
   *
   * @param classPath of the class of the class to be initialized
   * @param uriInfo
   * @param fdmp
   *
   * @return params(map) - With all the parameters that was added
   */
  public Map<String, String> init(String classPath, UriInfo uriInfo, FormDataMultiPart fdmp)
  {
    init(classPath);
    Map<String, String> params = prepareRequestParams(uriInfo);
    // Multipart fields overwrite query and header entries that have the same name; this overload
    // does not keep the returned file-part map, so a caller that needs the streams must call
    // updateRequestParams itself.
    updateRequestParams(params, fdmp);
    return params;
  }


  /**
   * Processes a REST Options request.
   *
   * @param methods HTTP methods (i.e. GET POST DELETE...) against which this request should be validated
   *
   * @return Response of 200 status along with the processed headers
   */
  public Response processRESTOptions(String... methods)
  {
    // A null class path is enough for a preflight: only the wrapper and the CORS helper are
    // needed, and no implementation is run.
    init(null);
    // Passing true lets a request with no Origin header still reach the CORS helper.
    Map<String, String> retHeaders = processCORS(true, methods);
    if (retHeaders != null)
    {
      ResponseBuilder builder = javax.ws.rs.core.Response.ok();
      mergeHeaders(builder, retHeaders);
      return builder.build();
    }
    else
    {
      // Null here covers a missing header context, an unavailable helper and an empty result; all
      // of them give a bare 500 instead of a 200.
      return Response.status(Status.INTERNAL_SERVER_ERROR).build();
    }
  }

  /**
   * Processes incoming REST headers from user and computes the CORS response headers
   *
   * @param isOptionsRequest indicates a pre-flight request
   * @param methods HTTP methods (i.e. GET POST DELETE...) against which this request should be validated
   *
   * @return Map of the CORS response headers, or null if none
   */
  private Map<String, String> processCORS(boolean isOptionsRequest, String... methods)
  {
    if (m_requestHeaders != null)
    {
      Map<String, String> requestHeaders = new HashMap<>();
      // Three spellings are tried in turn and the first non-null value wins.
      String origin = m_requestHeaders.getHeaderString("Origin");
      if (origin == null) {
        origin = m_requestHeaders.getHeaderString("origin");
      }
      if (origin == null) {
        origin = m_requestHeaders.getHeaderString("ORIGIN");
      }
      // An empty Origin on a preflight continues with no Origin entry, but on a normal call it
      // returns null, so that response gets no CORS headers.
      if (origin != null && !origin.isEmpty()) {
        requestHeaders.put("Origin", origin);
      } else if (!isOptionsRequest) {
        trace("The Origin header is not set on a standard call. Not setting CORS headers");
        return null;
      }
      String accessControlRequestHeaders = m_requestHeaders.getHeaderString("Access-Control-Request-Headers");
      if (null != accessControlRequestHeaders && !accessControlRequestHeaders.isEmpty())
      {
        requestHeaders.put("Access-Control-Request-Headers", accessControlRequestHeaders);
      }
      // An empty map from the helper is turned into null, so callers only need a null check.
      Map<String, String> retHeaders = buildCORSResponseHeaders(isOptionsRequest, requestHeaders, methods);
      if (null != retHeaders && !retHeaders.isEmpty())
      {
        return retHeaders;
      }
    }
    trace("REST request headers not set");
    return null;
  }

  /**
   * Merges the response headers with additional headers .
   *
   * @param builder the response builder
   * @param retHeaders the headers to add to the response
   */
  private void mergeHeaders(ResponseBuilder builder, Map<String, String> retHeaders)
  {
    // ResponseBuilder.header adds a value rather than replacing one, so a name that is already on
    // the response ends up with two values; retHeaders must not be null.
    Iterator<Entry<String, String>> itr = retHeaders.entrySet().iterator();
    while (itr.hasNext())
    {
      Entry<String, String> entry = itr.next();
      String hkey = entry.getKey();
      String hval = entry.getValue();
      builder.header(hkey, hval);
    }
  }

  /**
   * Uses the CORSHelper class to compute the CORS headers.
   *
   * @param isOptionsRequest indicates a pre-flight request
   * @param requestHeaders holds the incoming CORS headers
   * @param methods allowed
   * @return The response headers computed by the CORSHelper class
   */
  @SuppressWarnings("unchecked")
  private Map<String, String> buildCORSResponseHeaders(boolean isOptionsRequest, Map<String, String> requestHeaders,
                                                         String... methods) {
    // Any result that is not a Map, including null, gives null to the caller.
    Object headersMap = ClassHelperUtils.executeStaticMethodSuppressException(m_CORSHelper,
        "processRESTOptions", isOptionsRequest, requestHeaders, methods);

    if (headersMap instanceof Map) {
      return (Map<String, String>)headersMap;
    }
    return null;
  }

  /**
   * Extracts the values from Multipart, processes and updates the params values
   * collected from UriInfo, for example by prepareRequestParams().
   *
   * @param params(request params collected from uri and header(replaces if any key existing) )
   * @param fdmp
   *          (FormDataMultiPart)
   * @return Map<String, Object>:-
   *          The file parts, keyed as '&lt;name&gt;_fileName' and '&lt;name&gt;_stream'.
   *          Other form params (normal form key-value pairs) are put into 'params'
   */
  public Map<String, Object> updateRequestParams(Map<String, String> params, FormDataMultiPart fdmp)
  {
    // File parts go into this separate map, so their streams are never turned into strings inside
    // params.
    Map<String, Object> fileStreamData = new HashMap<>();
    if (fdmp != null && params != null) {
      /*
       * In FormDataMultiPart, each part is either a form field (name, value)
       * or a file (name, stream), whose filename is in the Content-Disposition header.
       */
      for (BodyPart part : fdmp.getBodyParts()) {
        // The cast relies on every part of a FormDataMultiPart being a form-data part.
        FormDataBodyPart bp = (FormDataBodyPart) part;
        String name = bp.getName();

        // Three fixed names plus any name ending in ".file" count as files; for example
        // "attachment.file" yields the keys "attachment.file_fileName" and
        // "attachment.file_stream".
        if ("primaryFile".equals(name) || "alternateFile".equals(name) || "extRenditionFile".equals(name) || name.endsWith(".file")) {
          InputStream fileStream = bp.getEntityAs(InputStream.class);
          String origFileName  = getOriginalFilename(bp);
          // The decoded filename* or plain filename is used first; if both are absent, the
          // disposition's own file name is used, which may still be null.
          String fileName = (origFileName != null) ? origFileName : bp.getContentDisposition().getFileName();
          
          // The caller gets the open stream and is responsible for reading it.
          fileStreamData.put(name+"_fileName", fileName);
          fileStreamData.put(name+"_stream", fileStream);
        }
        else if ("metadataValues".equals(name) || "resultSets".equals(name)) {
          // metadataValues and resultSets are read as String entities
          String paramsString = bp.getValueAs(String.class);
          // Jersey's getValue accepts only a text/plain part, while getValueAs reads the entity as
          // a String whatever its media type, which suits these payload fields.
          params.put(name, paramsString);
        }
        else {
          // Plain form fields go through getValue and replace any existing entry with the same
          // key.
          String val = bp.getValue();
          params.put(name, val);
        }
      }
    }
    return fileStreamData;
  }

  /**
   * Prepares the request params based on REST API calls;
   * the query params are taken from 'UriInfo ui'
   * and the request headers supply cookie, applink token..etc.
   *
   * @param ui(UriInfo)
   * @return Map<String, String>:-
   * 	It returns request params prepared from both uri and header.
   */
  public Map<String, String> prepareRequestParams(UriInfo ui)
  {
    Map<String, String> params = new HashMap<>();
    if (null != ui) {
      /*
       * Prepare params from uri
       */
      MultivaluedMap<String, String> queryParams = ui.getQueryParameters();
      if (queryParams != null) {
        for (String key : queryParams.keySet())
        {
          // Only the first value of a repeated parameter is kept, so "?a=1&a=2" gives a=1;
          // getQueryParameters returns the values already decoded.
          String val = queryParams.getFirst(key);
          params.put(key, val);
        }
      }
    }

    /*
     * 	prepare params from header
     */
    // 1. cookie
    List<String> cookies = (m_requestHeaders == null) ? null : m_requestHeaders.getRequestHeader("Cookie");
    // Only the first Cookie header value is copied, and an empty value is skipped so the key stays
    // absent.
    if (cookies != null && cookies.size() > 0) {
      String cookieStr = cookies.get(0);
      if (cookieStr != null && !cookieStr.isEmpty()) {
        params.put(PARAMS_KEY_HTTP_COOKIE, cookieStr);
      }
    }
    // 2. applink accesstoken
    List<String> applinkAccessTokens = (m_requestHeaders == null) ? null : m_requestHeaders.getRequestHeader("HTTP_X_APPLINK_ACCESS_TOKEN");
    // The header name is looked up literally as HTTP_X_APPLINK_ACCESS_TOKEN.
    if (applinkAccessTokens != null && applinkAccessTokens.size() > 0) {
      String accessTokenStr = applinkAccessTokens.get(0);
      if (accessTokenStr != null && !accessTokenStr.isEmpty()) {
        params.put(PARAMS_KEY_HTTP_X_APPLINK_ACCESS_TOKEN, accessTokenStr);
      }
    }
    // 3. Range header
    List<String> rangeHeaders = (m_requestHeaders == null) ? null : m_requestHeaders.getRequestHeader("Range");
    if (rangeHeaders != null && rangeHeaders.size() > 0) {
      String range = rangeHeaders.get(0);
      if (range != null && !range.isEmpty()) {
        // The Range value is copied as it stands; it is not parsed here.
        params.put(PARAMS_KEY_HTTP_RANGE_HEADER_TOKEN, range);
      }
    }
    return params;
  }

  /**
   * The method will process the request using the REST interface of given classpath.
   *
   * @param methodName(String) - The method to be executed after init
   * @param argumentObjs(Object[])- Arguments for the given method
   * @param classes(Class<?>[])- Parameter Types for each argument
   * @return Response(Object)...(if any exception in impl or in this layer formatted error Response will be returned to user)
   */
  @SuppressWarnings("unchecked")
  public Response executeRESTImplementation(String methodName, Object[] argumentObjs, Class<?>[] classes)
  {
    // The subject is read before the wrapper check because the choice between the error responses
    // depends on whether the user is anonymous.
    SubjectInfo subjectInfo = getSubjectInfo();
    String user = subjectInfo.getSubjectName();
    boolean isRestClient = subjectInfo.isClientApp();
    if (m_integratedServerwrapper == null)
    {
      // With no wrapper, an anonymous caller gets 401 and anyone else gets 500 with a fixed
      // detail.
      if( "anonymous".equals(user) ) {
         ErrorBean eb = new ErrorBean();
         eb.setType("https://www.rfc-editor.org/rfc/rfc9110.html#name-401-unauthorized");
         eb.setTitle("Unauthorized");
         return eb.getResponse(Status.UNAUTHORIZED);
      } else {
        ErrorBean eb = new ErrorBean();
        eb.setType("https://www.rfc-editor.org/rfc/rfc9110.html#name-500-internal-server-error");
        eb.setTitle("Internal Error");
        eb.setErrorCode(-1);
        eb.setDetail("The REST layer cannot load the service layer.");
        return eb.getResponse(Status.INTERNAL_SERVER_ERROR);
      }
    }
    else
    {
      // A null class path, as set by processRESTOptions, skips the work and falls through to the
      // bare 500 at the end.
      if (m_classPath != null)
      {
        try
        {
          /*
           * Load the implementation through the wrapper's class loader,
           * so that the classes it works with come from the same loader.
           */
          Class<?> wrapperClass = null;
          wrapperClass = m_integratedServerwrapper.getClass();
          ClassLoader classLoader = wrapperClass.getClassLoader();
          // A new instance is created for every call, so no implementation state carries over
          // between requests.
          Class<?> restImpl = classLoader.loadClass(m_classPath);
          Object restImpObj = ClassHelperUtils.createInstance(restImpl);
          // set user
          Object[] setArgs = new Object[]{user};
          Class<?>[] setArgsClass = new Class<?>[]{String.class};
          // The setters run in a fixed order before the target method: user, client flag, then
          // URL; the class arrays give their parameter types as String and boxed Boolean.
          ClassHelperUtils.executeMethod(restImpObj, "setUser", setArgs, setArgsClass);

          // set isRestClient
          Object[] setIsRestClientArgs = new Object[]{isRestClient};
          Class<?>[] setIsRestClientArgsClass = new Class<?>[]{Boolean.class};
          ClassHelperUtils.executeMethod(restImpObj, "setIsRestClient", setIsRestClientArgs, setIsRestClientArgsClass);

          // set URL
          if (m_incomingURL != null)
          {
            setArgs = new Object[]{m_incomingURL};
            // setArgsClass is reused because the URL setter also takes a single String.
            ClassHelperUtils.executeMethod(restImpObj, "setURL", setArgs, setArgsClass);
          }

          // A result that is not a Response, including null, skips the block below and ends in the
          // bare 500.
          Object responseObj = ClassHelperUtils.executeMethod(restImpObj, methodName, argumentObjs, classes);
          if (responseObj instanceof javax.ws.rs.core.Response)
          {
            // fromResponse copies the status, entity and headers, so the headers merged below are
            // added to the ones the implementation set.
            ResponseBuilder builder = javax.ws.rs.core.Response.fromResponse((javax.ws.rs.core.Response) responseObj);
            // This is not a preflight, so a request without an Origin header gets no CORS headers.
            Map<String, String> retHeaders = processCORS(false);
            if (retHeaders != null)
            {
              mergeHeaders(builder, retHeaders);
            }
            else
            {
              trace("CORS Headers were not processed");
            }

            // Add common headers
            Object commonResponseHeaders = ClassHelperUtils.executeMethod(restImpObj, "getCommonResponseHeaders", null, null);
            Map<String, String> commonResponseHeadersMap = (Map<String, String>) commonResponseHeaders;
            mergeHeaders(builder, commonResponseHeadersMap);

            return builder.build();
          }
        }
        catch (Exception internalError)
        {
          // If anything went wrong, log it and send an error response
          ClassHelperUtils.executeStaticMethodSuppressException(m_reportClass,
                                                                "error",
                                                                "system",
                                                                "REST Exception At wrapper:" + internalError.getStackTrace(),
                                                                internalError);
          // Every exception gives 401 to an anonymous caller, whatever its cause.
          if( "anonymous".equals(user) ) {
            ErrorBean eb = new ErrorBean();
            eb.setType("https://www.rfc-editor.org/rfc/rfc9110.html#name-401-unauthorized");
            eb.setTitle("Unauthorized");
            return eb.getResponse(Status.UNAUTHORIZED);
          } else {
            ErrorBean eb = new ErrorBean();
            eb.setType("https://www.rfc-editor.org/rfc/rfc9110.html#name-500-internal-server-error");
            eb.setTitle("Internal Error");
            eb.setErrorCode(-1);
            eb.setDetail(internalError.getMessage());
            // The detail is replaced only when the caught exception is itself a
            // ClassNotFoundException; for example, a missing taxonomies class names "Taxonomies",
            // while a missing pages class names the default.
            if (internalError instanceof ClassNotFoundException)
            {
              String componentName = s_restImplementationClassToComponentMap.get(m_classPath) != null ? s_restImplementationClassToComponentMap.get(m_classPath) : REST_IMPLEMENTATION_CLASS_DEFAULT_COMPONENT;
              eb.setDetail(String.format("Resource is currently unavailable. Ensure component '%s' is enabled.", componentName));
            }
            return eb.getResponse(Status.INTERNAL_SERVER_ERROR);
          }
        }
      }
    }
    // Fall back to a generic internal error (500)
    return Response.status(Status.INTERNAL_SERVER_ERROR).build();
  }

  /**
   * Extracts the original filename from filename* (RFC 5987 format,
   * <b>&lt;encoding&gt;''&lt;encoded_filename&gt;</b>) if present,
   * or returns the plain filename parameter.
   *
   * @param bodyPart
   *        (FormDataBodyPart)
   *        the part whose filename is to be extracted.
   *
   * @return filename(String):- <br>
   *         a valid string of the "filename element." <br>
   *         could be null.
   */
  public String getOriginalFilename(FormDataBodyPart bodyPart) {
    String filename = null;
    ContentDisposition contentDisposition = bodyPart.getContentDisposition();

    if (contentDisposition != null) {
      Map<String, String> parameters = contentDisposition.getParameters();
      // Both parameters are read up front so the plain one can serve as the fallback when the
      // encoded one is missing or fails to decode.
      String encodedFilenameParam = parameters.get("filename*");
      String filenameParam = parameters.get("filename");
      trace("getOriginalFilename(): encodedFilenameParam -> "+encodedFilenameParam+";filenameParam -> "+filenameParam);

      if (encodedFilenameParam != null) {
        try {
          // RFC 5987 format: <encoding>'<optional_language>'<encoded_filename>
          String[] parts = encodedFilenameParam.split("'", 3);
          if (parts.length == 3) {
            // A literal plus is a valid character here, so it is kept rather than read as a space.
            String encodedFilename = parts[2].replace("+", "%2B");
            // An unknown charset name throws here; the catch leaves filename null, so the plain
            // parameter is used instead.
            Charset charset = Charset.forName(parts[0]);
            filename = URLDecoder.decode(encodedFilename, charset.name());
          } else {
            // Fallback if format is not RFC 5987
            filename = URLDecoder.decode(encodedFilenameParam, StandardCharsets.UTF_8.name());
          }
        } catch (Exception e) {
          // The error is only traced, never rethrown, so a bad filename* cannot fail the upload.
          trace("Error decoding filename*: " + e.getMessage());
        }
      }

      // Fallback to the filename parameter if filename* is not present or decoding failed
      if (filename == null) {
        // This may also be null, in which case updateRequestParams falls back to the disposition's
        // own file name.
        filename = filenameParam;
      }
    }
    return filename;
  }


  /*
   * Gets the current user credentials from Security Context
   */
  private SubjectInfo getSubjectInfo() {
    // Reads the Subject attached to the current access-control context; it is null when none is
    // attached, and the user then becomes anonymous.
    Subject subject = Subject.getSubject(AccessController.getContext());
    String user = null;
    boolean isClient = false;
    String clientDisplayName = null;

    if (subject != null)
    {
      Set<Principal> principals = subject.getPrincipals();

      for (Principal principal : principals)
      {
        String className = principal.getClass().getName();
        // Principals are sorted by a case-insensitive substring of their class name, and "user" is
        // tested first, so a class name containing both words counts as a user; with several
        // matches, the last one in the set's iteration order wins.
        if (className.toLowerCase().indexOf("user") >= 0) {
          user = principal.getName();
          continue;
        } else if (className.toLowerCase().indexOf("client") >= 0) {
          isClient = true;
          clientDisplayName = principal.getName();
          continue;
        }
      }
    }
    // A missing or empty user name becomes "anonymous", which executeRESTImplementation answers
    // with 401 on any error; a client-app principal alone still leaves the user anonymous.
    if (user == null || user.length() == 0) {
      user = "anonymous";
    }

    if (isClient) {
      trace("Request is made as client app with name: " +
            user + ", displayName: " + clientDisplayName);
    }

    // The client display name is set separately because the constructor takes only the name and
    // the client flag.
    SubjectInfo sub = new SubjectInfo(user, isClient);
    sub.setClientAppDisplayName(clientDisplayName);
    return sub;
  }

  /**
   * Logger for the REST Layer.
   */
  public void trace(String msg) {
    // Passes a null exception so that both overloads share one logging path.
    trace(msg, null);
  }

  /**
   * Logger for the REST Layer.
   *
   * @param msg the string to log
   * @param e exception to log
   */
  public void trace(String msg, Exception e)
  {
    // The flag is false until init reads it, so messages traced before init, or after an init that
    // failed, are dropped.
    if (m_isVerbose)
    {
      ClassHelperUtils.executeStaticMethodSuppressException(m_reportClass, "trace", "idcrest", msg, e);
    }
  }

  /** Returns release information about this jar.
   *
   * @param arg[in] not used
   *
   * @return String
   */
  public static Object idcVersionInfo(Object arg)
  {
    // Returns a fixed string and ignores the argument.
    return "releaseInfo=dev,releaseRevision=$Rev: 174912 $";
  }

}
