/*
 * Defines String constants whose values are keys for UI resource text; every constant's value is
 * spelled exactly like its own identifier. Other code refers to these names instead of typing the
 * literals, so a key is written out in only one place. Fields of an interface are implicitly
 * public, static and final, and any class that implements it can use the names without qualifying
 * them. The interface has no methods, no state and no required call order. Blank lines and the
 * single inline heading group related keys, but that grouping has no effect at run time.
 */
package oracle.imaging.ui.resources.user;

/**
 * Commonly used resource keys.  This does not need to be internationalized.
 *
 */

public interface UserCommonStringKeys {
  /**
   * Every value must stay identical, character for character, to the text its consumers match on.
   * Each value is a compile-time constant, so Java copies the literal into every class that uses
   * it. Editing a value here without recompiling those classes leaves them still using the old
   * string.
   */
  public static final String PREF_NEED_SAVE = "PREF_NEED_SAVE"; 
  /**
   * The suffix is part of the key itself, so it must be kept exactly as written; a lookup with the
   * bare DOC_NOT_FOUND text would be a different key.
   */
  public static final String DOC_NOT_FOUND_AWVWR ="DOC_NOT_FOUND_AWVWR";
  public static final String HELP_BRANDING_TEXT ="HELP_BRANDING_TEXT";    
  public static final String PRIVACY = "PRIVACY";
  /**
   * Keys come in pairs, each name with a separate _INFO twin. The two constants have distinct
   * values, so each needs its own entry wherever the text is defined.
   */
  public static final String I_USE_A_SCREEN_READER_INFO= "I_USE_A_SCREEN_READER_INFO";
  public static final String I_USE_A_SCREEN_READER= "I_USE_A_SCREEN_READER";
  public static final String I_USE_HIGH_CONTRAST_INFO= "I_USE_HIGH_CONTRAST_INFO";
  public static final String I_USE_HIGH_CONTRAST= "I_USE_HIGH_CONTRAST";
  public static final String I_USE_LARGE_FONTS_INFO= "I_USE_LARGE_FONTS_INFO";  
  public static final String I_USE_LARGE_FONTS= "I_USE_LARGE_FONTS";
  public static final String COPYRIGHT = "COPYRIGHT"; 
  public static final String USER_LOGGED_OUT = "USER_LOGGED_OUT"; 
  public static final String TEMPLATE_NAVIGATION_NODE = "TEMPLATE_NAVIGATION_NODE";
  public static final String WELCOME_LOGO = "WELCOME_LOGO";
  public static final String WELCOME_HELP_ITEM = "WELCOME_HELP_ITEM";  
  public static final String URL_TOOL_LOADING = "URL_TOOL_LOADING";  
  /**
   * Summary keys for search results and for versions are kept separate, so the two kinds of
   * summary can be worded independently.
   */
  public static final String SEARCH_RESULTS_SUMMARY =  "SEARCH_RESULTS_SUMMARY";
  public static final String VERSION_RESULTS_SUMMARY =  "VERSION_RESULTS_SUMMARY";
  public static final String USE_DEFAULT =  "USE_DEFAULT";  
  public static final String SKIP_TARGET = "SKIP_TARGET";
  /**
   * The _LONG constant is a distinct key and not a derived form. A caller that wants the longer
   * text must name it explicitly, because nothing here links it to the shorter one.
   */
  public static final String LABEL_IPM_HELP_ID = "LABEL_IPM_HELP_ID"; 
  public static final String LABEL_IPM_HELP_ID_LONG = "LABEL_IPM_HELP_ID_LONG"; 
  public static final String TITLE_CONFIRM_SAVE = "TITLE_CONFIRM_SAVE";  
  public static final String MSG_SAVE_PREFERENCES_VERIFY = "MSG_SAVE_PREFERENCES_VERIFY";
  /**
   * The locked-to-other family has three keys: a long form, a short form, and a NO_ACTION form
   * declared further down. Each is an independent string with no fallback from one to another.
   */
  public static final String MSG_LOCKED_TO_OTHER_LONG = "MSG_LOCKED_TO_OTHER_LONG";  
  public static final String MSG_LOCKED_TO_OTHER = "MSG_LOCKED_TO_OTHER";  
  /**
   * Distinct from TEMPLATE_NAVIGATION_NODE above, because the _AK suffix makes a different value.
   */
  public static final String TEMPLATE_NAVIGATION_NODE_AK= "TEMPLATE_NAVIGATION_NODE_AK";
  public static final String MSG_LOCKED_TO_OTHER_NO_ACTION = "MSG_LOCKED_TO_OTHER_NO_ACTION";
  public static final String MSG_NO_ACTION_RIGHTS = "MSG_NO_ACTION_RIGHTS";
  public static final String LOCKED_BY_USER = "LOCKED_BY_USER";  
  public static final String MSG_NO_UPDATE_RIGHTS_LONG =  "MSG_NO_UPDATE_RIGHTS_LONG";
  public static final String MSG_NO_UPDATE_RIGHTS=   "MSG_NO_UPDATE_RIGHTS";
  public static final String NO_DOCUMENTS =  "NO_DOCUMENTS";
  public static final String NO_MULTI_SELECT_FOR_OPERATION =  "NO_MULTI_SELECT_FOR_OPERATION";  
  /**
   * The value is the non-empty text "EMPTY_KEY", not an empty string, so it is looked up like any
   * other key.
   */
  public static final String EMPTY_KEY = "EMPTY_KEY"; 
  public static final String BUTTON_APPLY_KEY = "BUTTON_APPLY_KEY"; 
  public static final String BUTTON_REVERT_KEY = "BUTTON_REVERT_KEY";
  public static final String BUTTON_HINT_CLICK_TO_RETURN = "BUTTON_HINT_CLICK_TO_RETURN";   
  public static final String BUTTON_OK = "BUTTON_OK";  
  public static final String BUTTON_YES = "BUTTON_YES"; 
  public static final String BUTTON_NO = "BUTTON_NO";
  public static final String BUTTON_LOGOUT = "BUTTON_LOGOUT"; 
  public static final String ABOUT = "ABOUT"; 
  public static final String HOME = "HOME";
  public static final String BUTTON_UPLOAD = "BUTTON_UPLOAD";
  public static final String BUTTON_HOME = "BUTTON_HOME";
  public static final String BUTTON_HELP = "BUTTON_HELP";
  public static final String HINT_HELP = "HINT_HELP";
  /**
   * ABOUT_IPM is separate from the plain ABOUT key declared earlier. Likewise VERSION_NUMBER and
   * VERSION_NUMBER_ONLY below are two different keys, not one key with an option.
   */
  public static final String ABOUT_IPM = "ABOUT_IPM";
  public static final String VERSION_NUMBER = "VERSION_NUMBER";
  public static final String VERSION_NUMBER_ONLY = "VERSION_NUMBER_ONLY";  
  public static final String BUTTON_PREV_MSG = "BUTTON_PREV_MSG";
  public static final String BUTTON_NEXT_MSG = "BUTTON_NEXT_MSG";
  public static final String BUTTON_REFRESH = "BUTTON_REFRESH";
  public static final String BUTTON_CANCEL = "BUTTON_CANCEL";
  public static final String BUTTON_LOGIN = "BUTTON_LOGIN";
  public static final String BUTTON_RESET = "BUTTON_RESET";
  public static final String BUTTON_SAVE = "BUTTON_SAVE";

