/* Stand-in of the host server core: the version of the running server. */
package zendatra.common;

public class VersionInfo
{
  public static String getProductVersionInfo()
  {
    return System.getProperty("host.version", "11.1.1.9.0");
  }

  /** The keys of the product's copyright and third-party notices. */
  public static String getProductCopyright()
  {
    return "csProductCopyright";
  }

  public static String getProductThirdParty()
  {
    return "csProductThirdParty";
  }

  public static String getProductVersion()
  {
    return getProductVersionInfo();
  }
}
