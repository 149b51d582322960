/*
 * What the imaging server knows of its installation: the file that configures a new system at its
 * first start (system property ipm.autoInitFile, default config/ipm-init.properties), whether
 * it runs inside the Fusion applications (system property ipm.fusionApps), and its trusted web roots
 * (the application server's address, weblogic.webRoot, for HTTP; none for HTTPS here).
 */
package oracle.imaging.config;

import java.io.File;

public class ServerInfo
{
  private static final ServerInfo instance = new ServerInfo();

  public static ServerInfo getServerInfo()
  {
    return instance;
  }

  public File getAutoInitFile()
  {
    return new File(System.getProperty("ipm.autoInitFile", "config/ipm-init.properties"));
  }

  public String getHttpUrl()
  {
    return System.getProperty("weblogic.webRoot");
  }

  public String getHttpsUrl()
  {
    return null;
  }

  public static boolean isFusionAppsMode()
  {
    return Boolean.getBoolean("ipm.fusionApps");
  }
}
