/*
 * Maps folder and file operations under wcc/api/v1.1/folders onto a small set of methods of
 * WCCFoldersRestImplementation. These cover browse, info, update, delete, download, create,
 * search, file links and capabilities. Each handler gets a request map from init with that class
 * name and the UriInfo, and adds the identifiers taken from the path. It then passes the map as
 * the only argument, with its runtime class as the only type. Several endpoints share one
 * implementation method and differ only in the key they set: info and delete receive fFolderGUID
 * for a folder but fFileGUID for a file. Handlers that create or change items first record the
 * absolute request path in m_incomingURL.
 */
package calvonor.rest.v1_1;

import java.util.Map;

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

@Path("wcc/api/v1.1/folders")
public class WCCFoldersRestService extends WCCRestUtils
{

  /**
   * Same class name string that every handler below passes to init as a literal.
   */
  private final String F_IMPLEMENTATION_CLASS = "zendatra.rest.v1_1.WCCFoldersRestImplementation";

  @GET
  @Path("/browse")
  @Produces({ MediaType.APPLICATION_JSON })
  public Response browseRoot(@Context UriInfo uriInfo)
  {
    Map<String, String> params = init("zendatra.rest.v1_1.WCCFoldersRestImplementation", uriInfo);
    // /browse without a GUID calls the same browse method as /browse/{fFolderGUID}, with the fixed
    // value FLD_ROOT in fFolderGUID.
    params.put("fFolderGUID", "FLD_ROOT");
    Object[] args = new Object[] { params };
    Class[] classes = new Class[] { params.getClass() };
    return executeRESTImplementation("browse", args, classes);
  }

  @OPTIONS
  @Path("/browse")
  public Response browseRootOptions()
  {
    return processRESTOptions("GET", "OPTIONS");
  }

  @GET
  @Path("/browse/{fFolderGUID}")
  @Produces({ MediaType.APPLICATION_JSON })
  public Response browseFolder(@Context UriInfo uriInfo, @PathParam("fFolderGUID") String folderGUID)
  {
    Map<String, String> params = init("zendatra.rest.v1_1.WCCFoldersRestImplementation", uriInfo);
    params.put("fFolderGUID", folderGUID);
    Object[] args = new Object[] { params };
    Class[] classes = new Class[] { params.getClass() };
    return executeRESTImplementation("browse", args, classes);
  }

  @OPTIONS
  @Path("/browse/{fFolderGUID}")
  public Response browseFolderOptions()
  {
    return processRESTOptions("GET", "OPTIONS");
  }

  @GET
  @Path("/{fFolderGUID}")
  @Produces({ MediaType.APPLICATION_JSON })
  public Response fldInfoFolder(@Context UriInfo uriInfo, @PathParam("fFolderGUID") String folderGUID)
  {
    Map<String, String> params = init("zendatra.rest.v1_1.WCCFoldersRestImplementation", uriInfo);
    params.put("fFolderGUID", folderGUID);
    Object[] args = new Object[] { params };
    Class[] classes = new Class[] { params.getClass() };
    // info receives fFolderGUID here and fFileGUID from fldInfoFile; the key set here is what
    // separates a folder request from a file request.
    return executeRESTImplementation("info", args, classes);
  }

  @DELETE
  @Path("/{fFolderGUID}")
  @Produces({ MediaType.APPLICATION_JSON })
  public Response fldDeleteFolder(@Context UriInfo uriInfo, @PathParam("fFolderGUID") String folderGUID)
  {
    Map<String, String> params = init("zendatra.rest.v1_1.WCCFoldersRestImplementation", uriInfo);
    params.put("fFolderGUID", folderGUID);
    Object[] args = new Object[] { params };
    Class[] classes = new Class[] { params.getClass() };
    // delete follows the same split. GET, PUT and DELETE on /{fFolderGUID} all send a map carrying
    // fFolderGUID, and only the method name chosen differs.
    return executeRESTImplementation("delete", args, classes);
  }