  public static final String MSG_LOGOUT_OCCURED =  "MSG_LOGOUT_OCCURED";
  public static final String MSG_PROBLEM_URL_MBEAN = "MSG_PROBLEM_URL_MBEAN"; 
  public static final String MSG_USE_DEFAULT_SKIN = "MSG_USE_DEFAULT_SKIN"; 
  public static final String MSG_DISABLED_UI = "MSG_DISABLED_UI"; 
  public static final String TITLE_IPM_DISABLED = "TITLE_IPM_DISABLED"; 
  public static final String BUTTON_COPYDOC = "BUTTON_COPYDOC";
  public static final String BUTTON_MOVEDOC = "BUTTON_MOVEDOC";   
  public static final String BUTTON_UPDATEDOC = "BUTTON_UPDATEDOC";  
  public static final String BUTTON_DOWNLOAD_ORIGINAL = "BUTTON_DOWNLOAD_ORIGINAL";
  public static final String BUTTON_DOWNLOAD_TIFF = "BUTTON_DOWNLOAD_TIFF";  
  public static final String MOVE_SAME_APPLICATION = "MOVE_SAME_APPLICATION";  
  public static final String ANNOT_PERMISSIONS_INSUFFICIENT = "ANNOT_PERMISSIONS_INSUFFICIENT";
  public static final String MENU_PAGE_CLOSE =  "MENU_PAGE_CLOSE";
  public static final String MENU_PAGE_CLOSE_DESC =  "MENU_PAGE_CLOSE_DESC";  
  /**
   * Three separate keys: ERROR_UNEXPECTED, a _TWO variant and a _TITLE. Code that shows all three
   * must request each one by name.
   */
  public static final String ERROR_UNEXPECTED = "ERROR_UNEXPECTED";
  public static final String ERROR_UNEXPECTED_TWO =  "ERROR_UNEXPECTED_TWO";
  public static final String ERROR_UNEXPECTED_TITLE = "ERROR_UNEXPECTED_TITLE";
  public static final String ERROR_POPUP_BLOCKER =  "ERROR_POPUP_BLOCKER";
  public static final String BUTTON_HINT_CANCEL = "BUTTON_HINT_CANCEL";
  public static final String LEGEND_REQUIRED = "LEGEND_REQUIRED";
  public static final String TITLE_METRICS = "TITLE_METRICS";
  public static final String TITLE_NEW = "TITLE_NEW";
  public static final String TITLE_FORM = "TITLE_FORM";
  public static final String TITLE_SUMMARY = "TITLE_SUMMARY";
  public static final String TITLE_SECURITY = "TITLE_SECURITY";
  public static final String TITLE_MESSAGE_SUMMARY =  "TITLE_MESSAGE_SUMMARY";
  public static final String TITLE_DETAILS =  "TITLE_DETAILS";    
  public static final String TITLE_NAVIGATOR = "TITLE_NAVIGATOR";
  public static final String TITLE_ADMIN = "TITLE_ADMIN";
  public static final String TITLE_MSGS = "TITLE_MSGS";
  public static final String TITLE_APPLICATION_PAGE_TITLE = "TITLE_APPLICATION_PAGE_TITLE";
  public static final String TITLE_VIEWER_PAGE_TITLE = "TITLE_VIEWER_PAGE_TITLE";  
  public static final String TITLE_USER_PREFS = "TITLE_USER_PREFS"; 
  /**
   * TITLE_USER_PREFS, BUTTON_USER_PREFS and USER_PREFS_TITLE have three different values even
   * though two of the names differ only in word order, so none can stand in for another.
   */
  public static final String BUTTON_USER_PREFS = "BUTTON_USER_PREFS";  
  public static final String USER_PREFS_TITLE = "USER_PREFS_TITLE"; 
  public static final String LABEL_USER_OR_GROUP =  "LABEL_USER_OR_GROUP"; 
  public static final String LABEL_SEARCH_USER_VALUE =  "LABEL_SEARCH_USER_VALUE"; 
  public static final String LABEL_TYPE =  "LABEL_TYPE";
  public static final String LABEL_SELECT_SECURITY_OPTION =  "LABEL_SELECT_SECURITY_OPTION";   
  public static final String LABEL_SEARCH_TEXT = "LABEL_SEARCH_TEXT";
  public static final String LABEL_SECURITY_TABLE = "LABEL_SECURITY_TABLE"; 
  public static final String DESC_INFO =  "DESC_INFO"; 
  public static final String DESC_ERROR =  "DESC_ERROR";   
  public static final String DESC_ALERT =  "DESC_ALERT";
  public static final String DESC_CREATE_NEW = "DESC_CREATE_NEW";
  public static final String DESC_UNPIN = "DESC_UNPIN"; 
  public static final String DESC_PIN = "DESC_PIN";
  public static final String DESC_CLOSE_CURRENT_TAB = "DESC_CLOSE_CURRENT_TAB";
  public static final String DESC_ORACLE_LOGO = "DESC_ORACLE_LOGO";

