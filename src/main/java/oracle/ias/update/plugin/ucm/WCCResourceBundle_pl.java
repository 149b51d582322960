/*
 * Supplies Polish message texts for the WCC upgrade plugin as one fixed table of key and text
 * pairs, which the base bundle reads through getContents. The table is built once when the class
 * loads, and every call returns that same array, so all lookups share one state and need no call
 * order. Texts cover domain directory prompts, configuration file checks, schema registry details,
 * database settings, migration progress and errors. Placeholders {0} and {1} are left in the texts
 * for the caller to fill.
 */
package oracle.ias.update.plugin.ucm;

import oracle.ias.update.plugin.ComponentResourceBundle;

/**
 * Declares no fields beyond the static table, so all lookup behaviour beyond supplying rows comes
 * from ComponentResourceBundle.
 */
public class WCCResourceBundle_pl extends ComponentResourceBundle {
  /**
   * This method is used to return the resource bundle contents
   */
    @Override
  protected Object[][] getContents() 
  {
    // Hands back the static array itself, not a copy, so a caller that wrote into a row would
    // change the text every later lookup in this bundle sees.
    return contents;
  }

  /**
   * The argument is never read, so any value, null included, yields the same result.
   */
  public static Object idcVersionInfo(Object iv) 
  {
    // The result is a comma-separated list of name=value pairs, fixed as a literal and never
    // computed at run time.
    return "releaseInfo=dev,releaseRevision=$Rev: 152214 $";
  }

  /**
   * Each row is a two-element array with the key first and the text second. Rows whose keys end in
   * -ID, -CAUSE, -ACTION and -TYPE share the WCC_INVALID_DOMAINDIR prefix, so that one condition
   * carries its message plus those fields as separate rows. The key set matches the other locale
   * tables, so any key resolves in each of them.
   */
  static final Object[][] contents = {
          {"WCC_IBR_DOMAIN_DIR_LABEL", "Katalog"},
          {"WCC_IBR_DOMAIN_DIR_DESC", "Proszę podać katalog domeny, w którym jest zawarty moduł Oracle WebCenter - Inbound Refinery"},
          { "WCC_ZENDATRA_FILE_FOUND","Plik Zendatra.cfg został znaleziony w {0}"},
          { "WCC_COMPONENT_HDA_FILE_NOT_FOUND","Plik Component.hda nie został znaleziony w {0}"},
          { "WCC_AUTOINSTALL_FILE_FOUND","Plik autoinstall.cfg został znaleziony w {0}"},
          { "WCC_ZENDATRA_FILE_NOT_FOUND","Plik Zendatra.cfg nie został znaleziony w {0}"},
                  { "WCC_AUTOINSTALL_FILE_NOT_FOUND","Plik autoinstall.cfg nie został znaleziony w {0}"},
                      { "WCC_AUTOINSTALL_FILE_NOT_FOUND","Plik autoinstall.cfg nie został znaleziony w {0}"},
          { "WCC_REGISTRY_NOT_FOUND","Nie znaleziono rejestru {0}"},
          { "WCC_INVALID_SCHEMA_VERSION","Wersja schematu {0} jest niepoprawna."},
            { "WCC_ALREADY_UPGRADED","Schemat {0} już został uaktualniony podczas uaktualniania do {1}"},
            {"WCC_UPGRADE_ERROR","Błąd podczas uaktualniania; ślad stosu: {0}"},
            {"WCC_UPGRADE_DATASOURCE_REQUIRED","Wymagane uaktualnienie domeny {0}"},
            {"WCC_UPGRADE_PLUGIN_INSTANT","Wywołano getPluginInstantiationCount, zwracana wartość 1"},       
      {"WCC_BIN_DIR_CREATED", "Utworzono katalog \"Bin\": {0}"},         
    {"WCC_CONFIG_DIR_CREATED", "Utworzono katalog \"Config\": {0}"},         
    {"WCC_CONFIG_FILE_CREATED", "Utworzono config.cfg"},         
    {"WCC_COMPONENT_HDA_CREATED", "Utworzono components.hda"}, 
    {"WCC_IS_TEMP_FILE_DELETED", "Czy usunięto plik tymczasowy? : {0}"}, 
            {"WCC_IS_ZENDATRA_RENAME_DONE", "Czy zmieniono nazwę pliku Zendatra.cfg? : {0}"},    
        {"WCC_SCHEMA_VERSION", "Wersja schematu z rejestru: {0} dla znacznika nazwy schematu: {1}"},
    {"WCC_SCHEMA_STATUS", "Status schematu z rejestru: {0} dla znacznika nazwy schematu: {1}"},
    {"WCC_SCHEMA_OWNER", "Właściciel schematu z rejestru: {0} dla znacznika nazwy schematu: {1}"},
    {"WCC_SCHEMA_STATE", "Schemat został uaktualniony: {0} dla znacznika nazwy schematu: {1}"},
    {"WCC_UPGRADED", "Schemat uaktualniony dla znacznika nazwy schematu: {0}"},
    {"WCC_UPGRADE_VALID", "Uaktualnienie schematu obowiązuje dla znacznika nazwy schematu: {0}"},
    {"WCC_SQL_ERROR", "Wystąpił błąd SQL podczas uaktualniania; ślad: {0}"},
    {"WCC_IDC_ERROR", "Wystąpił incydentalny błąd podczas uaktualniania; ślad: {0}"},
    {"WCC_UNKNOWN_ERROR", "Wystąpił nieznany błąd podczas uaktualniania; ślad: {0}"},
    {"WCC_ORACLE_HOME_DIR", "Katalog podstawowy Oracle: {0}"},
    {"WCC_SOURCE_BIN_DIR", "Źródłowy katalog \"Bin\": {0}"},
    {"WCC_TARGET_HOME_DIR", "Docelowy katalog \"Bin\": {0}"},
	{"WCC_DB_UNKNOWN_DRIVER", "Użyto nieznanego sterownika DB:  {0}"},
    {"WCC_DB_TYPE", "Typ DB: {0} dla znacznika nazwy schematu: {1}"},
    {"WCC_DB_DRIVER", "Sterownik DB: {0} dla znacznika nazwy schematu: {1}"},
    {"WCC_DB_CONNECT_STRING", "Opis połączenia z DB: {0} dla znacznika nazwy schematu: {1}"},
    {"WCC_SCHEMA_USER", "Użytkownik schematu DB: {0} dla znacznika nazwy schematu: {1}"},
    {"WCC_SCHEMA_PASSWORD", "Hasło użytkownika schematu DB: {0} dla znacznika nazwy schematu: {1}"},
    {"WCC_MIGRATE_ITEMS_NUM", "Liczba elementów poddanych migracji: {0}"},
    {"WCC_MIGRATE_ITEM_CURRENT_INDEX", "Element przy bieżącym indeksie podczas migracji: {0}"},
            {"WCC_INVALID_DOMAINDIR", "Podany przez użytkownika katalog domeny jest niepoprawny - {0} "},
                {"WCC_INVALID_DOMAINDIR-ID", "WCC-0001"},
                    {"WCC_INVALID_DOMAINDIR-CAUSE", "Podany przez użytkownika katalog domeny jest niepoprawny"},
                    {"WCC_INVALID_DOMAINDIR-ACTION", "Proszę podać poprawny katalog domeny."},
                    {"WCC_INVALID_DOMAINDIR-TYPE", "INCIDENT_ERROR"}
   };
}
