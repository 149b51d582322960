/* Stand-in of the host server core: URL encoding of request values. */
package zendatra.server;

public class WebRequestUtils
{
  public static String encodeUrlSegmentForBrowser(String value, zendatra.data.DataBinder binder,
    zendatra.common.ExecutionContext cxt)
  {
    return java.net.URLEncoder.encode(value, java.nio.charset.StandardCharsets.UTF_8).replace("+", "%20");
  }
}
