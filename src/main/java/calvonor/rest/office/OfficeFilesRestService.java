/*
 * Serves a part of the WOPI file protocol: reading file info, downloading content, posted file
 * operations, and uploading new content. Each endpoint builds a flat parameter map with the
 * inherited init, which gathers query parameters, X-WOPI-/X-Forwarded- headers and the original
 * URL. It adds the path's dDocName and calls a method, chosen by name, on the class named in
 * F_IMPLEMENTATION_CLASS through executeRESTImplementation. The result is cast to the JAX-RS
 * Response.
 */
package calvonor.rest.office;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("/")
/**
 * A JAX-RS REST implementation of a subset of the WOPI REST api for Files
 */
public class OfficeFilesRestService extends OfficeRestUtils
{

    // Name of the Java implementation class which implements the business logic
    private final String F_IMPLEMENTATION_CLASS = "zendatra.office.server.rest.OfficeFilesRestImplementation";

    
    public OfficeFilesRestService()
    {
		
    }
    
    /**
     *  WOPI CheckFileInfo operation
     * @param uriInfo
     * @param dDocName
     * @param access_token
     * @return JSON response
     */
    @GET
    @Path("wopi/files/{dDocName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getWopiDocumentInfo(@Context UriInfo uriInfo, @PathParam("dDocName") String dDocName, @QueryParam("access_token") String access_token)
    {

        // access_token is not used directly; it reaches the implementation because
        // prepareRequestParams copies every query parameter into params.
        Map<String, String> params = init(F_IMPLEMENTATION_CLASS, uriInfo);
        // Put after init, so the path value replaces any query parameter or header entry named
        // dDocName.
        params.put("dDocName", dDocName);

        Object args[] = new Object[]{params};
        // The lookup type is the map's runtime class, a HashMap as built by prepareRequestParams,
        // not the Map interface.
        Class<?> classes[] = new Class<?>[]{params.getClass()};
        Object ret = executeRESTImplementation("getDocInfo", args, classes);

        // A non-Response return value raises ClassCastException here; null is passed through as a
        // null response.
        return (Response) ret;

    }
    
    
    /**
     *  WOPI GetFile operation
     * @param uriInfo
     * @param dDocName
     * @param access_token
     * @return file content response
     */
    @GET
    @Path("wopi/files/{dDocName}/contents")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getWopiDocument(@Context UriInfo uriInfo, @PathParam("dDocName") String dDocName, @QueryParam("access_token") String access_token)
    {

        Map<String, String> params = init(F_IMPLEMENTATION_CLASS, uriInfo);
        params.put("dDocName", dDocName);

        Object args[] = new Object[]{params};
        Class<?> classes[] = new Class<?>[]{params.getClass()};
        // Same parameter handling as getWopiDocumentInfo; only the implementation method name
        // differs.
        Object ret = executeRESTImplementation("getDocument", args, classes);
        return (Response) ret;
    }

    /**
     *  WOPI operations posted to a file, such as the lock operations
     * @param uriInfo
     * @param dDocName
     * @param access_token
     * @return JSON response
     */
    @POST
    @Path("wopi/files/{dDocName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateDocumentOperations(@Context UriInfo uriInfo, @PathParam("dDocName") String dDocName, @QueryParam("access_token") String access_token)
    {

        Map<String, String> params = init(F_IMPLEMENTATION_CLASS, uriInfo);
        params.put("dDocName", dDocName);

        Object args[] = new Object[]{params};
        Class<?> classes[] = new Class<?>[]{params.getClass()};
        // The path alone does not say which operation is wanted; the implementation must read it
        // from the headers and query values collected in params.
        Object ret = executeRESTImplementation("updateDocumentOperations", args, classes);

        return (Response) ret;

    }
    
    /**
     *  This implements checkin file (WOPI PutFile operation).
     * @param uriInfo
     * @param dDocName
     * @param stream
     * @return JSON response
     */
    @POST
    @Path("wopi/files/{dDocName}/contents")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    @Produces(MediaType.APPLICATION_JSON)
    public Response putFile(@Context UriInfo uriInfo, @PathParam("dDocName") String dDocName, InputStream stream)
    {
        // The request body is bound to stream; params carries only text values, so the stream
        // travels in a separate map.
        Map<String,String> params = init(F_IMPLEMENTATION_CLASS, uriInfo); 
        Map<String, Object> fileStreamData = new HashMap<String, Object>();
        
        params.put("dDocName", dDocName);
        
        trace("In putFile for document: " + dDocName);
        String fileKey = "UploadedFile";
        // Keys are fileKey plus a suffix: "UploadedFile_fileName" holds the name and
        // "UploadedFile_stream" the body. This method neither reads nor closes the stream.
        fileStreamData.put(fileKey + "_fileName", "UploadedFile");           
        fileStreamData.put(fileKey + "_stream", stream);

        Object args[] = new Object[] {params, fileStreamData};
        // Declares the second argument as the Map interface, while the first uses the runtime
        // class of params.
        Class<?> classes[] = new Class<?>[] {params.getClass(), Map.class };
        Object ret = executeRESTImplementation("putFile", args, classes);
                
        return (Response) ret;
    }

    /**
     * Returns a fixed release string and ignores its argument.
     */
    static public Object idcVersionInfo(Object ifc)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 173209 $";
    }
}
