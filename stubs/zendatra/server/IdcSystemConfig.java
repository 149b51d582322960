/* Stand-in of the host server core: encodings and localization of the system; the stand-in uses UTF-8 and message keys as they are. */
package zendatra.server;

public class IdcSystemConfig
{
  public static void loadEncodingMap(String resDir)
  {
  }

  public static void loadSystemEncodingInfo()
  {
  }

  public static void configLocalization()
  {
  }

  public static final int F_STANDARD_SERVER = 1;

  /** Starts the server in its directory (-Dhost.dir, default ./host-data). */
  public static void loadInitialConfig() throws zendatra.common.ServiceException, zendatra.data.DataException
  {
    zendatra.host.Host.start(new java.io.File(System.getProperty("host.dir", "host-data")));
  }

  /** The application's settings are loaded with the server's. */
  public static void loadAppConfigInfo()
  {
  }

  public static void initLocalization(int flags)
  {
  }
}
