/*
 * Stand-in of the host server core: the server's own administration services that components
 * call (roles, groups, document types, metadata fields, schema fields, views and tables, document
 * rules and profiles, the users' subscriptions, the search). Roles, groups and document types are database rows; the other objects are rows of
 * shared tables, kept as .hda files under data/core/ of the server directory.
 */
package zendatra.host;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Vector;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;
import zendatra.shared.schema.SchemaViewConfig;

public class CoreServices extends ServiceHandler
{
  /** The registration of these services, in the components' format. */
  static final String REGISTRATION = String.join("\n",
    // the aliases (groups of users) and the document classes; a new server holds the core's Base class
    "@ResultSet Tables", "2", "name", "createSql",
    "Alias", "CREATE TABLE Alias (dAlias VARCHAR(50) PRIMARY KEY, dAliasDisplayName VARCHAR(100), dAliasDescription VARCHAR(255))",
    // the option lists' values, in their order
    "OptionsList", "CREATE TABLE OptionsList (dKey VARCHAR(50), dOption VARCHAR(255), dOrder INT)",
    "DocClasses", "CREATE TABLE DocClasses (dDocClass VARCHAR(50) PRIMARY KEY, dDocClassDescription VARCHAR(255),"
      + " dDefaultProfile VARCHAR(50)); INSERT INTO DocClasses (dDocClass, dDocClassDescription) VALUES ('Base', 'Base')",
    // the metadata sets' field definitions (a field's name takes the prefix x)
    "MetadataSetDefs", "CREATE TABLE MetadataSetDefs (dMetadataSet VARCHAR(50), dName VARCHAR(50), dCreateDate TIMESTAMP,"
      + " dLastModifiedDate TIMESTAMP, dType VARCHAR(30), dIsRequired VARCHAR(1), dIsEnabled VARCHAR(1), dIsSearchable VARCHAR(1),"
      + " dCaption VARCHAR(255), dIsOptionList VARCHAR(1), dOptionListKey VARCHAR(100), dDefaultValue VARCHAR(255),"
      + " dOptionListType VARCHAR(30), dOrder INT, PRIMARY KEY (dMetadataSet, dName))",
    "@end",
    "@ResultSet Queries", "3", "name", "queryStr", "parameters",
    "DcoreRole", "DELETE FROM RoleDefinition WHERE dRoleName=? AND dGroupName=?", "dRoleName,dGroupName",
    "QgroupRole", "SELECT * FROM RoleDefinition WHERE dGroupName=? AND dRoleName=?", "dGroupName,dRoleName",
    "IcoreRole", "INSERT INTO RoleDefinition (dRoleName, dGroupName, dPrivilege) VALUES (?, ?, ?)",
    "dRoleName,dGroupName,dPrivilege int",
    "DcoreGroup", "DELETE FROM SecurityGroups WHERE dGroupName=?", "dGroupName",
    "DcoreGroupRoles", "DELETE FROM RoleDefinition WHERE dGroupName=?", "dGroupName",
    "IcoreGroup", "INSERT INTO SecurityGroups (dGroupName, dDescription) VALUES (?, ?)", "dGroupName,dDescription",
    "QdocTypes", "SELECT * FROM DocTypes ORDER BY dDocType", "",
    "QcoreUserAttributes", "SELECT dAttributeName, dAttributeType, dAttributePrivilege FROM UserSecurityAttributes"
      + " WHERE dUserName=?", "dUserName",
    "QcoreUser", "SELECT * FROM Users WHERE dName=?", "dUserName",
    "DuserSecurityAttributes", "DELETE FROM UserSecurityAttributes WHERE dUserName=?", "dName",
    "IuserSecurityAttribute", "INSERT INTO UserSecurityAttributes (dUserName, dAttributeName, dAttributeType,"
      + " dAttributePrivilege) VALUES (?, ?, ?, ?)", "dName,dAttributeName,dAttributeType,dAttributePrivilege int",
    "QcoreCounter", "SELECT c.dNextIndex, COALESCE(i.dIncrement, 1) FROM Counters c LEFT JOIN CounterIncrements i"
      + " ON c.dCounterName=i.dCounterName WHERE c.dCounterName=?", "dCounterName",
    "DcoreCounter", "DELETE FROM Counters WHERE dCounterName=?", "dCounterName",
    "IcoreCounter", "INSERT INTO Counters (dCounterName, dNextIndex) VALUES (?, ?)", "dCounterName,dNextIndex int",
    "DcoreCounterIncrement", "DELETE FROM CounterIncrements WHERE dCounterName=?", "dCounterName",
    "IcoreCounterIncrement", "INSERT INTO CounterIncrements (dCounterName, dIncrement) VALUES (?, ?)",
    "dCounterName,dIncrement int",
    "UcoreCounter", "UPDATE Counters SET dNextIndex=? WHERE dCounterName=?", "dNextIndex int,dCounterName",
    "QcoreConfig", "SELECT dValue FROM Config WHERE dSection=? AND dName=?", "dSection,dName",
    "QcoreIndexList", "SELECT INDEX_NAME FROM INFORMATION_SCHEMA.INDEXES WHERE UPPER(TABLE_NAME)=UPPER(?)", "tableName",
    "QcoreIndexColumns", "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.INDEX_COLUMNS WHERE UPPER(TABLE_NAME)=UPPER(?)"
      + " AND INDEX_NAME=? ORDER BY ORDINAL_POSITION", "tableName,indexName",
    "QcorePrimaryKeys", "SELECT k.COLUMN_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS c"
      + " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE k ON c.CONSTRAINT_NAME=k.CONSTRAINT_NAME"
      + " WHERE c.CONSTRAINT_TYPE='PRIMARY KEY' AND UPPER(c.TABLE_NAME)=UPPER(?)", "tableName",
    "QcoreStorageRuleCount", "SELECT COUNT(*) FROM DocMeta WHERE xStorageRule=?", "xStorageRule",
    "QcoreConfigVersion", "SELECT dValue FROM Config WHERE dSection=? AND dName=? AND dVersion=?", "dSection,dName,dVersion",
    "DcoreConfig", "DELETE FROM Config WHERE dSection=? AND dName=?", "dSection,dName",
    "IcoreConfig", "INSERT INTO Config (dSection, dName, dVersion, dValue) VALUES (?, ?, ?, ?)",
    "dSection,dName,dVersion,dValue",
    "UcoreHideMetaField", "UPDATE DocMetaDefinition SET dIsEnabled='0', dIsSearchable='0' WHERE dName=?", "dName",
    "DcoreMetaField", "DELETE FROM DocMetaDefinition WHERE dName=?", "dName",
    "IcoreMetaField", "INSERT INTO DocMetaDefinition (dName, dCaption, dType, dIsRequired, dIsEnabled, dIsSearchable,"
      + " dIsOptionList, dDefaultValue, dOptionListKey, dOptionListType, dCategory, dOrder)"
      + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", "dName,dCaption,dType,dIsRequired,dIsEnabled,dIsSearchable,"
      + "dIsOptionList,dDefaultValue,dOptionListKey,dOptionListType,dCategory,dOrder int",
    "IcoreDocType", "INSERT INTO DocTypes (dDocType, dDescription, dGif) VALUES (?, ?, ?)", "dDocType,dDescription,dGif",
    "DcoreDocType", "DELETE FROM DocTypes WHERE dDocType=?", "dDocType",
    "DcoreOptionsList", "DELETE FROM OptionsList WHERE dKey=?", "dKey",
    "IcoreOptionsList", "INSERT INTO OptionsList (dKey, dOption, dOrder) VALUES (?, ?, ?)", "dKey,dOption,dOrder int",
    "DcoreUser", "DELETE FROM Users WHERE dName=?", "dName",
    "McoreUser", "MERGE INTO Users (dName, dFullName, dEmail, dUserType, dUserAuthType) KEY (dName) VALUES (?, ?, ?, ?, ?)",
    "dName,dFullName,dEmail,dUserType,dUserAuthType",
    // a user's value of one of the users' own metadata fields (umdName, a Users column)
    "UcoreUserMeta", "UPDATE Users SET <$umdName$>=? WHERE dName=?", "umdValue,dName",
    "McoreUserName", "MERGE INTO Users (dName) KEY (dName) VALUES (?)", "dName",
    "UcoreUserSourceFlags", "UPDATE Users SET dUserSourceFlags=?, dUserChangeDate=CURRENT_TIMESTAMP WHERE dName=?",
    "dUserSourceFlags int,dName",
    "DcoreUserAttributes", "DELETE FROM UserSecurityAttributes WHERE dUserName=?", "dName",
    "IcoreUserAttribute", "INSERT INTO UserSecurityAttributes (dUserName, dAttributeType, dAttributeName,"
      + " dAttributePrivilege) VALUES (?, ?, ?, ?)", "dUserName,dAttributeType,dAttributeName,dAttributePrivilege int",
    "QcoreDocAccounts", "SELECT dDocAccount FROM DocumentAccounts ORDER BY dDocAccount", "",
    "QcoreAliases", "SELECT * FROM Alias ORDER BY dAlias", "",
    "Qalias", "SELECT * FROM Alias WHERE dAlias=?", "dAlias",
    "DcoreAlias", "DELETE FROM Alias WHERE dAlias=?", "dAlias",
    "QcoreGroups", "SELECT * FROM SecurityGroups ORDER BY dGroupName", "",
    "QcoreGroup", "SELECT * FROM SecurityGroups WHERE dGroupName=?", "dGroupName",
    "IcoreAlias", "INSERT INTO Alias (dAlias, dAliasDisplayName, dAliasDescription) VALUES (?, ?, ?)",
    "dAlias,dAliasDisplayName,dAliasDescription",
    // the stand-in keeps no display names of roles: a role's is its name
    "QroleDisplayName", "SELECT DISTINCT dRoleName, dRoleName AS dRoleDisplayName FROM RoleDefinition WHERE dRoleName=?", "dRoleName",
    "QMetadataSet", "SELECT * FROM MetadataSetDefs ORDER BY dMetadataSet, dName", "",
    "MetadataSet.Qfield", "SELECT * FROM MetadataSetDefs WHERE dMetadataSet=? AND dName=?", "dMetadataSet,dName",
    "IcoreMetadataSetField", "INSERT INTO MetadataSetDefs (dMetadataSet, dName, dCreateDate, dLastModifiedDate, dType,"
      + " dIsRequired, dIsEnabled, dIsSearchable, dCaption, dIsOptionList, dOptionListKey, dDefaultValue, dOptionListType, dOrder)"
      + " VALUES (?, CONCAT('x', ?), CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
    "dMetadataSet,dName,dType,dIsRequired,dIsEnabled,dIsSearchable,dCaption,dIsOptionList,dOptionListKey,dDefaultValue,"
      + "dOptionListType,dOrder int",
    "QcoreDocClasses", "SELECT * FROM DocClasses ORDER BY dDocClass", "",
    "QrevisionCount", "SELECT COUNT(*) FROM Revisions", "",
    "QcoreFieldLabels", "SELECT dName AS fieldName, dCaption AS fieldLabel FROM DocMetaDefinition ORDER BY dOrder", "",
    "QcoreMetaDefinition", "SELECT * FROM DocMetaDefinition ORDER BY dOrder", "",
    // the same under the core's name that the components query
    "Qmetadefs", "SELECT * FROM DocMetaDefinition ORDER BY dOrder", "",
    // the lengths of the revisions' and metadata fields' text columns of a set length
    "QcoreFieldLengths", "SELECT COLUMN_NAME AS fieldName, CHARACTER_MAXIMUM_LENGTH AS fieldLength FROM INFORMATION_SCHEMA.COLUMNS"
      + " WHERE UPPER(TABLE_NAME) IN ('REVISIONS', 'DOCMETA') AND DATA_TYPE LIKE '%CHAR%'"
      + " AND CHARACTER_MAXIMUM_LENGTH < 2147483647", "",
    "QdocInfo", "SELECT r.*, m.* FROM Revisions r JOIN DocMeta m ON r.dID = m.dID WHERE r.dID=?", "dID int",
    // a content ID's latest revision
    "QdocNameMeta", "SELECT r.*, m.* FROM Revisions r JOIN DocMeta m ON r.dID = m.dID WHERE r.dDocName=? ORDER BY r.dID DESC",
    "dDocName",
    "QlatestIDByName", "SELECT MAX(dID) AS dID FROM Revisions WHERE dDocName=? HAVING MAX(dID) IS NOT NULL", "dDocName",
    "QlatestDocInfoByName", "SELECT * FROM Revisions WHERE dDocName=? AND dID=(SELECT MAX(dID) FROM Revisions"
    + " WHERE dDocName=?)", "dDocName,dDocName",
    // the users' subscriptions (the Subscription table)
    "QallSubscriptions", "SELECT * FROM Subscription ORDER BY dSubscriptionAlias, dSubscriptionID", "",
    "QuserSubscription", "SELECT * FROM Subscription WHERE dSubscriptionAlias=? AND dSubscriptionAliasType=?"
      + " AND dSubscriptionID=? AND dSubscriptionType=?", "dSubscriptionAlias,dSubscriptionAliasType,dSubscriptionID,dSubscriptionType",
    "IuserSubscription", "INSERT INTO Subscription (dSubscriptionAlias, dSubscriptionAliasType, dSubscriptionID,"
      + " dSubscriptionType) VALUES (?, ?, ?, ?)", "dSubscriptionAlias,dSubscriptionAliasType,dSubscriptionID,dSubscriptionType",
    "DuserSubscription", "DELETE FROM Subscription WHERE dSubscriptionAlias=? AND dSubscriptionAliasType=?"
      + " AND dSubscriptionID=? AND dSubscriptionType=?", "dSubscriptionAlias,dSubscriptionAliasType,dSubscriptionID,dSubscriptionType",
    "@end",
    "@ResultSet Services", "3", "name", "class", "handlers",
    // the providers' administration
    "ADD_EDIT_PROVIDER", "zendatra.server.ProviderManagerService", "zendatra.host.CoreServices",
    "ADD_ROLE", "", "zendatra.host.CoreServices", "EDIT_ROLE", "", "zendatra.host.CoreServices",
    "ADD_GROUP", "", "zendatra.host.CoreServices", "GET_DOCTYPES", "", "zendatra.host.CoreServices",
    "ADD_DOCTYPE", "", "zendatra.host.CoreServices", "ADD_SCHEMA_FIELD", "", "zendatra.host.CoreServices",
    "GET_SCHEMA_FIELDS", "", "zendatra.host.CoreServices", "GET_SCHEMA_FIELD_INFO", "", "zendatra.host.CoreServices",
    "ADD_SCHEMA_VIEW", "", "zendatra.host.CoreServices", "ADDOREDIT_SCHEMA_TABLE", "", "zendatra.host.CoreServices",
    "ADD_SCHEMA_RELATION", "", "zendatra.host.CoreServices",
    "GET_SCHEMA_VIEW_VALUES", "", "zendatra.host.CoreServices", "EDIT_SCHEMA_VIEW_VALUES", "", "zendatra.host.CoreServices",
    "ADD_DOCRULE", "", "zendatra.host.CoreServices", "EDIT_DOCRULE", "", "zendatra.host.CoreServices",
    "GET_DOCRULE", "", "zendatra.host.CoreServices", "ADD_DOCPROFILE", "", "zendatra.host.CoreServices",
    "GET_DOCRULES", "", "zendatra.host.CoreServices",
    "SUBSCRIBE_EX", "", "zendatra.host.CoreServices", "UNSUBSCRIBE_FROM_LIST_EX", "", "zendatra.host.CoreServices",
    "EDIT_DOCPROFILE", "", "zendatra.host.CoreServices", "GET_DOCPROFILE", "", "zendatra.host.CoreServices",
    "PUBLISH_SCHEMA", "", "zendatra.host.CoreServices", "UPDATE_META_TABLE", "", "zendatra.host.CoreServices",
    "FORCE_PUBLISH_SCHEMA", "", "zendatra.host.CoreServices",
    "EDIT_DOCTYPE", "", "zendatra.host.CoreServices", "ADD_METADEF", "", "zendatra.host.CoreServices",
    "EDIT_METADEF", "", "zendatra.host.CoreServices", "CONFIG_INFO", "", "zendatra.host.CoreServices",
    "DELETE_DOCTYPE", "", "zendatra.host.CoreServices", "DELETE_DOCPROFILE", "", "zendatra.host.CoreServices",
    "GET_DOC_CONFIG_INFO", "", "zendatra.host.CoreServices", "GET_DOC_METADATA_INFO", "", "zendatra.host.CoreServices",
    "PUBLISH_WEBLAYOUT_FILE", "", "zendatra.host.CoreServices",
    // the page display: the page Page names (the stand-in makes no page of it)
    "GET_DOC_PAGE", "zendatra.server.PageRequestService", "",
    "GET_COMPONENT_DATA", "", "zendatra.host.CoreServices",
    "GET_DOCFORMATS", "", "zendatra.host.CoreServices", "EDIT_DOCFORMAT", "", "zendatra.host.CoreServices",
    "ADD_USER", "", "zendatra.host.CoreServices", "EDIT_USER", "", "zendatra.host.CoreServices",
    "UPDATE_OPTION_LIST", "", "zendatra.host.CoreServices",
    "DELETE_USER", "", "zendatra.host.CoreServices",
    "DEL_METADEF", "", "zendatra.host.CoreServices",
    "DELETE_GROUP", "", "zendatra.host.CoreServices",
    "GET_SEARCH_RESULTS", "zendatra.server.SearchService", "",
    "GET_ENVIRONMENT", "", "zendatra.host.CoreServices", "GET_USER_INFO", "", "zendatra.host.CoreServices",
    "GET_GEN_SYS_PROPS", "", "zendatra.host.CoreServices", "EDIT_USER_PROFILE", "", "zendatra.host.CoreServices",
    "TOGGLE_COMPONENTS", "", "zendatra.host.CoreServices", "LOAD_USER_LOCALIZATION", "", "zendatra.host.CoreServices",
    "SET_CLIENT_CONFIGURATION", "", "zendatra.host.CoreServices",
    "GET_DISPLAY_FIELDS", "", "zendatra.host.CoreServices",
    "GET_DOCPROFILES", "", "zendatra.host.CoreServices", "GET_USER_PERMISSIONS", "", "zendatra.host.CoreServices",
    "QUERY_DOC_ACCOUNTS", "", "zendatra.host.CoreServices",
    "CHECK_USER_CREDENTIALS", "", "zendatra.host.CoreServices",
    // the records core's: an external item's process state
    "EDIT_EXTERNAL_RECORD_PROCESS_STATE", "", "zendatra.host.CoreServices",
    "GET_ALIASES", "", "zendatra.host.CoreServices", "GET_DOCCLASSES", "", "zendatra.host.CoreServices",
    "GET_ADVANCED_SEARCH_OPTIONS", "", "zendatra.host.CoreServices", "GET_DISPLAY_FIELD_LABELS", "", "zendatra.host.CoreServices",
    "GET_FIELD_LENGTHS", "", "zendatra.host.CoreServices",
    "GET_USERDOCPROFILES", "", "zendatra.host.CoreServices",
    "UPDATE_USER_META", "", "zendatra.host.CoreServices", "UPDATE_USER_META_TABLE", "", "zendatra.host.CoreServices",
    "ADD_ALIAS", "", "zendatra.host.CoreServices", "DELETE_ALIAS", "", "zendatra.host.CoreServices", "METADATASET.CREATE_FIELD", "", "zendatra.host.CoreServices",
    // the stand-in has no static web files to publish
    "PUBLISH_STATIC_FILES", "", "zendatra.host.CoreServices",
    "GET_DATARESULTSET", "", "zendatra.host.CoreServices",
    "CONTROL_SEARCH_INDEX", "", "zendatra.host.CoreServices",
    "@end",
    "@ResultSet ServiceActions", "5", "service", "type", "function", "rsName", "params",
    "ADD_EDIT_PROVIDER", "code", "addEditProvider", "", "",
    "GET_COMPONENT_DATA", "code", "getComponentData", "", "",
    "UPDATE_OPTION_LIST", "code", "updateOptionList", "", "",
    "GET_DOCFORMATS", "code", "getDocFormats", "", "", "EDIT_DOCFORMAT", "code", "editDocFormat", "", "",
    "ADD_ROLE", "code", "addRole", "", "", "ADD_ROLE", "code", "reloadRoles", "", "",
    "EDIT_ROLE", "execute", "DcoreRole", "", "", "EDIT_ROLE", "execute", "IcoreRole", "", "",
    "EDIT_ROLE", "code", "reloadRoles", "", "",
    "ADD_GROUP", "execute", "DcoreGroup", "", "", "ADD_GROUP", "execute", "IcoreGroup", "", "",
    "ADD_GROUP", "code", "reloadRoles", "", "",
    "GET_DOCTYPES", "select", "QdocTypes", "DocTypes", "",
    "ADD_DOCTYPE", "execute", "IcoreDocType", "", "",
    "ADD_SCHEMA_FIELD", "code", "saveObject", "", "SchemaFieldConfig,schFieldName",
    "GET_SCHEMA_FIELDS", "code", "listObjects", "", "SchemaFieldConfig,SchemaConfigData",
    "GET_SCHEMA_FIELD_INFO", "code", "loadObject", "", "SchemaFieldConfig,schFieldName",
    "ADD_SCHEMA_VIEW", "code", "saveObject", "", "SchemaViewConfig,schViewName",
    "ADD_SCHEMA_RELATION", "code", "saveObject", "", "SchemaRelationConfig,schRelationName",
    "ADDOREDIT_SCHEMA_TABLE", "code", "saveObject", "", "SchemaTableConfig,schTableName",
    "GET_SCHEMA_VIEW_VALUES", "code", "loadViewValues", "", "",
    "EDIT_SCHEMA_VIEW_VALUES", "code", "saveViewValues", "", "",
    "ADD_DOCRULE", "code", "saveObject", "", "DocumentRules,dpRuleName,RuleFields",
    "EDIT_DOCRULE", "code", "saveObject", "", "DocumentRules,dpRuleName,RuleFields",
    "GET_DOCRULE", "code", "loadObject", "", "DocumentRules,dpRuleName,RuleFields",
    "ADD_DOCPROFILE", "code", "saveObject", "", "DocumentProfiles,dpName,ProfileRules",
    "EDIT_DOCPROFILE", "code", "saveObject", "", "DocumentProfiles,dpName,ProfileRules",
    "GET_DOCPROFILE", "code", "loadObject", "", "DocumentProfiles,dpName,ProfileRules",
    "DELETE_DOCPROFILE", "code", "deleteObject", "", "DocumentProfiles,dpName",
    "DELETE_DOCTYPE", "execute", "DcoreDocType", "", "",
    // the documents' types, security groups and formats; their metadata fields
    "GET_DOC_CONFIG_INFO", "select", "QdocTypes", "DocTypes", "", "GET_DOC_CONFIG_INFO", "select", "QcoreGroups", "SecurityGroups", "",
    "GET_DOC_CONFIG_INFO", "code", "getDocFormats", "", "",
    "GET_DOC_METADATA_INFO", "select", "QcoreMetaDefinition", "DocMetaDefinition", "",
    "PUBLISH_SCHEMA", "code", "publishSchema", "", "",
    "FORCE_PUBLISH_SCHEMA", "code", "publishSchema", "", "",
    "GET_DOC_PAGE", "code", "loadPage", "", "",
    "UPDATE_META_TABLE", "code", "reloadMetaFields", "", "",
    "EDIT_DOCTYPE", "execute", "DcoreDocType", "", "", "EDIT_DOCTYPE", "execute", "IcoreDocType", "", "",
    "ADD_METADEF", "code", "addMetaField", "", "", "EDIT_METADEF", "code", "editMetaField", "", "",
    "GET_SEARCH_RESULTS", "code", "getSearchResults", "", "",
    "ADD_USER", "code", "addUser", "", "", "EDIT_USER", "code", "saveUserAttributes", "", "",
    "DELETE_USER", "execute", "DcoreUserAttributes", "", "", "DELETE_USER", "execute", "DcoreUser", "", "",
    "DEL_METADEF", "execute", "DcoreMetaField", "", "", "DEL_METADEF", "code", "reloadMetaFields", "", "",
    "DELETE_GROUP", "execute", "DcoreGroupRoles", "", "", "DELETE_GROUP", "execute", "DcoreGroup", "", "",
    "DELETE_GROUP", "code", "reloadRoles", "", "",
    "CONFIG_INFO", "code", "configInfo", "", "",
    "CHECK_USER_CREDENTIALS", "code", "checkUserCredentials", "", "",
    "EDIT_EXTERNAL_RECORD_PROCESS_STATE", "code", "editExternalRecordProcessState", "", "",
    "GET_ENVIRONMENT", "code", "getEnvironment", "", "", "GET_USER_INFO", "code", "getUserInfo", "", "",
    "GET_GEN_SYS_PROPS", "code", "getGenSysProps", "", "", "EDIT_USER_PROFILE", "code", "editUserProfile", "", "",
    "TOGGLE_COMPONENTS", "code", "toggleComponents", "", "",
    "LOAD_USER_LOCALIZATION", "code", "loadUserLocalization", "", "",
    "SET_CLIENT_CONFIGURATION", "code", "setClientConfiguration", "", "",
    "GET_DISPLAY_FIELDS", "code", "getDisplayFields", "", "",
    "GET_DOCPROFILES", "code", "listObjects", "", "DocumentProfiles,DocumentProfiles",
    "GET_DOCRULES", "code", "listObjects", "", "DocumentRules,DocumentRules",
    "SUBSCRIBE_EX", "execute", "IuserSubscription", "", "",
    "UNSUBSCRIBE_FROM_LIST_EX", "execute", "DuserSubscription", "", "",
    "GET_DOCPROFILES", "code", "putTriggerField", "", "",
    "GET_USER_PERMISSIONS", "code", "getUserPermissions", "", "",
    "QUERY_DOC_ACCOUNTS", "select", "QcoreDocAccounts", "DOCACCOUNT_INFO", "",
    "GET_ALIASES", "select", "QcoreAliases", "Alias", "",
    "GET_DOCCLASSES", "select", "QcoreDocClasses", "DocClassesInfo", "",
    "GET_ADVANCED_SEARCH_OPTIONS", "code", "getAdvancedSearchOptions", "", "",
    "GET_DISPLAY_FIELD_LABELS", "select", "QcoreFieldLabels", "DISPLAY_FIELD_LABELS", "",
    "GET_FIELD_LENGTHS", "select", "QcoreFieldLengths", "FIELD_LENGTHS", "",
    // the profiles a user checks in and searches with: those ADD_DOCPROFILE keeps
    "GET_USERDOCPROFILES", "code", "userDocProfiles", "", "",
    "GET_USERDOCPROFILES", "code", "labelProfiles", "", "",
    "PUBLISH_WEBLAYOUT_FILE", "code", "publishWeblayoutFile", "", "",
    "UPDATE_USER_META", "code", "updateUserMeta", "", "",
    "UPDATE_USER_META_TABLE", "code", "updateUserMetaTable", "", "",
    "ADD_ALIAS", "execute", "IcoreAlias", "", "",
    "DELETE_ALIAS", "execute", "DcoreAlias", "", "",
    "METADATASET.CREATE_FIELD", "execute", "IcoreMetadataSetField", "", "",
    // the rows of a data source (dataSource, whereClause, orderClause) as resultName
    "GET_DATARESULTSET", "code", "createResultSetSQL", "", "",
    "CONTROL_SEARCH_INDEX", "code", "controlSearchIndex", "", "",
    "@end",
    // the server's own database, as its provider
    // the users' own metadata fields: the columns of Users beside the name
    // (umdOverrideBitFlag: the field's bit in a user's dUserSourceFlags, set where the user's value overrides its source's)
    "@ResultSet UserMetaDefinition", "6", "umdName", "umdType", "umdCaption", "umdIsOptionList", "umdOptionListKey",
    "umdOverrideBitFlag", "dFullName", "Text", "Full Name", "0", "", "1", "dEmail", "Text", "E-Mail Address", "0", "", "2",
    "dUserType", "Text", "User Type", "0", "", "4", "dUserLocale", "Text", "User Locale", "0", "", "8",
    "dUserTimeZone", "Text", "User Time Zone", "0", "", "16", "@end",
    // the documents' revisions with their metadata, as the where clauses of a data source name them
    "@ResultSet DataSources", "2", "name", "dataSource",
    "Documents", "SELECT Revisions.*, DocMeta.*, Documents.dOriginalName FROM Revisions JOIN DocMeta ON Revisions.dID = DocMeta.dID"
      + " LEFT JOIN Documents ON Revisions.dID = Documents.dID", "@end",
    "@ResultSet Providers", "2", "pName", "ProviderType", "SystemDatabase", "database", "@end", "");

