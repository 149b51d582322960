/*
 * The viewer cache manager: a document's version (-1 for its latest) is queued to be rendered into
 * the cache, as a message (object type, document id, page, version) on the fill queue
 * jms/viewer/FillViewerCacheQueue at the priority asked for, unless it is queued, being rendered or
 * in the cache already; its status, page count and page sizes are read from the cache's storage.
 */
package oracle.imaging.viewer.cache.manager;

import java.util.List;
import java.util.Locale;

import javax.ejb.Stateless;
import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.imaging.RenderingException;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectID;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectStatus;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectType;
import oracle.imaging.viewer.cache.cachedobject.PageInfo;
import oracle.imaging.viewer.cache.repository.RepositoryFactory;
import oracle.imaging.viewer.cache.storage.StorageAdaptorFactory;
import oracle.imaging.viewer.cache.storage.disk.StatusFile;

@Stateless(name = "CacheManager", mappedName = "ejb/oracle.imaging/viewer/CacheManager")
public class CacheManagerBean implements ViewerCache
{
  /**
   * The status is set to QUEUED_FOR_PROCESSING before the message is sent. A second caller then
   * finds it queued and returns without sending again. If sending fails, the earlier status is
   * written back.
   */
  public void addDocumentToCache(String documentId, long version, CachePriority priority, int maxPages)
    throws RenderingException
  {
    // A negative version is resolved first, so the status file and the message carry a real
    // version number.
    if (version < 0)
    {
      version = RepositoryFactory.loadRepository().findLatestVersion(documentId);
    }
    // A document version's status is kept under its page 1 id.
    CacheObjectID objectID = new CacheObjectID(documentId, CacheObjectType.DOCUMENT_PAGE, 1, version);
    StatusFile statusFile = new StatusFile(objectID, true);
    CacheObjectStatus status;
    try
    {
      status = statusFile.getCurrentStatus();
      // Returns without queuing when the status file lock was not obtained, or when the object is
      // already queued, processing or in the cache. NOT_CACHED, ERROR and TIMEOUT go on, so a
      // failed render is queued again.
      if (!statusFile.isLockAttained() || status == CacheObjectStatus.QUEUED_FOR_PROCESSING
        || status == CacheObjectStatus.PROCESSING || status == CacheObjectStatus.IN_CACHE)
      {
        return;
      }
      statusFile.setCurrentStatus(CacheObjectStatus.QUEUED_FOR_PROCESSING);
    }
    finally
    {
      // Closing here means the status file is not held open during the JMS lookups and send.
      statusFile.close();
    }
    Connection connection = null;
    try
    {
      InitialContext context = new InitialContext();
      connection = ((ConnectionFactory) context.lookup("jms/ipm/IpmConnectionFactory")).createConnection();
      Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
      MessageProducer producer = session.createProducer((Queue) context.lookup("jms/viewer/FillViewerCacheQueue"));
      // CACHE_PRIORITY_LOW becomes JMS priority 2, and any other priority, MED included, becomes
      // 5.
      producer.setPriority(priority == CachePriority.CACHE_PRIORITY_LOW ? 2 : 5);
      BytesMessage message = session.createBytesMessage();
      // Fields are written as UTF, UTF, int and long in this order, and a reader must read them
      // back in the same order.
      message.writeUTF(objectID.getObjectType().name());
      message.writeUTF(documentId);
      message.writeInt(objectID.getPageNumber());
      message.writeLong(version);
      producer.send(message);
    }
    catch (NamingException | JMSException e)
    {
      // Restores the status read before queuing, so the object is not left QUEUED with no message
      // behind it. This happens only if the lock is obtained again.
      StatusFile failedStatusFile = new StatusFile(objectID, true);
      try
      {
        if (failedStatusFile.isLockAttained())
        {
          failedStatusFile.setCurrentStatus(status);
        }
      }
      finally
      {
        failedStatusFile.close();
      }
      throw new RenderingException(Locale.getDefault(), e, "TCM-92712", new Object[0]);
    }
    finally
    {
      try
      {
        // A failure while closing is ignored so it cannot replace the outcome of the send.
        if (connection != null)
        {
          connection.close();
        }
      }
      catch (JMSException e)
      {
        // the message is sent
      }
    }
  }

  /** The version asked for, the latest where it is -1 (or null). */
  private static long version(String documentId, Long version) throws RenderingException
  {
    // For example, null or -1 gives the latest version, while 3 stays 3.
    return version == null || version < 0 ? RepositoryFactory.loadRepository().findLatestVersion(documentId) : version;
  }

  public int getDocumentPageCount(String documentId, long version) throws RenderingException
  {
    version = version(documentId, version);
    // Only NOT_CACHED gives -1; any other status, ERROR included, asks storage for the count.
    if (getDocumentStatus(documentId, version) == CacheObjectStatus.NOT_CACHED)
    {
      return -1;
    }
    return StorageAdaptorFactory.loadStorageAdaptor().getDocumentPageCount(
      new CacheObjectID(documentId, CacheObjectType.DOCUMENT_PAGE, 1, version));
  }

  public CacheObjectStatus getDocumentStatus(String documentId, long version) throws RenderingException
  {
    return StorageAdaptorFactory.loadStorageAdaptor().getDocumentState(documentId, version(documentId, version));
  }

  public List<PageInfo> getDocumentPageInfo(String documentId, Long version) throws RenderingException
  {
    return StorageAdaptorFactory.loadStorageAdaptor().getDocumentPageInfo(documentId, version(documentId, version));
  }
}
