/*
 * Supplies the Thai text for the ucm update plugin's messages as a fixed table of key and message
 * pairs. The table is a static array built once when the class loads. The getContents override is
 * how the ComponentResourceBundle superclass reaches that table. Many messages carry numbered
 * placeholders such as {0} and {1}, which callers must fill with arguments in that order. A
 * separate static method returns a constant release string.
 */
package oracle.ias.update.plugin.ucm;

import oracle.ias.update.plugin.ComponentResourceBundle;

/**
 * Keys are plain ASCII identifiers and only the values are Thai, so renaming a key here changes
 * which text a lookup with that key finds.
 */
public class WCCResourceBundle_th extends ComponentResourceBundle
{

  /**
   * Returns the shared static array itself, not a copy, so a change to any row would be seen by
   * every later lookup.
   */
  protected Object[][] getContents() {
    return contents;
  }

  /**
   * Never reads its argument, so any value, including null, gives the same constant string of
   * comma-separated name=value pairs.
   */
  public static Object idcVersionInfo(Object param) {
    return "releaseInfo=dev,releaseRevision=$Rev: 152214 $";
  }

  /**
   * Each row pairs a key at index 0 with its message at index 1. Placeholders are positional: for
   * WCC_SCHEMA_VERSION, the first argument fills {0} (the version from the registry) and the
   * second fills {1} (the schema name tag). The final rows share the base key
   * WCC_INVALID_DOMAINDIR, and the suffixes -ID, -CAUSE, -ACTION and -TYPE hold its code, cause,
   * action and type.
   */
  static final Object[][] contents =
  { 
     { "WCC_IBR_DOMAIN_DIR_LABEL", "ไดเรคทอรี" },
     { "WCC_IBR_DOMAIN_DIR_DESC", "ป้อนไดเรคทอรีโดเมนที่มีเซิร์ฟเวอร์ Oracle WebCenter Content - Inbound Refinery"},
     { "WCC_ZENDATRA_FILE_FOUND", "พบไฟล์ Zendatra.cfg ใน {0}"},
     { "WCC_COMPONENT_HDA_FILE_NOT_FOUND", "ไม่พบไฟล์ Component.hda ใน {0}"},
     { "WCC_AUTOINSTALL_FILE_FOUND", "พบไฟล์ autoinstall.cfg ใน {0}"},
     { "WCC_ZENDATRA_FILE_NOT_FOUND", "ไม่พบไฟล์ Zendatra.cfg ใน {0}"},
     { "WCC_AUTOINSTALL_FILE_NOT_FOUND", "ไม่พบไฟล์ autoinstall.cfg ใน {0}"},
     { "WCC_AUTOINSTALL_FILE_NOT_FOUND", "ไม่พบไฟล์ autoinstall.cfg ใน {0}"},
     { "WCC_REGISTRY_NOT_FOUND", "ไม่พบรีจิสตรี {0}"},
     { "WCC_INVALID_SCHEMA_VERSION", "เวอร์ชันสคีมา {0} ไม่ถูกต้อง"},
     { "WCC_ALREADY_UPGRADED", "สคีมา {0} อัปเกรดอยู่แล้วเมื่อกำลังอัปเกรดเป็น {1}"},
     { "WCC_UPGRADE_ERROR", "เกิดข้อผิดพลาดขณะอัปเกรด และการติดตามสแต็คคือ {0}"},
     { "WCC_UPGRADE_DATASOURCE_REQUIRED", "ต้องมีการอัปเกรดสำหรับโดเมน {0}"},
     { "WCC_UPGRADE_PLUGIN_INSTANT", "มีการเรียก getPluginInstantiationCount กำลังแสดงค่าเป็น 1"},
     { "WCC_BIN_DIR_CREATED", "สร้างไดเรคทอรี Bin แล้ว: {0}"},
     { "WCC_CONFIG_DIR_CREATED", "สร้างไดเรคทอรีของคอนฟิกแล้ว: {0}"},
     { "WCC_CONFIG_FILE_CREATED", "สร้าง config.cfg แล้ว"},
     { "WCC_COMPONENT_HDA_CREATED", "สร้าง components.hda แล้ว"},
     { "WCC_IS_TEMP_FILE_DELETED", "ลบ TempFile แล้วหรือไม่: {0}"},
     { "WCC_IS_ZENDATRA_RENAME_DONE", "เปลี่ยนชื่อ Zendatra.cfg แล้วหรือไม่: {0}"},
     { "WCC_SCHEMA_VERSION", "เวอร์ชันสคีมาจากรีจิสตรี: {0} สำหรับแท็กชื่อสคีมา: {1}"},
     { "WCC_SCHEMA_STATUS", "สถานะสคีมาจากรีจิสตรี: {0} สำหรับแท็กชื่อสคีมา: {1}"},
     { "WCC_SCHEMA_OWNER", "เจ้าของสคีมาจากรีจิสตรี: {0} สำหรับแท็กชื่อสคีมา: {1}"},
     { "WCC_SCHEMA_STATE", "อัปเกรดสคีมาแล้ว: {0} สำหรับแท็กชื่อสคีมา: {1}"},
     { "WCC_UPGRADED", "อัปเกรดสคีมาสำหรับแท็กชื่อสคีมาแล้ว: {0}"},
     { "WCC_UPGRADE_VALID", "การอัปเกรดสคีมาใช้ได้สำหรับแท็กชื่อสคีมา: {0}"},
     { "WCC_SQL_ERROR", "เกิดข้อผิดพลาด SQL ขณะอัปเกรด และการติดตามคือ: {0}"},
     { "WCC_IDC_ERROR", "เกิดข้อผิดพลาดในเหตุการณ์ขณะอัปเกรด และการติดตามคือ: {0}"},
     { "WCC_UNKNOWN_ERROR", "เกิดข้อผิดพลาดที่ไม่รู้จักขณะอัปเกรด และการติดตามคือ: {0}"},
     { "WCC_ORACLE_HOME_DIR", "ไดเรคทอรีของ Oracle Home คือ: {0}"},
     { "WCC_SOURCE_BIN_DIR", "ไดเรคทอรี Bin ที่มาคือ: {0}"},
     { "WCC_TARGET_HOME_DIR", "ไดเรคทอรี Bin เป้าหมายคือ: {0}"},
     { "WCC_DB_UNKNOWN_DRIVER", "มีการใช้ไดรเวอร์ฐานข้อมูลที่ไม่รู้จัก: {0}"},
     { "WCC_DB_TYPE", "ประเภทฐานข้อมูลคือ: {0} สำหรับแท็กชื่อสคีมา: {1}"},
     { "WCC_DB_DRIVER", "ไดรเวอร์ฐานข้อมูลคือ: {0} สำหรับแท็กชื่อสคีมา: {1}"},
     { "WCC_DB_CONNECT_STRING", "สตริงการเชื่อมต่อฐานข้อมูลคือ: {0} สำหรับแท็กชื่อสคีมา: {1}"},
     { "WCC_SCHEMA_USER", "ผู้ใช้สคีมาฐานข้อมูลคือ: {0} สำหรับแท็กชื่อสคีมา: {1}"},
     { "WCC_SCHEMA_PASSWORD", "รหัสผ่านของผู้ใช้สคีมาฐานข้อมูลคือ: {0} สำหรับแท็กชื่อสคีมา: {1}"},
     { "WCC_MIGRATE_ITEMS_NUM", "จำนวนรายการที่ย้ายคือ: {0}"},
     { "WCC_MIGRATE_ITEM_CURRENT_INDEX", "รายการในดัชนีปัจจุบันขณะย้าย: {0}"},
     { "WCC_INVALID_DOMAINDIR", "ไดเรคทอรีโดเมนที่ผู้ใช้ระบุไม่ถูกต้อง - {0} "},
     { "WCC_INVALID_DOMAINDIR-ID", "WCC-0001"},
     { "WCC_INVALID_DOMAINDIR-CAUSE", "ไดเรคทอรีโดเมนที่ผู้ใช้ระบุไม่ถูกต้อง"},
     { "WCC_INVALID_DOMAINDIR-ACTION", "โปรดระบุไดเรคทอรีโดเมนที่ถูกต้อง"},
     { "WCC_INVALID_DOMAINDIR-TYPE", "INCIDENT_ERROR"}
   };
}
