package oracle.ias.update.plugin.ucm;

import oracle.ias.update.plugin.ComponentResourceBundle;

/**
 * Keys must match those of the sibling language classes such as WCCResourceBundle_sv, because
 * lookups go by key and only the value text differs per language.
 */
public class WCCResourceBundle_sk extends ComponentResourceBundle {
   
   /**
    * Returns the shared static array itself rather than a copy, so every caller sees the same
    * rows; changing an element at runtime would change the text for all users of this class.
    */
   @Override
   protected Object[][] getContents() { return contents; }

    /**
     * Ignores its argument entirely and always yields the same comma-joined key=value string, so
     * passing null is harmless.
     */
    public static Object idcVersionInfo(Object arg) {
	// Both operands are string literals, so the compiler folds the concatenation into a single
	// constant; the $Rev: ... $ part is kept verbatim as text.
	return (("releaseInfo=dev" + ",") + "releaseRevision=$Rev: 152214 $");
    }

    /**
     * Each inner array holds exactly two elements, key first and value second. Most values are log
     * or status lines with {0} or {1} slots. For example, the WCC_DB_TYPE pattern puts the
     * database type in slot {0} and the schema name tag in slot {1}. The rows sharing the base
     * WCC_INVALID_DOMAINDIR, with -ID, -CAUSE, -ACTION and -TYPE suffixes, together describe one
     * error: its code, cause, suggested action and category. The first of those rows joins "... -
     * " with "{0} " at compile time, so the finished message ends with the argument followed by a
     * trailing space.
     */
    static final Object[][] contents = {
    { "WCC_IBR_DOMAIN_DIR_LABEL", "Adres\u00e1r"},
    { "WCC_IBR_DOMAIN_DIR_DESC", "Zadajte adres\u00e1r dom\u00e9ny, ktor\u00fd obsahuje Oracle WebCenter Content - Inbound Refinery"},
    { "WCC_ZENDATRA_FILE_FOUND", "S\u00fabor Zendatra.cfg sa na\u0161iel v umiestnen\u00ed {0}"},
    { "WCC_COMPONENT_HDA_FILE_NOT_FOUND", "S\u00fabor Component.hda sa nena\u0161iel v umiestnen\u00ed {0}"},
    { "WCC_AUTOINSTALL_FILE_FOUND", "S\u00fabor autoinstall.cfg sa na\u0161iel v umiestnen\u00ed {0}"},
    { "WCC_ZENDATRA_FILE_NOT_FOUND", "S\u00fabor Zendatra.cfg sa NENA\u0160IEL v umiestnen\u00ed {0}"},
    { "WCC_AUTOINSTALL_FILE_NOT_FOUND", "S\u00fabor autoinstall.cfg sa NENA\u0160IEL v umiestnen\u00ed {0}"},
    { "WCC_AUTOINSTALL_FILE_NOT_FOUND", "S\u00fabor autoinstall.cfg sa NENA\u0160IEL v umiestnen\u00ed {0}"},
    { "WCC_REGISTRY_NOT_FOUND", "Register {0} sa nena\u0161iel"},
    { "WCC_INVALID_SCHEMA_VERSION", "Verzia sch\u00e9my {0} nie je platn\u00e1"},
    { "WCC_ALREADY_UPGRADED", "Verzia sch\u00e9my {0} je u\u017e zv\u00fd\u0161en\u00e1 pri zvy\u0161ovan\u00ed na verziu {1}"},
    { "WCC_UPGRADE_ERROR", "Chyba po\u010das zvy\u0161ovania verzie a trasovanie z\u00e1sobn\u00edka je {0}"},
    { "WCC_UPGRADE_DATASOURCE_REQUIRED", "Vy\u017eaduje sa zv\u00fd\u0161enie verzie pre dom\u00e9nu {0}"},
    { "WCC_UPGRADE_PLUGIN_INSTANT", "Volala sa met\u00f3da getPluginInstantiationCount, vr\u00e1tila sa hodnota 1"},
    { "WCC_BIN_DIR_CREATED", "Adres\u00e1r bin je vytvoren\u00fd: {0}"},
    { "WCC_CONFIG_DIR_CREATED", "Adres\u00e1r konfigur\u00e1cie je vytvoren\u00fd: {0}"},
    { "WCC_CONFIG_FILE_CREATED", "S\u00fabor config.cfg je vytvoren\u00fd"},
    { "WCC_COMPONENT_HDA_CREATED", "S\u00fabor components.hda je vytvoren\u00fd"},
    { "WCC_IS_TEMP_FILE_DELETED", "Je objekt TempFile odstr\u00e1nen\u00fd? {0}"},
    { "WCC_IS_ZENDATRA_RENAME_DONE", "Je premenovanie s\u00faboru Zendatra.cfg dokon\u010den\u00e9? {0}"},
    { "WCC_SCHEMA_VERSION", "Verzia sch\u00e9my z registra {0} pre zna\u010dku n\u00e1zvu sch\u00e9my {1}"},
    { "WCC_SCHEMA_STATUS", "Stav sch\u00e9my z registra {0} pre zna\u010dku n\u00e1zvu sch\u00e9my {1}"},
    { "WCC_SCHEMA_OWNER", "Vlastn\u00edk sch\u00e9my z registra {0} pre zna\u010dku n\u00e1zvu sch\u00e9my {1}"},
    { "WCC_SCHEMA_STATE", "Verzia sch\u00e9my sa zv\u00fd\u0161ila ({0}) pre zna\u010dku n\u00e1zvu sch\u00e9my {1}"},
    { "WCC_UPGRADED", "Verzia sch\u00e9my sa zv\u00fd\u0161ila pre zna\u010dku n\u00e1zvu sch\u00e9my {0}"},
    { "WCC_UPGRADE_VALID", "Zv\u00fd\u0161enie verzie sch\u00e9my je platn\u00e9 pre zna\u010dku n\u00e1zvu sch\u00e9my {0}"},
    { "WCC_SQL_ERROR", "Po\u010das zvy\u0161ovania verzie sa vyskytla chyba SQL a trasovanie je {0}"},
    { "WCC_IDC_ERROR", "Po\u010das zvy\u0161ovania verzie sa vyskytla chyba incidentu a trasovanie je {0}"},
    { "WCC_UNKNOWN_ERROR", "Po\u010das zvy\u0161ovania verzie sa vyskytla nezn\u00e1ma chyba a trasovanie je {0}"},
    { "WCC_ORACLE_HOME_DIR", "Domovsk\u00fd adres\u00e1r Oracle je: {0}"},
    { "WCC_SOURCE_BIN_DIR", "Zdrojov\u00fd adres\u00e1r bin je: {0}"},
    { "WCC_TARGET_HOME_DIR", "Cie\u013eov\u00fd adres\u00e1r bin je: {0}"},
    { "WCC_DB_UNKNOWN_DRIVER", "Pou\u017eil sa nezn\u00e1my ovl\u00e1da\u010d datab\u00e1zy: {0}"},
    { "WCC_DB_TYPE", "Typ datab\u00e1zy je {0} pre zna\u010dku n\u00e1zvu sch\u00e9my: {1}"},
    { "WCC_DB_DRIVER", "Ovl\u00e1da\u010d datab\u00e1zy je {0} pre zna\u010dku n\u00e1zvu sch\u00e9my: {1}"},
    { "WCC_DB_CONNECT_STRING", "Re\u0165azec pripojenia datab\u00e1zy je {0} pre zna\u010dku n\u00e1zvu sch\u00e9my: {1}"},
    { "WCC_SCHEMA_USER", "Pou\u017e\u00edvate\u013e sch\u00e9my datab\u00e1zy je {0} pre zna\u010dku n\u00e1zvu sch\u00e9my: {1}"},
    { "WCC_SCHEMA_PASSWORD", "Heslo pou\u017e\u00edvate\u013ea sch\u00e9my datab\u00e1zy je {0} pre zna\u010dku n\u00e1zvu sch\u00e9my: {1}"},
    { "WCC_MIGRATE_ITEMS_NUM", "Po\u010det migrovan\u00fdch polo\u017eiek je {0}"},
    { "WCC_MIGRATE_ITEM_CURRENT_INDEX", "Polo\u017eka v aktu\u00e1lnom indexe po\u010das migr\u00e1cie: {0}"},
    // Invalid domain directory exception
    { "WCC_INVALID_DOMAINDIR",               "Adres\u00e1r dom\u00e9ny zadan\u00fd pou\u017e\u00edvate\u013eom nie je platn\u00fd - " + "{0} " },
    { "WCC_INVALID_DOMAINDIR-ID" ,           "WCC-0001" },
    { "WCC_INVALID_DOMAINDIR-CAUSE",         "Adres\u00e1r dom\u00e9ny zadan\u00fd pou\u017e\u00edvate\u013eom nie je platn\u00fd" },
    { "WCC_INVALID_DOMAINDIR-ACTION",        "Zadajte platn\u00fd adres\u00e1r dom\u00e9ny" },
    { "WCC_INVALID_DOMAINDIR-TYPE",          "INCIDENT_ERROR"},

    };

    
}
