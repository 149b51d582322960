/* Stand-in of the host server core: URL encoding of request values. */
package zendatra.server;

public class WebRequestUtils
{
  public static String encodeUrlSegmentForBrowser(String value, zendatra.data.DataBinder binder,
    zendatra.common.ExecutionContext cxt)
  {
    return java.net.URLEncoder.encode(value, java.nio.charset.StandardCharsets.UTF_8).replace("+", "%20");
  }

  /** Each segment of the path encoded in the character set, the slashes kept. */
  public static String encodeUrlSegmentForBrowserFull(String value, zendatra.data.DataBinder binder,
    zendatra.common.ExecutionContext cxt, boolean isQuery, String encoding, String mode)
  {
    java.nio.charset.Charset cs = java.nio.charset.Charset.forName(encoding.equalsIgnoreCase("UTF8") ? "UTF-8" : encoding);
    StringBuilder buf = new StringBuilder();
    String[] segments = value.split("/", -1);
    for (int i = 0; i < segments.length; i++)
    {
      buf.append(i == 0 ? "" : "/");
      buf.append(segments[i].contains("://") || (i == 0 && segments[i].endsWith(":")) ? segments[i]
        : java.net.URLEncoder.encode(segments[i], cs).replace("+", "%20"));
    }
    return buf.toString();
  }
}
