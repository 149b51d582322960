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

  public boolean isJBoss()
  {
    return false;
  }
}
