/*
 * Supplies the English text for the application administration screens as key/value pairs that
 * java.util.ResourceBundle serves to callers by key. ListResourceBundle calls getContents on first
 * lookup, copies every pair into its own lookup table, and answers later getString or getObject
 * calls from that table. Because the class name has no locale suffix, ResourceBundle.getBundle
 * treats it as the base bundle for this family. A locale-specific sibling named with a suffix such
 * as _fr overrides individual keys, and any key the sibling lacks falls back to the value defined
 * here.
 */
package oracle.imaging.ui.resources.admin;

import java.util.ListResourceBundle;

/**
 * Holds no instance state, and all text lives in the static contents table. Each bundle instance
 * created by ResourceBundle.getBundle therefore reads the same pairs. Callers must ask for a key
 * spelled exactly as it appears in the table, since lookup is case-sensitive. An unknown key makes
 * getString throw MissingResourceException once the parent chain is exhausted.
 */
public class ApplicationStrings extends ListResourceBundle implements ApplicationStringKeys
{

	/**
	 * ListResourceBundle calls this method when it loads its lookup table, not on every key
	 * lookup. Each row must be a two-element array whose first element is a String key and whose
	 * second element is a non-null value. A null key or value makes loading throw
	 * NullPointerException. A non-String key fails with ClassCastException.
	 */
	@Override
	protected Object[][] getContents()
	{
		// Returns the shared static array itself rather than building a new one per call. The
		// bundle copies the pairs into its own map while loading. When two rows share a key, that
		// copy keeps the later row's value.
		return contents;
	}
	
