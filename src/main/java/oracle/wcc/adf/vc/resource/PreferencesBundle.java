/*
 * Supplies the fixed English texts of the preferences dialog's messages as a ListResourceBundle,
 * read by key through ResourceBundle.getBundle with this class's name.
 */
package oracle.wcc.adf.vc.resource;

import java.util.ListResourceBundle;

/** The messages and labels of the preferences dialog. */
public class PreferencesBundle extends ListResourceBundle
{
  protected Object[][] getContents()
  {
    // None of these texts has a {0} placeholder, so any arguments given when one is formatted do
    // not appear; a key missing here makes getString throw MissingResourceException.
    return new Object[][] {
      { "CHOOSE_DESTINATION_PROFILE_MESSAGE", "Choose destination profile message" },
      { "CHOOSE_DESTINATION_PROFILE_MESSAGE_SHORT", "Choose destination profile message short" },
      { "CREATE_LIBRARY_ERROR_MESSAGE", "Create library error message" },
      { "DIS_SERVER_NAME_ERROR_MESSAGE", "Dis server name error message" },
      { "GUIDANCE_MESSAGE_SAVED_SEARCH", "Guidance message saved search" },
      { "GUIDANCE_MESSAGE_SAVED_SEARCH_FOR_ANONYMOUS_USER", "Guidance message saved search for anonymous user" },
      { "INVALID_DIS_SERVER_NAME", "Invalid dis server name" },
      { "SUCCESS_MESSAGE", "Success message" },
      { "SUCCESS_MESSAGE_FOR_SYSTEM_DEFAULTS", "Success message for system defaults" },
    };
  }
}
