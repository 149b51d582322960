/* Stand-in of the host server core: makes the localization handler. */
package zendatra.common;

public class CommonLocalizationHandlerFactory
{
  public static CommonLocalizationHandler createInstance()
  {
    return new CommonLocalizationHandler();
  }
}
