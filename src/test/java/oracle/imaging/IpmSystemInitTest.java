/*
 * These tests drive system initialisation: `IpmSystemInit.main` reads `ipm-init.properties` from
 * `user.home`, and `IpmSystemInit.autoConfigure` reads the file named by the `ipm.autoInitFile`
 * system property. The tests then check what was stored: the check interval, system rights for the
 * administrator, and connection definitions built from `config.Repositories` and
 * `config.BpelConnections`. Later tests cover JMX registration of the configuration and the rules
 * `ConnectionServiceImpl` enforces for creating, listing and deleting repository connections. Each
 * test resets the static `SystemManager` and `DefinitionManager` stores and the thread-local
 * session first, because these stores outlive a single test.
 */
package oracle.imaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import oracle.imaging.common.DefinitionManager;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.init.IpmSystemInit;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;
import oracle.imaging.system.SystemManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IpmSystemInitTest
{
  /**
   * JUnit makes a new directory for each test and deletes it afterwards, so no properties file or
   * database file carries over between tests.
   */
  @TempDir
  File home;
  /**
   * Holds the JVM's real `user.home` so `restore` can put it back; otherwise later tests in the
   * same JVM would look up home files in a deleted directory.
   */
  private String userHome;

  @BeforeEach
  void clear()
  {
    // Both stores are static and shared, so they are emptied before each test; the connection
    // counts asserted below depend on starting empty.
    SystemManager.clear();
    DefinitionManager.clear();
    // Drops any session an earlier test left on this thread with `setSessionData`, so permission
    // checks never run as a stale user.
    SessionContext.getThreadLocal().remove();
    userHome = System.getProperty("user.home");
    // `main` and `autoConfigure` look for their files under `user.home`, so this sends them to the
    // test's own directory.
    System.setProperty("user.home", home.getPath());
  }

  @AfterEach
  void restore()
  {
    System.setProperty("user.home", userHome);
  }

  @Test
  void mainSeedsAdminRightsPreferencesAndConnectionsFromThePropertiesFile() throws Exception
  {
    // Besides schema credentials and the admin user, `config.`-prefixed entries name settings.
    // `NoSuchSetting` matches no setting, yet `main` is still expected to succeed. The repository
    // URI carries its name and one extra pair in the query.
    Files.write(new File(home, "ipm-init.properties").toPath(), String.join("\n",
      "ipm_ds=localhost:1521:ipm", "IPM_SCHEMA_NAME=ipm", "IPM_SCHEMA_PWD=secret", "IPM_ADMIN=weblogic",
      "config.CheckInterval=5", "config.NoSuchSetting=1",
      "config.Repositories=ucm://content.example:4444/?name=Main&addr=backup.example:4444",
      "config.BpelConnections=bpel://flow.example:8001/soa-infra?name=Flows").getBytes());

    IpmSystemInit.main(new String[0]);

    // Permission checks read the session on the current thread, so the admin session must be set
    // before `getPermissions` is called.
    SessionContext.setSessionData(new SessionData(Locale.US, new SecurityMember("weblogic", SecurityMember.Type.USER), false));
    assertEquals(5, new IpmSystemConfig().getCheckInterval());
    assertTrue(new SystemManager().getPermissions(SystemSecurity.SystemArea.CONNECTIONS).getCreate());
    List<Definition> connections = DefinitionManager.getStoredDefinitions("Connection");
    assertEquals(2, connections.size());
    // Stored order is not relied on; after sorting by name, "Flows" comes before "Main", so the
    // repository is at index 1 and the BPEL connection at 0.
    connections.sort((a, b) -> a.getName().compareTo(b.getName()));
    Connection main = (Connection) connections.get(1);
    assertEquals("Main", main.getName());
    // The host of the `ucm` URI becomes the machine, and the query pair other than `name` is kept
    // verbatim as the secondaries string.
    assertEquals("content.example", main.getDetails().get("repository.machine"));
    assertEquals("addr=backup.example:4444", main.getDetails().get("repository.secondaries"));
    // The BPEL front address keeps host and port, switches the scheme to http, and drops the
    // `/soa-infra` path, ending with a slash.
    assertEquals("http://flow.example:8001/", ((Connection) connections.get(0)).getDetails().get("bpel.front.address"));
  }

  @Test
  void mainSkipsAnEmptyConnectionEntryAndLeavesOutAMissingPort() throws Exception
  {
    Files.write(new File(home, "ipm-init.properties").toPath(), String.join("\n",
      "ipm_ds=localhost:1521:ipm", "IPM_SCHEMA_NAME=ipm", "IPM_SCHEMA_PWD=secret", "IPM_ADMIN=weblogic",
      "config.Repositories=ucm://content.example;;ucm://backup.example:4444", "config.BpelConnections=bpel://flow.example").getBytes());

    IpmSystemInit.main(new String[0]);

    List<Definition> connections = DefinitionManager.getStoredDefinitions("Connection");
    connections.sort((a, b) -> a.getName().compareTo(b.getName()));
    // Sorted names put "BPEL …" first, then "UCM backup…" before "UCM content…", which is why
    // index 0 is BPEL and index 2 is the portless repository.
    assertEquals(List.of("BPEL flow.example", "UCM backup.example:4444", "UCM content.example"),
      connections.stream().map(Definition::getName).collect(java.util.stream.Collectors.toList()));
    assertEquals("http://flow.example/", ((Connection) connections.get(0)).getDetails().get("bpel.front.address"));
    // Without a port in the URI, no `repository.port` detail is written at all rather than an
    // empty one.
    assertFalse(((Connection) connections.get(2)).getDetails().containsKey("repository.port"));
  }

  @Test
  void mainKeepsItsSeedingInTheDatabaseTheStartNamesWhereTheServerFindsIt() throws Exception
  {
    // An H2 file database inside the temporary home; `ipm.database` makes `main` write there, so
    // the test can read the rows back independently.
    String url = "jdbc:h2:file:" + new File(home, "ipm").getPath();
    System.setProperty("ipm.database", url);
    try
    {
      Files.write(new File(home, "ipm-init.properties").toPath(), String.join("\n", "IPM_DS=localhost:1521:ipm",
        "IPM_SCHEMA_NAME=ipm", "IPM_SCHEMA_PWD=secret", "IPM_ADMIN=weblogic", "config.CheckInterval=9",
        "config.Repositories=ucm://content.example:4444/?name=Main").getBytes());
      IpmSystemInit.main(new String[0]);
      // A separate JDBC connection to the same file shows that the seeding was committed to the
      // database and not only held in memory.
      try (java.sql.Connection db = java.sql.DriverManager.getConnection(url, "sa", ""))
      {
        java.sql.ResultSet rows = db.createStatement().executeQuery(
          "SELECT COUNT(*) FROM IPM_RECORDS WHERE AREA IN ('definition.Connection', 'system.security', 'system.preference')");
        rows.next();
        // One connection record, five `system.security` records and one preference record; only
        // `CheckInterval` is set among the settings.
        assertEquals(1 + 5 + 1, rows.getInt(1));
      }
      assertEquals("Main", DefinitionManager.getStoredDefinitions("Connection").get(0).getName());
      SessionData admin = new SessionData(Locale.US, new SecurityMember("weblogic", SecurityMember.Type.USER), false);
      // With the rights already stored by `main`, a second seeding is expected to report false.
      assertFalse(SystemManager.seedSystemSecurity(admin));
      SessionContext.setSessionData(admin);
      assertEquals(9, new IpmSystemConfig().getCheckInterval());
      assertTrue(new SystemManager().getPermissions(SystemSecurity.SystemArea.INPUTS).getAdministrator());
    }
    finally
    {
      // Cleared in `finally` so later tests do not write to this test's database file.
      System.clearProperty("ipm.database");
    }
  }

  /** Names a server start's auto-configuration file of these properties, with weblogic an administrator. */
  void autoInitFile(String properties) throws Exception
  {
    File file = new File(home, "auto.properties");
    Files.write(file.toPath(), properties.getBytes());
    // `autoConfigure` reads the file this property names; callers must clear the property
    // themselves once done.
    System.setProperty("ipm.autoInitFile", file.getPath());
    // Makes the `weblogic` user a member of Administrators; the identity store is refreshed next
    // so the new property value is read.
    System.setProperty("jps.users", "weblogic:Administrators");
    ((oracle.security.jps.service.idstore.IdentityStoreService) oracle.security.jps.JpsContextFactory.getContextFactory()
      .getContext().getServiceInstance(oracle.security.jps.service.idstore.IdentityStoreService.class)).refresh();
  }

  @Test
  void serverStartConfiguresANewSystemOnceThroughTheConnectionService() throws Exception
  {
    autoInitFile("IPM_ADMIN=weblogic\nconfig.BpelConnections=bpel://flow.example:8001/soa-infra?name=Flows\n");
    try
    {
      IpmSystemInit.autoConfigure();
      // The second call must not add anything: exactly one connection is expected afterwards.
      IpmSystemInit.autoConfigure();
    }
    finally
    {
      System.clearProperty("ipm.autoInitFile");
    }
    List<Definition> connections = DefinitionManager.getStoredDefinitions("Connection");
    assertEquals(1, connections.size());
    // The connection's first security entry is the configured admin user.
    assertEquals("weblogic", connections.get(0).getSecurity().get(0).getName());
    SessionContext.setSessionData(new SessionData(Locale.US, new SecurityMember("weblogic", SecurityMember.Type.USER), false));
    assertTrue(new SystemManager().getPermissions(SystemSecurity.SystemArea.APPLICATIONS).getAdministrator());
  }

  @Test
  void serverStartKeepsTheRepositorysAdminSettingsInItsConnection() throws Exception
  {
    // Binding port 0 on loopback lets the OS pick a free port; the server has no handlers and only
    // needs to accept connections.
    com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
      new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
    server.start();
    autoInitFile("IPM_ADMIN=weblogic\nconfig.Repositories=ucm://127.0.0.1:" + server.getAddress().getPort()
      + "/?name=Main&adminUser=sysadmin&node=node1\n");
    try
    {
      IpmSystemInit.autoConfigure();
    }
    finally
    {
      System.clearProperty("ipm.autoInitFile");
      // Stopped with no delay in `finally` so the port is released even if configuration throws.
      server.stop(0);
    }
    Connection.Details details = ((Connection) DefinitionManager.getStoredDefinitions("Connection").get(0)).getDetails();
    assertEquals("sysadmin", details.get("repository.serverAdmin"));
    assertEquals("node1", details.get("repository.node"));
  }

  @Test
  void theServerRegistersTheConfigurationWhereJmxReadsAndSetsIt() throws Exception
  {
    // Registers an MBean under `CONFIG_MBEAN` on the platform MBean server; setting
    // `CheckInterval` through JMX must change the value `IpmSystemConfig` then returns, 7 in both
    // reads.
    weblogic.Server.registerConfiguration();
    javax.management.MBeanServer jmx = java.lang.management.ManagementFactory.getPlatformMBeanServer();
    javax.management.ObjectName name = new javax.management.ObjectName(weblogic.Server.CONFIG_MBEAN);
    jmx.setAttribute(name, new javax.management.Attribute("CheckInterval", 7));
    assertEquals(7, jmx.getAttribute(name, "CheckInterval"));
    assertEquals(7, new IpmSystemConfig().getCheckInterval());
  }

  @Test
  void mainWithoutFileNeedsTheEnvironment()
  {
    // The temporary home holds no `ipm-init.properties`, and `main` is expected to fail with a
    // runtime exception instead of seeding anything.
    assertThrows(RuntimeException.class, () -> IpmSystemInit.main(new String[0]));
  }

  @Test
  void connectionServiceStoresReachableRepositoriesForCreatorsOnly() throws Exception
  {
    SessionData admin = new SessionData(Locale.US, new SecurityMember("weblogic", SecurityMember.Type.USER), false);
    // Only after seeding does the admin have the create right on connections that
    // `createConnection` requires.
    SystemManager.seedSystemSecurity(admin);
    oracle.imaging.connection.ConnectionServiceImpl service = new oracle.imaging.connection.ConnectionServiceImpl(admin);
    // a server that answers, without the imaging component
    com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
      new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
    server.start();
    int port = server.getAddress().getPort();
    try
    {
      Connection repo = repository("Main", port);
      NameId id = service.createConnection(repo);
      List<Connection> read = service.getConnections(java.util.Arrays.asList(id), Connection.SectionSet.of(Connection.SectionFlag.DETAILS));
      // The stored connection gains a secondaries detail built from its own machine and port.
      assertEquals("addr=127.0.0.1:" + port, read.get(0).getDetails().get("repository.secondaries"));
      assertEquals(java.util.Arrays.asList(id), service.listConnections(Connection.Ability.REPOSITORY));

      // The name differs only in case from "Main", and is still rejected as a duplicate.
      ValidationException duplicate = assertThrows(ValidationException.class,
        () -> service.createConnection(repository("main", port)));
      assertEquals("VM-07004", duplicate.getValidationErrors().get(0).getCode());

      Application invoices = new Application("Invoices");
      invoices.setProperties(new Application.Properties());
      invoices.getProperties().setRepository(id);
      // An application whose repository is this connection must block its deletion, as checked
      // next.
      new DefinitionManager<Application>(Application.class).storeDefinition(invoices, null);
      assertEquals("TCM-15001", assertThrows(ImagingException.class, () -> service.deleteConnection(id)).getExceptionCode());
      // Removing the referencing application with the `SYSTEM_VIEW` manager lifts the block, so
      // the second delete succeeds and the list is empty.
      new DefinitionManager<Application>(Application.class, DefinitionManager.Ability.SYSTEM_VIEW).deleteDefinition(null, invoices);
      service.deleteConnection(id);
      assertTrue(service.listConnections(Connection.Ability.REPOSITORY).isEmpty());
    }
    finally
    {
      server.stop(0);
    }
    // After the server stops, nothing answers on the loopback address, and creation is expected to
    // fail with `TCM-99009`.
    assertEquals("TCM-99009", assertThrows(ImagingException.class, () -> service.createConnection(repository("Gone", 1))).getExceptionCode());

    oracle.imaging.connection.ConnectionServiceImpl other = new oracle.imaging.connection.ConnectionServiceImpl(
      new SessionData(Locale.US, new SecurityMember("jdoe", SecurityMember.Type.USER), false));
    // A user who was never granted rights can neither create connections nor see existing ones.
    assertEquals("TCM-06002", assertThrows(ImagingException.class, () -> other.createConnection(repository("Other", 1))).getExceptionCode());
    assertTrue(other.listConnections(Connection.Ability.REPOSITORY).isEmpty());
  }

  /**
   * Builds a UCM repository connection on loopback at the given port, with a security entry for
   * `weblogic` built with `true`.
   */
  private static Connection repository(String name, int port)
  {
    Connection c = new Connection(name);
    c.setProperties(new Connection.Properties(Connection.ConnectionType.REPOSITORY));
    c.getDetails().put("repository.type", "UCM");
    c.getDetails().put("repository.machine", "127.0.0.1");
    c.getDetails().put("repository.port", String.valueOf(port));
    c.getSecurity().add(new Definition.Security(new SecurityMember("weblogic", SecurityMember.Type.USER), true));
    return c;
  }
}
