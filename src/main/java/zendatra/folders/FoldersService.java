/*
 * Service class for folders that installs the handlers registered under the FoldersService name on
 * top of those the base Service creates.
 */
package zendatra.folders;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.server.Service;

public class FoldersService extends Service
{
	public FoldersService()
	{
	}

	/**
	 * Creates the handlers for this service.
	 */
	@Override
	public void createHandlersForService()
		throws ServiceException, DataException
	{
		// The base handlers are created first, then the FoldersService set is added.
		super.createHandlersForService();
		createHandlers("FoldersService");
	}

	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 93623 $";
	}
}
