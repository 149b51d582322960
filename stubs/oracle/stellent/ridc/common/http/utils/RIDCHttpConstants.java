/* Stand-in of the remote client library of the content server: names of the HTTP settings. */
package oracle.stellent.ridc.common.http.utils;

public class RIDCHttpConstants
{
  /** The HTTP code a client uses; this stand-in always uses the JDK's connection. */
  public enum HttpLibrary
  {
    oracle, apache4, jaxws
  }
}
