/*
 * Supplies Portuguese message texts for the WCC upgrade plugin, using European wording such as
 * "ficheiro" and "utilizador", as a fixed table of key and text pairs exposed through getContents.
 * The array is created once at class load and returned unchanged on each call, so no call order or
 * per-call state is involved. Entries describe directory prompts, checks for Zendatra.cfg,
 * Component.hda and autoinstall.cfg, schema registry values, database settings, migration counts
 * and upgrade errors. Numbered placeholders mark where the caller's values go.
 */
package oracle.ias.update.plugin.ucm;

import oracle.ias.update.plugin.ComponentResourceBundle;

/**
 * Adds only the static table; lookup behaviour beyond supplying rows is inherited from
 * ComponentResourceBundle.
 */
public class WCCResourceBundle_pt extends ComponentResourceBundle {
  /**
   * This method is used to return the resource bundle contents
   */
    @Override
  protected Object[][] getContents() 
  {
    // Returns the shared static array by reference, so edits made through the returned value would
    // reach every later lookup for this locale.
    return contents;
  }

  /**
   * Ignores iv entirely; the same string comes back for null or any other argument.
   */
  public static Object idcVersionInfo(Object iv) 
  {
    // The returned value is a constant literal of comma-separated name=value pairs, identical on
    // every call.
    return "releaseInfo=dev,releaseRevision=$Rev: 152214 $";
  }

  /**
   * Rows pair a key string with its Portuguese text. Where two placeholders appear, their order
   * follows the key, not the sentence: WCC_ALREADY_UPGRADED puts the schema in {0} and the target
   * in {1}. The WCC_INVALID_DOMAINDIR rows with -ID, -CAUSE, -ACTION and -TYPE suffixes hold extra
   * fields for that one condition. Keeping these keys aligned with the other locale tables lets
   * every key resolve here too.
   */
  static final Object[][] contents = {
      {"WCC_IBR_DOMAIN_DIR_LABEL", "Diretório"},
        {"WCC_IBR_DOMAIN_DIR_DESC","Introduzir o diretório do domínio que contém o Oracle WebCenter Content - Inbound Refinery"},
          { "WCC_ZENDATRA_FILE_FOUND","O ficheiro Zendatra.cfg foi encontrado em {0}"},
                  { "WCC_COMPONENT_HDA_FILE_NOT_FOUND","O ficheiro Component.hda não foi encontrado em {0}"},
                      { "WCC_AUTOINSTALL_FILE_FOUND","O ficheiro autoinstall.cfg foi encontrado em {0}"},
                          { "WCC_ZENDATRA_FILE_NOT_FOUND","O ficheiro Zendatra.cfg NÃO foi encontrado em {0}"},
                              { "WCC_AUTOINSTALL_FILE_NOT_FOUND","O ficheiro autoinstall.cfg NÃO foi encontrado em {0}"},
                                  { "WCC_AUTOINSTALL_FILE_NOT_FOUND","O ficheiro autoinstall.cfg NÃO foi encontrado em {0}"},
                                      { "WCC_REGISTRY_NOT_FOUND","O registo {0} não foi encontrado"},
                                      { "WCC_INVALID_SCHEMA_VERSION","A versão do schema {0} não é válida"},
                                          { "WCC_ALREADY_UPGRADED","O schema {0} já foi atualizado ao atualizar para {1}"},
                                              { "WCC_UPGRADE_ERROR","Erro ao atualizar e o Diagnóstico da pilha é {0}"},
                                                  { "WCC_UPGRADE_DATASOURCE_REQUIRED","Atualização necessária para o domínio {0}"},
                                                      { "WCC_UPGRADE_PLUGIN_INSTANT","getPluginInstantiationCount chamado; a devolver um valor de 1"},
          {"WCC_BIN_DIR_CREATED", "O Diretório Bin foi criado: {0}"},
          {"WCC_CONFIG_DIR_CREATED", "O Diretório Config foi criado:  {0}"},
          {"WCC_CONFIG_FILE_CREATED", "config.cfg foi criado"},
          {"WCC_COMPONENT_HDA_CREATED", "components.hda foi criado"},
          {"WCC_IS_TEMP_FILE_DELETED", "O TempFile foi apagado? : {0}"},
          {"WCC_IS_ZENDATRA_RENAME_DONE", "A renomeação de Zendatra.cfg foi efetuada? : {0}"},
    {"WCC_SCHEMA_VERSION", "Versão do Schema do Registo: {0} para o Identificador do Nome do Schema: {1}"},
    {"WCC_SCHEMA_STATUS", "Estado do Schema do Registo: {0} para o Identificador do Nome do Schema: {1}"},
    {"WCC_SCHEMA_OWNER", "Proprietário do Schema do Registo: {0} para o Identificador do Nome do Schema: {1}"},
     {"WCC_SCHEMA_STATE", "O Schema foi atualizado: {0} para o Identificador do Nome do Schema: {1}"},
    {"WCC_UPGRADED", "Schema Atualizado para o Identificador do Nome do Schema: {0}"},
    {"WCC_UPGRADE_VALID", "Atualização do Schema Válida para o Identificador do Nome do Schema: {0}"},
    {"WCC_SQL_ERROR", "Foi encontrado um Erro de SQL ao atualizar e o diagnóstico é: {0}"},
    {"WCC_IDC_ERROR", "Foi encontrado um Erro de incidente ao atualizar e o diagnóstico é: {0}"},
    {"WCC_UNKNOWN_ERROR", "Foi encontrado um Erro desconhecido ao atualizar e o diagnóstico é: {0}"},
    {"WCC_ORACLE_HOME_DIR", "O Diretório Oracle Home é: {0}"},
    {"WCC_SOURCE_BIN_DIR", "O Diretório bin de origem é: {0}"},
    {"WCC_TARGET_HOME_DIR", "O Diretório Bin de Destino é: {0}"},
	{"WCC_DB_UNKNOWN_DRIVER", "Foi utilizado um driver de BD desconhecido: {0}"},
    {"WCC_DB_TYPE", "O tipo de BD é: {0} para o Identificador do Nome do Schema: {1}"},
    {"WCC_DB_DRIVER", "O driver de BD é: {0} para o Identificador do Nome do Schema: {1}"},
    {"WCC_DB_CONNECT_STRING", "A Cadeia de Caracteres de ligação à BD é: {0} para o Identificador do Nome do Schema: {1}"},
    {"WCC_SCHEMA_USER", "O utilizador do schema da BD é: {0} para o Identificador do Nome do Schema: {1}"},
    {"WCC_SCHEMA_PASSWORD", "A senha do utilizador do schema da BD é: {0} para o Identificador do Nome do Schema: {1}"},
    {"WCC_MIGRATE_ITEMS_NUM", "O número de itens migrados é: {0}"},
    {"WCC_MIGRATE_ITEM_CURRENT_INDEX", "Item no índice atual ao migrar: {0}"},
            {"WCC_INVALID_DOMAINDIR", "O diretório do domínio fornecido pelo utilizador não é válido - {0} "},
                 {"WCC_INVALID_DOMAINDIR-ID", "WCC-0001"},
                     {"WCC_INVALID_DOMAINDIR-CAUSE", "O diretório do domínio fornecido pelo utilizador não é válido"},
                     {"WCC_INVALID_DOMAINDIR-ACTION", "Forneça um diretório de domínio válido"},
                     {"WCC_INVALID_DOMAINDIR-TYPE", "INCIDENT_ERROR"}
  };
}
