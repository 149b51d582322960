/*
 * Holds the da locale texts keyed like the base bundle; ResourceBundle.getBundle returns it for
 * that locale and looks up keys it lacks in the base class. Non-ASCII letters appear as Unicode
 * escapes, and the other members repeat the base class's pattern.
 */
package oracle.ucm.t2p.resources;

import java.util.ListResourceBundle;

public class UcmT2PPluginResourceBundle_da extends ListResourceBundle
{
    /**
     * These constants duplicate the base class's fields rather than referring to them, so a key
     * renamed there must be renamed here too or this locale's text stops being found.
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
     * Public and parameterless because getBundle creates the class reflectively.
     */
    public UcmT2PPluginResourceBundle_da()
    {
    }

    /**
     * Returns the static table itself rather than a copy; ListResourceBundle reads it once to
     * build its lookup map.
     */
    @Override
    public Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each {0} takes the first argument given to MessageFormat.format, and {0,number,integer}
     * rounds to a whole number, e.g. 2.5 gives 2 and 3.5 gives 4 under half-even rounding.
     */
    public static final Object[][] contents = {
    { UCM_100001_INFO, "Starter k\u00f8rsel af plugin for {0}." },
    { UCM_100002_INFO, "Afsluttede k\u00f8rsel af plugin for {0}." }, 
    { UCM_100003_INFO, "Content Server-ibrugtagning blev fundet." }, 
    { UCM_100004_INFO, "Inbound Refinery-ibrugtagning blev fundet." }, 
    { UCM_100005_INFO, "Ingen komponent fundet for {0}." }, 
    
    { UCM_100006_INFO, "En ikke-Fusion Application-konfiguration blev opdaget. UCM-konfiguration bliver ikke h\u00e5ndteret." }, 
    { UCM_100007_INFO, "Content Server-komponentgruppe blev fundet i flytteplan." }, 
    { UCM_100008_INFO, "Inbound Refinery-komponentgruppe blev fundet i flytteplan." }, 
    { UCM_100009_INFO, "Ingen komponentgrupper blev fundet i flytteplan for {0}." }, 
    { UCM_100010_INFO, "Provisionering af CRM-artefakter har returneret returkode {0,number,integer}." }, 
    { UCM_100011_INFO, "Oprettelse af Inbound Refinery-udbyder har returneret returkode {0,number,integer}." }, 
    { UCM_100012_INFO, "Tjek logfilen {0}." }, 
    { UCM_100013_INFO, "Starter Content Server p\u00e5 {0}." }, 
    { UCM_100014_INFO, "Starter Inbound Refinery p\u00e5 {0}." }, 

    { UCM_101001_TRC, "Filen {0} blev ikke fundet i arkivet." },
    { UCM_101002_TRC, "Har fundet ibrugtagningsm\u00e5let {0}." },

    // Errors
    { "CLONE-102000-ERR", "UCMT2P-fejl." },
    { "CLONE-102000-CAUSE", "UCMT2P-\u00e5rsag." },
    { "CLONE-102000-ACTION", "UCMT2P-handling." }
    };

    /**
     * Never reads its parameter; the returned text is a constant.
     */
    public static Object idcVersionInfo( Object o )
    {
      return "releaseInfo=dev,releaseRevision=$Rev: 120048 $";
    }
}
