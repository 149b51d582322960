/*
 * Extends ClassHelper with reflective method calls that report failures as ServiceException;
 * invoke unwraps exceptions thrown by the called method, invokeRaw passes them through, and
 * hasMethod checks whether a lookup succeeds.
 */
package jalvivex;

import zendatra.common.ClassHelper;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SSClassHelper extends ClassHelper
{
  /**
   * A ServiceException thrown inside the called method reaches the caller unchanged; any other
   * thrown cause is wrapped in an unable-to-execute error that names the method.
   */
  public Object invoke(String methodName, Class[] paramTypes, Object[] args)
    throws ServiceException
  {
    try
    {
      return invokeRaw(methodName, paramTypes, args);
    }
    catch (InvocationTargetException e) {
      Throwable target = e.getTargetException();

      if ((target instanceof ServiceException))
      {
        throw ((ServiceException)target);
      }

      String msg = LocaleUtils.encodeMessage("csUnableToExecMethod", null, methodName);
      throw new ServiceException(msg, target);
    }
  }

  /**
   * Method lookup errors come from getMethod as ServiceException; an access error becomes a
   * ServiceException without a cause.
   */
  public Object invokeRaw(String methodName, Class[] paramTypes, Object[] args)
    throws InvocationTargetException, ServiceException
  {
    Method method = getMethod(methodName, paramTypes, args);
    try
    {
      return method.invoke(m_obj, args);
    }
    catch (IllegalAccessException e)
    {
      String msg = LocaleUtils.encodeMessage("csMethodIllegalAccess", null, methodName);
      throw new ServiceException(msg);
    }
    catch (InvocationTargetException e)
    {
      throw e;
    }
  }

  /**
   * Reports true only when getMethod returns a method without throwing.
   */
  public boolean hasMethod(String methodName, Class[] paramTypes, Object[] args)
  {
    boolean found = false;
    Method method = null;
    try
    {
      method = getMethod(methodName, paramTypes, args);
    }
    catch (ServiceException e) {
      // method not found
    }
    if (method != null)
    {
      found = true;
    }

    return found;
  }
}
