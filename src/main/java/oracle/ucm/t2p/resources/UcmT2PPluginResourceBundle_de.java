/*
 * Provides the de locale texts for the same keys as the base bundle. ResourceBundle.getBundle
 * selects this class for that locale and backs it with the base class for any key missing here.
 * Umlauts and other non-ASCII letters are written as Unicode escapes, and the constants,
 * constructor, getContents and idcVersionInfo follow the base class.
 */
package oracle.ucm.t2p.resources;

import java.util.ListResourceBundle;

public class UcmT2PPluginResourceBundle_de extends ListResourceBundle
{
    /**
     * Declared before contents so their values exist when the table is built during static
     * initialization; otherwise the keys would be null.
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
     * getBundle requires this public no-argument constructor.
     */
    public UcmT2PPluginResourceBundle_de()
    {
    }

    /**
     * Returns the static table itself, which ListResourceBundle turns into a map on first use and
     * then reuses.
     */
    @Override
    public Object[][] getContents()
    {
        return contents;
    }

    /**
     * {0,number,integer} needs a Number argument: with a German-locale MessageFormat, 12345 prints
     * as 12.345, and a String argument throws IllegalArgumentException instead of printing.
     */
    public static final Object[][] contents = {
    { UCM_100001_INFO, "Ausf\u00fchrung von Plug-in f\u00fcr {0} wird gestartet." },
    { UCM_100002_INFO, "Ausf\u00fchrung von Plug-in f\u00fcr {0} ist beendet." }, 
    { UCM_100003_INFO, "Contentserver-Deployment wurde gefunden." }, 
    { UCM_100004_INFO, "Inbound Refinery Deployment wurde gefunden." }, 
    { UCM_100005_INFO, "Keine Komponente f\u00fcr {0} gefunden." }, 
    
    { UCM_100006_INFO, "Eine Nicht-Fusion Application-Konfiguration wurde ermittelt. UCM-Konfiguration wird nicht verarbeitet." }, 
    { UCM_100007_INFO, "Contentserverkomponentengruppe in Verschiebungsplan gefunden." }, 
    { UCM_100008_INFO, "Inbound Refinery-Komponentengruppe in Verschiebungsplan gefunden." }, 
    { UCM_100009_INFO, "Keine Komponentengruppen in Verschiebungsplan f\u00fcr {0} gefunden." }, 
    { UCM_100010_INFO, "Das Provisioning von CRM-Artefakten hat R\u00fcckgabecode {0,number,integer} zur\u00fcckgegeben." }, 
    { UCM_100011_INFO, "Beim Erstellen von Inbound Refinery-Provider wurde R\u00fcckgabecode {0,number,integer} zur\u00fcckgegeben." }, 
    { UCM_100012_INFO, "Pr\u00fcfen Sie die Logdatei {0}." }, 
    { UCM_100013_INFO, "Contentserver wird auf {0} gestartet." }, 
    { UCM_100014_INFO, "Inbound Refinery wird auf {0} gestartet." }, 

    { UCM_101001_TRC, "Datei {0} in Archiv nicht gefunden." },
    { UCM_101002_TRC, "Deployment-Ziel {0} gefunden." },

    // Errors
    { "CLONE-102000-ERR", "UCMT2P-Fehler." },
    { "CLONE-102000-CAUSE", "UCMT2P-Ursache." },
    { "CLONE-102000-ACTION", "UCMT2P-Ma\u00dfnahme." }
    };

    /**
     * Ignores its parameter and returns a fixed key=value string.
     */
    public static Object idcVersionInfo( Object o )
    {
      return "releaseInfo=dev,releaseRevision=$Rev: 120048 $";
    }
}
