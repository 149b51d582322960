/*
 * Stand-in of the host server core: archive collections. A collection (IDC_Name, default
 * the server's own) lies in <DataDir>/archives/<collection>/; each archive in its own folder with
 * its settings in archive.hda.
 */
package zendatra.server.archive;

import zendatra.common.FileUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.resource.ResourceUtils;
import zendatra.shared.SharedObjects;

public class ArchiveUtils
{
  /** An archive collection and its directory. */
  public static class CollectionData
  {
    public String m_name;
    public String m_location;
  }

  static String collectionDir(String name)
  {
    return FileUtils.directorySlashes(SharedObjects.getEnvironmentValue("DataDir")) + "archives/"
      + name.toLowerCase() + "/";
  }

  public static CollectionData getCollection(DataBinder binder)
  {
    CollectionData data = new CollectionData();
    data.m_name = binder.getLocal("IDC_Name");
    if (data.m_name == null || data.m_name.isEmpty())
    {
      data.m_name = SharedObjects.getEnvironmentValue("IDC_Name") == null ? "idc"
        : SharedObjects.getEnvironmentValue("IDC_Name");
    }
    data.m_location = collectionDir(data.m_name);
    return data;
  }

  public static String buildArchiveDirectory(String collectionDir, String archiveName)
  {
    return FileUtils.directorySlashes(collectionDir) + archiveName.toLowerCase() + "/";
  }

  public static DataBinder readArchiveFileForCollection(String collection, String archive, boolean mustExist)
    throws ServiceException
  {
    DataBinder binder = new DataBinder();
    ResourceUtils.serializeDataBinder(buildArchiveDirectory(collectionDir(collection), archive), "archive.hda",
      binder, false, mustExist);
    return binder;
  }

  public static void writeArchiveFile(String archiveDir, DataBinder binder, boolean isLock) throws ServiceException
  {
    FileUtils.checkOrCreateDirectory(archiveDir, 4);
    ResourceUtils.serializeDataBinder(archiveDir, "archive.hda", binder, true, false);
  }
}
