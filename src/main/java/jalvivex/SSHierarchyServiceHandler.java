/*
 * Holds the shared static state for Site Studio site hierarchy services and the service methods
 * that run start-up and build the on-demand sites table. Constants name request parameters, result
 * sets, fields and project XML attributes; flags and the server address are read from the
 * environment once, when the class loads. Loaded sites live in the static m_htSiteIdToSiteInfo
 * table guarded by m_siteInfoMapLock, while separate locks cover the projects and site
 * configuration directories. Every method here reserves the site info map before the projects
 * directory and releases them in reverse order. loadOnDemandSitesTable must put 'SSOnDemandSites'
 * into the binder before the two methods that read it back and add columns to it.
 */
package jalvivex;
import zendatra.common.FileUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSetUtils;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.w3c.dom.Document;

// Provide services to support the Site Hierarchy object.
//
public class SSHierarchyServiceHandler extends ServiceHandler
{
  // Parameter names.
  public static final String SITE_ID_PARAM_NAME          = "siteId";
  /**
   * Also used as the first column name in both navigation result set field lists below, so request
   * parameter and column share one name.
   */
  public static final String NODE_ID_PARAM_NAME          = "nodeId";
  /**
   * Request parameter name only; nothing in this class reads it.
   */
  public static final String EVALUATE_PROPS_PARAM_NAME   = "evaluateProperties";


  // Counter name for unique node IDs.
  static public final String SS_UNIQUE_NODE_ID_COUNTER = "SSNodeID";


  // Application name for Log entries.
  final static String SS_LOG_APP_NAME = "Site Studio";

  /**
   * Name of a version label; its value is not set here.
   */
  static final String SS_VERSION_NUMBER_LABEL = "JalviVexVersion";
  static final String SS_COMPONENT_VERSION_LABEL = "BuildVersion";
  /**
   * Public name string for the projects trace; it is only declared here.
   */
  final static public String SS_PROJECTS_TRACE = "jalvivex-projects";

  // Custom/standard Site Properties result set names.
  final static String CUSTOM_PROPS_RESULT_SET = "JalviVexProperties";
  /**
   * Companion to CUSTOM_PROPS_RESULT_SET, naming the result set that holds the standard
   * properties.
   */
  final static String STANDARD_PROPS_RESULT_SET = "StandardProperties";

  // Site asset result set names.
  final static String SS_SITE_ASSETS_RESULT_SET = "SiteAssets";

  // Site asset result set fields.
  final static String[] SS_SITE_ASSETS_FIELD_NAMES = { 
    "Type",
    "Spec",
	"ssTargetNodeId"
  };

  /**
   * Same string as VALUE_DECLARED_TYPE_DOC, so a row's 'Type' value can be compared with either
   * constant.
   */
  final static String SS_SITE_ASSET_TYPE_DOC = "Doc";
  /**
   * Despite the DIR name, the value is "Query", the same string as VALUE_DECLARED_TYPE_QUERY.
   */
  final static String SS_SITE_ASSET_TYPE_DIR = "Query";

  // Site ID and related resultset constants.
  final static String SITE_ID_FIELD_NAME = "siteId";

  // Site ID and related resultset fields.
  final static String[] SITE_IDS_FIELD_NAMES =
    {
    SITE_ID_FIELD_NAME,        "label",       "siteType", "rootNodeId", "external"
    };  

  // Site configuration file extension.
  final static String SITE_CONFIG_FILE_EXT = ".hda";

  /**
   * Plain monitor object, separate from the m_siteConfigDirectorySync Lock declared further down;
   * the two do not exclude each other.
   */
  static final Object m_siteConfigLock = new Object();


  /**
   * File name only; the directory that holds it is not given here.
   */
  static protected final String SS_CHANGE_FILENAME = "change.dat";
  /**
   * Not final and starts at 0L, so until something assigns it, any real timestamp compares as
   * later.
   */
  static protected long m_lastProjectWriteTime = 0L;

  // Site Studio Project file extension (XML).
  public static final String SS_PROJECT_FILE_EXT = ".xml";

  // Key for the temporary project check-in directory.
  public static final String SS_TEMP_PROJECT_CHECKIN_DIR_KEY = "SS_tempProjectCheckinDir";

  // Key for the auto check-in busy file.
  public static final String SS_AUTO_CHECKIN_BUSY_FILE_KEY = "SS_autoCheckinBusyFile";

