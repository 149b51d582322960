/* Stand-in of the host server core: the web addresses of the server and of documents' web directories. */
package zendatra.shared;

import zendatra.data.DataException;
import zendatra.data.Parameters;
import zendatra.server.DirectoryLocator;

public class DocumentPathBuilder
{
  /** The web root relative to the server (HttpRelativeWebRoot). */
  public static String getRelativeWebRoot()
  {
    return DirectoryLocator.getWebRoot(false);
  }

  /** The server's address without a path: http://HttpServerAddress. */
  public static String getBaseAbsoluteRoot()
  {
    String host = SharedObjects.getEnvironmentValue("HttpServerAddress");
    return "http://" + (host == null ? "localhost" : host);
  }

  public static String getAbsoluteWebRoot()
  {
    return getBaseAbsoluteRoot() + getRelativeWebRoot();
  }

  /** The web directory of a document: WEBROOT/groups/GROUP/documents/TYPE/, lowercased. */
  public static String computeWebUrlDir(Parameters params, boolean isAbsolute)
  {
    String group = value(params, "dSecurityGroup");
    String type = value(params, "dDocType");
    return (isAbsolute ? getAbsoluteWebRoot() : getRelativeWebRoot()) + "groups/"
      + (group == null ? "public" : group).toLowerCase() + "/documents/"
      + (type == null ? "document" : type).toLowerCase() + "/";
  }

  static String value(Parameters params, String name)
  {
    try
    {
      return params.get(name);
    }
    catch (DataException e)
    {
      return null;
    }
  }
}
