/*
 * Runs the two configuration tools: the offline editor against a domain tree built in a temporary
 * directory, and the policy tool against an in-process JMX connector served through an RMI
 * registry on a free port. The editor tests read the tool's exit status and printed text through
 * runMain, then check the files it rewrote. The policy test registers a recording MBean in the
 * platform MBean server, runs the tool's main, and reads what was recorded. The registry,
 * connector and MBean are torn down afterwards, because the platform server and the RMI runtime
 * outlive the test.
 */
package oracle.ucm;

import static oracle.ucm.ClientToolsTest.runMain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXPrincipal;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import oracle.ucm.config.OfflineConfigEditor;
import oracle.ucm.config.WsSecurityConfig;

/** The configuration tools: offline edits of a domain's files, and a policy attached over JMX. */
public class ConfigToolsTest
{
  /**
   * JUnit gives each test a fresh empty directory here, so the domain trees and action files of
   * one test never reach another.
   */
  @TempDir
  File dir;

  @Test
  void offlineEditorEditsTheServerAndConfigFilesWithBackups() throws Exception
  {
    // The editor is expected to find the server file under ucm/cs/bin and the shared config under
    // ucm/cs/config, below the domain home given as --domainHome.
    File bin = new File(dir, "ucm/cs/bin");
    File config = new File(dir, "ucm/cs/config");
    bin.mkdirs();
    config.mkdirs();
    // The server file starts with MailServer=old, so the test can tell a replaced value from a
    // second, appended one.
    Files.write(new File(bin, "zendatra.cfg").toPath(),
      ("<?cfg jcharset=\"UTF8\"?>\nZendatraDir=" + dir + "/ucm/cs\nMailServer=old\n").getBytes());
    Files.write(new File(config, "config.cfg").toPath(), "<?cfg jcharset=\"UTF8\"?>\nOld=1\n".getBytes());
    File actions = new File(dir, "actions.txt");
    // One action per line as target: key=value; the # line is skipped, cs_zendatra reaches the
    // server file, cs_config reaches config.cfg, and nosuchfile is an unknown target.
    Files.write(actions.toPath(), ("# edits\ncs_zendatra: MailServer=mail.example.com\n"
      + "cs_config: HttpServerAddress=cs.example.com\nnosuchfile: X=1\n").getBytes());
    String[] run = runMain(OfflineConfigEditor.class, "--domainHome=" + dir, "--actions=" + actions,
      "--backupExtension=.bak");
    // The first element is checked as the exit status and the second, the tool's printed text,
    // doubles as the failure message; an unknown target is reported yet still leaves the status at
    // 0.
    assertEquals("0", run[0], run[1]);
    assertTrue(run[1].contains("\"nosuchfile\" not supported"), run[1]);
    String server = new String(Files.readAllBytes(new File(bin, "zendatra.cfg").toPath()));
    // The new value must be present and the old one gone, so the key was replaced rather than
    // added again.
    assertTrue(server.contains("MailServer=mail.example.com") && !server.contains("MailServer=old"), server);
    String cfg = new String(Files.readAllBytes(new File(config, "config.cfg").toPath()));
    // Old=1 surviving shows the edit is merged into config.cfg instead of rewriting the whole
    // file.
    assertTrue(cfg.contains("HttpServerAddress=cs.example.com") && cfg.contains("Old=1"), cfg);
    assertTrue(new File(bin, "zendatra.cfg.bak").isFile());
  }

  @Test
  void offlineEditorNeedsAnExistingDomainHome() throws Exception
  {
    // The domain home names a directory that was never made, so the run must end with status 1 and
    // name the missing directory.
    String[] run = runMain(OfflineConfigEditor.class, "--domainHome=" + dir + "/none", "--actions=x");
    assertEquals("1", run[0], run[1]);
    assertTrue(run[1].contains("domain home directory does not exist"), run[1]);
  }

  /** The admin server's policy-subject manager, as the tool sees it over JMX. */
  public interface PolicySubjectManagerMBean
  {
    /**
     * A standard MBean exposes only what its interface declares, so this is the one operation the
     * tool can call; the interface must stay public and named after the class plus MBean for the
     * platform server to accept the pair.
     */
    void attachPolicyReference(String subject, CompositeData policy);
  }

  /**
   * Records each attach as the subject, the policy's category item and its uri item joined by
   * spaces.
   */
  public static class PolicySubjectManager implements PolicySubjectManagerMBean
  {
    final List<String> m_attached = new ArrayList<>();

    public void attachPolicyReference(String subject, CompositeData policy)
    {
      m_attached.add(subject + " " + policy.get("category") + " " + policy.get("uri"));
    }
  }

  @Test
  void wsSecurityConfigAttachesThePolicyToTheLoginPort() throws Exception
  {
    int port;
    // Port 0 lets the system pick a free port; the socket is closed at once so the RMI registry
    // can bind that port next.
    try (ServerSocket socket = new ServerSocket(0))
    {
      port = socket.getLocalPort();
    }
    Registry registry = LocateRegistry.createRegistry(port);
    MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
    // The manager is registered only under base_domain's name, which the second run relies on.
    ObjectName name = new ObjectName("com.bea:Name=base_domain,Type=WseePolicySubjectManagerRuntime");
    PolicySubjectManager manager = new PolicySubjectManager();
    mbeans.registerMBean(manager, name);
    // The connector passes the client's credentials here as a two-element user and password array;
    // any other pair throws SecurityException, which refuses the connection.
    JMXAuthenticator admin = credentials -> {
      String[] pair = (String[]) credentials;
      if (!"weblogic".equals(pair[0]) || !"welcome1".equals(pair[1]))
      {
        throw new SecurityException("wrong credentials");
      }
      // The true flag makes the subject read-only; its single principal carries the user name.
      return new Subject(true, Collections.singleton(new JMXPrincipal(pair[0])), Collections.emptySet(),
        Collections.emptySet());
    };
    // The jndi/rmi form makes the connector bind its stub in the registry created above, under the
    // path the tool connects to.
    JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(
      "service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/weblogic.management.mbeanservers.domainruntime"),
      Map.of(JMXConnectorServer.AUTHENTICATOR, admin), mbeans);
    server.start();
    try
    {
      WsSecurityConfig.main(new String[] {"127.0.0.1", String.valueOf(port), "weblogic", "welcome1", "base_domain",
        "oracle/wss_username_token_service_policy"});
      // One attach means the tool reached a single port; the recorded string ends with that port
      // subject, the category and the policy URI.
      assertEquals(1, manager.m_attached.size());
      assertTrue(manager.m_attached.get(0).endsWith("IdcWebLoginPort owsm-security oracle/wss_username_token_service_policy"),
        manager.m_attached.get(0));
      // a domain the server does not have fails the run rather than passing for attached
      assertThrows(Exception.class, () -> WsSecurityConfig.main(new String[] {"127.0.0.1", String.valueOf(port), "weblogic",
        "welcome1", "other_domain", "oracle/wss_username_token_service_policy"}));
    }
    finally
    {
      // Teardown runs even when an assertion fails: the name must be unregistered from the
      // JVM-wide platform server, or a later registration under it would fail.
      server.stop();
      mbeans.unregisterMBean(name);
      UnicastRemoteObject.unexportObject(registry, true);
    }
  }
}
