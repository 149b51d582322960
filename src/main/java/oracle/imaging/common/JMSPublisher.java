/*
 * Sends the imaging services' messages to the server's JMS queues: a document's injection into
 * the workflow of its application goes to the workflow injection queue (the connection factory
 * jms/ipm/IpmConnectionFactory and the queue jms/ipm/BpelInjectQueue of the naming service).
 */
package oracle.imaging.common;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.imaging.ImagingException;
import oracle.imaging.session.SessionContext;

public class JMSPublisher
{
  private static final JMSPublisher instance = new JMSPublisher();

  public static JMSPublisher getInstance()
  {
    return instance;
  }

  /** Queues the document for its application's workflow, with the batch it came in (or -1). */
  public void sendBpelInject(String documentId, long applicationId, long batchId) throws ImagingException
  {
    Connection connection = null;
    try
    {
      InitialContext context = new InitialContext();
      ConnectionFactory factory = (ConnectionFactory) context.lookup("jms/ipm/IpmConnectionFactory");
      Queue queue = (Queue) context.lookup("jms/ipm/BpelInjectQueue");
      connection = factory.createConnection();
      Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
      MapMessage message = session.createMapMessage();
      message.setString("documentId", documentId);
      message.setLong("applicationId", applicationId);
      message.setLong("batchId", batchId);
      session.createProducer(queue).send(message);
    }
    catch (NamingException | JMSException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), e);
    }
    finally
    {
      if (connection != null)
      {
        try
        {
          connection.close();
        }
        catch (JMSException e)
        {
          ExceptionHandler.logAndIgnoreException(e);
        }
      }
    }
  }
}