  // Result set name for the custom property definitions.
  static final String CUSTOM_PROPS_DEFN_RESULT_SET = "CustomNodePropDefs";
  // Field names for the Custom Property definitions result set.
  static final String CUSTOM_NODE_NAME_FIELD = "name";
  /**
   * Column names for CUSTOM_PROPS_DEFN_FIELD_NAMES; they repeat the ATTRIBUTE_CUSTOM_PROP_*
   * strings used in the project XML.
   */
  static final String CUSTOM_NODE_TYPE_FIELD = "type";
  /**
   * Third and last column of the custom property definitions result set.
   */
  static final String CUSTOM_NODE_DESCRIPTION_FIELD = "description";
  // Field names for the custom property definitions result set.
  static final String[] CUSTOM_PROPS_DEFN_FIELD_NAMES =
      {
      CUSTOM_NODE_NAME_FIELD,         CUSTOM_NODE_TYPE_FIELD,          CUSTOM_NODE_DESCRIPTION_FIELD
      };

  // Result set name for the environment properties.
  static final String ENVIRONMENT_PROPS_RESULT_SET = "EnvironmentProperties";
  // Field name for the environment property name field.
  static final String ENVIRONMENT_PROPS_NAME_FIELD = "name";
  // Field names for the environment properties result set.
  static final String[] ENVIRONMENT_PROPS_FIELD_NAMES = { ENVIRONMENT_PROPS_NAME_FIELD };

  /**
   * Site type string, compared against a site's type value.
   */
  static public final String SS_SITE_TYPE_ASP = "asp";

  // Site Navigation file names.
  static final String NAV_JS_FILE_NAME                      = "sitenavigation.js";
  /**
   * The navigation file names share the 'sitenavigation' stem and differ only in suffix and
   * extension.
   */
  static final String NAV_JS_FCNS_FILE_NAME                 = "sitenavigationfunctions.js";
  /**
   * XML form of the site navigation data.
   */
  static final String NAV_XML_FILE_NAME                     = "sitenavigation.xml";
  /**
   * HDA form of the site navigation data, which is the same format as SITE_CONFIG_FILE_EXT.
   */
  static final String NAV_HDA_FILE_NAME                     = "sitenavigation.hda";
  /**
   * The '_co' variant of the navigation HDA file.
   */
  static final String NAV_CO_HDA_FILE_NAME                  = "sitenavigation_co.hda";
  /**
   * Prefix added to a name to form a temporary file.
   */
  static final String NAV_TEMP_FILE_PREFIX                  = "_temp_";

  // Contributor script file name.
  final static String CONTRIBUTOR_JS_FILE_NAME = "contributor.js";


  /**
   * Its columns are SS_NAV_RESULT_SET_FIELDS, or SS_NAV_RESULT_SET_FIELDS_WITH_ACTIVE when an
   * 'isActive' column is wanted.
   */
  final static String SS_SITE_NAV_RESULT_SET = "JalviVexNavNodes";

  // Site navigation result set fields.
  final static String[] SS_NAV_RESULT_SET_FIELDS =
    {
      NODE_ID_PARAM_NAME,    "parentNodeId", 
      "label",               "level",        "href"
    };  

  // Site navigation result set fields, with the active flag.
  final static String[] SS_NAV_RESULT_SET_FIELDS_WITH_ACTIVE =
    {
      NODE_ID_PARAM_NAME,    "parentNodeId", 
      "label",               "level",        "href", "isActive"
    };
  
  /**
   * Result set name for stopped sites, and below it the HDA file name for that data.
   */
  static final String STOPPED_SITES_RESULT_SET = "StoppedSites";
  /**
   * File name only, with no directory.
   */
  static final String STOPPED_SITES_FILE_NAME  = "stopped_sites.hda";
  /**
   * Names the result set that lists removed nodes.
   */
  static final String REMOVED_NODES_RESULT_SET = "RemovedNodes";


  // Site related flag values for various commands.
  //
  // Flag specifying that internal sites should be included.
  public static final int SITE_FLAG_INCLUDE_INTERNAL = 0x01;
  // Flag specifying that external sites should be included.
  public static final int SITE_FLAG_INCLUDE_EXTERNAL = 0x02;


  /////////////////////////////////////////////////////////////////////////////////////////
  //
  // Environment variable support.
  //
  /////////////////////////////////////////////////////////////////////////////////////////

  // Environment variables used to alter behavior.


  // Set to use fair locks on read/write locks for site info map locking.
  public static final boolean m_bUseFairSiteInfoMapLock =
    SharedObjects.getEnvValueAsBoolean("SSUseFairSiteInfoMapLock", false);

  // Set to use fair locks on read/write locks for site info locking.
  public static final boolean m_bUseFairSiteInfoLocks =
    SharedObjects.getEnvValueAsBoolean("SSUseFairSiteInfoLocks", false);

