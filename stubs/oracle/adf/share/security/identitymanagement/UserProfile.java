/*
 * Stand-in of the application framework's user profile from the identity store: a user's preferred
 * language and time zone, from the system properties adf.user.NAME.language and
 * adf.user.NAME.timeZone (no identity store here).
 */
package oracle.adf.share.security.identitymanagement;

public class UserProfile
{
  private final String m_UserName;

  public UserProfile(String userName)
  {
    m_UserName = userName;
  }

  public String getPreferredLanguage()
  {
    return System.getProperty("adf.user." + m_UserName + ".language");
  }

  public String getTimeZone()
  {
    return System.getProperty("adf.user." + m_UserName + ".timeZone");
  }
}