  static String storeDir()
  {
    return DirectoryLocator.getAppDataDirectory() + "core/";
  }

  /** Loads the stored tables into the shared tables. */
  static void load() throws ServiceException
  {
    File[] files = new File(storeDir()).listFiles((d, n) -> n.endsWith(".hda"));
    for (int i = 0; files != null && i < files.length; i++)
    {
      DataBinder binder = ResourceUtils.readDataBinderFromPath(files[i].getPath());
      for (Object name : binder.getResultSets().keySet())
      {
        share((String) name, binder.getResultSet((String) name));
      }
    }
  }

  /** Shared as a table of schema objects, each row an object named by its first column. */
  static void share(String table, ResultSet rset)
  {
    SchemaViewConfig shared = new SchemaViewConfig();
    shared.copy(rset);
    SharedObjects.putTable(table, shared);
  }

  static void store(String table, DataResultSet rset) throws ServiceException
  {
    share(table, rset);
    DataBinder binder = new DataBinder();
    binder.addResultSet(table, rset);
    ResourceUtils.serializeDataBinder(storeDir(), table.replace(':', '_') + ".hda", binder, true, false);
  }

  static DataResultSet table(String name)
  {
    DataResultSet rset = SharedObjects.getTable(name);
    return (rset == null) ? new DataResultSet(new String[] {"schObjectName"}) : rset;
  }

