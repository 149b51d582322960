/*
 * Supplies the string keys the rest of the program passes around, one public constant per key,
 * with no methods and no state. Every value except one repeats its constant's name exactly, so a
 * key found in data or in a resource entry can be traced back to its constant by spelling alone.
 * Fields declared in an interface are implicitly public, static and final. Because these are set
 * from string literals, they are compile-time constants that the compiler copies into each class
 * that reads them, so changing a value takes effect only in classes compiled again afterwards. Any
 * class that implements the interface can use the names without qualifying them.
 */
package oracle.imaging.axf.resources.user;

/**
 * String keys of the application, both those targeted for translation
 * and those that are non-translatable.
 */
public interface ApplicationStringKeys {
    /**
     * The explicit public static final modifiers repeat what an interface field already is, so
     * removing them changes nothing. A new key should keep the pattern of value equal to name and
     * must not reuse an existing value, because two constants with one value would resolve to the
     * same entry wherever these strings serve as lookup keys.
     */
    public static final String IMAGING = "IMAGING";
    public static final String VIEW = "VIEW";
    public static final String AUTOTASK = "AUTOTASK";
    public static final String RELEASE = "RELEASE";
    public static final String COMMENTS = "COMMENTS";
    public static final String NO_IMAGE = "NO_IMAGE";
    public static final String SEARCH = "SEARCH";
    /**
     * NAME, FIRST_NAME and LAST_NAME are three separate keys, and a lookup of one never matches
     * another, since comparison is on the whole string and not on a prefix or suffix.
     */
    public static final String NAME = "NAME";
    public static final String FIRST_NAME = "FIRST_NAME";
    public static final String LAST_NAME = "LAST_NAME";
    public static final String GROUP = "GROUP";
    public static final String AVAIL_VALUE = "AVAIL_VALUE";
    public static final String SELEC_VALUES = "SELEC_VALUES";
    public static final String SEARCH_RESULTS = "SEARCH_RESULTS";
    /**
     * OK and CANCEL are ordinary string keys with no special meaning in Java, and like every other
     * value here they can serve as case labels in a switch on a String because they are constants.
     */
    public static final String OK = "OK";
    public static final String CANCEL = "CANCEL";
    public static final String KEY = "KEY";
    public static final String VALUE = "VALUE";
    //Fields specifier for webservice requests
    public static final String SOLUTIONNAMESPACE = "SOLUTIONNAMESPACE";
    /**
     * These request and response keys are the same kind of plain literal as the display keys
     * above, and nothing in the type keeps the two groups apart. Only the grouping comments mark
     * where one group ends and the next begins.
     */
    public static final String COMMANDNAMESPACE = "COMMANDNAMESPACE";
    public static final String CONVERSATIONID = "CONVERSATIONID";
    public static final String USERID = "USERID";
    public static final String EXECUTEREQUEST = "EXECUTEREQUEST";
    public static final String EXECUTERESPONSE = "EXECUTERESPONSE";
    /**
     * ERRORCODE and ERRORMESSAGE differ from ERROR_ID_LABEL and ERROR_MESSAGE_LABEL further down
     * only by underscores and suffix, so each must be looked up under its exact spelling.
     */
    public static final String ERRORCODE = "ERRORCODE";
    public static final String ERRORMESSAGE = "ERRORMESSAGE";
    public static final String RESPONSECOMMANDS = "RESPONSECOMMANDS";
    public static final String REQUESTPARAMETERS = "REQUESTPARAMETERS";
    public static final String COMMAND = "COMMAND";
    public static final String NO_DATA = "NO_DATA";
    public static final String ACCESS_DENIED = "ACCESS_DENIED";
    public static final String TASKLIST_REFRESH_TT = "TASKLIST_REFRESH_TT";
    public static final String ADD_COMMENT_TT = "ADD_COMMENT_TT";
    public static final String TASKLIST_SUMMARY = "TASKLIST_SUMMARY";
    public static final String DRIVER_PAGE_TITLE = "DRIVER_PAGE_TITLE";
    /**
     * The line break falls only in the source. The literal on the next line is still the single,
     * unbroken name of the constant.
     */
    public static final String RESPONSE_COMMAND_TABLE_SUMMARY =
        "RESPONSE_COMMAND_TABLE_SUMMARY";
    public static final String ADD_COMMENT_LABEL = "ADD_COMMENT_LABEL";
    public static final String ADD_COMMENT_TITLE = "ADD_COMMENT_TITLE";
    public static final String ERROR_ID_LABEL = "ERROR_ID_LABEL";
    public static final String ERROR_MESSAGE_LABEL = "ERROR_MESSAGE_LABEL";
    public static final String SYSTEM_ERROR_MESSAGE = "SYSTEM_ERROR_MESSAGE";
    public static final String UNKNOWN_SYSTEM_ERROR_MESSAGE =
        "UNKNOWN_SYSTEM_ERROR_MESSAGE";
    public static final String NO_SEARCH_ENTERED = "NO_SEARCH_ENTERED";
    public static final String NO_SEARCH_RESULTS = "NO_SEARCH_RESULTS";
    public static final String FAILED_COMMUN_IDENTITY =
        "FAILED_COMMUN_IDENTITY";
    public static final String NO_USER_SELECTED = "NO_USER_SELECTED";
    public static final String NO_GROUP_SELECTED = "NO_GROUP_SELECTED";
    public static final String HELP = "HELP";
    public static final String PREFERENCES = "PREFERENCES";
    public static final String LOGOUT = "LOGOUT";
    public static final String ABOUT = "ABOUT";
    public static final String DESC_ORACLE_LOGO = "DESC_ORACLE_LOGO";
    public static final String PRODUCT_NAME = "PRODUCT_NAME";
    public static final String LOGGED_IN = "LOGGED_IN";
    public static final String ACTION_COLUMN_HEADER = "ACTION_COLUMN_HEADER";
    public static final String VIEW_TT = "VIEW_TT";
    public static final String DB_CACHE_BUTTON = "DB_CACHE_BUTTON";
    public static final String DB_CACHE_TT = "DB_CACHE_TT";
    public static final String SESSION_EXPIRED_TITLE = "SESSION_EXPIRED_TITLE";
    public static final String SESSION_EXPIRED_MESSAGE =
        "SESSION_EXPIRED_MESSAGE";
    public static final String MESSAGE_PAGE_TITLE = "MESSAGE_PAGE_TITLE";
    public static final String MESSAGE_PAGE_NO_PARAMETERS =
        "MESSAGE_PAGE_NO_PARAMETERS";
    public static final String CONVERSATION_TERMINATED_MESSAGE =
        "CONVERSATION_TERMINATED_MESSAGE";
    public static final String VIEW_COMMENTS_TITLE = "VIEW_COMMENTS_TITLE";
    public static final String DATE_COLUMN = "DATE_COLUMN";
    public static final String USERNAME = "USERNAME";
    public static final String COMMENT_TEXT = "COMMENT_TEXT";
    public static final String VIEW_COMMENTS_TT = "VIEW_COMMENTS_TT";
    public static final String COPYRIGHT = "COPYRIGHT";
    public static final String PRIVACY_STATEMENT = "PRIVACY_STATEMENT";
    public static final String VERSION_LABEL = "VERSION_LABEL";
    /**
     * The value is the key text VERSION_NUMBER itself and carries no version. Whatever is shown to
     * users comes from whatever this key is mapped to, not from this constant.
     */
    public static final String VERSION_NUMBER = "VERSION_NUMBER";
    public static final String INFO_THANK_YOU = "INFO_THANK_YOU";
    public static final String VIEW_TASK = "VIEW_TASK";
    public static final String SIGN_IN = "SIGN_IN";
    public static final String LOGIN_USER_ID = "LOGIN_USER_ID";
    public static final String LOGIN_PASSWORD = "LOGIN_PASSWORD";
    public static final String LOGIN_ERROR = "LOGIN_ERROR";
    public static final String POP_UP_TITLE = "POP_UP_TITLE";
    /**
     * TEST sits among the display keys with the same value-equals-name form, and it stays distinct
     * from every other entry.
     */
    public static final String TEST = "TEST";
    public static final String UNABLETORELEASE = "UNABLETORELEASE";
    public static final String INVALID_DEFAULT_VIEW = "INVALID_DEFAULT_VIEW";
    public static final String WELCOME = "WELCOME";
    public static final String WELCOME_MESSAGE = "WELCOME_MESSAGE";
    public static final String TAB_LIMIT_SUMMARY = "TAB_LIMIT_SUMMARY";
    public static final String TAB_LIMIT_DETAIL = "TAB_LIMIT_DETAIL";
    public static final String CODING_HEADER_TITLE = "CODING_HEADER_TITLE";
    public static final String CODING_LINE_ENTRY = "CODING_LINE_ENTRY";
    public static final String CODING_DIST_LINES = "CODING_DIST_LINES";
    public static final String APPROVE = "APPROVE";
    public static final String REJECT = "REJECT";
    public static final String REQUEST_INFO = "REQUEST_INFO";
    public static final String SAVE = "SAVE";
    public static final String OPEN_INVOICE = "OPEN_INVOICE";
    public static final String TYPE = "TYPE";
    public static final String SUPPLIER_NUMBER = "SUPPLIER_NUMBER";
    public static final String INVOICE_DATE = "INVOICE_DATE";
    public static final String PAYMENT_CURRENCY = "PAYMENT_CURRENCY";
    public static final String INVOICE_AMOUNT = "INVOICE_AMOUNT";
    public static final String SUPPLIER = "SUPPLIER";
    public static final String SITE = "SITE";
    public static final String GL_DATE = "GL_DATE";
    public static final String INVOICE_CURRENCY = "INVOICE_CURRENCY";
    public static final String INVOICE_NUMBER = "INVOICE_NUMBER";
    public static final String COPY_AND_EDIT = "COPY_AND_EDIT";
    public static final String DELETE = "DELETE";
    public static final String EDIT = "EDIT";
    public static final String LINE_NUMBER = "LINE_NUMBER";
    public static final String ACCOUNT = "ACCOUNT";
    public static final String PROJECT_NAME = "PROJECT_NAME";
    public static final String TAX_CODE = "TAX_CODE";
    public static final String PROJECT = "PROJECT";
    public static final String TASK_NUMBER = "TASK_NUMBER";
    public static final String EXP_TYPE = "EXP_TYPE";
    public static final String EXP_ORG = "EXP_ORG";
    public static final String EXP_DATE = "EXP_DATE";
    public static final String AMOUNT = "AMOUNT";
    public static final String TOTAL_AMOUNT = "TOTAL_AMOUNT";
    public static final String ENTERED_AMOUNT = "ENTERED_AMOUNT";
    public static final String ADD_LINE = "ADD_LINE";
    public static final String RESET = "RESET";
    public static final String ALIAS = "ALIAS";
    public static final String INVALID_PROJECTID = "INVALID_PROJECTID";
    public static final String REMAINING_AMOUNT = "REMAINING_AMOUNT";
    public static final String TASKID_REQ = "TASKID_REQ";
    /**
     * PROJECTID_REG is spelled as it stands, ending in REG, not REQ like its neighbours. The value
     * matches that spelling, so any entry keyed by it must use REG too.
     */
    public static final String PROJECTID_REG = "PROJECTID_REG";
    public static final String EXPENDTYPE_REQ = "EXPENDTYPE_REQ";
    public static final String EXPENDORG_REQ = "EXPENDORG_REQ";
    public static final String INVALID_TASKID = "INVALID_TASKID";
    public static final String INVALID_EXPENDTYPE = "INVALID_EXPENDTYPE";
    public static final String INVALID_EXPENDORG = "INVALID_EXPENDORG";
    /**
     * The value keeps the spelling FAILES_EBS_ACCOUNT exactly, and it is a different key from the
     * one held by INVALID_EBS_ACCOUNT below, so the two never resolve to the same entry.
     */
    public static final String FAILES_EBS_ACCOUNT = "FAILES_EBS_ACCOUNT";
    public static final String FAILED_EBS_SEGMENT_PARSING =
        "FAILED_EBS_SEGMENT_PARSING";
    public static final String UPDATE_LINE = "UPDATE_LINE";
    public static final String INVALID_ALIASCODE = "INVALID_ALIASCODE";
    public static final String SEGMENT_REQ = "SEGMENT_REQ";
    public static final String INVALID_SEGMENT = "INVALID_SEGMENT";
    public static final String ALIAS_LOOKUP = "ALIAS_LOOKUP";
    public static final String SEGMENT_LOOKUP = "SEGMENT_LOOKUP";
    public static final String PROJECT_LOOKUP = "PROJECT_LOOKUP";
    public static final String TASKINFO_LOOKUP = "TASKINFO_LOOKUP";
    public static final String EXPENDITURETYPE_LOOKUP = "EXPENDITURETYPE_LOOKUP";
    public static final String EXPENDITUREORG_LOOKUP = "EXPENDITUREORG_LOOKUP";
    public static final String CODE_NAME = "CODE_NAME";
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final String DISTRIBUTION_AMT_REQ = "DISTRIBUTION_AMT_REQ";
    public static final String CONVO_CACHE_CONTENTS_SUMMARY =
        "CONVO_CACHE_CONTENTS_SUMMARY";
    public static final String METADATA_TABLE_SUMMARY =
        "METADATA_TABLE_SUMMARY";
    public static final String CODING_GL_LINES_SUMMARY =
        "CODING_GL_LINES_SUMMARY";
    public static final String CANCEL_EDIT_WARNING_TEXT =
        "CANCEL_EDIT_WARNING_TEXT";
    public static final String REASSIGN = "REASSIGN";
    public static final String CONFIRM_SAVE = "CONFIRM_SAVE";
    public static final String CONFIRM_SAVE_MSG = "CONFIRM_SAVE_MSG";
    /**
     * This is the one constant whose value is not its own name: the stored string is
     * INVALIDE_EBS_ACCOUNT. Anything keyed by this constant has to use that exact value. Changing
     * either the constant or the matching entry alone would leave the lookup without a match.
     */
    public static final String INVALID_EBS_ACCOUNT = "INVALIDE_EBS_ACCOUNT";
    public static final String OPERATING_UNIT = "OPERATING_UNIT";
    public static final String INCOMPLETE_PROJECT_INFO =
        "INCOMPLETE_PROJECT_INFO";
    public static final String UNABLE_TO_GET_TASK_CONTEXT =
        "UNABLE_TO_GET_TASK_CONTEXT";
    public static final String PROJECT_NUMBER = "PROJECT_NUMBER";
    public static final String UOM = "UOM";
    public static final String START_DATE = "START_DATE";
    public static final String END_DATE = "END_DATE";
    public static final String NOT_YET_VALIDATED = "NOT_YET_VALIDATED";
    public static final String ENUMERATION_PICKER_ERROR =
        "ENUMERATION_PICKER_ERROR";
    public static final String AUTH_SUCCESS = "AUTH_SUCCESS";
    /**
     * The value keeps three M characters, just as the name does. String equality compares
     * character by character and is case-sensitive, so a key written with the usual two M
     * characters would not match.
     */
    public static final String COMMMAND_AUTH = "COMMMAND_AUTH";
    public static final String CLEAR_USER_SORT = "CLEAR_USER_SORT";
    public static final String RESET_DMS_METRICS = "RESET_DMS_METRICS";

