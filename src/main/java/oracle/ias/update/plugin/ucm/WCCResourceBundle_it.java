/*
 * Maps the WCC upgrade plugin's message keys to Italian text, using the same keys and argument
 * positions as the other locale bundles. The table is fixed when the class loads, getContents
 * returns it for lookups, and idcVersionInfo answers with a constant. No method changes any state,
 * so they can be called in any order.
 */
package oracle.ias.update.plugin.ucm;

import oracle.ias.update.plugin.ComponentResourceBundle;

/**
 * To add a message, add a row with the identical key here and in each sibling locale class, since
 * lookups match the key string exactly.
 */
public class WCCResourceBundle_it extends ComponentResourceBundle {
	/**
	 * Returns the live static array, so edits to it would be seen by every later lookup.
	 */
	@Override
	protected Object[][] getContents() {
		return contents;
	}

	/**
	 * Static and independent of both its argument and the bundle contents, so any input, null
	 * included, yields the same string.
	 */
	public static Object idcVersionInfo(Object oPhysicalJarDir) {
		return "releaseInfo=dev,releaseRevision=$Rev: 152214 $";
	}

	/**
	 * Italian elisions need apostrophes, and rows with placeholders write them doubled. For
	 * example, WCC_ALREADY_UPGRADED with arguments "S" and "V" formats to "Lo schema S è stato già
	 * aggiornato durante l'aggiornamento a V". The error rows take the trace text as their only
	 * argument, {0}. The schema and DB rows put the value first and the schema name label second.
	 * The -ID value "WCC-0001" and the -TYPE value "INCIDENT_ERROR" match the other locales
	 * exactly.
	 */
	final static Object[][] contents = {
			{ "WCC_IBR_DOMAIN_DIR_LABEL", "Directory" },
			{
					"WCC_IBR_DOMAIN_DIR_DESC",
					"Immettere la directory del dominio che contiene Oracle WebCenter Content - Inbound Refinery" },
			{ "WCC_ZENDATRA_FILE_FOUND", "File Zendatra.cfg trovato in {0}" },
			{ "WCC_COMPONENT_HDA_FILE_NOT_FOUND",
					"File Component.hda non trovato in {0}" },
			{ "WCC_AUTOINSTALL_FILE_FOUND",
					"File autoinstall.cfg trovato in {0}" },
			{ "WCC_ZENDATRA_FILE_NOT_FOUND",
					"File Zendatra.cfg NON trovato in {0}" },
			{ "WCC_AUTOINSTALL_FILE_NOT_FOUND",
					"File autoinstall.cfg NON trovato in {0}" },
			{ "WCC_AUTOINSTALL_FILE_NOT_FOUND",
					"File autoinstall.cfg NON trovato in {0}" },
			{ "WCC_REGISTRY_NOT_FOUND", "Registro {0} non trovato" },
			{ "WCC_INVALID_SCHEMA_VERSION",
					"La versione dello schema {0} non \u00e8 valida" },
			{
					"WCC_ALREADY_UPGRADED",
					"Lo schema {0} \u00e8 stato gi\u00e0 aggiornato durante l''aggiornamento a {1}" },
			{ "WCC_UPGRADE_ERROR",
					"Errore durante l''aggiornamento; lo stack trace \u00e8 {0}" },
			{
					"WCC_UPGRADE_DATASOURCE_REQUIRED",
					"Aggiornamento richiesto per il dominio {0}" },
			{
					"WCC_UPGRADE_PLUGIN_INSTANT",
					"getPluginInstantiationCount \u00e8 stato chiamato e restituisce il valore 1" },
			{ "WCC_BIN_DIR_CREATED", "Directory bin creata: {0}" },
			{ "WCC_CONFIG_DIR_CREATED",
					"Directory di configurazione creata: {0}" },
			{ "WCC_CONFIG_FILE_CREATED", "config.cfg creato" },
			{ "WCC_COMPONENT_HDA_CREATED", "components.hda creato" },
			{ "WCC_IS_TEMP_FILE_DELETED", "File temporaneo eliminato? {0}" },
			{ "WCC_IS_ZENDATRA_RENAME_DONE",
					"Ridenominazione di Zendatra.cfg eseguita? {0}" },
			{ "WCC_SCHEMA_VERSION",
					"Versione schema dal registro {0} per la tag nome schema: {1}" },
			{ "WCC_SCHEMA_STATUS",
					"Stato dello schema dal registro {0} per la tag nome schema: {1}" },
			{ "WCC_SCHEMA_OWNER",
					"Proprietario dello schema dal registro {0} per la tag nome schema: {1}" },
			{
					"WCC_SCHEMA_STATE",
					"Lo schema \u00e8 stato aggiornato: {0} per la tag nome schema: {1}" },
			{ "WCC_UPGRADED",
					"Schema aggiornato per la tag nome schema: {0}" },
			{
					"WCC_UPGRADE_VALID",
					"Aggiornamento dello schema valido per la tag nome schema: {0}" },
			{
					"WCC_SQL_ERROR",
					"Rilevato errore SQL durante l''aggiornamento; il trace \u00e8: {0}" },
			{
					"WCC_IDC_ERROR",
					"Rilevato errore di incidente durante l''aggiornamento; il trace \u00e8: {0}" },
			{
					"WCC_UNKNOWN_ERROR",
					"Rilevato errore sconosciuto durante l''aggiornamento; il trace \u00e8: {0}" },
			{ "WCC_ORACLE_HOME_DIR", "La directory home Oracle \u00e8: {0}" },
			{ "WCC_SOURCE_BIN_DIR", "La directory bin di origine \u00e8: {0}" },
			{ "WCC_TARGET_HOME_DIR",
					"La directory bin di destinazione \u00e8: {0}" },
			{ "WCC_DB_UNKNOWN_DRIVER", "Usato driver DB sconosciuto: {0}" },
			{ "WCC_DB_TYPE",
					"Il tipo di DB \u00e8 {0} per la tag nome schema: {1}" },
			{ "WCC_DB_DRIVER",
					"Il driver DB \u00e8 {0} per la tag nome schema: {1}" },
			{ "WCC_DB_CONNECT_STRING",
					"La stringa di connessione DB \u00e8 {0} per la tag nome schema: {1}" },
			{ "WCC_SCHEMA_USER",
					"L''utente dello schema DB \u00e8 {0} per la tag nome schema: {1}" },
			{ "WCC_SCHEMA_PASSWORD",
					"La password dell''utente dello schema DB \u00e8 {0} per la tag nome schema: {1}" },
			{ "WCC_MIGRATE_ITEMS_NUM", "Numero degli elementi migrati: {0}" },
			{ "WCC_MIGRATE_ITEM_CURRENT_INDEX",
					"Elemento all''indice corrente durante la migrazione: {0}" },
			{ "WCC_INVALID_DOMAINDIR",
					"La directory di dominio fornita dall''utente non \u00e8 valida - {0} " },
			{ "WCC_INVALID_DOMAINDIR-ID", "WCC-0001" },
			{
					"WCC_INVALID_DOMAINDIR-CAUSE",
					"La directory di dominio fornita dall'utente non \u00e8 valida" },
			{
					"WCC_INVALID_DOMAINDIR-ACTION",
					"Fornire una directory di dominio valida" },
			{ "WCC_INVALID_DOMAINDIR-TYPE", "INCIDENT_ERROR" } };
}
