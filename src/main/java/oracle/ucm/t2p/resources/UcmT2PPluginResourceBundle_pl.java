/*
 * Holds the Polish messages of the UCM T2P plugin as a ListResourceBundle, so the ResourceBundle
 * machinery finds it for locales whose language is pl and reads its key-to-message pairs through
 * getContents. The public fields name the keys, and the contents table binds each one to text with
 * MessageFormat placeholders. idcVersionInfo stands apart and returns a fixed string.
 */
package oracle.ucm.t2p.resources;

import java.util.ListResourceBundle;

/**
 * Only getContents has to be supplied, because ListResourceBundle answers lookups and key
 * enumeration from the array it returns.
 */
public class UcmT2PPluginResourceBundle_pl extends ListResourceBundle
{
  /**
   * Fields are public static but not final. Contents stores their values when the class is
   * initialized, so reassigning a field later leaves the table unchanged.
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

  public Object[][] getContents() {
    return contents;
  }

  /**
   * Polish letters such as ę and ż are written directly in string literals, so the source must be
   * compiled with the encoding it is saved in. {0,number,integer} turns an argument of 404 into
   * "404".
   */
  public static final Object[][] contents = { { UCM_100001_INFO, "Rozpoczęto uruchamianie wtyczki dla {0}." }, 
    { UCM_100002_INFO, "Zakończono działanie wtyczki dla {0}." }, 
    { UCM_100003_INFO, "Znaleziono Content Server wprowadzony do środowiska wykonawczego." }, 
    { UCM_100004_INFO, "Znaleziono składnik Inbound Refinery wprowadzony do środowiska wykonawczego." }, 
    { UCM_100005_INFO, "Nie znaleziono żadnego składnika dla {0}." }, 
    { UCM_100006_INFO, "Wykryto konfigurację aplikacji innych niż Fusion. Konfiguracja UCM nie będzie obsługiwana." }, 
    { UCM_100007_INFO, "W planie przenoszenia znaleziono grupę składnika Content Server." }, 
    { UCM_100008_INFO, "W planie przenoszenia znaleziono grupę składnika Inbound Refinery." }, 
    { UCM_100009_INFO, "W planie przenoszenia dla {0} nie znaleziono żadnych grup składników." }, 
    { UCM_100010_INFO, "Proces udostępniania artefaktów CRM zwrócił kod zwrotny {0,number,integer}." }, 
    { UCM_100011_INFO, "Proces tworzenia dostawcy Inbound Refinery zwrócił kod zwrotny {0,number,integer}." }, 
    { UCM_100012_INFO, "Proszę sprawdzić plik dziennika {0}." }, 
    { UCM_100013_INFO, "Uruchamianie składnika Content Server na {0}." }, 
    { UCM_100014_INFO, "Uruchamianie składnika Inbound Refinery na {0}." }, 
    { UCM_101001_TRC, "W archiwum nie znaleziono pliku {0}" }, 
    { UCM_101002_TRC, "Znaleziono cel wprowadzania do środowiska wykonawczego: {0}." }, 
    {"CLONE-102000-ERR", "UCMT2P - błąd."} , 
    {"CLONE-102000-CAUSE", "UCMT2P - przyczyna."} , 
    {"CLONE-102000-ACTION", "UCMT2P - czynność."} };
}
