/*
 * Gives the imaging services for one session.
 */
package oracle.imaging;

/**
 * A factory comes from login, and its getters then hand out the services of that session. Each
 * getter may throw ImagingException. logout ends the session.
 */
public interface ServicesFactory
{
  InputService getInputService() throws ImagingException;

  TicketService getTicketService() throws ImagingException;

  BatchService getBatchService() throws ImagingException;

  LocalDocumentService getDocumentService() throws ImagingException;

  PreferenceService getPreferenceService() throws ImagingException;

  LifecycleService getLifecycleService() throws ImagingException;

  DocumentContentService getDocumentContentService() throws ImagingException;

  ConnectionService getConnectionService() throws ImagingException;

  SecurityService getSecurityService() throws ImagingException;

  ApplicationService getApplicationService() throws ImagingException;

  SearchService getSearchService() throws ImagingException;

  ImportExportService getImportExportService() throws ImagingException;

  /** The session's user. */
  SecurityMember getUserInfo() throws ImagingException;

  /**
   * The session user's groups, and below it roles, returned as SecurityMembers of type GROUP and
   * ROLE.
   */
  java.util.List<SecurityMember> getUserGroups() throws ImagingException;

  java.util.List<SecurityMember> getUserRoles() throws ImagingException;

  /** Ends the session. */
  void logout() throws ImagingException;

  /** The services for the token's user, in a new session. */
  static ServicesFactory login(UserToken credentials, java.util.Locale locale) throws ImagingException
  {
    // A static interface method, so callers start a session through ServicesFactory alone and
    // never name the in-process implementation class.
    return oracle.imaging.factory.InProcessServicesFactory.login(credentials, locale);
  }
}
