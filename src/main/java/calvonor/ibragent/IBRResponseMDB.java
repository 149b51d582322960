/*
 * Takes map messages from the IBR response queue and runs the IdcService they name, with their
 * requestData, on the server whose web key matches "/cs/". getIntegrateWrapper picks that server's
 * wrapper from the class-loader configurations. Its class loader supplies the report class for
 * optional tracing and the request utility class whose executeRequest is invoked reflectively. A
 * negative StatusCode in the results map becomes an exception, which onMessage logs without
 * rethrowing.
 */
package calvonor.ibragent;

import calvonor.common.ClassHelperUtils;

import zendatra.loader.IdcClassLoaderConfigurations;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.EJBException;
import javax.ejb.MessageDriven;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;

@MessageDriven(activationConfig =
{
	@ActivationConfigProperty(propertyName = "destinationName",
		propertyValue = "jms/cs/IBRResponseQueue")
} ,
messageListenerInterface = MessageListener.class,
mappedName = "jms/cs/IBRResponseQueue", name = "IBRResponseMDB")
@TransactionManagement(TransactionManagementType.BEAN)
public class IBRResponseMDB
{
	// Compared after stripping, as "cs", against each configuration's stripped WebKey without
	// regard to case.
	public static final String s_ContentServerContextRoot = "/cs/";

	public void onMessage(Message queuedJob)
	{
		// Only map messages carry the properties read below; anything else is ignored.
		if (!(queuedJob instanceof MapMessage))
		{
			return;
		}
		boolean isVerbose = false;
		Class reportClass = null;
		// Any failure here, including no matching server, leaves tracing off and reportClass
		// possibly unset.
		try
		{
			Object wrapper = getIntegrateWrapper(s_ContentServerContextRoot);
			if (wrapper != null)
			{
				Class c = wrapper.getClass();
				ClassLoader cl = c.getClassLoader();
				reportClass = cl.loadClass("zendatra.common.Report");
				Field isVerboseField = reportClass.getDeclaredField("m_verbose");
				Object o = new Object();
				isVerbose = ((Boolean)isVerboseField.get(o)).booleanValue();
			}
		}
		catch (Exception ignore)
		{
		}

		if (isVerbose)
		{
			ClassHelperUtils.executeStaticMethodSuppressException(reportClass,
				"trace", "ibragent", "onMessage", null);
		}
		String idcService = "";
		String requestData = "";
		// Unreadable properties are rethrown as EJBException; a failing service call is only
		// logged and the method returns.
		try
		{
			MapMessage queuedMsg = (MapMessage)queuedJob;
			idcService = queuedMsg.getStringProperty("IdcService");
			requestData = queuedMsg.getStringProperty("requestData");
		}
		catch (Exception e)
		{
			ClassHelperUtils.executeStaticMethodSuppressException(reportClass,
				"error", "ibragent", "Unexpected error", e);
			throw new EJBException(e);
		}
		if (isVerbose)
		{
			ClassHelperUtils.executeStaticMethodSuppressException(reportClass,
				"trace", "ibragent", "idcService:" + idcService + "-requestData:" +
				requestData, null);
		}
		Map serviceResults = null;
		try
		{
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("IdcService", idcService);
			params.put("requestData", requestData);
			serviceResults = new HashMap<String, Object>();
			invokeService("sysadmin", params, serviceResults);
		}
		catch (Exception e)
		{
			ClassHelperUtils.executeStaticMethodSuppressException(reportClass,
				"error", "ibragent", "Error during invoking IBR service :" +
				idcService, e);
			return;
		}
		finally
		{
			if (isVerbose)
			{
				String statusCode = (String)serviceResults.get("StatusCode");
				String statusMessage = (String)serviceResults.get("StatusMessage");
				ClassHelperUtils.executeStaticMethodSuppressException(reportClass,
					"trace", "ibragent", "StatusCode :" + statusCode +
					"-StatusMessage" + statusMessage, null);
			}
		}
	}
	// Runs the request as the user passed in, given through env as REMOTE_USER; executeRequest
	// writes its status into the caller's results map.
	private void invokeService(String user, Map params, Map results)
		throws Exception
	{
		try
		{
			Object wrapper =
				getIntegrateWrapper(s_ContentServerContextRoot);
			if (wrapper == null)
			{
				throw new Exception("Server using webkey \"" +
					s_ContentServerContextRoot + "\" not found.");
			}
			Class c = wrapper.getClass();
			ClassLoader cl = c.getClassLoader();
			Class reqUtilsClass = cl.loadClass(
				"zendatra.idcwls.CalvoNorRequestUtils");

			Map<String, String> env = new HashMap<String, String>();
			env.put("REMOTE_USER", user);
			InputStream in = null;
			OutputStream out = null;

			Map args = new HashMap<String, String>();
			Object[] methArgs = new Object[] {env, params, in, out, args, results};
			// The null streams are given their interface types because they have no runtime class
			// of their own.
			Class[] methClasses = new Class[] {env.getClass(), params.getClass(),
				InputStream.class, OutputStream.class, args.getClass(),
				results.getClass()};
			ClassHelperUtils.executeStaticMethod(reqUtilsClass,
				"executeRequest", methArgs, methClasses);
			// An absent or unparsable StatusCode stays 0 and is treated as success; "-2", for
			// example, raises an exception carrying StatusMessage.
			int statusCode = 0;
			try
			{
				String statusCodeString = (String)results.get("StatusCode");
				statusCode = Integer.parseInt(statusCodeString);
			}
			catch (Throwable ignore)
			{
			}
			if (statusCode < 0)
			{
				throw new Exception((String)results.get("StatusMessage"));
			}
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	// Returns the wrapper of the first configuration in key-set order whose stripped WebKey
	// matches, ignoring case, or null if none does; a null WebKey never matches.
	public static Object getIntegrateWrapper(String webKey)
	{
		String strippedWebKey = stripWebKey(webKey);
		for (String key : IdcClassLoaderConfigurations.m_configurations.keySet())
		{
			Map config = IdcClassLoaderConfigurations.m_configurations.get(key);
			String configWebKey = (String)config.get("WebKey");
			String strippedConfigWebKey = stripWebKey(configWebKey);
			if (strippedWebKey.equalsIgnoreCase(strippedConfigWebKey))
			{
				return config.get("IntegrateWrapper");
			}
		}
		return null;
	}
	// Strips one slash from each end, so "/cs/" gives "cs"; for "/" the start index exceeds the
	// end index, and "" is returned instead of letting substring throw.
	public static String stripWebKey(String webKey)
	{
		if (webKey == null)
		{
			return null;
		}

		int startIndex = (webKey.startsWith("/")) ? 1 : 0;
		int endIndex = (webKey.endsWith("/")) ? webKey.length() - 1 : webKey
			.length();

		if (startIndex > endIndex)
		{
			return "";
		}

		return webKey.substring(startIndex, endIndex);
	}

	  /** Returns the version info. */
	  public static Object idcVersionInfo(Object arg) {
	      return "releaseInfo=dev,releaseRevision=$Rev: 153548 $";
	  }
}
