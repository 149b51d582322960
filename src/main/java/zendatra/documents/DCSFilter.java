/*
 * Hooks the DCS connection setup into server filter events: doFilter reads which event fired from
 * the execution context, and only for the after-services-load event asks DCSManager to configure
 * the connection in startup mode.
 */
package zendatra.documents;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.documents.client.DCSHttpClient;
import zendatra.shared.FilterImplementor;

public class DCSFilter implements FilterImplementor {

	@SuppressWarnings("unused")
	Workspace		m_workspace;
	@SuppressWarnings("unused")	
	DataBinder 		m_binder;
	@SuppressWarnings("unused")	
	ExecutionContext m_cxt;

	public int doFilter(Workspace workspace, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException
	{
		int returnCode = 0;
		
		m_cxt = cxt;
		m_binder = binder;
		m_workspace = workspace;

		// The event name comes as a cached object on the context, not as an argument; a missing
		// name means there is nothing to do.
		String filterName = (String)cxt.getCachedObject("filterParameter");

		if (filterName == null)
		{
			return returnCode;
		}
		else if (filterName.equals("extraAfterServicesLoadInit"))
		{
			// Passing true means configuration failures are logged but not thrown, so server
			// startup continues.
			DCSManager.configureDCSConnection(true);
		}

		return returnCode;
	}

	/*
	 * Initializes the HttpClient that will make a connection with the DCS server
	 */
	public int initDCSHttpClient() throws DataException, ServiceException
	{	
		DCSHttpClient.init();
		return 0;
	}

	/**
	 * Returns the release and revision info of this class.
	 */
	public static Object idcVersionInfo(Object context)
	{
		String releaseInfoString = "dev", revisionString = "$Rev: 134422 $";
		return "releaseInfo=" + releaseInfoString + ",releaseRevision=" + revisionString;
	}
}
