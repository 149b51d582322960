/*
 * Provides the cs locale texts under the base bundle's keys, so ResourceBundle.getBundle picks
 * this class for that locale and delegates any missing key to the base class as parent. Accented
 * letters are stored as Unicode escapes inside otherwise literal text, and the other members
 * mirror the base class.
 */
package oracle.ucm.t2p.resources;

import java.util.ListResourceBundle;

public class UcmT2PPluginResourceBundle_cs extends ListResourceBundle
{
    /**
     * Key strings must match the base bundle character for character, since lookup compares keys
     * exactly and a mismatch would drop back to the base text.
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
     * getBundle needs this public no-argument constructor to instantiate the class.
     */
    public UcmT2PPluginResourceBundle_cs()
    {
    }

    /**
     * ListResourceBundle calls this once and caches the resulting map, so changes to contents
     * after the first lookup are not seen.
     */
    @Override
    public Object[][] getContents()
    {
        return contents;
    }

    /**
     * MessageFormat treats a single quote as the start of quoted text, so none of these patterns
     * contains one; adding one would require doubling it to keep {0} substituted.
     */
    public static final Object[][] contents = {
    { UCM_100001_INFO, "Spou\u0161t\u011bn\u00ed modulu plugin pro {0}." },
    { UCM_100002_INFO, "Dokon\u010deno spou\u0161t\u011bn\u00ed modulu plugin pro {0}." }, 
    { UCM_100003_INFO, "Bylo nalezeno nasazen\u00ed serveru obsahu." }, 
    { UCM_100004_INFO, "Bylo nalezeno nasazen\u00ed aplikace Inbound Refinery." }, 
    { UCM_100005_INFO, "Pro {0} nebyla nalezena \u017e\u00e1dn\u00e1 komponenta." }, 
    
    { UCM_100006_INFO, "Byla zji\u0161t\u011bna konfigurace, kter\u00e1 se neshoduje s aplikac\u00ed Fusion. Konfigurace UCM nebude zpracov\u00e1na." }, 
    { UCM_100007_INFO, "V pl\u00e1nu p\u0159esunut\u00ed byla nalezena skupina komponent serveru Content Server." }, 
    { UCM_100008_INFO, "V pl\u00e1nu p\u0159esunut\u00ed byla nalezena skupina komponent aplikace Inbound Refinery." }, 
    { UCM_100009_INFO, "V pl\u00e1nu p\u0159esunut\u00ed pro {0} nebyly nalezeny \u017e\u00e1dn\u00e9 skupiny komponent." }, 
    { UCM_100010_INFO, "Nab\u00edzen\u00ed artefakt\u016f CRM vr\u00e1tilo n\u00e1vratov\u00fd k\u00f3d {0,number,integer}." }, 
    { UCM_100011_INFO, "Vytv\u00e1\u0159en\u00ed poskytovatele aplikace Inbound Refinery vr\u00e1tilo n\u00e1vratov\u00fd k\u00f3d {0,number,integer}." }, 
    { UCM_100012_INFO, "Zkontrolujte soubor protokolu {0}." }, 
    { UCM_100013_INFO, "Spou\u0161t\u011bn\u00ed serveru Content Server v {0}." }, 
    { UCM_100014_INFO, "Spou\u0161t\u011bn\u00ed aplikace Inbound Refinery v {0}." }, 

    { UCM_101001_TRC, "Soubor {0} nebyl v archivu nalezen." },
    { UCM_101002_TRC, "Byl nalezen c\u00edl nasazen\u00ed {0}." },

    // Errors
    { "CLONE-102000-ERR", "Chyba UCMT2P." },
    { "CLONE-102000-CAUSE", "P\u0159\u00ed\u010dina UCMT2P." },
    { "CLONE-102000-ACTION", "Akce UCMT2P." }
    };

    /**
     * Ignores the argument and always returns the same key=value text.
     */
    public static Object idcVersionInfo( Object o )
    {
      return "releaseInfo=dev,releaseRevision=$Rev: 120048 $";
    }
}