  // Set to add security ID values.
  public static final boolean m_bAddSecurityIDValues =
    SharedObjects.getEnvValueAsBoolean("SSAddSecurityIDValues", false);

  // True to preallocate database connections.
  public static final boolean m_bPreallocateDBConnections =
    SharedObjects.getEnvValueAsBoolean("SSPreallocateDBConnections", false);

  // True to deallocate database connections.
  public static final boolean m_bDeallocateDBConnections =
    SharedObjects.getEnvValueAsBoolean("SSDeallocateDBConnections", false);

  // True to use legacy default server address computation.
  public static final boolean m_bUseLegacyDefaultServerAddressComputation =
    SharedObjects.getEnvValueAsBoolean("SSUseLegacyDefaultServerAddressComputation", false);

  // True to use legacy URL link metadata access mechanism.
  public static final boolean m_bUseLegacyUrlLinkMetadataAccess =
    SharedObjects.getEnvValueAsBoolean("SSUseLegacyUrlLinkMetadataAccess", false);

  // True to use legacy move node security.
  public static final boolean m_bUseLegacyMoveNodeSecurity =
    SharedObjects.getEnvValueAsBoolean("SSUseLegacyMoveNodeSecurity", false);

  // True to use legacy commit site security.
  public static final boolean m_bUseLegacyCommitSiteSecurity =
    SharedObjects.getEnvValueAsBoolean("SSUseLegacyCommitSiteSecurity", false);

  // True to use legacy CtHit data security.
  public static final boolean m_bUseLegacyCtHitDataSecurity =
    SharedObjects.getEnvValueAsBoolean("SSUseLegacyCtHitDataSecurity", false);


  // The web server address, in the format:
  //
  //   HttpServerAddress=host[:port]
  //
  public static final String m_httpServerAddress =
    SharedObjects.getEnvironmentValue("HttpServerAddress");

  // True if HTTPS (SSL) is being used on this Content Server instance.
  public static final boolean m_bUseSSL =
    SharedObjects.getEnvValueAsBoolean("UseSSL", false);

  // The server domain name.
  public static String m_httpServerAddressDomain = m_httpServerAddress;
  // Web server port number, or null if the address has none.
  public static String m_httpServerAddressPort = null;

  // Sync object for project check-ins.
  static Object m_oProjectCheckinSync = new Object();

  // Hashtable with a SiteInfo object for each site ID. Maps a site ID to a SiteInfo instance.
  // Guarded by m_siteInfoMapLock.
  static Hashtable m_htSiteIdToSiteInfo = 
    new Hashtable();
  /**
   * Second static table, kept beside m_htSiteIdToSiteInfo; the comment on that table names
   * m_siteInfoMapLock only for the site info table.
   */
  static Hashtable m_htStoppedSiteIdToStoppedSiteInfo = 
    new Hashtable();

  // Read/write sync object. Used to lock down the SiteInfo Hashtable.
  static ReadWriteLock m_siteInfoMapLock =
    new ReentrantReadWriteLock(m_bUseFairSiteInfoMapLock);

  // Map of on-demand sites.
  public static Hashtable m_htOnDemandSitesMap =
    new Hashtable();

  // URL page names from the 'SSUrlPageNames' setting, or null if none are set.
  protected static Hashtable m_htUrlPageNames = null;
  // Create the URL page names table from the environment variables.
  static
  {
    // Splits the comma-separated 'SSUrlPageNames' setting into a Vector of names, passing '^' as
    // the second character argument.
    Vector vNames = StringUtils.parseArrayEx(SharedObjects.getEnvironmentValue("SSUrlPageNames"),
                                             ',', '^', true);
    // When the setting is absent or yields no names, m_htUrlPageNames stays null, so readers must
    // test for null and not just for an empty table.
    if (vNames != null && vNames.size() != 0)
    {
      // Built once, inside the static initializer, when the class loads.
      m_htUrlPageNames = new Hashtable();
      for (int ii = 0 ; ii < vNames.size() ; ++ii)
      {
        // Each name is used exactly as parsed; Hashtable keys are case-sensitive, so 'Index' and
        // 'index' are separate entries.
        String strUrlName = (String) vNames.elementAt(ii);
        // The value "1" is only a presence marker; lookups only check whether a name is a key.
        m_htUrlPageNames.put(strUrlName, "1");
      }
    }
  }

  // Mutual exclusion lock object for restricting access to the projects directory.
  static Lock m_projectsDirectorySync = new ReentrantLock();

  // Mutual exclusion object for restricting access to the site configuration directory contents.
  static Lock m_siteConfigDirectorySync = new ReentrantLock();                

