/* Stand-in of the host server core: reads and writes .hda files of a directory under its lock. */
package zendatra.server.proxy;

import java.io.File;
import zendatra.common.FileUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.resource.ResourceUtils;

public class ProviderFileUtils
{
  public static DataBinder readFile(String dir, String file, String lockDir) throws ServiceException
  {
    DataBinder binder = new DataBinder();
    ResourceUtils.serializeDataBinder(dir, file, binder, false, false);
    return binder;
  }

  /** Writes the file and returns its new time stamp. */
  public static long writeFile(String dir, String file, DataBinder binder, String lockDir) throws ServiceException
  {
    FileUtils.checkOrCreateDirectory(dir, 2);
    ResourceUtils.serializeDataBinder(dir, file, binder, true, false);
    return new File(FileUtils.directorySlashes(dir) + file).lastModified();
  }

  public static String getProviderDirPath(String name)
  {
    return zendatra.server.DirectoryLocator.getAppDataDirectory() + "providers/" + name.toLowerCase();
  }

  /** The time of the provider's provider.hda; -2 when there is none. */
  public static long getProviderFileTimestamp(String name)
  {
    File f = new File(getProviderDirPath(name), "provider.hda");
    return f.isFile() ? f.lastModified() : -2L;
  }

  /** The provider's provider.hda; an empty binder when there is none (an error when it must exist). */
  public static DataBinder readProviderFile(String name, boolean mustExist) throws ServiceException
  {
    DataBinder binder = new DataBinder();
    ResourceUtils.serializeDataBinder(getProviderDirPath(name), "provider.hda", binder, false, mustExist);
    return binder;
  }

  public static void writeProviderFile(String name, DataBinder binder, boolean isNew) throws ServiceException
  {
    ResourceUtils.serializeDataBinder(getProviderDirPath(name), "provider.hda", binder, true, false);
  }

  /** The providers' directory, with its list of providers (providers.hda). */
  static String m_dir = zendatra.server.DirectoryLocator.getProviderDirectory();

  public static void init(String dir)
  {
    m_dir = dir;
  }

  /** The providers are loaded by the server at start; nothing more is read here. */
  public static void loadProviders()
  {
  }

  /** The list of providers (result set Providers: name, description); an empty one when there is none yet. */
  public static DataBinder checkAndLoadProviders() throws ServiceException
  {
    DataBinder binder = readFile(m_dir, "providers.hda", null);
    if (binder.getResultSet("Providers") == null)
    {
      binder.addResultSet("Providers", new zendatra.data.DataResultSet(new String[] {"pName", "pDescription"}));
    }
    return binder;
  }

  public static void writeProvidersFile(DataBinder binder, boolean isNew) throws ServiceException
  {
    writeFile(m_dir, "providers.hda", binder, null);
  }
}