  /**
   * PREF_SECTION_* keys name groups of preference settings, and the PREF_PROMPT_* keys that follow
   * name individual settings. The prefix is only a naming convention and is not enforced by the
   * code.
   */
  public static final String PREF_SECTION_SECURITY_INFO = "PREF_SECTION_SECURITY_INFO";
  public static final String PREF_SECTION_ADMIN_INFO = "PREF_SECTION_ADMIN_INFO";
  public static final String PREF_SECTION_USER_INFO = "PREF_SECTION_USER_INFO";
  public static final String PREF_SECTION_VIEWER = "PREF_SECTION_VIEWER";  
  public static final String PREF_PROMPT_EMAIL = "PREF_PROMPT_EMAIL";   
  public static final String PREF_PROMPT_TIME_ZONE = "PREF_PROMPT_TIME_ZONE";
  public static final String PREF_PROMPT_LOCALE = "PREF_PROMPT_LOCALE"; 
  public static final String PREF_PROMPT_INPUT_ENC = "PREF_PROMPT_INPUT_ENC";
  public static final String PREF_PROMPT_ACCESS_MODE = "PREF_PROMPT_ACCESS_MODE";   
  public static final String PREF_PROMPT_UI_SKIN = "PREF_PROMPT_UI_SKIN";   
  public static final String PREF_PROMPT_DISABLE_ANIM = "PREF_PROMPT_DISABLE_ANIM";
  public static final String PREF_PROMPT_DISPLAY_NB_ICONS = "PREF_PROMPT_DISPLAY_NB_ICONS";
  public static final String PREF_PROMPT_SHOW_MSGS = "PREF_PROMPT_SHOW_MSGS";
  public static final String PREF_PROMPT_WELCOME_CONTENT_URL =  "PREF_PROMPT_WELCOME_CONTENT_URL"; 
  public static final String PREF_VIEWER_MODE = "PREF_VIEWER_MODE"; 

