/*
 * Supplies the Italian text for the plugin's info and trace keys, which ResourceBundle.getBundle
 * reads through getContents and indexes by key. The public key fields hold the key strings, and
 * the contents table pairs each one with a MessageFormat pattern whose {0} takes the first
 * argument passed when the message is formatted.
 */
package oracle.ucm.t2p.resources;

import java.util.ListResourceBundle;

public class UcmT2PPluginResourceBundle_it
  extends ListResourceBundle
{
  /**
   * Holds the key, not the text; the Italian text is found by passing this value to getString on a
   * bundle loaded for an Italian locale.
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

  /**
   * Trace keys sit in the same table as the info keys and are looked up the same way.
   */
  public static String UCM_101001_TRC = "UCM-101001-TRC";

  public static String UCM_101002_TRC = "UCM-101002-TRC";

  public Object[][] getContents()
  {
    // Hands back the shared static array itself, not a copy.
    return contents;
  }

  public static Object idcVersionInfo(Object param)
  {
    // Returns one fixed string and never reads its argument.
    return "releaseInfo=dev,releaseRevision=$Rev: 120048 $";
  }

  /**
   * Reads the key fields above, so it must stay below them to avoid null keys. MessageFormat turns
   * a doubled apostrophe into one, so "dell''esecuzione" prints as "dell'esecuzione".
   * {0,number,integer} rounds its argument half-even, so 4.5 prints as 4. The trailing comma after
   * the last row is legal Java and adds no empty row.
   */
  public static final Object[][] contents =
    {
      {
        UCM_100001_INFO,
        "Avvio dell''esecuzione del plugin per {0}."
      },
      {
        UCM_100002_INFO,
        "Esecuzione del plugin per {0} terminata."
      },
      {
        UCM_100003_INFO,
        "Trovata distribuzione del Content Server."
      },
      {
        UCM_100004_INFO,
        "Trovata distribuzione di Inbound Refinery."
      },
      {
        UCM_100005_INFO,
        "Nessun componente trovato per {0}."
      },
      {
        UCM_100006_INFO,
        "\u00C8 stata rilevata una configurazione di un''applicazione non Fusion. La configurazione UCM non verr\u00E0 gestita."
      },
      {
        UCM_100007_INFO,
        "Gruppo di componenti Content Server trovato nel piano di spostamento."
      },
      {
        UCM_100008_INFO,
        "Gruppo di componenti Inbound Refinery trovato nel piano di spostamento."
      },
      {
        UCM_100009_INFO,
        "Nessun gruppo di componenti trovato nel piano di spostamento per {0}."
      },
      {
        UCM_100010_INFO,
        "Il provisioning degli artifact CRM ha restituito il codice {0,number,integer}."
      },
      {
        UCM_100011_INFO,
        "La creazione del provider Inbound Refinery ha restituito il codice {0,number,integer}."
      },
      {
        UCM_100012_INFO,
        "Controllare il file di log {0}."
      },
      {
        UCM_100013_INFO,
        "Avvio di Content Server su {0}."
      },
      {
        UCM_100014_INFO,
        "Avvio di Inbound Refinery su {0}."
      },
      {
        UCM_101001_TRC,
        "File {0} non trovato in archivio."
      },
      {
        UCM_101002_TRC,
        "Trovata destinazione di distribuzione {0}."
      },
      {
        "CLONE-102000-ERR",
        "Errore UCMT2P."
      },
      {
        "CLONE-102000-CAUSE",
        "Causa UCMT2P."
      },
      {
        "CLONE-102000-ACTION",
        "Azione UCMT2P."
      },
    };
}
