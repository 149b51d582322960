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
}
