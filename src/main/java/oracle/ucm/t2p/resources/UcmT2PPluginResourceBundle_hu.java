/*
 * Supplies the Hungarian text for the plugin's info and trace keys, read through
 * ResourceBundle.getBundle, which calls getContents and indexes the returned pairs by key. The key
 * fields and the contents table together define the bundle. Placeholders are filled by index, so
 * {0} may open a pattern, as several do here, and still take the first argument.
 */
package oracle.ucm.t2p.resources;

import java.util.ListResourceBundle;

/**
 * Found by getBundle for any Hungarian locale through its _hu suffix.
 */
public class UcmT2PPluginResourceBundle_hu
  extends ListResourceBundle
{
  /**
   * Key values must match the other locale tables exactly, or a Hungarian lookup misses the key
   * and falls back to the parent bundle.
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

  public Object[][] getContents()
  {
    // Returns the static table, which getBundle loads once and caches.
    return contents;
  }

  public static Object idcVersionInfo(Object param)
  {
    // Always returns the same fixed string, whatever the argument.
    return "releaseInfo=dev,releaseRevision=$Rev: 120048 $";
  }

  public static final Object[][] contents =
    {
      {
        UCM_100001_INFO,
        "{0} be\u00E9p\u00FClő modulja futtat\u00E1s\u00E1nak ind\u00EDt\u00E1sa."
      },
      {
        UCM_100002_INFO,
        "{0} be\u00E9p\u00FClő modulj\u00E1nak fut\u00E1sa befejeződ\u00F6tt."
      },
      {
        UCM_100003_INFO,
        "Telep\u00EDtett Content Server tal\u00E1lhat\u00F3 a g\u00E9pen."
      },
      {
        UCM_100004_INFO,
        "Telep\u00EDtett Inbound Refinery tal\u00E1lhat\u00F3 a g\u00E9pen."
      },
      {
        UCM_100005_INFO,
        "Nem tal\u00E1lhat\u00F3 \u00F6sszetevő a k\u00F6vetkezőh\u00F6z: {0}."
      },
      {
        UCM_100006_INFO,
        "Nem Fusion alkalmaz\u00E1shoz tartoz\u00F3 konfigur\u00E1ci\u00F3 \u00E9szlelhető. Az UCM konfigur\u00E1ci\u00F3j\u00E1t nem kezeli a rendszer."
      },
      {
        UCM_100007_INFO,
        "A Content Server \u00F6sszetevőcsoportja tal\u00E1lhat\u00F3 \u00E1thelyez\u00E9si tervben."
      },
      {
        UCM_100008_INFO,
        "Az Inbound Refinery \u00F6sszetevőcsoportja tal\u00E1lhat\u00F3 \u00E1thelyez\u00E9si tervben."
      },
      {
        UCM_100009_INFO,
        "Nem tal\u00E1lhat\u00F3k \u00F6sszetevőcsoportok az \u00E1thelyez\u00E9si tervben a k\u00F6vetkezőh\u00F6z: {0}."
      },
      {
        UCM_100010_INFO,
        "CRM modellelemek elők\u00E9sz\u00EDt\u00E9se ezt a visszat\u00E9r\u00E9si k\u00F3dot adta: {0,number,integer}."
      },
      {
        UCM_100011_INFO,
        "Inbound Refinery szolg\u00E1ltat\u00F3 l\u00E9trehoz\u00E1sa ezt a visszat\u00E9r\u00E9si k\u00F3dot adta: {0,number,integer}."
      },
      {
        UCM_100012_INFO,
        "N\u00E9zze meg a k\u00F6vetkező napl\u00F3fájlt: {0}."
      },
      {
        UCM_100013_INFO,
        "A Content Server ind\u00EDt\u00E1sa: {0}."
      },
      {
        UCM_100014_INFO,
        "Az Inbound Refinery ind\u00EDt\u00E1sa: {0}."
      },
      {
        UCM_101001_TRC,
        "Ez a fájl nem tal\u00E1lhat\u00F3 az arch\u00EDvumban: {0}."
      },
      {
        UCM_101002_TRC,
        "Tal\u00E1lt telep\u00EDt\u00E9si c\u00E9l: {0}."
      },
      {
        "CLONE-102000-ERR",
        "UCMT2P hiba."
      },
      {
        "CLONE-102000-CAUSE",
        "UCMT2P ok."
      },
      {
        "CLONE-102000-ACTION",
        "UCMT2P teendő."
      },
    };
}
