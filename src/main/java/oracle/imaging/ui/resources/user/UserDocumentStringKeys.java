/*
 * Declares a flat set of String constants, each holding exactly its own identifier as text,
 * grouped by name prefix into document, version, button, field-format, properties-table and
 * sticky-note keys. The interface has no methods. Classes use the constants either by qualified
 * reference or by implementing the interface and naming them directly. Every interface field is
 * implicitly public, static and final, and each one here is initialized from a literal, so all of
 * them are compile-time constants that the compiler copies into any class that reads them. Java
 * rejects two fields of the same name in one interface, and each value equals its name, so no two
 * keys here can share a value.
 */
package oracle.imaging.ui.resources.user;

/**
 * Holds no state and no behavior. Implementing it only brings these names into scope without
 * qualification.
 */
public interface UserDocumentStringKeys 
{
  /**
   * Keep each value spelled exactly like its constant so that a search for the identifier also
   * finds the key text. The repeated public static final modifiers add nothing in an interface,
   * because the language applies them anyway.
   */
  public static final String DOC_ERROR_SELECT_DOC_IN_VIEWER = 
      "DOC_ERROR_SELECT_DOC_IN_VIEWER";
  public static final String DOC_APP_PERMISSION_MISMATCH_TITLE = 
      "DOC_APP_PERMISSION_MISMATCH_TITLE";
  public static final String DOC_APP_PERMISSION_MISMATCH = 
      "DOC_APP_PERMISSION_MISMATCH";
  /**
   * DOCUMENT_LOCKED and DOCUMENT_UNLOCKED are a pair of distinct keys that differ only by the UN
   * prefix in both name and value.
   */
  public static final String DOCUMENT_LOCKED = 
      "DOCUMENT_LOCKED";
  public static final String DOCUMENT_UNLOCKED = 
      "DOCUMENT_UNLOCKED";
  
  /**
   * MENU_SHOW_VERSIONS and the VERSION_ keys below are independent of DOCUMENT_BUTTON_VERSION.
   * Each is its own literal, so renaming one group leaves the others unchanged.
   */
  public static final String MENU_SHOW_VERSIONS = 
      "MENU_SHOW_VERSIONS";

  public static final String VERSION_WINDOW_TITLE = 
      "VERSION_WINDOW_TITLE";
  public static final String VERSION_NUMBER = 
      "VERSION_NUMBER";
  public static final String VERSION_VIEW = 
      "VERSION_VIEW";
  
  public static final String LABEL_DESCRIPTION = 
      "LABEL_DESCRIPTION";
  
  /**
   * Unlike most constants here, these two names carry a LABEL suffix rather than a DOCUMENT_
   * prefix. Their values follow the names exactly.
   */
  public static final String PRINT_WITH_ANNOTS_LABEL = 
    "PRINT_WITH_ANNOTS_LABEL";
  public static final String PRINT_STICKY_NOTES_LABEL = 
    "PRINT_STICKY_NOTES_LABEL";
  
  /**
   * The TITLE_ keys and the DOCUMENT_*_HEADER keys below form parallel sets for update, copy, move
   * and create. A new operation keeps the pattern only if it gets a key in each set.
   */
  public static final String TITLE_UPDATE = 
      "TITLE_UPDATE";
  public static final String TITLE_COPY = 
      "TITLE_COPY";
  public static final String TITLE_MOVE = 
      "TITLE_MOVE";
  public static final String TITLE_CREATE =
     "TITLE_CREATE";
  public static final String DOCUMENT_ADD_HEADER =
     "DOCUMENT_ADD_HEADER";
  public static final String DOCUMENT_ADD_EDIT_HEADER =
      "DOCUMENT_ADD_EDIT_HEADER";
  public static final String DOCUMENT_UPDATE_HEADER =
    "DOCUMENT_UPDATE_HEADER";
  public static final String DOCUMENT_COPY_HEADER =
    "DOCUMENT_COPY_HEADER";
  public static final String DOCUMENT_MOVE_HEADER =
    "DOCUMENT_MOVE_HEADER";
  public static final String DOCUMENT_CREATE_HEADER =
     "DOCUMENT_CREATE_HEADER";
  public static final String DOCUMENT_DOWNLOAD_HEADER = 
     "DOCUMENT_DOWNLOAD_HEADER";
  public static final String DOCUMENT_DELETE_HEADER = 
    "DOCUMENT_DELETE_HEADER";
  public static final String DOCUMENT_DELETE_DONE = 
    "DOCUMENT_DELETE_DONE";
  public static final String DOCUMENT_ADD_INSTRUCTIONS = 
    "DOCUMENT_ADD_INSTRUCTIONS";
  public static final String DOCUMENT_UPDATE_INSTRUCTIONS =
    "DOCUMENT_UPDATE_INSTRUCTIONS";
  public static final String DOCUMENT_DOWNLOAD_INSTRUCTIONS = 
    "DOCUMENT_DOWNLOAD_INSTRUCTIONS";
  /**
   * This name shortens the _INSTRUCTIONS ending used by its neighbours, and the value repeats the
   * shortened spelling. Any lookup by literal text must use INSTR, not the full word.
   */
  public static final String DOCUMENT_DOWNLOAD_REDACTED_INSTR =           
    "DOCUMENT_DOWNLOAD_REDACTED_INSTR";
  /**
   * DOCUMENT_DOWNLOAD_BUTTON and DOCUMENT_ADD_BUTTON put BUTTON at the end and have no _HINT
   * partner, unlike the DOCUMENT_BUTTON_ group that follows.
   */
  public static final String DOCUMENT_DOWNLOAD_BUTTON =                   
    "DOCUMENT_DOWNLOAD_BUTTON";
    public static final String DOCUMENT_ADD_BUTTON =                   
    "DOCUMENT_ADD_BUTTON";
    
