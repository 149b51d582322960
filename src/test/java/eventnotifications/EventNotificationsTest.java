/*
 * Checks the JMS server configurations that carry folder events to a queue. A configuration is
 * stored only when its server, queue and connection factory can be reached with the given user and
 * password. A library's folder events must arrive on its queue. Each test starts the host afresh;
 * the tests that need a reachable server start an embedded application server with a broker and
 * stop it in a finally block.
 */
package eventnotifications;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.host.Host;
import zendatra.shared.SharedObjects;

class EventNotificationsTest
{
  @TempDir
  File dir;

  @BeforeEach
  void start() throws Exception
  {
    Host.start(dir);
  }

  /**
   * Takes its values as alternating names and values: run(s, "a", "1", "b", "2") puts a=1 and b=2,
   * and an odd count would index past the array. The binder starts from the shared environment.
   */
  static DataBinder run(String service, String... values)
  {
    DataBinder b = new DataBinder(SharedObjects.getEnvironment());
    for (int i = 0; i < values.length; i += 2)
    {
      b.putLocal(values[i], values[i + 1]);
    }
    return Host.runService(service, b);
  }

  /** The application server with its broker, which listens on loopback at the port the first start chose. */
  static org.eclipse.jetty.server.Server startApplicationServer() throws Exception
  {
    // The port is chosen once per JVM. A socket opened on port 0 gets a free port from the system,
    // and that port is kept after the socket closes, so later starts reuse the same broker
    // address.
    if (System.getProperty("jms.port") == null)
    {
      try (java.net.ServerSocket free = new java.net.ServerSocket(0))
      {
        System.setProperty("jms.port", String.valueOf(free.getLocalPort()));
      }
    }
    // System properties set before the start: the queue name, and the user and password that the
    // tests below connect with.
    System.setProperty("jms.queues", "jms/FolderEvents");
    System.setProperty("weblogic.users", "weblogic/welcome1");
    // The server's own port is read back below through getURI.
    return weblogic.Server.startWebServices(0);
  }

  @Test
  void aServerThatCannotBeReachedIsNotStored()
  {
    // Nothing is expected to listen on loopback port 1, so the connection fails with -1 and
    // csUnableToConnectToJMS, and the configuration list stays empty.
    DataBinder b = run("ADD_JMS_SERVER_CONFIGURATION", "JMSServerAddress", "t3://localhost:1", "JMSServerUsername", "u",
      "JMSServerPassword", "p", "JMSQueueName", "jms/Q", "JMSConnectionFactory", "jms/CF");
    assertEquals("-1", b.getLocal("StatusCode"));
    assertTrue(b.getLocal("StatusMessageKey").contains("csUnableToConnectToJMS"));
    assertFalse(run("GET_JMS_SERVER_CONFIGURATIONS").getResultSet("JMSServerConfig").first());
  }

  @Test
  void aServerIsReachedThroughTheApplicationServersNamingAndBroker() throws Exception
  {
    org.eclipse.jetty.server.Server web = startApplicationServer();
    try
    {
      String address = "t3://localhost:" + web.getURI().getPort();
      DataBinder b = run("ADD_JMS_SERVER_CONFIGURATION", "JMSServerAddress", address, "JMSServerUsername", "weblogic",
        "JMSServerPassword", "welcome1", "JMSQueueName", "jms/FolderEvents", "JMSConnectionFactory", "jms/ipm/IpmConnectionFactory");
      // Success is either no status code or 0. The status message is shown if the check fails.
      assertTrue(b.getLocal("StatusCode") == null || b.getLocal("StatusCode").equals("0"), b.getLocal("StatusMessage"));
      assertTrue(run("GET_JMS_SERVER_CONFIGURATIONS").getResultSet("JMSServerConfig").first());
      // the request's retries are turned off, not the server's
      assertNull(SharedObjects.getEnvironmentValue("ServiceMaxRetries"));
      // a name the server does not hold, or a caller it does not know, is refused
      assertEquals("-1", run("ADD_JMS_SERVER_CONFIGURATION", "JMSServerAddress", address, "JMSServerUsername", "weblogic",
        "JMSServerPassword", "welcome1", "JMSQueueName", "jms/Q", "JMSConnectionFactory", "jms/ipm/IpmConnectionFactory").getLocal("StatusCode"));
      // The same request with a wrong password must also be refused.
      assertEquals("-1", run("ADD_JMS_SERVER_CONFIGURATION", "JMSServerAddress", address, "JMSServerUsername", "weblogic",
        "JMSServerPassword", "wrong", "JMSQueueName", "jms/FolderEvents", "JMSConnectionFactory", "jms/ipm/IpmConnectionFactory").getLocal("StatusCode"));
    }
    finally
    {
      web.stop();
    }
  }