  /**
   * The base key is followed by three option keys: DEFAULT, NORMAL and PREVIEW. Adding an option
   * means adding a new constant whose value equals its name, in keeping with the rest of the file.
   */
  public static final String PREF_NEW_DOCUMENT_EDITOR =   "PREF_NEW_DOCUMENT_EDITOR";
  public static final String PREF_NEW_DOCUMENT_EDITOR_DEFAULT ="PREF_NEW_DOCUMENT_EDITOR_DEFAULT";
  public static final String PREF_NEW_DOCUMENT_EDITOR_NORMAL = "PREF_NEW_DOCUMENT_EDITOR_NORMAL";
  public static final String PREF_NEW_DOCUMENT_EDITOR_PREVIEW = "PREF_NEW_DOCUMENT_EDITOR_PREVIEW";

  public static final String PREF_USER_UPLOAD_DEFAULT_ENC =   "PREF_USER_UPLOAD_DEFAULT_ENC";
  public static final String PREF_USER_UPLOAD_DEFAULT_LANG =  "PREF_USER_UPLOAD_DEFAULT_LANG";
  public static final String PREF_USER_NO_DEFAULT =  "PREF_USER_NO_DEFAULT";
  public static final String PREF_PROMPT_LAUNCH_VIEW_ON_SINGLE_HIT = "PREF_PROMPT_LAUNCH_VIEW_ON_SINGLE_HIT";    
  /**
   * The viewer value keys (DEFAULT, BASIC, ADVANCED) are separate from PREF_VIEWER_MODE and
   * PREF_PROMPT_* above. The interface itself does not tie a prompt key to its value keys.
   */
  public static final String PREF_VALUE_VIEWER_DEFAULT = "PREF_VALUE_VIEWER_DEFAULT";
  public static final String PREF_VALUE_VIEWER_BASIC = "PREF_VALUE_VIEWER_BASIC";  
  public static final String PREF_VALUE_VIEWER_ADVANCED = "PREF_VALUE_VIEWER_ADVANCED";
  /**
   * It sits between two preference-value groups, but position has no meaning here; it is an
   * ordinary key like the others.
   */
  public static final String SEARCH_TABS_PAGE = "SEARCH_TABS_PAGE";
  /**
   * The access-mode value keys form a set of three: DEFAULT, SCREENRDR and NORMAL. The abbreviated
   * SCREENRDR spelling is part of the key and must be matched exactly.
   */
  public static final String PREF_VALUE_ACCESS_MODE_DEFAULT = "PREF_VALUE_ACCESS_MODE_DEFAULT";
  public static final String PREF_VALUE_ACCESS_MODE_SCREENRDR = "PREF_VALUE_ACCESS_MODE_SCREENRDR";
  public static final String PREF_VALUE_ACCESS_MODE_NORMAL = "PREF_VALUE_ACCESS_MODE_NORMAL";

