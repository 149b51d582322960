/*
 * Exposes the document REST API under wcc/api/v1.1/files as a JAX-RS resource whose methods do no
 * document work themselves: each one turns a request's path values, query string and body into an
 * argument list and hands it to executeRESTImplementation under an operation name. Every handler
 * first calls init with the name of a backing implementation class. That is usually
 * F_IMPLEMENTATION_CLASS, and for capabilities, attachments and taxonomies a different literal.
 * The String map it returns, or the one built by prepareRequestParams, travels with the call.
 * Multipart handlers split the form parts into a file-stream map and a metadata string before
 * dispatch, and many handlers first store the request's absolute path in the inherited
 * m_incomingURL field. Each resource path also has an OPTIONS handler that reports, through
 * processRESTOptions, the HTTP verbs this class declares for that path.
 */
package calvonor.rest.v1_1;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

/**
 * REST endpoint for files.
 * This class works as the REST endpoint. Each method in this class corresponds to one API.
 * Once a request comes in, the REST API framework will route the request to the corresponding method. 
 */

@Path("wcc/api/v1.1/files")
public class WCCFilesRestService extends WCCRestUtils{
	/**
	 * Name of the backing implementation class that most handlers pass to init. The capability,
	 * attachment and taxonomy handlers pass their own class-name literals instead, so changing
	 * this constant does not move those routes. It is an instance field, not static, so every
	 * instance of the resource carries its own copy of the same value.
	 */
	private final String F_IMPLEMENTATION_CLASS = "zendatra.rest.v1_1.WCCFilesRestImplementation";
	
	/**
	 * This API is to get the metadata information of a document by its name and revision (Optional).
	 * The document is identified by the <em>doc name and revision label</em>.  
	 * The following is the summary of this API:
	 * <dl>	 
	 *   <dt>URL</dt>
	 *   <dd>HTTP GET {server-name}/wcc/api/v1.1/files/{name} 
	 *   </dd>
	 *   <dt>Parameter</dt>
	 *   <dd> <em>{name}</em>: doc name (dDocName) of the document </dd>
	 *   <dd> <em>version</em>: the revision label of the document (dRevLabel)</dd>
	 *   <dd> <em>fields</em>: additional fields to be returned</dd>
	 *   <dt>Response Code:</dt>
	 *   <dd> 200: Success </dd>
	 *   <dd> 202: Accepted </dd>   
	 *   <dt>Response Body:</dt>
	 *   <dd>[JSON Object] Document Info</dd>
	 *   <dt>Error:</dt>
	 *   <dd>500: Internal Server Error</dd>
	 * </dl>
	 *   
	 * @param uriInfo
	 * @param dDocName
	 * @param version
	 * @param fields
	 * @return response
	 */
	@GET
	@Path("/{dDocName}")
	@Produces({MediaType.APPLICATION_JSON})
	public Response getDocumentInfo(@Context UriInfo uriInfo,
			@PathParam("dDocName") String dDocName,
			@QueryParam("version") String version,
			@QueryParam("fields") String fields){
				
		// init takes the implementation class name together with the request URI and returns the
		// map that goes to the implementation as the last argument. version and fields come from
		// the query string and are null when the client leaves them out. They are passed as their
		// own arguments and, unlike in resubmitConversionBydDocName, are not removed from params
		// first.
		Map<String, String> params = init(F_IMPLEMENTATION_CLASS, uriInfo);
		
		// args and classes are parallel arrays: position i of classes is the type declared for
		// position i of args. Reordering one without the other breaks the pairing; here the order
		// is dDocName, version, fields, params.
		Object args[] = {dDocName, version, fields, params};
		// params.getClass() gives the runtime class of the map init returned, which can never be
		// the Map interface itself. uploadDocumentRevision and copyRevision use Map.class at the
		// same position, so the two forms always yield different Class values.
		Class<?> classes[] = {String.class, String.class, String.class, params.getClass()};
		// Dispatches to the getDocInfo operation and casts the returned Object to Response. A null
		// result passes through the cast unchanged, while any other non-Response value throws
		// ClassCastException at this point.
		Response ret = executeRESTImplementation("getDocInfo", args, classes);
		
		return ret;
	}
	
	/**
	 * This API is to update metadata information and/or upload new native files of a document by doc name.  
	 * If the updating document is locked and if lock owner is same with updating user then the document will still be updated but it will not be checked-in/unlocked. Otherwise it will return error to notify that the document is locked. 
	 * The following is the summary of this API:  
	 * <dl>
	 *   <dt>URL</dt>
	 *   <dd>HTTP PUT {server-name}/wcc/api/v1.1/files/{name} </dd>
	 *   <dt>Parameter</dt>
	 *   <dd> <em>{name}</em>: doc name of the document </dd>
	 *   <dt>Request Body:</dt>
	 *   <dd>[DocInfoBean] information (JSON) that will be used as metadata for the document. </dd>
	 *   <dd>File(s) that will be used as document updating file.</dd>
	 *   <dt>Response:</dt>
	 *   <dd> Response <em>Code:</em> 200: Success </dd>
	 *   <dd> Response <em>Body:</em>[JSON Object] Document Info </dd>
	 *   <dt>Error:</dt>
	 *   <dd>500: Internal Server Error</dd> 
	 * </dl>
	 * @param uriInfo
	 * @param dDocName
	 * @param fdmp
	 * @return response
	 */
	@PUT
	@Path("/{dDocName}")
	@Consumes("multipart/form-data")
	@Produces({MediaType.APPLICATION_JSON})
	public Response updateDocInfo(@PathParam("dDocName") String dDocName, 
		@Context UriInfo uriInfo,
		FormDataMultiPart fdmp){
		// Stores the request's absolute path, which excludes the query string, in the inherited
		// m_incomingURL field before init runs. Only some handlers do this; getDocumentInfo,
		// deleteDocument and the workflow handlers leave the field as it was.
		m_incomingURL = uriInfo.getAbsolutePath().toString();
		Map<String, String> params = init(F_IMPLEMENTATION_CLASS, uriInfo);
		
		// Collects uploaded files keyed by form-part name plus a suffix. For example, a part named
		// primaryFile carrying report.pdf yields primaryFile_fileName mapped to report.pdf and
		// primaryFile_stream mapped to its InputStream, and alternateFile works the same way.
		// There are no keys at all for a file part the client did not send.
		Map<String, Object> fileStreamData = new HashMap<String, Object>();
		// Holds the raw metadataValues form text. When the request has no part of that name, this
		// initial value is kept and still passed on as the second argument.
		String paramsString = "";
		
		// Visits every form part once, in request order. Parts named anything other than
		// primaryFile, alternateFile or metadataValues are traced and then ignored. If a name
		// repeats, the later part wins, because HashMap.put and the plain assignment both keep the
		// last value.
		for (BodyPart p: fdmp.getBodyParts()) {
			// The cast holds for parts produced from a multipart/form-data body; any other
			// BodyPart subtype reaching this line throws ClassCastException.
			FormDataBodyPart bp = (FormDataBodyPart) p;
			
			String name = bp.getName(); 
			// Every part name is traced before the name test, including ignored ones, so a
			// misspelled part name shows up in the trace next to the names that were handled.
			trace("handling BodyPart: " + name);
			if ("primaryFile".equals(name) || "alternateFile".equals(name)) {
				// The stream is stored unread; nothing in this method reads or closes it, so
				// consuming it is left entirely to the implementation that receives
				// fileStreamData.
				InputStream is = bp.getEntityAs(InputStream.class);
				String origFileName = getOriginalFilename(bp);
				// getOriginalFilename is preferred, and the filename parameter of the part's
				// Content-Disposition header is used only when it returns null. A non-null empty
				// string from getOriginalFilename is kept as the name, not replaced.
				String fileName = (origFileName != null) ? origFileName : bp.getContentDisposition().getFileName(); 
				fileStreamData.put(name + "_fileName", fileName);
				fileStreamData.put(name + "_stream", is);
			}else if("metadataValues".equals(name)){
				// The metadata part is read as plain text and passed on unparsed; no JSON handling
				// happens in this class.
				paramsString = bp.getValueAs(String.class);
			}
		}
		
		// Added after init, so the path value replaces any dDocName entry already in the map,
		// because Map.put overwrites an existing key.
		params.put("dDocName", dDocName);

		// The order params, metadata string, file map differs from uploadDocument, which passes
		// the file map first and params last. Both map positions are declared here as Map.class
		// rather than through params.getClass().
		Object args[] = { params, paramsString, fileStreamData};
		Class<?> classes[] = {Map.class, String.class, Map.class};
		
		// The file streams inside fileStreamData reach updateDocInfo unread, and the Response it
		// returns is passed back to the client as is.
		Response ret = executeRESTImplementation("updateDocInfo", args, classes);
		
		return ret;
	}
	
	/**
	 * This API is to delete a document by doc name. 
	 * 
	 * <dl>
	 *   <dt>URL</dt>
	 *   <dd>HTTP DELETE {server-name}/wcc/api/v1.1/files/{name} </dd>
	 *   <dt>Parameter</dt>
	 *   <dd> <em>{name}</em>: doc name of the document </dd>
	 *   <dt>Response Code:</dt>
	 *   <dd> 200: Success </dd>
	 *   <dd> 202: Accepted</dd>
	 *   <dt>Response Body:</dt>
	 *   <dd> [JSON Object] Delete Result </dd>
	 *   <dt>Error:</dt>
	 *   <dd>500: Internal Server Error</dd> 
	 * </dl>
	 *   
	 * @param uriInfo
	 * @param dDocName
	 * @return response
	 */
	@DELETE
	@Path("/{dDocName}")
	@Produces({MediaType.APPLICATION_JSON})
	public Response deleteDocument(@Context UriInfo uriInfo,
			@PathParam("dDocName") String dDocName){
		
		// Two-step setup: init takes only the class name, and the parameter map comes from
		// prepareRequestParams. The download, by-ID delete and search handlers use the same
		// pattern, while most others get the map directly from init(name, uriInfo).
		init(F_IMPLEMENTATION_CLASS);
		Map<String, String> params = prepareRequestParams(uriInfo);

		// The path segment goes into params instead of being a separate argument, so
		// deleteDocument receives a one-element argument list.
		params.put("dDocName", dDocName);

		Object args[] = { params};
		Class<?> classes[] = {params.getClass()};
		// The Object result is cast to Response here; a non-Response value would fail with
		// ClassCastException at this line.
		Response ret = executeRESTImplementation("deleteDocument", args, classes);
		
		return ret;
	}
	
	@OPTIONS
	@Path("/{dDocName}")	
	public Response optionsDocument(){
		// Lists the verbs this class declares on /{dDocName}: GET, PUT and DELETE, plus OPTIONS
		// itself. The list is written by hand, so adding or removing a handler on this path means
		// changing it here as well.
		return processRESTOptions("GET", "PUT", "DELETE", "OPTIONS");		
	}	
	
