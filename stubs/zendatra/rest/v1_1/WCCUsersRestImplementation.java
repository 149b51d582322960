/*
 * Stand-in of the host server core: the users REST implementation's permissions of the request's
 * user, over the server's GET_USER_PERMISSIONS, answered as the generic implementation answers
 * (LocalData, ResultSets).
 */
package zendatra.rest.v1_1;

import java.util.Map;
import javax.ws.rs.core.Response;

public class WCCUsersRestImplementation extends RestImplementationBase
{
  public Response getUserPermissions(Map<String, String> params)
  {
    return answerService(params, "GET_USER_PERMISSIONS");
  }
}
