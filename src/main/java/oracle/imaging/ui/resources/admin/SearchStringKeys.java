/*
 * Declares only string constants, with no methods and no state, and every value except the first
 * two is the field's own name spelled exactly. Callers read them as SearchStringKeys.NAME, or
 * without qualification in any class that implements the interface. Because each field is a
 * compile-time constant, javac copies the literal into every class that uses it. Changing a value
 * therefore only takes effect in dependent classes after they are recompiled. Fields fall into
 * blocks by name prefix (NAV, PAGE_TITLE, TAB_NAME, TRAIN, PROPS, POPUP, CONDITIONS, PARAMETERS,
 * SEARCH_VALUE, SEARCH_OPERATOR, SYSTEM), and nothing in the code ties one block to another.
 */
package oracle.imaging.ui.resources.admin;

/**
 * Every field here is implicitly public, static and final whether or not those modifiers are
 * written, so the unmodified declarations below have the same access as the explicit ones on the
 * next two lines. Keeping each value equal to its name makes all values distinct; a value copied
 * from another field instead would make two keys indistinguishable at runtime.
 */
public interface SearchStringKeys
{
  /**
   * This value is the same string as SEARCH_VALUE_TYPE_NOW below, so an equals test or map lookup
   * with either field matches the other. Both also differ from SEARCH_VALUE_USERID and
   * SEARCH_VALUE_NOW further down, which hold their own names.
   */
  public static final String SEARCH_VALUE_TYPE_USERID = "DO_NOT_USE";
  public static final String SEARCH_VALUE_TYPE_NOW = "DO_NOT_USE";
  
  /**
   * From here on each literal repeats its field name, so a key string seen in output or a lookup
   * can be found in source by a plain text search for it.
   */
  static final String NAV_ADMIN_SEARCHES = "NAV_ADMIN_SEARCHES";
  static final String NAV_SEARCHES = "NAV_SEARCHES";
  static final String NAV_ICON_SEARCH_BUILDER = "NAV_ICON_SEARCH_BUILDER";
  static final String PAGE_TITLE_SEARCH_BUILDER = "PAGE_TITLE_SEARCH_BUILDER";
  static final String PAGE_TITLE_SEARCH_EDIT = "PAGE_TITLE_SEARCH_EDIT";
  static final String PAGE_TITLE_SEARCHES_MAIN = "PAGE_TITLE_SEARCHES_MAIN";
  static final String SEARCH_NAME_NEW_SEARCH = "SEARCH_NAME_NEW_SEARCH";
  
  /**
   * The four TAB_NAME values are unrelated strings even though TAB_NAME_SEARCHES_MAIN and
   * PAGE_TITLE_SEARCHES_MAIN share a suffix; code that needs both must reference each field.
   */
  static final String TAB_NAME_SEARCHES_MAIN = "TAB_NAME_SEARCHES_MAIN";
  static final String TAB_NAME_SEARCHES_NEW = "TAB_NAME_SEARCHES_NEW";
  static final String TAB_NAME_SEARCH_FORM = "TAB_NAME_SEARCH_FORM";
  static final String TAB_NAME_SEARCH_BUILDER = "TAB_NAME_SEARCH_BUILDER";

  /**
   * The TRAIN fields are independent constants; their declaration order implies no sequence, since
   * nothing in this type orders or numbers them.
   */
  static final String TRAIN_CREATE_PREFIX = "TRAIN_CREATE_PREFIX";
  static final String TRAIN_PROPERTIES = "TRAIN_PROPERTIES";
  static final String TRAIN_FORMATTING = "TRAIN_FORMATTING";
  static final String TRAIN_CONDITIONS = "TRAIN_CONDITIONS";
  static final String TRAIN_PARAMETERS = "TRAIN_PARAMETERS";
  static final String TRAIN_SECURITY = "TRAIN_SECURITY";
  static final String TRAIN_TEST = "TRAIN_TEST";
  static final String TRAIN_SUMMARY = "TRAIN_SUMMARY";
  static final String TRAIN_SUBMIT = "TRAIN_SUBMIT";

