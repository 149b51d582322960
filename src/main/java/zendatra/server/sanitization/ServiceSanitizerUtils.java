/*
 * Holds one process-wide ServiceSanitizer in a static field. initServiceSanitizer builds and loads
 * it unless the disable flag is set, and getServiceSanitizer hands back that same instance to
 * every caller.
 */
package zendatra.server.sanitization;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;

/**
 *  Class to handle service sanitization
 * 
 */
public class ServiceSanitizerUtils
{
	/**
	 * Shared by all services and replaced on each successful initServiceSanitizer call.
	 */
	public static ServiceSanitizer m_serviceSanitizer;
	
	/**
	 * Default constructor
	 */
	public ServiceSanitizerUtils()
	{
	}

	/**
	 * Initialize service sanitizer
	 * @throws ServiceException
	 * @throws DataException
	 */
	public static void initServiceSanitizer() 
			throws DataException, ServiceException
	{
		boolean isDisableServiceSanitization = 
				SharedObjects.getEnvValueAsBoolean(ServiceSanitizer.F_DISABLE_SANITIZATION_SETTINGS, false);
		// When disabled, the field is left as it was: null if nothing was built earlier.
		if (isDisableServiceSanitization)
		{
			return;
		}

		// Assigned only after init() completes, so if init throws, the field keeps its earlier
		// value.
		ServiceSanitizer sanitizer = new ServiceSanitizer();
		sanitizer.init();
		m_serviceSanitizer = sanitizer;
	}
	
	/**
	 * Method to get cached service sanitizer
	 * @param service
	 * @return
	 */
	public static ServiceSanitizer getServiceSanitizer(Service service)
	{
		// Returns the single shared instance, which is null before initServiceSanitizer has built
		// one.
		return m_serviceSanitizer;
	}
	
	public static Object idcVersionInfo(Object o)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 152054 $";
	}
}
