/* Stand-in of the host server core: builds the classes that names in the registrations give. */
package zendatra.shared;

import zendatra.common.ServiceException;

public class ComponentClassFactory
{
  public static Object createClassInstance(String name, String className, String errMsg)
    throws ServiceException
  {
    // a component's subclass that a ClassAliases row (classname, location) names in place of the class
    zendatra.data.DataResultSet aliases = SharedObjects.getTable("ClassAliases");
    if (aliases != null && aliases.findRow(0, name) != null)
    {
      className = aliases.getStringValue(1);
    }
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