  /**
   * TOOLTIP_SEARCH_MAX_ROWS sits among the PROPS fields but does not share their prefix, so code
   * selecting keys by the PROPS_ prefix would not include it.
   */
  static final String PROPS_SEARCH_BUILDER = "PROPS_SEARCH_BUILDER";
  static final String PROPS_SEARCH_NAME = "PROPS_SEARCH_NAME";
  static final String PROPS_SEARCH_DESC = "PROPS_SEARCH_DESC";
  static final String PROPS_SEARCH_MAX_ROWS = "PROPS_SEARCH_MAX_ROWS";
  static final String TOOLTIP_SEARCH_MAX_ROWS = "TOOLTIP_SEARCH_MAX_ROWS";
  static final String PROPS_SEARCH_DATE_COMP = "PROPS_SEARCH_DATE_COMP";
  /**
   * The six DATE_COMP values go from DATE_COMP_YEAR down to DATE_COMP_SECOND in declaration order,
   * but only the names carry that order; the strings themselves do not compare in that order.
   */
  static final String DATE_COMP_YEAR = "DATE_COMP_YEAR";
  static final String DATE_COMP_MONTH = "DATE_COMP_MONTH";
  static final String DATE_COMP_DAY = "DATE_COMP_DAY";
  static final String DATE_COMP_HOUR = "DATE_COMP_HOUR";
  static final String DATE_COMP_MINUTE = "DATE_COMP_MINUTE";
  static final String DATE_COMP_SECOND = "DATE_COMP_SECOND";

  /**
   * Delete and move descriptions for columns and for applications are separate keys
   * (BUTTON_LBL_DELETE_COLUMN_DESC versus BUTTON_LBL_DELETE_APP_DESC), so reusing one in place of
   * the other gives a different string.
   */
  static final String FORMATTING_APPLICATION = "FORMATTING_APPLICATION";
  static final String POPUP_EDIT_COLUMN_NAMES = "POPUP_EDIT_COLUMN_NAMES";
  static final String BUTTON_LBL_EDIT_COLUMNS_DESC = "BUTTON_LBL_EDIT_COLUMNS_DESC";
  static final String BUTTON_LBL_DELETE_COLUMN_DESC = "BUTTON_LBL_DELETE_COLUMN_DESC";
  static final String BUTTON_LBL_DELETE_APP_DESC = "BUTTON_LBL_DELETE_APP_DESC";
  static final String BUTTON_LBL_MOVELEFT_COLUMN_DESC = "BUTTON_LBL_MOVELEFT_COLUMN_DESC";
  static final String BUTTON_LBL_MOVERIGHT_COLUMN_DESC = "BUTTON_LBL_MOVERIGHT_COLUMN_DESC";
  static final String TOOLTIP_SELECT_APP = "TOOLTIP_SELECT_APP";
  static final String TOOLTIP_SELECT_FIELD = "TOOLTIP_SELECT_FIELD";
  static final String TOOLTIP_COLUMN_ALIAS = "TOOLTIP_COLUMN_ALIAS";
  static final String TOOLTIP_COLUMN_EDIT = "TOOLTIP_COLUMN_EDIT";
  /**
   * Each delete prompt comes as a TITLE, a body and an RU_SURE key; the same three-part pattern
   * repeats for applications, conditions, parameters and searches below.
   */
  static final String POPUP_DELETE_COLUMN_TITLE = "POPUP_DELETE_COLUMN_TITLE";
  static final String POPUP_DELETE_COLUMN = "POPUP_DELETE_COLUMN";
  static final String POPUP_DELETE_COLUMN_RU_SURE = "POPUP_DELETE_COLUMN_RU_SURE";
  static final String POPUP_DELETE_APP_TITLE = "POPUP_DELETE_APP_TITLE";
  static final String POPUP_DELETE_APP = "POPUP_DELETE_APP";
  static final String POPUP_DELETE_APP_RU_SURE = "POPUP_DELETE_APP_RU_SURE";
  static final String FORMATTING_ALIAS_NAME = "FORMATTING_ALIAS_NAME";