	/**
	 * This API is to get the metadata information of all document revisions by doc name. 
	 * The following is the summary of this API:
	 * <dl>
	 *   <dt>URL</dt>
	 *   <dd>HTTP GET {server-name}/wcc/api/v1.1/files/{name}/versions </dd>
	 *   <dt>Parameter</dt>
	 *   <dd> <em>{name}</em>: doc name (dDocName) of the document </dd>
	 *   <dd> <em>fields</em>: additional fields to be returned</dd>
	 *   <dt>Response Code:</dt>
	 *   <dd> 200: Success </dd>
	 *   <dd> 202: Accepted</dd>
	 *   <dt>Response Body:</dt>
	 *   <dd>[JSON Object] Document Info</dd>
	 *   <dt>Error:</dt>
	 *   <dd>500: Internal Server Error</dd> 
	 * </dl>
	 *   
	 * @param uriInfo
	 * @param dDocName
	 * @param fields (Optional Fields)
	 * @return response
	 */
	@GET
	@Path("/{dDocName}/versions")
	@Produces({MediaType.APPLICATION_JSON})
	public Response getDocumentVersions(@Context UriInfo uriInfo,
			@PathParam("dDocName") String dDocName,
			@QueryParam("fields") String fields){
				
		// fields is null when the query parameter is absent. dDocName always comes from the path
		// segment and is passed first, ahead of fields and params.
		Map<String, String> params = init(F_IMPLEMENTATION_CLASS, uriInfo);
		
		Object args[] = {dDocName, fields, params};
		Class<?> classes[] = {String.class, String.class, params.getClass()};
		// Dispatches to getDocVersionsInfo. The result stays an Object until the return statement
		// casts it, which behaves the same as casting at the call.
		Object ret = executeRESTImplementation("getDocVersionsInfo", args, classes);
		
		return (Response)ret;
	}
	
	@OPTIONS
	@Path("/{dDocName}/versions")	
	public Response optionsDocumentVersions(){
		// Only GET is declared on /{dDocName}/versions, so only GET and OPTIONS are reported.
		return processRESTOptions("GET", "OPTIONS");		
	}
	
	/**
	 * This API is to get the metadata information of a document by document ID (dID).
	 * If users need to get a specific revision document by dID then use Folder endpoint "findPaths" API to find aliases of a document (latest/released) and use document endpoint "Get DocInfo by doc name" API to get the revision (optional).  
	 * The following is the summary of this API:
	 * <dl>
	 *   <dt>URL</dt>
	 *   <dd>HTTP GET {server-name}/wcc/api/v1.1/files/.by.did/{dID}</dd>
	 *   <dt>Parameter</dt>
	 *   <dd> <em>{dID}</em>: document ID of the document </dd>
	 *   <dd> <em>fields</em>: additional fields to be returned</dd>
	 *   <dt>Response Code:</dt>
	 *   <dd> 200: Success </dd>
	 *   <dd> 202: Accepted</dd>
	 *   <dt>Response Body:</dt>
	 *   <dd>[JSON Object] Document Info</dd>
	 *   <dt>Error:</dt>
	 *   <dd>500: Internal Server Error</dd> 
	 * </dl>
	 *   
	 * @param uriInfo
	 * @param dID
	 * @param fields (Optional Fields)
	 * @return response
	 * 
	 */
	@GET
	@Path("/.by.did/{dID}")
	@Produces({MediaType.APPLICATION_JSON})
	public Response getDocumentInfoBydID(@Context UriInfo uriInfo,
			@PathParam("dID") String dID,
			@QueryParam("fields") String fields){
				
		// dID arrives as a String straight from the path. No numeric parsing or range check
		// happens here, so any text, including non-digits, reaches getDocInfoBydID unchanged.
		Map<String, String> params = init(F_IMPLEMENTATION_CLASS, uriInfo);
		
		Object args[] = {dID, fields, params};
		Class<?> classes[] = {String.class, String.class, params.getClass()};
		// Same argument layout as getDocumentVersions: the identifier, then fields, then params.
		Object ret = executeRESTImplementation("getDocInfoBydID", args, classes);
		
		return (Response)ret;
	}
	
	/**
	 * This API is to update metadata information and/or upload new native files of a document by doc ID.  
	 * If users need to update a specific revision document by dID then use Folder endpoint "findPaths" API to find aliases of a document (latest/released) and use document endpoint "Get DocInfo by doc name" REST API to get the revision (optional) and then use "Update DocInfo by doc ID" REST API to update the document.
	 * If the updating document is locked and if lock owner is same with updating user then the document will still be updated but it will not be checked-in/unlocked. Otherwise it will return error to notify that the document is locked.
	 * The following is the summary of this API:
	 * <dl>  
	 *   <dt>URL</dt>
	 *   <dd>HTTP PUT {server-name}/wcc/api/v1.1/files/.by.did/{dID} </dd>
	 *   <dt>Parameter</dt>
	 *   <dd> <em>{dID}</em>: doc ID of the document </dd>
	 *   <dt>Request Body:</dt>
	 *   <dd>[DocInfoBean] information (JSON) that will be used as metadata for the document. </dd>
	 *   <dd>File(s) that will be used as document updating file.</dd>
	 *   <dt>Response:</dt>
	 *   <dd> Response <em>Code:</em> 200: Success </dd>
	 *   <dd> Response <em>Body:</em>[JSON Object] Document Info </dd>
	 *   <dt>Error:</dt>
	 *   <dd>500: Internal Server Error</dd> 
	 * </dl>
	 * @param uriInfo
	 * @param dID
	 * @param fdmp
	 * @return response
	 */
	@PUT
	@Path("/.by.did/{dID}")
	@Consumes("multipart/form-data")
	@Produces({MediaType.APPLICATION_JSON})
	public Response updateDocInfoBydID(@PathParam("dID") String dID,
		@Context UriInfo uriInfo,
		FormDataMultiPart fdmp){
		// Records the absolute request path in m_incomingURL before init, as updateDocInfo does.
		m_incomingURL = uriInfo.getAbsolutePath().toString();
		Map<String, String> params = init(F_IMPLEMENTATION_CLASS, uriInfo);
		
		// Part handling repeats updateDocInfo exactly: primaryFile and alternateFile each add a
		// _fileName and a _stream entry, metadataValues supplies the text, and everything else is
		// ignored. A change to one of the two loops needs the same change in the other to keep the
		// endpoints consistent.
		Map<String, Object> fileStreamData = new HashMap<String, Object>();
		String paramsString = "";
		
		for (BodyPart p: fdmp.getBodyParts()) {
			FormDataBodyPart bp = (FormDataBodyPart) p;
			
			String name = bp.getName(); 
			trace("handling BodyPart: " + name);
			if ("primaryFile".equals(name) || "alternateFile".equals(name)) {
				InputStream is = bp.getEntityAs(InputStream.class);
				String origFileName = getOriginalFilename(bp);
				// The same naming rule applies: getOriginalFilename first, then the
				// Content-Disposition filename when that is null.
				String fileName = (origFileName != null) ? origFileName : bp.getContentDisposition().getFileName(); 
				fileStreamData.put(name + "_fileName", fileName);
				fileStreamData.put(name + "_stream", is);
			}else if("metadataValues".equals(name)){
				paramsString = bp.getValueAs(String.class);
			}
		}
		
		// The only difference from updateDocInfo's map is the key: the path value goes under dID,
		// and no dDocName entry is added.
		params.put("dID", dID);

		Object args[] = { params, paramsString, fileStreamData};
		Class<?> classes[] = {Map.class, String.class, Map.class};
		// Dispatches to updateDocInfoBydID with the same argument order and declared types as
		// updateDocInfo.
		Response ret = executeRESTImplementation("updateDocInfoBydID", args, classes);
		return ret;
	}
	
	/**
	 * This API is to delete a document by doc ID. 
	 * 
	 * <dl>
	 *   <dt>URL</dt>
	 *   <dd>HTTP DELETE {server-name}/wcc/api/v1.1/files/.by.did/{dID}</dd>
	 *   <dt>Parameter:</dt>
	 *   <dd> <em>{dID}</em>: document ID of the document</dd>
	 *   <dt>Response Code:</dt>
	 *   <dd> 200: Success </dd>
	 *   <dd> 202: Accepted </dd>   
	 *   <dt>Response Body:</dt>
	 *   <dd>[JSON Object] Delete Result</dd> 
	 *   <dt>Error:</dt>
	 *   <dd>500: Internal Server Error</dd> 
	 * </dl>
	 *   
	 * @param uriInfo
	 * @param dID
	 * @return response
	 */
	@DELETE
	@Path("/.by.did/{dID}")
	@Produces({MediaType.APPLICATION_JSON})
	public Response deleteDocumentById(@Context UriInfo uriInfo,
			@PathParam("dID") String dID){
		
		// Same two-step setup as deleteDocument; only the key written into params differs.
		init(F_IMPLEMENTATION_CLASS);
		Map<String, String> params = prepareRequestParams(uriInfo);

		// The path value goes under dID, replacing any dID entry prepareRequestParams may have
		// produced.
		params.put("dID", dID);

		Object args[] = { params};
		Class<?> classes[] = {params.getClass()};
		// deleteDocumentById receives a single-map argument list, mirroring deleteDocument.
		Object ret = executeRESTImplementation("deleteDocumentById", args, classes);
		
		return (Response)ret;
	}
	
	@OPTIONS
	@Path("/.by.did/{dID}")	
	public Response optionsDocumentById(){
		// Reports the same verb set as /{dDocName}, since GET, PUT and DELETE are all declared on
		// /.by.did/{dID}.
		return processRESTOptions("GET", "PUT", "DELETE", "OPTIONS");		
	}
	
	/**
	 * This API is for uploading documents. 
	 * <dl>
	 *   <dt>URL</dt>
	 *   <dd>HTTP POST {server-name}/wcc/api/v1.1/files/data </dd>
	 *   <dt>Parameter:</dt>
	 *   <dd> none</dd>
	 *   <dt>Request Body:</dt>
	 *   <dd>[DocInfoBean] information (JSON) that will be used as metadata for the document.</dd>
	 *   <dd>File(s) that will be used as document updating file.</dd>
	 *   <dt>Response Code:</dt>
	 *   <dd> 200: Success </dd>
	 *   <dd> 202: Accepted</dd>
	 *   <dt>Response Body:</dt>
	 *   <dd>[JSON Object] Upload Result</dd> 
	 *   <dt>Error:</dt>
	 *   <dd>500: Internal Server Error</dd> 
	 * </dl>
	 *   
	 * @param uriInfo
	 * @param fdmp
	 * @return response
	 */
	@POST
	@Path("/data")
	@Consumes("multipart/form-data")
	@Produces({MediaType.APPLICATION_JSON})
	public Response uploadDocument(@Context UriInfo uriInfo,
			FormDataMultiPart fdmp){
			
		m_incomingURL = uriInfo.getAbsolutePath().toString();
		Map<String, String> params = init(F_IMPLEMENTATION_CLASS, uriInfo);
		// updateRequestParams takes the multipart body and returns the file map. The next line
		// reads metadataValues from params only after this call, so any value placed there by it
		// is picked up.
		Map<String, Object> fileStreamData = updateRequestParams(params, fdmp);
		// Map.get returns null when there is no metadataValues entry, so paramsString can be null
		// here, unlike updateDocInfo, which starts from a non-null initial value.
		String paramsString = params.get("metadataValues");
		
		// Order is file map, metadata string, params, the reverse of the update handlers' first
		// and last positions.
		Object args[] = {fileStreamData, paramsString, params};
		// The first two positions are declared as Map.class and String.class, while params uses
		// its runtime class.
		Class<?> classes[] = {Map.class, String.class, params.getClass()};
		Response ret = executeRESTImplementation("uploadDocument", args, classes);
		
		return ret;
	}
	
