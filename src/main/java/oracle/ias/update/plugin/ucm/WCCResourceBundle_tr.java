/*
 * Supplies the Turkish text for the WCC upgrade plugin's messages as a fixed table of key and text
 * pairs, which getContents hands to the ComponentResourceBundle base. This class does no lookup
 * itself. Texts holding {0} or {1} are patterns that take arguments by position, so the
 * translation can move a placeholder within the sentence without changing which argument lands
 * there. idcVersionInfo stands apart from the table and reports a fixed release string.
 */
package oracle.ias.update.plugin.ucm;

import oracle.ias.update.plugin.ComponentResourceBundle;

/**
 * The keys must match those of the sibling bundles, such as WCCResourceBundle_zh_CN, one for one
 * so that a key finds text under every locale; a key added here alone is missing from the others.
 */
public class WCCResourceBundle_tr extends ComponentResourceBundle {

    /**
     * Returns the static contents array itself rather than a copy, so every caller shares one
     * table; writing into a returned row would change the text that later reads see for this
     * locale.
     */
    protected Object[][] getContents() {
        return contents;
    }

    /**
     * Ignores its argument, so null is accepted, and always returns the same constant string of
     * comma-separated name=value pairs; nothing in this class calls it.
     */
    static public Object idcVersionInfo(Object o) {
        return "releaseInfo=dev,releaseRevision=$Rev: 152214 $";
    }

