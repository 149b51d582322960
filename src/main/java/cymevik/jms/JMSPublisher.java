/*
 * Sends the refinery's conversion responses to the content server over JMS. The connection
 * factory and the response queue are looked up in JNDI under the names the settings
 * IBRJmsConnectionFactory and IBRJmsResponseQueue give (jms/IBRConnectionFactory and
 * jms/IBRResponseQueue by default); each response is a map message whose properties are the
 * service the content server runs (IdcService) and the binder as .hda text (requestData), as the
 * content server's response bean reads them.
 */
package cymevik.jms;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.resource.ResourceUtils;
import zendatra.shared.SharedObjects;

import java.io.ByteArrayOutputStream;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MapMessage;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.naming.InitialContext;

public class JMSPublisher
{
  protected static JMSPublisher m_instance;

  public static synchronized JMSPublisher getInstance()
  {
    if (m_instance == null)
    {
      m_instance = new JMSPublisher();
    }
    return m_instance;
  }

  /**
   * Sends the response binder to the response queue.
   *
   * @param binder the response, whose IdcService names the service the content server runs
   * @throws ServiceException if the queue cannot be reached
   */
  public void sendIbrResponse(DataBinder binder) throws ServiceException
  {
    String factoryName = SharedObjects.getEnvironmentValue("IBRJmsConnectionFactory");
    String queueName = SharedObjects.getEnvironmentValue("IBRJmsResponseQueue");
    try
    {
      InitialContext jndi = new InitialContext();
      ConnectionFactory factory;
      Queue queue;
      try
      {
        factory = (ConnectionFactory) jndi.lookup(
            factoryName == null ? "jms/IBRConnectionFactory" : factoryName);
        queue = (Queue) jndi.lookup(queueName == null ? "jms/IBRResponseQueue" : queueName);
      }
      finally
      {
        jndi.close();
      }
      ByteArrayOutputStream text = new ByteArrayOutputStream();
      ResourceUtils.writeDataBinderToStream(text, binder, 0);
      Connection connection = factory.createConnection();
      try
      {
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageProducer producer = session.createProducer(queue);
        MapMessage message = session.createMapMessage();
        message.setStringProperty("IdcService", binder.getLocal("IdcService"));
        message.setStringProperty("requestData", text.toString("UTF-8"));
        producer.send(message);
      }
      finally
      {
        connection.close();
      }
    }
    catch (Exception e)
    {
      throw new ServiceException(e, LocaleUtils.encodeMessage("csIbrJmsResponseError", null,
          binder.getLocal("dConvJobID")));
    }
  }
}
