/*
 * Queues the invocations of processes: a document's revision (dID), the process configuration
 * (obConfigID), the profile (obProfileID) and the user (dUser), as .hda text, to the queue
 * BpelInjectQueue of the broker the setting BpelJmsProviderUrl names (e.g. tcp://host:61616).
 */
package privador;

import java.io.IOException;
import java.io.StringWriter;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;
import org.apache.activemq.ActiveMQConnectionFactory;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.shared.SharedObjects;

/**
 * Sends each invocation as one text message. The four values go into a binder, which is written
 * out in its text form and sent over a connection that is opened and closed on each call, so no
 * connection outlives a send. Callers share the one instance that getInstance() returns.
 */
public class JMSPublisher
{
  public static final String BPEL_INJECT_QUEUE = "BpelInjectQueue";

  protected static JMSPublisher m_instance = new JMSPublisher();

  public static JMSPublisher getInstance()
  {
    return m_instance;
  }

  public void sendBpelInject(String dID, String obConfigID, String obProfileID, String user) throws ServiceException
  {
    String url = SharedObjects.getEnvironmentValue("BpelJmsProviderUrl");
    // Without the setting there is no broker to reach, so nothing is built or sent.
    if (url == null)
    {
      throw new ServiceException("!csOBJmsProviderUrlMissing");
    }
    DataBinder binder = new DataBinder();
    binder.putLocal("dID", dID);
    binder.putLocal("obConfigID", obConfigID);
    binder.putLocal("obProfileID", obProfileID);
    binder.putLocal("dUser", user);
    try
    {
      StringWriter text = new StringWriter();
      binder.send(text);
      Connection connection = new ActiveMQConnectionFactory(url).createConnection();
      try
      {
        // The session is not transacted, so the send needs no commit.
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        session.createProducer(session.createQueue(BPEL_INJECT_QUEUE)).send(session.createTextMessage(text.toString()));
      }
      finally
      {
        // Closing the connection also closes its session and producer, on failure as well.
        connection.close();
      }
      Report.trace("privador", "queued the invocation of " + obConfigID + " for dID " + dID, null);
    }
    catch (JMSException | IOException e)
    {
      // A failed serialization and a broker failure are both reported with the configuration and
      // revision IDs.
      throw new ServiceException(e, "!csOBQueueInvokeError," + obConfigID + "," + dID);
    }
  }
}
