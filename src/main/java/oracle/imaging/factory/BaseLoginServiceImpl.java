/*
 * Logs callers in and out of the imaging services. The caller is the user the web service request
 * was authenticated as; its session holds the user, its groups from the identity store and its
 * application roles.
 */
package oracle.imaging.factory;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.ws.WebServiceContext;

import oracle.imaging.ImagingException;
import oracle.imaging.SecurityMember;
import oracle.imaging.security.opss.IdentityManager;
import oracle.imaging.security.opss.PolicyManager;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;

public class BaseLoginServiceImpl
{
  private final WebServiceContext wsContext;

  public BaseLoginServiceImpl(WebServiceContext wsContext)
  {
    this.wsContext = wsContext;
  }

  /** For a caller known by its security subject (a REST call). */
  public BaseLoginServiceImpl()
  {
    this(null);
  }

  /** The user of the subject the call runs as; a call without one is refused. */
  public UserSession getUserSession(javax.security.auth.Subject subject) throws ImagingException
  {
    oracle.security.jps.util.PrincipalHolder holder = oracle.security.jps.util.SubjectUtil.getUserPrincipalHolder(subject);
    if (holder == null)
    {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-00001", new String[0]);
    }
    return new UserSession(holder.getPrincipal().getName());
  }

  /** The user the request was authenticated as; a request without one is refused. */
  public UserSession getUserSession(Locale locale) throws ImagingException
  {
    Principal principal = wsContext == null ? null : wsContext.getUserPrincipal();
    if (principal == null)
    {
      throw new ImagingException(locale, "TCM-00001", new String[0]);
    }
    return new UserSession(principal.getName());
  }

  /** A session for the user, with its groups and roles. */
  public SessionData login(UserSession userSession, Locale locale, boolean agent) throws ImagingException
  {
    SessionData sessionData = new SessionData(locale, null, agent);
    SessionContext.setSessionData(sessionData);
    sessionData.setUser(IdentityManager.getInstance().getUserMemberByName(userSession.getUserName()));
    sessionData.setGroups(PolicyManager.getInstance().getUserSecurityGroupMembers(userSession.getUserName()));
    sessionData.setRoles(PolicyManager.getInstance().getUserSecurityRoleMembers(sessionData));
    return sessionData;
  }

  /** Ends the session: a file it still holds is removed. */
  public void logout(SessionData sessionData) throws ImagingException
  {
    requireSession(sessionData);
    sessionData.deleteUploadFile();
  }

  public SecurityMember getUserInfo(SessionData sessionData) throws ImagingException
  {
    return requireSession(sessionData).getUser();
  }

  /** The groups of the session's user; none without a session. */
  public List<SecurityMember> getUserGroups(SessionData sessionData)
  {
    return sessionData == null ? new ArrayList<SecurityMember>() : sessionData.getGroups();
  }

  /** The roles of the session's user; none without a session. */
  public List<SecurityMember> getUserRoles(SessionData sessionData)
  {
    return sessionData == null ? new ArrayList<SecurityMember>() : sessionData.getRoles();
  }

  private static SessionData requireSession(SessionData sessionData) throws ImagingException
  {
    if (sessionData == null)
    {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-00001", new String[0]);
    }
    SessionContext.setSessionData(sessionData);
    return sessionData;
  }
}
