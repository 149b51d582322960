/*
 * Holds the Norwegian message table for the WCC upgrade plugin. It is keyed by the same names as
 * the Korean and Dutch tables, so any key can be looked up in each language.
 * ComponentResourceBundle receives the table through getContents. idcVersionInfo is a separate
 * static entry point that returns a fixed release descriptor and touches no table data. Message
 * text carries positional placeholders that the caller fills.
 */
package oracle.ias.update.plugin.ucm;

import oracle.ias.update.plugin.ComponentResourceBundle;

/**
 * Resource bundle for the WCC plugin.
 */
public class WCCResourceBundle_no extends ComponentResourceBundle
{
   /**
    * Exposes contents by reference. The table is built once at class initialisation and never
    * copied per call, so repeated calls return the same array object.
    */
   protected Object[][] getContents()
   {
      return contents;
   }
/*
 * Get the version of a string resource.
 */
   public static Object idcVersionInfo(Object arg) {
	   // Discards whatever is passed in. The releaseInfo and releaseRevision fields it returns are
	   // constant for the life of the class.
	   return ("releaseInfo=dev,releaseRevision=$Rev: 152214 $");
   }
   /**
    * The key is in column 0 and the Norwegian text in column 1. Some rows take one argument and
    * some take two, so a two-placeholder row such as WCC_DB_TYPE needs the database type first and
    * the schema name tag second. The four rows suffixed -ID, -CAUSE, -ACTION and -TYPE extend
    * WCC_INVALID_DOMAINDIR with an error code, a cause, a corrective action and a category.
    */
   static final Object[][] contents = {
      {"WCC_IBR_DOMAIN_DIR_LABEL", "Katalog"},
      {"WCC_IBR_DOMAIN_DIR_DESC", "Angi domenekatalogen som inneholder Oracle WebCenter Content - Inbound Refinery"},
      {"WCC_ZENDATRA_FILE_FOUND", "Filen Zendatra.cfg finnes i {0}"},
      {"WCC_COMPONENT_HDA_FILE_NOT_FOUND", "Finner ikke filen Component.hda i {0}"},
      {"WCC_AUTOINSTALL_FILE_FOUND", "Filen autoinstall.cfg finnes i {0}"},
      {"WCC_ZENDATRA_FILE_NOT_FOUND", "Filen Zendatra.cfg finnes ikke i {0}"},
      {"WCC_AUTOINSTALL_FILE_NOT_FOUND", "Filen autoinstall.cfg finnes ikke i {0}"},
      {"WCC_AUTOINSTALL_FILE_NOT_FOUND", "Filen autoinstall.cfg finnes ikke i {0}"},
      {"WCC_REGISTRY_NOT_FOUND", "Finner ikke registeret {0}"},
      {"WCC_INVALID_SCHEMA_VERSION", "Skjemaversjonen {0} er ikke gyldig"},
      {"WCC_ALREADY_UPGRADED", "Skjemaet {0} er allerede oppgradert ved oppgradering til {1}"},
      {"WCC_UPGRADE_ERROR", "Feil ved oppgradering, og stakksporingen er {0}"},
      {"WCC_UPGRADE_DATASOURCE_REQUIRED", "Oppgradering er nødvendig for domenet {0}"},
      {"WCC_UPGRADE_PLUGIN_INSTANT", "getPluginInstantiationCount kalt, returnerer verdien 1"},
      {"WCC_BIN_DIR_CREATED", "En beholderkatalog er opprettet: {0}"},
      {"WCC_CONFIG_DIR_CREATED", "Konfigurasjonskatalogen er opprettet: {0}"},
      {"WCC_CONFIG_FILE_CREATED", "config.cfg er opprettet"},
      {"WCC_COMPONENT_HDA_CREATED", "components.hda er opprettet"},
      {"WCC_IS_TEMP_FILE_DELETED", "Er TempFile slettet? {0}"},
      {"WCC_IS_ZENDATRA_RENAME_DONE", "Er endring av navn for Zendatra.cfg fullført? {0}"},
      {"WCC_SCHEMA_VERSION", "Skjemaversjon fra registeret {0} for skjemanavnkoden {1}"},
      {"WCC_SCHEMA_STATUS", "Status for skjema fra registeret {0} for skjemanavnkoden {1}"},
      {"WCC_SCHEMA_OWNER", "Eier av skjema fra registeret {0} for skjemanavnkoden {1}"},
      {"WCC_SCHEMA_STATE", "Skjemaet er oppgradert: {0} for skjemanavnkoden {1}"},
      {"WCC_UPGRADED", "Skjemaet er oppgradert for skjemanavnkoden: {0}"},
      {"WCC_UPGRADE_VALID", "Skjemaoppgraderingen er gyldig for skjemanavnkoden: {0}"},
      {"WCC_SQL_ERROR", "Det oppstod en SQL-feil ved oppgradering, og sporet er {0}"},
      {"WCC_IDC_ERROR", "Det oppstod en tilfellefeil ved oppgradering, og sporet er {0}"},
      {"WCC_UNKNOWN_ERROR", "Det oppstod en ukjent feil ved oppgradering, og sporet er {0}"},
      {"WCC_ORACLE_HOME_DIR", "Hjemmekatalogen for Oracle er {0}"},
      {"WCC_SOURCE_BIN_DIR", "Kildebeholderkatalogen er {0}"},
      {"WCC_TARGET_HOME_DIR", "Målbeholderkatalogen er: {0}"},
      {"WCC_DB_UNKNOWN_DRIVER", "Ukjent databasedriver brukes: {0}"},
      {"WCC_DB_TYPE", "Databasetypen er {0} for skjemanavnkoden {1}"},
      {"WCC_DB_DRIVER", "Databasedriveren er {0} for skjemanavnkoden {1}"},
      {"WCC_DB_CONNECT_STRING", "Databasetilkoblingsstrengen er {0} for skjemanavnkoden {1}"},
      {"WCC_SCHEMA_USER", "Databaseskjemabrukeren er {0} for skjemanavnkoden {1}"},
      {"WCC_SCHEMA_PASSWORD", "Passordet til databaseskjemabrukeren er {0} for skjemanavnkoden {1}"},
      {"WCC_MIGRATE_ITEMS_NUM", "Antall migrerte elementer: {0}"},
      {"WCC_MIGRATE_ITEM_CURRENT_INDEX", "Element i gjeldende indeks ved migrering: {0}"},
      {"WCC_INVALID_DOMAINDIR", "Domenekatalogen som er angitt av brukeren, er ikke gyldig - {0} "},
      {"WCC_INVALID_DOMAINDIR-ID", "WCC-0001"},
      {"WCC_INVALID_DOMAINDIR-CAUSE", "Domenekatalogen som er angitt av brukeren, er ikke gyldig"},
      {"WCC_INVALID_DOMAINDIR-ACTION", "Angi en gyldig domenekatalog"},
      {"WCC_INVALID_DOMAINDIR-TYPE", "INCIDENT_ERROR"}
   };
}
