/*
 * Supplies the French text for the plugin's info and trace messages through the standard
 * ResourceBundle lookup, which calls getContents and builds a key-to-text map from the returned
 * pairs. Each public String field holds one key, and the contents table pairs those field values
 * with MessageFormat patterns whose {0} slot is filled from the caller's first argument.
 */
package oracle.ucm.t2p.resources;

import java.util.ListResourceBundle;

/**
 * ResourceBundle.getBundle finds this class by its _fr suffix, and a fr_CA lookup uses this class
 * as its parent for any key the fr_CA class lacks.
 */
public class UcmT2PPluginResourceBundle_fr
  extends ListResourceBundle
{
  /**
   * Each key's value is its field name with hyphens in place of underscores; callers pass it to
   * getString, and every locale table must use the same keys.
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
   * TRC keys share the table with the INFO keys, and lookup treats them alike; only the key text
   * sets them apart.
   */
  public static String UCM_101001_TRC = "UCM-101001-TRC";

  public static String UCM_101002_TRC = "UCM-101002-TRC";

  public Object[][] getContents()
  {
    // Returns the static array itself, so every instance of this bundle reads the same rows.
    return contents;
  }

  public static Object idcVersionInfo(Object param)
  {
    // Ignores its argument and always returns the same fixed key=value string.
    return "releaseInfo=dev,releaseRevision=$Rev: 120048 $";
  }

  /**
   * Must stay below the key fields: static fields initialize in textual order, and because the
   * fields are not final, placing this table above them would read null keys, which
   * ListResourceBundle rejects with a NullPointerException when it builds its map. MessageFormat
   * prints a doubled apostrophe as one, so "l''ex" shows as "l'ex".
   */
  public static final Object[][] contents =
    {
      {
        UCM_100001_INFO,
        "D\u00E9marrage de l''ex\u00E9cution du module d''extension pour {0}."
      },
      {
        UCM_100002_INFO,
        "Fin de l''ex\u00E9cution du module d''extension pour {0}."
      },
      {
        UCM_100003_INFO,
        "Un d\u00E9ploiement de serveur de contenu a \u00E9t\u00E9 trouv\u00E9."
      },
      {
        UCM_100004_INFO,
        "Un d\u00E9ploiement Inbound Refinery a \u00E9t\u00E9 trouv\u00E9."
      },
      {
        UCM_100005_INFO,
        "Aucun composant trouv\u00E9 pour {0}."
      },
      {
        UCM_100006_INFO,
        "Une configuration autre que Fusion Applications a \u00E9t\u00E9 d\u00E9tect\u00E9e. La configuration UCM ne sera pas g\u00E9r\u00E9e."
      },
      {
        UCM_100007_INFO,
        "Groupe de composants de serveur de contenu d\u00E9tect\u00E9 dans le plan de d\u00E9placement."
      },
      {
        UCM_100008_INFO,
        "Groupe de composants Inbound Refinery d\u00E9tect\u00E9 dans le plan de d\u00E9placement."
      },
      {
        UCM_100009_INFO,
        "Aucun groupe de composants n''a \u00E9t\u00E9 d\u00E9tect\u00E9 dans le plan de d\u00E9placement pour {0}."
      },
      {
        UCM_100010_INFO,
        "L''op\u00E9ration de provisionnement des artefacts CRM a renvoy\u00E9 le code retour {0,number,integer}."
      },
      {
        UCM_100011_INFO,
        "L''op\u00E9ration de cr\u00E9ation du fournisseur Inbound Refinery a renvoy\u00E9 le code retour {0,number,integer}."
      },
      {
        UCM_100012_INFO,
        "Consultez le fichier journal {0}."
      },
      {
        UCM_100013_INFO,
        "D\u00E9marrage du serveur de contenu sur {0}."
      },
      {
        UCM_100014_INFO,
        "D\u00E9marrage d''Inbound Refinery sur {0}."
      },
      {
        UCM_101001_TRC,
        "Fichier {0} introuvable dans l''archive."
      },
      {
        UCM_101002_TRC,
        "Cible de d\u00E9ploiement {0} d\u00E9tect\u00E9e."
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
