/*
 * Exposes document operations as JAX-RS endpoints under /documents. Each endpoint gets a
 * SessionData, either freshly built by ImagingRestUtils.buildSessionData or, for create, update
 * and page-order changes, taken from the HttpSession under SESSION_CONTEXT_KEY. It wraps that
 * session in a DocumentServiceImpl, makes one service call and turns the result into a Response.
 * Filters, field values and page changes arrive as a parsed query expression from the injected
 * uriInfo, and recursive helpers walk that tree, accepting only the eq operator. Endpoints clear
 * SessionContext's thread-local in finally blocks or just before throwing BadRequestException, so
 * one request's session does not stay on a reused thread. ImagingException and other failures are
 * rethrown as ImagingServiceException, while NotFoundException and ForbiddenException pass through
 * unchanged where they are caught separately.
 */
package oracle.imaging.rest.servlet.services;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.activation.DataHandler;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.GET;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

import oracle.imaging.Application;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.PageChange;
import oracle.imaging.document.DocumentServiceImpl;
import oracle.imaging.document.DocumentServiceUtils;
import oracle.imaging.resources.ApiMessages;
import oracle.imaging.rest.query.ConditionalExpression;
import oracle.imaging.rest.query.ConditionalOperator;
import oracle.imaging.rest.query.LogicalExpression;
import oracle.imaging.rest.query.QueryExpression;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;

/**
 * Document REST service implementation class that defines root path and REST methods
 */
@Path("/documents")
public class DocumentRestService {

    /**
     * Query string argument name that indicates properties needs to be expanded for given document or documents.
     */
    public static final String EXPAND_QUERY_STRING_ARGUMENT = "expand";


    /**
     * Key used to store SessionData object in user Session
     */
    public static final String SESSION_CONTEXT_KEY = "sessionContext";

    /**
     * Instance of DocumentServiceUtils for this class
     */
    private DocumentServiceUtils utils;

    /**
     * UriInfo representing current request URI. The instance is injected with actual
     * values if available
     */
    @Context
    private UriInfo uriInfo;

    /**
     * POST /documents/create/{uploadToken}/{appName}/{submitToWorkflow} - Create a document in the db
     *
     * @param uploadToken       Upload Token
     * @param applicationName   Application Name
     * @param submitToWorkflow  Boolean to define if document is to be submitted to workflow after creation
     * @param isJson            Boolean to indicate if response is to be returned JSON object instead of plain string
     * @param httpServletRequest HttpServletRequest object derived from resource context
     * @param sc                Injected SecurityContext object for the request
     * @return Id of new document created represented as Response object
     * @throws ImagingServiceException        Any exceptions in the processing
     * @throws javax.ws.rs.NotAuthorizedException  401 Response in case of unauthorized access
     * @throws IOException                    if there is any I/O error
     * @throws BadRequestException            400 Response in case of malformed arguments
     * @throws ForbiddenException            403 Response in case of forbidden access
     */
    @POST
    @Path("/create/{uploadToken}/{appName}/{submitToWorkflow}")
    @Consumes({"application/json", "application/xml"})
    @Produces({"application/json", "application/xml"})
    public Response createDocument(@PathParam("uploadToken") String uploadToken, @PathParam("appName") String applicationName, @PathParam("submitToWorkflow") String submitToWorkflow, @QueryParam("isJson") Boolean isJson, @Context HttpServletRequest httpServletRequest, @Context SecurityContext sc)
            throws ImagingServiceException, javax.ws.rs.NotAuthorizedException,
            IOException, BadRequestException, ForbiddenException {
        // Runs before the try block, so a ForbiddenException from a user mismatch goes straight to
        // the container as a 403 and is not wrapped. When the HttpSession already holds a
        // SessionData for the same user, that object is reused and set on the thread-local. When
        // the HttpSession holds nothing, a new SessionData is built for this request only.
        final SessionData sessionData = getSessionDataForStatefulRequest(httpServletRequest, sc);
        final DocumentServiceImpl dsi = new DocumentServiceImpl(sessionData);
        NameId applnNameId = new NameId(applicationName);
        boolean submitToWorkflowBool = false;
        try {
            // parseBoolean returns true only for the text "true", ignoring case. So "TRUE" submits
            // the new document to workflow, while "yes", "1" or any other segment leaves
            // submitToWorkflowBool false.
            submitToWorkflowBool = Boolean.parseBoolean(submitToWorkflow);
        } catch (Exception e) {
            //do nothing
        }
        // The new document's field values come from the request's query argument. For example, two
        // eq conditions on Amount and Title with values 12 and Report, joined by a logical
        // operator, become two FieldValues in left-to-right order. Amount is typed as an Integer
        // and Title stays a String.
        final QueryExpression queryExp = ImagingRestUtils.getQueryExpression(uriInfo);
        List<Document.FieldValue> fieldValues = new ArrayList<Document.FieldValue>();
        // The request's own locale is passed, so date-like values are parsed with the medium date
        // formats of the client's locale, not of the server's.
        buildFieldValues(queryExp, fieldValues, httpServletRequest.getLocale());
        String documentId = null;
        try {
            // This call returns the id of the new document, which is the only payload of the
            // response. Any failure, checked or unchecked, ends in the two catch branches below.
            documentId = dsi.createRestDocument(uploadToken, applnNameId, fieldValues, submitToWorkflowBool);
        } catch (ImagingException ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause = ex.getCause();
            throw new ImagingServiceException(exMessage, cause);
        } catch(Exception ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause = ex.getCause();
            throw new ImagingServiceException(exMessage, cause);
        }
        finally {
            // The finally block clears the thread-local whether or not creation succeeded. The
            // stored session installed by getSessionDataForStatefulRequest therefore does not stay
            // on this thread after the request.
            SessionContext.getThreadLocal().remove();
        }
        // Any isJson value, true or false, selects the JSON form. Only an absent parameter returns
        // the bare id as plain text. The JSON form is a one-entry map whose key is the localized
        // DOCUMENT_ID_KEY message and whose value is the new id.
        if (isJson != null) {
            final String docIdKey = ApiMessages.getMessage(SessionContext.getUserLocale(),
                                                                "DOCUMENT_ID_KEY");
            Map<String, String> responseMap = new HashMap<String, String>();
            responseMap.put(docIdKey, documentId);
            // The map is written to a String by the shared object mapper before it becomes the
            // entity. A serialization failure therefore surfaces as IOException from this method.
            return Response.ok(ImagingRestUtils.getObjectMapper().writeValueAsString(responseMap)).build();
        } else {
            return Response.ok(documentId).build();
        }
    }
    
    /**
     * POST /documents/{documentId}/copy/{appName}/{copyAnnotations} - Copy a document into a target application
     *
     * @param documentId        Document Id of the source document.
     * @param applicationName   Target Application Name
     * @param copyAnnotations   Boolean to define if annoations are to be copied too.
     * @param isJson            Boolean to indicate if response is to be returned JSON object instead of plain string
     * @param httpServletRequest HttpServletRequest object derived from resource context
     * @return Id of new document created represented as Response object
     * @throws ImagingServiceException        Any exceptions in the processing
     * @throws javax.ws.rs.NotAuthorizedException  401 Response in case of unauthorized access
     * @throws IOException                    if there is any I/O error
     * @throws BadRequestException            400 Response in case of malformed arguments
     * @throws ForbiddenException            403 Response in case of forbidden access
     */
    @POST
    @Path("/{documentId}/copy/{appName}/{copyAnnotations}")
    @Consumes({"application/json", "application/xml"})
    @Produces({"application/json", "application/xml"})
    public Response copyDocument(@PathParam("documentId") String documentId, @PathParam("appName") String applicationName, @PathParam("copyAnnotations") String copyAnnotations, @QueryParam("isJson") Boolean isJson, @Context HttpServletRequest httpServletRequest)
            throws ImagingServiceException, javax.ws.rs.NotAuthorizedException,
            IOException, BadRequestException, ForbiddenException, NotFoundException {
        // Unlike createDocument, this endpoint always starts from a freshly built SessionData and
        // does not consult the HttpSession.
        final SessionData sessionData = ImagingRestUtils.buildSessionData();
        final DocumentServiceImpl dsi = new DocumentServiceImpl(sessionData);
        NameId applnNameId = new NameId(applicationName);
        boolean copyAnnotationsBool = false;
        try {
            // Only "true", in any case, turns on copying of annotations; every other segment value
            // leaves copyAnnotationsBool false.
            copyAnnotationsBool = Boolean.parseBoolean(copyAnnotations);
        } catch (Exception e) {
            //do nothing
        }
        final QueryExpression queryExp = ImagingRestUtils.getQueryExpression(uriInfo);
        List<Document.FieldValue> fieldValues = new ArrayList<Document.FieldValue>();
        // Field values parsed from the query go with the copy, so the caller can set field values
        // for the target application in the same request. A non-eq operator ends the request with
        // a 400 before the service is called.
        buildFieldValues(queryExp, fieldValues, httpServletRequest.getLocale());
        String documentIdResp = null;
        try {
            // copyRestDocument returns the id of the newly created copy, which becomes the
            // response payload in place of the source id.
            documentIdResp = dsi.copyRestDocument(documentId, applnNameId, fieldValues, copyAnnotationsBool);
        } catch (ImagingException ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause = ex.getCause();
            throw new ImagingServiceException(exMessage, cause);
        } catch(NotFoundException nex) {
            throw nex;
        } catch(Exception ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause = ex.getCause();
            throw new ImagingServiceException(exMessage, cause);
        }
        finally {
            SessionContext.getThreadLocal().remove();
        }
        // Same response choice as createDocument: a present isJson gives a localized one-key JSON
        // map, and an absent one gives the plain id.
        if (isJson != null) {
            final String docIdKey = ApiMessages.getMessage(SessionContext.getUserLocale(),
                                                                "DOCUMENT_ID_KEY");
            Map<String, String> responseMap = new HashMap<String, String>();
            responseMap.put(docIdKey, documentIdResp);
            return Response.ok(ImagingRestUtils.getObjectMapper().writeValueAsString(responseMap)).build();
        } else {
            return Response.ok(documentIdResp).build();
        }
    }

