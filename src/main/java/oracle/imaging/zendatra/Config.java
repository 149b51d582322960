/*
 * Central read-only source of settings. Each static method reads a value from the server
 * environment or a shared table through SharedObjects and falls back to a built-in default when
 * the value is unset. Several values depend on IpmRepositoryUtils.isVersion10g, which changes the
 * field offsets, the doc type table and how system field names are mapped. getSystemFieldName and
 * getDocTypeName turn an internal key into the real name by looking up the ipmInternalId column of
 * their table; when no row matches they return the key itself. Nothing is cached, so each call
 * sees the current environment.
 */
package oracle.imaging.zendatra;

import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.shared.SharedObjects;

import java.util.Vector;

public class Config {
  /**
   * The private constructor leaves only the static accessors usable.
   */
  private Config() {
  }

  // General constants
  public static final String APP_ID_COUNTER = "IpmAppId";

  public static final String SYSTEM_SERVICE_USER = "IPM_SystemServiceUser";
  public static final String AGENT_SERVICE_USER = "IPM_AgentServiceUser";

  public static final String AGENT_SERVICE_USER_JAX_WS_FA = "FUSION_APPS_IPM_UCM_AGENT_APPID";
  public static final String SYSTEM_SERVICE_USER_JAX_WS_FA = "FUSION_APPS_IPM_UCM_SYSTEM_APPID";
  
  static String componentVersion() {
    return SharedObjects.getEnvironmentValue("IpmRepositoryVersion");
  }

  // Access names for security groups
  static String imagingAdminRole() {
    // A missing or blank IpmAdminRole gives IPMSYS_ADMIN; getEnvironmentString applies the same
    // trimming rule to every string setting here.
    return getEnvironmentString("IpmAdminRole", "IPMSYS_ADMIN");
  }

  static boolean imagngUserIsSysManager() {
    // Defaults to true when the environment key is absent.
    return SharedObjects.getEnvValueAsBoolean("IpmSystemUserIsSysManager", true);
  }

  static String annotationSecurityGroup() {
    return getEnvironmentString("IpmSecurityGroupAnnotations", "IPMSYS_ANNOTATE");
  }

  static String supportingContentSecurityGroup() {
    return getEnvironmentString("IpmSecurityGroupSupportingContent", "IPMSYS_SPPTCNT");
  }
  
  // Prefix of application security group names
  static String applicationSecurityGroupPrefix() {
    return getEnvironmentString("IpmSecurityGroupAppDocuments", "IPMSYS_APP_");
  }
  
  // Imaging Document autonumber prefix 
  static String imagingDocumentAutonumberPrefix() {
    return getEnvironmentString("IpmImagingDocumentAutonumberPrefix", "IPM_");
  }

  // Fields tables
  static DataResultSet systemFields() {
    // The table must be loaded in SharedObjects; getSystemFieldName needs its dName and
    // ipmInternalId columns.
    DataResultSet systemFields = SharedObjects
        .getTable("IpmRepository_SystemFields");
    return systemFields;
  }

  // Error Codes Table
  static DataResultSet errorCodes() {
    DataResultSet errorCodes = SharedObjects
        .getTable("IpmRepository_ErrorCodes");
    return errorCodes;
  }

  // Field Offsets
  static int systemFieldsOffset() {
    // Defaults to 50000, or 3000 when isVersion10g holds; an IpmSystemFieldOffset setting
    // overrides either default.
    int fieldOffset = 50000;
    if (IpmRepositoryUtils.isVersion10g()) {
      fieldOffset = 3000;
    }
    return SharedObjects.getEnvironmentInt("IpmSystemFieldOffset", fieldOffset);
  }

  static int applicationFieldsOffset() {
    // By default the application offset sits 200 above the system offset in both cases (50200
    // against 50000, 3200 against 3000), unless either key is overridden on its own.
    int appFieldOffset = 50200;
    if (IpmRepositoryUtils.isVersion10g()) {
      appFieldOffset = 3200;
    }
    return SharedObjects.getEnvironmentInt("IpmApplicationFieldOffset",
        appFieldOffset);
  }

  // Table of system standard rules
  static DataResultSet globalStandardRules() {
    DataResultSet globalRules = SharedObjects
        .getTable("IpmRepository_GlobalStandardRules");
    return globalRules;
  }

  // Doc Types
  static DataResultSet docTypes() {
    String docTypesTableName;
    // The choice of table here means getDocTypeName resolves names against a different table
    // depending on the version.
    if (IpmRepositoryUtils.isVersion10g()) {
      docTypesTableName = "IpmRepository_DocTypes10g";
    } else {
      docTypesTableName = "IpmRepository_DocTypes";
    }
    DataResultSet docTypes = SharedObjects
        .getTable(docTypesTableName);
    return docTypes;
  }

  // Get Environment String
  // If value is not set or blank, uses the default value
  static String getEnvironmentString(String key, String defaultValue) {
    // Example: a missing key or a value of "  " both yield defaultValue, while " X " yields "X".
    String value = SharedObjects.getEnvironmentValue(key);
    if (value == null) {
      value = defaultValue;
    } else {
      value = value.trim();
      if (value.length() == 0) {
        value = defaultValue;
      }
    }
    return value;
  }