  /**
   * Condition and parameter move buttons use separate keys (MOVE_COND_UP versus MOVE_PARAM_UP at
   * BUTTON_LBL_MOVE_PARAM_UP_DESC), so the two sets can diverge without affecting each other.
   */
  static final String BUTTON_LBL_ADD_NEW_COND_DESC = "BUTTON_LBL_ADD_NEW_COND_DESC";
  static final String BUTTON_LBL_DELETE_COND_DESC = "BUTTON_LBL_DELETE_COND_DESC";
  static final String BUTTON_LBL_MOVE_COND_UP_DESC = "BUTTON_LBL_MOVE_COND_UP_DESC";
  static final String BUTTON_LBL_MOVE_COND_DOWN_DESC = "BUTTON_LBL_MOVE_COND_DOWN_DESC";
  static final String CONDITIONS_COL_CONJUNCTION = "CONDITIONS_COL_CONJUNCTION";
  static final String CONDITIONS_COL_APPLICATION = "CONDITIONS_COL_APPLICATION";
  static final String CONDITIONS_COL_FIELD = "CONDITIONS_COL_FIELD";
  static final String CONDITIONS_COL_OPERATOR = "CONDITIONS_COL_OPERATOR";
  static final String CONDITIONS_COL_VALUE = "CONDITIONS_COL_VALUE";
  static final String POPUP_MODIFY_VALUE_TITLE = "POPUP_MODIFY_VALUE_TITLE";
  static final String POPUP_DELETE_COND_TITLE = "POPUP_DELETE_COND_TITLE";
  static final String POPUP_DELETE_COND = "POPUP_DELETE_COND";
  static final String POPUP_DELETE_COND_RU_SURE = "POPUP_DELETE_COND_RU_SURE";
  /**
   * MODIFY_VALUE_TYPE_PARAM and MODIFY_VALUE_TYPE_NEW_PARAM are distinct from
   * PARAMETER_VALUE_PARAMETER and PARAMETER_VALUE_NEW_PARAMETER below; a caller must pick the pair
   * it means, because the strings never compare equal across the pairs.
   */
  static final String MODIFY_VALUE_TYPE_STATIC = "MODIFY_VALUE_TYPE_STATIC";
  static final String MODIFY_VALUE_TYPE_PARAM = "MODIFY_VALUE_TYPE_PARAM";
  static final String MODIFY_VALUE_TYPE_NEW_PARAM = "MODIFY_VALUE_TYPE_NEW_PARAM";
  static final String CONDITIONS_LABEL_PARAM_OPERATOR = "CONDITIONS_LABEL_PARAM_OPERATOR";
  static final String CONDITIONS_LABEL_PARAM = "CONDITIONS_LABEL_PARAM";
  static final String PARAMETER_VALUE_TYPE = "PARAMETER_VALUE_TYPE";
  /**
   * STATIC_VALUE_TYPE_NOW here, STATIC_VALUE_NOW below, SEARCH_VALUE_NOW and SEARCH_VALUE_TYPE_NOW
   * are four separate fields; the first three hold their own names and the last holds the shared
   * value at the top of the interface.
   */
  static final String STATIC_VALUE_TYPE_STRING = "STATIC_VALUE_TYPE_STRING";
  static final String STATIC_VALUE_TYPE_DATE = "STATIC_VALUE_TYPE_DATE";
  static final String STATIC_VALUE_TYPE_DATETIME = "STATIC_VALUE_TYPE_DATETIME";
  static final String STATIC_VALUE_TYPE_NUMBER = "STATIC_VALUE_TYPE_NUMBER";
  static final String STATIC_VALUE_TYPE_DECIMAL = "STATIC_VALUE_TYPE_DECIMAL";
  static final String STATIC_VALUE_TYPE_NOW = "STATIC_VALUE_TYPE_NOW";
  static final String PARAMETER_VALUE_NEW_PARAMETER = "PARAMETER_VALUE_NEW_PARAMETER";
  static final String PARAMETER_VALUE_PARAMETER = "PARAMETER_VALUE_PARAMETER";
  /**
   * STATIC_VALUE_USER has no STATIC_VALUE_TYPE counterpart, unlike STATIC_VALUE_NOW, so the two
   * static value sets are not parallel.
   */
  static final String STATIC_VALUE_USER = "STATIC_VALUE_USER";
  static final String STATIC_VALUE_NOW = "STATIC_VALUE_NOW";