  /**
   * The user's check-in and search profiles (DocumentProfilesForUserCheckin, ...ForUserSearch, their
   * numbers in enabledCheckinCount and enabledSearchCount): the name, label, description and trigger
   * value of the profiles DocumentProfiles keeps, to which the postUsersDocProfiles filters add;
   * answered as CheckInProfiles and SearchProfiles.
   */
  public void userDocProfiles() throws ServiceException, DataException
  {
    String[] kinds = {"Checkin", "Search"};
    DataResultSet[] sets = new DataResultSet[kinds.length];
    for (int i = 0; i < kinds.length; i++)
    {
      sets[i] = new DataResultSet(new String[] {"dpName", "dpDisplayLabel", "dpDescription", "dpTriggerValue"});
      sets[i].merge(null, table("DocumentProfiles"), false);
      m_binder.addResultSet("DocumentProfilesForUser" + kinds[i], sets[i]);
      m_binder.putLocal("enabled" + kinds[i] + "Count", String.valueOf(sets[i].getNumRows()));
    }
    m_service.executeFilter("postUsersDocProfiles");
    m_binder.addResultSet("CheckInProfiles", sets[0]);
    m_binder.addResultSet("SearchProfiles", sets[1]);
  }

  /** Params: table, key field[, child result set]. Stores the binder's local values as the row of that key. */
  public void saveObject() throws ServiceException, DataException
  {
    List<String> p = m_currentAction.getParams();
    String key = m_binder.get(p.get(1));
    DataResultSet rset = table(p.get(0));
    if (rset.findRow(0, key) != null)
    {
      rset.deleteCurrentRow();
    }
    m_binder.putLocal("schObjectName", key);
    DataResultSet values = new DataResultSet(new String[] {"schObjectName"});
    for (String name : m_binder.getLocalData().stringPropertyNames())
    {
      if (!name.equals("IdcService") && !name.equals("schObjectName"))
      {
        values.mergeFields(new DataResultSet(new String[] {name}));
      }
    }
    Vector row = values.createEmptyRow();
    for (int i = 0; i < values.getNumFields(); i++)
    {
      row.set(i, m_binder.getLocal(values.getFieldName(i)));
    }
    values.addRow(row);
    rset.mergeFields(values);
    rset.merge(null, values, false);
    store(p.get(0), rset);
    if (p.size() > 2 && m_binder.getResultSet(p.get(2)) != null)
    {
      DataResultSet child = new DataResultSet();
      child.copy(m_binder.getResultSet(p.get(2)));
      store(p.get(0) + ":" + key + ":" + p.get(2), child);
    }
  }