    //Other non-translatable internals
    public static final String EMPTY = "EMPTY";

    public static final String ADMIN_PAGE_TITLE = "ADMIN_PAGE_TITLE";
    public static final String HOME_PAGE_TITLE = "HOME_PAGE_TITLE";

    public static final String VIEW_SELECTION_PANEL = "VIEW_SELECTION_PANEL";
    public static final String GETTING_CID_ERROR_MESSAGE =
        "GETTING_CID_ERROR_MESSAGE";
    public static final String NOTGETTING_CID_ERROR_MESSAGE =
        "NOTGETTING_CID_ERROR_MESSAGE";
    public static final String TASK_ACTIONS = "TASK_ACTIONS";
    public static final String SYSTEM_ACTIONS = "SYSTEM_ACTIONS";
    /**
     * ERRORS and ERROR are separate keys that differ by one trailing letter, and one will not
     * stand in for the other in a lookup.
     */
    public static final String ERRORS = "ERRORS";
    public static final String ERROR = "ERROR";
    public static final String ACTION_LIST_MISCONFIGURED_MESSAGE =
        "ACTION_LIST_MISCONFIGURED_MESSAGE";
    public static final String ACTIONS = "ACTIONS";
    public static final String NOTIFICATION = "NOTIFICATION";
    public static final String CONFIRMATION = "CONFIRMATION";
    public static final String COMMAND_DRIVER = "COMMAND_DRIVER";
    public static final String CONVERSATION_INFO = "CONVERSATION_INFO";

