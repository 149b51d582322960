/*
 * Supplies Simplified Chinese text for the plugin's messages and is selected by
 * ResourceBundle.getBundle for the zh_CN locale. getContents gives ListResourceBundle the contents
 * table, which is keyed by the UCM_ constant values and three literal CLONE-102000 keys. Lookups
 * then match keys exactly.
 */
package oracle.ucm.t2p.resources;

import java.util.ListResourceBundle;

public class UcmT2PPluginResourceBundle_zh_CN extends ListResourceBundle 
{
    /**
     * ListResourceBundle calls this lazily on the first lookup. If two rows shared a key, the
     * later row's text would replace the earlier one.
     */
    @Override
    public Object[][] getContents ()
    {
        return contents ;
    }

    /**
     * Returns one constant string for any argument, including null.
     */
    public static Object idcVersionInfo(Object paramObj)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 120048 $" ;
    }

    /**
     * As static fields declared above contents, these are set before the table is built, which
     * keeps every key in it non-null.
     */
    public static String UCM_100001_INFO = "UCM-100001-INFO" ;
    public static String UCM_100002_INFO = "UCM-100002-INFO" ;
    public static String UCM_100003_INFO = "UCM-100003-INFO" ;
    public static String UCM_100004_INFO = "UCM-100004-INFO" ;
    public static String UCM_100005_INFO = "UCM-100005-INFO" ;
    public static String UCM_100006_INFO = "UCM-100006-INFO" ;
    public static String UCM_100007_INFO = "UCM-100007-INFO" ;
    public static String UCM_100008_INFO = "UCM-100008-INFO" ;
    public static String UCM_100009_INFO = "UCM-100009-INFO" ;
    public static String UCM_100010_INFO = "UCM-100010-INFO" ;
    public static String UCM_100011_INFO = "UCM-100011-INFO" ;
    public static String UCM_100012_INFO = "UCM-100012-INFO" ;
    public static String UCM_100013_INFO = "UCM-100013-INFO" ;
    public static String UCM_100014_INFO = "UCM-100014-INFO" ;
    public static String UCM_101001_TRC = "UCM-101001-TRC" ;
    public static String UCM_101002_TRC = "UCM-101002-TRC" ;

    /**
     * The Chinese texts use full-width punctuation and no spaces around {0}. An argument of 5 for
     * UCM-100010-INFO formats through {0,number,integer} as "5" inside the sentence. A key absent
     * here is resolved from the parent bundle in the chain.
     */
    public static final Object [][] contents = { 
      { UcmT2PPluginResourceBundle_zh_CN.UCM_100001_INFO, "开始运行{0}的插件。" },
      { UcmT2PPluginResourceBundle_zh_CN.UCM_100002_INFO, "{0}的插件运行结束。" },
      { UcmT2PPluginResourceBundle_zh_CN.UCM_100003_INFO, "已找到 Content Server 部署。" },
      { UcmT2PPluginResourceBundle_zh_CN.UCM_100004_INFO, "已找到 Inbound Refinery 部署。" },
      { UcmT2PPluginResourceBundle_zh_CN.UCM_100005_INFO, "找不到{0}的组件。" },
      { UcmT2PPluginResourceBundle_zh_CN.UCM_100006_INFO, "检测到非 Fusion Application 配置。将不处理 UCM 配置。" },
      { UcmT2PPluginResourceBundle_zh_CN.UCM_100007_INFO, "在移动计划中找到 Content Server 组件组。" },
      { UcmT2PPluginResourceBundle_zh_CN.UCM_100008_INFO, "在移动计划中找到 Inbound Refinery 组件组。" },
      { UcmT2PPluginResourceBundle_zh_CN.UCM_100009_INFO, "在{0}的移动计划中找不到任何组件组。" },
      { UcmT2PPluginResourceBundle_zh_CN.UCM_100010_INFO, "预配 CRM Artifact 返回了返回代码 {0,number,integer}。" },
      { UcmT2PPluginResourceBundle_zh_CN.UCM_100011_INFO, "创建 Inbound Refinery 提供程序返回了返回代码 {0,number,integer}。" },
      { UcmT2PPluginResourceBundle_zh_CN.UCM_100012_INFO, "查看日志文件{0}。" },
      { UcmT2PPluginResourceBundle_zh_CN.UCM_100013_INFO, "正在{0}上启动 Content Server。" },
      { UcmT2PPluginResourceBundle_zh_CN.UCM_100014_INFO, "正在{0}上启动 Inbound Refinery。" },
      { UcmT2PPluginResourceBundle_zh_CN.UCM_101001_TRC, "在档案中找不到文件{0}。" },
      { UcmT2PPluginResourceBundle_zh_CN.UCM_101002_TRC, "已找到部署目标{0}。" },
      {"CLONE-102000-ERR", "UCMT2P 错误。"},
      {"CLONE-102000-CAUSE", "UCMT2P 原因。"},
      {"CLONE-102000-ACTION", "UCMT2P 操作。"},
    
    };
}
