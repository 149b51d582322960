/*
 * Extends ClassHelper with a yes-or-no check for whether a method with the given name and
 * parameter types can be looked up, so callers can test for a method before relying on it.
 */
package pellaro;

import zendatra.common.ClassHelper;

import java.lang.reflect.Method;

public class PellaRoClassHelper
	extends ClassHelper
{
	public PellaRoClassHelper() {}

	/**
	 * This method tests to see if the object has the method with the specified name.
	 *
	 * <pre>Usage: boolean bExists = hasMethod("convertFile", params, returnParams);</pre>
	 *
	 * @param methodName	Method name to be checked.
	 * @param params		Method parameters.
	 * @param returnParams	Return parameters.
	 * @return Returns 'true' if the method exists; 'false' otherwise.
	 */
	public boolean hasMethod( String methodName, Class[] params, Object[] returnParams )
	{
		boolean bRetValFlag = false;

		Method aMethod = null;
		try
		{
			aMethod = getMethod( methodName, params, returnParams );
		}
		catch ( Exception exc )
		{
			// a lookup failure means the method is not available
		}

		// A thrown exception and a null return from the inherited getMethod both leave aMethod
		// null, so either case reports false.
		if ( aMethod != null )
		{
			bRetValFlag = true;
		}

		return bRetValFlag;
	}
}