    /**
     * JAVA_CACHE, CACHE_INFO and CACHE_NAME share the word CACHE but are compared as whole
     * strings, so each needs its own entry.
     */
    public static final String JAVA_CACHE = "JAVA_CACHE";
    public static final String CACHE_INFO = "CACHE_INFO";
    public static final String OBJECT_COUNT = "OBJECT_COUNT";
    public static final String MAXIMUM_CACHE_SIZE = "MAXIMUM_CACHE_SIZE";
    public static final String DISTRIBUTED = "DISTRIBUTED";
    public static final String HOST = "HOST";
    public static final String PORT = "PORT";
    public static final String CACHE_NAME = "CACHE_NAME";

    public static final String CONVERSATION_NAME = "CONVERSATION_NAME";
    public static final String CURRENT_TASKFLOW = "CURRENT_TASKFLOW";
    public static final String NO_ACTIVE_CONVERSATION_MESSAGE =
        "NO_ACTIVE_CONVERSATION_MESSAGE";
    public static final String INFO_IMAGE = "INFO_IMAGE";
    /**
     * The BUTTON_ and LABEL_ prefixes are part of the value itself. A lookup by the bare word,
     * such as NEW or DISPLAY, matches none of these keys.
     */
    public static final String BUTTON_NEW = "BUTTON_NEW";
    public static final String BUTTON_OPEN = "BUTTON_OPEN";
    public static final String BUTTON_SAVE_ALL = "BUTTON_SAVE_ALL";
    public static final String BUTTON_CLOSE_ALL = "BUTTON_CLOSE_ALL";
    public static final String LABEL_DISPLAY = "LABEL_DISPLAY";
    public static final String LABEL_VIEWER = "LABEL_VIEWER";
    public static final String LABEL_THUMBNAILS = "LABEL_THUMBNAILS";
    public static final String LABEL_PROPERTIES = "LABEL_PROPERTIES";
    public static final String LABEL_STICKY_NOTES = "LABEL_STICKY_NOTES";
    public static final String LABEL_HISTORY = "LABEL_HISTORY";
    public static final String LABEL_ANNOTATION_PICKER =
        "LABEL_ANNOTATION_PICKER";
    /**
     * The value keeps the FILEDS spelling of its name, and an entry for this key must use that
     * spelling.
     */
    public static final String SHOW_PROPERTIES_FILEDS =
        "SHOW_PROPERTIES_FILEDS";
    public static final String CID_PROMPT = "CID_PROMPT";
    public static final String EXPORT_FILE = "EXPORT_FILE";
    public static final String SAMPLE_SOLUTION_TITLE = "SAMPLE_SOLUTION_TITLE";
    public static final String LABEL_ATTACHMENTS = "LABEL_ATTACHMENTS";
    public static final String TASK_PAYLOAD = "TASK_PAYLOAD";
    public static final String ACTIVE_PARAMETER_SET_PROMPT =
        "ACTIVE_PARAMETER_SET_PROMPT";
    public static final String LABEL_TASK = "LABEL_TASK";
    public static final String ACTIVE_CONVERSATION_PROMPT =
        "ACTIVE_CONVERSATION_PROMPT";
    /*
     * Debug info collection
     */
    public static final String INPUTPARAMETERS = "INPUTPARAMETERS";
    /**
     * CACHEDCIDS is written without an underscore, unlike CID_PROMPT and
     * GETTING_CID_ERROR_MESSAGE, so its spelling must be matched exactly.
     */
    public static final String CACHEDCIDS = "CACHEDCIDS";

    /*
     * For comment required feature
     */
    public static final String COMMENT_REQUIRED = "COMMENT_REQUIRED";

    /*
     * For delete confirmation prompt
     */
    public static final String DELETE_CONFIRMATION = "DELETE_CONFIRMATION";
    /**
     * DELETE_CONFIRMATION_MSG differs from DELETE_CONFIRMATION only by its suffix, following the
     * same pattern as CONFIRM_SAVE and CONFIRM_SAVE_MSG. Each pair holds two distinct keys, so
     * both entries must exist wherever these keys are looked up.
     */
    public static final String DELETE_CONFIRMATION_MSG = "DELETE_CONFIRMATION_MSG";
}