    /**
     * GET /documents/target/{appName} - Get a TargetApplication in the db
     *
     * @param applicationName   Application Name
     * @return TargetApplication represented as Response object
     * @throws ImagingServiceException        Any exceptions in the processing
     * @throws javax.ws.rs.NotAuthorizedException  401 Response in case of unauthorized access
     * @throws IOException                    if there is any I/O error
     * @throws BadRequestException            400 Response in case of malformed arguments
     * @throws ForbiddenException            403 Response in case of forbidden access
     */
    @GET
    @Path("/target/{appName}")
    @Consumes({"application/json", "application/xml"})
    @Produces({"application/json", "application/xml"})
    public Response getTargetApplication(@PathParam("appName") String applicationName)
            throws ImagingServiceException, javax.ws.rs.NotAuthorizedException,
            IOException, BadRequestException, ForbiddenException, NotFoundException {
        // This endpoint reads only the path's application name; it uses no query expression or
        // field values.
        final SessionData sessionData = ImagingRestUtils.buildSessionData();
        final DocumentServiceImpl dsi = new DocumentServiceImpl(sessionData);
        NameId applnNameId = new NameId(applicationName);
        Application appln = null;
        try {
            // getRestTargetApplication resolves the application from a NameId built from its name
            // alone.
            appln = dsi.getRestTargetApplication(applnNameId);
        } catch (ImagingException ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause = ex.getCause();
            throw new ImagingServiceException(exMessage, cause);
        } catch(NotFoundException nex) {
            // A missing application reaches the client as 404 because this rethrow comes before
            // the general Exception branch.
            throw nex;
        } catch(Exception ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause = ex.getCause();
            throw new ImagingServiceException(exMessage, cause);
        }
        finally {
            SessionContext.getThreadLocal().remove();
        }
        // The Application is serialized to a String by the shared object mapper after the
        // thread-local has been cleared. A writing failure is thrown as IOException.
        return Response.ok(ImagingRestUtils.getObjectMapper().writeValueAsString(appln)).build();
    }
    
    /**
     * POST /documents/{documentId}/move/{appName} - Move a document in the db to a new application
     *
     * @param documentId        Document Id of the source document.
     * @param applicationName   Target Application Name
     * @param isJson            Boolean to indicate if response is to be returned JSON object instead of plain string
     * @param httpServletRequest HttpServletRequest object derived from resource context
     * @return Id of the moved document represented as Response object
     * @throws ImagingServiceException        Any exceptions in the processing
     * @throws javax.ws.rs.NotAuthorizedException  401 Response in case of unauthorized access
     * @throws IOException                    if there is any I/O error
     * @throws BadRequestException            400 Response in case of malformed arguments
     * @throws ForbiddenException            403 Response in case of forbidden access
     */
    @POST
    @Path("/{documentId}/move/{appName}")
    @Consumes({"application/json", "application/xml"})
    @Produces({"application/json", "application/xml"})
    public Response moveDocument(@PathParam("documentId") String documentId, @PathParam("appName") String applicationName, @QueryParam("isJson") Boolean isJson, @Context HttpServletRequest httpServletRequest)
            throws ImagingServiceException, javax.ws.rs.NotAuthorizedException,
            IOException, BadRequestException, ForbiddenException, NotFoundException {
        // Like copy, the move endpoint builds a fresh SessionData and ignores any session stored
        // in the HttpSession.
        final SessionData sessionData = ImagingRestUtils.buildSessionData();
        final DocumentServiceImpl dsi = new DocumentServiceImpl(sessionData);
        NameId applnNameId = new NameId(applicationName);
        // Field values for the target application come from the query in the same form as for
        // create and copy. Only eq conditions are accepted.
        final QueryExpression queryExp = ImagingRestUtils.getQueryExpression(uriInfo);
        List<Document.FieldValue> fieldValues = new ArrayList<Document.FieldValue>();
        buildFieldValues(queryExp, fieldValues, httpServletRequest.getLocale());
        String documentIdResp = null;
        try {
            // moveRestDocument returns the id that is reported back. The move takes no workflow or
            // annotation flag, only the target application and the field values.
            documentIdResp = dsi.moveRestDocument(documentId, applnNameId, fieldValues);
        } catch (ImagingException ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause = ex.getCause();
            throw new ImagingServiceException(exMessage, cause);
        } catch(NotFoundException nex) {
            // A missing source document or application is passed through as 404 rather than
            // wrapped.
            throw nex;
        } catch(Exception ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause = ex.getCause();
            throw new ImagingServiceException(exMessage, cause);
        }
        finally {
            SessionContext.getThreadLocal().remove();
        }
        // The response shape depends only on whether isJson is present, as in the other
        // id-returning endpoints.
        if (isJson != null) {
            final String docIdKey = ApiMessages.getMessage(SessionContext.getUserLocale(),
                                                                "DOCUMENT_ID_KEY");
            Map<String, String> responseMap = new HashMap<String, String>();
            responseMap.put(docIdKey, documentIdResp);
            return Response.ok(ImagingRestUtils.getObjectMapper().writeValueAsString(responseMap)).build();
        } else {
            return Response.ok(documentIdResp).build();
        }
    }
    

	/**
     * PUT /documents/{documentId}/update/{uploadToken}/{reserved} - Update a document in the db
     *
     * @param documentId        Document Id of the source document.
     * @param uploadToken       Upload Token
     * @param reserved          Boolean to define if document is to be populated as reserved. 
     * @param isJson            Boolean to indicate if response is to be returned JSON object instead of plain string
     * @param httpServletRequest HttpServletRequest object derived from resource context
     * @return Id of document which is being updated represented as Response object
     * @throws ImagingServiceException        Any exceptions in the processing
     * @throws javax.ws.rs.NotAuthorizedException  401 Response in case of unauthorized access
     * @throws IOException                    if there is any I/O error
     * @throws BadRequestException            400 Response in case of malformed arguments
     * @throws ForbiddenException            403 Response in case of forbidden access
     */
    @PUT
    @Path("/{documentId}/update/{uploadToken}/{reserved}")
    @Consumes({"application/json", "application/xml"})
    @Produces({"application/json", "application/xml"})
    public Response updateDocument(@PathParam("documentId") String documentId, @PathParam("uploadToken") String uploadToken, @PathParam("reserved") String reserved, @QueryParam("isJson") Boolean isJson, @Context HttpServletRequest httpServletRequest)
            throws ImagingServiceException, javax.ws.rs.NotAuthorizedException,
            IOException, BadRequestException, ForbiddenException {
        // uploadTokenToPass stays null unless a real token is given, and the service receives null
        // to mean that no new content is attached.
        String uploadTokenToPass = null;
        SessionData sessionData = null;
        // The literal segment "null", in any case, stands for no token. For example, PUT
        // /documents/42/update/null/false updates only fields, with a fresh SessionData.
        if (!uploadToken.equalsIgnoreCase("null")) {
            uploadTokenToPass = uploadToken;
            // getSession() creates an HttpSession when the request has none, and a fresh
            // SessionData is built. A stored session is used only when its user matches the
            // current user; it is installed on the thread-local before the service call and
            // removed again in the finally block below.
            sessionData = getSessionDataForStatefulRequest(httpServletRequest, null);
        } else {
            // Without a token, the stored HttpSession data is never consulted.
            sessionData = ImagingRestUtils.buildSessionData();
        }
        final DocumentServiceImpl dsi = new DocumentServiceImpl(sessionData);
        boolean reservedBool = false;
        try {
            // Only "true", in any case, marks the update as reserved; anything else gives false.
            reservedBool = Boolean.parseBoolean(reserved);
        } catch (Exception e) {
            //do nothing
        }
        // The query supplies the fields to change. An empty query gives an empty fieldValues list,
        // which is still passed to the service.
        final QueryExpression queryExp = ImagingRestUtils.getQueryExpression(uriInfo);
        List<Document.FieldValue> fieldValues = new ArrayList<Document.FieldValue>();
        buildFieldValues(queryExp, fieldValues, httpServletRequest.getLocale());
        String documentIdResp = null;
        try {
            // updateRestDocument returns the id of the updated document, which is echoed back to
            // the caller.
            documentIdResp = dsi.updateRestDocument(documentId, uploadTokenToPass, fieldValues, reservedBool);
        } catch (ImagingException ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause = ex.getCause();
            throw new ImagingServiceException(exMessage, cause);
        } catch(Exception ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause = ex.getCause();
            throw new ImagingServiceException(exMessage, cause);
        }
        finally {
            // This clearing runs on both success and failure, including when the stored session
            // was installed on the thread-local above.
            SessionContext.getThreadLocal().remove();
        }
        // Same response choice as create: a present isJson yields the localized one-key JSON map,
        // and an absent one yields the plain id.
        if (isJson != null) {
            final String docIdKey = ApiMessages.getMessage(SessionContext.getUserLocale(),
                                                                "DOCUMENT_ID_KEY");
            Map<String, String> responseMap = new HashMap<String, String>();
            responseMap.put(docIdKey, documentIdResp);
            return Response.ok(ImagingRestUtils.getObjectMapper().writeValueAsString(responseMap)).build();
        } else {
            return Response.ok(documentIdResp).build();
        }
    }
    