  // Error codes.
  public static final String ERROR_UNKNOWN               = "unknownError";
  /**
   * Error codes are returned strings, not exceptions; the first, ERROR_UNKNOWN, is the general
   * case.
   */
  public static final String ERROR_NO_INPUT_LINK         = "noInputLink";
  public static final String ERROR_INVALID_INPUT_SITEID  = "invalidInputSiteId";
  public static final String ERROR_INVALID_SITEID        = "invalidSiteId";
  public static final String ERROR_INVALID_NODEID        = "invalidNodeId";
  public static final String ERROR_INVALID_PATHLINK      = "invalidPathLink";
  public static final String ERROR_NO_DOC_INFO           = "noDocInfo";
  public static final String ERROR_NOT_SS_URL            = "notJalviVexUrl";
  public static final String ERROR_URL_BAD_FORMAT        = "badUrlFormat";
  public static final String ERROR_CANT_FIND_URL_SECTION = "cantFindUrlSection";

  // Project XML element names.
  public static final String ELEMENT_PROJECT                = "project";
  /**
   * Element names used when reading and writing project XML.
   */
  public static final String ELEMENT_SECTION                = "section";
  public static final String ELEMENT_CUSTOM_PROPERTY_DEFS   = "customPropertyDefinitions";
  public static final String ELEMENT_CUSTOM_PROPERTY        = "customProp";
  public static final String ELEMENT_DECLARED_PAGES         = "declaredPages";
  public static final String ELEMENT_DECLARED_ITEM          = "declaredItem";
  public static final String ELEMENT_ASSET_CATEGORIES       = "assetCategories";
  public static final String ELEMENT_ASSET_CATEGORY         = "assetCategory";
  public static final String ELEMENT_ENVIRONMENT_PROPERTIES = "environmentProperties";
  public static final String ELEMENT_ENVIRONMENT_PROPERTY   = "environmentProperty";

