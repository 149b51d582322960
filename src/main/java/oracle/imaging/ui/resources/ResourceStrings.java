/*
 * The UI's strings: each family of screens has its resource bundle in this package's admin and user
 * folders, looked up in the locale of the current page request (else the JVM's).
 */
package oracle.imaging.ui.resources;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.faces.context.FacesContext;

import oracle.imaging.ui.resources.user.UserCommonStrings;

public class ResourceStrings
{
  /** The string of the key in the bundle of that base name; null where there is none. */
  public String getString(String baseName, String key)
  {
    FacesContext context = FacesContext.getCurrentInstance();
    Locale locale = context == null || context.getExternalContext().getRequestLocale() == null
      ? Locale.getDefault() : context.getExternalContext().getRequestLocale();
    try
    {
      return ResourceBundle.getBundle(baseName, locale).getString(key);
    }
    catch (MissingResourceException e)
    {
      return null;
    }
  }

  public String getUserCommonString(String key)
  {
    return getString(UserCommonStrings.class.getName(), key);
  }
}
