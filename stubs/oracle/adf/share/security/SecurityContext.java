/* Stand-in of the application framework's security context: the authenticated user of the request, if any, and its profile. */
package oracle.adf.share.security;

import oracle.adf.share.security.identitymanagement.UserProfile;

public class SecurityContext
{
  private final String m_UserName;
  private final UserProfile m_UserProfile;

  /** The context of the user, or of an anonymous caller for null. */
  public SecurityContext(String userName)
  {
    m_UserName = userName;
    m_UserProfile = new UserProfile(userName);
  }

  public boolean isAuthenticated()
  {
    return m_UserName != null;
  }

  /** The user's name; anonymous when no user is authenticated. */
  public String getUserName()
  {
    return m_UserName == null ? "anonymous" : m_UserName;
  }

  /** The authenticated user's principal, or null. */
  public java.security.Principal getUserPrincipal()
  {
    return m_UserName == null ? null : (java.security.Principal) () -> m_UserName;
  }

  public UserProfile getUserProfile()
  {
    return m_UserProfile;
  }
}
