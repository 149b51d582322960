/*
 * Provides Turkish translations for the plugin's messages. ResourceBundle.getBundle picks this
 * class for a Turkish locale because of the _tr suffix. ListResourceBundle then reads contents
 * through getContents and serves each text by its exact key. Key strings come from the UCM_
 * fields, while the three CLONE-102000 entries use literal keys.
 */
package oracle.ucm.t2p.resources;

import java.util.ListResourceBundle;

public class UcmT2PPluginResourceBundle_tr extends ListResourceBundle 
{
    /**
     * Returns the shared table itself rather than a copy; ListResourceBundle reads it once when
     * building its lookup map.
     */
    @Override
    public Object[][] getContents ()
    {
        return contents ;
    }

    /**
     * Takes an unused parameter and returns a constant string that does not depend on the locale.
     */
    public static Object idcVersionInfo(Object paramObj)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 120048 $" ;
    }

    /**
     * Lookup compares keys exactly and case-sensitively. Changing a value here stops callers that
     * pass the old key from finding this text, and they would get the parent bundle's text
     * instead, if any.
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
     * When formatted with MessageFormat, {0,number,integer} uses the locale's integer format, so
     * 1234 with a Turkish locale becomes "1.234". An apostrophe added to any text would start a
     * quoted section and hide the placeholders after it.
     */
    public static final Object [][] contents = { 
      { UcmT2PPluginResourceBundle_tr.UCM_100001_INFO, "{0} eklentisi çalıştırılmaya başlanıyor." },
      { UcmT2PPluginResourceBundle_tr.UCM_100002_INFO, "{0} eklentisini çalıştırma sonlandırıldı." },
      { UcmT2PPluginResourceBundle_tr.UCM_100003_INFO, "İçerik Sunucusu dağıtımı bulundu." },
      { UcmT2PPluginResourceBundle_tr.UCM_100004_INFO, "Inbound Refinery dağıtımı bulundu." },
      { UcmT2PPluginResourceBundle_tr.UCM_100005_INFO, "{0} için içerik bulunamadı." },
      { UcmT2PPluginResourceBundle_tr.UCM_100006_INFO, "Fusion Uygulama Yazılımı dışı konfigürasyon algılandı. UCM konfigürasyonu işlenmeyecek." },
      { UcmT2PPluginResourceBundle_tr.UCM_100007_INFO, "Taşıma planında İçerik Sunucusu bileşeni grubu bulundu." },
      { UcmT2PPluginResourceBundle_tr.UCM_100008_INFO, "Taşıma planında Inbound Refinery bileşeni grubu bulundu." },
      { UcmT2PPluginResourceBundle_tr.UCM_100009_INFO, "{0} için taşıma planında bileşen grubu bulunamadı." },
      { UcmT2PPluginResourceBundle_tr.UCM_100010_INFO, "CRM oluşumlarını yetkilendirme işlemi {0,number,integer} dönüş kodunu döndürdü." },
      { UcmT2PPluginResourceBundle_tr.UCM_100011_INFO, "Inbound Refinery sağlayıcısını yaratma işlemi {0,number,integer} dönüş kodunu döndürdü." },
      { UcmT2PPluginResourceBundle_tr.UCM_100012_INFO, "{0} günlük dosyasını denetleyin." },
      { UcmT2PPluginResourceBundle_tr.UCM_100013_INFO, "İçerik Sunucusu {0} Üzerinde Başlatılıyor" },
      { UcmT2PPluginResourceBundle_tr.UCM_100014_INFO, "Inbound Refinery {0} Üzerinde Başlatılıyor" },
      { UcmT2PPluginResourceBundle_tr.UCM_101001_TRC, "{0} dosyası arşivde bulunamadı." },
      { UcmT2PPluginResourceBundle_tr.UCM_101002_TRC, "{0} dağıtım hedefi bulundu." },
      {"CLONE-102000-ERR", "UCMT2P Hatası."},
      {"CLONE-102000-CAUSE", "UCMT2P Nedeni."},
      {"CLONE-102000-ACTION", "UCMT2P Eylemi."},
    
    };
}
