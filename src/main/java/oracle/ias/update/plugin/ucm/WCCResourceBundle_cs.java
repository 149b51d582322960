/*
 * Supplies Czech texts for the WCC update plugin's messages as a fixed table held in one static
 * array, where each row pairs a message key with its text. getContents hands that array to the
 * ComponentResourceBundle base, which is what looks keys up. The contents field is the only state;
 * it is built once when the class loads and never changed here. idcVersionInfo stands apart from
 * the table and returns a constant string. The key list matches the _da and _de classes, so each
 * key gives the same message in each of these languages.
 */
package oracle.ias.update.plugin.ucm;

import oracle.ias.update.plugin.ComponentResourceBundle;

/**
 * Only the _cs suffix marks this class as the Czech variant; the body has the same shape as the
 * _da and _de classes and differs only in the message texts.
 */
public class WCCResourceBundle_cs  extends ComponentResourceBundle
{
  /**
   * Returns the static array itself, not a copy, so every caller shares the same rows; each row is
   * a two-element pair of key then text, and changing a row would change it for every user of this
   * class.
   */
  protected Object [][] getContents()
  {
    return contents;
  }
  // method to identify the version information
  public static  Object idcVersionInfo(Object arg)
  {
          // The argument is never read, and every call returns this same literal, a
          // comma-separated list of name=value pairs with the releaseRevision value kept in its
          // $Rev: ... $ form.
          return "releaseInfo=dev,releaseRevision=$Rev: 152214 $";
  }
  
