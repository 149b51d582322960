/*
 * Supplies the Canadian French text for the same keys as the other locale tables, so
 * ResourceBundle.getBundle with a fr_CA locale finds every key here before it would reach the fr
 * parent. getContents hands the static table to ListResourceBundle, which turns it into a lookup
 * map the first time a key is requested.
 */
package oracle.ucm.t2p.resources;

import java.util.ListResourceBundle;

public class UcmT2PPluginResourceBundle_fr_CA
  extends ListResourceBundle
{
  /**
   * Keys are matched by string value, so a caller passing the literal "UCM-100001-INFO" gets the
   * same text as one passing this field.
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

  /**
   * Changing a key field after class load does not change the table, because contents copied the
   * field values when the class initialized.
   */
  public static String UCM_101002_TRC = "UCM-101002-TRC";

  public Object[][] getContents()
  {
    // Returns the shared static table, not a copy.
    return contents;
  }

  public static Object idcVersionInfo(Object param)
  {
    // Returns the same fixed string for any argument, null included.
    return "releaseInfo=dev,releaseRevision=$Rev: 120048 $";
  }

  /**
   * The last three keys are plain literals with no matching field, so callers must spell them out.
   * {0,number,integer} formats its argument as a locale-formatted integer with half-even rounding,
   * so 2.5 prints as 2 and 3.7 as 4.
   */
  public static final Object[][] contents =
    {
      {
        UCM_100001_INFO,
        "Lancement de l''ex\u00E9cution du plugiciel pour {0}."
      },
      {
        UCM_100002_INFO,
        "Ex\u00E9cution du plugiciel termin\u00E9e pour {0}."
      },
      {
        UCM_100003_INFO,
        "D\u00E9ploiement de Content Server trouv\u00E9."
      },
      {
        UCM_100004_INFO,
        "D\u00E9ploiement de Inbound Refinery trouv\u00E9."
      },
      {
        UCM_100005_INFO,
        "Aucun composant trouv\u00E9 pour {0}."
      },
      {
        UCM_100006_INFO,
        "Une configuration autre que celle d''une application Fusion a \u00E9t\u00E9 d\u00E9tect\u00E9e. La configuration d''UCM ne sera pas trait\u00E9e."
      },
      {
        UCM_100007_INFO,
        "Groupe de composants Content Server trouv\u00E9 dans le plan de d\u00E9placement."
      },
      {
        UCM_100008_INFO,
        "Groupe de composants Inbound Refinery trouv\u00E9 dans le plan de d\u00E9placement."
      },
      {
        UCM_100009_INFO,
        "Aucun groupe de composants trouv\u00E9 dans le plan de d\u00E9placement pour {0}."
      },
      {
        UCM_100010_INFO,
        "Artefacts CRM de provisionnement ayant retourn\u00E9 le code de retour {0,number,integer}."
      },
      {
        UCM_100011_INFO,
        "Cr\u00E9ation du fournisseur d''Inbound Refinery ayant retourn\u00E9 le code de retour {0,number,integer}."
      },
      {
        UCM_100012_INFO,
        "V\u00E9rifier le fichier journal {0}."
      },
      {
        UCM_100013_INFO,
        "Lancement de Content Server sur {0}."
      },
      {
        UCM_100014_INFO,
        "Lancement d''Inbound Refinery sur {0}."
      },
      {
        UCM_101001_TRC,
        "Fichier {0} introuvable dans l''archive."
      },
      {
        UCM_101002_TRC,
        "Cible de d\u00E9ploiement trouv\u00E9e {0}."
      },
      {
        "CLONE-102000-ERR",
        "Erreur UCMT2P."
      },
      {
        "CLONE-102000-CAUSE",
        "Cause UCMT2P."
      },
      {
        "CLONE-102000-ACTION",
        "Action UCMT2P."
      },
    };
}
