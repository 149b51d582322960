/*
 * Stand-in of the host server core: the service class of the archiver's services. Before its
 * actions it caches the collection (IDC_Name, else the server's own) as CollectionData and the
 * directory of the archive aArchiveName as ArchiveDir. Its own actions list (GET_ARCHIVES), add
 * (ADD_ARCHIVE), edit (EDIT_ARCHIVE, EDIT_ARCHIVEDATA) and delete (DELETE_ARCHIVE) the collection's archives.
 */
package zendatra.server;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.server.archive.ArchiveUtils;
import zendatra.shared.CollectionData;

public class ArchiveService extends Service
{
  @Override
  public void preActions() throws ServiceException
  {
    CollectionData collection = ArchiveUtils.getCollection(m_binder);
    DataBinder collectionData = new DataBinder();
    collectionData.putLocal("IDC_Name", collection.m_name);
    collectionData.putLocal("aCollectionLocation", collection.m_location);
    setCachedObject("CollectionData", collectionData);
    String archive = m_binder.getLocal("aArchiveName");
    if (archive != null)
    {
      setCachedObject("ArchiveDir", ArchiveUtils.buildArchiveDirectory(collection.m_location, archive));
    }
    super.preActions();
  }

  /** Creates the archive aArchiveName in the collection: its directory and its archive.hda. */
  public void addArchive() throws ServiceException, DataException
  {
    CollectionData collection = ArchiveUtils.getCollection(m_binder);
    String archive = m_binder.get("aArchiveName");
    DataBinder archiveData = new DataBinder();
    archiveData.putLocal("IDC_Name", collection.m_name);
    archiveData.putLocal("aArchiveName", archive);
    String description = m_binder.getLocal("aArchiveDescription");
    archiveData.putLocal("aArchiveDescription", description == null ? "" : description);
    ArchiveUtils.writeArchiveFile(ArchiveUtils.buildArchiveDirectory(collection.m_location, archive), archiveData,
      false);
  }

  /**
   * The collection's archives (Archives: name and description) and their settings (ArchiveData: the
   * same, with the archive.hda as aArchiveData).
   */
  public void getArchives() throws ServiceException, DataException
  {
    CollectionData collection = ArchiveUtils.getCollection(m_binder);
    zendatra.data.DataResultSet archives = new zendatra.data.DataResultSet(new String[] {"aArchiveName", "aArchiveDescription"});
    zendatra.data.DataResultSet data = new zendatra.data.DataResultSet(new String[] {"aArchiveName", "aArchiveDescription",
      "aArchiveData"});
    java.io.File[] dirs = new java.io.File(collection.m_location).listFiles(f -> new java.io.File(f, "archive.hda").isFile());
    java.util.Arrays.sort(dirs == null ? new java.io.File[0] : dirs);
    for (java.io.File dir : (dirs == null) ? new java.io.File[0] : dirs)
    {
      DataBinder archive = ArchiveUtils.readArchiveFileForCollection(collection.m_name, dir.getName(), true);
      java.io.StringWriter hda = new java.io.StringWriter();
      try
      {
        archive.send(hda);
      }
      catch (java.io.IOException e)
      {
        throw new ServiceException(e, "!csArchiverReadError," + dir.getName());
      }
      String description = archive.getLocal("aArchiveDescription");
      archives.addRow(new java.util.Vector<>(java.util.Arrays.asList(archive.getLocal("aArchiveName"),
        description == null ? "" : description)));
      data.addRow(new java.util.Vector<>(java.util.Arrays.asList(archive.getLocal("aArchiveName"),
        description == null ? "" : description, hda.toString())));
    }
    m_binder.addResultSet("Archives", archives);
    m_binder.addResultSet("ArchiveData", data);
  }

  /** The archive's settings that EditItems names (comma list) take the request's values. */
  public void editArchiveData() throws ServiceException, DataException
  {
    CollectionData collection = ArchiveUtils.getCollection(m_binder);
    String archive = m_binder.get("aArchiveName");
    DataBinder archiveData = ArchiveUtils.readArchiveFileForCollection(collection.m_name, archive, true);
    String items = m_binder.getLocal("EditItems");
    for (String item : (items == null) ? new String[0] : items.split(","))
    {
      if (!item.trim().isEmpty() && m_binder.getLocal(item.trim()) != null)
      {
        archiveData.putLocal(item.trim(), m_binder.getLocal(item.trim()));
      }
    }
    archiveData.putLocal("IDC_Name", collection.m_name);
    ArchiveUtils.writeArchiveFile(ArchiveUtils.buildArchiveDirectory(collection.m_location, archive), archiveData,
      false);
  }

  /** Deletes the archive aArchiveName: its directory. */
  public void deleteArchive() throws ServiceException, DataException
  {
    CollectionData collection = ArchiveUtils.getCollection(m_binder);
    zendatra.common.FileUtils.deleteDirectory(new java.io.File(ArchiveUtils.buildArchiveDirectory(collection.m_location,
      m_binder.get("aArchiveName"))), true);
  }
}
