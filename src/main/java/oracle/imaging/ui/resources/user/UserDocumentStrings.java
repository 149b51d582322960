/*
 * Supplies the English text for document pages as a ListResourceBundle. Every row of the static
 * table pairs a string key with its display text, and the standard ResourceBundle lookup
 * (getBundle, then getString or getObject) resolves a key against that table. Apart from handing
 * the table to its base class the class holds no logic, so adding or rewording text is only a
 * table edit. Texts containing {0} are returned with the placeholder intact, and filling it in is
 * left to whoever formats the string. Bundles for specific locales that follow the ResourceBundle
 * naming convention for this base name take precedence over these entries for their locale.
 */
package oracle.imaging.ui.resources.user;

import java.util.ListResourceBundle;

/**
 * Resource bundle holding the user interface strings for document pages.
 * @see oracle.imaging.ui.resources.user.UserDocumentStringKeys
 */
public class UserDocumentStrings extends ListResourceBundle implements UserDocumentStringKeys {

    /**
     * ListResourceBundle calls this the first time any key is looked up and copies the rows into
     * its own lookup map, so the table is read once per bundle instance rather than on every
     * getString. Each row must hold a String key at index 0 and a non-null value at index 1. A
     * null key or value makes that load fail with a NullPointerException, and a non-String key
     * fails the cast. If a key appears twice, the later row silently replaces the earlier one. A
     * key that is missing here and from any parent bundle makes getString throw
     * MissingResourceException.
     */
    @Override
    protected Object[][] getContents() {
        // Returns the static array itself rather than a copy, so all instances share the same
        // rows. Because the base class copies the rows into its own map on first use, changing the
        // array after a bundle has loaded would not change what that bundle returns.
        return contents;
    }

