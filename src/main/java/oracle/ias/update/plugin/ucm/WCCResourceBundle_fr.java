/*
 * Provides the French message texts for the WCC update plugin as a static table of key and text
 * pairs, which the inherited base class obtains through getContents. Texts carry numbered
 * placeholders filled in by the caller at lookup time. Many entries double their apostrophes,
 * which matches java.text.MessageFormat quoting. idcVersionInfo is independent of the table and
 * returns a constant revision string.
 */
package oracle.ias.update.plugin.ucm;

import oracle.ias.update.plugin.ComponentResourceBundle;

/**
 * Adds no fields beyond the shared static table, so every instance reports the same French
 * entries.
 */
public class WCCResourceBundle_fr extends ComponentResourceBundle
{

  /**
   * Returns the class-wide contents array itself through this, so every caller sees one shared
   * array object and not a fresh copy.
   */
  protected Object[][] getContents() {
    return this.contents;
  }

  /**
   * Does not use arg in any way; any value, null included, gets back the same literal string.
   */
  public static Object idcVersionInfo(Object arg) {
    return "releaseInfo=dev,releaseRevision=$Rev: 152214 $";
  }

  /**
   * Each inner array pairs a key with its French text. In java.text.MessageFormat a lone
   * apostrophe starts quoted text, so placeholders after it are not replaced, while a doubled one
   * prints a single apostrophe. That is why entries such as WCC_INVALID_DOMAINDIR write n''est and
   * l''utilisateur before {0}. WCC_AUTOINSTALL_FILE_NOT_FOUND is listed twice with the same text,
   * and the suffixed WCC_INVALID_DOMAINDIR keys supply the code, cause, action and type for that
   * one condition.
   */
  static final Object[][] contents = { { "WCC_IBR_DOMAIN_DIR_LABEL", "Répertoire" }, { "WCC_IBR_DOMAIN_DIR_DESC", "Indiquez le répertoire de domaine contenant Oracle WebCenter Content - Inbound Refinery." }, { "WCC_ZENDATRA_FILE_FOUND", "Fichier Zendatra.cfg trouvé dans {0}" }, { "WCC_COMPONENT_HDA_FILE_NOT_FOUND", "Fichier Component.hda introuvable dans {0}" }, { "WCC_AUTOINSTALL_FILE_FOUND", "Fichier autoinstall.cfg trouvé dans {0}" }, { "WCC_ZENDATRA_FILE_NOT_FOUND", "Fichier Zendatra.cfg introuvable dans {0}" }, { "WCC_AUTOINSTALL_FILE_NOT_FOUND", "Fichier autoinstall.cfg introuvable dans {0}" }, { "WCC_AUTOINSTALL_FILE_NOT_FOUND", "Fichier autoinstall.cfg introuvable dans {0}" }, { "WCC_REGISTRY_NOT_FOUND", "Registre {0} introuvable" }, { "WCC_INVALID_SCHEMA_VERSION", "La version de schéma {0} n''est pas valide" }, { "WCC_ALREADY_UPGRADED", "Le schéma {0} a déjà été mis à niveau lors de la mise à niveau vers {1}" }, { "WCC_UPGRADE_ERROR", "Erreur lors de la mise à niveau et la trace de pile est {0}" }, { "WCC_UPGRADE_DATASOURCE_REQUIRED", "Mise à niveau requise pour le domaine {0}" }, { "WCC_UPGRADE_PLUGIN_INSTANT", "getPluginInstantiationCount appelé, renvoi d'une valeur de 1" }, { "WCC_BIN_DIR_CREATED", "Le répertoire Bin est créé : {0}" }, { "WCC_CONFIG_DIR_CREATED", "Le répertoire de configuration est créé : {0}" }, { "WCC_CONFIG_FILE_CREATED", "config.cfg créé" }, { "WCC_COMPONENT_HDA_CREATED", "components.hda créé" }, { "WCC_IS_TEMP_FILE_DELETED", "TempFile supprimé ? : {0}" }, { "WCC_IS_ZENDATRA_RENAME_DONE", "Changement de nom d''Zendatra.cfg terminé ? : {0}" }, { "WCC_SCHEMA_VERSION", "Version de schéma à partir du registre : {0} pour la balise de nom de schéma : {1}" }, { "WCC_SCHEMA_STATUS", "Statut de schéma à partir du registre : {0} pour la balise de nom de schéma : {1}" }, { "WCC_SCHEMA_OWNER", "Propriétaire du schéma à partir du registre : {0} pour la balise de nom de schéma : {1}" }, { "WCC_SCHEMA_STATE", "Le schéma a été mis à niveau : {0} pour la balise de nom de schéma : {1}" }, { "WCC_UPGRADED", "Schéma mis à niveau pour la balise de nom de schéma : {0}" }, { "WCC_UPGRADE_VALID", "La mise à niveau du schéma est valide pour la balise de nom de schéma : {0}" }, { "WCC_SQL_ERROR", "Une erreur SQL est survenue lors de la mise à niveau et la trace est : {0}" }, { "WCC_IDC_ERROR", "Une erreur (incident) est survenue lors de la mise à niveau et la trace est : {0}" }, { "WCC_UNKNOWN_ERROR", "Une erreur inconnue est survenue lors de la mise à niveau et la trace est : {0}" }, { "WCC_ORACLE_HOME_DIR", "Le répertoire de base Oracle est : {0}" }, { "WCC_SOURCE_BIN_DIR", "Le répertoire Bin source est : {0}" }, { "WCC_TARGET_HOME_DIR", "Le répertoire Bin cible est : {0}" }, { "WCC_DB_UNKNOWN_DRIVER", "Un pilote de base de données inconnu est utilisé : {0}" }, { "WCC_DB_TYPE", "Le type de base de données est : {0} pour la balise de nom de schéma : {1}" }, { "WCC_DB_DRIVER", "Le pilote de base de données est : {0} pour la balise de nom de schéma : {1}" }, { "WCC_DB_CONNECT_STRING", "La chaîne de connexion de base de données est : {0} pour la balise de nom de schéma : {1}" }, { "WCC_SCHEMA_USER", "L''utilisateur de schéma de base de données est : {0} pour la balise de nom de schéma : {1}" }, { "WCC_SCHEMA_PASSWORD", "Le mot de passe de l''utilisateur de schéma de base de données est : {0} pour la balise de nom de schéma : {1}" }, { "WCC_MIGRATE_ITEMS_NUM", "Le nombre d''éléments migrés est : {0}" }, { "WCC_MIGRATE_ITEM_CURRENT_INDEX", "Elément à l''index en cours lors de la migration : {0}" }, { "WCC_INVALID_DOMAINDIR", "Le répertoire de domaine fourni par l''utilisateur n''est pas valide - {0} " }, { "WCC_INVALID_DOMAINDIR-ID", "WCC-0001" }, { "WCC_INVALID_DOMAINDIR-CAUSE", "Le répertoire de domaine fourni par l'utilisateur n'est pas valide" }, { "WCC_INVALID_DOMAINDIR-ACTION", "Indiquez un répertoire de domaine valide." }, { "WCC_INVALID_DOMAINDIR-TYPE", "INCIDENT_ERROR" } };
}
