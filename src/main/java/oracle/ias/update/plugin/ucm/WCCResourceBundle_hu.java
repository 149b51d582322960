/*
 * Holds the Hungarian wording for the same message keys that the WCC upgrade plugin's other locale
 * bundles define. Nothing is computed here. A static table built when the class loads maps each
 * key to plain text or a MessageFormat-style pattern, getContents exposes that table, and the
 * static idcVersionInfo returns a fixed string. Code that reports a message looks up the key, then
 * substitutes arguments such as a directory path for {0} and a schema name label for {1}.
 */
package oracle.ias.update.plugin.ucm;

import oracle.ias.update.plugin.ComponentResourceBundle;

/**
 * The key set must stay aligned with the other locales. Only the second element of each row is
 * Hungarian; the first is a lookup key compared exactly, case included.
 */
public class WCCResourceBundle_hu extends ComponentResourceBundle {
	/**
	 * Returns the shared static array, not a fresh one. The rows are mutable Object arrays, so a
	 * caller that altered one would change the text for everyone using this class.
	 */
	@Override
	protected Object[][] getContents() {
		return contents;
	}

	/**
	 * The oPhysicalJarDir parameter is never read. The method is static and returns a constant, so
	 * it gives the same answer whether or not the bundle has been used.
	 */
	public static Object idcVersionInfo(Object oPhysicalJarDir) {
		return "releaseInfo=dev,releaseRevision=$Rev: 152214 $";
	}

