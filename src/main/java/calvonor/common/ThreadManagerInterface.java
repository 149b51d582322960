/*
 * Lets callers pass a thread and an untyped parameter map to a scheduler implementation.
 */
package calvonor.common;

import java.util.Map;

public interface ThreadManagerInterface
{
	public static final String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 76753 $";
	public Object schedule(Thread th, Map params ) throws ServiceException;
}
