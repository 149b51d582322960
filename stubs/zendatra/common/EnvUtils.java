/* Stand-in of the host server core: facts of the operating system and of the server's hosting. */
package zendatra.common;

import java.io.File;
import zendatra.shared.SharedObjects;

public class EnvUtils
{
  /** The name of the OS as the server's directories are named: win32, linux, solaris ... */
  public static String getOSName()
  {
    String os = System.getProperty("os.name").toLowerCase();
    String arch = System.getProperty("os.arch");
    if (os.startsWith("windows"))
    {
      return "win32";
    }
    if (os.startsWith("linux"))
    {
      return arch.contains("64") ? "linux64" : "linux";
    }
    return os.replace(" ", "");
  }

  public static String getOSFamily()
  {
    return getOSName().equals("win32") ? "windows" : "unix";
  }

  public static String getPathSeparator()
  {
    return File.pathSeparator;
  }

  public static String getExecutableFileSuffix()
  {
    return getOSFamily().equals("windows") ? ".exe" : "";
  }

  /** Turns the slashes of a path into those of this OS. */
  public static String convertPathToOSConventions(String path)
  {
    if (path == null)
    {
      return null;
    }
    return getOSFamily().equals("windows") ? path.replace('/', '\\') : path.replace('\\', '/');
  }

  /** The server runs on its own here, unless the setting says it is hosted in an application server. */
  public static boolean isHostedInAppServer()
  {
    return SharedObjects.getEnvValueAsBoolean("IsHostedInAppServer", false);
  }

  public static boolean isFusionAppsMode()
  {
    return SharedObjects.getEnvValueAsBoolean("FusionAppsMode", false);
  }

  /** Whether schema tables are kept in one consolidated store (SchemaConsolidationEnabled). */
  public static boolean isSchemaConsolidationEnabled()
  {
    return zendatra.shared.SharedObjects.getEnvValueAsBoolean("SchemaConsolidationEnabled", false);
  }

  /** Whether the virtual machine is Microsoft's; this server runs on a standard one. */
  public static boolean isMicrosoftVM()
  {
    return false;
  }
}
