/*
 * Supplies the Traditional Chinese (Taiwan) text for the plugin's log messages as a
 * ListResourceBundle, which ResourceBundle.getBundle selects by the _zh_TW suffix when the
 * requested locale is zh_TW. The static String fields hold the message keys, and the contents
 * table pairs each key with a MessageFormat pattern whose {0} placeholders are filled in by
 * UcmT2PPluginResourceUtil. The CLONE-102000 rows have no field of their own and are reached by
 * appending -ERR, -CAUSE or -ACTION to that id in UcmT2PPluginLoggerUtil.
 */
package oracle.ucm.t2p.resources;

import java.util.ListResourceBundle;

public class UcmT2PPluginResourceBundle_zh_TW extends ListResourceBundle {
  /**
   * Each key ends in a type suffix (INFO, TRC) that is cut off at the last hyphen when the message
   * is printed, so "UCM-100001-INFO" appears in the log as "UCM-100001".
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
  public static String UCM_101001_TRC  = "UCM-101001-TRC";
  public static String UCM_101002_TRC  = "UCM-101002-TRC";
  
  @Override
  public Object[][] getContents() {
    // ListResourceBundle builds its key lookup from this shared static array.
    return contents;
  }
  
  /**
   * Returns a fixed release string and ignores its argument.
   */
  public static Object idcVersionInfo(Object o){
    return "releaseInfo=dev,releaseRevision=$Rev: 120048 $";
  }

  /**
   * Rows are {key, pattern}, and the table refers to the fields above so that callers and bundle
   * use the same key text. In a pattern such as {0,number,integer}, the first argument is
   * formatted as a whole number, so a return code of 3 prints as "3".
   */
  public static final Object[][] contents = {
          { UcmT2PPluginResourceBundle_zh_TW.UCM_100001_INFO , "正在開始執行 {0} Plugin."},
          { UcmT2PPluginResourceBundle_zh_TW.UCM_100002_INFO , "已完成執行 {0} Plugin."},
          { UcmT2PPluginResourceBundle_zh_TW.UCM_100003_INFO , "發現 Content Server 建置項目."},
          { UcmT2PPluginResourceBundle_zh_TW.UCM_100004_INFO , "發現 Inbound Refinery 建置項目."},
          { UcmT2PPluginResourceBundle_zh_TW.UCM_100005_INFO , "找不到 {0} 元件."},
          { UcmT2PPluginResourceBundle_zh_TW.UCM_100006_INFO , "偵測到非 Fusion Application 組態. 將不會處理 UCM 組態."},
          { UcmT2PPluginResourceBundle_zh_TW.UCM_100007_INFO , "在移動計畫中發現 Content Server 元件群組."},
          { UcmT2PPluginResourceBundle_zh_TW.UCM_100008_INFO , "在移動計畫中發現 Inbound Refinery 元件群組."},
          { UcmT2PPluginResourceBundle_zh_TW.UCM_100009_INFO , "在 {0} 移動計畫中未發現任何元件群組."},
          { UcmT2PPluginResourceBundle_zh_TW.UCM_100010_INFO , "啟動設定 CRM 使用者自建物件時傳回了傳回代碼 {0,number,integer}."},
          { UcmT2PPluginResourceBundle_zh_TW.UCM_100011_INFO , "建立 Inbound Refinery 提供程式時傳回了傳回代碼 {0,number,integer}."},
          { UcmT2PPluginResourceBundle_zh_TW.UCM_100012_INFO , "查看日誌檔 {0}."},
          { UcmT2PPluginResourceBundle_zh_TW.UCM_100013_INFO , "正在 {0} 上啟動 Content Server."},
          { UcmT2PPluginResourceBundle_zh_TW.UCM_100014_INFO , "正在 {0} 上啟動 Inbound Refinery."},
          { UcmT2PPluginResourceBundle_zh_TW.UCM_101001_TRC , "在存檔中找不到檔案 {0}."},
          { UcmT2PPluginResourceBundle_zh_TW.UCM_101002_TRC , "找到建置目標 {0}."},          
          { "CLONE-102000-ERR" , "UCMT2P 錯誤."},
          { "CLONE-102000-CAUSE" , "UCMT2P 原因."},
          { "CLONE-102000-ACTION" , "UCMT2P 動作."}
        };

}
