/*
 * Maps fixed message keys to Korean text for the WCC upgrade plugin, covering field labels,
 * progress logging and error reporting. The only data is the static two-column table contents.
 * getContents hands that table to ComponentResourceBundle. idcVersionInfo separately reports a
 * fixed revision string. Values use positional placeholders such as {0} and {1} that callers fill
 * in, so arguments must follow each key's order.
 */
package oracle.ias.update.plugin.ucm;

import oracle.ias.update.plugin.ComponentResourceBundle;

/**
 * Resource bundle for the WCC plugin.
 */
public class WCCResourceBundle_ko extends ComponentResourceBundle
{
   /**
    * Returns the static field itself rather than a copy, so every instance shares the same rows
    * and any write into them would be seen by all.
    */
   protected Object[][] getContents()
   {
      return contents;
   }
/*
 * Get the version of a string resource.
 */
   public static Object idcVersionInfo(Object arg) {
	   // Never reads arg, so any value, null included, yields the same constant, a comma-separated
	   // list of name=value fields.
	   return ("releaseInfo=dev,releaseRevision=$Rev: 152214 $");
   }
   /**
    * Column 0 is the lookup key and column 1 the Korean text. The keys and their order match the
    * Dutch and Norwegian tables, so a key that resolves here resolves there too. The -ID and -TYPE
    * rows of the WCC_INVALID_DOMAINDIR group hold codes that stay untranslated.
    */
   static final Object[][] contents = {
      {"WCC_IBR_DOMAIN_DIR_LABEL", "디렉토리"},
      {"WCC_IBR_DOMAIN_DIR_DESC", "Oracle WebCenter Content - Inbound Refinery가 포함된 도메인 디렉토리를 입력합니다."},
      {"WCC_ZENDATRA_FILE_FOUND", "Zendatra.cfg 파일을 {0}에서 찾았습니다."},
      {"WCC_COMPONENT_HDA_FILE_NOT_FOUND", "Component.hda 파일을 {0}에서 찾을 수 없습니다."},
      {"WCC_AUTOINSTALL_FILE_FOUND", "autoinstall.cfg 파일을 {0}에서 찾았습니다."},
      {"WCC_ZENDATRA_FILE_NOT_FOUND", "Zendatra.cfg 파일을 {0}에서 찾을 수 없습니다."},
      {"WCC_AUTOINSTALL_FILE_NOT_FOUND", "autoinstall.cfg 파일을 {0}에서 찾을 수 없습니다."},
      {"WCC_AUTOINSTALL_FILE_NOT_FOUND", "autoinstall.cfg 파일을 {0}에서 찾을 수 없습니다."},
      {"WCC_REGISTRY_NOT_FOUND", "{0} 레지스트리를 찾을 수 없습니다."},
      {"WCC_INVALID_SCHEMA_VERSION", "{0} 스키마 버전이 부적합합니다."},
      {"WCC_ALREADY_UPGRADED", "{1}(으)로 업그레이드할 때 {0} 스키마가 이미 업그레이드되었습니다."},
      {"WCC_UPGRADE_ERROR", "업그레이드하는 중 오류가 발생했습니다. 스택 추적은 {0}입니다."},
      {"WCC_UPGRADE_DATASOURCE_REQUIRED", "{0} 도메인에 대해 업그레이드가 필요합니다."},
      {"WCC_UPGRADE_PLUGIN_INSTANT", "getPluginInstantiationCount가 호출되었습니다. 값 1을 반환합니다."},
      {"WCC_BIN_DIR_CREATED", "Bin 디렉토리가 생성됨: {0}"},
      {"WCC_CONFIG_DIR_CREATED", "구성 디렉토리가 생성됨:  {0}"},
      {"WCC_CONFIG_FILE_CREATED", "config.cfg가 생성됨"},
      {"WCC_COMPONENT_HDA_CREATED", "components.hda가 생성됨"},
      {"WCC_IS_TEMP_FILE_DELETED", "TempFile 삭제 여부: {0}"},
      {"WCC_IS_ZENDATRA_RENAME_DONE", "Zendatra.cfg 이름 바꾸기 수행 여부: {0}"},
      {"WCC_SCHEMA_VERSION", "레지스트리의 스키마 버전: {0}, 스키마 이름 태그: {1}"},
      {"WCC_SCHEMA_STATUS", "레지스트리의 스키마 상태: {0}, 스키마 이름 태그: {1}"},
      {"WCC_SCHEMA_OWNER", "레지스트리의 스키마 소유자: {0}, 스키마 이름 태그: {1}"},
      {"WCC_SCHEMA_STATE", "스키마가 업그레이드됨: {0}, 스키마 이름 태그: {1}"},
      {"WCC_UPGRADED", "스키마 이름 태그에 대해 업그레이드된 스키마: {0}"},
      {"WCC_UPGRADE_VALID", "스키마 이름 태그에 대해 스키마 업그레이드가 적합함: {0}"},
      {"WCC_SQL_ERROR", "업그레이드 중 SQL 오류가 발생했습니다. 추적: {0}"},
      {"WCC_IDC_ERROR", "업그레이드 중 인시던트 오류가 발생했습니다. 추적: {0}"},
      {"WCC_UNKNOWN_ERROR", "업그레이드 중 알 수 없는 오류가 발생했습니다. 추적: {0}"},
      {"WCC_ORACLE_HOME_DIR", "Oracle 홈 디렉토리: {0}"},
      {"WCC_SOURCE_BIN_DIR", "소스 bin 디렉토리: {0}"},
      {"WCC_TARGET_HOME_DIR", "대상 bin 디렉토리: {0}"},
      {"WCC_DB_UNKNOWN_DRIVER", "알 수 없는 DB 드라이버가 사용됨: {0}"},
      {"WCC_DB_TYPE", "DB 유형: {0}, 스키마 이름 태그: {1}"},
      {"WCC_DB_DRIVER", "DB 드라이버: {0}, 스키마 이름 태그: {1}"},
      {"WCC_DB_CONNECT_STRING", "DB 접속 문자열: {0}, 스키마 이름 태그: {1}"},
      {"WCC_SCHEMA_USER", "DB 스키마 사용자: {0}, 스키마 이름 태그: {1}"},
      {"WCC_SCHEMA_PASSWORD", "DB 스키마 사용자 비밀번호: {0}, 스키마 이름 태그: {1}"},
      {"WCC_MIGRATE_ITEMS_NUM", "이전된 항목 수: {0}"},
      {"WCC_MIGRATE_ITEM_CURRENT_INDEX", "이전 중 현재 인덱스의 항목: {0}"},
      {"WCC_INVALID_DOMAINDIR", "사용자가 제공한 도메인 디렉토리가 부적합함 - {0} "},
      {"WCC_INVALID_DOMAINDIR-ID", "WCC-0001"},
      {"WCC_INVALID_DOMAINDIR-CAUSE", "사용자가 제공한 도메인 디렉토리가 부적합합니다."},
      {"WCC_INVALID_DOMAINDIR-ACTION", "적합한 도메인 디렉토리를 제공하십시오."},
      {"WCC_INVALID_DOMAINDIR-TYPE", "INCIDENT_ERROR"}
   };
}
