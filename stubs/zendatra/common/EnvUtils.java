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

  public static boolean isWindows()
  {
    return getOSName().equals("win32");
  }

  public static boolean isFamily(String family)
  {
    return getOSFamily().equalsIgnoreCase(family);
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

  /** The class loader the server's classes were loaded through: the host's own, not an IdcClassLoader. */
  public static Object getIdcLoader()
  {
    ClassLoader loader = EnvUtils.class.getClassLoader();
    return (loader instanceof zendatra.loader.IdcClassLoader) ? loader : null;
  }

  /** The server runs on its own here, unless the setting says it is hosted in an application server. */
  public static boolean isHostedInAppServer()
  {
    return SharedObjects.getEnvValueAsBoolean("IsHostedInAppServer", false);
  }

  /** The application server that hosts the server (weblogic), or none. */
  public static String getAppServerType()
  {
    return isHostedInAppServer() ? "weblogic" : "none";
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

  /** The name of the variable the OS finds shared libraries by. */
  public static String getLibraryPathEnvironmentVariableName()
  {
    String os = getOSName();
    return os.equals("win32") ? "PATH" : os.startsWith("mac") ? "DYLD_LIBRARY_PATH" : "LD_LIBRARY_PATH";
  }

  /**
   * The path in this OS's form, relative paths under the server's directory (IntradocDir), with the
   * executable suffix when the options hold type_executable: path, the result.
   */
  public static java.util.Map normalizeOSPath(String path, java.util.Map options)
  {
    String p = path.replace('\\', '/');
    if (!new File(p).isAbsolute())
    {
      p = zendatra.server.DirectoryLocator.getIntradocDir() + p;
    }
    if (options != null && options.containsKey("type_executable"))
    {
      p += getExecutableFileSuffix();
    }
    java.util.Map settings = new java.util.HashMap();
    settings.put("path", convertPathToOSConventions(new File(p).getAbsolutePath()));
    return settings;
  }
}