	@OPTIONS
	@Path("/data")	
	public Response optionsUploadDocument(){
		// Only POST is declared on /data.
		return processRESTOptions("POST", "OPTIONS");		
	}
	
	/**
	 * This API is for document upload. 
	 * <dl>
	 *   <dt>URL</dt>
	 *   <dd>HTTP POST {server-name}/wcc/api/v1.1/files/data/.fromObject </dd>
	 *   <dt>Parameter:</dt>
	 *   <dd> none</dd>
	 *   <dt>Request Body:</dt>
	 *   <dd>[JSON Object] the checkin object</dd>
	 *   <dt>Response Code:</dt>
	 *   <dd> 200: Success </dd>
	 *   <dd> 202: Accepted</dd>
	 *   <dt>Response Body:</dt>
	 *   <dd>[JSON Object] Object Upload Result</dd> 
	 *   <dt>Error:</dt>
	 *   <dd>500: Internal Server Error</dd> 
	 * </dl>
	 *   
	 * @param uriInfo
	 * @return response
	 */   
	@POST
	@Path("/data/.fromObject")
	@Consumes("application/json")
	@Produces({MediaType.APPLICATION_JSON})		
	public Response checkinObject(@Context UriInfo uriInfo, String checkinObjectJson){		
		// The request body arrives as one unparsed string because the method takes a plain String
		// entity and consumes application/json.
		m_incomingURL = uriInfo.getAbsolutePath().toString();
		Map<String, String> params = init(F_IMPLEMENTATION_CLASS, uriInfo);
		// The raw JSON body comes first and params second; no multipart handling and no file map
		// are involved.
		Object args[] = { checkinObjectJson, params };
		Class<?> classes[] = { String.class, params.getClass() };
		return executeRESTImplementation("checkinObject", args, classes);
	}
	
	@OPTIONS
	@Path("/data/.fromObject")	
	public Response optionsCheckinObject(){
		// Only POST is declared on /data/.fromObject.
		return processRESTOptions("POST", "OPTIONS");		
	}
	
	/**
	 * This API is for uploading a new revision of an existing document. 
	 * The following is the summary of this API:
	 * <dl>
	 * <dt>URL</dt>
	 * 	 <dd>HTTP POST {server-name}/wcc/api/v1.1/files/{name}/data </dd>
	 * <dt>Parameter:</dt>
	 *	 <dd> name: dDocName of the document</dd> 
	 * <dt>Request Body:</dt>
	 * 	 <dd>[DocInfoBean] information (JSON) that will be used as metadata for the document.</dd>
	 * 	 <dd>File(s) that will be used as document updating file.</dd>
	 * <dt>Response Code:</dt>
	 *	 <dd> 200: Success </dd>
	 *	 <dd> 202: Accepted</dd>
	 * <dt>Response Body:</dt>
	 *	 <dd>[JSON Object] Upload Result</dd> 
	 * <dt>Error:</dt>
	 *	 <dd>500: Internal Server Error</dd> 
	 * </dl>
	 * 
	 * @param uriInfo
	 * @param fdmp
	 * @param dDocName
	 * @return response
	 */
	@POST
	@Path("/{dDocName}/data")
	@Consumes("multipart/form-data")
	@Produces({MediaType.APPLICATION_JSON})
	public Response uploadDocumentRevision(@Context UriInfo uriInfo, FormDataMultiPart fdmp,	@PathParam("dDocName") String dDocName
			){
			
		m_incomingURL = uriInfo.getAbsolutePath().toString();
		Map<String, String> params = init(F_IMPLEMENTATION_CLASS, uriInfo);
		// Same body handling as uploadDocument: updateRequestParams yields the file map, and
		// metadataValues is then read back out of params, possibly as null.
		Map<String, Object> fileStreamData = updateRequestParams(params, fdmp);
		String paramsString = params.get("metadataValues");
		
		// dDocName leads as its own argument rather than being written into params, unlike
		// updateDocInfo, which puts it under the dDocName key.
		Object args[] = {dDocName, fileStreamData, paramsString, params};
		// All four types are fixed here, including Map.class for params instead of
		// params.getClass().
		Class<?> classes[] = {String.class, Map.class, String.class, Map.class};
		Response ret = executeRESTImplementation("uploadDocumentRevision", args, classes);
		
		return ret;
	}
	   
	   /**
		* This API is for uploading a new revision of an existing document. 
	   * The following is the summary of this API:
		* <dl>
		*	<dt>URL</dt>
		* 	 <dd>HTTP POST {server-name}/wcc/api/v1.1/files/{name}/data/.fromObject </dd>
		* <dt>Parameter:</dt>
		*	 <dd> name: dDocName of the document</dd> 
		* <dt>Request Body:</dt>
		* 	 <dd>[JSON Object] the checkin object</dd>
		* <dt>Response Code:</dt>
		*	 <dd> 200: Success </dd>
		*	 <dd> 202: Accepted</dd>
		* <dt>Response Body:</dt>
		*	 <dd>[JSON Object] Object Upload Result</dd> 
		* <dt>Error:</dt>
		*	 <dd>500: Internal Server Error</dd> 
		* </dl>
		* 
	   * @param uriInfo
	   * @param dDocName
	   * @param checkinObjectJson (in the request body)
	   * @return response
	   */   
		@POST
		@Path("/{dDocName}/data/.fromObject")
		@Consumes("application/json")
		@Produces({MediaType.APPLICATION_JSON})		
		public Response checkinObjectRevision(@Context UriInfo uriInfo, @PathParam("dDocName") String dDocName, String checkinObjectJson){		
			m_incomingURL = uriInfo.getAbsolutePath().toString();
			Map<String, String> params = init(F_IMPLEMENTATION_CLASS, uriInfo);
			// dDocName leads, then the raw JSON body, then params; checkinObject uses the same
			// layout without the leading name.
			Object args[] = {dDocName,  checkinObjectJson, params };
			Class<?> classes[] = {String.class,String.class, params.getClass() };
			return executeRESTImplementation("checkinObjectRevision", args, classes);
		}
			
		@OPTIONS
		@Path("/{dDocName}/data/.fromObject")	
		public Response optionsCheckinObjectRevision(){
			// Only POST is declared on /{dDocName}/data/.fromObject.
			return processRESTOptions("POST", "OPTIONS");		
		}
	/**
	 * This API is to download a binary native file of the document by doc name. 
	 * The following is the summary of this API:
	 * <dl>
	 *   <dt>URL</dt>
	 *   <dd>HTTP GET {server-name}/wcc/api/v1.1/files/{name}/data </dd>
	 *   <dt>Parameter:</dt>
	 *   <dd> <em>dDocName</em>: doc name of the document  </dd>
	 *   <dt>Response Code:</dt>
	 *   <dd> 200: Success </dd>
	 *   <dd> 202: Accepted </dd> 
	 *   <dd> 302: Found </dd>
	 *   <dd> 304: Not Modified</dd> 
	 *   <dt>Response Body:</dt>
	 *   <dd>[Binary Stream] the content of downloading file</dd>
	 *   <dt>Error:</dt>
	 *   <dd> 404: Not Found </dd> 
	 *   <dd> 500: Internal Server Error </dd> 
	 * </dl>
	 *   
	 * @param uriInfo
	 * @param dDocName 
	 * @return response
	 */
	@GET
	@Path("/{dDocName}/data")
	@Produces({MediaType.APPLICATION_OCTET_STREAM})
	public Response downloadDocument(@Context UriInfo uriInfo, @PathParam("dDocName") String dDocName){
		
		init(F_IMPLEMENTATION_CLASS);
		Map<String, String> params = prepareRequestParams(uriInfo);

		// This handler sets no status and no headers of its own. The Response from
		// downloadDocument, declared as application/octet-stream, is returned as is, so codes such
		// as 302 or 304 come only from that result.
		params.put("dDocName", dDocName);

		Object args[] = { params };
		Class<?> classes[] = {params.getClass()};
		// Dispatches with params as the only argument; the document is identified solely by the
		// dDocName entry just added.
		Object ret = executeRESTImplementation("downloadDocument", args, classes);
		return (Response)ret;
	}
	
	@OPTIONS
	@Path("/{dDocName}/data")		
	public Response optionsDocumentRevision(){
		// Both GET, from downloadDocument, and POST, from uploadDocumentRevision, are declared on
		// /{dDocName}/data, so both are listed.
		return processRESTOptions("GET", "POST", "OPTIONS" );			
	}
	/**
	 * This API is to copy a revision document to a new revision by doc name and its document ID.
	 * The following is the summary of this API:
	 * <dl>
	 *   <dt>URL</dt>
	 *   <dd>HTTP POST {server-name}/wcc/api/v1.1/files/{name}/{dID}/copyRevision </dd>
	 *   <dt>Parameter:</dt>
	 *   <dd> <em>name</em>: doc name of the document </dd>
	 *   <dd> <em>dID</em>: document ID of the revision to copy </dd>
	 *   <dt>Request Body:</dt>
	 *   <dd>[JSON Object] changes for the new revision</dd>
	 *   <dt>Response Code:</dt>
	 *   <dd> 200: Success </dd>
	 *   <dd> 202: Accepted </dd>   
	 *   <dt>Response Body:</dt>
	 *   <dd>[Document Info] Copy Revision Result</dd>
	 *   <dt>Error:</dt>
	 *   <dd>500: Internal Server Error</dd>
	 * </dl>
	 *   
	 * @param uriInfo
	 * @param dDocName
	 * @param dID
	 * @param changeBeanJson (in the request body)
	 * @return response
	 */
	@POST
	@Path("/{dDocName}/{dID}/copyRevision")
	@Consumes("application/json")
	@Produces({MediaType.APPLICATION_JSON})
	public Response copyRevision(@Context UriInfo uriInfo,
		@PathParam("dDocName") String dDocName,
		@PathParam("dID") String dID, String changeBeanJson){m_incomingURL = uriInfo.getAbsolutePath().toString();
		// m_incomingURL was already set on the signature line above. Both path values are then
		// passed as separate String arguments, and the JSON body follows as a third, unparsed.
		Map<String, String> params = init(F_IMPLEMENTATION_CLASS, uriInfo);
		
		Object args[] = {dDocName, dID, changeBeanJson, params};
		// params is declared as Map.class here, not by its runtime class, just as in
		// uploadDocumentRevision.
		Class<?> classes[] = {String.class, String.class, String.class, Map.class};
		// The operation name copyDocumentRevision differs from this Java method's name; dispatch
		// follows the string, so renaming the method has no effect on it.
		Response ret = executeRESTImplementation("copyDocumentRevision", args, classes);
		
		return ret;
	}
	
