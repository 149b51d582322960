/*
 * Exposes public links as a JSON REST resource under wcc/api/v1.1/publiclinks, with sub-paths for
 * the links of a file, the links of a folder, and a single link by ID. No handler does the work
 * itself. Each one calls the inherited init with the implementation class name (and usually the
 * request's UriInfo) to get a parameter map. It then packs the path value, any request body and
 * that map into an argument array with a matching type array, and passes both to
 * executeRESTImplementation under its own method name. Create and update handlers also store the
 * request's absolute path in the inherited m_incomingURL before dispatching.
 */
package calvonor.rest.v1_1;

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
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("wcc/api/v1.1/publiclinks")
// This is REST Service interface for publicLink entity
public class WCCPublicLinksRestService extends WCCRestUtils{

	/**
	 * This is REST service for listing public links for a file.
	 * @param fFileGUID file GUID whose public links are sought
	 * @return List of public links associated with the file
	 */
	@GET
	  @Path("/.by.file/{fFileGUID}")
	  @Produces(MediaType.APPLICATION_JSON)
	  public Response listSharedLinksForFile(@Context UriInfo uriInfo,
		      @PathParam("fFileGUID") String fFileGUID) {
		  // init must run first, since the map it returns is both the last argument and the source
		  // of the last type entry.
		  Map<String, String> parameters = init("zendatra.rest.v1_1.WCCPublicLinksRestImplementation",uriInfo);	
		  Object params[] = { fFileGUID, parameters};
		  // Type entries line up by position with params. The map's entry is its runtime class
		  // from getClass, not the Map interface, so it follows whatever map class init returns.
		  Class classes[] = { String.class, parameters.getClass() };
		  // The operation name string is kept equal to this handler's own name, as in every
		  // handler here.
		  return executeRESTImplementation("listSharedLinksForFile", params, classes);
	  }
	/**
	 * This is REST service for creating a public link for a file.
	 * @param fFileGUID file GUID for which the public link is to be created
	 * @param createBeanJson Bean object in JSON format bearing publicLink specific parameters to be 
	 * sent to the web app service in POST
	 * @return Representation of the created public link
	 */  
	@POST
	@Path("/.by.file/{fFileGUID}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response createSharedLinkForFile(@Context UriInfo uriInfo, @PathParam("fFileGUID") String fFileGUID, String createBeanJson) {
		 Map<String, String> parameters = init("zendatra.rest.v1_1.WCCPublicLinksRestImplementation",uriInfo);
		 // Stored after init, in an inherited field. For a POST to .../publiclinks/.by.file/abc,
		 // the value is the absolute URI ending in /publiclinks/.by.file/abc, with any query
		 // string left out.
		 m_incomingURL= uriInfo.getAbsolutePath().toString();
		 Object params[] = { fFileGUID, createBeanJson, parameters};
		 // The request body stays a raw JSON string; this class never parses it, and it travels
		 // with String.class as its type.
		 Class classes[] = { String.class, String.class, parameters.getClass() };
		 return executeRESTImplementation("createSharedLinkForFile", params, classes);
	 }
	/**
	 *	OPTIONS is applied to "wcc/api/v1.1/publiclinks/.by.file/{fFileGUID}" paths
	 */
	@OPTIONS
	@Path("/.by.file/{fFileGUID}")
	public Response optionsSharedLinkForFile(){
		// Lists the verbs handled on this path: GET and POST from the handlers above, plus OPTIONS
		// itself.
		return processRESTOptions("GET", "POST", "OPTIONS");
	}
	/**
	 * This is REST service for listing public links for a folder.
	 *  
	 * @param fFolderGUID folder GUID whose public links are sought
	 * @return It returns list of public links associated with the folder
	 */   
	@GET
	@Path("/.by.folder/{fFolderGUID}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response listSharedLinksForFolder(@Context UriInfo uriInfo, @PathParam("fFolderGUID") String fFolderGUID) {
		 Map<String, String> parameters = init("zendatra.rest.v1_1.WCCPublicLinksRestImplementation",uriInfo);
		 // Same argument layout as the file listing, with the folder GUID in first position.
		 Object params[] = { fFolderGUID, parameters};
		 Class classes[] = { String.class, parameters.getClass() };
		 return executeRESTImplementation("listSharedLinksForFolder", params, classes);
	 }
	

