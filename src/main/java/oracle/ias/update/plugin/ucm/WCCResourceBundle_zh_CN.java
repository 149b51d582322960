/*
 * Supplies the simplified Chinese text for the same message keys as the Turkish bundle, as key and
 * text pairs that getContents hands to the ComponentResourceBundle base. The placeholders {0} and
 * {1} pick arguments by position, so the order of the Chinese sentence can differ from the order
 * of the arguments.
 */
package oracle.ias.update.plugin.ucm;

import oracle.ias.update.plugin.ComponentResourceBundle;

/**
 * Only the text column is translated. The keys, and code values such as WCC-0001 and
 * INCIDENT_ERROR, stay identical across the locale bundles.
 */
public class WCCResourceBundle_zh_CN extends ComponentResourceBundle {

    /**
     * Hands back the shared static table directly and makes no copy, so any change made through
     * the result affects every later read.
     */
    protected Object[][] getContents() {
        return contents;
    }

    /**
     * Returns one constant string whatever argument is passed, null included.
     */
    static public Object idcVersionInfo(Object o) {
        return "releaseInfo=dev,releaseRevision=$Rev: 152214 $";
    }

    /**
     * Each row is a [key, text] pair. In WCC_SCHEMA_VERSION the schema name tag {1} comes before
     * the version {0}, so the arguments ("A","B") produce 来自方案名称标记 B 的注册表的方案版本 A. The rows whose
     * keys end in -ID, -CAUSE, -ACTION and -TYPE attach a code, a cause, a remedy and a type to
     * the WCC_INVALID_DOMAINDIR message.
     */
    static final Object[][] contents = {
        {
            "WCC_IBR_DOMAIN_DIR_LABEL", "目录"
        },
        {
            "WCC_IBR_DOMAIN_DIR_DESC", "输入包含 Oracle WebCenter Content - Inbound Refinery 的域目录"
        },
        {
            "WCC_ZENDATRA_FILE_FOUND", "在{0}中找到了 Zendatra.cfg 文件"
        },
        {
            "WCC_COMPONENT_HDA_FILE_NOT_FOUND", "在{0}中未找到 Component.hda 文件"
        },
        {
            "WCC_AUTOINSTALL_FILE_FOUND", "在{0}中找到了 autoinstall.cfg 文件"
        },
        {
            "WCC_ZENDATRA_FILE_NOT_FOUND", "在{0}中未找到 Zendatra.cfg 文件"
        },
        {
            "WCC_AUTOINSTALL_FILE_NOT_FOUND", "在{0}中未找到 autoinstall.cfg 文件"
        },
        {
            "WCC_AUTOINSTALL_FILE_NOT_FOUND", "在{0}中未找到 autoinstall.cfg 文件"
        },
        {
            "WCC_REGISTRY_NOT_FOUND", "未找到{0}注册表"
        },
        {
            "WCC_INVALID_SCHEMA_VERSION", "{0} 方案版本无效"
        },
        {
            "WCC_ALREADY_UPGRADED", "在升级到 {1} 时, 方案 {0} 已升级"
        },
        {
            "WCC_UPGRADE_ERROR", "升级时出错, 堆栈跟踪为{0}"
        },
        {
           "WCC_UPGRADE_DATASOURCE_REQUIRED", "域 {0} 需要升级"
        },
        {
           "WCC_UPGRADE_PLUGIN_INSTANT", "已调用 getPluginInstantiationCount, 返回值 1" 
        },
        {
             "WCC_BIN_DIR_CREATED","已创建 Bin 目录: {0}"
	},
	{
	     "WCC_CONFIG_DIR_CREATED","已创建配置目录: {0}"
   	},
		{
	     "WCC_CONFIG_FILE_CREATED","已创建 config.cfg"
	},
	{
	      "WCC_COMPONENT_HDA_CREATED","已创建 components.hda"
	},
       	{
	     "WCC_IS_TEMP_FILE_DELETED","TempFile 是否已删除? : {0}"
  	},
	{
	     "WCC_IS_ZENDATRA_RENAME_DONE","重命名 Zendatra.cfg 是否已完成? : {0}"
	},
	{
	     "WCC_SCHEMA_VERSION","来自方案名称标记 {1} 的注册表的方案版本 {0}"
	},
	{
	     "WCC_SCHEMA_STATUS","来自方案名称标记 {1} 的注册表的方案状态 {0} "
	},
	{
             "WCC_SCHEMA_OWNER","来自方案名称标记 {1} 的注册表的方案所有者 {0} "
	},
	{
	     "WCC_SCHEMA_STATE","方案名称标记 {1} 的方案已升级: {0}"
	},
	{
	     "WCC_UPGRADED","方案名称标记 {0} 的方案已升级"	
	},
	{
	     "WCC_UPGRADE_VALID","方案名称标记 {0} 的方案升级有效"	
        },
        {
	      "WCC_SQL_ERROR","升级时遇到 SQL 错误, 错误跟踪为: {0}"
        },
        {
	      "WCC_IDC_ERROR","升级时遇到事件错误, 错误跟踪为: {0}"
        },
        {
	     "WCC_UNKNOWN_ERROR","升级时遇到未知错误, 错误跟踪为: {0}" 
        },
        {
	     "WCC_ORACLE_HOME_DIR","Oracle 主目录为: {0}"
        },        
	{
	     "WCC_SOURCE_BIN_DIR","源 bin 目录为: {0}"
	},
	{
	      "WCC_TARGET_HOME_DIR","目标 Bin 目录为: {0}"
        },
        {
	       "WCC_DB_UNKNOWN_DRIVER","使用了未知的数据库驱动程序: {0}" 
        },
        {
             "WCC_DB_TYPE","方案名称标记 {1} 的数据库类型为: {0}" 
        },
        {
	     "WCC_DB_DRIVER","方案名称标记 {1} 的数据库驱动程序为: {0}"
        },
        {
	    "WCC_DB_CONNECT_STRING","方案名称标记 {1} 的数据库连接字符串为: {0}"
	},
	{
	    "WCC_SCHEMA_USER","方案名称标记 {1} 的数据库方案用户为: {0}"
        },
        {
             "WCC_SCHEMA_PASSWORD","方案名称标记 {1} 的数据库方案用户口令为: {0}" 
	},
	{
	      "WCC_MIGRATE_ITEMS_NUM","移植的项数为: {0}" 
	},
	{
	     "WCC_MIGRATE_ITEM_CURRENT_INDEX","移植时当前索引中的项: {0}"
        },
        {
             "WCC_INVALID_DOMAINDIR","用户提供的域目录无效 - {0} "
        },
        {
	     "WCC_INVALID_DOMAINDIR-ID","WCC-0001"
	},
        {
             "WCC_INVALID_DOMAINDIR-CAUSE","用户提供的域目录无效" 
	},
        {
	      "WCC_INVALID_DOMAINDIR-ACTION","请提供有效的域目录"
	},
	{
	      "WCC_INVALID_DOMAINDIR-TYPE", "INCIDENT_ERROR" 
	}
    };
}