	@OPTIONS
	@Path("/{dDocName}/{dID}/copyRevision")
	public Response revisionOptions(){
		// Only POST is declared on the copyRevision path.
		return processRESTOptions("POST","OPTIONS" );			
	}
		
	/**
	 * This API is to download a binary native file of the document by doc ID. 
	 * The following is the summary of this API:
	 * <dl>
	 *   <dt>URL</dt>
	 *   <dd>HTTP GET {server-name}/wcc/api/v1.1/files/.by.did/{dID}/data </dd>
	 *   <dt>Parameter:</dt>
	 *   <dd> <em>dID</em>: doc ID of the document  </dd>
	 *   <dt>Response Code:</dt>
	 *   <dd> 200: Success </dd>
	 *   <dd> 202: Accepted </dd> 
	 *   <dd> 302: Found </dd>
	 *   <dd> 304: Not Modified</dd> 
	 *   <dt>Response Body:</dt>
	 *   <dd>[Binary Stream] the content of downloading file</dd>
	 *   <dt>Error:</dt>
	 *   <dd> 404: Not Found </dd> 
	 *   <dd> 500: Internal Server Error </dd> 
	 * </dl>
	 *   
	 * @param uriInfo
	 * @param dID 
	 * @return response
	 */
	@GET
	@Path("/.by.did/{dID}/data")
	@Produces({MediaType.APPLICATION_OCTET_STREAM})
	public Response downloadDocumentById(@Context UriInfo uriInfo, @PathParam("dID") String dID){
		
		init(F_IMPLEMENTATION_CLASS);
		Map<String, String> params = prepareRequestParams(uriInfo);
		
		// As in downloadDocument, the identifier is carried only in params, here under dID.
		params.put("dID", dID);

		Object args[] = { params };
		Class<?> classes[] = {params.getClass()};
		// The Response from downloadDocumentById is returned unchanged, so its status and headers
		// are entirely the implementation's.
		Object ret = executeRESTImplementation("downloadDocumentById", args, classes);
		return (Response)ret;	
	}
	
	@OPTIONS
	@Path("/.by.did/{dID}/data")	
	public Response optionsDdownloadDocumentById(){
		// Only GET is declared on /.by.did/{dID}/data, so this path reports no POST, unlike
		// /{dDocName}/data.
		return processRESTOptions("GET", "OPTIONS" );			
	}
	
	/**
	 * This API is to search for documents. 
	 *   <dl>
	 *   <dt>URL:</dt>
	 *   <dd>HTTP GET {server-name}/wcc/api/v1.1/files/search/items</dd>
	 *   <dt>Parameter :</dt>
	 *   <dd><em>q</em>: query string of search</dd>
	 *   <dd><em>orderBy</em>: an optional parameter for field ordering; e.g., orderBy=dID</dd>
	 *   <dd><em>order</em>: an optional parameter to reverse ordering; e.g., order=desc</dd>
	 *   <dd><em>links</em>: the value of this parameter takes the form of <strong>&lt;include&gt;</strong>|<strong>&lt;exclude&gt;</strong></dd>
	 *   <dd> e.g., <em>include=self,parent</em> means return full URLs for the self and parent links embedded in the data</dd>
	 *   <dd><em>links.level</em>: the max number of iterations to do embedded link expansions</dd>
	 *   <dd><em>offset</em> and <em>limit</em>: the number of the resource items to be returned for a GET</dd>
	 *   <dd><em>filter</em>: Optional, to filter the data you get. The value is a comma separated properties path, e.g. filter=dID,name</dd> 
	 *   <dt>Response Code:</dt>
	 *   <dd> 200: Success </dd>
	 *   <dd> 202: Accepted</dd>
	 *   <dt>Response Body:</dt>
	 *   <dd>[JSON Object] Collection of Document Info</dd> 
	 *   <dt>Error</dt>
	 *   <dd>500: Internal Server Error</dd> 
	 * </dl>
	 *   
	 * @param uriInfo
	 * @return response
	 */
	@GET
	@Path("/search/items")
	@Produces({MediaType.APPLICATION_JSON})
	public Response searchItems(@Context UriInfo uriInfo){
				
		// This handler reads none of the search criteria described above (q, orderBy, offset and
		// the rest), and it adds no key to params before dispatch.
		init(F_IMPLEMENTATION_CLASS);
		Map<String, String> params = prepareRequestParams(uriInfo);
		
		Object args[] = {params};
		Class<?> classes[] = {params.getClass()};
		// Dispatches to getSearchItems, whose name differs from this method's.
		Object ret = executeRESTImplementation("getSearchItems", args, classes);
					
		return (Response)ret;
	}    	
	
	@OPTIONS
	@Path("/search/items")	
	public Response searchItems(){
		// Shares the name searchItems with the GET handler above; Java tells the two apart by
		// parameter list, and this one takes none.
		return processRESTOptions("GET", "OPTIONS" );			
	}		
	
	/**
	 * This API is for resubmit an entity for conversion and workflow purposes.
	 * The following is the summary of this API:
	 * 
	 * <dl>
	 *   <dt>URL:</dt>
	 *   <dd>HTTP POST {server-name}/wcc/api/v1.1/files/{dDocName}/resubmitConversion</dd>
	 *   <dt>Parameter:</dt>
	 *   <dd> <em>dDocName</em>: document name of the checked-in document revision</dd>
	 *   <dd> <em>version</em>: optional; the revision label of the document (dRevLabel)</dd>
	 *   <dd> <em>alwaysResubmit</em>: optional; force resubmit the work flow, even if there are options which do no need conversion</dd>   
	 *   <dt>Response Code:</dt>
	 *   <dd> 200: Success </dd>
	 *   <dd> 202: Accepted</dd>
	 *   <dt>Response Body:</dt>
	 *   <dd> [JSON Object] Resubmit Conversion Results</dd>
	 *   <dt>Error:</dt>
	 *   <dd> 500: Internal Server Error</dd> 
	 * </dl>
	 * @param uriInfo
	 * @param dDocName
	 * @param alwaysResubmit
	 * @param version
	 * @return response
	 */	
	@POST
	@Path("/{dDocName}/resubmitConversion")
	@Produces({MediaType.APPLICATION_JSON})		
	public Response resubmitConversionBydDocName(@Context UriInfo uriInfo,
			@PathParam("dDocName") String dDocName,			
			@QueryParam("version") String version,
			@QueryParam("alwaysResubmit") Boolean alwaysResubmit){
		Map<String, String> params = init(F_IMPLEMENTATION_CLASS, uriInfo);
		// version and alwaysResubmit are removed so they reach the implementation only as the
		// typed arguments below. Each remove is a no-op when the key is absent.
		params.remove("version");
		params.remove("alwaysResubmit");

		// alwaysResubmit is null when the query parameter is absent. A present value is converted
		// through Boolean.valueOf, so alwaysResubmit=true gives TRUE, while alwaysResubmit=yes
		// gives FALSE rather than an error.
		Object args[] = { dDocName, version, alwaysResubmit, params};
		// Boolean.class, not boolean.class, is declared for the third argument, matching the
		// wrapper type that can hold null.
		Class<?> classes[] = { String.class, String.class, Boolean.class, params.getClass()};
		return executeRESTImplementation("resubmitConversionBydDocName", args, classes);
	}
		
	@OPTIONS
	@Path("/{dDocName}/resubmitConversion")	
	public Response resubmitConversionBydDocNameOptions(){
		return processRESTOptions("POST", "OPTIONS" );			
	}
	
	/**
	 * This API is for resubmit an entity for conversion and workflow purposes.
	 * The following is the summary of this API:
	 * 
	 * <dl>
	 *   <dt>URL:</dt>
	 *   <dd>HTTP POST {server-name}/wcc/api/v1.1/files/.by.did/{dID}/resubmitConversion</dd>
	 *   <dt>Parameter:</dt>
	 *   <dd> <em>dID</em>: document ID of the document</dd>
	 *   <dd> <em>alwaysResubmit</em>: optional; force resubmit the work flow, even if there are options which do no need conversion</dd>   
	 *   <dt>Response Code:</dt>
	 *   <dd> 200: Success </dd>
	 *   <dd> 202: Accepted</dd>
	 *   <dt>Response Body:</dt>
	 *   <dd> [JSON Object] Resubmit Conversion Results</dd>
	 *   <dt>Error:</dt>
	 *   <dd> 500: Internal Server Error</dd> 
	 * </dl>
	 * @param uriInfo
	 * @param dID
	 * @param alwaysResubmit
	 * @return response
	 */	
	@POST
	@Path("/.by.did/{dID}/resubmitConversion")
	@Produces({MediaType.APPLICATION_JSON})		
	public Response resubmitConversionBydID(@Context UriInfo uriInfo, @PathParam("dID") String dID, @QueryParam("alwaysResubmit") Boolean alwaysResubmit){		
		Map<String, String> params = init(F_IMPLEMENTATION_CLASS, uriInfo);
		// Only alwaysResubmit is stripped here, since the by-ID form has no version parameter.
		params.remove("alwaysResubmit");
				
		// dID leads, then the Boolean flag, possibly null, then params.
		Object args[] = {dID, alwaysResubmit, params};
		Class<?> classes[] = { String.class, Boolean.class, params.getClass()};
		return executeRESTImplementation("resubmitConversionBydID", args, classes);
	}
	
	@OPTIONS
	@Path("/.by.did/{dID}/resubmitConversion")	
	public Response resubmitConversionBydIDOptions(){
		return processRESTOptions("POST", "OPTIONS" );			
	}
	
