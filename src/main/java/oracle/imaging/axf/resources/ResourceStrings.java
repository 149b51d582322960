/*
 * The web pages' texts: a key of the ApplicationStrings bundle in the locale of the server.
 */
package oracle.imaging.axf.resources;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.imaging.axf.resources.user.ApplicationStrings;

public class ResourceStrings
{
  public String getWebString(String key)
  {
    try
    {
      return ResourceBundle.getBundle(ApplicationStrings.class.getName()).getString(key);
    }
    catch (MissingResourceException e)
    {
      return key;
    }
  }
}
