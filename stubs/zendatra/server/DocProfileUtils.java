/* Stand-in of the host server core: the listing and definition files of profile storages. */
package zendatra.server;

import java.io.File;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.resource.ResourceUtils;

public class DocProfileUtils
{
  public static void writeListingFile(String dir, String name, DataBinder binder) throws ServiceException
  {
    ResourceUtils.serializeDataBinder(dir, name + ".hda", binder, true, false);
  }

  public static void writeDefinitionFile(String dir, String filename, DataBinder binder) throws ServiceException
  {
    ResourceUtils.serializeDataBinder(dir, filename + ".hda", binder, true, false);
  }

  public static void deleteDefinitionFile(String dir, String filename, DataBinder serviceBinder)
  {
    new File(dir + filename + ".hda").delete();
  }

  /** The directory of the document profiles' files. */
  public static String getDocumentDir()
  {
    String dir = DirectoryLocator.getAppDataDirectory() + "profiles/documentprofiles/";
    new File(dir).mkdirs();
    return dir;
  }
}
