/*
 * Stand-in of the host server core: the system REST implementation's server check and document
 * types and profiles, over the server's services (PING_SERVER, GET_DOCTYPES, ADD_DOCTYPE,
 * EDIT_DOCTYPE, GET_DOCPROFILE, ADD_DOCPROFILE, EDIT_DOCPROFILE) with the request's values, as the
 * request's user, answered as the generic implementation answers (LocalData, ResultSets).
 */
package zendatra.rest.v1_1;

import java.util.Map;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import zendatra.common.ServiceException;
import zendatra.rest.RestResponseUtils;

public class WCCSystemRestImplementation extends RestImplementationBase
{
  Response run(Map<String, String> params, String service)
  {
    if (params == null)
    {
      initServiceBinder();
    }
    else
    {
      initServiceBinder(params);
    }
    try
    {
      executeService(service);
    }
    catch (ServiceException e)
    {
      return RestResponseUtils.constructErrorAfterInternalServiceCall(this, e, service + " Failed");
    }
    return Response.ok(WCCGenericRestImplementation.toJson(m_binder), MediaType.APPLICATION_JSON).build();
  }

  public Response ping(Map<String, String> params)
  {
    return run(params, "PING_SERVER");
  }

  public Response getDocTypes()
  {
    return run(null, "GET_DOCTYPES");
  }

  public Response addDocType(Map<String, String> params)
  {
    return run(params, "ADD_DOCTYPE");
  }

  public Response editDocType(Map<String, String> params)
  {
    return run(params, "EDIT_DOCTYPE");
  }

  public Response getDocProfile(Map<String, String> params)
  {
    return run(params, "GET_DOCPROFILE");
  }

  public Response addDocProfile(Map<String, String> params)
  {
    return run(params, "ADD_DOCPROFILE");
  }

  public Response editDocProfile(Map<String, String> params)
  {
    return run(params, "EDIT_DOCPROFILE");
  }
}
