/*
 * Holds the Swedish versions of the WCC plugin's texts in a constant two-column table and exposes
 * it through getContents. The keys are the same ones the Slovak class uses, so a lookup for a
 * given key yields equivalent wording in whichever language's class is chosen. Placeholders {0}
 * and {1} mark where callers insert paths, schema tags or traces.
 */
package oracle.ias.update.plugin.ucm;

import oracle.ias.update.plugin.ComponentResourceBundle;

/**
 * Adds no fields or logic beyond the table, so adding a message means adding a row here under the
 * same key as in the other language classes.
 */
public class WCCResourceBundle_sv extends ComponentResourceBundle {
   
   /**
    * Exposes the static contents array by reference, so no per-call allocation happens and all
    * lookups share one table.
    */
   @Override
   protected Object[][] getContents() { return contents; }

    /**
     * Returns a fixed descriptor built only from literals; the Object parameter is never read.
     */
    public static Object idcVersionInfo(Object arg) {
	// Evaluates to the single string releaseInfo=dev,releaseRevision= followed by the literal $Rev
	// marker text, with a comma separating the two pairs.
	return (("releaseInfo=dev" + ",") + "releaseRevision=$Rev: 152214 $");
    }

    /**
     * Each row holds a key and its Swedish text. Message rows use positional slots.
     * WCC_SCHEMA_OWNER, for example, places the registry value in {0} and the schema name tag in
     * {1}. The grouped WCC_INVALID_DOMAINDIR rows give one error's text, identifier, cause, action
     * and type under the same base key. The -ID and -TYPE values are identical to those in the
     * Slovak class, because only the wording differs between languages.
     */
    static final Object[][] contents = {
    { "WCC_IBR_DOMAIN_DIR_LABEL", "Katalog"},
    { "WCC_IBR_DOMAIN_DIR_DESC", "Ange den dom\u00e4nkatalog som inneh\u00e5ller Oracle WebCenter Content - Inbound Refinery"},
    { "WCC_ZENDATRA_FILE_FOUND", "Filen Zendatra.cfg hittades i {0}"},
    { "WCC_COMPONENT_HDA_FILE_NOT_FOUND", "Filen Component.hda hittades inte i {0}"},
    { "WCC_AUTOINSTALL_FILE_FOUND", "Filen autoinstall.cfg hittades i {0}"},
    { "WCC_ZENDATRA_FILE_NOT_FOUND", "Filen Zendatra.cfg hittade inte i {0}"},
    { "WCC_AUTOINSTALL_FILE_NOT_FOUND", "Filen autoinstall.cfg hittades inte i {0}"},
    { "WCC_AUTOINSTALL_FILE_NOT_FOUND", "Filen autoinstall.cfg hittades inte i {0}"},
    { "WCC_REGISTRY_NOT_FOUND", "{0}-registret hittades inte"},
    { "WCC_INVALID_SCHEMA_VERSION", "{0}-schemaversionen \u00e4r ogiltig"},
    { "WCC_ALREADY_UPGRADED", "Schemat {0} har redan uppgraderats vid uppgradering till {1}"},
    { "WCC_UPGRADE_ERROR", "Fel vid uppgradering, stacksp\u00e5rningen \u00e4r {0}"},
    { "WCC_UPGRADE_DATASOURCE_REQUIRED", "Uppgradering kr\u00e4vs f\u00f6r dom\u00e4nen {0}"},
    { "WCC_UPGRADE_PLUGIN_INSTANT", "getPluginInstantiationCount anropades, returnerar ett v\u00e4rde av 1"},
    { "WCC_BIN_DIR_CREATED", "Bin-katalog har skapats: {0}"},
    { "WCC_CONFIG_DIR_CREATED", "Config-katalog har skapats: {0}"},
    { "WCC_CONFIG_FILE_CREATED", "config.cfg har skapats"},
    { "WCC_COMPONENT_HDA_CREATED", "components.hda har skapats"},
    { "WCC_IS_TEMP_FILE_DELETED", "Har TempFile tagits bort? {0}"},
    { "WCC_IS_ZENDATRA_RENAME_DONE", "Har namnet p\u00e5 Zendatra.cfg \u00e4ndrats? {0}"},
    { "WCC_SCHEMA_VERSION", "Schemaversion fr\u00e5n registret: {0} f\u00f6r schemanamntagg: {1}"},
    { "WCC_SCHEMA_STATUS", "Status p\u00e5 schema fr\u00e5n register: {0} f\u00f6r schemanamntagg: {1}"},
    { "WCC_SCHEMA_OWNER", "\u00c4gare till schema fr\u00e5n register: {0} f\u00f6r schemanamntagg: {1}"},
    { "WCC_SCHEMA_STATE", "Schemat har uppgraderats: {0} f\u00f6r schemanamntagg: {1}"},
    { "WCC_UPGRADED", "Schemat uppgraderades f\u00f6r schemanamntagg: {0}"},
    { "WCC_UPGRADE_VALID", "Schemauppgraderingen \u00e4r giltig f\u00f6r schemanamntagg: {0}"},
    { "WCC_SQL_ERROR", "Ett SQL-fel p\u00e5tr\u00e4ffades under uppgraderingen, sp\u00e5rningen \u00e4r: {0}"},
    { "WCC_IDC_ERROR", "Ett incidentfel p\u00e5tr\u00e4ffades under uppgraderingen, sp\u00e5rningen \u00e4r: {0}"},
    { "WCC_UNKNOWN_ERROR", "Ett ok\u00e4nt fel p\u00e5tr\u00e4ffades under uppgraderingen, sp\u00e5rningen \u00e4r: {0}"},
    { "WCC_ORACLE_HOME_DIR", "Oracle-hemkatalogen \u00e4r: {0}"},
    { "WCC_SOURCE_BIN_DIR", "Bin-k\u00e4llkatalogen \u00e4r: {0}"},
    { "WCC_TARGET_HOME_DIR", "Bin-m\u00e5lkatalog \u00e4r: {0}"},
    { "WCC_DB_UNKNOWN_DRIVER", "Ok\u00e4nd databasdrivrutin anv\u00e4nds: {0}"},
    { "WCC_DB_TYPE", "Databastypen \u00e4r {0} f\u00f6r schemanamntaggen {1}"},
    { "WCC_DB_DRIVER", "Databasdrivrutinen \u00e4r {0} f\u00f6r schemanamntaggen {1}"},
    { "WCC_DB_CONNECT_STRING", "Databasanslutningsstr\u00e4ngen \u00e4r {0} f\u00f6r schemanamntaggen {1}"},
    { "WCC_SCHEMA_USER", "Databasschemaanv\u00e4ndaren \u00e4r {0} f\u00f6r schemanamntaggen {1}"},
    { "WCC_SCHEMA_PASSWORD", "Databasschemaanv\u00e4ndarens l\u00f6senord \u00e4r {0} f\u00f6r schemanamntaggen {1}"},
    { "WCC_MIGRATE_ITEMS_NUM", "Antal migrerade objekt \u00e4r: {0}"},
    { "WCC_MIGRATE_ITEM_CURRENT_INDEX", "Objekt vid nuvarande index under migrering: {0}"},
    // invalid domain directory exception
    { "WCC_INVALID_DOMAINDIR",               "Dom\u00e4nkatalogen anv\u00e4ndaren angav \u00e4r ogiltig - " + "{0} " },
    { "WCC_INVALID_DOMAINDIR-ID" ,           "WCC-0001" },
    { "WCC_INVALID_DOMAINDIR-CAUSE",         "Dom\u00e4nkatalogen anv\u00e4ndaren angav \u00e4r ogiltig" },
    { "WCC_INVALID_DOMAINDIR-ACTION",        "Ange en giltig dom\u00e4nkatalog" },
    { "WCC_INVALID_DOMAINDIR-TYPE",          "INCIDENT_ERROR"},

    };

    
}