	/**
	 * This API is for update the storage tier for an entity.
	 * The following is the summary of this API:
	 * 
	 * <dl>
	 *   <dt>URL:</dt>
	 *   <dd>HTTP POST {server-name}/wcc/api/v1.1/files/{dDocName}/storage/.updateStorageTier</dd>
	 *   <dt>Parameter:</dt>
	 *   <dd> <em>dDocName</em>: document name of the checked-in document revision</dd>
	 *   <dd> <em>version</em>: optional; the revision label of the document (dRevLabel)</dd>
	 *   <dd> <em>storageTier</em>: optional; storageTier id for the storageTier to update for the entity</dd> 
	 *   <dt>Response Code:</dt>
	 *   <dd> 200: Success </dd>
	 *   <dd> 202: Accepted</dd>
	 *   <dt>Response Body:</dt>
	 *   <dd> [JSON Object] Update StorageTier Results</dd>
	 *   <dt>Error:</dt>
	 *   <dd> 500: Internal Server Error</dd> 
	 * </dl>
	 * @param uriInfo
	 * @param dDocName
	 * @param version
	 * @param storageTier
	 * @return response
	 */	
	@POST
	@Path("/{dDocName}/storage/.updateStorageTier")
	@Produces({MediaType.APPLICATION_JSON})		
	public Response updateStorageTierBydDocName(@Context UriInfo uriInfo,
			@PathParam("dDocName") String dDocName,			
			@QueryParam("version") String version,
			@QueryParam("storageTier") String storageTier){
		// This handler, unlike the resubmit ones, stores the absolute request path in
		// m_incomingURL before init.
		m_incomingURL = uriInfo.getAbsolutePath().toString();
		Map<String, String> params = init(F_IMPLEMENTATION_CLASS, uriInfo);
		// version and storageTier are taken out of params so they travel only as separate String
		// arguments.
		params.remove("version");
		params.remove("storageTier");

		// storageTier is passed as a raw String, and null when absent. No check on its value
		// happens in this method.
		Object args[] = { dDocName, version, storageTier, params};
		Class<?> classes[] = { String.class, String.class, String.class, params.getClass()};
		return executeRESTImplementation("updateStorageTierBydDocName", args, classes);
	}
		
	@OPTIONS
	@Path("/{dDocName}/storage/.updateStorageTier")	
	public Response updateStorageTierBydDocNameOptions(){
		return processRESTOptions("POST", "OPTIONS" );			
	}
	
	/**
	 * This API is for updating the storage tier for an entity. 
	 * The following is the summary of this API:  
	 * <dl>
	 *   <dt>URL</dt>
	 *   <dd>HTTP POST {server-name}/wcc/api/v1.1/files/.by.did/{dID}/storage/.updateStorageTier</dd>
	 *   <dt>Parameter</dt>
	 *   <dd> <em>{dID}</em>: doc ID of the document </dd>
	 *   <dd> <em>storageTier</em>: optional; storageTier id for the storageTier to update for the entity</dd> 
	 *   <dt>Response:</dt>
	 *   <dd> Response <em>Code:</em> 200: Success </dd>
	 *   <dd> Response <em>Body:</em>[JSON Object] Document Info </dd>
	 *   <dt>Error:</dt>
	 *   <dd>500: Internal Server Error</dd> 
	 * </dl>
	 * @param uriInfo
	 * @param dID
	 * @param storageTier
	 * @return response
	 */
	@POST
	@Path("/.by.did/{dID}/storage/.updateStorageTier")
	@Produces({MediaType.APPLICATION_JSON})
	public Response updateStorageTierBydID(@Context UriInfo uriInfo,
		@PathParam("dID") String dID,
		@QueryParam("storageTier") String storageTier){
		
		m_incomingURL = uriInfo.getAbsolutePath().toString();
		Map<String, String> params = init(F_IMPLEMENTATION_CLASS, uriInfo);
		// Only storageTier is stripped, since the by-ID form has no version parameter.
		params.remove("storageTier");
		
		// dID, the raw storageTier text and params, in that order.
		Object args[] = { dID, storageTier, params};
		Class<?> classes[] = {String.class, String.class, params.getClass()};
		return executeRESTImplementation("updateStorageTierBydID", args, classes);
	}
				
	@OPTIONS
	@Path("/.by.did/{dID}/storage/.updateStorageTier")	
	public Response updateStorageTierBydIDOptions(){
		return processRESTOptions("POST", "OPTIONS" );			
	}
	
	/**
	 * This API is for restore entities from archive using the dDocName.
	 * The following is the summary of this API:
	 * 
	 * <dl>
	 *   <dt>URL:</dt>
	 *   <dd>HTTP POST {server-name}/wcc/api/v1.1/files/{dDocName}/storage/.restoreFromArchive</dd>
	 *   <dt>Parameter:</dt>
	 *   <dd> <em>dDocName</em>: document name of the checked-in document revision</dd>
	 *   <dd> <em>version</em>: optional; the revision label of the document (dRevLabel)</dd>
	 *   <dd> <em>hours</em>: number of hours for which to have entities restored from archive</dd> 
	 *   <dt>Response Code:</dt>
	 *   <dd> 200: Success </dd>
	 *   <dd> 202: Accepted</dd>
	 *   <dt>Response Body:</dt>
	 *   <dd> [JSON Object] Restore Archive Results</dd>
	 *   <dt>Error:</dt>
	 *   <dd> 500: Internal Server Error</dd> 
	 * </dl>
	 * @param uriInfo
	 * @param dDocName
	 * @param version
	 * @param hours
	 * @return response
	 */	
	@POST 
	@Path("/{dDocName}/storage/.restoreFromArchive")
	@Produces({MediaType.APPLICATION_JSON})		
	public Response restoreFromArchiveBydDocName(@Context UriInfo uriInfo,
			@PathParam("dDocName") String dDocName,			
			@QueryParam("version") String version,
			@QueryParam("hours") String hours){
		m_incomingURL = uriInfo.getAbsolutePath().toString();
		Map<String, String> params = init(F_IMPLEMENTATION_CLASS, uriInfo);
		// version and hours are removed from params because both travel as separate arguments
		// below.
		params.remove("version");
		params.remove("hours");

		// hours stays a String: hours=abc reaches the implementation unchanged, and an absent
		// parameter arrives as null, because nothing here parses or checks it.
		Object args[] = { dDocName, version, hours, params};
		Class<?> classes[] = { String.class, String.class, String.class, params.getClass()};
		return executeRESTImplementation("restoreFromArchiveBydDocName", args, classes);
	}
		
	@OPTIONS
	@Path("/{dDocName}/storage/.restoreFromArchive")	
	public Response restoreFromArchiveBydDocNameOptions(){
		return processRESTOptions("POST", "OPTIONS" );			
	}
	
	/**
	 * This API is for restore entities from archive using the dID.
	 * The following is the summary of this API:
	 * 
	 * <dl>
	 *   <dt>URL:</dt>
	 *   <dd>HTTP POST {server-name}/wcc/api/v1.1/files/.by.did/{dID}/storage/.restoreFromArchive</dd>
	 *   <dt>Parameter:</dt>
	 *   <dd> <em>dID</em>: document id of the checked-in document</dd>
	 *   <dd> <em>hours</em>: number of hours for which to have entities restored from archive</dd> 
	 *   <dt>Response Code:</dt>
	 *   <dd> 200: Success </dd>
	 *   <dd> 202: Accepted</dd>
	 *   <dt>Response Body:</dt>
	 *   <dd> [JSON Object] Restore Archive Results</dd>
	 *   <dt>Error:</dt>
	 *   <dd> 500: Internal Server Error</dd> 
	 * </dl>
	 * @param uriInfo
	 * @param dID
	 * @param hours
	 * @return response
	 */	
	@POST 
	@Path("/.by.did/{dID}/storage/.restoreFromArchive")
	@Produces({MediaType.APPLICATION_JSON})		
	public Response restoreFromArchiveBydID(@Context UriInfo uriInfo,
			@PathParam("dID") String dID,			
			@QueryParam("hours") String hours){
			m_incomingURL = uriInfo.getAbsolutePath().toString();
			Map<String, String> params = init(F_IMPLEMENTATION_CLASS, uriInfo);
			// Only hours is stripped, matching the two-argument by-ID signature.
			params.remove("hours");
	
			// dID, the raw hours text and params, in that order.
			Object args[] = { dID, hours, params};
			Class<?> classes[] = { String.class, String.class, params.getClass()};
			return executeRESTImplementation("restoreFromArchiveBydID", args, classes);
		}
			
	@OPTIONS
	@Path("/.by.did/{dID}/storage/.restoreFromArchive")	
	public Response restoreFromArchiveBydIDOptions(){
		return processRESTOptions("POST", "OPTIONS" );			
	}
	
	/**
	 * This API is to get work in progress items.
	 * 
	 * <dl>
	 *   <dt>URL:</dt>
	 *   <dd>HTTP GET {server-name}/wcc/api/v1.1/files/workInProgress/items</dd>
	 *   <dt>Parameter:</dt>
	 *   <dd> View Options, --- Working, ApprovedItem, SubmittedItem, BrowseApproved, Top, Folders, Workflow, ItemReview, PreviewOnlyItem)</dd>
	 *   <dd> Pagination: offset and limit</dd>
	 *   <dt>Response Code:</dt>
	 *   <dd> 200: Success </dd>
	 *   <dd> 202: Accepted</dd>
	 *   <dt>Response Body:</dt>
	 *   <dd> [JSON Object Array] Folders and Files under Folder</dd>
	 *   <dt>Error:</dt>
	 *   <dd> 500: Internal Server Error</dd> 
	 * </dl>
	 * @param uriInfo
	 * @return response
	 */	
	@GET
	@Path("/workInProgress/items")
	@Produces({MediaType.APPLICATION_JSON})		
	public Response getWorkInProgress(@Context UriInfo uriInfo){
		// This method reads neither the view option nor the offset and limit parameters named
		// above, and it adds no path value; params is the only argument it passes.
		Map<String, String> params = init(F_IMPLEMENTATION_CLASS, uriInfo);
		
		Object args[] = {params};
		Class<?> classes[] = { params.getClass()};
		// Dispatches to getWorkInProgress and casts the Object result when returning.
		Object ret = executeRESTImplementation("getWorkInProgress", args, classes);
		return (Response)ret;
	}
		
	@OPTIONS
	@Path("/workInProgress/items")	
	public Response getWorkInProgressOptions(){
		// Only GET is declared on /workInProgress/items.
		return processRESTOptions("GET", "OPTIONS" );			
	}
	
	/**
	 * This API is for a user to check out a checked-in document for editing only.
	 * The following is the summary of this API:
	 * 
	 * <dl>
	 *   <dt>URL:</dt>
	 *   <dd>HTTP POST {server-name}/wcc/api/v1.1/files/{dDocName}/.checkout</dd>
	 *   <dt>Parameter:</dt>
	 *   <dd> <em>dDocName</em>: document name of the checked-in document revision</dd>
	 *   <dt>Response Code:</dt>
	 *   <dd> 200: Success </dd>
	 *   <dd> 202: Accepted</dd>
	 *   <dt>Response Body:</dt>
	 *   <dd> [JSON Object] Checkout Results</dd>
	 *   <dt>Error:</dt>
	 *   <dd> 500: Internal Server Error</dd> 
	 * </dl>
	 * @param uriInfo
	 * @param dDocName
	 * @return response
	 */	
	@POST
	@Path("/{dDocName}/.checkout")
	@Produces({MediaType.APPLICATION_JSON})		
	public Response checkoutDocument(@Context UriInfo uriInfo,
			@PathParam("dDocName") String dDocName){
		m_incomingURL = uriInfo.getAbsolutePath().toString();
		Map<String, String> params = init(F_IMPLEMENTATION_CLASS, uriInfo);
		// Checkout is keyed only by dDocName in params; no revision label or dID is added by this
		// method.
		params.put("dDocName", dDocName);

		Object args[] = { params};
		Class<?> classes[] = { params.getClass()};
		// checkoutDocument receives the single params map.
		return executeRESTImplementation("checkoutDocument", args, classes);
	}
		
