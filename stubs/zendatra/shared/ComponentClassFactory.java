/* Stand-in of the host server core: builds the classes that names in the registrations give. */
package zendatra.shared;

import zendatra.common.ServiceException;

public class ComponentClassFactory
{
  public static Object createClassInstance(String name, String className, String errMsg)
    throws ServiceException
  {
    try
    {
      return Class.forName(className).getDeclaredConstructor().newInstance();
    }
    catch (ReflectiveOperationException | LinkageError e)
    {
      throw new ServiceException(e, errMsg);
    }
  }
}
