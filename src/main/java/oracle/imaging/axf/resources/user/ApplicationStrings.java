/*
 * Supplies the English user-interface text for the AXF pages as a Java resource bundle, mapping
 * fixed string keys to display strings. Callers look the bundle up through
 * ResourceBundle.getBundle by this class's fully qualified name and then ask for a string by key.
 * The bundle reads the pairs from the static table through getContents on the first lookup and
 * caches them in a map, so later lookups never rescan the table. Because it has no locale suffix,
 * this class is the base bundle that locale-specific bundles with the same base name fall back to
 * for any key they do not define.
 */
package oracle.imaging.axf.resources.user;

import java.util.ListResourceBundle;

/**
 * Keys are matched exactly and case-sensitively, so a key absent from the table makes getString
 * throw MissingResourceException rather than return a default. Keys are written as plain literals
 * in the table, so renaming one means changing every place that looks it up by that text. A few
 * values, such as VERSION_NUMBER with "{0}, version {1}" and FAILED_EBS_SEGMENT_PARSING, keep
 * numbered placeholders that this class never fills in, so the caller must substitute the
 * arguments. For example, it would turn "{0}, version {1}" with "Imaging" and "12" into "Imaging,
 * version 12".
 */
public class ApplicationStrings extends ListResourceBundle implements ApplicationStringKeys {
	/**
	 * @return the contents
	 */
	protected Object[][] getContents() {
		// Hands back the shared static array itself rather than a copy. ListResourceBundle calls
		// this once and copies every key and value pair into its lookup map, and a null key or
		// value at that point makes the load fail with a NullPointerException. Each row must be
		// exactly a key String followed by its value. Edits made to the array after that first
		// load are not seen by lookups already served from the cached map.
		return contents;
	}

