/*
 * Filter hook that acts only when run inside a Service with a String "filterParameter". For
 * "createoutputfile" it converts a web form into HTML through WebFormConverter, unless a
 * web-viewable output already exists. For "isforcecheckout" it sets checkout condition variables
 * when the request edits a web form. It always returns 0.
 */
package formeditor;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.server.DataUtils;
import zendatra.server.Service;
import zendatra.server.WebViewableConverterOutput;
import zendatra.shared.FilterImplementor;

/**
 * used to convert Web Form document to the html document
 *
 */
public class WebFormFilter implements FilterImplementor
{
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
		throws DataException, ServiceException
	{
		if (cxt == null || !(cxt instanceof Service))
		{
			return 0;
		}

		Object param = cxt.getCachedObject("filterParameter");
		if (param == null || !(param instanceof String))
		{
			return 0;
		}

		Service service = (Service) cxt;
		if (param.equals("createoutputfile"))
		{
			Object webOutputObj = cxt.getCachedObject("WebViewableOutput");
			WebViewableConverterOutput webOutput = null;
			if (webOutputObj != null && webOutputObj instanceof WebViewableConverterOutput)
			{
				webOutput = (WebViewableConverterOutput) webOutputObj;
				// Conversion runs only when the converter output is a WebViewableConverterOutput
				// not yet marked as having a web-viewable.
				if (!webOutput.m_hasWebViewable)
				{
					WebFormConverter wfm = new WebFormConverter(binder, webOutput, service);
					wfm.handleFormConversion();
				}
			}
		}
		else if (param.equals("isforcecheckout"))
		{
			// auto force check out if user wants to edit any web Form document
			boolean isWebFormEdit = DataUtils.getBoolean(binder, "isWebFormEdit", false);
			// isWebFormEdit defaults to false when absent from the binder.
			if (isWebFormEdit)
			{
				service.setConditionVar("allowCheckout", true);
				service.setConditionVar("isForceCheckout", true);
			}
		}
		return 0;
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
