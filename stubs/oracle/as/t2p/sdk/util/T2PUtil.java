/* Stand-in of the environment-move (test to production) framework that loads and calls the plug-in: address helpers. */
package oracle.as.t2p.sdk.util;

public class T2PUtil
{
  /** True for an IPv6 address literal such as fe80::1: it holds more than one colon. */
  public static boolean isIPV6IPAddress(String address)
  {
    return address != null && address.indexOf(':') != address.lastIndexOf(':');
  }
}
