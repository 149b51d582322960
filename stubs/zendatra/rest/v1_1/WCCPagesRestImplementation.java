/*
 * Stand-in of the host server core: the pages REST implementation's display fields, over the
 * server's GET_DISPLAY_FIELDS with the request's values (dID, dpAction), as the request's user,
 * answered as the generic implementation answers (LocalData, ResultSets).
 */
package zendatra.rest.v1_1;

import java.util.Map;
import javax.ws.rs.core.Response;

public class WCCPagesRestImplementation extends RestImplementationBase
{
  public Response getDisplayFields(Map<String, String> params)
  {
    return answerService(params, "GET_DISPLAY_FIELDS");
  }
}
