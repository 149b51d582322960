/* Stand-in of the host server core: makes the localization handler. */
package zendatra.common;

public class CommonLocalizationHandlerFactory
{
  public static CommonLocalizationHandler createInstance() throws zendatra.data.DataException
  {
    return new CommonLocalizationHandler()
    {
    };
  }

  /** A handler's prerequisites: each class must be there. */
  public static void verifyClasses(String[] classes) throws ServiceException
  {
    for (String name : classes)
    {
      try
      {
        Class.forName(name);
      }
      catch (ClassNotFoundException e)
      {
        throw new ServiceException(e, "!csLocalizationClassMissing," + name);
      }
    }
  }
}
