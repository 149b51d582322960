/* Stand-in of the platform security API: this process is no application server. */
package oracle.security.jps.ee;

public class JpsPlatformFactory
{
  public static JpsPlatformFactory getPlatformFactory() throws oracle.security.jps.JpsException
  {
    return new JpsPlatformFactory();
  }

  public static boolean inJEEContainer()
  {
    return false;
  }
}
