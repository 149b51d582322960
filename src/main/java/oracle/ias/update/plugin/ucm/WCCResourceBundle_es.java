/*
 * Supplies the Spanish message texts for the WCC update plugin as a fixed table of key and text
 * pairs, which the inherited base class reaches through getContents. Texts hold numbered
 * placeholders such as {0} and {1} that a caller fills in. The table is a static final field
 * shared by every instance, so all instances return the same entries. idcVersionInfo is separate
 * from the table and reports a fixed revision string.
 */
package oracle.ias.update.plugin.ucm;

import oracle.ias.update.plugin.ComponentResourceBundle;

/**
 * Has no instance state of its own; every instance reads the one static table below, so building
 * several instances gives identical results.
 */
public class WCCResourceBundle_es extends ComponentResourceBundle
{

  /**
   * Returns the static contents array itself, reached through this, so every call hands out the
   * same array object rather than a new one, and a change made through it would appear in later
   * calls.
   */
  protected Object[][] getContents() {
    return this.contents;
  }

  /**
   * Ignores arg entirely, null included, and always returns the same literal, so the result never
   * depends on the caller or on the table.
   */
  public static Object idcVersionInfo(Object arg) {
    return "releaseInfo=dev,releaseRevision=$Rev: 152214 $";
  }

  /**
   * Each inner array is one pair: key first, then Spanish text. WCC_AUTOINSTALL_FILE_NOT_FOUND
   * appears twice with identical text, so either pair gives the same message. The
   * WCC_INVALID_DOMAINDIR entries with -ID, -CAUSE, -ACTION and -TYPE appended describe that one
   * condition, and only the base entry takes {0}. Placeholder numbers follow argument order, for
   * example WCC_SCHEMA_VERSION puts the version at {0} and the schema name tag at {1}.
   */
  static final Object[][] contents = { { "WCC_IBR_DOMAIN_DIR_LABEL", "Directorio" }, { "WCC_IBR_DOMAIN_DIR_DESC", "Introduzca el directorio de dominio que contiene el servidor de Oracle WebCenter Content - Conversión de Entrada" }, { "WCC_ZENDATRA_FILE_FOUND", "El archivo Zendatra.cfg se ha encontrado en {0}" }, { "WCC_COMPONENT_HDA_FILE_NOT_FOUND", "El archivo Component.hda no se ha encontrado en {0}" }, { "WCC_AUTOINSTALL_FILE_FOUND", "El archivo autoinstall.cfg se ha encontrado en {0}" }, { "WCC_ZENDATRA_FILE_NOT_FOUND", "El archivo Zendatra.cfg NO se ha encontrado en {0}" }, { "WCC_AUTOINSTALL_FILE_NOT_FOUND", "El archivo autoinstall.cfg NO se ha encontrado en {0}" }, { "WCC_AUTOINSTALL_FILE_NOT_FOUND", "El archivo autoinstall.cfg NO se ha encontrado en {0}" }, { "WCC_REGISTRY_NOT_FOUND", "El registro {0} no se ha encontrado" }, { "WCC_INVALID_SCHEMA_VERSION", "La versión de esquema {0} no es válida" }, { "WCC_ALREADY_UPGRADED", "Ya se ha cambiado la versión del esquema {0} al cambiar la versión a {1}" }, { "WCC_UPGRADE_ERROR", "Error al cambiar la versión y el rastreo de pila es {0}" }, { "WCC_UPGRADE_DATASOURCE_REQUIRED", "Cambio de versión necesario para el dominio {0}" }, { "WCC_UPGRADE_PLUGIN_INSTANT", "Se ha llamado a getPluginInstantiationCount, que ha devuelto un valor de 1" }, { "WCC_BIN_DIR_CREATED", "Se ha creado el directorio bin: {0}" }, { "WCC_CONFIG_DIR_CREATED", "Se ha creado el directorio de configuración:  {0}" }, { "WCC_CONFIG_FILE_CREATED", "Se ha creado config.cfg" }, { "WCC_COMPONENT_HDA_CREATED", "Se ha creado components.hda" }, { "WCC_IS_TEMP_FILE_DELETED", "¿Se ha suprimido el archivo temporal? : {0}" }, { "WCC_IS_ZENDATRA_RENAME_DONE", "¿Se ha realizado el cambio de nombre de Zendatra.cfg? : {0}" }, { "WCC_SCHEMA_VERSION", "Versión de Esquema del Registro : {0} para la Etiqueta de Nombre de Esquema : {1}" }, { "WCC_SCHEMA_STATUS", "Estado del Esquema del Registro : {0} para la Etiqueta de Nombre de Esquema : {1}" }, { "WCC_SCHEMA_OWNER", "Propietario del Esquema del Registro : {0} para la Etiqueta de Nombre de Esquema : {1}" }, { "WCC_SCHEMA_STATE", "Se ha cambiado la versión del esquema : {0} para la Etiqueta de Nombre de Esquema : {1}" }, { "WCC_UPGRADED", "Se ha cambiado la versión del esquema para la Etiqueta de Nombre de Esquema : {0}" }, { "WCC_UPGRADE_VALID", "El cambio de versión del esquema es válido para la Etiqueta de Nombre de Esquema : {0}" }, { "WCC_SQL_ERROR", "Se ha encontrado un Error de SQL al cambiar la versión y el rastreo es: {0}" }, { "WCC_IDC_ERROR", "Se ha encontrado un error de incidente al cambiar la versión y el rastreo es: {0}" }, { "WCC_UNKNOWN_ERROR", "Se ha encontrado un error desconocido al cambiar la versión y el rastreo es: {0}" }, { "WCC_ORACLE_HOME_DIR", "El Directorio Raíz de Oracle es  : {0}" }, { "WCC_SOURCE_BIN_DIR", "El Directorio Bin de Origen es : {0}" }, { "WCC_TARGET_HOME_DIR", "El directorio bin de destino es : {0}" }, { "WCC_DB_UNKNOWN_DRIVER", "Se ha usado un controlador de base de datos desconocido:  {0}" }, { "WCC_DB_TYPE", "El tipo de base de datos es : {0} para la Etiqueta de Nombre de Esquema : {1}" }, { "WCC_DB_DRIVER", "El controlador de base de datos es : {0} para la Etiqueta de Nombre de Esquema : {1}" }, { "WCC_DB_CONNECT_STRING", "La cadena de conexión de base de datos es : {0} para la Etiqueta de Nombre de Esquema : {1}" }, { "WCC_SCHEMA_USER", "El usuario de esquema de base de datos es : {0} para la Etiqueta de Nombre de Esquema: {1}" }, { "WCC_SCHEMA_PASSWORD", "La contraseña del usuario de esquema de base de datos es : {0} para la Etiqueta de Nombre de Esquema : {1}" }, { "WCC_MIGRATE_ITEMS_NUM", "El número de elementos migrados es : {0}" }, { "WCC_MIGRATE_ITEM_CURRENT_INDEX", "Elemento en el índice actual durante la migración : {0}" }, { "WCC_INVALID_DOMAINDIR", "El directorio de dominio proporcionado por el usuario no es válido - {0} " }, { "WCC_INVALID_DOMAINDIR-ID", "WCC-0001" }, { "WCC_INVALID_DOMAINDIR-CAUSE", "El directorio de dominio proporcionado por el usuario no es válido" }, { "WCC_INVALID_DOMAINDIR-ACTION", "Proporcione un directorio de dominio válido" }, { "WCC_INVALID_DOMAINDIR-TYPE", "INCIDENT_ERROR" } };
}
