/*
 * Holds the Hebrew text of the plugin's info, trace and error messages for ResourceBundle lookups
 * under the iw locale. Static key fields are set first, the contents array then pairs each key
 * with its message, and getContents hands that array to ListResourceBundle, which loads it on
 * first lookup.
 */
package oracle.ucm.t2p.resources;

import java.util.ListResourceBundle;

public class UcmT2PPluginResourceBundle_iw extends ListResourceBundle {

    /**
     * Each key equals its own field name with hyphens; contents copies these references when the
     * class initializes, so reassigning a field later changes no lookup.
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


    public UcmT2PPluginResourceBundle_iw() {
        super();
    }


    @Override
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Ignores its argument and builds the same fixed release string on every call.
     */
    public static Object idcVersionInfo(Object obj) {
        String retVal = "releaseInfo=" + "dev" +
                ",releaseRevision=" + "$Rev: 120048 $";
        return retVal;
    }

    /**
     * Has to stay below the key fields because its initializer reads them. The bundle returns
     * patterns unformatted; a caller running MessageFormat with 2.7 on a {0,number,integer} entry
     * gets 3. The CLONE entries use literal keys with no field.
     */
    public static final Object[][] contents =
    { { UCM_100001_INFO , "מתחיל להריץ תוסף ל-{0}." }
    , { UCM_100002_INFO , "הרצת תוסף ל-{0} הסתיימה." }
    , { UCM_100003_INFO , "פריסת שרת התוכן לא נמצאה." }
    , { UCM_100004_INFO , "פריסת Inbound Refinery לא נמצאה." }
    , { UCM_100005_INFO , "לא נמצא רכיב ל-{0}." }
    , { UCM_100006_INFO , "תצורת יישום שאינו יישום Fusion זוהתה. תצורת UCM לא תטופל." }
    , { UCM_100007_INFO , "קבוצת רכיבי שרת תוכן נמצאה בתוכנית העברה." }
    , { UCM_100008_INFO , "קבוצת רכיבי Inbound Refinery נמצאה בתוכנית העברה." }
    , { UCM_100009_INFO , "לא נמצאו קבוצות רכיבים בתוכנית העברה ל-{0}." }
    , { UCM_100010_INFO , "הקצאת artifacts של CRM החזירה קוד חזרה {0,number,integer}." }
    , { UCM_100011_INFO , "יצירת ספק Inbound Refinery החזירה קוד חזרה {0,number,integer}." }
    , { UCM_100012_INFO , "בדוק את קובץ היומן {0}." }
    , { UCM_100013_INFO , "מפעיל שרת תוכן ב-{0}." }
    , { UCM_100014_INFO , "מפעיל Inbound Refinery ב-{0}." }
    
    , { UCM_101001_TRC , "הקובץ {0} לא נמצא בארכיב." }
    , { UCM_101002_TRC , "נמצא יעד פריסה {0}." }
    
    //Error Strings
    , {"CLONE-102000-ERR", "שגיאה UCMT2P."}
    , {"CLONE-102000-CAUSE", "סיבה UCMT2P."}
    , {"CLONE-102000-ACTION", "פעולת UCMT2P."}

    };
}
