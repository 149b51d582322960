/*
 * Serves the display-fields lookup at wcc/api/v1.1/pages/displayFields and its OPTIONS reply. The
 * handler names WCCPagesRestImplementation to the one-argument init and builds the request map
 * separately with prepareRequestParams. It then passes that map to getDisplayFields as the only
 * argument.
 */
package calvonor.rest.v1_1;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("wcc/api/v1.1/pages")
public class WCCPagesRestService extends WCCRestUtils
{

  /**
   * Same class name the handler passes to init as a literal.
   */
  private final String F_IMPLEMENTATION_CLASS = "zendatra.rest.v1_1.WCCPagesRestImplementation";

  @GET
  @Path("/displayFields")
  @Produces({ MediaType.APPLICATION_JSON })
  public Response getDisplayFields(@Context UriInfo uriInfo)
  {
    init("zendatra.rest.v1_1.WCCPagesRestImplementation");
    Map<String, String> params = prepareRequestParams(uriInfo);
    Object[] args = new Object[] { params };
    Class[] classes = new Class[] { params.getClass() };
    Object ret = executeRESTImplementation("getDisplayFields", args, classes);
    return (Response) ret;
  }

  @OPTIONS
  @Path("/displayFields")
  public Response processDisplayFieldsOptions()
  {
    return processRESTOptions("GET", "OPTIONS");
  }

  public static Object idcVersionInfo(Object paramObject)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 172855 $";
  }

}
