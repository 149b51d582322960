/* Stand-in of the environment-move (test to production) framework that loads and calls the plug-in: connects to the domain's admin server over JMX (RMI connector at HOST:PORT). */
package oracle.as.t2p.sdk.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class WLSUtil
{
  /** The admin server's MBeans, signed in as the user with the password held in the file. */
  public static MBeanServerConnection getRunTimeMBeanServerConnection(String host, String port, String user,
    String passwordFile) throws IOException
  {
    Map<String, Object> env = new HashMap<>();
    String password = new String(Files.readAllBytes(Paths.get(passwordFile)), StandardCharsets.UTF_8).trim();
    env.put(JMXConnector.CREDENTIALS, new String[] {user, password});
    JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi");
    return JMXConnectorFactory.connect(url, env).getMBeanServerConnection();
  }
}
