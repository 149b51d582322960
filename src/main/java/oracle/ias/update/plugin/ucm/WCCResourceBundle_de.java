/*
 * Supplies German texts for the WCC update plugin's messages as a static table that pairs each key
 * with its text. The ComponentResourceBundle base receives the table from getContents and uses it
 * for key lookups. The table is built once when the class loads and is not changed afterwards.
 * idcVersionInfo returns a fixed string and does not depend on the table.
 */
package oracle.ias.update.plugin.ucm;

import oracle.ias.update.plugin.ComponentResourceBundle;

/**
 * Same structure as the _cs and _da classes; only the _de suffix and the German texts differ.
 */
public class WCCResourceBundle_de  extends ComponentResourceBundle
{
  /**
   * Returns the shared static array directly, so every call sees the same rows and no copy is
   * made.
   */
  protected Object [][] getContents()
  {
    return contents;
  }
  // method to identify the version information
  public static  Object idcVersionInfo(Object arg)
  {
          // Returns this one literal of comma-separated name=value pairs on every call; the
          // argument plays no part.
          return "releaseInfo=dev,releaseRevision=$Rev: 152214 $";
  }
  /**
   * German letters such as ü and ö appear as plain characters, so this file relies on being
   * compiled with a matching source encoding. In WCC_UPGRADE_PLUGIN_INSTANT the \" escapes put
   * literal quote marks around the 1 inside the text. WCC_REGISTRY_NOT_FOUND opens with {0}, so
   * the registry name given as argument 0 begins the German sentence. The -ID and -TYPE rows for
   * WCC_INVALID_DOMAINDIR keep the same untranslated values as in the other languages.
   */
  static final Object [][] contents = 
    {
            {"WCC_IBR_DOMAIN_DIR_LABEL" , "Verzeichnis"},
            {"WCC_IBR_DOMAIN_DIR_DESC",
              "Geben Sie das Domainverzeichnis mit Oracle WebCenter Content-Server - Inbound Refinery ein"},
            {"WCC_ZENDATRA_FILE_FOUND" , "Datei Zendatra.cfg gefunden in {0}"},
            {"WCC_COMPONENT_HDA_FILE_NOT_FOUND" , "Datei Component.hda nicht gefunden in {0}"},
            {"WCC_AUTOINSTALL_FILE_FOUND" , "Datei autoinstall.cfg gefunden in {0}"},
            {"WCC_ZENDATRA_FILE_NOT_FOUND" , "Datei Zendatra.cfg NICHT gefunden in {0}"},
            {"WCC_AUTOINSTALL_FILE_NOT_FOUND" , "Datei autoinstall.cfg NICHT gefunden in {0}"},
            {"WCC_AUTOINSTALL_FILE_NOT_FOUND" , "Datei autoinstall.cfg NICHT gefunden in {0}"},
            {"WCC_REGISTRY_NOT_FOUND" , "{0}-Registry nicht gefunden"},
            {"WCC_INVALID_SCHEMA_VERSION" , "Schemaversion {0} ist nicht gültig"},
            {"WCC_ALREADY_UPGRADED" , "Schema {0} wurde bereits upgegradet beim Upgrade auf {1}"},
            {"WCC_UPGRADE_ERROR" , "Fehler beim Upgrade. Stacktrace lautet {0}"},
            {"WCC_UPGRADE_DATASOURCE_REQUIRED" , "Upgrade für Domain {0} erforderlich"},
            {"WCC_UPGRADE_PLUGIN_INSTANT" , "getPluginInstantiationCount aufgerufen. Wert \"1\" wird zurückgegeben"},
            {"WCC_BIN_DIR_CREATED" , "Bin-Verzeichnis wurde erstellt: {0}"},
            {"WCC_CONFIG_DIR_CREATED" , "Konfigurationsverzeichnis wurde erstellt: {0}"},
            {"WCC_CONFIG_FILE_CREATED" , "config.cfg wurde erstellt"},
            {"WCC_COMPONENT_HDA_CREATED" , "components.hda wurde erstellt"},
            {"WCC_IS_TEMP_FILE_DELETED" , "Wurde TempFile gelöscht? {0}"},
            {"WCC_IS_ZENDATRA_RENAME_DONE" , "Wurde Zendatra.cfg fertig umbenannt? {0}"},
            {"WCC_SCHEMA_VERSION" , "Schemaversion aus Registry: {0} für Schemanamenstag: {1}"},
            {"WCC_SCHEMA_STATUS" , "Status von Schema aus Registry: {0} für Schemanamenstag: {1}"},
            {"WCC_SCHEMA_OWNER" , "Eigentümer von Schema aus Registry: {0} für Schemanamenstag: {1}"},
            {"WCC_SCHEMA_STATE" , "Schema wurde upgegradet: {0} für Schemanamenstag: {1}"},
            {"WCC_UPGRADED" , "Schema upgegradet für Schemanamenstag: {0}"},
            {"WCC_UPGRADE_VALID" , "Schemaupgrade ist gültig für Schemanamenstag: {0}"},
            {"WCC_SQL_ERROR" , "SQL-Fehler beim Upgrade aufgetreten. Trace ist: {0}"},
            {"WCC_IDC_ERROR" , "Vorfallsfehler beim Upgrade aufgetreten. Trace ist: {0}"},
            {"WCC_UNKNOWN_ERROR" , "Unbekannter Fehler beim Upgrade aufgetreten. Trace ist: {0}"},
            {"WCC_ORACLE_HOME_DIR" , "Oracle Home-Verzeichnis ist: {0}"},
            {"WCC_SOURCE_BIN_DIR" , "Quell-Bin-Verzeichnis ist: {0}"},
            {"WCC_TARGET_HOME_DIR" , "Ziel-Bin-Verzeichnis ist: {0}"},
            {"WCC_DB_UNKNOWN_DRIVER" , "Unbekannter DB-Treiber wird verwendet: {0}"},
            {"WCC_DB_TYPE" , "DB-Typ ist: {0} für das Schemanamenstag: {1}"},
            {"WCC_DB_DRIVER" , "DB-Treiber ist: {0} für das Schemanamenstag: {1}"},
            {"WCC_DB_CONNECT_STRING" , "DB-Verbindungszeichenfolge ist: {0} für das Schemanamenstag: {1}"},
            {"WCC_SCHEMA_USER" , "DB-Schemabenutzer ist: {0} für das Schemanamenstag: {1}"},
            {"WCC_SCHEMA_PASSWORD" , "Kennwort des DB-Schemabenutzers ist: {0} für das Schemanamenstag: {1}"},
            {"WCC_MIGRATE_ITEMS_NUM" , "Anzahl migrierter Elemente ist: {0}"},
            {"WCC_MIGRATE_ITEM_CURRENT_INDEX" , "Element am aktuellen Index beim Migrieren: {0}"},
            {"WCC_INVALID_DOMAINDIR" , "Das vom Benutzer angegebene Domainverzeichnis ist nicht gültig - {0} "},
            {"WCC_INVALID_DOMAINDIR-ID" , "WCC-0001"},
            {"WCC_INVALID_DOMAINDIR-CAUSE" , "Das vom Benutzer angegebene Domainverzeichnis ist nicht gültig"},
            {"WCC_INVALID_DOMAINDIR-ACTION" , "Geben Sie ein gültiges Domainverzeichnis an"},
            {"WCC_INVALID_DOMAINDIR-TYPE" , "INCIDENT_ERROR" },
    };
}