  @PUT
  @Path("/{fFolderGUID}")
  @Produces({ MediaType.APPLICATION_JSON })
  public Response fldUpdateFolderInfo(@Context UriInfo uriInfo, @PathParam("fFolderGUID") String folderGUID)
  {
    // Set before init, as in the other handlers here that create or change a folder or link.
    m_incomingURL = uriInfo.getAbsolutePath().toString();
    Map<String, String> params = init("zendatra.rest.v1_1.WCCFoldersRestImplementation", uriInfo);
    params.put("fFolderGUID", folderGUID);
    Object[] args = new Object[] { params };
    Class[] classes = new Class[] { params.getClass() };
    // No body parameter is declared, so the only argument update gets is the map from init plus
    // fFolderGUID.
    return executeRESTImplementation("update", args, classes);
  }

  @OPTIONS
  @Path("/{fFolderGUID}")
  public Response fldInfoFolderOptions()
  {
    // Must list every method declared on /{fFolderGUID}: GET for info, PUT for update and DELETE
    // for delete.
    return processRESTOptions("GET", "PUT", "DELETE", "OPTIONS");
  }

  @GET
  @Path("/files/{fFileGUID}")
  @Produces({ MediaType.APPLICATION_JSON })
  public Response fldInfoFile(@Context UriInfo uriInfo, @PathParam("fFileGUID") String fileGUID)
  {
    Map<String, String> params = init("zendatra.rest.v1_1.WCCFoldersRestImplementation", uriInfo);
    params.put("fFileGUID", fileGUID);
    Object[] args = new Object[] { params };
    Class[] classes = new Class[] { params.getClass() };
    return executeRESTImplementation("info", args, classes);
  }

  @DELETE
  @Path("/files/{fFileGUID}")
  @Produces({ MediaType.APPLICATION_JSON })
  public Response fldDeleteFile(@Context UriInfo uriInfo, @PathParam("fFileGUID") String fileGUID)
  {
    Map<String, String> params = init("zendatra.rest.v1_1.WCCFoldersRestImplementation", uriInfo);
    params.put("fFileGUID", fileGUID);
    Object[] args = new Object[] { params };
    Class[] classes = new Class[] { params.getClass() };
    return executeRESTImplementation("delete", args, classes);
  }

  @OPTIONS
  @Path("/files/{fFileGUID}")
  public Response fldInfoFileOptions()
  {
    // No PUT here, because the file path declares only GET and DELETE handlers.
    return processRESTOptions("GET", "DELETE", "OPTIONS");
  }

  @GET
  @Path("/files/{fFileGUID}/data")
  @Produces({ "application/octet-stream", MediaType.APPLICATION_JSON })
  public Response fldDownloadFile(@Context UriInfo uriInfo, @PathParam("fFileGUID") String fileGUID)
  {
    Map<String, String> params = init("zendatra.rest.v1_1.WCCFoldersRestImplementation", uriInfo);
    params.put("fFileGUID", fileGUID);
    Object[] args = new Object[] { params };
    Class[] classes = new Class[] { params.getClass() };
    // @Produces allows octet-stream or JSON on this path, so the Response from downloadFile may
    // carry either media type.
    return executeRESTImplementation("downloadFile", args, classes);
  }

  @OPTIONS
  @Path("/files/{fFileGUID}/data")
  public Response fldDownloadFileOptions()
  {
    return processRESTOptions("GET", "OPTIONS");
  }

  @POST
  @Produces({ MediaType.APPLICATION_JSON })
  public Response createFolder(@Context UriInfo uriInfo)
  {
    m_incomingURL = uriInfo.getAbsolutePath().toString();
    Map<String, String> params = init("zendatra.rest.v1_1.WCCFoldersRestImplementation", uriInfo);
    Object[] args = new Object[] { params };
    Class[] classes = new Class[] { params.getClass() };
    return executeRESTImplementation("createFolder", args, classes);
  }

  @OPTIONS
  public Response createFolderOptions()
  {
    return processRESTOptions("POST", "OPTIONS");
  }

