/*
 * Stand-in of the platform security API: the login module factory. Its user authentication
 * checks the name and password the callback handler gives against the users of the system
 * property weblogic.users ("user/password,user/password", as the application server stand-in).
 */
package oracle.security.jps.internal.api.jaas.module;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class JpsLoginModuleFactory
{
  public static JpsLoginModuleFactory getLoginModuleFactory()
  {
    return new JpsLoginModuleFactory();
  }

  public LoginContext getLoginContext(JpsLoginModuleType type, Subject subject, CallbackHandler handler)
    throws LoginException
  {
    Configuration config = new Configuration()
    {
      @Override
      public AppConfigurationEntry[] getAppConfigurationEntry(String name)
      {
        return new AppConfigurationEntry[] {new AppConfigurationEntry(UserAuthenticationLoginModule.class.getName(),
          AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Collections.<String, Object>emptyMap())};
      }
    };
    return new LoginContext(type.name(), subject, handler, config);
  }

  /** Authenticates the callback handler's user against weblogic.users. */
  public static class UserAuthenticationLoginModule implements LoginModule
  {
    private CallbackHandler m_handler;

    @Override
    public void initialize(Subject subject, CallbackHandler handler, Map<String, ?> sharedState, Map<String, ?> options)
    {
      m_handler = handler;
    }

    @Override
    public boolean login() throws LoginException
    {
      NameCallback name = new NameCallback("name");
      PasswordCallback password = new PasswordCallback("password", false);
      try
      {
        m_handler.handle(new Callback[] {name, password});
      }
      catch (Exception e)
      {
        throw new LoginException(e.toString());
      }
      char[] given = password.getPassword();
      for (String entry : System.getProperty("weblogic.users", "").split(","))
      {
        String[] up = entry.split("/", 2);
        if (up.length == 2 && up[0].trim().equals(name.getName()) && given != null
          && Arrays.equals(up[1].toCharArray(), given))
        {
          return true;
        }
      }
      throw new FailedLoginException("invalid user or password: " + name.getName());
    }

    @Override
    public boolean commit()
    {
      // Commit adds no principal to the subject, so a successful login leaves the subject as it
      // was; the platform's login module puts the authenticated user's principals into the subject
      // at commit, as JAAS login modules do.
      return true;
    }

    @Override
    public boolean abort()
    {
      return true;
    }

    @Override
    public boolean logout()
    {
      return true;
    }
  }
}
