/*
 * Stand-in of the host server core: the user token REST implementation of the identity cloud
 * integration, a sign-in service that is not rebuilt here. No identity domain is joined to this
 * server, so it issues no token: a caller without a sign-in is refused (401), any other is told that
 * no token can be issued for it (503).
 */
package zendatra.rest.v1_1;

import java.util.LinkedHashMap;
import java.util.Map;
import javax.ws.rs.core.Response;
import zendatra.rest.JsonUtils;

public class WCCTokenRestImplementation extends RestImplementationBase
{
  public Response getUsertoken()
  {
    boolean anonymous = m_user == null || "anonymous".equals(m_user);
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("title", anonymous ? "Unauthorized" : "Token Unavailable");
    body.put("detail", anonymous ? "A token is issued to a signed-in user only."
      : "No identity domain is joined to this server: no token is issued for user '" + m_user + "'.");
    body.put("errorCode", -1);
    return Response.status(anonymous ? Response.Status.UNAUTHORIZED : Response.Status.SERVICE_UNAVAILABLE)
      .entity(JsonUtils.convertBeanToJSON(body)).build();
  }
}