  /**
   * Keys named for history table columns and for the detail key/value columns, followed by one
   * popup-menu key.
   */
  public static final String HISTORY_COLUMN_TYPE = "HISTORY_COLUMN_TYPE";   
  public static final String HISTORY_COLUMN_DATE = "HISTORY_COLUMN_DATE";
  public static final String HISTORY_COLUMN_USERID = "HISTORY_COLUMN_USERID";
  public static final String HISTORY_COLUMN_USERNAME = "HISTORY_COLUMN_USERNAME";  
  public static final String HISTORY_DETAIL_COLUMN_KEY = "HISTORY_DETAIL_COLUMN_KEY";  
  public static final String HISTORY_DETAIL_COLUMN_VALUE = "HISTORY_DETAIL_COLUMN_VALUE";  
  public static final String HISTORY_POPUP_MENU = "HISTORY_POPUP_MENU";
  /**
   * Keys named for document, search, annotation and workflow actions. Each value is its plain
   * uppercase name, so matching on these strings is case-sensitive.
   */
  public static final String DOCUMENT_CREATE = "DOCUMENT_CREATE";
  public static final String DOCUMENT_COPY = "DOCUMENT_COPY";  
  public static final String DOCUMENT_MOVE = "DOCUMENT_MOVE"; 
  public static final String DOCUMENT_VERSION = "DOCUMENT_VERSION";
  public static final String DOCUMENT_MIGRATE = "DOCUMENT_MIGRATE"; 
  public static final String DOCUMENT_MODIFY_METADATA = "DOCUMENT_MODIFY_METADATA"; 
  public static final String DOCUMENT_RETRIEVE = "DOCUMENT_RETRIEVE";
  public static final String DOCUMENT_DELETE = "DOCUMENT_DELETE";
  public static final String SEARCH_EXECUTE = "SEARCH_EXECUTE";
  /**
   * ANNOTATION_ADDED and ANNOTATION_CREATED are two different keys, so each needs its own entry.
   */
  public static final String ANNOTATION_MODIFIED = "ANNOTATION_MODIFIED";
  public static final String ANNOTATION_ADDED = "ANNOTATION_ADDED";
  public static final String ANNOTATION_CREATED = "ANNOTATION_CREATED";
  public static final String ANNOTATION_DELETED = "ANNOTATION_DELETED";
  public static final String WORKFLOW_INJECT = "WORKFLOW_INJECT";

  public static final String MENU_CLOSE_MENU =  "MENU_CLOSE_MENU"; 
  public static final String MENU_CLOSE_MENU_DESC =  "MENU_CLOSE_MENU_DESC";
  /**
   * Security error keys follow one ERROR_<AREA>_SECURITY pattern. The keys in the next group
   * follow ERROR_COULD_NOT_RETRIEVE_<AREA>, which has no SOLUTIONS member, so each area has to be
   * checked by its own name.
   */
  public static final String ERROR_APPLICATIONS_SECURITY =  "ERROR_APPLICATIONS_SECURITY";
  public static final String ERROR_INPUTS_SECURITY =  "ERROR_INPUTS_SECURITY";
  public static final String ERROR_SEARCHES_SECURITY =  "ERROR_SEARCHES_SECURITY";
  public static final String ERROR_CONNECTIONS_SECURITY =  "ERROR_CONNECTIONS_SECURITY";
  public static final String ERROR_SOLUTIONS_SECURITY =  "ERROR_SOLUTIONS_SECURITY";
  public static final String ERROR_ACCESS_DENIED = "ERROR_ACCESS_DENIED"; 
  public static final String ERROR_COULD_NOT_RETRIEVE_APPLICATION =  "ERROR_COULD_NOT_RETRIEVE_APPLICATION";
  public static final String ERROR_COULD_NOT_RETRIEVE_INPUT =  "ERROR_COULD_NOT_RETRIEVE_INPUT";
  public static final String ERROR_COULD_NOT_RETRIEVE_SEARCH =  "ERROR_COULD_NOT_RETRIEVE_SEARCH";
  public static final String ERROR_COULD_NOT_RETRIEVE_CONNECTION =  "ERROR_COULD_NOT_RETRIEVE_CONNECTION";  
  public static final String SELECT_ONE_CHOICE_REQUIRED_MESSAGE = "SELECT_ONE_CHOICE_REQUIRED_MESSAGE";  

