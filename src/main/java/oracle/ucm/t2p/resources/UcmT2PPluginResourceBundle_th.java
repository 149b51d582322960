/*
 * Supplies Thai-language text for the plugin's message keys through the standard ResourceBundle
 * lookup. getContents hands the contents table to ListResourceBundle, which loads each key–text
 * pair once and then answers getString by exact key match. The UCM_ fields hold the key strings
 * used to build that table, so they must already be set when contents is initialised.
 */
package oracle.ucm.t2p.resources;

import java.util.ListResourceBundle;

public class UcmT2PPluginResourceBundle_th extends ListResourceBundle 
{
    /**
     * ListResourceBundle calls this when the bundle is first used. Every row must hold a non-null
     * String key and a non-null value, or loading throws NullPointerException.
     */
    @Override
    public Object[][] getContents ()
    {
        return contents ;
    }

    /**
     * Ignores its argument and always returns the same fixed release string.
     */
    public static Object idcVersionInfo(Object paramObj)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 120048 $" ;
    }

    /**
     * Static fields initialise in textual order, so these key constants are already assigned when
     * contents below reads them. Moving contents above them would put null keys in the table.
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
     * Texts are MessageFormat patterns: {0} takes the caller's first argument, and
     * {0,number,integer} formats it as a whole number, so 7 gives "7" and 2.5 rounds half-even to
     * "2". A key missing from this table falls back to the parent bundle, if one exists.
     */
    public static final Object [][] contents = { 
      { UcmT2PPluginResourceBundle_th.UCM_100001_INFO, "การเริ่มต้นการรันปลั๊กอินสำหรับ {0}" },
      { UcmT2PPluginResourceBundle_th.UCM_100002_INFO, "เสร็จสิ้นการรันปลั๊กอินสำหรับ {0}" },
      { UcmT2PPluginResourceBundle_th.UCM_100003_INFO, "พบการใช้งาน Content Server" },
      { UcmT2PPluginResourceBundle_th.UCM_100004_INFO, "พบการใช้งาน Inbound Refinery" },
      { UcmT2PPluginResourceBundle_th.UCM_100005_INFO, "ไม่พบองค์ประกอบสำหรับ {0}" },
      { UcmT2PPluginResourceBundle_th.UCM_100006_INFO, "ตรวจพบคอนฟิเกอเรชันที่ไม่ใช่ของ Fusion Application ระบบจะไม่จัดการคอนฟิเกอเรชันของ UCM" },
      { UcmT2PPluginResourceBundle_th.UCM_100007_INFO, "พบกลุ่มองค์ประกอบของ Content Server ในแผนการย้าย" },
      { UcmT2PPluginResourceBundle_th.UCM_100008_INFO, "พบกลุ่มองค์ประกอบของ Inbound Refinery ในแผนการย้าย" },
      { UcmT2PPluginResourceBundle_th.UCM_100009_INFO, "ไม่พบกลุ่มองค์ประกอบในแผนการย้ายสำหรับ {0}" },
      { UcmT2PPluginResourceBundle_th.UCM_100010_INFO, "การจัดเตรียมอาร์ติแฟคต์ CRM ที่แสดงรหัสการแสดง {0,number,integer}" },
      { UcmT2PPluginResourceBundle_th.UCM_100011_INFO, "การสร้างผู้ให้บริการ Inbound Refinery ที่แสดงรหัสการแสดง {0,number,integer}" },
      { UcmT2PPluginResourceBundle_th.UCM_100012_INFO, "ตรวจสอบล็อกไฟล์ {0}" },
      { UcmT2PPluginResourceBundle_th.UCM_100013_INFO, "การเริ่มต้น Content Server ใน {0}" },
      { UcmT2PPluginResourceBundle_th.UCM_100014_INFO, "การเริ่มต้น Inbound Refinery ใน {0}" },
      { UcmT2PPluginResourceBundle_th.UCM_101001_TRC, "ไม่พบไฟล์ {0} ในชุดข้อมูล" },
      { UcmT2PPluginResourceBundle_th.UCM_101002_TRC, "พบเป้าหมายการใช้งาน {0}" },
      {"CLONE-102000-ERR", "ข้อผิดพลาด UCMT2P"},
      {"CLONE-102000-CAUSE", "สาเหตุ UCMT2P"},
      {"CLONE-102000-ACTION", "การดำเนินการ UCMT2P"},
    
    };
}
