/*
 * Supplies Romanian text for a fixed set of message keys, so that ResourceBundle.getBundle can
 * pick this class for the ro locale and answer key lookups from the contents table. Keys absent
 * here fall back to the parent bundle chain. Callers name keys through the public string fields,
 * which must match the table keys exactly.
 */
package oracle.ucm.t2p.resources;

import java.util.ListResourceBundle;

/* Localizable */
public class UcmT2PPluginResourceBundle_ro extends ListResourceBundle {
    /**
     * Each row is a key and a MessageFormat pattern; {0} takes the first argument, and
     * {0,number,integer} renders it as a whole number, so a return code of 42 prints as 42.
     */
    public static final Object [][] contents = { 
   {"UCM-100001-INFO", "Se începe rularea plug-inului pt. {0}."},
   {"UCM-100002-INFO", "S-a încheiat rularea plug-inului pt. {0}."},
   {"UCM-100003-INFO", "A fost găsită o implementare Content Server."},
   {"UCM-100004-INFO", "A fost găsită o implementare Inbound Refinery."},
   {"UCM-100005-INFO", "Nu s-a găsit nicio componentă pt. {0}."},
   {"UCM-100006-INFO", "A fost detectată o configura\u0163ie non-Fusion Application. Configura\u0163ia UCM nu va fi tratată."},
   {"UCM-100007-INFO", "S-a găsit un grup de componente Content Server în planul de mutare."},
   {"UCM-100008-INFO", "S-a găsit un grup de componente Inbound Refinery în planul de mutare."},
   {"UCM-100009-INFO", "Nu s-au găsit grupuri de componente în planul de mutare pt. {0}."},
   {"UCM-100010-INFO", "Alocarea artefactelor CRM a returnat codul {0,number,integer}."},
   {"UCM-100011-INFO", "Crearea furnizorului Inbound Refinery a returnat codul {0,number,integer}."},
   {"UCM-100012-INFO", "Verifica\u0163i fi\u015fierul jurnal {0}."},
   {"UCM-100013-INFO", "Se porne\u015fte Content Server pe {0}."},
   {"UCM-100014-INFO", "Se porne\u015fte Inbound Refinery pe {0}."},
   {"UCM-101001-TRC", "Fi\u015fierul {0} nu a fost găsit în arhivă."},
   {"UCM-101002-TRC", "S-a găsit \u0163inta de implementare {0}."},
   {"CLONE-102000-ERR", "Eroare UCMT2P."},
   {"CLONE-102000-CAUSE", "Cauză UCMT2P."},
   {"CLONE-102000-ACTION", "Ac\u0163iune UCMT2P."},

    }; 
    /**
     * Returns the shared array itself rather than a copy; ListResourceBundle reads it when
     * building its lookup table.
     */
    public Object [][] getContents() {
        return contents;
    } 

    /**
     * Key names for lookups; a value that differs from its table row makes getString throw
     * MissingResourceException.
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
     * Returns the same fixed string whatever the argument is.
     */
    public static Object idcVersionInfo(Object obj) {
        return "releaseInfo=dev,releaseRevision=$Rev: 120048 $";
    }
}
