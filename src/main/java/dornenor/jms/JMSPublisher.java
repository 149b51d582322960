/*
 * Sends the content server's conversion requests to the inbound refinery over JMS: the request
 * binder, as .hda text, to the queue RefineryUtils.REFINERY_JMS_QUEUE of the broker the setting
 * IBRJmsProviderUrl names (e.g. tcp://host:61616).
 */
package dornenor.jms;

import java.io.StringWriter;
import javax.jms.Connection;
import javax.jms.JMSException;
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
        producer.send(session.createTextMessage(text.toString()));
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
