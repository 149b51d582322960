/*
 * Exposes document operations (upload, revision check-in, copy, info, version listing, download,
 * search, quick search and delete) as REST endpoints and maps each onto a named content-server
 * service that runs in-process. Every public endpoint hands off to a private worker. The worker
 * first calls initAndValidateEnv, which refreshes the wrapper and logging state and rejects the
 * call unless a required component is active. It then builds a parameter map from the query
 * string, a JSON body or multipart parts, adds IdcService and restoperation, and calls
 * executeRequest. That call reaches invokeService, which reflectively runs a static executeRequest
 * method loaded through the wrapper's class loader and fills a results map that is serialized to
 * JSON. Failures become JSON error responses that echo the caller's metadata.
 */
package calvonor.rest;

import calvonor.common.ClassHelperUtils;
import calvonor.common.ServiceException;

import zendatra.loader.IdcClassLoaderConfigurations;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

/**
 * Every method path below is relative to "files", so for example GET files/{dDocName}/versions
 * reaches getDocumentVersions; the instance fields are rewritten by init at the start of each
 * request.
 */
@Path("files")
public class DocumentsRestService {

    /*
      Assumes Content Server and the InBoundREST component is running within the same web container.
     */
    public static final String s_ContentServerContextRoot = "/cs/";
    /**
     * The in-process server entry object found by matching s_ContentServerContextRoot against the
     * class-loader configurations; it stays null when nothing matches, and invokeService then
     * throws.
     */
    private Object wrapper = null;
    /**
     * Logging class loaded through the wrapper's class loader and used only as the target of
     * static trace and error calls made through ClassHelperUtils; it stays null when no wrapper
     * was found.
     */
    private Class reportClass = null;
    /**
     * Gates all trace output and the parameter dump in invokeService; it keeps its previous value,
     * false at first, when init cannot read it.
     */
    private Boolean isVerbose = false;

    /**
     * Looks up the wrapper again on every call, then reads the verbose flag from the server's
     * logging class by reflection; Field.get ignores its instance argument when the field is
     * static, so any object can be passed.
     */
    private void init() {
        wrapper = getIntegrateWrapper(s_ContentServerContextRoot);
        if (wrapper != null) {
            Class c = wrapper.getClass();
            ClassLoader cl = c.getClassLoader();
            try {
                // Loading through the wrapper's class loader gives the server's copy of the class,
                // whose state is the one the server itself uses.
                reportClass = cl.loadClass("zendatra.common.Report");
                Field isVerboseField = reportClass.getDeclaredField("m_verbose");
                Object o = new Object();
                isVerbose = (Boolean) isVerboseField.get(o);
            } catch (Exception ignore) {
                // Any failure of the lookup or the read is only logged, so a missing class or
                // field never stops the request.
                ClassHelperUtils.executeStaticMethodSuppressException(reportClass, "error", "idcrest", "JsonUtils.mapToJsonString Exception At wrapper:" + ignore.getStackTrace(), ignore);
            }
        }
    }

    /**
     * Checks in a new document; because restoperation is "upload", a successful call returns 201
     * Created instead of 200.
     */
    @POST
    @Path("/data")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public Response uploadDocument(FormDataMultiPart multipartData) {
        // initAndValidateEnv returns a 200 response when the environment is usable, so only a
        // non-null, non-200 result stops the request here.
        Response restResponse = initAndValidateEnv();
        if (restResponse != null && Response.Status.OK.getStatusCode() != restResponse.getStatus()) {
            return restResponse;
        }
        Map<String, Object> params = null;
        Map<String, String> metadataMap = new HashMap<String, String>();
        try {
            // File parts go into the nested "__IDC_STREAMS" map and the remaining parts become
            // flat parameters; a malformed JSON part leads to 400 Bad Request.
            params = prepareRequestParams(multipartData, metadataMap);
        } catch (ServiceException e) {
            return constructJsonErrorBadRequestResponse(e);
        }
        // IdcService and restoperation are written after the request is parsed, so a client value
        // under these keys is always replaced.
        params.put("IdcService", "CHECKIN_UNIVERSAL");
        params.put("restoperation", "upload");

        return executeRequest(params, metadataMap);
    }

    /**
     * Checks in a new revision of an existing document, identified by the path segment; the lookup
     * below rejects names with no released revision before any check-in is tried.
     */
    @POST
    @Path("/{dDocName}/data")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public Response uploadDocumentRevision(FormDataMultiPart multipartData, @PathParam("dDocName") String dDocName) {
        Response restResponse = initAndValidateEnv();
        if (restResponse != null && Response.Status.OK.getStatusCode() != restResponse.getStatus()) {
            return restResponse;
        }
        Map<String, Object> params = null;
        Map<String, String> metadataMap = new HashMap<String, String>();
        try {
            params = prepareRequestParams(multipartData, metadataMap);
        } catch (ServiceException e) {
            return constructJsonErrorBadRequestResponse(e);
        }
        //Get the latest revision from the content server
        Map docInfoResponse = new HashMap();
        try {
            // Runs with the caller's identity; a negative status from the server raises an
            // exception, and the results gathered so far drive the error response.
            getDocumentInfoByName(dDocName, docInfoResponse);
        } catch (Exception e) {
            // Marks the failure as a document-info lookup so the error response and its HTTP code
            // are built for that operation rather than for the upload.
            params.put("restoperation", "docinfo");
            return constructErrorResponse(params, docInfoResponse, metadataMap);
        }
        params.put("IdcService", "CHECKIN_UNIVERSAL");
        params.put("restoperation", "upload");
        // The path value is set last, so it overrides any dDocName sent in the form parts.
        params.put("dDocName", dDocName);
        params.put("isForceCheckout", "1");

        return executeRequest(params, metadataMap);
    }

