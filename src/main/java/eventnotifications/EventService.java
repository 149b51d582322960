/*
 * Sets up a service class whose handlers are the base service handlers plus those registered under
 * the "EventService" handler group. createHandlers runs after the superclass call, so both sets of
 * handlers are in place.
 */
package eventnotifications;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.server.Service;

/**
 * Service class for event notifications
 *
 */
public class EventService extends Service
{
	/**
	 * Create the methods to handle a group of services at once.
	 *
	 * @throws ServiceException If an error occurs
	 * @throws DataException If an error occurs
	 */
	@Override
	public void createHandlersForService() throws ServiceException, DataException
	{
		super.createHandlersForService();
		createHandlers("EventService");
	}

	/* Returns software product name, component and version number */
	public static Object idcVersionInfo(Object rev)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 120274 $";
	}

}
