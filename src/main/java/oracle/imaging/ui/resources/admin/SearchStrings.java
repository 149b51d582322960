/*
 * Supplies the English display text for the search-management pages as a Java resource bundle, by
 * mapping fixed string keys to labels, tooltips, popup prompts, operator symbols and instruction
 * text. The standard ListResourceBundle machinery calls getContents, builds a key-to-value lookup
 * table from the returned pairs, and answers getString or getObject calls from that table. Callers
 * never touch the array directly; they ask the bundle for a key, and a key absent here falls
 * through to any parent bundle, then ends in a MissingResourceException. The class also implements
 * SearchStringKeys.
 */
package oracle.imaging.ui.resources.admin;

import java.util.ListResourceBundle;

/**
 * Strings used across the Search Management pages
 */
public class SearchStrings extends ListResourceBundle
    implements SearchStringKeys
 {
  /**
   * Hands the whole key/value table to ListResourceBundle, which reads it when it first builds its
   * lookup map instead of on every lookup. Each row must be a two-element array whose first
   * element is a String key and whose second is the value. A null key or value makes that load
   * fail with a NullPointerException. A non-String key fails with a ClassCastException. If two
   * rows share a key, the later row's value replaces the earlier one, so a duplicate silently
   * wins. Returning the static field means every call yields the same array instance.
   */
  protected Object[][] getContents() {
    return contents;
  }

  /**
   * Rows are looked up by exact, case-sensitive key, so callers must use each key exactly as
   * spelled here, and row order has no effect on lookup. The starred comment blocks only group
   * rows for readers; they are ignored inside the array initializer. Values are returned verbatim,
   * whitespace and punctuation included: "Delete Column: " ends in a colon and a space, so text
   * placed after it reads "Delete Column: Name". ". Are you sure?" begins with a period. The
   * escaped quotes in the instruction strings come back as literal double-quote characters.
   * Several keys share the same text, such as the three "Are you sure?" rows, but each one is an
   * independent entry, so changing one leaves the others untouched. The operator entries hold bare
   * symbols such as "=", ">=" and "<>" alongside word forms such as "Equals" and "Not Equal", kept
   * under separate keys so each can be fetched on its own. All values are Strings, so getString
   * can read every entry without a cast failure.
   */
  private static final Object[][] contents =
  {
  
  /** Search Pages Nav****************************************************************************************** */
    {"NAV_ADMIN_SEARCHES",           "Manage Searches" },
    { "NAV_SEARCHES",                      "Searches" },              
    {"NAV_ICON_SEARCH_BUILDER",      "Create New Search" },
    { "PAGE_TITLE_SEARCH_BUILDER",         "Create New Search" },    
    { "PAGE_TITLE_SEARCH_EDIT",            "Search Summary" },
    { "PAGE_TITLE_SEARCHES_MAIN",          "Manage Searches" },
  
    { "TAB_NAME_SEARCHES_MAIN",            "Searches" },
    { "TAB_NAME_SEARCHES_NEW",             "New Search" },
    { "TAB_NAME_SEARCH_FORM",              "Search" },
    { "TAB_NAME_SEARCH_BUILDER",           "Modify" },
  
    {"SEARCH_NAME_NEW_SEARCH",       "New Search" },
    
    
    /** Train Stops************************************************************************************************ */
    { "TRAIN_CREATE_PREFIX",               "Create Search" },
    { "TRAIN_PROPERTIES",                  "Properties" },
    { "TRAIN_FORMATTING",                  "Results Formatting" },
    { "TRAIN_CONDITIONS",                  "Conditions" },
    { "TRAIN_PARAMETERS",                  "Parameters" },
    { "TRAIN_SECURITY",                    "Security" },
    { "TRAIN_TEST",                        "Preview and Test" },
    { "TRAIN_SUMMARY",                     "Review Settings" },
    { "TRAIN_SUBMIT",                      "Submit" },
        
    /** Search Properties Stop************************************************************************************** */
    { "PROPS_SEARCH_BUILDER",              "Search Properties" },
    { "PROPS_SEARCH_NAME",                 "Search Name" },
    { "PROPS_SEARCH_DESC",                 "Description" },
    { "PROPS_SEARCH_MAX_ROWS",             "Maximum Search Results" },
    { "TOOLTIP_SEARCH_MAX_ROWS",           "0 = Use System Default" },
    { "PROPS_SEARCH_DATE_COMP",            "Date Comparison Level" },
    { "DATE_COMP_YEAR",                    "Year" },
    { "DATE_COMP_MONTH",                   "Month" },
    { "DATE_COMP_DAY",                     "Day" },
    { "DATE_COMP_HOUR",                    "Hour" },
    { "DATE_COMP_MINUTE",                  "Minute" },
    { "DATE_COMP_SECOND",                  "Second" },
      
    /** Formatting Stop******************************************************************************************* */

    { "FORMATTING_APPLICATION",            "Source Application" },
    { "POPUP_EDIT_COLUMN_NAMES",           "Modify Column Name" },
    { "BUTTON_LBL_EDIT_COLUMNS_DESC",      "Modify Column Name" },  
    { "BUTTON_LBL_DELETE_COLUMN_DESC",     "Delete Column" }, 
    { "BUTTON_LBL_DELETE_APP_DESC",     "Remove Application" },
    { "BUTTON_LBL_MOVELEFT_COLUMN_DESC",   "Move Column Left" },
    { "BUTTON_LBL_MOVERIGHT_COLUMN_DESC",  "Move Column Right" },
    { "TOOLTIP_SELECT_APP",                "Select an Application to return images from" },               
    { "TOOLTIP_SELECT_FIELD",              "Select a field to display in this column" }, 
    { "TOOLTIP_COLUMN_ALIAS",              "The column header text to display in search results" }, 
    { "TOOLTIP_COLUMN_EDIT",               "Move, delete or rename this column" },  
    { "POPUP_DELETE_COLUMN_TITLE",         "Confirm Column Deletion" },
    { "POPUP_DELETE_COLUMN",               "Delete Column: " },
    { "POPUP_DELETE_COLUMN_RU_SURE",       "Are you sure?" },
    { "POPUP_DELETE_APP_TITLE",            "Confirm Application Removal" },
    { "POPUP_DELETE_APP",                  "Remove Application: " },
    { "POPUP_DELETE_APP_RU_SURE",          "Are you sure?" },
    { "FORMATTING_ALIAS_NAME",             "Column Alias Name" },
    { "BUTTON_LBL_ADD_NEW_COND_DESC",      "Add New Condition" },
    { "BUTTON_LBL_DELETE_COND_DESC",       "Delete Condition" },
    { "BUTTON_LBL_MOVE_COND_UP_DESC",      "Move Condition Up" },
    { "BUTTON_LBL_MOVE_COND_DOWN_DESC",    "Move Condition Down" },
    { "POPUP_MODIFY_VALUE_TITLE",          "Modify Value" },
    { "POPUP_DELETE_COND_TITLE",           "Confirm Condition Deletion" },
    { "POPUP_DELETE_COND",                 "Delete Selected Condition " },
    { "POPUP_DELETE_COND_RU_SURE",         "Are you sure?" },
    { "MODIFY_VALUE_TYPE_STATIC",          "Static Value" },
    { "MODIFY_VALUE_TYPE_PARAM",           "Parameter Value" },
    { "MODIFY_VALUE_TYPE_NEW_PARAM",       "Create New Parameter" },
    { "PARAMETER_VALUE_TYPE",              "Parameter Name" },
    { "STATIC_VALUE_TYPE_STRING",          "Text Value" },
    { "STATIC_VALUE_TYPE_DATE",            "Date Value" },    
    { "STATIC_VALUE_TYPE_DATETIME",        "Date Time Value" },
    { "STATIC_VALUE_TYPE_NUMBER",          "Number Value" },
    { "STATIC_VALUE_TYPE_DECIMAL",         "Decimal Value" },
    { "PARAMETER_VALUE_NEW_PARAMETER",     "New Parameter Name" },
    { "PARAMETER_VALUE_PARAMETER",         "Parameter Value" },
    { "STATIC_VALUE_USER",                 "Logged in UserId" },
    { "STATIC_VALUE_NOW",                  "Relative Date" },
    { "STATIC_VALUE_TYPE_NOW",             "Days from today" },
    { "CONDITIONS_LABEL_PARAM_OPERATOR",   "Selectable" },
    { "CONDITIONS_LABEL_PARAM",            "Parameter - " },
    { "CONDITIONS_COL_CONJUNCTION",        "Conjunction" },
    { "CONDITIONS_COL_APPLICATION",        "Application" },   
    { "CONDITIONS_COL_FIELD",              "Field" },
    { "CONDITIONS_COL_OPERATOR",           "Operator" },
    { "CONDITIONS_COL_VALUE",              "Value" },
    { "PARAMETERS_COL_PARAM",              "Parameter Name" },  
    { "PARAMETERS_COL_PROMPT",             "Prompt Text" },
    { "PARAMETERS_COL_OPERATOR",           "Operator Text" },
    { "PARAMETERS_COL_VALUE",              "Default Value" },
    { "PARAMETERS_COL_PICKLIST",           "Picklist" },
    { "PARAMETERS_COL_REQUIRED",           "Required" },
    { "PARAMETERS_COL_READONLY",           "Read Only" },
    { "PARAMETERS_PICKLIST_DESC",          "Parameter Picklist Enabled" },
    { "PARAMETERS_REQUIRED_DESC",          "Parameter Required" },
    { "PARAMETERS_READONLY_DESC",          "Parameter Read Only" },
    { "PICKLIST_OPERATOR_TEXT",            "(Multiple Operators)" },    
    { "PARAM_DESC_VALUE",                  "Instructions" },
    { "PARAM_TABLE",                       "User Search Parameters" },    
    { "BUTTON_LBL_ADD_NEW_PARAM_DESC",     "Add New Parameter" },
    { "BUTTON_LBL_DELETE_PARAM_DESC",      "Delete Parameter" },
    { "BUTTON_LBL_MOVE_PARAM_UP_DESC",     "Move Parameter Up" },
    { "BUTTON_LBL_MOVE_PARAM_DOWN_DESC",   "Move Parameter Down" },
    { "POPUP_DELETE_PARAM_TITLE",          "Confirm Parameter Deletion" },
    { "POPUP_DELETE_PARAM",                "Delete Parameter: " },
    { "POPUP_DELETE_PARAM_RU_SURE",        "Are you sure?" },
    { "POPUP_PARAM_OPERATOR_TITLE",        "Operator Properties" },
    { "POPUP_PARAM_OPERATOR",              "Operator text" },
    { "POPUP_PARAM_OPERATOR_PICKLIST",              "Allow user to choose operator" },
    { "POPUP_PARAM_OPERATOR_PICKLIST_LABEL",              "Select User Operators" },
    { "POPUP_PARAM_OPERATOR_PICKLIST_SELECTED",              "Selected Operators" },
    { "POPUP_PARAM_OPERATOR_PICKLIST_DESELECTED",              "Valid Operators" },
    { "POPUP_PARAM_DEFAULT_OPERATOR",      "Default Selected Operator" },
    { "POPUP_PARAM_VALUE_TITLE",           "Modify Default Value" },
    { "POPUP_PARAM_VALUE_TYPE",            "Value Data Type" },
    { "POPUP_PARAM_VALUE",                  "Default Value" },
    { "SEARCH_VALUE_TYPE",                     "Value Type" },
    { "SEARCH_VALUE_TYPE_STATIC",              "Static Value" },
    { "SEARCH_VALUE_TYPE_UNKNOWN",             "Any Value" },   
    { "SEARCH_VALUE_TYPE_TEXT",                "Text Value" },
    { "SEARCH_VALUE_TYPE_NUMBER",              "Number Value" },
    { "SEARCH_VALUE_TYPE_FLOAT",               "Floating Point Value" },
    { "SEARCH_VALUE_TYPE_DECIMAL",             "Decimal Value" },
    { "SEARCH_VALUE_TYPE_DATE",                "Date Value" },
    { "SEARCH_VALUE_TYPE_DATETIME",            "Date Time Value" },
    { "SEARCH_VALUE_TYPE_RELATIVEDATE",        "Relative Date" },
    { "SEARCH_VALUE_TYPE_CURRENTUSER",         "Logged in UserId" },
    { "SEARCH_VALUE_TYPE_PICKLIST",            "Picklist" },
    { "SEARCH_VALUE_UNKNOWN",                  "Any Value" },
    { "SEARCH_VALUE_TEXT",                     "Default Text Value" },
    { "SEARCH_VALUE_NUMBER",                   "Default Number Value" },
    { "SEARCH_VALUE_FLOAT",                    "Default Floating Point Value" },
    { "SEARCH_VALUE_DECIMAL",                  "Default Decimal Value" },
    { "SEARCH_VALUE_DATE",                     "Default Date Value" },
    { "SEARCH_VALUE_DATETIME",                 "Default Date Time Value" },
    { "SEARCH_VALUE_USERID",                   "Logged in UserId" },
    { "SEARCH_VALUE_PICKLIST",                 "Picklist" },
    { "SEARCH_VALUE_DAYS_FROM_TODAY",          "Days From Today" },
    { "SEARCH_VALUE_NOW",                     "Today" },
    { "SEARCH_VALUE_DAYS_AGO",                   "Days Ago" },
    { "SEARCH_OPERATOR_EQUAL",                   "=" },
    { "SEARCH_OPERATOR_EQUAL_TEXT",              "Equals" },
    { "SEARCH_OPERATOR_BEGINS_WITH",             "Begins With" },
    { "SEARCH_OPERATOR_ENDS_WITH",               "Ends With" },
    { "SEARCH_OPERATOR_CONTAINS",                "Contains" },
    { "SEARCH_OPERATOR_GREATER_THAN",            ">" },
    { "SEARCH_OPERATOR_GREATER_THAN_OR_EQUAL",   ">=" },
    { "SEARCH_OPERATOR_LESS_THAN",               "<" },
    { "SEARCH_OPERATOR_LESS_THAN_OR_EQUAL",      "<=" },
    { "SEARCH_OPERATOR_NOT_EQUAL",               "<>" },
    { "SEARCH_OPERATOR_NOT_EQUAL_TEXT",          "Not Equal" },
    { "SEARCH_OPERATOR_IS_NOT_NULL",             "Is Not Null" },
    { "SEARCH_OPERATOR_IS_NULL",                 "Is Null" },  
    { "SEARCH_OPERATOR_AND",                     "And" },
    { "SEARCH_OPERATOR_OR",                      "Or" },
    { "SEARCH_OPERATOR_NOT",                     "Not" },
    { "SEARCH_SECURITY_TITLE",                "Search Security" },
    { "SEARCH_SECURITY_TABLE_SUMMARY",        "Displays security members that have been granted access to the search." },
    { "SEARCH_TEST_SEARCH",               "Test Search" },
    { "SEARCH_SECURITY_INSTRUCTIONS",       "Provide security rights for the search. Select \"Next\" when you have finished with search security." }, 
    { "SEARCH_PROPS_INSTRUCTIONS",       "Enter a name for this search.  You may also enter a description of the search for other administrators in the Description field." }, 
    
    { "SEARCH_FORMATTING_INSTRUCTIONS",       "Select a source application or applications that you wish to return images from.  Then select the fields in this application you wish to display to the user when their results are returned." }, 
    { "SEARCH_CONDITIONS_INSTRUCTIONS",       "Select the conditions you want to use to find the images in the selected applications." }, 
    { "SEARCH_PARAMETERS_INSTRUCTIONS",       "Select how you wish to prompt the user to enter parameters into the search." }, 
    { "SEARCH_TEST_INSTRUCTIONS",       "This is how the search will be displayed to the user.  If you wish to test the search enter your search parameters and click Search." }, 
    { "SEARCH_SUMARY_EDIT",                    "Modify" },
    { "SEARCH_SUMARY_DELETE",                    "Delete" },
    { "POPUP_DELETE_SEARCH_TITLE",           "Confirm Deletion" },
    { "POPUP_DELETE_SEARCH",                 "Delete Search: " },
    { "POPUP_DELETE_SEARCH_RU_SURE",                 ". Are you sure?" },
    { "SYSTEM_CREATE_DATE",                "Document Creation Date" },
    { "SYSTEM_DESCRIPTION",                "Document Description" },
    { "SYSTEM_LAST_MODIFIED_DATE",        "Document Last Modified Date" },
    { "SYSTEM_MIME_TYPE",                 "Document Mime Type" },    
    { "SYSTEM_SIZE",                     "Document Size" }, 
    { "SYSTEM_CREATED_BY_NAME",                  "Document Created By" }, 
    { "SYSTEM_LAST_MODIFIED_BY_NAME",                  "Document Modified By" }, 
    { "SYSTEM_BATCHID",                  "Document Batch Id" }, 
    { "SYSTEM_UCMDOCUMENTID",                  "UCM Document Id" },
    { "SYSTEM_DOCUMENT_CONTENT",                  "Document Content" },         
    { "SYSTEM_DOCUMENT_CONTENT_RANK",                  "Search Rank" }, 
    { "SYSTEM_DOCUMENT_ID",                  "Document Id" },
    { "SEARCH_PARAMS_SUMARY",                  "Search Parameters" }, 
    { "SEARCH_PARAMS_NAME_LABEL",                  "Parameter Name" },
    { "SEARCH_PARAMS_PROMPT_LABEL",                "User Prompt" }, 
    { "SEARCH_PARAMS_REQ_LABEL",                  "User Input Required" }, 
    { "SEARCH_PARAMS_RO_LABEL",                "Read Only" },
    { "SEARCH_FORMAT_SUMARY",                "Results Formatting" }, 
    { "SEARCH_APP_SELECTION",                "Application Selection" }, 
    { "SEARCH_FIELD_SELECTION",                "Field Selection" }, 
    { "SEARCH_CONDITION_SUMARY",                "Search Conditions" }, 
    { "SEARCH_CONJ_SELECTION",                "Conjunction Selection" }, 
    { "SEARCH_OPERATOR_SELECTION",                "Search Operator" }, 
    { "SEARCH_OPEN_PAREN_SELECTION",                "Opening Parenthesis" }, 
    { "SEARCH_CLOSE_PAREN_SELECTION",                "Closing Parenthesis" }, 
    { "SEARCH_PARAM_SELECTION",                "Parameter Selection" }, 
    { "SEARCH_PARAM_NAME",                  "Parameter Name" }, 
    { "SEARCH_CONDITIONS_APPLICATION",                  "Application:" },
    { "SEARCH_AUDIT_HISTORY",                  "Audit History" }, 
    { "SEARCH_UNBALANCED_PARENS",                  "*()" }, 
    { "SEARCH_TEST_FRAME",                  "Search Form Preview" }, 
    { "SEARCH_APPLICATIONS_DELETED",                  "An application used in this search has been deleted." }, 
    { "SEARCH_APPLICATIONS_ACCESS_DENIED",                  "User does not have rights to view an application in this search" }, 
    { "SEARCH_APPLICATIONS_ACCESS_DENIED_TITLE",                  "No Application Access" }, 
    { "SEARCH_TRAIN_STOP_ERROR",                  "At least one application and at least one field in the application must be selected." }, 
    { "SEARCH_NO_PERMISSIONS",                  "User does not have rights to modify this search" }, 
    { "SEARCH_NO_PERMISSIONS_TITLE",                  "Search Permissions" }, 
    { "SEARCH_EMPTY_CONJUNCTION_ERROR",                  "Must not have empty conjunction between conditions." },
    { "SEARCH_REVIEW_NEW_INSTRUCTIONS",                  "The following is a summary of the information you entered.  Please review the content and click \"Submit\" to create the Search or \"Back\" to make changes." },
    { "SEARCH_REVIEW_MODIFY_INSTRUCTIONS",                  "The following is a summary of the information you entered.  Please review the content and click \"Submit\" to modify the Search or \"Back\" to make changes.  The \"Submit\" button is only enabled when there are changes." }
  
   };
}
