/*
 * Stand-in of the host server core: the service class of the archiver's services. Before its
 * actions it caches the collection (IDC_Name, else the server's own) as CollectionData and the
 * directory of the archive aArchiveName as ArchiveDir.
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
}
