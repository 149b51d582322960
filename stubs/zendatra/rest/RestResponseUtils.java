/* Stand-in of the host server core: the HTTP responses of the REST resources, built with JAX-RS. */
package zendatra.rest;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.ws.rs.core.Response;
import zendatra.common.ServiceException;
import zendatra.rest.v1_1.RestImplementationBase;

public class RestResponseUtils
{
  static Response error(Response.Status status, String title, String detail, int code)
  {
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("title", title);
    body.put("detail", detail);
    body.put("errorCode", code);
    return Response.status(status).entity(JsonUtils.convertBeanToJSON(body)).build();
  }

  public static Response construct400ErrorResponse(boolean isAnonymous, String title, String detail)
  {
    return error(Response.Status.BAD_REQUEST, title, detail, -1);
  }

  public static Response construct400ErrorResponseForMissingField(boolean isAnonymous, String field)
  {
    return error(Response.Status.BAD_REQUEST, "Missing Field", "The field " + field + " is required.", -1);
  }

  public static Response construct404ErrorResponse(boolean isAnonymous, String title, String detail)
  {
    return construct404ErrorResponse(isAnonymous, title, detail, -1);
  }

  public static Response construct404ErrorResponse(boolean isAnonymous, String title, String detail, int code)
  {
    return error(Response.Status.NOT_FOUND, title, detail, code);
  }

  public static Response construct409ConflictResponse(boolean isAnonymous, String title, String detail)
  {
    return error(Response.Status.CONFLICT, title, detail, -1);
  }

  public static Response construct500ErrorResponse(boolean isAnonymous, String title, String detail)
  {
    return error(Response.Status.INTERNAL_SERVER_ERROR, title, detail, -1);
  }

  public static Response construct500ErrorResponse(boolean isAnonymous, Exception e, String title)
  {
    return construct500ErrorResponse(isAnonymous, title, e.getMessage());
  }

  /** The error a failed service call answers with: 404 for a missing item (-16), 403 for rights (-20), else 500. */
  public static Response constructErrorAfterInternalServiceCall(RestImplementationBase impl, ServiceException e, String title)
  {
    Response.Status status = (e.m_errorCode == -16) ? Response.Status.NOT_FOUND
      : (e.m_errorCode == -20 || e.m_errorCode == -18) ? Response.Status.FORBIDDEN : Response.Status.INTERNAL_SERVER_ERROR;
    return error(status, title, e.getMessage(), e.m_errorCode);
  }

  public static Response construct201CreatedResponse(URI location)
  {
    return Response.created(location).build();
  }

  public static Response construct204NoContentResponse(URI location)
  {
    return (location == null) ? Response.noContent().build() : Response.noContent().location(location).build();
  }

  /** The file the service left to send (DownloadFilePath), as the response entity. */
  public static Response constructFileResponse(RestImplementationBase impl, boolean cacheToFileSystem)
  {
    String path = impl.m_binder.getLocal("DownloadFilePath");
    return (path == null) ? Response.noContent().build() : Response.ok(new java.io.File(path)).build();
  }
}
