package eventnotifications;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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

  static DataBinder run(String service, String... values)
  {
    DataBinder b = new DataBinder(SharedObjects.getEnvironment());
    for (int i = 0; i < values.length; i += 2)
    {
      b.putLocal(values[i], values[i + 1]);
    }
    return Host.runService(service, b);
  }

  @Test
  void aServerThatCannotBeReachedIsNotStored()
  {
    DataBinder b = run("ADD_JMS_SERVER_CONFIGURATION", "JMSServerAddress", "t3://localhost:1", "JMSServerUsername", "u",
      "JMSServerPassword", "p", "JMSQueueName", "jms/Q", "JMSConnectionFactory", "jms/CF");
    assertEquals("-1", b.getLocal("StatusCode"));
    assertTrue(b.getLocal("StatusMessageKey").contains("csUnableToConnectToJMS"));
    assertFalse(run("GET_JMS_SERVER_CONFIGURATIONS").getResultSet("JMSServerConfig").first());
  }

  @Test
  void aGlobalServerNeedsItsQueue()
  {
    DataBinder b = run("ADD_JMS_SERVER_CONFIGURATION", "JMSServerAddress", "t3://localhost:1", "JMSServerUsername", "u",
      "JMSServerPassword", "p", "JMSConnectionFactory", "jms/CF");
    assertEquals("-1", b.getLocal("StatusCode"));
    assertTrue(b.getLocal("StatusMessageKey").contains("csEventParameterNotFound"));
  }
}
