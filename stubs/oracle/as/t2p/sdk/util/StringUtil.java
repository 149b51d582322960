/* Stand-in of the environment-move (test to production) framework that loads and calls the plug-in: text helpers. */
package oracle.as.t2p.sdk.util;

public class StringUtil
{
  public static boolean isEmpty(String s)
  {
    return s == null || s.trim().isEmpty();
  }
}