  /**
   * Every DOCUMENT_BUTTON_ key is paired with a key formed by appending _HINT. For example,
   * DOCUMENT_BUTTON_MOVE pairs with DOCUMENT_BUTTON_MOVE_HINT. The pairs are not always adjacent:
   * CREATE_HINT is declared after RESET.
   */
  public static final String DOCUMENT_BUTTON_CANCEL = 
    "DOCUMENT_BUTTON_CANCEL";
  public static final String DOCUMENT_BUTTON_CANCEL_HINT = 
    "DOCUMENT_BUTTON_CANCEL_HINT";
  public static final String DOCUMENT_BUTTON_MOVE = 
    "DOCUMENT_BUTTON_MOVE";
  public static final String DOCUMENT_BUTTON_MOVE_HINT =
    "DOCUMENT_BUTTON_MOVE_HINT";
  public static final String DOCUMENT_BUTTON_CREATE = 
    "DOCUMENT_BUTTON_CREATE";
  public static final String DOCUMENT_BUTTON_UPLOAD =
    "DOCUMENT_BUTTON_UPLOAD";
  public static final String DOCUMENT_BUTTON_UPLOAD_HINT =
    "DOCUMENT_BUTTON_UPLOAD_HINT";
  public static final String DOCUMENT_BUTTON_RESET = 
    "DOCUMENT_BUTTON_RESET";
  public static final String DOCUMENT_BUTTON_CREATE_HINT =
    "DOCUMENT_BUTTON_CREATE_HINT";
  public static final String DOCUMENT_BUTTON_RESET_HINT =
    "DOCUMENT_BUTTON_RESET_HINT";
  public static final String DOCUMENT_BUTTON_EDIT = 
    "DOCUMENT_BUTTON_EDIT";
  public static final String DOCUMENT_BUTTON_EDIT_HINT = 
    "DOCUMENT_BUTTON_EDIT_HINT";
  public static final String DOCUMENT_BUTTON_SAVE =
    "DOCUMENT_BUTTON_SAVE";
  public static final String DOCUMENT_BUTTON_SAVE_HINT =
    "DOCUMENT_BUTTON_SAVE_HINT";
  public static final String DOCUMENT_BUTTON_VERSION =
    "DOCUMENT_BUTTON_VERSION";
  public static final String DOCUMENT_BUTTON_VERSION_HINT =
    "DOCUMENT_BUTTON_VERSION_HINT";
  public static final String DOCUMENT_BUTTON_VIEW = 
    "DOCUMENT_BUTTON_VIEW";
  public static final String DOCUMENT_BUTTON_VIEW_HINT = 
    "DOCUMENT_BUTTON_VIEW_HINT";
  public static final String DOCUMENT_BUTTON_COPY =
    "DOCUMENT_BUTTON_COPY";
  public static final String DOCUMENT_BUTTON_COPY_HINT =
    "DOCUMENT_BUTTON_COPY_HINT";
  public static final String DOCUMENT_BUTTON_OPENVIEWER =
      "DOCUMENT_BUTTON_OPENVIEWER";
  public static final String DOCUMENT_BUTTON_OPENVIEWER_HINT =
      "DOCUMENT_BUTTON_OPENVIEWER_HINT";
  public static final String DOCUMENT_BUTTON_CLOSEVIEWER =
      "DOCUMENT_BUTTON_CLOSEVIEWER";
  public static final String DOCUMENT_BUTTON_CLOSEVIEWER_HINT =
      "DOCUMENT_BUTTON_CLOSEVIEWER_HINT";


