/*
 * Supplies the English text of the user interface's shared labels, button captions, hints,
 * preference prompts, history event names and error messages as a Java resource bundle, keyed by
 * constant strings. The ResourceBundle machinery calls getContents, which hands back the single
 * static key/value table below. On the first lookup, ListResourceBundle turns that table into its
 * own map and answers getString or getObject calls from it. A key missing here is looked up in any
 * parent bundle, and a MissingResourceException is thrown if none has it. Bundles for other
 * locales follow the standard naming convention (base name plus a locale suffix) and fall back to
 * this one.
 */
package oracle.imaging.ui.resources.user;

import java.util.ListResourceBundle;

/**
 * ResourceBundle for User UI Common text.
 */
public class UserCommonStrings extends ListResourceBundle implements UserCommonStringKeys
{
  /**
   * Hook that ListResourceBundle calls when it builds its lookup table, which it does once and
   * caches, not on every getString call. It walks the returned rows in order, taking element 0 of
   * each row as the key and element 1 as the value. A null key or value in any row makes that load
   * throw NullPointerException, so every row must hold two non-null objects. That is why EMPTY_KEY
   * maps to an empty string and not to null.
   */
  @Override
  protected Object[][] getContents()
  {
    // Returns the shared static array itself, not a copy. Every instance of this bundle, and every
    // locale that falls back to it, reads the same rows. Changing an element at run time would
    // change the text for all of them.
    return contents;
  }