  @Test
  void aLibrarysFolderEventReachesItsQueue() throws Exception
  {
    org.eclipse.jetty.server.Server web = startApplicationServer();
    try
    {
      // a library whose folders report their creation (the trigger's first bit) and its children's
      String library = run("FLD_CREATE_FOLDER", "fParentGUID", "FLD_ENTERPRISE_LIBRARY", "fFolderName", "Handbooks",
        "fIsLibrary", "1", "fEventTrigger", "100000000000010000").getLocal("fFolderGUID");
      // Passing LibraryGUID ties the configuration to that library, and a reachable server makes
      // it ACTIVE.
      assertEquals("ACTIVE", run("ADD_JMS_SERVER_CONFIGURATION", "LibraryGUID", library, "JMSServerAddress",
        "t3://localhost:" + web.getURI().getPort(), "JMSServerUsername", "weblogic", "JMSServerPassword", "welcome1",
        "JMSQueueName", "jms/FolderEvents", "JMSConnectionFactory", "jms/ipm/IpmConnectionFactory").getLocal("JMSServerStatus"));
      // Creating Policies under the library is expected to put two messages on the queue, one
      // folderCreate and one childCreate.
      run("FLD_CREATE_FOLDER", "fParentGUID", library, "fFolderName", "Policies");

      // Reads the queue directly, looking up the same connection factory name with a default
      // InitialContext.
      javax.jms.Connection c = ((javax.jms.ConnectionFactory) new javax.naming.InitialContext()
        .lookup("jms/ipm/IpmConnectionFactory")).createConnection();
      try
      {
        c.start();
        javax.jms.Session s = c.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
        javax.jms.MessageConsumer queue = s.createConsumer(s.createQueue("jms/FolderEvents"));
        // Each receive waits up to 20 seconds, and a missing message makes getText throw. Joining
        // both texts lets the checks below ignore the order of the two messages.
        String events = ((javax.jms.TextMessage) queue.receive(20000)).getText() + ((javax.jms.TextMessage) queue.receive(20000)).getText();
        assertTrue(events.contains("<Value>folderCreate</Value>") && events.contains("<Value>childCreate</Value>"), events);
        assertTrue(events.contains("<Value>Policies</Value>") && events.contains("<Value>/Enterprise Libraries/Handbooks</Value>"), events);
      }
      finally
      {
        c.close();
      }
    }
    finally
    {
      web.stop();
    }
  }

  @Test
  void aGlobalServerNeedsItsQueue()
  {
    // With no LibraryGUID and no JMSQueueName, the missing parameter is reported as
    // csEventParameterNotFound rather than the unreachable port.
    DataBinder b = run("ADD_JMS_SERVER_CONFIGURATION", "JMSServerAddress", "t3://localhost:1", "JMSServerUsername", "u",
      "JMSServerPassword", "p", "JMSConnectionFactory", "jms/CF");
    assertEquals("-1", b.getLocal("StatusCode"));
    assertTrue(b.getLocal("StatusMessageKey").contains("csEventParameterNotFound"));
  }
}