  static final String BUTTON_LBL_MOVE_PARAM_UP_DESC = "BUTTON_LBL_MOVE_PARAM_UP_DESC";
  static final String BUTTON_LBL_MOVE_PARAM_DOWN_DESC = "BUTTON_LBL_MOVE_PARAM_DOWN_DESC";
  /**
   * The PARAMETERS_COL fields for picklist, required and readonly each have a matching
   * PARAMETERS_..._DESC field after them; they are separate strings, so replacing one does not
   * change the other.
   */
  static final String PARAMETERS_COL_PARAM = "PARAMETERS_COL_PARAM";
  static final String PARAMETERS_COL_PROMPT = "PARAMETERS_COL_PROMPT";
  static final String PARAMETERS_COL_OPERATOR = "PARAMETERS_COL_OPERATOR";
  static final String PARAMETERS_COL_VALUE = "PARAMETERS_COL_VALUE";
  static final String PARAMETERS_COL_PICKLIST = "PARAMETERS_COL_PICKLIST";
  static final String PARAMETERS_COL_REQUIRED = "PARAMETERS_COL_REQUIRED";
  static final String PARAMETERS_COL_READONLY = "PARAMETERS_COL_READONLY";
  static final String PARAMETERS_PICKLIST_DESC = "PARAMETERS_PICKLIST_DESC";
  static final String PARAMETERS_REQUIRED_DESC = "PARAMETERS_REQUIRED_DESC";
  static final String PARAMETERS_READONLY_DESC = "PARAMETERS_READONLY_DESC";
  static final String PICKLIST_OPERATOR_TEXT = "PICKLIST_OPERATOR_TEXT";
  static final String PARAM_DESC_VALUE = "PARAM_DESC_VALUE";
  static final String PARAM_TABLE = "PARAM_TABLE";
  static final String BUTTON_LBL_ADD_NEW_PARAM_DESC = "BUTTON_LBL_ADD_NEW_PARAM_DESC";
  static final String BUTTON_LBL_DELETE_PARAM_DESC = "BUTTON_LBL_DELETE_PARAM_DESC";
  static final String POPUP_DELETE_PARAM_TITLE = "POPUP_DELETE_PARAM_TITLE";
  static final String POPUP_DELETE_PARAM = "POPUP_DELETE_PARAM";
  static final String POPUP_DELETE_PARAM_RU_SURE = "POPUP_DELETE_PARAM_RU_SURE";
  /**
   * The POPUP_PARAM_OPERATOR group has separate SELECTED and DESELECTED keys, so a caller showing
   * either state must reference the matching field rather than derive one string from the other.
   */
  static final String POPUP_PARAM_OPERATOR_TITLE = "POPUP_PARAM_OPERATOR_TITLE";
  static final String POPUP_PARAM_OPERATOR = "POPUP_PARAM_OPERATOR";
  static final String POPUP_PARAM_OPERATOR_PICKLIST = "POPUP_PARAM_OPERATOR_PICKLIST";
  static final String POPUP_PARAM_OPERATOR_PICKLIST_LABEL = "POPUP_PARAM_OPERATOR_PICKLIST_LABEL";
  static final String POPUP_PARAM_OPERATOR_PICKLIST_SELECTED = "POPUP_PARAM_OPERATOR_PICKLIST_SELECTED";
  static final String POPUP_PARAM_OPERATOR_PICKLIST_DESELECTED = "POPUP_PARAM_OPERATOR_PICKLIST_DESELECTED";
  static final String POPUP_PARAM_DEFAULT_OPERATOR = "POPUP_PARAM_DEFAULT_OPERATOR";
  static final String POPUP_PARAM_VALUE_TITLE = "POPUP_PARAM_VALUE_TITLE";
  static final String POPUP_PARAM_VALUE_TYPE = "POPUP_PARAM_VALUE_TYPE";
  static final String POPUP_PARAM_VALUE = "POPUP_PARAM_VALUE";
  
  /**
   * SEARCH_VALUE_TYPE_STATIC and the other SEARCH_VALUE_TYPE fields form a set that partly mirrors
   * SEARCH_VALUE below; for example SEARCH_VALUE_TYPE_TEXT and SEARCH_VALUE_TEXT are different
   * strings and are not interchangeable.
   */
  static final String SEARCH_VALUE_TYPE =  "SEARCH_VALUE_TYPE";
  static final String SEARCH_VALUE_TYPE_STATIC =  "SEARCH_VALUE_TYPE_STATIC";
  static final String SEARCH_VALUE_TYPE_UNKNOWN = "SEARCH_VALUE_TYPE_UNKNOWN";
  static final String SEARCH_VALUE_TYPE_TEXT = "SEARCH_VALUE_TYPE_TEXT"; 
  static final String SEARCH_VALUE_TYPE_NUMBER = "SEARCH_VALUE_TYPE_NUMBER"; 
  static final String SEARCH_VALUE_TYPE_FLOAT = "SEARCH_VALUE_TYPE_FLOAT"; 
  static final String SEARCH_VALUE_TYPE_DECIMAL = "SEARCH_VALUE_TYPE_DECIMAL"; 
  static final String SEARCH_VALUE_TYPE_DATE = "SEARCH_VALUE_TYPE_DATE"; 
  static final String SEARCH_VALUE_TYPE_DATETIME = "SEARCH_VALUE_TYPE_DATETIME"; 
  /**
   * RELATIVEDATE and CURRENTUSER exist only in the TYPE set, while NOW, USERID, DAYS_FROM_TODAY
   * and DAYS_AGO exist only in the value set below, so no one-to-one mapping between the two sets
   * is possible from these fields alone.
   */
  static final String SEARCH_VALUE_TYPE_RELATIVEDATE = "SEARCH_VALUE_TYPE_RELATIVEDATE"; 
  static final String SEARCH_VALUE_TYPE_CURRENTUSER = "SEARCH_VALUE_TYPE_CURRENTUSER";
  static final String SEARCH_VALUE_TYPE_PICKLIST = "SEARCH_VALUE_TYPE_PICKLIST"; 
  
