/*
 * Supplies the Canadian French wording for the WCC upgrade plugin's messages as a fixed table of
 * key and message pairs. A caller asks for a key and gets back a pattern, then fills the {0} and
 * {1} slots with values such as paths, schema name labels, versions or trace text. The table is
 * built once by a static initializer, and every method only reads it or returns a constant, so no
 * call order matters.
 */
package oracle.ias.update.plugin.ucm;

import oracle.ias.update.plugin.ComponentResourceBundle;

/**
 * The class name ends in the locale suffix form that java.util.ResourceBundle lookup matches on.
 * The keys must therefore be the same strings as in the sibling locale classes, because a key
 * spelled even slightly differently will not be found here.
 */
public class WCCResourceBundle_fr_CA extends ComponentResourceBundle {
	/**
	 * Returns the static array itself rather than a copy. Every lookup reads the same rows, so
	 * anything that wrote into the returned array would change the messages for all later callers.
	 */
	@Override
	protected Object[][] getContents() {
		return contents;
	}

	/**
	 * Never reads its argument. It returns the same constant string on every call, whatever is
	 * passed, null included.
	 */
	public static Object idcVersionInfo(Object oPhysicalJarDir) {
		// The result is a comma-separated list of name=value pairs, and the text is identical in
		// the hu and it bundles.
		return "releaseInfo=dev,releaseRevision=$Rev: 152214 $";
	}

