/*
 * Stand-in of the application server's naming client: the context of the application server
 * stand-in's naming service (weblogic.Server) at the provider address t3://HOST:PORT, asked over
 * HTTP as the user of the security principal and credentials, else anonymously (its /imaging/naming). A JMS queue
 * it names is that queue of the server's broker, a connection factory one of the broker at the
 * address the server gives (the broker on loopback, -Djms.port); other names are not found.
 */
package weblogic.jndi;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Hashtable;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.spi.InitialContextFactory;

public class WLInitialContextFactory implements InitialContextFactory
{
  public Context getInitialContext(Hashtable<?, ?> env) throws NamingException
  {
    String url = String.valueOf(env.get(Context.PROVIDER_URL)).replaceFirst("^t3s?://", "http://");
    String user = env.get(Context.SECURITY_PRINCIPAL) + ":" + env.get(Context.SECURITY_CREDENTIALS);
    return new InitialContext(true)
    {
      @Override
      public Object lookup(String name) throws NamingException
      {
        String[] answer;
        try
        {
          HttpURLConnection c = (HttpURLConnection) new URL(url + "/imaging/naming?name="
            + URLEncoder.encode(name, StandardCharsets.UTF_8)).openConnection();
          if (env.get(Context.SECURITY_PRINCIPAL) != null)
          {
            c.setRequestProperty("Authorization", "Basic "
              + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
          }
          if (c.getResponseCode() != 200)
          {
            throw new NameNotFoundException(name + " (" + c.getResponseCode() + ")");
          }
          answer = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim().split(" ", 2);
        }
        catch (IOException e)
        {
          NamingException ne = new ServiceUnavailableException(url);
          ne.setRootCause(e);
          throw ne;
        }
        return answer[0].equals("queue") ? new org.apache.activemq.command.ActiveMQQueue(answer[1])
          : new org.apache.activemq.ActiveMQConnectionFactory(answer[1]);
      }

      @Override
      public void close()
      {
      }
    };
  }
}
