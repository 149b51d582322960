/*
 * Maps the keys of the desktop integration's error messages to their texts. As a
 * ListResourceBundle with no locale suffix, this class is the base bundle, used when no
 * locale-specific class of the same name exists.
 */
package oracle.wcc.adf.vc.resource;

import java.util.ListResourceBundle;

/** The messages and labels of the desktop integration pages. */
public class DisBundle extends ListResourceBundle
{
  /**
   * The platform reads this array on the first lookup and keeps it in its own map, so if a key
   * were listed twice, the later pair would win.
   */
  protected Object[][] getContents()
  {
    // Four texts fill {0} with a caller's argument, and the rest are shown as they stand.
    return new Object[][] {
      { "ERROR_MESSAGE_CANNOT_RESOLVE_DPTRIGGERVALUE", "Error message cannot resolve dptriggervalue" },
      { "ERROR_MESSAGE_FFOLDERGUID_NOT_A_LIBRARY", "Error message ffolderguid not a library" },
      { "ERROR_MESSAGE_FFOLDERGUID_SHOULD_NOT_BE_A_LIBRARY", "Error message ffolderguid should not be a library" },
      { "ERROR_MESSAGE_INVALID_BATCH_ID", "Error message invalid batch id" },
      { "ERROR_MESSAGE_INVALID_FORM_ID", "Error message invalid form id" },
      { "ERROR_MESSAGE_MISSING_DPTRIGGERVALUE", "Error message missing dptriggervalue" },
      { "ERROR_MESSAGE_NO_ADVANCED_SEARCH_FORM", "Error message no advanced search form: {0}" },
      { "ERROR_MESSAGE_NO_CHECKIN_NEW_FORM", "Error message no checkin new form: {0}" },
      { "ERROR_MESSAGE_NO_CHECKIN_REVISION_FORM", "Error message no checkin revision form" },
      { "ERROR_MESSAGE_NO_PROPAGATE_METADATA_CAPABILITY", "Error message no propagate metadata capability: {0}" },
      { "ERROR_MESSAGE_NO_SELECTION", "Error message no selection" },
      { "ERROR_MESSAGE_NO_SIGN_AND_APPROVE_CAPABILITY", "Error message no sign and approve capability: {0}" },
      { "ERROR_MESSAGE_PAGE_EXPIRED", "Error message page expired" },
      { "ERROR_MESSAGE_RETAINED_FORM_NOT_FOUND", "Error message retained form not found" },
    };
  }
}
