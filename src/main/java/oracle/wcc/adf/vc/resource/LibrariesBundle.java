/*
 * Supplies the texts of the libraries views as a ListResourceBundle. A caller names this class and
 * a key, and texts with {0} take one argument, so FOLDER_ALT with X reads "Folder alt: X".
 */
package oracle.wcc.adf.vc.resource;

import java.util.ListResourceBundle;

/** The messages and labels of libraries. */
public class LibrariesBundle extends ListResourceBundle
{
  protected Object[][] getContents()
  {
    // Most kinds of folder come as a label and a matching _ALT text with an argument, such as
    // CLOUD_FOLDER and CLOUD_FOLDER_ALT, but QUERY_FOLDER_ALT has no plain label here. TRASH is
    // also a key of MainBundle. The two entries are separate, so changing one leaves the other as
    // it is.
    return new Object[][] {
      { "CLOUD_FOLDER", "Cloud folder" },
      { "CLOUD_FOLDER_ALT", "Cloud folder alt: {0}" },
      { "DELETE_LIBRARY_CONFIRM_MESSAGE", "Delete library confirm message" },
      { "DELETE_LIBRARY_INFO_MESSAGE", "Delete library info message" },
      { "DELETE_SHORTCUT_LIBRARY_INFO_MESSAGE", "Delete shortcut library info message" },
      { "DELETE_TRASHED_LIBRARY_DETAIL", "Delete trashed library detail: {0}" },
      { "ENTERPRISE_LIBRARY", "Enterprise library" },
      { "FOLDER", "Folder" },
      { "FOLDER_ALT", "Folder alt: {0}" },
      { "LIBRARY_FOLLOW_ERROR", "Library follow error: {0}" },
      { "LIBRARY_FOLLOW_SUCCESS", "Library follow success" },
      { "LIBRARY_SINGLE_DELETE_SUCCESS", "Library single delete success: {0}" },
      { "LIBRARY_UNFOLLOW_ERROR", "Library unfollow error: {0}" },
      { "LIBRARY_UNFOLLOW_SUCCESS", "Library unfollow success" },
      { "QUERY_FOLDER_ALT", "Query folder alt: {0}" },
      { "RETENTION_FOLDER", "Retention folder" },
      { "RETENTION_FOLDER_ALT", "Retention folder alt: {0}" },
      { "SHORTCUT_FOR_TEXT", "Shortcut for text: {0}" },
      { "SYSTEM_LIBRARY", "System library" },
      { "TRASH", "Trash" },
    };
  }
}