    /**
     * Each row is a two-element array with the key first and the text second. The final modifier
     * fixes only the outer reference, so the rows stay writable. Arguments keep their positions
     * even where Turkish word order moves them: WCC_DB_TYPE begins with {1}, so the arguments
     * ("A","B") give "B Şema Adı Etiketi için VT tipi A". The -ID, -CAUSE, -ACTION and -TYPE rows
     * extend the WCC_INVALID_DOMAINDIR message with its code, cause, remedy and type.
     */
    static final Object[][] contents = {
        {
            "WCC_IBR_DOMAIN_DIR_LABEL", "Dizin"
        },
        {
            "WCC_IBR_DOMAIN_DIR_DESC", "Oracle WebCenter Content - Inbound Refinery'yi içeren etki alanı dizinini girin"
        },
        {
            "WCC_ZENDATRA_FILE_FOUND", "Zendatra.cfg dosyası {0} konumunda bulundu"
        },
        {
            "WCC_COMPONENT_HDA_FILE_NOT_FOUND", "Component.hda dosyası {0} konumunda BULUNMADI"
        },
        {
            "WCC_AUTOINSTALL_FILE_FOUND", "autoinstall.cfg dosyası {0} konumunda bulundu"
        },
        {
            "WCC_ZENDATRA_FILE_NOT_FOUND", "Zendatra.cfg dosyası {0} konumunda BULUNMADI"
        },
        {
            "WCC_AUTOINSTALL_FILE_NOT_FOUND", "autoinstall.cfg dosyası {0} konumunda BULUNMADI"
        },
        {
            "WCC_AUTOINSTALL_FILE_NOT_FOUND", "autoinstall.cfg dosyası {0} konumunda BULUNMADI"
        },
        {
            "WCC_REGISTRY_NOT_FOUND", "{0} kayıt defteri bulunmadı"
        },
        {
            "WCC_INVALID_SCHEMA_VERSION", "{0} şema sürümü geçerli değil"
        },
        {
            "WCC_ALREADY_UPGRADED", "{0} şeması, {1} öğesine yükseltirken zaten yükseltildi"
        },
        {
            "WCC_UPGRADE_ERROR", "Yükseltirken ve yığın İzi {0} iken hata oluştu"
        },
        {
           "WCC_UPGRADE_DATASOURCE_REQUIRED", "{0} etki alanı için yükseltme gerekli"
        },
        {
           "WCC_UPGRADE_PLUGIN_INSTANT", "getPluginInstantiationCount çağrıldı, 1 değeri getiriliyor" 
        },
        {
             "WCC_BIN_DIR_CREATED","Bin Dizini oluşturuldu : {0}"
	},
	{
	     "WCC_CONFIG_DIR_CREATED","Konfigürasyon Dizini oluşturuldu :  {0}"
   	},
		{
	     "WCC_CONFIG_FILE_CREATED","config.cfg yaratıldı"
	},
	{
	      "WCC_COMPONENT_HDA_CREATED","components.hda yaratıldı"
	},
       	{
	     "WCC_IS_TEMP_FILE_DELETED","TempFile silindi mi? : {0}"
  	},
	{
	     "WCC_IS_ZENDATRA_RENAME_DONE","Zendatra.cfg yeniden adlandırma bitti mi ? : {0}"
	},
	{
	     "WCC_SCHEMA_VERSION","Kayıt Defterinden şema sürümü : {1} Şema Adı Etiketi için {0}"
	},
	{
	     "WCC_SCHEMA_STATUS","{1} Şema Adı Etiketi için {0} Kayıt Defterinden Şema Statüsü"
	},
	{
             "WCC_SCHEMA_OWNER","{1} Şema Adı Etiketi için {0} Kayıt Defterinden Şema Sahibi"
	},
	{
	     "WCC_SCHEMA_STATE","{1} Şema Adı Etiketi için şema yükseltildi {0}"
	},
	{
	     "WCC_UPGRADED","Şema Adı Etiketi için Şema Yükseltildi : {0}"	
	},
	{
	     "WCC_UPGRADE_VALID","Şema Adı Etiketi için Şema Yükseltme Geçerli : {0}"	
        },
        {
	      "WCC_SQL_ERROR","Yükseltilirken ve iz {0} iken SQL Hatası ile karşılaşıldı"
        },
        {
	      "WCC_IDC_ERROR","Yükseltilirken ve iz {0} iken olay Hatası ile karşılaşıldı"
        },
        {
	     "WCC_UNKNOWN_ERROR","Yükseltilirken ve iz {0} iken Bilinmeyen Hata ile karşılaşıldı" 
        },
        {
	     "WCC_ORACLE_HOME_DIR","Oracle Giriş Dizini : {0}"
        },        
	{
	     "WCC_SOURCE_BIN_DIR","Kaynak bin Dizini : {0}"
	},
	{
	      "WCC_TARGET_HOME_DIR","Hedef bin Dizini : {0}"
        },
        {
	       "WCC_DB_UNKNOWN_DRIVER","Bilinmeyen VT sürücüsü kullanılıyor: {0}" 
        },
        {
             "WCC_DB_TYPE","{1} Şema Adı Etiketi için VT tipi {0}" 
        },
        {
	     "WCC_DB_DRIVER","{1} Şema Adı Etiketi için VT sürücüsü {0}"
        },
        {
	    "WCC_DB_CONNECT_STRING","{1} Şema Adı Etiketi için VT bağlantı Dizesi {0}"
	},
	{
	    "WCC_SCHEMA_USER","{1} Şema Adı Etiketi için VT şema kullanıcısı {0}"
        },
        {
             "WCC_SCHEMA_PASSWORD","{1} Şema Adı Etiketi için VT şema kullanıcısının parolası {0}" 
	},
	{
	      "WCC_MIGRATE_ITEMS_NUM","Aktarılan öğe sayısı : {0}" 
	},
	{
	     "WCC_MIGRATE_ITEM_CURRENT_INDEX","Aktarırken geçerli dizindeki öğe : {0}"
        },
        {
             "WCC_INVALID_DOMAINDIR","Kullanıcı tarafından sağlanan etki alanı dizini geçerli değil - {0} "
        },
        {
	     "WCC_INVALID_DOMAINDIR-ID","WCC-0001"
	},
        {
             "WCC_INVALID_DOMAINDIR-CAUSE","Kullanıcı tarafından sağlanan etki alanı dizini geçerli değil" 
	},
        {
	      "WCC_INVALID_DOMAINDIR-ACTION","Lütfen geçerli bir etki alanı dizini girin"
	},
	{
	      "WCC_INVALID_DOMAINDIR-TYPE", "INCIDENT_ERROR" 
	}
    };
}
