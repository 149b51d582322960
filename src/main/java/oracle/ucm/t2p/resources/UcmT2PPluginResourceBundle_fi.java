/*
 * Provides Finnish message text for the UCM T2P plugin, picked by ResourceBundle for Finnish
 * locales via the _fi suffix. Static key fields feed the contents table, which pairs each key with
 * a MessageFormat pattern, and getContents exposes that table so ListResourceBundle can build its
 * key lookup. The version method stands apart and reads no bundle state.
 */
package oracle.ucm.t2p.resources;

import java.util.ListResourceBundle;

public class UcmT2PPluginResourceBundle_fi extends ListResourceBundle {
  /**
   * Static initializers run top to bottom, so these keys are set before contents reads them;
   * moving contents above them would store null keys, which ListResourceBundle refuses.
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
   * Hands back the static contents array directly; each row must hold exactly a key and its
   * pattern.
   */
  @Override
  public Object[][] getContents() {
    return contents;
  }

  /**
   * A pattern like {0,number,integer} shows an argument of 5 as 5, and {0} inserts the argument as
   * text. The CLONE rows carry literal keys with no field.
   */
  public static final Object[][] contents = {
      { UCM_100001_INFO,
        "Käynnistetään laajennuksen suoritus kohteelle {0}." },

      { UCM_100002_INFO,
        "Lopetettiin laajennuksen suoritus kohteelle {0}." },

      { UCM_100003_INFO,
        "Content Server -käyttöönotto löytyi." },

      { UCM_100004_INFO,
        "Inbound Refinery -käyttöönotto löytyi." },

      { UCM_100005_INFO,
        "Kohteelle {0} ei löytynyt komponenttia." },

      { UCM_100006_INFO,
        "Havaittiin muun kuin Fusion-sovelluksen kokoonpano. UCM-kokoonpanoa ei käsitellä" },

      { UCM_100007_INFO,
        "Löydettiin Content Server -komponenttiryhmä siirtosuunnitelmasta." },

      { UCM_100008_INFO,
        "Löydettiin Inbound Refinery -komponenttiryhmä siirtosuunnitelmasta." },

      { UCM_100009_INFO,
        "Siirtosuunnitelmasta ei löytynyt komponenttiryhmiä kohteelle {0}." },

      { UCM_100010_INFO,
        "CRM-artefaktien tarjoaminen palautti palautuskoodin {0,number,integer}." },

      { UCM_100011_INFO,
        "Inbound Refinery -tarjoajan luonti palautti palautuskoodin {0,number,integer}." },

      { UCM_100012_INFO,
        "Tarkista lokitiedosto {0}." },

      { UCM_100013_INFO,
        "Käynnistetään Content Server kohteessa {0}." },

      { UCM_100014_INFO,
        "Käynnistetään Inbound Refinery kohteessa {0}." },

      { UCM_101001_TRC,
        "Tiedostoa {0} ei löytynyt arkistosta." },

      { UCM_101002_TRC,
        "Löydettiin käyttöönottokohde {0}." },


      { "CLONE-102000-ERR", "UCMT2P-virhe." },
      { "CLONE-102000-CAUSE",
        "UCMT2P:n syy." },
      { "CLONE-102000-ACTION",
        "UCMT2P-toimi." }
      };

  /* Returns the version information for this Java class */
  public static Object idcVersionInfo(Object obj) {
    // Always returns this fixed string and never uses obj.
    return "releaseInfo=dev,releaseRevision=$Rev: 120048 $";
  }
}
