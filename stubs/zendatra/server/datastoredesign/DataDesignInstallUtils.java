/* Stand-in of the host server core: names the indexes it creates. */
package zendatra.server.datastoredesign;

import zendatra.data.Workspace;

public class DataDesignInstallUtils
{
  /** The index name, cut to the 30 characters every database takes. */
  public static String generateShortIndexName(Workspace ws, String dbType, String name)
  {
    return (name.length() <= 30) ? name : name.substring(0, 30);
  }
}
