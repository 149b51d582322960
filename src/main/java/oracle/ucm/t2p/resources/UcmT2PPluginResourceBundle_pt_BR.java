/*
 * Gives Brazilian Portuguese message text for the UCM T2P plugin. ResourceBundle.getBundle picks
 * it for locale pt_BR and places the pt bundle above it as parent. Lookups read the contents table
 * returned by getContents, where public field values serve as keys for the UCM rows and the
 * CLONE-102000 rows carry literal keys.
 */
package oracle.ucm.t2p.resources;

import java.util.ListResourceBundle;

/**
 * Every key in the pt parent is also defined here, so lookups for pt_BR are answered from this
 * table and never reach the parent.
 */
public class UcmT2PPluginResourceBundle_pt_BR extends ListResourceBundle
{
  /**
   * Field values double as the lookup keys. Changing one after class initialization does not rekey
   * contents, which captured the value at that time.
   */
  public static String UCM_100001_INFO = "UCM-100001-INFO";
  public static String UCM_100002_INFO = "UCM-100002-INFO";
  public static String UCM_100003_INFO = "UCM-100003-INFO";
  public static String UCM_100004_INFO = "UCM-100004-INFO";
  public static String UCM_100005_INFO = "UCM-100005-INFO";
  public static String UCM_100006_INFO = "UCM-100006-INFO";
  public static String UCM_100007_INFO = "UCM-100007-INFO";
  public static String UCM_100008_INFO = "UCM-100008-INFO";
  public static String UCM_100009_INFO = "UCM-100009-INFO";
  public static String UCM_100010_INFO = "UCM-100010-INFO";
  public static String UCM_100011_INFO = "UCM-100011-INFO";
  public static String UCM_100012_INFO = "UCM-100012-INFO";
  public static String UCM_100013_INFO = "UCM-100013-INFO";
  public static String UCM_100014_INFO = "UCM-100014-INFO";
  public static String UCM_101001_TRC = "UCM-101001-TRC";
  public static String UCM_101002_TRC = "UCM-101002-TRC";
  
  public static Object idcVersionInfo(Object value)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 120048 $";
  }

  public Object[][] getContents() {
    return contents;
  }

  /**
   * In the return-code messages, {0,number,integer} formats the argument as a whole number. An
   * argument of 0 gives "código de retorno 0.", and 3.5 rounds half-even to "4".
   */
  public static final Object[][] contents = { { UCM_100001_INFO, "Começando a executar plug-in de {0}." }, 
    { UCM_100002_INFO, "Plug-in de execução finalizado para {0}." }, 
    { UCM_100003_INFO, "Implantação do Servidor de Conteúdo encontrada." }, 
    { UCM_100004_INFO, "Implantação de Inbound Refinery encontrada." }, 
    { UCM_100005_INFO, "Nenhum componente encontrado para {0}." }, 
    { UCM_100006_INFO, "Uma configuração de Aplicação não-Fusion foi detectada. A configuração do UCM não será tratada." }, 
    { UCM_100007_INFO, "Grupo do componente do Content Server encontrado no plano de movimentação." }, 
    { UCM_100008_INFO, "Grupo do componente do Inbound Refinery encontrado no plano de movimentação." }, 
    { UCM_100009_INFO, "Nenhum grupo de componentes encontrado no plano de movimentação para {0}." },
    { UCM_100010_INFO, "Provisionando artefatos de CRM retornados do código de retorno {0,number,integer}." }, 
    { UCM_100011_INFO, "Criando provedor do Inbound Refinery retornado do código de retorno {0,number,integer}." }, 
    { UCM_100012_INFO, "Verifique o arquivo de log {0}." }, 
    { UCM_100013_INFO, "Iniciando Content Server em {0}." }, 
    { UCM_100014_INFO, "Iniciando Inbound Refinery em {0}." }, 
    { UCM_101001_TRC, "Arquivo {0} não encontrado no arquivo compactado." }, 
    { UCM_101002_TRC, "Alvo de implantação encontrado {0}." }, 
    {"CLONE-102000-ERR", "Erro de UCMT2P."} , 
    {"CLONE-102000-CAUSE", "Causa de UCMT2P."} , 
    {"CLONE-102000-ACTION", "Ação de UCMT2P."} };
}