  static final Object [][] contents = 
    {
            {"WCC_IBR_DOMAIN_DIR_LABEL" , "Adres\u00e1\u0159"},
            {"WCC_IBR_DOMAIN_DIR_DESC",
             "Zadejte adres\u00e1\u0159 dom\u00e9ny, kter\u00fd obsahuje aplikaci Oracle WebCenter Content - Inbound Refinery"},
            {"WCC_ZENDATRA_FILE_FOUND", "V {0} byl nalezen soubor zendatra.cfg"},
            {"WCC_COMPONENT_HDA_FILE_NOT_FOUND", "V {0} nebyl nalezen soubor component.hda"},
            {"WCC_AUTOINSTALL_FILE_FOUND", "V {0} byl nalezen soubor autoinstall.cfg"},
            {"WCC_ZENDATRA_FILE_NOT_FOUND", "V {0} NEBYL nalezen soubor zendatra.cfg"},
            {"WCC_AUTOINSTALL_FILE_NOT_FOUND" , "V {0} NEBYL nalezen soubor autoinstall.cfg"},
            {"WCC_AUTOINSTALL_FILE_NOT_FOUND" , "V {0} NEBYL nalezen soubor autoinstall.cfg"},
            {"WCC_REGISTRY_NOT_FOUND" , "Registr {0} nebyl nalezen"},
            {"WCC_INVALID_SCHEMA_VERSION" , "Verze sch\u00e9matu {0} nen\u00ed platn\u00e1"},
            {"WCC_ALREADY_UPGRADED" , "B\u011bhem p\u0159echodu na vy\u0161\u0161\u00ed verzi {1} se zjistilo, \u017ee sch\u00e9ma je ji\u017e ve verzi {0}"},
            {"WCC_UPGRADE_ERROR" , "Chyba b\u011bhem p\u0159echodu na vy\u0161\u0161\u00ed verzi. Sledov\u00e1n\u00ed z\u00e1sobn\u00edku je {0}"},
            {"WCC_UPGRADE_DATASOURCE_REQUIRED" , "Dom\u00e9nu {0} je t\u0159eba p\u0159ev\u00e9st na vy\u0161\u0161\u00ed verzi"},
            {"WCC_UPGRADE_PLUGIN_INSTANT" , "Vol\u00e1no getPluginInstantiationCount, vr\u00e1cen\u00e1 hodnota je 1"},
            {"WCC_BIN_DIR_CREATED" , "Byl vytvo\u0159en adres\u00e1\u0159 Bin : {0}"},
            {"WCC_CONFIG_DIR_CREATED" , "Byl vytvo\u0159en adres\u00e1\u0159 Config : {0}"},
            {"WCC_CONFIG_FILE_CREATED" , "Byl vytvo\u0159en soubor config.cfg"},
            {"WCC_COMPONENT_HDA_CREATED" , "Byl vytvo\u0159en soubor components.hda"},
            {"WCC_IS_TEMP_FILE_DELETED" , "Byla odstran\u011bna slo\u017eka TempFile? : {0}"},
            {"WCC_IS_ZENDATRA_RENAME_DONE" , "Bylo dokon\u010deno p\u0159ejmenov\u00e1n\u00ed souboru zendatra.cfg? : {0}"},
            {"WCC_SCHEMA_VERSION" , "Verze sch\u00e9matu z registru : {0} pro tag n\u00e1zvu sch\u00e9matu : {1}"},
            {"WCC_SCHEMA_STATUS" , "Status sch\u00e9matu z registru : {0} pro tag n\u00e1zvu sch\u00e9matu : {1}"},
            {"WCC_SCHEMA_OWNER" , "Vlastn\u00edk sch\u00e9matu z registru : {0} pro tag n\u00e1zvu sch\u00e9matu : {1}"},
            {"WCC_SCHEMA_STATE" , "Sch\u00e9ma bylo p\u0159evedeno na vy\u0161\u0161\u00ed verzi : {0} pro tag n\u00e1zvu sch\u00e9matu : {1}"},
            {"WCC_UPGRADED" , "Sch\u00e9ma bylo p\u0159evedeno na vy\u0161\u0161\u00ed verzi pro tag n\u00e1zvu sch\u00e9matu : {0}"},
            {"WCC_UPGRADE_VALID" , "P\u0159echod na vy\u0161\u0161\u00ed verzi sch\u00e9matu je platn\u00fd pro tag n\u00e1zvu sch\u00e9matu : {0}"},
            {"WCC_SQL_ERROR" , "B\u011bhem p\u0159echodu na vy\u0161\u0161\u00ed verzi do\u0161lo k chyb\u011b SQL. Sledov\u00e1n\u00ed je {0}"},
            {"WCC_IDC_ERROR" , "B\u011bhem p\u0159echodu na vy\u0161\u0161\u00ed verzi do\u0161lo k chyb\u011b incidentu. Sledov\u00e1n\u00ed je {0}"},
            {"WCC_UNKNOWN_ERROR" , "B\u011bhem p\u0159echodu na vy\u0161\u0161\u00ed verzi do\u0161lo k nezn\u00e1m\u00e9 chyb\u011b. Sledov\u00e1n\u00ed je {0}"},
            {"WCC_ORACLE_HOME_DIR" , "Adres\u00e1\u0159 Oracle Home je : {0}"},
            {"WCC_SOURCE_BIN_DIR" , "Zdrojov\u00fd adres\u00e1\u0159 Bin je : {0}"},
            {"WCC_TARGET_HOME_DIR" , "C\u00edlov\u00fd adres\u00e1\u0159 Bin je : {0}"},
            {"WCC_DB_UNKNOWN_DRIVER" , "Je pou\u017eit\u00fd nezn\u00e1m\u00fd ovlada\u010d DB : {0}"},
            {"WCC_DB_TYPE" , "Typ DB je : {0} pro tag n\u00e1zvu sch\u00e9matu : {1}"},
            {"WCC_DB_DRIVER" , "Ovlada\u010d DB je : {0} pro tag n\u00e1zvu sch\u00e9matu : {1}"},
            {"WCC_DB_CONNECT_STRING" , "\u0158et\u011bzec p\u0159ipojen\u00ed DB je : {0} pro tag n\u00e1zvu sch\u00e9matu : {1}"},
            {"WCC_SCHEMA_USER" , "U\u017eivatel sch\u00e9matu DB je : {0} pro tag n\u00e1zvu sch\u00e9matu : {1}"},
            {"WCC_SCHEMA_PASSWORD" , "Heslo u\u017eivatele sch\u00e9matu DB je : {0} pro tag n\u00e1zvu sch\u00e9matu : {1}"},
            {"WCC_MIGRATE_ITEMS_NUM" , "Po\u010det migrovan\u00fdch polo\u017eek je : {0}"},
            {"WCC_MIGRATE_ITEM_CURRENT_INDEX" , "Polo\u017eka v aktu\u00e1ln\u00edm indexu b\u011bhem migrace : {0}"},
            {"WCC_INVALID_DOMAINDIR" , "Adres\u00e1\u0159 dom\u00e9ny zadan\u00fd u\u017eivatelem nen\u00ed platn\u00fd - {0} "},
            {"WCC_INVALID_DOMAINDIR-ID" , "WCC-0001"},
            {"WCC_INVALID_DOMAINDIR-CAUSE" , "Adres\u00e1\u0159 dom\u00e9ny zadan\u00fd u\u017eivatelem nen\u00ed platn\u00fd"},
            {"WCC_INVALID_DOMAINDIR-ACTION" , "Zadejte platn\u00fd adres\u00e1\u0159 dom\u00e9ny"},
            {"WCC_INVALID_DOMAINDIR-TYPE" , "INCIDENT_ERROR" },

      };
}