  /** Params: table, key field[, child result set]. Puts the row's values into local data. */
  public void loadObject() throws ServiceException, DataException
  {
    List<String> p = m_currentAction.getParams();
    String key = m_binder.get(p.get(1));
    DataResultSet rset = table(p.get(0));
    if (rset.findRow(0, key) == null)
    {
      throw new ServiceException(-16, "!csObjectDoesNotExist," + key);
    }
    for (int i = 0; i < rset.getNumFields(); i++)
    {
      String value = rset.getStringValue(i);
      if (value != null && !value.isEmpty())
      {
        m_binder.putLocal(rset.getFieldName(i), value);
      }
    }
    if (p.size() > 2)
    {
      DataResultSet child = new DataResultSet();
      ResultSet stored = SharedObjects.getTable(p.get(0) + ":" + key + ":" + p.get(2));
      if (stored != null)
      {
        child.copy(stored);
      }
      m_binder.addResultSet(p.get(2), child);
    }
  }

  /** Params: table, result set name. */
  public void listObjects()
  {
    List<String> p = m_currentAction.getParams();
    DataResultSet rset = new DataResultSet();
    rset.copy(table(p.get(0)));
    m_binder.addResultSet(p.get(1), rset);
  }

  /** Params: table, key field. Deletes the row of that key (-16 when there is none). */
  public void deleteObject() throws ServiceException, DataException
  {
    List<String> p = m_currentAction.getParams();
    String key = m_binder.get(p.get(1));
    DataResultSet rset = table(p.get(0));
    if (rset.findRow(0, key) == null)
    {
      throw new ServiceException(-16, "!csObjectDoesNotExist," + key);
    }
    rset.deleteCurrentRow();
    store(p.get(0), rset);
  }

