/*
 * Runs the standard addFiles through callStandardMethod, then always fires the postAddFiles plugin
 * filter, even when addFiles throws.
 */
package jalvivex;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.shared.PluginFilters;

public class SSStandardDocServiceHandler extends SSStandardServiceHandler
{
	public void addFiles() throws DataException, ServiceException
	{
		try
		{
			callStandardMethod("DocServiceHandler", "addFiles");
		}
		finally
		{
			// add filter postAddFiles to allow local site to perform
			// post processes
			PluginFilters.filter("postAddFiles", m_workspace, m_binder, m_service);
		}
	}
}