	@OPTIONS
	@Path("/{dDocName}/.checkout")	
	public Response checkoutDocumentOptions(){
		return processRESTOptions("POST", "OPTIONS" );			
	}
	
	/**
	 * This API is for a user to undo check out a "Checked Out" document with changes
	 * The following is the summary of this API:
	 * 
	 * <dl>
	 *   <dt>URL:</dt>
	 *   <dd>HTTP POST {server-name}/wcc/api/v1.1/files/{dDocName}/.undocheckout</dd>
	 *   <dt>Parameter:</dt>
	 *   <dd> <em>dDocName</em>: document name of the checked-in document revision</dd>
	 *   <dt>Response Code:</dt>
	 *   <dd> 200: Success </dd>
	 *   <dd> 202: Accepted</dd>
	 *   <dt>Response Body:</dt>
	 *   <dd> [JSON Object] undo Checkout Results</dd>
	 *   <dt>Error:</dt>
	 *   <dd> 500: Internal Server Error</dd> 
	 * </dl>
	 * @param uriInfo
	 * @param dDocName
	 * @return response
	 */	
	@POST
	@Path("/{dDocName}/.undocheckout")
	@Produces({MediaType.APPLICATION_JSON})		
	public Response undoCheckoutDocument(@Context UriInfo uriInfo,
			@PathParam("dDocName") String dDocName){
		m_incomingURL = uriInfo.getAbsolutePath().toString();
		Map<String, String> params = init(F_IMPLEMENTATION_CLASS, uriInfo);
		// Same shape as checkoutDocument: the path value replaces any dDocName entry, and params
		// is the only argument.
		params.put("dDocName", dDocName);

		Object args[] = { params};
		Class<?> classes[] = { params.getClass()};
		// The operation string matches the Java method name undoCheckoutDocument.
		return executeRESTImplementation("undoCheckoutDocument", args, classes);
	}
		
	@OPTIONS
	@Path("/{dDocName}/.undocheckout")	
	public Response undoCheckoutDocumentOptions(){
		return processRESTOptions("POST", "OPTIONS" );			
	}
	/**
	 * This API is to get the workflow information of a document (dDocName) <strong>during a workflow</strong>.
	 * The following is the summary of this API:
	 * <dl>
	 *   <dt>URL</dt>
	 *   <dd>HTTP GET {server-name}/wcc/api/v1.1/files/{dDocName}/workflow </dd>
	 *   <dt>Parameter:</dt>
	 *   <dd> <em>dDocName</em>: document name of the checked-in document (requested for information)</dd>
	 *   <dt>Response Code:</dt>
	 *   <dd> 200: Success </dd>
	 *   <dd> 202: Accepted</dd>
	 *   <dt>Response Body:</dt>
	 *   <dd> [JSON Object] Content Item of the workflow</dd>
	 *   <dt>Error:</dt>
	 *   <dd> 500: Internal Server Error</dd> 
	 * </dl>
	 *   
	 * @param uriInfo
	 * @param dDocName 
	 * @return response
	 */
	@GET
	@Path("/{dDocName}/workflow")
	@Produces({MediaType.APPLICATION_JSON})
	public Response getDocumentWorkflowInfo(@Context UriInfo uriInfo,
											@PathParam("dDocName") String dDocName){
		Map<String, String> params = init(F_IMPLEMENTATION_CLASS, uriInfo);
		// The workflow lookup identifies the document only by the dDocName entry placed in params;
		// no m_incomingURL is set here.
		params.put("dDocName", dDocName);

		Object args[] = {params};
		Class<?> classes[] = {params.getClass()};
		// getDocumentWorkflowInfo receives the single params map.
		Response ret = executeRESTImplementation("getDocumentWorkflowInfo", args, classes);
		
		return ret;
	}
	
	@OPTIONS
	@Path("/{dDocName}/workflow")	
	public Response getDocumentWorkflowInfoOptions(){
		return processRESTOptions("GET", "OPTIONS" );			
	}
	
	/**
	 * This API is to approve the workflow of a document (dDocName).
	 * The following is the summary of this API:
	 * <dl>
	 *   <dt>URL</dt>
	 *   <dd>HTTP POST {server-name}/wcc/api/v1.1/files/{dDocName}/workflow/.approve </dd>
	 *   <dt>Parameter:</dt>
	 *   <dd> <em>dDocName</em>: document name of the checked-in document</dd>
	 *   <dt>Response Code:</dt>
	 *   <dd> 200: Success </dd>
	 *   <dd> 202: Accepted</dd>
	 *   <dt>Response Body:</dt>
	 *   <dd> [JSON Object] Approve workflow result</dd>
	 *   <dt>Error:</dt>
	 *   <dd> 500: Internal Server Error</dd> 
	 * </dl>
	 *   
	 * @param uriInfo
	 * @param dDocName 
	 * @return response
	 */
	@POST
	@Path("/{dDocName}/workflow/.approve")
	@Produces({MediaType.APPLICATION_JSON})
	public Response approveWorkflow(@Context UriInfo uriInfo, @PathParam("dDocName") String dDocName){
		Map<String, String> params = init(F_IMPLEMENTATION_CLASS, uriInfo);
		// The path value replaces any dDocName entry already in params.
		params.put("dDocName", dDocName);

		Object[] args = {params};
		// The raw Class[] here holds the same content as the Class<?>[] used elsewhere; only the
		// compile-time type differs.
		Class[] classes = {params.getClass()};
		return executeRESTImplementation("approveWorkflow", args, classes);
	}
		
	@OPTIONS
	@Path("/{dDocName}/workflow/.approve")	
	public Response approveWorkflowOptions(){
		return processRESTOptions("POST", "OPTIONS" );			
	}
	
	/**
	 * This API is to approve the workflow of a document (dID).
	 * The following is the summary of this API:
	 * <dl>
	 *   <dt>URL</dt>
	 *   <dd>HTTP POST {server-name}/wcc/api/v1.1/files/.by.did/{dID}/workflow/.approve </dd>
	 *   <dt>Parameter:</dt>
	 *   <dd> <em>dID</em>: document ID of the checked-in document</dd>
	 *   <dt>Response Code:</dt>
	 *   <dd> 200: Success </dd>
	 *   <dd> 202: Accepted</dd>
	 *   <dt>Response Body:</dt>
	 *   <dd> [JSON Object] Approve workflow result</dd>
	 *   <dt>Error:</dt>
	 *   <dd> 500: Internal Server Error</dd> 
	 * </dl>
	 *   
	 * @param uriInfo
	 * @param dID
	 * @return response
	 */
	@POST
	@Path("/.by.did/{dID}/workflow/.approve")
	@Produces({MediaType.APPLICATION_JSON})
	public Response approveWorkflowBydID(@Context UriInfo uriInfo, @PathParam("dID") String dID){
		Map<String, String> params = init(F_IMPLEMENTATION_CLASS, uriInfo);
		// The by-ID approve form carries its identifier under dID instead of dDocName.
		params.put("dID", dID);

		Object[] args = {params};
		Class[] classes = {params.getClass()};
		// A separate operation, approveWorkflowBydID, handles the dID form rather than
		// approveWorkflow with a different key.
		return executeRESTImplementation("approveWorkflowBydID", args, classes);
	}
		
	@OPTIONS
	@Path("/.by.did/{dID}/workflow/.approve")	
	public Response approveWorkflowBydIDOptions(){
		return processRESTOptions("POST", "OPTIONS" );			
	}
	
	/**
	 * This API is to reject the workflow of a document (dDocName).
	 * The following is the summary of this API:
	 * <dl>
	 *   <dt>URL</dt>
	 *   <dd>HTTP POST {server-name}/wcc/api/v1.1/files/{dDocName}/workflow/.reject </dd>
	 *   <dt>Parameter:</dt>
	 *   <dd> <em>dDocName</em>: document name of the checked-in document</dd>
	 *   <dt>Response Code:</dt>
	 *   <dd> 200: Success </dd>
	 *   <dd> 202: Accepted</dd>
	 *   <dt>Response Body:</dt>
	 *   <dd> [JSON Object] Reject workflow result</dd>
	 *   <dt>Error:</dt>
	 *   <dd> 500: Internal Server Error</dd> 
	 * </dl>
	 *   
	 * @param uriInfo
	 * @param dDocName 
	 * @return response
	 */
	@POST
	@Path("/{dDocName}/workflow/.reject")
	@Produces({MediaType.APPLICATION_JSON})
	public Response rejectWorkflow(@Context UriInfo uriInfo, @PathParam("dDocName") String dDocName){
		Map<String, String> params = init(F_IMPLEMENTATION_CLASS, uriInfo);
		// Reject mirrors approve: one map argument carrying dDocName.
		params.put("dDocName", dDocName);

		Object[] args = {params};
		Class[] classes = {params.getClass()};
		return executeRESTImplementation("rejectWorkflow", args, classes);
	}
		
	@OPTIONS
	@Path("/{dDocName}/workflow/.reject")	
	public Response rejectWorkflowOptions(){
		return processRESTOptions("POST", "OPTIONS" );			
	}
	
	/**
	 * This API is to reject the workflow of a document (dID).
	 * The following is the summary of this API:
	 * <dl>
	 *   <dt>URL</dt>
	 *   <dd>HTTP POST {server-name}/wcc/api/v1.1/files/.by.did/{dID}/workflow/.reject </dd>
	 *   <dt>Parameter:</dt>
	 *   <dd> <em>dID</em>: document ID of the checked-in document</dd>
	 *   <dt>Response Code:</dt>
	 *   <dd> 200: Success </dd>
	 *   <dd> 202: Accepted</dd>
	 *   <dt>Response Body:</dt>
	 *   <dd> [JSON Object] Document Info</dd>
	 *   <dt>Error:</dt>
	 *   <dd> 500: Internal Server Error</dd> 
	 * </dl>
	 *   
	 * @param uriInfo
	 * @param dID
	 * @return response
	 */
	@POST
	@Path("/.by.did/{dID}/workflow/.reject")
	@Produces({MediaType.APPLICATION_JSON})
	public Response rejectWorkflowBydID(@Context UriInfo uriInfo, @PathParam("dID") String dID){
		Map<String, String> params = init(F_IMPLEMENTATION_CLASS, uriInfo);
		// Carries dID in params, as approveWorkflowBydID does.
		params.put("dID", dID);

		Object[] args = {params};
		Class[] classes = {params.getClass()};
		// Dispatches to rejectWorkflowBydID, paired with rejectWorkflow for the name-keyed path.
		return executeRESTImplementation("rejectWorkflowBydID", args, classes);
	}
		
