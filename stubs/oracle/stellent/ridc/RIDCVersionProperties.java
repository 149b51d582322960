/* Stand-in of the remote client library: its version. */
package oracle.stellent.ridc;

public class RIDCVersionProperties
{
  public static String getVersion()
  {
    return "stand-in";
  }
}
