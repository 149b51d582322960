/*
 * Finds the repository of a connection, of an application (by its context) or of a document (its
 * id begins with the repository connection's id and a dot). A repository is served by the
 * manager registered for its connection's id.
 */
package oracle.imaging.repository;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.session.SessionContext;

public class RepositoryManagerFactory
{
  private static final Map<Long, RepositoryManager> managers = new ConcurrentHashMap<Long, RepositoryManager>();

  /** Serves the repository of the connection with this manager. */
  public static void register(long connectionId, RepositoryManager manager)
  {
    managers.put(connectionId, manager);
  }

  public static RepositoryManager getInstance(NameId connectionId) throws ImagingException
  {
    RepositoryManager manager = connectionId == null ? null : managers.get(connectionId.getId());
    if (manager == null)
    {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-99009", new String[] {String.valueOf(connectionId)});
    }
    return manager;
  }

  public static RepositoryManager getInstance(ApplicationContext contextData) throws ImagingException
  {
    String id = contextData == null ? null : contextData.get(ApplicationContext.REPOSITORY_ID);
    return getInstance(id == null ? null : new NameId(Long.parseLong(id)));
  }

  public static RepositoryManager getInstance(String documentId) throws ImagingException
  {
    int dot = documentId == null ? -1 : documentId.indexOf('.');
    try
    {
      return getInstance(dot < 0 ? null : new NameId(Long.parseLong(documentId.substring(0, dot))));
    }
    catch (NumberFormatException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-99009", new String[] {documentId});
    }
  }
}