	@OPTIONS
	@Path("/.by.did/{dID}/workflow/.reject")	
	public Response rejectWorkflowBydIDOptions(){
		return processRESTOptions("POST", "OPTIONS" );			
	}
	
	/**
	 * Get capabilities of a document. 
	 * <dl>
	 *   <dt>URL:</dt>
	 *   <dd>HTTP GET {server-name}/wcc/api/v1.1/files/{dDocName}/capabilities</dd>
	 *   <dt>Parameter:</dt>
	 *   <dd><em>dDocName</em>: docName of the document</dd>
	 *   <dt>Response Code:<dt>
	 *   <dd> 200: Success </dd>
	 *   <dd> 202: Accepted</dd>
	 *   <dt>Response Body:</dt>
	 *   <dd> [JSON Object] Result </dd>
	 *   <dt>Error:</dt>
	 *   <dd>500: Internal Server Error</dd> 
	 * </dl>
	 *   
	 * @param uriInfo
	 * @param dDocName 
	 * @return response
	 */
	@GET
	@Path("/{dDocName}/capabilities")		
	@Produces({MediaType.APPLICATION_JSON})
	public Response dDocNameCapabilities(@Context UriInfo uriInfo,
			@PathParam("dDocName") String dDocName){
		// Capability checks go to the folder implementation class, not F_IMPLEMENTATION_CLASS. The
		// item is encoded as one string in testedItems: dDocName DOC_001 becomes dDocName:DOC_001.
		Map<String, String> params = init("zendatra.rest.v1_1.WCCFoldersRestImplementation", uriInfo);
		params.put("testedItems", "dDocName:" + dDocName);

		Object args[] = {params};
		Class<?> classes[] = {params.getClass()};
		// Both capability handlers dispatch to the same capabilities operation; they differ only
		// in the prefix written into testedItems.
		Response ret = executeRESTImplementation("capabilities", args, classes);
	    
		return ret;
	}
	
	@OPTIONS
	@Path("/{dDocName}/capabilities")	
	public Response dDocNameCapabilitiesOptions(){
		return processRESTOptions("GET", "OPTIONS" );			
	}
	
	/**
	 * Get capabilities of a document. 
	 * <dl>
	 *   <dt>URL:</dt>
	 *   <dd>HTTP GET {server-name}/wcc/api/v1.1/files/.by.did/{dID}/capabilities</dd>
	 *   <dt>Parameter:</dt>
	 *   <dd><em>dID</em>: dID of the document</dd>
	 *   <dt>Response Code:<dt>
	 *   <dd> 200: Success </dd>
	 *   <dd> 202: Accepted</dd>
	 *   <dt>Response Body:</dt>
	 *   <dd> [JSON Object] Result </dd>
	 *   <dt>Error:</dt>
	 *   <dd>500: Internal Server Error</dd> 
	 * </dl>
	 *   
	 * @param uriInfo
	 * @param dID 
	 * @return response
	 */
	@GET
	@Path("/.by.did/{dID}/capabilities")		
	@Produces({MediaType.APPLICATION_JSON})
	public Response dIDCapabilities(@Context UriInfo uriInfo,
			@PathParam("dID") String dID){
		Map<String, String> params = init("zendatra.rest.v1_1.WCCFoldersRestImplementation", uriInfo);
		// Builds testedItems with a dID prefix, so dID 42 becomes dID:42, using the same folder
		// implementation class as dDocNameCapabilities.
		params.put("testedItems", "dID:" + dID);

		Object args[] = {params};
		Class<?> classes[] = {params.getClass()};
		Object ret = executeRESTImplementation("capabilities", args, classes);
	    
		return (Response)ret;
	}
	
	@OPTIONS
	@Path("/.by.did/{dID}/capabilities")	
	public Response dIDCapabilitiesOptions(){
		return processRESTOptions("GET", "OPTIONS" );			
	}
	
	
	
	/**
	 * This API is for attaching dynamic rendition to a document 
	 * <dl>
	 *   <dt>URL:</dt>
	 *   <dd>HTTP POST {server-name}/wcc/api/v1.1/files/{dDocName}/attachments/data</dd>
	 *   <dt>Parameters:</dt>
	 *   <dd>dDocName</dd>
	 *   <dt>Request Body:</dt>
	 *   <dd>attachment file stream</dd>
	 *   <dt>Response Code:</dt>
	 *   <dd>200: Success</dd> 
	 *   <dd>202: Accepted</dd>
	 *   <dt>Response Body:</dt>
	 *   <dd>[JSON Object] Upload Result</dd>
	 *   <dt>Error:</dt>
	 *   <dd>500: Internal Server Error</dd> 
	 * </dl>
	 * @param uriInfo
	 * @param dDocName
	 * @param fdmp
	 * @return response
	 */
	@POST
	@Path("{dDocName}/attachments/data")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces({MediaType.APPLICATION_JSON})
	public Response uploadAttachmentBydDocName(@Context UriInfo uriInfo, @PathParam("dDocName") String dDocName, FormDataMultiPart fdmp){
		m_incomingURL = uriInfo.getAbsolutePath().toString();
		// Attachment handlers use their own implementation class.
		Map<String, String> params = init("zendatra.rest.v1_1.WCCAttachmentsRestImplementation", uriInfo);
		// dDocName is put into params before updateRequestParams runs, so the map already holds it
		// while the body parts are processed.
		params.put("dDocName", dDocName);
		// Unlike uploadDocument, no metadataValues string is read back out; only the file map and
		// params are passed on.
		Map<String, Object> fileStreamData = updateRequestParams(params, fdmp);
		
		Object args[] = { fileStreamData, params};
		Class<?> classes[] = {Map.class, params.getClass()};
		// Both attachment upload handlers dispatch to uploadAttachment. Which one was called shows
		// only in whether params holds dDocName or dID.
		Response ret = executeRESTImplementation("uploadAttachment", args, classes);
		
		return ret;
	}
	
	@OPTIONS
	@Path("{dDocName}/attachments/data")
	public Response uploadAttachmentbydDocNameOptions(){
		return processRESTOptions("POST", "OPTIONS" );			
	}
	
	/**
	 * This API is for attaching dynamic rendition to a document 
	 * <dl>
	 *   <dt>URL:</dt>
	 *   <dd>HTTP POST {server-name}/wcc/api/v1.1/files/.by.did/{dID}/attachments/data</dd>
	 *   <dt>Parameters:</dt>
	 *   <dd>dID</dd>
	 *   <dt>Request Body:</dt>
	 *   <dd>attachment file stream</dd>
	 *   <dt>Response Code:</dt>
	 *   <dd>200: Success</dd> 
	 *   <dd>202: Accepted</dd>
	 *   <dt>Response Body:</dt>
	 *   <dd>[JSON Object] Upload Result</dd>
	 *   <dt>Error:</dt>
	 *   <dd>500: Internal Server Error</dd> 
	 * </dl>
	 * @param uriInfo
	 * @param dID
	 * @param fdmp
	 * @return response
	 */
	@POST
	@Path(".by.did/{dID}/attachments/data")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces({MediaType.APPLICATION_JSON})
	public Response uploadAttachmentBydID(@Context UriInfo uriInfo, @PathParam("dID") String dID, FormDataMultiPart fdmp){
		m_incomingURL = uriInfo.getAbsolutePath().toString();
		Map<String, String> params = init("zendatra.rest.v1_1.WCCAttachmentsRestImplementation", uriInfo);
		// As in the name-keyed upload, the identifier goes into params before updateRequestParams
		// processes the body.
		params.put("dID", dID);
		Map<String, Object> fileStreamData = updateRequestParams(params, fdmp);
		
		Object args[] = { fileStreamData, params};
		Class<?> classes[] = {Map.class, params.getClass()};
		// Same operation and argument layout as uploadAttachmentBydDocName.
		Response ret = executeRESTImplementation("uploadAttachment", args, classes);		
		return ret;
	}
	
	@OPTIONS
	@Path(".by.did/{dID}/attachments/data")
	public Response uploadAttachmentbydIDOptions(){
		return processRESTOptions("POST", "OPTIONS" );			
	}
	
	/**
	 * This API is for deleting an attachment by docName. 
	 * <dl>
	 *   <dt>URL:</dt>
	 *   <dd>HTTP DELETE {server-name}/wcc/api/v1.1/files/{dDocName}/attachments/{extRenditionName}</dd>
	 *   <dt>Parameters:</dt>
	 *   <dd>dDocName</dd>
	 *   <dd>extRenditionName</dd>
	 *   <dt>Response Code:</dt>
	 *   <dd>200: Success</dd> 
	 *   <dd>404: Not Found
	 *   <dt>Response Body:</dt>
	 *   <dd>[JSON Object] Delete Result</dd>
	 *   <dt>Error:</dt>
	 *   <dd>500: Internal Server Error</dd> 
	 * </dl>
	 * @param uriInfo
	 * @param dDocName
	 * @param extRenditionName
	 * @return response
	 */
	@DELETE
	@Path("{dDocName}/attachments/{extRenditionName}")
	@Produces({MediaType.APPLICATION_JSON})
	public Response deleteAttachmentByDocName(@Context UriInfo uriInfo, @PathParam("dDocName") String dDocName, @PathParam("extRenditionName") String extRenditionName){
		m_incomingURL = uriInfo.getAbsolutePath().toString();	
		Map<String, String> params = init("zendatra.rest.v1_1.WCCAttachmentsRestImplementation", uriInfo);
		params.put("dDocName", dDocName);
		// The rendition name is stored under extRenditionName here, while the download handlers
		// store the same path value under Rendition; the two keys are different map entries.
		params.put("extRenditionName",extRenditionName);
		
		Object args[] = { params };
		Class<?> classes[] = {params.getClass()};
		// Both attachment delete handlers dispatch to deleteAttachment, with the identifier kind
		// shown only by the key present in params.
		Response ret = executeRESTImplementation("deleteAttachment", args, classes);
		return ret;
	}
	
	@OPTIONS
	@Path("{dDocName}/attachments/{extRenditionName}")
	public Response deleteAttachmentByDocNameOptions(){		
		// Only DELETE is declared on this attachment path template.
		return processRESTOptions("DELETE", "OPTIONS" );			
	}
	
