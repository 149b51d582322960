/*
 * Provides Norwegian message text for the UCM T2P plugin, which ResourceBundle.getBundle chooses
 * when the requested locale's language is no. Lookups go through getContents, which returns the
 * static contents array pairing each key with its message. Keys for sixteen rows come from the
 * public fields, and three CLONE-102000 rows are spelled inline.
 */
package oracle.ucm.t2p.resources;

import java.util.ListResourceBundle;

public class UcmT2PPluginResourceBundle_no extends ListResourceBundle
{
  /**
   * Keys are case-sensitive and must match the strings callers pass exactly. A key absent from
   * contents is resolved further up the ResourceBundle parent chain.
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
  
  public static Object idcVersionInfo(Object value)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 120048 $";
  }

  /**
   * Returns the same static array on every call rather than building a new one.
   */
  public Object[][] getContents() {
    return contents;
  }

  /**
   * These messages contain no single quotes, so MessageFormat reads them literally. A message that
   * needs an apostrophe must write it as two quote characters, or the text after it is treated as
   * quoted.
   */
  public static final Object[][] contents = { { UCM_100001_INFO, "Begynner å kjøre innpluggingsmodul for {0}." }, 
    { UCM_100002_INFO, "Innpluggingsmodulen for {0} er ferdig kjørt." }, 
    { UCM_100003_INFO, "Implementeringen av innholdstjeneren ble funnet." }, 
    { UCM_100004_INFO, "Implementeringen av Inbound Refinery ble funnet." }, 
    { UCM_100005_INFO, "Finner ingen komponent for {0}." }, 
    { UCM_100006_INFO, "Det ble oppdaget en konfigurasjon av en ikke-Fusion-applikasjon. UCM-konfigurasjonen blir ikke håndtert." }, 
    { UCM_100007_INFO, "Gruppen av innholdstjenerkomponenter ble funnet i flytteplanen." }, 
    { UCM_100008_INFO, "Gruppen av Inbound Refinery-komponenter ble funnet i flytteplanen." }, 
    { UCM_100009_INFO, "Finner ingen komponentgrupper i flytteplanen for {0}." }, 
    { UCM_100010_INFO, "Klargjøringen av CRM-artefakter returnerte returkoden {0,number,integer}." }, 
    { UCM_100011_INFO, "Opprettelsen av Inbound Refinery-leverandøren returnerte returkoden {0,number,integer}." }, 
    { UCM_100012_INFO, "Kontroller loggfilen {0}." }, 
    { UCM_100013_INFO, "Starter innholdstjeneren på {0}." }, 
    { UCM_100014_INFO, "Starter Inbound Refinery på {0}." }, 
    { UCM_101001_TRC, "Finner ikke filen {0} i arkivet." }, 
    { UCM_101002_TRC, "Fant implementeringsmålet {0}." }, 
    {"CLONE-102000-ERR", "UCMT2P-feil."} , 
    {"CLONE-102000-CAUSE", "UCMT2P-årsak."} , 
    {"CLONE-102000-ACTION", "UCMT2P-handling."} };
}
