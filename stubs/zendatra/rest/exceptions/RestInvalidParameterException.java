/* Stand-in of the host server core: a REST request parameter that is not valid, with its error response. */
package zendatra.rest.exceptions;

import javax.ws.rs.core.Response;
import zendatra.rest.RestResponseUtils;

public class RestInvalidParameterException extends Exception
{
  public RestInvalidParameterException(String name, String value)
  {
    super("Invalid value '" + value + "' for parameter " + name);
  }

  public Response getRestErrorResponse()
  {
    return RestResponseUtils.construct400ErrorResponse(false, "Invalid Parameter", getMessage());
  }
}
