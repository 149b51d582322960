/* Stand-in of the remote client library of the content server: the user a request runs as. */
package oracle.stellent.ridc;

public class IdcContext
{
  protected String m_user;
  protected String m_password;

  public IdcContext(String user)
  {
    m_user = user;
  }

  public IdcContext(String user, String password)
  {
    m_user = user;
    m_password = password;
  }

  public String getUser()
  {
    return m_user;
  }

  public String getPassword()
  {
    return m_password;
  }

  /** The user this context acts for, when it impersonates one; none here. */
  public String retrieveImpersonatee()
  {
    return null;
  }
}
