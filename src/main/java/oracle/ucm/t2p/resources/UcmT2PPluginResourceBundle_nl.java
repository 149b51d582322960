/*
 * Supplies the Dutch text for the UCM T2P plugin messages through the standard ResourceBundle
 * lookup. A caller asks for a key, and getContents hands back the contents table of key and
 * message pairs. The public string fields hold the keys for the first sixteen rows, while the
 * three CLONE-102000 rows use literal keys.
 */
package oracle.ucm.t2p.resources;

import java.util.ListResourceBundle;

public class UcmT2PPluginResourceBundle_nl extends ListResourceBundle
{
  /**
   * Each field's value is the lookup key. The field is read once, when contents is built during
   * class initialization, so assigning a new value afterwards changes the field but not the key
   * stored in the table.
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
   * Ignores its argument and always returns the same fixed string, whatever is passed, including
   * null.
   */
  public static Object idcVersionInfo(Object value)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 120048 $";
  }

  public Object[][] getContents() {
    return contents;
  }

  /**
   * Placeholders use java.text.MessageFormat syntax. {0} takes the first argument as given, and
   * {0,number,integer} formats it as a whole number, so 12 gives "12" and 2.7 rounds to "3".
   */
  public static final Object[][] contents = { { UCM_100001_INFO, "Uitvoeren van plugin voor {0} wordt gestart." }, 
    { UCM_100002_INFO, "Uitvoeren van plugin voor {0} is voltooid." }, 
    { UCM_100003_INFO, "Er is een Content Server implementatie gevonden." }, 
    { UCM_100004_INFO, "Er is een Inbound Refinery implementatie gevonden." }, 
    { UCM_100005_INFO, "Geen component gevonden voor {0}" }, 
    { UCM_100006_INFO, "Er is een niet-Fusion applicatie gedetecteerd. UCM-configuratie wordt niet verwerkt." }, 
    { UCM_100007_INFO, "Er is een Content Server componentgroep gevonden in het moveplan." }, 
    { UCM_100008_INFO, "Er is een Inbound Refinery componentgroep gevonden in het moveplan." }, 
    { UCM_100009_INFO, "Er zijn geen componentgroepen gevonden in het moveplan voor {0}." }, 
    { UCM_100010_INFO, "Met de initialisatie van CRM-artefacten is retourcode {0,number,integer} geretourneerd." }, 
    { UCM_100011_INFO, "Bij het aanmaken van Inbound Refinery provider is retourcode {0,number,integer} geretourneerd." }, 
    { UCM_100012_INFO, "Controleer het logbestand {0}." }, 
    { UCM_100013_INFO, "Content Server wordt gestart op {0}." }, 
    { UCM_100014_INFO, "Inbound Refinery wordt gestart op {0}." }, 
    { UCM_101001_TRC, "Bestand {0} niet gevonden in archief" }, 
    { UCM_101002_TRC, "Implementatiedoel {0} gevonden" }, 
    {"CLONE-102000-ERR", "Fout UCMT2P"} , 
    {"CLONE-102000-CAUSE", "Oorzaak UCMT2P"} , 
    {"CLONE-102000-ACTION", "Actie UCMT2P"} };
}