	final static Object[][] contents = {
			{ "WCC_IBR_DOMAIN_DIR_LABEL", "K\u00f6nyvt\u00e1r" },
			{
					"WCC_IBR_DOMAIN_DIR_DESC",
					"Adja meg az Oracle WebCenter Content - Inbound Refinery szolg\u00e1ltat\u00e1st tartalmaz\u00f3 tartom\u00e1nyi k\u00f6nyvt\u00e1rt" },
			{ "WCC_ZENDATRA_FILE_FOUND",
					"Az zendatra.cfg f\u00e1jl megtal\u00e1lhat\u00f3 ebben: {0}" },
			{ "WCC_COMPONENT_HDA_FILE_NOT_FOUND",
					"A component.hda f\u00e1jl nem tal\u00e1lhat\u00f3 ebben: {0}" },
			{ "WCC_AUTOINSTALL_FILE_FOUND",
					"Az autoinstall.cfg f\u00e1jl megtal\u00e1lhat\u00f3 ebben: {0}" },
			{ "WCC_ZENDATRA_FILE_NOT_FOUND",
					"Az zendatra.cfg f\u00e1jl nem tal\u00e1lhat\u00f3 ebben: {0}" },
			{ "WCC_AUTOINSTALL_FILE_NOT_FOUND",
					"Az autoinstall.cfg f\u00e1jl nem tal\u00e1lhat\u00f3 ebben: {0}" },
			{ "WCC_AUTOINSTALL_FILE_NOT_FOUND",
					"Az autoinstall.cfg f\u00e1jl nem tal\u00e1lhat\u00f3 ebben: {0}" },
			{ "WCC_REGISTRY_NOT_FOUND",
					"A(z) {0} rendszerle\u00edr\u00f3 adatb\u00e1zis nem tal\u00e1lhat\u00f3" },
			{ "WCC_INVALID_SCHEMA_VERSION",
					"A(z) {0} s\u00e9maverzi\u00f3 nem \u00e9rv\u00e9nyes" },
			{
					"WCC_ALREADY_UPGRADED",
					"A(z) {0} s\u00e9ma m\u00e1r friss\u00edtve lett a(z) {1} verzi\u00f3ra friss\u00edt\u00e9skor" },
			{ "WCC_UPGRADE_ERROR",
					"Hiba a friss\u00edt\u00e9skor, a veremkivonat {0}" },
			{
					"WCC_UPGRADE_DATASOURCE_REQUIRED",
					"Friss\u00edt\u00e9s sz\u00fcks\u00e9ges a(z) {0} tartom\u00e1nyn\u00e1l" },
			{
					"WCC_UPGRADE_PLUGIN_INSTANT",
					"A getPluginInstantiationCount h\u00edv\u00e1sakor a visszaadott \u00e9rt\u00e9k 1" },
			{ "WCC_BIN_DIR_CREATED",
					"A bin k\u00f6nyvt\u00e1r l\u00e9trej\u00f6tt: {0}" },
			{ "WCC_CONFIG_DIR_CREATED",
					"A konfigur\u00e1l\u00e1si k\u00f6nyvt\u00e1r l\u00e9trej\u00f6tt: {0}" },
			{ "WCC_CONFIG_FILE_CREATED", "config.cfg l\u00e9trehozva" },
			{ "WCC_COMPONENT_HDA_CREATED", "components.hda l\u00e9trehozva" },
			{ "WCC_IS_TEMP_FILE_DELETED", "TempFile t\u00f6r\u00f6lve? : {0}" },
			{ "WCC_IS_ZENDATRA_RENAME_DONE",
					"Zendatra.cfg \u00e1tnevez\u00e9se megt\u00f6rt\u00e9nt? : {0}" },
			{
					"WCC_SCHEMA_VERSION",
					"S\u00e9ma verzi\u00f3ja a rendszerle\u00edr\u00f3 adatb\u00e1zisb\u00f3l: {0}, s\u00e9man\u00e9v c\u00edmk\u00e9je: {1}" },
			{
					"WCC_SCHEMA_STATUS",
					"S\u00e9ma \u00e1llapota a rendszerle\u00edr\u00f3 adatb\u00e1zisb\u00f3l: {0}, s\u00e9man\u00e9v c\u00edmk\u00e9je: {1}" },
			{
					"WCC_SCHEMA_OWNER",
					"S\u00e9ma tulajdonosa a rendszerle\u00edr\u00f3 adatb\u00e1zisb\u00f3l: {0}, s\u00e9man\u00e9v c\u00edmk\u00e9je: {1}" },
			{ "WCC_SCHEMA_STATE",
					"A s\u00e9ma friss\u00edtve lett: {0}, s\u00e9man\u00e9v c\u00edmk\u00e9je: {1}" },
			{ "WCC_UPGRADED",
					"S\u00e9ma friss\u00edtve a s\u00e9man\u00e9v c\u00edmk\u00e9j\u00e9n\u00e9l: {0}" },
			{ "WCC_UPGRADE_VALID",
					"A s\u00e9ma friss\u00edt\u00e9se \u00e9rv\u00e9nyes a s\u00e9man\u00e9v c\u00edmk\u00e9j\u00e9n\u00e9l: {0}" },
			{
					"WCC_SQL_ERROR",
					"SQL-hiba t\u00f6rt\u00e9nt a friss\u00edt\u00e9skor, a nyomk\u00f6vet\u00e9s: {0}" },
			{
					"WCC_IDC_ERROR",
					"Esem\u00e9nyhiba t\u00f6rt\u00e9nt a friss\u00edt\u00e9skor, a nyomk\u00f6vet\u00e9s: {0}" },
			{
					"WCC_UNKNOWN_ERROR",
					"Ismeretlen hiba t\u00f6rt\u00e9nt a friss\u00edt\u00e9skor, a nyomk\u00f6vet\u00e9s: {0}" },
			{ "WCC_ORACLE_HOME_DIR", "Oracle alapk\u00f6nyvt\u00e1r: {0}" },
			{ "WCC_SOURCE_BIN_DIR", "Forr\u00e1s bin k\u00f6nyvt\u00e1r: {0}" },
			{ "WCC_TARGET_HOME_DIR", "C\u00e9l bin k\u00f6nyvt\u00e1r: {0}" },
			{
					"WCC_DB_UNKNOWN_DRIVER",
					"Ismeretlen adatb\u00e1zis-illeszt\u0151program haszn\u00e1lata: {0}" },
			{ "WCC_DB_TYPE",
					"Adatb\u00e1zis t\u00edpusa: {0}, s\u00e9man\u00e9v c\u00edmk\u00e9je: {1}" },
			{
					"WCC_DB_DRIVER",
					"Adatb\u00e1zis-illeszt\u0151program: {0}, s\u00e9man\u00e9v c\u00edmk\u00e9je: {1}" },
			{
					"WCC_DB_CONNECT_STRING",
					"Adatb\u00e1zis kapcsolati karakterl\u00e1nca: {0}, s\u00e9man\u00e9v c\u00edmk\u00e9je: {1}" },
			{
					"WCC_SCHEMA_USER",
					"Adatb\u00e1ziss\u00e9ma felhaszn\u00e1l\u00f3ja: {0}, s\u00e9man\u00e9v c\u00edmk\u00e9je: {1}" },
			{
					"WCC_SCHEMA_PASSWORD",
					"Adatb\u00e1ziss\u00e9ma felhaszn\u00e1l\u00f3j\u00e1nak jelszava: {0}, s\u00e9man\u00e9v c\u00edmk\u00e9je: {1}" },
			{ "WCC_MIGRATE_ITEMS_NUM", "Migr\u00e1lt elemek sz\u00e1ma: {0}" },
			{ "WCC_MIGRATE_ITEM_CURRENT_INDEX",
					"Aktu\u00e1lis index\u0171 elem migr\u00e1l\u00e1skor: {0}" },
			{ "WCC_INVALID_DOMAINDIR",
					"A felhaszn\u00e1l\u00f3 \u00e1ltal megadott tartom\u00e1nyi k\u00f6nyvt\u00e1r nem \u00e9rv\u00e9nyes - {0} " },
			{ "WCC_INVALID_DOMAINDIR-ID", "WCC-0001" },
			{
					"WCC_INVALID_DOMAINDIR-CAUSE",
					"A felhaszn\u00e1l\u00f3 \u00e1ltal megadott tartom\u00e1nyi k\u00f6nyvt\u00e1r nem \u00e9rv\u00e9nyes" },
			{ "WCC_INVALID_DOMAINDIR-ACTION",
					"\u00c9rv\u00e9nyes tartom\u00e1nyi k\u00f6nyvt\u00e1rt adjon meg" },
			{ "WCC_INVALID_DOMAINDIR-TYPE", "INCIDENT_ERROR" } };
}