  /**
   * Application selection keys. DOCUMENT_APPLICATION_SELECT and its _HINT form a pair, while
   * DOCUMENT_APPLICATION_NAME stands alone.
   */
  public static final String DOCUMENT_APPLICATION_SELECT = 
    "DOCUMENT_APPLICATION_SELECT";
  public static final String DOCUMENT_APPLICATION_NAME = 
    "DOCUMENT_APPLICATION_NAME";
  public static final String DOCUMENT_APPLICATION_SELECT_HINT = 
    "DOCUMENT_APPLICATION_SELECT_HINT";
  public static final String DOCUMENT_CHARACTER_SET = 
    "DOCUMENT_CHARACTER_SET";
  public static final String DOCUMENT_LANGUAGE =
    "DOCUMENT_LANGUAGE";
  /**
   * Keys for a two-column fields table: one for no selection, one for an empty table, and one
   * heading per column.
   */
  public static final String DOCUMENT_FIELDS_TABLE_NO_SELECTION =
    "DOCUMENT_FIELDS_TABLE_NO_SELECTION";
  public static final String DOCUMENT_FIELDS_TABLE_EMPTY = 
    "DOCUMENT_FIELDS_TABLE_EMPTY";
  public static final String DOCUMENT_FIELDS_TABLE_COLUMN_FIELDS = 
    "DOCUMENT_FIELDS_TABLE_COLUMN_FIELDS";
  public static final String DOCUMENT_FIELDS_TABLE_COLUMN_VALUES =
    "DOCUMENT_FIELDS_TABLE_COLUMN_VALUES";
  public static final String DOCUMENT_UNRECOGNIZED_TYPE = 
    "DOCUMENT_UNRECOGNIZED_TYPE";
  public static final String DOCUMENT_UNKNOWN_MENU_ELEMENT =
    "DOCUMENT_UNKNOWN_MENU_ELEMENT";
  public static final String DOCUMENT_POPUP_INNER_FRAME = 
    "DOCUMENT_POPUP_INNER_FRAME";
  public static final String DOCUMENT_ID_LABEL = 
    "DOCUMENT_ID_LABEL";
  public static final String DOCUMENT_ID_HINT = 
    "DOCUMENT_ID_HINT";
  /**
   * COPY_ANNOTS_ keys have no DOCUMENT_ prefix, so a search by that prefix will miss them.
   */
  public static final String COPY_ANNOTS_LABEL =
    "COPY_ANNOTS_LABEL";
  public static final String COPY_ANNOTS_HINT =
    "COPY_ANNOTS_HINT";
  public static final String DOCUMENT_ORIGINAL_FILENAME_LABEL = 
    "DOCUMENT_ORIGINAL_FILENAME_LABEL";
  public static final String DOCUMENT_ORIGINAL_FILENAME_HINT = 
    "DOCUMENT_ORIGINAL_FILENAME_HINT";
  public static final String DOCUMENT_FILE_LABEL = 
    "DOCUMENT_FILE_LABEL";
  public static final String SUPPORTING_CONTENT =
    "SUPPORTING_CONTENT";
  public static final String SUPPORTING_CONTENT_HINT =
    "SUPPORTING_CONTENT_HINT";
  /**
   * SUPPORTING_CONTENT_KEY is a key in its own right with the value SUPPORTING_CONTENT_KEY. It is
   * not the same string as SUPPORTING_CONTENT, and the two are not interchangeable.
   */
  public static final String SUPPORTING_CONTENT_KEY =
    "SUPPORTING_CONTENT_KEY";
  public static final String DOCUMENT_FILE_REQUIRED = 
    "DOCUMENT_FILE_REQUIRED";
  public static final String DOCUMENT_FILE_HINT = 
    "DOCUMENT_FILE_HINT";
  
