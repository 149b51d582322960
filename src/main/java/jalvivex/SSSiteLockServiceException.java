/*
 * Failure to take a site or site map lock.
 */
package jalvivex;

import zendatra.common.ServiceException;

public class SSSiteLockServiceException extends ServiceException
{
  public SSSiteLockServiceException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