  static final String SEARCH_VALUE_UNKNOWN = "SEARCH_VALUE_UNKNOWN";
  static final String SEARCH_VALUE_TEXT = "SEARCH_VALUE_TEXT";
  static final String SEARCH_VALUE_NUMBER = "SEARCH_VALUE_NUMBER";
  static final String SEARCH_VALUE_FLOAT = "SEARCH_VALUE_FLOAT";
  static final String SEARCH_VALUE_DECIMAL = "SEARCH_VALUE_DECIMAL";
  static final String SEARCH_VALUE_DATE = "SEARCH_VALUE_DATE";
  static final String SEARCH_VALUE_DATETIME = "SEARCH_VALUE_DATETIME";
  static final String SEARCH_VALUE_NOW = "SEARCH_VALUE_NOW";
  static final String SEARCH_VALUE_USERID = "SEARCH_VALUE_USERID";
  static final String SEARCH_VALUE_PICKLIST = "SEARCH_VALUE_PICKLIST";
  /**
   * The trailing whitespace after this declaration and the next has no effect; the values are
   * exactly the quoted names.
   */
  static final String SEARCH_VALUE_DAYS_FROM_TODAY = "SEARCH_VALUE_DAYS_FROM_TODAY";  
  static final String SEARCH_VALUE_DAYS_AGO = "SEARCH_VALUE_DAYS_AGO";  
  
  /**
   * The comparison operators and the AND, OR and NOT fields further down share the
   * SEARCH_OPERATOR_ prefix, so any prefix match on that string covers both sets.
   */
  static final String SEARCH_OPERATOR_EQUAL = "SEARCH_OPERATOR_EQUAL";
  /**
   * The EQUAL and EQUAL_TEXT fields hold different strings, as do NOT_EQUAL and NOT_EQUAL_TEXT, so
   * a caller must choose the variant explicitly.
   */
  static final String SEARCH_OPERATOR_EQUAL_TEXT = "SEARCH_OPERATOR_EQUAL_TEXT";
  static final String SEARCH_OPERATOR_BEGINS_WITH = "SEARCH_OPERATOR_BEGINS_WITH";
  static final String SEARCH_OPERATOR_ENDS_WITH = "SEARCH_OPERATOR_ENDS_WITH";
  static final String SEARCH_OPERATOR_CONTAINS = "SEARCH_OPERATOR_CONTAINS";  
  static final String SEARCH_OPERATOR_GREATER_THAN = "SEARCH_OPERATOR_GREATER_THAN"; 
  static final String SEARCH_OPERATOR_GREATER_THAN_OR_EQUAL = "SEARCH_OPERATOR_GREATER_THAN_OR_EQUAL";
  static final String SEARCH_OPERATOR_LESS_THAN = "SEARCH_OPERATOR_LESS_THAN";
  static final String SEARCH_OPERATOR_LESS_THAN_OR_EQUAL = "SEARCH_OPERATOR_LESS_THAN_OR_EQUAL";
  static final String SEARCH_OPERATOR_NOT_EQUAL = "SEARCH_OPERATOR_NOT_EQUAL";
  static final String SEARCH_OPERATOR_NOT_EQUAL_TEXT = "SEARCH_OPERATOR_NOT_EQUAL_TEXT";
  static final String SEARCH_OPERATOR_IS_NOT_NULL = "SEARCH_OPERATOR_IS_NOT_NULL";
  static final String SEARCH_OPERATOR_IS_NULL = "SEARCH_OPERATOR_IS_NULL";
  