  /**
   * Adds or edits the provider pName: its type pType is its ProviderType, pName its ProviderName,
   * and the validateProvider filters complete its settings, which go to its provider.hda (the
   * request's own values aside) and the list providers.hda; it is then loaded and started as at
   * the server's start (one edited is stopped first).
   */
  public void addEditProvider() throws DataException, ServiceException
  {
    String name = m_binder.get("pName");
    if (m_binder.getLocal("ProviderType") == null)
    {
      m_binder.putLocal("ProviderType", m_binder.get("pType"));
    }
    m_binder.putLocal("ProviderName", name);
    m_service.executeFilter("validateProvider");
    DataBinder data = new DataBinder();
    for (String key : m_binder.getLocalData().stringPropertyNames())
    {
      if (!key.matches("IdcService|dUser|Submit|IsJava|FilterReturn"))
      {
        data.putLocal(key, m_binder.getLocal(key));
      }
    }
    zendatra.server.proxy.ProviderFileUtils.writeProviderFile(name, data, true);
    DataBinder list = zendatra.server.proxy.ProviderFileUtils.checkAndLoadProviders();
    DataResultSet providers = (DataResultSet) list.getResultSet("Providers");
    if (providers.findRow(0, name) == null)
    {
      Vector<String> row = providers.createEmptyRow();
      row.set(0, name);
      int description = providers.getFieldIndex("pDescription");
      if (description >= 0)
      {
        row.set(description, m_binder.getAllowMissing("pDescription"));
      }
      providers.addRow(row);
    }
    zendatra.server.proxy.ProviderFileUtils.writeProvidersFile(list, true);
    zendatra.provider.Provider old = zendatra.provider.Providers.getFromAllProviders(name);
    if (old != null)
    {
      if (old.getProvider() instanceof zendatra.provider.ProviderInterface)
      {
        ((zendatra.provider.ProviderInterface) old.getProvider()).stopProvider();
      }
      zendatra.provider.Providers.m_allProviderList.remove(old);
    }
    Host.loadProviderFiles();
  }

  /** The values of view schViewName, as the result set of that name. */
  public void loadViewValues() throws DataException, ServiceException
  {
    String view = m_binder.get("schViewName");
    DataResultSet rset = new DataResultSet();
    ResultSet stored = SharedObjects.getTable("SchemaViewValues:" + view);
    if (stored != null)
    {
      rset.copy(stored);
    }
    SchemaViewConfig views = (SchemaViewConfig) SharedObjects.getTable("SchemaViewConfig");
    zendatra.shared.schema.SchemaViewData data = (views == null) ? null : (zendatra.shared.schema.SchemaViewData) views.getData(view);
    // a view of a type a schema loader supports (SchemaLoaders: schLoaderName, schLoaderClass) has
    // the values it loads for the parent value (schParentValue, else ParentValue) and relation
    DataResultSet loaders = SharedObjects.getTable("SchemaLoaders");
    for (boolean more = data != null && loaders != null && loaders.first(); more; more = loaders.next())
    {
      String cls = loaders.getStringValueByName("schLoaderClass");
      zendatra.shared.schema.SchemaLoader loader = (zendatra.shared.schema.SchemaLoader)
        zendatra.shared.ComponentClassFactory.createClassInstance(cls, cls, "!csSchemaUnableToLoadLoader," + cls);
      java.util.Map<String, Object> init = new java.util.HashMap<>();
      init.put("Workspace", m_workspace);
      loader.init(init);
      java.util.Map<String, Object> args = new java.util.HashMap<>();
      if (loader.getLoaderCapabilities(data, args).get("keyTypes") == null)
      {
        continue;
      }
      String parent = m_binder.getAllowMissing("schParentValue");
      DataResultSet parentValues = new DataResultSet(new String[] {"parentValue"});
      parentValues.addRow(new Vector<>(List.of(parent != null ? parent : m_binder.get("ParentValue"))));
      args.put("parentValues", parentValues);
      if (m_binder.getAllowMissing("schRelationName") != null)
      {
        args.put("relationName", m_binder.getAllowMissing("schRelationName"));
      }
      zendatra.shared.schema.SchemaCacheItem item = new zendatra.shared.schema.SchemaCacheItem(view);
      loader.loadValues(data, (cacheItem, v, time, relation, parents, keys, values, merger, cxt, isPartial, isError, a) -> {
        cacheItem.m_values = values;
        cacheItem.m_viewDefinition = (java.util.Properties) v.m_data.clone();
      }, item, args);
      rset = new DataResultSet();
      rset.copy(item.m_values);
      break;
    }
    // the rows the view's security implementor lets the user see
    if (data != null)
    {
      data.filterValues(rset, new zendatra.server.schema.SchemaUtils().getSecurityImplementor(data, m_service));
    }
    m_binder.addResultSet(view, rset);
  }

  /** Adds or, with editViewValueAction=edit, replaces by first column the rows of view schViewName. */
  public void saveViewValues() throws ServiceException, DataException
  {
    String view = m_binder.get("schViewName");
    ResultSet given = m_binder.getResultSet(view);
    if (given == null)
    {
      throw new ServiceException("!csSchemaViewValuesMissing," + view);
    }
    DataResultSet rset = SharedObjects.getTable("SchemaViewValues:" + view);
    if (rset == null)
    {
      rset = new DataResultSet();
    }
    rset.mergeFields(given);
    rset.merge(given.getFieldName(0), given, false);
    store("SchemaViewValues:" + view, rset);
  }

  /** Puts the role definitions into the shared RoleDefinition table. */
  /** The document metadata fields changed: the shared DocMetaDefinition table is read again. */
  public void reloadMetaFields() throws DataException
  {
    zendatra.shared.MetaFieldUtils.reload(m_workspace);
  }

  /**
   * A user metadata field umdName: action ADD or EDIT keeps its definition (the umd* values) in
   * UserMetaDefinition, DELETE takes it off; the table is stored.
   */
  public void updateUserMeta() throws DataException, ServiceException
  {
    String name = m_binder.get("umdName");
    DataResultSet defs = new DataResultSet();
    defs.copy(SharedObjects.getTable("UserMetaDefinition"));
    if (defs.findRow(0, name) != null)
    {
      defs.deleteCurrentRow();
    }
    if (!"DELETE".equals(m_binder.getLocal("action")))
    {
      Vector row = new Vector();
      for (int i = 0; i < defs.getNumFields(); i++)
      {
        String value = m_binder.getLocal(defs.getFieldName(i));
        row.add((value == null) ? "" : value);
      }
      defs.addRow(row);
    }
    store("UserMetaDefinition", defs);
  }

  /** The Users table gets a column for each user metadata field that has none. */
  public void updateUserMetaTable() throws DataException
  {
    DataResultSet defs = SharedObjects.getTable("UserMetaDefinition");
    for (boolean more = defs.first(); more; more = defs.next())
    {
      m_workspace.executeSQL("ALTER TABLE Users ADD COLUMN IF NOT EXISTS " + defs.getStringValueByName("umdName")
        + " VARCHAR(255)");
    }
  }

  /** A new metadata field: its definition and its DocMeta column. */
  public void addMetaField() throws DataException
  {
    m_binder.putLocal("isNewMetaDataField", "1");
    editMetaField();
  }

  public void editMetaField() throws DataException
  {
    zendatra.shared.MetaFieldUtils.updateMetaDataFromBinder(m_workspace, m_binder, m_service);
  }

  /** The option list dKey becomes the lines of OptionListString (kept while the server runs, and in OptionsList). */
  public void updateOptionList() throws DataException
  {
    java.util.Vector<String> options = zendatra.common.StringUtils.parseArray(m_binder.get("OptionListString"), '\n', '^');
    zendatra.shared.SharedObjects.putOptList(m_binder.get("dKey"), options);
    m_workspace.execute("DcoreOptionsList", m_binder);
    for (int i = 0; i < options.size(); i++)
    {
      DataBinder row = new DataBinder();
      row.putLocal("dKey", m_binder.get("dKey"));
      row.putLocal("dOption", options.get(i));
      row.putLocal("dOrder", String.valueOf(i + 1));
      m_workspace.execute("IcoreOptionsList", row);
    }
  }

  /** A new role's privilege on its group; a role added without a group has no rights on each security group. */
  public void addRole() throws DataException
  {
    if (m_binder.getLocal("dGroupName") != null)
    {
      m_workspace.execute("DcoreRole", m_binder);
      m_workspace.execute("IcoreRole", m_binder);
      return;
    }
    ResultSet groups = m_workspace.createResultSetSQL("SELECT dGroupName FROM SecurityGroups");
    for (boolean more = groups.first(); more; more = groups.next())
    {
      DataBinder row = new DataBinder();
      row.putLocal("dRoleName", m_binder.get("dRoleName"));
      row.putLocal("dGroupName", groups.getStringValue(0));
      row.putLocal("dPrivilege", "0");
      m_workspace.execute("DcoreRole", row);
      m_workspace.execute("IcoreRole", row);
    }
  }

  /** A role's privilege on a group, as an action that a component's handler of EDIT_ROLE hands on to. */
  public void editRole() throws DataException
  {
    m_workspace.execute("DcoreRole", m_binder);
    m_workspace.execute("IcoreRole", m_binder);
    reloadRoles();
  }

  /** The server's configuration: its enabled components (the loaded ones) and the disabled ones (none). */
  public void configInfo()
  {
    m_binder.addResultSet("EnabledComponents", new zendatra.server.utils.ComponentListEditor().getEnabledComponentList());
    m_binder.addResultSet("DisabledComponents", new DataResultSet(new String[] {"name", "location"}));
  }

