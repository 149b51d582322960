/*
 * Sends event messages as text to a JMS queue found through JNDI. Call initConnection first to
 * build the naming context. Then configureQueue looks up the factory and queue, opens the
 * connection, session and sender, and starts the connection. publishEvent is static and takes the
 * sender and session from the getters, so one publisher's queue objects can be used by any caller.
 * disconnect closes the connection.
 */
package eventnotifications;

import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.shared.SharedObjects;

import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * <p>
 * This class acts as the JMS Publisher class. Publishes events.
 * </p>
 */
public class EventPublisher{

	/**
	 * All fields stay null until the two setup calls succeed; the getters return null before then.
	 */
	private InitialContext m_context = null;
	private QueueConnection m_connection = null;
	private Queue m_queue = null;
	private QueueSender m_sender = null;
	private QueueSession m_session = null;

	private static final int EN_DEFAULT_PUBLISH_RETRY_COUNT = 3;

	/**
	 * <p>
	 * Initializes the initial Context
	 * </p>
	 * @param providerUrl Provider URL
	 * @param userName User name
	 * @param pswd Password
	 */
	public void initConnection(String providerUrl, String userName,
			String pswd) throws NamingException
	{
		Properties props = new Properties();
		// The naming context is built from the provider URL, the initial context factory class,
		// and the principal and credentials.
		props.put(Context.PROVIDER_URL, providerUrl);
		props.put(Context.INITIAL_CONTEXT_FACTORY, "weblogic.jndi.WLInitialContextFactory");
		props.put(Context.SECURITY_PRINCIPAL, userName);
		props.put(Context.SECURITY_CREDENTIALS, pswd);
		m_context = new InitialContext(props);
	}

	/**
	 * <p>
	 * Initializes Queue Connection
	 * </p>
	 * @param connFactory Connection Factory
	 * @param xaConnFactory XA Connection Factory
	 * @param queueName Queue Name
	 * @throws ServiceException If the context is not initialised
	 * @throws NamingException If an error occurs
	 * @throws JMSException If an error occurs
	 */
	public void configureQueue(String connFactory, String xaConnFactory,
			String queueName) throws ServiceException, NamingException, JMSException
	{
		// configureQueue needs the context from initConnection and fails with a ServiceException
		// if it was never set up.
		if (m_context == null)
		{
			throw new ServiceException("Context not initialised!");
		}
		QueueConnectionFactory queueConnFactory = (QueueConnectionFactory) m_context
		.lookup(connFactory);
		m_connection = queueConnFactory.createQueueConnection();
		// The session is not transacted and uses auto-acknowledge, so each send counts as complete
		// when it returns.
		m_session = m_connection.createQueueSession(false,
				Session.AUTO_ACKNOWLEDGE);
		m_queue = (Queue) m_context.lookup(queueName);
		m_sender = m_session.createSender(m_queue);
		// The connection is started only after the sender exists.
		m_connection.start();
	}

	/**
	 * <p>
	 * Publishes message
	 * </p>
	 * @param eventMessage Message that needs to be published
	 * @return True if published, false otherwise
	 */
	public static synchronized boolean publishEvent(QueueSender sender, QueueSession session, String eventMessage)
	{
		// A missing sender or session returns false without trying to send. Being static and
		// synchronized, the method allows one publish at a time across all instances.
		if (sender == null || session == null)
		{
			return false;
		}
		
		// The attempt count comes from ENJMSPublishEventRetryCount and defaults to 3. Each
		// JMSException is logged and uses up one attempt, so the default allows three sends. A
		// value of zero or below makes no attempt and returns false.
		int retryCount = SharedObjects.getEnvironmentInt("ENJMSPublishEventRetryCount", EN_DEFAULT_PUBLISH_RETRY_COUNT);
		while (retryCount > 0)
		{
			try
			{
				TextMessage message = session.createTextMessage(eventMessage);
				sender.send(message);

				return true;
			}
			catch (JMSException e)
			{
				Report.error("EventNotifications", "publishEvent - Unable to publish event. RetryCount = " + retryCount, e);
				retryCount--;
			}
		}
		return false;
	}

	public QueueSender getQueueSender(){
		return m_sender;
	}
	public QueueSession getQueueSession(){
		return m_session;
	}
	/**
	 * <p>
	 * Disconnects the connection
	 * </p>
	 */
	public void disconnect()
	{
		// Close errors are logged, not thrown. The fields keep their old references after closing.
		if( m_connection != null )
		{
			try
			{
				m_connection.close();
			}
			catch( JMSException e )
			{
				Report.error("EventNotifications", "publishEvent - Unable to close connection.", e);
			}
		}
	}

	/* Returns software product name, component and version number */
	public static Object idcVersionInfo(Object rev)
	{
		// Returns a fixed release descriptor string; the argument is ignored.
		return "releaseInfo=dev,releaseRevision=$Rev: 121452 $";
	}

}