	/**
	 * The contents object[][]
	 */
	private static final Object[][] contents = {
			{ "IMAGING", "Oracle WebCenter Content" }, { "VERSION_NUMBER", "{0}, version {1}" },
			{ "VERSION_LABEL", "Version" }, { "VIEW", "Profile" }, { "AUTOTASK", "Auto Task" },
			{ "RELEASE", "Release" }, { "COMMENTS", "Comments" }, { "NO_IMAGE", "There is no image to display." },
			{ "SEARCH", "Search" }, { "NAME", "Username" }, { "FIRST_NAME", "First Name" },
			{ "LAST_NAME", "Last Name" }, { "GROUP", "Group" }, { "AVAIL_VALUE", "Available Values" },
			{ "SELEC_VALUES", "Selected Values" }, { "SEARCH_RESULTS", "Search Result" }, { "OK", "Ok" },
			{ "CANCEL", "Cancel" }, { "KEY", "Key" }, { "VALUE", "Value" }, { "SOLUTIONNAMESPACE", "SolutionNamespace" },
			{ "COMMANDNAMESPACE", "CommandNamespace" }, { "CONVERSATIONID", "ConversationId" },
			{ "USERID", "UserName" }, { "EXECUTEREQUEST", "Execute Request" },
			{ "EXECUTERESPONSE", "Execute Response" }, { "ERRORMESSAGE", "Error Message" },
			{ "ERRORCODE", "Error Code" }, { "RESPONSECOMMANDS", "Response Commands" },
			{ "REQUESTPARAMETERS", "Request Parameters" }, { "COMMAND", "Command" },
			{ "NO_DATA", "No data to display." }, { "ACCESS_DENIED", "Access Denied." },
			{ "TASKLIST_REFRESH_TT", "Refresh tasks" }, { "ADD_COMMENT_TT", "Add comment" },
			{ "TASKLIST_SUMMARY", "Worklist tasks" }, { "DRIVER_PAGE_TITLE", "AXF Command Driver" },
			{ "RESPONSE_COMMAND_TABLE_SUMMARY", "Response Commands" }, { "ADD_COMMENT_LABEL", "Comment Text" },
			{ "ADD_COMMENT_TITLE", "Add Comment" }, { "ERROR_ID_LABEL", "Error ID" },
			{ "ERROR_MESSAGE_LABEL", "Message" },
			{ "SYSTEM_ERROR_MESSAGE",
					"A system error has occurred, please contact your system administrator with the error ID" },
			{ "UNKNOWN_SYSTEM_ERROR_MESSAGE",
					"A system error has occurred, please contact your system administrator" },
			{ "NO_SEARCH_ENTERED", "No search criteria entered" },
			{ "NO_SEARCH_RESULTS", "No results for search criteria entered" },
			{ "FAILED_COMMUN_IDENTITY", "Failed to communicate with identity service" },
			{ "NO_USER_SELECTED", "No User is selected" }, { "NO_GROUP_SELECTED", "No Group is selected" },
			{ "HELP", "Help" }, { "PREFERENCES", "Preferences" }, { "LOGOUT", "Logout" }, { "ABOUT", "About" },
			{ "DESC_ORACLE_LOGO", "Oracle" }, { "PRODUCT_NAME", "Oracle WebCenter Content" },
			{ "LOGGED_IN", "Logged in as " }, { "ACTION_COLUMN_HEADER", "Action" },
			{ "VIEW_TT", "Select a Profile to view tasks" }, { "DB_CACHE_BUTTON", "Clear Configuration Cache" },
			{ "DB_CACHE_TT", "Configuration changes require restart or cache reset" },
			{ "SESSION_EXPIRED_TITLE", "Invalid Session" },
			{ "SESSION_EXPIRED_MESSAGE",
					"The session you are attempting to use has expired.  Please return to your business application and relaunch the content management solution." },
			{ "MESSAGE_PAGE_TITLE", "Oracle WebCenter Content Message" },
			{ "MESSAGE_PAGE_NO_PARAMETERS", "No parameters were sent to this page." },
			{ "CONVERSATION_TERMINATED_MESSAGE", "Your conversation has been terminated." },
			{ "VIEW_COMMENTS_TITLE", "View Comments" }, { "DATE_COLUMN", "Date" }, { "USERNAME", "Username" },
			{ "COMMENT_TEXT", "Comment Text" }, { "VIEW_COMMENTS_TT", "View all comments in a popup window" },
			{ "COPYRIGHT", "Copyright \u00a9 2010,2019 Oracle and/or its affiliates. All rights reserved." },
			{ "PRIVACY_STATEMENT", "Privacy Statement" },
			{ "INFO_THANK_YOU", "Thank you for using the Oracle WebCenter Content integration." },
			{ "VIEW_TASK", "View Task" }, { "SIGN_IN", "Sign In" }, { "LOGIN_USER_ID", "User ID" },
			{ "LOGIN_PASSWORD", "Password" }, { "LOGIN_ERROR", "Invalid credentials specified. Please try again." },
			{ "POP_UP_TITLE", "Popup Test" }, { "TEST", "Test" }, { "UNABLETORELEASE", "Unable to release selected task" },
			{ "INVALID_DEFAULT_VIEW", "Invalid Default View in Configuration" }, { "WELCOME", "Welcome" },
			{ "WELCOME_MESSAGE",
					"Thank you for using Oracle WebCenter Content. If you wish to continue using AXF, please return to your business application and relaunch the content management solution." },
			{ "TAB_LIMIT_SUMMARY", "Tab limit reached" },
			{ "TAB_LIMIT_DETAIL",
					"No more than 15 tabs are allowed, please close a tab before adding a new one" },
			{ "CODING_HEADER_TITLE", "Header" }, { "CODING_LINE_ENTRY", "Line Item Entry" },
			{ "CODING_DIST_LINES", "Line Items" }, { "APPROVE", "Approve" }, { "REJECT", "Reject" },
			{ "REQUEST_INFO", "Request Info" }, { "SAVE", "Save" }, { "OPEN_INVOICE", "Open Invoice" },
			{ "TYPE", "Type" }, { "SUPPLIER_NUMBER", "Supplier Number" }, { "INVOICE_DATE", "Invoice Date" },
			{ "PAYMENT_CURRENCY", "Payment Currency" }, { "INVOICE_AMOUNT", "Invoice Amount" },
			{ "SUPPLIER", "Supplier" }, { "SITE", "Site" }, { "GL_DATE", "GL Date" },
			{ "INVOICE_CURRENCY", "Invoice Currency" }, { "INVOICE_NUMBER", "Invoice Number" },
			{ "COPY_AND_EDIT", "Duplicate" }, { "DELETE", "Delete" }, { "EDIT", "Edit" },
			{ "LINE_NUMBER", "Line Number" }, { "ACCOUNT", "Account" }, { "TAX_CODE", "Tax Code" },
			{ "PROJECT_NAME", "Project Name" }, { "PROJECT", "Project" }, { "TASK_NUMBER", "Task Number" },
			{ "EXP_TYPE", "Expenditure Type" }, { "EXP_ORG", "Expenditure Organization" },
			{ "EXP_DATE", "Exp Date" }, { "AMOUNT", "Amount" }, { "TOTAL_AMOUNT", "Total Amount" },
			{ "ENTERED_AMOUNT", "Entered Amount" }, { "RESET", "Reset" }, { "ADD_LINE", "Add Line" },
			{ "ALIAS", "Alias" }, { "INVALID_PROJECTID", "Project id is empty" },
			{ "REMAINING_AMOUNT", "Balance" }, { "TASKID_REQ", "Task Number is required" },
			{ "PROJECTID_REG", "Project Name is required for this field" },
			{ "EXPENDTYPE_REQ", "Expenditure Type is required" },
			{ "EXPENDORG_REQ", "Expenditure Org is required" }, { "INVALID_TASKID", "Task Number is invalid" },
			{ "INVALID_EXPENDTYPE", "Expenditure Type is invalid" },
			{ "INVALID_EXPENDORG", "Expenditure Org is invalid" },
			{ "FAILES_EBS_ACCOUNT", "Failed to get account list" },
			{ "FAILED_EBS_SEGMENT_PARSING",
					"The account code \"{0}\" could not be parsed into segment values with the delimiter \"{1}\"." },
			{ "UPDATE_LINE", "Update" }, { "INVALID_ALIASCODE", "Alias code is invalid" },
			{ "SEGMENT_REQ", "Segments values are required" },
			{ "INVALID_SEGMENT", " segment value is invalid" }, { "ALIAS_LOOKUP", "Account Alias Lookup" },
			{ "SEGMENT_LOOKUP", "Flex Segment Lookup" }, { "PROJECT_LOOKUP", "Project Info lookup" },
			{ "TASKINFO_LOOKUP", "ProjectTask Info lookup" },
			{ "EXPENDITUREORG_LOOKUP", "Expenditure Org lookup" },
			{ "EXPENDITURETYPE_LOOKUP", "Expenditure Type lookup" }, { "CODE_NAME", "Code Name" },
			{ "DESCRIPTION", "Description" }, { "DISTRIBUTION_AMT_REQ", "Amount is required for line item" },
			{ "CONVO_CACHE_CONTENTS_SUMMARY", "Conversation cache values" },
			{ "METADATA_TABLE_SUMMARY", "Collection Metadata" },
			{ "CODING_GL_LINES_SUMMARY", "Distribution Lines" },
			{ "CANCEL_EDIT_WARNING_TEXT",
					"The line you are currently editing has not been saved, are you sure you want to continue?" },
			{ "REASSIGN", "Re-Assign" }, { "CONFIRM_SAVE", "Unsaved Changes" },
			{ "CONFIRM_SAVE_MSG", "You have unsaved changes." },
			{ "INVALIDE_EBS_ACCOUNT", "The account entered is invalid" }, { "OPERATING_UNIT", "Operating Unit" },
			{ "INCOMPLETE_PROJECT_INFO",
					"Project information is incomplete, if one value is entered, all are required" },
			{ "UNABLE_TO_GET_TASK_CONTEXT", "An error occurred while trying to get the task context." },
			{ "PROJECT_NUMBER", "Project Number" }, { "UOM", "UOM" }, { "START_DATE", "Start Date" },
			{ "END_DATE", "End Date" }, { "NOT_YET_VALIDATED", "Item has not yet been validated" },
			{ "ENUMERATION_PICKER_ERROR",
					"Unable to load enumeration picker values. Please check the system log for errors." },
			{ "AUTH_SUCCESS", "Authentication succeeded" }, { "COMMMAND_AUTH", "Command Authenticator" },
			{ "CLEAR_USER_SORT", "Clear Sort" }, { "RESET_DMS_METRICS", "Reset DMS Metrics" },
			{ "EMPTY", "Empty" }, { "ADMIN_PAGE_TITLE", "AXF Admin Page" },
			{ "HOME_PAGE_TITLE", "AXF Home Page" }, { "VIEW_SELECTION_PANEL", "View Selection Panel" },
			{ "GETTING_CID_ERROR_MESSAGE", "An error has occurred trying to get CID" },
			{ "NOTGETTING_CID_ERROR_MESSAGE", "Unable to find Conversation ID" },
			{ "TASK_ACTIONS", "Task Actions" }, { "SYSTEM_ACTIONS", "System Actions" }, { "ERRORS", "Errors" },
			{ "ERROR", "Error" },
			{ "ACTION_LIST_MISCONFIGURED_MESSAGE",
					"Error: Action List is misconfigured (At least one of the following attributes should be set to true: 1.DisplayCustomActions 2.DisplaySystemActions)" },
			{ "ACTIONS", "Actions" }, { "NOTIFICATION", "Notification" }, { "CONFIRMATION", "Confirmation" },
			{ "COMMAND_DRIVER", "Command Driver" }, { "CONVERSATION_INFO", "Conversation Info" },
			{ "JAVA_CACHE", "Java Cache" }, { "CACHE_INFO", "Cache Info" }, { "OBJECT_COUNT", "Object Count" },
			{ "MAXIMUM_CACHE_SIZE", "Maximum Cache Size" }, { "DISTRIBUTED", "Distributed" }, { "HOST", "Host" },
			{ "PORT", "Port" }, { "CACHE_NAME", "Cache Name" }, { "CONVERSATION_NAME", "Conversation Name" },
			{ "CURRENT_TASKFLOW", "Current Taskflow" },
			{ "NO_ACTIVE_CONVERSATION_MESSAGE",
					"There is no active conversation in this session currently. Launch an AXF session to view the active conversation." },
			{ "INFO_IMAGE", "WebCenter Content: Imaging" }, { "BUTTON_NEW", "New ..." },
			{ "BUTTON_OPEN", "Open ..." }, { "BUTTON_SAVE_ALL", "Save All" },
			{ "BUTTON_CLOSE_ALL", "Close All" }, { "LABEL_DISPLAY", "Display" }, { "LABEL_VIEWER", "Viewer" },
			{ "LABEL_THUMBNAILS", "Thumbnails" }, { "LABEL_PROPERTIES", "Properties" },
			{ "LABEL_STICKY_NOTES", "Sticky Notes" }, { "LABEL_HISTORY", "History" },
			{ "LABEL_ANNOTATION_PICKER", "Annotation Picker" },
			{ "SHOW_PROPERTIES_FILEDS", "This table shows the fields for the document's properties. " },
			{ "CID_PROMPT", "CID: " }, { "EXPORT_FILE", "Export File" },
			{ "SAMPLE_SOLUTION_TITLE", "AXF Sample Solution Application" },
			{ "LABEL_ATTACHMENTS", "Attachments" }, { "TASK_PAYLOAD", "Task Payload" },
			{ "ACTIVE_PARAMETER_SET_PROMPT", "Active Parameter Set: " }, { "LABEL_TASK", "Task" },
			{ "ACTIVE_CONVERSATION_PROMPT", "Active Conversation: " },
			{ "INPUTPARAMETERS", "Input Parameters" }, { "CACHEDCIDS", "Cached CIDs" },
			{ "COMMENT_REQUIRED", "Comment is required" }, { "DELETE_CONFIRMATION", "Delete Confirmation" },
			{ "DELETE_CONFIRMATION_MSG", "Are you sure you want to delete this invoice?" } };
}
