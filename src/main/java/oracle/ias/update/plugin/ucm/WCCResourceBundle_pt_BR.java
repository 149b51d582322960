/*
 * Supplies Brazilian Portuguese message texts for the WCC upgrade plugin, with wording such as
 * "arquivo", "usuário" and "upgrade", as a constant table of key and text pairs that getContents
 * passes to the base bundle. The table is allocated once when the class loads. Every call returns
 * that same instance, so the class holds no changing state and imposes no call order. Messages
 * span domain directory prompts, configuration file checks, schema registry and database details,
 * migration progress and error traces.
 */
package oracle.ias.update.plugin.ucm;

import oracle.ias.update.plugin.ComponentResourceBundle;

/**
 * Contributes only its static table; lookup behaviour beyond supplying rows comes from
 * ComponentResourceBundle.
 */
public class WCCResourceBundle_pt_BR extends ComponentResourceBundle {
  /**
   * This method is used to return the resource bundle contents
   */
    @Override
  protected Object[][] getContents() 
  {
    // Gives out the static array directly rather than a copy, so a write into any row would alter
    // what later lookups in this bundle return.
    return contents;
  }

  /**
   * The parameter is unused, so the outcome does not depend on it and null is accepted.
   */
  public static Object idcVersionInfo(Object iv) 
  {
    // Always returns the same literal of comma-separated name=value pairs.
    return "releaseInfo=dev,releaseRevision=$Rev: 152214 $";
  }

  /**
   * Every row holds a key followed by its text, and texts with {0} or {1} expect that many
   * arguments in that order. WCC_SCHEMA_VERSION, for instance, takes the registry version in {0}
   * and the schema name tag in {1}. Keys with the -ID, -CAUSE, -ACTION and -TYPE suffixes extend
   * WCC_INVALID_DOMAINDIR with extra fields. The key set mirrors the other locale tables, so a
   * lookup of any key finds a text in this one as well.
   */
  static final Object[][] contents = {
      {"WCC_IBR_DOMAIN_DIR_LABEL", "Diretório"},
        {"WCC_IBR_DOMAIN_DIR_DESC","Informe o diretório de domínio que contém o Oracle Webcenter Content - Inbound Refinery"},
          { "WCC_ZENDATRA_FILE_FOUND","O arquivo Zendatra.cfg se encontra em {0}"},
                  { "WCC_COMPONENT_HDA_FILE_NOT_FOUND","O arquivo Component.hda não se encontra em {0}"},
                      { "WCC_AUTOINSTALL_FILE_FOUND","O arquivo autoinstall.cfg se encontra em {0}"},
                          { "WCC_ZENDATRA_FILE_NOT_FOUND","O arquivo Zendatra.cfg NÃO se encontra em {0}"},
                              { "WCC_AUTOINSTALL_FILE_NOT_FOUND","O arquivo autoinstall.cfg NÃO se encontra em {0}"},
                                  { "WCC_AUTOINSTALL_FILE_NOT_FOUND","O arquivo autoinstall.cfg NÃO se encontra em {0}"},
                                      { "WCC_REGISTRY_NOT_FOUND","Registro {0} não encontrado"},
                                      { "WCC_INVALID_SCHEMA_VERSION","A versão do esquema {0} não é válida"},
                                          { "WCC_ALREADY_UPGRADED","O esquema {0} já sofreu upgrade quando foi feito o upgrade para {1}"},
                                              { "WCC_UPGRADE_ERROR","Erro durante o upgrade e o Rastreamento de pilha é {0}"},
                                                  { "WCC_UPGRADE_DATASOURCE_REQUIRED","Upgrade necessário para o domínio {0}"},
                                                      { "WCC_UPGRADE_PLUGIN_INSTANT","getPluginInstantiationCount chamado; retornando o valor 1"},
          {"WCC_BIN_DIR_CREATED", "O Diretório Bin foi criado: {0}"},
          {"WCC_CONFIG_DIR_CREATED", "O Diretório Config foi criado: {0}"},
          {"WCC_CONFIG_FILE_CREATED", "config.cfg foi criado"},
          {"WCC_COMPONENT_HDA_CREATED", "components.hda foi criado"},
          {"WCC_IS_TEMP_FILE_DELETED", "TempFile foi excluído?: {0}"},
          {"WCC_IS_ZENDATRA_RENAME_DONE", "A nova nomeação de Zendatra.cfg foi feita?: {0}"},
    {"WCC_SCHEMA_VERSION", "Versão do esquema no Registro: {0} para a Tag de Nome de Esquema: {1}"},
    {"WCC_SCHEMA_STATUS", "Status do esquema no Registro: {0} para a Tag de Nome de Esquema: {1}"},
    {"WCC_SCHEMA_OWNER", "Proprietário do esquema no Registro: {0} para a Tag de Nome de Esquema: {1}"},
     {"WCC_SCHEMA_STATE", "O esquema sofreu upgrade: {0} para a Tag de Nome de Esquema: {1}"},
    {"WCC_UPGRADED", "Upgrade do Esquema Feito para a Tag de Nome de Esquema: {0}"},
    {"WCC_UPGRADE_VALID", "O Upgrade do Esquema É Válido para Tag de Nome de Esquema: {0}"},
    {"WCC_SQL_ERROR", "Erro de SQL encontrado ao fazer upgrade e o rastreamento é: {0}"},
    {"WCC_IDC_ERROR", "Erro de incidente encontrado ao fazer upgrade e o rastreamento é: {0}"},
    {"WCC_UNKNOWN_ERROR", "Erro desconhecido encontrado ao fazer upgrade e o rastreamento é: {0}"},
    {"WCC_ORACLE_HOME_DIR", "O Diretório do Oracle Home é: {0}"},
    {"WCC_SOURCE_BIN_DIR", "O diretório bin de origem é: {0}"},
    {"WCC_TARGET_HOME_DIR", "O Diretório bin de destino é: {0}"},
	{"WCC_DB_UNKNOWN_DRIVER", "Um driver de BD desconhecido foi usado: {0}"},
    {"WCC_DB_TYPE", "O tipo de BD é: {0} para a Tag de Nome de Esquema: {1}"},
    {"WCC_DB_DRIVER", "O driver de BD é: {0} para a Tag de Nome de Esquema: {1}"},
    {"WCC_DB_CONNECT_STRING", "A String de conexão de BD é: {0} para a Tag de Nome de Esquema: {1}"},
    {"WCC_SCHEMA_USER", "O usuário do esquema de BD é: {0} para a Tag de Nome de Esquema: {1}"},
    {"WCC_SCHEMA_PASSWORD", "A senha do usuário do esquema de BD é: {0} para a Tag de Nome de Esquema: {1}"},
    {"WCC_MIGRATE_ITEMS_NUM", "O número de itens migrados é: {0}"},
    {"WCC_MIGRATE_ITEM_CURRENT_INDEX", "Item no índice atual durante a migração: {0}"},
            {"WCC_INVALID_DOMAINDIR", "O diretório de domínio fornecido pelo usuário não é válido - {0} "},
                    {"WCC_INVALID_DOMAINDIR-ID", "WCC-0001"},
                        {"WCC_INVALID_DOMAINDIR-CAUSE", "O diretório de domínio fornecido pelo usuário não é válido"},
                    {"WCC_INVALID_DOMAINDIR-ACTION", "Forneça um diretório de domínio válido"},
                    {"WCC_INVALID_DOMAINDIR-TYPE", "INCIDENT_ERROR"}
  };
}
