/*
 * Sends the content server's conversion requests to the inbound refinery over JMS: a map message
 * whose properties are the service the refinery runs (IdcService) and the request binder as .hda
 * text (requestData), as the refinery's request bean reads them, to the queue
 * RefineryUtils.REFINERY_JMS_QUEUE of the broker the setting IBRJmsProviderUrl names (e.g.
 * tcp://host:61616).
 */
package dornenor.jms;

import java.io.StringWriter;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageProducer;
import javax.jms.Session;
import org.apache.activemq.ActiveMQConnectionFactory;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.refinery.RefineryUtils;
import zendatra.shared.SharedObjects;

public class JMSPublisher
{
  protected static JMSPublisher m_instance = new JMSPublisher();

  public static JMSPublisher getInstance()
  {
    return m_instance;
  }

  public void sendIbrRequest(DataBinder binder) throws ServiceException
  {
    String url = SharedObjects.getEnvironmentValue("IBRJmsProviderUrl");
    if (url == null)
    {
      throw new ServiceException("!csJMSRefineryProviderUrlMissing");
    }
    try
    {
      StringWriter text = new StringWriter();
      binder.send(text);
      Connection connection = new ActiveMQConnectionFactory(url).createConnection();
      try
      {
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageProducer producer = session.createProducer(session.createQueue(RefineryUtils.REFINERY_JMS_QUEUE));
        MapMessage message = session.createMapMessage();
        message.setStringProperty("IdcService", binder.getLocal("IdcService"));
        message.setStringProperty("requestData", text.toString());
        producer.send(message);
      }
      finally
      {
        connection.close();
      }
    }
    catch (JMSException | java.io.IOException e)
    {
      throw new ServiceException(e, "!csJMSRefineryRequestError," + binder.getLocal("dConvJobID"));
    }
  }
}