  @GET
  @Path("/search/items")
  @Produces({ MediaType.APPLICATION_JSON })
  public Response fldSearchItems(@Context UriInfo uriInfo)
  {
    Map<String, String> params = init("zendatra.rest.v1_1.WCCFoldersRestImplementation", uriInfo);
    Object[] args = new Object[] { params };
    Class[] classes = new Class[] { params.getClass() };
    // searchItems takes no path identifier; it gets only the map from init, with no key added
    // here.
    Object ret = executeRESTImplementation("searchItems", args, classes);
    return (Response) ret;
  }

  @OPTIONS
  @Path("/search/items")
  public Response fldSearchItemsOptions()
  {
    return processRESTOptions("GET", "OPTIONS");
  }

  @POST
  @Path("/{fFolderGUID}/{dDocName}/filelinks")
  @Produces({ MediaType.APPLICATION_JSON })
  public Response fldCreateFileLink(@Context UriInfo uriInfo, @PathParam("fFolderGUID") String fFolderGUID,
      @PathParam("dDocName") String dDocName)
  {
    m_incomingURL = uriInfo.getAbsolutePath().toString();
    Map<String, String> params = init("zendatra.rest.v1_1.WCCFoldersRestImplementation", uriInfo);
    // the folder in the path becomes the parent of the new link
    params.put("fParentGUID", fFolderGUID);
    // The document name goes in as dDocName, so the new link is described by fParentGUID and
    // dDocName rather than fFolderGUID.
    params.put("dDocName", dDocName);
    Object[] args = new Object[] { params };
    Class[] classes = new Class[] { params.getClass() };
    Object ret = executeRESTImplementation("createFileLink", args, classes);
    return (Response) ret;
  }

  @OPTIONS
  @Path("/{fFolderGUID}/{dDocName}/filelinks")
  public Response fldCreateFileLinkOptions()
  {
    return processRESTOptions("POST", "OPTIONS");
  }

  @GET
  @Path("/{fFolderGUID}/capabilities")
  @Produces({ MediaType.APPLICATION_JSON })
  public Response folderCapabilities(@Context UriInfo uriInfo, @PathParam("fFolderGUID") String folderGUID)
  {
    Map<String, String> params = init("zendatra.rest.v1_1.WCCFoldersRestImplementation", uriInfo);
    // testedItems packs the key name and GUID into one string; for example, folder abc123 gives
    // fFolderGUID:abc123.
    params.put("testedItems", "fFolderGUID:" + folderGUID);
    Object[] args = new Object[] { params };
    Class[] classes = new Class[] { params.getClass() };
    return executeRESTImplementation("capabilities", args, classes);
  }

  @OPTIONS
  @Path("/{fFolderGUID}/capabilities")
  public Response folderCapabilitiesOptions()
  {
    return processRESTOptions("GET", "OPTIONS");
  }

  @GET
  @Path("/files/{fFileGUID}/capabilities")
  @Produces({ MediaType.APPLICATION_JSON })
  public Response fileCapabilities(@Context UriInfo uriInfo, @PathParam("fFileGUID") String fileGUID)
  {
    Map<String, String> params = init("zendatra.rest.v1_1.WCCFoldersRestImplementation", uriInfo);
    // Same capabilities call as for folders, told apart by the prefix; for example, file abc123
    // gives fFileGUID:abc123.
    params.put("testedItems", "fFileGUID:" + fileGUID);
    Object[] args = new Object[] { params };
    Class[] classes = new Class[] { params.getClass() };
    return executeRESTImplementation("capabilities", args, classes);
  }

  @OPTIONS
  @Path("/files/{fFileGUID}/capabilities")
  public Response fileCapabilitiesOptions()
  {
    return processRESTOptions("GET", "OPTIONS");
  }

  public static Object idcVersionInfo(Object paramObject)
  {
    // Constant release descriptor; the argument is ignored.
    return "releaseInfo=dev,releaseRevision=$Rev: 174665 $";
  }

}
