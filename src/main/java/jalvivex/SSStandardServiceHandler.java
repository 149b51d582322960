/*
 * Runs a named standard service-handler method for a subclass. With no SSServiceClassFor<method>
 * environment override, the current service first gets to run the method itself through a
 * reflected doCodeEx(String, ServiceHandler). If it has no such method, or an override is set, a
 * handler instance is created through ComponentClassFactory, given the service through init, and
 * then asked to executeAction the method. An override replaces the handler name that was passed
 * in.
 */
package jalvivex;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.server.ServiceHandler;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.SharedObjects;

public class SSStandardServiceHandler extends ServiceHandler
{
	protected void callStandardMethod(String handlerName, String serviceMethod)
		throws DataException, ServiceException
	{
		// use filter parameter handler name, unless overridden by environment
		// setting for specific service method (e.g. SSServiceClassForaddFiles=Foo)
		String className = SharedObjects.getEnvironmentValue("SSServiceClassFor"+serviceMethod);
		// The key is built from the method name, e.g. "SSServiceClassForaddFiles" for addFiles.
		if(className == null || className.length() == 0)
		{
			// no override configured: let the current service run the
			// method itself if it supports doCodeEx
			try
			{
				SSClassHelper srvObj = new SSClassHelper();
				srvObj.setObject(m_service);
				srvObj.initWithoutInstatiate(m_service.getClass().getName());

				// invoke doCodeEx(serviceMethod, this) if the service has it
				Class param0 = Class.forName("java.lang.String");
				Class param1 = Class.forName("zendatra.server.ServiceHandler");
				Class[] params = { param0, param1 };
				Object[] values = { serviceMethod, this };
				// The return stops the handler path from running the method a second time; without
				// doCodeEx, control falls through to the handler below.
				if(srvObj.hasMethod("doCodeEx",params,values))
				{
					srvObj.invoke("doCodeEx",params,values);
					return;
				}
			}
			catch(ClassNotFoundException e)
			{
				e.printStackTrace();
			}
		}
		else
			handlerName = className;

		if(handlerName != null)
		{
			// A bare name such as "DocServiceHandler" becomes "zendatra.server.DocServiceHandler";
			// a dotted name is used as given.
			if(handlerName.indexOf(".") < 0)
				className = "zendatra.server."+handlerName;
			else
				className = handlerName;

			Object testObject = null;
			testObject = ComponentClassFactory.createClassInstance(handlerName,
					className,"!csServiceHandlerError");
	
			// Create generic reflection helper object
			SSClassHelper srvObj = new SSClassHelper();
			srvObj.setObject(testObject);
			srvObj.initWithoutInstatiate(testObject.getClass().getName());
	
			try
			{
				// create reflection helper to execute method
				Class active = Class.forName("zendatra.server.Service");
				Class param0 = Class.forName("java.lang.String");
				Class[] params = { active };
				Object[] values = { m_service };

				// init must come first, so the handler is bound to the current service before
				// executeAction runs the method.
				srvObj.invoke("init", params, values);

				Class[] params2 = { param0 };
				Object[] values2 = { serviceMethod };
				srvObj.invoke("executeAction", params2, values2);
			}
			catch(ClassNotFoundException e)
			{
				e.printStackTrace();
			}
		}
	}
}
