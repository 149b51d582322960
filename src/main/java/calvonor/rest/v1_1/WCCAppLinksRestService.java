/*
 * Exposes three POST endpoints under wcc/api/v1.1/applinks, each with a matching OPTIONS handler:
 * create an app link for a file, create one for a folder, and refresh an app link's access token.
 * Each POST handler gets a request map from init, using the implementation class name and the
 * UriInfo. It then passes the path GUID or ID, the raw JSON body and that map, in that order, to
 * executeRESTImplementation under a method name. The JSON body is forwarded as an unparsed String,
 * and no handler here reads it.
 */
package calvonor.rest.v1_1;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("wcc/api/v1.1/applinks")
public class WCCAppLinksRestService extends WCCRestUtils
{

  @POST
  @Path("/.by.file/{fFileGUID}")
  @Consumes({ MediaType.APPLICATION_JSON })
  @Produces({ MediaType.APPLICATION_JSON })
  public Response createAppLinkForFile(@Context UriInfo uriInfo, @PathParam("fFileGUID") String fFileGUID,
      String createBeanJson)
  {
    Map<String, String> params = init("zendatra.rest.v1_1.WCCAppLinksRestImplementation", uriInfo);
    Object[] args = new Object[] { fFileGUID, createBeanJson, params };
    // The type list mirrors args slot for slot. The map's entry uses its runtime class rather than
    // Map.class, so it names whatever concrete map init returned.
    Class[] classes = new Class[] { String.class, String.class, params.getClass() };
    return executeRESTImplementation("createAppLinkForFile", args, classes);
  }

  @OPTIONS
  @Path("/.by.file/{fFileGUID}")
  public Response optionsAppLinkForFile()
  {
    // Lists only POST and OPTIONS because POST is the only other method declared on this path.
    return processRESTOptions("POST", "OPTIONS");
  }

  @POST
  @Path("/.by.folder/{fFolderGUID}")
  @Consumes({ MediaType.APPLICATION_JSON })
  @Produces({ MediaType.APPLICATION_JSON })
  public Response createAppLinkForFolder(@Context UriInfo uriInfo, @PathParam("fFolderGUID") String fFolderGUID,
      String createBeanJson)
  {
    Map<String, String> params = init("zendatra.rest.v1_1.WCCAppLinksRestImplementation", uriInfo);
    Object[] args = new Object[] { fFolderGUID, createBeanJson, params };
    Class[] classes = new Class[] { String.class, String.class, params.getClass() };
    return executeRESTImplementation("createAppLinkForFolder", args, classes);
  }

  @OPTIONS
  @Path("/.by.folder/{fFolderGUID}")
  public Response optionsAppLinkForFolder()
  {
    return processRESTOptions("POST", "OPTIONS");
  }

  @POST
  @Path("/{dAppLinkID}/.refreshAccessToken")
  @Consumes({ MediaType.APPLICATION_JSON })
  @Produces({ MediaType.APPLICATION_JSON })
  public Response refreshAppLinkAccessToken(@Context UriInfo uriInfo, @PathParam("dAppLinkID") String appLinkId,
      String refreshBeanJson)
  {
    Map<String, String> params = init("zendatra.rest.v1_1.WCCAppLinksRestImplementation", uriInfo);
    Object[] args = new Object[] { appLinkId, refreshBeanJson, params };
    Class[] classes = new Class[] { String.class, String.class, params.getClass() };
    // Same three-argument shape as the two create handlers, with the app link ID from the path in
    // the first slot.
    return executeRESTImplementation("refreshAppLinkAccessToken", args, classes);
  }

  @OPTIONS
  @Path("/{dAppLinkID}/.refreshAccessToken")
  public Response optionsRefreshAppLinkAccessToken()
  {
    return processRESTOptions("POST", "OPTIONS");
  }

  public static Object idcVersionInfo(Object paramObject)
  {
    // Constant release descriptor; the argument is ignored.
    return "releaseInfo=dev,releaseRevision=$Rev: 173271 $";
  }

}
