/*
 * Gives Swedish message patterns for the sv locale under the same keys used by the other bundles
 * in this package. A caller gets the bundle through ResourceBundle.getBundle, fetches a pattern by
 * one of the key fields, and formats it with its arguments.
 */
package oracle.ucm.t2p.resources;

import java.util.ListResourceBundle;

/* Localizable */
public class UcmT2PPluginResourceBundle_sv extends ListResourceBundle {
    /**
     * Rows pair a key with a pattern; only {0} is used, so each message takes at most one
     * argument, and the two return-code messages format that argument as an integer. A pattern
     * with no placeholder, such as UCM-100003-INFO, is shown as written.
     */
    public static final Object [][] contents = { 
   {"UCM-100001-INFO", "Börjar köra insticksprogrammet för {0}."},
   {"UCM-100002-INFO", "Slutförde körningen av insticksprogrammet för {0}."},
   {"UCM-100003-INFO", "Distributionen för innehållsservern hittades."},
   {"UCM-100004-INFO", "Distributionen för Inbound Refinery hittades."},
   {"UCM-100005-INFO", "Ingen komponent hittades för {0}."},
   {"UCM-100006-INFO", "En icke-Fusion-applikationskonfiguration upptäcktes. UCM-konfigurationen hanteras inte."},
   {"UCM-100007-INFO", "Komponentgruppen för innehållsservern hittades i flyttplanen."},
   {"UCM-100008-INFO", "Komponentgruppen för Inbound Refinery hittades i flyttplanen."},
   {"UCM-100009-INFO", "Inga komponentgrupper hittades i flyttplanen för {0}."},
   {"UCM-100010-INFO", "Distribution av CRM-artefakter returnerade returkoden {0,number,integer}."},
   {"UCM-100011-INFO", "Skapande av Inbound Refinery-leverantör returnerade returkoden {0,number,integer}."},
   {"UCM-100012-INFO", "Kontrollera loggfilen {0}."},
   {"UCM-100013-INFO", "Startar innehållsservern på {0}."},
   {"UCM-100014-INFO", "Startar Inbound Refinery på {0}."},
   {"UCM-101001-TRC", "Filen {0} hittades inte i arkivet."},
   {"UCM-101002-TRC", "Hittade distributionsmålet {0}."},
   {"CLONE-102000-ERR", "UCMT2P-fel."},
   {"CLONE-102000-CAUSE", "UCMT2P-orsak."},
   {"CLONE-102000-ACTION", "UCMT2P-åtgärd."},

    }; 
    /**
     * Returns the static table as is; every instance of this class answers from the same rows.
     */
    public Object [][] getContents() {
        return contents;
    } 

    /**
     * The key fields repeat the table's keys for the UCM messages only; the CLONE-102000 rows have
     * none.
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
     * Always yields the same constant string; its parameter is unused.
     */
    public static Object idcVersionInfo(Object obj) {
        return "releaseInfo=dev,releaseRevision=$Rev: 120048 $";
    }
}