  /**
   * Format hints exist for text, date, datetime, number, float and decimal. Matching _ERROR keys
   * exist only for decimal and float.
   */
  public static final String FIELD_INPUT_REQUIRED =
    "FIELD_INPUT_REQUIRED";
  public static final String FIELD_SELECT_REQUIRED =
    "FIELD_SELECT_REQUIRED";
  public static final String TEXT_FORMAT_HINT =
    "TEXT_FORMAT_HINT";
  public static final String DATE_FORMAT_HINT =
    "DATE_FORMAT_HINT";
  public static final String DATETIME_FORMAT_HINT =
    "DATETIME_FORMAT_HINT";
  public static final String NUMBER_FORMAT_HINT =
    "NUMBER_FORMAT_HINT";
  public static final String FLOAT_FORMAT_HINT =
    "FLOAT_FORMAT_HINT";
  public static final String DECIMAL_FORMAT_HINT =
    "DECIMAL_FORMAT_HINT";
  public static final String DECIMAL_FORMAT_ERROR =
    "DECIMAL_FORMAT_ERROR";
  public static final String FLOAT_FORMAT_ERROR =
    "FLOAT_FORMAT_ERROR";
  
  /**
   * The add-success group pairs each _BUTTON key with a _BUTTON_HINT key, as in
   * DOCUMENT_ADD_NEW_BUTTON and DOCUMENT_ADD_NEW_BUTTON_HINT.
   */
  public static final String DOCUMENT_ADD_SUCCESSFUL_HEADER = 
    "DOCUMENT_ADD_SUCCESSFUL_HEADER";
  public static final String DOCUMENT_ADD_SUCCESSFUL = 
    "DOCUMENT_ADD_SUCCESSFUL";
  public static final String DOCUMENT_ADD_SIMILAR_BUTTON =
    "DOCUMENT_ADD_SIMILAR_BUTTON";
  public static final String DOCUMENT_ADD_SIMILAR_BUTTON_HINT =
    "DOCUMENT_ADD_SIMILAR_BUTTON_HINT";
  public static final String DOCUMENT_ADD_NEW_BUTTON =
    "DOCUMENT_ADD_NEW_BUTTON";
  public static final String DOCUMENT_ADD_NEW_BUTTON_HINT =
    "DOCUMENT_ADD_NEW_BUTTON_HINT";
  /**
   * Success messages cover create, move, copy, update and version. Only create also has a STAGED
   * variant, so an outcome for any other operation has no second key to choose.
   */
  public static final String DOCUMENT_MESSAGE_CREATE_SUCCESS =
    "DOCUMENT_MESSAGE_CREATE_SUCCESS";
  public static final String DOCUMENT_MESSAGE_CREATE_STAGED =
    "DOCUMENT_MESSAGE_CREATE_STAGED";
  public static final String DOCUMENT_MESSAGE_MOVE_SUCCESS =
    "DOCUMENT_MESSAGE_MOVE_SUCCESS";
  public static final String DOCUMENT_MESSAGE_COPY_SUCCESS =
    "DOCUMENT_MESSAGE_COPY_SUCCESS";
  public static final String DOCUMENT_MESSAGE_UPDATE_SUCCESS =
    "DOCUMENT_MESSAGE_UPDATE_SUCCESS";
  public static final String DOCUMENT_MESSAGE_VERSION_SUCCESS =
    "DOCUMENT_MESSAGE_VERSION_SUCCESS";
  public static final String DOCUMENT_SUMMARY_FIELD_VALUES =
    "DOCUMENT_SUMMARY_FIELD_VALUES";
  /**
   * Lock keys come in LABEL and HINT pairs for locking a document and for keeping a lock.
   */
  public static final String DOCUMENT_LOCK_DOCUMENT_LABEL =
    "DOCUMENT_LOCK_DOCUMENT_LABEL";
  public static final String DOCUMENT_LOCK_DOCUMENT_HINT =
    "DOCUMENT_LOCK_DOCUMENT_HINT";
  public static final String DOCUMENT_KEEP_LOCK_LABEL =
    "DOCUMENT_KEEP_LOCK_LABEL";
  public static final String DOCUMENT_KEEP_LOCK_HINT =
    "DOCUMENT_KEEP_LOCK_HINT";
  
