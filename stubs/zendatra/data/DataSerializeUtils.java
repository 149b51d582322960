/* Stand-in of the host server core: the serializer of binders. */
package zendatra.data;

public class DataSerializeUtils
{

  /** The value of the named cookie in a Cookie header ("a=1; b=2"); null when absent. */
  public static String parseCookie(String cookie, String name)
  {
    for (String part : cookie.split(";"))
    {
      int eq = part.indexOf('=');
      if (eq > 0 && part.substring(0, eq).trim().equals(name))
      {
        return part.substring(eq + 1).trim();
      }
    }
    return null;
  }
}
