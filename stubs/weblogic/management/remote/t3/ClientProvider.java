/*
 * Stand-in of the application server's JMX client for its t3 protocol: a t3://HOST:PORT/jndi/NAME
 * address is reached through the JDK's RMI connector at service:jmx:rmi:///jndi/rmi://HOST:PORT/NAME,
 * with the JNDI principal and credentials as the connector's credentials.
 */
package weblogic.management.remote.t3;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

public class ClientProvider implements JMXConnectorProvider
{
  public JMXConnector newJMXConnector(JMXServiceURL url, Map<String, ?> environment) throws IOException
  {
    String name = url.getURLPath().replaceFirst("^/jndi/", "");
    JMXServiceURL rmi = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + url.getHost() + ":" + url.getPort() + "/" + name);
    Map<String, Object> env = new HashMap<>();
    if (environment.get(Context.SECURITY_PRINCIPAL) != null)
    {
      env.put(JMXConnector.CREDENTIALS, new String[] {(String) environment.get(Context.SECURITY_PRINCIPAL),
        (String) environment.get(Context.SECURITY_CREDENTIALS)});
    }
    return JMXConnectorFactory.newJMXConnector(rmi, env);
  }
}
