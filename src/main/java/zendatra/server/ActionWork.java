/*
 * Declares the action hooks a service runs: a proxy check, pre-actions, the main actions, per-code
 * work that may also raise DataException, and post-actions.
 */
package zendatra.server;

import zendatra.common.ServiceException;
import zendatra.data.DataException;

public interface ActionWork
{
	public static final String IDC_VERSION_INFO =
		"releaseInfo=dev,releaseRevision=$Rev: 69463 $";

	public boolean checkProxy()
		throws ServiceException;

	public void preActions()
		throws ServiceException;

	public void doActions()
		throws ServiceException;

	public void doCode( String code )
		throws ServiceException, DataException;

	public void postActions()
		throws ServiceException;
}
