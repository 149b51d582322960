/* Stand-in of the host server core: helpers over the servlet request context. */
package zendatra.idcwls;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import zendatra.common.StringUtils;

public class CalvoNorRequestUtils
{
  /** Decodes the request path into m_uri and its lowercase form into m_lowerCaseDecodedUri. */
  public static void fixupLowerCaseUri(CalvoNorRequestContext cxt, ServletActiveLocalData data) throws IOException
  {
    try
    {
      data.m_uri = URLDecoder.decode(data.m_uri == null ? "" : data.m_uri, StandardCharsets.UTF_8.name());
    }
    catch (IllegalArgumentException e)
    {
      throw new IOException(e);
    }
    data.m_lowerCaseDecodedUri = data.m_uri.toLowerCase();
    data.m_decodedUri = data.m_uri;
    data.m_haveDecodedUris = true;
  }

  /** A value set as a local parameter, request attribute or header of the request; null when none is. */
  public static String searchForValue(CalvoNorRequestContext cxt, String name)
  {
    Object value = cxt.m_localParameters.get(name);
    if (value == null)
    {
      value = cxt.getRequestAttribute(name);
    }
    if (value == null)
    {
      value = cxt.getRequestHeader(name);
    }
    return (value == null) ? null : value.toString();
  }

  /** A flag set as a local parameter, request attribute or header of the request. */
  public static boolean searchForBooleanValue(CalvoNorRequestContext cxt, String name, boolean dflt)
  {
    String value = searchForValue(cxt, name);
    return (value == null) ? dflt : StringUtils.convertToBool(value, dflt);
  }

  /** Runs a service request of the web tier on the server (IdcIntegrateWrapper.execute); args is not used. */
  public static void executeRequest(Map env, Map params, java.io.InputStream in, java.io.OutputStream out, Map args,
    Map results) throws IOException
  {
    IdcIntegrateWrapper.execute(env, params, in, out, results);
  }
}
