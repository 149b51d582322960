/* Stand-in of the host server core: HTTP status lines. */
package zendatra.serialize;

public class HttpProtocolUtils
{
  public static String getOpeningHeaderString(int status)
  {
    String reason = (status == 200) ? "OK" : (status == 201) ? "Created" : (status == 204) ? "No Content"
      : (status == 207) ? "Multi-Status" : (status == 401) ? "Unauthorized" : (status == 403) ? "Forbidden"
      : (status == 404) ? "Not Found" : (status == 409) ? "Conflict" : (status == 423) ? "Locked" : "Status";
    return "HTTP/1.1 " + status + " " + reason + "\r\n";
  }

  /** The reason phrase of the HTTP status. */
  public static String getMessageForStatusCode(int status)
  {
    switch (status)
    {
      case 200: return "OK";
      case 206: return "Partial Content";
      case 304: return "Not Modified";
      case 404: return "Not Found";
      case 412: return "Precondition Failed";
      case 416: return "Requested Range Not Satisfiable";
      default: return getOpeningHeaderString(status).trim().substring(13);
    }
  }
}
