/*
 * The imaging services of this server for one logged-in session (ServicesFactory.login).
 */
package oracle.imaging.factory;

import java.util.Locale;

import oracle.imaging.ImagingException;
import oracle.imaging.SecurityMember;
import oracle.imaging.UserToken;
import oracle.imaging.commonagent.ServicesFactoryManager;
import oracle.imaging.session.SessionData;

public class InProcessServicesFactory extends ServicesFactoryManager.Local
{
  private final SessionData sessionData;

  public InProcessServicesFactory(SessionData sessionData)
  {
    super(sessionData);
    this.sessionData = sessionData;
  }

  /**
   * Logs the token's user in: an agent token gets the agents' session, any other the user with its
   * groups and roles from the identity store.
   */
  public static InProcessServicesFactory login(UserToken credentials, Locale locale) throws ImagingException
  {
    if (credentials instanceof AgentUserToken)
    {
      return new InProcessServicesFactory(
        new SessionData(locale, new SecurityMember(credentials.getUserName(), SecurityMember.Type.USER), true));
    }
    return new InProcessServicesFactory(
      new BaseLoginServiceImpl(null).login(new UserSession(credentials.getUserName()), locale, false));
  }

  public SessionData getSessionData()
  {
    return sessionData;
  }

  /** Discovers the composites, operations and payloads of the session's workflow connections. */
  public oracle.imaging.bpel.BpelDiscoveryService getBpelDiscoveryService()
  {
    return new oracle.imaging.bpel.BpelDiscoveryService(getConnectionService());
  }
}
