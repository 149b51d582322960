/* Stand-in of the host server core: the operating system's name and family. */
package zendatra.common;

public class OsUtils
{
  public static boolean isOS(String name)
  {
    return EnvUtils.getOSName().equals(name);
  }

  public static boolean isFamily(String family)
  {
    return EnvUtils.getOSFamily().equals(family);
  }

  public static String getOSFamily()
  {
    return EnvUtils.getOSFamily();
  }
}
