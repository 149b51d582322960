/*
 * Supplies Japanese message text for the plugin, chosen by ResourceBundle when a ja locale is
 * requested. Key constants feed the contents table during static initialization, and getContents
 * exposes that table so ListResourceBundle can build its key lookup once, on first use.
 */
package oracle.ucm.t2p.resources;

import java.util.ListResourceBundle;

public class UcmT2PPluginResourceBundle_ja extends ListResourceBundle {

    /**
     * These key fields are plain static strings; only their values as read during class
     * initialization end up in contents.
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


    /**
     * ResourceBundle.getBundle creates the bundle reflectively, which requires this public
     * no-argument constructor.
     */
    public UcmT2PPluginResourceBundle_ja() {
        super();
    }


    /**
     * Returns the same static array on every call rather than a copy.
     */
    @Override
    public Object[][] getContents() {
        return contents;
    }

    public static Object idcVersionInfo(Object obj) {
        String retVal = "releaseInfo=" + "dev" +
                ",releaseRevision=" + "$Rev: 120048 $";
        return retVal;
    }

    /**
     * Keys must be non-null strings, or ListResourceBundle fails when it loads the table. Patterns
     * with {0} take one argument at format time, so formatting the UCM-100012-INFO entry with a
     * path such as /tmp/a.log puts that path where {0} stands.
     */
    public static final Object[][] contents =
    { { UCM_100001_INFO , "{0}のプラグインの実行を開始しています。" }
    , { UCM_100002_INFO , "{0}のプラグインの実行を終了しました。" }
    , { UCM_100003_INFO , "コンテンツ・サーバー・デプロイメントが見つかりました。" }
    , { UCM_100004_INFO , "Inbound Refineryデプロイメントが見つかりました。" }
    , { UCM_100005_INFO , "{0}のコンポーネントが見つかりませんでした。." }
    , { UCM_100006_INFO , "Fusion以外のアプリケーション構成が検出されました。UCM構成は処理されません。" }
    , { UCM_100007_INFO , "移動計画にコンテンツ・サーバー・コンポーネント・グループが見つかりました。" }
    , { UCM_100008_INFO , "移動計画にInbound Refineryコンポーネント・グループが見つかりました。" }
    , { UCM_100009_INFO , "移動計画に{0}のコンポーネント・グループが見つかりませんでした。" }
    , { UCM_100010_INFO , "CRMアーティファクトのプロビジョニングで戻りコード{0,number,integer}が返されました。" }
    , { UCM_100011_INFO , "Inbound Refineryプロバイダの作成で戻りコード{0,number,integer}が返されました。" }
    , { UCM_100012_INFO , "ログ・ファイル{0}を確認してください。" }
    , { UCM_100013_INFO , "{0}でコンテンツ・サーバーを起動しています。" }
    , { UCM_100014_INFO , "{0}でInbound Refineryを起動しています。" }
    
    , { UCM_101001_TRC , "ファイル{0}がアーカイブに見つかりません。" }
    , { UCM_101002_TRC , "デプロイメント・ターゲット{0}が見つかりました。" }
    
    //Error Strings
    , {"CLONE-102000-ERR", "UCMT2Pエラー。"}
    , {"CLONE-102000-CAUSE", "UCMT2P原因。"}
    , {"CLONE-102000-ACTION", "UCMT2P処理。"}

    };
}