  /**
   * The server's settings as local values (those the request does not give), its version
   * (ProductVersion), its CGI address (HttpAbsoluteCgiUrl, unless set) and its features (Features:
   * idcFeatureName, idcFeatureLevel).
   */
  public void getEnvironment()
  {
    DataResultSet features = new DataResultSet(new String[] {"idcFeatureName", "idcFeatureLevel"});
    java.util.Properties environment = SharedObjects.getEnvironment();
    java.util.Set<String> names = new java.util.TreeSet<>(environment.stringPropertyNames());
    names.add("Feature.ContentManagement");
    names.add("Feature.Search");
    for (String name : names)
    {
      if (name.startsWith("Feature."))
      {
        String feature = name.substring("Feature.".length());
        features.addRowWithList(java.util.Arrays.asList(feature, zendatra.shared.Features.getLevel(feature)));
      }
      else if (m_binder.getLocal(name) == null)
      {
        m_binder.putLocal(name, environment.getProperty(name));
      }
    }
    if (m_binder.getLocal("ProductVersion") == null)
    {
      m_binder.putLocal("ProductVersion", zendatra.common.VersionInfo.getProductVersion());
    }
    if (m_binder.getLocal("HttpAbsoluteCgiUrl") == null)
    {
      m_binder.putLocal("HttpAbsoluteCgiUrl", DirectoryLocator.getCgiWebUrl(true));
    }
    m_binder.addResultSet("Features", features);
  }

  /**
   * The fields of a document's form for the action dpAction (DisplayFieldInfo): the revisions'
   * standard fields, then the enabled metadata fields, with the values of the revision dID when the
   * request names one, else a check-in's defaults (the user as author); a search's and a folder's
   * (FLD...) fields are not required, a signature's (ESig...) are not listed; a field's options are the result set FIELD.options (dOption, dDescription):
   * the document types (DocTypes), the user's security groups and a metadata field's option list;
   * FullTextSearch: whether a search form offers full text (not here).
   */
  public void getDisplayFields() throws DataException, ServiceException
  {
    DataResultSet info = new DataResultSet(new String[] {"fieldName", "fieldType", "fieldLabel", "order", "defaultValue",
      "displayValue", "isHidden", "isReadOnly", "isRequired", "isUserName", "decimalScale", "isOptionList", "optionList",
      "optionListType", "isTreeOptionList", "dependentOnField", "isPadMultiselectStorage"});
    ResultSet revision = m_binder.getLocal("dID") == null ? null : m_workspace.createResultSet("QdocInfo", m_binder);
    boolean given = revision != null && revision.first();
    String action = m_binder.getAllowMissing("dpAction");
    boolean display = "Info".equals(action);
    // a check-in's fields have their defaults; a search's and a folder's defaults (FLD...) require none
    boolean checkin = action != null && action.startsWith("Checkin");
    boolean optional = "Search".equals(action) || (action != null && action.startsWith("FLD"));
    String[][] fields = {{"dDocName", "Text", "Content ID", "0", ""}, {"dDocTitle", "Text", "Title", "1", ""},
      {"dDocType", "Text", "Type", "1", "choice"}, {"dSecurityGroup", "Text", "Security Group", "1", "choice"},
      {"dDocAuthor", "Text", "Author", "0", ""}, {"dDocAccount", "Text", "Account", "0", ""},
      {"dInDate", "Date", "Release Date", "0", ""}};
    List<String[]> all = new java.util.ArrayList<>(java.util.Arrays.asList(fields));
    ResultSet meta = m_workspace.createResultSetSQL("SELECT dName, dType, dCaption, dIsRequired, dOptionListType,"
      + " dDefaultValue, dOptionListKey, dIsOptionList FROM DocMetaDefinition WHERE dIsEnabled = '1' ORDER BY dOrder");
    for (boolean more = meta.first(); more; more = meta.next())
    {
      boolean list = "1".equals(meta.getStringValue(7)) && meta.getStringValue(6) != null;
      all.add(new String[] {meta.getStringValue(0), meta.getStringValue(1), meta.getStringValue(2), meta.getStringValue(3),
        list ? meta.getStringValue(4) : "", meta.getStringValue(5), meta.getStringValue(6)});
    }
    // a signature's form (ESig...) has the signature's fields, none of the document's
    if (action != null && action.startsWith("ESig"))
    {
      all.clear();
    }
    for (int i = 0; i < all.size(); i++)
    {
      String[] f = all.get(i);
      String value = given ? revision.getStringValueByName(f[0]) : !checkin ? "" : f.length > 5 ? f[5]
        : f[0].equals("dDocAuthor") ? m_service.getUserData().m_name : "";
      if (!f[4].isEmpty())
      {
        DataResultSet rset = new DataResultSet(new String[] {"dOption", "dDescription"});
        if (f[0].equals("dDocType"))
        {
          rset.copy(m_workspace.createResultSetSQL("SELECT dDocType AS dOption, dDescription FROM DocTypes ORDER BY dDocType"));
        }
        List<String> options = f[0].equals("dSecurityGroup") ? userGroups() : f.length > 6 ? SharedObjects.getOptList(f[6]) : null;
        for (int o = 0; options != null && o < options.size(); o++)
        {
          rset.addRowWithList(java.util.Arrays.asList(options.get(o), options.get(o)));
        }
        m_binder.addResultSet(f[0] + ".options", rset);
      }
      String readOnly = display || (given && f[0].equals("dDocName")) ? "1" : "0";
      info.addRowWithList(java.util.Arrays.asList(f[0], f[1], f[2], String.valueOf(i + 1), value == null ? "" : value,
        value == null ? "" : value, "0", readOnly, optional ? "0" : f[3], f[0].equals("dDocAuthor") ? "1" : "0", "", f[4].isEmpty() ? "0" : "1",
        f[4].isEmpty() ? "" : f[0] + ".options", f[4], "0", "", "0"));
    }
    m_binder.addResultSet("DisplayFieldInfo", info);
    // the host's search engine searches metadata, no full text
    m_binder.putLocal("FullTextSearch", "0");
  }

  /** A profile listed for check-in or search (CheckInProfiles, SearchProfiles) without a display label shows its name. */
  public void labelProfiles() throws DataException
  {
    for (String name : new String[] {"CheckInProfiles", "SearchProfiles"})
    {
      DataResultSet profiles = (DataResultSet) m_binder.getResultSet(name);
      profiles.mergeFields(new DataResultSet(new String[] {"dpDisplayLabel"}));
      int label = profiles.getFieldIndex("dpDisplayLabel");
      for (boolean more = profiles.first(); more; more = profiles.next())
      {
        String value = profiles.getStringValue(label);
        if (value == null || value.isEmpty())
        {
          profiles.setCurrentValue(label, profiles.getStringValueByName("dpName"));
        }
      }
    }
  }

  /** The security groups the request's user may write to. */
  List<String> userGroups() throws DataException, ServiceException
  {
    List<String> groups = new java.util.ArrayList<>();
    DataResultSet known = SharedObjects.getTable("SecurityGroups");
    for (boolean more = known != null && known.first(); more; more = known.next())
    {
      String group = known.getStringValueByName("dGroupName");
      if ((zendatra.shared.SecurityUtils.determineGroupPrivilege(m_service.getUserData(), group) & 2) != 0)
      {
        groups.add(group);
      }
    }
    return groups;
  }

  /**
   * The fields a search can use and sort by (SearchFieldOptions: fieldName, dCaption, IsSortable, and
   * the options as name,value pairs, advOptions):
   * the revisions' columns, then the searchable metadata fields with their captions.
   */
  public void getAdvancedSearchOptions() throws DataException
  {
    DataResultSet options = new DataResultSet(new String[] {"fieldName", "dCaption", "IsSortable", "advOptions"});
    ResultSet columns = m_workspace.createResultSetSQL("SELECT * FROM Revisions WHERE 1 = 0");
    for (int i = 0; i < columns.getNumFields(); i++)
    {
      options.addRowWithList(java.util.Arrays.asList(columns.getFieldName(i), columns.getFieldName(i), "1", "isSortable,1"));
    }
    ResultSet fields = m_workspace.createResultSetSQL("SELECT dName, dCaption FROM DocMetaDefinition"
      + " WHERE dIsSearchable = '1' ORDER BY dOrder");
    for (boolean more = fields.first(); more; more = fields.next())
    {
      options.addRowWithList(java.util.Arrays.asList(fields.getStringValueByName("dName"),
        fields.getStringValueByName("dCaption"), "1", "isSortable,1"));
    }
    m_binder.addResultSet("SearchFieldOptions", options);
  }

  /** A client's configuration (clientType, ClientConfiguration: configKey, configValue) kept as the server's settings. */
  public void setClientConfiguration() throws DataException
  {
    ResultSet configuration = m_binder.getResultSet("ClientConfiguration");
    for (configuration.first(); configuration.isRowPresent(); configuration.next())
    {
      SharedObjects.putEnvironmentValue(configuration.getStringValueByName("configKey"),
        configuration.getStringValueByName("configValue"));
    }
  }