  static final String SEARCH_OPERATOR_AND = "SEARCH_OPERATOR_AND";
  static final String SEARCH_OPERATOR_OR = "SEARCH_OPERATOR_OR";
  static final String SEARCH_OPERATOR_NOT = "SEARCH_OPERATOR_NOT";
  /**
   * The security and test keys follow the logical operators without a blank line, but nothing in
   * the code groups fields by blank lines.
   */
  static final String SEARCH_SECURITY_TITLE = "SEARCH_SECURITY_TITLE";
  static final String SEARCH_SECURITY_TABLE_SUMMARY = "SEARCH_SECURITY_TABLE_SUMMARY";
  static final String SEARCH_TEST_SEARCH = "SEARCH_TEST_SEARCH";

  /**
   * There is one INSTRUCTIONS key for each TRAIN step from properties through test, and none for
   * summary or submit; SEARCH_REVIEW_NEW_INSTRUCTIONS and SEARCH_REVIEW_MODIFY_INSTRUCTIONS at the
   * end are the only other instruction keys.
   */
  static final String SEARCH_PROPS_INSTRUCTIONS = "SEARCH_PROPS_INSTRUCTIONS";
  static final String SEARCH_FORMATTING_INSTRUCTIONS = "SEARCH_FORMATTING_INSTRUCTIONS";
  static final String SEARCH_CONDITIONS_INSTRUCTIONS = "SEARCH_CONDITIONS_INSTRUCTIONS";
  static final String SEARCH_PARAMETERS_INSTRUCTIONS = "SEARCH_PARAMETERS_INSTRUCTIONS";
  static final String SEARCH_SECURITY_INSTRUCTIONS = "SEARCH_SECURITY_INSTRUCTIONS";
  static final String SEARCH_TEST_INSTRUCTIONS = "SEARCH_TEST_INSTRUCTIONS";
  /**
   * SUMARY is spelled with one M in both the field name and the value, here and in the
   * SEARCH_PARAMS, SEARCH_FORMAT and SEARCH_CONDITION fields below. Anything keyed on these
   * strings must use that exact spelling, and renaming a field without its literal breaks the
   * name-equals-value pattern.
   */
  static final String SEARCH_SUMARY_EDIT = "SEARCH_SUMARY_EDIT";
  static final String SEARCH_SUMARY_DELETE = "SEARCH_SUMARY_DELETE";
  static final String POPUP_DELETE_SEARCH_TITLE = "POPUP_DELETE_SEARCH_TITLE";
  static final String POPUP_DELETE_SEARCH = "POPUP_DELETE_SEARCH";
  static final String POPUP_DELETE_SEARCH_RU_SURE = "POPUP_DELETE_SEARCH_RU_SURE";

  /**
   * The SYSTEM fields are ordinary string constants like the rest; this type attaches no type,
   * format or ordering to them.
   */
  static final String SYSTEM_CREATE_DATE = "SYSTEM_CREATE_DATE";
  static final String SYSTEM_DESCRIPTION = "SYSTEM_DESCRIPTION";
  static final String SYSTEM_LAST_MODIFIED_DATE = "SYSTEM_LAST_MODIFIED_DATE";
  static final String SYSTEM_MIME_TYPE = "SYSTEM_MIME_TYPE";
  static final String SYSTEM_SIZE = "SYSTEM_SIZE";
  static final String SYSTEM_CREATED_BY_NAME = "SYSTEM_CREATED_BY_NAME";
  static final String SYSTEM_LAST_MODIFIED_BY_NAME = "SYSTEM_LAST_MODIFIED_BY_NAME";
  static final String SYSTEM_BATCHID = "SYSTEM_BATCHID";
  static final String SYSTEM_UCMDOCUMENTID = "SYSTEM_UCMDOCUMENTID";
  static final String SYSTEM_DOCUMENT_CONTENT = "SYSTEM_DOCUMENT_CONTENT";
  static final String SYSTEM_DOCUMENT_CONTENT_RANK = "SYSTEM_DOCUMENT_CONTENT_RANK";
  /**
   * The extra space before the equals sign has no effect on the value.
   */
  static final String SYSTEM_DOCUMENT_ID  = "SYSTEM_DOCUMENT_ID";

