/*
 * Provides the Korean messages the plugin logs, keyed by the same identifiers as the other
 * language bundles, for ResourceBundle requests under a ko locale. The key fields initialize
 * before the contents table that uses them, and ListResourceBundle calls getContents to fill its
 * lookup.
 */
package oracle.ucm.t2p.resources;

import java.util.ListResourceBundle;

public class UcmT2PPluginResourceBundle_ko extends ListResourceBundle
{

  /**
   * Lookups use the string values, not the fields, so the text here must match the keys callers
   * pass.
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


  public UcmT2PPluginResourceBundle_ko()
  {
    super();
  }


  /**
   * Called by ListResourceBundle when it first needs the table; it hands back the shared static
   * array.
   */
  public Object[][] getContents()
  {
    return contents;
  }

  /**
   * The obj parameter is unused; the result is always the same release text.
   */
  public static Object idcVersionInfo(Object obj) {
    String retVal = "releaseInfo=" + "dev" +
      ",releaseRevision=" + "$Rev: 120048 $";
    return retVal;
  }

  /**
   * Any entry with {0,number,integer} expects a number: MessageFormat shows 12 as 12 and 1234 as
   * 1,234 in locales that group digits, never with decimals.
   */
  static public final Object[][] contents =
  { { UCM_100001_INFO , "{0}에 대한 플러그인 실행을 시작하는 중입니다." }
  , { UCM_100002_INFO , "{0}에 대한 플러그인 실행을 마치는 중입니다." }
  , { UCM_100003_INFO , "Content Server 배치를 찾았습니다." }
  , { UCM_100004_INFO , "Inbound Refinery 배치를 찾았습니다." }
  , { UCM_100005_INFO , "{0}에 대한 구성 요소가 없습니다." }
  , { UCM_100006_INFO , "비Fusion Application 구성이 감지되었습니다. UCM 구성이 처리되지 않습니다." }
  , { UCM_100007_INFO , "이동 계획에서 Content Server 구성 요소 그룹을 찾았습니다." }
  , { UCM_100008_INFO , "이동 계획에서 Inbound Refinery 구성 요소 그룹을 찾았습니다." }
  , { UCM_100009_INFO , "{0}에 대해 이동 계획에서 구성 요소 그룹을 찾을 수 없습니다." }
  , { UCM_100010_INFO , "CRM 아티팩트 프로비전으로 반환 코드 {0,number,integer}이(가) 반환되었습니다." }
  , { UCM_100011_INFO , "Inbound Refinery 제공자 생성으로 반환 코드 {0,number,integer}이(가) 반환되었습니다." }
  , { UCM_100012_INFO , "로그 파일 {0}을(를) 확인하십시오." }
  , { UCM_100013_INFO , "{0}에서 Content Server를 시작하는 중입니다." }
  , { UCM_100014_INFO , "{0}에서 Inbound Refinery를 시작하는 중입니다." }
  , { UCM_101001_TRC , "{0} 파일을 아카이브에서 찾을 수 없습니다." }
  , { UCM_101002_TRC , "배치 대상 {0}을(를) 찾았습니다." }
  //Error Strings
  , {"CLONE-102000-ERR", "UCMT2P 오류."}
  , {"CLONE-102000-CAUSE", "UCMT2P 원인."}
  , {"CLONE-102000-ACTION", "UCMT2P 조치."}

  };

}