	/**
	 * This API is for deleting an attachment by dID. 
	 * <dl>
	 *   <dt>URL:</dt>
	 *   <dd>HTTP DELETE {server-name}/wcc/api/v1.1/files/.by.did/{dID}/attachments/{extRenditionName}</dd>
	 *   <dt>Parameters:</dt>
	 *   <dd>dID</dd>
	 *   <dd>extRenditionName</dd>
	 *   <dt>Response Code:</dt>
	 *   <dd>200: Success</dd> 
	 *   <dd>404: Not Found
	 *   <dt>Response Body:</dt>
	 *   <dd>[JSON Object] Delete Result</dd>
	 *   <dt>Error:</dt>
	 *   <dd>500: Internal Server Error</dd> 
	 * </dl>
	 * @param uriInfo
	 * @param dID
	 * @param extRenditionName
	 * @return response
	 */
	@DELETE
	@Path(".by.did/{dID}/attachments/{extRenditionName}")
	@Produces({MediaType.APPLICATION_JSON})
	public Response deleteAttachmentBydID(@Context UriInfo uriInfo, @PathParam("dID") String dID, @PathParam("extRenditionName") String extRenditionName){
		m_incomingURL = uriInfo.getAbsolutePath().toString();
		Map<String, String> params = init("zendatra.rest.v1_1.WCCAttachmentsRestImplementation", uriInfo);
		params.put("dID", dID);
		// Same two keys as deleteAttachmentByDocName, with dID in place of dDocName.
		params.put("extRenditionName",extRenditionName);
		
		Object args[] = { params };
		Class<?> classes[] = {params.getClass()};
		return executeRESTImplementation("deleteAttachment", args, classes);
	}
	
	@OPTIONS
	@Path(".by.did/{dID}/attachments/{extRenditionName}")
	public Response deleteAttachmentBydIDOptions(){
		return processRESTOptions("DELETE", "OPTIONS" );			
	}
	
	/**
	 * This API is for getting a rendition list of a document by docName. 
	 * <dl>
	 *   <dt>URL:</dt>
	 *   <dd>HTTP GET {server-name}/wcc/api/v1.1/files/{dDocName}/attachments/</dd>
	 *   <dt>Parameters:</dt>
	 *   <dd>dDocName</dd>
	 *   <dt>Response Code:</dt>
	 *   <dd>200: Success</dd> 
	 *   <dt>Response Body:</dt>
	 *   <dd>[Collection of JSON Objects] Rendition List</dd>
	 *   <dt>Error:</dt>
	 *   <dd>500: Internal Server Error</dd> 
	 * </dl>
	 * @param uriInfo
	 * @param dDocName
	 * @return response
	 */
	@GET
	@Path("{dDocName}/attachments/")
	@Produces({MediaType.APPLICATION_JSON})
	public Response listAttachmentsByDocName(@Context UriInfo uriInfo, @PathParam("dDocName") String dDocName){
		m_incomingURL = uriInfo.getAbsolutePath().toString();
		Map<String, String> params = init("zendatra.rest.v1_1.WCCAttachmentsRestImplementation", uriInfo);
		// Listing needs only the identifier; no rendition key is added.
		params.put("dDocName", dDocName);
		
		Object args[] = { params};
		Class<?> classes[] = {params.getClass()};
		// listAttachments serves both the dDocName and the dID list handlers.
		Response ret = executeRESTImplementation("listAttachments", args, classes);
		return ret;
	}
	
	@OPTIONS
	@Path("{dDocName}/attachments/")
	public Response listAttachmentsByDocNameOptions(){
		return processRESTOptions("GET", "OPTIONS" );			
	}
	
	/**
	 * This API is for getting a rendition list of a document by dID. 
	 * <dl>
	 *   <dt>URL:</dt>
	 *   <dd>HTTP GET {server-name}/wcc/api/v1.1/files/.by.did/{dID}/attachments/</dd>
	 *   <dt>Parameters:</dt>
	 *   <dd>dID</dd>
	 *   <dt>Response Code:</dt>
	 *   <dd>200: Success</dd> 
	 *   <dt>Response Body:</dt>
	 *   <dd>[Collection of JSON Objects] Rendition List</dd>
	 *   <dt>Error:</dt>
	 *   <dd>500: Internal Server Error</dd> 
	 * </dl>
	 * @param uriInfo
	 * @param dID
	 * @return response
	 */
	@GET
	@Path("/.by.did/{dID}/attachments/")
	@Produces({MediaType.APPLICATION_JSON})
	public Response listAttachmentsBydIDocName(@Context UriInfo uriInfo, @PathParam("dID") String dID){
		m_incomingURL = uriInfo.getAbsolutePath().toString();
		Map<String, String> params = init("zendatra.rest.v1_1.WCCAttachmentsRestImplementation", uriInfo);
		// The dID form of the listing differs from the name form only in the key placed in params.
		params.put("dID", dID);
		
		Object args[] = { params};
		Class<?> classes[] = {params.getClass()};
		return executeRESTImplementation("listAttachments", args, classes);
	}
	
	@OPTIONS
	@Path("/.by.did/{dID}/attachments/")
	public Response listAttachmentsBydIDOptions(){
		return processRESTOptions("GET", "OPTIONS" );			
	}
	
	/**
	 * This API is for downloading an attachment. 
	 * <dl>
	 *   <dt>URL:</dt>
	 *   <dd>HTTP GET {server-name}/wcc/api/v1.1/files/{dDocName}/attachments/{extRenditionName}/data/</dd>
	 *   <dt>Parameters:</dt>
	 *   <dd>dDocName</dd>
	 *   <dd>extRenditionName</dd>
	 *   <dt>Response Code:</dt>
	 *   <dd>200: Success</dd>
	 *   <dt>Response Body:</dt>
	 *   <dd>[Input Stream]</dd>
	 *   <dt>Error:</dt>
	 *   <dd>500: Internal server Error</dd>
	 * </dl>
	 * @param uriInfo
	 * @param dDocName
	 * @param extRenditionName
	 * @return response
	 */
	@GET
	@Path("{dDocName}/attachments/{extRenditionName}/data/")
	@Produces({MediaType.APPLICATION_OCTET_STREAM})
	public Response downloadAttachmentByDocName(@Context UriInfo uriInfo, @PathParam("dDocName") String dDocName, @PathParam("extRenditionName") String extRenditionName){
		m_incomingURL = uriInfo.getAbsolutePath().toString();
		Map<String, String> params = init("zendatra.rest.v1_1.WCCAttachmentsRestImplementation", uriInfo);
		params.put("dDocName", dDocName);
		// The rendition name is stored under Rendition, not extRenditionName as in the delete
		// handlers, even though both come from the same path variable.
		params.put("Rendition", extRenditionName);
		
		Object args[] = { params};
		Class<?> classes[] = {params.getClass()};
		// The Response from downloadAttachment, declared as octet-stream, is returned unchanged.
		Response ret = executeRESTImplementation("downloadAttachment", args, classes);
		return ret;
	}
	
	@OPTIONS
	@Path("{dDocName}/attachments/{extRenditionName}/data/")
	public Response downloadAttachmentByDocNameOptions(){
		return processRESTOptions("GET", "OPTIONS" );			
	}
	
	
	/**
	 * This API is for downloading an attachment. 
	 * <dl>
	 *   <dt>URL:</dt>
	 *   <dd>HTTP GET {server-name}/wcc/api/v1.1/files/.by.did/{dID}/attachments/{extRenditionName}/data/</dd>
	 *   <dt>Parameters:</dt>
	 *   <dd>dID</dd>
	 *   <dd>extRenditionName</dd>
	 *   <dt>Response Code:</dt>
	 *   <dd>200: Success</dd>
	 *   <dt>Response Body:</dt>
	 *   <dd>[Input Stream]</dd>
	 *   <dt>Error:</dt>
	 *   <dd>500: Internal server Error</dd>
	 * </dl>
	 * @param uriInfo
	 * @param dID
	 * @param extRenditionName
	 * @return response
	 */
	@GET
	@Path("/.by.did/{dID}/attachments/{extRenditionName}/data/")
	@Produces({MediaType.APPLICATION_OCTET_STREAM})
	public Response downloadAttachmentBydID(@Context UriInfo uriInfo, @PathParam("dID") String dID, @PathParam("extRenditionName") String extRenditionName){
		m_incomingURL = uriInfo.getAbsolutePath().toString();
		Map<String, String> params = init("zendatra.rest.v1_1.WCCAttachmentsRestImplementation", uriInfo);
		params.put("dID", dID);
		// As in downloadAttachmentByDocName, the rendition goes under Rendition, with dID as the
		// identifier key.
		params.put("Rendition", extRenditionName);
		
		Object args[] = { params};
		Class<?> classes[] = {params.getClass()};
		return executeRESTImplementation("downloadAttachment", args, classes);
	}
	
	@OPTIONS
	@Path("/.by.did/{dID}/attachments/{extRenditionName}/data/")
	public Response downloadAttachmentBydIDOptions(){
		return processRESTOptions("GET", "OPTIONS" );			
	}
	
	/**
	 * This API is for getting taxonomies of a document by its docName. 
	 * <dl>
	 *   <dt>URL:</dt>
	 *   <dd>HTTP GET {server-name}/wcc/api/v1.1/files/{dDocName}/taxonomies</dd>
	 *   <dt>Parameter:</dt>
	 *   <dd> <em>{dDocName}</em>: document name</dd>
	 *   <dt>Response Codes:</dt>
	 *   <dd> 200: Success</dd>
	 *   <dd> 202: Accepted</dd>
	 *   <dt>Response Body:</dt>
	 *   <dd>[JSON Object] Collection of taxonomies</dd> 
	 *   <dt>Error</dt>
	 *   <dd>500: Internal Server Error</dd> 
	 * </dl>
	 * @param uriInfo
	 * @param dDocName
	 * @return response
	 */
	@GET
	@Path("/{dDocName}/taxonomies")
	@Produces({MediaType.APPLICATION_JSON})
	public Response getDocumentTaxonomies(@Context UriInfo uriInfo,
	@PathParam("dDocName") String dDocName){
		// Taxonomies use their own implementation class, and dDocName is passed as a separate
		// first argument rather than put into params.
		Map<String, String> params = init("zendatra.rest.v1_1.WCCTaxonomiesRestImplementation", uriInfo);
		Object args[] = {dDocName, params};
		Class<?> classes[] = {String.class, params.getClass()};
		// getDocTaxonomiesInfo receives the name and params; the Object result is cast when
		// returned.
		Object ret = executeRESTImplementation("getDocTaxonomiesInfo", args, classes);
		return (Response)ret;
	}
	
	@OPTIONS
	@Path("/{dDocName}/taxonomies")
	public Response optionsDocumentTaxonomies(){
		// Only GET is declared on /{dDocName}/taxonomies.
		return processRESTOptions("GET", "OPTIONS" );			
	}
	
	// Release information of this class
	public static Object idcVersionInfo(Object arg){
		// Returns a fixed descriptor string and ignores arg; nothing in this class calls it.
		return "releaseInfo=dev,releaseRevision=$Rev: 175442 $";
	}	
}
