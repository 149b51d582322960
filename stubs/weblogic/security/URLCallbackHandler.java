/*
 * Stand-in of the application server's callback handler for a user name and password.
 */
package weblogic.security;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

public class URLCallbackHandler implements CallbackHandler
{
  private final String username;
  private final String password;

  public URLCallbackHandler(String username, String password)
  {
    this.username = username;
    this.password = password;
  }

  public URLCallbackHandler(String username, byte[] password)
  {
    this(username, password == null ? null : new String(password));
  }

  public void handle(Callback[] callbacks)
  {
    for (Callback callback : callbacks)
    {
      if (callback instanceof NameCallback)
      {
        ((NameCallback) callback).setName(username);
      }
      else if (callback instanceof PasswordCallback)
      {
        ((PasswordCallback) callback).setPassword(password == null ? null : password.toCharArray());
      }
    }
  }
}
