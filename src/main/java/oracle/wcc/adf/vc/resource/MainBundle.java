/*
 * Supplies the main page's texts by key as a ListResourceBundle: trash, library, destination and
 * profile messages, the guidance line's texts and the general error messages. WccExceptionHandler
 * takes its UNEXPECTED_ERROR text from here, passing the exception's message as {0}. Texts with
 * {0} are MessageFormat-style patterns that the caller fills, and the others are shown as they
 * stand.
 */
package oracle.wcc.adf.vc.resource;

import java.util.ListResourceBundle;

/** The messages and labels of the main page. */
public class MainBundle extends ListResourceBundle
{
  /**
   * The platform reads this array on the first lookup and caches the pairs. A key listed twice
   * would keep only the later text.
   */
  protected Object[][] getContents()
  {
    // WccExceptionHandler passes String.valueOf(e.getMessage()), so an exception without a message
    // shows "Unexpected error: null". The GUIDANCE_MESSAGE_SEARCH_TEXT_ keys, one for each mode
    // (browse, search, trash browse and CIW), each take one argument. SUCCESS_MESSAGE and
    // SUCCESS_MESSAGE_FOR_SYSTEM_DEFAULTS are separate keys, and so are
    // DIS_SERVER_NAME_ERROR_MESSAGE and INVALID_DIS_SERVER_NAME. TRASH here is independent of
    // LibrariesBundle's TRASH.
    return new Object[][] {
      { "CHOOSE_DESTINATION_PROFILE_MESSAGE", "Choose destination profile message" },
      { "CHOOSE_DESTINATION_PROFILE_MESSAGE_SHORT", "Choose destination profile message short" },
      { "CREATE_LIBRARY_ERROR_MESSAGE", "Create library error message: {0}" },
      { "CREATE_LIBRARY_SUCCESS_MESSAGE", "Create library success message" },
      { "DELETE_FROM_TRASH_ERROR_MSG", "Delete from trash error msg" },
      { "DELETE_FROM_TRASH_TIMEOUT_MSG", "Delete from trash timeout msg" },
      { "DELETE_TRASHED_MULTI_CONFIRM_MSG", "Delete trashed multi confirm msg" },
      { "DELETE_TRASHED_MULTI_DETAIL_MSG", "Delete trashed multi detail msg: {0}" },
      { "DELETE_TRASHED_MULTI_INFO_MSG", "Delete trashed multi info msg" },
      { "DIS_SERVER_NAME_ERROR_MESSAGE", "Dis server name error message" },
      { "EMPTY_TRASH_ERROR_MSG", "Empty trash error msg" },
      { "EMPTY_TRASH_SUCCESS_CLOUD_FOLDER_NO_ACCESS_MSG", "Empty trash success cloud folder no access msg" },
      { "EMPTY_TRASH_SUCCESS_MSG", "Empty trash success msg" },
      { "EMPTY_TRASH_TIMEOUT_MSG", "Empty trash timeout msg" },
      { "ERROR_INVALID_PARAMETER_VALUE", "Error invalid parameter value: {0}" },
      { "ERROR_MESSAGE_AMBIGUOUS_FOLDER_REFERENCE", "Error message ambiguous folder reference" },
      { "ERROR_MESSAGE_CANNOT_RESOLVE_FOLDER", "Error message cannot resolve folder" },
      { "ERROR_MESSAGE_INVALID_FOLDER_GUID", "Error message invalid folder guid" },
      { "ERROR_MESSAGE_MISSING_FOLDER", "Error message missing folder" },
      { "GUIDANCE_MESSAGE_CHECKED_OUT_CONTENT_SYSTEM_LIBRARY", "Guidance message checked out content system library: {0}" },
      { "GUIDANCE_MESSAGE_CONTENT_IN_WORKFLOW_SYSTEM_LIBRARY", "Guidance message content in workflow system library: {0}" },
      { "GUIDANCE_MESSAGE_ENTER_BROWSE_MODE", "Guidance message enter browse mode: {0}" },
      { "GUIDANCE_MESSAGE_ENTER_SEARCH_MODE", "Guidance message enter search mode: {0}" },
      { "GUIDANCE_MESSAGE_EXPIRED_CONTENT_SYSTEM_LIBRARY", "Guidance message expired content system library: {0}" },
      { "GUIDANCE_MESSAGE_FAVORITES_ORDER", "Guidance message favorites order: {0}" },
      { "GUIDANCE_MESSAGE_SAVED_SEARCH", "Guidance message saved search" },
      { "GUIDANCE_MESSAGE_SAVED_SEARCH_FOR_ANONYMOUS_USER", "Guidance message saved search for anonymous user" },
      { "GUIDANCE_MESSAGE_SEARCH_TEXT_IN_BROWSE_MODE", "Guidance message search text in browse mode: {0}" },
      { "GUIDANCE_MESSAGE_SEARCH_TEXT_IN_CIW", "Guidance message search text in ciw: {0}" },
      { "GUIDANCE_MESSAGE_SEARCH_TEXT_IN_SEARCH_MODE", "Guidance message search text in search mode: {0}" },
      { "GUIDANCE_MESSAGE_SEARCH_TEXT_IN_TRASH_BROWSE_MODE", "Guidance message search text in trash browse mode: {0}" },
      { "GUIDANCE_MESSAGE_WORK_IN_PROGRESS_SYSTEM_LIBRARY", "Guidance message work in progress system library: {0}" },
      { "INVALID_DIS_SERVER_NAME", "Invalid dis server name" },
      { "NO_DESTINATION_SELECTED_ERROR", "No destination selected error" },
      { "NO_PROFILE_CHOOSE_PROFILE_ERROR", "No profile choose profile error" },
      { "RESTORE_FROM_TRASH_ERROR_MSG", "Restore from trash error msg" },
      { "RESTORE_FROM_TRASH_TIMEOUT_MSG", "Restore from trash timeout msg" },
      { "SUCCESS_MESSAGE", "Success message" },
      { "SUCCESS_MESSAGE_FOR_SYSTEM_DEFAULTS", "Success message for system defaults" },
      { "TRASH", "Trash" },
      { "TRASHED_MULTI_DELETE_SUCCESS_MSG", "Trashed multi delete success msg: {0}" },
      { "TRASH_MULTIPLE_RESTORE_SUCCESS", "Trash multiple restore success: {0}" },
      { "TRASH_SINGLE_RESTORE_SUCCESS", "Trash single restore success: {0}" },
      { "UNEXPECTED_ERROR", "Unexpected error: {0}" },
    };
  }
}
