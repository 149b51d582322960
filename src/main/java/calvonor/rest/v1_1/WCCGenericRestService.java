/*
 * Passes requests under wcc/api/v1.1/generic/invoke to the invoke method of
 * WCCGenericRestImplementation. They arrive either by GET with only URL data or by POST with a
 * multipart form. Every handler sends two arguments in a fixed order: a String-to-Object map for
 * stream data, then the request map from init. GET handlers put a new empty map in the first slot,
 * while POST handlers use the map returned by updateRequestParams for the form. The _p variants
 * also add the captured path tail to the request map under pukKeys before the call.
 */
package calvonor.rest.v1_1;

import java.util.HashMap;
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

import org.glassfish.jersey.media.multipart.FormDataMultiPart;

@Path("wcc/api/v1.1/generic")
public class WCCGenericRestService extends WCCRestUtils
{

  private final String F_IMPLEMENTATION_CLASS = "zendatra.rest.v1_1.WCCGenericRestImplementation";

  @GET
  @Path("/invoke")
  @Produces({ MediaType.APPLICATION_JSON })
  public Response invokeGET(@Context UriInfo uriInfo)
  {
    m_incomingURL = uriInfo.getAbsolutePath().toString();
    // Empty because a GET carries no form parts, yet it is still passed so invoke always receives
    // the same two-argument shape.
    Map<String, Object> fileStreamData = new HashMap();
    Map<String, String> params = init("zendatra.rest.v1_1.WCCGenericRestImplementation", uriInfo);
    Object[] args = new Object[] { fileStreamData, params };
    Class[] classes = new Class[] { fileStreamData.getClass(), params.getClass() };
    return executeRESTImplementation("invoke", args, classes);
  }

  @POST
  @Path("/invoke")
  @Consumes({ MediaType.MULTIPART_FORM_DATA })
  @Produces({ MediaType.APPLICATION_JSON })
  public Response invoke(@Context UriInfo uriInfo, FormDataMultiPart fdmp)
  {
    m_incomingURL = uriInfo.getAbsolutePath().toString();
    Map<String, String> params = init("zendatra.rest.v1_1.WCCGenericRestImplementation", uriInfo);

    // params goes into updateRequestParams together with the form and then on to invoke, so both
    // calls work with the same map object.
    Map<String, Object> fileStreamData = updateRequestParams(params, fdmp);
    Object[] args = new Object[] { fileStreamData, params };
    Class[] classes = new Class[] { fileStreamData.getClass(), params.getClass() };
    return executeRESTImplementation("invoke", args, classes);
  }

  @OPTIONS
  @Path("/invoke")
  public Response processInvokeOptions()
  {
    return processRESTOptions("GET", "POST", "OPTIONS");
  }

  // Variant of /invoke that also passes the PUK keys given in the URL path.
  @GET
  @Path("/invoke/_p/{pukKeys : .* }")
  @Produces({ MediaType.APPLICATION_JSON })
  public Response invokeGETPukSupport(@Context UriInfo uriInfo, @PathParam("pukKeys") String pukKeys)
  {
    m_incomingURL = uriInfo.getAbsolutePath().toString();
    Map<String, String> params = init("zendatra.rest.v1_1.WCCGenericRestImplementation", uriInfo);
    // The .* pattern in the path template lets pukKeys span slashes; for example,
    // .../invoke/_p/a/b puts a/b here.
    params.put("pukKeys", pukKeys);
    Map<String, Object> fileStreamData = new HashMap();
    Object[] args = new Object[] { fileStreamData, params };
    Class[] classes = new Class[] { fileStreamData.getClass(), params.getClass() };
    return executeRESTImplementation("invoke", args, classes);
  }

  @POST
  @Path("/invoke/_p/{pukKeys : .* }")
  @Consumes({ MediaType.MULTIPART_FORM_DATA })
  @Produces({ MediaType.APPLICATION_JSON })
  public Response invokePukSupport(@Context UriInfo uriInfo, @PathParam("pukKeys") String pukKeys,
      FormDataMultiPart fdmp)
  {
    m_incomingURL = uriInfo.getAbsolutePath().toString();
    Map<String, String> params = init("zendatra.rest.v1_1.WCCGenericRestImplementation", uriInfo);
    // pukKeys is added before updateRequestParams runs, so that call already finds it in params.
    params.put("pukKeys", pukKeys);
    Map<String, Object> fileStreamData = updateRequestParams(params, fdmp);
    Object[] args = new Object[] { fileStreamData, params };
    Class[] classes = new Class[] { fileStreamData.getClass(), params.getClass() };
    return executeRESTImplementation("invoke", args, classes);
  }

  @OPTIONS
  @Path("/invoke/_p/{pukKeys : .* }")
  public Response processInvokePukSupportOptions()
  {
    return processRESTOptions("GET", "POST", "OPTIONS");
  }

  public static Object idcVersionInfo(Object paramObject)
  {
    // Constant release descriptor; the argument is ignored.
    return "releaseInfo=dev,releaseRevision=$Rev: 174240 $";
  }

}
