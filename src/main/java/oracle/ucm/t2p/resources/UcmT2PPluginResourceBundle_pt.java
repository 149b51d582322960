/*
 * Maps the UCM T2P plugin's message keys to European Portuguese text for ResourceBundle lookups
 * with locale language pt. getContents exposes the contents table, where the sixteen UCM keys come
 * from the public fields declared above it and the three CLONE-102000 entries use literal keys. It
 * is also the parent of the pt_BR bundle, so any key that bundle lacked would be answered here.
 */
package oracle.ucm.t2p.resources;

import java.util.ListResourceBundle;

public class UcmT2PPluginResourceBundle_pt extends ListResourceBundle
{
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
  
  /**
   * Returns one fixed string on every call; the parameter is never read.
   */
  public static Object idcVersionInfo(Object value)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 120048 $";
  }

  /**
   * ListResourceBundle calls this to obtain its entries. Because it returns the shared static
   * array, every instance sees the same table.
   */
  public Object[][] getContents() {
    return contents;
  }

  /**
   * In each row the first element is the key and the second is the message. {0} receives the first
   * format argument, so UCM_100013_INFO with the argument host1 reads "A iniciar o Content Server
   * em host1."
   */
  public static final Object[][] contents = { { UCM_100001_INFO, "A iniciar a execução do plugin para {0}." }, 
    { UCM_100002_INFO, "A execução do plugin para {0} foi concluída." }, 
    { UCM_100003_INFO, "Foi encontrada a distribuição do Content Server." }, 
    { UCM_100004_INFO, "Foi encontrada a distribuição do Inbound Refinery." }, 
    { UCM_100005_INFO, "Não foi encontrado nenhum componente para {0}." }, 
    { UCM_100006_INFO, "Foi detetada uma configuração de Aplicação não Fusion. A configuração do UCM não será tratada." }, 
    { UCM_100007_INFO, "Foi encontrado um grupo de componentes do Content Server no plano de deslocação." }, 
    { UCM_100008_INFO, "Foi encontrado um grupo de componentes do Inbound Refinery no plano de deslocação." }, 
    { UCM_100009_INFO, "Não foram encontrados grupos de componentes no plano de deslocação para {0}." }, 
    { UCM_100010_INFO, "A provisão de artefactos do CRM devolveu o código de retorno {0,number,integer}." }, 
    { UCM_100011_INFO, "A criação do fornecedor do Inbound Refinery devolveu o código de retorno {0,number,integer}." }, 
    { UCM_100012_INFO, "Consulte o ficheiro de diário {0}." }, 
    { UCM_100013_INFO, "A iniciar o Content Server em {0}." }, 
    { UCM_100014_INFO, "A iniciar o Inbound Refinery em {0}." }, 
    { UCM_101001_TRC, "O ficheiro {0} não foi encontrado no arquivo." }, 
    { UCM_101002_TRC, "Foi encontrado o destino da distribuição {0}." },
    {"CLONE-102000-ERR", "Erro UCMT2P."} , 
    {"CLONE-102000-CAUSE", "Causa UCMT2P."} , 
    {"CLONE-102000-ACTION", "Ação UCMT2P."} };
}
