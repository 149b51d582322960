/*
 * Supplies the Japanese message texts for the WCC upgrade plugin as key and text pairs.
 * getContents hands the shared static contents table to the ComponentResourceBundle base class,
 * which looks texts up by key. Most texts carry numbered placeholders such as {0} and {1}, which
 * the caller fills in. idcVersionInfo stands apart from the lookup and only reports a fixed
 * release string.
 */
package oracle.ias.update.plugin.ucm;

import oracle.ias.update.plugin.ComponentResourceBundle;

/**
 * The _ja suffix on the class name follows the usual ResourceBundle naming for the Japanese locale
 * variant.
 */
public class WCCResourceBundle_ja extends ComponentResourceBundle {

    /**
     * Returns the shared static table itself, so every lookup through this bundle reads the same
     * array.
     */
    protected Object[][] getContents() { 
      return contents;
    }

    /**
     * The argument is ignored; every call returns the same constant text.
     */
    public static Object idcVersionInfo(Object obj)
    {
      // Kept as one literal with comma-separated name=value parts, and returned exactly as
      // written.
      String str = "releaseInfo=dev,releaseRevision=$Rev: 152214 $";
      return str;
    }

    /**
     * Each row is {key, text}. Placeholder numbers pick arguments by position, not by where they
     * appear, so Japanese word order can put {1} before {0}. For example, WCC_ALREADY_UPGRADED
     * with arguments ("S1", "T") gives "Tへのアップグレード時、スキーマS1は…". The WCC_INVALID_DOMAINDIR rows form
     * a group with -ID, -CAUSE, -ACTION and -TYPE suffixes on a shared base key.
     */
    static final Object[][] contents = {        
  

     { "WCC_IBR_DOMAIN_DIR_LABEL", "ディレクトリ" },
     { "WCC_IBR_DOMAIN_DIR_DESC", "Oracle WebCenter Content - Inbound Refineryを含むドメイン・ディレクトリを入力します" },
     { "WCC_ZENDATRA_FILE_FOUND", "Zendatra.cfgファイルが{0}で見つかりました" },
     { "WCC_COMPONENT_HDA_FILE_NOT_FOUND", "Component.hdaファイルが{0}で見つかりません" },
     { "WCC_AUTOINSTALL_FILE_FOUND", "autoinstall.cfgファイルが{0}で見つかりました" },
     { "WCC_ZENDATRA_FILE_NOT_FOUND", "Zendatra.cfgファイルが{0}で見つかりません" },
     { "WCC_AUTOINSTALL_FILE_NOT_FOUND", "autoinstall.cfgファイルが{0}で見つかりません" },
     { "WCC_AUTOINSTALL_FILE_NOT_FOUND", "autoinstall.cfgファイルが{0}で見つかりません" },
     { "WCC_REGISTRY_NOT_FOUND", "{0}レジストリが見つかりません" },
     { "WCC_INVALID_SCHEMA_VERSION", "{0}スキーマ・バージョンが無効です" },
     { "WCC_ALREADY_UPGRADED", "{1}へのアップグレード時、スキーマ{0}はすでにアップグレードされています" },
     { "WCC_UPGRADE_ERROR", "アップグレード中にエラーが発生しました。スタック・トレースは{0}です" },
     { "WCC_UPGRADE_DATASOURCE_REQUIRED", "ドメイン{0}にアップグレードが必要です" },
     { "WCC_UPGRADE_PLUGIN_INSTANT", "getPluginInstantiationCountがコールされ、値1を返しました" },
     { "WCC_BIN_DIR_CREATED", "バイナリ・ディレクトリが作成されました : {0}" },
     { "WCC_CONFIG_DIR_CREATED", "構成ディレクトリが作成されました : {0}" },
     { "WCC_CONFIG_FILE_CREATED", "config.cfgが作成されました" },
     { "WCC_COMPONENT_HDA_CREATED", "components.hdaが作成されました" },
     { "WCC_IS_TEMP_FILE_DELETED", "TempFileは削除されましたか: {0}" },
     { "WCC_IS_ZENDATRA_RENAME_DONE", "Zendatra.cfgの名前の変更は終了しましたか: {0}" },
     { "WCC_SCHEMA_VERSION", "スキーマ名タグ: {1}に対するレジストリのスキーマ・バージョン: {0}" },
     { "WCC_SCHEMA_STATUS", "スキーマ名タグ: {1}に対するレジストリのスキーマのステータス: {0}" },
     { "WCC_SCHEMA_OWNER", "スキーマ名タグ: {1}に対するレジストリのスキーマの所有者: {0}" },
     { "WCC_SCHEMA_STATE", "スキーマ名タグ: {1}に対するスキーマがアップグレードされました: {0}" },
     { "WCC_UPGRADED", "スキーマ名タグ: {0}に対するスキーマがアップグレードされました" },
     { "WCC_UPGRADE_VALID", "スキーマ名タグ: {0}に対するスキーマのアップグレードは有効です" },
     { "WCC_SQL_ERROR", "アップグレード中にSQLエラーが発生しました。トレース: {0}" },
     { "WCC_IDC_ERROR", "アップグレード中にインシデント・エラーが発生しました。トレース: {0}" },
     { "WCC_UNKNOWN_ERROR", "アップグレード中に不明なエラーが発生しました。トレース: {0}" },
     { "WCC_ORACLE_HOME_DIR", "Oracleホーム・ディレクトリ: {0}" },
     { "WCC_SOURCE_BIN_DIR", "ソース・バイナリ・ディレクトリ: {0}" },
     { "WCC_TARGET_HOME_DIR", "ターゲット・バイナリ・ディレクトリ : {0}" },
     { "WCC_DB_UNKNOWN_DRIVER", "不明なDBドライバが使用されています: {0}" },
     { "WCC_DB_TYPE", "スキーマ名タグ: {1}に対するDBタイプ: {0}" },
     { "WCC_DB_DRIVER", "スキーマ名タグ: {1}に対するDBドライバ: {0}" },
     { "WCC_DB_CONNECT_STRING", "スキーマ名タグ: {1}に対するDB接続文字列: {0}" },
     { "WCC_SCHEMA_USER", "スキーマ名タグ: {1}に対するDBスキーマ・ユーザー: {0}" },
     { "WCC_SCHEMA_PASSWORD", "スキーマ名タグ: {1}に対するDBスキーマ・ユーザーのパスワード: {0}" },
     { "WCC_MIGRATE_ITEMS_NUM", "移行されたアイテムの数: {0}" },
     { "WCC_MIGRATE_ITEM_CURRENT_INDEX", "移行中の現在の索引のアイテム: {0}" },
     { "WCC_INVALID_DOMAINDIR", "ユーザーによって指定されたドメイン・ディレクトリが無効です - {0} " },
     { "WCC_INVALID_DOMAINDIR-ID", "WCC-0001" },
     { "WCC_INVALID_DOMAINDIR-CAUSE", "ユーザーによって指定されたドメイン・ディレクトリが無効です" },
     { "WCC_INVALID_DOMAINDIR-ACTION", "ドメイン・ディレクトリを指定してください" },
     { "WCC_INVALID_DOMAINDIR-TYPE", "INCIDENT_ERROR" },
};
}