    @POST
    @Path("/{dDocName}/{dID}/copyrevision")
    @Produces(MediaType.APPLICATION_JSON)
    public Response copyRevision(@Context UriInfo ui, @PathParam("dDocName") String dDocName, @PathParam("dID") String dID, String jsonRequestBody) {
        return copyRevisionEx(ui, dDocName, dID, jsonRequestBody);
    }

    /**
     * Takes parameters from the query string only; the POST overload below also accepts a JSON
     * body.
     */
    @GET
    @Path("/{dDocName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDocumentInfo(@Context UriInfo ui, @PathParam("dDocName") String dDocName) {
        return getDocumentInfoEx(ui, dDocName, null);
    }

    /**
     * Body keys are merged over query keys with the same name.
     */
    @POST
    @Path("/{dDocName}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDocumentInfo(@Context UriInfo ui, @PathParam("dDocName") String dDocName, String jsonRequestBody) {
        return getDocumentInfoEx(ui, dDocName, jsonRequestBody);
    }

    @GET
    @Path("/{dDocName}/versions")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDocumentVersions(@Context UriInfo ui, @PathParam("dDocName") String dDocName) {
        return getDocumentVersionsEx(ui, dDocName, null);
    }

    @POST
    @Path("/{dDocName}/versions")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDocumentVersions(@Context UriInfo ui, @PathParam("dDocName") String dDocName, String jsonRequestBody) {
        return getDocumentVersionsEx(ui, dDocName, jsonRequestBody);
    }

    /**
     * Streams the stored file as an attachment; a dRevLabel query value selects a revision,
     * otherwise the latest revision is served.
     */
    @GET
    @Path("/{dDocName}/data")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response downloadDocument(@Context UriInfo ui, @PathParam("dDocName") String dDocName) {
        return downloadDocumentEx(ui, dDocName, null);
    }

    /**
     * Downloads by revision id; no revision selection is added because dID already names one
     * revision.
     */
    @GET
    @Path("/did/{dID}/data")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response downloadDocumentByID(@Context UriInfo ui, @PathParam("dID") String dID) {
        return downloadDocumentBydIDEx(ui, dID, null);
    }

    /**
     * Query-string search; orderby is split into SortField and SortOrder before the service runs.
     */
    @GET
    @Path("/search/items")
    @Produces(MediaType.APPLICATION_JSON)
    public Response search(@Context UriInfo ui) {
        return searchEx(ui, null);
    }

    @POST
    @Path("/search/items")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response search(@Context UriInfo ui, String jsonRequestBody) {
        return searchEx(ui, jsonRequestBody);
    }

    /**
     * The quicksearch parameter is wrapped into QueryText before the search service runs.
     */
    @GET
    @Path("/quicksearch/items")
    @Produces(MediaType.APPLICATION_JSON)
    public Response quickSearch(@Context UriInfo ui) {
        return quickSearchEx(ui, null);
    }

    @POST
    @Path("/quicksearch/items")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response quickSearch(@Context UriInfo ui, String jsonRequestBody) {
        return quickSearchEx(ui, jsonRequestBody);
    }

    /**
     * Deletes the whole document, or only one revision when a version parameter is present in the
     * query or the JSON body.
     */
    @DELETE
    @Path("/{dDocName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteDocument(@Context UriInfo ui, @PathParam("dDocName") String dDocName, String jsonRequestBody) {
        return deleteDocumentEx(ui, dDocName, jsonRequestBody);
    }

    //----------------Helper Methods----------------------
    private void getDocumentInfoByName(String dDocName, Map serviceResults) throws Exception {
        // Fills serviceResults with the latest released revision's data; a negative server status
        // raises an exception, while the results written so far stay in the map.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("dDocName", dDocName);
        params.put("IdcService", "DOC_INFO_LATESTRELEASE");
        invokeService(wrapper, params, serviceResults, false);
    }