  /** The content profiles' trigger field (dpTriggerField), if one is set. */
  public void putTriggerField()
  {
    String field = zendatra.server.DocProfileManager.getTriggerField();
    if (field != null && !field.isEmpty())
    {
      m_binder.putLocal("dpTriggerField", field);
    }
  }

  /**
   * The request user's privileges: on each security group it has any on (SecurityGroups: dGroupName,
   * privilege) and on its accounts (DocumentAccounts: dDocAccount, privilege; an admin's is #all).
   */
  public void getUserPermissions() throws DataException, ServiceException
  {
    zendatra.shared.UserData user = m_service.getUserData();
    DataResultSet groups = new DataResultSet(new String[] {"dGroupName", "privilege"});
    DataResultSet known = SharedObjects.getTable("SecurityGroups");
    for (boolean more = known != null && known.first(); more; more = known.next())
    {
      String group = known.getStringValueByName("dGroupName");
      int privilege = zendatra.shared.SecurityUtils.determineGroupPrivilege(user, group);
      if (privilege > 0)
      {
        groups.addRowWithList(java.util.Arrays.asList(group, String.valueOf(privilege)));
      }
    }
    m_binder.addResultSet("SecurityGroups", groups);
    DataResultSet accounts = new DataResultSet(new String[] {"dDocAccount", "privilege"});
    if (zendatra.shared.SecurityUtils.isUserOfRole(user, "admin"))
    {
      accounts.addRowWithList(java.util.Arrays.asList("#all", "15"));
    }
    Vector account = user.getAttributes("account");
    for (int i = 0; account != null && i < account.size(); i++)
    {
      zendatra.shared.UserAttribInfo info = (zendatra.shared.UserAttribInfo)account.get(i);
      accounts.addRowWithList(java.util.Arrays.asList(info.m_attribName, String.valueOf(info.m_attribPrivilege)));
    }
    m_binder.addResultSet("DocumentAccounts", accounts);
  }

  /**
   * The user userName as the server loads it (its roles and accounts), and with getUserInfo=1 its values
   * (USER_INFO); the stand-in keeps no passwords, so it authenticates no one.
   */
  public void checkUserCredentials() throws ServiceException
  {
    m_service.fillUserData(m_binder.getLocal("userName"));
    if ("1".equals(m_binder.getLocal("getUserInfo")))
    {
      getUserInfo();
    }
  }

  /**
   * The user's subscription to a document (dDocName, else that of the revision dID) of dSubscriptionType
   * (Basic, by its content ID): SUBSCRIPTION_INFO, empty when there is none; its keys stay in the binder.
   */
  public void getDocSubscriptionInfo() throws DataException, ServiceException
  {
    if (m_binder.getLocal("dDocName") == null)
    {
      ResultSet revision = m_workspace.createResultSet("QdocID", m_binder);
      if (!revision.first())
      {
        throw new ServiceException(-16, "!csUnableToGetRevInfo," + m_binder.getLocal("dID"));
      }
      m_binder.putLocal("dDocName", revision.getStringValueByName("dDocName"));
    }
    m_binder.putLocal("dSubscriptionAlias", m_service.getUserData().m_name);
    m_binder.putLocal("dSubscriptionAliasType", "user");
    m_binder.putLocal("dSubscriptionID", m_binder.getLocal("dDocName"));
    if (m_binder.getLocal("dSubscriptionType") == null)
    {
      m_binder.putLocal("dSubscriptionType", "Basic");
    }
    DataResultSet info = new DataResultSet();
    info.copy(m_workspace.createResultSet("QuserSubscription", m_binder));
    m_binder.addResultSet("SUBSCRIPTION_INFO", info);
  }

  /** Subscribes the user to the document as getDocSubscriptionInfo names it, unless subscribed already. */
  public void addSubscription() throws DataException, ServiceException
  {
    getDocSubscriptionInfo();
    if (m_binder.getResultSet("SUBSCRIPTION_INFO").isEmpty())
    {
      m_workspace.execute("IuserSubscription", m_binder);
    }
  }

  /**
   * The records core's process state of the external item dID of the source dSource (dRmaProcessState,
   * O: to be processed), by the source's query that the records component makes (SOURCEUrecordProcessState).
   */
  public void editExternalRecordProcessState() throws DataException
  {
    m_workspace.execute(m_binder.get("dSource") + "UrecordProcessState", m_binder);
  }

  /** The request's user (USER_INFO): its name and the values of its Users row. */
  public void getUserInfo()
  {
    zendatra.shared.UserData user = m_service.getUserData();
    java.util.List<String> names = new java.util.ArrayList<>(java.util.Arrays.asList("dName", "dFullName", "dEmail",
      "dUserType", "dUserAuthType", "dUserSourceFlags", "dUserArriveDate", "dUserChangeDate"));
    // and the users' own metadata fields (UserMetaDefinition)
    DataResultSet defs = SharedObjects.getTable("UserMetaDefinition");
    for (boolean more = defs != null && defs.first(); more; more = defs.next())
    {
      names.add(defs.getStringValueByName("umdName"));
    }
    String[] fields = names.toArray(new String[0]);
    DataResultSet info = new DataResultSet(fields);
    java.util.List<String> row = new java.util.ArrayList<>();
    for (String field : fields)
    {
      String value = field.equals("dName") ? user.m_name : user.getProperty(field);
      // a user without a row of its own has set none of its values itself
      row.add(value != null ? value : field.equals("dUserSourceFlags") ? "0" : "");
    }
    info.addRowWithList(row);
    m_binder.addResultSet("USER_INFO", info);
    // what the user's profile offers: its fields, the server's locales and the time zones
    m_binder.addResultSet("UserMetaDefinition", defs);
    DataResultSet locales = new DataResultSet(new String[] {"lcLocaleID", "lcLocaleDisplayName"});
    DataResultSet map = SharedObjects.getTable("LanguageLocaleMap");
    for (boolean more = map != null && map.first(); more; more = map.next())
    {
      locales.addRowWithList(java.util.Arrays.asList(map.getStringValueByName("lcLocaleId"), map.getStringValueByName("lcLocaleId")));
    }
    m_binder.addResultSet("UserLocaleLanguageMap", locales);
    DataResultSet zones = new DataResultSet(new String[] {"lcTimeZone", "lcLabel"});
    for (String zone : java.util.TimeZone.getAvailableIDs())
    {
      zones.addRowWithList(java.util.Arrays.asList(zone, java.util.TimeZone.getTimeZone(zone).getDisplayName(java.util.Locale.US)));
    }
    m_binder.addResultSet("TimeZones", zones);
  }