  // Project XML attribute names.
  public static final String ATTRIBUTE_SITE_ID                               = "siteId";
  public static final String ATTRIBUTE_SITE_LABEL                            = "siteLabel";
  public static final String ATTRIBUTE_SITE_TYPE                             = "siteType";
  public static final String ATTRIBUTE_ERROR_NODE_ID                         = "errorNodeId";
  /**
   * The constant name and the attribute name differ: the XML attribute is 'stoppedStateDocName'.
   */
  public static final String ATTRIBUTE_STOPPED_ERROR_PAGE                    = "stoppedStateDocName";
  /**
   * Holds the next value of the node ID counter that is stored in the project file.
   */
  public static final String ATTRIBUTE_NEXT_NODE_COUNTER                     = "nextNodeId";
  public static final String ATTRIBUTE_IS_EXTERNAL                           = "external";
  public static final String ATTRIBUTE_DCCONVERSIONS_URL                     = "dcConversionsUrl";
  public static final String ATTRIBUTE_DEFAULT_PLACEHOLDER_DEFINITION        = "defaultPlaceholderDefinition";
  public static final String ATTRIBUTE_DEFAULT_CONVERSIONS_DEFINITION        = "defaultConversionsDefinition";
  public static final String ATTRIBUTE_DEFAULT_URL_PAGE_NAME                 = "defaultUrlPageName";
  public static final String ATTRIBUTE_ALLOW_PAGE_PUBLISH_MARKING            = "siteAllowPagePublishMarking";
  public static final String ATTRIBUTE_ALLOW_READY_TO_REPLICATE              = "siteAllowReadyToReplicate";
  public static final String ATTRIBUTE_NODE_ID                               = "nodeId";
  public static final String ATTRIBUTE_LABEL                                 = "label";
  public static final String ATTRIBUTE_NAV_LABEL                             = "navLabel";
  public static final String ATTRIBUTE_ACTIVE                                = "active";
  public static final String ATTRIBUTE_PRIMARY_URL                           = "primaryUrl";
  public static final String ATTRIBUTE_SECONDARY_URL                         = "secondaryUrl";
  public static final String ATTRIBUTE_PRIMARY_TEMPLATE_URL                  = "primaryTemplateUrl";
  public static final String ATTRIBUTE_SECONDARY_TEMPLATE_URL                = "secondaryTemplateUrl";
  public static final String ATTRIBUTE_PRIMARY_PLACEHOLDER_DEFINITION_URL    = "primaryPlaceholderDefinitionUrl";
  public static final String ATTRIBUTE_SECONDARY_PLACEHOLDER_DEFINITION_URL  = "secondaryPlaceholderDefinitionUrl";
  /**
   * The constant name and the XML name differ: the attribute is spelled
   * 'secondaryUrlVariableField'.
   */
  public static final String ATTRIBUTE_REPLACEABLE_REGION                    = "secondaryUrlVariableField";
  public static final String ATTRIBUTE_URL_PAGE_NAME                         = "urlPageName";
  public static final String ATTRIBUTE_URL_SECONDARY_PAGE_NAME               = "urlSecondaryPageName";
  public static final String ATTRIBUTE_URL_DIR_NAME                          = "urlDirName";
  public static final String ATTRIBUTE_MAX_AGE                               = "maxAge";
  public static final String ATTRIBUTE_CONTRIBUTOR_ONLY                      = "contributorOnly";
  public static final String ATTRIBUTE_READY_TO_REPLICATE                    = "readyToReplicate";
  /**
   * The four security attributes use the same names as the fields in ON_DEMAND_SITE_FIELD_NAMES
   * and securityResultSetFields.
   */
  public static final String ATTRIBUTE_SECURITY_GROUP                        = "dSecurityGroup";
  public static final String ATTRIBUTE_DOC_ACCOUNT                           = "dDocAccount";
  public static final String ATTRIBUTE_USER_LIST                             = "xClbraUserList";
  public static final String ATTRIBUTE_ALIAS_LIST                            = "xClbraAliasList";
  /**
   * These three strings match SS_SITE_ASSETS_FIELD_NAMES, so declared items map one-to-one onto
   * 'SiteAssets' columns.
   */
  public static final String ATTRIBUTE_DECLARED_SPEC                         = "Spec";
  public static final String ATTRIBUTE_DECLARED_TYPE                         = "Type";
  public static final String ATTRIBUTE_DECLARED_TARGET_NODE_ID               = "ssTargetNodeId";
  public static final String VALUE_DECLARED_TYPE_QUERY                       = "Query";
  public static final String VALUE_DECLARED_TYPE_DOC                         = "Doc";
  /**
   * Name, type and description attributes repeat the custom property definition column names.
   */
  public static final String ATTRIBUTE_CUSTOM_PROP_NAME                      = "name";
  public static final String ATTRIBUTE_CUSTOM_PROP_TYPE                      = "type";
  public static final String ATTRIBUTE_CUSTOM_PROP_DESC                      = "description";
  public static final String ATTRIBUTE_ASSET_CATEGORY_NAME                   = "name";
  public static final String ATTRIBUTE_ASSET_CATEGORY_TYPE                   = "type";
  public static final String ATTRIBUTE_ASSET_CATEGORY_QUERYTEXT              = "querytext";
  public static final String ATTRIBUTE_ASSET_CATEGORY_METADATA               = "metadata";
  public static final String ATTRIBUTE_ASSET_CATEGORY_DESCRIPTION            = "description";

  // Site asset categories result set name.
  static final String SS_SITE_ASSET_CATEGORIES_RESULT_SET = "SiteAssetCategories";
  // Site asset category result set fields.
  static final String[] SS_SITE_ASSET_CATEGORIES_FIELD_NAMES =
      {
      ATTRIBUTE_ASSET_CATEGORY_NAME,         ATTRIBUTE_ASSET_CATEGORY_TYPE,        ATTRIBUTE_ASSET_CATEGORY_DESCRIPTION,
      ATTRIBUTE_ASSET_CATEGORY_QUERYTEXT,    ATTRIBUTE_ASSET_CATEGORY_METADATA
      };

  // On-demand site field names, in order.
  public static final String[] ON_DEMAND_SITE_FIELD_NAMES =
      {
	  "dDocName",            "siteId",             "siteLabel",           "siteType",
	  "urlDirName",          "external",
      "dSecurityGroup",      "dDocAccount",        "xClbraUserList",      "xClbraAliasList"
      };

  // Split the web server address into its domain and port parts.
  static
  {
    // With no 'HttpServerAddress' set, the domain stays null and the port stays null.
    if (m_httpServerAddress != null)
    {
      // Only the first colon is used as the split point.
      int iColon = m_httpServerAddress.indexOf(':');
      // With no colon, the domain keeps the whole address and the port stays null.
      if (iColon >= 0)
      {
        // Example: "host:8080" gives the domain "host" here and the port "8080" on the next line.
        m_httpServerAddressDomain = m_httpServerAddress.substring(0, iColon);
        // The port stays a String and is never parsed as a number, so "host:" yields an empty port
        // string.
        m_httpServerAddressPort = m_httpServerAddress.substring(iColon + 1);
      }
    }
  }


