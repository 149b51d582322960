/*
 * Stand-in of the application server's authentication service: a user name and password are
 * checked against the server's users (-Dweblogic.users=user/password,...), as weblogic.Server's
 * HTTP basic realm checks them; the subject holds the user's principal, other credentials fail the
 * login (FailedLoginException).
 */
package weblogic.security.services;

import java.io.IOException;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

import weblogic.security.principal.WLSUserImpl;

public class Authentication
{
  public static Subject login(CallbackHandler handler) throws LoginException
  {
    NameCallback name = new NameCallback("username");
    PasswordCallback password = new PasswordCallback("password", false);
    try
    {
      handler.handle(new Callback[] { name, password });
    }
    catch (IOException | UnsupportedCallbackException e)
    {
      throw new LoginException(e.toString());
    }
    String given = name.getName() + "/" + (password.getPassword() == null ? "" : new String(password.getPassword()));
    for (String entry : System.getProperty("weblogic.users", "").split(","))
    {
      if (entry.trim().equals(given))
      {
        Subject subject = new Subject();
        subject.getPrincipals().add(new WLSUserImpl(name.getName()));
        return subject;
      }
    }
    throw new javax.security.auth.login.FailedLoginException("Authentication failed for " + name.getName());
  }
}
