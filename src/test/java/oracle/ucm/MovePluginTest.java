/*
 * Drives the environment-move plug-in through the move framework's runner, with the admin server
 * played by MBeans in the platform MBean server behind an unauthenticated JMX connector on a free
 * port. Before each test a chain of beans is registered: the runtime service names the domain, the
 * domain looks up the content server's deployment by name, the deployment targets a cluster, and
 * the cluster gives its front-end host and ports. One test archives a built domain tree, reads the
 * move plan back and pastes it to a new target; the other breaks the chain and the port to check
 * the refusals.
 */
package oracle.ucm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import oracle.as.t2p.sdk.T2PRunner;
import oracle.as.t2p.sdk.model.bean.CopyArgumentBean;
import oracle.as.t2p.sdk.model.exception.FMWT2PCopyConfigException;
import oracle.as.t2p.sdk.model.jaxb.moveplan.MovableComponent;
import oracle.as.t2p.sdk.model.bean.PasteArgumentBean;
import oracle.ucm.t2p.CsT2PCopyConfig;
import oracle.ucm.t2p.CsT2PPasteConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The environment-move plug-in, called by the framework against a domain and its admin server. */
public class MovePluginTest
{
  @TempDir
  File dir;

  Registry registry;
  JMXConnectorServer server;
  /**
   * The JVM-wide platform server, so beans registered here stay until unregistered, across tests.
   */
  MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
  ObjectName runtime;
  ObjectName domain;
  ObjectName deployment = bean("com.bea:Name=cs,Type=AppDeployment");
  ObjectName cluster = bean("com.bea:Name=ucm_cluster,Type=Cluster");

  /**
   * Wraps ObjectName's checked exception so names can be built in field initializers, which cannot
   * throw checked exceptions.
   */
  static ObjectName bean(String name)
  {
    try
    {
      return new ObjectName(name);
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException(e);
    }
  }
  /**
   * Kept as text because the copy and paste argument beans take the port as a string.
   */
  String port;

  /** An admin-server bean of a class: its attributes, and the deployments it looks up by name. */
  public static class DomainBean implements DynamicMBean
  {
    /**
     * Both attribute reads and operation calls are answered from this map, which is how each bean
     * points to the next one in the chain.
     */
    final Map<String, ?> m_deployments;
    final String m_class;

    DomainBean(Map<String, ?> deployments)
    {
      this(deployments, DomainBean.class.getName());
    }

    /**
     * getMBeanInfo reports this class name, so a bean can present itself as a given admin-server
     * type; the one-argument form reports this class.
     */
    DomainBean(Map<String, ?> deployments, String className)
    {
      m_deployments = deployments;
      m_class = className;
    }

    public Object getAttribute(String name)
    {
      // A name not in the map gives null rather than an error.
      return m_deployments.get(name);
    }

    public void setAttribute(Attribute attribute)
    {
    }

    public AttributeList getAttributes(String[] names)
    {
      return new AttributeList();
    }

    public AttributeList setAttributes(AttributeList list)
    {
      return list;
    }

    /**
     * Any operation answers with the map's entry for its first parameter, whatever the operation
     * is called, so callers must pass at least one parameter.
     */
    public Object invoke(String operation, Object[] params, String[] signature)
    {
      return m_deployments.get((String) params[0]);
    }

    public MBeanInfo getMBeanInfo()
    {
      // Declares no attributes, constructors, operations or notifications; only the class name
      // carries meaning.
      return new MBeanInfo(m_class, "", null, null, null, null);
    }
  }

  @BeforeEach
  void startAdminServer() throws Exception
  {
    try (ServerSocket socket = new ServerSocket(0))
    {
      port = String.valueOf(socket.getLocalPort());
    }
    registry = LocateRegistry.createRegistry(Integer.parseInt(port));
    domain = new ObjectName("com.bea:Name=base_domain,Type=Domain");
    runtime = new ObjectName("com.bea:Name=DomainRuntimeService,"
      + "Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean");
    // The runtime service's DomainConfiguration attribute names the domain bean, the start of the
    // chain.
    mbeans.registerMBean(new DomainBean(Map.of("DomainConfiguration", domain)), runtime);
    mbeans.registerMBean(new DomainBean(Map.of("Oracle WebCenter Content - Content Server", deployment)), domain);
    // Targets holds an array of names, here only the cluster.
    mbeans.registerMBean(new DomainBean(Map.of("Targets", new ObjectName[] {cluster})), deployment);
    // The cluster bean reports the admin server's cluster type name; its front-end HTTP port 8080
    // is what the paste later joins to the host, and its HTTPS port is 0.
    mbeans.registerMBean(new DomainBean(Map.of("FrontendHost", "cs.example.com", "FrontendHTTPPort", 8080,
      "FrontendHTTPSPort", 0), "weblogic.management.configuration.ClusterMBean"), cluster);
    // A null environment installs no authenticator, so the connector accepts any credentials the
    // plug-in sends.
    server = JMXConnectorServerFactory.newJMXConnectorServer(
      new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi"), null, mbeans);
    server.start();
  }

  @AfterEach
  void stopAdminServer() throws Exception
  {
    server.stop();
    // Every name is unregistered so the next test can register the same names again; the second
    // test swaps the domain bean under the same name, so this still finds one.
    mbeans.unregisterMBean(runtime);
    mbeans.unregisterMBean(domain);
    mbeans.unregisterMBean(deployment);
    mbeans.unregisterMBean(cluster);
    UnicastRemoteObject.unexportObject(registry, true);
  }

  /**
   * Makes missing parent directories first, so files can be written deep in a tree that does not
   * exist yet.
   */
  static void write(File file, String text) throws Exception
  {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes());
  }