  /** The server's locales (LanguageLocaleMap), each with the short date and time format of its language: LocaleConfig. */
  public void loadUserLocalization()
  {
    DataResultSet config = new DataResultSet(new String[] {"lcLocaleId", "lcDateTimeFormat"});
    DataResultSet map = SharedObjects.getTable("LanguageLocaleMap");
    for (boolean more = map != null && map.first(); more; more = map.next())
    {
      config.addRowWithList(java.util.Arrays.asList(map.getStringValueByName("lcLocaleId"), ((java.text.SimpleDateFormat)
        java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT,
        java.util.Locale.forLanguageTag(map.getStringValueByName("lcLanguageId")))).toPattern()));
    }
    m_binder.addResultSet("LocaleConfig", config);
  }

  /** The server's general configuration: its settings, and the CGI path its public address (PublicHttpServerAddress) reaches. */
  public void getGenSysProps()
  {
    getEnvironment();
    if (m_binder.getLocal("RemoteAbsoluteHttpCgiPath") == null)
    {
      m_binder.putLocal("RemoteAbsoluteHttpCgiPath", DirectoryLocator.getCgiWebUrl(false));
    }
  }

  /**
   * The user's own profile: the values given of its fields (full name, e-mail, locale, time zone), and
   * which of them it set over its source's (FIELD:override=1: the field's umdOverrideBitFlag in its
   * dUserSourceFlags); a user without a row gets one.
   */
  public void editUserProfile() throws DataException
  {
    String name = m_service.getUserData().m_name;
    m_workspace.execute("McoreUserName", new zendatra.data.MapParameters(java.util.Map.of("dName", name)));
    long flags = 0;
    DataResultSet defs = SharedObjects.getTable("UserMetaDefinition");
    for (String field : new String[] {"dFullName", "dEmail", "dUserLocale", "dUserTimeZone"})
    {
      if (m_binder.getLocal(field) != null)
      {
        m_workspace.execute("UcoreUserMeta", new zendatra.data.MapParameters(java.util.Map.of("umdName", field,
          "umdValue", m_binder.getLocal(field), "dName", name)));
      }
      if ("1".equals(m_binder.getLocal(field + ":override")) && defs.findRow(0, field) != null)
      {
        flags |= Long.parseLong(defs.getStringValueByName("umdOverrideBitFlag"));
      }
    }
    m_workspace.execute("UcoreUserSourceFlags", new zendatra.data.MapParameters(java.util.Map.of("dUserSourceFlags",
      String.valueOf(flags), "dName", name)));
  }

  /**
   * The components the server enables (EnableComponentList) and disables (DisableComponentList) from
   * its next start: their states, ComponentStatus, stored (the host loads every component whatever its state).
   */
  public void toggleComponents() throws ServiceException
  {
    DataResultSet states = new DataResultSet(new String[] {"name", "status"});
    if (SharedObjects.getTable("ComponentStatus") != null)
    {
      states.copy(SharedObjects.getTable("ComponentStatus"));
    }
    for (String[] list : new String[][] {{"EnableComponentList", "Enabled"}, {"DisableComponentList", "Disabled"}})
    {
      for (String component : zendatra.common.StringUtils.makeListFromSequenceSimple(m_binder.getLocal(list[0])))
      {
        if (states.findRow(0, component) != null)
        {
          states.deleteCurrentRow();
        }
        states.addRowWithList(java.util.Arrays.asList(component, list[1]));
      }
    }
    store("ComponentStatus", states);
    m_binder.addResultSet("ComponentStatus", states);
  }

  /** A user dName, its Users row (full name, e-mail, type, authorization type), roles and accounts. */
  public void addUser() throws DataException, ServiceException
  {
    // the validateUserMetaData filters check the user's values first: TargetUserData is the user as stored
    m_service.setCachedObject("TargetUserData", Host.getUser(m_binder.get("dName")));
    zendatra.shared.PluginFilters.filter("validateUserMetaData", m_workspace, m_binder, m_service);
    DataBinder row = new DataBinder();
    for (String field : new String[] {"dName", "dFullName", "dEmail", "dUserType", "dUserAuthType"})
    {
      String value = m_binder.getLocal(field);
      row.putLocal(field, (value == null) ? "" : value);
    }
    m_workspace.execute("McoreUser", row);
    // the values the request gives of the users' own metadata fields (UserMetaDefinition)
    DataResultSet defs = SharedObjects.getTable("UserMetaDefinition");
    for (boolean more = defs != null && defs.first(); more; more = defs.next())
    {
      String field = defs.getStringValueByName("umdName");
      if (m_binder.getLocal(field) != null)
      {
        m_workspace.execute("UcoreUserMeta", new zendatra.data.MapParameters(java.util.Map.of("umdName", field,
          "umdValue", m_binder.getLocal(field), "dName", row.getLocal("dName"))));
      }
    }
    // the user's profile data, saved, goes to the filters that keep users of their own
    zendatra.shared.UserData user = new zendatra.shared.UserData(row.getLocal("dName"));
    row.getLocalData().forEach((k, v) -> user.setProperty((String) k, (String) v));
    m_service.setCachedObject("updateUserDatabaseProfileData:parameters", new Object[] {user});
    zendatra.shared.PluginFilters.filter("updateUserDatabaseProfileData", m_workspace, m_binder, m_service);
    saveUserAttributes();
  }

  /**
   * The roles and accounts of user dName: the AttributeInfo ("type,name,privilege,...") of its
   * UserAttribInfo row, else the local AttributeInfo; without either they stay as they are.
   */
  public void saveUserAttributes() throws DataException
  {
    String name = m_binder.get("dName");
    ResultSet rset = m_binder.getResultSet("UserAttribInfo");
    String info = (rset == null) ? m_binder.getLocal("AttributeInfo")
      : zendatra.data.ResultSetUtils.findValue(rset, "dUserName", name, "AttributeInfo");
    if (info == null)
    {
      return;
    }
    m_workspace.execute("DcoreUserAttributes", m_binder);
    String[] values = info.split(",");
    for (int i = 0; i + 2 < values.length; i += 3)
    {
      DataBinder row = new DataBinder();
      row.putLocal("dUserName", name);
      row.putLocal("dAttributeType", values[i].trim());
      row.putLocal("dAttributeName", values[i + 1].trim());
      row.putLocal("dAttributePrivilege", values[i + 2].trim());
      m_workspace.execute("IcoreUserAttribute", row);
    }
  }

  /**
   * Publishes the file srcPath to the web layout at path: the writeWeblayoutFile filters get it
   * (filePath, fileContent) and may hand back other content to write.
   */
  public void publishWeblayoutFile() throws DataException, ServiceException
  {
    String path = m_binder.get("path");
    zendatra.common.IdcCharArrayWriter content = new zendatra.common.IdcCharArrayWriter();
    try
    {
      content.write(new String(java.nio.file.Files.readAllBytes(new File(m_binder.get("srcPath")).toPath()),
        java.nio.charset.StandardCharsets.UTF_8));
      m_service.setCachedObject("filePath", path);
      m_service.setCachedObject("fileContent", content);
      m_service.setReturnValue(null);
      m_service.executeFilter("writeWeblayoutFile");
      Object written = m_service.getReturnValue();
      File target = new File(DirectoryLocator.getWeblayoutDirectory(), path);
      target.getParentFile().mkdirs();
      java.nio.file.Files.write(target.toPath(), (written == null ? content : written).toString()
        .getBytes(java.nio.charset.StandardCharsets.UTF_8));
      m_binder.putLocal("publishedFileSize", String.valueOf(target.length()));
    }
    catch (IOException e)
    {
      throw new ServiceException(e, "!csUnableToPublishFile," + path);
    }
  }

  /**
   * The indexer's cycles (INDEXER_STATUS: sCycleID, status; idle, as a cycle runs within its request).
   * A rebuild (cycleID=rebuild, action=start) makes the collection table that is not the active one
   * (ActiveIndex: IdcColl1, IdcColl2) anew from the released revisions, fires createIndexTable with
   * its name and makes it the active one (kept in config.cfg).
   */
  public void controlSearchIndex() throws DataException, ServiceException
  {
    if ("rebuild".equals(m_binder.getLocal("cycleID")) && "start".equals(m_binder.getLocal("action")))
    {
      String table = zendatra.shared.ActiveIndexState.getActiveProperty("ActiveIndex").equalsIgnoreCase("IdcColl1")
        ? "IdcColl2" : "IdcColl1";
      m_workspace.executeSQL("DROP TABLE IF EXISTS " + table);
      m_workspace.executeSQL("CREATE TABLE " + table + " AS SELECT m.*, r.dDocName, r.dDocTitle, r.dDocType, r.dSecurityGroup,"
        + " r.dDocAccount, CAST(NULL AS CLOB) AS dDocFullText FROM Revisions r JOIN DocMeta m ON r.dID = m.dID"
        + " WHERE r.dReleaseState = 'Y'; ALTER TABLE " + table + " ALTER COLUMN dID SET NOT NULL; ALTER TABLE " + table
        + " ADD PRIMARY KEY (dID)");
      m_binder.putLocal("tableName", table);
      m_service.executeFilter("createIndexTable");
      java.util.Properties active = new java.util.Properties();
      active.put("ActiveIndex", table);
      zendatra.server.utils.CompInstallUtils.setConfigProperty(active, null);
      SharedObjects.putEnvironmentValue("ActiveIndex", table);
    }
    DataResultSet status = new DataResultSet(new String[] {"sCycleID", "status"});
    status.addRowWithList(java.util.Arrays.asList("rebuild", "idle"));
    m_binder.addResultSet("INDEXER_STATUS", status);
  }

  public void reloadRoles() throws DataException
  {
    Host.loadSecurity();
  }

  /** The stand-in keeps no published copy: its schema objects are stored as they change. */
  public void publishSchema()
  {
  }

  /** The active components (ACTIVE_COMPONENTS: name, location), as the start loaded them. */
  public void getComponentData()
  {
    DataResultSet components = new DataResultSet();
    components.copy(SharedObjects.getTable("Components"));
    m_binder.addResultSet("ACTIVE_COMPONENTS", components);
  }

  /** The document formats (the shared DocFormats table). */
  public void getDocFormats()
  {
    DataResultSet formats = SharedObjects.getTable("DocFormats");
    if (formats != null)
    {
      m_binder.addResultSet("DocFormats", formats);
    }
  }

  /** Sets the conversion, description and enabled flag of the format dFormat, adding it when missing (kept in memory). */
  public void editDocFormat() throws DataException
  {
    DataResultSet formats = SharedObjects.getTable("DocFormats");
    if (formats == null)
    {
      formats = new zendatra.server.DocFormats();
      SharedObjects.putTable("DocFormats", formats);
    }
    String[] fields = {"dFormat", "dConversion", "dDescription", "dIsEnabled"};
    formats.mergeFields(new DataResultSet(fields));
    Vector row = formats.findRow(formats.getFieldIndex("dFormat"), m_binder.get("dFormat"));
    if (row == null)
    {
      row = formats.createEmptyRow();
      formats.addRow(row);
    }
    for (String field : fields)
    {
      String value = m_binder.getLocal(field);
      row.set(formats.getFieldIndex(field), (value == null) ? "" : value);
    }
  }

  static DataBinder registration() throws IOException
  {
    return ResourceUtils.parse(REGISTRATION);
  }
}
