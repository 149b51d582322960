/*
 * Supplies Greek message text for the UCM T2P plugin's info and trace codes, found by Java's
 * ResourceBundle lookup through the _el suffix for Greek locales. Public string fields name the
 * keys, the static contents table pairs each key with a MessageFormat pattern, and getContents
 * hands that table to ListResourceBundle, which builds its lookup from it.
 */
package oracle.ucm.t2p.resources;

import java.util.ListResourceBundle;

public class UcmT2PPluginResourceBundle_el extends ListResourceBundle {
  /**
   * Keep these fields above contents: static initializers run in text order, so a key read before
   * its field is set would be null, and ListResourceBundle rejects null keys.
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
   * Returns the shared static array itself; if a key appeared in two rows, the later row's text
   * would win in the lookup.
   */
  @Override
  public Object[][] getContents() {
    return contents;
  }

  /**
   * In {0,number,integer} the first argument is formatted as a whole number, so a return code of 2
   * prints as 2. The CLONE rows use literal keys with no matching field.
   */
  public static final Object[][] contents = {
      { UCM_100001_INFO,
        "Έναρξη εκτέλεσης πρόσθετου για {0}." },

      { UCM_100002_INFO,
        "Η εκτέλεση του προσθέτου ολοκληρώθηκε για το {0}." },

      { UCM_100003_INFO,
        "Βρέθηκε ανάπτυξη server περιεχομένου." },

      { UCM_100004_INFO,
        "Βρέθηκε ανάπτυξη Inbound Refinery." },

      { UCM_100005_INFO,
        "Δεν βρέθηκε συστατικό στοιχείο για {0}." },

      { UCM_100006_INFO,
        "Εντοπίστηκε διαμόρφωση για μια εφαρμογή που δεν είναι Fusion. Δεν θα γίνει χειρισμός της διαμόρφωσης UCM." },

      { UCM_100007_INFO,
        "Βρέθηκε ομάδα συστατικών στοιχείων server περιεχομένου στο σχέδιο μετακίνησης." },

      { UCM_100008_INFO,
        "Βρέθηκε ομάδα συστατικών στοιχείων Inbound Refinery στο σχέδιο μετακίνησης." },

      { UCM_100009_INFO,
        "Δεν βρέθηκαν ομάδες συστατικών στοιχείων στο σχέδιο μετακίνησης για {0}." },

      { UCM_100010_INFO,
        "Επιστράφηκε κωδικός επιστροφής {0,number,integer} από τα artifact CRM παροχής." },

      { UCM_100011_INFO,
        "Επιστράφηκε κωδικός επιστροφής {0,number,integer} από την υπηρεσία παροχής δημιουργίας Inbound Refinery." },

      { UCM_100012_INFO,
        "Ανατρέξτε στο αρχείο καταγραφής {0}." },

      { UCM_100013_INFO,
        "Εκκίνηση του server περιεχομένου στο {0}." },

      { UCM_100014_INFO,
        "Εκκίνηση του Inbound Refinery στο {0}." },

      { UCM_101001_TRC,
        "Το αρχείο {0} δεν βρέθηκε στα αρχειοθετημένα έγγραφα." },

      { UCM_101002_TRC,
        "Εντοπίστηκε προορισμός ανάπτυξης {0}." },


      { "CLONE-102000-ERR", "Σφάλμα UCMT2P." },
      { "CLONE-102000-CAUSE", "Αιτία UCMT2P." },
      { "CLONE-102000-ACTION",
        "Ενέργεια UCMT2P." }
      };

  /* Returns the version information for this Java class */
  public static Object idcVersionInfo(Object obj) {
    // Ignores its argument and always returns the same fixed text.
    return "releaseInfo=dev,releaseRevision=$Rev: 120048 $";
  }
}
