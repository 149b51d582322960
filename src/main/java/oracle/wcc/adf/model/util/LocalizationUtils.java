/* Formats the texts of resource bundles in the session user's language (or the one given). */
package oracle.wcc.adf.model.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import oracle.wcc.adf.model.LocalizationPreferences;
import oracle.wcc.adf.model.WccContext;

public final class LocalizationUtils
{
  private LocalizationUtils()
  {
  }

  public static ResourceBundle getResourceBundle(LocalizationPreferences lp, String bundleName)
  {
    return ResourceBundle.getBundle(bundleName, lp.getPreferredLanguage());
  }

  /** The bundle's text of the key with its arguments, in the current session's language. */
  public static String formatMessage(Class<?> bundleClass, String key, Object... args)
  {
    return formatMessage(WccContext.getWccSession().getLocalizationPreferences(), bundleClass, key, args);
  }

  public static String formatMessage(LocalizationPreferences lp, Class<?> bundleClass, String key, Object... args)
  {
    return formatMessage(lp, getResourceBundle(lp, bundleClass.getName()), key, args);
  }

  public static String formatMessage(LocalizationPreferences lp, ResourceBundle bundle, String key, Object... args)
  {
    String pattern = bundle.getString(key);
    if (args == null || args.length == 0)
    {
      return pattern;
    }
    return new MessageFormat(pattern, lp.getPreferredLanguage()).format(args).replaceAll("\\s*\\{\\d+\\}", "");
  }
}
