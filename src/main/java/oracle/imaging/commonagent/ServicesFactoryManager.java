/*
 * Gives an agent the services, running in the agent's own session.
 */
package oracle.imaging.commonagent;

import java.util.Locale;

import oracle.imaging.ApplicationService;
import oracle.imaging.BatchService;
import oracle.imaging.ConnectionService;
import oracle.imaging.DocumentContentService;
import oracle.imaging.InputService;
import oracle.imaging.LifecycleService;
import oracle.imaging.LocalDocumentService;
import oracle.imaging.PreferenceService;
import oracle.imaging.SecurityService;
import oracle.imaging.SecurityMember;
import oracle.imaging.ServicesFactory;
import oracle.imaging.TicketService;
import oracle.imaging.application.ApplicationServiceImpl;
import oracle.imaging.batch.BatchServiceImpl;
import oracle.imaging.connection.ConnectionServiceImpl;
import oracle.imaging.document.DocumentServiceImpl;
import oracle.imaging.input.InputServiceImpl;
import oracle.imaging.lifecycle.LifecycleServiceImpl;
import oracle.imaging.security.SecurityServiceImpl;
import oracle.imaging.session.SessionData;
import oracle.imaging.system.PreferenceServiceImpl;
import oracle.imaging.urlticket.TicketServiceImpl;

/**
 * Builds one agent session when constructed and one Local factory over it, so every service from
 * the factory runs in that session as the agent user.
 */
public class ServicesFactoryManager
{
  /** The user the agents run as. */
  public static final String AGENT_USER = "ipmagent";

  private final SessionData sessionData;
  private final ServicesFactory servicesFactory;

  public ServicesFactoryManager()
  {
    // The member is typed USER, so the session is that of a user named ipmagent, in the JVM's
    // default locale.
    sessionData = new SessionData(Locale.getDefault(), new SecurityMember(AGENT_USER, SecurityMember.Type.USER), true);
    // The factory and getSessionData hand out this one SessionData object.
    servicesFactory = new Local(sessionData);
  }

  public SessionData getSessionData()
  {
    return sessionData;
  }

  public ServicesFactory getServicesFactory()
  {
    return servicesFactory;
  }

  /** The services of this server in the session given. */
  public static class Local implements ServicesFactory
  {
    /**
     * Every service and login call below is given this same session.
     */
    private final SessionData sessionData;

    public Local(SessionData sessionData)
    {
      this.sessionData = sessionData;
    }

    @Override
    public InputService getInputService()
    {
      // Each getter builds a new service object per call, and none is cached.
      return new InputServiceImpl(sessionData);
    }

    @Override
    public TicketService getTicketService()
    {
      return new TicketServiceImpl(sessionData);
    }

    @Override
    public PreferenceService getPreferenceService()
    {
      return new PreferenceServiceImpl(sessionData);
    }

    @Override
    public LifecycleService getLifecycleService()
    {
      return new LifecycleServiceImpl(sessionData);
    }

    @Override
    public BatchService getBatchService()
    {
      return new BatchServiceImpl(sessionData);
    }

    @Override
    public LocalDocumentService getDocumentService()
    {
      // The document and content services are both DocumentServiceImpl, a new instance for each
      // call, typed to the interface each getter returns.
      return new DocumentServiceImpl(sessionData);
    }

    @Override
    public DocumentContentService getDocumentContentService()
    {
      return new DocumentServiceImpl(sessionData);
    }

    @Override
    public ConnectionService getConnectionService()
    {
      return new ConnectionServiceImpl(sessionData);
    }

    @Override
    public SecurityService getSecurityService()
    {
      return new SecurityServiceImpl(sessionData);
    }

    @Override
    public ApplicationService getApplicationService()
    {
      return new ApplicationServiceImpl(sessionData);
    }

    @Override
    public oracle.imaging.SearchService getSearchService()
    {
      return new oracle.imaging.search.SearchServiceImpl(sessionData);
    }

    @Override
    public oracle.imaging.ImportExportService getImportExportService()
    {
      return new oracle.imaging.importexport.ImportExportServiceImpl(sessionData);
    }

    @Override
    public SecurityMember getUserInfo()
    {
      // The member the session was built with; for the manager's factory, the ipmagent user.
      return sessionData.getUser();
    }

    @Override
    public java.util.List<SecurityMember> getUserGroups()
    {
      // Groups, roles and logout each go through a new BaseLoginServiceImpl, handed this session.
      return new oracle.imaging.factory.BaseLoginServiceImpl().getUserGroups(sessionData);
    }

    @Override
    public java.util.List<SecurityMember> getUserRoles()
    {
      return new oracle.imaging.factory.BaseLoginServiceImpl().getUserRoles(sessionData);
    }

    @Override
    public void logout() throws oracle.imaging.ImagingException
    {
      // Logout acts on the session that every service from this factory, and the manager, share.
      new oracle.imaging.factory.BaseLoginServiceImpl().logout(sessionData);
    }
  }
}
