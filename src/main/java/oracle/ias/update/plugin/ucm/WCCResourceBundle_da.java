/*
 * Supplies Danish texts for the WCC update plugin's messages as a static table of key and text
 * pairs. The ComponentResourceBundle base gets the table through getContents and does the key
 * lookups. The table is filled once when the class loads, and no code here changes it.
 * idcVersionInfo returns a constant string and never touches the table.
 */
package oracle.ias.update.plugin.ucm;

import oracle.ias.update.plugin.ComponentResourceBundle;

/**
 * Same structure as the _cs and _de classes; only the _da suffix and the Danish texts set it
 * apart.
 */
public class WCCResourceBundle_da  extends ComponentResourceBundle
{
  /**
   * Hands out the shared static array itself, so no copy is made per call and all callers read the
   * same rows.
   */
  protected Object [][] getContents()
  {
    return contents;
  }

  // method to identify the version information
  public static  Object idcVersionInfo(Object arg)
  {
          // Ignores its argument and always returns this one literal of comma-separated name=value
          // pairs.
          return "releaseInfo=dev,releaseRevision=$Rev: 152214 $";
  }
  static final Object [][] contents = 
    {
            {"WCC_IBR_DOMAIN_DIR_LABEL" , "Katalog"},
            {"WCC_IBR_DOMAIN_DIR_DESC" , 
                        "Indtast det domænekatalog, der indeholder Oracle WebCenter Content Server - Inbound Refinery"},
            {"WCC_ZENDATRA_FILE_FOUND" , "Filen Zendatra.cfg blev fundet i {0}"},
            {"WCC_COMPONENT_HDA_FILE_NOT_FOUND" , "Filen Component.hda blev ikke fundet i {0}"},
            {"WCC_AUTOINSTALL_FILE_FOUND" , "Filen autoinstall.cfg blev fundet i {0}"},
            {"WCC_ZENDATRA_FILE_NOT_FOUND" , "Filen Zendatra.cfg blev IKKE fundet i {0}"},
            {"WCC_AUTOINSTALL_FILE_NOT_FOUND" , "Filen autoinstall.cfg blev IKKE fundet i {0}"},
            {"WCC_AUTOINSTALL_FILE_NOT_FOUND" , "Filen autoinstall.cfg blev IKKE fundet i {0}"},
            {"WCC_REGISTRY_NOT_FOUND" , "Registreringsbasen {0} blev ikke fundet"},
            {"WCC_INVALID_SCHEMA_VERSION" , "Skemaversionen {0} er ikke gyldig"},
            {"WCC_ALREADY_UPGRADED" , "Skemaet {0} var allerede opgraderet under opgradering til {1}"},
            {"WCC_UPGRADE_ERROR" , "Fejl under opgradering, og stack-trace er {0}"},
            {"WCC_UPGRADE_DATASOURCE_REQUIRED" , "Opgradering er påkrævet for domænet {0}"},
            {"WCC_UPGRADE_PLUGIN_INSTANT" , "getPluginInstantiationCount blev kaldt, returnerer værdien 1"},
            {"WCC_BIN_DIR_CREATED" , "Bin-kataloget blev oprettet: {0}"},
            {"WCC_CONFIG_DIR_CREATED" , "Konfigurationskataloget blev oprettet: {0}"},
            {"WCC_CONFIG_FILE_CREATED" , "config.cfg er oprettet"},
            {"WCC_COMPONENT_HDA_CREATED" , "components.hda er oprettet"},
            {"WCC_IS_TEMP_FILE_DELETED" , "Er TempFile slettet?: {0}"},
            {"WCC_IS_ZENDATRA_RENAME_DONE" , "Er omdøbning af Zendatra.cfg udført?: {0}"},
            {"WCC_SCHEMA_VERSION" , "Skemaversion fra registreringsdatabasen: {0} for skemanavne-tagget: {1}"},
            {"WCC_SCHEMA_STATUS" , "Status for skema fra registreringsdatabasen: {0} for skemanavne-tagget: {1}"},
            {"WCC_SCHEMA_OWNER" , "Ejer af skema fra registreringsdatabasen: {0} for skemanavne-tagget: {1}"},
            {"WCC_SCHEMA_STATE" , "Skema er opgraderet: {0} for skemanavne-tagget: {1}"},
            {"WCC_UPGRADED" , "Skema er opgraderet for skemanavne-tagget: {0}"},
            {"WCC_UPGRADE_VALID" , "Skemaopgradering er gyldig for skemanavne-tagget: {0}"},
            {"WCC_SQL_ERROR" , "SQL-fejl blev fundet under opgradering, og trace er: {0}"},
            {"WCC_IDC_ERROR" , "hændelsesfejl blev fundet under opgradering, og trace er: {0}"},
            {"WCC_UNKNOWN_ERROR" , "Ukendt fejl blev fundet under opgradering, og trace er: {0}"},
            {"WCC_ORACLE_HOME_DIR" , "Oracle Home Directory er: {0}"},
            {"WCC_SOURCE_BIN_DIR" , "Kilde-bin-katalog er: {0}"},
            {"WCC_TARGET_HOME_DIR" , "Mål-bin-katalog er: {0}"},
            {"WCC_DB_UNKNOWN_DRIVER" , "Ukendt DB-driver bruges: {0}"},
            {"WCC_DB_TYPE" , "DB-type er: {0} for skemanavne-tagget: {1}"},
            {"WCC_DB_DRIVER" , "DB-driver er: {0} for skemanavne-tagget: {1}"},
            {"WCC_DB_CONNECT_STRING" , "DB-forbindelsesstreng er: {0} for skemanavne-tagget: {1}"},
            {"WCC_SCHEMA_USER" , "DB-skemabruger er: {0} for skemanavne-tagget: {1}"},
            {"WCC_SCHEMA_PASSWORD" , "DB-skemabrugers adgangskode er: {0} for skemanavne-tagget: {1}"},
            {"WCC_MIGRATE_ITEMS_NUM" , "Antal migrerede elementer er: {0}"},
            {"WCC_MIGRATE_ITEM_CURRENT_INDEX" , "Element ved aktuelt indeks under migrering: {0}"},
            {"WCC_INVALID_DOMAINDIR" , "Det domænekatalog, som brugeren har angivet, er ikke gyldigt - {0} "},
            {"WCC_INVALID_DOMAINDIR-ID" , "WCC-0001"},
            {"WCC_INVALID_DOMAINDIR-CAUSE" , "Det domænekatalog, som brugeren har angivet, er ikke gyldigt"},
            {"WCC_INVALID_DOMAINDIR-ACTION" , "Angiv et gyldigt domænekatalog"},
            {"WCC_INVALID_DOMAINDIR-TYPE" , "INCIDENT_ERROR" },
    };
}
