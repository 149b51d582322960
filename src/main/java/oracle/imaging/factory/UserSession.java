/*
 * The user a request was authenticated as.
 */
package oracle.imaging.factory;

public class UserSession
{
  private final String userName;

  public UserSession(String userName)
  {
    this.userName = userName;
  }

  public String getUserName()
  {
    return userName;
  }
}
