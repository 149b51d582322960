/*
 * Supplies Dutch text for each WCC upgrade plugin message key: the domain directory prompt, file
 * checks, schema registry and database details logged during upgrade, and the messages reported on
 * failure. The single static table reaches ComponentResourceBundle through getContents.
 * idcVersionInfo stands apart as a static query that returns a constant and reads no table data.
 * Because lookup is by key, every key here mirrors the Korean and Norwegian tables in the same
 * order.
 */
package oracle.ias.update.plugin.ucm;

import oracle.ias.update.plugin.ComponentResourceBundle;

/**
 * Resource bundle for the WCC plugin.
 */
public class WCCResourceBundle_nl extends ComponentResourceBundle
{
   /**
    * Returns the shared array directly. The final modifier fixes only the reference, so its rows
    * stay mutable and callers must treat the result as read-only, or every instance would see the
    * change.
    */
   protected Object[][] getContents()
   {
      return contents;
   }
/*
 * Get the version of a string resource.
 */
   public static Object idcVersionInfo(Object arg) {
	   // Is static and independent of instance state and of the table. The parameter is never
	   // read, so null or any object returns the identical string.
	   return ("releaseInfo=dev,releaseRevision=$Rev: 152214 $");
   }
   /**
    * Each row has exactly two elements, a key and then its Dutch value. Placeholders are
    * positional, so a row such as WCC_SCHEMA_VERSION expects the registry version as the first
    * argument and the schema name tag as the second. The -ID and -TYPE rows under
    * WCC_INVALID_DOMAINDIR hold codes rather than prose and are identical in every language table.
    */
   static final Object[][] contents = {
      {"WCC_IBR_DOMAIN_DIR_LABEL", "Directory"},
      {"WCC_IBR_DOMAIN_DIR_DESC", "Voer de domeindirectory met  Oracle WebCenter Content - Inbound Refinery in."},
      {"WCC_ZENDATRA_FILE_FOUND", "Het bestand Zendatra.cfg is gevonden in {0}."},
      {"WCC_COMPONENT_HDA_FILE_NOT_FOUND", "Het bestand Component.hda is niet gevonden in {0}."},
      {"WCC_AUTOINSTALL_FILE_FOUND", "Het bestand autoinstall.cfg is gevonden in {0}."},
      {"WCC_ZENDATRA_FILE_NOT_FOUND", "Het bestand Zendatra.cfg is niet gevonden in {0}."},
      {"WCC_AUTOINSTALL_FILE_NOT_FOUND", "Het bestand autoinstall.cfg is niet gevonden in {0}."},
      {"WCC_AUTOINSTALL_FILE_NOT_FOUND", "Het bestand autoinstall.cfg is niet gevonden in {0}."},
      {"WCC_REGISTRY_NOT_FOUND", "Register {0} is niet gevonden."},
      {"WCC_INVALID_SCHEMA_VERSION", "Schemaversie {0} is ongeldig."},
      {"WCC_ALREADY_UPGRADED", "Schema {0} is al geüpgraded tijdens het upgraden naar {1}."},
      {"WCC_UPGRADE_ERROR", "Fout tijdens het upgraden. Stapeltracering: {0}"},
      {"WCC_UPGRADE_DATASOURCE_REQUIRED", "Upgrade is vereist voor domein {0}."},
      {"WCC_UPGRADE_PLUGIN_INSTANT", "getPluginInstantiationCount aangeroepen, waarde 1 wordt geretourneerd."},
      {"WCC_BIN_DIR_CREATED", "Bin-directory is gemaakt: {0}"},
      {"WCC_CONFIG_DIR_CREATED", "Configuratiedirectory is gemaakt: {0}"},
      {"WCC_CONFIG_FILE_CREATED", "config.cfg is gemaakt."},
      {"WCC_COMPONENT_HDA_CREATED", "components.hda is gemaakt."},
      {"WCC_IS_TEMP_FILE_DELETED", "Is TempFile verwijderd? - {0}"},
      {"WCC_IS_ZENDATRA_RENAME_DONE", "Is de naam van Zendatra.cfg gewijzigd? - {0}"},
      {"WCC_SCHEMA_VERSION", "Schemaversie uit register: {0} voor schemanaamtag: {1}"},
      {"WCC_SCHEMA_STATUS", "Status van schema uit register: {0} voor schemanaamtag: {1}"},
      {"WCC_SCHEMA_OWNER", "Eigenaar van schema uit register: {0} voor schemanaamtag: {1}"},
      {"WCC_SCHEMA_STATE", "Schema is geüpgraded: {0} voor schemanaamtag: {1}."},
      {"WCC_UPGRADED", "Schema is geüpgraded voor schemanaamtag: {0}."},
      {"WCC_UPGRADE_VALID", "Schema-upgrade is geldig voor schemanaamtag: {0}."},
      {"WCC_SQL_ERROR", "Er is een SQL-fout opgetreden tijdens het upgraden. Tracering: {0}"},
      {"WCC_IDC_ERROR", "Er is een incidentfout opgetreden tijdens het upgraden. Tracering: {0}"},
      {"WCC_UNKNOWN_ERROR", "Er is een onbekende fout opgetreden tijdens het upgraden. Tracering: {0}"},
      {"WCC_ORACLE_HOME_DIR", "Oracle basisdirectory: {0}"},
      {"WCC_SOURCE_BIN_DIR", "Bron-bin-directory: {0}"},
      {"WCC_TARGET_HOME_DIR", "Doel-bin-directory: {0}"},
      {"WCC_DB_UNKNOWN_DRIVER", "Onbekende databasedriver gebruikt: {0}"},
      {"WCC_DB_TYPE", "Databasetype: {0} voor schemanaamtag: {1}"},
      {"WCC_DB_DRIVER", "Databasedriver: {0} voor schemanaamtag: {1}"},
      {"WCC_DB_CONNECT_STRING", "Databaseverbindingsstring: {0} voor schemanaamtag: {1}"},
      {"WCC_SCHEMA_USER", "Databaseschemagebruiker: {0} voor schemanaamtag: {1}"},
      {"WCC_SCHEMA_PASSWORD", "Wachtwoord van databaseschemagebruiker: {0} voor schemanaamtag: {1}"},
      {"WCC_MIGRATE_ITEMS_NUM", "Aantal gemigreerde items: {0}"},
      {"WCC_MIGRATE_ITEM_CURRENT_INDEX", "Item bij huidige index tijdens migratie: {0}"},
      {"WCC_INVALID_DOMAINDIR", "De door de gebruiker opgegeven domeindirectory is ongeldig: {0}. "},
      {"WCC_INVALID_DOMAINDIR-ID", "WCC-0001"},
      {"WCC_INVALID_DOMAINDIR-CAUSE", "De door de gebruiker opgegeven domeindirectory is ongeldig."},
      {"WCC_INVALID_DOMAINDIR-ACTION", "Geef een geldige domeindirectory op."},
      {"WCC_INVALID_DOMAINDIR-TYPE", "INCIDENT_ERROR"}
   };
}
