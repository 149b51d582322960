/*
 * Maps message keys to Slovak patterns for the sk locale; ResourceBundle.getBundle locates this
 * class by its locale suffix, and any key missing from its table is looked up in the parent
 * bundles instead. The key fields and the contents table have to be kept in step when a message is
 * added.
 */
package oracle.ucm.t2p.resources;

import java.util.ListResourceBundle;

/* Localizable */
public class UcmT2PPluginResourceBundle_sk extends ListResourceBundle {
    /**
     * The trailing comma after the last row is legal in a Java array initializer and adds no empty
     * entry; {0,number,integer} rounds non-integers, so an argument of 3.7 prints as 4.
     */
    public static final Object [][] contents = { 
   {"UCM-100001-INFO", "Začína sa spúšťať plugin pre {0}."},
   {"UCM-100002-INFO", "Spúšťanie pluginu pre {0} bolo dokončené."},
   {"UCM-100003-INFO", "Našlo sa nasadenie servera Content Server."},
   {"UCM-100004-INFO", "Našlo sa nasadenie aplikácie Inbound Refinery."},
   {"UCM-100005-INFO", "Nenašiel sa žiadny komponent pre {0}."},
   {"UCM-100006-INFO", "Zistila sa konfigurácia inej aplikácie ako Fusion. Konfigurácia UCM sa nespracuje."},
   {"UCM-100007-INFO", "V pláne presunu sa našla skupina komponentov servera Content Server."},
   {"UCM-100008-INFO", "V pláne presunu sa našla skupina komponentov aplikácie Inbound Refinery."},
   {"UCM-100009-INFO", "V pláne presunu sa nenašli žiadne skupiny komponentov pre {0}."},
   {"UCM-100010-INFO", "Poskytovanie artefaktov CRM vrátilo návratový kód {0,number,integer}."},
   {"UCM-100011-INFO", "Vytvorenie poskytovateľa aplikácie Inbound Refinery vrátilo návratový kód {0,number,integer}."},
   {"UCM-100012-INFO", "Skontrolujte protokolový súbor {0}."},
   {"UCM-100013-INFO", "Spúšťa sa server Content Server na {0}."},
   {"UCM-100014-INFO", "Spúšťa sa aplikácia Inbound Refinery na {0}."},
   {"UCM-101001-TRC", "Súbor {0} sa v archíve nenašiel."},
   {"UCM-101002-TRC", "Našiel sa cieľ nasadenia {0}."},
   {"CLONE-102000-ERR", "Chyba UCMT2P."},
   {"CLONE-102000-CAUSE", "Príčina UCMT2P."},
   {"CLONE-102000-ACTION", "Akcia UCMT2P."},

    }; 
    /**
     * Returns the class-wide array without copying it; each row must hold a non-null key and value
     * for ListResourceBundle to load it.
     */
    public Object [][] getContents() {
        return contents;
    } 

    /**
     * Each field holds a key string identical to a row key, letting callers refer to a message
     * without repeating the literal.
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
     * Returns one fixed string for any argument, including null.
     */
    public static Object idcVersionInfo(Object obj) {
        return "releaseInfo=dev,releaseRevision=$Rev: 120048 $";
    }
}
