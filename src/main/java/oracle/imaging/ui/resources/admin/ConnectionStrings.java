/*
 * Supplies the English text for the connection administration screens as a Java resource bundle:
 * labels, step titles and instructions, table texts, repository seeding messages, connection test
 * messages and field hints, each stored under a string key. The standard ResourceBundle lookup
 * loads this class by its base name and calls getContents once. Later getString calls then answer
 * from the resulting key map. Because the class name carries no locale suffix, it is the base
 * bundle of its family, and locale-specific bundles that lack a key fall back to it.
 */
package oracle.imaging.ui.resources.admin;

import java.util.ListResourceBundle;

/**
 * Holds no instance state. All lookups go through the static table below, so every loaded instance
 * serves the same text.
 */
public class ConnectionStrings extends ListResourceBundle implements ConnectionStringKeys
{
	/**
	 * Called by ListResourceBundle the first time a key is looked up, not on construction. Each
	 * row is copied into a hash map, so a repeated key would keep the value of its last row, and a
	 * null key or value would throw NullPointerException at that first lookup.
	 */
	@Override
  protected Object[][] getContents()
	{
		// Returns the shared static array itself rather than building a new one on each call.
		return contents;
	}

	/**
	 * Each row must be exactly two elements, a key and its value. A key requested from the bundle
	 * but absent from this table, and from any parent bundle, makes getString throw
	 * MissingResourceException, so a key that screens ask for must not be renamed here alone.
	 * Values split across lines with + are joined into one constant string at compile time, so
	 * each still reads as one entry. Embedded quotes around names such as "Submit" and "Back" are
	 * escaped and shown literally. The rows are grouped by purpose with blank lines:
	 * create-connection step titles and instructions, machine tables, seeding, connection test,
	 * and field hints.
	 */
	private static final Object[][] contents = {
			{"LABEL_CONNECTION_TYPE", "Connection Type"},
			{"LABEL_REPOSITORY_KEYSTORE_ALIAS", "Keystore Alias CSF Key"},
			{"LABEL_BPEL_ALIAS", "Credential Alias"},
			{"LABEL_FRONT_END_ADDR","HTTP Front End Address"},
				{"FRAG_TITLE_CREATE_CONN_PREFIX", "Create Connection"},
				{"FRAG_TITLE_BASIC_INFO", "Basic Information"},
				{"FRAG_INSTRUCT_SUMMARY", "Review the following connection settings. Select \"Submit\" if ok, " +
						"or select \"Back\" to make changes."},
				{"FRAG_INSTRUCT_MODIFY_SUMMARY", "Review the following connection settings. Select \"Submit\" " +
						"if ok, or select \"Back\" to make changes. The \"Submit\" button is only enabled when " +
						"there are changes."},
				{"FRAG_TITLE_CONN_SECURITY", "Connection Security"},
				{"FRAG_INSTRUCT_CONN_SECURITY", "Provide security rights for the connection's definition. Select \"Next\" " +
						"when you have finished with connection security."},
				{"FRAG_TITLE_CONN_SETTINGS", "Connection Settings"},
				{"FRAG_INSTRUCT_UCM_MAPPING","Configure the Content Server repository specific settings."},
				{"FRAG_INSTRUCT_BPEL_MAPPING","Configure the workflow server specific settings."},

				{"LABEL_TABLE_PRIMARY","Primary"},
				{"TABLE_PRIMARY_EMPTY_TEXT","No Primary Machines Defined"},
				{"TABLE_PRIMARY_SUMMARY_TEXT","Primary Table Summary"},

				{"LABEL_TABLE_SECONDARIES","Secondaries"},
				{"TABLE_SECONDARIES_EMPTY_TEXT","No Secondary Machines Defined"},
				{"TABLE_SECONDARIES_SUMMARY_TEXT","Secondary Table Summary"},

				{"TABLE_ALL_EMPTY_TEXT", "No Machines Defined"},
				{"TABLE_ALL_SUMMARY_TEXT","This table provides a listing of all machines defined for this connection."},
				{"LABEL_USE_LOCAL_CS", "Use Local Content Server"},
				{"HINT_USE_LOCAL_CS", "Uses Content Server at localhost. If checked, the local Content Server has " +
						"priority over the content server pool."},
				{"LABEL_TABLE_CS_POOL", "Content Server Pool"},
				{"TABLE_COLUMN_ROW", "Row"},
				{"TABLE_COLUMN_MACHINE", "Machine"},
				{"TABLE_COLUMN_PORT","Port"},
				{"TABLE_COLUMN_SERVER_PORT","Server Port"},
				{"TABLE_COLUMN_TYPE", "Type"},
				{"TABLE_COLUMN_PROVIDER", "Provider"},


				{"TABLE_CONNECTION_SECURITY_SUMMARY", "Displays security members that have been granted access to the connection."},

				{"TITLE_CONFIRM_REMOVE", "Confirm Remove"},
				{"TEXT_CONFIRM_REMOVE_CONNECTION", "Are you sure you want to remove this connection?"},

				{"CONNECTION_SETTINGS_BPEL", "Workflow Settings"},
				{"CONNECTION_SETTINGS_UCM","Content Server Settings"},
				{"CONNECTION_SECURITY", "Security"},
				{"CONNECTION_SUMMARY","Connection Summary"},
				{"CONNECTION_SEEDING", "Repository Seeding"},
				{"TITLE_CANT_CREATE_CONNECTION", "Unable to Create Connection"},

				{"SEED_ALREADY_SEEDED","Repository previously setup, initialization not required"},
				{"SEED_INIT_REPOSITORY","Initialize Repository"},
				{"SEED_INSTRUCTIONS","Initialize repository if necessary"},
				{"SEED_NODE","Node"},
				{"SEED_ADMIN_ADDRESS","Oracle Content Server Admin Web Address"},
				{"SEED_ADMIN_USER","Admin User"},
				{"SEED_ADMIN_PASSWORD","Admin Password"},
				{"SEED_INIT_SUCCESS","Repository successfully initialized."},
				{"SEED_INIT_FAILED","Repository failed to initialize."},

				{"TEST_CONNECTION", "Test Connection"},
				{"TEST_BPEL_PROCESS_NAME", "Composite Name"},
				{"TEST_BPEL_PROCESS_REVISION", "Revision"},
				{"TEST_BPEL_EMPTY_TABLE", "No composites found"},
				{"TEST_BPEL_CLICK_TO_TEST", "Press test connection to populate table"},
				{"TEST_BPEL_CONNECT_SUCCESS","Connection was successful."},
				{"TEST_BPEL_TABLE_SUMMARY","Shows the composites found for the configured workflow server when the " +
						"Test Connection button is clicked."},

				{"TEXT_CONNECTION_CHOICE_BPEL","Workflow Connection"},
				{"TEXT_CONNECTION_CHOICE_UCM", "Content Server Repository"},
				{"TEXT_CONNECTION_CHOICE_UOA", "UOA Repository"},
				{"HINT_CREATE_NEW_CONNECTION", "Create new connection"},
				{"HINT_CREATE_UOA_CONNECTION", "Create UOA Connection"},
				{"HINT_CREATE_UCM_CONNECTION", "Create Content Server Connection"},
				{"HINT_CREATE_BPEL_CONNECTION", "Create Workflow Connection"},

				//Connection Settings Field Hints
				{"HINT_UCM_PORT", "Https/Zendatra Server Port configuration setting on Content Server"},
				{"HINT_MACHINE", "Host Name or IP address"},
				{"HINT_UCM_CSF_KEY", "Credential store key for obtaining user and password credentials for the server"},
				
				{"TEXT_UCM_NOT_CONFIGURED", "Cannot verify Oracle WebCenter Content: Imaging support for the target Content Server.  Ensure that " +
						"the Content Server has been configured with the necessary Oracle WebCenter Content: Imaging "+
						"support components."},
				
				{"HINT_BPEL_PROVIDER","The provider setting may be either the hostname or IP address of a single "+
						"machine, or a comma separated list of hostname or IP addresses for multiple machines in a cluster. "+
						"The listening port and transport mechanism should be included in the setting."},
				{"HINT_FRONT_END_ADDRESS", "Front End address of the workflow server including the listening port"},
				{"HINT_BPEL_PORT", "Listening port of workflow Server"},
				{"HINT_BPEL_SSL", "Use SSL for connection. If checked, Port must be the SSL listen port."},
				{"HINT_BPEL_CSF_KEY", "Credential store key for obtaining user and password credentials of the workflow server"},
				{"HINT_BPEL_TEST_KEY", "Test connection to workflow server using provided values and present a list " +
						"of available composites if successful."},
				{"HINT_BPEL_TEST_KEY_DISABLED", "Access to SOA Server WSIL functionality is disabled "+
						"(see WSILLessMode MBean).  Connection test is not possible."}
	};

}
