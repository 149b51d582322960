/* Stand-in of the host server core: the server directories by their older names. */
package zendatra.server;

import zendatra.data.DataBinder;

public class LegacyDirectoryLocator
{
  public static String getAppDataDirectory()
  {
    return DirectoryLocator.getAppDataDirectory();
  }

  public static String getConfigDirectory()
  {
    return DirectoryLocator.getIntradocDir() + "config/";
  }

  public static String getVaultDirectory()
  {
    return DirectoryLocator.getVaultDirectory();
  }

  /** The web directory of the document: weblayout/groups/GROUP/documents/TYPE/, lowercased. */
  public static String computeWebPathDir(DataBinder binder)
  {
    String group = binder.getAllowMissing("dSecurityGroup");
    String type = binder.getAllowMissing("dDocType");
    return DirectoryLocator.getWeblayoutDirectory() + "groups/" + (group == null ? "public" : group).toLowerCase()
      + "/documents/" + (type == null ? "document" : type).toLowerCase() + "/";
  }

  public static String computeVaultFileName(DataBinder binder)
  {
    return DirectoryLocator.computeVaultFileName(binder);
  }

  public static String computeVaultPath(String fileName, DataBinder binder) throws zendatra.data.DataException
  {
    return DirectoryLocator.computeVaultPath(fileName, binder);
  }

  public static String computeCurrentReleaseWebPath(String dDocName, DataBinder binder)
  {
    return DirectoryLocator.computeCurrentReleaseWebPath(dDocName, binder);
  }

  /**
   * Finds a program of the export library (the path relative to the server's directory, with the
   * OS's executable suffix for type_executable): map isSuccess and path, the program's absolute path.
   */
  public static java.util.Map getOitMap(java.util.Map map, String path, String type) throws zendatra.common.ServiceException
  {
    java.util.Map settings = zendatra.common.EnvUtils.normalizeOSPath(path, java.util.Collections.singletonMap(type, type));
    boolean exists = settings.get("path") != null && new java.io.File((String) settings.get("path")).isFile();
    map.put("isSuccess", exists ? "1" : "0");
    if (exists)
    {
      map.put("path", settings.get("path"));
    }
    return map;
  }

  /**
   * The path of a program of the export library, written /lib/... under the server's directory (with
   * the OS's executable suffix for type_executable), whether or not it is there.
   */
  public static String getOitFilePath(String path, String type) throws zendatra.common.ServiceException
  {
    return (String) zendatra.common.EnvUtils.normalizeOSPath(path.startsWith("/") ? path.substring(1) : path,
      java.util.Collections.singletonMap(type, type)).get("path");
  }

  public static String getWebGroupRootDirectory(String group)
  {
    return DirectoryLocator.getWebGroupRootDirectory(group);
  }

  /** The server's installation directory. */
  public static String getZendatraDir()
  {
    return DirectoryLocator.getIntradocDir();
  }
}