	/**
	 * This is REST Service which creates publicLink for a folder e.g. "/wcc/api/v1.1/publiclinks/.by.folder/123"
	 * @param uriInfo
	 * @param fFolderGUID	Folder GUID for which public link is to be created
	 * @param createBeanJson Bean object in JSON format bearing publicLink specific parameters to be 
	 * sent to the web app service in POST
	 * @return	Representation of the created PublicLink
	 */
	@POST
	@Path("/.by.folder/{fFolderGUID}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response createSharedLinkForFolder(@Context UriInfo uriInfo, @PathParam("fFolderGUID") String fFolderGUID, String createBeanJson) {
		 Map<String, String> parameters = init("zendatra.rest.v1_1.WCCPublicLinksRestImplementation",uriInfo); 
		 // Same recording as in createSharedLinkForFile. Only the create and update handlers set
		 // m_incomingURL; the list, info and delete handlers never do.
		 m_incomingURL= uriInfo.getAbsolutePath().toString();
		 Object params[] = { fFolderGUID, createBeanJson, parameters};
		 Class classes[] = { String.class, String.class, parameters.getClass() };
		 return executeRESTImplementation("createSharedLinkForFolder", params, classes);
	}

	/**
	 *	OPTIONS is applied to "wcc/api/v1.1/publiclinks/.by.folder/{fFolderGUID}" paths
	 */
	@OPTIONS
	@Path("/.by.folder/{fFolderGUID}")
	public Response optionsSharedLinksForFolder(){
		// Mirrors the file OPTIONS handler, because the folder path accepts the same GET and POST
		// pair.
		return processRESTOptions("GET", "POST", "OPTIONS");
	}
	/**
	 * This is REST Service which gets information regarding a sharedLink, "wcc/api/v1.1/publiclinks/{dLinkID}"
	 * @param uriInfo
	 * @param dLinkID
	 * @return	JSON format bean object bearing the publicLink info
	 */
	@GET
	@Path("/{dLinkID}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response sharedLinkInfo(@Context UriInfo uriInfo, @PathParam("dLinkID") String dLinkID) {
		 Map<String, String> parameters = init("zendatra.rest.v1_1.WCCPublicLinksRestImplementation",uriInfo);
		 // The link ID is passed as the raw path segment with no checks here, so an empty or
		 // unknown ID reaches the implementation unchanged.
		 Object params[] = { dLinkID, parameters};
		 Class classes[] = { String.class, parameters.getClass() };
		 return executeRESTImplementation("sharedLinkInfo", params, classes);
	}
	/**
	 * This is REST Service which modifies a sharedLink artifact "wcc/api/v1.1/publiclinks/{dLinkID}"
	 * @param uriInfo
	 * @param dLinkID ID specifying the sharedLink which is to be modified
	 * @param updateBeanJson Bean object in JSON format bearing publicLink specific parameters to be 
	 * sent to the web app service in PUT
	 * @return JSON format bean object bearing the publicLink info
	 */
	@PUT
	@Path("/{dLinkID}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateSharedLink(@Context UriInfo uriInfo, @PathParam("dLinkID") String dLinkID, String updateBeanJson) {
		 Map<String, String> parameters = init("zendatra.rest.v1_1.WCCPublicLinksRestImplementation",uriInfo);
		 // The update path records the absolute URI just as creation does, ending in
		 // /publiclinks/{dLinkID}.
		 m_incomingURL= uriInfo.getAbsolutePath().toString();
		 Object params[] = { dLinkID, updateBeanJson, parameters};
		 Class classes[] = { String.class, String.class, parameters.getClass() };
		 return executeRESTImplementation("updateSharedLink", params, classes);
	}
	
	
	/**
	 *	Delete a sharedLink at "wcc/api/v1.1/publiclinks/{dLinkID}"
	 *	@return	Result indicating the operation result
	 */
	@DELETE
	@Path("/{dLinkID}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteSharedLink(@Context UriInfo uriInfo, @PathParam("dLinkID") String dLinkID){
		// Uses the init overload without UriInfo, so no parameter map is built. The request's
		// query parameters are not forwarded, and only the link ID is passed.
		init("zendatra.rest.v1_1.WCCPublicLinksRestImplementation");
		Object params[] = { dLinkID };
		Class classes[] = { String.class };
		return executeRESTImplementation("deleteSharedLink", params, classes);
	}
	/**
	 *	OPTIONS is applied to "wcc/api/v1.1/publiclinks/{dLinkID}" paths
	 */
	@OPTIONS
	@Path("/{dLinkID}")
	public Response OptionsSharedLink(){
	 // PUT and DELETE appear here but not POST, matching the handlers bound to /{dLinkID}.
	 return processRESTOptions("GET", "PUT", "DELETE", "OPTIONS");
	}	

	
	/*
	 * This method allows for the version and details to be retrieved from the compiled jar.
	 */
	public static Object idcVersionInfo(Object someObject) {
		// Always returns this fixed string; the argument is ignored.
		return "releaseInfo=dev,releaseRevision=$Rev: 172897 $";
	}
   
}