	/**
     * PATCH /documents/{documentId}/modifyPageOrder - Modify the display order and/or content of the pages of a document
     *
     * @param documentId        Document Id of the source document.
     * @param httpServletRequest HttpServletRequest object derived from resource context
     * @return HTTP status code 200 (OK) when page change data are successfully applied.
     * @throws ImagingServiceException        Any exceptions in the processing
     * @throws javax.ws.rs.NotAuthorizedException  401 Response in case of unauthorized access
     * @throws IOException                    if there is any I/O error
     * @throws BadRequestException            400 Response in case of malformed arguments
     * @throws ForbiddenException            403 Response in case of forbidden access
     */
	@PATCH
    @Path("/{documentId}/modifyPageOrder")
    @Consumes({"application/json", "application/xml"})
    @Produces({"application/json", "application/xml"})
    public Response modifyPageOrder(@PathParam("documentId") String documentId, @Context HttpServletRequest httpServletRequest)
            throws ImagingServiceException, javax.ws.rs.NotAuthorizedException,
            IOException, BadRequestException, ForbiddenException {
        // The stored session is looked up without any upload-token condition. Page inserts and
        // appends refer to upload tokens, so this endpoint can work against the session that
        // performed those uploads.
        // A stored session whose user matches the current user is put on the thread-local so
        // that the service call runs in that session's context until the finally block clears it.
        // With no stored session, a fresh SessionData is built as in the stateless endpoints.
        SessionData sessionData = getSessionDataForStatefulRequest(httpServletRequest, null);
        final DocumentServiceImpl dsi = new DocumentServiceImpl(sessionData);
        // The query expression is read from the injected uriInfo, which reflects the URI of the
        // current request.
        final QueryExpression queryExp = ImagingRestUtils.getQueryExpression(uriInfo);
        HashMap<String, String> pageChangesMap = new HashMap<String, String>();
        // First pass: every eq condition in the query is flattened into the map as attribute name
        // to value text. A later duplicate overwrites an earlier one.
        buildPageChanges(queryExp, pageChangesMap);
        // Second pass: the map is grouped into PageChange objects by the prefixes listed in
        // pageChangeKeys. Both passes run before the try block, so their 400 errors reach the
        // caller directly.
        List<PageChange> pageChanges = buildPageChangesList(pageChangesMap);
        try {
            // The whole list is applied in one service call, in the order given by pageChangeKeys.
            dsi.modifyRestPageOrder(documentId, pageChanges);
        } catch (ImagingException ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause = ex.getCause();
            throw new ImagingServiceException(exMessage, cause);
        } catch(Exception ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause = ex.getCause();
            throw new ImagingServiceException(exMessage, cause);
        }
        finally {
            // This clearing also covers the path where a stored session was set on the
            // thread-local above.
            SessionContext.getThreadLocal().remove();
        }
        // On success the body is the localized OPERATION_SUCCESSFULL text with "Modify" as its
        // argument, not the document.
        String successMessage = ApiMessages.getMessage(SessionContext.getUserLocale(),
                                                        "OPERATION_SUCCESSFULL",
                                                        new Object[]{"Modify"});
        return Response.ok(successMessage).build();
    }
    