  /**
   * Each row is a {key, English text} pair, and the key must match the name callers pass to
   * getString. A key that appears twice is not rejected: it simply goes into the lookup map twice.
   * Many texts carry placeholders that the caller fills in, and two styles occur. Most use
   * java.text.MessageFormat indexes, so "{0}, version {1}" with arguments "A" and "2" gives "A,
   * version 2", and TEXT_WELCOME_PAGE uses {0} twice to repeat one value. LOCKED_BY_USER instead
   * uses "%s", which only String.format fills in. Each entry therefore needs the matching
   * formatter. If texts with apostrophes, such as PREF_USER_UPLOAD_DEFAULT_ENC, are passed through
   * MessageFormat, the apostrophes are treated as quote marks and removed. Entries without
   * placeholders are meant to be shown as they stand.
   */
  static private final Object[][] contents = {
      //% PREF_NEED_SAVE=Preferences need to be saved.
      {"PREF_NEED_SAVE", "Preferences need to be saved."},

      //% DOC_NOT_FOUND_AWVWR=The requested document was not found. 
      {"DOC_NOT_FOUND_AWVWR", "The requested document was not found."},
      //% WebCenter Content: Imaging Help
      {"HELP_BRANDING_TEXT", "WebCenter Content: Imaging Help"},


      //%Check to indicate you use a screen reader.
      {"I_USE_A_SCREEN_READER_INFO", "Check to indicate you use a screen reader."},

      //%I use a screen reader.
      {"I_USE_A_SCREEN_READER", "I use a screen reader."},

      //%Check to indicate you use high contrast.
      {"I_USE_HIGH_CONTRAST_INFO", "Check to indicate you use high contrast."},

      //%I use high contrast.
      {"I_USE_HIGH_CONTRAST", "I use high contrast."},

      //%Check to indicate you use large fonts.
      {"I_USE_LARGE_FONTS_INFO", "Check to indicate you use large fonts."},

      //%I use large fonts.
      {"I_USE_LARGE_FONTS", "I use large fonts."},

      //% Privacy Statement
      {"PRIVACY", "Privacy Statement"},
      {"COPYRIGHT", "Copyright (c) 2010, 2019 Oracle and/or its affiliates. All rights reserved."},

      //% Locked by %s 
      {"LOCKED_BY_USER", "Locked by %s"},

      //% Oracle WebCenter Content: Imaging Help Id
      {"LABEL_IPM_HELP_ID", "Oracle WebCenter Content: Imaging Help Id"},

      //% This is used to identify the user help context for this page.
      {"LABEL_IPM_HELP_ID_LONG", "This is used to identify the user help context for this page."},

      //% Confirm Save
      {"TITLE_CONFIRM_SAVE", "Confirm Save"},

      //% Do you want to save your changes?
      {"MSG_SAVE_PREFERENCES_VERIFY", "Do you want to save your changes?"},
      //% Welcome to Oracle WebCenter Content: Imaging. 
      {"WELCOME_LOGO", "Welcome to Oracle WebCenter Content: Imaging."},

      //% Help item
      {"WELCOME_HELP_ITEM", "Help item"},

      //% Loading... 
      {"URL_TOOL_LOADING", "Loading..."},

      //% User Logged Out
      {"USER_LOGGED_OUT", "User Logged Out"},
      //%Navigation Node
      {"TEMPLATE_NAVIGATION_NODE", "Navigation Node"},

      //% Search Results
      {"SEARCH_RESULTS_SUMMARY", "Search Results"},

      //% Versions Summary Information
      {"VERSION_RESULTS_SUMMARY", "Versions Summary Information"},

      //% Use Default
      {"USE_DEFAULT", "Use Default"},

      //% Skip Target
      {"SKIP_TARGET", "Skip Target"},

      //% Select Security Option
      {"LABEL_SELECT_SECURITY_OPTION", "Select Security Option"},

      //% Search Text
      {"LABEL_SEARCH_TEXT", "Search Text"},

      //% Security Selections
      {"LABEL_SECURITY_TABLE", "Security Selections"},

      //%n
      {"TEMPLATE_NAVIGATION_NODE_AK", "n"},
      //% This operation allows the selection of a single row only.
      {"NO_MULTI_SELECT_FOR_OPERATION", "This operation allows the selection of a single row only."},

      //% There are no documents in the viewer.
      {"NO_DOCUMENTS", "There are no documents in the viewer."},

      {"EMPTY_KEY", ""},
      //% Type 
      {"LABEL_TYPE", "Type"},
      //% Ok 
      {"BUTTON_OK", "Ok"},
      //% Yes 
      {"BUTTON_YES", "Yes"},
      //% No 
      {"BUTTON_NO", "No"},
      //% Document Locked
      {"MSG_LOCKED_TO_OTHER", "Document Locked"},

      //% The document is locked to another user.  You cannot update it.
      {"MSG_LOCKED_TO_OTHER_LONG", "The document is locked to another user.  You cannot update it."},

      //% No Update Rights
      {"MSG_NO_UPDATE_RIGHTS", "No Update Rights"},

      //% You do not have any rights to update the document.
      {"MSG_NO_UPDATE_RIGHTS_LONG", "You do not have any rights to update the document."},

      //% The document is locked to another user.  You cannot perform the action.
      {"MSG_LOCKED_TO_OTHER_NO_ACTION", "The document is locked to another user.  You cannot perform the action."},

      //% You do not have any rights to perform the action.
      {"MSG_NO_ACTION_RIGHTS", "You do not have any rights to perform the action."},
      //% Click to return
      {"BUTTON_HINT_CLICK_TO_RETURN", "Click to return"},

      //% Logout
      {"BUTTON_LOGOUT", "Logout"},

      //% Apply 
      {"BUTTON_APPLY_KEY", "Apply"},

      //% Revert 
      {"BUTTON_REVERT_KEY", "Revert"},

      //% Login
      {"BUTTON_LOGIN", "Login"},

      //% Reset
      {"BUTTON_RESET", "Reset"},

      //% Preferences
      {"BUTTON_USER_PREFS", "Preferences"},

      //% Preferences
      {"USER_PREFS_TITLE", "Preferences"},

      //% Previous Message
      {"BUTTON_PREV_MSG", "Previous Message"},

      //% Next Message
      {"BUTTON_NEXT_MSG", "Next Message"},

      //% Save
      {"BUTTON_SAVE", "Save"},

      //% Cancel
      {"BUTTON_CANCEL", "Cancel"},
      //% Upload Document 
      {"BUTTON_UPLOAD", "Upload Document"},
      //% Home 
      {"BUTTON_HOME", "Home"},
      //% Help 
      {"BUTTON_HELP", "Help"},
      //% Open Help
      {"HINT_HELP", "Open Help"},
      //% About
      {"ABOUT", "About"},
      //% Go to Home
      {"HOME", "Go to Home"},
      //% About {0}
      {"ABOUT_IPM", "About {0}"},
      //% {0}, version {1} 
      {"VERSION_NUMBER", "{0}, version {1}"},

      //% Version {0} 
      {"VERSION_NUMBER_ONLY", "Version {0}"},
      //% Indicates a required value 
      {"LEGEND_REQUIRED", "Indicates a required value"},

      //% Navigator 
      {"TITLE_NAVIGATOR", "Navigator"},

      //% Metrics 
      {"TITLE_METRICS", "Metrics"},
      //% Oracle {0}
      {"TITLE_APPLICATION_PAGE_TITLE", "Oracle {0}"},
      //% Oracle {0} Viewer
      {"TITLE_VIEWER_PAGE_TITLE", "Oracle {0} Viewer"},
      //% New 
      {"TITLE_NEW", "New"},
      //% Form 
      {"TITLE_FORM", "Form"},
      //% Summary 
      {"TITLE_SUMMARY", "Summary"},
      //% User Preferences 
      {"TITLE_USER_PREFS", "User Preferences"},
      //% You have been logged out of the Imaging system. Click 'Login' to open another Imaging session. 
      {"MSG_LOGOUT_OCCURED", "You have been logged out of the Imaging system. Click 'Login' to open another Imaging session."},
      //% There was a problem getting the Welcome Page Content URL from MBeans. Loading default Welcome Page Content URL. 
      {"MSG_PROBLEM_URL_MBEAN", "There was a problem getting the Welcome Page Content URL from MBeans. Loading default Welcome Page Content URL."},
      //% Use default skin 
      {"MSG_USE_DEFAULT_SKIN", "Use default skin"},
      //% The Oracle WebCenter Content: Imaging UI has been disabled on this server.
      {"MSG_DISABLED_UI", "The Oracle WebCenter Content: Imaging UI has been disabled on this server."},
      //% An unexpected error occurred.  Contact your system administrator for further assistance.
      {"ERROR_UNEXPECTED", "An unexpected error occurred.  Contact your system administrator for further assistance."},
      //% An unexpected error occurred.  Contact your system administrator for assistance.
      {"ERROR_UNEXPECTED_TWO", "An unexpected error occurred.  Contact your system administrator for assistance."},
      //% Unexpected Error 
      {"ERROR_UNEXPECTED_TITLE", "Unexpected Error"},
      //% Your browser has blocked popups. Please enable popups and try again. 
      {"ERROR_POPUP_BLOCKER", "Your browser has blocked popups. Please enable popups and try again."},
      //% Click to cancel
      {"BUTTON_HINT_CANCEL", "Click to cancel"},
      //% Oracle WebCenter Content: Imaging UI Disabled
      {"TITLE_IPM_DISABLED", "Oracle WebCenter Content: Imaging UI Disabled"},
      //% Security
      {"TITLE_SECURITY", "Security"},
      //% Administration
      {"TITLE_ADMIN", "Administration"},

      //% Messages
      {"TITLE_MSGS", "Messages"},

      //% Close Menu...
      {"MENU_CLOSE_MENU", "Close Menu..."},

      //% Close
      {"MENU_PAGE_CLOSE", "Close"},

      //% Close this tool.
      {"MENU_PAGE_CLOSE_DESC", "Close this tool."},

      //% Click to close this menu.
      {"MENU_CLOSE_MENU_DESC", "Click to close this menu."},
      //% Refresh 
      {"BUTTON_REFRESH", "Refresh"},
      //% Message Summary
      {"TITLE_MESSAGE_SUMMARY", "Message Summary"},
      //% Information
      {"DESC_INFO", "Information"},
      //% Create New Document 
      {"DESC_CREATE_NEW", "Create New Document"},
      //% Release Hold 
      {"DESC_UNPIN", "Release Hold"},
      //% Pin Down 
      {"DESC_PIN", "Pin Down"},
      //% Close current search tab.
      {"DESC_CLOSE_CURRENT_TAB", "Close current search tab."},
      //% Oracle
      {"DESC_ORACLE_LOGO", "Oracle"},
      //% Details
      {"TITLE_DETAILS", "Details"},
      //% Error
      {"DESC_ERROR", "Error"},
      //% Alert
      {"DESC_ALERT", "Alert"},
      //% Select User or Group
      {"LABEL_USER_OR_GROUP", "Select User or Group"},
      //% Provide Search Value 
      {"LABEL_SEARCH_USER_VALUE", "Provide Search Value"},
      //%Security Information
      {"PREF_SECTION_SECURITY_INFO", "Security Information"},
      //%Personal Settings
      {"PREF_SECTION_USER_INFO", "Personal Settings"},
      //%Administrative User Settings
      {"PREF_SECTION_ADMIN_INFO", "Administrative User Settings"},

      //% Viewer Settings 
      {"PREF_SECTION_VIEWER", "Viewer Settings"},

      //% Use Advanced Viewer by Default 
      {"PREF_VIEWER_MODE", "Use Advanced Viewer by Default"},

      //% E-Mail Address 
      {"PREF_PROMPT_EMAIL", "E-Mail Address"},

      //% UI Skin 
      {"PREF_PROMPT_UI_SKIN", "UI Skin"},
      //% Show Message Branch 
      {"PREF_PROMPT_SHOW_MSGS", "Show Message Branch"},
      //% Display Navigation Icons
      {"PREF_PROMPT_DISPLAY_NB_ICONS", "Display Navigation Icons"},

      //%New Document Editor
      {"PREF_NEW_DOCUMENT_EDITOR", "New Document Editor"},

      //%Normal
      {"PREF_NEW_DOCUMENT_EDITOR_NORMAL", "Normal"},

      //%Use Preview
      {"PREF_NEW_DOCUMENT_EDITOR_PREVIEW", "Use Preview"},

      //%Input File Default Encoding
      {"PREF_PROMPT_INPUT_ENC", "Input File Default Encoding"},
      //% My default 'Document Character Set' for uploading 
      {"PREF_USER_UPLOAD_DEFAULT_ENC", "My default 'Document Character Set' for uploading"},
      //% My default 'Document Language' for uploading
      {"PREF_USER_UPLOAD_DEFAULT_LANG", "My default 'Document Language' for uploading"},
      //% No personal default
      {"PREF_USER_NO_DEFAULT", "No personal default"},
      //% Launch Viewer on Single Hit Search Results 
      {"PREF_PROMPT_LAUNCH_VIEW_ON_SINGLE_HIT", "Launch Viewer on Single Hit Search Results"},
      //% Disable UI Animations 
      {"PREF_PROMPT_DISABLE_ANIM", "Disable UI Animations"},
      //% Time Zone 
      {"PREF_PROMPT_TIME_ZONE", "Time Zone"},
      //% User Locale 
      {"PREF_PROMPT_LOCALE", "User Locale"},
      //% Accessibility Mode 
      {"PREF_PROMPT_ACCESS_MODE", "Accessibility Mode"},
      //% Welcome Page Content URL (session only) 
      {"PREF_PROMPT_WELCOME_CONTENT_URL", "Welcome Page Content URL (session only)"},
      //% Default 
      {"PREF_VALUE_VIEWER_DEFAULT", "Default"},
      //% Basic 
      {"PREF_VALUE_VIEWER_BASIC", "Basic"},
      //% Advanced 
      {"PREF_VALUE_VIEWER_ADVANCED", "Advanced"},
      //% View Executed Searches
      {"SEARCH_TABS_PAGE", "View Executed Searches"},
      //%Default
      {"PREF_VALUE_ACCESS_MODE_DEFAULT", "Default"},
      //%Screen Reader
      {"PREF_VALUE_ACCESS_MODE_SCREENRDR", "Screen Reader"},
      //%Normal
      {"PREF_VALUE_ACCESS_MODE_NORMAL", "Normal"},

      //% Type 
      {"HISTORY_COLUMN_TYPE", "Type"},

      //% Date 
      {"HISTORY_COLUMN_DATE", "Date"},

      //% User ID 
      {"HISTORY_COLUMN_USERID", "User ID"},

      //% User Name 
      {"HISTORY_COLUMN_USERNAME", "User Name"},

      //% Field 
      {"HISTORY_DETAIL_COLUMN_KEY", "Field"},

      //% Value 
      {"HISTORY_DETAIL_COLUMN_VALUE", "Value"},
      //%History Item Options
      {"HISTORY_POPUP_MENU", "History Item Options"},
      //% Copy Document 
      {"BUTTON_COPYDOC", "Copy Document"},
      //% Move Document 
      {"BUTTON_MOVEDOC", "Move Document"},
      //% Documents can only be moved to a different application. Select a different destination application. 
      {"MOVE_SAME_APPLICATION", "Documents can only be moved to a different application. Select a different destination application."},
      //% This document contains annotations that prevent the user from accessing this document in its raw format. 
      {"ANNOT_PERMISSIONS_INSUFFICIENT", "This document contains annotations that prevent the user from accessing this document in its raw format."},

      //% Update Document 
      {"BUTTON_UPDATEDOC", "Update Document"},

      //% Download Original 
      {"BUTTON_DOWNLOAD_ORIGINAL", "Download Original"},
      //% Download TIFF
      {"BUTTON_DOWNLOAD_TIFF", "Download TIFF"},
      //% Document Create
      {"DOCUMENT_CREATE", "Document Create"},
      //% Document Copy 
      {"DOCUMENT_COPY", "Document Copy"},
      //% Document Move
      {"DOCUMENT_MOVE", "Document Move"},
      //% Document Version
      {"DOCUMENT_VERSION", "Document Version"},
      //% Document Migrate
      {"DOCUMENT_MIGRATE", "Document Migrate"},
      //% Document Modify Metadata
      {"DOCUMENT_MODIFY_METADATA", "Document Modify Metadata"},
      //% Document Retrieve
      {"DOCUMENT_RETRIEVE", "Document Retrieve"},
      //% Document Delete (Folder)
      {"DOCUMENT_DELETE", "Document Delete (Folder)"},
      //% Search Execute
      {"SEARCH_EXECUTE", "Search Execute"},
      //% Annotation Modified
      {"ANNOTATION_MODIFIED", "Annotation Modified"},
      //% Annotation Added
      {"ANNOTATION_ADDED", "Annotation Added"},
      //% Annotation Document Created
      {"ANNOTATION_CREATED", "Annotation Document Created"},
      //% Annotation Deleted
      {"ANNOTATION_DELETED", "Annotation Deleted"},
      //% Workflow Inject
      {"WORKFLOW_INJECT", "Workflow Inject"},
      //%Error Accessing Applications Security
      {"ERROR_APPLICATIONS_SECURITY", "Error Accessing Applications Security"},
      //%Error Accessing Inputs Security
      {"ERROR_INPUTS_SECURITY", "Error Accessing Inputs Security"},

      //%Error Accessing Searches Security
      {"ERROR_SEARCHES_SECURITY", "Error Accessing Searches Security"},

      //%Error Accessing Connections Security
      {"ERROR_CONNECTIONS_SECURITY", "Error Accessing Connections Security"},

      //%Error Accessing Solutions Security
      {"ERROR_SOLUTIONS_SECURITY", "Error Accessing Solutions Security"},
      //%Access Denied
      {"ERROR_ACCESS_DENIED", "Access Denied"},
      //%Unable to retrieve Application.
      {"ERROR_COULD_NOT_RETRIEVE_APPLICATION", "Unable to retrieve Application."},
      //%Unable to retrieve Input.
      {"ERROR_COULD_NOT_RETRIEVE_INPUT", "Unable to retrieve Input."},
      //%Unable to retrieve Search.
      {"ERROR_COULD_NOT_RETRIEVE_SEARCH", "Unable to retrieve Search."},
      //%Unable to retrieve Connection.
      {"ERROR_COULD_NOT_RETRIEVE_CONNECTION", "Unable to retrieve Connection."},

      //% You must make a selection.
      {"SELECT_ONE_CHOICE_REQUIRED_MESSAGE", "You must make a selection."},

      //% Test Help Instructions
      {"IPMHELP_TOPICID_HOME_PAGE_INSTRUCTIONS", "Test Help Instructions"},

      //% Test Help Definition
      {"IPMHELP_TOPICID_HOME_PAGE_DEFINITION", "Test Help Definition"},
      //% Groups 
      {"LABEL_GROUPS", "Groups"},
      //% Username
      {"LABEL_USERNAME", "Username"},
      //% Roles
      {"LABEL_ROLES", "Roles"},
      //% Password
      {"LABEL_PASSWORD", "Password"},
      //% Message 
      {"LABEL_MESSAGE", "Message"},
      //% Invalid credentials specified. Please try again. 
      {"TEXT_LOGIN_ERROR", "Invalid credentials specified. Please try again."},

      //% Invalid credentials specified. 
      {"TEXT_LOGIN_ERROR_1", "Invalid credentials specified."},

      //% Please try again. 
      {"TEXT_LOGIN_ERROR_2", "Please try again."},

      //% Welcome to {0}
      {"TITLE_WELCOME_PAGE", "Welcome to {0}"},
      //% Welcome to the Oracle {0} console.  Oracle {0} provides organizations with a scalable solution focused on process-oriented imaging applications and image-enabling enterprise applications.
      {"TEXT_WELCOME_PAGE", "Welcome to the Oracle {0} console.  Oracle {0} provides organizations with a scalable solution focused on process-oriented imaging applications and image-enabling enterprise applications."},
      //% Common help topics 
      {"TEXT_COMMON_HELP_TOPICS", "Common help topics"},
      //% Searching for files 
      {"TEXT_SEARCHING_FOR_FILES", "Searching for files"},
      //% Uploading documents 
      {"TEXT_UPLOADING_DOCUMENTS", "Uploading documents"},
      //% Viewing documents 
      {"TEXT_VIEWING_DOCUMENTS", "Viewing documents"},
      //% Creating annotations 
      {"TEXT_CREATING_ANNOTATIONS", "Creating annotations"},
      //% More help...
      {"TEXT_MORE_HELP", "More help..."},
      //% Hello {0},
      {"TEXT_HELLO_USER", "Hello {0},"},
      //% Logged in as {0}
      {"TEXT_LOGGED_IN_USER", "Logged in as {0}"},
      //% Tools
      {"NAV_TREE_TOOLS", "Tools"},
      //% Upload Document
      {"NAV_TREE_UPLOAD_DOCUMENT", "Upload Document"},
      //% Stack Trace Identifier
      {"LABEL_STACK_TRACE_ID", "Stack Trace Identifier"},
      //%Event Identifier
      {"LABEL_EVENT_ID", "Event Identifier"},
      //%Event Identifier: {0}
      {"MESSAGE_EVENT_ID", "Event Identifier: {0}"},
      //% Error Code
      {"LABEL_ERROR_CODE", "Error Code"},
      //% Error
      {"TITLE_ERROR", "Error"},
      //% Information
      {"TITLE_INFO", "Information"},


      //% 	User ID
      {"LOGIN_USER_ID", "User ID"},

      //% 	Password
      {"LOGIN_PASSWORD", "Password"},

      //%Sign In
      {"LOGIN_BUTTON", "Sign In"},

      //%About Product
      {"LOGIN_ABOUT_PRODUCT", "About Product"},

      //%Oracle WebCenter Content: Imaging
      {"LOGIN_IPM", "Oracle WebCenter Content: Imaging"},

      //%Sign In
      {"LOGIN_SIGN_IN", "Sign In"},

      //% Help
      {"LOGIN_HELP", "Help"},

  };
}