  /**
   * The help topic keys share an IPMHELP_TOPICID_ prefix, which is only part of the key text here.
   */
  public static final String IPMHELP_TOPICID_HOME_PAGE_INSTRUCTIONS =  "IPMHELP_TOPICID_HOME_PAGE_INSTRUCTIONS";
  public static final String IPMHELP_TOPICID_HOME_PAGE_DEFINITION =  "IPMHELP_TOPICID_HOME_PAGE_DEFINITION";


  // login
  public static final String LABEL_GROUPS = "LABEL_GROUPS";  
  /**
   * LABEL_USERNAME and LABEL_PASSWORD are distinct from LOGIN_USER_ID and LOGIN_PASSWORD further
   * down, so changing text under one name leaves the other unchanged.
   */
  public static final String LABEL_USERNAME = "LABEL_USERNAME";  
  public static final String LABEL_ROLES = "LABEL_ROLES";  
  public static final String LABEL_PASSWORD = "LABEL_PASSWORD";
  /**
   * The numbered _1 and _2 keys are independent constants. No code here builds them from the base
   * key, so a caller must name whichever variant it needs.
   */
  public static final String TEXT_LOGIN_ERROR = "TEXT_LOGIN_ERROR";  
  public static final String TEXT_LOGIN_ERROR_1 = "TEXT_LOGIN_ERROR_1";
  public static final String TEXT_LOGIN_ERROR_2 = "TEXT_LOGIN_ERROR_2";
  public static final String LABEL_MESSAGE =  "LABEL_MESSAGE";
  public static final String TITLE_WELCOME_PAGE = "TITLE_WELCOME_PAGE";
  public static final String TEXT_WELCOME_PAGE = "TEXT_WELCOME_PAGE";
  public static final String TEXT_COMMON_HELP_TOPICS = "TEXT_COMMON_HELP_TOPICS";
  public static final String TEXT_SEARCHING_FOR_FILES = "TEXT_SEARCHING_FOR_FILES";
  public static final String TEXT_UPLOADING_DOCUMENTS = "TEXT_UPLOADING_DOCUMENTS";
  public static final String TEXT_VIEWING_DOCUMENTS = "TEXT_VIEWING_DOCUMENTS";
  public static final String TEXT_CREATING_ANNOTATIONS = "TEXT_CREATING_ANNOTATIONS";
  public static final String TEXT_MORE_HELP = "TEXT_MORE_HELP";
  public static final String TEXT_HELLO_USER = "TEXT_HELLO_USER";
  public static final String TEXT_LOGGED_IN_USER =  "TEXT_LOGGED_IN_USER"; 
  public static final String NAV_TREE_TOOLS = "NAV_TREE_TOOLS";
  public static final String NAV_TREE_UPLOAD_DOCUMENT =  "NAV_TREE_UPLOAD_DOCUMENT"; 
  /**
   * The stack-trace, event and error-code labels are separate keys, and MESSAGE_EVENT_ID is
   * separate from LABEL_EVENT_ID.
   */
  public static final String LABEL_STACK_TRACE_ID = "LABEL_STACK_TRACE_ID"; 
  public static final String LABEL_EVENT_ID = "LABEL_EVENT_ID";
  public static final String MESSAGE_EVENT_ID = "MESSAGE_EVENT_ID";
  public static final String LABEL_ERROR_CODE = "LABEL_ERROR_CODE"; 
  public static final String TITLE_ERROR = "TITLE_ERROR";
  public static final String TITLE_INFO = "TITLE_INFO";
  /**
   * The LOGIN_ block overlaps in meaning with BUTTON_LOGIN and LABEL_ keys declared elsewhere, but
   * every value is unique, so each name refers to its own entry.
   */
  public static final String LOGIN_USER_ID =  "LOGIN_USER_ID";
  public static final String LOGIN_PASSWORD =  "LOGIN_PASSWORD";
  public static final String LOGIN_BUTTON =  "LOGIN_BUTTON";
  public static final String LOGIN_ABOUT_PRODUCT =  "LOGIN_ABOUT_PRODUCT";  
  public static final String LOGIN_IPM =  "LOGIN_IPM"; 
  public static final String LOGIN_SIGN_IN =  "LOGIN_SIGN_IN";
  public static final String LOGIN_HELP =  "LOGIN_HELP";

}
