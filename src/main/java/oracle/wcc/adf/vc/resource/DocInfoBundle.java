/*
 * Maps the keys of the document properties page's labels, confirmations, warnings and error
 * messages to their texts as a ListResourceBundle. A caller names this class and a key. Texts
 * holding {0} or {1} are MessageFormat-style patterns that the caller fills with arguments, where
 * a single quote would have to be doubled. The same key in another bundle is a separate entry:
 * ADD_RENDITION_ERROR here takes no argument, while AssetsBundle's ADD_RENDITION_ERROR takes one.
 */
package oracle.wcc.adf.vc.resource;

import java.util.ListResourceBundle;

/** The messages and labels of the document properties page. */
public class DocInfoBundle extends ListResourceBundle
{
  /**
   * The platform calls this once, on the first lookup, and keeps the pairs in its own map. Later
   * edits to the array only apply to a newly loaded bundle.
   */
  protected Object[][] getContents()
  {
    // Three texts take two arguments: MTAB_WARN_NO_CHANGES, STAB_WARN_NO_CHANGES and
    // REV_RESTORE_SUCCESS_WORKFLOW. For example, MTAB_WARN_NO_CHANGES with X and Y reads "Mtab
    // warn no changes: X, Y". The texts with {0} take one argument, and a missing argument leaves
    // the placeholder in place. The deletion warnings come in sets of four: plain and
    // INPLACE_NAVIGATION_ variants, each for documents or revisions, and each after a delete or a
    // trash delete. Key spelling must match exactly, as with DOC_MARK_FAVOURITE beside
    // FAVORITE_ERROR.
    return new Object[][] {
      { "ADD_RENDITION_ERROR", "Add rendition error" },
      { "ANNOTATED_PDF", "Annotated pdf" },
      { "ANNOTATED_TIFF", "Annotated tiff" },
      { "ATTACHMENT_ADD_ERROR_MESSAGE", "Attachment add error message: {0}" },
      { "ATTACHMENT_ADD_SUCCESS_MESSAGE", "Attachment add success message: {0}" },
      { "ATTACHMENT_DEL_ERROR_MESSAGE", "Attachment del error message: {0}" },
      { "ATTACHMENT_DEL_SUCCESS_MESSAGE", "Attachment del success message: {0}" },
      { "ATTACHMENT_NAME_NOT_UNIQUE", "Attachment name not unique" },
      { "ATTACHMENT_NAME_WARNING_MESSAGE", "Attachment name warning message" },
      { "BUTTON_CANCEL", "Button cancel" },
      { "BUTTON_EDIT", "Button edit" },
      { "CUSTOM_TAB_UNSAVED_CHANGES_MESSAGE", "Custom tab unsaved changes message" },
      { "DELETE_REVISIONS_CONFIRM_MESSAGE", "Delete revisions confirm message" },
      { "DELETE_REVISIONS_TITLE", "Delete revisions title: {0}" },
      { "DELETE_REVISION_CONFIRM_MESSAGE", "Delete revision confirm message" },
      { "DELETE_REVISION_TITLE", "Delete revision title: {0}" },
      { "DOCUMENT_INFORMATION", "Document information" },
      { "DOC_MARK_FAVOURITE", "Doc mark favourite: {0}" },
      { "DOC_UNMARK_FAVOURITE", "Doc unmark favourite: {0}" },
      { "ERROR_MESSAGE_DDOCNAME_DID_MISMATCH", "Error message ddocname did mismatch" },
      { "ERROR_MESSAGE_DOCUMENT_NOT_DELETED", "Error message document not deleted" },
      { "ERROR_MESSAGE_INVALID_DID", "Error message invalid did" },
      { "ERROR_MESSAGE_INVALID_DOCUMENT", "Error message invalid document" },
      { "ERROR_MESSAGE_INVALID_REVISION", "Error message invalid revision" },
      { "ERROR_MESSAGE_MISSING_DDOCNAME", "Error message missing ddocname" },
      { "ERROR_MESSAGE_MISSING_DDOCNAME_AND_DID", "Error message missing ddocname and did" },
      { "FAVORITE_ERROR", "Favorite error" },
      { "GET_LINKS_ADDITIONAL_LINK", "Get links additional link" },
      { "GET_LINKS_LATEST_REVISION_MESSAGE", "Get links latest revision message" },
      { "GET_LINKS_SPECIFIC_REVISION_MESSAGE", "Get links specific revision message" },
      { "HTML_RENDITION_FORMAT", "Html rendition format" },
      { "INPLACE_NAVIGATION_WARNING_MESSAGE_NO_DOCUMENT_AFTER_DELETE", "Inplace navigation warning message no document after delete" },
      { "INPLACE_NAVIGATION_WARNING_MESSAGE_NO_DOCUMENT_AFTER_TRASH_DELETE", "Inplace navigation warning message no document after trash delete" },
      { "INPLACE_NAVIGATION_WARNING_MESSAGE_NO_REVISIONS_AFTER_DELETE", "Inplace navigation warning message no revisions after delete" },
      { "INPLACE_NAVIGATION_WARNING_MESSAGE_NO_REVISIONS_AFTER_TRASH_DELETE", "Inplace navigation warning message no revisions after trash delete" },
      { "MTAB_WARN_NO_CHANGES", "Mtab warn no changes: {0}, {1}" },
      { "NO_FILE_SELECTED", "No file selected" },
      { "REV_DELETE_FAILED_MESSAGE", "Rev delete failed message: {0}" },
      { "REV_RESTORE_FAILED_MESSAGE", "Rev restore failed message: {0}" },
      { "REV_RESTORE_SUCCESS", "Rev restore success: {0}" },
      { "REV_RESTORE_SUCCESS_WORKFLOW", "Rev restore success workflow: {0}, {1}" },
      { "STAB_WARN_NO_CHANGES", "Stab warn no changes: {0}, {1}" },
      { "TAB_CUSTOM", "Tab custom" },
      { "UNFAVORITE_ERROR", "Unfavorite error" },
      { "WARNING_MESSAGE_LATEST_REVISION_INSTEAD_OF_SPECIFIED", "Warning message latest revision instead of specified" },
      { "WARNING_MESSAGE_NO_DOCUMENT_AFTER_DELETE", "Warning message no document after delete" },
      { "WARNING_MESSAGE_NO_DOCUMENT_AFTER_TRASH_DELETE", "Warning message no document after trash delete" },
      { "WARNING_MESSAGE_NO_REVISIONS_AFTER_DELETE", "Warning message no revisions after delete" },
      { "WARNING_MESSAGE_NO_REVISIONS_AFTER_TRASH_DELETE", "Warning message no revisions after trash delete" },
    };
  }
}