     /**
      * Rows may appear in any order, because lookup goes through the base class's map and not by
      * position; the blank lines only group related texts. Keys are matched exactly and
      * case-sensitively, so the doubled underscore in the DOCUMENT_PROPERTIES_TABLE__ keys is part
      * of each name and callers must spell it the same way. Several keys carry identical text, for
      * example DOCUMENT_BUTTON_SAVE and DOCUMENT_BUTTON_EDIT both read Update, and each must be
      * edited on its own. Entries with {0}, such as TEXT_FORMAT_HINT, expect one argument:
      * formatted with 50, that hint reads Enter a maximum of 50 characters of text.
      */
     static final private Object[][] contents = {
         {"DOC_ERROR_SELECT_DOC_IN_VIEWER", "You must select a document in the viewer."},
         {"DOC_APP_PERMISSION_MISMATCH", "The permissions granted to you by the document repository exceed the document permissions defined in the Oracle WebCenter Content: Imaging application \"{0}\".  Contact your administrator to resolve this permission discrepancy."},
         {"DOC_APP_PERMISSION_MISMATCH_TITLE", "Permissions Discrepancy"},
         {"DOCUMENT_LOCKED", "Locked"},
         {"DOCUMENT_UNLOCKED", "Unlocked"},
         {"MENU_SHOW_VERSIONS", "Versions..."},   
         {"VERSION_WINDOW_TITLE", "Versions for Document: "},
         {"VERSION_NUMBER", "Version Number"},                
         {"VERSION_VIEW", "Open"},

         {"LABEL_DESCRIPTION", "Description"},
         {"PRINT_WITH_ANNOTS_LABEL", "Print Annotations"},
         {"PRINT_STICKY_NOTES_LABEL", "Print Sticky Notes"},

         {"TITLE_UPDATE", "Update Document"},
         {"TITLE_COPY", "Copy Document"},
         {"TITLE_MOVE", "Move Document"},
         {"TITLE_CREATE", "Upload Document"},

         {"DOCUMENT_ADD_HEADER", "Add Document"},
         {"DOCUMENT_CREATE_HEADER", "Select a document to add to the system.  Specify the Application and field values for that document."},
         {"DOCUMENT_ADD_EDIT_HEADER", "Document Entry"},
         {"DOCUMENT_COPY_HEADER", "Select the application and specify the fields values for the new document copy."},
         {"DOCUMENT_MOVE_HEADER", "Select the application and specify the fields values for the document move."},
         {"DOCUMENT_UPDATE_HEADER", "Update Document"},
         {"DOCUMENT_DOWNLOAD_HEADER", "Download Document"},
         {"DOCUMENT_DELETE_HEADER", "Delete Document"},
         {"DOCUMENT_DELETE_DONE", "Document(s) deleted"},

         {"DOCUMENT_ADD_INSTRUCTIONS", "Select the document file and enter the applicable document field values below."},
         {"DOCUMENT_UPDATE_INSTRUCTIONS", "Select an updated document file or modify the applicable document field values below."},
         {"DOCUMENT_DOWNLOAD_INSTRUCTIONS", "Download the original or TIFF version of the document. Indicate whether to lock the document upon download."},
         {"DOCUMENT_DOWNLOAD_REDACTED_INSTR", "Sensitive data in this document has been redacted. Click 'Download TIFF' to proceed."},
         
         {"DOCUMENT_DOWNLOAD_BUTTON", "Download Document"},
         {"DOCUMENT_ADD_BUTTON", "Add Document"},
         {"DOCUMENT_BUTTON_MOVE", "Move"},
         {"DOCUMENT_BUTTON_MOVE_HINT", "Move the document."},
         {"DOCUMENT_BUTTON_CANCEL", "Cancel"},
         {"DOCUMENT_BUTTON_CANCEL_HINT", "Cancel from editing the document."},
         {"DOCUMENT_BUTTON_CREATE", "Create"},
         {"DOCUMENT_BUTTON_UPLOAD", "Upload"},
         {"DOCUMENT_BUTTON_RESET", "Reset"},
         {"DOCUMENT_BUTTON_CREATE_HINT", "Create a new document."},
         {"DOCUMENT_BUTTON_UPLOAD_HINT", "Upload the new document."},
         {"DOCUMENT_BUTTON_RESET_HINT", "Reset the content of the upload form."},
         {"DOCUMENT_BUTTON_SAVE", "Update"},
         {"DOCUMENT_BUTTON_SAVE_HINT", "Update current document."},
         {"DOCUMENT_BUTTON_EDIT", "Update"},
         {"DOCUMENT_BUTTON_EDIT_HINT", "Update current document."},
         {"DOCUMENT_BUTTON_VERSION", "Version"},
         {"DOCUMENT_BUTTON_VERSION_HINT", "Save as a new document version."},
         {"DOCUMENT_BUTTON_VIEW", "View Document"},
         {"DOCUMENT_BUTTON_VIEW_HINT", "Open document in viewer."},
         {"DOCUMENT_BUTTON_COPY", "Copy"},
         {"DOCUMENT_BUTTON_COPY_HINT", "Copy the document."},
         {"DOCUMENT_BUTTON_OPENVIEWER", "Open Viewer"},
         {"DOCUMENT_BUTTON_OPENVIEWER_HINT", "Click to use the viewer to select a document."},
         {"DOCUMENT_BUTTON_CLOSEVIEWER", "Close Viewer"},
         {"DOCUMENT_BUTTON_CLOSEVIEWER_HINT", "Click to close the viewer."},

         {"DOCUMENT_APPLICATION_SELECT", "Select an Application"},
         {"DOCUMENT_APPLICATION_NAME", "Application Name"},
         {"DOCUMENT_APPLICATION_SELECT_HINT", "Select an application to place the document."},
         {"DOCUMENT_CHARACTER_SET", "Document Character Set"},
         {"DOCUMENT_LANGUAGE", "Document Language"},

         {"DOCUMENT_FIELDS_TABLE_NO_SELECTION", "Select an application to view fields."},
         {"DOCUMENT_FIELDS_TABLE_EMPTY", "No application fields found."},

         {"DOCUMENT_FIELDS_TABLE_COLUMN_FIELDS", "Field Name"},
         {"DOCUMENT_FIELDS_TABLE_COLUMN_VALUES", "Value"},

         {"DOCUMENT_UNRECOGNIZED_TYPE", "-- Unrecognized Type --"},
         {"DOCUMENT_UNKNOWN_MENU_ELEMENT", "[Unknown Menu Element]"},
         {"DOCUMENT_POPUP_INNER_FRAME", "Popup dialog window"},

         {"COPY_ANNOTS_LABEL", "Copy existing annotations"},
         {"COPY_ANNOTS_HINT", "Check this box to copy the annotations along with the document."},

         {"DOCUMENT_ID_LABEL", "Document ID"},
         {"DOCUMENT_ID_HINT", "Enter a Document ID to view a document directly"},
         {"DOCUMENT_ORIGINAL_FILENAME_LABEL", "Original File Name"},
         {"DOCUMENT_ORIGINAL_FILENAME_HINT", "This is the original file name of the document"},

         {"DOCUMENT_FILE_LABEL", "Document Image"},
         {"SUPPORTING_CONTENT", "Supporting Content"},
         {"SUPPORTING_CONTENT_KEY", "Supporting Content Key"},
         {"SUPPORTING_CONTENT_HINT", "Select the file containing the supporting content."},

         {"DOCUMENT_FILE_REQUIRED", "A file is required to save."},
         {"DOCUMENT_FILE_HINT", "Select the file containing the document image."},

         {"FIELD_INPUT_REQUIRED", "Field must be filled out in order to save."},
         {"FIELD_SELECT_REQUIRED", "An item must be selected in order to save."},
         {"TEXT_FORMAT_HINT", "Enter a maximum of {0} characters of text."},
         {"NUMBER_FORMAT_HINT", "Enter an integer number. Example: 12574"},
         {"DATE_FORMAT_HINT", "Enter date."},
         {"DATETIME_FORMAT_HINT", "Enter date time."},
         {"FLOAT_FORMAT_HINT", "Enter a floating point number. Example: 1593.5284"},
         {"DECIMAL_FORMAT_HINT", "Enter a decimal number with a maximum of {0} decimal places."},
         {"FLOAT_FORMAT_ERROR", "Error: not a valid Float."},
         {"DECIMAL_FORMAT_ERROR", "Error: not a valid Decimal."},

         {"DOCUMENT_ADD_SUCCESSFUL_HEADER", "Success"},
         {"DOCUMENT_ADD_SUCCESSFUL", "The document was successfully added."},
         {"DOCUMENT_ADD_SIMILAR_BUTTON", "Add Similar Document"},
         {"DOCUMENT_ADD_SIMILAR_BUTTON_HINT", "Upload another document with field values similar to this one."},
         {"DOCUMENT_ADD_NEW_BUTTON", "Add New Document"},
         {"DOCUMENT_ADD_NEW_BUTTON_HINT", "Upload an entirely new document."},

         {"DOCUMENT_MESSAGE_CREATE_SUCCESS", "Document successfully created."},
         {"DOCUMENT_MESSAGE_CREATE_STAGED", "Document metadata has been staged."},
         {"DOCUMENT_MESSAGE_MOVE_SUCCESS", "Document successfully moved."},
         {"DOCUMENT_MESSAGE_COPY_SUCCESS", "Document successfully copied."},
         {"DOCUMENT_MESSAGE_UPDATE_SUCCESS", "Document successfully updated."},
         {"DOCUMENT_MESSAGE_VERSION_SUCCESS", "Document successfully updated to new version."},


         {"DOCUMENT_SUMMARY_FIELD_VALUES", "Upload Form field values."},
         
         {"DOCUMENT_LOCK_DOCUMENT_LABEL", "Lock Document"},
         {"DOCUMENT_LOCK_DOCUMENT_HINT", "Lock the document during download."},
         
         {"DOCUMENT_KEEP_LOCK_LABEL", "Keep Lock"},
         {"DOCUMENT_KEEP_LOCK_HINT", "Keep the document locked after the update."},

         {"DOCUMENT_PROPERTIES_TABLE_COLUMN_FIELDS", "Property Name"},
         {"DOCUMENT_PROPERTIES_TABLE__SIZE", "Size"},
         {"DOCUMENT_PROPERTIES_TABLE__VERSION", "Version"},
         {"DOCUMENT_PROPERTIES_TABLE__APPLICATIONNAME", "Application Name"},
         {"DOCUMENT_PROPERTIES_TABLE__MIMETYPE", "MIME Type"},
         {"DOCUMENT_PROPERTIES_TABLE__APPLICATIONID", "Application ID"},
         {"DOCUMENT_PROPERTIES_TABLE__CREATOR", "Creator"},
         {"DOCUMENT_PROPERTIES_TABLE__CREATEDATE", "Create Date"},
         {"DOCUMENT_PROPERTIES_TABLE__LASTMODIFIEDDATE", "Last Modified Date"},
         {"DOCUMENT_PROPERTIES_TABLE__LASTMODIFIEDBY", "Last Modified By"},
         {"DOCUMENT_PROPERTIES_TABLE__DOCURL", "Document URL"},
         {"DOCUMENT_PROPERTIES_TABLE__STORAGEPOLICYNAME", "Storage Policy Name"},
         {"DOCUMENT_PROPERTIES_TABLE__STORAGEPOLICYDATE", "Storage Policy Date"},
         {"DOCUMENT_PROPERTIES_TABLE__VOLUMENAME", "Volume Name"},
         {"DOCUMENT_PROPERTIES_TABLE__RETENTIONPOLICYNAME", "Retention Policy Name"},
         {"DOCUMENT_PROPERTIES_TABLE__BATCHID", "Batch ID"},
         {"DOCUMENT_PROPERTIES_TABLE__LOCKEDBY", "Locked By"},
         {"DOCUMENT_PROPERTIES_TABLE__LOCKEDDATE", "Locked Date"},
         {"DOCUMENT_PROPERTIES_TABLE__LATESTVERSION", "Latest Version"},

         {"STICKYNOTE_TABLE_SUMMARY", "Sticky notes table output"},
         {"STICKYNOTE_NUMBER", "Index"},
         {"STICKYNOTE_TABLE_EMPTY", "No Sticky Notes found"},
         {"STICKY_TEXT", "Sticky Text"},
         
         {"BAD_FIELD_PARAMETER_VALUE", "Bad parameter value for parameter: {0}"},
         {"UNABLE_TO_DISPLAY_UPLOAD_PAGE_FOR_APP", "Unable to display upload page for application [{0}]."},

        };
}
