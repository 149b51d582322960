/* Stand-in of the host server core: the server's directories and web addresses, from settings. */
package zendatra.server;

import zendatra.common.FileUtils;
import zendatra.shared.SharedObjects;

public class DirectoryLocator
{
  /** The settings that name the server's key directories, with a description of each. */
  public static String[][] m_keyDirMap = {
    {"IntradocDir", "server"},
    {"DataDir", "data"},
    {"VaultDir", "vault"},
    {"WeblayoutDir", "weblayout"}
  };

  static String dir(String key, String dflt)
  {
    String value = SharedObjects.getEnvironmentValue(key);
    return FileUtils.directorySlashes(value == null ? dflt : value);
  }

  public static String getIntradocDir()
  {
    return dir("IntradocDir", ".");
  }

  public static String getAppDataDirectory()
  {
    return dir("AppDataDir", getIntradocDir() + "data/");
  }

  public static String getVaultDirectory()
  {
    return dir("VaultDir", getIntradocDir() + "vault/");
  }

  public static String getWeblayoutDirectory()
  {
    return dir("WeblayoutDir", getIntradocDir() + "weblayout/");
  }

  /** The web layout's images: ImagesDir, else weblayout/images/. */
  public static String getImagesDirectory()
  {
    return dir("ImagesDir", getWeblayoutDirectory() + "images/");
  }

  /** The search index's directory: SearchDir, else search/. */
  public static String getSearchDirectory()
  {
    return dir("SearchDir", getIntradocDir() + "search/");
  }

  public static String getCgiWebUrl(boolean isAbsolute)
  {
    String path = SharedObjects.getEnvironmentValue("HttpCgiPath");
    if (path == null)
    {
      path = "/cs/idcplg";
    }
    if (!isAbsolute)
    {
      return path;
    }
    String host = SharedObjects.getEnvironmentValue("HttpServerAddress");
    return "http://" + (host == null ? "localhost" : host) + path;
  }

  public static String getLogDirectory()
  {
    return dir("LogDir", getIntradocDir() + "logs/");
  }

  /** The log directory of one named log (an agent). */
  public static String getLogDirectory(String name)
  {
    return getLogDirectory() + name + "/";
  }

  public static String getResourcesDirectory()
  {
    return dir("ResourcesDir", getIntradocDir() + "resources/");
  }

  public static String getDocConversionDirectory()
  {
    return dir("DocConversionDir", getAppDataDirectory() + "conversion/");
  }

  public static String getUserPublishCacheDir()
  {
    return dir("UserPublishCacheDir", getAppDataDirectory() + "users/");
  }

  public static String getWebRoot(boolean isAbsolute)
  {
    String root = SharedObjects.getEnvironmentValue("HttpRelativeWebRoot");
    return (root == null) ? "/cs/" : root;
  }

  /** The name of the server's CGI entry, the last segment of HttpCgiPath. */
  public static String getCgiFileName()
  {
    String path = getCgiWebUrl(false);
    return path.substring(path.lastIndexOf('/') + 1);
  }

  /** The server's installation directory (IdcHomeDir, else IntradocDir). */
  public static String getZendatraDir()
  {
    return dir("IdcHomeDir", getIntradocDir());
  }

  /** The base directory of a kind of system data ("binary", "data"): under the data directory. */
  public static String getSystemBaseDirectory(String kind)
  {
    return getAppDataDirectory();
  }

  /** The directory of the users' personalization data. */
  public static String getUserProfilesDir()
  {
    return getAppDataDirectory() + "users/profiles/";
  }

  /** Appends the absolute URL of the web server (HttpServerAddress), to which the server's paths are appended. */
  public static void appendAbsoluteEnterpriseWebRoot(zendatra.common.IdcStringBuilder url)
  {
    String cgi = getCgiWebUrl(true);
    url.append(cgi, 0, cgi.length() - getCgiWebUrl(false).length());
  }

  /** The directory of the server's CGI entry (HttpCgiPath less its name), e.g. /cs/. */
  public static String getRelativeCgiRoot()
  {
    String path = getCgiWebUrl(false);
    return path.substring(0, path.lastIndexOf('/') + 1);
  }

  /** The relative root of the server's administration pages: the web root. */
  public static String getRelativeAdminRoot()
  {
    return getWebRoot(false);
  }

  /** The server's CGI address; a proxied server's under the given relative root. */
  public static String getExternalProxiedCgiWebUrl(boolean isAbsolute, String relativeRoot)
  {
    return (relativeRoot == null || isAbsolute) ? getCgiWebUrl(isAbsolute) : relativeRoot + getCgiFileName();
  }

  /** The enterprise (master) server's CGI address: this server's. */
  public static String getEnterpriseCgiWebUrl(boolean isAbsolute)
  {
    return getCgiWebUrl(isAbsolute);
  }

  /** The server's configuration directory (ConfigDir). */
  public static String getConfigDirectory()
  {
    return dir("ConfigDir", getIntradocDir() + "config/");
  }

  /** Where the providers' files lie, one directory a provider. */
  public static String getProviderDirectory()
  {
    return getAppDataDirectory() + "providers/";
  }

  /** The vault file name of the revision the binder describes: its original file name. */
  public static String computeVaultFileName(zendatra.data.DataBinder binder)
  {
    return binder.getAllowMissing("dOriginalName");
  }

  /** The vault file of the revision: vault/<dID>/<name>. */
  public static String computeVaultPath(String fileName, zendatra.data.DataBinder binder)
    throws zendatra.data.DataException
  {
    return getVaultDirectory() + binder.getAllowMissing("dID") + "/" + fileName;
  }

  /** The web file of the released revision: its web directory, the content ID lowercased, its extension. */
  public static String computeCurrentReleaseWebPath(String dDocName, zendatra.data.DataBinder binder)
  {
    String ext = binder.getAllowMissing("dWebExtension");
    if (ext == null)
    {
      String name = binder.getAllowMissing("dOriginalName");
      ext = (name == null) ? null : FileUtils.getExtension(name);
    }
    return LegacyDirectoryLocator.computeWebPathDir(binder) + dDocName.toLowerCase()
      + ((ext == null || ext.isEmpty()) ? "" : "." + ext);
  }

  /** The web file of the revision: its web directory under the web layout and the file name. */
  public static String computeWebPath(String fileName, zendatra.data.DataBinder binder)
  {
    return getWeblayoutDirectory() + zendatra.shared.LegacyDocumentPathBuilder.computeWebDirPartialPath(binder) + fileName;
  }

  /** The root directory of a web group: weblayout/groups/GROUP/. */
  public static String getWebGroupRootDirectory(String group)
  {
    return getWeblayoutDirectory() + "groups/" + group.toLowerCase() + "/";
  }

  public static String getHelpDirectory()
  {
    return dir("HelpDir", getWeblayoutDirectory() + "help/");
  }

  public static String getSharedDirectory()
  {
    return dir("SharedDir", getIntradocDir() + "shared/");
  }

  /** The users' cache: UserCacheDir, else the users' publish cache. */
  public static String getUserCacheDir()
  {
    return dir("UserCacheDir", getUserPublishCacheDir());
  }

  /** The server's temporary files: TempDir, else the binders' temporary directory. */
  public static String getTempDirectory()
  {
    return dir("TempDir", zendatra.data.DataBinder.getTemporaryDirectory());
  }
}