  // On-demand sites result set and file names.
  static final String ON_DEMAND_SITES_RESULT_SET = "SSOnDemandSites";
  /**
   * The HDA file that holds the 'SSOnDemandSites' table read by getOnDemandSitesTable.
   */
  static final String ON_DEMAND_SITES_FILE_NAME  = "on_demand_sites.hda";

  // Master on-demand sites document.
  public static Document m_masterOnDemandDom = null;


  // Security attribute/field names for the master project XML file.
  protected static final String[] securityResultSetFields = 
    {
      ATTRIBUTE_SECURITY_GROUP, ATTRIBUTE_DOC_ACCOUNT, ATTRIBUTE_USER_LIST,    ATTRIBUTE_ALIAS_LIST,
      "xClbraRoleList",         "dID"
    };



  // The security fields with the 'dID' field placed first.
  protected static final String[] securityResultSetFieldsWithRMWorkaround = 
    {
      "dID",
      ATTRIBUTE_SECURITY_GROUP, ATTRIBUTE_DOC_ACCOUNT, ATTRIBUTE_USER_LIST,    ATTRIBUTE_ALIAS_LIST,
      "xClbraRoleList"
    };

  /**
   * Unlike the other environment flags here, this one defaults to true.
   */
  public static final boolean m_bCheckBrowserForSiteRoot =
    SharedObjects.getEnvValueAsBoolean("SSCheckBrowserForSiteRoot", true);

  // Lock and reservation names.
  public static final String PROJECTS_RESERVATION_KEY = "JalviVexProjectsDirectoryReservations";
  /**
   * Text labels for the site info map locks, the per-site locks and the projects directory sync
   * and reservation.
   */
  public static final String SITE_INFO_MAP_R_LOCK     = "R-siteInfoMapLock";
  public static final String SITE_INFO_MAP_W_LOCK     = "W-siteInfoMapLock";
  public static final String SITE_INFO_R_LOCK         = "R-siteInfoLock";
  public static final String SITE_INFO_W_LOCK         = "W-siteInfoLock";
  public static final String PROJECTS_DIR_SYNC        = "projectsDirSync";
  public static final String PROJECTS_DIR_RESERVE     = "projectsDirReserve";

  /**
   * Not final, unlike the other environment flags, so it can be changed while the server runs.
   */
  public static boolean m_bTrackLockCounts =
    SharedObjects.getEnvValueAsBoolean("SSTrackLockCounts", false);



  /////////////////////////////////////////////////////////////////////////////////////////
  //
  // SSHierarchyServiceHandler instance callbacks.
  //
  // Service methods for the SSHierarchyServiceHandler implementation class.
  //
  /////////////////////////////////////////////////////////////////////////////////////////


  // 
  // Runs the start-up tasks: creates the needed directories, loads the sites and starts
  // the projects monitor.
  //
  protected boolean doStartupTasks()
  throws ServiceException
  {
    // Never set to false, so the method returns true whenever it returns normally.
    boolean bOk = true;

    // The site info map is reserved first and released last, wrapping the whole start-up; the flag
    // passed here must match the one given to releaseSiteInfoMap.
    reserveSiteInfoMap(true);
    // An exception from creating the temporary projects directory skips the inner block, passes to
    // the caller, and still releases the map.
    try
    {
      // Create the temporary projects folder if it does not already exist.
      FileUtils.checkOrCreateDirectoryWithLock(getTempProjectsPath(), 3, true);
      // Reserved after the site info map, keeping the same order as loadOnDemandSitesTable so the
      // two reservations are always taken in one order.
      reserveProjectsDirectory();
      // The steps below run in order: create the config directory, clean the temporary projects
      // directory, refresh the on-demand cache, load projects, verify the folder map, start the
      // monitor. Any failure skips every step after it.
      try
      {
        // Create the site config directory, if necessary.
        FileUtils.checkOrCreateDirectory(getSiteConfigDir(), 2);
        // Clean up the temporary projects directory.
        cleanupTempProjectsDir();
        // Refresh the on-demand sites cache.
        refreshOnDemandSitesCache();

        // Load the projects, unless disabled by 'SSLoadProjectsAtStartup'.
        if (SharedObjects.getEnvValueAsBoolean("SSLoadProjectsAtStartup", true))
        {
          // Runs only when 'SSLoadProjectsAtStartup' is true, which is the default; the site info
          // map is still reserved at this point.
          reloadProjects();
        }

        // Verify the folder map.
        SSUrlMap.verifyFolderMap(m_service);

        // Start the Projects Monitor.
        new SSProjectsMonitor();
      }
      catch(Exception ex)
      {
        // A failure in any inner step is printed and swallowed, so start-up carries on and the
        // method still returns true.
        ex.printStackTrace();
      }
      finally
      {
        // The projects directory is released even after an exception, and before the site info
        // map.
        releaseProjectsDirectory();
      }
    }
    finally
    {
      // Releases with the same true flag used to reserve.
      releaseSiteInfoMap(true);
    }
    return bOk;
  }


