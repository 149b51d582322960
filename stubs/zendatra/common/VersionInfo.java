/* Stand-in of the host server core: the version of the running server. */
package zendatra.common;

public class VersionInfo
{
  public static String getProductVersionInfo()
  {
    return System.getProperty("host.version", "11.1.1.9.0");
  }

  public static String getProductVersion()
  {
    return getProductVersionInfo();
  }
}
