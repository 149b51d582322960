package oracle.wcc.adf.vc;

import java.io.Serializable;

import javax.security.auth.login.LoginException;

import oracle.adf.share.ADFContext;

import weblogic.security.URLCallbackHandler;
import weblogic.security.services.Authentication;

/**
 * Asks the signed-in user for the password again before an action that needs it (a signed
 * workflow approval): the password typed is checked with the application server's
 * authentication; the MAX_ATTEMPTS-th failure in a row says so (in a popup the count then starts
 * again, elsewhere the user must sign in anew).
 */
public class AuthenticatorBean implements Serializable
{
  public enum Result { SUCCESS, FAILURE, FAILURE_MAX_ATTEMPTS }

  public static final int MAX_ATTEMPTS = 3;

  private String m_Password;
  private int m_FailedAttempts;

  public String getPassword()
  {
    return m_Password;
  }

  public void setPassword(String password)
  {
    m_Password = password;
  }

  /** Forgets the password typed and the failures counted. */
  public void reset()
  {
    m_Password = null;
    m_FailedAttempts = 0;
  }

  /** Checks the password typed for the signed-in user; inPopup lets the user try again after the last failure. */
  public Result reauthenticate(boolean inPopup)
  {
    final String user = ADFContext.getCurrent().getSecurityContext().getUserName();
    try
    {
      Authentication.login(new URLCallbackHandler(user, (m_Password == null) ? "" : m_Password));
      m_FailedAttempts = 0;
      return Result.SUCCESS;
    }
    catch (LoginException e)
    {
      if (++m_FailedAttempts < MAX_ATTEMPTS)
      {
        return Result.FAILURE;
      }
      if (inPopup)
      {
        m_FailedAttempts = 0;
      }
      return Result.FAILURE_MAX_ATTEMPTS;
    }
  }
}
