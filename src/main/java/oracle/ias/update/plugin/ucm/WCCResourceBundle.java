/*
 * Supplies the English message texts for the WCC upgrade plugin as key and value pairs, handed to
 * the ComponentResourceBundle base class through getContents. Messages containing {0} and {1}
 * placeholders follow java.text.MessageFormat syntax and are filled with positional arguments. The
 * final group of entries shares the WCC_INVALID_DOMAINDIR prefix, and its -ID, -CAUSE, -ACTION and
 * -TYPE suffixes give that error a code, cause, suggested action and type alongside its message
 * text.
 */
package oracle.ias.update.plugin.ucm;

import oracle.ias.update.plugin.ComponentResourceBundle;

public class WCCResourceBundle extends ComponentResourceBundle {
	/**
	 * Returns the shared static array itself rather than a copy, so every bundle instance sees the
	 * same table.
	 */
	protected Object[][] getContents() {
		return contents;
	}

	/**
	 * Ignores its argument and always returns the same fixed release string.
	 */
	public static Object idcVersionInfo(Object arg) {
		return "releaseInfo=dev,releaseRevision=$Rev: 152214 $";
	}

    /**
     * Each row is a two-element array holding the key first and the message second; callers refer
     * to an entry by the exact key string in the first element.
     */
    static final Object[][] contents = {
        { "WCC_IBR_DOMAIN_DIR_LABEL", "Directory" },
        { "WCC_IBR_DOMAIN_DIR_DESC", "Enter the domain directory containing Oracle WebCenter Content - Inbound Refinery" },
        { "WCC_ZENDATRA_FILE_FOUND", "Zendatra.cfg file is found in {0}" },
        { "WCC_COMPONENT_HDA_FILE_NOT_FOUND", "Component.hda file is not found in {0}" },
        { "WCC_AUTOINSTALL_FILE_FOUND", "autoinstall.cfg file is found in {0}" },
        { "WCC_ZENDATRA_FILE_NOT_FOUND", "Zendatra.cfg file is NOT found in {0}" },
        { "WCC_AUTOINSTALL_FILE_NOT_FOUND", "autoinstall.cfg file is NOT found in {0}" },
        { "WCC_AUTOINSTALL_FILE_NOT_FOUND", "autoinstall.cfg file is NOT found in {0}" },
        { "WCC_REGISTRY_NOT_FOUND", "{0} registry not found" },
        { "WCC_INVALID_SCHEMA_VERSION", "{0} schema version is not valid" },
        { "WCC_ALREADY_UPGRADED", "Schema {0} is already upgraded when upgrading to {1}" },
        { "WCC_UPGRADE_ERROR", "Error while upgrading and stack Trace is {0}" },
        { "WCC_UPGRADE_DATASOURCE_REQUIRED", "Upgrade required for domain {0}" },
        { "WCC_UPGRADE_PLUGIN_INSTANT", "getPluginInstantiationCount called, returning a value of 1" },
        { "WCC_BIN_DIR_CREATED", "Bin Directory is created : {0}" },
        { "WCC_CONFIG_DIR_CREATED", "Config Directory is created :  {0}" }, 
        { "WCC_CONFIG_FILE_CREATED", "config.cfg is created" },
        { "WCC_COMPONENT_HDA_CREATED", "components.hda is created" },
        { "WCC_IS_TEMP_FILE_DELETED", "Is TempFile deleted? : {0}" },
        { "WCC_IS_ZENDATRA_RENAME_DONE", "Is Zendatra.cfg renaming done ? : {0}" },
        { "WCC_SCHEMA_VERSION", "Schema version from Registry : {0} for Schema Name Tag : {1}" },
        { "WCC_SCHEMA_STATUS", "Status of Schema from Registry : {0} for Schema Name Tag : {1}" },
        { "WCC_SCHEMA_OWNER", "Owner of Schema from Registry : {0} for Schema Name Tag : {1}" },
        { "WCC_SCHEMA_STATE", "Schema has been upgraded : {0} for Schema Name Tag : {1}" },
        { "WCC_UPGRADED", "Schema Upgraded for Schema Name Tag : {0}" },
        { "WCC_UPGRADE_VALID", "Schema Upgrade is Valid for Schema Name Tag : {0}" },
        { "WCC_SQL_ERROR", "SQL Error is encountered while upgrading and trace is : {0}" },
        { "WCC_IDC_ERROR", "incident Error is encountered while upgrading and trace is : {0}" },
        { "WCC_UNKNOWN_ERROR", "Unknown Error is encountered while upgrading and trace is : {0}" },
        { "WCC_ORACLE_HOME_DIR", "Oracle Home Directory is  : {0}" }, 
        { "WCC_SOURCE_BIN_DIR", "Source bin Directory is : {0}" },
        { "WCC_TARGET_HOME_DIR", "Target bin Directory is : {0}" },
        { "WCC_DB_UNKNOWN_DRIVER", "Unknown DB driver is used :  {0}" },
        { "WCC_DB_TYPE", "DB type is : {0} for the Schema Name Tag : {1}" },
        { "WCC_DB_DRIVER", "DB driver is : {0} for the Schema Name Tag : {1}" },
        { "WCC_DB_CONNECT_STRING", "DB connection String is : {0} for the Schema Name Tag : {1}" },
        { "WCC_SCHEMA_USER", "DB schema user is : {0} for the Schema Name Tag : {1}" },
        { "WCC_SCHEMA_PASSWORD", "DB schema user's password is : {0} for the Schema Name Tag : {1}" },
        { "WCC_MIGRATE_ITEMS_NUM", "Number of items migrated is : {0}" }, 
        { "WCC_MIGRATE_ITEM_CURRENT_INDEX", "Item at current index while migrating : {0}" },
        { "WCC_INVALID_DOMAINDIR", "The domain directory provided by the user is not valid - {0} " },
         { "WCC_INVALID_DOMAINDIR-ID", "WCC-0001" },
         { "WCC_INVALID_DOMAINDIR-CAUSE", "The domain directory provided by the user is not valid" },
         { "WCC_INVALID_DOMAINDIR-ACTION", "Please provide a valid domain directory" },
         { "WCC_INVALID_DOMAINDIR-TYPE", "INCIDENT_ERROR" }};
}
