/*
 * Adds a boolean method-existence check on top of ClassHelper's getMethod lookup, plus a static
 * hook that returns a fixed release string.
 */
package evdatec;

import zendatra.common.ClassHelper;

import java.lang.reflect.Method;

/**
 * {@link EvdaTecClassHelper} extends {@link ClassHelper} with a check for whether a method exists.
 */
public class EvdaTecClassHelper extends ClassHelper {

	public EvdaTecClassHelper() {
		super();
	}

	/**
	 * Returns true if getMethod finds a method for the given name and arguments.
	 * Any exception from the lookup is ignored and counts as no method found.
	 */
	public boolean hasMethod(String methodName, Class[] argTypes, Object[] args) {
		
		boolean bHasMethod = false;
		// m stays null unless getMethod returns normally, so a thrown lookup and a null result
		// both end as false.
		Method m = null;
		try {
			m = getMethod(methodName, argTypes, args);
		} catch (Exception any) { }

		if (m != null) {
			bHasMethod = true;		
		}
		
		return bHasMethod;
	}

	/**
	 * Ignores arg and always returns the same fixed string.
	 */
	public static Object idcVersionInfo(Object arg) {
		return "releaseInfo=dev,releaseRevision=$Rev: 168820 $";
	}
	
}