  static final String SEARCH_PARAMS_SUMARY = "SEARCH_PARAMS_SUMARY";
  static final String SEARCH_PARAMS_NAME_LABEL = "SEARCH_PARAMS_NAME_LABEL";
  static final String SEARCH_PARAMS_PROMPT_LABEL = "SEARCH_PARAMS_PROMPT_LABEL";
  static final String SEARCH_PARAMS_REQ_LABEL = "SEARCH_PARAMS_REQ_LABEL";
  static final String SEARCH_PARAMS_RO_LABEL = "SEARCH_PARAMS_RO_LABEL";
  static final String SEARCH_FORMAT_SUMARY = "SEARCH_FORMAT_SUMARY";
  static final String SEARCH_APP_SELECTION = "SEARCH_APP_SELECTION";
  static final String SEARCH_FIELD_SELECTION = "SEARCH_FIELD_SELECTION";
  static final String SEARCH_CONDITION_SUMARY = "SEARCH_CONDITION_SUMARY";
  static final String SEARCH_CONJ_SELECTION = "SEARCH_CONJ_SELECTION";
  static final String SEARCH_OPERATOR_SELECTION = "SEARCH_OPERATOR_SELECTION";
  /**
   * SEARCH_OPEN_PAREN_SELECTION and SEARCH_CLOSE_PAREN_SELECTION are separate keys from
   * SEARCH_UNBALANCED_PARENS further down; this type does no paren counting itself.
   */
  static final String SEARCH_OPEN_PAREN_SELECTION = "SEARCH_OPEN_PAREN_SELECTION";
  static final String SEARCH_CLOSE_PAREN_SELECTION = "SEARCH_CLOSE_PAREN_SELECTION";
  static final String SEARCH_PARAM_SELECTION = "SEARCH_PARAM_SELECTION";
  static final String SEARCH_PARAM_NAME = "SEARCH_PARAM_NAME";
  
  /**
   * Like every field here, this key and the one below are fixed at compile time, so classes that
   * use them must be rebuilt before any change to the literal is seen.
   */
  static final String SEARCH_CONDITIONS_APPLICATION = "SEARCH_CONDITIONS_APPLICATION";
  
  static final String SEARCH_AUDIT_HISTORY = "SEARCH_AUDIT_HISTORY";
  
  
  static final String SEARCH_UNBALANCED_PARENS = "SEARCH_UNBALANCED_PARENS";
  static final String SEARCH_TEST_FRAME = "SEARCH_TEST_FRAME";
  static final String SEARCH_APPLICATIONS_DELETED = "SEARCH_APPLICATIONS_DELETED";
  /**
   * Access-denied and no-permissions messages each have a body key and a separate TITLE key, so
   * both fields must be referenced to get both strings.
   */
  static final String SEARCH_APPLICATIONS_ACCESS_DENIED = "SEARCH_APPLICATIONS_ACCESS_DENIED";
  static final String SEARCH_APPLICATIONS_ACCESS_DENIED_TITLE = "SEARCH_APPLICATIONS_ACCESS_DENIED_TITLE";
  static final String SEARCH_TRAIN_STOP_ERROR = "SEARCH_TRAIN_STOP_ERROR";
  static final String SEARCH_NO_PERMISSIONS = "SEARCH_NO_PERMISSIONS";
  static final String SEARCH_NO_PERMISSIONS_TITLE = "SEARCH_NO_PERMISSIONS_TITLE";
  /**
   * SEARCH_EMPTY_CONJUNCTION_ERROR differs from CONDITIONS_COL_CONJUNCTION and
   * SEARCH_CONJ_SELECTION, even though all three names mention a conjunction.
   */
  static final String SEARCH_EMPTY_CONJUNCTION_ERROR = "SEARCH_EMPTY_CONJUNCTION_ERROR";
  static final String SEARCH_REVIEW_NEW_INSTRUCTIONS = "SEARCH_REVIEW_NEW_INSTRUCTIONS";
  /**
   * SEARCH_REVIEW_MODIFY_INSTRUCTIONS and SEARCH_REVIEW_NEW_INSTRUCTIONS are the last keys; a new
   * field added after them should keep its value equal to its name so it stays distinct from every
   * other value.
   */
  static final String SEARCH_REVIEW_MODIFY_INSTRUCTIONS = "SEARCH_REVIEW_MODIFY_INSTRUCTIONS";
}