  /////////////////////////////////////////////////////////////////////////////////////////
  //
  // Methods to support the 'SSOnDemandSites' resultset/table.
  //
  /////////////////////////////////////////////////////////////////////////////////////////

  // Read the 'SSOnDemandSites' table and add it to the binder, while holding the site info
  // map and the projects directory.
  public void loadOnDemandSitesTable()
  throws ServiceException
  {
    // Takes the same two reservations in the same order as doStartupTasks.
    reserveSiteInfoMap(true);
    try
    {
      reserveProjectsDirectory();
      try
      {
        // Read from storage while both reservations are held.
        DataResultSet drsOnDemandSites = getOnDemandSitesTable();
        // Stored under 'SSOnDemandSites', the name the other two methods read back from the
        // binder, so this method must run before them.
        m_binder.addResultSet(ON_DEMAND_SITES_RESULT_SET, drsOnDemandSites);
      }
      catch(Exception ex)
      {
        // When reading fails, the exception is dumped and no result set is added to the binder.
        SystemUtils.dumpException(null, ex);
      }
      finally
      {
        // Always releases the projects directory before the outer finally releases the site info
        // map.
        releaseProjectsDirectory();
      }
    }
    finally
    {
      releaseSiteInfoMap(true);
    }
  }

  //
  // Append a new 'isOnDemand' column/field to the 'SSOnDemandSites' DataResultSet, set to '1'
  // in every row.
  //
  public void appendOnDemandFlagToOnDemandSitesTable()
  throws ServiceException, DataException
  {

    // Get the 'SSOnDemandSites' result set from the binder, and append an 'isOnDemand' field.
    DataResultSet drsCurOnDemandSites = 
      (DataResultSet) m_binder.getResultSet(ON_DEMAND_SITES_RESULT_SET);
    // Merges a one-field result set so the table gains an 'isOnDemand' column; this needs
    // loadOnDemandSitesTable to have put the table in the binder.
    drsCurOnDemandSites.mergeFields(new DataResultSet(new String[] { "isOnDemand" }));

    // getFieldInfo fills this with the column's index; the loop below runs only if the column is
    // found.
    FieldInfo onDemandInfo = new FieldInfo();
    // Rows are set only when the merged field can be looked up; otherwise the column is left
    // unfilled.
    if (drsCurOnDemandSites.getFieldInfo("isOnDemand", onDemandInfo))
    {
      // Mark every site in the table as on-demand.
      for (drsCurOnDemandSites.first() ; drsCurOnDemandSites.isRowPresent() ;
           drsCurOnDemandSites.next())
      {
        // Every row gets "1": a table with three rows ends with "1" in the 'isOnDemand' column of
        // all three.
        drsCurOnDemandSites.setCurrentValue(onDemandInfo.m_index, "1");
      }
    }
  }