	final static Object[][] contents = {
			{ "WCC_IBR_DOMAIN_DIR_LABEL", "R\u00e9pertoire" },
			{
					"WCC_IBR_DOMAIN_DIR_DESC",
					"Entrer le r\u00e9pertoire de domaine contenant Oracle WebCenter Content - Inbound Refinery" },
			{ "WCC_ZENDATRA_FILE_FOUND",
					"Le fichier Zendatra.cfg a \u00e9t\u00e9 trouv\u00e9 dans {0}" },
			{ "WCC_COMPONENT_HDA_FILE_NOT_FOUND",
					"Le fichier Component.hda est introuvable dans {0}" },
			{ "WCC_AUTOINSTALL_FILE_FOUND",
					"Le fichier autoinstall.cfg a \u00e9t\u00e9 trouv\u00e9 dans {0}" },
			{ "WCC_ZENDATRA_FILE_NOT_FOUND",
					"Le fichier Zendatra.cfg est introuvable dans {0}" },
			{ "WCC_AUTOINSTALL_FILE_NOT_FOUND",
					"Le fichier autoinstall.cfg est introuvable dans {0}" },
			{ "WCC_AUTOINSTALL_FILE_NOT_FOUND",
					"Le fichier autoinstall.cfg est introuvable dans {0}" },
			{ "WCC_REGISTRY_NOT_FOUND", "Registre {0} introuvable" },
			{ "WCC_INVALID_SCHEMA_VERSION",
					"La version de sch\u00e9ma {0} n''est pas valide" },
			{
					"WCC_ALREADY_UPGRADED",
					"Le sch\u00e9ma {0} a \u00e9t\u00e9 mis \u00e0 niveau lors de la mise \u00e0 niveau vers {1}" },
			{ "WCC_UPGRADE_ERROR",
					"Erreur lors de la mise \u00e0 niveau; la trace de la pile est {0}" },
			{
					"WCC_UPGRADE_DATASOURCE_REQUIRED",
					"Mise \u00e0 niveau requise pour le domaine {0}" },
			{
					"WCC_UPGRADE_PLUGIN_INSTANT",
					"getPluginInstantiationCount a \u00e9t\u00e9 appel\u00e9, valeur de 1 retourn\u00e9e" },
			{ "WCC_BIN_DIR_CREATED", "R\u00e9pertoire bin cr\u00e9\u00e9 : {0}" },
			{ "WCC_CONFIG_DIR_CREATED",
					"R\u00e9pertoire config cr\u00e9\u00e9 :  {0}" },
			{ "WCC_CONFIG_FILE_CREATED",
					"config.cfg a \u00e9t\u00e9 cr\u00e9\u00e9" },
			{ "WCC_COMPONENT_HDA_CREATED",
					"components.hda a \u00e9t\u00e9 cr\u00e9\u00e9" },
			{ "WCC_IS_TEMP_FILE_DELETED", "TempFile supprim\u00e9? : {0}" },
			{ "WCC_IS_ZENDATRA_RENAME_DONE",
					"Zendatra.cfg renomm\u00e9? : {0}" },
			{
					"WCC_SCHEMA_VERSION",
					"Version de sch\u00e9ma depuis le registre : {0} pour l''\u00e9tiquette de nom de sch\u00e9ma : {1}" },
			{
					"WCC_SCHEMA_STATUS",
					"Statut du sch\u00e9ma depuis le registre : {0} pour l''\u00e9tiquette de nom de sch\u00e9ma : {1}" },
			{
					"WCC_SCHEMA_OWNER",
					"Responsable du sch\u00e9ma depuis le registre : {0} pour l''\u00e9tiquette de nom de sch\u00e9ma : {1}" },
			{
					"WCC_SCHEMA_STATE",
					"Le sch\u00e9ma a \u00e9t\u00e9 mis \u00e0 niveau : {0} pour l''\u00e9tiquette de nom de sch\u00e9ma : {1}" },
			{
					"WCC_UPGRADED",
					"Sch\u00e9ma mis \u00e0 niveau pour l''\u00e9tiquette de nom de sch\u00e9ma : {0}" },
			{
					"WCC_UPGRADE_VALID",
					"La mise \u00e0 niveau du sch\u00e9ma est valide pour l''\u00e9tiquette de nom de sch\u00e9ma : {0}" },
			{
					"WCC_SQL_ERROR",
					"Une erreur SQL est survenue lors de la mise \u00e0 niveau; la trace est : {0}" },
			{
					"WCC_IDC_ERROR",
					"Une erreur de type incident est survenue lors de la mise \u00e0 niveau; la trace est : {0}" },
			{
					"WCC_UNKNOWN_ERROR",
					"Une erreur inconnue est survenue lors de la mise \u00e0 niveau; la trace est : {0}" },
			{ "WCC_ORACLE_HOME_DIR",
					"Le r\u00e9pertoire de base Oracle est {0}" },
			{ "WCC_SOURCE_BIN_DIR", "Le r\u00e9pertoire Bin source est {0}" },
			{ "WCC_TARGET_HOME_DIR",
					"Le r\u00e9pertoire bin cible est {0}" },
			{ "WCC_DB_UNKNOWN_DRIVER",
					"Un pilote de base de donn\u00e9es inconnu est utilis\u00e9 : {0}" },
			{
					"WCC_DB_TYPE",
					"Le type de base de donn\u00e9es est : {0} pour l''\u00e9tiquette de nom de sch\u00e9ma : {1}" },
			{
					"WCC_DB_DRIVER",
					"Le pilote de base de donn\u00e9es est : {0} pour l''\u00e9tiquette de nom de sch\u00e9ma : {1}" },
			{
					"WCC_DB_CONNECT_STRING",
					"La cha\u00eene de connexion \u00e0 la base de donn\u00e9es est : {0} pour l''\u00e9tiquette de nom de sch\u00e9ma : {1}" },
			{
					"WCC_SCHEMA_USER",
					"L''utilisateur de sch\u00e9ma de base de donn\u00e9es est : {0} pour l''\u00e9tiquette de nom de sch\u00e9ma : {1}" },
			{
					"WCC_SCHEMA_PASSWORD",
					"Le mot de passe de l''utilisateur de sch\u00e9ma de base de donn\u00e9es est : {0} pour l''\u00e9tiquette de nom de sch\u00e9ma : {1}" },
			{ "WCC_MIGRATE_ITEMS_NUM",
					"Nombre d''\u00e9l\u00e9ments migr\u00e9s : {0}" },
			{
					"WCC_MIGRATE_ITEM_CURRENT_INDEX",
					"\u00c9l\u00e9ment \u00e0 l''index courant pendant la migration : {0}" },
			{
					"WCC_INVALID_DOMAINDIR",
					"Le r\u00e9pertoire de domaine fourni par l''utilisateur n''est pas valide - {0} " },
			{ "WCC_INVALID_DOMAINDIR-ID", "WCC-0001" },
			{
					"WCC_INVALID_DOMAINDIR-CAUSE",
					"Le r\u00e9pertoire de domaine fourni par l'utilisateur n'est pas valide" },
			{
					"WCC_INVALID_DOMAINDIR-ACTION",
					"Indiquez un r\u00e9pertoire de domaine valide." },
			{ "WCC_INVALID_DOMAINDIR-TYPE", "INCIDENT_ERROR" } };
}