    /**
     * Builds one PageChange per name in the comma-separated pageChangeKeys entry, keeping the
     * listed order. For a key k it reads k.changeType and, depending on the type,
     * k.currentPageNumber, k.newPageNumber and k.uploadToken. Example: pageChangeKeys "a, b" with
     * a.changeType DeletePage and a.currentPageNumber 3, plus b.changeType AppendPage and
     * b.uploadToken t1, yields a delete of page 3 followed by an append of t1.
     */
    private List<PageChange> buildPageChangesList(HashMap<String, String> pageChangesMap) {
		String pageChangeKeys = pageChangesMap.get("pageChangeKeys");
		// The query must contain pageChangeKeys; a missing entry is answered with 400.
		if (pageChangeKeys == null) {
			String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "INVALID_QUERY_ATTRIBUTE",
														new Object[] { "null", "pageChangeKeys" });
			SessionContext.getThreadLocal().remove();
			throw new BadRequestException(exMessage);
		}
		// The pattern consumes whitespace around each comma, so "a , b" gives the keys a and b.
		String[] list = pageChangeKeys.split("\\s*,\\s*");
		List<PageChange> pageChangesList = new ArrayList<PageChange>();
		for (int i=0;i<list.length; i++) {
			String changeTypeName = list[i]+".changeType";
			// Keys are composed as prefix plus suffix, so a prefix of p1 looks up p1.changeType,
			// p1.currentPageNumber and so on.
			String changeType = pageChangesMap.get(changeTypeName);
			PageChange pageChange = new PageChange();
			// A key with a missing or empty changeType still adds a PageChange to the list, with
			// none of its setters called.
			if (changeType != null && changeType.length() > 0) {
				PageChange.ChangeType changeTypeEnum = null;
	            try {
	                // valueOf is case-sensitive and needs the exact constant name, so "deletepage"
	                // is rejected with 400 while "DeletePage" is accepted.
	                changeTypeEnum = PageChange.ChangeType.valueOf(changeType);
	            } catch(IllegalArgumentException iex) {
	                String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "INVALID_QUERY_ATTRIBUTE",
	                                                            new Object[] { changeTypeName, changeTypeName });
	                // The thread-local is cleared here because this method runs outside the
	                // caller's try block, so no finally would clear it.
	                SessionContext.getThreadLocal().remove();
	                throw new BadRequestException(exMessage, iex.getCause());
	            }
				// The exact strings choose which fields a change needs. Any other valid ChangeType
				// constant falls through to the last branch, which requires both a current and a
				// new page number.
				if (changeType.equals("DeletePage")) {
					String curPageNumberString = pageChangesMap.get(list[i]+".currentPageNumber");
					// A missing entry produces a 400 whose message arguments are the text "null"
					// and the full missing key, such as p1.currentPageNumber.
					if (curPageNumberString == null) {
						String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "INVALID_QUERY_ATTRIBUTE",
																	new Object[] { "null", list[i]+".currentPageNumber" });
						SessionContext.getThreadLocal().remove();
						throw new BadRequestException(exMessage);
					}
					pageChange.setChangeType(changeTypeEnum);
					// A non-numeric page number, such as "three", is answered with 400.
					pageChange.setCurrentPageNumber(parsePageNumber(curPageNumberString, list[i]+".currentPageNumber"));
					
				} else if (changeType.equals("AppendPage")) {
					// An append needs only the upload token; it takes no page number.
					String uploadToken = pageChangesMap.get(list[i]+".uploadToken");
					if (uploadToken == null) {
						String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "INVALID_QUERY_ATTRIBUTE",
																	new Object[] { "null", list[i]+".uploadToken" });
						SessionContext.getThreadLocal().remove();
						throw new BadRequestException(exMessage);
					}
					pageChange.setChangeType(changeTypeEnum);
					// The token is stored as given. Whether an upload with that token exists is
					// decided by the service.
					pageChange.setUploadToken(uploadToken);
					
				} else if (changeType.equals("InsertPage")) {
					// An insert needs both a target position and an upload token. The position is
					// checked first, so if both are missing only newPageNumber is reported.
					String newPageNumberString = pageChangesMap.get(list[i]+".newPageNumber");
					if (newPageNumberString == null) {
						String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "INVALID_QUERY_ATTRIBUTE",
																	new Object[] { "null", list[i]+".newPageNumber" });
						SessionContext.getThreadLocal().remove();
						throw new BadRequestException(exMessage);
					}
					// This lookup repeats the append rule inside the insert branch.
					String uploadToken = pageChangesMap.get(list[i]+".uploadToken");
					if (uploadToken == null) {
						String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "INVALID_QUERY_ATTRIBUTE",
																	new Object[] { "null", list[i]+".uploadToken" });
						SessionContext.getThreadLocal().remove();
						throw new BadRequestException(exMessage);
					}
					pageChange.setChangeType(changeTypeEnum);
					// For example, p2.newPageNumber 1 with p2.uploadToken t2 inserts the uploaded
					// content as page 1.
					pageChange.setNewPageNumber(parsePageNumber(newPageNumberString, list[i]+".newPageNumber"));
					pageChange.setUploadToken(uploadToken);
				} else { //Order change of an existing page
					// Both numbers are required here. For example, currentPageNumber 5 with
					// newPageNumber 2 moves page 5 to position 2.
					String curPageNumberString = pageChangesMap.get(list[i]+".currentPageNumber");
					if (curPageNumberString == null) {
						String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "INVALID_QUERY_ATTRIBUTE",
																	new Object[] { "null", list[i]+".currentPageNumber" });
						SessionContext.getThreadLocal().remove();
						throw new BadRequestException(exMessage);
					}
					String newPageNumberString = pageChangesMap.get(list[i]+".newPageNumber");
					if (newPageNumberString == null) {
						String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "INVALID_QUERY_ATTRIBUTE",
																	new Object[] { "null", list[i]+".newPageNumber" });
						SessionContext.getThreadLocal().remove();
						throw new BadRequestException(exMessage);
					}

					pageChange.setChangeType(changeTypeEnum);
					pageChange.setCurrentPageNumber(parsePageNumber(curPageNumberString, list[i]+".currentPageNumber"));
					pageChange.setNewPageNumber(parsePageNumber(newPageNumberString, list[i]+".newPageNumber"));
				}
			}
			// Every listed key adds exactly one entry, so the list length always equals the number
			// of names in pageChangeKeys.
			pageChangesList.add(pageChange);
		}
		return pageChangesList;
	}

	/**
	 * Parses a page number from the query, answering text that is not an int with 400.
	 */
	private int parsePageNumber(String value, String key) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException nex) {
			String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "UNABLE_TO_PARSE_INTEGER_PARAMETER",
														new Object[] { key, value });
			SessionContext.getThreadLocal().remove();
			throw new BadRequestException(exMessage, nex.getCause());
		}
	}

	/**
	 * Walks the query tree depth first, left before right, and stores each eq condition as
	 * attribute name to value text. Values pass through String.valueOf, so a null value is stored
	 * as the text "null". A repeated attribute overwrites the earlier entry, so the rightmost one
	 * wins. Nodes that are neither conditional nor logical, and conditions without an attribute,
	 * add nothing.
	 */
	private void buildPageChanges(QueryExpression queryExp, HashMap<String, String> pageChangesMap) {
        if (queryExp != null) {
            if (queryExp instanceof ConditionalExpression) {
                ConditionalExpression condEx = (ConditionalExpression) queryExp;
                // A condition without an attribute is skipped before its operator is checked, so
                // it never causes a 400.
                if (condEx.getAttribute() != null) {
                    ConditionalOperator op = condEx.getOperator();
                    // The operator is compared by enum name, ignoring case. Any operator whose
                    // name is not eq ends the request with 400, after the thread-local is cleared,
                    // because the caller invokes this method outside its try block.
                    if (!op.name().equalsIgnoreCase("eq")) {
                        String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "INVALID_QUERY_OPERATOR",
                                                                    new Object[]{ op.name() });
                        SessionContext.getThreadLocal().remove();
                        throw new BadRequestException(exMessage);
                    }
                    String attributeName = condEx.getAttribute();
                    // Names are kept exactly as written, including any quotes, unlike
                    // buildFieldValues, which strips surrounding quotes.
                    pageChangesMap.put(attributeName, String.valueOf(condEx.getValue()));
                }
            } else if (queryExp instanceof LogicalExpression) {
                LogicalExpression logEx = (LogicalExpression) queryExp;
                // Recursing into the left side first means that, for a repeated attribute, the
                // right-hand value is the one left in the map.
                buildPageChanges(logEx.getLeftHand(), pageChangesMap);
                buildPageChanges(logEx.getRightHand(), pageChangesMap);
            }
        }
    }

    
    /**
     * Recursively traverses query expression tree to build field values, where the name
     * is the document field name and the value is the field value to be set
     *
     * @param queryExp    Query Expression to be traversed
     * @param fieldValues List of field values to be built
     * @param reqLocale   User locale
     * @throws BadRequestException 400 Response if query expression has illegal operator
     */
    private void buildFieldValues(QueryExpression queryExp, List<Document.FieldValue> fieldValues, Locale reqLocale) {
        if (queryExp != null) {
            if (queryExp instanceof ConditionalExpression) {
                ConditionalExpression condEx = (ConditionalExpression) queryExp;
                // Conditions without an attribute are ignored, and their operator is not
                // validated.
                if (condEx.getAttribute() != null) {
                    ConditionalOperator op = condEx.getOperator();
                    // Only eq can set a field value. A condition such as Amount gt 5 is rejected
                    // with 400 rather than silently dropped.
                    if (!op.name().equalsIgnoreCase("eq")) {
                        String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "INVALID_QUERY_OPERATOR",
                                                                    new Object[]{ op.name() });
                        SessionContext.getThreadLocal().remove();
                        throw new BadRequestException(exMessage);
                    }
                    String attributeName = condEx.getAttribute();
                    // Strips one pair of surrounding double quotes, so a quoted "Invoice Number"
                    // and a bare Invoice Number name the same field. A name quoted on only one
                    // side is left unchanged.
                    if (attributeName.startsWith("\"") && attributeName.endsWith("\"")) {
					  attributeName = attributeName.replaceAll("^\"|\"$", "");
					}
                    // Unlike buildPageChanges, every condition adds a new FieldValue, so repeated
                    // names are all kept in left-to-right order.
                    Document.FieldValue fieldValue = new Document.FieldValue();
                    fieldValue.setName(attributeName);
                    // The parsed value is turned back into text and typed again by
                    // buildIndividualFieldValue, so the type chosen by the query parser does not
                    // carry over.
                    fieldValue.setValue(buildIndividualFieldValue(String.valueOf(condEx.getValue()), reqLocale));
                    fieldValues.add(fieldValue);
                }
            } else if (queryExp instanceof LogicalExpression) {
                LogicalExpression logEx = (LogicalExpression) queryExp;
                // Left before right keeps fieldValues in the order the conditions appear in the
                // query.
                buildFieldValues(logEx.getLeftHand(), fieldValues, reqLocale);
                buildFieldValues(logEx.getRightHand(), fieldValues, reqLocale);
            }
        }
    }
    
    /**
     * Builds a field value in its appropriate type
     *
     * @param input  String representation of the field value to be built
     * @param locale User locale
     * @return Object representing field value
     */
    private Object buildIndividualFieldValue(String input, Locale locale) {
        // Types are tried in a fixed order: a pure digit run becomes an Integer, a decimal becomes
        // a Double, a value matching the locale's date formats becomes a Timestamp or Date, and
        // anything else stays a String. "42" becomes Integer 42. A sign makes the value a String,
        // since "-5" matches neither numeric pattern. A digit run beyond Integer.MAX_VALUE, such
        // as "3000000000", stays a String.
        if (input.matches("\\d+")){
            try {
                return new Integer(Integer.parseInt(input));
            } catch (NumberFormatException nex) {
                return input;
            }
        } else if (input.matches("\\d*[.]\\d+")) {
            return new Double(Double.parseDouble(input));
        } else {
            SimpleDateFormat dateTimeFormat = null;
            SimpleDateFormat dateFormat = null;
            // Both formats use the medium style of the request locale, so the same text can parse
            // under one client locale and stay a String under another.
            dateTimeFormat = (SimpleDateFormat) DateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.MEDIUM, locale);
            dateFormat = (SimpleDateFormat) DateFormat.getDateInstance(SimpleDateFormat.MEDIUM, locale);
            // dateTime starts true and is cleared only when the date-time parse fails, which
            // decides between Timestamp and Date below.
            boolean dateTime = true;
            Date inputDate = null;
            try {
                // DateFormat.parse reads from the start of the text and may ignore trailing
                // characters. Text with a leading date-time therefore becomes a Timestamp even if
                // more text follows.
                inputDate = dateTimeFormat.parse(input);
            } catch (Exception ex){
                // After a date-time failure the value can only become a plain java.util.Date or
                // stay a String.
                dateTime = false;
                try {
                    // A failure here leaves inputDate null, which sends the value to the String
                    // fallback.
                    inputDate = dateFormat.parse(input);
                } catch (Exception e) {
                    //do nothing
                }
            }
            // Full date-time matches are returned as java.sql.Timestamp with the same millisecond
            // value, and date-only matches as the parsed Date.
            if (inputDate != null){
                if (dateTime) {
                    return new Timestamp(inputDate.getTime());
                } else {
                    return inputDate;
                }
            }
        }
        // This fallback returns the original text unchanged, for example a name such as Acme or a
        // date written in another locale's format.
        return input;
    }


    /**
     * GET /documents/{documentId}/status/{status} - Check if a document status changed in the db
     *
     * @param documentId Document id
     * @param status  old status
     * @return whether the status has changed, represented as Response object
     * @throws BadRequestException    if the request is malformed
     * @throws ImagingServiceException Any exceptions in the processing
     * @throws IOException            if there is any I/O error
     */
    @GET
    @Path("/{documentId}/status/{status}")
    @Consumes({"application/json", "application/xml"})
    @Produces({"application/json", "application/xml"})
    public Response hasStatusChanged(@PathParam("documentId") String documentId, @PathParam("status") String status)
            throws BadRequestException, ImagingServiceException, IOException {
        // Built fresh for each call, with no use of the HttpSession.
        final SessionData sessionData = ImagingRestUtils.buildSessionData();
        final DocumentServiceImpl dsi = new DocumentServiceImpl(sessionData);
        boolean hasStatusChanged;
        try {
            // The status segment is passed as text to the service, which decides whether the
            // document's status differs from it.
            hasStatusChanged = dsi.hasStatusChangedRest(documentId, status);
        } catch (ImagingException ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause = ex.getCause();
            throw new ImagingServiceException(exMessage, cause);
        } catch(Exception ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause = ex.getCause();
            throw new ImagingServiceException(exMessage, cause);
        }
        finally {
            SessionContext.getThreadLocal().remove();
        }
        // The boolean result is serialized by the shared object mapper after the thread-local has
        // been cleared.
        return Response.ok(ImagingRestUtils.getObjectMapper().writeValueAsString(hasStatusChanged)).build();
    } 	
	
    /**
     * DELETE method with given document id as resource id
     *
     * @param documentId Document ID
     * @return Success response with appropriate message
     * @throws BadRequestException             400 Response in case of malformed arguments or operators
     * @throws javax.ws.rs.NotAuthorizedException       401 Response to indicate user is not authorized
     * @throws ImagingServiceException Any exceptions in the processing
     */
    @DELETE
    @Path("/{documentId}")
    @Consumes({"application/json", "application/xml"})
    @Produces({"application/json", "application/xml"})
    public Response deleteDocument(@PathParam("documentId") String documentId, @Context SecurityContext sc)
            throws BadRequestException, javax.ws.rs.NotAuthorizedException, ForbiddenException,
            ImagingServiceException, IOException, NotFoundException {
        // The principal is read before the session is built. An unauthenticated request, where it
        // is null, fails at getName inside the try block and leaves through the general Exception
        // branch as ImagingServiceException.
        final Principal userPrincipal = sc.getUserPrincipal();

        final SessionData sessionData = ImagingRestUtils.buildSessionData();
        final DocumentServiceImpl dsi = new DocumentServiceImpl(sessionData);

        try {
            // The caller's name is passed along with the id, so the service decides per user
            // whether deletion is allowed.
            dsi.deleteRestDocument(documentId, userPrincipal.getName());
        } catch (ImagingException ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause = ex.getCause();
            throw new ImagingServiceException(exMessage, cause);
        } catch (NotFoundException nex) {
            throw nex;
        } catch (ForbiddenException fex) {
            throw fex; 
        } catch (Exception ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause = ex.getCause();
            throw new ImagingServiceException(exMessage, cause);
        } 
        finally {
            SessionContext.getThreadLocal().remove();
        }
        // On success the body is the localized OPERATION_SUCCESSFULL text with "Delete" as its
        // argument.
        String successMessage = ApiMessages.getMessage(SessionContext.getUserLocale(),
                                                        "OPERATION_SUCCESSFULL",
                                                        new Object[]{"Delete"});
        return Response.ok(successMessage).build();
    }

    /**
     * DELETE method with query parameter 'query' from UriInfo as the filter to select the documents to delete
     *
     * @return Success response with appropriate message
     * @throws javax.ws.rs.NotAuthorizedException       401 Response to indicate user is not authorized
     * @throws ImagingServiceException Any exceptions in the processing
     */
    @DELETE
    @Consumes({"application/json", "application/xml"})
    @Produces({"application/json", "application/xml"})
    public Response deleteDocuments() throws BadRequestException, javax.ws.rs.NotAuthorizedException, ImagingServiceException {
        // Bulk delete works only from the query; the request has no path id.
        final SessionData sessionData = ImagingRestUtils.buildSessionData();
        final DocumentServiceImpl dsi = new DocumentServiceImpl(sessionData);
        List<String> documentIds = new ArrayList<String>();
        final QueryExpression queryExp = ImagingRestUtils.getQueryExpression(uriInfo);
        // Collects only id conditions because the ability buffer is null. For example, id eq 1 or
        // id eq 2 yields ["1", "2"]. This runs before the try block, so a non-eq operator reaches
        // the client as a 400.
        buildDocumentIdsOrAbilities(queryExp, documentIds, null);
        try {
            // The list is copied into an array of exactly its size. An empty query gives a
            // zero-length array, which is still handed to the service.
            String[] documentIdsArray = new String[documentIds.size()];
            documentIds.toArray(documentIdsArray);
            // All collected ids go to the service in one call.
            dsi.deleteRestDocuments(documentIdsArray);
        } catch (ImagingException ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause = ex.getCause();
            throw new ImagingServiceException(exMessage, cause);
        } catch(Exception ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause = ex.getCause();
            throw new ImagingServiceException(exMessage, cause);
        }
        finally {
            SessionContext.getThreadLocal().remove();
        }
        // The success text is the same as for single delete and does not report how many documents
        // were removed.
        String successMessage = ApiMessages.getMessage(SessionContext.getUserLocale(),
                                                        "OPERATION_SUCCESSFULL",
                                                        new Object[]{"Delete"});
        return Response.ok(successMessage).build();
    }

    /**
     * Read document by ID. GET /documents/{documentId}
     *
     * @param documentId Document id
     * @return Document matching the specified id represented as Response object
     * @throws BadRequestException    if the request is malformed
     * @throws ImagingServiceException Any exceptions in the processing
     * @throws IOException            if there is any I/O error
     */
    @GET
    @Path("/{documentId}")
    @Consumes({"application/json", "application/xml"})
    @Produces({"application/json", "application/xml"})
    public Response getDocument(@PathParam("documentId") String documentId)
            throws BadRequestException, ImagingServiceException, IOException {
        // Built fresh per request; reading a document never uses the HttpSession.
        final SessionData sessionData = ImagingRestUtils.buildSessionData();
        final DocumentServiceImpl dsi = new DocumentServiceImpl(sessionData);

        Document.SectionSet sectionSet = null;
        // With no expand argument, only PROPERTIES is loaded. Otherwise buildSectionSet maps each
        // named section and always adds PROPERTIES. An unknown name ends with 400 before the
        // service is called.
        final Set<String> expandAttributes = ImagingRestUtils.getExpandAttributes(uriInfo);
        if (expandAttributes.size() == 0) {
            sectionSet = getDefaultSectionSet();
        } else {
            sectionSet = buildSectionSet(expandAttributes);
        }
        Document doc = null;
        try {
            // The section set limits which parts of the document the service loads, and so what is
            // serialized below.
            doc = dsi.getRestDocument(documentId, sectionSet);
        } catch (ImagingException ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause = ex.getCause();
            throw new ImagingServiceException(exMessage, cause);
        } catch(Exception ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause = ex.getCause();
            throw new ImagingServiceException(exMessage, cause);
        }
        finally {
            SessionContext.getThreadLocal().remove();
        }
        // The Document is serialized by the shared object mapper after the thread-local has been
        // cleared, and an IOException can leave from here.
        return Response.ok(ImagingRestUtils.getObjectMapper().writeValueAsString(doc)).build();
    }

   /**
    * <p>GET /documents/{documentId}/version/{version}<p>
    *
    * @param documentId            Document id
    * @param versionString         Version of document to query
    * @param sc                    Injected SecurityContext object for the request
    *
    * @return                      Document matching the specified id represented as Response object
    * @throws BadRequestException  if the request is malformed
    * @throws ImagingServiceException Any exceptions in the processing
    * @throws IOException          on I/O error
    * @throws NotFoundException    documentId not found in repository
    */
    @GET
    @Path("/{documentId}/version/{version}")
    @Consumes({"application/json", "application/xml"})
    @Produces({"application/json", "application/xml"})
    public Response getDocumentVersion(@PathParam("documentId") String documentId, @PathParam("version") String versionString, @Context SecurityContext sc)
            throws BadRequestException, ImagingServiceException, IOException, NotFoundException {
        // Built fresh per request, as for the current-version read.
        final SessionData sessionData = ImagingRestUtils.buildSessionData();
        final DocumentServiceImpl dsi = new DocumentServiceImpl(sessionData);
        long version = -1;

        try {
            // Version numbers must fit in a long. "v2" or a value beyond the long range is
            // rejected here.
            version = Long.parseLong(versionString);
        }
        catch (NumberFormatException nex) {
            String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "UNABLE_TO_PARSE_INTEGER_PARAMETER",
                                                        new Object[]{ "version", versionString });
            // The thread-local is cleared by hand because this 400 is thrown before any try block
            // that has a finally clause.
            SessionContext.getThreadLocal().remove();
            throw new BadRequestException(exMessage, nex.getCause());
        }

        Document.SectionSet sectionSet = null;
        // Expand handling is the same as in getDocument: no argument means properties only, and
        // "all" means every section.
        final Set<String> expandAttributes = ImagingRestUtils.getExpandAttributes(uriInfo);
        if (expandAttributes.size() == 0) {
            sectionSet = getDefaultSectionSet();
        } 
        else {
          sectionSet = buildSectionSet(expandAttributes);
        }
        Document doc = null;
        try {
            // The parsed version is passed as a long together with the section set, so one request
            // reads one version.
            doc = dsi.getRestDocumentVersion(documentId, version, sectionSet);
        } 
        catch (ImagingException ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause = ex.getCause();
            throw new ImagingServiceException(exMessage, cause);
        } 
        catch(NotFoundException nex) {
            throw nex;
        } 
        catch(Exception ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause = ex.getCause();
            throw new ImagingServiceException(exMessage, cause);
        }
        finally {
            SessionContext.getThreadLocal().remove();
        }
        // The serialization failure mode is the same as in getDocument.
        return Response.ok(ImagingRestUtils.getObjectMapper().writeValueAsString(doc)).build();
    }

    /**
     * Read documents with query like '/documents?query=id=%2212345%22%20or%20id=%2254321%22&expand=all'
     *
     * @param sc SecurityContext object injected for the request
     * @return Documents matching the specified id represented as Response object
     * @throws ImagingServiceException    any exceptions in the processing
     * @throws javax.ws.rs.NotAuthorizedException 401 Response to indicate user is not authorized
     * @throws IOException                if there is any I/O error
     */
    @GET
    @Consumes({"application/json", "application/xml"})
    @Produces({"application/json", "application/xml"})
    public Response getDocuments(@Context SecurityContext sc) throws ImagingServiceException, javax.ws.rs.NotAuthorizedException,
                                                                    IOException, BadRequestException {
        // The SecurityContext parameter is injected, but this method takes the user from the built
        // SessionData path alone.
        final SessionData sessionData = ImagingRestUtils.buildSessionData();
        final DocumentServiceImpl dsi = new DocumentServiceImpl(sessionData);
        List<String> documentIds = new ArrayList<String>();
        final QueryExpression queryExp = ImagingRestUtils.getQueryExpression(uriInfo);
        // Only id eq conditions select documents; conditions on other attributes are accepted but
        // select nothing.
        buildDocumentIdsOrAbilities(queryExp, documentIds, null);
        Document.SectionSet sectionSet = null;
        // Expand options apply to every returned document alike.
        final Set<String> expandAttributes = ImagingRestUtils.getExpandAttributes(uriInfo);
        if (expandAttributes.size() == 0) {
            sectionSet = getDefaultSectionSet();
        } else {
            sectionSet = buildSectionSet(expandAttributes);
        }

        List<Document> docs = null;
        try {
            // Ids are passed in query order. An empty query yields a zero-length array, and the
            // result handling below covers an empty list.
            String[] documentIdsArray = new String[documentIds.size()];
            documentIds.toArray(documentIdsArray);
            docs = dsi.getRestDocuments(documentIdsArray, sectionSet);
        } catch (ImagingException ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause = ex.getCause();
            throw new ImagingServiceException(exMessage, cause);
        } catch(Exception ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause = ex.getCause();
            throw new ImagingServiceException(exMessage, cause);
        }
        finally {
            SessionContext.getThreadLocal().remove();
        }
        // An empty result is still a 200, with the localized NO_MATCHING_DEFINITIONS text instead
        // of an empty list.
        if (docs.isEmpty()) {
            final String emptyMessage = ApiMessages.getMessage(SessionContext.getUserLocale(),
                                                                "NO_MATCHING_DEFINITIONS");
            return Response.ok(emptyMessage).build();
        } else {
            // The anonymous GenericEntity subclass keeps the List<Document> element type available
            // at run time, so JAX-RS can choose a message body writer for the list.
            GenericEntity<List<Document>> entity = new GenericEntity<List<Document>>(docs){};
            return Response.ok(entity).build();
        }
    }
    
    /**
     * GET /documents/targetApplications?query={where clause} - lists target applications for the given document ID or its ability via Query String argument
     *
     * @return Target applications represented as Response object
     * @throws ImagingServiceException    any exceptions in the processing
     * @throws IOException                if there is any I/O error
     */
    @GET
    @Path("/targetApplications")
    @Consumes({"application/json", "application/xml"})
    @Produces({"application/json", "application/xml"})
    public Response listTargetApplications() throws BadRequestException, ImagingServiceException, IOException {
        // Target applications are listed for the session's user, filtered by a permission derived
        // from the query's ability condition.
        final SessionData sessionData = ImagingRestUtils.buildSessionData();
        final DocumentServiceImpl dsi = new DocumentServiceImpl(sessionData);
        List<String> documentIds = new ArrayList<String>();
        final QueryExpression queryExp = ImagingRestUtils.getQueryExpression(uriInfo);
        // The buffer collects the first ability value found in the query and stays empty when
        // there is none.
        StringBuffer abilityBuf = new StringBuffer();
        String ability = null;
        // Id conditions are gathered into documentIds as a side effect of the same walk. Only the
        // ability influences the listing call.
        buildDocumentIdsOrAbilities(queryExp, documentIds, abilityBuf);
        // An empty buffer defaults to VIEWDOCUMENT. An unknown ability name ends the request with
        // 400.
        Document.Ability docAbility = buildAbilityFromBuf(abilityBuf);
        String permString = null;
        // VIEWDOCUMENT maps to "read" and CREATEDOCUMENT to "write". Any other valid ability
        // leaves permString null, and that null is passed to the service.
        if (Document.Ability.VIEWDOCUMENT.equals(docAbility)) {
            permString = "read";
        }
        else if (Document.Ability.CREATEDOCUMENT.equals(docAbility)) {
            permString = "write";
        }
        List<NameId> apps = null;
        try {
            // The user comes from the freshly built session, so the listing is scoped to the
            // caller and the permission string.
            apps = dsi.listRestTargetApplications(sessionData.getUser(), permString);
        } catch (ImagingException ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause = ex.getCause();
            throw new ImagingServiceException(exMessage, cause);
        } catch(Exception ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause = ex.getCause();
            throw new ImagingServiceException(exMessage, cause);
        }
        finally {
            SessionContext.getThreadLocal().remove();
        }
        // An empty list returns 200 with the localized NO_MATCHING_DEFINITIONS text, as in
        // getDocuments.
        if (apps.isEmpty()) {
            final String emptyMessage = ApiMessages.getMessage(SessionContext.getUserLocale(),
                                                                "NO_MATCHING_DEFINITIONS");
            return Response.ok(emptyMessage).build();
        } else {
            // The GenericEntity subclass keeps the List<NameId> type information for the writer,
            // as in getDocuments.
            GenericEntity<List<NameId>> entity = new GenericEntity<List<NameId>>(apps){};
            return Response.ok(entity).build();
        }
    }
    
    /**
     * POST /documents/{documentId}/submitToWorkflow - Submit Document to Workflow
     *
     * @param documentId        Document Id of the source document.
     * @return String indicating the result of submit to workflow
     * @throws ImagingServiceException        Any exceptions in the processing
     * @throws IOException                    if there is any I/O error
     * @throws BadRequestException            400 Response in case of malformed arguments
     * @throws NotFoundException              if the document is not found
     */
    @POST
    @Path("/{documentId}/submitToWorkflow")
    @Consumes({"application/json", "application/xml"})
    @Produces({"application/json", "application/xml"})
    public Response submitDocumentToWorkflow(@PathParam("documentId") String documentId)
            throws BadRequestException, ImagingServiceException, IOException, NotFoundException {
        // Submitting an existing document takes only its id; no field values are read from the
        // query.
        final SessionData sessionData = ImagingRestUtils.buildSessionData();
        final DocumentServiceImpl dsi = new DocumentServiceImpl(sessionData);
        try {
            // The service returns nothing here, and success is reported only through the message
            // below.
            dsi.submitToWorkflowRest(documentId);
        } catch (ImagingException ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause = ex.getCause();
            throw new ImagingServiceException(exMessage, cause);
        } catch(NotFoundException nex) {
            throw nex;
        } catch(Exception ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause = ex.getCause();
            throw new ImagingServiceException(exMessage, cause);
        }
        finally {
            SessionContext.getThreadLocal().remove();
        }
        // On success the body is the localized OPERATION_SUCCESSFULL text with "Submit To
        // Workflow" as its argument.
        String successMessage = ApiMessages.getMessage(SessionContext.getUserLocale(),
                                                        "OPERATION_SUCCESSFULL",
                                                        new Object[]{"Submit To Workflow"});
        return Response.ok(successMessage).build();
    }
    
	/**
     * POST /documents/{documentId}/lock - Lock a document in the db
     *
     * @param documentId Document id
     * @return locked document represented as Response object
     * @throws BadRequestException    if the request is malformed
     * @throws ImagingServiceException Any exceptions in the processing
     * @throws IOException            if there is any I/O error
     */
    @POST
    @Path("/{documentId}/lock")
    @Consumes({"application/json", "application/xml"})
    @Produces({"application/json", "application/xml"})
    public Response lockDocument(@PathParam("documentId") String documentId)
            throws BadRequestException, ImagingServiceException, IOException {
        // Built fresh per request, like the other stateless endpoints.
        final SessionData sessionData = ImagingRestUtils.buildSessionData();
        final DocumentServiceImpl dsi = new DocumentServiceImpl(sessionData);
        Document.SectionSet sectionSet = null;
        // The expand argument chooses which sections of the locked document are returned, as in
        // getDocument.
        final Set<String> expandAttributes = ImagingRestUtils.getExpandAttributes(uriInfo);
        if (expandAttributes.size() == 0) {
            sectionSet = getDefaultSectionSet();
        } else {
            sectionSet = buildSectionSet(expandAttributes);
        }
        Document doc = null;
        try {
            // Lock and read happen in one service call, which returns the document in its locked
            // state.
            doc = dsi.lockRestDocument(documentId, sectionSet);
        } catch (ImagingException ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause = ex.getCause();
            throw new ImagingServiceException(exMessage, cause);
        } catch(Exception ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause = ex.getCause();
            throw new ImagingServiceException(exMessage, cause);
        }
        finally {
            SessionContext.getThreadLocal().remove();
        }
        // The locked document is serialized by the shared object mapper after the thread-local has
        // been cleared.
        return Response.ok(ImagingRestUtils.getObjectMapper().writeValueAsString(doc)).build();
    }
	
	/**
     * POST /documents/{documentId}/unlock - Unlock a document in the db
     *
     * @param documentId Document id
     * @return Success response with appropriate message
     * @throws BadRequestException    if the request is malformed
     * @throws ImagingServiceException Any exceptions in the processing
     * @throws IOException            if there is any I/O error
     */
    @POST
    @Path("/{documentId}/unlock")
    @Consumes({"application/json", "application/xml"})
    @Produces({"application/json", "application/xml"})
    public Response unlockDocument(@PathParam("documentId") String documentId)
            throws BadRequestException, ImagingServiceException, IOException {
        // Unlocking needs only the id and does not return the document.
        final SessionData sessionData = ImagingRestUtils.buildSessionData();
        final DocumentServiceImpl dsi = new DocumentServiceImpl(sessionData);
        try {
            // Every failure, including a missing document, is wrapped into ImagingServiceException
            // because this endpoint has no NotFound branch.
            dsi.unlockRestDocument(documentId);
        } catch (ImagingException ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause = ex.getCause();
            throw new ImagingServiceException(exMessage, cause);
        } catch(Exception ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause = ex.getCause();
            throw new ImagingServiceException(exMessage, cause);
        }
        finally {
            SessionContext.getThreadLocal().remove();
        }
        // On success the body is the localized OPERATION_SUCCESSFULL text with "Unlock" as its
        // argument.
        String successMessage = ApiMessages.getMessage(SessionContext.getUserLocale(),
                                                        "OPERATION_SUCCESSFULL",
                                                        new Object[]{"Unlock"});
        return Response.ok(successMessage).build();
    }
    
	/**
     * GET /documents/{documentId}/annotation - Returns the annotations of a document as a file download
     *
     * @param documentId Document id
     * @return annotation file represented as Response object
     * @throws BadRequestException    if the request is malformed
     * @throws ImagingServiceException Any exceptions in the processing
     */
    @GET
    @Path("/{documentId}/annotation")
    @Consumes({"application/json", "application/xml"})
    @Produces("application/octet-stream")
    public Response getAnnotations(@PathParam("documentId") String documentId)
            throws BadRequestException, ImagingServiceException{
        // Built fresh per request. The annotation content is buffered in memory per request, not
        // streamed directly.
        final SessionData sessionData = ImagingRestUtils.buildSessionData();
        final DocumentServiceImpl dsi = new DocumentServiceImpl(sessionData);
        byte[] annotBytes = null;
        // The fixed name is used for the attachment name in Content-Disposition.
        final String fileName = "annotationRendition.xml";
        Response response = null;
        
        try {
            // The service returns the annotations as a DataHandler, whose content is copied into
            // memory.
            final DataHandler dh = dsi.getRestAnnotations(documentId);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            dh.writeTo(os);
            annotBytes = os.toByteArray();
        } catch (ImagingException ex) {
            String exMessage = ex.getLocalizedMessage();
            // Failures are answered as a 404 plain-text response, not as an exception. The entity
            // text includes the service's localized message.
            response = Response.status(Response.Status.NOT_FOUND).entity("Internal Server Exception: "+exMessage).type(MediaType.TEXT_PLAIN).build();
            // The thread-local is cleared before each early return because this try block has no
            // finally clause.
            SessionContext.getThreadLocal().remove();
            return response;
        } catch(Exception ex) {
            String exMessage = ex.getLocalizedMessage();
            response = Response.status(Response.Status.NOT_FOUND).entity("Internal Server Exception: "+exMessage).type(MediaType.TEXT_PLAIN).build();
            SessionContext.getThreadLocal().remove();
            return response;
        }
        
        try {
            // The buffered bytes are the entity written to the response.
            Response.ResponseBuilder builder = Response.ok(annotBytes);
            // The attachment header makes clients save the download under the fixed name instead
            // of displaying it inline.
            builder.header("Content-Disposition", "attachment; filename=" + fileName);
		    response = builder.build();
            
        } catch (Exception ex) {
            response = Response.status(Response.Status.NOT_FOUND).entity("Unable to Download. File downloaded not found: "+fileName).type(MediaType.TEXT_PLAIN).build();
            return response;
        }  finally {
            // This finally clears the thread-local on the normal path, which the first try block
            // does not do.
            SessionContext.getThreadLocal().remove();
        }
        return response; 
    }

    /**
     * GET /documents/{documentId}/supporting/{key} - Returns a supporting content from the database
     *
     * @param documentId Document id
     * @param supContentKey supporting content key
     * @return file represented as Response object
     * @throws BadRequestException    if the request is malformed
     * @throws ImagingServiceException Any exceptions in the processing
     * @throws NotFoundException     if the document or supporting content is not found
     */
    @GET
    @Path("/{documentId}/supporting/{key}")
    @Consumes({"application/json", "application/xml"})
    @Produces("application/octet-stream")
    public Response getSupportingContent(@PathParam("documentId") String documentId, @PathParam("key") String supContentKey)
            throws BadRequestException, ImagingServiceException, NotFoundException {
        // Two service calls are made, first for the stored file name and then for the content, and
        // both use the same document id and key.
        final SessionData sessionData = ImagingRestUtils.buildSessionData();
        final DocumentServiceImpl dsi = new DocumentServiceImpl(sessionData);
        Response response = null;
        byte[] supContentBytes = null;
        String fileName = null;
        try {
            // The stored file name is used, in full, for the attachment header.
            fileName = dsi.getRestSupportingContentFileName(documentId, supContentKey);
        } catch (ImagingException ex) {
            String exMessage = ex.getLocalizedMessage();
            // A lookup failure becomes a 404 plain-text response, after the thread-local is
            // cleared.
            response = Response.status(Response.Status.NOT_FOUND).entity("Internal Server Exception: "+exMessage).type(MediaType.TEXT_PLAIN).build();
            SessionContext.getThreadLocal().remove();
            return response;
        } catch(NotFoundException nex) {
            // An unknown document or key passes through as NotFoundException.
            throw nex;
        }
        try {
            // The content is fetched as a DataHandler and copied into memory.
            final DataHandler dh = dsi.getRestSupportingContent(documentId, supContentKey);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            dh.writeTo(os);
            supContentBytes = os.toByteArray();
        } catch (ImagingException ex) {
            String exMessage = ex.getLocalizedMessage();
            // Write and service failures are answered as 404 plain text, as in getAnnotations.
            response = Response.status(Response.Status.NOT_FOUND).entity("Internal Server Exception: "+exMessage).type(MediaType.TEXT_PLAIN).build();
            SessionContext.getThreadLocal().remove();
            return response;
        } catch(NotFoundException nex) {
            throw nex;
        } catch(Exception ex) {
            String exMessage = ex.getLocalizedMessage();
            response = Response.status(Response.Status.NOT_FOUND).entity("Internal Server Exception: "+exMessage).type(MediaType.TEXT_PLAIN).build();
            SessionContext.getThreadLocal().remove();
            return response;
        }
        try {
            // The buffered bytes are the entity written to the response.
            Response.ResponseBuilder builder = Response.ok(supContentBytes);
            // The header uses the full stored name, including any path part.
            builder.header("Content-Disposition", "attachment; filename=" + fileName);
		    response = builder.build();
            
        } catch (Exception ex) {
            response = Response.status(Response.Status.NOT_FOUND).entity("Unable to Download. File downloaded not found: "+fileName).type(MediaType.TEXT_PLAIN).build();
            return response;
        }  finally {
            // This clears the thread-local on the normal path.
            SessionContext.getThreadLocal().remove();
        }
        return response; 
    }


    /**
     * POST /documents/{documentId}/annotation - stores the given annotation rendition for a document
     *
     * @param requestBody String of annotation rendition.
     * @param documentId Document id
     * @return Success response with appropriate message
     * @throws BadRequestException    if the request is malformed
     * @throws ImagingServiceException Any exceptions in the processing
     */
    @POST
    @Path("/{documentId}/annotation")
    @Consumes("text/plain")
    @Produces({"application/json", "application/xml"})
    public Response setAnnotations(String requestBody, @PathParam("documentId") String documentId)
            throws BadRequestException, ImagingServiceException {
        // Built fresh per request. The whole annotation rendition arrives as the text/plain
        // request body.
        final SessionData sessionData = ImagingRestUtils.buildSessionData();
        InputStream annotInputStream = null;
        try {
            // getBytes uses the platform default charset, so the bytes handed on depend on the
            // server's encoding setting. A null body fails here and becomes
            // ImagingServiceException.
            annotInputStream = new ByteArrayInputStream(requestBody.getBytes());
        } catch(Exception ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause = ex.getCause();
            throw new ImagingServiceException(exMessage, cause);
        }
        // The service object is created only after the body has been converted to a stream.
        final DocumentServiceImpl dsi = new DocumentServiceImpl(sessionData);

        try {
            // The service receives a stream over the body's bytes, read from memory.
            dsi.setRestAnnotations(documentId, annotInputStream);
        } catch (ImagingException ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause = ex.getCause();
            throw new ImagingServiceException(exMessage, cause);
        } catch(Exception ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause = ex.getCause();
            throw new ImagingServiceException(exMessage, cause);
        }
        finally {
            SessionContext.getThreadLocal().remove();
        }
        // On success the body is the localized OPERATION_SUCCESSFULL text with "Create
        // Annotations" as its argument.
        String successMessage = ApiMessages.getMessage(SessionContext.getUserLocale(),
                                                        "OPERATION_SUCCESSFULL",
                                                        new Object[]{"Create Annotations"});
        return Response.ok(successMessage).build();
    }


    /**
     * POST /documents/{documentId}/supporting/{key}/{fileName} - Add a supporting content in the database
     *
     * @param supFileContentInputStream Contents of the supporting content.
     * @param documentId Document id
     * @param supContentKey supporting content key
     * @param supContentFileName supporting content file name
     * @return Success response with appropriate message
     * @throws BadRequestException    if the request is malformed
     * @throws ImagingServiceException Any exceptions in the processing
     */
    @POST
    @Path("/{documentId}/supporting/{key}/{fileName}")
    @Consumes("application/octet-stream")
    @Produces({"application/json", "application/xml"})
    public Response setSupportingContent(InputStream supFileContentInputStream, @PathParam("documentId") String documentId, @PathParam("key") String supContentKey, @PathParam("fileName") String supContentFileName)
            throws BadRequestException, ImagingServiceException {
        // Built fresh per request, before the upload is read.
        final SessionData sessionData = ImagingRestUtils.buildSessionData();
        // The upload is read in 8192-byte chunks. For example, a 20000-byte body takes three reads
        // of 8192, 8192 and 3616 bytes.
        byte[] buff = new byte[8192];
        ByteArrayInputStream supContentInputStream = null;
        try {
            int bytesRead = 0;
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            // The loop ends only when read returns -1, so the request stream is read to its end
            // before the service call. An empty body yields a zero-length stream.
            while ((bytesRead = supFileContentInputStream.read(buff)) != -1) {
                bao.write(buff, 0, bytesRead);
            }
            // The service gets an in-memory copy, so it can read the content independently of the
            // request stream.
            supContentInputStream = new ByteArrayInputStream(bao.toByteArray());
        } catch(Exception e) {
        	 // Read failures carry their own message prefix, which sets them apart from service
        	 // errors in the response.
        	 String exMessage = "Got exception while is -> bytearr conversion: "+e.getLocalizedMessage();
            Throwable cause = e.getCause();
            throw new ImagingServiceException(exMessage, cause);
        }
        final DocumentServiceImpl dsi = new DocumentServiceImpl(sessionData);

        try {
            // The key and file name come from the path and are passed as given, together with the
            // buffered content.
            dsi.setRestSupportingContentStream(documentId, supContentKey, supContentFileName, supContentInputStream);
        } catch (ImagingException ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause = ex.getCause();
            throw new ImagingServiceException(exMessage, cause);
        } catch(Exception ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause = ex.getCause();
            throw new ImagingServiceException(exMessage, cause);
        }
        finally {
            SessionContext.getThreadLocal().remove();
        }
        String successMessage = ApiMessages.getMessage(SessionContext.getUserLocale(),
                                                        "OPERATION_SUCCESSFULL",
                                                        new Object[]{"Create Supporting Content"});
        return Response.ok(successMessage).build();
    }


    /**
     * Recursively traverses query expression tree to build document ids or abilities
     *
     * @param queryExp     Query Expression to be traversed
     * @param documentIds  List of document ids
     * @param abilityBuf   StringBuffer to hold the ability of the document
     * @throws BadRequestException 400 Response if query expression has illegal operator
     */
    private void buildDocumentIdsOrAbilities(QueryExpression queryExp, List<String> documentIds, StringBuffer abilityBuf)
            throws BadRequestException {
        if (queryExp != null) {
            if (queryExp instanceof ConditionalExpression) {
                ConditionalExpression condEx = (ConditionalExpression) queryExp;
                // The operator is checked before the attribute, so every condition, including one
                // on an unrelated attribute or without one, must use eq.
                ConditionalOperator op = condEx.getOperator();
                // For example, id ne 5 fails here with 400 naming the operator, even though an id
                // condition would otherwise be collected.
                if (!op.name().equalsIgnoreCase("eq")) {
                    String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "INVALID_QUERY_OPERATOR",
                                                                new Object[]{ op.name() });
                    // The thread-local is cleared because callers invoke this method outside their
                    // try/finally blocks.
                    SessionContext.getThreadLocal().remove();
                    throw new BadRequestException(exMessage);
                }
                // The attribute name is matched ignoring case, so "ID" and "Id" also select ids,
                // and the value is stored as text via String.valueOf.
                if (condEx.getAttribute() != null && condEx.getAttribute().equalsIgnoreCase("id")) {
                    documentIds.add(String.valueOf(condEx.getValue()));
                }
                // Ability conditions write to abilityBuf; the id-only callers pass null, and then
                // ability conditions are ignored.
                if (abilityBuf != null && condEx.getAttribute() != null && condEx.getAttribute().equalsIgnoreCase("ability")) {
                    // Only the first ability in left-to-right order is kept. For example, ability
                    // eq viewdocument or ability eq createdocument yields viewdocument.
                    if (abilityBuf.length() != 0) {
                        return;
                    }
                    // The raw value text is stored as given; it is validated later by
                    // buildAbilityFromBuf.
                    abilityBuf.append(String.valueOf(condEx.getValue()));
                }
            } else if (queryExp instanceof LogicalExpression) {
                LogicalExpression logEx = (LogicalExpression) queryExp;
                // Left before right keeps documentIds in query order and makes the leftmost
                // ability the one kept.
                buildDocumentIdsOrAbilities(logEx.getLeftHand(), documentIds, abilityBuf);
                buildDocumentIdsOrAbilities(logEx.getRightHand(), documentIds, abilityBuf);
            }
        }
    }

    /**
     * Returns default section set for Document in case there is no query string attribute 'expand'
     *
     * @return default section set Document
     */
    private Document.SectionSet getDefaultSectionSet() {
        // PROPERTIES is the default section, so a read without expand still returns the document's
        // properties.
        Document.SectionSet sectionSet = null;
        List<Document.SectionFlag> sectionFlags = new ArrayList<Document.SectionFlag>();
        sectionFlags.add(Document.SectionFlag.PROPERTIES);
        // The single-flag list is converted to an array to call SectionSet.of.
        sectionSet = Document.SectionSet.of(sectionFlags.toArray(new Document.SectionFlag[sectionFlags.size()]));
        return sectionSet;
    }

    /**
     * Builds and returns section set to be expanded
     *
     * @param expandAttributes The request of section attribute names in string representations
     * @return section set of Document or documents
     * @throws BadRequestException 400 Response in case attributes are illegal
     */
    private Document.SectionSet buildSectionSet(Set<String> expandAttributes)
            throws BadRequestException {
        Document.SectionSet sectionSet = null;
        // "all" is matched case-sensitively. Any other spelling, such as "ALL", is upper-cased and
        // looked up as a SectionFlag constant in the loop below.
        boolean containsAll = expandAttributes.contains("all");
        if (containsAll) {
            // With "all", every other expand name is ignored, including names that are not valid.
            sectionSet = Document.SectionSet.all();
        } else {
            List<Document.SectionFlag> sectionFlags = new ArrayList<Document.SectionFlag>();
            boolean isPropertiesPresent = false;
            // Each name is upper-cased before valueOf, so "properties" and "Properties" both give
            // PROPERTIES.
            for (String expandAttribute : expandAttributes) {
                if (expandAttribute.equalsIgnoreCase("PROPERTIES")) {
                    isPropertiesPresent = true;
                }
                try {
                    // One invalid name rejects the whole request with 400; no partial set is
                    // returned.
                    sectionFlags.add(Document.SectionFlag.valueOf(expandAttribute.toUpperCase()));
                } catch(IllegalArgumentException iex) {
                    String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "INVALID_EXPAND_PARAMETER",
                                                                new Object[] { expandAttribute.toUpperCase() });
                    // The thread-local is cleared here because callers build the section set
                    // outside their try/finally blocks.
                    SessionContext.getThreadLocal().remove();
                    throw new BadRequestException(exMessage, iex.getCause());
                }
            }
            // PROPERTIES is added when not named, so every built set includes it. For example,
            // expand=annotations yields the requested section plus PROPERTIES.
            if (!isPropertiesPresent){
                sectionFlags.add(Document.SectionFlag.PROPERTIES);
            }
            // The collected flags are passed to SectionSet.of as an array.
            sectionSet = Document.SectionSet.of(sectionFlags.toArray(new Document.SectionFlag[sectionFlags.size()]));
        }
        return sectionSet;
    }
    
    /**
     * Returns SessionData from stateful request object and throw and error if user name doesn't match current user context
     *
     * @param httpServletRequest 	HttpServletRequest object derived from resource context
     * @param sc	 				SecurityContext object injected for the request
     * @return sessionData 			SessionData object derived from httpServletRequest
     * @throws NotAuthorizedException 401 Response in case of 	unauthorized access
     * @throws ForbiddenException   403 Response in case of 	forbidden access
     */
    private SessionData getSessionDataForStatefulRequest(HttpServletRequest httpServletRequest, SecurityContext sc) throws javax.ws.rs.NotAuthorizedException, ForbiddenException {
    	// getSession() creates an HttpSession when none exists. A new session has no stored
    	// SessionData and leads to the else branch.
    	final HttpSession httpSession = httpServletRequest.getSession();
        SessionData storedSessionData = (SessionData) httpSession.getAttribute(SESSION_CONTEXT_KEY);
        // Only a session stored earlier under SESSION_CONTEXT_KEY leads to the user comparison.
        if (storedSessionData != null) {
            String storedUserName = getSessionDataUserName(storedSessionData);
            String currentUserName = getCurrentUserName(httpServletRequest, sc);
            // The names are compared ignoring case, so a stored USER1 matches a current user1. A
            // null name on either side counts as a mismatch.
            if (storedUserName != null && currentUserName != null && storedUserName.equalsIgnoreCase(currentUserName)) {
                // The matching stored session is set on the thread-local, and the caller's finally
                // block is responsible for clearing it.
                SessionContext.getThreadLocal().set(storedSessionData);
                return storedSessionData;
            } else {
                // The stored entry is removed before the 403, so the next request in this
                // HttpSession finds none and gets a fresh SessionData instead of failing again.
                httpSession.removeAttribute(SESSION_CONTEXT_KEY);
                throw new ForbiddenException();
            }
        } else {
            // The fresh SessionData is returned without being stored in the HttpSession.
            return ImagingRestUtils.buildSessionData();
        }
    }
    
    private String getSessionDataUserName(SessionData sessionData) {
        String userName = null;
        // Returns null for a null session or a session without a user, which the caller treats as
        // a mismatch.
        if (sessionData != null && sessionData.getUser() != null) {
            userName = sessionData.getUser().getName();
        }
        return userName;
    }
    
    private String getCurrentUserName(HttpServletRequest httpServletRequest, SecurityContext sc) {
        // The JAX-RS SecurityContext is consulted first, and sc itself may be null.
        Principal currentPrincipal = sc != null ? sc.getUserPrincipal() : null;
        if (currentPrincipal == null) {
            // Falls back to the servlet request's principal when the security context yields no
            // principal.
            currentPrincipal = httpServletRequest.getUserPrincipal();
        }
        // Null here means no authenticated user is known, and the stored session is then rejected.
        return (currentPrincipal != null ? currentPrincipal.getName() : null);
    }

	/**
	 * Converts the collected ability text into a Document.Ability, defaulting to VIEWDOCUMENT when
	 * the query named none.
	 */
	private Document.Ability buildAbilityFromBuf(StringBuffer abilityBuf) throws BadRequestException {
		String ability = null;
		// An empty buffer means no ability condition was present in the query.
		if (abilityBuf.length() == 0) {
		    ability = "viewdocument";
		}
		else {
		    ability = abilityBuf.toString();
		}
		Document.Ability docAbility = null;
		try {
		    // The text is upper-cased before valueOf, so "createDocument" and "CREATEDOCUMENT"
		    // give the same constant.
		    docAbility = Document.Ability.valueOf(ability.toUpperCase());
		    return docAbility;
		} catch(IllegalArgumentException iex) {
		    // An unknown ability produces a 400 whose message names the upper-cased value and the
		    // attribute "ability".
		    String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "INVALID_QUERY_ATTRIBUTE",
		                                                new Object[] { ability.toUpperCase(), "ability" });
		    // The thread-local is cleared because listTargetApplications calls this method before
		    // its try/finally block.
		    SessionContext.getThreadLocal().remove();
		    throw new BadRequestException(exMessage, iex.getCause());
		} 
    }
}
