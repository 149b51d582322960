/*
 * Hooks service sanitization into the server's filter calls. doFilter stores its arguments in
 * fields and then, unless the DisableServiceSanitization environment flag is set, reads the cached
 * "filterParameter". "postInitialize" builds the shared sanitizer, "preActions" filters the
 * request binder and "postActions" the response binder. The two filtering steps act only when the
 * context is a Service and a sanitizer was built, so the postInitialize call has to come first.
 * Every path returns 0.
 */
package zendatra.server.sanitization;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

/**
 * Filter Implementation for service sanitization
 * 
 */
public class ServiceSanitizerFilterImplementor implements FilterImplementor
{
	/**
	 * Arguments of the latest doFilter call, read by the private helpers below.
	 */
	protected Workspace m_ws = null;
	protected DataBinder m_binder = null;
	protected ExecutionContext m_cxt = null;

	/**
	 * Default constructor
	 */
	public ServiceSanitizerFilterImplementor()
	{
	}

	/**
	 * Dispatches the filter call to initialization or input/output sanitization
	 * based on the filter parameter
	 */
	@Override
    public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
			throws DataException, ServiceException
	{
		m_ws = ws;
		m_binder = binder;
		m_cxt = cxt;

		int returnCode = 0;
		boolean isDisableServiceSanitization = 
				SharedObjects.getEnvValueAsBoolean(ServiceSanitizer.F_DISABLE_SANITIZATION_SETTINGS, false);		
		// Checked on every call, so the flag turns off both initialisation and filtering.
		if (isDisableServiceSanitization)
		{
			return returnCode;
		}
		
		String parameter = (String) m_cxt.getCachedObject("filterParameter");
		// A missing parameter, like any value other than the three below, returns 0 without doing
		// anything.
		if (parameter == null)
		{
			return returnCode;
		}
		
		if (parameter.equals("postInitialize"))
		{
			returnCode = initServiceSanitizer();
		}
		else if (parameter.equals("preActions"))
		{
			returnCode = sanitizeInput();
		}
		else if (parameter.equals("postActions"))
		{
			returnCode = sanitizeOutput();
		}
		
		return returnCode;
	}

	/**
	 * Method to initialize the service sanitizer
	 * 
	 * @return
	 * @throws DataException
	 * @throws ServiceException
	 */
	private int initServiceSanitizer() throws DataException, ServiceException
	{
		// Exceptions from loading the settings table propagate; otherwise the result is always 0.
		ServiceSanitizerUtils.initServiceSanitizer();
		return 0;
	}

	private int sanitizeInput() throws DataException
	{
		// Filter calls whose context is not a Service are ignored.
		if (!(m_cxt instanceof Service))
		{
			return 0;
		}
		
		Service service = (Service) m_cxt;
		ServiceSanitizer serviceSanitizer = ServiceSanitizerUtils.getServiceSanitizer(service);
		// Null when postInitialize has not run or the disable flag was set when it did.
		if (serviceSanitizer != null)
		{
			serviceSanitizer.sanitizeInput(service, m_binder);
		}

		return 0;
	}

	private int sanitizeOutput() throws DataException
	{
		// Same guard as sanitizeInput: only Service contexts have their response binder filtered.
		if (!(m_cxt instanceof Service))
		{
			return 0;
		}
		
		Service service = (Service) m_cxt;
		ServiceSanitizer serviceSanitizer = ServiceSanitizerUtils.getServiceSanitizer(service);
		// Null here likewise means no sanitizer was ever built, and the response passes through
		// unchanged.
		if (serviceSanitizer != null)
		{
			serviceSanitizer.sanitizeOutput(service, m_binder);
		}

		return 0;
	}

	public static Object idcVersionInfo(Object o)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 152054 $";
	}
}
