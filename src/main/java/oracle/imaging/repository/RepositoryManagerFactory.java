/*
 * Finds the repository of a connection, of an application (by its context) or of a document (its
 * id begins with its application's id and a dot; the application's context names the repository
 * connection). A connection to a content server (repository type UCM) leads to its
 * UcmRepositoryManager; an unknown connection, or one of another kind, to none (TCM-99009).
 */
package oracle.imaging.repository;

import oracle.imaging.Connection;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.connection.ConnectionServiceImpl;
import oracle.imaging.repository.ucm.UcmRepositoryManager;
import oracle.imaging.session.SessionContext;

public class RepositoryManagerFactory
{
  public static RepositoryManager getInstance(NameId connectionId) throws ImagingException
  {
    Connection connection = null;
    if (connectionId != null)
    {
      ConnectionServiceImpl connections = new ConnectionServiceImpl();
      connections.enableSystemView(RepositoryManagerFactory.class);
      try
      {
        connection = connections.getConnection(connectionId,
          Connection.SectionSet.of(Connection.SectionFlag.PROPERTIES, Connection.SectionFlag.DETAILS));
      }
      catch (ImagingException e)
      {
        throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-99009", new String[] {String.valueOf(connectionId)});
      }
    }
    if (connection == null || RepositoryInitializer.getInstance(connection, null).getRepositoryType() == null)
    {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-99009", new String[] {String.valueOf(connectionId)});
    }
    return new UcmRepositoryManager(connection, RepositoryManagerUtils.getRepositoryDetail(connection));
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
      if (dot < 0)
      {
        return getInstance((NameId) null);
      }
      return getInstance(RepositoryManagerUtils.getApplicationContextData(documentId));
    }
    catch (NumberFormatException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-99009", new String[] {documentId});
    }
  }
}
