/*
 * Finds the repository of a connection, of an application (by its context) or of a document (its
 * id begins with its application's id and a dot; the application's context names the repository
 * connection). The repository managers belong to the
 * document part of the imaging server, which this build does not hold yet: a repository is not
 * found.
 */
package oracle.imaging.repository;

import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.session.SessionContext;

public class RepositoryManagerFactory
{
  public static RepositoryManager getInstance(NameId connectionId) throws ImagingException
  {
    throw new ImagingException(SessionContext.getUserLocale(), "TCM-99009", new String[] {String.valueOf(connectionId)});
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