	/**
	 * The rows are grouped under section comments only for readability, and the order has no
	 * effect on lookup. Values containing {0} or {1}, such as
	 * TEXT_APP_CONFIRM_DELETE_NAMED_APPLICATION or DECIMAL_OUT_OF_RANGE, carry positional
	 * placeholders that the bundle returns unfilled. The caller must substitute them; for example,
	 * NUMBER_OUT_OF_RANGE expects the lower bound in {0} and the upper bound in {1}.
	 * LABEL_EMPTY_STRING maps to a single space character rather than to null, which keeps it a
	 * legal entry. The PICKLIST_ERR_DUP value is two literals joined by +, which the compiler
	 * folds into one constant string. Keys with the same visible text, such as
	 * NAV_TREE_CREATE_APPLICATION and PAGE_TITLE_CREATE_APP, stay separate entries. Each one can
	 * therefore be translated or changed on its own.
	 */
	private static final Object[][] contents = 
	{ 
//		Error Messages
		{"MUST_SELECT_APPLICATION",					"You must select an application."}, 
		{"MUST_HAVE_DELIMITER",				  		"A delimiter value is required."}, 			
			
//		Navigation Strings
		{"NAV_TREE_APPLICATIONS",					"Manage Applications"},
		{"NAV_TREE_CREATE_APPLICATION",			  	"Create Application"},
	
//		Applications Page Titles
		{"PAGE_TITLE_APPS_MAIN",					"Applications"},
		{"PAGE_TITLE_CREATE_APP",					"Create Application"},
		{"PAGE_TITLE_MODIFY_APP",					"Modify Application"},
		{"PAGE_TITLE_APP_SUMMARY",					"Application Summary"},

//		Applications Tabs
		{"TAB_APPS_METRICS",						"Metrics"},
		{"TAB_APPS_SECURITY",						"Security"},
		{"TAB_APPS_NEW",							"New"},
   				
// 		Page Headings
		{"HEAD_APPS_SECURITY",						"Applications Security"},
		{"HEAD_APP_CREATE_APPLICATION",				"Create Application"},
		{"HEAD_APP_GENERAL_PROPERTIES",				"General Properties"},
		{"HEAD_APP_DOCUMENT_SECURITY",				"Document Security"},
		{"HEAD_APP_SECURITY",						"Application Security"},
		{"HEAD_APP_FIELD_DEFINITIONS",				"Field Definitions"},
		{"HEAD_APP_LIFECYCLE_POLICY",				"Lifecycle Policy"},
		{"HEAD_APP_RETENTION_POLICY",				"Retention Policy"},
		{"HEAD_APP_STORAGE_POLICY",					"Storage Policy"},
		{"HEAD_APP_DOCUMENT_STORAGE",				"Document Storage"},
		{"HEAD_APP_SUPPORT_CONTENT_STORAGE",		"Supporting Content Storage"},
		{"HEAD_APP_DOCUMENT_AUDIT",					"Document Audit"},
		{"HEAD_APP_BPEL_CONFIG",					"Workflow Configuration"},
		{"HEAD_APP_BPEL_GENERAL_PROPERTIES",		"General Properties"},
		{"HEAD_APP_BPEL_SERVER_PROPERTIES",			"Server Properties"},
		{"HEAD_APP_BPEL_WORKFLOW_ATTACHMENT_PROPERTIES",	"Workflow Properties"},
		{"HEAD_APP_BPEL_COMPONENT_PROPERTIES",		"Component Properties"},
		{"HEAD_APP_BPEL_PAYLOAD_PROPERTIES",		"Payload Properties"},
		{"HEAD_APP_SUMMARY",						"Application Summary"},
		{"HEAD_APP_NEW_FIELD",						"New Application Field"},
		{"HEAD_APP_HISTORY",						"Application History"},

//		Titles
		{"TITLE_APP_CONFIRM_DELETE",				"Confirm Delete"},
		{"TITLE_CONFIRM_REMOVE",			  		"Confirm Remove"}, 
		{"TITLE_SELECTION_REQUIRED",		  		"Selection Required"}, 
		{"TITLE_EDIT_FORMAT_VALUE",    				"Edit Format Value"}, 
		{"TITLE_EDIT_SC_URL_VALUE",	  	  			"Edit Supporting Content Value"}, 		
		{"TITLE_CANT_REMOVE",				  		"Cannot Remove Item"}, 	
		{"TITLE_INVALID_OPERATION",					"Invalid Operation"}, 	
		
//		Text that appears inside the web page between the title and the rest of the content
		{"TEXT_APP_CONFIRM_DELETE_APPLICATION",		"Are you sure you want to delete this application? Please note that this delete operation may take a long time depending on the number of documents present in your system"},
		{"TEXT_APP_CONFIRM_DELETE_NAMED_APPLICATION",	"Delete Application: {0}. Are you sure? Please note that this delete operation may take a long time depending on the number of documents present in your system"},
		{"TEXT_APP_CONFIRM_DELETE_BPEL_CONFIG",		"Are you sure you want to delete this workflow configuration?"},
		{"TEXT_APP_CONFIRM_REMOVE_STORAGE_STAGE",	"Are you sure you want to remove the selected storage stage?"},
		{"TEXT_APP_SELECT_STORAGE_STAGE",			"Select a storage stage before clicking Remove."},
		{"TEXT_APP_REPOSITORY_WARNING",				"You will not be able to change the repository once you have created the application."},		
		{"TEXT_APP_REPOSITORY_DEPEND_WARNING", 		"If you change the repository, you may need to redo your work in the following steps: Field Definitions, Lifecycle Policy, and Document Audit."}, 
		{"TEXT_APP_VERSIONING_WARNING",  			"You will not be able to change the versioning scheme once you have created the application."}, 
   		{"TEXT_APP_STORAGE_PURGE_MESSAGE",			"Documents will be purged after the last storage stage because the last storage stage does not have an indefinite duration."},
   		{"TEXT_APP_STORAGE_CHANGES_MESSAGE",		"Changes to the storage policy will only apply to new documents added to this application."},
		{"TEXT_APP_STORAGE_INDEFINITE_WARNING",		"Setting other than the last storage stage to Indefinite will remove all remaining storage stages."},
		{"TEXT_APP_GENERAL_PROPERTIES_NEW_INSTRUCTIONS",
			"Provide general properties for the application. Select \"Next\" when you have finished with general properties."},
		{"TEXT_APP_FIELD_DEFINITIONS_NEW_INSTRUCTIONS",
			"Provide field definitions for the application's content. Select \"Next\" when you have finished with field definitions."},
		{"TEXT_APP_LIFECYCLE_POLICY_NEW_INSTRUCTIONS", 
			"Provide storage policy information for the application's content. Select \"Next\" when you have finished with storage policy."},
		{"TEXT_APP_DOCUMENT_SECURITY_NEW_INSTRUCTIONS", 
			"Provide security rights for the application's content. Select \"Next\" when you have finished with document security. Note: The 'Grant Access' security right automatically confers 'Write' and 'Delete' security rights in the repository."},
		{"TEXT_APP_APPLICATION_SECURITY_NEW_INSTRUCTIONS", 
			"Provide security rights for the application's definition. Select \"Next\" when you have finished with application security."},
		{"TEXT_APP_DOCUMENT_AUDIT_NEW_INSTRUCTIONS",
			"Choose the activities you wish to audit for documents within the application. Select \"Next\" when you have finished with document audit."},
		{"TEXT_APP_BPEL_SUMMARY_INSTRUCTIONS", 
			"Configure workflow. If no workflow configuration has been defined, select \"Add\" to create a new configuration. If a workflow configuration is defined, select \"Modify\" to change the configuration or \"Delete\" to delete the configuration. Select \"Next\" when you have finished with workflow configuration."},
		{"TEXT_APP_BPEL_SERVER_INSTRUCTIONS", 
			"Configure server connection properties. Select \"Next\" when you have finished server connection properties."},
		{"TEXT_APP_BPEL_COMPONENT_INSTRUCTIONS", 
			"Configure a workflow component that will be invoked when new documents are added to the application. Select \"Next\" when you have finished with workflow component configuration."},
		{"TEXT_APP_BPEL_PAYLOAD_INSTRUCTIONS",
			"Configure payload values when a workflow component is invoked. Select \"Finish\" when you have finished with payload configuration and return to the application definition."},
		{"TEXT_APP_REVIEW_NEW_INSTRUCTIONS",
			"The following is a summary of the information you entered.  Please review the content and click \"Submit\" to create the Application or \"Back\" to make changes."},
		{"TEXT_APP_REVIEW_MODIFY_INSTRUCTIONS",
			"The following is a summary of the information you entered.  Please review the content and click \"Submit\" to modify the Application or \"Back\" to make changes.  The \"Submit\" button is only enabled when there are changes."},
		{"TEXT_APP_FIELD_DEFINITION_TABLE_SUMMARY",
			"Displays the custom fields that have been defined for the application."},  
		{"TEXT_APP_FIELD_PICKLIST_TABLE_SUMMARY",
			"Displays the picklist values that have been defined for an application field."},  
		{"TEXT_APP_DOCUMENT_SECURITY_TABLE_SUMMARY", 
			"Displays security members that have been granted access to the application's content."},
		{"TEXT_APP_APPLICATION_SECURITY_TABLE_SUMMARY",
			"Displays security members that have been granted access to the application."},
		{"TEXT_APP_BPEL_PAYLOAD_TABLE_SUMMARY",
			"Payload elements (or Ids) and the values mapped to those elements."},
		{"TEXT_APP_NAME_FAILED_VALIDATION_SUMMARY", 
			"Invalid characters in application name."},
		{"TEXT_APP_NAME_FAILED_VALIDATION_DETAIL", 
			"Application names may not include the characters \\ / : * ? \" < > | and may not end with a period."},
		{"TEXT_BPEL_CREDENTIAL_FAILED_VALIDATION_SUMMARY",
			"Passwords Not Equal"},
		{"TEXT_BPEL_CREDENTIAL_FAILED_VALIDATION_DETAIL", 
			"The confirmation password does not match the password."},
 		{"TEXT_APP_REPOSITORY_DOES_NOT_SUPPORT_IMAGING_SUMMARY",	"The repository does not support imaging."},
		{"TEXT_APP_REPOSITORY_DOES_NOT_SUPPORT_IMAGING_DETAIL", 	"The repository needs to be configured by an administrator to support Imaging."},
 		{"TEXT_APP_REPOSITORY_NOT_ACCEPTING_APPLICATION_SUMMARY",	"The repository is not accepting new applications."},
		{"TEXT_APP_REPOSITORY_NOT_ACCEPTING_APPLICATION_DETAIL", 	"The repository has reached its limit on applications. Choose a different repository."},
		{"TEXT_STORAGE_POLICY_REQUIRED",					"A storage policy with at least one stage is required."},
		{"LABEL_POLICY_NAME",								"Policy Name"},
		{"LABEL_VOLUME_DETAILS",							"Volume Details"},
		{"LABEL_MEDIA_NAME",								"Media Name"},
 		{"LABEL_STORAGE_GROUP",								"Storage Group"},
 		{"LABEL_MEDIA_TYPE",								"Media Type"},
 		{"TEXT_MEDIA_TYPE_FILE",							"File"},
 		{"TEXT_MEDIA_TYPE_DATABASE",						"Database"},
 		{"TEXT_MEDIA_TYPE_CENTERA",							"Centera"},
 		{"TEXT_MEDIA_TYPE_SNAPLOCK",						"SnapLock"},
 		{"TEXT_NONE",										"None"},
		{"TEXT_STORAGE_TABLE_SUMMARY",						"Displays storage stages that content will progress through during its lifecycle."},
		{"TEXT_STORAGE_DURATION_DAYS",						"Days"},
		{"TEXT_STORAGE_DURATION_WEEKS",						"Weeks"},
		{"TEXT_STORAGE_DURATION_MONTHS",					"Months"},
		{"TEXT_STORAGE_DURATION_YEARS",						"Years"},
		{"TEXT_STORAGE_DURATION_INDEFINITE",				"Indefinite"},
		{"TEXT_APP_NO_BPEL_CONFIGURATION", 					"Workflow configuration has not been defined."},
		{"TEXT_APP_BPEL_ENABLED",							"Workflow injection enabled."},
 		{"TEXT_APP_BPEL_DISABLED",							"Workflow injection has been disabled."},
		{"TEXT_APP_BPEL_COMPOSITE_RETIRED",					"Workflow composite has been retired."},
		{"TEXT_APP_BPEL_COMPOSITE_INVALID",					"Workflow composite is not found. Workflow configuration is invalid."},
		{"TEXT_APP_NO_BPEL_CONNECTIONS",		    		"You do not have access to any workflow connections. You will not be able to add or modify workflow configurations until you have access to at least one workflow connection."},
		{"LABEL_EMPTY_STRING",								" "},

//		Field Names/Labels
		{"LABEL_APP_ID",  									"Application Id"}, 
		{"LABEL_APP_NAME",  								"Application Name"}, 
		{"LABEL_APP_DESC",  								"Description"}, 
		{"LABEL_APP_DOCUMENT_VERSIONING",					"Document Versioning"},
		{"LABEL_DOCUMENT_VERSIONING_VERSION",				"Version Document"},
		{"LABEL_DOCUMENT_VERSIONING_REPLACE",				"Replace Document"},
		{"LABEL_DOCUMENT_VERSIONING_NONE",					"No Document Updates"},
 		{"LABEL_APP_REPOSITORY",							"Repository"},
 		{"LABEL_APP_REPOSITORY_OPTION",						"Full-Text Option"},
		{"LABEL_APP_USE_BPEL",								"Use Workflow"},
   		{"LABEL_VOLUME", 		    						"Volume"},
   		{"LABEL_AMOUNT", 		    						"Amount"},
   		{"LABEL_UNIT", 			    						"Unit"},
		{"LABEL_BPEL_CONNECTION",							"Connection"},
		{"LABEL_BPEL_PRINCIPAL",							"User"},
		{"LABEL_BPEL_CREDENTIALS",							"Password"},
		{"LABEL_BPEL_CONFIRM_CREDENTIALS", 					"Confirm Password"},
		{"LABEL_BPEL_INITIAL_CONTEXT_FACTORY",				"Initial Context Factory"},
		{"LABEL_BPEL_COMPOSITE",							"Composite"},
		{"LABEL_BPEL_SERVICE",								"Service"},
		{"LABEL_BPEL_OPERATION",							"Operation"},
		{"LABEL_BPEL_FUNCTION",								"Function"},
		{"LABEL_BPEL_FORMAT_VALUE",							"Format Value"},
		{"LABEL_BPEL_SC_KEY",								"Supporting Content Key"},
		{"LABEL_BPEL_SC_XPATH",								"XPath"},
		{"LABEL_DEFAULT_CHARACTER_SET",   					"Default Document Character Set"},
		{"LABEL_DEFAULT_LANGUAGE",    						"Default Document Language"},

//		Bpel strings
		{"TEXT_BPEL_COMPLEX_TYPE",							"complex"},
		{"TEXT_BPEL_ARRAY_INDICATOR",						"[]"},
		{"TEXT_BPEL_PARAMETER",								"parameter"},
		{"TEXT_BPEL_SUPPORTING_CONTENT_KEY",				"supporting content key"},
		{"TEXT_BPEL_PAYLOAD_VALUE_REQUIRED",				"Value is required for {0}"},
		{"TEXT_BPEL_COMPONENT_NOT_FOUND",					"The previously configured composite, {0}, is not available. Select a new composite."},
		{"TEXT_BPEL_EDIT_FORMAT_VALUE_INSTRUCTIONS",  		"Select an item from the choices below and \"Add\" them to the \"Format Value\" below to construct a payload element value. You may also type directly into \"Format Value\" below."}, 
		{"TEXT_BPEL_EDIT_SC_URL_VALUE_INSTRUCTIONS", 		"Provide a supporting content key to identify a supporting content document and the XPath that identifies the portion of that document to include in the payload."}, 
		{"TABLE_HEADER_TEXT",								"Text"},
		{"TABLE_HEADER_DESCRIPTION",						"Description"},
		{"TEXT_BPEL_EDIT_FORMAT_VALUE_SUMMARY",  			"Displays a list of functions that can be used for \"Format Value.\""}, 
		
        		
//		Table Column Headers
		{"TABLE_HEADER_ROW",		    					"Row"},
		{"TABLE_HEADER_ID",									"Id"},
		{"TABLE_HEADER_NAME",		    					"Name"},
		{"TABLE_HEADER_TYPE",								"Type"},
		{"TABLE_HEADER_LENGTH",								"Length"},
		{"TABLE_HEADER_SCALE",								"Scale"},
		{"TABLE_HEADER_DEFAULT",		    				"Default Value"},
		{"TABLE_HEADER_REQUIRED",		    				"Required"},
		{"TABLE_HEADER_INDEXED",							"Indexed"},
		{"TABLE_HEADER_NULLABLE",							"Nullable"},
		{"TABLE_HEADER_USER_GROUP",							"Security Member"},
		{"TABLE_HEADER_VOLUME", 		    				"Volume"},
		{"TABLE_HEADER_DURATION", 		    				"Duration"},
		{"TABLE_HEADER_PAYLOAD_ELEMENT",   					"Payload Element"},
		{"TABLE_HEADER_PAYLOAD_TYPE",     					"Type"},
		{"TABLE_HEADER_MAPPED_VALUE",     					"Mapped Value"},
		{"TABLE_HEADER_FUNCTION",           				"Function"},
		{"TABLE_HEADER_VALUE",     							"Value"},
		{"TABLE_HEADER_PAYLOAD_ID",    	 					"Payload Id"},
		{"TABLE_HEADER_PICKLIST",     						"Picklist"},
		
// Field types   		
   		{"FIELD_TYPE_TEXT",									"Text"},
		{"FIELD_TYPE_NUMBER",								"Number"},
		{"FIELD_TYPE_DECIMAL",								"Decimal"},
		{"FIELD_TYPE_DATE",									"Date"},
		{"FIELD_TYPE_DATE_TIME",							"DateTime"},
		{"FIELD_TYPE_FLOAT",								"Float"},

//		Button Text
		{"BUTTON_LBL_SUBMIT",								"Submit"},
		{"BUTTON_LBL_ADD_FIELD",			      			"Add Field"},
		{"BUTTON_LBL_EDIT_FIELD",							"Edit Field"},
		{"BUTTON_LBL_ADD_NEW_FIELD_DESC",					"Add New Field Definition"},
		{"BUTTON_LBL_UPDATE_FIELD_DESC",					"Edit Field Definition"},
		{"BUTTON_LBL_REMOVE_FIELD_DESC",					"Remove Field Definition"},
		{"BUTTON_LBL_ADD_NEW_STORAGE_STAGE",				"Add Storage Stage"},
		{"BUTTON_LBL_REMOVE_STORAGE_STAGE",					"Remove  Storage Stage"},
		{"DIALOG_TITLE_ADD_FIELD",							"Add New Field Definition"},
		{"DIALOG_TITLE_EDIT_FIELD",							"Edit Field Definition"},

//		Table Empty Text
		{"EMPTY_TEXT_FIELD_DEFS",							"No field definitions"},
		
		{"INIT_FIELD_NAME",									"Field Name {0}"},
		{"TEXT_NO_PERMISSION_TO_MODIFY",					"You do not have permission to modify this application."},
		{"LOCK_ICON_TOOL_TIP_ESTABLISHED",					"Established Field"},
		{"LOCK_ICON_TOOL_TIP_PICKLIST",						"Field Type is locked due to picklist and/or default value being set."},
		{"PICKLIST_DLG_DELETE_CONFIRM",						"Confirm Value Delete"},
		{"PICKLIST_DLG_ARE_YOU_SURE",						"Selected value will be removed, are you sure?"},
		{"PICKLIST_DLG_TOOLTIP_ADD",						"Add Value"},
		{"PICKLIST_DLG_TOOLTIP_REMOVE",						"Remove Value"},
		{"PICKLIST_DLG_EMPTY",								"Picklist is Empty"},
		{"PICKLIST_DLG_COL_HEADER",							"Values"},
		{"PICKLIST_DLG_NOTES",								"Notes: All blank and duplicate values will be removed."},
		{"PICKLIST_ADD_TOOLTIP",							"Add Picklist"},
		{"PICKLIST_EDIT_TOOLTIP",							"Edit Picklist"},
		{"PICKLIST_REMOVE_TOOLTIP",							"Remove Picklist"},
		{"PICKLIST_VIEW_TOOLTIP",							"View Picklist"},
		{"PICKLIST_TB_ADD",									"Add"},
		{"PICKLIST_TB_EDIT",								"Modify"},
		{"PICKLIST_DLG_TOOLTIP_EDIT",			            "Modify Value"},
		{"PICKLIST_TB_REMOVE",								"Remove"},
		{"PICKLIST_ERR_SELECT",								"Operation cannot be completed without a row being selected."},
		{"PICKLIST_ERR_BLANK",								"Blank values are not permitted."},
		{"PICKLIST_ERR_DUP",								"Duplicate values are not permitted. "
																+ "Values are rounded off to scale defined."},
		{"PICKLIST_ERR_DEFAULT_REMOVAL",					"The default value cannot be modified or removed from the picklist."},
		{"DEFAULT_VAL_EDIT_TOOLTIP",						"Edit Default Value"},
		{"DEFAULT_VAL_REMOVE_TOOLTIP",						"Remove Default Value"},
		{"FORMAT_VAL_EDIT_TOOLTIP",							"Edit Format Value"},
		{"SC_URL_VAL_EDIT_TOOLTIP",							"Edit Supporting Content"},
		{"TABLE_SUMMARY_APP_HISTORY",						"Application History"},
		{"FIELD_DEF_DELETE_FIELD",							"Remove field: {0}"},
		{"FIELD_DEF_DELETE_QUESTION",						"Are you sure you want to remove the selected field?"},
		{"FIELD_DEF_DELETE_ESTABLISHED_WARNING",			"Established fields may contain data, the data will be lost when changes are submitted."},
		{"FIELD_ERROR_DEFINITION_REQUIRED",					"The application must have at least one field configured."},
		{"TITLE_CANT_CREATE_APPLICATION",					"Unable to Create Application"},
		{"TITLE_CANT_MODIFY_APPLICATION",					"Unable to Modify Application"},
		{"NO_REPOSITORY_ACCESS",							"You do not have access to any repository connection."},
		{"NO_APPLICATION_REPOSITORY_ACCESS",				"You do not have access to the application's repository connection."},
		{"INVALID_FIELD_VALUE",								"Invalid Value"},
		{"DECIMAL_OUT_OF_RANGE",							"Value must be a decimal greater than {0} and less than {1}"},
		{"NUMBER_OUT_OF_RANGE",								"Value must be a number between {0} and {1}"},
		{"DUPLICATE_FIELD_NAME",							"Invalid Name: {0} has already been defined."},
		{"TEXT_APP_DOCUMENT_UPLOAD_OPTIONS_CHANGED",		"Document Upload Options have been changed to match the current repository settings."},
		{"TEXT_APP_FAST_CHECKIN",							"Fast Check In"},
		{"TEXT_APP_FULLTEXT_SEARCH",						"Full-Text Search"},
		{"TEXT_APP_NO_OPTIONS",								"None"},
		{"TEXT_APP_FAST_CHECKIN_HINT",						"Improves ingestion speed of documents, but disables workflows and full-text indexing."},
		{"TEXT_APP_FULLTEXT_SEARCH_HINT",					"Enables searches for text within a document."},
		{"TEXT_APP_FOUND_NO_VOLUMES",						"Could not find any volumes for the selected repository. Ensure that Storage Rules are configured."},
		{"TEXT_APP_NO_TEXT_FIELDS",							"The repository is out of metadata fields."}, 
		{"TEXT_APP_NO_NON_TEXT_FIELDS",						"The repository is out of non-text metadata fields."},
		{"TEXT_APP_FIELD_DEPEND_WARNING",					"If you make changes to the field definitions, you may have to redo your work in the Workflow Configuration step."},
		{"TEXT_APP_SELECT_FIELD",							"Select a field definition before clicking Remove."},
		{"TEXT_ONE_FIELD_DEF_REQUIRED",						"An application must have at least one field defined."},
		{"WARMING_REBUILD_INDEX_TITLE",						"Rebuild Search Index"},
		{"WARMING_REBUILD_INDEX_DETAIL",					"You may have to rebuild the Content Server search index for connection {0} so that documents added will be returned in searches. Consult the Content Server documentation regarding rebuilding the search index."}, 

	}; 
}
