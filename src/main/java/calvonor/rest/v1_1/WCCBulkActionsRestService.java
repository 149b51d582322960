/*
 * Accepts bulk actions under wcc/api/v1.1/.bulk: checkin object, delete, download, and category
 * add, remove and copy. It also reports and cancels jobs by dJobId and serves a download package
 * as application/zip. Every handler names WCCBulkRestImplementation to the one-argument init, then
 * hands executeRESTImplementation a method name with parallel argument and type arrays. The action
 * handlers record the absolute request path in the inherited m_incomingURL field and pass the raw
 * JSON body as their only argument. The job handlers pass the dJobId from the path instead. Each
 * path has an OPTIONS twin naming its allowed methods.
 */
package calvonor.rest.v1_1;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("wcc/api/v1.1/.bulk")
public class WCCBulkActionsRestService extends WCCRestUtils
{

  @POST
  @Path("/.checkinObject")
  @Consumes({ MediaType.APPLICATION_JSON })
  @Produces({ MediaType.APPLICATION_JSON })
  public Response initCheckinObject(@Context UriInfo uriInfo, String jsonString)
  {
    // getAbsolutePath excludes the query string, so m_incomingURL holds the scheme, host and path
    // of this request without its query parameters.
    m_incomingURL = uriInfo.getAbsolutePath().toString();
    init("zendatra.rest.v1_1.WCCBulkRestImplementation");
    // The type is given as String.class directly, where the other action handlers derive it from
    // the body with getClass(); both give String for a String body.
    return executeRESTImplementation("initCheckinObject", new Object[] { jsonString }, new Class[] { String.class });
  }

  @OPTIONS
  @Path("/.checkinObject")
  public Response initCheckinObjectOptions()
  {
    return processRESTOptions("POST", "OPTIONS");
  }

  @POST
  @Path("/.delete")
  @Produces({ MediaType.APPLICATION_JSON })
  public Response initbackgroundDelete(@Context UriInfo uriInfo, String jsonString)
  {
    m_incomingURL = uriInfo.getAbsolutePath().toString();
    init("zendatra.rest.v1_1.WCCBulkRestImplementation");
    Object[] args = new Object[] { jsonString };
    // getClass() is evaluated on the body object itself, so this type entry needs a non-null body
    // to be built.
    Class[] classes = new Class[] { jsonString.getClass() };
    // The Java handler name differs from the implementation method it targets:
    // initbackgroundDelete calls initBulkDelete.
    Response ret = executeRESTImplementation("initBulkDelete", args, classes);
    return ret;
  }

  @OPTIONS
  @Path("/.delete")
  public Response initbackgroundDeleteOptions()
  {
    return processRESTOptions("POST", "OPTIONS");
  }

  @POST
  @Path("/.download")
  @Produces({ MediaType.APPLICATION_JSON })
  public Response initBulkDownload(@Context UriInfo uriInfo, String jsonString)
  {
    m_incomingURL = uriInfo.getAbsolutePath().toString();
    init("zendatra.rest.v1_1.WCCBulkRestImplementation");
    Object[] args = new Object[] { jsonString };
    Class[] classes = new Class[] { jsonString.getClass() };
    return executeRESTImplementation("initBulkDownload", args, classes);
  }

  @OPTIONS
  @Path("/.download")
  public Response initBulkDownloadOptions()
  {
    return processRESTOptions("POST", "OPTIONS");
  }

  @POST
  @Path("/categories/.add")
  @Produces({ MediaType.APPLICATION_JSON })
  public Response initBulkCategoryAdd(@Context UriInfo uriInfo, String jsonString)
  {
    m_incomingURL = uriInfo.getAbsolutePath().toString();
    init("zendatra.rest.v1_1.WCCBulkRestImplementation");
    Object[] args = new Object[] { jsonString };
    Class[] classes = new Class[] { jsonString.getClass() };
    // Same pattern as .delete: the body goes through unparsed, and the implementation method
    // shares the handler's name.
    Response ret = executeRESTImplementation("initBulkCategoryAdd", args, classes);
    return ret;
  }

  @OPTIONS
  @Path("/categories/.add")
  public Response initBulkCategoryAddOptions()
  {
    return processRESTOptions("POST", "OPTIONS");
  }