    /**
     * Looks up one revision by its label; deleteDocumentEx uses it to turn a version label into
     * the dID that the revision delete needs.
     */
    private void getDocumentInfoByRevision(String dDocName, String revision, Map serviceResults) throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("dDocName", dDocName);
        params.put("dRevLabel", revision);
        params.put("IdcService", "DOC_INFO_SIMPLE_BYREV");
        invokeService(wrapper, params, serviceResults, false);
    }

    //----------External methods---------------
    private Response copyRevisionEx(UriInfo ui, String dDocName, String dID, String jsonRequestBody) {
        // Copies the revision identified by dID; both path values are echoed into any error body
        // through metadataMap.
        Response restResponse = initAndValidateEnv();
        if (restResponse != null && Response.Status.OK.getStatusCode() != restResponse.getStatus()) {
            return restResponse;
        }

        Map<String, Object> params = null;
        Map<String, String> metadataMap = new HashMap<String, String>();
        try {
            params = prepareRequestParams(ui, jsonRequestBody, metadataMap);
        } catch (ServiceException e) {
            return constructJsonErrorBadRequestResponse(e);
        }
        params.put("dDocName", dDocName);
        params.put("dID", dID);
        metadataMap.put("dDocName", dDocName);
        metadataMap.put("dID", dID);
        params.put("IdcService", "COPY_REVISION");
        // "upload" here makes a successful copy return 201 Created, as a check-in does.
        params.put("restoperation", "upload");
        return executeRequest(params, metadataMap);
    }

    /**
     * Returns document info as JSON, from the latest release or from a single revision.
     */
    private Response getDocumentInfoEx(UriInfo ui, String dDocName, String jsonRequestBody) {
        Response restResponse = initAndValidateEnv();
        if (restResponse != null && Response.Status.OK.getStatusCode() != restResponse.getStatus()) {
            return restResponse;
        }
        Map<String, Object> params = null;
        Map<String, String> metadataMap = new HashMap<String, String>();
        try {
            params = prepareRequestParams(ui, jsonRequestBody, metadataMap);
        } catch (ServiceException e) {
            return constructJsonErrorBadRequestResponse(e);
        }
        String idcService = "";
        // Any version value, even an empty string, switches to the by-revision service; only an
        // absent key selects the latest release.
        Object version = params.get("version");
        if (version == null) {
            idcService = "DOC_INFO_LATESTRELEASE";
        } else {
            idcService = "DOC_INFO_SIMPLE_BYREV";
        }
        params.put("dDocName", dDocName);
        metadataMap.put("dDocName", dDocName);
        params.put("IdcService", idcService);
        params.put("restoperation", "docinfo");
        return executeRequest(params, metadataMap);
    }

    /**
     * Lists all revisions of a document through DOC_INFO_BY_NAME.
     */
    private Response getDocumentVersionsEx(UriInfo ui, String dDocName, String jsonRequestBody) {
        Response restResponse = initAndValidateEnv();
        if (restResponse != null && Response.Status.OK.getStatusCode() != restResponse.getStatus()) {
            return restResponse;
        }
        Map<String, Object> params = null;
        Map<String, String> metadataMap = new HashMap<String, String>();
        try {
            params = prepareRequestParams(ui, jsonRequestBody, metadataMap);
        } catch (ServiceException e) {
            return constructJsonErrorBadRequestResponse(e);
        }
        params.put("dDocName", dDocName);
        metadataMap.put("dDocName", dDocName);
        params.put("IdcService", "DOC_INFO_BY_NAME");
        params.put("restoperation", "docinfoversions");
        return executeRequest(params, metadataMap);
    }

    /**
     * Runs GET_FILE so the server writes the file to a path, then returns that file as an
     * attachment.
     */
    private Response downloadDocumentEx(UriInfo ui, String dDocName, String jsonRequestBody) {
        Response restResponse = initAndValidateEnv();
        if (restResponse != null && Response.Status.OK.getStatusCode() != restResponse.getStatus()) {
            return restResponse;
        }
        Map<String, Object> params = null;
        Map<String, String> metadataMap = new HashMap<String, String>();
        try {
            params = prepareRequestParams(ui, jsonRequestBody, metadataMap);
        } catch (ServiceException e) {
            return constructJsonErrorBadRequestResponse(e);
        }
        params.put("dDocName", dDocName);
        metadataMap.put("dDocName", dDocName);
        // Without a revision label the latest revision is requested explicitly.
        if (params.get("dRevLabel") == null) {
            params.put("RevisionSelectionMethod", "Latest");
        }
        params.put("IdcService", "GET_FILE");
        // Makes the server write the content to a file path, reported as FilePath in the results,
        // instead of streaming it back.
        params.put("ForceDownloadStreamToFilepath", "1");
        params.put("restoperation", "download");
        Map serviceResults = new HashMap();
        try {
            invokeService(wrapper, params, serviceResults, false);
        } catch (Exception e) {
            return constructErrorResponse(params, serviceResults, metadataMap);
        }
        String filePath = (String) serviceResults.get("FilePath");
        String fileName = (String) serviceResults.get("FileName");
        Response response = null;
        // The server may report success without the file remaining on disk, so existence is
        // checked before building the response.
        File file = new File(filePath);
        if (file.exists()) {
            Response.ResponseBuilder builder = Response.ok(file);
            // The server's FileName is used unquoted in the header.
            builder.header("Content-Disposition", "attachment; filename=" + fileName);
            response = builder.build();
        } else {
            // A missing file gives 404 with a plain-text body that names the path, not the JSON
            // error format used elsewhere.
            response = Response.status(Response.Status.NOT_FOUND).entity("Unable to Download. File downloaded to the temporary path not found: " + filePath).type(MediaType.TEXT_PLAIN).build();
        }
        return response;
    }

    /**
     * Same flow as downloadDocumentEx, but keyed by dID.
     */
    private Response downloadDocumentBydIDEx(UriInfo ui, String dID, String jsonRequestBody) {
        Response restResponse = initAndValidateEnv();
        if (restResponse != null && Response.Status.OK.getStatusCode() != restResponse.getStatus()) {
            return restResponse;
        }
        Map<String, Object> params = null;
        Map<String, String> metadataMap = new HashMap<String, String>();
        try {
            params = prepareRequestParams(ui, jsonRequestBody, metadataMap);
        } catch (ServiceException e) {
            return constructJsonErrorBadRequestResponse(e);
        }
        params.put("dID", dID);
        metadataMap.put("dID", dID);
        params.put("IdcService", "GET_FILE");
        params.put("ForceDownloadStreamToFilepath", "1");
        params.put("restoperation", "download");
        Map serviceResults = new HashMap();
        try {
            invokeService(wrapper, params, serviceResults, false);
        } catch (Exception e) {
            return constructErrorResponse(params, serviceResults, metadataMap);
        }
        String filePath = (String) serviceResults.get("FilePath");
        String fileName = (String) serviceResults.get("FileName");
        Response response = null;
        File file = new File(filePath);
        if (file.exists()) {
            Response.ResponseBuilder builder = Response.ok(file);
            builder.header("Content-Disposition", "attachment; filename=" + fileName);
            response = builder.build();
        } else {
            response = Response.status(Response.Status.NOT_FOUND).entity("Unable to Download. File downloaded to the temporary path not found: " + filePath).type(MediaType.TEXT_PLAIN).build();
        }
        return response;
    }

    /**
     * Passes the caller's search parameters through to GET_SEARCH_RESULTS after the orderby
     * conversion.
     */
    private Response searchEx(UriInfo ui, String jsonRequestBody) {
        Response restResponse = initAndValidateEnv();
        if (restResponse != null && Response.Status.OK.getStatusCode() != restResponse.getStatus()) {
            return restResponse;
        }
        Map<String, Object> params = null;
        Map<String, String> metadataMap = new HashMap<String, String>();
        try {
            params = prepareRequestParams(ui, jsonRequestBody, metadataMap);
        } catch (ServiceException e) {
            return constructJsonErrorBadRequestResponse(e);
        }
        prepareSortFields(params);
        params.put("IdcService", "GET_SEARCH_RESULTS");
        params.put("restoperation", "search");
        return executeRequest(params, metadataMap);
    }

    /**
     * Builds a full-text query from the quicksearch parameter.
     */
    private Response quickSearchEx(UriInfo ui, String jsonRequestBody) {
        Response restResponse = initAndValidateEnv();
        if (restResponse != null && Response.Status.OK.getStatusCode() != restResponse.getStatus()) {
            return restResponse;
        }
        Map<String, Object> params = null;
        Map<String, String> metadataMap = new HashMap<String, String>();
        try {
            params = prepareRequestParams(ui, jsonRequestBody, metadataMap);
        } catch (ServiceException e) {
            return constructJsonErrorBadRequestResponse(e);
        }
        Object quickSearch = params.get("quicksearch");
        // For quicksearch=" budget " the untrimmed value gives QueryText "<qsch> budget </qsch>";
        // a missing or whitespace-only value sends an empty QueryText, which replaces any
        // QueryText the caller sent.
        if (quickSearch != null && (!((String) quickSearch).trim().isEmpty())) {
            //Surround the quick search query with the tags
            params.put("QueryText", "<qsch>" + quickSearch + "</qsch>");
        } else {
            params.put("QueryText", "");
        }
        prepareSortFields(params);
        params.put("IdcService", "GET_SEARCH_RESULTS");
        params.put("restoperation", "quicksearch");
        return executeRequest(params, metadataMap);
    }

    /**
     * Chooses between deleting one revision and deleting the whole document.
     */
    private Response deleteDocumentEx(UriInfo ui, String dDocName, String jsonRequestBody) {
        Response restResponse = initAndValidateEnv();
        if (restResponse != null && Response.Status.OK.getStatusCode() != restResponse.getStatus()) {
            return restResponse;
        }
        Map<String, Object> params = null;
        Map<String, String> metadataMap = new HashMap<String, String>();
        try {
            params = prepareRequestParams(ui, jsonRequestBody, metadataMap);
        } catch (ServiceException e) {
            return constructJsonErrorBadRequestResponse(e);
        }
        params.put("dDocName", dDocName);
        metadataMap.put("dDocName", dDocName);
        Object version = params.get("version"); // if revision is provided, then it is rev one otherwise the doc
        if (version != null) {
            //Delete a revision
            //Get the revision id (dID) from the content server
            Map docInfoResponse = new HashMap();
            try {
                // The version is used as a revision label; a lookup failure returns the
                // document-info error response, and nothing is deleted.
                getDocumentInfoByRevision(dDocName, version.toString(), docInfoResponse);
            } catch (Exception e) {
                params.put("restoperation", "docinfo");
                return constructErrorResponse(params, docInfoResponse, metadataMap);
            }

            // String concatenation turns a missing dID into the text "null" rather than a null
            // value.
            String dID = "" + docInfoResponse.get("dID");
            String idcService = "DELETE_REV";
            params.put("dID", dID);
            metadataMap.put("dID", dID);
            params.put("IdcService", idcService);
        } else {
            String idcService = "DELETE_DOC";
            // With no version, the whole document is deleted under its name.
            params.put("IdcService", idcService);
        }
        params.put("restoperation", "delete");
        return executeRequest(params, metadataMap);
    }

    /**
     * Runs on every request: refreshes the instance state through init, then asks the server for
     * its component data as the admin user and looks for one required active component.
     */
    private Response initAndValidateEnv() {
        init();
        boolean isFAEnv = false;
        Response restResponse = null;
        Map serviceResults = new HashMap();
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("restoperation", "other_services");
        params.put("IdcService", "GET_COMPONENT_DATA");
        params.put("isSimple", "1");
        try {
            // runAsAdmin is true, so this check does not depend on the caller's own rights.
            String response = executeRequestEx(params, serviceResults, true);
            // The 200 response is only a marker; callers stop only on a non-200 status and never
            // use its body.
            restResponse = Response.status(Response.Status.OK).entity(response).build();
        } catch (Exception e) {
            restResponse = constructErrorResponse(params, serviceResults, null);
            return restResponse;
        }
        // Result sets arrive as a map of tables, each a String[][] whose first row holds the
        // column names.
        Map<String, Object> mapRsets = (Map<String, Object>) serviceResults.get("__IDC_RESULT_SETS");
        String[][] activeComponentsRS = (String[][]) mapRsets.get("ACTIVE_COMPONENTS");
        //the first row is header like this [component,name,...]
        for (int i = 1; i < activeComponentsRS.length; i++) {
            String[] row = activeComponentsRS[i];
            String componentName = row[0];
            // The component name is compared case-insensitively against the first column, and the
            // loop goes on after a match; one match anywhere is enough.
            if ("PridaLin".equalsIgnoreCase(componentName)) {
                isFAEnv = true;
            }
        }
        // When the component is missing, the body is JSON with StatusCode -1 and the HTTP status
        // is 503 Service Unavailable.
        if (!isFAEnv) {
            Map errorDetails = new HashMap<String, Object>();
            errorDetails.put("StatusCode", -1);
            errorDetails.put("StatusMessage", "Sorry, REST APIs are not available in non-FA Environment!");
            String response = "";
            try {
                response = JsonUtils.mapToJsonString(errorDetails);
            } catch (ServiceException se) {
                ClassHelperUtils.executeStaticMethodSuppressException(reportClass, "trace", "idcrest", "JsonUtils.convertToJsonString ServiceException for successful service execution:" + se.getStackTrace(), se);
            }
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(response).build();
        }
        return restResponse;
    }

    /**
     * Returns the IntegrateWrapper of the first content server instance
     * registered with the host platform of the currently executing
     * application.
     * @return IntegrateWrapper for the first content server instance
     */
    public static Object getFirstServerIntegrateWrapper() {
        // Returns the wrapper of the first configuration whose key ends with "server" and that
        // holds a non-null wrapper; which one is first follows the iteration order of the
        // configurations map.
        for (final String key : IdcClassLoaderConfigurations.m_configurations.keySet()) {
            if (key.endsWith("server")) {
                final Map config =
                        IdcClassLoaderConfigurations.m_configurations.get(key);
                final Object wrapper = config.get("IntegrateWrapper");
                if (wrapper != null) {
                    return wrapper;
                }
            }
        }
        return null;
    }

    /**
     * Matches the given web key against each configuration's WebKey after stripping one leading
     * and one trailing slash from both, ignoring case; "/cs/" matches "cs", "cs/" or "/CS".
     */
    public static Object getIntegrateWrapper(final String webKey) {
        final String strippedWebKey = stripWebKey(webKey);
        for (final String key : IdcClassLoaderConfigurations.m_configurations.keySet()) {
            final Map config =
                    IdcClassLoaderConfigurations.m_configurations.get(key);
            // A configuration without a WebKey strips to null, and equalsIgnoreCase(null) is
            // false, so it is skipped.
            final String configWebKey = (String)config.get("WebKey");
            final String strippedConfigWebKey = stripWebKey(configWebKey);
            if (strippedWebKey.equalsIgnoreCase(strippedConfigWebKey)) {
                return config.get("IntegrateWrapper");
            }
        }
        return null;
    }

    /**
     * Removes at most one leading and one trailing slash and returns null for null input.
     */
    public static String stripWebKey(final String webKey) {
        if (webKey == null) return null;
        int startIndex, endIndex;
        startIndex = (webKey.startsWith("/")) ? 1 : 0;
        endIndex = (webKey.endsWith("/")) ? webKey.length() - 1 : webKey.length();
        // For "/" the start is 1 and the end is 0, so this returns "" instead of letting substring
        // throw.
        if (startIndex > endIndex) return "";
        return webKey.substring(startIndex, endIndex);
    }

    /**
     * Runs one server service by reflection and leaves its output in results; a negative
     * StatusCode in the results becomes an exception carrying StatusMessage.
     */
    private InputStream invokeService(final Object wrapper, final Map params, final Map results, boolean runAsAdmin) throws Exception {
        if (wrapper == null) {
            throw new Exception("Server using webkey \"" + s_ContentServerContextRoot + "\" not found.");
        }
        Class c = wrapper.getClass();
        ClassLoader cl = c.getClassLoader();
        // The request class is loaded through the wrapper's class loader so that it runs inside
        // the server's own class space.
        Class reqUtilsClass = cl.loadClass("zendatra.idcwls.CalvoNorRequestUtils");
        final Map<String, String> env = new HashMap<String, String>();
        if (runAsAdmin) {
            env.put("REMOTE_USER", "sysadmin");
        } else {
            String user = null;
            // The caller's identity comes from the Subject tied to the current access-control
            // context, which the container fills for authenticated requests.
            final Subject subject = Subject.getSubject(AccessController.getContext());
            if (subject != null) {
                for (final Principal p : subject.getPrincipals()) {
                    final String className = p.getClass().getName();
                    // Any principal whose class name contains "user", in any case, qualifies; when
                    // several match, the last one seen wins.
                    if (className.toLowerCase().indexOf("user") >= 0) {
                        user = p.getName();
                    }
                }
            }
            if (user == null || user.length() == 0) {
                // A request with no matching principal, or an empty name, runs as "anonymous".
                user = "anonymous";
            }
            env.put("REMOTE_USER", user);
        }

        InputStream in = null;
        OutputStream out = null;
        final Map args = new HashMap();
        // The parameter dump is built only when verbose logging is on, since it walks every entry.
        if (isVerbose) {
            String msg = "";
            for (Object name : params.keySet()) {
                Object url = params.get((String) name);
                msg = msg + "Key = " + name + ", Value = " + url + "\n";
            }
            ClassHelperUtils.executeStaticMethodSuppressException(reportClass, "trace", "idcrest", "exe with parameters: " + msg, null);
        }
        // The service results are written into the results map
        final Object[] methArgs = {env, params, in, out, args, results};
        // The reflective lookup is given the runtime classes of the maps, plus the stream
        // interfaces for the null in and out values.
        final Class[] methClasses = {env.getClass(), params.getClass(), InputStream.class, OutputStream.class, args.getClass(), results.getClass()};
        ClassHelperUtils.executeStaticMethod(reqUtilsClass, "executeRequest", methArgs, methClasses);

        // A missing or non-numeric StatusCode leaves 0 and counts as success; only a negative
        // value is treated as failure.
        int statusCode = 0;
        try {
            final String statusCodeString = (String)results.get("StatusCode");
            statusCode = Integer.parseInt(statusCodeString);
        } catch (Throwable t) {
            //ignore
        }
        if (statusCode < 0) {
            throw new Exception((String)results.get("StatusMessage"));
        }
        return in;
    }

    /**
     * Returns the nested map stored under key, creating and storing an empty one first, so writes
     * to the result go into the outer map.
     */
    private static Map<String, Object> getOrCreateMap(final Map<String, Object> map, final String key) {
        Map<String, Object> ret = (Map<String, Object>)map.get(key);
        if (ret == null) {
            ret = new HashMap<String, Object>();
            map.put(key, ret);
        }
        return ret;
    }

    /**
     * Makes sure dDocAccount is present, defaulting to an empty string when the caller gave none.
     */
    private void prepareCheckinEnvironment(Map<String, Object> params) {
        Object account = params.get("dDocAccount");
        if (account == null) {
            account = "";
        }
        params.put("dDocAccount", account);
    }

    /**
     * Splits orderby at colons: "dInDate:Desc" gives SortField dInDate and SortOrder Desc,
     * "dDocTitle" gives only SortField, and any parts after the second are ignored.
     */
    private void prepareSortFields(Map<String, Object> params) {
        Object sortOrderFields = params.get("orderby");
        if (sortOrderFields != null) {
            String sortOrderFieldsStr = (String) sortOrderFields;
            String[] sortFields = sortOrderFieldsStr.split(":");
            params.put("SortField", sortFields[0]);
            if (sortFields.length > 1) {
                params.put("SortOrder", sortFields[1]);
            }
        }
    }

    /**
     * Merges query parameters and an optional JSON body into one map; body keys override query
     * keys, so ?version=2 with body {"version":3} ends with version 3, and metadataMap keeps
     * string copies for error responses.
     */
    private Map<String, Object> prepareRequestParams(UriInfo ui, String jsonRequestBody, Map<String, String> metadataMap) throws ServiceException {
        Map<String, Object> params = new HashMap<String, Object>();
        final MultivaluedMap<String, String> queryParams = ui.getQueryParameters();
        // Put the query parameters into the params
        if (queryParams != null) {
            for (final String key : queryParams.keySet()) {
                // For a repeated query key only its first value is kept.
                final String val = queryParams.getFirst(key);
                params.put(key, val);
                metadataMap.put(key, val);
            }
        }

        if ((jsonRequestBody != null) && (!jsonRequestBody.trim().isEmpty())) {
            Map<String, Object> requestBodyParams = new HashMap<String, Object>();
            try {
                // The body is parsed from offset 0 across its full length; only a blank body skips
                // parsing.
                requestBodyParams = JsonUtils.createObject(jsonRequestBody.toCharArray(), new int[]{0}
                , jsonRequestBody.length());
            } catch (Exception ex) {
                if (isVerbose) {
                    ClassHelperUtils.executeStaticMethodSuppressException(reportClass, "error", "idcrest", "JsonUtils.createObject Exception:" + ex.getStackTrace(), ex);
                }
                // Parse errors are rethrown as ServiceException, which each caller turns into a
                // 400 response.
                throw new ServiceException(ex.getMessage());
            }

            for (Map.Entry<String, Object> entry : requestBodyParams.entrySet()) {
                params.put(entry.getKey(), entry.getValue());
                metadataMap.put(entry.getKey(), "" + entry.getValue());
            }
        }
        // Sanitization applies to params only; metadataMap keeps the values as received.
        RestServiceUtils.sanitizeInputParameters(params);
        return params;
    }

    /**
     * Sorts each form part by its name: file parts become streams, two JSON parts are merged as
     * parameters, and any other part is taken as a plain string field; a later part overwrites an
     * earlier key.
     */
    private Map<String, Object> prepareRequestParams(final FormDataMultiPart mimeMultipartData, Map<String, String> metadataMap) throws ServiceException {
        final Map<String, Object> params = new HashMap<String, Object>();
        final Map<String, Object> streams = getOrCreateMap(params, "__IDC_STREAMS");
        for (final BodyPart p : mimeMultipartData.getBodyParts()) {
            final FormDataBodyPart bp = ((FormDataBodyPart)p);
            final String name = bp.getName();
            if (isVerbose) {
                ClassHelperUtils.executeStaticMethodSuppressException(reportClass, "trace", "idcrest", "name:" + name, null);
            }
            if ("primaryFile".equals(name) || "alternateFile".equals(name)) {
                final InputStream is = bp.getEntityAs(InputStream.class);
                final String fileName = bp.getContentDisposition().getFileName();
                final Object[] data = new Object[] {is, name};
                // Streams are keyed by the uploaded file name and carry the part name alongside;
                // two files with the same name leave only the last.
                streams.put(fileName, data);
            } else if ("jsonInputParameters".equals(name)) {
                String paramsString = bp.getValueAs(String.class);
                Map<String, Object> jsonInputParams = new HashMap<String, Object>();
                try {
                    jsonInputParams = JsonUtils.createObject(paramsString.toCharArray(), new int[] {0}, paramsString.length());
                } catch (IOException ex) {
                    if (isVerbose) {
                        ClassHelperUtils.executeStaticMethodSuppressException(reportClass, "error", "idcrest", "Exception at prepareRequestParams :" + ex.getStackTrace(), ex);
                    }
                    throw new ServiceException(ex.getMessage());
                }
                for (final Map.Entry<String, Object> entry : jsonInputParams.entrySet()) {
                    // Values from jsonInputParameters go to params only, so they never appear in
                    // error bodies.
                    params.put(entry.getKey(), entry.getValue());
                }
            } else if ("metadataValues".equals(name)) {
                String paramsString = bp.getValueAs(String.class);
                Map<String, Object> metadataParams = new HashMap<String, Object>();
                try {
                    metadataParams = JsonUtils.createObject(paramsString.toCharArray(), new int[] {0}, paramsString.length());
                } catch (IOException ex) {
                    if (isVerbose) {
                        ClassHelperUtils.executeStaticMethodSuppressException(reportClass, "error", "idcrest", "Exception at prepareRequestParams :" + ex.getStackTrace(), ex);
                    }
                    throw new ServiceException(ex.getMessage());
                }
                for (final Map.Entry<String, Object> entry : metadataParams.entrySet()) {
                    params.put(entry.getKey(), entry.getValue());
                    // metadataValues entries also go to metadataMap as strings, so they are echoed
                    // back in error responses.
                    metadataMap.put(entry.getKey(), "" + entry.getValue());
                }
            } else {
                // Any other part is read as a plain string value under its field name.
                params.put(name, bp.getValue());
            }
        }
        RestServiceUtils.sanitizeInputParameters(params);
        return params;
    }

    /**
     * Turns a service run into an HTTP response: 201 for the upload operations, 200 otherwise, and
     * on failure an error built from whatever the service wrote to serviceResults.
     */
    private Response executeRequest(final Map<String, Object> params, Map<String, String> metadataMap) {
        final Map serviceResults = new HashMap();
        try {
            String response = executeRequestEx(params, serviceResults);
            //Upload stuff
            if (params.get("restoperation").equals("upload")) {
                return Response.status(Response.Status.CREATED).entity(response).build();
            } else {
                return Response.status(Response.Status.OK).entity(response).build();
            }
        } catch (Exception e) {
            return constructErrorResponse(params, serviceResults, metadataMap);
        }
    }

    private String executeRequestEx(final Map<String, Object> params, Map serviceResults) throws Exception {
        return executeRequestEx(params, serviceResults, false);
    }

    /**
     * Runs the service and serializes its full results to JSON, as the admin user when runAsAdmin
     * is set.
     */
    private String executeRequestEx(final Map<String, Object> params, Map serviceResults, boolean runAsAdmin) throws Exception {
        if (isVerbose) {
            ClassHelperUtils.executeStaticMethodSuppressException(reportClass, "trace", "idcrest", "idcService:" + params.get("IdcService"), null);
        }
        String response = "";
        try {
            invokeService(wrapper, params, serviceResults, runAsAdmin);
            final Object statusCode = serviceResults.get("StatusCode");
            // Adds StatusCode 0 when the server did not set one, so a success body always carries
            // a status code.
            if (statusCode == null) {
                serviceResults.put("StatusCode", 0);
            }
            response = JsonUtils.mapToJsonString(serviceResults);
        } catch (ServiceException se) {
            ClassHelperUtils.executeStaticMethodSuppressException(reportClass, "trace", "idcrest", "JsonUtils.convertToJsonString ServiceException for successful service execution:" + se.getStackTrace(), se);
            throw se;
        } catch (Exception ex) {
            if (isVerbose) {
                ClassHelperUtils.executeStaticMethodSuppressException(reportClass, "error", "idcrest", "executeRequest invokeService Exception while invoking '" + params.get("IdcService") + "';" + ex.getStackTrace(), ex);
            }
            // Other exceptions, including the negative-status one from invokeService, are rethrown
            // so that the callers build error responses.
            throw ex;
        }
        if (isVerbose) {
            ClassHelperUtils.executeStaticMethodSuppressException(reportClass, "trace", "idcrest", "Response:" + response, null);
        }
        return response;
    }

    //------- Methods that construct JSON responses -------------

    private Response constructJsonErrorBadRequestResponse(ServiceException e) {
        // Builds a 400 body from the exception's m_errorCode, as text, and its message.
        Map errorDetails = new HashMap<String, Object>();
        errorDetails.put("StatusCode", "" + e.m_errorCode);
        errorDetails.put("StatusMessage", e.getMessage());
        String response = "";
        try {
            response = JsonUtils.mapToJsonString(errorDetails);
        } catch (ServiceException se) {
            ClassHelperUtils.executeStaticMethodSuppressException(reportClass, "trace", "idcrest", "JsonUtils.convertToJsonString ServiceException for successful service execution:" + se.getStackTrace(), se);
        }
        return Response.status(Response.Status.BAD_REQUEST).entity(response).build();
    }

    /**
     * Constructs the error response for the caller
     * @param params
     * @param serviceResults
     * @param metadataMap
     * @return Response containing the error as JSON, with the HTTP error code set from the service results.
     */
    private Response constructErrorResponse(Map<String, Object> params, Map serviceResults, Map<String, String> metadataMap) {
        // Builds the JSON error body: missing result keys are turned into the text "null", and
        // metadata entries added afterwards can replace StatusCode or StatusMessage if the request
        // used those names.
        Map errorDetails = new HashMap<String, Object>();
        errorDetails.put("StatusCode", "" + serviceResults.get("StatusCode"));
        errorDetails.put("StatusMessage", "" + serviceResults.get("StatusMessage"));
        errorDetails.put("StatusMessageKey", "" + serviceResults.get("StatusMessageKey"));
        // metadataMap is null for the environment check, so only the three status fields are sent
        // then.
        if (metadataMap != null) {
            for (final Map.Entry<String, String> entry : metadataMap.entrySet()) {
                errorDetails.put(entry.getKey(), entry.getValue());
            }
        }
        String response = "";
        try {
            response = JsonUtils.mapToJsonString(errorDetails);
        } catch (ServiceException se) {
            if (isVerbose) {
                ClassHelperUtils.executeStaticMethodSuppressException(reportClass, "trace", "idcrest", "JsonUtils.convertToJsonString ServiceException for successful service execution:" + se.getStackTrace(), se);
            }
        }
        // The HTTP status comes from RestServiceUtils, based on the service results and the
        // operation in params.
        Response.Status status = RestServiceUtils.setHttpErrorCode(serviceResults, params);
        return Response.status(status).entity(response).build();
    }

    /**
     * Returns a string containing information about the version of this class.
     */
    public static Object idcVersionInfo(final Object arg) {
        // Returns the same fixed string whatever the argument.
        return "releaseInfo=dev," +
                "releaseRevision=$Rev: 174233 $";
    }
}