  // System Field Names
  // Retrieves the system field name if a custom field mapping
  static String systemFieldAppId() throws DataException {
    return getSystemFieldName("appId");
  }
  static String systemFieldBatchId() throws DataException {
    return getSystemFieldName("batchId"); 
  }
  static String systemFieldBatchSeq() throws DataException {
    return getSystemFieldName("batchSeq");
  }
  static String systemFieldCreateDate() throws DataException {
    return getSystemFieldName("createDate");
  }
  static String systemFieldCreator() throws DataException {
    return getSystemFieldName("createBy");
  }
  static String systemFieldParentId() throws DataException {
    return getSystemFieldName("parentId");
  }
  static String systemFieldRedaction() throws DataException {
    return getSystemFieldName("redaction");
  }
  static String systemFieldSupportingContentKey() throws DataException {
    return getSystemFieldName("supportkey");
  }
  static String systemFieldDocumentStatus() throws DataException {
    return getSystemFieldName("docstatus");
  }


  static String getSystemFieldName(String key) throws DataException {
    DataResultSet drset = systemFields();
    // getIndexMustExist throws DataException if either column is missing, which is why every
    // system field accessor declares that exception.
    int nameIndex = ResultSetUtils.getIndexMustExist(drset, "dName");
    int keyIndex = ResultSetUtils.getIndexMustExist(drset, "ipmInternalId");

    // These are system fields with standard names on newer releases
    if (!IpmRepositoryUtils.isVersion10g()) {
      // These fixed names are returned before the table lookup, so outside 10g a table row for
      // these four keys has no effect.
      if (key.equals("createDate")) {
        return "dDocCreatedDate";
      }
      if (key.equals("createBy")) {
        return "dDocCreator";
      }
      if (key.equals("modifiedDate")) {
        return "dDocLastModifiedDate";
      }
      if (key.equals("modifiedBy")) {
        return "dDocLastModifier";
      }
    }
    //  On 10g, the modified date and modified by are mapped to fields
    else {
      // On 10g only the two modified keys are fixed; createDate and createBy fall through to the
      // table lookup.
      if (key.equals("modifiedDate")) {
        return "IPMSYS_MODIFIED_DATE";
      }
      if (key.equals("modifiedBy")) {
        return "IPMSYS_MODIFIED_BY";
      }
    }

    // Looks for a row whose ipmInternalId equals the key; the dName column of the first match is
    // the field name returned.
    Vector row = drset.findRow(keyIndex, key);
    if (row != null) {
      return (String) row.get(nameIndex);
    }

    // An unmapped key is returned unchanged, for example "batchId" with no table row yields
    // "batchId", so a missing mapping never yields null.
    return key;
  }

  // Document Types
  //   Retrieves the document type name if specified
  static String docTypeImagingDocument() throws DataException {
    return getDocTypeName("document");
  }   
  
  static String docTypeAnnotationDocument() throws DataException {
    return getDocTypeName("annotation");
  }

  static String docTypeSupportingContentDocument() throws DataException {
    return getDocTypeName("supporting");
  }

  private static String getDocTypeName(String key) throws DataException {
    DataResultSet drset = docTypes();
    int nameIndex = ResultSetUtils.getIndexMustExist(drset, "dDocType");
    int keyIndex = ResultSetUtils.getIndexMustExist(drset, "ipmInternalId");

    // Same lookup as getSystemFieldName but with no version-specific shortcuts; with no matching
    // row, "document" comes back as "document".
    Vector row = drset.findRow(keyIndex, key);
    if (row != null) {
      return (String) row.get(nameIndex);
    }

    return key;
  }
  
  // Profiles
  static String profileTriggerPrefix() {
    // All three profile prefixes default to the same IpmApp_ value and differ only when they are
    // configured separately.
    return getEnvironmentString("IpmProfileTrigger", "IpmApp_");
  }
  static String profilePrefix() {
    return getEnvironmentString("IpmProfile", "IpmApp_");
  }
  static String profileRulePrefix() {
    return getEnvironmentString("IpmProfileRule", "IpmApp_");
  }

  /*
   * IpmRepositoryForceFull
   *  if true, all update status is FULL, else appropriate status is set
   */

  static boolean statusForceFull() {
    // Defaults to false, so the status is computed normally unless this setting is turned on.
    return SharedObjects.getEnvValueAsBoolean("IpmRepositoryForceFull", false);
  }
    
  // Maximum number of security groups
  static int statusFullGroupLimit() {
    // Defaults are 100 groups, 1000 role-group entries and 500 metadata fields; each has its own
    // environment key.
    return SharedObjects.getEnvironmentInt("IpmMaxGroupLimit", 100);
  }

  // Maximum number of roles-groups allowed before changing to full status
  static int statusFullGroupRoleLimit() {
    return SharedObjects.getEnvironmentInt("IpmMaxGroupRoleLimit", 1000);
  }

  //  Maximum number of metadata fields before changing to full status
  static int statusFullMetadataFieldLimit() {
    return SharedObjects.getEnvironmentInt("IpmMaxMetadataFields", 500);
  }
  
  // Admin role user
  static String adminRoleUser() {
    // A fixed value that is not read from the environment.
    String adminRoleUser = "sysadmin";
    return adminRoleUser;
  }

  // Update profile rules
  static boolean updateProfileRules() {
    return SharedObjects.getEnvValueAsBoolean("IpmUpdateProfileRules", true);
  }
  
  // Maximum number of sdata fields
  static long maxSdataFields() {
    // Read as an int and widened to long for the return type.
    return SharedObjects.getEnvironmentInt("IpmMaxSdataFields", 20);
  }
  
  // Imaging System Fields Profile Rule Names
  static String imagingSystemFieldsProfileRule() {
    return getEnvironmentString("IpmSystemFieldsRuleName", "IpmSystemFields");
  }
  
  static boolean createCaseInsensitiveIndex() {
    // Stays off unless the environment turns it on.
    return SharedObjects.getEnvValueAsBoolean("IpmCreateCaseInsensitiveIndex", false);
  }
  
  public static Object idcVersionInfo(Object arg) {
    return "releaseInfo=dev,releaseRevision=$Rev: 155477 $";
  }
}
