/*
 * Stand-in of the host server core: archive collections. A collection (IDC_Name, default
 * the server's own) lies in <DataDir>/archives/<collection>/, the server's own in
 * <IntradocDir>/archives/; each archive in its own folder with its settings in archive.hda.
 */
package zendatra.server.archive;

import zendatra.common.FileUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.resource.ResourceUtils;
import zendatra.shared.CollectionData;
import zendatra.shared.SharedObjects;

public class ArchiveUtils
{
  /** The server's own collection's name (IDC_Name, idc when unset). */
  static String ownCollection()
  {
    String own = SharedObjects.getEnvironmentValue("IDC_Name");
    return (own == null) ? "idc" : own;
  }

  static String collectionDir(String name)
  {
    if (name.equalsIgnoreCase(ownCollection()))
    {
      return FileUtils.directorySlashes(SharedObjects.getEnvironmentValue("IntradocDir")) + "archives/";
    }
    return FileUtils.directorySlashes(SharedObjects.getEnvironmentValue("DataDir")) + "archives/"
      + name.toLowerCase() + "/";
  }

  /** The collection the binder names (IDC_Name), else the server's own. */
  public static CollectionData getCollection(DataBinder binder)
  {
    return getCollection(binder.getLocal("IDC_Name"));
  }

  public static CollectionData getCollection(String name)
  {
    CollectionData data = new CollectionData();
    data.m_name = name;
    if (data.m_name == null || data.m_name.isEmpty())
    {
      data.m_name = ownCollection();
    }
    data.m_location = collectionDir(data.m_name);
    // its collection.hda lists its archives (Archives: the folders that hold an archive.hda); the server's own has one from the start
    java.io.File[] dirs = new java.io.File(data.m_location).listFiles(f -> new java.io.File(f, "archive.hda").isFile());
    try
    {
      if (dirs != null || data.m_name.equalsIgnoreCase(ownCollection()))
      {
        zendatra.data.DataResultSet archives = new zendatra.data.DataResultSet(new String[] {"aArchiveName"});
        for (java.io.File dir : (dirs == null) ? new java.io.File[0] : dirs)
        {
          archives.addRowWithList(java.util.List.of(readArchiveFileForCollection(data.m_name, dir.getName(), false)
            .getActiveAllowMissing("aArchiveName")));
        }
        DataBinder collection = new DataBinder();
        collection.addResultSet("Archives", archives);
        FileUtils.checkOrCreateDirectory(data.m_location, 4);
        ResourceUtils.serializeDataBinder(data.m_location, "collection.hda", collection, true, false);
      }
    }
    catch (ServiceException e)
    {
      zendatra.common.Report.error("archiver", "!csArchiverWriteError," + data.m_name, e);
    }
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

  /** The columns of an archive's BatchFiles table (exports.hda): one row a batch file. */
  public static final String[] BATCHFILE_COLUMNS = {"aBatchFile", "aState", "IDC_Name", "aIsTableBatch",
    "aNumDocuments"};

  /** The archive's list of batch files (exports.hda of its directory); empty when there is none. */
  public static DataBinder readExportsFile(String archiveDir, String lockDir) throws ServiceException
  {
    DataBinder binder = new DataBinder();
    ResourceUtils.serializeDataBinder(archiveDir, "exports.hda", binder, false, false);
    return binder;
  }

  public static void writeExportsFile(String archiveDir, DataBinder binder) throws ServiceException
  {
    FileUtils.checkOrCreateDirectory(archiveDir, 4);
    ResourceUtils.serializeDataBinder(archiveDir, "exports.hda", binder, true, false);
  }

  /** A batch file of the archive, by its path relative to the archive's directory. */
  public static DataBinder readBatchData(String archiveDir, String batchName) throws ServiceException
  {
    DataBinder binder = new DataBinder();
    ResourceUtils.serializeDataBinder(archiveDir, batchName, binder, false, true);
    return binder;
  }

  public static DataBinder readArchiveFile(String collectionDir, String archive, boolean mustExist)
    throws ServiceException
  {
    DataBinder binder = new DataBinder();
    ResourceUtils.serializeDataBinder(buildArchiveDirectory(collectionDir, archive), "archive.hda", binder, false,
      mustExist);
    return binder;
  }
}