  /**
   * Points the copy at the given domain and at this test's connector; the password goes into a
   * file because the bean takes a file path, and each call rewrites that file.
   */
  CopyArgumentBean source(File domainHome) throws Exception
  {
    CopyArgumentBean args = new CopyArgumentBean();
    args.m_sourceDomainLocation = domainHome.getPath();
    args.m_sourceMiddlewareHome = dir.getPath();
    args.m_domainHostname = "127.0.0.1";
    args.m_domainPort = port;
    args.m_domainAdminUsername = "weblogic";
    write(new File(dir, "password.txt"), "welcome1\n");
    args.m_domainPasswordFile = new File(dir, "password.txt").getPath();
    return args;
  }

  @Test
  void copyArchivesTheInstanceSettingsAndWritesTheMovePlan() throws Exception
  {
    File domainHome = new File(dir, "domain");
    File cs = new File(domainHome, "ucm/cs");
    // A result-set header for a Components table with two fields, name and status; each body below
    // gives one line per field for each row and closes with @end.
    String hda = "<?hda version=\"11\" jcharset=\"UTF8\" encoding=\"utf-8\"?>\n@ResultSet Components\n2\nname\nstatus\n";
    write(new File(cs, "bin/zendatra.cfg"), "<?cfg jcharset=\"UTF8\"?>\nIdcHomeDir=" + dir + "/idchome\nZendatraDir="
      + cs + "\nMailServer=mail.example.com\n");
    write(new File(cs, "config/config.cfg"), "<?cfg jcharset=\"UTF8\"?>\nHttpServerAddress=cs.example.com\n");
    // The home's table enables one component while the instance's enables a second one too, so the
    // instance differs from its home by one enabled component.
    write(new File(dir, "idchome/data/components/idccs_components.hda"), hda + "Folders\nEnabled\n@end\n");
    write(new File(cs, "data/components/idccs_components.hda"), hda + "Folders\nEnabled\nFusionAppsAttachments\nEnabled\n@end\n");
    File archive = new File(dir, "archive");
    // The copy returns the components it moved, here the single content server.
    List<MovableComponent> components = T2PRunner.copy(new CsT2PCopyConfig(), archive, source(domainHome));
    assertEquals(1, components.size());
    // The archive keeps the instance's server settings in init.cfg, so the mail server from
    // zendatra.cfg must appear there.
    String init = new String(Files.readAllBytes(new File(archive, "UcmArchive/CS/init.cfg").toPath()));
    assertTrue(init.contains("MailServer=mail.example.com"), init);
    String plan = new String(Files.readAllBytes(new File(archive, "moveplan.txt").toPath()));
    // the newly enabled component makes it an init move
    assertTrue(plan.contains("Content Server||MoveType=init"), plan);
    // the plan reads back with its copy and init groups
    assertEquals(2, T2PRunner.readPlan(archive).getMovableComponent().getMovableComponent().get(0)
      .getMoveDescriptor().getConfigGroup().size());

    // the paste initializes the target instance from the plan, at the cluster's front-end address
    PasteArgumentBean target = new PasteArgumentBean();
    target.m_archiveLocation = archive.getPath();
    target.m_targetDomainLocation = new File(dir, "target").getPath();
    target.m_targetMiddlewareHome = dir.getPath();
    target.m_domainHostname = "127.0.0.1";
    target.m_domainPort = port;
    target.m_domainAdminUsername = "weblogic";
    target.m_domainPasswordFile = new File(dir, "password.txt").getPath();
    // The paste reads the plan from the archive and asks the admin server again, through the same
    // chain, for the cluster's front end.
    T2PRunner.paste(new CsT2PPasteConfig(), target);
    String auto = new String(Files.readAllBytes(new File(dir, "target/ucm/cs/bin/autoinstall.cfg").toPath()));
    // The :8080 suffix, absent from the source's config.cfg, comes from the cluster bean's
    // front-end HTTP port.
    assertTrue(auto.contains("HttpServerAddress=cs.example.com:8080"), auto);
  }

  @Test
  void copyOfAnUndeployedInstanceMovesNothingAndAMissingDomainFails() throws Exception
  {
    // Replacing the domain bean with one holding an empty map makes the deployment lookup answer
    // null, as for a domain where the content server is not deployed.
    mbeans.unregisterMBean(domain);
    mbeans.registerMBean(new DomainBean(Collections.emptyMap()), domain);
    // With nothing deployed the copy returns null instead of a component list.
    assertNull(T2PRunner.copy(new CsT2PCopyConfig(), new File(dir, "archive"), source(new File(dir, "none"))));
    CopyArgumentBean args = source(new File(dir, "none"));
    // Port 1, where the test runs no connector, makes the admin-server connection fail, which the
    // plug-in raises as its copy-config exception.
    args.m_domainPort = "1";
    assertThrows(FMWT2PCopyConfigException.class, () -> T2PRunner.copy(new CsT2PCopyConfig(), new File(dir, "a"), args));
  }
}
