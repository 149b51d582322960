/*
 * Stand-in of the platform support library: which application server this process runs on. The
 * application server stand-in (weblogic.Server) is a plain servlet container (Jetty) without the
 * named servers' own services, so it is neither.
 */
package oracle.jrf;

public class ServerPlatformSupport
{
  public boolean isWebLogic()
  {
    return false;
  }

  /** The platform's name: neither weblogic nor websphere here. */
  public String getPlatformName()
  {
    return "jetty";
  }

  public String getServerName()
  {
    return System.getProperty("weblogic.Name", "AdminServer");
  }

  public boolean isJBoss()
  {
    return false;
  }
}