  //
  // Add an 'isLoaded' field to the 'SSOnDemandSites' result set, set for each row whose site is
  // loaded and not on-demand, and append rows for loaded sites that the table does not have yet.
  //
  public void addPotentialSitesToOnDemandSitesTable()
  throws ServiceException
  {
    // Reserve a read lock on the SiteInfo map from which site map data will be extracted.
    reserveSiteInfoMap(false);
    try
    {
      // Keys are lower-cased site IDs, so a row with 'MySite' matches a loaded site with ID
      // 'mysite'.
      Map htMergeSites   = new HashMap();

      // Map the lower-cased ID of every loaded site to its SiteInfo.
      for (Enumeration onDemandSiteEnum = m_htSiteIdToSiteInfo.elements() ;
           onDemandSiteEnum.hasMoreElements() ; )
      {
        // Loaded sites are read while the read reservation is held, so the table cannot change
        // underneath.
        SiteInfo currOnDemandInfo = (SiteInfo) onDemandSiteEnum.nextElement();
        // If two loaded sites differ only in case, the later one read replaces the earlier one in
        // this map.
        String strKey = currOnDemandInfo.m_siteId.toLowerCase();
        // Each value starts as a SiteInfo and becomes a Boolean once a table row has matched it.
        htMergeSites.put(strKey, currOnDemandInfo);
      }


      // Get the 'SSOnDemandSites' result set from the binder.
      DataResultSet drsCurOnDemandSites = 
        (DataResultSet) m_binder.getResultSet(ON_DEMAND_SITES_RESULT_SET);

      // The order of ON_DEMAND_SITE_FIELD_NAMES makes infoList[1] the 'siteId' column read in the
      // loop.
      FieldInfo infoList[] = ResultSetUtils.createInfoList(drsCurOnDemandSites,
                                                           ON_DEMAND_SITE_FIELD_NAMES, true);

      // Append the 'isLoaded' field and get its field info.
      drsCurOnDemandSites.mergeFields(new DataResultSet(new String[] { "isLoaded" } ) );
      // Although the variable says 'IsOnDemand', it holds the index of the new 'isLoaded' column.
      FieldInfo infoIsOnDemand = new FieldInfo();
      // This looks up the index of the column merged in on the line above.
      drsCurOnDemandSites.getFieldInfo("isLoaded", infoIsOnDemand);

      // For every row, look the site up in the merged map and set its 'isLoaded' flag.
      for (drsCurOnDemandSites.first() ; drsCurOnDemandSites.isRowPresent() ;
           drsCurOnDemandSites.next())
      {
        // Get the site ID for the current on-demand site.
        String strDsmSiteId = drsCurOnDemandSites.getStringValue(infoList[1].m_index);
        // The row's site ID is lower-cased so it matches the keys built above.
        String strKey = strDsmSiteId.toLowerCase();
        // Rows whose site is not loaded keep false and get "0".
        boolean bIsOnDemand = false;

        // A null result means no loaded site has this ID.
        Object oInfo = htMergeSites.get(strKey);
        if (oInfo != null)
        {
          // A SiteInfo entry is a loaded site not seen in the table yet; a Boolean entry holds
          // the flag computed for an earlier row with the same site ID.
          if (oInfo instanceof SiteInfo)
          {
            SiteInfo onDemandInfo = (SiteInfo) oInfo;
            // A row is marked loaded when the site is in the table and is not itself on-demand: a
            // site with m_isOnDemand false gives "1".
            bIsOnDemand = ! onDemandInfo.m_isOnDemand;
          }
          else if (oInfo instanceof Boolean)
          {
            // A later row with the same lower-cased ID reuses the flag computed for the first one.
            Boolean flag = (Boolean) oInfo;
            bIsOnDemand = flag.booleanValue();
          }

          // Replace the entry so the site is not appended again below.
          htMergeSites.put(strKey, bIsOnDemand ? Boolean.TRUE : Boolean.FALSE);          
        }
        // Example: rows 'Alpha' and 'alpha' for a loaded site that is not on-demand both get "1";
        // a row for a site that is not loaded gets "0".
        drsCurOnDemandSites.setCurrentValue(infoIsOnDemand.m_index, bIsOnDemand ? "1" : "0");
      }   // for sites in the on-demand sites.


      // Append a row for every loaded site that had no row in the table.
      FieldInfo infoSFCG[] =
        ResultSetUtils.createInfoList(drsCurOnDemandSites, ON_DEMAND_SITE_FIELD_NAMES, true);
      // Only entries that were never matched by a row are still SiteInfo objects, so only those
      // sites are appended.
      for (Iterator htAddSiteEnum = htMergeSites.values().iterator() ;
           htAddSiteEnum != null && htAddSiteEnum.hasNext() ; )
      {
        // Boolean entries are skipped; their sites already have rows.
        Object oInfo = htAddSiteEnum.next();
        if (oInfo instanceof SiteInfo)
        {
          SiteInfo onDemandInfo = (SiteInfo) oInfo;
          // Appends a row for the site; the last() call below relies on that row being the final
          // one in the table.
          addSiteToOnDemandSitesTable(onDemandInfo.m_siteId, drsCurOnDemandSites, infoSFCG);
          // Set the 'isLoaded' flag of the appended row.
          drsCurOnDemandSites.last();
          // Same rule as the loop above: "1" only when the site is not on-demand.
          String strCurrOnDemand = !onDemandInfo.m_isOnDemand ? "1" : "0";
          // Setting this after the append fills the 'isLoaded' column of the new row, which the
          // append does not set.
          drsCurOnDemandSites.setCurrentValue(infoIsOnDemand.m_index, strCurrOnDemand);
        }
      }
    }
    catch(Exception ex)
    {
      // Any failure is dumped; rows already changed or appended stay in the binder's table.
      SystemUtils.dumpException(null, ex);
      // Returning early still runs the finally block below.
      return;
    }
    finally
    {
      // Releases the read reservation with the same false flag used to take it.
      releaseSiteInfoMap(false);
    }
  }   // addPotentialSitesToOnDemandSitesTable()
}
