/*
 * Service handler that builds a WebFormConverter from the request binder and service, without
 * converter output, and runs its preview.
 */
package formeditor;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.server.ServiceHandler;

/***
 * handle web form request
 *
 */
public class WebFormHandler extends ServiceHandler
{
	public void previewWebForm()
		throws DataException, ServiceException
	{
		// Null output, since a preview produces no stored web-viewable file.
		WebFormConverter wfm = new WebFormConverter(m_binder, null, m_service);
		wfm.previewWebForm();
	}

	// ------------------------------------------------------------------------
	// version info
	// ------------------------------------------------------------------------
	/**
	 * Version info.
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 67122 $";
	}
}
