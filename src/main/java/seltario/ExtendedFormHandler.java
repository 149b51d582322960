/*
 * Service-handler action that switches a FileService to deliver the native file as the
 * web-viewable rendition when a form's primary file is an hcsp form. The first action parameter
 * names the binder result set that holds the document's dFormat and dWebExtension.
 */
package seltario;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.FileService;
import zendatra.server.ServiceHandler;

/**
 * Any handler that extends the features of a Content Server handler or service.
 */
public class ExtendedFormHandler extends ServiceHandler
{
	/**
	 * Simple example that checks to see if a parameter specifies a result set
	 * that contains IDC field with primary file information.
	 */
	public void checkForFormDeliveredByPrimaryRendition()
		throws DataException, ServiceException
	{
		// When the action has no parameters, the method does nothing.
		if (m_currentAction.getNumParams() > 0)
		{
			// check name of first parameter and first parameter value here.
			String rsetName = m_currentAction.getParamAt(0);
			ResultSet rset = m_binder.getResultSet(rsetName);
			if ((rset == null) || (rset.isRowPresent() == false))
			{
				String msg = LocaleUtils.encodeMessage("csResultSetNotFoundOrEmpty", null, rsetName);
				m_service.createServiceException(null, msg); 
			}

			// Check to see if form's primary file is already html form player okay.
			String primaryFileFormat = ResultSetUtils.getValue(rset, "dFormat");
			String extension = ResultSetUtils.getValue(rset, "dWebExtension");
			// Both tests must pass: the format must be exactly form/hcsp, and the extension hcsp
			// in any case, e.g. HCSP.
			if (primaryFileFormat.equals("form/hcsp") && extension.equalsIgnoreCase("hcsp"))
			{
				// Other service types are left unchanged even when the form matches.
				if ((Object)m_service instanceof FileService)
				{
					// If so, check to see if this is an html rendition IDC form.
					// This extended handler just supports delivering primary rendition of a form.
					FileService fService = (FileService)(Object)m_service;
					fService.useNativeForWebViewable();
				}
			}			
		}
	}
	/**
	 * Returns a fixed release-info string and ignores its argument.
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 93927 $";
	}
}
