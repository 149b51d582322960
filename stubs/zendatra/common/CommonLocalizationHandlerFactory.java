/* Stand-in of the host server core: makes the localization handler. */
package zendatra.common;

public class CommonLocalizationHandlerFactory
{
  /** The server's handler, or the one a component names in its place (ClassAliases: CommonLocalizationHandler). */
  public static CommonLocalizationHandler createInstance() throws zendatra.data.DataException
  {
    zendatra.data.DataResultSet aliases = zendatra.shared.SharedObjects.getTable("ClassAliases");
    if (aliases == null || aliases.findRow(0, "CommonLocalizationHandler") == null)
    {
      return new CommonLocalizationHandler()
      {
      };
    }
    try
    {
      CommonLocalizationHandler handler = (CommonLocalizationHandler) zendatra.shared.ComponentClassFactory
        .createClassInstance("CommonLocalizationHandler", "", "!csLocalizationHandlerLoadError");
      handler.verifyPrerequisites();
      return handler;
    }
    catch (ServiceException e)
    {
      throw new zendatra.data.DataException(e, "!csLocalizationHandlerLoadError");
    }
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
