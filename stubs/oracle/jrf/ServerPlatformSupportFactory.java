/* Stand-in of the platform support library: gives the support object of the platform this process runs on. */
package oracle.jrf;

public class ServerPlatformSupportFactory
{
  private static final ServerPlatformSupport instance = new ServerPlatformSupport();

  public static ServerPlatformSupport getInstance()
  {
    return instance;
  }
}