  /**
   * COLUMN_FIELDS is joined to TABLE by a single underscore. Every other properties-table key uses
   * a double underscore before the property name.
   */
  public static final String DOCUMENT_PROPERTIES_TABLE_COLUMN_FIELDS =
    "DOCUMENT_PROPERTIES_TABLE_COLUMN_FIELDS";
  /**
   * The double underscore is part of the value as well as the name.
   * DOCUMENT_PROPERTIES_TABLE__SIZE holds the text with two underscores, so a single-underscore
   * spelling would be a different key.
   */
  public static final String DOCUMENT_PROPERTIES_TABLE__SIZE =
    "DOCUMENT_PROPERTIES_TABLE__SIZE";
  public static final String DOCUMENT_PROPERTIES_TABLE__VERSION =
    "DOCUMENT_PROPERTIES_TABLE__VERSION";
  public static final String DOCUMENT_PROPERTIES_TABLE__APPLICATIONNAME =
    "DOCUMENT_PROPERTIES_TABLE__APPLICATIONNAME";
  public static final String DOCUMENT_PROPERTIES_TABLE__MIMETYPE =
    "DOCUMENT_PROPERTIES_TABLE__MIMETYPE";
  public static final String DOCUMENT_PROPERTIES_TABLE__APPLICATIONID =
    "DOCUMENT_PROPERTIES_TABLE__APPLICATIONID";
  public static final String DOCUMENT_PROPERTIES_TABLE__CREATOR =
    "DOCUMENT_PROPERTIES_TABLE__CREATOR";
  public static final String DOCUMENT_PROPERTIES_TABLE__CREATEDATE =
    "DOCUMENT_PROPERTIES_TABLE__CREATEDATE";
  public static final String DOCUMENT_PROPERTIES_TABLE__LASTMODIFIEDDATE =
    "DOCUMENT_PROPERTIES_TABLE__LASTMODIFIEDDATE";
  public static final String DOCUMENT_PROPERTIES_TABLE__LASTMODIFIEDBY =
    "DOCUMENT_PROPERTIES_TABLE__LASTMODIFIEDBY";
  public static final String DOCUMENT_PROPERTIES_TABLE__DOCURL =
    "DOCUMENT_PROPERTIES_TABLE__DOCURL";
  public static final String DOCUMENT_PROPERTIES_TABLE__STORAGEPOLICYNAME =
    "DOCUMENT_PROPERTIES_TABLE__STORAGEPOLICYNAME";
  public static final String DOCUMENT_PROPERTIES_TABLE__STORAGEPOLICYDATE =
    "DOCUMENT_PROPERTIES_TABLE__STORAGEPOLICYDATE";
  public static final String DOCUMENT_PROPERTIES_TABLE__VOLUMENAME =
    "DOCUMENT_PROPERTIES_TABLE__VOLUMENAME";
  public static final String DOCUMENT_PROPERTIES_TABLE__RETENTIONPOLICYNAME =
    "DOCUMENT_PROPERTIES_TABLE__RETENTIONPOLICYNAME";
  public static final String DOCUMENT_PROPERTIES_TABLE__BATCHID =
    "DOCUMENT_PROPERTIES_TABLE__BATCHID";
  public static final String DOCUMENT_PROPERTIES_TABLE__LOCKEDBY =
    "DOCUMENT_PROPERTIES_TABLE__LOCKEDBY";
  public static final String DOCUMENT_PROPERTIES_TABLE__LOCKEDDATE =
    "DOCUMENT_PROPERTIES_TABLE__LOCKEDDATE";
  /**
   * LATESTVERSION is the last properties-table key. A new property keeps the pattern with the
   * double-underscore prefix and a value that equals the name.
   */
  public static final String DOCUMENT_PROPERTIES_TABLE__LATESTVERSION =
    "DOCUMENT_PROPERTIES_TABLE__LATESTVERSION";
  
  /**
   * Sticky-note keys mix the STICKYNOTE_ and STICKY_ prefixes. STICKY_TEXT does not match a search
   * for STICKYNOTE.
   */
  public static final String STICKYNOTE_TABLE_SUMMARY =
    "STICKYNOTE_TABLE_SUMMARY";
  public static final String STICKYNOTE_NUMBER =
    "STICKYNOTE_NUMBER";
  public static final String STICKYNOTE_TABLE_EMPTY =
    "STICKYNOTE_TABLE_EMPTY";
  public static final String STICKY_TEXT =
      "STICKY_TEXT";
  
  /**
   * BAD_FIELD_PARAMETER_VALUE, like UNABLE_TO_DISPLAY_UPLOAD_PAGE_FOR_APP below, belongs to none
   * of the prefixed groups above.
   */
  public static final String BAD_FIELD_PARAMETER_VALUE =
     "BAD_FIELD_PARAMETER_VALUE";
  
  /**
   * Adding a key anywhere in this interface changes no existing value. Changing a literal here
   * reaches a reading class only after that class is recompiled, because the old text was copied
   * into it as a constant.
   */
  public static final String UNABLE_TO_DISPLAY_UPLOAD_PAGE_FOR_APP =
      "UNABLE_TO_DISPLAY_UPLOAD_PAGE_FOR_APP";
}