  @POST
  @Path("/categories/.remove")
  @Produces({ MediaType.APPLICATION_JSON })
  public Response initBulkCategoryRemove(@Context UriInfo uriInfo, String jsonString)
  {
    m_incomingURL = uriInfo.getAbsolutePath().toString();
    init("zendatra.rest.v1_1.WCCBulkRestImplementation");
    Object[] args = new Object[] { jsonString };
    Class[] classes = new Class[] { jsonString.getClass() };
    return executeRESTImplementation("initBulkCategoryRemove", args, classes);
  }

  @OPTIONS
  @Path("/categories/.remove")
  public Response initBulkCategoryRemoveOptions()
  {
    return processRESTOptions("POST", "OPTIONS");
  }

  @POST
  @Path("/categories/.copy")
  @Produces({ MediaType.APPLICATION_JSON })
  public Response initBulkCopyCategory(@Context UriInfo uriInfo, String jsonString)
  {
    m_incomingURL = uriInfo.getAbsolutePath().toString();
    init("zendatra.rest.v1_1.WCCBulkRestImplementation");
    Object[] args = new Object[] { jsonString };
    Class[] classes = new Class[] { jsonString.getClass() };
    return executeRESTImplementation("initBulkCopyCategory", args, classes);
  }

  @OPTIONS
  @Path("/categories/.copy")
  public Response initBulkCopyCategoryOptions()
  {
    return processRESTOptions("POST", "OPTIONS");
  }

  @GET
  @Path("/{dJobId}")
  @Produces({ MediaType.APPLICATION_JSON })
  public Response getjobStatus(@Context UriInfo uriInfo, @PathParam("dJobId") String jobID)
  {
    init("zendatra.rest.v1_1.WCCBulkRestImplementation");
    m_incomingURL = uriInfo.getAbsolutePath().toString();
    // The argument is the job ID from the path, not a request body; for example, GET .bulk/42
    // calls getJobStatus with "42".
    Object[] args = new Object[] { jobID };
    Class[] classes = new Class[] { jobID.getClass() };
    return executeRESTImplementation("getJobStatus", args, classes);
  }

  @OPTIONS
  @Path("/{dJobId}")
  public Response jobOptions()
  {
    // GET only, since the .cancel and .download/package sub-paths carry their own OPTIONS
    // handlers.
    return processRESTOptions("GET", "OPTIONS");
  }

  @POST
  @Path("/{dJobId}/.cancel")
  @Produces({ MediaType.APPLICATION_JSON })
  public Response canceljob(@PathParam("dJobId") String jobID)
  {
    // Takes no UriInfo, so unlike the other handlers it does not assign m_incomingURL before
    // calling cancelJob.
    init("zendatra.rest.v1_1.WCCBulkRestImplementation");
    Object[] args = new Object[] { jobID };
    Class[] classes = new Class[] { jobID.getClass() };

    return executeRESTImplementation("cancelJob", args, classes);
  }

  @OPTIONS
  @Path("/{dJobId}/.cancel")
  public Response cancelOptions()
  {
    return processRESTOptions("POST", "OPTIONS");
  }

  @GET
  @Path("/{dJobId}/.download/package")
  @Produces({ "application/zip" })
  public Response getBulkDownloadPackage(@Context UriInfo uriInfo, @PathParam("dJobId") String jobID)
  {
    init("zendatra.rest.v1_1.WCCBulkRestImplementation");
    Map<String, String> params = prepareRequestParams(uriInfo);
    // The job ID travels inside the request map under the key jobID instead of as its own
    // argument. This makes it the only handler here whose single argument is a map.
    params.put("jobID", jobID);
    Object[] args = new Object[] { params };
    Class[] classes = new Class[] { params.getClass() };
    return executeRESTImplementation("getBulkDownloadPackage", args, classes);
  }

  @OPTIONS
  @Path("/{dJobId}/.download/package")
  public Response getBulkDownloadPackageOptions()
  {
    return processRESTOptions("GET", "OPTIONS");
  }

  public static Object idcVersionInfo(Object paramObject)
  {
    // Constant release descriptor; the argument is ignored.
    return "releaseInfo=dev,releaseRevision=$Rev: 175598 $";
  }

}
