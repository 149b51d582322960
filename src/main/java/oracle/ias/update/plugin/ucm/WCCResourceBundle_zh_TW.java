/*
 * Supplies Traditional Chinese text for the WCC upgrade plugin's messages as a table of key and
 * message pairs, which the ComponentResourceBundle superclass reaches through getContents. Keys
 * stay as English constants, and values hold the localized text with {0} and {1} marking
 * positional arguments. The table is built once in a static initializer and never reassigned.
 * idcVersionInfo stands apart from the table and only reports a fixed release string.
 */
package oracle.ias.update.plugin.ucm;

import oracle.ias.update.plugin.ComponentResourceBundle;

public class WCCResourceBundle_zh_TW extends ComponentResourceBundle
{
  /**
   * Hands back the static contents array itself rather than a copy, so every instance and every
   * call sees the same rows.
   */
  protected Object[][] getContents()
  {
    return contents;
  }

  /**
   * The dummy argument is never read, so any value, null included, gives the same result.
   */
  public static Object idcVersionInfo(Object dummy)
  {
    // Concatenation yields the constant text releaseInfo=dev,releaseRevision=$Rev: 152214 $, one
    // key=value pair per comma-separated part.
    return "releaseInfo" + "=" + "dev" + "," +
                   "releaseRevision" + "=" + "$Rev: 152214 $";
  }


  /**
   * Each row is a two-element array of key then message. Placeholder numbers give argument
   * position, not text order: in WCC_SCHEMA_VERSION the {1} name tag appears before the {0}
   * version, yet the version must still be passed first. The rows suffixed -ID, -CAUSE, -ACTION
   * and -TYPE add a code, cause, action and incident type to WCC_INVALID_DOMAINDIR.
   */
  final static Object[][] contents =
  {
    { "WCC_IBR_DOMAIN_DIR_LABEL"                   ,  "目錄"},
    { "WCC_IBR_DOMAIN_DIR_DESC"                    ,  "輸入包含 Oracle WebCenter Content - Inbound Refinery 的網域目錄"},
    { "WCC_ZENDATRA_FILE_FOUND"                    ,  "在 {0} 中找到 Zendatra.cfg 檔案"},
    { "WCC_COMPONENT_HDA_FILE_NOT_FOUND"           ,  "在 {0} 中找不到 Component.hda 檔案"},
    { "WCC_AUTOINSTALL_FILE_FOUND"                 ,  "在 {0} 中找到 autoinstall.cfg 檔案"},
    { "WCC_ZENDATRA_FILE_NOT_FOUND"                ,  "在 {0} 中不找到 Zendatra.cfg 檔案"},
    { "WCC_AUTOINSTALL_FILE_NOT_FOUND"             ,  "在 {0} 中不找到 autoinstall.cfg 檔案"},
    { "WCC_AUTOINSTALL_FILE_NOT_FOUND"             ,  "在 {0} 中不找到 autoinstall.cfg 檔案"},
    { "WCC_REGISTRY_NOT_FOUND"                     ,  "找不到 {0} 登錄"},
    { "WCC_INVALID_SCHEMA_VERSION"                 ,  "{0} 綱要版本無效"},
    { "WCC_ALREADY_UPGRADED"                       ,  "升級至 {1} 時, 綱要 {0} 已經升級"},
    { "WCC_UPGRADE_ERROR"                          ,  "升級時發生錯誤, 堆疊追蹤為 {0}"},
    { "WCC_UPGRADE_DATASOURCE_REQUIRED"            ,  "網域 {0} 需要升級"},
    { "WCC_UPGRADE_PLUGIN_INSTANT"                 ,  "已呼叫 getPluginInstantiationCount, 傳回值 1"},
    { "WCC_BIN_DIR_CREATED"                        ,  "已建立 Bin 目錄: {0}"},
    { "WCC_CONFIG_DIR_CREATED"                     ,  "已建立組態目錄: {0}"},
    { "WCC_CONFIG_FILE_CREATED"                    ,  "已建立 config.cfg"},
    { "WCC_COMPONENT_HDA_CREATED"                  ,  "已建立 components.hda"},
    { "WCC_IS_TEMP_FILE_DELETED"                   ,  "已刪除 TempFile? : {0}"},
    { "WCC_IS_ZENDATRA_RENAME_DONE"                ,  "已完成 Zendatra.cfg 重新命名? : {0}"},
    { "WCC_SCHEMA_VERSION"                         ,  "綱要名稱標記 {1} 之來自登錄的綱要版本: {0}"},
    { "WCC_SCHEMA_STATUS"                          ,  "綱要名稱標記 {1} 之來自登錄的綱要狀態: {0}"},
    { "WCC_SCHEMA_OWNER"                           ,  "綱要名稱標記 {1} 之來自登錄的綱要擁有者: {0}"},
    { "WCC_SCHEMA_STATE"                           ,  "已升級綱要名稱標記 {1} 的綱要: {0}"},
    { "WCC_UPGRADED"                               ,  "已升級下列綱要名稱標記的綱要: {0}"},
    { "WCC_UPGRADE_VALID"                          ,  "下列綱要名稱標記的綱要升級有效: {0}"},
    { "WCC_SQL_ERROR"                              ,  "升級時發生 SQL 錯誤, 追蹤為: {0}"},
    { "WCC_IDC_ERROR"                              ,  "升級時發生事件錯誤, 追蹤為: {0}"},
    { "WCC_UNKNOWN_ERROR"                          ,  "升級時發生不明錯誤, 追蹤為: {0}"},
    { "WCC_ORACLE_HOME_DIR"                        ,  "Oracle 本位目錄為: {0}"},
    { "WCC_SOURCE_BIN_DIR"                         ,  "來源 Bin 目錄為: {0}"},
    { "WCC_TARGET_HOME_DIR"                        ,  "目標 Bin 目錄為: {0}"},
    { "WCC_DB_UNKNOWN_DRIVER"                      ,  "使用的資料庫驅動程式不明:  {0}"},
    { "WCC_DB_TYPE"                                ,  "綱要名稱標記: {1} 的資料庫類型為: {0}"},
    { "WCC_DB_DRIVER"                              ,  "綱要名稱標記: {1} 的資料庫驅動程式為: {0}"},
    { "WCC_DB_CONNECT_STRING"                      ,  "綱要名稱標記: {1} 的資料庫連線字串為: {0}"},
    { "WCC_SCHEMA_USER"                            ,  "綱要名稱標記: {1} 的資料庫綱要使用者為: {0}"},
    { "WCC_SCHEMA_PASSWORD"                        ,  "綱要名稱標記: {1} 的資料庫綱要使用者密碼為: {0}"},
    { "WCC_MIGRATE_ITEMS_NUM"                      ,  "已移轉的項目數目為: {0}"},
    { "WCC_MIGRATE_ITEM_CURRENT_INDEX"             ,  "移轉時位於目前索引的項目: {0}"},
    { "WCC_INVALID_DOMAINDIR"                      ,  "使用者提供的網域目錄無效 - {0} "},
    { "WCC_INVALID_DOMAINDIR-ID"                   ,  "WCC-0001"},
    { "WCC_INVALID_DOMAINDIR-CAUSE"                ,  "使用者提供的網域目錄無效"},
    { "WCC_INVALID_DOMAINDIR-ACTION"               ,  "請提供有效的網域目錄"},
    { "WCC_INVALID_DOMAINDIR-TYPE"                 ,  "INCIDENT_ERROR"}
 };
}
