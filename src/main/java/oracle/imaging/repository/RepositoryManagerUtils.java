/*
 * Helpers about repositories and their documents.
 */
package oracle.imaging.repository;

import java.text.MessageFormat;

import oracle.imaging.Application;
import oracle.imaging.Connection;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.common.DefinitionManager;

public class RepositoryManagerUtils
{
  /** The kind of repository a connection leads to, whether it is set up for imaging, and its properties (the connection's settings). */
  public static RepositoryDetail getRepositoryDetail(Connection connection) throws ImagingException
  {
    RepositoryInitializer repository = RepositoryInitializer.getInstance(connection, null);
    RepositoryDetail detail = new RepositoryDetail();
    detail.setRepositoryType(repository.getRepositoryType());
    detail.setImagingCapable(repository.isRepositoryConfigured());
    detail.setRepositoryProperties(connection.getDetails());
    return detail;
  }

  /**
   * The address a document is viewed at: its application's viewer address format
   * (IPM_VIEWER_URL_FORMAT) filled with the document id; null when the application keeps none.
   */
  public static String getDocumentUrl(String documentId) throws ImagingException
  {
    ApplicationContext contextData = getApplicationContextData(documentId);
    String format = contextData == null ? null : contextData.get("IPM_VIEWER_URL_FORMAT");
    return format == null ? null : MessageFormat.format(format, documentId);
  }

  /** The context data of a document's application, whose id is the document id's text before the first dot. */
  static ApplicationContext getApplicationContextData(String documentId) throws ImagingException
  {
    long appId = Long.parseLong(documentId.substring(0, documentId.indexOf('.')));
    return new DefinitionManager<Application>(Application.class, DefinitionManager.Ability.SYSTEM_VIEW)
      .getApplicationContextData(new NameId(appId));
  }
}
