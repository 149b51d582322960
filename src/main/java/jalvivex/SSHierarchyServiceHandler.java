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
import zendatra.common.LocaleUtils;
import zendatra.data.DataBinder;
import zendatra.data.ResultSet;
import zendatra.resource.ResourceUtils;
import zendatra.shared.PluginFilters;
import java.io.File;
import java.util.Properties;
import org.w3c.dom.Node;
import zendatra.common.Log;
import zendatra.data.Workspace;
import zendatra.server.DirectoryLocator;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import zendatra.common.DateUtils;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceManager;
import java.util.Date;
import zendatra.shared.SecurityUtils;
import zendatra.shared.UserData;
import zendatra.data.DataSerializeUtils;
import zendatra.shared.DocumentPathBuilder;
import zendatra.common.Validation;
import zendatra.common.LocaleResources;
import zendatra.server.SubjectManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import zendatra.common.NumberUtils;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;
import org.w3c.dom.NamedNodeMap;
import java.io.PrintWriter;
import zendatra.server.DataUtils;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;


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

  /*
   * Keeps Site Studio project state in static tables shared by all handler instances: site info
   * keyed by site id, stopped sites, and an on-demand sites cache keyed by lowercased dDocName. The
   * on-demand list lives in on_demand_sites.hda under the temp projects path; it is read by
   * getOnDemandSitesTable and written by saveOnDemandSitesTable, and refreshOnDemandSitesCache
   * copies it into memory. reloadProjects and loadProjectEx turn project files into SiteInfo
   * objects, activate them and register their folders. Every path that changes state reserves the
   * site info map first and the projects directory second, then releases them in reverse order in
   * finally blocks. cleanup runs post-transaction hooks that were flagged through cached service
   * objects.
   */

	/**
	 * Builds one row for a site from its loaded project and appends it. When fiOnDemandFields is
	 * null the lookup is computed here, so callers that add many rows pass it in to avoid
	 * repeating it.
	 */
	protected void addSiteToOnDemandSitesTable(String siteName, DataResultSet table, FieldInfo[] fiOnDemandFields)
  throws ServiceException, DataException
  {
    if(fiOnDemandFields == null)
      fiOnDemandFields = ResultSetUtils.createInfoList(table, ON_DEMAND_SITE_FIELD_NAMES, true);

    // The SiteInfo is released in the finally block, so it is released even when reading a
    // property throws; in that case no row is added.
    SiteInfo siteInfo = reserveSiteInfo(siteName, false, m_workspace, true);
    try
    {
      Vector row = table.createEmptyRow();
      row.setElementAt(siteInfo.m_dDocName, fiOnDemandFields[0].m_index);
      row.setElementAt(siteInfo.m_siteId, fiOnDemandFields[1].m_index);
      String label = getSiteLabelAllowMissing(siteInfo);
      // A missing or empty label falls back to the name the caller passed in.
      if((label == null) || (label.length() == 0))
        label = siteName;
      row.setElementAt(label, fiOnDemandFields[2].m_index);
      Node propertiesNode = getProjectRootNode(siteInfo);
      String siteType = getNodePropertyAllowMissing(propertiesNode, "siteType");
      // A property that is absent leaves the column at the empty row's default instead of failing
      // the row.
      if(siteType != null)
        row.setElementAt(siteType, fiOnDemandFields[3].m_index);
      Node sectionNode = getFirstChildElementWithName(propertiesNode, "section");
      String urlDirName = getNodePropertyAllowMissing(sectionNode, "urlDirName");
      if(urlDirName != null)
        row.setElementAt(urlDirName, fiOnDemandFields[4].m_index);
      String external = getNodePropertyAllowMissing(propertiesNode, "external");
      // external is stored as a normalized flag: a missing or unrecognised value becomes "0".
      boolean isExternal = StringUtils.convertToBool(external, false);
      row.setElementAt(isExternal ? "1" : "0", fiOnDemandFields[5].m_index);
      for(int i = 6; i < ON_DEMAND_SITE_FIELD_NAMES.length; i++)
      {
        String tmp = getNodePropertyAllowMissing(propertiesNode,
                                                 ON_DEMAND_SITE_FIELD_NAMES[i]);
        if(tmp != null)
          row.setElementAt(tmp, fiOnDemandFields[i].m_index);
      }

      // The row is appended only after every column is filled, so a failure part way leaves the
      // table unchanged.
      table.addRow(row);
    } finally
    {
      releaseSiteInfo(siteInfo, false);
    }
  }

  /**
   * Reconciles the stored on-demand table with the siteIdList parameter. Rows whose siteId is not
   * in the list are removed, listed sites that have no row are added, and the file is rewritten
   * only if something changed.
   */
  public void updateOnDemandSitesTable()
  throws ServiceException
  {
    String action = SSCommon.getRequiredLocal(m_binder, "action");
    // Only "update" is accepted; any other action value raises a localized error.
    if(!action.equals("update"))
    {
      String msg = LocaleUtils.encodeMessage("csSSInvalidActionParam", null, action);
      throw new ServiceException(msg);
    }
    Vector siteNames = SSCommon.parseWebsitesFieldValue(m_binder.getLocal("siteIdList"));
    // Each lowercased name starts as FALSE_VALUE and becomes TRUE_VALUE once a kept row is found
    // for it. Example: the list is "A,b" and the table holds a and c. Row a is kept and marked
    // TRUE, row c is deleted, and b, still FALSE, is added in the second loop.
    Hashtable sitesToAdd = new Hashtable();
    for(int i = 0; i < siteNames.size(); i++)
    {
      String siteName = (String)siteNames.elementAt(i);
      sitesToAdd.put(siteName.toLowerCase(), SSCommon.FALSE_VALUE);
    }

    // Same lock order as the other loaders: the site info map first, then the projects directory.
    reserveSiteInfoMap(true);
    try
    {
      String projectsDir = getTempProjectsPath();
      FileUtils.reserveDirectory(projectsDir);
      try
      {
        boolean modified = false;
        DataResultSet table = getOnDemandSitesTable();
        FieldInfo[] fiOnDemandFields = ResultSetUtils.createInfoList(table,
                                         ON_DEMAND_SITE_FIELD_NAMES, true);

        int ndxSiteName = ResultSetUtils.getIndexMustExist(table, "siteId");
        // The cursor moves forward only when a row is kept. After a deletion the loop examines the
        // current position again.
        for(table.first(); table.isRowPresent(); )
        {
          String siteId = table.getStringValue(ndxSiteName).toLowerCase();
          // The check uses identity against FALSE_VALUE, so a second row with the same siteId sees
          // TRUE_VALUE and is deleted. Duplicates therefore collapse to the first row, and rows
          // rejected by isValidOnDemandSitesTableEntry are dropped as well.
          if((SSCommon.FALSE_VALUE == sitesToAdd.get(siteId)) &&
             isValidOnDemandSitesTableEntry(table))
          {
            sitesToAdd.put(siteId, SSCommon.TRUE_VALUE);
            table.next();
          } else
          {
            table.deleteCurrentRow();
            modified = true;
          }
        }
        for(int i = 0; i < siteNames.size(); i++)
        {
          String siteName = (String)siteNames.elementAt(i);
          if(SSCommon.FALSE_VALUE == sitesToAdd.get(siteName.toLowerCase()))
          {
            // A site that fails to load is logged and skipped, so the other sites are still added
            // and saved.
            try
            {
              addSiteToOnDemandSitesTable(siteName, table, fiOnDemandFields);
              modified = true;
            } catch(Exception exp)
            {
              SystemUtils.dumpException(null, exp);
            }
          }
        }
        if(modified)
          saveOnDemandSitesTable(table);
      } catch(Exception exp)
      {
        SystemUtils.dumpException(null, exp);
      } finally
      {
        FileUtils.releaseDirectory(projectsDir);
      }
    } finally
    {
      releaseSiteInfoMap(true);
    }
  }

  /**
   * Hook used by updateOnDemandSitesTable to decide whether an existing row survives; here every
   * row passes.
   */
  protected boolean isValidOnDemandSitesTableEntry(DataResultSet table)
  {
    return true;
  }

  /**
   * Reads the SSOnDemandSites result set from on_demand_sites.hda. When the file cannot be read or
   * lacks that result set, an empty table with ON_DEMAND_SITE_FIELD_NAMES is returned, so callers
   * never receive null. A ServiceException is logged and rethrown.
   */
  protected DataResultSet getOnDemandSitesTable()
  throws ServiceException
  {
    final String DEBUG_TRACE_SECTION = "jalvivex-projects";
    DataResultSet table = null;
    SystemUtils.trace(DEBUG_TRACE_SECTION, "Loading OnDemand Sites Table");
    try
    {
      DataBinder binder = new DataBinder();
      if(ResourceUtils.serializeDataBinder(getTempProjectsPath(),
                                           "on_demand_sites.hda", binder, false, false))
          table = (DataResultSet)binder.getResultSet("SSOnDemandSites");
    } catch(ServiceException se)
    {
      SystemUtils.dumpException(null, se);
      throw se;
    } finally
    {
      if(table == null)
        table = new DataResultSet(ON_DEMAND_SITE_FIELD_NAMES);
    }
    SystemUtils.trace(DEBUG_TRACE_SECTION, "Finished Loading OnDemand Sites Table");
    return table;
  }

  /**
   * Writes the table back to the same file under the SSOnDemandSites name; a ServiceException is
   * logged and rethrown to the caller.
   */
  protected void saveOnDemandSitesTable(DataResultSet table)
  throws ServiceException
  {
    final String DEBUG_TRACE_SECTION = "jalvivex-projects";
    SystemUtils.trace(DEBUG_TRACE_SECTION, "Saving OnDemand Sites Table");
    try
    {
      DataBinder binder = new DataBinder();
      binder.addResultSet("SSOnDemandSites", table);
      ResourceUtils.serializeDataBinder(getTempProjectsPath(),
                                        "on_demand_sites.hda", binder, true, false);
    } catch(ServiceException se)
    {
      SystemUtils.dumpException(null, se);
      throw se;
    } finally
    {
      if(table == null)
        table = new DataResultSet(ON_DEMAND_SITE_FIELD_NAMES);
    }
    SystemUtils.trace(DEBUG_TRACE_SECTION, "Finished Saving OnDemand Sites Table");
    return;
  }

  /**
   * Adds rows to the static cache, overwriting any entry with the same lowercased dDocName.
   * Nothing happens unless both the dDocName and siteId columns exist and the table has rows. Rows
   * with an empty siteId or dDocName are skipped.
   */
  protected void cacheOnDemandSitesTable(DataResultSet table)
  throws ServiceException
  {
    FieldInfo fiDocName = new FieldInfo();
    FieldInfo fiSiteId = new FieldInfo();
    if(table.getFieldInfo("dDocName", fiDocName) && table.getFieldInfo("siteId", fiSiteId) &&
       table.first() && !table.isEmpty())
    {
      while(table.isRowPresent())
      {
        String siteId = table.getStringValue(fiSiteId.m_index);
        String dDocName = table.getStringValue(fiDocName.m_index);
        if(siteId != null && siteId.length() != 0 && dDocName != null && dDocName.length() != 0)
        {
          Properties props = table.getCurrentRowProps();
          m_htOnDemandSitesMap.put(dDocName.toLowerCase(), props);
        }
        table.next();
      }
    }
  }

  /**
   * True only when the cache holds an entry for the name, compared without regard to case.
   */
  public boolean isLoadOnDemandProject(String dDocName)
  {
    return (getLoadOnDemandInfo(dDocName) != null);
  }

  /**
   * The name is lowercased to match the cache keys, so a null dDocName raises a
   * NullPointerException.
   */
  public Properties getLoadOnDemandInfo(String dDocName)
  {
    return (Properties)m_htOnDemandSitesMap.get(dDocName.toLowerCase());
  }

  /**
   * The cache is cleared before reading. If the read fails, the cache stays empty and the error is
   * only logged.
   */
  public void refreshOnDemandSitesCache()
  {
    m_htOnDemandSitesMap.clear();
    try
    {
      cacheOnDemandSitesTable(getOnDemandSitesTable());
    } catch(Exception exp)
    {
      SystemUtils.dumpException(null, exp);
    }
  }

  /**
   * Rebuilds all site state from the latest revision of every project returned by
   * QssLatestAllProjects. Site folders are collected across all projects and checked once at the
   * end, followed by the folder map check, stopped-site cleanup and menu refresh. A DataException
   * is logged and not rethrown; the elapsed time is traced either way.
   */
  public void reloadProjects()
  throws ServiceException, DataException
  {
    final String TRACE_SECTION = "jalvivex-projects";
    long firstTime = System.currentTimeMillis();
    SystemUtils.trace(TRACE_SECTION, "Starting reload of projects");
    try
    {
      reserveSiteInfoMap(true);
      try
      {
        // Both tables are emptied first, so any project that fails to load below is simply absent
        // afterwards.
        m_htSiteIdToSiteInfo.clear();
        m_htStoppedSiteIdToStoppedSiteInfo.clear();
        reserveProjectsDirectory();
        try
        {
          ResultSet rset = m_service.getWorkspace().createResultSet("QssLatestAllProjects", new DataBinder());
          if(rset != null && !rset.isEmpty())
          {
            DataResultSet projects = new DataResultSet();
            // Copied into a DataResultSet so the rows can be walked with a cursor and indexed by
            // column.
            projects.copy(rset);
            DataResultSet allSiteFolders = null;
            allSiteFolders = new DataResultSet(SSUrlMap.SS_URL_MAP_SITE_FOLDER_FIELDS);
            int ndxDocName = ResultSetUtils.getIndexMustExist(projects, "dDocName");
            int ndxRevClassId = ResultSetUtils.getIndexMustExist(projects, "dRevClassID");
            projects.first();
            while(projects.isRowPresent())
            {
              String dDocName = projects.getStringValue(ndxDocName);
              String dRevClassID = projects.getStringValue(ndxRevClassId);
              if((dDocName != null) && (dDocName.length() != 0))
              {
                try
                {
                  // allowOnDemand is true, so sites listed in the on-demand cache get the lighter
                  // on-demand SiteInfo; the vault is not forced.
                  loadProjectEx(dDocName, dRevClassID, false, true, allSiteFolders);
                } catch(Exception e)
                {
                  // A single project failure is traced to the section named by
                  // SSProjectLoadFailureTracingSection and the loop carries on with the next row.
                  final String DEBUG_TRACE_SECTION = SharedObjects.getEnvironmentValue("SSProjectLoadFailureTracingSection");
                  SystemUtils.trace(DEBUG_TRACE_SECTION, e.getMessage());
                  SystemUtils.trace(DEBUG_TRACE_SECTION,
                                    LocaleUtils.encodeMessage("csProjectFailedToLoad",
                                                              null, dDocName));
                }
              }
              projects.next();
            } // end of for each row
            // The folder check runs only when at least one site folder was collected.
            if(allSiteFolders.first() && !allSiteFolders.isEmpty())
              SSUrlMap.checkSiteFolders(m_service, allSiteFolders);
          } // end of if not empty
          SSUrlMap.verifyFolderMap(m_service);
          cleanStoppedSitesList();
          SSCommon.refreshContentServerMenus(m_service);
        } finally
        {
          releaseProjectsDirectory();
        }
      } finally
      {
        releaseSiteInfoMap(true);
      }
    } catch(DataException ex)
    {
      SystemUtils.dumpException(null, ex);
    }
    long lastTime = System.currentTimeMillis();
    SystemUtils.trace(TRACE_SECTION, "Finished reload of projects in " + (lastTime - firstTime) + "ms.");
    return;
  }

  /**
   * Runs two independent post-transaction hooks, each in its own try block so a failure in the
   * first does not skip the second.
   */
  @Override
  public void cleanup(boolean errorOccurred)
  {
    super.cleanup(errorOccurred);
    try
    {
      Object transactionCheckFlag = m_service.getCachedObject("SSPostTransactionCheckProject");
      if(Boolean.TRUE.equals(transactionCheckFlag))
      {
        // The flag is reset before the filter runs, so the SSAfterCheckinProject filter fires once
        // per time the flag is set.
        m_service.setCachedObject("SSPostTransactionCheckProject", Boolean.FALSE);
        PluginFilters.filter("SSAfterCheckinProject", m_service.getWorkspace(),
                             m_binder, m_service);
      }
    } catch(Exception exp)
    {
      SystemUtils.dumpException(null, exp);
    }

    try
    {
      Object transactionReloadSiteId = m_service.getCachedObject("SSPostTransactionReloadProject");
      // Only a String value, the dDocName, triggers a reload. Resetting the value to Boolean.FALSE
      // makes the hook one-shot. SSDoTimestampUpdateOnCleanup gates this step, and
      // initiateProjectReload also checks SSDoTimestampUpdateAfterCheckin.
      if((transactionReloadSiteId instanceof String) &&
         SharedObjects.getEnvValueAsBoolean("SSDoTimestampUpdateOnCleanup", true))
      {
        m_service.setCachedObject("SSPostTransactionReloadProject", Boolean.FALSE);
        String dDocName = (String)transactionReloadSiteId;
        final String DEBUG_TIMESTAMP_SECTION = "jalvivex-timestamps";
        SystemUtils.trace(DEBUG_TIMESTAMP_SECTION, "Setting cleanup timestamp for " + dDocName + ".");
        initiateProjectReload(dDocName);
      }
    } catch(Exception exp)
    {
      SystemUtils.dumpException(null, exp);
    }
  }

  /**
   * Touches the temp project file and bumps the project change counter, which the trace calls a
   * cluster reload. It returns silently when the name is empty or the setting is off.
   */
  protected void initiateProjectReload(String dDocName)
  throws ServiceException
  {
    // check if timestamp updates are enabled...
    if(dDocName == null || dDocName.length() == 0 ||
       !SharedObjects.getEnvValueAsBoolean("SSDoTimestampUpdateAfterCheckin", true))
      return;

    reserveSiteInfoMap(true);
    try
    {
      String projectsDir = getTempProjectsPath();
      FileUtils.reserveDirectory(projectsDir);
      final String DEBUG_TRACE_SECTION = "jalvivex-projects";
      SystemUtils.trace(DEBUG_TRACE_SECTION,
                        "Initiating cluster reload for '" + dDocName + "'.");
      try
      {
        String projectPath = getTempProjectFilePath(dDocName);
        // checkFile returns 0 when the file exists; a missing temp project is only traced.
        if(0 == FileUtils.checkFile(projectPath, true, false))
        {
          long newTimestamp, previousTimestamp = (new File(projectPath)).lastModified();
          SSCommon.timestampTouch(projectPath, false);
          newTimestamp = (new File(projectPath)).lastModified();

          final String DEBUG_TIMESTAMP_SECTION = "jalvivex-timestamps";
          SystemUtils.trace(DEBUG_TIMESTAMP_SECTION,
                            "Updated project time stamp for '" + projectPath +
                            "' from '" + previousTimestamp + " to " + newTimestamp);
          SiteInfo siteInfo = getSiteInfoForDocName(dDocName);
          // The cached SiteInfo moves to the new timestamp only if it matched the file before the
          // touch. The local copy, already current, then still matches the file after the touch.
          if(siteInfo != null && previousTimestamp == siteInfo.m_lastWriteTime)
          {
            SystemUtils.trace(DEBUG_TIMESTAMP_SECTION,
                              "Reset project time stamp for '" + projectPath +
                              "' from '" + siteInfo.m_lastWriteTime + " to " + newTimestamp);
            siteInfo.m_lastWriteTime = newTimestamp;
          }

          updateProjectChangeCounter(true);
          if(SystemUtils.isActiveTrace(DEBUG_TIMESTAMP_SECTION))
          {
            String changeFilePath = getChangeFilePath();
            SystemUtils.trace(DEBUG_TIMESTAMP_SECTION,
                              "Updated change time stamp for '" + changeFilePath +
                              "' to " + (new File(changeFilePath)).lastModified());
          }
        } else
        {
          SystemUtils.trace(DEBUG_TRACE_SECTION,
                            "Temporary project '" + projectPath + "' does not exist.");
        }
      } finally
      {
        FileUtils.releaseDirectory(projectsDir);
      }
    } finally
    {
      releaseSiteInfoMap(true);
    }
  }

  /**
   * Convenience form of loadProjectEx: no revision class, no forced vault copy, no on-demand
   * handling and no folder collection.
   */
  protected void loadProject(String dDocName)
  throws ServiceException, DataException
  {
    final String DEBUG_TRACE_SECTION = "jalvivex-projects";
    SystemUtils.trace(DEBUG_TRACE_SECTION, "Loading project: " + dDocName);
    loadProjectEx(dDocName, null, false, false, null);
  }

  /**
   * Loads one project and activates it. The result is its siteId, or null when dDocName is empty
   * or loading fails before activation. The project-loaded filter is called only after both
   * reservations are released.
   */
  protected String loadProjectEx(String dDocName, String dRevClassID,
                                 boolean forceVaultLoad, boolean allowOnDemand,
                                 DataResultSet allSectionFolders)
  throws ServiceException, DataException
  {
    final String DEBUG_TRACE_SECTION = "jalvivex-projects";
    String siteId = null;
    boolean isOnDemandProject = false;
    SystemUtils.trace(DEBUG_TRACE_SECTION, "Loading project: " + dDocName);
    if((dDocName != null) && (dDocName.length() > 0))
    {
      reserveSiteInfoMap(true);
      try
      {
        // Captured before loading so the finally block can unload it if the reload fails or yields
        // a different siteId.
        SiteInfo oldSiteInfo = getSiteInfoForDocName(dDocName);

        reserveProjectsDirectory();
        try
        {
          SiteInfo siteInfo = null;
          try
          {
            // A forced load deletes the temp project and its initial change-time file, then copies
            // the latest vault file into place. When the vault path cannot be computed, only a
            // trace is written.
            if(forceVaultLoad)
            {
              String projectPath = getTempProjectFilePath(dDocName);
              String changeTsPath = getTempProjectInitialChangeTimeFilePath(dDocName);
              SystemUtils.trace(DEBUG_TRACE_SECTION,
                                "Forcing load from vault for '" + dDocName + "'.");
              FileUtils.deleteFile(projectPath);
              FileUtils.deleteFile(changeTsPath);
              String vaultFilePath = computeLatestVaultFilePath(dDocName);
              if(vaultFilePath != null)
              {
                // The copy requires the projects directory reservation taken just above.
                assertLock("projectsDirReserve");
                FileUtils.copyFile(new File(vaultFilePath), new File(projectPath), true);
                updateProjectChangeCounter(true);
                final String DEBUG_TIMESTAMP_SECTION = "jalvivex-timestamps";
                if(SystemUtils.isActiveTrace(DEBUG_TIMESTAMP_SECTION))
                {
                  String changeFilePath = getChangeFilePath();
                  SystemUtils.trace(DEBUG_TIMESTAMP_SECTION,
                                    "Updated timestamp for '" + changeFilePath +
                                    "' to " + (new File(changeFilePath)).lastModified());
                }
              } else
              {
                SystemUtils.trace(DEBUG_TRACE_SECTION,
                                  "VAULT LOCATION FOR '" + dDocName + "' COULD NOT BE COMPUTED!");
              }
            }
            if(allowOnDemand && isLoadOnDemandProject(dDocName))
            {
              siteInfo = constructOnDemandSiteInfo(dDocName, dRevClassID);
              isOnDemandProject = true;
            }
            // Also covers constructOnDemandSiteInfo returning null, which falls back to a full
            // load from the project file.
            if(siteInfo == null)
            {
              siteInfo = loadProjectToSiteInfo(dDocName, dRevClassID, false);
              isOnDemandProject = false;
            }
            DataResultSet stoppedSites = loadStoppedSites();
            boolean bStopped = false;
            // A site counts as stopped when its siteId appears in the stopped-sites list, compared
            // without regard to case.
            if(ResultSetUtils.findValueIgnoreCase(stoppedSites, "siteId", siteInfo.m_siteId, "siteId") != null)
              bStopped = true;
            if(siteInfo != null)
            {
              activateSiteInfo(siteInfo, bStopped, allSectionFolders);
              siteId = siteInfo.m_siteId;
            }
          } finally
          {
            // Example: dDocName X was loaded with siteId s1 and its file now gives s2, so s1 is
            // unloaded. The same happens if loading threw and siteId stayed null.
            if((oldSiteInfo != null) && ((siteId == null) || (!siteId.equalsIgnoreCase(oldSiteInfo.m_siteId))))
            {
              SystemUtils.trace(DEBUG_TRACE_SECTION,
                                "Unloading project due to site id mismatch: " + dDocName + ", old siteId=" + oldSiteInfo.m_siteId + ", new siteId=" + siteId);
              unloadSite(oldSiteInfo, true);
            }
          } // end of try/finally block
        } finally
        {
          releaseProjectsDirectory();
        }
      } finally
      {
        releaseSiteInfoMap(true);
      }
      if(siteId != null)
      {
        callProjectLoadedFilter(siteId);
      }
    }
    SystemUtils.trace(DEBUG_TRACE_SECTION, "Finished loading " + (isOnDemandProject ? "on-demand" : "standard") + " project: " + dDocName + " (" + siteId + ")");

    return siteId;
  }

  /**
   * Parses the active project file into a new SiteInfo. It throws csSSProjectFileMissing when the
   * path cannot be computed or the file does not exist.
   */
  protected SiteInfo loadProjectToSiteInfo(String dDocName, String dRevClassID, boolean onDemand)
  throws ServiceException, DataException
  {
    String projectPath = getActiveProjectFilePath(dDocName);
    if(SystemUtils.m_verbose)
      SystemUtils.trace("jalvivex-projects", "Computed active path for '" + dDocName + "' as " + projectPath);

    if((projectPath != null) && (0 == FileUtils.checkFile(projectPath, true, false)))
    {
      if(SystemUtils.m_verbose)
        SystemUtils.trace("jalvivex-projects", "Loading DOM for project '" + dDocName + "' from " + projectPath);
      Document projectDom = loadProjectDomFromFile(dDocName, projectPath);
      return createSiteInfo(projectDom, dDocName, projectPath, dRevClassID, onDemand);
    }
    final String DEBUG_TRACE_SECTION = "jalvivex-projects";
    SystemUtils.trace(DEBUG_TRACE_SECTION, "PROJECT '" + dDocName + "' AT " + projectPath + " COULD NOT BE FOUND!");
    String msg = LocaleUtils.encodeMessage("csSSProjectFileMissing", null, dDocName);
    throw new ServiceException(msg);
  }

  /**
   * Refreshes an existing SiteInfo in place with copyShallow, so holders of that object see the
   * new data. It refuses when the file now names a different siteId, or when the SiteInfo carries
   * the current delay write id set by setDelayWriteToken. A DataException is wrapped in a
   * ServiceException.
   */
  protected void reloadStaleProject(SiteInfo siteInfo)
  throws ServiceException
  {
    try
    {
      SiteInfo freshSiteInfo = loadProjectToSiteInfo(siteInfo.m_dDocName, null, false);
      if(!freshSiteInfo.m_siteId.equalsIgnoreCase(siteInfo.m_siteId))
      {
        String msg = LocaleUtils.encodeMessage("csSSSiteIdMismatch", null, new String[] {siteInfo.m_dDocName, siteInfo.m_siteId, freshSiteInfo.m_siteId});
        throw new ServiceException(msg);
      }
      if((siteInfo.m_strDelayWriteId != null) && siteInfo.m_strDelayWriteId.equals(getDelayWriteId()))
      {
        SystemUtils.trace("jalvivex-projects", "Project reloaded in delayed write: " + siteInfo.m_dDocName);

        String msg = LocaleUtils.encodeMessage("csSSProjectReloadInDelayedWrite", null, siteInfo.m_siteId, siteInfo.m_dDocName);
        throw new ServiceException(msg);
      }
      Node siteNode = getProjectRootNode(freshSiteInfo);
      Node sectionNode = getFirstChildElementWithName(siteNode, "section");

      String urlDirName = getNodePropertyAllowMissing(sectionNode, "urlDirName");
      String siteType = getNodePropertyAllowMissing(siteNode, "siteType");
      String external = getNodePropertyAllowMissing(siteNode, "external");
      siteInfo.copyShallow(freshSiteInfo);
      // The folder mapping is rechecked using the freshly read siteType, external and urlDirName
      // values.
      SSUrlMap.checkSiteFolder(m_service, siteInfo.m_siteId,
                                siteType, external, urlDirName);
    } catch(DataException ex)
    {
      throw new ServiceException(ex);
    }
  }

  /**
   * Sends the SSAfterProjectLoaded filter with the siteId and selected site properties. The
   * property names come from SSAfterProjectLoadedProperties, split on commas with backslash as
   * escape, and default to siteLabel, siteType and external. Properties with no value are omitted,
   * and errors are logged only.
   */
  void callProjectLoadedFilter(String siteId)
  {
    try
    {
      // stopped sites do not get the notification
      if(null == getStoppedSiteInfo(siteId))
      {
        DataBinder binder = new DataBinder();
        binder.putLocal("siteId", siteId);
        String propertyList = SharedObjects.getEnvironmentValue("SSAfterProjectLoadedProperties");
        if(propertyList == null)
          propertyList = "siteLabel,siteType,external";
        Vector propertyNames = StringUtils.parseArray(propertyList, ',', '\\');
        for(int i = 0; i < propertyNames.size(); i++)
        {
          String propertyName = (String)propertyNames.elementAt(i);
          String propertyValue = getSiteProperty(siteId, propertyName, false);
          if(propertyValue != null)
            binder.putLocal(propertyName, propertyValue);
        }
        PluginFilters.filter("SSAfterProjectLoaded", m_service.getWorkspace(), binder, m_service);
      }
    } catch(Exception exp)
    {
      SystemUtils.dumpException("jalvivex", exp);
    }
  }

  /**
   * reloadStaleProject compares this token with the current delay write id to refuse reloads.
   */
  protected void setDelayWriteToken(SiteInfo siteInfo)
  throws ServiceException
  {
    //if there is a delay write context, put a token in the SiteInfo to
    //identify it
    siteInfo.m_strDelayWriteId = getDelayWriteId();
  }


  /*
   * Keeps process-wide tables of loaded and stopped Site Studio sites, keyed by lowercased site id,
   * and builds the SiteInfo objects that fill them. A project DOM is read from a temporary project
   * file when one is valid, or else from the latest vault revision. An on-demand site instead gets a
   * deep clone of a master DOM built from the default project resource, with its own properties set
   * on it. activateSiteInfo registers a site in the tables, then either checks its folder and
   * refreshes menus or only adds the folder to a caller's result set. Site reservations are always
   * paired with a release in a finally block, and reload checks run once without the map lock and
   * again with it.
   */



  protected void clearDelayWriteToken(SiteInfo passedSiteInfo)
    throws ServiceException
  {
    passedSiteInfo.m_strDelayWriteId =  null;
  }

  protected String getDelayWriteId()
  {
    //  The delayed write is identified by the name of the current thread.
    return Thread.currentThread().getName();
  }

  protected void finishDelayedWrite()
    throws ServiceException
  {
    // Acts only when an earlier write was marked delayed; the delay flag is turned off before the
    // site is reserved and marked out of date, so any check of that flag during
    // setProjectOutOfDate sees it as false.
    if( m_service.isConditionVarTrue( "JalviVexProjectWriteWasDelayed" ) )
    {
      m_service.setConditionVar( "JalviVexDelayProjectWrite", false );
      // The release in the finally block passes the same flag, so the reservation is always undone
      // even if setProjectOutOfDate throws.
      SiteInfo siteInfo = reserveSiteInfo( true );

      try
      {
        setProjectOutOfDate( siteInfo );
      }
      finally
      {
        releaseSiteInfo( siteInfo, true );
      }

    }
  }



  /**
   * Removes the site and the stopped sites associated to the project.  If
   * requested, the folder map is verified afterwards.
   *
   * @param siteInfo project to remove
   * @param verifyFolders If true, folder map is verified
   */
  void unloadSite( SiteInfo siteInfo, boolean verifyFolders )
  {
    if (siteInfo != null)
    {
      // Lowercased to match the keys written by activateSiteInfo; an id that differs only in case
      // still finds its entry.
      String siteId = siteInfo.m_siteId.toLowerCase();
      m_htSiteIdToSiteInfo.remove( siteId );
      m_htStoppedSiteIdToStoppedSiteInfo.remove( siteId );
      try
      {
        // Stopped entries stored under other site ids but for the same project document are found
        // by dDocName; removing keys while a Hashtable key Enumeration is open does not throw
        // ConcurrentModificationException.
        Enumeration eKeys = m_htStoppedSiteIdToStoppedSiteInfo.keys();
        while (eKeys.hasMoreElements())
        {
          String key = (String)eKeys.nextElement();
          StoppedSiteInfo stoppedSiteInfo =
            (StoppedSiteInfo)m_htStoppedSiteIdToStoppedSiteInfo.get( key );
          // A stopped entry with a null dDocName never matches, because equalsIgnoreCase(null)
          // returns false; a null dDocName on siteInfo throws here, and the catch below only logs
          // it.
          if( siteInfo.m_dDocName.equalsIgnoreCase( stoppedSiteInfo.m_dDocName ) )
          {
            m_htStoppedSiteIdToStoppedSiteInfo.remove( key );
          }
        }
      }
      catch(Exception e)
      {
        SystemUtils.info( LocaleUtils.encodeMessage( "csSSFailedToRefreshStoppedSites",
          null, e.getMessage() ) );
      }

      // A folder-map failure is only logged as a warning, so the site stays unloaded from both
      // tables either way.
      if (verifyFolders && (siteInfo != null))
      {
        //check on folder map
        try
        {
          SSUrlMap.verifyFolderMap( m_service );
        }
        catch (ServiceException e)
        {
          SystemUtils.warning( e, LocaleUtils.encodeMessage( "csSSErrorCleaningFolderMap", null,
                                                            siteInfo.m_dDocName ) );
        }
      }
    }
  }

  /**
   * Return the path to a valid temporary project file.  If no valid temporary file
   *  exists, then compute the path to the most recent vault copy.
   *
   * @param dDocName
   * @return  path
   * @throws ServiceException
   */
  String getActiveProjectFilePath( String dDocName )
    throws ServiceException, DataException
  {
    String path = null;
    String tempFile = getTempProjectFilePath( dDocName );
    String tempInitialChangeTimeFile = getTempProjectInitialChangeTimeFilePath( dDocName );

    // Both the temporary project file and its initial-change-time companion must pass checkFile;
    // if either is missing, say the change-time file was deleted, the vault copy is used instead.
    if( (0 == FileUtils.checkFile( tempFile, true, false ) )
      && (0 == FileUtils.checkFile( tempInitialChangeTimeFile, true, false ) ) )
    {
        path = tempFile;
    }
    else
    {
      // Can return null when the document has no revision row, so callers must handle a null path.
      path = computeLatestVaultFilePath( dDocName );
    }
    return path;
  }

  protected String computeLatestVaultFilePath( String dDocName )
    throws DataException
  {
    String path = null;
    DataBinder binder = new DataBinder();
    binder.putLocal( "dDocName", dDocName );
    Workspace workspace = m_service.getWorkspace();
    // QlatestIDByName gives the dID of the newest revision, and QdocInfo then fetches that
    // revision's row; the binder that then holds dDocName, dID and the DOC_INFO copy is what
    // DirectoryLocator uses to build the vault file name and path.
    ResultSet rset = workspace.createResultSet( "QlatestIDByName", binder );
    if( rset != null && rset.isRowPresent() )
    {
      int dIDIndex = ResultSetUtils.getIndexMustExist( rset, "dID" );
      String dID = rset.getStringValue( dIDIndex );
      if( dID != null && dID.length() != 0 )
      {
        binder.putLocal("dID", dID);
        rset = workspace.createResultSet( "QdocInfo", binder );
        DataResultSet drset = new DataResultSet();
        drset.copy( rset );
        binder.addResultSet( "DOC_INFO", drset );
        path = DirectoryLocator.computeVaultPath(
          DirectoryLocator.computeVaultFileName(binder),
          binder );
      }
    }
    // Stays null when no row is found or the dID is empty.
    return path;
  }

  public String getProjectSchemaUrl()
  {
    // Same file as getProjectSchemaPath, converted to URL form.
    String url = SSCommon.pathToUrl( getProjectSchemaPath() );
    return url;
  }

  public String getProjectSchemaPath()
  {
    // The file name is appended directly with no separator added.
    String path = SSCommon.getComponentSchemaDir()
                + "ss_project_schema.xsd";
    return path;
  }

  /**
   * Adds site, and if specified, folder to caches of sites and folders.
   * If dataResultSet is specified, folder information is added to
   * output parameter.  If not, the site folder is checked directly and the
   * content server menus are refreshed unless the site label is unchanged.
   *
   * @param siteInfo site to activate
   * @param isStopped true if the site is stopped
   * @param dataResultSet one row for each folder in the site (can be null)
   */
  protected void activateSiteInfo( SiteInfo siteInfo, boolean isStopped, DataResultSet dataResultSet )
    throws ServiceException, DataException
  {
    String siteId = siteInfo.m_siteId;

    // Read once and used both for the stopped-site record and for the folder properties below.
    Node projectNode = getProjectRootNode( siteInfo );

    String siteIdLc = siteId.toLowerCase();
    // A stopped site gets a new stopped record each time; a running site has any old stopped
    // record removed, so toggling from stopped back to running clears it.
    if( isStopped )
    {
      StoppedSiteInfo stoppedSiteInfo = new StoppedSiteInfo();
      stoppedSiteInfo.m_dDocName = siteInfo.m_dDocName;
      stoppedSiteInfo.m_siteId = siteId;
      stoppedSiteInfo.m_siteLabel = getSiteLabelAllowMissing( siteInfo );
      stoppedSiteInfo.m_stoppedErrorPageDocName =
        getNodePropertyAllowMissing( projectNode, "stoppedStateDocName" );
      m_htStoppedSiteIdToStoppedSiteInfo
        .put( siteIdLc, stoppedSiteInfo );
    }
    else
    {
      // need this since we allow stopped state to be toggled.
      m_htStoppedSiteIdToStoppedSiteInfo.remove( siteIdLc );
    }

    Node sectionNode = getFirstChildElementWithName( projectNode, "section" );
    String urlDirName = getNodePropertyAllowMissing( sectionNode, "urlDirName" );

    String siteType = getNodePropertyAllowMissing( projectNode, "siteType" );
    String isExternalWebSite = getNodePropertyAllowMissing( projectNode, "external" );
    String siteLabel = getNodePropertyAllowMissing( projectNode, "siteLabel" );

    // put returns the entry it replaced; a different dDocName under the same id, say two projects
    // both using siteId "intranet", logs a duplicate warning, but the new site still replaces the
    // old one.
    SiteInfo prevSite = (SiteInfo) m_htSiteIdToSiteInfo.put( siteIdLc, siteInfo );
    if( null != prevSite && null != siteInfo.m_dDocName && null != prevSite.m_dDocName
      && !( siteInfo.m_dDocName.equalsIgnoreCase( prevSite.m_dDocName ) ) )
    {
      Object[] args = { siteId, siteInfo.m_dDocName, prevSite.m_dDocName };
      Log.warnEx( LocaleUtils.encodeMessage( "csSSDuplicateSiteIds", null, args ),
        "Site Studio" );
    }

    boolean issueMenuRefresh = true;

    // Without a dataResultSet the site folder is checked here directly.
    if( dataResultSet == null )
    {
      SSUrlMap.checkSiteFolder( m_service, siteId, siteType, isExternalWebSite, urlDirName );
      // The menu refresh is skipped only when an earlier entry had exactly the same siteId
      // (case-sensitive) and both labels are non-null and equal; for example, reloading "Intranet"
      // with label "Home" over "Intranet"/"Home" skips it, while a label change to "Main"
      // refreshes.
      if( prevSite != null && prevSite.m_siteId != null && siteInfo.m_siteId != null )
      {
        if( prevSite.m_siteId.equals( siteInfo.m_siteId ) )
        {
          Node prsectionNode = getProjectRootNode( prevSite );
          String prevSiteLabel = getNodePropertyAllowMissing( prsectionNode, "siteLabel" );
          if( siteLabel != null && prevSiteLabel != null && siteLabel.equals( prevSiteLabel ) )
          {
            issueMenuRefresh = false;
          }
        }
      }
      if( issueMenuRefresh )
      {
        // update menus
        SSCommon.refreshContentServerMenus( m_service );
      }
    }
    else
    {
      // Add the site folder to dataResultSet instead.
      SSUrlMap.addToSiteFolderInfo( dataResultSet, siteId, siteType, isExternalWebSite, urlDirName );

    }

    // The site was put into the loaded table above so the previous-entry and duplicate checks
    // could run; removing it now leaves a stopped site only in the stopped table.
    if( isStopped )
    {
      m_htSiteIdToSiteInfo.remove( siteIdLc );
    }
  }

  protected SiteInfo createSiteInfo(
    Document dom,
    String dDocName,
    String fullFilePath,
    String dRevClassID,
    boolean bOnDemand )
    throws ServiceException, DataException
  {
    // The check runs only while ASP support is disabled; siteType is compared without case, and
    // the exception is thrown before any SiteInfo is built.
    if( !SSCommon.isASPSupportEnabled() )
    {
      Node projectNode = getFirstChildElementWithName( dom, "project" );
      String siteType = getNodePropertyAllowMissing( projectNode, "siteType" );
      if( siteType != null )
      {
        if( siteType.equalsIgnoreCase( "asp" ) )
        {
          SystemUtils.trace( "jalvivex-projects", "Support for ASP sites is not enabled.  Project '"
                             + fullFilePath + "' cannot be loaded." );
          String msg = LocaleUtils.encodeMessage( "csSSASPSupportDisabled", null, dDocName );
          throw new ServiceException( msg );
        }
      }
    }

    SiteInfo siteInfo = new SiteInfo();
    siteInfo.m_projectDom = dom;
    siteInfo.m_dDocName = dDocName;
    // A null or empty rev class id is treated the same way and looked up from dDocName.
    if( dRevClassID == null || dRevClassID.length() == 0 )
    {
      // use a query to get the latest dRevClassId
      dRevClassID = SSCommon.getRevClassForDocName( m_workspace,
                                                    dDocName );
    }
    siteInfo.m_dRevClassID = dRevClassID;

    // The write time comes from the temporary project file, not from fullFilePath;
    // File.lastModified returns 0 when that file does not exist.
    String tempFilePath = getTempProjectFilePath( dDocName );
    File f = new File( tempFilePath );
    siteInfo.m_lastWriteTime = f.lastModified();

    // Stored as the string form of the token computed from the file the DOM was loaded from.
    siteInfo.m_changeMonitorToken = "" + computeChangeMonitorToken( fullFilePath );
    siteInfo.m_siteId = computeSiteId( dom, dDocName );

    // Throws on a repeated section nodeId, so a project with duplicate ids fails to load.
    populateNodeIdMaps( siteInfo );
    populateCustomPropertyTypeMap( siteInfo );
    // Region associations are loaded only for sites that are not on demand.
    if( !bOnDemand )
    {
      siteInfo.m_regionAssociationInfo.setSiteId( siteInfo.m_siteId );
      siteInfo.m_regionAssociationInfo.load();
    }

    return siteInfo;
  }


  protected SiteInfo constructOnDemandSiteInfo( String dDocName, String dRevClassID )
    throws ServiceException, DataException
  {
    SiteInfo siteInfo = null;
    // With no on-demand properties for the document, null is returned and no SiteInfo is built.
    Properties props = getLoadOnDemandInfo( dDocName );
    if( props != null )
    {
      siteInfo = new SiteInfo();
      siteInfo.m_isOnDemand = true;
      // Unlike createSiteInfo, no node id maps, custom property types or change token are set up
      // here.
      siteInfo.m_projectDom = createOnDemandSiteInfoProjectDom( props );
      siteInfo.m_dDocName = dDocName;
      //-- If dRevClassID is blank, look it up, else use the one supplied to this method
      if( dRevClassID == null || dRevClassID.length() == 0 )
      {
        //-- use a query to get the latest dRevClassId
        dRevClassID = SSCommon.getRevClassForDocName( m_workspace,
                                                      dDocName );
      }
      siteInfo.m_dRevClassID = dRevClassID;
      siteInfo.m_siteId = computeSiteId( siteInfo.m_projectDom, dDocName);
    }
    return siteInfo;
  }

  //-- Builds the master project DOM for on-demand sites from the ss_default_project
  //-- resource, using placeholder local data that is restored afterwards.
  public Document createMasterOnDemandSiteInfoProjectDom( Properties props )
    throws ServiceException
  {
    // The handler's own binder is used, so its local data is swapped for a fresh Properties while
    // the resource is read; this means only the placeholder values below are visible, and the
    // cloned original is put back in finally even if loading throws.
    DataBinder binder = m_binder;
    Properties d = binder.getLocalData();
    Properties dataProps = (Properties) (d.clone());

    binder.setLocalData( new Properties() );
    try
    {
      binder.putLocal( "siteId", "InternalMaster" );
      binder.putLocal( "siteLabel", "InternalMaster" );
      binder.putLocal( "initialNodeId", "0" );
      binder.putLocal( "initalNodeId", "0" );
      binder.putLocal( "rootSectionLabel", "Internal" );
      String fileContent = SSCommon.getResourceInclude( "ss_default_project",
                                                        m_service );
      // The resource text is parsed as a Project DOM with an empty name.
      return SSDomLoader.loadDomFromString( "", fileContent, "Project" );
    } finally
    {
      binder.setLocalData( dataProps );
    }
  }


  public Document createOnDemandSiteInfoProjectDom( Properties props )
    throws ServiceException
  {
    //-- TEST FOR required FIELDS
    String[] validationRequiredFields = {
      "siteId",
      "siteLabel"
    };
    for( int i=0; i<validationRequiredFields.length; i++ )
    {
      String field = validationRequiredFields[i];
      String fieldValue = props.getProperty( field );
      if( fieldValue == null || fieldValue.length() == 0 )
      {
        final String msg = LocaleUtils.encodeMessage("csMissingVirtualSiteProperty", null, field);
        throw new ServiceException(msg);
      }
    }

    if( m_masterOnDemandDom == null )
    {
      m_masterOnDemandDom =  createMasterOnDemandSiteInfoProjectDom( props );
    }
    // A deep clone, so the attributes set below change only this site's copy.
    Document dom = (Document) m_masterOnDemandDom.cloneNode( true );
    Element projectElement = (Element) getFirstChildElementWithName( dom, "project" );
    if( projectElement != null )
    {
      for( Enumeration en = props.keys(); en.hasMoreElements();  )
      {
        String field = (String) en.nextElement();
        String value = props.getProperty( field );
        // Only recognised property names become attributes on the project element; all others are
        // ignored except urlDirName, which is handled below.
        if( isOnDemandSiteProperty( field ) )
        {
          //-- These properties will be flattened into attributes on the main <project> node
          projectElement.setAttribute( field, value );
        }
      }
      Element firstchildSection = (Element) getFirstChildSection( projectElement );
      String urlDirNameValue = props.getProperty( "urlDirName" );
      // urlDirName goes on the first child section, and only when it is non-empty; otherwise the
      // master's value is kept.
      if (urlDirNameValue != null && urlDirNameValue.length()!=0) {
        firstchildSection.setAttribute( "urlDirName", urlDirNameValue );
      }
    }
   return dom;
  }

  public static boolean isOnDemandSiteProperty( String field )
  {
    boolean isProjectField = false;
    // Uses exact, case-sensitive equals against positions 1 to 3 and 5 to 9, so the names at
    // positions 0 and 4, and any beyond 9, never match; a null field throws.
    if( field.equals( ON_DEMAND_SITE_FIELD_NAMES[1] )
        || field.equals( ON_DEMAND_SITE_FIELD_NAMES[2] )
        || field.equals( ON_DEMAND_SITE_FIELD_NAMES[3] )
        || field.equals( ON_DEMAND_SITE_FIELD_NAMES[5] )
        || field.equals( ON_DEMAND_SITE_FIELD_NAMES[6] )
        || field.equals( ON_DEMAND_SITE_FIELD_NAMES[7] )
        || field.equals( ON_DEMAND_SITE_FIELD_NAMES[8] )
        || field.equals( ON_DEMAND_SITE_FIELD_NAMES[9] ))
    {
      isProjectField = true;
    }
    return isProjectField;
  }


  /**
   * Computes siteId from the siteId attribute of the project node, falling
   * back to dDocName when it is missing or empty.
   */
  protected String computeSiteId( Document dom, String dDocName )
  {
    Node projectNode = getFirstChildElementWithName(dom, "project");
    String siteId = getNodePropertyAllowMissing( projectNode, "siteId" );
    // Example: a project node with siteId="" and dDocName "PROJ1" yields site id "PROJ1".
    if (siteId == null || siteId.length()==0) {
      siteId = dDocName;
    }
    return siteId;
  }

  /**
   * Loads Document object for the project.  The projects directory lock is
   * expected to be held.
   */
  protected Document loadProjectDomFromFile(
    String dDocName,
    String fullFilePath)
    throws ServiceException
  {
    if( SystemUtils.m_verbose )
    {
      SystemUtils.trace( "jalvivex-projects", "Loading project '"
                         + dDocName + "' DOM from " + fullFilePath );
    }

    assertLock( "projectsDirReserve" );
    // The file is parsed and checked as type "Project"; a parse failure comes back as a
    // ServiceException.
    Document projectDom = SSDomLoader.loadDomFromFile(
      m_service, dDocName, fullFilePath, "Project" );

    return projectDom;
  }


  /**
   * Maps projectFile to websiteObject for processing by validateWebsiteObject.
   */
  public void mapProjectValidationParams()
    throws ServiceException
  {
    String projectFilePath = SSCommon.getRequiredLocal( m_binder, "projectFile:path" );
    // Copies the project path into the generic keys, so this must run before validateWebsiteObject
    // in the same request.
    m_binder.putLocal( "websiteObject:path", projectFilePath );
    m_binder.putLocal( "websiteObjectType", "Project" );
  }

  /**
   * An exception will be thrown if websiteObject:path is not valid.
   */
  public void validateWebsiteObject()
    throws ServiceException
  {
    String filePath = SSCommon.getRequiredLocal( m_binder, "websiteObject:path" );
    String type = SSCommon.getRequiredLocal( m_binder, "websiteObjectType" );
    // The loaded DOM is discarded; only whether loading throws matters, and no dDocName is passed.
    SSDomLoader.loadDomFromFile( m_service, null, filePath, type );
  }

  protected void populateNodeIdMaps( SiteInfo sii )
    throws ServiceException
  {

    // Returns every section element at any depth, in document order, so nested sections are mapped
    // too.
    NodeList nl = sii.m_projectDom.getElementsByTagName( "section" );
    if( nl != null )
    {
      int len = nl.getLength();
      for( int i = 0; i < len; ++i )
      {
        Node node = nl.item( i );
        if( node != null )
        {
          // Every section must carry a nodeId; a non-null return from put means the id was already
          // mapped, and the exception then leaves the map partly filled.
          String nodeId = getNodePropertyMustExist( node, "nodeId" );
          if( sii.m_htNodeIdToNode.put( nodeId, node ) != null )
          {
            String msg = LocaleUtils.encodeMessage( "csSSDuplicateNodeIds", null, nodeId );
            throw new ServiceException( msg );
          }
        }
      }
    }
  }


  /*
   * Removes the node ids found under the given node from the site's node id
   * map, adding each to f_drsetRemovedNodes when it is given.
   */
  void unPopulateNodeIdMaps( final SiteInfo f_siteInfo,
    final Node expectedRootNode, final DataResultSet f_drsetRemovedNodes )
    throws ServiceException
 {
    // Removes the id of each walked node, skips nodes without a nodeId, and returns 0 from every
    // hook.
    HierarchyWalkerCallback callback = new HierarchyWalkerCallback()
    {
      public int callback(
        Node currentNode,
        String parentLabel,
        int explicitDepth,
        int nodeLevel )
        throws ServiceException
      {
        String nodeId = getNodePropertyAllowMissing( currentNode, "nodeId" );
        if (nodeId != null)
        {
            f_siteInfo.m_htNodeIdToNode.remove( nodeId );
            if (f_drsetRemovedNodes != null)
            {
              // The node id goes into column 0 of an otherwise empty row, so the removed-nodes set
              // must have at least one column.
              Vector v = f_drsetRemovedNodes.createEmptyRow();
              v.setElementAt( nodeId, 0 );
              f_drsetRemovedNodes.addRow( v );
            }
        }
        return 0;
      }
      public int finishLevel( int drawDepth )
      { return 0; }
      public void finish()
      { }
    };
    StandardHierarchyWalker walker = new StandardHierarchyWalker( callback, false );
    walker.walk( expectedRootNode );
  }


  void refreshNodeIdMaps( SiteInfo sii, String oldNodeId, String newNodeId, Node target )
  {
    // The old id is removed even when no new mapping is made, so passing a null or empty
    // newNodeId, or a null target, simply drops the mapping.
    if( oldNodeId != null )
    {
      sii.m_htNodeIdToNode.remove( oldNodeId );
    }
    if( newNodeId != null && newNodeId.length() != 0 && target != null )
    {
      sii.m_htNodeIdToNode.put( newNodeId, target );
    }

  }

  /**
   * Fill in hash of custom property names to defined types.
   */
  protected void populateCustomPropertyTypeMap( SiteInfo siteInfo )
  {
    try
    {
      // Cleared first so that old types are gone even when the definitions are empty or reading
      // them fails.
      siteInfo.m_customPropertiesTypeMap.clear();
      ResultSet customPropDefs = getCustomNodePropertyDefs( siteInfo, false );
      FieldInfo nameFI = new FieldInfo();
      FieldInfo typeFI = new FieldInfo();

      // Both the "name" and "type" fields must exist; first() is called inside the condition and
      // again below to start the loop at the first row.
      if(customPropDefs!=null && !customPropDefs.isEmpty()
         && customPropDefs.first()
         && customPropDefs.getFieldInfo( "name", nameFI )
         && customPropDefs.getFieldInfo( "type", typeFI ) )
      {
        customPropDefs.first();
        while (customPropDefs.isRowPresent())
        {
          String propName = customPropDefs.getStringValue( nameFI.m_index );
          String propType = customPropDefs.getStringValue( typeFI.m_index );
          // Rows with a null name or type are skipped, and a repeated name keeps the last type
          // read.
          if(propName != null && propType != null)
          {
            siteInfo.m_customPropertiesTypeMap.setProperty( propName, propType );
          }
          customPropDefs.next();
        }
      }
    }
    catch (ServiceException e)
    {
      // The failure is only printed, leaving the map with whatever was filled before it.
      e.printStackTrace();
    }
  }


  /**
   * Exception is thrown if the site id is missing or already used by a
   * loaded or stopped site.
   */
  public void validateSiteUniqueness()
    throws ServiceException
  {
    String siteId = SSCommon.getRequiredLocal( m_binder, "siteId" );
    // An id is taken when it belongs to either a loaded site or a stopped one.
    if( siteExists( siteId ) || ( null != getStoppedSiteInfo( siteId )))
    {
      String msg = LocaleUtils.encodeMessage( "csSSSiteIdAlreadyExists", null, siteId );
      throw new ServiceException( msg );
    }
  }

  protected boolean siteExists( String siteId )
  {
    boolean bSiteExists = false;
    try
    {
      // Existence is judged by whether reserveSiteInfo throws; any ServiceException counts as not
      // existing, and a successful reservation is released at once.
      SiteInfo siteInfo = reserveSiteInfo( siteId, false, null, true );
      bSiteExists = true;
      releaseSiteInfo( siteInfo, false, null );
    }
    catch( ServiceException exception )
    {
      bSiteExists = false;
    }
    return bSiteExists;
  }

  /**
   * Generate a default project file.  It reads the ss_default_project component
   * resource, writes it to a temp file and sets that file as the primary file.
   */
  public void generateDefaultProjectFile()
    throws ServiceException
  {
    String fileContent = SSCommon.getResourceInclude( "ss_default_project",
                                                      m_service );
    // The file counter gives each generated file a unique name in the temporary directory.
    String newFileName  = DataBinder.getNextFileCounter() + ".xml";
    String filePath = DataBinder.getTemporaryDirectory() + newFileName;
    try
    {
      FileOutputStream fos = new FileOutputStream( filePath );
      // The resource text is written as UTF-8.
      OutputStreamWriter out = new OutputStreamWriter( fos, "UTF8" );
      out.write( fileContent );
      out.close();
    }
    catch( Exception e )
    {
      m_service.createServiceException( null, e.getMessage() );
    }

    // Registered as a temp file on the binder; primaryFile holds the bare name and
    // primaryFile:path the full path.
    m_binder.addTempFile( filePath );
    m_binder.putLocal( "primaryFile", newFileName );
    m_binder.putLocal( "primaryFile:path", filePath );
  }


  public void reloadProject()
    throws ServiceException, DataException
  {
    String strDocName = m_binder.getLocal( "dDocName" );
    // Without a dDocName in local data, nothing is reloaded.
    if( null != strDocName )
    {
      loadProject( strDocName );
    }
  }

  /**
   * Handles change.dat modification events.  Projects are first checked
   * without reserving the site info map; only if a change is found is the
   * map reserved exclusively and the change handled.
   */
  public void handleProjectReloadMonitorChange( String path,
                                                   boolean bDeleted,
                                                   long oldVal,
                                                   long curVal )
    throws ServiceException
  {
    if( SystemUtils.m_verbose )
    {
      SystemUtils.trace( "jalvivex-projects", "Detected change.dat timestamp change, checking projects." );
    }

    // check first without reserving the map
    if(handleProjectReloadMonitorChangeEx(false))
    {
      reserveSiteInfoMap( true );
      try
      {
        handleProjectReloadMonitorChangeEx(true);
      }
      finally
      {
        releaseSiteInfoMap( true );
      }
    }
  }


  /**
   * Holds only what activateSiteInfo records for a stopped site; m_stoppedErrorPageDocName comes
   * from the project's stoppedStateDocName attribute and may be null.
   */
  public static class StoppedSiteInfo
  {
    String m_siteId;
    String m_siteLabel;
    String m_dDocName;
    String m_stoppedErrorPageDocName;

    public StoppedSiteInfo()
    {
      m_siteId = null;
      m_siteLabel = null;
      m_dDocName = null;
      m_stoppedErrorPageDocName = null;
    }
  }


  /*
   * Keeps the in-memory site cache in step with project XML files in a temporary projects directory,
   * and checks changed projects back into the repository. Monitor entry points compare file
   * timestamps with cached ones to reload stale projects or load new ones. Auto-checkin first copies
   * pending projects to a private directory while holding the projects-directory reservation. It
   * then checks each copy in as sysadmin through CHECKIN_ARCHIVE, and deletes a project's change
   * marker only when its XML checksum has not moved since the copy. Stopped-site handling unloads
   * listed sites and reloads cached ones no longer listed. Shared state is the static site maps and
   * the projects directory, each held by reserve/release pairs released in finally blocks, while the
   * static sync object serializes auto-checkins.
   */


  /**
   * Per-project state for one auto-checkin run: paths and checksum are filled by
   * copyProjectFilesToTempCheckinDir, m_bCheckinOK by checkinProjectFiles, and
   * removeInitialChangeFiles reads both.
   */
  public static class ProjectCheckinInfo
  {
    public String m_projectDocName;
    public String m_oodFilePath;
    public String m_projectFilePath;
    public String m_tempProjectPath;
    /**
     * Checksum of the project XML taken just before copying; recomputed after checkin to tell
     * whether the file was rewritten meanwhile.
     */
    public long m_lProjectCurrentChecksum = 0;
    public boolean m_bCheckinOK = false;
  }


  /**
   * Checks project files (*.xml) for modified timestamps.  These modified timestamps
   * are compared to the timestamps found upon loading the project.
   * When bLoadProjects is false, stale loaded projects are reloaded and true is
   * returned as soon as a project is found that still needs loading (or a reload fails).
   * When bLoadProjects is true, changed projects are loaded from checkin.
   * Checkin of modifications does not occur in this method.
   */
  public boolean handleProjectReloadMonitorChangeEx(boolean bLoadProjects)
    throws ServiceException
  {
    // Reserve the site info map in case info is modified for any of the site infos.
    reserveSiteInfoMap(false);
    // The matching release sits in the outer finally, so the map is released even when a failed
    // reload returns early.
    try
    {
      String nativePath = getTempProjectsPath();

      // Reserve project directory and check to see if they are fresher than what is loaded into memory
      // Then process them if fresher
      reserveProjectsDirectory();
      try
      {
        // Only project XML files are scanned; the loop test tolerates a null listing.
        String oodFiles[] = FileUtils.getMatchingFileNames(nativePath, "*.xml");

        for (int i = 0; oodFiles != null && i < oodFiles.length; i++)
        {
          // The returned name is used as the project docName both for the cache lookup and for
          // building the project file path.
          String projectDocName = SSCommon.getBaseFileName(oodFiles[i]);
          String projectFilePath = getTempProjectFilePath(projectDocName);
          boolean bNeedsLoad = false;

          // See if we're in our table
          SiteInfo siteInfo = getSiteInfoForDocName(projectDocName);
          if (null != siteInfo)
          {
            // Get the timestamp on the file
            File f = new File(projectFilePath);
            // File.lastModified returns 0 for a missing file, so a vanished file also counts as
            // changed unless the cached time is 0 too.
            long lLastWriteTime = f.lastModified();

            SystemUtils.trace("jalvivex-timestamps", "Comparing " + projectFilePath + " Timestamps: " + siteInfo.m_lastWriteTime + " to " + lLastWriteTime);

            // Compare timestamps.
            if (lLastWriteTime != siteInfo.m_lastWriteTime)
            {
              // With bLoadProjects false the cached project is reloaded in place; with true the
              // change is only flagged so loadProject runs below.
              if (!bLoadProjects)
              {
                try
                {
                  SystemUtils.trace("jalvivex-projects", "Reloading stale project: " + siteInfo.m_dDocName + " (" + siteInfo.m_siteId + ")");

                  // Reload project
                  reloadStaleProject(siteInfo);
                }
                catch (Exception e)
                {
                  SystemUtils.dumpException(null, e);
                  // A reload failure ends the scan and reports true, the same answer as finding a
                  // project that needs loading.
                  return true;
                }
              }
              else
              {
                bNeedsLoad = true;
              }
            }
          }
          // We are not in loaded set
          else
          {
            // See if it is in the system
            try
            {
              // An uncached project file is loaded only when the repository has a latest dID for
              // its docName; a DataException counts as not checked in.
              String dID = SSCommon.getLatestDocumentID(m_service.getWorkspace(), projectDocName);

              if (null != dID)
              {
                bNeedsLoad = true;
              }
            }
            catch (DataException e)
            {
              // Ignore - it is not added
            }
          }


          if (bNeedsLoad)
          {
            // In monitor mode the first project needing a load stops the scan with true, leaving
            // the load itself to a call with bLoadProjects true.
            if (!bLoadProjects)
            {
              return true;
            }
            try
            {
              loadProject(projectDocName);
            }
            catch (Exception e)
            {
              // Load failures are only printed so the remaining project files are still processed.
              System.out.println("Unable to reload project: " + projectDocName + ".  " + e.getMessage());
            }
          }
        }
      }
      catch (Exception e)
      {
        // Errors from the scan are printed and swallowed, and the method then returns false as if
        // nothing were pending.
        e.printStackTrace();  // We want to continue.
      }
      finally
      {
        releaseProjectsDirectory();
      }
    }
    finally
    {
      releaseSiteInfoMap(false);  // End of site info modification by reloading a stale project
    }
    return false;
  }

  /**
   * Monitor handler
   */
  public void handleAutoCheckinMonitorChange(String nativePath, boolean bFile, long lTimestamp, long lSize) throws ServiceException
  {
    // The monitor's path, size and timestamp are ignored; a null docName makes every pending
    // project a candidate.
    handleAutoCheckinForProjects(null);
  }

  /**
   * The projectDocName parameter is the docName of one of the .ood files
   * that exists in the proper place with a linked site.  If null is passed
   * or an empty string is passed, then all auto project files are autochecked
   * in.
   */
  public void handleAutoCheckinForProjects(String projectDocName) throws ServiceException
  {
    // Stays null if copying fails; each later step treats null as an empty list.
    Vector checkinInfos = null;

    try
    {
      // Code execution will not pass until the lock is obtained

      // Obtain the project checkin sync
      synchronized (m_oProjectCheckinSync)
      {
        // Reserve the project directory and copy projects files to temp autocheckin dir
        reserveProjectsDirectory();
        // The directory is held only while copying; checkin below works on the copies with the
        // reservation released, so other users of the directory are not blocked during checkin.
        try
        {
          checkinInfos = copyProjectFilesToTempCheckinDir(projectDocName);
        }
        catch (Exception e)
        {
          // A copy failure is logged and the run continues with a null list, so nothing is checked
          // in or removed.
          SystemUtils.dumpException(null, e);
        }
        finally
        {
          releaseProjectsDirectory();
        }

        // Checkin project files from the temp project dir
        checkinProjectFiles(checkinInfos);

        // Reserve the project directory and remove the change files and cleanup any old temp files
        reserveProjectsDirectory();
        // A second reservation covers marker removal and stale-file cleanup, both of which assert
        // this lock.
        try
        {
          try
          {
            removeInitialChangeFiles(checkinInfos);
            cleanupTempProjectsDir();
          }
          finally
          {
            // Present only when copyProjectFilesToTempCheckinDir claimed the busy file; deleting
            // it lets the next run proceed without waiting out the timeout.
            String autoCheckinBusyFile = m_binder.getLocal("SS_autoCheckinBusyFile");
            if (null != autoCheckinBusyFile)
            {
              assertLock("projectsDirReserve");
              FileUtils.deleteFile(autoCheckinBusyFile);
            }
          }
        }
        catch(Exception e)
        {
          SystemUtils.dumpException(null, e);
        }
        finally
        {
          releaseProjectsDirectory();
        }
      }  // end of project auto checkin sync
    }
    finally
    {
      // Runs even if the synchronized block throws, so these binder locals never carry over into a
      // later call on the same binder.
      m_binder.removeLocal("SS_autoCheckinBusyFile");

      // Cleanup the temp autocheckin dir
      String tempProjectCheckinDir = m_binder.getLocal("SS_tempProjectCheckinDir");
      m_binder.removeLocal("SS_tempProjectCheckinDir");
      if (null != tempProjectCheckinDir)
      {
        try
        {
          File f = new File(tempProjectCheckinDir);
          FileUtils.deleteDirectory(f, true);
        }
        catch(Exception e)
        {
          SystemUtils.dumpException(null, e);
        }
      }
    }
  }

  /**
   * Copies project files from projects directory into a temporary directory
   * The return value is a vector of project info objects which include the
   * temp directory path where the project was copied, the .ood path, and
   * the project file path.  It also includes whether or not the project checked in
   * successfully.
   *
   * On entry, the lock 'projectsDirReserve' should be owned
   *
   * @param projectDocName  If null or an empty string, then all of the .ood files
   *                        in the projects directory are used.  Otherwise, only
   *                        the project which is named is used.
   */
  public Vector copyProjectFilesToTempCheckinDir(String projectDocName) throws ServiceException
  {
    // Throws unless the caller already holds the projects directory reservation.
    assertLock("projectsDirReserve");

    Vector checkinInfos = null;

    String nativePath = getTempProjectsPath();
    // Example: docName proj1 gives the pattern proj1.ood, while null or empty gives *.ood and
    // matches every pending project.
    String searchPrefix = "*";
    if (null != projectDocName && projectDocName.length() > 0)
    {
      searchPrefix = projectDocName;
    }

    // Get the .ood file names
    String oodFiles[] = FileUtils.getMatchingFileNames(nativePath, searchPrefix + ".ood");

    // If there are files to checkin, proceed with checking
    if (null != oodFiles && oodFiles.length > 0)
    {
      // Once any .ood file exists the result is non-null, even if the busy check below then skips
      // copying and leaves it empty.
      checkinInfos = new Vector();

      // Check for busy flag
      String busyFilePath = null;
      long lBusyTimeStamp = -1;
      boolean bBusy = false;
      boolean bCheckBusyFile = SharedObjects.getEnvValueAsBoolean("SSUseBusyFileCheck", true);
      if (bCheckBusyFile)
      {
        busyFilePath = getAutoCheckinBusyFilePath();
        File f = new File(busyFilePath);
        // lastModified is 0 when the busy file does not exist, which the test below treats as
        // free.
        lBusyTimeStamp = f.lastModified();
        f = null;
      }
      long lNow = System.currentTimeMillis();
      // The setting is in seconds; the default 30 gives 30000 ms.
      long lBusyTimeout = SharedObjects.getEnvironmentInt("SSAutoCheckinBusyTimeout", 30) * 1000;

      // True when copying may proceed. Example: busy file touched 10 s ago with a 30000 ms timeout
      // gives 10000 > 30000 false and a positive stamp, so nothing is copied; touched 40 s ago, or
      // absent (0), copying proceeds.
      bBusy = ((lNow - lBusyTimeStamp > lBusyTimeout) || lBusyTimeStamp <= 0);

      // Check not busy
      if (bBusy)
      {
        // If we have a busy file, touch it
        if (null != busyFilePath)
        {
          // Touching claims the file for this run, so another run within the timeout sees a fresh
          // stamp and skips; the stored path tells the caller to delete it afterwards.
          SSCommon.timestampTouch(busyFilePath, true);
          m_binder.putLocal("SS_autoCheckinBusyFile", busyFilePath);
        }

        // Temp dir named by the next file counter
        String cachePath = FileUtils.directorySlashes(DataBinder.getTemporaryDirectory());
        cachePath = FileUtils.directorySlashes(cachePath + DataBinder.getNextFileCounter());

        // Create the cache path
        FileUtils.checkOrCreateDirectory(cachePath, 3);
        m_binder.putLocal("SS_tempProjectCheckinDir", cachePath);

        // Iterate through file names, putting the ood file path, the temp project path, and the
        // project file path into each instance of ProjectCheckinInfo
        for (int i = 0; i < oodFiles.length; i++)
        {
          String oodFile = oodFiles[i];
          ProjectCheckinInfo checkinInfo = new ProjectCheckinInfo();
          checkinInfo.m_oodFilePath = nativePath + oodFile;
          String fileDocName = SSCommon.getBaseFileName(oodFile);
          String projectFilePath = getTempProjectFilePath(fileDocName);
          checkinInfo.m_projectDocName = fileDocName;
          checkinInfo.m_projectFilePath = projectFilePath;

          try
          {
            // Compute initial xml file checksum
            checkinInfo.m_lProjectCurrentChecksum = SSCommon.computeFileChecksum(checkinInfo.m_projectFilePath);

            // Copy to cache
            String localizedTempProjectPath = cachePath + fileDocName + ".xml";
            FileUtils.copyFile(new File(projectFilePath), new File(localizedTempProjectPath), true);

            checkinInfo.m_tempProjectPath = localizedTempProjectPath;

            // Only successfully copied projects are added; a failed one is logged and keeps its
            // change file for a later run.
            checkinInfos.add(checkinInfo);
          }
          catch(Exception e)
          {
            SystemUtils.errorEx(e, LocaleUtils.encodeMessage("csSSAutoCheckinFailed", null, fileDocName), "Site Studio");
          }
        }
      }
    }

    return checkinInfos;
  }

  /** Checks-in the project files that have been copied to the temporary cache directory.
   */
  public void checkinProjectFiles(Vector checkinInfos) throws ServiceException
  {
    try
    {
      // A null vector is treated as empty.
      for (int i = 0; null != checkinInfos && i < checkinInfos.size(); i++)
      {
        ProjectCheckinInfo checkinInfo = (ProjectCheckinInfo)checkinInfos.elementAt(i);
        // A false return leaves m_bCheckinOK false; a DataException stops the remaining projects
        // and is rethrown as a ServiceException.
        if (checkinProjectFile(checkinInfo.m_projectDocName, checkinInfo.m_tempProjectPath))
        {
          // Checkin is OK.  Indicate this by setting the m_bCheckinOK to true
          checkinInfo.m_bCheckinOK = true;
        }
      }
    }
    catch (DataException e)
    {
      throw new ServiceException(e);
    }
  }

  /** Checks-in a particular project document to CHECKIN_ARCHIVE using
   *  the supplied absolute path to the source project file.
   */
  public boolean checkinProjectFile(String projectDocName, String absoluteProjectPath)
    throws ServiceException, DataException
  {
    // Stays false only when a latest row exists but its dID is empty; a missing row throws
    // instead.
    boolean bCheckinOK = false;

    Workspace ws = m_service.getWorkspace();

   // Retrieve latest version of the project document
    DataBinder projectBinder = new DataBinder();
    projectBinder.putLocal("dDocName", projectDocName);

    ResultSet rsLatestID = ws.createResultSet("QlatestIDByName", projectBinder);
    if (null != rsLatestID && rsLatestID.first() && rsLatestID.isRowPresent())
    {
      String id = rsLatestID.getStringValue(ResultSetUtils.getIndexMustExist(rsLatestID, "dID"));
      if (null == id || 0 == id.length())
      {
        SystemUtils.trace("jalvivex-projects", LocaleUtils.encodeMessage("csSSAutoCheckinUnableToObtainDocInfo", null, projectDocName));
      }
      else
      {
        // Obtain doc info
        DataBinder binder = new DataBinder();
        binder.putLocal("dID", id);
        ResultSet rsDocInfo = ws.createResultSet("QdocInfo", binder);
        // Dates from this result set come out in ODBC format, matching the format written for
        // dInDate below.
        rsDocInfo.setDateFormat(LocaleUtils.m_odbcDateFormat);

        // Copy to data result set
        DataResultSet drsDocInfo = new DataResultSet();
        drsDocInfo.copy(rsDocInfo);

        DataBinder checkinBinder = new DataBinder();
        // Metadata of the latest revision seeds the checkin binder, so the new revision keeps the
        // document's existing fields.
        SSCommon.mapResultSet(drsDocInfo, checkinBinder, true);

        // Remove the revision label if the option is set to not over-write the input file
        if (!SharedObjects.getEnvValueAsBoolean("SSOverwriteProjectsUponCheckin", false))
        {
          // By default the label is dropped; with SSOverwriteProjectsUponCheckin set, the current
          // label is passed through with Action update.
          checkinBinder.removeLocal("dRevLabel");
        }
        else
        {
          String revLabel = ResultSetUtils.getValue(drsDocInfo, "dRevLabel");
          if (null != revLabel)
          {
            checkinBinder.putLocal("dRevLabel", revLabel);
          }
        }

        checkinBinder.putLocal("IdcService", "CHECKIN_ARCHIVE");
        checkinBinder.putLocal("Action", "update");
        checkinBinder.putLocal("ssIsAutoCheckin", "1");

        // The checkin reads the temporary copy rather than the live project file, with doFileCopy
        // set to 0 below.
        checkinBinder.putLocal("primaryFile:path", absoluteProjectPath);

        // Example: previous dInDate 12:00:00.500 and now 12:00:01.000; 12:00:01.500 >= now, so
        // 12:00:01.500 is used, keeping the new date at least one second after the last revision.
        Date dInDate = ResultSetUtils.getDateValue(drsDocInfo, "dInDate");
        Date currDate = DateUtils.getDateXDaysAgo(0);
        if (dInDate != null &&
            dInDate.getTime()+1000 >= currDate.getTime())
        {
          currDate = new Date(dInDate.getTime() + 1000);
        }
        checkinBinder.putLocal("dInDate", LocaleUtils.formatODBC(currDate));
        checkinBinder.putLocal("doFileCopy", "0");

        String outDate = ResultSetUtils.getValue(drsDocInfo, "dOutDate");
        if (null != outDate && 0 != outDate.length())
        {
          checkinBinder.putLocal("dOutDate", outDate);
        }

        // Fallback order for the primary file name: the mapped metadata value, then dOriginalName,
        // then docName plus the copy's extension, e.g. proj1 and proj1.xml give proj1.xml.
        String primaryFile = checkinBinder.getLocal("primaryFile");
        if (null == primaryFile || primaryFile.trim().length() == 0)
        {
          String origName = ResultSetUtils.getValue(drsDocInfo, "dOriginalName");
          if (null != origName && origName.length() != 0)
          {
            checkinBinder.putLocal("primaryFile", origName);
          }
          else
          {
            String fileExtension = FileUtils.getExtension(absoluteProjectPath);
            checkinBinder.putLocal("primaryFile", projectDocName + "." + fileExtension);
          }
        }

        // Runs as sysadmin so the checkin does not depend on the requesting user's rights.
        executeServiceAsSysadmin(checkinBinder);

        checkinBinder.getLocal("StatusMessage");

        checkinBinder.getLocal("StatusCode");

        // Publishes the checkin's results to the request binder; keys absent from the checkin
        // binder leave m_binder unchanged.
        copyBinderValues(checkinBinder, m_binder,
                         new String[] { "dDocName", "dID", "dRevLabel", "StatusCode", "StatusMessage" });

        bCheckinOK = true;
      }
    }
    else
    {
      String msg = LocaleUtils.encodeMessage("csSSAutoCheckinUnableToObtainDocInfo", null, projectDocName);
      throw new ServiceException(msg);
    }

    return bCheckinOK;
  }

  /** Cleanup out of sync project change files.  Not to be executed unless
   *  a successful checkin has taken place.
   */
  public void removeInitialChangeFiles(Vector checkinInfos) throws ServiceException
  {
    // A null vector is treated as empty, and only entries with m_bCheckinOK set are touched.
    for (int i = 0; null != checkinInfos && i < checkinInfos.size(); i++)
    {
     // Verify that all is well
      ProjectCheckinInfo checkinInfo = (ProjectCheckinInfo)checkinInfos.elementAt(i);
      if (checkinInfo.m_bCheckinOK)
      {
        assertLock("projectsDirReserve");

        // Verify the checksums
        try
        {
          long lCurrentProjectChecksum = SSCommon.computeFileChecksum(checkinInfo.m_projectFilePath);
          // Equal checksums mean the XML is unchanged since the snapshot, so the change file goes;
          // otherwise it stays and the newer edits are checked in on a later run.
          if (lCurrentProjectChecksum == checkinInfo.m_lProjectCurrentChecksum)
          {
            FileUtils.deleteFile(checkinInfo.m_oodFilePath);
          }
        }
        catch (Exception e)
        {
          // A failure for one project is logged and the others continue.
          SystemUtils.dumpException(null, e);
        }
      }
    }
  }

  /** Cleans up the .xml files in the projects directory that
   *  are old and don't have an initial change file. */
  public void cleanupTempProjectsDir() throws ServiceException
  {
    assertLock("projectsDirReserve");

    // The setting is in seconds; the default 120 gives 120000 ms.
    long lLifetime = SharedObjects.getEnvironmentInt("SSTempProjectLifetime", 120) * 1000;

    String nativePath = getTempProjectsPath();

    String xmlFiles[] = FileUtils.getMatchingFileNames(nativePath, "*.xml");

    for (int i = 0; xmlFiles != null && i < xmlFiles.length; i++)
    {
      String xmlFile = xmlFiles[i];

      String projectDocName = SSCommon.getBaseFileName(xmlFile);
      String projectFilePath = getTempProjectFilePath(projectDocName);
      String projectInitialChangeTimestampFile = getTempProjectInitialChangeTimeFilePath(projectDocName);

      File fInitialChange = new File(projectInitialChangeTimestampFile);

      // XML files that still have an initial change file are kept regardless of age, since they
      // await checkin.
      if (!fInitialChange.exists())
      {
        File f = new File(projectFilePath);

        long lLastWriteTime = f.lastModified();

        // Example: with 120000 ms, a file last written 150 s ago gives 150000 > 120000 and is
        // deleted; one written 60 s ago stays.
        if (System.currentTimeMillis() - lLastWriteTime > lLifetime)
        {
          // Delete the file
          FileUtils.deleteFile(projectFilePath);
        }
      }
    }
  }

  /** Use stopped project information to eliminate projects from memory that have been stopped
   *  (SSStoppedSites table) */
  protected void handleStoppedProjectsChange() throws ServiceException
  {
    FieldInfo fiSiteId;
    DataResultSet srsOfSitesToStop = null;
    getTempProjectsPath();

    // Reserve the project directory while loading the stopped sites.
    reserveProjectsDirectory();
    try
    {
      // The directory is held only while reading the stopped list; unloading and reloading below
      // run without it.
      srsOfSitesToStop = loadStoppedSites();
    }
    finally
    {
      releaseProjectsDirectory();
    }

    // Now unload the stopped sites.
    try
    {
      fiSiteId = new FieldInfo();
      // If the result has no siteId column, nothing is unloaded or reloaded.
      if (null != srsOfSitesToStop && srsOfSitesToStop.getFieldInfo("siteId", fiSiteId))
      {
        srsOfSitesToStop.first();
        while (srsOfSitesToStop.isRowPresent())
        {
          String siteId = srsOfSitesToStop.getStringValue(fiSiteId.m_index);

          String projectDocName = null;
          // The site reservation is released before stopSiteEx runs; any exception for one site is
          // ignored so the remaining rows are still processed.
          try
          {
            // Unload project to be stopped
            SiteInfo si = reserveSiteInfo(siteId, false);
            boolean bShouldStopSite = false;
            try
            {
              bShouldStopSite = true;
              projectDocName = si.m_dDocName;
            }
            finally
            {
              releaseSiteInfo(si, false);
            }
            if (bShouldStopSite)
            {
              SystemUtils.trace("jalvivex-projects", "Unloading stopped project: " + projectDocName + " (" + siteId + ")");
              stopSiteEx(siteId, false);
            }
          }
          catch(Exception e)
          {
            // do nothing
          }

          // Advance to next stopped site
          srsOfSitesToStop.next();
        }

        // Reserve the site info map while reloading stopped projects
        reserveSiteInfoMap(true);
        // Second pass: each cached stopped site whose id is no longer listed, compared
        // case-insensitively, is reloaded from its project document.
        try
        {
          // Iterate our stopped site cache.  If not present in stopped site list,
          // then reload from the SS project document
          for (Enumeration keys = m_htStoppedSiteIdToStoppedSiteInfo.keys(); keys.hasMoreElements();)
          {
            String siteId = (String)keys.nextElement();
            StoppedSiteInfo ssi = (StoppedSiteInfo)m_htStoppedSiteIdToStoppedSiteInfo.get(siteId);
            boolean bPresent = false;
            // The list is rewound for every cached entry, so the work grows with cache size times
            // list size.
            srsOfSitesToStop.first();
            while (srsOfSitesToStop.isRowPresent())
            {
              if (0 == srsOfSitesToStop.getStringValue(fiSiteId.m_index).compareToIgnoreCase(siteId))
              {
                bPresent = true;
                break;
              }
              srsOfSitesToStop.next();
            }

            // An entry with no StoppedSiteInfo is skipped since there is no docName to load.
            if (!bPresent && null != ssi)
            {
              String projectDocName = ssi.m_dDocName;

              SystemUtils.trace("jalvivex-projects", "Reloading stopped project: " + projectDocName);
              loadProject(projectDocName);
            }
          }
        }
        finally
        {
          releaseSiteInfoMap(true);  // End of stop sites map modification by reloading projects
        }
      }
    }
    catch (Exception e)
    {
      // Any failure ends the rest of the processing and is only printed.
      e.printStackTrace();  // We want to continue.
    }
  }

  public void executeServiceAsSysadmin(DataBinder binder) throws ServiceException
  {
     // Runs the binder's service against this handler's workspace.
     executeServiceAsSysadmin(binder, m_workspace);
  }

  public static void executeServiceAsSysadmin(DataBinder binder, Workspace workspace) throws ServiceException
  {
    if (SharedObjects.getTable("Users") == null)
    {
      ServiceException usersTableException =
        new ServiceException("Users table is not available.  " +
                             "Cannot execute an authenticated service.");
      SystemUtils.dumpException(null, usersTableException);
    }
    // The service to run is named by the binder's IdcService, so callers must set it first.
    String origServiceName = binder.getLocal("IdcService");
    Properties oldEnv = binder.getEnvironment();
    // A clone of the shared environment is installed so setting HTTP_INTERNETUSER affects only
    // this call; finally restores the caller's environment even on failure.
    Properties newEnv = (Properties)SharedObjects.getEnvironment().clone();
    binder.setEnvironment(newEnv);
    try
    {
      binder.setEnvironmentValue("HTTP_INTERNETUSER", "sysadmin");

      // Create and init service
      ServiceData serviceData = ServiceManager.getFullService(origServiceName);
      // The service is built on the given binder, so its status and output values land in that
      // same binder.
      Service ns = ServiceManager.createService(serviceData.m_classID, workspace, null, binder, serviceData);
      ns.setSendFlags(true, true);
      ns.initDelegatedObjects();

      // Execute service
      ns.globalSecurityCheck();
      ns.preActions();
      ns.doActions();
      ns.postActions();

    }
    catch(Exception e)
    {
      // Every failure, including a ServiceException, is rethrown as a new ServiceException
      // carrying only the message.
      e.printStackTrace();
      throw new ServiceException(e.getMessage());
    }
    finally
    {
      binder.setEnvironment(oldEnv);
    }
  }

  /** Copy arbitrary local values from one binder to another */
  protected void copyBinderValues(DataBinder inBinder, DataBinder outBinder, String localVars[])
  {
    // Any null argument makes the call a no-op.
    if (null != inBinder && null != outBinder && null != localVars)
    {
      for (int i = 0; i < localVars.length; i++)
      {
        try
        {
          String lv = localVars[i];
          // Keys that raise DataException or hold null are skipped, so existing values in
          // outBinder are kept.
          String v = inBinder.get(lv);
          if (null != v)
          {
            outBinder.putLocal(lv, v);
          }
        }
        catch (DataException e)
        {
          // do nothing -- value is not set in binder
        }
      }
    }
  }

  /** Commit changes to the project of a site by checking it in.
   */
  public void commitSiteChanges() throws ServiceException
  {
    String siteId = m_binder.getLocal("siteId");
    commitSiteChanges(siteId);
  }

  public void commitSiteChanges(String siteId) throws ServiceException
  {
    String projectDocName = null;

    // Reserve site info for the site
    SiteInfo si = reserveSiteInfo(siteId, true);
    // The site info is held only to check permission and read the docName; the checkin runs after
    // release.
    try
    {
      // With the legacy flag set, no permission check is made here.
      if (!m_bUseLegacyCommitSiteSecurity)
      {
        // 2: write permission
        verifyNodeSecurity(getProjectRootNode(si), 2);
      }
      projectDocName = si.m_dDocName;
    }
    finally
    {
      releaseSiteInfo(si, true);
    }

    // Checkin takes the checkin sync and the directory reservation itself, after the site
    // reservation is already released.
    if (null != projectDocName)
    {
      // Check in the project of the site
      handleAutoCheckinForProjects(projectDocName);
    }
  }

  /** Commit site by doc name */
  protected void commitSiteChangesByDocName(String projectDocName) throws ServiceException
  {
    // An unknown docName is ignored silently.
    SiteInfo si = getSiteInfoForDocName(projectDocName);
    if (null != si)
    {
      String siteId = si.m_siteId;
      commitSiteChanges(siteId);
    }
  }

  /**
   * Fills a mapping of Site Studio revision class identifiers
   * to their document names.
   * @param map hashtable, filled with Site Studio rev class identifiers as
   * keys and their document names as values.
   * @throws ServiceException
   */
  protected static void populateRevClassIDToDocNameMap(Hashtable map)
    throws ServiceException
  {
    // Reserve the site info map.
    reserveSiteInfoMap(false);
    // Only entries with non-null rev class id and docName are added; a later site with the same
    // rev class id replaces an earlier one.
    try
    {
      // Get an enumeration of values in the SS site id to site info map.
      Enumeration siteInfoElements = m_htSiteIdToSiteInfo.elements();

      // Iterate over these values, adding entries to our return map.
      while (null != siteInfoElements && siteInfoElements.hasMoreElements())
      {
        // Get the next element from the enumeration collection.
        SiteInfo si = (SiteInfo) siteInfoElements.nextElement();
        if (si != null && si.m_dRevClassID != null && si.m_dDocName != null)
        {
          map.put(si.m_dRevClassID, si.m_dDocName);
        }
      }
    }
    catch(Exception e)
    {
      // Errors are printed and the map may be left partly filled.
      e.printStackTrace();  // We want to continue.
    }
    finally
    {
      releaseSiteInfoMap(false);  // End of read-only read of the site info map
    }
  }

  /** Retrieve meta information about a site after checking read access to it */
  public void getSiteMetaInfo() throws ServiceException
  {
    String siteId = m_binder.getLocal("siteId");

    SiteInfo si = reserveSiteInfo(siteId, false);
    try
    {
      // 1: read permission
      verifyNodeSecurity(getProjectRootNode(si), 1);

      // Only the project docName is returned, and only after the read check passes.
      String projectDocName = si.m_dDocName;

      // The project doc name
      m_binder.putLocal("dDocName", projectDocName);
    }
    finally
    {
      releaseSiteInfo(si, false);
    }
  }

  /** Get the list of all sites */
  public void getAllSites() throws ServiceException, DataException
  {
    boolean bFailOldClient = false;

    // The first action parameter, parsed as a boolean defaulting to false, lets a service
    // definition reject old clients outright.
    if (m_currentAction.getNumParams() > 0)
    {
      bFailOldClient = StringUtils.convertToBool(m_currentAction.getParamAt(0), false);
    }

    // If the parameter is set, fail this service.
    if (bFailOldClient)
    {
      String msg = LocaleUtils.encodeMessage("csSSFailedGetAllSitesOldClient", null);
      throw new ServiceException(msg);
    }

    // Default the sites local prefix if not present.
    String sitesLocalPrefix = m_binder.getLocal("ssSitesLocalPrefix");
    // A missing or empty prefix becomes "site", whereas getAllUserSites() passes null.
    if (sitesLocalPrefix == null || sitesLocalPrefix.length() == 0)
    {
      sitesLocalPrefix = "site";
    }

    getAllUserSites(sitesLocalPrefix);
  }

  /** Get the list of sites for the current user (produces a result set,
   *  SiteIds by default, and the number of sites in numSites).
   */
  public void getAllUserSites() throws ServiceException, DataException
  {
    getAllUserSites(null);
  }

  public void getAllUserSites(String sitesLocalPrefix) throws ServiceException, DataException
  {
    DataBinder context = m_binder;

    // The result set name defaults to SiteIds and sorting defaults to on.
    String siteIdsRS = context.getLocal("ssSitesResultSet");
    if (null == siteIdsRS || 0 == siteIdsRS.length())
    {
      siteIdsRS = "SiteIds";
    }
    boolean bSort = StringUtils.convertToBool(context.getLocal("sort"), true);

    // Bit 1: internal sites, bit 2: external sites
    int flags = 3;

    // Example: externalSitesOnly clears bit 1, leaving 2 (external only); setting both options
    // leaves 0.
    if (StringUtils.convertToBool(context.getLocal("externalSitesOnly"), false))
    {
      flags &= ~1;
    }
    if (StringUtils.convertToBool(context.getLocal("internalSitesOnly"), false))
    {
      flags &= ~2;
    }

    // The site count is stored under numSites in the binder.
    getAllUserSitesEx(siteIdsRS, bSort, flags, sitesLocalPrefix, "numSites");
  }

  /*
   * Serves site hierarchy queries and node property edits for the sites held in the shared static
   * siteId-to-SiteInfo map. Service entry points read parameters from m_binder local data and write
   * their results back there. Other handlers can call the overloads that take explicit arguments.
   * Each site access is reserved and then released in a finally block, so the reservation is dropped
   * even when a lookup throws; writes pass true and reads pass false. Site listing flows
   * getAllSiteIds → getAllSiteIdsForUser → getAllUserSitesResultSet → getAllUserSitesEx. Property
   * writes flow setNodePropertyEx → setNodeProperty, which runs a pre-set plugin filter, validates
   * the value, edits the element attribute, then refreshes id maps and fires change filters.
   */


	/**
	 * Returns a resultset (named by resultSetName) containing info about all user sites.
	 *
	 * @param resultSetName Create a resultset with this name
	 * @param sortByLabel Sort resultset by label in ascending order
	 * @param filterFlags 1=include internal sites, 2=include external sites, 1|2=include both
	 * @param ssSiteIdPrefix Create local data entries to hold the siteIds.
	 * @param ssSiteIdsCount Create a local data entry to hold the # of siteids in resultset.
	 */
	public void getAllUserSitesEx(String resultSetName, boolean sortByLabel, int filterFlags,
		String ssSiteIdPrefix, String ssSiteIdsCount) throws ServiceException, DataException
	{
		// The result set is added to the binder before sorting; since it is the same object, the
		// sort below is seen through the binder too.
		DataResultSet userSitesResultSet = getAllUserSitesResultSet(filterFlags);
		m_binder.addResultSet(resultSetName, userSitesResultSet);

		if (sortByLabel)
			SSCommon.sortResultSet(userSitesResultSet, new String[] { SITE_IDS_FIELD_NAMES[1] }, true);

		//if there's to be a local data entry for each siteId in the resultset
		if ((ssSiteIdPrefix != null) && (ssSiteIdPrefix.length() > 0))
		{
			FieldInfo siteIdFI = new FieldInfo();
			// getFieldInfo fills siteIdFI with the column index and returns false when there is no
			// such column, in which case no per-site entries are written.
			if (userSitesResultSet.getFieldInfo(SITE_IDS_FIELD_NAMES[0], siteIdFI))
			{
				//put an entry in local data for each siteId in resultset.
				int i = 0;
				// Rewinds the cursor and walks every row; with prefix "ssSiteId" and two rows this
				// writes ssSiteId0 and ssSiteId1 in the sorted order.
				userSitesResultSet.first();
				while (userSitesResultSet.isRowPresent())
				{
					String id = userSitesResultSet.getStringValue(siteIdFI.m_index);
					m_binder.putLocal(ssSiteIdPrefix + i, id);
					i++;
					userSitesResultSet.next();
				}
				// Rewinds again so later readers of the result set start from the first row.
				userSitesResultSet.first();
			}
		}

		// The count is stored as a string, e.g. "2" for two rows, and reflects the filtered and
		// not the total number of sites.
		if ((ssSiteIdsCount != null) && (ssSiteIdsCount.length() > 0))
			m_binder.putLocal(ssSiteIdsCount, "" + userSitesResultSet.getNumRows());
	}

	/**
	 * Returns a result set containing information about all sites with siteIds that can
	 * be retrieved given the caller's privileges.
	 *
	 * @param filterFlags 1=include internal sites, 2=include external sites, 1|2 -> include both
	 */
	protected DataResultSet getAllUserSitesResultSet(int filterFlags) throws ServiceException
	{
		// These ids are already limited to sites whose siteId property could be read.
		Vector ids = getAllSiteIdsForUser();

		DataResultSet drsUserSites = new DataResultSet(SITE_IDS_FIELD_NAMES);
		for (int i = 0; i < ids.size(); ++i)
		{
			String id = (String)ids.elementAt(i);
			// Each site is reserved for the duration of one row and released in the finally block
			// below, so a failure on one site still releases it before the exception propagates.
			SiteInfo siteInfo = reserveSiteInfo(id, false, m_workspace, true);
			try
			{
				// The empty row has one slot per column; slots not set below keep whatever
				// createEmptyRow put there.
				Vector siteData = drsUserSites.createEmptyRow();
				siteData.setElementAt(id, 0);
				String label = getSiteLabelAllowMissing(siteInfo);
				// A missing or empty label falls back to the siteId, so the label column is never
				// empty for a listed site.
				if ((label == null) || (label.length() == 0))
					label = id;
				siteData.setElementAt(label, 1);

				Node projectRootNode = getProjectRootNode(siteInfo);
				String siteType = getNodePropertyAllowMissing(projectRootNode, "siteType");
				if (siteType != null)
					siteData.setElementAt(siteType, 2);

				// On-demand sites get no root node id.
				if (!siteInfo.m_isOnDemand)
				{
					//get the nodeId of the root node
					Node rootNode = getHierarchyRootNode(siteInfo);
					String rootId = getNodePropertyAllowMissing(rootNode, "nodeId");
					if (rootId != null)
						siteData.setElementAt(rootId, 3);
				}

				// A missing or unparsable external property counts as false, so such sites are
				// treated as internal.
				boolean isExternal = StringUtils.convertToBool((getNodePropertyAllowMissing(
					projectRootNode, "external")), false);
				siteData.setElementAt(isExternal ? "true" : "false", 4);

				//Filter sites...
				if ( (isExternal && ((filterFlags & 2) == 2)) ||
					 (!isExternal && ((filterFlags & 1) == 1)))
				{
					// A row is kept only when its kind matches a flag bit: filterFlags 1 keeps
					// internal sites, 2 keeps external ones, 3 keeps both, and 0 keeps none.
					drsUserSites.addRow(siteData);
				}
			}
			finally
			{
				// Released on every iteration, including when building the row throws.
				releaseSiteInfo(siteInfo, false);
			}
		}
		return drsUserSites;
	}

	/**
	 * Holds the map reservation across the whole probe loop; getAllSiteIds takes its own
	 * reservation inside this one.
	 */
	Vector getAllSiteIdsForUser() throws ServiceException
	{
		Vector filteredSiteIds = new Vector();
		reserveSiteInfoMap(false);
		try
		{
			Vector allSiteIds = getAllSiteIds();
			for (int i = 0; i < allSiteIds.size(); ++i)
			{
				String id = (String)allSiteIds.elementAt(i);
				try
				{
					// The site is listed only if its siteId property can be read.
					getSiteProperty(id, "siteId");
					filteredSiteIds.addElement(id);
				}
				catch (ServiceException serviceException)
				{
					// A site whose property cannot be read is traced and left out, so one failing
					// site does not fail the whole listing.
					SystemUtils.trace("jalvivex", serviceException.getMessage());
				}
			}
		}
		finally
		{
			releaseSiteInfoMap(false);
		}

		return filteredSiteIds;
	}

	/**
	 * Order follows Hashtable enumeration, so callers must not rely on it.
	 */
	public static Vector getAllSiteIds() throws ServiceException
	{
		Vector allSiteIds = new Vector();
		reserveSiteInfoMap(false);
		try
		{
			Enumeration siteInfoEnum = m_htSiteIdToSiteInfo.elements();
			while (siteInfoEnum.hasMoreElements())
				allSiteIds.addElement(((SiteInfo)siteInfoEnum.nextElement()).m_siteId);
		}
		catch (Exception e)
		{
			// Any failure is printed and the ids gathered so far are still returned, so the list
			// may be partial.
			System.out.println("Failed to enumerate siteId Hashtable.");
			e.printStackTrace();
		}
		finally
		{
			releaseSiteInfoMap(false);
		}
		return allSiteIds;
	}

	protected void filterOutExternalSites(Vector v)
	{
		if (v != null)
		{
			// Walks backward so removing index i does not shift the indexes still to be visited;
			// for size 3 it checks 2, then 1, then 0.
			for (int i = v.size()-1; i >= 0; i--)
			{
				try
				{
					if (isSiteExternal((String)v.elementAt(i)))
						v.removeElementAt(i);
				}
				catch (Exception e)
				{
					// A site whose lookup throws is logged and left in the vector.
					SystemUtils.dumpException("jalvivex", e);
				}
			}
		}
	}

	/**
	 * Reads the site info via getSiteInfoEx without the reserve/release pair used elsewhere; a
	 * site with no project root node reports false.
	 */
	public boolean isSiteExternalWithoutLocking(String siteId)  throws ServiceException
	{
		boolean isExternal = false;
		SiteInfo siteInfo = getSiteInfoEx(siteId);
		Node projectRootNode = getProjectRootNode(siteInfo);
		if (projectRootNode != null)
			isExternal = StringUtils.convertToBool((getNodePropertyAllowMissing(projectRootNode, "external")), false);
		return isExternal;
	}

	public boolean isSiteExternal (String siteId)  throws ServiceException
	{
		// Reads the property through getSiteProperty, and a missing or unparsable value counts as
		// false.
		boolean val = StringUtils.convertToBool((getSiteProperty(siteId, "external", false)), false);
		return val;
	}

	/**
	 *	Returns the nodeId of the first node in a given site.
	 *   Unlike the other site-indicated services, this one doesn't
	 *   take a parent nodeId as a parameter, since there's really
	 *   nothing to distinguish a root project node associated with a
	 *   site -- it's just the root node of the project.
	 *
	 * 	Input DataBinder parameters:
	 *   <br> siteId: ID associated with site whose first node we want.
	 */
	public void getFirstNodeId() throws ServiceException
	{
		// Service entry point: reads siteId, always checks read access on the root node, and
		// writes the result to firstId.
		String firstId = getFirstNodeId(m_binder.getLocal("siteId"), true);
		m_binder.putLocal("firstId", firstId);
	}

	/**
	 *   Refer to documentation for getFirstNodeId(). This method may be
	 *   called from other service handlers.
	 */
	public String getFirstNodeId(String siteId, boolean checkSecurity) throws ServiceException
	{
		//Get pointer to the root node of the site.
		SiteInfo siteInfo = null;
		// A read reservation, released in the finally block even when the return value is produced
		// inside try.
		siteInfo = reserveSiteInfo(siteId, false);
		try
		{
			Node rootNode = getHierarchyRootNode(siteInfo);

			// Level 1 is the read level used throughout for lookups, and level 2 is used for
			// writes.
			if (checkSecurity)
				verifyNodeSecurity(rootNode, 1);

			// Uses the must-exist lookup rather than the allow-missing one used elsewhere, because
			// the caller expects an actual id here.
			String nodeId = getNodePropertyMustExist(rootNode, "nodeId");
			return nodeId;
		}
		finally
		{
			releaseSiteInfo(siteInfo, false);
		}
	}


	/**
	 *	Returns the nodeId of the nearest relative that the
	 *   user can access -- nodeids of inaccessible relatives are skipped.
	 *
	 * 	Input DataBinder parameters:
	 *   <br> siteId: site whose relations are of interest
	 *   <br> nodeId: nodeId of node whose relative's we want.
	 *   <br> relative: tag indicating specific relationship to nodeId.
	 */
	public void getRelativeNodeIdExternal() throws ServiceException
	{
		String siteId = m_binder.getLocal("siteId");
		String nodeId = m_binder.getLocal("nodeId");
		String relative = m_binder.getLocal("relative");
		// When ssRespectContribOnlyFlags is absent the flag defaults to true.
		boolean respectContribOnlyFlags = StringUtils.convertToBool((m_binder.getLocal("ssRespectContribOnlyFlags")), true);
		String relativeNodeId = getRelativeNodeId(siteId, nodeId, relative, respectContribOnlyFlags, true);
		m_binder.putLocal("relativeId", relativeNodeId);
	}

	public String getRelativeNodeIdInternal(String siteId, String nodeId, String relative) throws ServiceException
	{
		// Internal callers skip both the contributor-only flags and all access checks.
		return getRelativeNodeId(siteId, nodeId, relative, false, false);
	}

	/**
	 *	Returns the nodeId of the node that has a given relationship
	 *   to the indicated node.
	 *
	 * 	Input DataBinder parameters:
	 *   <br> siteId: ID associated with site whose nodes we're interested in,
	 *   <br> nodeId: ID associated with node whose relative nodeId we want.
	 *   <br> relative: defines "relative" concept -- e.g., child, sibling, etc.
	 *       See getRelativeNode for a list of acceptable strings.
	 */
	protected String getRelativeNodeId(String siteId, String nodeId, String relative, boolean respectContribOnlyFlags, boolean checkSecurity) throws ServiceException
	{
		String relativeId = null;
		SiteInfo siteInfo = reserveSiteInfo(siteId, false);
		try
		{
			Node node = getNode(siteInfo, nodeId);

			// Access to the starting node itself is checked before any relative is examined.
			if (checkSecurity)
				verifyNodeSecurity(node, 1);

			Node relativeNode = getRelativeNode(node, relative, respectContribOnlyFlags, checkSecurity);
			if (relativeNode != null)
				relativeId = getNodePropertyAllowMissing(relativeNode, "nodeId");
		}
		finally
		{
			releaseSiteInfo(siteInfo, false);
		}
		// Returns an empty string when there is no relative or it has no nodeId, so the service
		// always writes a non-null relativeId.
		return (relativeId == null)?"":relativeId;
	}

	/**
	 *	Returns the node that has a given relationship
	 *  to the indicated node.
	 *
	 *   <br> relative: one of "child", "parent", "prior" or "next".
	 */
	protected Node getRelativeNode(Node node, String relative, boolean respectContribOnlyFlags, boolean checkSecurity) throws ServiceException
	{
		// relative must be one of four exact, case-sensitive words; otherwise
		// createServiceException is called with csSSInvalidParam naming the parameter.
		if ((relative == null) || ((!relative.equals("child")) && (!relative.equals("parent")) && (!relative.equals("prior")) && (!relative.equals("next"))))
		{
			String ssErrorMessage = LocaleUtils.encodeMessage("csSSInvalidParam", null, "relative");
			m_service.createServiceException(null, ssErrorMessage);
		}

		Node relativeNode = null;

		if (relative.equals("child"))
		{
			// The loop has an empty body. It starts at the first child and, only when
			// checkSecurity is set, steps forward through siblings while the user lacks read
			// access. With children A (no access) and B (access) it yields B; if none are
			// accessible it yields null.
			for (relativeNode = getFirstChildSectionEx(node, respectContribOnlyFlags); checkSecurity && (relativeNode != null) && (!userHasNodeAccess(relativeNode, 1)); relativeNode = getSiblingSectionEx(relativeNode, true, respectContribOnlyFlags));
		}
		else if (relative.equals("parent"))
		{
			// Unlike the sibling cases, an inaccessible parent is not skipped over to a
			// grandparent; the result becomes null.
			relativeNode = getParentSection(node);
			if (checkSecurity && (relativeNode != null) && (!userHasNodeAccess(relativeNode, 1)))
				relativeNode = null;
		}
		else if (relative.equals("prior"))
		{
			// Same skipping loop as for child, but walking backward through siblings.
			for (relativeNode = getSiblingSectionEx(node, false, respectContribOnlyFlags); checkSecurity && (relativeNode != null) && (!userHasNodeAccess(relativeNode, 1)); relativeNode = getSiblingSectionEx(relativeNode, false, respectContribOnlyFlags));
		}
		else if (relative.equals("next"))
		{
			// Same skipping loop, walking forward from the node itself.
			for (relativeNode = getSiblingSectionEx(node, true, respectContribOnlyFlags); checkSecurity && (relativeNode != null) && (!userHasNodeAccess(relativeNode, 1)); relativeNode = getSiblingSectionEx(relativeNode, true, respectContribOnlyFlags));
		}
		return relativeNode;
	}

	/**
	 *	Returns the value of a node property; the value is removed
	 *   from local data if the property is missing.
	 *
	 * 	Input DataBinder parameters:
	 *   <br> siteId: ID associated with site whose nodes we're interested in,
	 *   <br> nodeId: ID associated with node to which the property is attached,
	 *   <br> property: name of property whose value we want.
	 *   <br> evaluateProperties: flag indicating whether or not to have the value evaluated
	 */
	public void getNodeProperty() throws ServiceException
	{
		// A missing property removes value from local data, so a value left from an earlier step
		// in the same request cannot be mistaken for the result.
		String value = getNodeProperty(m_binder.getLocal("siteId"), m_binder.getLocal("nodeId"), m_binder.getLocal("property"), true);
		if (value != null)
			m_binder.putLocal("value", value);
		else
			m_binder.removeLocal("value");
	}


	/**
	 *   Refer to documentation for getNodeProperty().  May be called by other
	 *   handlers.
	 */
	public String getNodeProperty(String siteId, String nodeId, String property, boolean checkSecurity) throws ServiceException
	{
		// evaluateProperties is read from m_binder even when another handler calls this overload,
		// and it defaults to true when absent.
		boolean evaluateProperties = StringUtils.convertToBool((m_binder.getLocal("evaluateProperties")), true);

		Node theNode = null;

		// null or empty property names are rejected through createServiceException before the site
		// is reserved.
		if ((property == null) || (property.equals("")))
		{
			String ssErrorMessage = LocaleUtils.encodeMessage("csSSInvalidPropertyName", null, property);
			m_service.createServiceException(null, ssErrorMessage);
		}

		SiteInfo siteInfo = null;
		siteInfo = reserveSiteInfo(siteId, false);
		try
		{
			theNode = getNode(siteInfo, nodeId);
			// The return happens inside try, and the finally block still releases the reservation.
			return getNodeProperty(siteInfo, theNode, property, checkSecurity, evaluateProperties);
		}
		finally
		{
			releaseSiteInfo(siteInfo, false);
		}
	}

	/**
	 *   Refer to documentation for getNodeProperty().  May be called by other
	 *   handlers.
	 */
	public String getNodeProperty(SiteInfo siteInfo, Node theNode, String property, boolean checkSecurity, boolean evaluateProperties) throws ServiceException
	{

		//Read access suffices because the node property is merely
		//being read and nothing is changing...
		if (checkSecurity)
			verifyNodeSecurity(theNode, 1);

		// The value may be null when the attribute is absent; evaluateCustomPropertyValue receives
		// it as is.
		String value = getNodePropertyAllowMissing(theNode, property);

		if (evaluateProperties)
			value = evaluateCustomPropertyValue(siteInfo, property, value);

		return value;
	}

	/**
	 *	Sets the value of a property; takes the same arguments
	 *   as getNodeProperty.  Any existing property with the same name
	 *   is overwritten.
	 *
	 * 	Input DataBinder parameters:
	 *   <br> siteId: site whose property we're setting,
	 *   <br> nodeId: nodeId to which the property is attached,
	 *   <br> property: name of property being set,
	 *   <br> value: value to assign to the property.
	 */
	public void setNodeProperty() throws ServiceException
	{
		// Uses the service's own binder; the batch path instead passes one built per item.
		setNodePropertyEx(m_binder);
	}

	void setNodePropertyEx(DataBinder binder) throws ServiceException
	{
		String property = binder.getLocal("property");
		// Null and empty names are rejected as well as id.
		if ((property == null) || (property.equals("")) ||
			/* we don't allow changing IDs this way */
			 (property.equals("id")))
		{
			String ssErrorMessage = LocaleUtils.encodeMessage("csSSInvalidPropertyName", null, property);
			m_service.createServiceException(null, ssErrorMessage);
		}

		String siteId = binder.getLocal("siteId");
		// A write reservation, paired with the releaseSiteInfo(siteInfo, true) in the finally
		// block.
		SiteInfo siteInfo = reserveSiteInfo(siteId, true);
		try
		{
			String nodeId = binder.getLocal("nodeId");
			Node theNode = getNode(siteInfo, nodeId);

			//Setting a node property requires write access.
			verifyNodeSecurity(theNode, 2);

			setNodeProperty(siteInfo, theNode, property, binder.getLocal("value"));

			// The project is marked out of date after every successful set, before any URL-folder
			// or region follow-up.
			setProjectOutOfDate(siteInfo);
			// A urlDirName change triggers a folder check for the site through SSUrlMap.
			if (property.equals("urlDirName"))
				SSUrlMap.checkSiteFolder(m_service, siteInfo.m_siteId);

			if (property.equals("primaryUrl") ||
				property.equals("secondaryUrl") ||
				property.equals("primaryPlaceholderDefinitionUrl") ||
				property.equals("secondaryPlaceholderDefinitionUrl") ||
				property.equals("primaryTemplateUrl") ||
				property.equals("secondaryTemplateUrl"))
			{
				// For URL-related properties, the region association entries cached for this
				// nodeId and property are cleared.
				siteInfo.m_regionAssociationInfo.clearEntries(nodeId, property);
			}
		}
		finally
		{
			releaseSiteInfo(siteInfo, true);
		}

		// Runs after the site is released and only when the set above did not throw; properties
		// that affect the navigation script mark the site's JS out of date.
		if (SSCustomProperties.dirtiesNavJS(property))
			setJSOutOfDateFlag(siteId, true);
	}

	/**
	 *	Sets the indicated property; logic in this method assumes node has
	 *   already been locked, otherwise access control may not behave as intended.
	 *
	 * 	Input DataBinder parameters:
	 *   <br> nodeId: ID associated with node whose property should be set,
	 *   <br> property: name of property to set,
	 *   <br> value: value to be assigned to node's property.
	 */
	protected void setNodeProperty(SiteInfo siteInfo, Node targetNode, String property, String value) throws ServiceException
	{
		if (SystemUtils.m_verbose)
			SystemUtils.trace("jalvivex", "Setting node property: " + property);

		// The name must pass SSCommon's legality check before the node is touched.
		if (!(SSCommon.isLegalCustomPropertyName(property)))
		{
			String ssErrorMessage = LocaleUtils.encodeMessage("csSSInvalidPropertyName", null, property);
			m_service.createServiceException(null, ssErrorMessage);
		}

		// Only Element nodes can carry attributes; for any other node the call does nothing.
		if (targetNode instanceof Element)
		{
			Element targetElement = (Element)targetNode;
			// A nonzero return from the pre-set filter cancels the change entirely: no attribute
			// edit, map refresh or notification.
			if (preSetNodeProperty(siteInfo, targetNode, property, value)!=0)
				return;

			//The pre-method above can rewrite the property change value so that
			//the element manipulation behaves in different ways.
			//If the value is null -- i.e., the absence of a value -- then we
			//remove the property.
			value = m_binder.getLocal("JalviVex_value");

			//Make sure the node property being set is legal!
			validateCustomNodePropertyValue(property, value);

			//Otherwise, simply set the property
			String oldValue = getNodePropertyAllowMissing(targetNode, property);
			// Old values are captured before the change so the id maps can be rekeyed and
			// notifications can report both values.
			String oldNodeId = getNodePropertyAllowMissing(targetElement, "nodeId");

			// preSetNodeProperty removed JalviVex_value when the incoming value was null, so a
			// null value removes the attribute unless a filter supplied one.
			if (value == null)
			{
				targetElement.removeAttribute(property);
			}
			else
			{
				//Ensure nodeId is unique
				if ((property.equals("nodeId")) && (!isNodeIdUnique(value)))
				{
					// Uniqueness is checked only when nodeId itself is being set.
					String msg = LocaleUtils.encodeMessage("csSSNodeIdIsNotUnique", null, value);
					throw new ServiceException(msg);
				}

				targetElement.setAttribute(property, value);
			}

			// Read after the change: renaming nodeId "a" to "b" gives oldNodeId "a" and newNodeId
			// "b".
			String newNodeId = getNodePropertyAllowMissing(targetNode, "nodeId");
			// With no siteInfo the attribute is still changed, but no maps are refreshed and no
			// notifications are sent.
			if (siteInfo != null)
			{
				//If one of the "Id" properties is being modified, we have to update
				//the node id maps.
				if ((property.equals("urlDirName")) || (property.equals("label")) ||
					 (property.equals("nodeId"))     || (property.equals( "siteId")	))
				{
					refreshNodeIdMaps(siteInfo, oldNodeId, newNodeId, targetElement);
				}

				// Notify of changes that affect the node's URL.
				if (property.equalsIgnoreCase("primaryUrl") || property.equalsIgnoreCase("secondaryUrl") ||
					property.equalsIgnoreCase("label") || property.equalsIgnoreCase("nodeId") ||
					property.equalsIgnoreCase("urlDirName") || property.equalsIgnoreCase("urlPageName"))
				{
					// The URL-property test is case-insensitive, whereas the map-refresh test
					// above uses exact matches.
					String relativeNodeId = getSiteRelativeUrl(siteInfo.m_siteId, targetNode);
					notifyUrlPropertyChange(siteInfo.m_siteId, newNodeId, property, value, oldValue, relativeNodeId);
				}

				// When the siteLabel is changed, we need to refresh the site menus
				if (property.equals("siteLabel"))
					SSCommon.refreshContentServerMenus(m_service);

				// The general notification fires for every applied change, after any URL-specific
				// one.
				notifyPropertyChange(siteInfo.m_siteId, newNodeId, property, value, oldValue);
			}
		}
	}

	/**
	 * Verification of node properties that are special. For example, UrlDirName, nodeId,
	 * String with no characters are not allowed
	 */
	void validateCustomNodePropertyValue(String property, String value) throws ServiceException
	{
		boolean isLegal = true;

		// A slash in urlDirName is accepted only when AllowFullUrlDirSpec is true; a null value
		// passes.
		if (property.equals("urlDirName"))
		{
			// If Full UrlDirName is not allowed, and a slash is being set as virtual directory name
			if ((value != null) && (value.indexOf('/') >= 0) &&
				(SharedObjects.getEnvValueAsBoolean("AllowFullUrlDirSpec", false) == false))
				isLegal = false;
		}
		//If setting dSecurityGroup, make sure group is accessible by the current user.
		else if (property.equals("dSecurityGroup"))
		{
			// When no user data is available the group value is accepted without checking.
			UserData userData = m_service.getUserData(); //Always get current user's data.

			//Accept the value if we couldn't get user data.
			if (userData != null)
			{
				Vector usersGroups = new Vector();
				Hashtable usersGroupPrivileges = new Hashtable();
				// Collects the groups the user holds at privilege level 2; the value must be a key
				// of that privilege map, while null passes.
				SecurityUtils.determineGroupsAccessible(userData, 2,
					usersGroups, usersGroupPrivileges);

				//the group must be among those accessible to the caller.
				if ((value != null) && (!usersGroupPrivileges.containsKey(value)))
					isLegal = false;
			}
		}
		else if (property.equals("siteId"))
		{
			// siteId must be non-empty, checkSiteIdChars must return a negative result, and the
			// length must not exceed SSMaxSiteIdLength, which defaults to 30.
			if ((value == null) || (value.length() == 0) ||
				(checkSiteIdChars(value) >= 0) ||
				(value.length() > SharedObjects.getEnvironmentInt("SSMaxSiteIdLength", 30)))
				isLegal = false;
		}
		else if (property.equals("nodeId"))
		{
			// nodeId follows the siteId rules, must also contain no space, and is limited by
			// SSMaxNodeIdLength, which defaults to 30.
			if ((value == null) || (value.length() == 0) || (checkSiteIdChars(value) >= 0) ||
				(value.indexOf(' ') >= 0) || (value.length() > SharedObjects.getEnvironmentInt("SSMaxNodeIdLength", 30)))
				isLegal = false;
		}
		else if (property.equals("errorNodeId"))
		{
			if (value != null)
			{
				// errorNodeId may be null, which clears it, but a non-null value follows the
				// nodeId rules.
				if ((value.length() == 0) || (checkSiteIdChars(value) >= 0) ||
				(value.indexOf(' ') >= 0) || (value.length() > SharedObjects.getEnvironmentInt("SSMaxNodeIdLength", 30)))
				isLegal = false;
			}
		}
		else if ((property.equals("label")) || (property.equals("siteLabel")))
		{
			// Labels cannot be removed: a null value is illegal.
			if (value == null)
				isLegal = false;
		}
		else if (property.equals("maxAge"))
		{
			// Besides "0", only a positive integer without a leading zero passes. At i = 0 the
			// digit must be 1 to 9, and later characters must be digits. So "120" passes, while
			// "012" and "1a" fail.
			if ((value != null) && (!value.equals("0")))
			{
				for (int i = 0; isLegal && (i < value.length()); ++i)
				{
					int strIndex = "0123456789".indexOf(value.charAt(i));
					if (((strIndex < 0) || (i <= 0)) && ((strIndex <= 0) || (i != 0)))
						isLegal = false;
				}
 			}
		}
		else if (property.equals("external"))
		{
			if (value != null)
			{
				// Non-null values must be one of the boolean spellings accepted by
				// isBooleanString.
				isLegal = isBooleanString(value);
			}
		}
		else if (property.equals("readyToReplicate"))
		{
			if (value != null)
			{
				// Same rule as for external.
				isLegal = isBooleanString(value);
			}
		}


		//Don't bother checking for null value because not all
		//custom properties require a value.

		if (!isLegal)
		{
			// The error message carries both the rejected value and the property name.
			String ssErrorMessage = LocaleUtils.encodeMessage("csSSIllegalNodePropertyValue", null, value, property);
			m_service.createServiceException(null, ssErrorMessage);
		}
	}

	/**
	 * Test that a string represents a boolean.
	 */
	static public boolean isBooleanString(String value)
	{
		boolean retVal = false;
		// Accepts "0" and "1" exactly, and T, F, True and False in any case; so "TRUE" passes
		// while "yes" and null fail.
		if ((value != null) && (value.equals("0") || value.equals("1") ||
			value.equalsIgnoreCase("T") ||
			value.equalsIgnoreCase("F") ||
			value.equalsIgnoreCase("True") ||
			value.equalsIgnoreCase("False")))
		{
			retVal = true;
		}
		return retVal;
	}

	/**
	 *	Notify that one of the Url characteristics has changed. They are:
	 *	1) primaryUrl
	 * 	2) secondaryUrl
	 *	3) urlDirName
	 *	4) urlPageName
	 *	5) label
	 *	6) nodeId
	 *  The following are set in the service databinder for the plugin filter:
	 *	a) siteId
	 *  b) nodeId
	 *  c) property
	 *  d) value
	 *  e) oldValue
	 *  f) siteRelativeUrl
	 */
	protected void notifyUrlPropertyChange(String siteId, String nodeId, String property, String value, String oldValue, String siteRelativeUrl)
	{
		// Local data is cloned and then restored in finally, so the keys set here and anything the
		// filter writes do not leak into the caller's binder.
		Properties originalProperties = (Properties)m_binder.getLocalData().clone();
		try
		{
			m_binder.putLocal("siteId", siteId);
			if (nodeId != null)
				m_binder.putLocal("nodeId", nodeId);
			m_binder.putLocal("property", property);
			if (value != null)
				m_binder.putLocal("value", value);
			if (oldValue != null)
				m_binder.putLocal("oldValue", oldValue);
			if (siteRelativeUrl != null)
				m_binder.putLocal("siteRelativeUrl", siteRelativeUrl);
			// Filter failures are only printed; the property change has already been applied and
			// is not undone.
			PluginFilters.filter("JalviVexPropertyChange", m_service.getWorkspace(), m_binder, m_service);
		}
		catch (ServiceException se)
		{
			se.printStackTrace();
		}
		catch (DataException e)
		{
			e.printStackTrace();
		}
		finally
		{
			//Restore service's original databinder.
			m_binder.setLocalData(originalProperties);
		}
	}

	protected int preSetNodeProperty(SiteInfo siteInfo, Node targetNode, String property, String value)
	{
		int rc = 0;
		try
		{
			// Each key is removed before it is set, so a null input leaves the key absent instead
			// of holding a stale value. Unlike the notify methods, these keys are not restored
			// afterwards; setNodeProperty reads JalviVex_value back from m_binder.
			m_binder.removeLocal("JalviVex_siteId");
			if ((siteInfo != null) && (siteInfo.m_siteId != null))
				m_binder.putLocal("JalviVex_siteId", siteInfo.m_siteId);

			String nodeId = getNodePropertyAllowMissing(targetNode, "nodeId");
			m_binder.removeLocal("JalviVex_nodeId");
			if (nodeId != null)
				m_binder.putLocal("JalviVex_nodeId", nodeId);

			m_binder.removeLocal("JalviVex_property");
			if (property != null)
				m_binder.putLocal("JalviVex_property", property);

			m_binder.removeLocal("JalviVex_value");
			if (value != null)
				m_binder.putLocal("JalviVex_value", value);

			// Any exception is logged and 0 is returned, which lets setNodeProperty proceed with
			// the change.
			rc = PluginFilters.filter("JalviVexPreSetNodeProperty", m_workspace, m_binder, m_service);
		}
		catch (Exception e)
		{
			SystemUtils.dumpException(null, e);
		}
		return rc;
	}

	/**
	 * This method calls the plugin filter "JalviVexNodePropertyChange".
	 * The following parameters are set in the service databinder so that a plugin filter can access them
	 *  a)siteId
	 *  b)nodeId
	 *  c)property
	 *  d)value
	 *  e)oldValue
	 */
	protected void notifyPropertyChange(String siteId, String nodeId, String property, String value, String oldValue)
	{
		// Same save-and-restore of local data as in notifyUrlPropertyChange; here failures are
		// dumped to the log rather than printed.
		Properties originalProperties = (Properties)m_binder.getLocalData().clone();
		try
		{
			if (siteId != null)
				m_binder.putLocal("siteId", siteId);
			if (nodeId != null)
				m_binder.putLocal("nodeId", nodeId);
			if (property != null)
				m_binder.putLocal("property", property);
			if (value != null)
				m_binder.putLocal("value", value);
			if (oldValue != null)
				m_binder.putLocal("oldValue", oldValue);
			PluginFilters.filter("JalviVexNodePropertyChange", m_service.getWorkspace(), m_binder, m_service);
		}
		catch (ServiceException se)
		{
			SystemUtils.dumpException(null, se);
		}
		catch (DataException e)
		{
			SystemUtils.dumpException(null, e);
		}
		finally
		{
			//Restore service's original databinder.
			m_binder.setLocalData(originalProperties);
		}
	}

	/**
	 *   Sets a large number of properties in different nodes in the
	 *   same site.
	 *
	 * 	Input DataBinder parameters:
	 * 	<br> siteId: ID associated with site on which all properties
	 *            are acting.
	 *   <br> nodeIdn: if this parameter is present,
	 * 	          then 'propertyn' and optionally 'valuen' must
	 *            be present.
	 * 	<br> propertyn: if nodeIdn is present, then this property must
	 *            be present; propertyn indicates the property's name.
	 * 	<br> valuen: if nodeIdn is present and this parameter
	 * 	          is present, this property's value is retrieved
	 *            from 'valuen'.  If this parameter is not present,
	 *            then the value is assumed to be empty.
	 *
	 *   <br> <b>Note:</b> Parameters with embedded n's must start with
	 *             0 and be numbered consecutively.  Thus:
	 *             nodeId0, property2, nodeId3....
	 *             are all illegal!
	 */
	public void setNodesProperties() throws ServiceException
	{
		// Iterative mode is the default; atomic mode is used only when SSUseMultiPropertyWrites is
		// true.
		if (!SharedObjects.getEnvValueAsBoolean("SSUseMultiPropertyWrites", false))
			setNodesPropertiesIteratively();
		else
			setNodesPropertiesAtomic();
	}

	/**
	 * Changes a set of properties on a set of nodes in a site.  All operations
	 * are done iteratively so that the process stops with an error at the first failure.
	 */
	public void setNodesPropertiesIteratively() throws ServiceException
	{
		// Declared outside try so the finally block can report how many items completed.
		int i = 0;
		try
		{
			String nodeId = null, property = null, value = null;

			String siteId = m_binder.getLocal("siteId");

			//The loop below relies on counters to determine if there are more
			//properties to process in the batch.
			while ((siteId != null) &&
				   ((nodeId = m_binder.getLocal("nodeId" + i)) != null) &&
				   ((property = m_binder.getLocal("property" + i)) != null))
			{
				// A missing valueN becomes a null value, which setNodeProperty treats as removing
				// the attribute, or as an error for labels.
				value = m_binder.getLocal("value" + i);
				// A fresh binder per item means setNodePropertyEx sees only this item's siteId,
				// nodeId, property and value.
				DataBinder binder = new DataBinder();
				binder.putLocal("siteId", siteId);
				binder.putLocal("nodeId", nodeId);
				binder.putLocal("property", property);
				if (value != null)
					binder.putLocal("value", value);

				// Set again on every item from SSAllowDelayedProjectWrites, which defaults to
				// false.
				m_service.setConditionVar("JalviVexDelayProjectWrite",
					SharedObjects.getEnvValueAsBoolean("SSAllowDelayedProjectWrites", false));

				setNodePropertyEx(binder);
				// Incremented only after a successful set; if item 2 fails, rowsProcessed becomes
				// "2". Because items are read by consecutive index, a gap such as a missing
				// nodeId1 ends the batch.
				++i;
			}
		}
		finally
		{
			// Runs even when an item throws, so the count and the delayed write are handled on
			// both success and failure.
			m_binder.putLocal("rowsProcessed", "" + i);
			finishDelayedWrite();
		}
	}


  /*
   * Serves site-hierarchy requests by reading and writing attributes on nodes of a site's hierarchy
   * DOM, which is held in a SiteInfo. Each entry point follows the same shape: take the site id from
   * the binder, reserve the SiteInfo, look up the node, verify node security, read or write
   * attributes, then release the reservation in a finally block with the same flag it was reserved
   * with. Writers mark the project out of date and, when a property affects navigation, set the JS
   * out-of-date flag after the release. Results go back as m_binder locals or as result sets such as
   * JalviVexNavNodes, whose parsed form is cached on the SiteInfo separately for contributor and
   * normal mode.
   */
/**
 * JalviVex hierarchy service handler class
 */

	/**
	 * Used to set properties on the nodes of the site hierarchy XML. Allows a number of
	 * properties to be "atomically" set.
	 * <code>nodeId</code>n - specifies the node on which to set the property.
	 * <code>property</code>n - name of the property (for n from 0 to the max number of
	 * properties) <code>value</code>n - value of the property (for n from 0 to the max number of
	 * properties) <code>rowsProcessed</code> - (OUT var) number of properties set
	 * 
	 */
	public void setNodesPropertiesAtomic() throws ServiceException
	{
		// Counts the rows applied. It is visible in both finally blocks, so rowsProcessed and the
		// follow-up checks see how far the loop got even when a later row fails.
		int iRow = 0;
		// Set inside the reservation but acted on only after releaseSiteInfo, so the JS flag is
		// never raised while the site is held.
		boolean isOutOfDateDirty = false;

		String siteId = SSCommon.getRequiredLocal( m_binder, "siteId" );
		// Reserved with true and released with true in the outer finally; every row in the batch
		// is applied under this single reservation.
		SiteInfo siteInfo = reserveSiteInfo( siteId, true);
		try
		{
			String nodeId;
			String property;

			String value;
			Node node;
			// Records node ids already security-checked, so a node named by several rows is
			// verified only once; the stored value is only a marker.
			Map<String, Object> nodesChecked = new HashMap<String, Object>();

			try
			{
				// Rows are read as nodeId0/property0/value0, nodeId1/..., and the loop stops at
				// the first index missing either nodeId or property, so a gap ends the batch. For
				// example, with rows 0 and 1 present and row 2 missing its nodeId, the loop stops
				// with iRow = 2 even if row 3 exists.
				while( ( nodeId = m_binder.getLocal( "nodeId" + iRow ) ) != null
						&& ( property = m_binder.getLocal( "property" + iRow ) ) != null)
				{
					// value is null when valueN is absent, and it is passed to setNodeProperty as
					// is.
					value = m_binder.getLocal( "value" + iRow );
					node = getNode( siteInfo, nodeId );

					// Ensure that we don't set any property named "id" or with an illegal name
					if( property == null || property.equals( "" ) || property.equals( "id" )
							|| !SSCommon.isLegalCustomPropertyName( property ) )
					{
						String action = LocaleUtils.encodeMessage( "csSSInvalidPropertyName", null,
								property );
						m_service.createServiceException( null, action );
					}

					// verify security on the node if that hasn't been done yet
					if( !nodesChecked.containsKey( nodeId ) )
					{
						// Checked before the first write to this node. A failure here leaves
						// earlier rows already applied, and the finally still processes those iRow
						// rows.
						verifyNodeSecurity( node, 2 );
						nodesChecked.put( nodeId, Boolean.TRUE );
					}

					setNodeProperty( siteInfo, node, property, value );
					// Incremented only after setNodeProperty returns, so iRow counts the rows
					// actually applied.
					iRow++;
				}
			}
			finally
			{
				// This (success or error case) may have changed the hierarchy.
				if( iRow > 0 )
				{
					// Runs only when at least one row was applied, so a batch that fails on its
					// first row leaves the project state untouched.
					setProjectOutOfDate( siteInfo );

					// check for key entries which could change address mapping
					for( int i = 0; i < iRow; i++ )
					{
						// Re-reads the same binder keys as the main loop; these null checks mirror
						// its stop condition.
						nodeId = m_binder.getLocal( "nodeId" + i );
						if( nodeId == null )
						{
							break;
						}
						property = m_binder.getLocal( "property" + i );
						if( property == null )
						{
							break;
						}

						// determine if site folder name changed
						if( property.equals( "urlDirName" ) )
						{
							// Called once per urlDirName row, so two such rows in one batch check
							// the folder twice.
							SSUrlMap.checkSiteFolder( m_service, siteInfo.m_siteId );
						}

						if( property.equals( "primaryUrl" ) || property.equals( "secondaryUrl" )
								|| property.equals( "primaryPlaceholderDefinitionUrl" )
								|| property.equals( "secondaryPlaceholderDefinitionUrl" )
								|| property.equals( "primaryTemplateUrl" )
								|| property.equals( "secondaryTemplateUrl" ) )
						{
							// A change to any URL-type property clears the region association
							// entries kept for that node and property.
							siteInfo.m_regionAssociationInfo.clearEntries( nodeId, property );
						}

						if( SSCustomProperties.dirtiesNavJS( property ) )
						{
							// Only records the need here; the flag itself is set after the
							// reservation is released.
							isOutOfDateDirty = true;
						}
					}
				}
			}
		}
		finally
		{
			// Written on every outcome, so when an exception escapes a caller can still see how
			// many leading rows took effect.
			m_binder.putLocal( "rowsProcessed", iRow + "" );

			// Clean-up.
			releaseSiteInfo( siteInfo, true);

			// Done outside of the SiteInfo reservation.
			if( isOutOfDateDirty )
			{
				// Uses the plain siteId because the SiteInfo has already been released at this
				// point.
				setJSOutOfDateFlag( siteId, true );
			}
		}
	}

	/**
	 * Returns one row per node, from nodeId up to the top of the hierarchy, each row holding the
	 * requested properties in the order of the properties array; the site is reserved with false.
	 */
	public String[][] getNodeHierarchyProperties( String siteId, String nodeId, String[] properties)
			throws ServiceException
	{
		String[][] retVal = null;

		SiteInfo siteInfo = reserveSiteInfo( siteId, false);
		try
		{
			Node node = getNode( siteInfo, nodeId );
			// Starts the recursion at depth 0, so the requested node lands in row 0.
			retVal = getNodeHierarchyProperties(node, properties, 0);
		}
		finally
		{
			// Clean-up.
			releaseSiteInfo( siteInfo, false);
		}

		return retVal;
	}

	/*
	 * Obtains a String matrix holding the requested properties of the given node and each of its
	 * ancestors, in the order "node, parent, parent of parent...". The length of the first
	 * dimension equals the number of nodes walked.
	 */
	protected String[][] getNodeHierarchyProperties(Node node, String[] properties,
			int nodeHierarchyDepth) throws ServiceException
	{
		String[][] nodeHierarchyArr = null;

		if( node != null )
		{
			// get the parent's chain first, then fill in this node's properties
			Node parentNode = getRelativeNode( node, "parent", false, false );
			// The recursion climbs first, and the array is allocated only when getRelativeNode
			// yields a null parent, with length equal to the depth reached, which is the number of
			// nodes walked. For example, node C under B under A (A with no parent): depths 0, 1
			// and 2 recurse, allocation happens at depth 3 giving length 3, and C is stored at
			// index 0 while A is stored at index 2.
			nodeHierarchyArr = getNodeHierarchyProperties( parentNode, properties, ( nodeHierarchyDepth + 1) );
			// Filled on the way back down, once the array exists.
			nodeHierarchyArr[nodeHierarchyDepth] = getNodeProperties( node, properties );
		}
		else
		{
			// end of recursion: allocate one slot per node walked
			nodeHierarchyArr = new String[nodeHierarchyDepth][];
		}

		// A null starting node yields an empty array of length 0.
		return nodeHierarchyArr;
	}

	/*
	 * Returns an array of the string property values of the indicated properties from the given
	 * node (assumed to be non null)
	 */
	public String[] getNodeProperties(Node node, String[] properties)
	{
		// The result is parallel to properties: index i holds the value for properties[i], or
		// whatever getNodePropertyAllowMissing returns when that property is absent.
		int propertiesLength = properties.length;
		String[] propertiesArr = new String[propertiesLength];
		for( int i = 0; i < propertiesLength; i++ )
		{
			propertiesArr[i] = getNodePropertyAllowMissing( node, properties[i] );
		}

		return propertiesArr;
	}

	/*
	 * This action is used to lookup the current security values for the site.
	 * <code>siteId</code> - id of the site
	 */
	public void getSiteSecurityValues() throws ServiceException
	{
		// Security values for the site are read from the project root node rather than from a
		// hierarchy node.
		String siteId = SSCommon.getRequiredLocal( m_binder, "siteId" );
		SiteInfo siteInfo = reserveSiteInfo( siteId, false);
		try
		{
			Node projNode = getProjectRootNode( siteInfo );
			getSecurityValues( projNode, m_binder );
		}
		finally
		{
			// Clean-up.
			releaseSiteInfo( siteInfo, false);
		}
	}

	/*
	 * This action is used to lookup the current security values for a node
	 */
	public void getNodeSecurityValues() throws ServiceException
	{
		String siteId = SSCommon.getRequiredLocal( m_binder, "siteId" );
		String nodeId = SSCommon.getRequiredLocal( m_binder, "nodeId" );

		SiteInfo siteInfo = reserveSiteInfo( siteId, false);
		try
		{
			Node node = getNode( siteInfo, nodeId );
			// Writes the same output keys as getSiteSecurityValues, so a client can read either
			// response the same way.
			getSecurityValues( node, m_binder );
		}
		finally
		{
			// Clean-up.
			releaseSiteInfo( siteInfo, false);
		}
	}

	/*
	 * This action helper function fetches security values off a specified XML node and stores
	 * them into the specified DataBinder
	 */
	protected void getSecurityValues(Node node, DataBinder binder) throws ServiceException
	{
		// verify node security
		verifyNodeSecurity( node, 1 );

		// Only the names in securityResultSetFields are copied; other attributes on the node are
		// not exposed by this call.
		for( int i = 0; i < securityResultSetFields.length; i++ )
		{
			String attr = securityResultSetFields[i];

			// get the property value but allow missing values
			String value = getNodePropertyAllowMissing( node, attr );
			// Absent properties are skipped rather than written as empty, so any request local
			// with the same name is left in the binder unchanged.
			if( value != null )
			{
				binder.putLocal( attr, value );
			}
		}
	}

	/*
	 * This method is used to modify/edit properties at the project root of a site hierarchy.
	 * <code>siteId</code> - id of the site
	 * <code>property</code>n - name of the property to set
	 * <code>value</code>n - value to set on the property
	 * <code>rowsProcessed</code> - (OUT var) number of properties set
	 * 
	 */
	public void setSiteProperties() throws ServiceException
	{
		String siteId = SSCommon.getRequiredLocal( m_binder, "siteId" );

		// Declared outside the try so the finally can report how many rows finished even if one
		// row throws.
		int iRow = 0;
		try
		{
			String property;
			String value;

			// Rows are read as property0/value0, property1/..., and the loop ends at the first
			// missing propertyN. Unlike setNodesPropertiesAtomic, each row reserves and releases
			// the site on its own, so rows before a failing row stay applied.
			while( ( property = m_binder.getLocal( "property" + iRow ) ) != null)
			{
				value = m_binder.getLocal( "value" + iRow );
				// We are layering on top of setSiteProperty(), so construct
				// separate DataBinder.
				DataBinder propertyBinder = new DataBinder();
				propertyBinder.putLocal( "siteId", siteId );
				propertyBinder.putLocal( "property", property );
				// Leaving value unset lets setSitePropertyEx read null for it.
				if( value != null ) // don't set missing values
					propertyBinder.putLocal( "value", value );

				// Use Layered Setter.
				setSitePropertyEx( propertyBinder );

				iRow++;
			}
		}
		finally
		{
			// Clean-up.
			m_binder.putLocal( "rowsProcessed", iRow + "" );
		}
	}

	/*
	 * This method is used to modify/edit properties at the project root of a site hierarchy.
	 * Simplified version of setSiteProperties(): one property per request.
	 * <code>siteId</code> - id of the site
	 * <code>property</code> - name of the property to set
	 * <code>value</code> - value to set on the property
	 * 
	 */
	public void setSiteProperty() throws ServiceException
	{
		// Works directly on m_binder, so siteId, property and value come from the request locals.
		setSitePropertyEx( m_binder );
	}

	/** Layered site property setter. */
	protected void setSitePropertyEx(DataBinder propertyBinder) throws ServiceException
	{
		// siteId is not validated here; it is passed to reserveSiteInfo as read.
		String siteId = propertyBinder.getLocal( "siteId" );

		String property = propertyBinder.getLocal( "property" );
		String value = propertyBinder.getLocal( "value" );

		// Ensure that we don't set any property named "siteId"
		if( property == null || property.equals( "" ) || property.equals( "siteId" ) )
		{
			String action = LocaleUtils.encodeMessage( "csSSInvalidPropertyName", null, property );
			m_service.createServiceException( null, action );
		}

		// Reserved with true, matched by releaseSiteInfo(siteInfo, true) in the finally.
		SiteInfo siteInfo = reserveSiteInfo( siteId, true);
		try
		{
			Node projNode = getProjectRootNode( siteInfo );
			// Site properties live on the project root node, so the permission check is made
			// there.
			verifyNodeSecurity( projNode, 2 );
			setNodeProperty( siteInfo, projNode, property, value );

			// The site is considered dirty after a site level property change.
			setProjectOutOfDate( siteInfo );
		}
		finally
		{
			// Clean-up.
			releaseSiteInfo( siteInfo, true );
		}

		// Dirty the .js?
		if( SSCustomProperties.dirtiesNavJS( property ) )
		{
			// Done after the release, as in setNodesPropertiesAtomic, and only for properties that
			// SSCustomProperties reports as affecting the navigation JS.
			setJSOutOfDateFlag( siteId, true );
		}

		// Since the "external" site property also affects various
		// url->filename mappings, we need to check the site folder
		if( property.equals( "external" ) )
		{
			SSUrlMap.checkSiteFolder( m_service, siteId );
		}
	}

	/**
	 * Used to report the site property value at a site level. <code>siteId</code> - id of the site
	 * <code>property</code> - name of the property to get <code>value</code> - (OUT var) value of
	 * <code>property</code> for the site or removed if property not set
	 */
	public void getSiteProperty() throws ServiceException
	{
		// Both values are read without a required check; a null or empty property is rejected by
		// the four-argument getSiteProperty.
		String property = m_binder.getLocal( "property" );
		String siteId = m_binder.getLocal( "siteId" );
		String result = getSiteProperty( siteId, property );
		if( result != null )
		{
			m_binder.putLocal( "value", result );
		}
		else
		{
			// Removing the local, rather than leaving what the request sent, lets a caller tell
			// that the property is unset.
			m_binder.removeLocal( "value" );
		}
	}

	/** Simpler API. */
	public String getSiteProperty(String siteId, String property) throws ServiceException
	{
		// Defaults to checking permission on the project root.
		return getSiteProperty( siteId, property, true );
	}

	/**
	 * Simpler API.
	 * 
	 * @param assertSharePermission whether to verify security on the site's project root node
	 */
	public String getSiteProperty(String siteId, String property, boolean assertSharePermission)
			throws ServiceException
	{
		// Passes true as convertToBool's default for the evaluateProperties local.
		return getSiteProperty( siteId, property, assertSharePermission, StringUtils.convertToBool( m_binder.getLocal( "evaluateProperties" ), true) );
	}

	public String getSiteProperty(String siteId, String property, boolean assertSharePermission, boolean evalProperties) throws ServiceException
	{
		// Check that property isn't null or empty.
		if( property == null || property.equals( "" ) )
		{
			String action = LocaleUtils.encodeMessage( "csSSInvalidPropertyName", null, property );
			m_service.createServiceException( null, action );
		}

		String result = null;

		// Determine whether the Workspace will be needed for lazy eval of "onDemand" props.
		boolean needsWorkspace = isOnDemandSiteProperty( property );
		// This reserve overload also receives m_workspace and whether the property is an on-demand
		// one.
		SiteInfo siteInfo = reserveSiteInfo( siteId, false, m_workspace, needsWorkspace );
		try
		{
			Node projNode = getProjectRootNode( siteInfo );
			if( assertSharePermission )
			{
				// With assertSharePermission false, no node check is made at all.
				verifyNodeSecurity( projNode, 1 );
			}
			result = getNodePropertyAllowMissing( projNode, property );
			if( evalProperties )
			{
				// Evaluation only rewrites managed URLs; other values pass through unchanged.
				result = evaluateCustomPropertyValue( siteInfo, property, result );
			}
		}
		finally
		{
			// Clean-up.
			releaseSiteInfo( siteInfo, false );
		}
		return result;
	}

	/**
	 * Simple helper (typically for logging) to obtain the simple site label of the indicated site.
	 * <code>siteId</code> - id of the site
	 */
	public String getSiteLabel(String siteId) throws ServiceException
	{
		String siteLabel = null;

		SiteInfo siteInfo = reserveSiteInfo( siteId, false);
		try
		{
			// Failures while reading the label become null inside getSiteLabelAllowMissing, but
			// failures from reserveSiteInfo still propagate.
			siteLabel = getSiteLabelAllowMissing( siteInfo );
		}
		finally
		{
			// Clean-up.
			releaseSiteInfo( siteInfo, false);
		}

		return siteLabel;
	}

	/** Returns the site label, or null if it cannot be obtained. */
	public String getSiteLabelAllowMissing(SiteInfo siteInfo) throws ServiceException
	{
		String result = null;
		// A null siteInfo yields null.
		if( siteInfo != null )
		{
			try
			{
				// requirement is that at least the site node exists.
				Node projNode = getProjectRootNode( siteInfo );
				if( projNode != null )
				{
					result = getNodePropertyMustExist( projNode, "siteLabel" );
				}
			}
			catch( ServiceException e )
			{
				// Only a ServiceException is caught here; it is logged as a warning and the method
				// returns null.
				SystemUtils.warning( e, "!csSSFailedToObtainSiteLabel" );
			}
		}
		return result;
	}

	/**
	 * Simple helper to fetch all properties for the site. <code>siteId</code> - id of the site
	 */
	public void getAllSiteProperties() throws ServiceException
	{
		// siteId is taken as is, without a required check.
		String siteId = m_binder.getLocal( "siteId" );
		SiteInfo siteInfo = reserveSiteInfo( siteId, false );
		try
		{
			Node projNode = getProjectRootNode( siteInfo );
			verifyNodeSecurity( projNode, 1 );
			// Every attribute of the project root is copied into Properties, which are then
			// optionally evaluated and added to the binder.
			Properties props = getNodeAttributesAsProperties( projNode );
			boolean evalProperties = StringUtils.convertToBool( m_binder.getLocal( "evaluateProperties" ), true );
			if( evalProperties )
			{
				evaluateCustomPropertyValues( siteInfo, props );
			}
			addAllPropertiesToBinder( null, props, m_binder );
		}
		finally
		{
			// Clean-up.
			releaseSiteInfo( siteInfo, false );
		}
	}

	/**
	 * Simple helper to read the change monitor token for the site. <code>siteId</code> - id of the
	 * site
	 */
	public void getSiteChangeMonitorToken() throws ServiceException
	{
		String siteId = m_binder.getLocal( "siteId" );

		SiteInfo siteInfo = reserveSiteInfo( siteId, false );
		try
		{
			// Validate access.
			Node projNode = getProjectRootNode( siteInfo );
			// The token is returned only to callers that pass the read check on the project root.
			verifyNodeSecurity( projNode, 1 );

			addSiteChangeTokenToBinder( siteInfo );
		}
		finally
		{
			// Clean-up.
			releaseSiteInfo( siteInfo, false );
		}

	}

	/**
	 * Simple helper to add marker for Site Change Monitor to binder, if available.
	 */
	protected void addSiteChangeTokenToBinder(SiteInfo siteInfo)
	{
		// Nothing is written when no token is held, so ssChangeMonitorToken is absent rather than
		// empty.
		if( siteInfo != null && siteInfo.m_changeMonitorToken != null )
		{
			m_binder.putLocal( "ssChangeMonitorToken", siteInfo.m_changeMonitorToken );
		}
	}

	/** Translates custom property values, like managed URLs. */
	protected String evaluateCustomPropertyValue(SiteInfo siteInfo, String property, String value)
	{
		// The input is returned unchanged unless every condition below holds.
		String newValue = value;

		// Map Managed URLs that begin with "groups/" onto the relative web root.
		if( siteInfo != null && property != null &&
				value != null && value.length() > 0 )
		{
			// The type comes from m_customPropertiesTypeMap, which setCustomNodePropertyDefs
			// rebuilds through populateCustomPropertyTypeMap.
			String propertyType = ( siteInfo.m_customPropertiesTypeMap.getProperty( property ));
			if( ( propertyType != null ) && ( propertyType.equals( "managedurl" )) && // managed URL?
					value.startsWith( "groups/" ) )
			{
				String relativeWebRoot = FileUtils.directorySlashes( DocumentPathBuilder.getRelativeWebRoot() );
				// Example: the value groups/public/x.gif with a relative web root of /web/ becomes
				// /web/groups/public/x.gif.
				newValue = relativeWebRoot + value;
			}
		}

		return newValue;
	}

	/** Translates all custom property values, like managed URLs. */
	protected void evaluateCustomPropertyValues(SiteInfo siteInfo, Properties props)
	{
		// Only values are replaced; the set of keys stays the same.
		for( Enumeration keys = props.keys(); keys.hasMoreElements(); )
		{
			// The cast assumes every key is a String.
			String key = (String)keys.nextElement();
			String value = props.getProperty( key );
			String newValue = evaluateCustomPropertyValue( siteInfo, key, value );
			props.setProperty( key, newValue );
		}
	}

	/**
	 * Determine whether in contributor mode, from the request parameter or, failing that, from a
	 * cookie.
	 */
	protected boolean isContributorMode()
	{
		// Defaults to false when neither the request local nor the cookie supplies a value.
		boolean result = false;
		String isContribOnly = m_binder.getLocal( "SSContributor" );

		// Fall back to the cookie unless session info is carried in the URL.
		if( (isContribOnly == null || isContribOnly.length() == 0) && !SSCommon.USE_URL_SEGMENT_SESSION_INFO)
		{
			// The raw Cookie header is searched for an SSContributor entry.
			String cookie = m_binder.getEnvironmentValue( "HTTP_COOKIE" );
			if( cookie != null )
			{
				isContribOnly = DataSerializeUtils.parseCookie( cookie, "SSContributor" );
			}
		}

		if( isContribOnly != null && isContribOnly.length() > 0 )
		{
			// Text that is not a boolean falls back to false, the default passed to convertToBool.
			result = StringUtils.convertToBool( isContribOnly, false);
		}
		return result;
	}

	/**
	 * Obtains the nav information in a ResultSet. Rewrites URLs to include ssUrlPrefix.
	 */
	public void loadSiteNavResultSet() throws ServiceException
	{
		String siteId = m_binder.getLocal( "siteId" );
		// The mode selects which cached set and which HDA file are used: sitenavigation_co.hda in
		// contributor mode, sitenavigation.hda otherwise.
		boolean isContribOnly = isContributorMode();

		SiteInfo siteInfo = reserveSiteInfo( siteId, false);
		try
		{
			String ssUrlPrefix = m_binder.getLocal( "ssUrlPrefix" );
			DataResultSet drset = null;
			// siteFileTimestamp receives the time the file was last checked, and
			// siteFileNewTimestamp receives the file's modification time when it was loaded.
			long siteFileTimestamp = 0;
			long siteFileNewTimestamp = -2;
			String cachedSiteFileUrlPrefix = null;

			// Pick up the cached values for the current mode.
			if( isContribOnly )
			{
				drset = siteInfo.m_drsetSiteNavContribOnly;
				cachedSiteFileUrlPrefix = siteInfo.m_cachedSiteNavContribOnlyUrlPrefix;
				siteFileTimestamp = siteInfo.m_siteNavContribOnlyTimestampCheckTime;
				siteFileNewTimestamp = siteInfo.m_siteNavContribOnlyFileTimestamp;
			}
			else
			{
				drset = siteInfo.m_drsetSiteNav;
				cachedSiteFileUrlPrefix = siteInfo.m_cachedSiteNavUrlPrefix;
				siteFileTimestamp = siteInfo.m_siteNavTimestampCheckTime;
				siteFileNewTimestamp = siteInfo.m_siteNavFileTimestamp;
			}

			// The cache is dropped when no prefix was cached or none was requested, or when the
			// requested prefix differs ignoring case, because the cached hrefs already contain the
			// prefix added by fixupLinkPaths.
			if( cachedSiteFileUrlPrefix == null || ssUrlPrefix == null
					|| ( drset != null && !cachedSiteFileUrlPrefix.equalsIgnoreCase( ssUrlPrefix ) ) )
			{
				drset = null;
			}

			// Check if the timestamp needs to be updated.
			if( drset != null )
			{
				long curTime = System.currentTimeMillis();
				// The file is checked at most once every 5000 ms per mode, and within that window
				// the cached set is used. For example, with the last check at t=10000, a request
				// at t=14000 skips the check, while one at t=16000 compares lastModified.
				if( curTime - siteFileTimestamp > 5000 )
				{
					// Check if the file has changed.
					String dirName = SSCommon.getSiteWeblayoutDir( siteInfo.m_siteId );
					String hdaName = isContribOnly ? "sitenavigation_co.hda" : "sitenavigation.hda";
					File file = new File( dirName + hdaName );
					// Any difference, newer or older, forces a reload.
					if( file.lastModified() != siteFileNewTimestamp )
					{
						drset = null;
					}

					// Set the update time.
					if( isContribOnly )
					{
						// The check time advances whether or not the file changed.
						siteInfo.m_siteNavContribOnlyTimestampCheckTime = curTime;
					}
					else
					{
						siteInfo.m_siteNavTimestampCheckTime = curTime;
					}
				}
			}

			// Load the Site Nav resultset
			if( drset == null )
			{
				DataBinder localBinder = new DataBinder();
				String dirName = SSCommon.getSiteWeblayoutDir( siteInfo.m_siteId );
				String hdaName = isContribOnly ? "sitenavigation_co.hda" : "sitenavigation.hda";
				File file = new File( dirName + hdaName );
				// The timestamp is taken before the read, so a write during the read leaves an
				// older stamp and the next check reloads.
				long timestamp = file.lastModified();
				// If the file cannot be read or has no JalviVexNavNodes set, the cache fields
				// are not updated.
				if( ResourceUtils.serializeDataBinder( dirName, hdaName, localBinder, false, false ) )
				{
					ResultSet rset = localBinder.getResultSet( "JalviVexNavNodes" );
					if( rset != null )
					{
						drset = new DataResultSet();
						// Copied into a new DataResultSet so that prefixing the hrefs changes the
						// cached copy, not localBinder's set.
						drset.copy( rset );
						if( ssUrlPrefix != null && ssUrlPrefix.length() > 0 )
						{
							fixupLinkPaths( drset, ssUrlPrefix );
						}

						// Assign the site nav result set to the current cached info object.
						if( isContribOnly )
						{
							siteInfo.m_drsetSiteNavContribOnly = drset;
							siteInfo.m_cachedSiteNavContribOnlyUrlPrefix = ssUrlPrefix;
							siteInfo.m_siteNavContribOnlyFileTimestamp = timestamp;
						}
						else
						{
							siteInfo.m_drsetSiteNav = drset;
							siteInfo.m_cachedSiteNavUrlPrefix = ssUrlPrefix;
							siteInfo.m_siteNavFileTimestamp = timestamp;
						}
					}
				}
			}

			// Check the Site Nav resultset
			if( isContribOnly )
			{
				// Reads back from siteInfo rather than using the local drset, so the set cached
				// for this mode is what gets returned.
				drset = siteInfo.m_drsetSiteNavContribOnly;
			}
			else
			{
				drset = siteInfo.m_drsetSiteNav;
			}
			if( drset != null )
			{
				// Add the resultset to the outgoing binder. The cached set is shared, so
				// shallow-clone before output.
				DataResultSet outDrset = drset.shallowClone();
				m_binder.addResultSet( "JalviVexNavNodes", outDrset );
			}
		}
		finally
		{
			releaseSiteInfo( siteInfo, false );
		}
	}

	/**
	 * Prefixes the "href" value of every row with the given URL prefix.
	 */
	protected void fixupLinkPaths(DataResultSet drset, String ssUrlPrefix)
	{
		if( drset == null )
		{
			return;
		}

		FieldInfo finfo = new FieldInfo();
		// Looks up the href column index once and uses it for every row.
		drset.getFieldInfo( "href", finfo );
		drset.first();
		while( drset.isRowPresent() )
		{
			String href = drset.getStringValue( finfo.m_index );
			// Plain concatenation: the prefix /site/ and the href page.htm give /site/page.htm,
			// with no slash added or removed.
			String newHref = ssUrlPrefix + href;
			try
			{
				drset.setCurrentValue( finfo.m_index, newHref );
			}
			catch( DataException e )
			{
				e.printStackTrace();
			}
			drset.next();
		}
	}

	/** Returns the site's custom node properties definitions. */
	public void getCustomNodePropertyDefs() throws ServiceException
	{
		String siteId = m_binder.getLocal( "siteId" );

		// Goes through the overload that runs with safeMode true, so the configurable permission
		// check applies.
		ResultSet propDefs = getCustomNodePropertyDefs( siteId );
		if( propDefs != null )
		{
			m_binder.addResultSet( "CustomNodePropDefs", propDefs );
		}
	}

	/** Fetches custom property definitions, verifying security on the hierarchy root. */
	public ResultSet getCustomNodePropertyDefs(String siteId) throws ServiceException
	{
		ResultSet nodePropDefs = null; // result

		SiteInfo siteInfo = reserveSiteInfo( siteId, false);
		try
		{
			// Passing true turns on the security check in the overload below.
			nodePropDefs = getCustomNodePropertyDefs( siteInfo, true);
		}
		finally
		{
			// Clean-up.
			releaseSiteInfo( siteInfo, false);
		}
		return nodePropDefs;
	}


	// Utility method to abstract data transfer from DOM => ResultSet.
	/** Fetches custom property definitions. */
	protected ResultSet getCustomNodePropertyDefs(SiteInfo siteInfo, boolean safeMode)
			throws ServiceException
	{
		ResultSet propDefs = null; // result

		// Check access on the hierarchy root, with configurable permissions.
		Node hierarchyRootNode = getHierarchyRootNode( siteInfo );
		if( safeMode )
		{
			// The required permission level is read from the SSCustomNodePropertyDefsPermissions
			// environment setting and is 2 when that setting is unset.
			verifyNodeSecurity( hierarchyRootNode, SharedObjects
					.getEnvironmentInt( "SSCustomNodePropertyDefsPermissions", 2 ) );
		}

		// Fetch the definitions section from the DOM's project root node.
		Node projNode = getProjectRootNode( siteInfo );
		// Definitions are read from the project root, while the permission check is made on the
		// hierarchy root.
		Node customDefsNode = getFirstChildElementWithName( projNode, "customPropertyDefinitions" );

		// Empty resultset, to be filled.
		DataResultSet drset = new DataResultSet( CUSTOM_PROPS_DEFN_FIELD_NAMES );

		// Copy all values from DOM.
		if( customDefsNode != null )
		{
			// Without a customPropertyDefinitions section, an empty set with the three columns is
			// returned, never null.
			populateResultSetFromChildElements( drset, customDefsNode );
		}

		propDefs = drset;

		return propDefs;
	}

	/**
	 * Sets the site's custom node properties definitions. Input HDA must have a result set named
	 * "CustomNodePropDefs".
	 */
	public void setCustomNodePropertyDefs() throws ServiceException
	{
		// Validation covers the whole set before the site is reserved or anything is written.
		ResultSet propDefs = m_binder.getResultSet( "CustomNodePropDefs" );

		if( propDefs != null )
		{
			// Check field structure to ensure compatibility. Only check for presence.
			for( int i = 0; i < CUSTOM_PROPS_DEFN_FIELD_NAMES.length; i++ )
			{
				// Only the presence of name, type and description is checked; extra columns are
				// accepted.
				FieldInfo finfo = new FieldInfo();
				if( !propDefs.getFieldInfo( CUSTOM_PROPS_DEFN_FIELD_NAMES[i], finfo ))
				{
					String action = LocaleUtils.encodeMessage( "csSSInvalidResultSetColumns", null );
					m_service.createServiceException( null, action );
				}
			}

			// Look up the "name" field.
			FieldInfo finfo = new FieldInfo();
			// Column 0 is name, the only column checked row by row.
			propDefs.getFieldInfo( CUSTOM_PROPS_DEFN_FIELD_NAMES[0], finfo );

			// Scroll through list and check each. Fail on first if found.
			propDefs.first();
			while( propDefs.isRowPresent() )
			{
				String customPropName = propDefs.getStringValue( finfo.m_index);
				// The reserved-name test runs before the legality test, so a name failing both
				// reports the reserved-name message.
				if( SSCustomProperties.isReservedProperty( customPropName ))
				{
					String action = LocaleUtils.encodeMessage( "csSSReservedPropertyName", null,
							customPropName );
					m_service.createServiceException( null, action );
				}
				if( !SSCommon.isLegalCustomPropertyName( customPropName ))
				{
					String action = LocaleUtils.encodeMessage( "csSSInvalidPropertyName", null,
							customPropName );
					m_service.createServiceException( null, action );
				}
				propDefs.next();
			}

			// still here ==> success, so do the real work.
			String siteId = m_binder.getLocal( "siteId" );
			// Reserved with true only after every row has passed the checks.
			SiteInfo siteInfo = reserveSiteInfo( siteId, true);
			try
			{
				// check permission prior to altering property
				Node hierarchyNode = getHierarchyRootNode( siteInfo );
				// Writing uses a fixed permission level on the hierarchy root, unlike the
				// configurable level used for reading.
				verifyNodeSecurity( hierarchyNode, 2 );

				// Set the properties definitions section.
				Node projNode = getProjectRootNode( siteInfo );

				// custom property definitions have changed for this site.
				setCustomNodePropertyDefs( projNode, propDefs );
				setProjectOutOfDate( siteInfo );

				// Rebuild the custom properties type map.
				populateCustomPropertyTypeMap( siteInfo );
			}
			finally
			{
				releaseSiteInfo( siteInfo, true);
			}
			// Set after every successful change, once the reservation has been released.
			setJSOutOfDateFlag( siteId, true);
		}
		else
		{
			String action = LocaleUtils.encodeMessage( "csSSRequiredResultSetMissing", null,
					"CustomNodePropDefs" );
			m_service.createServiceException( null, action );
		}
	}

	// Utility method to abstract control from ResultSet => DOM...
	/**
	 * Controls assignment of values into DOM. Should call setProjectOutOfDate() when done.
	 */
	void setCustomNodePropertyDefs(Node node, ResultSet propDefs)
	{
		String newParentTag = "customPropertyDefinitions"; // name of section property tags are stored in
		String newChildTag = "customProp"; // name of tag used for each custom property definition.

		// Here node is the project root. The rows become customProp elements under a
		// customPropertyDefinitions section, the same names that getCustomNodePropertyDefs reads
		// back.
		populateElementFromResultSet( node, propDefs, newParentTag, newChildTag );
	}


  /*
   * Service methods for a site hierarchy that read request values from m_binder and write results
   * back into it. Each method that touches a site reserves its SiteInfo, checks permissions on a
   * node, reads or edits DOM elements under the project root or the hierarchy root, and releases the
   * reservation in a finally block. Methods that change the tree end with setProjectOutOfDate, which
   * saves the project file or marks the save as delayed, and drops the cached navigation. A separate
   * per-site .hda config file holds the JS navigation out-of-date flag. One static lock guards all
   * reads and writes of that file.
   */

    /**
      * Removes every node attribute in the site that is neither reserved nor
      * a defined custom node property.
      */
    public void cleanNodePropertiesInSite() throws ServiceException
    {
        // The true flag is the one every modifying method here passes, and the finally block must
        // pass the same value to releaseSiteInfo.
        SiteInfo siteInfo = reserveSiteInfo(SSCommon.getRequiredLocal(
            m_binder,"siteId"), true);
        try
        {
            //check permissions on project root first
            verifyNodeSecurity(getProjectRootNode(siteInfo), 2);
            //now walk through entire site hierarchy
            Node hierarchyRoot = getHierarchyRootNode(siteInfo);
            // Both roots must pass a level-2 check before anything is removed; a failure throws
            // before the walk starts.
            verifyNodeSecurity(hierarchyRoot, 2);
            // Only key presence matters, so every value is the same placeholder object.
            final Hashtable htCustomNodePropertyDefs = new Hashtable();
            final Object placeholder = new Object();
            FieldInfo fieldInfo = new FieldInfo();

            ResultSet sscusproprs = getCustomNodePropertyDefs(siteInfo,
                false);
            // If there are no definitions or no "name" column, the set stays empty and every
            // non-reserved attribute in the walked nodes is removed.
            if (sscusproprs != null && !sscusproprs.isEmpty() &&
                sscusproprs.first())
            {
                if (sscusproprs.getFieldInfo("name", fieldInfo))
                {
                    sscusproprs.first();
                    while (sscusproprs.isRowPresent())
                    {
                        htCustomNodePropertyDefs.put(
                            sscusproprs.getStringValue(fieldInfo.m_index),
                            placeholder);
                        sscusproprs.next();
                    }
                }
            }
            // Runs once per node reached by the walker and always returns 0; the level and finish
            // hooks do nothing here.
            HierarchyWalkerCallback cb = new HierarchyWalkerCallback()
            {
                @Override
                public int callback(Node currentNode, String resource,
                    int depth, int numChildren) throws ServiceException
                {
                    //skip the node if user does not have access
                    if (userHasNodeAccess(currentNode, 2))
                    {
                        // Nodes the user cannot reach at level 2 are skipped silently, so the
                        // cleanup does not fail on them. Example: a node with attributes "color"
                        // and "owner", where only "owner" is a defined custom property, loses
                        // "color" and keeps "owner".
                        Enumeration enumo =
                            getNodeAttributesAsProperties(currentNode).keys();
                        while (enumo != null && enumo.hasMoreElements())
                        {
                            String name = (String) enumo.nextElement();
                            if (! SSCustomProperties.
                                isReservedProperty(name) &&
                                    ! htCustomNodePropertyDefs.
                                containsKey(name))
                            {
                                // A null value drops the attribute from the node.
                                setNodeProperty(siteInfo, currentNode, name,
                                    null);
                            }
                        }
                    }
                    return 0;
                }
                @Override
                public int finishLevel(int depth) throws ServiceException
                {
                    return 0;
                }
                @Override
                public void finish()
                {
                }
            };
            StandardHierarchyWalker walker = new StandardHierarchyWalker(cb, true);
            // The walk starts at the hierarchy root, so the project root node is only
            // permission-checked and its attributes are left alone.
            walker.walk(hierarchyRoot);
        }
        finally
        {
            releaseSiteInfo(siteInfo, true);
        }
    }

    /**
     * Falls back to the raw parameter when no link can be computed. Example: if
     * computeWeblayoutLink returns "" for "a.htm", ssWeblayoutUrl becomes "a.htm".
     */
    public void getWeblayoutUrl() throws ServiceException
    {
        String fileName = SSCommon.getRequiredLocal(m_binder,
            "ssWeblayoutParam");
        String url = SSDataFileUtils.computeWeblayoutLink(m_service, fileName);
        if (url == null || url.length() == 0)
        {
            url = fileName;
        }
        m_binder.putLocal("ssWeblayoutUrl", url);
    }

    /**
     * The service entry point always applies the security check.
     */
    public void getSiteAssetCategories() throws ServiceException
    {
        DataResultSet drset = getSiteAssetCategories(SSCommon.getRequiredLocal(
            m_binder, "siteId"), true);
        m_binder.addResultSet("SiteAssetCategories", drset);
    }

    /**
     * Takes a read reservation (false). Callers that have already checked access can pass
     * checkSecurity as false. The required level comes from SSSiteAssetCategoriesPermissions and
     * defaults to 2. It is checked on the hierarchy root, although the categories are read from
     * the project root.
     */
    public DataResultSet getSiteAssetCategories(String siteId,
        boolean checkSecurity) throws ServiceException
    {
        DataResultSet drset = new DataResultSet(
            SS_SITE_ASSET_CATEGORIES_FIELD_NAMES);
        SiteInfo siteInfo = reserveSiteInfo(siteId, false);
        try
        {
            Node hierarchyRoot = getHierarchyRootNode(siteInfo);
            if (checkSecurity)
            {
                int permitType = SharedObjects.getEnvironmentInt(
                    "SSSiteAssetCategoriesPermissions", 2);
                verifyNodeSecurity(hierarchyRoot, permitType);
            }
            Node siteAssetCategoriesNode = getFirstChildElementWithName(
                getProjectRootNode(siteInfo), "assetCategories");
            // If the element is missing, the caller gets an empty result set with the columns
            // defined, not null.
            if (siteAssetCategoriesNode != null)
            {
                populateResultSetFromChildElements(drset,
                    siteAssetCategoriesNode);
            }
            return drset;
        }
        finally
        {
            releaseSiteInfo(siteInfo, false);
        }
    }

    /**
      * The "name" field has the name of one asset category. The "type" field
      * has the type of one asset category.
      */
    public void setSiteAssetCategories() throws ServiceException, DataException
    {
        // The input result set is required; a missing one is reported in the else branch.
        ResultSet rset = m_binder.getResultSet("SiteAssetCategories");
        if (rset != null)
        {
            //validate the field names
            ResultSetUtils.getIndexMustExist(rset, "name");
            ResultSetUtils.getIndexMustExist(rset, "type");
            // if no exception was thrown check to make sure the other fieldNames are valid too
            for (int i = 0; i < rset.getNumFields(); i++) {
                String fieldName = rset.getFieldName(i);
                if(!SSCommon.isLegalCustomPropertyName(fieldName))
                {
                    String msg = LocaleUtils.encodeMessage("csSSInvalidAssetFieldName", null, fieldName);
                    m_service.createServiceException(null, msg);
                }
            }

            // This is the one-argument overload, so this method reads no siteId itself.
            SiteInfo siteInfo = reserveSiteInfo(true);
            try
            {
                verifyNodeSecurity(getHierarchyRootNode(siteInfo), 2);
                // Uses assetCategories as the container element name and assetCategory as the
                // per-row element name.
                populateElementFromResultSet(
                    getProjectRootNode(siteInfo), rset, "assetCategories",
                        "assetCategory");
                // Must follow the change so the project is either saved or flagged as delayed, and
                // the cached navigation is dropped.
                setProjectOutOfDate(siteInfo);
            }
            finally
            {
                releaseSiteInfo(siteInfo, true);
            }
        }
        else
        {
            String msg = LocaleUtils.encodeMessage("csSSRequiredResultSetMissing", null, "SiteAssetCategories");
            m_service.createServiceException(null, msg);
        }
    }

    /**
      * The "name" field has the name of one environment property.
      */
    public void getEnvironmentProperties() throws ServiceException
    {
        // If there is no environmentProperties element, the result set added to the binder is
        // empty, not absent.
        DataResultSet drset = new DataResultSet(ENVIRONMENT_PROPS_FIELD_NAMES);
        SiteInfo siteInfo = reserveSiteInfo(SSCommon.getRequiredLocal(m_binder,
            "siteId"), false);
        try
        {
            Node projectRoot = getProjectRootNode(siteInfo);
            // The level is configurable through SSEnvironmentPropertiesPermissions, defaults to 2,
            // and is checked on the project root.
            int permitType = SharedObjects.getEnvironmentInt(
                "SSEnvironmentPropertiesPermissions", 2);
            verifyNodeSecurity(projectRoot, permitType);
            Node environmentPropertiesNode = getFirstChildElementWithName(
                projectRoot, "environmentProperties");
            if (environmentPropertiesNode != null)
            {
                populateResultSetFromChildElements(drset,
                    environmentPropertiesNode);
            }
            m_binder.addResultSet("EnvironmentProperties", drset);
        }
        finally
        {
            releaseSiteInfo(siteInfo, false);
        }
    }

    /**
      * The "name" field has the name of one environment property.
      */
    public void setEnvironmentProperties() throws ServiceException,
        DataException
    {
        ResultSet rset = m_binder.getResultSet("EnvironmentProperties");
        // Validation runs before the reservation, so bad input never holds the site or changes the
        // tree.
        validateEnvironmentPropsResultSet(rset);//throws exceptions on error
        SiteInfo siteInfo = reserveSiteInfo(SSCommon.getRequiredLocal(m_binder,
            "siteId"), true);
        try
        {
            Node projectRoot = getProjectRootNode(siteInfo);
            verifyNodeSecurity(projectRoot, 2);
            populateElementFromResultSet(projectRoot, rset,
                "environmentProperties", "environmentProperty");
            setProjectOutOfDate(siteInfo);
        }
        finally
        {
            releaseSiteInfo(siteInfo, true);
        }
    }

    /**
      * "name" is mandatory
      */
    public void validateEnvironmentPropsResultSet(ResultSet rset) throws
        ServiceException, DataException
    {
        //validate the result set
        if (rset != null)
        {
            // Every required column must exist; today the list holds only "name".
            for (int i = 0; i < ENVIRONMENT_PROPS_FIELD_NAMES.length; i++)
            {
                ResultSetUtils.getIndexMustExist(rset,
                    ENVIRONMENT_PROPS_FIELD_NAMES[i]);
            }
            //validate the "name"
            int n = ResultSetUtils.getIndexMustExist(rset, "name");
            // The scan starts at the first row and throws on the first bad row, so a single
            // invalid name rejects the whole set.
            rset.first();
            while (rset.isRowPresent())
            {
                String name = rset.getStringValue(n);
                // An empty name has its own message; any other name must pass
                // isLegalEnvironmentProperty.
                if (name.length() == 0)
                {
                    String msg = LocaleUtils.encodeMessage(
                        "csSSEnvPropNameEmpty", null);
                    throw new ServiceException(msg);
                }
                else if (! SSCustomProperties.isLegalEnvironmentProperty(name))
                {
                    String msg = LocaleUtils.encodeMessage(
                        "csSSEnvPropNameIllegal", null, name);
                    throw new ServiceException(msg);
                }
                rset.next();
            }
        }
        else
        {
            // A null result set is also an error, so callers cannot skip validation by leaving it
            // out.
            String msg = LocaleUtils.encodeMessage("csSSMissingResultSet",
                null);
            throw new ServiceException(msg);
        }
    }

    /**
     * Stores a per-region value inside each URL-type property of one node that is named in the
     * request.
     */
    public void switchRegionAssociation() throws ServiceException
    {
        String siteId = SSCommon.getRequiredLocal(m_binder, "siteId");
        String nodeId = SSCommon.getRequiredLocal(m_binder, "nodeId");
        String region = SSCommon.getRequiredLocal(m_binder, "region");
        // recordSwitch defaults to true and clearAssociations to false when absent or unparsable.
        boolean resetReadyToReplicate = StringUtils.convertToBool(
            m_binder.getLocal("recordSwitch"), true);
        boolean clearExistingEntries = StringUtils.convertToBool(
            m_binder.getLocal("clearAssociations"), false);
        // property name, and whether the value may be an external template reference
        String[][] pcfNameEx = {
            {"primaryUrl", "0"},
            {"secondaryUrl", "0"},
            {"primaryPlaceholderDefinitionUrl", "0"},
            {"secondaryPlaceholderDefinitionUrl", "0"},
            {"primaryTemplateUrl", "1"},
            {"secondaryTemplateUrl", "1"}
        };
        //Validate String params
        for (int h = 0; h < pcfNameEx.length; h++)
        {
            // A non-empty value that fails checkUrlFileSegment is rejected unless the site is
            // external. On an external site, template properties must also be valid external
            // template references. Because && binds tighter than ||, the test reads !external ||
            // (template && !validRef). Example: a bad primaryUrl on an external site passes, but a
            // bad primaryTemplateUrl there passes only if isValidExternalTemplateReference accepts
            // it.
            String pcfName = pcfNameEx[h][0];
            boolean excludeTemplate = StringUtils.convertToBool(pcfNameEx[h][1],
                false);
            String pcfValue = m_binder.getLocal(pcfName);
            if (pcfValue != null && pcfValue.length() > 0 &&
                Validation.checkUrlFileSegment(pcfValue) != 0)
            {
                if (!isSiteExternal(siteId) || excludeTemplate &&
                    !SSCommon.isValidExternalTemplateReference(pcfValue))
                {
                    String msg = LocaleUtils.encodeMessage("csSSInvalidParam",
                        null, "value");
                    throw new ServiceException(msg);
                }
            }
        }
        // All parameters are checked before the reservation, so a rejected request changes
        // nothing.
        SiteInfo siteInfo = reserveSiteInfo(siteId, true);
        try
        {
            Node theNode = getNode(siteInfo, nodeId);
            verifyNodeSecurity(theNode, 2);
            boolean modified = false;
            for (int i = 0; i < pcfNameEx.length; i++)
            {
                String pcfName = pcfNameEx[i][0];
                String pcfValue = m_binder.getLocal(pcfName);
                // A null value means the parameter was not sent and the property is left
                // untouched. An empty string is still stored for the region, since the validation
                // above skips empty values.
                if (pcfValue != null)
                {
                    String nodeUrl = getNodePropertyAllowMissing(theNode,
                        pcfName);
                    Properties props = new Properties();
                    // The stored value is split into a base part and region-keyed entries; put
                    // replaces any earlier value for this region.
                    String baseUrl = SSCommon.parseNodeUrl(nodeUrl, props);
                    String oldValue = (String) props.put(region, pcfValue);
                    // The third argument is true only for primaryUrl and secondaryUrl.
                    nodeUrl = SSCommon.assembleNodeUrl(baseUrl, props,
                        pcfName.equals("primaryUrl") || pcfName.equals("secondaryUrl"));
                    setNodeProperty(siteInfo, theNode, pcfName, nodeUrl);
                    // When recording, the switch is logged. If the site root has
                    // siteAllowReadyToReplicate set to true, the node's readyToReplicate is also
                    // reset to "false".
                    if (resetReadyToReplicate)
                    {
                        siteInfo.m_regionAssociationInfo.addEntry(nodeId,
                            pcfName, region, pcfValue);
                        Node siteRootDomNode = getProjectRootNode(siteInfo);
                        String siteAllowReadyToReplicate =
                            getNodePropertyAllowMissing(siteRootDomNode,
                                "siteAllowReadyToReplicate");
                        boolean selectiveReadyToReplicate =
                            StringUtils.convertToBool(siteAllowReadyToReplicate,
                            false);
                        if (selectiveReadyToReplicate)
                        {
                            setNodeProperty(siteInfo, theNode,
                                "readyToReplicate", "false");
                        }
                    }
                    // clearEntries runs after addEntry, so when both flags are set it also acts on
                    // the entry just added.
                    if (clearExistingEntries)
                    {
                        siteInfo.m_regionAssociationInfo.clearEntries(nodeId,
                            pcfName);
                    }
                    modified = true;
                }
            }
            // The project is only marked out of date when at least one property parameter was
            // present.
            if (modified)
            {
                setProjectOutOfDate(siteInfo);
            }
        }
        finally
        {
            releaseSiteInfo(siteInfo, true);
        }
    }

    /**
     * Without nodeId, the check is on the project root and every association for the site is
     * cleared. With nodeId, "property" becomes required, the check is on that node, and only that
     * node's entries for the property are cleared.
     */
    public void clearRegionAssociations() throws ServiceException
    {
        String siteId = SSCommon.getRequiredLocal(m_binder, "siteId");
        String nodeId = m_binder.getLocal("nodeId");

        SiteInfo siteInfo = reserveSiteInfo(siteId, true);
        try
        {
            String pcfName = null;
            Node theNode = getProjectRootNode(siteInfo);
            if (nodeId != null)
            {
                pcfName = SSCommon.getRequiredLocal(m_binder, "property");
                theNode = getNode(siteInfo, nodeId);
            }
            verifyNodeSecurity(theNode, 2);
            if (nodeId != null)
                siteInfo.m_regionAssociationInfo.clearEntries(nodeId, pcfName);
            else
                siteInfo.m_regionAssociationInfo.clearAll();
        }
        finally
        {
            releaseSiteInfo(siteInfo, true);
        }
    }

    public void getRegionAssociationsForSite() throws ServiceException
    {
        SiteInfo siteInfo = reserveSiteInfo(SSCommon.getRequiredLocal(m_binder,
            "siteId"), false);
        try
        {
            // Reading associations needs only level 1 on the project root.
            verifyNodeSecurity(getProjectRootNode(siteInfo), 1);

            ResultSet RAPrimary = siteInfo.m_regionAssociationInfo.
                getRegionAssociationsAsResultSet("primaryUrl");
            ResultSet RASecondary = siteInfo.m_regionAssociationInfo.
                getRegionAssociationsAsResultSet("secondaryUrl");

            // Each result set is added only when non-null. The names map as follows: primaryUrl to
            // Primary, secondaryUrl to Secondary, and the placeholder and template properties to
            // their own names.
            if (RAPrimary != null)
                m_binder.addResultSet("Primary", RAPrimary);

            if (RASecondary != null)
            m_binder.addResultSet("Secondary", RASecondary);

            RAPrimary = siteInfo.m_regionAssociationInfo.
                    getRegionAssociationsAsResultSet("primaryPlaceholderDefinitionUrl");
            RASecondary = siteInfo.m_regionAssociationInfo.
                    getRegionAssociationsAsResultSet("secondaryPlaceholderDefinitionUrl");

            if (RAPrimary != null)
                m_binder.addResultSet("PrimaryPlaceholderDefinitionAssociations", RAPrimary);

            if (RASecondary != null)
                m_binder.addResultSet("SecondaryPlaceholderDefinitionAssociations", RASecondary);

            RAPrimary = siteInfo.m_regionAssociationInfo.
                    getRegionAssociationsAsResultSet("primaryTemplateUrl");
            RASecondary = siteInfo.m_regionAssociationInfo.
                    getRegionAssociationsAsResultSet("secondaryTemplateUrl");

            if (RAPrimary != null)
                m_binder.addResultSet("PrimaryTemplateAssociations", RAPrimary);

            if (RASecondary != null)
                m_binder.addResultSet("SecondaryTemplateAssociations", RASecondary);
        }
        finally
        {
            releaseSiteInfo(siteInfo, false);
        }
    }

    /**
     * The default is "1". A config file without the flag also gives "1", because convertToBool
     * defaults to true. The reply is set after the lock is released.
     */
    public void isJSOutOfDate() throws ServiceException
    {
        String siteId = m_binder.getLocal("siteId");
        validateSiteId(siteId);
        String isJsOutOfDate = "1";
        reserveSiteConfigDirectory();
        try
        {
            DataBinder sSConfigDirBinder = loadSiteConfigBinder(siteId);
            if (sSConfigDirBinder != null)
            {
                isJsOutOfDate = StringUtils.convertToBool(sSConfigDirBinder.
                    getLocal("jsNavIsOutOfDate"), true) ? "1" : "0";
            }
        }
        finally
        {
            releaseSiteConfigDirectory();
        }
        m_binder.putLocal("jsNavIsOutOfDate", isJsOutOfDate);
    }

    /**
     * Writes only when the stored flag differs. A missing flag counts as true, so setting true on
     * a fresh file writes nothing. Lock or save exceptions are printed and not passed to the
     * caller.
     */
    void setJSOutOfDateFlag(String siteId, boolean isJSOutOfDate)
    {
        try
        {
            reserveSiteConfigDirectory();
            try
            {
                DataBinder sSConfigDirBinder = loadSiteConfigBinder(siteId);
                if (sSConfigDirBinder != null && StringUtils.convertToBool(
                    sSConfigDirBinder.getLocal("jsNavIsOutOfDate"), true) !=
                        isJSOutOfDate)
                {
                    //write away
                    sSConfigDirBinder.putLocal("jsNavIsOutOfDate",
                        isJSOutOfDate ? "1" : "0");
                    saveSiteConfigBinder(siteId, sSConfigDirBinder);
                }
            }
            finally
            {
                releaseSiteConfigDirectory();
            }
        }
        catch (ServiceException e)
        {
            String msg = e.getMessage();
            e.printStackTrace();
        }
    }

    /**
     * Any lock failure is wrapped as a ServiceException. A successful call holds the global lock
     * until releaseSiteConfigDirectory, which callers place in finally.
     */
    public static void reserveSiteConfigDirectory() throws ServiceException
    {
        try
        {
            m_siteConfigDirectorySync.lock();
        }
        catch (Exception e)
        {
            // just a little wrapper
            throw new ServiceException(e);
        }
    }

    public static void releaseSiteConfigDirectory()
    {
        m_siteConfigDirectorySync.unlock();
    }

    /**
     * The file read is the given name plus ".hda" in the site config directory; for example,
     * "site1" reads site1.hda. On any read failure the stack trace is printed and the new binder
     * is still returned, so callers see default values.
     */
    static DataBinder loadSiteConfigBinder(String configFile)
    {
        DataBinder binder = new DataBinder();
        try
        {
            configFile += ".hda";
            String configFileDir = getSiteConfigDir();
            String fullFileName = configFileDir + configFile;
            ResourceUtils.serializeDataBinder(configFileDir,
                configFile, binder, false, false);
        }
        catch (Exception e)
        {
            String msg = e.getMessage();
            e.printStackTrace();
        }
        return binder;
    }

    /**
     * A null binder deletes the file. Otherwise the directory is created if needed and the binder
     * is written.
     */
    protected static void saveSiteConfigBinder(String configFileName,
        DataBinder data) throws ServiceException
    {
        configFileName += ".hda";
        String siteConfigDir = getSiteConfigDir();
        FileUtils.checkOrCreateDirectory(siteConfigDir, 2);
        String fullFileName = siteConfigDir + configFileName;
        if (data == null)
            FileUtils.deleteFile(fullFileName);
        else
        {
            ResourceUtils.serializeDataBinder(siteConfigDir, configFileName, data,
                true, true);
        }
    }

    /**
      * Writes the project file now, or marks the write as delayed, and drops
      * the cached site navigation.
      */
    protected void setProjectOutOfDate(SiteInfo siteInfo)
        throws ServiceException
    {
        // When a caller has set JalviVexDelayProjectWrite, the save is deferred through a delay
        // token and the condition var records that. Otherwise the token is cleared and the temp
        // project file is saved at once.
        if (m_service.isConditionVarTrue("JalviVexDelayProjectWrite"))
        {
            m_service.setConditionVar("JalviVexProjectWriteWasDelayed", true);
            if (SystemUtils.m_verbose)
            {
                SystemUtils.trace("jalvivex-projects",
                    "Delaying project write.");
            }
            setDelayWriteToken(siteInfo);
        }
        else
        {
            m_service.setConditionVar("JalviVexProjectWriteWasDelayed", false);
            clearDelayWriteToken(siteInfo);
            saveTempProjectFile(siteInfo);
        }
        // Always dropped, whether the save was delayed or not, so the next navigation request
        // rebuilds from the changed tree.
        siteInfo.m_drsetSiteNav = null;
        siteInfo.m_drsetSiteNavContribOnly = null;
    }


  /*
   * Keeps Site Studio project hierarchies on disk and answers hierarchy services for them: it saves
   * the in-memory project DOM held in a SiteInfo, reports per-project and stopped-site state as
   * result sets, and adds new section nodes. Saving writes the DOM to a ".tmp" sibling, renames it
   * over the project file, records the new timestamp, recomputes a checksum-based change monitor
   * token, touches the change files and runs the JalviVexProjectChange filter. Adding a node
   * reserves the site info twice, first read-only to check rights and pick an id source, then for
   * writing to append the section. Every reserve call is paired with its release in a finally block,
   * and saving requires the "projectsDirReserve" lock to be held.
   */
/**
 * Update Site Studio supporting services.
 *
 **/


	////////////////////////////////////////////////////////////////
	// Utility Methods
	////////////////////////////////////////////////////////////////

	/**
	 * Save cached project to temp file.
	 */
	protected void saveTempProjectFile(SiteInfo siteInfo)
	throws ServiceException
	{
		// See if hierarchy file is being overwritten.
		assertLock("projectsDirReserve");
		String filePath = getTempProjectFilePath(siteInfo.m_dDocName);
		File projectFile = new File(filePath);
		long currentWriteTime = projectFile.lastModified();
		// File.lastModified returns 0 for a missing file, so the first save of a new project never
		// counts as a write fault; otherwise the file must still carry the timestamp this SiteInfo
		// recorded after its own last save.
		if ((currentWriteTime != 0) &&
		    (siteInfo.m_lastWriteTime != currentWriteTime))
		{
			SystemUtils.trace("jalvivex", "Write Fault - Project: " +
				siteInfo.m_dDocName + " Current: " +
				siteInfo.m_lastWriteTime + " Found: " +
				currentWriteTime + ".");

			// Save environment to help with diagnosing the problem.
			generateWriteFaultInfo(siteInfo);

			// Alert the monitor of the write fault.
			SubjectManager.notifyChanged("ss_projectchange");

			// Abort the operation.
			String msg = LocaleUtils.encodeMessage("csSSProjectWriteFault", null, siteInfo.m_siteId, siteInfo.m_dDocName);
			m_service.createServiceException(null, msg);
		}


		// Save cached DOM to temp file.
		String tempProjectsDirPath = getTempProjectsPath();
		// The DOM is written in full to "<dDocName>.tmp" in the temp projects directory and only
		// then renamed over the project file, so the project file is replaced as a whole rather
		// than written in place.
		String zipName = tempProjectsDirPath + siteInfo.m_dDocName;
		String tempProjectFile = zipName + ".tmp";

		// The outer loop repeats the save while the file timestamp is unchanged, because on a
		// coarse clock a second save in the same tick would leave the write-fault check unable to
		// tell the saves apart. It stops once the timestamp differs, when no file existed before
		// (previousWriteTime 0), or after 5000 ms. Example: on a 1 s clock the previous time is
		// 10000 and a save at 10400 still reads 10000, so the loop sleeps 1000 ms and saves again,
		// reading 11000 and ending.
		long endTimeMillis = System.currentTimeMillis();
		long startTimeMillis = endTimeMillis;
		long previousWriteTime = projectFile.lastModified();
		boolean firstLoop = true;
		do
		{
			// If not the first time through the loop, wait until the resolution
			// of the time stamp updates.
			if (!firstLoop)
			{
				// Setting SSIgnoreProjectTimestampResolutionCheck makes the loop end after the
				// first save even when the timestamp did not move.
				boolean ignoreProjectResolutionCheck = SharedObjects.getEnvValueAsBoolean("SSIgnoreProjectTimestampResolutionCheck", false);
				if (ignoreProjectResolutionCheck)
				{
					// This check can be disabled.
					SystemUtils.trace("jalvivex-projects", "Ignoring project timestamp resolution check for: " + filePath);
					break;
				}
				threadSleep(1000l);
			}

			boolean retrySave = true;
			int saveRetries = 0;
			// The inner loop allows four attempts in all: failures 1 to 3 sleep 500 ms and retry,
			// and the fourth failure (saveRetries 4 > 3) is rethrown as a ServiceException.
			while (retrySave)
			{
				retrySave = false;
				++saveRetries;
				try
				{
					// Times are taken only in verbose mode; the trace shows total time, then DOM
					// write, rename and timestamp read in that order.
					long tempTime = 0;
					long fileWriteTime = 0;
					long doneTime = 0;
					if (SystemUtils.m_verbose)
					{
						tempTime = System.currentTimeMillis();
					}
					saveDomToFile(siteInfo.m_projectDom, tempProjectFile);
					if (SystemUtils.m_verbose)
					{
						fileWriteTime = System.currentTimeMillis();
					}
					FileUtils.renameFileEx(
								new File(tempProjectFile),
								projectFile,
								true);
					if (SystemUtils.m_verbose)
					{
						doneTime = System.currentTimeMillis();
					}
					// This timestamp is what the write-fault check at the start of the next save
					// compares against, and what the outer loop compares with previousWriteTime.
					siteInfo.m_lastWriteTime = projectFile.lastModified();


					if (SystemUtils.m_verbose)
					{
						long endTime = System.currentTimeMillis();
						SystemUtils.trace("jalvivex-projects",
										  "Project write time: " +
										  (endTime - tempTime) + ", " +
										  (fileWriteTime - tempTime) + ":" +
										  (doneTime - fileWriteTime) + ":" +
										  (endTime - doneTime));
					}
				}
				catch (Exception e)
				{
					SystemUtils.trace("jalvivex-projects",
									"Caught exception " + saveRetries + " writing project to disk: " + e.getMessage());
					if (saveRetries <= 3)
					{
						retrySave = true;
						threadSleep(500l);
					}
					else
					{
						throw new ServiceException(e);
					}
				}
			}

			endTimeMillis = System.currentTimeMillis();
			firstLoop = false;
		}
		// The loop runs again only if the file existed before, its timestamp did not change and
		// less than five seconds have passed since the first attempt.
		while ((previousWriteTime > 0) &&
			   (previousWriteTime == siteInfo.m_lastWriteTime) &&
			   ((endTimeMillis - startTimeMillis) < 5000l));

		// Remember the old change monitor token.
		String oldChangeMonitorToken = siteInfo.m_changeMonitorToken;
		// Handle case in which multiple updates are done via a
		// single service request.
		if (m_binder.getLocal("ssOldChangeMonitorToken") == null)
		{
			// The first save in a request records the token from before any change; a later save
			// replaces it only when the binder's ssChangeMonitorToken no longer matches this
			// site's current token.
			m_binder.putLocal("ssOldChangeMonitorToken", oldChangeMonitorToken);
		}
		else
		{
			String lastToken = m_binder.getLocal("ssChangeMonitorToken");
			if (lastToken != null && !lastToken.equals(siteInfo.m_changeMonitorToken))
			{
				m_binder.putLocal("ssOldChangeMonitorToken", oldChangeMonitorToken);
			}
		}

		// Compute the new change monitor token for the project.
		long changeMonitorToken = computeChangeMonitorToken(filePath);
		siteInfo.m_changeMonitorToken = "" + changeMonitorToken;
		if (!oldChangeMonitorToken.equals(siteInfo.m_changeMonitorToken))
		{
		}

		// The new token goes into the binder before the change files are touched and the filter
		// runs.
		addSiteChangeTokenToBinder(siteInfo);

		// Change the modification time of the supporting files to indicate
		// that something has changed.
		setInitialChangeFile(siteInfo.m_dDocName);
		updateProjectChangeCounter(true);

		if (SystemUtils.isActiveTrace("jalvivex-timestamps"))
		{
			String changeFilePath = getChangeFilePath();
			SystemUtils.trace("jalvivex-timestamps",
							  "Updating time stamp for '" + changeFilePath + "' to " + (new File(changeFilePath)).lastModified());
		}

		// Perform PluginFilters filtering of successful project updates.
		try
		{
			// These values are passed to the JalviVexProjectChange filter; any filter failure is
			// only logged, so the save itself still succeeds. JalviVex_projectFilePath is
			// removed in finally, while siteId and dDocName stay in the binder.
			m_binder.putLocal("JalviVex_siteId", siteInfo.m_siteId);
			m_binder.putLocal("JalviVex_dDocName", siteInfo.m_dDocName);
			m_binder.putLocal("JalviVex_projectFilePath", filePath);

			// The project root's "external" property is passed on only when the root has one.
			String externalProps = getNodePropertyAllowMissing(getProjectRootNode(siteInfo), "external");
			if (externalProps != null)
			{
				m_binder.putLocal("JalviVex_external", externalProps);
			}

			PluginFilters.filter("JalviVexProjectChange", m_service.getWorkspace(), m_binder, m_service);
		}
		catch (Exception e)
		{
			SystemUtils.dumpException(null, e);
		}
		finally
		{
			m_binder.removeLocal("JalviVex_projectFilePath");
		}
	}

	/**
	 * Suspend thread, handling exception.
	 */
	public static void threadSleep(long duration)
    {
	    // An interrupt or other exception is logged and swallowed, so the sleep can end early; the
	    // timed loops in saveTempProjectFile still bound their total wait.
	    try
        {
	        Thread.sleep(duration);
        }
        catch (Exception e)
        {
	        SystemUtils.dumpException(null, e);
        }
    }

	/**
	 * Compute the change monitor token for a given file.
	 */
	protected long computeChangeMonitorToken(String filePath)
    {
        // A failed checksum falls back to a random long seeded with the current time, so the token
        // still almost surely differs from the last one and monitors see a change rather than a
        // stale value.
        long changeMonitorToken = 0;

		try
		{
			changeMonitorToken = SSCommon.computeFileChecksum(filePath);
		}
		catch (Exception e)
		{
			// Couldn't compute change monitor token. Just make up a new
			// token so that monitors won't be confused by a bad value.
			e.printStackTrace();

			Random rng = new Random(System.currentTimeMillis());
			changeMonitorToken = rng.nextLong();
		}

		return(changeMonitorToken);
    }

	/**
	 * Set project initial change token file.
	 */
	void setInitialChangeFile(String dDocName)
	throws ServiceException
	{
		// Create the change token file if it does not exist yet.
		String changeTokenPath = getTempProjectInitialChangeTimeFilePath(dDocName);
		File changeTokenFile = new File(changeTokenPath);
		// Because an existing file is left alone, its timestamp shows when it first appeared, not
		// the time of the latest save.
		if (!changeTokenFile.exists())
		{
			FileUtils.touchFile(changeTokenPath);

			if (SystemUtils.isActiveTrace("jalvivex-timestamps"))
			{
				SystemUtils.trace("jalvivex-timestamps",
								  "Updated time stamp for '" + changeTokenPath + "' to " + changeTokenFile.lastModified());
			}
		}
	}

	/**
	 * Save a DOM to a temp file.
	 */
	public static void saveDomToFile(Document dom, String filePath)
		throws ServiceException
	{
		// Writes the DOM with its XML declaration through saveDom; the stream is closed in
		// finally, and a failure to close is logged but not thrown.
		FileOutputStream os = null;
		try
		{
			os = new FileOutputStream(filePath);
			saveDom(dom, new StreamResult(os));
		}
		catch (Exception e)
		{
			SystemUtils.dumpException(null, e);
			throw new ServiceException(e);
		}
		finally
		{
			if (os != null)
			{
				try
				{
					os.close();
				}
				catch (Exception e)
				{
					SystemUtils.dumpException(null, e);
				}
				os = null;
			}
		}
	}

	/**
	 * Save DOM to specified result.
	 */
	public static void saveDom(Node rootNode, StreamResult result)
		throws ServiceException
	{
		// Keeps the XML declaration and indentation.
		saveDom(rootNode, result, false);
	}

	/**
	 * Save DOM to specified result.
	 */
	public static void saveDom(Node rootNode, StreamResult result, boolean omitXmlDecl)
		throws ServiceException
	{
		// Save out the DOM.
		Transformer xformer = null;
		try
		{
			TransformerFactory xformFactory = TransformerFactory.newInstance();

			// Specify the transforms.
			xformer =  xformFactory.newTransformer();
			// Output is indented by default; when the declaration is omitted, indentation is
			// turned off and the method is set to xml, which overrides this line.
			xformer.setOutputProperty(OutputKeys.INDENT, "yes");
			if (omitXmlDecl)
			{
				xformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				xformer.setOutputProperty(OutputKeys.METHOD, "xml");
				xformer.setOutputProperty(OutputKeys.INDENT, "no");
			}
			try
			{
				// Sets a two-space indent amount through a processor-specific key; transformers
				// that reject the key are ignored and keep their default.
				xformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			}
			catch (IllegalArgumentException e)
			{
				// Ignore transformers that do not support this property.
			}

			// Do the transform.
			xformer.transform(new DOMSource(rootNode), result);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new ServiceException(e);
		}
	}

/////////////////////////////////////////////////////////////////////
// Service Handlers
/////////////////////////////////////////////////////////////////////

	/**
	 * Return result set for each project state information.
	 */
	public void getProjectsStatesResultSet()
	throws ServiceException, DataException
	{
		// The action's first parameter names the result set; with no parameters, or a null name,
		// nothing is added to the binder.
		int numParams = m_currentAction.getNumParams();
		if (numParams > 0)
		{
			// Get the name of result set argument.
			String resultSetName = m_currentAction.getParamAt(0);

			// Skip if no result set specified.
			if (resultSetName != null)
			{
				ResultSet projectsState = getProjectsStatesResultSetEx();
				m_binder.addResultSet(resultSetName, projectsState);
			}
		}
	}

	/**
	 * Gets the stopped sites result set.
	 */
	public void getStoppedSitesResultSet()
	throws ServiceException, DataException
	{
		// Parameter 0 names a set built from the in-memory stopped-site map, and parameter 1 names
		// a set loaded from disk while the projects directory is reserved; each is built only when
		// its name is present.
		int numParams = m_currentAction.getNumParams();
		if (numParams >= 1)
		{
			// Get the name of result set argument.
			String resultSetName = m_currentAction.getParamAt(0);

			// Skip if no result set specified.
			if (resultSetName != null)
			{
				DataResultSet resultSet = new DataResultSet(new String[] { "siteId", "siteLabel", "projectDocName" });

				reserveSiteInfoMap(false);
				try
				{
					Enumeration enumeration = m_htStoppedSiteIdToStoppedSiteInfo.elements();
					while (enumeration != null && enumeration.hasMoreElements())
					{
						StoppedSiteInfo info = (StoppedSiteInfo) enumeration.nextElement();

						Vector row = resultSet.createEmptyRow();
						row.setElementAt(info.m_siteId, 0);
						row.setElementAt(info.m_siteLabel, 1);
						row.setElementAt(info.m_dDocName, 2);
						resultSet.addRow(row);
					}
				}
				finally
				{
					releaseSiteInfoMap(false);
				}

				m_binder.addResultSet(resultSetName, resultSet);
			}
		}

		if (numParams >= 2)
		{
			// Get the name of result set argument.
			String resultSetName = m_currentAction.getParamAt(1);

			// Skip if no result set specified.
			if (resultSetName != null)
			{
				DataResultSet stoppedSites = null;
				reserveProjectsDirectory();
				try
				{
					stoppedSites = loadStoppedSites();
				}
				finally
				{
					releaseProjectsDirectory();
				}

				// A null result from loadStoppedSites adds no result set.
				if (stoppedSites != null)
				{
					m_binder.addResultSet(resultSetName, stoppedSites);
				}
			}
		}
	}

	/**
	 * Save environment to file to help diagnose a write fault.
	 */
	public void generateWriteFaultInfo(SiteInfo writeFaultSiteInfo)
	{
		try
		{
			// Only the faulting project's row is added to the otherwise empty set, so the dump
			// does not reserve any other site. Any failure is logged and never thrown, so
			// saveTempProjectFile still goes on to abort.
			DataResultSet projectsState = getProjectStatesResultSet(); // Create ResultSet.

			// Add in the problem project.
			projectsState.addRow(getProjectStateResultSetRow(writeFaultSiteInfo, projectsState));

			// Update the binder.
			DataBinder binder = new DataBinder();
			// The request binder is merged into a new binder, so the dump holds the request values
			// plus the ProjectsState set without changing m_binder.
			binder.merge(m_binder);
			binder.addResultSet("ProjectsState", projectsState);


			// Serialize it to disk.
			if (SharedObjects.getEnvValueAsBoolean("SSSaveWriteFaultInfo", true))
			{
				try
				{
					// Saved as writeFault.dat in the site config directory when
					// SSSaveWriteFaultInfo is true, which is the default.
					ResourceUtils.serializeDataBinder(getSiteConfigDir(), "writeFault.dat", binder, true, true);
				}
				catch (ServiceException e)
				{
					SystemUtils.errorEx(
					          e,
					          LocaleUtils.encodeMessage("csSSErrorSavingWriteFaultInfo", null),
					          "jalvivex");
				}
			}
		}
		catch (Exception e)
		{
			SystemUtils.dumpException(null, e);
		}
	}

	/**
	 * Builds the state result set for all projects.
	 */
	public ResultSet getProjectsStatesResultSetEx()
		throws ServiceException
	{
		// Each site is reserved read-only just long enough to build its row; a ServiceException
		// for one site is logged and that site is left out, so the set can have fewer rows than
		// getAllSiteIds returned.
		DataResultSet result = getProjectStatesResultSet(); // Create ResultSet.

		// Walk through the projects adding rows to ResultSet.
		Vector allSiteIds = getAllSiteIds();
		for (int i = 0; i < allSiteIds.size(); ++i)
		{
			String siteName = (String)allSiteIds.elementAt(i);
			try
			{
				SiteInfo projectsSiteInfo = reserveSiteInfo(siteName, false, m_workspace, true);
				try
				{
					result.addRow(getProjectStateResultSetRow(
							projectsSiteInfo,
							result));
				}
				finally
				{
					releaseSiteInfo(projectsSiteInfo, false);
				}
			}
			catch (ServiceException e)
			{
				String msg = LocaleUtils.encodeMessage("csSSErrorGeneratingWriteFaultInfo", null, siteName);
				SystemUtils.errorEx(
						e,
						msg,
				        "jalvivex");
			}
		}

		return(result);
	}

	/**
	 * Creates a new ResultSet for "ProjectsState"
	 */
	public DataResultSet getProjectStatesResultSet()
	{
		// Column order must match the indexes 0 to 18 that getProjectStateResultSetRow writes.
		DataResultSet result = new DataResultSet(
							new String[] {
								"siteId",
								"siteLabel",
								"dDocName",
								"dRevClassID",
								"nodeCount",
								"nextNodeId",
								"lastWriteTime",	// in ms, as a long
								"lastWriteTime2",	// formatted
								"xmlFileExists",
								"xmlFileTimestamp",	// in ms, as a long
								"xmlFileTimestamp2",// formatted
								"oodFileExists",
								"oodFileTimestamp",	// in ms, as a long
								"oodFileTimestamp2",// formatted
								"currentTime",		// in ms, as a long
								"currentTime2",		// formatted
								"ssChangeMonitorToken",
								"isOnDemand",
								"external"
							});

		return(result);
	}

	public Vector getProjectStateResultSetRow(SiteInfo siteInfo, DataResultSet projectsState)
	{
		// Any exception is logged and the row is returned as far as it was filled. The label,
		// dRevClassID and external columns stay empty when their source is missing.
		Vector row = projectsState.createEmptyRow();
		try
		{
			row.setElementAt(siteInfo.m_siteId, 0);

			String siteLabel = getSiteLabelAllowMissing(siteInfo);
			if (siteLabel != null)
			{
				row.setElementAt(siteLabel, 1);
			}
			row.setElementAt(siteInfo.m_dDocName, 2);
			if (siteInfo.m_dRevClassID != null)
			{
				row.setElementAt(siteInfo.m_dRevClassID, 3);
			}
			row.setElementAt("" + siteInfo.m_htNodeIdToNode.size(), 4); // nodeCount
			row.setElementAt("" + siteInfo.m_nextNodeId, 5);	// nextNodeId
			row.setElementAt("" + siteInfo.m_lastWriteTime, 6);
			row.setElementAt(LocaleUtils.formatODBC(new Date(siteInfo.m_lastWriteTime)), 7);

			String xmlFilePath = getTempProjectFilePath(siteInfo.m_dDocName);
			// A checkFile result of 0 is stored as "1", any other result as "0".
			row.setElementAt(((FileUtils.checkFile(xmlFilePath, true, false) == 0) ? "1" : "0"), 8);
			// A missing file gives lastModified 0, so the timestamp columns show 0 and the
			// formatted epoch start.
			long xmlFileTimestamp = (new File(xmlFilePath)).lastModified();
			row.setElementAt("" + xmlFileTimestamp, 9);
			row.setElementAt(LocaleUtils.formatODBC(new Date(xmlFileTimestamp)), 10);

			String oodFilePath = getTempProjectInitialChangeTimeFilePath(siteInfo.m_dDocName);
			row.setElementAt(((FileUtils.checkFile(oodFilePath, true, false) == 0) ? "1" : "0"), 11);
			long oodFileTimestamp = (new File(oodFilePath)).lastModified();
			row.setElementAt("" + oodFileTimestamp, 12);
			row.setElementAt(LocaleUtils.formatODBC(new Date(oodFileTimestamp)), 13);

			long currentTime = System.currentTimeMillis();
			row.setElementAt("" + currentTime, 14);
			row.setElementAt(LocaleUtils.formatODBC(new Date(currentTime)), 15);

			row.setElementAt(siteInfo.m_changeMonitorToken, 16);
			row.setElementAt(siteInfo.m_isOnDemand ? "1" : "0", 17);

			Node root = getProjectRootNode(siteInfo);
			if (root != null)
			{
				String external = getNodePropertyAllowMissing(root, "external");
				boolean isExternal = StringUtils.convertToBool(external, false);
				// Stored as "true" or "false", while the other flag columns use "1" and "0".
				row.setElementAt(isExternal ? "true" : "false", 18);
			}
		}
		catch (Exception e)
		{
			SystemUtils.dumpException(null, e);
		}

		return(row);
	}

	/**
	 * Add new section with specified parent node id, new node id, and label.
	 */
	public void addNode()
		throws ServiceException, DataException
	{
		// finishDelayedWrite runs even when adding the node fails.
		try
		{
			addNodeEx();
		}
		finally
		{
			finishDelayedWrite();
		}
	}

	public void addNodeEx()
		throws ServiceException, DataException
	{
		// Get virtual site id.
		String virtualSiteId = SSCommon.getRequiredLocal(m_binder, "siteId");

		// Get parent node id.
		String parentSectionId = SSCommon.getRequiredLocal(m_binder, "nodeId");

		// See if nodeid was given in the request.
		String newNodeId = m_binder.getLocal("newNodeId");
		// Get the sections label.
		String newNodeLabel = m_binder.getLocal("newNodeName");
		// A missing or empty newNodeName is replaced by the localized default section name.
		if (newNodeLabel == null || newNodeLabel.length() == 0)
		{
			newNodeLabel = LocaleResources.getString("wwSSDefaultNewSectionName", m_service);
		}

		// Check permissions and initially allocate the nodeid if using the
		// global counter.

		if (newNodeId == null)
		{
			// The first reservation is read-only: it checks level 2 security on the parent and
			// decides whether ids come from the global counter, which is then read after the site
			// info is released.
			boolean useGlobalCounter = false;
			SiteInfo siteInfo = reserveSiteInfo(virtualSiteId, false);
			try
			{
				Node parentNode = getNode(siteInfo, parentSectionId);
				verifyNodeSecurity(parentNode, 2);
				useGlobalCounter = useGlobalNodeIdCounter(siteInfo);
			}
			finally
			{
				releaseSiteInfo(siteInfo, false);
			}

			if (useGlobalCounter)
			{
				newNodeId = getNextNodeId();
			}
		}

		// Security is checked again under the write reservation because the hierarchy can change
		// between the two reservations.
		SiteInfo siteInfo = reserveSiteInfo(virtualSiteId, true);
		try
		{
			// Get the node that this section should be created under.
			Node parentNode = getNode(siteInfo, parentSectionId);
			verifyNodeSecurity(parentNode, 2);

			// Create a new node
			Document dom = getProjectDom(siteInfo);
			if (dom != null)
			{
				// See if nodeid given in the request.
				if (newNodeId == null)
				{
					// Get a new nodeid from the project file.
					newNodeId = generateProjectBasedNodeId(siteInfo);
				}

				// Verify that the nodeid is valid.
				validateCustomNodePropertyValue("nodeId", newNodeId);

				// See whether global counter or project counter is being used.
				String nodeCounter = getSiteNodeCounter(siteInfo);
				// With a project counter the id only has to be new within this site's node map;
				// without one, isNodeIdUnique must confirm it is unique globally.
				if (nodeCounter != null)
				{
					// Verify that this id is not already in use.
					if (siteInfo.m_htNodeIdToNode.containsKey(newNodeId))
					{
						String msg = LocaleUtils.encodeMessage("csSSNodeIdIsNotUnique", null, newNodeId);
						throw new ServiceException(msg);
					}
				}
				else
				{
					// Verify that the nodeId is globally unique.
					if (!isNodeIdUnique(newNodeId))
					{
						String msg = LocaleUtils.encodeMessage("csSSNodeIdIsNotUnique", null, newNodeId);
						throw new ServiceException(msg);
					}
				}

				SystemUtils.trace("jalvivex",
								  "Adding node: " + newNodeId + " to site: " +
								  virtualSiteId);

				// Create the new section.
				Element newSection = dom.createElement("section");
				newSection.setAttribute("nodeId", newNodeId);

				// Set the section label.
				newSection.setAttribute("label", newNodeLabel);

				// Add defaultUrlPageName if requested.
				Node projectRoot = getProjectRootNode(siteInfo);
				if (projectRoot != null)
				{
					String urlPageName = getNodePropertyAllowMissing(projectRoot, "defaultUrlPageName");
					if (urlPageName != null && urlPageName.length() != 0)
					{
						newSection.setAttribute("urlPageName", urlPageName);
						m_binder.putLocal("urlPageName", urlPageName);
					}

					// Add Manual Posting attribute if requested.
					String siteAllowReadyToReplicate = getNodePropertyAllowMissing(projectRoot, "siteAllowReadyToReplicate");
					if (StringUtils.convertToBool(siteAllowReadyToReplicate, false))
					{
						newSection.setAttribute("readyToReplicate", "false");
					}
				}

				// Add properties to the node.
				List clearRegionAssociations = new ArrayList();
				boolean useMultiPropertyWrites = SharedObjects.getEnvValueAsBoolean("SSUseMultiPropertyWrites", false);
				// By default properties are set after the write reservation is released, and the
				// JalviVexDelayProjectWrite condition follows SSAllowDelayedProjectWrites. With
				// SSUseMultiPropertyWrites they are set directly on the new element before it is
				// appended.
				if (!useMultiPropertyWrites)
				{
					// Properties are set after the site info is released.
					m_service.setConditionVar("JalviVexDelayProjectWrite", SharedObjects.getEnvValueAsBoolean("SSAllowDelayedProjectWrites", false));
				}
				else
				{
					// Set the properties directly on the new section.
					setAddedNodeProperties(newSection, clearRegionAssociations);
				}

				// Add the section to the project.
				Node newSectionNode = parentNode.appendChild(newSection);
				// Registering the new node in the map lets later getNode calls, including the
				// deferred property writes, find it.
				siteInfo.m_htNodeIdToNode.put(newNodeId, newSectionNode);

				// Mark the project as out of date so that
				// the new project will be saved.
				setProjectOutOfDate(siteInfo);

				// Update region associations for those properties that refer to files.
				for (String property : (List<String>)clearRegionAssociations)
				{
					siteInfo.m_regionAssociationInfo.clearEntries(newNodeId, property);
				}

				// Reports the id actually used, whether given, globally counted or generated from
				// the project, and the label after the default was applied.
				m_binder.putLocal("newNodeId", newNodeId);
				m_binder.putLocal("newNodeName", newNodeLabel);
			}
		}
		finally
		{
			releaseSiteInfo(siteInfo, true);
		}

		// Make sure that the JavaScript timestamps are updated.
		setJSOutOfDateFlag(virtualSiteId, true);

		// Send JalviVexAddNode notification.
		PluginFilters.filter("JalviVexAddNode", m_service.getWorkspace(), m_binder, m_service);

		// Set the node properties outside of the site info reservation.
		if (newNodeId != null && !SharedObjects.getEnvValueAsBoolean("SSUseMultiPropertyWrites", false))
		{
			// Each request property is applied to the new node through setNodePropertyEx, after
			// the reservation has been released.
			setAddedNodeProperties(virtualSiteId, newNodeId);
		}
	}

	protected void setAddedNodeProperties(Node newSection, List<String> clearRegionAssociations)
		throws ServiceException
	{
		// Reads property0/value0, property1/value1 and so on until the first missing propertyN, so
		// a gap ends the list. An empty name or "id" is rejected, "nodeId" is skipped because the
		// id is already set, and URL, placeholder-definition and template names are collected for
		// region association clearing. Example: property0=label, property1=nodeId and no property2
		// gives rowsProcessed 2.
		int pos = 0;
		String propertyName = null, propertyValue = null;

		try
		{
			while ((propertyName = m_binder.getLocal("property" + pos)) != null)
			{
				propertyValue = m_binder.getLocal("value" + pos);

				if (propertyName == null || propertyName.equals("") ||
					propertyName.equals("id"))
				{
					String msg = LocaleUtils.encodeMessage("csSSInvalidPropertyName", null, propertyName);
					m_service.createServiceException(null, msg);
				}

				// Skip node id property as it is already done.
				if ("nodeId".equals(propertyName))
				{
					++pos;
					continue;
				}

				// Set the property for the new section.
				setNodeProperty(null, newSection, propertyName, propertyValue);

				// Update region associations for those properties that refer to files.
				if (propertyName.equals("primaryUrl") || propertyName.equals("secondaryUrl") ||
					propertyName.equals("primaryPlaceholderDefinitionUrl") || propertyName.equals("secondaryPlaceholderDefinitionUrl") ||
					propertyName.equals("primaryTemplateUrl") || propertyName.equals("secondaryTemplateUrl"))
				{
					clearRegionAssociations.add(propertyName);
				}

				++pos;
			}
		}
		finally
		{
			// Return the number of processed rows.
			m_binder.putLocal("rowsProcessed", "" + pos);
		}
	}

	/*
	 * Adds the given parameters as node properties of the given section.
	 */
	protected void setAddedNodeProperties(String virtualSiteId, String parentSectionId)
		throws ServiceException
	{
		// Reads the same propertyN/valueN pairs, but passes each one, including nodeId, to
		// setNodePropertyEx in its own binder holding siteId, nodeId, property and, if present,
		// value. In addNodeEx the parentSectionId argument is the new node's id. rowsProcessed
		// counts the pairs consumed, even when one of them fails.
		int pos = 0;
		String propertyName = null, propertyValue = null;
		// Saves made during these calls can replace ssOldChangeMonitorToken (see
		// saveTempProjectFile), so the value from before the loop is put back in finally and the
		// request keeps reporting the token from before the node was added.
		String oldChangeMonitorToken = m_binder.getLocal("ssOldChangeMonitorToken");
		try
		{
			while ((propertyName = m_binder.getLocal("property" + pos)) != null)
			{
				propertyValue = m_binder.getLocal("value" + pos);
				DataBinder copy = new DataBinder();
				copy.putLocal("siteId", virtualSiteId);
				copy.putLocal("nodeId", parentSectionId);
				copy.putLocal("property", propertyName);
				if (propertyValue != null)
				{
					copy.putLocal("value", propertyValue);
				}
				setNodePropertyEx(copy);

				++pos;
			}
		}
		finally
		{
			// Return the number of processed rows.
			m_binder.putLocal("rowsProcessed", "" + pos);
			// Restore the old change monitor token.
			if (oldChangeMonitorToken != null)
			{
				m_binder.putLocal("ssOldChangeMonitorToken", oldChangeMonitorToken);
			}
		}
	}


  /*
   * Serves site hierarchy requests over a per-site XML DOM: it hands out node ids, finds which site
   * holds a node id, deletes and moves section nodes, and exports the site as XML. Node ids come
   * either from the project's own "nextNodeId" counter or from the global "SSNodeID" row in the
   * Counters table. Each request method reserves a SiteInfo, for writing when it changes the tree
   * and for reading otherwise, and releases it in a finally block. After a change, the method marks
   * the project and its JS out of date and runs a plugin filter. Searches across sites reserve the
   * shared site map and force on-demand sites to load before checking their node id maps.
   */
  
  /**
   * Returns the project root's "nextNodeId" property, or null when the site has no project root
   * node. Callers treat a null or empty result alike, as a site without its own counter.
   */
  protected String getSiteNodeCounter(SiteInfo siteInfo) throws ServiceException 
  {
    String counter = null;

    Node projectRoot = getProjectRootNode(siteInfo);
    if(projectRoot != null) 
    {
      counter = getNodePropertyAllowMissing(projectRoot, "nextNodeId");
    }

    return counter;
  }

  /**
   * True only when the site has no counter of its own and "SSGenerateUniqueNodeIds" is on, which
   * it is by default. In that case ids should come from getNextNodeId rather than from the site.
   */
  protected boolean useGlobalNodeIdCounter(SiteInfo siteInfo) throws ServiceException 
  {
    boolean globalCounter = false;
    String counter = getSiteNodeCounter(siteInfo);    
    if((counter == null || counter.length() == 0) && SharedObjects.getEnvValueAsBoolean("SSGenerateUniqueNodeIds",true)) 
    {
       globalCounter = true;
    }
    return globalCounter;
  }
  
  /**
   * Picks a node id not yet used in the site. When the project has a
   * "nextNodeId" counter, the search starts there and the counter is advanced.
   * Without a counter and with global unique node ids, the current
   * m_nextNodeId is returned unchanged.
   * @param siteInfo
   * @returns new node id
   * @throws ServiceException
   */
  protected String generateProjectBasedNodeId(SiteInfo siteInfo) throws ServiceException 
  {
    String strNewNodeId = siteInfo.m_nextNodeId + "";
    String counter = getSiteNodeCounter(siteInfo);    

    if(counter != null && counter.length() != 0) 
    {
      // The search starts at the stored counter. Example: the counter is "10" and ids 10 and 11
      // are in use; the search returns "12", and 13 is then written back as the project's next id.
      siteInfo.m_nextNodeId = Long.parseLong(counter);
      strNewNodeId = siteInfo.m_nextNodeId + "";        
      while(siteInfo.m_htNodeIdToNode.containsKey(strNewNodeId)) 
      {
        siteInfo.m_nextNodeId++;
        strNewNodeId = siteInfo.m_nextNodeId + "";        
      }
      siteInfo.m_nextNodeId++;
      // Writing the advanced counter into the project DOM keeps later calls, and the saved
      // project, from handing out the same id again.
      setNodeProperty(siteInfo, getProjectRootNode(siteInfo), "nextNodeId", siteInfo.m_nextNodeId + "");
    } else if(!SharedObjects.getEnvValueAsBoolean("SSGenerateUniqueNodeIds",true)) 
    {
      // With no counter and unique ids turned off, the search climbs from the in-memory
      // m_nextNodeId. The counter is left at the returned id, not moved past it.
      strNewNodeId = siteInfo.m_nextNodeId + "";        
      while(siteInfo.m_htNodeIdToNode.containsKey(strNewNodeId)) 
      {
        siteInfo.m_nextNodeId++;
        strNewNodeId = siteInfo.m_nextNodeId + "";
      }
    }
    
    return strNewNodeId;
  }
  
  
  /**
   * Sets an initial nodeId in the local data key "initalNodeId" when
   * neither "initalNodeId" nor "initialNodeId" holds a valid number.
   * With unique node ids enabled the id is reserved from the global counter,
   * otherwise it is "1".
   */
  public void setInitialNodeId() throws ServiceException 
  {
    // Both spellings are read, and "initalNodeId" wins when both are present. A replacement id is
    // always written under "initalNodeId".
    String nodeId = m_binder.getLocal("initalNodeId");
    if(nodeId == null) 
    {
      nodeId = m_binder.getLocal("initialNodeId");
    }
    if(nodeId != null) 
    {
      try 
      {
        // The value is parsed only to validate it. A non-numeric or empty value makes parseLong
        // throw, so the value is dropped and replaced.
        Long.parseLong(nodeId);
      } catch(Exception ignore) 
      {
        nodeId = null;
      }
    }
    // A valid number is kept as given and nothing is written. Otherwise the id is "1", or a
    // globally unique id when that option is on.
    if(nodeId == null || nodeId.length() == 0) 
    {
      nodeId = "1";
      if(SharedObjects.getEnvValueAsBoolean("SSGenerateUniqueNodeIds",true)) 
      {
        // This reserves an id from the global counter, so a Counters update is committed even if
        // the id is never used.
        nodeId = getNextNodeId();
      }
      m_binder.putLocal("initalNodeId", nodeId);
    }
  }
  
  /**
   * Returns the next nodeId that is not used in any site, taken from the
   * global "SSNodeID" counter, and advances that counter.
   * @returns new unused nodeId
   * @throws ServiceException
   */
  protected String getNextNodeId() throws ServiceException 
  {
    String strNewNodeId = null;
    boolean isdTran = false;  // We DID start a transaction that we need to commit
    Workspace ws = m_service.getWorkspace();
    try 
    {
      // The read, the uniqueness search and the update run in one transaction, so reading and
      // advancing the counter row happen together. A DataException before the commit leads to a
      // rollback in the finally block.
      ws.beginTran();
      isdTran = true;  // We started the transaction
      ResultSet rs;
      String cn = "SSNodeID";
      int counter = 1;
      rs = ws.createResultSetSQL("SELECT dNextIndex FROM Counters WHERE dCounterName=\'" + cn + "\'");
      // On first use the counter row is created with 1, and 1 is then the first candidate id.
      if (rs == null || rs.isEmpty()) 
        {
          ws.executeSQL("INSERT INTO Counters (dCounterName, dNextIndex) VALUES (\'" + cn + "\'," + counter + ")");
        }
        else
        counter = NumberUtils.parseInteger(rs.getStringValue(0), 1);
 
    strNewNodeId = counter + "";
    // Each candidate is checked against the node maps of every site, which can load on-demand
    // sites. Example: the stored value is 5 and id 5 exists in some site; the method returns "6"
    // and stores 7.
    while(!isNodeIdUnique(strNewNodeId)) 
    {
        counter++;
        strNewNodeId = counter + "";
    }
    counter++;
    String sql = "UPDATE Counters SET dNextIndex = " + counter + " WHERE dCounterName = \'" + cn + "\'";
    ws.executeSQL(sql);      
    // The flag is cleared before commitTran so that the finally block does not roll back work that
    // has been committed.
    isdTran = false;
    ws.commitTran();      
    } catch(DataException e)
     {
       throw new ServiceException(e);
     } 
     finally 
     {
       if (isdTran==true)
       { // if we started transaction, and not committed, then we must rollback
          ws.rollbackTran();       	
       }   
    }

    return strNewNodeId;
  }

  /**
   * An id counts as unique when no site holds it. A null or empty id throws in getUniqueNodeSiteId
   * instead.
   */
  boolean isNodeIdUnique(String strNodeId) throws ServiceException 
  {
    return (null == getUniqueNodeSiteId(strNodeId, null));
  }

  /**
   * Service method. It requires "nodeId", finds the site holding it (trying "preferredSiteId"
   * first), checks read access under a read reservation, and returns the result as "siteId".
   */
  public void getUniqueNodeSiteId() throws ServiceException 
  {
    String nodeId = SSCommon.getRequiredLocal(m_binder, "nodeId");    
    String siteId = getUniqueNodeSiteId(nodeId, m_binder.getLocal("preferredSiteId"));
    if (siteId != null) // node exists in one site
      { 
        SiteInfo siteInfo = null;
        siteInfo = reserveSiteInfo(siteId, false);
        try {
              Node targetNode = getNode(siteInfo, nodeId);
              verifyNodeSecurity(targetNode, 1); // read access
        } finally
                {
        	      releaseSiteInfo(siteInfo, false);  
                }
          // This is set only after the security check passed, because a failing check throws
          // before reaching it.
          m_binder.putLocal("siteId", siteId);        
      } else 
      {
        String errMsg = LocaleUtils.encodeMessage("csSSNodeNotFoundInAnySites", 
                                                  null, nodeId);
        throw new ServiceException(errMsg);
      }
  }
  
  /**
   * Finds the site that holds the node. The SiteInfoMap is reserved
   * while searching and released again before returning.
   * 
   * @param nodeId
   * @param optSiteId site to look in first, may be null
   * @return siteId the siteId where the node exists else null.
   * @throws ServiceException
   */
  protected String getUniqueNodeSiteId(String nodeId, String optSiteId) throws ServiceException 
  {
    SiteInfo siteInfo=null;
    String siteId = null;
    if(nodeId!=null && nodeId.length()!= 0)
    {
      // The site map stays reserved for the whole search, including the loading of on-demand
      // sites.
      reserveSiteInfoMap(false);
      try 
      {
        // first check optional siteId
        if (optSiteId!=null && optSiteId.length()!= 0)
        {
          // Any failure on the preferred site, such as an unknown siteId, is ignored, and the full
          // search runs instead.
          try
          {
          siteInfo = getSiteInfoEx(optSiteId);
          forceOnDemandSiteLoad(siteInfo);
          if (siteInfo.m_htNodeIdToNode.containsKey(nodeId))
          {
            siteId = siteInfo.m_siteId;
          }
          } catch (Exception ignore)
          {
          }
        }
        if (siteId==null || siteId.length()==0)
        {
          // search sites that are not on demand first
          Vector includedSites = new Vector();
          Vector fillCacheSites = new Vector();
         for (Enumeration e = m_htSiteIdToSiteInfo.elements(); e.hasMoreElements();) 
         {
           siteInfo = (SiteInfo)e.nextElement();
           if (!siteInfo.m_isOnDemand)
           {
             includedSites.add(siteInfo);
           } else
           {
             fillCacheSites.add(siteInfo);
           }
         }
         includedSites.addAll(fillCacheSites);
         for (Enumeration e = includedSites.elements(); e.hasMoreElements();)
          {
            siteInfo = (SiteInfo)e.nextElement();
            // This fills an on-demand site's node map before the lookup. It does nothing for other
            // sites.
            forceOnDemandSiteLoad(siteInfo);
            if (siteInfo.m_htNodeIdToNode.containsKey(nodeId))
            {
              siteId = siteInfo.m_siteId;
              break;
            }
          }
        }
      } catch (Exception e)
      {
        System.out.println("Failed to getUniqueNodeSiteId.");
        e.printStackTrace();
      } finally 
      {
       releaseSiteInfoMap(false);
      }
    } else
    {
      // A null or empty nodeId throws csSSNodeIdInvalid without ever reserving the site map.
      String errMsg = LocaleUtils.encodeMessage("csSSNodeIdInvalid", 
          null, null, nodeId);
       throw new ServiceException(errMsg);
      
    }
    
    return siteId;
  }
  
  /**
   * Service method. It sets "IsUnique" to "0" only when "nodeId" appears in two or more sites. An
   * id found in no site counts as unique, and so does one checked during a scan that failed before
   * a second match.
   */
  public void checkNodeIdUniqueness() throws ServiceException 
  {
    String nodeId = SSCommon.getRequiredLocal(m_binder, "nodeId");    
    boolean unique=true;
    int matchCount = 0;
    reserveSiteInfoMap(false);
    try 
    {
      for (Enumeration e = m_htSiteIdToSiteInfo.elements(); e.hasMoreElements();) 
      {
        SiteInfo si = (SiteInfo)e.nextElement();
        forceOnDemandSiteLoad(si);
        if (si.m_htNodeIdToNode.containsKey(nodeId))
        {
          matchCount++;
          // The scan stops at the second match, since further matches cannot change the result.
          if (matchCount > 1)
          {
            unique=false;
            break;
          }
        }
      }
    } catch(Exception e) 
    {
      SystemUtils.dumpException(null, e);
    } finally 
    {
      releaseSiteInfoMap(false);
    }
    m_binder.putLocal("IsUnique", unique ? "1" : "0");
  }


  // for On Demand site load the site and release it
  protected void forceOnDemandSiteLoad(SiteInfo siteInfo) throws ServiceException
  {
    // Reserving an on-demand site loads it into its SiteInfo. Releasing it at once means no site
    // lock is held while the caller reads the node map.
    if (siteInfo!=null && siteInfo.m_isOnDemand)
    {
      SiteInfo onDemandInfo = reserveSiteInfo(siteInfo.m_siteId, false);
      releaseSiteInfo(onDemandInfo, false);
    }
  }
  
  /**
   * Service method, under a write reservation. It needs delete access (4) on the node, reports the
   * node's old "siteRelativeUrl", and removes the node and its subtree from the DOM and the id
   * maps. Removed ids are listed in "RemovedNodes", then the project and JS are marked out of date
   * and "JalviVexDeleteNode" runs.
   */
  public void deleteNode() throws ServiceException, DataException 
  {
    String siteId = m_binder.getLocal("siteId");    
    SiteInfo siteInfo = reserveSiteInfo(siteId, true);
    try 
    {
      String nodeId = m_binder.getLocal("nodeId");
      // check node security - presume node lvl permissions
      Node targetNode = getNode(siteInfo, nodeId);
      verifyNodeSecurity(targetNode, 4); // delete access
      Node parentNode = targetNode.getParentNode();
      
      // 1. Get the location so we can put that in the output binder
      String sFriendlyUrl = getSiteRelativeUrl(siteInfo.m_siteId, targetNode);
      if(sFriendlyUrl != null) 
      {
        m_binder.putLocal("siteRelativeUrl", sFriendlyUrl);
      }
      
      // 2. Remove the node
      Node projectNode = getProjectRootNode(siteInfo);
      Node hierarchyNode = getHierarchyRootNode(siteInfo);

      // A node directly under the project element, or the hierarchy root itself, is not removed.
      // Instead, createServiceException is given csSSCantDeleteRootSection.
      if (parentNode == projectNode || targetNode == hierarchyNode)
      {
        String errMsg = LocaleUtils.encodeMessage("csSSCantDeleteRootSection", null);
        m_service.createServiceException(null, errMsg);
      }else
      {

        parentNode.removeChild(targetNode);

      
      // reset the next available node id
      siteInfo.m_nextNodeId = 1;
      
      // 3. Remove from siteInfo map
      DataResultSet removedNodes = new DataResultSet(new String[] { "nodeId" });
      // The result set is attached to the binder first and then filled by unPopulateNodeIdMaps as
      // it walks the removed subtree. Resetting m_nextNodeId to 1 makes the counterless branch of
      // generateProjectBasedNodeId search from 1 again.
      m_binder.addResultSet("RemovedNodes", removedNodes);
      unPopulateNodeIdMaps(siteInfo, targetNode, removedNodes);
      
      setProjectOutOfDate(siteInfo);
      }
    } 
    finally 
    {
      // The site is released before the JS flag and the plugin filter run, so neither holds the
      // site reservation.
      releaseSiteInfo(siteInfo, true);
    }
    setJSOutOfDateFlag(siteId, true);

    // allow plugin to do something when a particular node is deleted.
    PluginFilters.filter("JalviVexDeleteNode", m_service.getWorkspace(), m_binder, m_service);
  }
  
  /**
   * Service method, under a write reservation. It moves "nodeId" under "newParentId", either right
   * after the section "insertAfterId" or first among the parent's sections, and reports both the
   * old and the new URL.
   */
  public void moveNode() throws ServiceException, DataException 
  {
    String siteId = m_binder.getLocal("siteId");
    SiteInfo siteInfo = reserveSiteInfo(siteId, true);
    try {
      //
      // 1. Make sure we have the necessary arguments
      //
      String newParentId = SSCommon.getRequiredLocal(m_binder, "newParentId");
      // "insertAfterId" is a child of "newParentId" or null  
      String insertAfterId = m_binder.getLocal("insertAfterId");
    
      Node newParentNode = getNode(siteInfo, newParentId);
      String nodeId = m_binder.getLocal("nodeId");
      Node targetNode = getNode(siteInfo, nodeId);
      
      // 1.5 Do some security checks (write access)
      if (!m_bUseLegacyMoveNodeSecurity)
      {
        // Write access (2) on the moved node is checked unless the legacy setting is on. The new
        // parent is always checked.
        verifyNodeSecurity(targetNode, 2);
      }
      verifyNodeSecurity(newParentNode, 2);
      
      // the node may not be moved below itself
      Vector pathToTargetNode = getNodePathToSite(siteInfo, newParentId);
      // The path from the new parent up to the site is searched for the moved node. If the node is
      // on that path, the new parent lies inside the moved subtree and the move is refused.
      for (int index=0; pathToTargetNode!= null && index < pathToTargetNode.size(); index++) 
      {
        if (nodeId.equals(pathToTargetNode.get(index)))
        {
          String errMsg = LocaleUtils.encodeMessage("csSSInvalidMoveNewParentId", null);
          throw new ServiceException(errMsg);
        }
      }
      
      // 2. Get the location so we can put that in the output binder
      String sFriendlyUrl = getSiteRelativeUrl(siteInfo.m_siteId, targetNode);
      // The URL before the move goes out as "oldSiteRelativeUrl". It is computed again after the
      // insert and sent as "siteRelativeUrl".
      if(sFriendlyUrl != null) 
      {
        m_binder.putLocal("oldSiteRelativeUrl", sFriendlyUrl);
      }
      
      // 3. Move the node
      Node nodeOrig = null;                    
      boolean bInsertAfterSupplied = false;
     // An empty insertAfterId is treated as if none had been given.
     if(insertAfterId != null && !insertAfterId.equals(""))
      {
        bInsertAfterSupplied = true;
      }
   
      // now set the nodes to insert it before
      if(bInsertAfterSupplied)
      {
        // get this node, and get the next sibling that is a section
        Node insertAfterNode = getNode(siteInfo, insertAfterId);
        if (insertAfterNode != null)
        {
          // make sure insertAfterId's parent is the newParentId
          if (insertAfterNode.getParentNode()!=newParentNode)
          {
            // The sibling must sit under newParentNode, because insertBefore needs a reference
            // node that is a child of the parent.
            throw new ServiceException("Invalid insertAfterId.");
          } else
          {
            // The node goes before the next section after insertAfterNode. If that section is the
            // moved node itself, the one after it is used instead. With no later section, nodeOrig
            // stays null and the node is appended at the end.
            nodeOrig = getSiblingSection(insertAfterNode, true);
            if (nodeOrig == targetNode)
              nodeOrig = getSiblingSection(nodeOrig, true);
          }
        }
      }
      
      // This applies only when insertAfterId was not given: the node is placed before the parent's
      // first section child, or appended if there is none.
      if(!bInsertAfterSupplied && nodeOrig == null)
      {
        // make target node the beginning child (before other passed sections)
        nodeOrig = getFirstChildSection(newParentNode);
        }

      // DOM insertBefore detaches targetNode from its old parent first, so no separate removal is
      // needed. The node id is unchanged, so the id maps are left as they are.
      newParentNode.insertBefore(targetNode, nodeOrig);

      sFriendlyUrl = getSiteRelativeUrl(siteInfo.m_siteId, targetNode); // get target node new url
      if(sFriendlyUrl != null) 
      {
        m_binder.putLocal("siteRelativeUrl", sFriendlyUrl);
      }
      
      setProjectOutOfDate(siteInfo);
    } 
    finally 
    {
      releaseSiteInfo(siteInfo, true);
    }
    
    setJSOutOfDateFlag(siteId, true);

    // allow plugin to do something when a particular node is moved.
    PluginFilters.filter("JalviVexMoveNode", m_service.getWorkspace(), m_binder, m_service);
 }
  
  /**
   * Service method. It walks the hierarchy from its root with SiteXmlHierarchyCallback, writing
   * into a StringWriter, and returns the text as "siteXml" along with the site change token.
   * includeProperties defaults to false and evaluateProperties to true.
   */
  public void getSiteAsXml() throws ServiceException 
  {
    boolean includeProperties = StringUtils.convertToBool(m_binder.getLocal("includeProperties"), false);
    boolean evaluateProperties = StringUtils.convertToBool(m_binder.getLocal("evaluateProperties"), true);

    SiteInfo siteInfo = reserveSiteInfo(false);
    try {
      // setup callback
      StandardHierarchyWalker walker;
      walker = new StandardHierarchyWalker(null, false);

      // populate all nodes
      Node hierarchyRoot = getHierarchyRootNode(siteInfo);
      StringWriter sw = new StringWriter();
      walker.setCallback(new SiteXmlHierarchyCallback(siteInfo, includeProperties, evaluateProperties, sw));
      walker.walk(hierarchyRoot);

      String sHierarchyXml = sw.toString();

      m_binder.putLocal("siteXml", sHierarchyXml);
      addSiteChangeTokenToBinder(siteInfo);
    } finally {
      releaseSiteInfo(siteInfo, false);
    }
  }

  public void getSiteAsRawXml() throws ServiceException, DataException
  {
    // check optional parameter to determine if filtering is needed
    final boolean[] bFiltering = new boolean[]{false}; // turn off filtering by default
    if (m_currentAction.getNumParams() > 0)
    {
      bFiltering[0] = StringUtils.convertToBool(m_currentAction.getParamAt(0), false);
    }

    final Map f_attributeMap = new HashMap();
    {
      // "nodeProperties" is split on '|' into attribute names, and empty names are skipped.
      // Example: "nodeId|label" keeps only those two attributes on each section.
      Vector v = StringUtils.parseArrayEx(m_binder.getLocal("nodeProperties"), '|', '^', true);
      for (int i=0; i<v.size(); i++)
      {
        String sAttrName = (String)v.elementAt(i);
        if (sAttrName.length() != 0) 
        {
          f_attributeMap.put(sAttrName, "");
        }
      }
    }

    SiteInfo siteInfo = reserveSiteInfo(false);
    try {
      Node projectRootNode = getProjectRootNode(siteInfo);
      Document projectDom = siteInfo.m_projectDom;
      // The DOM is deep-cloned whenever it will be edited, so the cached siteInfo.m_projectDom
      // used by other requests stays whole.
      if (bFiltering[0] || f_attributeMap.size() != 0)
      {
        // clone project dom
        projectDom = (Document)projectDom.cloneNode(true);
      }

      // An unfiltered export returns everything, so it needs the "core" feature and write access
      // on the project root. A filtered export needs only read access, and unreadable sections are
      // cut out.
      if (!bFiltering[0])
      {
        // make sure the core feature is allowed for result of raw xml
        Service.checkFeatureAllowed("core");
        // make sure the user is allowed to export all (write access).
        verifyNodeSecurity(projectRootNode, 2);
      }
      else
      {
        verifyNodeSecurity(projectRootNode, 1); // read access
        HierarchyWalkerCallback callback;
        // setup security callback
        callback = new HierarchyWalkerCallback() 
        {
          // A section the user cannot read is removed from the cloned DOM together with its
          // subtree. The callback returns 1 after a removal and 0 otherwise.
          public int callback(Node nodeSection, String root, int counter,
              int level) throws ServiceException 
          {
            int level_delta;
            level_delta = 0;
            // verify that user has read permission
            if(!userHasNodeAccess(nodeSection, 1)) 
            {
              // no access, so remove the node from the xml dom
              Node nodeParent = nodeSection.getParentNode();
              if (nodeParent != null)
              {
                nodeParent.removeChild(nodeSection);
              }
              level_delta = 1;
            } 

            return level_delta;
          }

          public int finishLevel(int counter) throws ServiceException {
              return 0;
          }

          public void finish() {      
          }
        };

        // remove the non-hierarchy elements directly below project
        Node projectNode = getFirstChildElementWithName(projectDom, "project");
        // These elements directly under the project are dropped, so the filtered export carries
        // only the hierarchy.
        String sElementsToRemove[] = new String[] {"customPropertyDefinitions", "assetCategories", "declaredPages"};
        for (int idx=0; idx<sElementsToRemove.length; idx++)
        {
          Node elementRoot = getFirstChildElementWithName(projectNode, sElementsToRemove[idx]);
          if (elementRoot != null)
          {
            projectNode.removeChild(elementRoot);
          }
        }

        // create the walker and do the filtering in one shot
        StandardHierarchyWalker walker = new StandardHierarchyWalker(callback, false);
        // The walk starts at the project element, so the root section is checked too.
        walker.walk(projectNode);
      }

      if (f_attributeMap.size() != 0)
      {
        Node projectNode = getFirstChildElementWithName(projectDom, "project");
        if (projectNode != null)
        {
          // Attribute filtering starts at the first section under the project, so the project
          // element keeps its own attributes.
          Node rootSectionNode = getFirstChildElementWithName(projectNode, "section");
          if (rootSectionNode != null)
          {
            HierarchyWalkerCallback callback;
            // setup attribute callback
            callback = new HierarchyWalkerCallback() 
            {
              public int callback(Node nodeSection, String root, int counter,
                  int level) throws ServiceException 
              {
                // filter all the attributes on the node not in the map
                NamedNodeMap attrMap = nodeSection.getAttributes();
                if (attrMap != null)
                {
                  // idx advances only when an attribute is kept, because removing from a live
                  // NamedNodeMap shifts later items down. Example: with a, b, c and only c kept,
                  // index 0 is removed twice, then c sits at 0 and is kept.
                  for(int idx=0; idx<attrMap.getLength(); ) 
                  {
                    Node attr = attrMap.item(idx);
                    String attrNodeName = attr.getNodeName();
                    if (!f_attributeMap.containsKey(attrNodeName))
                    {
                      attrMap.removeNamedItem(attrNodeName);
                    }
                    else
                    {
                      idx++;
                    }
                  } // for
                } // if (attrMap...

                return 0;
              }

              public int finishLevel(int counter) throws ServiceException {
                return 0;
              }

              public void finish() {      
              }
            };

            // create the walker and do the filtering in one shot
            StandardHierarchyWalker walker = new StandardHierarchyWalker(callback, false);
            walker.walk(rootSectionNode);
          }
        }
      }

      StringWriter sw = new StringWriter();
      StreamResult result = new StreamResult(sw);
      // The clone is serialized only after every filter has run, so "siteXml" reflects all of the
      // removals.
      saveDom(projectDom, result);
      String sHierarchyXml = sw.toString();

      m_binder.putLocal("siteXml", sHierarchyXml);
      addSiteChangeTokenToBinder(siteInfo);
    } finally {
      releaseSiteInfo(siteInfo, false);
    }
  }

  /**
   * Fill a map with xml of the site, and other information.
   * @param siteId
   * @return Map of information about site.
   * @throws ServiceException
   */
  public static Map getProjectInfomationMap(String siteId) 
    throws ServiceException 
  {
    // A temporary Service is created to reach an SSServiceHandler, which is initialised and fills
    // the map. The service is always released. If no handler is found, the map comes back empty. A
    // DataException is wrapped in a ServiceException.
    Map map = new HashMap();
    try 
    {
      Service siteService = SSCommon.createService(null); // create
      try {
        SSServiceHandler handler = (SSServiceHandler)siteService.getHandler("jalvivex.SSServiceHandler");
        if(handler!=null)
        {                        
          handler.init(siteService);
          handler.fillProjectInformationMap(siteId, map);
        }
      }
      finally{ 
        SSCommon.releaseService(siteService); // make sure we always release
      }
    }catch(DataException e)
    {
      throw new ServiceException(e);
    }
    return map;
  }
  
  /**
   * Will fill a map with xml of the site, and other information.
   * @param siteId
   * @param map
   * @throws ServiceException
   */
  protected void fillProjectInformationMap(String siteId, Map map) 
    throws ServiceException {
    // The map gets "dDocName" and "projectXml", the full unfiltered project DOM as text, under a
    // read reservation. This method itself makes no security check.
    SiteInfo siteInfo = reserveSiteInfo(siteId, false, null, false);
    try 
    {
      map.put("dDocName", siteInfo.m_dDocName);
      Document projectDom = siteInfo.m_projectDom;
      StringWriter sw = new StringWriter();
      StreamResult result = new StreamResult(sw);
      saveDom(projectDom, result);
      String sProjectXml = sw.toString();
      map.put("projectXml", sProjectXml);
    } finally {
        releaseSiteInfo(siteInfo, false, null);
    }
  }
  
  public void getAllNodeProperties() throws ServiceException {
    // Service method. It needs read access on the node, then collects its attributes as
    // properties, optionally evaluating custom values, and adds its friendly URLs and an optional
    // hit count before writing everything to the binder.
    SiteInfo siteInfo = reserveSiteInfo(m_binder.getLocal("siteId"), false);
    try {
      String nodeId = m_binder.getLocal("nodeId");
      Node nodeSection = getNode(siteInfo, nodeId);
      verifyNodeSecurity(nodeSection, 1); // read access

      Properties nodeProperties = getNodeAttributesAsProperties(nodeSection);
      // evaluate the custom property values
      boolean evaluateProperties = StringUtils.convertToBool(m_binder.getLocal("evaluateProperties"), true);
      if(evaluateProperties) {
        evaluateCustomPropertyValues(siteInfo, nodeProperties);
      }
      // add friendly URL info
      getNodeFriendlyUrls(siteInfo.m_siteId, nodeId, nodeProperties);

      if (StringUtils.convertToBool(m_binder.getLocal("showTrackerHitCounts"), false))
      {
        {
          // go get all the hits for section & add to binder
          String sHitCount = null;
          {
            String sQueryName = null;
            int numberOfDaysToCount = 0;
            // "numDaysToCount" must be an integer when present, because Integer.parseInt throws on
            // any other text.
            String sNumberOfDaysToCount = m_binder.getLocal("numDaysToCount");
            if (sNumberOfDaysToCount != null && sNumberOfDaysToCount.length() > 0)
            {
              numberOfDaysToCount = Integer.parseInt(sNumberOfDaysToCount);
            }
            DataBinder dataBinder = new DataBinder();
            dataBinder.putLocal("trackerSiteId", siteInfo.m_siteId);
            dataBinder.putLocal("trackerNodeId", nodeId);
            // Example: with 7 days, startDate is now minus 7 days, endDate is now, and
            // QssNodeHitCountDateRange is used. With 0, a negative value or no value,
            // QssNodeHitCount counts every hit.
            if (numberOfDaysToCount > 0)
            {
              // date range...
              sQueryName = "QssNodeHitCountDateRange";
              GregorianCalendar calToday = new GregorianCalendar();
              Date dateToday = calToday.getTime();
              // calCountBegin is the same object as calToday. This works because dateToday was
              // taken before add(), so endDate still holds the current time.
              GregorianCalendar calCountBegin = calToday;
              calCountBegin.add(Calendar.DATE, -1 * numberOfDaysToCount);
              Date dateCountBegin = calCountBegin.getTime();
              dataBinder.putLocalDate("startDate", dateCountBegin);
              dataBinder.putLocalDate("endDate", dateToday);
            }
            else
            {
              sQueryName = "QssNodeHitCount";
            }

            try
            {
              ResultSet rsHitCount = m_service.getWorkspace().createResultSet(sQueryName, dataBinder);
              if (rsHitCount != null && !rsHitCount.isEmpty())
              {
                int iHitCountColumn = ResultSetUtils.getIndexMustExist(rsHitCount, "hits");
                sHitCount = rsHitCount.getStringValue(iHitCountColumn);
              }
              else
              {
                // The hit count is "0" when the query returns no rows and "-1" when the query
                // fails. Either way, "nodeHitCount" is always set once counts are requested.
                sHitCount = "0";
              }
            }
            catch(DataException e)
            {
              sHitCount = "-1";
            }

            nodeProperties.put("nodeHitCount", sHitCount);
          }
        }
      }

      // All properties, including friendly URLs and any hit count, are written to the binder for
      // nodeId.
      addAllPropertiesToBinder(nodeId, nodeProperties, m_binder);
    } finally {
      releaseSiteInfo(siteInfo, false);
    }
  }


  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // UTILS
  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////



  /*
   * Reads attributes from site hierarchy nodes, checks a user's permissions on those nodes and turns
   * node ids into site-relative, server-relative and publish URLs. Attributes come through
   * getNodePropertyAllowMissing. The security check climbs to the nearest ancestor that has a
   * dSecurityGroup and gives that node's security fields to the service's checkAccess. URL methods
   * reserve the site info, resolve the node, optionally check read access, build the path by walking
   * parent sections and release the site info in finally; the WithoutLocking variants skip both
   * reservation and check. The public no-argument methods read ids from the request binder's local
   * data and write their result back there.
   */





    /**
     * Puts up to two one-row result sets on the given binder. StandardProperties holds only
     * nodeId, when one is given. JalviVexProperties has one column per property key. Names and
     * values are appended in the same loop, so column i always holds the value of key i. Example:
     * props {label=Home} gives one column "label" with the row [Home].
     */
    protected void addAllPropertiesToBinder(String nodeId, Properties props, DataBinder binder)
	{
        String name;
        String value;
        DataResultSet OurDRSet = null;
        Vector fields = null;
        Vector rows = null;

        // First the node id as a standard property.
        if (nodeId != null) {
            fields = new Vector();
            rows = new Vector();
            fields.addElement("nodeId");
            rows.addElement(nodeId);
            if (fields.size() > 0) {
	            String[] fieldsArray = new String[fields.size()];
	            for (int p = 0; p < fields.size(); p++) {
	                fieldsArray[p] = (String)fields.elementAt(p);
	            }
	            OurDRSet = new DataResultSet(fieldsArray);
                OurDRSet.addRow(rows);
            }
            if (OurDRSet != null)
                binder.addResultSet("StandardProperties", OurDRSet);
        }

        props.getProperty("label");

        fields = new Vector();
        rows = new Vector();
        // Properties enumeration order is not defined, so the column order can change between
        // calls; readers should look columns up by name.
        for (Enumeration en = props.keys(); en.hasMoreElements();) {
            name = (String)en.nextElement();
            value = (String)props.get(name);
            fields.addElement(name);
            rows.addElement(value);
        }

        if (fields.size() > 0) {
            String[] fieldsArray = new String[fields.size()];
            for (int p = 0; p < fields.size(); p++) {
                fieldsArray[p] = (String)fields.elementAt(p);
            }
            OurDRSet = new DataResultSet(fieldsArray);
            OurDRSet.addRow(rows);
        }
        if (OurDRSet != null)
            binder.addResultSet("JalviVexProperties", OurDRSet);

        return;

    }

    /**
     * Copies StandardProperties and JalviVexProperties from a scratch binder into m_binder,
     * appending their rows to any set already there. With reset, the old sets are removed first,
     * so only the new rows remain. A DataException is printed and not rethrown, so callers cannot
     * tell that the merge failed.
     */
    private void addPropsToServiceBinder(DataBinder binder, boolean reset)
        {
        // Add the extra properties to the main binder for the hierarchy service.
        try {
            DataResultSet OurDRSet;
            DataResultSet FromProps;

            if (reset) {
                m_binder.removeResultSet("StandardProperties");
                m_binder.removeResultSet("JalviVexProperties");
            }

            OurDRSet = (DataResultSet) binder.getResultSet("StandardProperties");
            if (OurDRSet != null) {
                FromProps = (DataResultSet) m_binder.getResultSet("StandardProperties");
                if (FromProps == null) {
                    // If m_binder has no such set yet, an empty set receives the merge and takes
                    // its columns from the incoming set.
                    FromProps = new DataResultSet();
                }
                mergeResultSets(FromProps, OurDRSet);
                m_binder.addResultSet("StandardProperties", FromProps);
            }

            OurDRSet = (DataResultSet) binder.getResultSet("JalviVexProperties");
            if (OurDRSet != null) {
                FromProps = (DataResultSet) m_binder.getResultSet("JalviVexProperties");
                if (FromProps == null) {
                    FromProps = new DataResultSet();
                }
                mergeResultSets(FromProps, OurDRSet);
                m_binder.addResultSet("JalviVexProperties", FromProps);
            }
        } catch (DataException e) {
            e.printStackTrace();
        }
        return;
    }

    /**
     * Appends every row of DRset2 to DRset1 after widening DRset1's fields with mergeFields. Each
     * value is placed by field name rather than by position, so the two sets may order their
     * columns differently. Example: a value in DRset2's column "label" lands at whatever index
     * "label" has in DRset1. A null on either side leaves DRset1 unchanged.
     */
    private void mergeResultSets(DataResultSet DRset1, DataResultSet DRset2)
	throws DataException
    {
        int nFields;
        // One FieldInfo is reused for every lookup; getFieldInfo overwrites its m_index each time.
        FieldInfo fldInfoObj = new FieldInfo();
        String fieldName;
        String fieldValue;
        int indexinResSet;
        Vector OurVector;

        if ((DRset1 == null)||(DRset2 == null)) {
            return;
        }

        DRset1.mergeFields(DRset2);

        if (!DRset2.isEmpty()) {
            nFields = DRset2.getNumFields();
            for (DRset2.first(); DRset2.isRowPresent(); DRset2.next()) {
                // Cells not filled below keep the defaults that createEmptyRow gives them.
                OurVector = DRset1.createEmptyRow();

                for (int fi = 0; fi < nFields; fi++) {
                    fieldName = DRset2.getFieldName(fi);
                    fieldValue = DRset2.getStringValue(fi);
                    // Fields that DRset1 does not know are skipped instead of failing the row.
                    if (DRset1.getFieldInfo(fieldName, fldInfoObj)) {
                        indexinResSet = fldInfoObj.m_index;
                        OurVector.setElementAt(fieldValue, indexinResSet);
                    } else {
                        continue;
                    }
                }

                DRset1.addRow(OurVector);
            }
        }
    }

    /**
     * Returns normally when access is granted and throws ServiceException when it is denied. A
     * node with no dSecurityGroup defers to its parent, recursively. Example: a page under a
     * section under the top element, none of them grouped: the page defers to the section, the
     * section defers to the top element, and the top element is checked with its own attributes.
     */
    protected void verifyNodeSecurity(Node node, int permissions)
			throws ServiceException
		{
		// Find the correct security settings.
		// If the node has its own security group, check access against its security fields.
		// If the node is not the root and has no security group, use the parent node's security.

		Node parentNode;
		DataResultSet SecurityGroups;
		Vector OurVector;
		DataBinder binder;
		boolean result = false;

        boolean bAddSecurityIDValues = m_bAddSecurityIDValues;
    
		try {

			String securityGroup = getNodePropertyAllowMissing(node, "dSecurityGroup");
			parentNode = node.getParentNode();
			// The climb stops at the element whose parent is the document, since that parent has
			// no parent. That top element is checked with whatever security attributes it has,
			// even without a group.
			if ((securityGroup == null) && (parentNode != null) && (parentNode.getParentNode() != null)) {
				if (parentNode != null) {
					verifyNodeSecurity(parentNode, permissions);
					// Reaching here means the ancestor's check did not throw, so its grant stands
					// for this node.
					result = true;
				}
			}
			else {
	            String[] fieldsToUse = (bAddSecurityIDValues) ? securityResultSetFieldsWithRMWorkaround : securityResultSetFields;
                
			    // One row: column i is the node's attribute named fieldsToUse[i]; missing
			    // attributes keep the empty-row default.
			    SecurityGroups = new DataResultSet(fieldsToUse);
				OurVector = SecurityGroups.createEmptyRow();

				for (int i = 0; i < fieldsToUse.length; i++) {
					String key = fieldsToUse[i];
					String value = getNodePropertyAllowMissing(node, key);
			        // With the setting on, dID is always sent as "0", whatever the node holds.
			        if(bAddSecurityIDValues && key.equals("dID")) // workaround for RM bug
					    value = "0";
					if (value != null)
						OurVector.setElementAt(value, i);
				}
				SecurityGroups.addRow(OurVector);

				binder = new DataBinder();
				binder.addResultSet("SecurityInfo", SecurityGroups);
				// checkAccess receives the row both inside a fresh binder under SecurityInfo and
				// as a direct argument; its boolean alone decides the outcome.
				result = m_service.checkAccess(binder, SecurityGroups, permissions);
			}
		}
		catch (ServiceException e) {
			// Rethrown unchanged. A denial from a recursive call was already traced at the
			// ancestor and passes straight through here, so it is not traced twice.
			throw e;
		}
		catch (Exception e) {
			// Any other failure, such as one inside checkAccess, is wrapped so callers only handle
			// ServiceException.
			throw new ServiceException(e);
		}

		// Tracing runs only when the jalvivex section is active. In verbose mode the message is
		// replaced by the stack trace of a SecurityException that carries it, which shows the call
		// path. The localized csSSNodeNoAccess error with code -18 is thrown either way.
		if (!result) {
			if (SystemUtils.isActiveTrace("jalvivex")) {
				String message = "Node Access Denied: Desired Permissions = " + permissions;
				String nodeId = getNodePropertyAllowMissing(node, "nodeId");
				if (nodeId != null)
					message += (", nodeId = " + nodeId);
				if (SystemUtils.m_verbose) {
					StringWriter tempWriter = new StringWriter();
					PrintWriter printWriter = new PrintWriter(tempWriter);
					(new SecurityException(message)).printStackTrace(printWriter);
					message = tempWriter.toString();
				}
				SystemUtils.trace("jalvivex", message);
			}
			String message = LocaleUtils.encodeMessage("csSSNodeNoAccess", null);
			throw new ServiceException(-18, message);

		}
	}

	/**
	 * Turns a denial from verifyNodeSecurity into false. Errors from reserveSiteInfo or getNode
	 * still propagate. A clone of the local data is taken before the check and put back in
	 * finally, so changes made to it during the check do not outlive this call.
	 */
	boolean userHasNodeAccess(String siteId, String nodePath, int permissionType) throws ServiceException {
		boolean bRet = false;
		SiteInfo siteInfo = null;
		Properties env;
		env = (Properties)m_binder.getLocalData().clone();
		try {
			siteInfo = reserveSiteInfo(siteId, false);
			Node node = getNode(siteInfo, nodePath);
			try {
				verifyNodeSecurity(node, permissionType);
				/*
				 * If we get through this, then the user has node access...
				 */
				bRet = true;
			} catch (ServiceException e) {
				bRet = false;
			}
		} finally {
			if (siteInfo != null) {
				// Release only what was reserved; reserveSiteInfo may have thrown before siteInfo
				// was set.
				releaseSiteInfo(siteInfo, false);
			}
			m_binder.setLocalData(env);
		}
		return bRet;
	}

    /**
     * Permission value 1 is the one the URL methods below pass when they verify access.
     */
    protected boolean userHasNodeReadAccess(Node node)
    {
        return userHasNodeAccess(node, 1);
    }
    
	/**
	 * Same result mapping as the site-id variant, but for a node already in hand. A null node
	 * gives false without any check.
	 */
	protected boolean userHasNodeAccess(Node node, int desiredPermissions)
	{
		boolean bRet = false;
		Properties env;
		env = (Properties)m_binder.getLocalData().clone();
		try {
			if (node != null) {
				verifyNodeSecurity(node, desiredPermissions);
				/*
				 * If we get through this, then the user has node access...
				 */
				bRet = true;
			}
		} catch (ServiceException e) {
			bRet = false;
		} finally {
			m_binder.setLocalData(env);
		}
		return bRet;
	}

	/**
	 * Returns null both for a non-Element node and for a missing attribute, so a present but empty
	 * attribute ("") stays distinct from an absent one. getAttributeNode is checked first because
	 * DOM getAttribute returns an empty string for a missing attribute. Any exception is printed
	 * and turned into null.
	 */
	public static String getNodePropertyAllowMissing(Node node, String propertyName)
	{
		String propvalue = null;
		try {
			if (node instanceof Element) {
				Element element = (Element)node;
				if (element.getAttributeNode(propertyName) != null)
					propvalue = element.getAttribute(propertyName);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			propvalue = null;
		}
		return propvalue;
	}

	/**
	 * When the attribute is absent, hands a csSSRequiredPropertyMissing message that names the
	 * property to m_service.createServiceException.
	 */
	public String getNodePropertyMustExist(Node node, String propertyName)
		throws ServiceException
	{
		String propvalue = getNodePropertyAllowMissing(node, propertyName);
		if (propvalue == null) {
			String message = LocaleUtils.encodeMessage("csSSRequiredPropertyMissing", null, propertyName);
			m_service.createServiceException(null, message);
		}
		return propvalue;
	}

	/**
	 * Starts at node nodeId and goes down one level per path segment. It scans the current node's
	 * children ("child", then "next") for the first whose URL folder name equals the segment,
	 * ignoring case. Example: ["products","widgets"] finds a child "Products", then its child
	 * "widgets", and returns that node's nodeId. A segment with no match gives null; an empty list
	 * gives the starting node's own nodeId.
	 */
	public String getNodeIdFromPath(List path, String siteId, String nodeId, String pageName)
			throws ServiceException {
		Node rootNode;
		SiteInfo siteInfo = null;
		try {
			siteInfo = reserveSiteInfo(siteId, false);
			rootNode = getNode(siteInfo, nodeId);

			Node node = rootNode;            
			for (int i = 0; i < path.size(); i++) {
				String s = (String) path.get(i);
				if (s.length() == 0) {
                    // An empty segment, such as one from a doubled slash, is rejected with code
                    // -339 and a message naming pageName instead of matching nothing.
                    throw new ServiceException(SSFileServiceHandler.ERROR_BLANK_URL_PATH_SEGMENT, LocaleUtils
							.encodeMessage("csSSBlankUrlPathSegment", null, pageName));
				}
				if (SystemUtils.m_verbose)
					SystemUtils.trace("jalvivex-urls", "nodeIdFromPathEx: url segment (" + i + ") = '" + s + "'");

				// Look for a child whose url folder name matches this path segment.
				node = getRelativeNode(node, "child", false, false);
				boolean isMatchingFolder = false;
				while (node != null) {
					String urlDirName = getUrlDirName(siteInfo, node, false);
					if (urlDirName.equalsIgnoreCase(s)) {
						isMatchingFolder = true;
						if (SystemUtils.m_verbose)
							SystemUtils.trace("jalvivex-urls", "nodeIdFromPathEx: matches sub folder '" + urlDirName + "'");
						break;
					}
					node = getRelativeNode(node, "next", false, false);
				}
				// One unmatched level ends the whole walk; deeper segments are not tried.
				if (!isMatchingFolder) {
					node = null;
					break;
				}
			}
			String nodeID2 = null;
			if (node != null) {
				nodeID2 = getNodePropertyAllowMissing(node, "nodeId");
			}
			return nodeID2;
		} finally {
			// Runs on every exit, including the blank-segment exception, so the reservation never
			// leaks.
			if (siteInfo != null)
				releaseSiteInfo(siteInfo, false);
		}
	}

	/**
	 * Reads siteId and nodeId from local data and always checks read access.
	 */
	public void getSiteRelativeUrl()
			throws ServiceException {
		String siteId = m_binder.getLocal("siteId");
		String nodeId = m_binder.getLocal("nodeId");
		String siteRelativeUrl = getSiteRelativeUrl(siteId, nodeId, true);
		m_binder.putLocal("siteRelativeUrl", siteRelativeUrl);
	}
	
	public String getSiteRelativeUrl(String siteId, String nodeId, boolean verifyPermissions)
			throws ServiceException {

		// Reserved outside the try, so if reserveSiteInfo throws there is nothing to release.
		SiteInfo siteInfo = reserveSiteInfo(siteId, false);
		String siteRelativeUrl = null;
		try {
			Node node = getNode(siteInfo, nodeId);
			if ( verifyPermissions ) {
				verifyNodeSecurity(node, 1);
			}
			siteRelativeUrl = getSiteRelativeUrl(siteId, node);
		} finally {
			releaseSiteInfo(siteInfo, false);
		}

		// Callers never get null; a missing URL becomes "".
		if ( siteRelativeUrl == null ) {
			siteRelativeUrl = "";
		}
		
		return siteRelativeUrl;
	}

	/**
	 * Resolves the site relative url without reserving the site info.
	 *
	 * @param siteId
	 * @param nodeId
	 * @return String
	 * @throws ServiceException
	 */
	public String getSiteRelativeUrlWithoutLocking(String siteId, String nodeId)
			throws ServiceException {

		String siteRelativeUrl = null;
		// getSiteInfoEx replaces the reserve/release pair here, and no permission check is made.
		SiteInfo siteInfo = getSiteInfoEx(siteId);
		Node node = getNode(siteInfo, nodeId);
		siteRelativeUrl = getSiteRelativeUrl(siteId, node);

		if ( siteRelativeUrl == null ) {
			siteRelativeUrl = "";
		}
		return siteRelativeUrl;
	}

	/**
	 * Each node adds a name only if it has a parent section, so the topmost section adds nothing,
	 * and every name is followed by "/". Nodes with neither a urlDirName nor a label are skipped
	 * without error. Example: top > About (urlDirName "about-us") > Team (label "Team", no
	 * urlDirName) yields "about-us/Team/".
	 */
	protected String getSiteRelativeUrl(String siteId, Node node)
	{
		// Go up the tree adding folder names until we hit the root.
		// Folder names are either urlDirName or label.
		// As we walk up, put the entries at the front of the list.
		String relativeUrl = "";
		while (node != null) {
			Node parentSection = getParentSection(node);

			if (parentSection != null) {
				String componentName = getNodePropertyAllowMissing(node, "urlDirName");
				if (componentName == null || componentName.equals("")) {
					componentName = getNodePropertyAllowMissing(node, "label");
				}
				if (componentName != null && (componentName.equals("") == false)) {
					relativeUrl = componentName + "/" + relativeUrl;
				}
			}

			node = parentSection;
		}
		return relativeUrl;
	}

	/**
	 * Uses targetSiteId and targetNodeId, unlike the site-relative service, which reads siteId and
	 * nodeId.
	 */
	public void getServerRelativeUrl()
		throws ServiceException
	{
		String siteId = m_binder.getLocal("targetSiteId");
		String nodeId = m_binder.getLocal("targetNodeId");
		String serverRelativeUrl = getServerRelativeUrl(siteId, nodeId, true);
		m_binder.putLocal("serverRelativeUrl", serverRelativeUrl);
	}
	
	public String getServerRelativeUrl(String siteId, String nodeId, boolean verifyPermissions)
				throws ServiceException
	{
		SiteInfo siteInfo = reserveSiteInfo(siteId, false);
		String serverRelativeUrl = null;
		try {
			Node node = getNode(siteInfo, nodeId);
			if ( verifyPermissions ) {			
				verifyNodeSecurity(node, 1);
			}
			serverRelativeUrl = getServerRelativeUrl(siteId, node);
		} finally {
			releaseSiteInfo(siteInfo, false);
		}

		if ( serverRelativeUrl == null ) {
			serverRelativeUrl = "";
		}
		
		return serverRelativeUrl;
	}

	/**
	 * Simple concatenation: the site root from getServerRelativeSiteRoot followed by the
	 * site-relative path. If the root lookup throws, "/" is used. Example: root "/x/" and path
	 * "about-us/" give "/x/about-us/".
	 */
	protected String getServerRelativeUrl(String siteId, Node node)
	{
		String siteRelativeUrl = getSiteRelativeUrl(siteId, node);
		String serverRelativeSiteRoot;
		try {
			serverRelativeSiteRoot = getServerRelativeSiteRoot(siteId);
		} catch (ServiceException ex) {
			serverRelativeSiteRoot = "/";
		}
		return serverRelativeSiteRoot + siteRelativeUrl;
	}

	/**
	 * Page name not obligated; read access is checked.
	 */
	public void getSiteRelativePublishUrl()
		throws ServiceException
	{
		String siteId = m_binder.getLocal("siteId");
		String nodeId = m_binder.getLocal("nodeId");
		String siteRelativePublishUrl = getSiteRelativePublishUrl(siteId, nodeId, false, true);
		m_binder.putLocal("siteRelativePublishUrl", siteRelativePublishUrl);
	}
		
	public String getSiteRelativePublishUrl(String siteId, String nodeId)
		throws ServiceException
	{
		return getSiteRelativePublishUrl(siteId, nodeId, false, false);
	}
	
	/**
	 * The page name and the folder path come from two separate calls, each of which reserves and
	 * releases the site info and, when asked, verifies access. A slash is added only if the path
	 * is non-empty and lacks one, so a node with no folder path yields just the page name.
	 */
	public String getSiteRelativePublishUrl(String siteId, String nodeId, boolean bObligateFileName, boolean verifyPermissions)
			throws ServiceException {

		String pageName = getUrlPageName(siteId, nodeId, bObligateFileName, verifyPermissions);
		String siteRelativeUrl = getSiteRelativeUrl(siteId, nodeId, verifyPermissions);
		if (siteRelativeUrl.length() > 0 && siteRelativeUrl.charAt(siteRelativeUrl.length() - 1) != '/') {
			siteRelativeUrl += "/";
		}
		return siteRelativeUrl + pageName;
	}

	/**
	 * Node variant: no reservation and no permission check, so the caller must already hold a
	 * valid node.
	 */
	public String getSiteRelativePublishUrl(String siteId, Node node)
	{
		String pageName = getUrlPageName(node);
		String siteRelativeUrl = getSiteRelativeUrl(siteId, node);
		if (siteRelativeUrl.length() > 0 && siteRelativeUrl.charAt(siteRelativeUrl.length() - 1) != '/') {
			siteRelativeUrl += "/";
		}
		return siteRelativeUrl + pageName;
	}

	/**
	 * Resolves the site relative publish url without reserving the site info.
	 *
	 * @param siteId
	 * @param nodeId
	 * @return String
	 */
	public String getSiteRelativePublishUrlWithoutLocking(String siteId, String nodeId)
			throws ServiceException {

		SiteInfo siteInfo = getSiteInfoEx(siteId);
		Node node = getNode(siteInfo, nodeId);

		String primaryUrl = getNodePropertyAllowMissing(node, "primaryUrl");

		// A node without a non-empty primaryUrl is rejected with code -1 and a message naming node
		// and site; the primaryUrl value itself plays no part in the result.
		if ((primaryUrl == null) || (primaryUrl.length() == 0)) {
			throw new ServiceException(-1,
					"No primary URL for nodeId '" + nodeId + "' on site '" + siteId + "'");
		}

		String pageName = getUrlPageName(node);
		String siteRelativeUrl = getSiteRelativeUrl(siteId, node);
		if (siteRelativeUrl.length() > 0 && siteRelativeUrl.charAt(siteRelativeUrl.length() - 1) != '/') {
			siteRelativeUrl += "/";
		}
		return siteRelativeUrl + pageName;
	}

	/**
	 * Like the site-relative publish service, but keyed by targetSiteId and targetNodeId.
	 */
	public void getServerRelativePublishUrl()
		throws ServiceException
	{
		String siteId = m_binder.getLocal("targetSiteId");
		String nodeId = m_binder.getLocal("targetNodeId");
		String serverRelativePublishUrl = getServerRelativePublishUrl(siteId, nodeId, false, true);
		m_binder.putLocal("serverRelativePublishUrl", serverRelativePublishUrl);
	}
		
	public String getServerRelativePublishUrl(String siteId, String nodeId)
		throws ServiceException
	{
		return getServerRelativePublishUrl(siteId, nodeId, false, false);
	}
	
	public String getServerRelativePublishUrl(String siteId, String nodeId, boolean bObligateFileName, boolean verifyPermissions)
			throws ServiceException {
		// Example: page name p with server-relative URL "/x/about-us" becomes "/x/about-us/p"; a
		// URL already ending in "/" is used as it is.
		String pageName = getUrlPageName(siteId, nodeId, bObligateFileName, verifyPermissions);
		String serverRelativeUrl = getServerRelativeUrl(siteId, nodeId, verifyPermissions);
		if (serverRelativeUrl != null && serverRelativeUrl.length() > 0 && serverRelativeUrl.charAt(serverRelativeUrl.length() - 1) != '/') {
			serverRelativeUrl += "/";
		}
		return serverRelativeUrl + pageName;
	}
	
	public String getServerRelativePublishUrl(String siteId, Node node)
	{
		String pageName = getUrlPageName(node);
		String serverRelativeUrl = getServerRelativeUrl(siteId, node);
		if (serverRelativeUrl != null && serverRelativeUrl.length() > 0 && serverRelativeUrl.charAt(serverRelativeUrl.length() - 1) != '/') {
			serverRelativeUrl += "/";
		}
		return serverRelativeUrl + pageName;
	}

	/**
	 * Writes the root for the request's own siteId into serverRelativeSiteRoot.
	 */
	public void getServerRelativeSiteRoot()
		throws ServiceException
	{
		String siteId = m_binder.getLocal("siteId");
		String serverRelativeUrl = getServerRelativeSiteRoot(siteId);
		m_binder.putLocal("serverRelativeSiteRoot", serverRelativeUrl);
	}

	/**
	 * For another site, all per-request hints are skipped and only the default address is used.
	 * For the requesting site the checks run in this order: ssUrlPrefix, URL type "2" folder,
	 * browser host match, URL type "1" site domain, folder name for an unmatched host, then the
	 * default address. The first check that yields a value wins.
	 */
	public String getServerRelativeSiteRoot(String siteId)
		throws ServiceException
	{
		// The site the request comes from (the source site when redirecting an old url).
		String master = m_binder.getLocal("siteId");
		// On an old-URL redirect, the requesting site is the source site, not siteId.
		if ("1".equals(m_binder.getLocal("redirectOldUrl"))) {
			master = m_binder.getLocal("ssSourceSiteId");
		}

		boolean otherSite = false;
		// Compared ignoring case; a missing or empty master counts as the same site. Example:
		// master "a" and siteId "B" make otherSite true.
		if (master != null && master.length() > 0 && !master.equalsIgnoreCase(siteId)) {
			otherSite = true;
		}

		if (!otherSite) {
			// An explicit url prefix wins.
			String ssUrlPrefix = m_binder.getLocal("ssUrlPrefix");
			if (ssUrlPrefix != null && ssUrlPrefix.length() > 0) {
				SystemUtils.trace("jalvivex-urlproduction", "getServerRelativeSiteRoot: returned ssUrlPrefix '" + ssUrlPrefix + "' for site '" + siteId + "'.");
				return ssUrlPrefix;
			}

			// Folder style urls use the site folder name.
            String ssUrlType = m_binder.getLocal("ssUrlType");
            SystemUtils.trace("jalvivex-urlproduction", "getServerRelativeSiteRoot: generating link to site '" + siteId + "' with url type '" + ssUrlType + "'.");
            if (ssUrlType != null && ssUrlType.equals("2")) {
                // Built as "/" + context root + site folder name + "/".
                String folderPrefix = "/" + SSCommon.getContextRoot(m_service) + SSUrlMap.getSiteFolderName(siteId) + "/";
                SystemUtils.trace("jalvivex-urlproduction", "getServerRelativeSiteRoot: returned folder prefix '" + folderPrefix + "' for site '" + siteId + "'.");
                return folderPrefix;
            }
            
            // Try to match the incoming browser host to the site.
            String hostString = null;
            if(m_bCheckBrowserForSiteRoot) {
                hostString = SSCommon.getBrowserProtocolDomainPort(m_service, null);
		        SystemUtils.trace("jalvivex-urlproduction", "getServerRelativeSiteRoot: generating link to site '" + siteId + "' from browser host '" + hostString + "'.");
            }
            if (hostString != null && hostString.length() != 0) {
                // Strip off the protocol, which isn't part of the domain matching
                int ndx = hostString.indexOf("://");
                if (ndx != -1) {
                    hostString = hostString.substring(ndx + "://".length());
                }
                String domainPrefix = SSUrlMap.getDomainWithHostPrefix(siteId, hostString);
                if (domainPrefix != null && domainPrefix.length() != 0) {
	                String useDomainPrefix = getServerRelativeRootFromDomain(domainPrefix);
			        SystemUtils.trace("jalvivex-urlproduction", "getServerRelativeSiteRoot: returned domain suffix '" + useDomainPrefix + "' for site '" + siteId + "'.");
                    return useDomainPrefix;
                }
            }

            SystemUtils.trace("jalvivex-urlproduction", "getServerRelativeSiteRoot: checking for domains for '" + siteId + "'.");
		    // If type "1" finds no site domain, the folder fallback below is skipped, because it
		    // is an else branch, and control drops to the default address.
		    if (ssUrlType != null && ssUrlType.equals("1")) {
		        String useDomainPrefix = SSUrlMap.getSiteDomain(siteId);

		        if (useDomainPrefix != null) {
		            String useDomainPrefix2 = getServerRelativeRootFromDomain(useDomainPrefix);
				    SystemUtils.trace("jalvivex-urlproduction", "getServerRelativeSiteRoot: returned domain root '" + useDomainPrefix2 + "'.");
		            return useDomainPrefix2;
		        }
		    } else if(hostString != null  &&  hostString.length() != 0   && SharedObjects.getEnvValueAsBoolean("SSUseFolderNameForUnmatchedDomainPrefixes", true)) {
                // If we don't match the host string, then go with the folder name.
			    String useFolderName = "/" + SSCommon.getContextRoot(m_service) + SSUrlMap.getSiteFolderName(siteId) + "/";
			    SystemUtils.trace("jalvivex-urlproduction", "getServerRelativeSiteRoot: returned folder suffix '" + useFolderName + "' for site '" + siteId + "'.");
			    return useFolderName;
			}
		}

		// Fall back to the site's default address.
		String useDomainPrefix = null;
		String[] value = new String[1];
		// getDefaultSiteAddress fills value[0]. When it returns true, value[0] is a domain, and
		// its root comes from getServerRelativeRootFromDomain. Otherwise value[0] is placed
		// between the context root and slashes, like a folder name.
		if (SSUrlMap.getDefaultSiteAddress(siteId, value)) {
				// The site has a domain address; use its root.
				useDomainPrefix = value[0];
				useDomainPrefix = getServerRelativeRootFromDomain(useDomainPrefix);
		} else {
			useDomainPrefix =  "/" + SSCommon.getContextRoot(m_service) + value[0] + "/";
		}
		SystemUtils.trace("jalvivex-urlproduction", "getServerRelativeSiteRoot: returned default suffix '" + useDomainPrefix + "' for site '" + siteId + "'.");
		return useDomainPrefix;
	}
	



	protected ResultSet getNodeDeclaredPages( Node nd ) throws ServiceException {
		DataResultSet drs = null;
		Node decl = getFirstChildElementWithName( nd, "declaredPages" );
		if( decl != null )
		{
			drs = new DataResultSet( SS_SITE_ASSETS_FIELD_NAMES );
			populateResultSetFromChildElements( drs, decl );
		}
		return drs;
	}

	public void setNodeDeclaredPages() throws ServiceException {
		SiteInfo si = reserveSiteInfo( m_binder.getLocal( "siteId" ), true );
		try
		{
			Node nd = getNode( si, m_binder.getLocal( "nodeId" ) );
			verifyNodeSecurity( nd, 2 );
			ResultSet rsInput = m_binder.getResultSet( "SiteAssets" );
			if( rsInput == null )
			{
				String msg = LocaleUtils.encodeMessage( "csSSInvalidSiteAssetsFormat", null );
				throw new ServiceException( msg );
			}
			FieldInfo fi = new FieldInfo();
			if(    !rsInput.getFieldInfo( SS_SITE_ASSETS_FIELD_NAMES[0], fi )
			    || !rsInput.getFieldInfo( SS_SITE_ASSETS_FIELD_NAMES[1], fi )
			    || !rsInput.getFieldInfo( SS_SITE_ASSETS_FIELD_NAMES[2], fi ) )
			{
				String msg = LocaleUtils.encodeMessage( "csSSInvalidSiteAssetsFormat", null );
				throw new ServiceException( msg );
			}
			setDeclaredPages( nd, rsInput );
			setProjectOutOfDate( si );
		}
		finally
		{
			releaseSiteInfo( si, true );
		}
	}

	void setDeclaredPages( Node nd, ResultSet rsInput )
	{
		populateElementFromResultSet( nd, rsInput, "declaredPages", "declaredItem", "section", false );
	}

	static String getTempProjectFilePath( String projectName ) throws ServiceException
	{
		String tempProjectPath = getTempProjectsPath();
		FileUtils.checkOrCreateDirectory( tempProjectPath, 3 );
		return  tempProjectPath + projectName + ".xml";
	}

	static String getTempProjectInitialChangeTimeFilePath( String projectName ) throws ServiceException
	{
		String tempProjectPath = getTempProjectsPath();
		FileUtils.checkOrCreateDirectory( tempProjectPath, 3 );
		return  tempProjectPath + projectName + ".ood";
	}

	public static String getAutoCheckinBusyFilePath() throws ServiceException
	{
		String tempProjectPath = getTempProjectsPath();
		return tempProjectPath + "AutoCheckinBusy.dat";
	}

	public static String getTempProjectsPath()
	{
		String vaultDir = FileUtils.directorySlashes( DirectoryLocator.getVaultDirectory() );
		return vaultDir + "~ssprojects/" ;
	}

	public static String getChangeFilePath() throws ServiceException
	{
		String projectsDir = getTempProjectsPath();
		FileUtils.checkOrCreateDirectory( projectsDir, 3 );
		return projectsDir + "change.dat";
	}

	public static String getSiteConfigDir()
	{
		return SSCommon.getComponentDataDir();
	}

	protected void getNodeFriendlyUrls( String siteId, String nodeId, Properties nodeInfo )
		throws ServiceException
	{
		String ssFriendlyPrimaryUrl   = getFriendlyUrl( siteId, nodeId, false );
		String ssFriendlySecondaryUrl = getFriendlyUrl( siteId, nodeId, true  );
		nodeInfo.put( "ssFriendlyPrimaryUrl"  , ssFriendlyPrimaryUrl   );
		nodeInfo.put( "ssFriendlySecondaryUrl", ssFriendlySecondaryUrl );
	}

	protected static Properties getNodeAttributesAsProperties( Node nd )
	{
		Properties nodeInfo = new Properties();
		NamedNodeMap nodeInfoNodes = nd.getAttributes();
		int len = nodeInfoNodes.getLength();
		for( int i=0; i < len; ++i )
		{
			Node child = nodeInfoNodes.item(i);
			nodeInfo.put( child.getNodeName(), child.getNodeValue() );
		}
		return nodeInfo;
	}

	protected Node getHierarchyRootNode( SiteInfo si ) throws ServiceException
	{
		Node hierarchyRoot = null;
		Node projectRootNode = getProjectRootNode( si );
		if( projectRootNode != null )
		{
			hierarchyRoot = getFirstChildSection( projectRootNode );
		}
		if( hierarchyRoot == null )
		{
			String msg = LocaleUtils.encodeMessage( "csSSRootSectionNotFound", null, si.m_siteId );
			throw new ServiceException( msg );
		}
		return hierarchyRoot;
	}

	protected void getAllNodeIdsInSite( String siteId, Vector vNodeIds, boolean bVerifySecurity ) throws ServiceException
	{
		SiteInfo si = reserveSiteInfo( siteId, false );
		try
		{
			Node hierarchyRoot = getHierarchyRootNode( si );
			if( bVerifySecurity )
			{
				verifyNodeSecurity( hierarchyRoot, 1 );
			}
			HierarchyWalker hw = new StandardHierarchyWalker( null, false );
			hw.setCallback( new NodeIdCollectorHierarchyCallback( vNodeIds ) );
			hw.walk( hierarchyRoot );
		}
		finally
		{
			releaseSiteInfo( si, false );
		}
	}


	protected Node getProjectRootNode( SiteInfo si ) throws ServiceException
	{
		return getProjectRootNode( si.m_projectDom );
	}

	protected static Node getProjectRootNode( Document projectDom )
	{
		Node projectRootNode = null;
		if( projectDom != null )
		{
			for( Node child=projectDom.getFirstChild(); child != null; child = child.getNextSibling() )
			{
				if( (child instanceof Element) && "project".equals( child.getNodeName() ) )
				{
					projectRootNode = child;
					break;
				}
			}
		}
		return projectRootNode;
	}

	protected Node getFirstChildElementWithName( Node nd, String nodeType )
	{
		return getFirstChildElementWithNameEx( nd, nodeType, false );
	}

	Node getFirstChildElementWithNameEx( Node nd, String nodeType, boolean bContributorRuleFilter )
	{
		Node firstChild = null;
		NodeList children = nd.getChildNodes();
		int len = children.getLength();
		for( int i=0; i < len; ++i )
		{
			Node child = children.item( i );
			if( !(child instanceof Element) )
			{
				continue;
			}
			if( bContributorRuleFilter && nodeType.equals( "section" ) )
			{
				if( !okAccessContribOnlyNode( child ) )
				{
					continue;
				}
			}
			String name = child.getNodeName();
			if( name != null && name.equals( nodeType ) )
			{
				firstChild = (Element) child;
				break;
			}
		}
		return firstChild;
	}

	protected boolean okAccessContribOnlyNode( Node child )
	{
		boolean okNode = true;
		String contributorOnly = getNodePropertyAllowMissing( child, "contributorOnly" );
		boolean bContributorOnlyNode = StringUtils.convertToBool( contributorOnly, false );
		boolean bSSContributor = StringUtils.convertToBool( m_binder.getLocal( "SSContributor" ), false );
		if( bContributorOnlyNode && !bSSContributor )
		{
			okNode = false;
		}
		return okNode;
	}

	static Node getNode( SiteInfo si, String nodeId )
			throws ServiceException
	{
		Node nd = null;
		if( nodeId == null || nodeId.length() == 0 )
		{
			String msg = LocaleUtils.encodeMessage( "csSSNodeIdInvalid", null, (si != null) ? si.m_siteId : null, nodeId );
			throw new ServiceException( msg );
		}
		if( nodeId.equals( "0" ) && SystemUtils.isActiveTrace( "jalvivex-ondemand" ) )
		{
			String msg = LocaleUtils.encodeMessage( "csRequestForNodeId0", null );
			SystemUtils.dumpException( "jalvivex-ondemand", new ServiceException( msg ) );
		}
		if( si != null )
		{
			nd = (Node) si.m_htNodeIdToNode.get( nodeId );
		}
		if( nd == null )
		{
			String msg = LocaleUtils.encodeMessage( "csSSNodeNotFound", null, (si != null) ? si.m_siteId : null, nodeId );
			throw new ServiceException( msg );
		}
		return nd;
	}

	void populateResultSetFromChildElements( DataResultSet drs, Node parent )
	{
		NodeList children = parent.getChildNodes();
		int len = children.getLength();
		for( int i=0; i < len; ++i )
		{
			Node child = children.item(i);
			if( child instanceof Element )
			{
				addRowFromElement( drs, child );
			}
		}
	}

	void addRowFromElement( DataResultSet drs, Node child )
	{
		Vector vRow = drs.createEmptyRow();
		int nFields = drs.getNumFields();
		for( int i=0; i < nFields; ++i )
		{
			String fieldName = drs.getFieldName(i);
			String value = getNodePropertyAllowMissing( child, fieldName );
			if( value != null )
			{
				vRow.setElementAt( value, i );
			}
		}
		drs.addRow( vRow );
	}

	protected String getDomInsertBeforeElementName( Node parent, String nodeType )
	{
		String[] orderedElementNames = { "section", "customPropertyDefinitions", "assetCategories", "environmentProperties" };
		boolean nextOkBeforeElem = false;
		String result = null;
		for( int i=0; i < orderedElementNames.length; ++i )
		{
			String candidateElemName = orderedElementNames[i];
			if( nextOkBeforeElem )
			{
				Node existingIdenticalElement = getFirstChildElementWithName( parent, candidateElemName );
				if( existingIdenticalElement != null )
				{
					result = candidateElemName;
					break;
				}
				continue;
			}
			if( candidateElemName.equals( nodeType ) )
			{
				nextOkBeforeElem = true; // Next element would be inserted before...
			}
		}
		return result;
	}

	void populateElementFromResultSet( Node parent, ResultSet rs, String elemName, String rowElemName )
	{
		populateElementFromResultSet( parent, rs, elemName, rowElemName, false );
	}

	void populateElementFromResultSet( Node parent, ResultSet rs, String elemName, String rowElemName, boolean bRowContentElementNotAttributes )
	{
		populateElementFromResultSet( parent, rs, elemName, rowElemName, getDomInsertBeforeElementName( parent, elemName ), bRowContentElementNotAttributes );
	}

	void populateElementFromResultSet( Node   parent
	                                 , ResultSet rs
	                                 , String elemName
	                                 , String rowElemName
	                                 , String insertBeforeElemName
	                                 , boolean bRowContentElementNotAttributes
	                                 )
	{
		Document doc = parent.getOwnerDocument();
		Node existingElem = getFirstChildElementWithName( parent, elemName );
		if( existingElem != null )
		{
			parent.removeChild( existingElem );
		}
		if( rs.first() && !rs.isEmpty() )
		{
			Element elem = doc.createElement( elemName );
			Node   insertBeforeNode = null;
			if( insertBeforeElemName != null )
			{
				insertBeforeNode = getFirstChildElementWithName( parent, insertBeforeElemName );
			}
			parent.insertBefore( elem, insertBeforeNode );
			int fieldCount = rs.getNumFields();
			rs.first();
			while( rs.isRowPresent() )
			{
				Element rowElem = doc.createElement( rowElemName );
				for( int i=0; i < fieldCount; ++i )
				{
					String name  =  rs.getFieldName(i);
					String value =  rs.getStringValue(i);
					if( !bRowContentElementNotAttributes || (value.length() != 0) )
					{
						rowElem.setAttribute( name, value );
					}
				}
				elem.appendChild( rowElem );
				rs.next();
			}
		}
	}

	static Document getProjectDom( SiteInfo si ) throws ServiceException
	{
		return si.m_projectDom;
	}

	static Node getParentSection( Node nd )
	{
		Node prntSection = null;
		Node parent = nd.getParentNode();
		if(    parent != null
		    && (parent instanceof Element) && parent.getNodeName().equals( "section" ) )
		{
			prntSection = parent;
		}
		return prntSection;
	}

	Node getFirstChildSection( Node nd )
	{
		return getFirstChildSectionEx( nd, false );
	}

	Node getFirstChildSectionEx( Node nd, boolean bContributorRuleFilter )
	{
		return getFirstChildElementWithNameEx( nd, "section", bContributorRuleFilter );
	}

	Node getSiblingSection( Node nd, boolean next )
	{
		return getSiblingSectionEx( nd, next, false );
	}

	Node getSiblingSectionEx( Node nd, boolean next, boolean bContributorOnlyFilter )
	{
		Node section = null;
		Node nd2 = nd;
		while( (nd2 = (next) ? nd2.getNextSibling() : nd2.getPreviousSibling() ) != null )
		{
			if( nd2 instanceof Element )
			{
				if( nd2.getNodeName().equals( "section" ) )
				{
					if( bContributorOnlyFilter )
					{
						if( !okAccessContribOnlyNode( nd2 ) )
						{
							continue;
						}
					}
					section = nd2;
					break;
				}
			}
		}
		return section;
	}





	public void reserveProjectsDirectory() throws ServiceException
	{
		boolean initialReservation = false;
		try
		{
			int count = SSCommon.getEvaluationDataStackSize( m_service, "JalviVexProjectsDirectoryReservations" );
			if( count == 0 )
			{
				pushLockAccess( "projectsDirSync" );
				m_projectsDirectorySync.lock();
				initialReservation = true;
				pushLockAccess( "projectsDirReserve" );
				FileUtils.reserveDirectory( getTempProjectsPath() );
			}
			SSCommon.pushEvaluationData( m_service, "JalviVexProjectsDirectoryReservations", Boolean.TRUE );
		}
		catch( Exception e )
		{
			if( initialReservation )
			{
				popLockAccess( "projectsDirSync" );
				m_projectsDirectorySync.unlock();
			}
			throw new ServiceException( e );
		}
	}

	public void releaseProjectsDirectory()
	{
		SSCommon.popEvaluationData( m_service, "JalviVexProjectsDirectoryReservations" );
		int count = SSCommon.getEvaluationDataStackSize( m_service, "JalviVexProjectsDirectoryReservations" );
		if( count == 0 )
		{
			popLockAccess( "projectsDirReserve" );
			FileUtils.releaseDirectory( getTempProjectsPath() );
			popLockAccess( "projectsDirSync" );
			m_projectsDirectorySync.unlock();
		}
	}

	public static void reserveSiteInfoMap( boolean writeLock ) throws SSSiteLockServiceException
	{
		try
		{
			if( writeLock )
			{
				pushLockAccess( "W-siteInfoMapLock" );
				m_siteInfoMapLock.writeLock().lock();
			}
			else
			{
				pushLockAccess( "R-siteInfoMapLock" );
				m_siteInfoMapLock.readLock().lock();
			}
		}
		catch( Exception e )
		{
			String msg = LocaleUtils.encodeMessage( (writeLock) ? "csSSFailedToObtainWriteLock" : "csSSFailedToObtainReadLock", null );
			throw new SSSiteLockServiceException( msg, e );
		}
	}

	protected void reserveSiteInfoLock( SiteInfo si, boolean writeLock ) throws SSSiteLockServiceException
	{
		try
		{
			si.lock( writeLock );
			if( m_bTrackLockCounts )
			{
				incrementLockCount( "SSSiteInfoLockCount" );
			}
		}
		catch( Exception e )
		{
			String msg = LocaleUtils.encodeMessage( (writeLock) ? "csSSFailedToObtainWriteLock" : "csSSFailedToObtainReadLock", null );
			throw new SSSiteLockServiceException( msg, e );
		}
	}

	protected void releaseSiteInfoLock( SiteInfo si, boolean writeLock )
	{
		si.unlock( writeLock );
		if( m_bTrackLockCounts )
		{
			incrementLockCount( "SSSiteInfoUnlockCount" );
		}
	}

	protected void releaseSiteInfo( SiteInfo si, boolean writeLock, Workspace ws )
	{
		if( writeLock )
		{
			releaseProjectsDirectory();
		}
		releaseSiteInfoLock( si, writeLock );
		releaseSiteInfoMap( false );
		deAllocateDatabaseConnection( ws );
	}

	protected void releaseSiteInfo( SiteInfo si, boolean writeLock )
	{
		releaseSiteInfo( si, writeLock, m_workspace );
	}

	public static void releaseSiteInfoMap( boolean writeLock )
	{
		if( writeLock )
		{
			popLockAccess( "W-siteInfoMapLock" );
			m_siteInfoMapLock.writeLock().unlock();
		}
		else
		{
			popLockAccess( "R-siteInfoMapLock" );
			m_siteInfoMapLock.readLock().unlock();
		}
	}

	protected SiteInfo reserveSiteInfo( String siteId, boolean writeLock, Workspace ws, boolean suppressOnDemandReload ) throws ServiceException
	{
		SiteInfo si = null;
		// The database connection is allocated before any of the locks are taken.
		allocateDatabaseConnection( ws );
		try
		{
			si = reserveSiteInfoInner( siteId, writeLock, suppressOnDemandReload );
		}
		catch( ServiceException se )
		{
			deAllocateDatabaseConnection( ws );
			throw se;
		}
		catch( Exception e )
		{
			deAllocateDatabaseConnection( ws );
			throw new ServiceException( e );
		}
		return si;
	}

	protected SiteInfo reserveSiteInfoInner( String siteId, boolean writeLock, boolean suppressOnDemandReload ) throws ServiceException
	{
		SiteInfo si = null;
		reserveSiteInfoMap( false );
		try
		{
			si = getSiteInfoEx( siteId );
			reserveSiteInfoLock( si, writeLock );
			boolean needONDReload = false;
			boolean needDW = false;
			if( writeLock )
			{

				if( m_service.isConditionVarTrue( "JalviVexProjectWriteWasDelayed" ) )
				{
					if( si.m_strDelayWriteId == null || !si.m_strDelayWriteId.equals( getDelayWriteId() ) )
					{
						String msg = LocaleUtils.encodeMessage( "csSSDelayWriteInterrupted", null, si.m_dDocName );
						releaseSiteInfoLock( si, writeLock );
						SystemUtils.trace( "jalvivex-projects", "Delay write interrupted - missing or invalid id" );
						throw new ServiceException( msg );
					}
				}
				else if( si.m_strDelayWriteId != null )
				{
					String curDelayWriteId = getDelayWriteId();
					if( !si.m_strDelayWriteId.equals( curDelayWriteId ) )
					{
						SystemUtils.trace( "jalvivex-projects", "Detected another delay write - forcing reload" );
						reserveSiteInfoLock( si, true );
						needDW = true;
						needONDReload = true;
					}
				}
			}
			if( !suppressOnDemandReload && si.m_isOnDemand)
			{
				// Re-acquire with an extra write lock held, then check again under it
				releaseSiteInfoLock( si, writeLock );
				reserveSiteInfoLock( si, true );
				reserveSiteInfoLock( si, writeLock );
				if( !suppressOnDemandReload && si.m_isOnDemand)
				{
					needONDReload = true;
				}
			}
			if( writeLock || needONDReload )
			{
				try
				{
					reserveProjectsDirectory();
					try
					{
						if( needONDReload )
						{
							if( needDW )
							{
								SystemUtils.trace( "jalvivex-projects", "Invalidating delay-write for project: "+si.m_dDocName+" ("+si.m_siteId+")" );
							}
							else
							{
								SystemUtils.trace( "jalvivex-projects", "Loading On-Demand project: "+si.m_dDocName+" ("+si.m_siteId+")" );
							}
							reloadStaleProject( si );
						}
						else
						{
							checkForStaleSiteInfo( si );
						}
						if( !writeLock )
						{
							releaseProjectsDirectory();
						}
					}
					catch( Exception e )
					{
						releaseProjectsDirectory();
						SystemUtils.dumpException( null, e );
						throw e;
					}
				}
				catch( Exception e )
				{
					releaseSiteInfoLock( si, writeLock );
					throw e;
				}
				finally
				{
					if( needONDReload )
					{
						releaseSiteInfoLock( si, true );
					}
				}
			}
		}
		catch( SSSiteLockServiceException e )
		{
			releaseSiteInfoMap( false );
			String msg = LocaleUtils.encodeMessage( (writeLock) ? "csSSFailedToObtainWriteLock" : "csSSFailedToObtainReadLock", null );
			throw new ServiceException( msg, e );
		}
		catch( ServiceException e )
		{
			releaseSiteInfoMap( false );
			throw e;
		}
		catch( Exception e )
		{
			releaseSiteInfoMap( false );
			throw new ServiceException( e );
		}
		return si;
	}

	protected SiteInfo reserveSiteInfo( String siteId, boolean writeLock ) throws ServiceException
	{
		return reserveSiteInfo( siteId, writeLock, m_workspace );
	}

	public static void validateSiteId( String siteId ) throws ServiceException
	{
		reserveSiteInfoMap( false );
		try
		{
			getSiteInfoEx( siteId );
		}
		finally
		{
			releaseSiteInfoMap( false );
		}
	}

	static SiteInfo getSiteInfoEx( String siteId ) throws ServiceException
	{
		SiteInfo si = null;
		if( siteId != null )
		{
			String lowerSiteId = siteId.toLowerCase();
			si = (SiteInfo) m_htSiteIdToSiteInfo.get( lowerSiteId );
		}
		if( si == null )
		{
			String msg = LocaleUtils.encodeMessage( "csSSInvalidSiteId", null, siteId );
			throw new ServiceException( msg );
		}
		return si;
	}

	protected SiteInfo reserveSiteInfo( boolean writeLock ) throws ServiceException
	{
		SiteInfo si = reserveSiteInfo( SSCommon.getRequiredLocal( m_binder, "siteId" ), writeLock );
		if( si != null )
		{
			m_binder.putLocal( "siteId", si.m_siteId );
		}
		return si;
	}


  /*
   * Turns site-hierarchy data into URL page names, URL directory names, default site addresses and
   * friendly URLs, and checks site ids, document read access and node read access. Service entry
   * points such as getUrlPageName(), mapFriendlyName() and getFriendlyUrl() read their inputs from
   * the binder's local data and write their results back there. The overloads that take parameters
   * read node properties through getNodeProperty. Site info objects live in static tables; they are
   * reserved before use and released in finally blocks. Default site addresses are taken from the
   * browser's address, the url map, the SSBaseServerAddress settings or the server's own domain and
   * port, in that order of preference.
   */
/**
 * Handler whose public no-argument methods take their arguments from m_binder's local data and
 * store their results there, while the other methods are helpers that take ids, site infos or
 * nodes directly.
 */
	/*=============================================================
	 * Constants and other public stuff
	 *=============================================================*/


	//++++++++++++++++++++++++++++++++++++++++
	// Static hash tables
	//++++++++++++++++++++++++++++++++++++++++




	/**
	 * Delegates to the four-argument overload with false as the last argument; as
	 * verifyNodeReadAccess shows, each reservation is paired with releaseSiteInfo using the same
	 * write flag.
	 */
	protected SiteInfo reserveSiteInfo(String siteId, boolean write, Workspace ws) throws ServiceException
	{
		return reserveSiteInfo(siteId, write, ws, false);
	}

	/**
	  * This function checks for stale data written to the temp_ directory.
	  * If the temp project file was modified since this site info was written,
	  * the project is reloaded.
	  */ 
	protected void checkForStaleSiteInfo(SiteInfo siteInfo) throws ServiceException
	{
		String tempProjectFilePath = getTempProjectFilePath(siteInfo.m_dDocName);
		File   tempProjectFile     = new File(tempProjectFilePath);
		// lastModified returns 0 for a missing file, so a missing temp project file never triggers
		// a reload.
		long   tempProjectFileTime = tempProjectFile.lastModified();
		// An equal timestamp means the site info matches what was last written; any other positive
		// time, older or newer, counts as stale.
		if (tempProjectFileTime <= 0 || siteInfo.m_lastWriteTime == tempProjectFileTime)
			return;

		SystemUtils.trace("jalvivex", "Stale Fault - Project: " + siteInfo.m_dDocName 
								+ " Current: " + siteInfo.m_lastWriteTime 
								+ " Found: " + tempProjectFileTime + ".");
		// Called before reloadStaleProject, so it sees the site info as it was before the reload.
		generateWriteFaultInfo(siteInfo);

		try
		{
			if (SystemUtils.m_verbose)
			{
				SystemUtils.trace("jalvivex-projects", "Starting stale site reload: (" + Thread.currentThread().getName() + ")" 
					+ ": " + siteInfo.m_lastWriteTime + " : " + tempProjectFileTime);
			}
			
			SystemUtils.trace("jalvivex-projects", "Reloading stale project during write: " + siteInfo.m_dDocName + " (" + siteInfo.m_siteId + ")");
			reloadStaleProject(siteInfo);
			
			if (SystemUtils.m_verbose)
			{
				SystemUtils.trace("jalvivex-projects", "Finished stale site reload (" + Thread.currentThread().getName() + ")" 
					+ ": " + siteInfo.m_lastWriteTime + " : " + tempProjectFileTime);
			}
		}
		catch (ServiceException e)
		{
			// The failure is logged with the site id and doc name and then rethrown, so the caller
			// also sees the reload failure.
			SystemUtils.dumpException(null, e);
			SystemUtils.error(e, LocaleUtils.encodeMessage("csSSProjectReloadFailure", null, siteInfo.m_siteId, siteInfo.m_dDocName));
			throw e;
		}
	}

	/**
	 * Scans every cached site info under a read reservation of the map and returns the first one
	 * whose dDocName matches without regard to case. It returns null when nothing matches or when
	 * the reservation throws, and the map is released in finally even if the scan fails.
	 */
	SiteInfo getSiteInfoForDocName(String dDocName)
	{
		SiteInfo siteInfo = null;
		try
		{
			reserveSiteInfoMap(false);
			try
			{
				// Hashtable enumeration order is not defined, so if two site infos share a
				// dDocName, which one is returned is not defined either.
				for (Enumeration siteInfos = m_htSiteIdToSiteInfo.elements(); siteInfos != null && siteInfos.hasMoreElements();)
				{
					SiteInfo tmpSiteInfo = (SiteInfo) siteInfos.nextElement();
					if (tmpSiteInfo.m_dDocName.equalsIgnoreCase(dDocName))
					{
						siteInfo = tmpSiteInfo;
						break;
					}
				}
			}
			finally
			{
				releaseSiteInfoMap(false);
			}
		}
		catch (ServiceException e)
		{ }
		return siteInfo;
	}

	/**
	  * Returns the index of the first unsafe character in a site id, -1 if there
	  * is none, or 0 for a null or empty site id.
	  */
	public static int checkSiteIdChars(String siteId)
	{
		// Example: 'my site' gives -1, because a space is neither a control character nor in the
		// list; 'a/b' gives 1, the index of the slash.
		int index = 0;
		if (siteId == null || siteId.length() == 0)
			return 0;

		index = -1;
		// Characters which are either reserved by HTTP or not safe in a site id go here.
		String extraUnsafeChars = ";/\\?:@&=+\"#%<>*~|[]\u0131\u0130'" + ",";

		int length = siteId.length();
		for (int i = 0; i < length; i++)
		{
			char ch = siteId.charAt(i);
			// Only characters that Validation.isAlphaNum rejects are tested further, so letters
			// and digits are never reported.
			if (!Validation.isAlphaNum(ch))
			{
				// check for control chars
				if ((ch >= 0 && ch < 32) || ch == 127)
				{
					index = i;
					break;
				}
				if (extraUnsafeChars.indexOf(ch) >= 0)
				{
					index = i;
					break;
				}
			}
		}
		return index;
	}

	/**
	  * Returns the nonunique primary url page name for the specified node
	  */ 
	public String getUrlPageName(String siteId, String nodeId) throws ServiceException
	{
		return getUrlPageName(siteId, nodeId, false);
	}

	/**
	  * Returns the nonunique url page name for the specified node
	  */ 
	public String getUrlPageName(String siteId, String nodeId, boolean useSecondary) throws ServiceException
	{
		// Passes evaluate as true, so getNodeProperty is asked for evaluated values.
		return getUrlPageName(siteId, nodeId, useSecondary, true);
	}

	/**
	  * Returns the nonunique url page name for the specified node
	  */ 
	public String getUrlPageName(String siteId, String nodeId, boolean useSecondary, boolean evaluate) throws ServiceException
	{
		String urlPageName = null;
		if (useSecondary)
		{
			// Secondary path: the page name is the node's secondaryUrl up to any '?'. For example,
			// 'page.htm?a=1' gives 'page.htm', while an empty URL or one that starts with '?'
			// throws.
			String secondaryUrl = getNodeProperty(siteId, nodeId, "secondaryUrl", evaluate);
			if (secondaryUrl != null && secondaryUrl.length() != 0)
			{
				// Strip off any query portion
				int questionMarkIndex = secondaryUrl.indexOf("?");
				if (questionMarkIndex > 0)
					secondaryUrl = secondaryUrl.substring(0, questionMarkIndex);
				else if (questionMarkIndex == 0)
					throw new ServiceException(-1, "No dDocName in secondary URL for nodeId '" + nodeId + "' on site '" + siteId + "'");
				urlPageName = secondaryUrl;
			}
			else
				throw new ServiceException(-1, "No secondary URL for nodeId '" + nodeId + "' on site '" + siteId + "'");
		}
		else
		{
			// Primary path: a node without a primaryUrl has no url page, so the method throws,
			// naming the node by its evaluated label.
			String primaryUrl = getNodeProperty(siteId, nodeId, "primaryUrl", evaluate);
			if (primaryUrl == null || primaryUrl.length() == 0)
			{
				String label;
				// Use the node label in the error message being reported.
				label = getNodeProperty(siteId, nodeId, "label", true);
				throw new ServiceException(SSFileServiceHandler.ERROR_NO_PRIMARY_URL, LocaleUtils.encodeMessage("csSSFailedNoPrimaryUrlForNodeId", null, label, nodeId));
			}
			// Use the default name if there isn't a custom name
			urlPageName = getNodeProperty(siteId, nodeId, "urlPageName", evaluate);
			if (urlPageName == null || urlPageName.length() == 0)
				urlPageName = SSFileServiceHandler.DEFAULT_PRIMARY_URL_NAME;
		}
		return urlPageName;
	}
	
	/**
	 * Node-based variant that skips the primaryUrl check and never throws; a missing or empty
	 * urlPageName gives DEFAULT_PRIMARY_URL_NAME.
	 */
	public String getUrlPageName(Node node)
	{
		String urlPageName = getNodePropertyAllowMissing(node, "urlPageName");
		if (urlPageName == null || urlPageName.length() == 0)
			urlPageName = SSFileServiceHandler.DEFAULT_PRIMARY_URL_NAME;
		return urlPageName;
	}

	/**
	  * Service method to get the nonunique url page name for the specified node
	  *
	  * Required local data:
	  *    siteId:	Site id of the site containing the node
	  *    nodeId:	Id of the node to get the url page name for
	  *
	  * Optional local data:
	  *		none
	  *
	  * Result local data:
	  *    urlPageName:	Name of the node's url page name
	  */ 
	public void getUrlPageName() throws ServiceException
	{
		// Null ids are passed on unchanged; this always returns the primary page name, and lookup
		// errors propagate as ServiceExceptions.
		String siteId = m_binder.getLocal("siteId");
		String nodeId = m_binder.getLocal("nodeId");
		
		String urlPageName = getUrlPageName(siteId, nodeId);
		m_binder.putLocal("urlPageName", urlPageName);
	}
	
	/**
	  * Returns true if the specified url page name matches the url page name of
	  * the specified node or if the url page is allowed for any node (i.e. it's
	  * the default url page).
	  */
	protected boolean urlPageNameMatches(String siteId, String nodeId, String urlPageName) throws ServiceException
	{
		// An empty or null urlPageName returns false without reading the node, so no exception is
		// possible in that case.
		boolean isMatch = false;
		if (urlPageName != null && urlPageName.length() != 0)
		{
			// Properties are read unevaluated here, unlike in getUrlPageName's default, so the
			// comparison uses the raw stored values.
			boolean evaluate = false;
			
			// Evaluate the node first to get the primary url page name
			String primaryUrl = getNodeProperty(siteId, nodeId, "primaryUrl", evaluate);
			if (primaryUrl != null && primaryUrl.length() != 0)
			{
				// Check for an explicitly set url page name on the node.
				String nodeUrlPageName = getNodeProperty(siteId, nodeId, "urlPageName", evaluate);
				if (nodeUrlPageName != null && nodeUrlPageName.length() != 0)
					isMatch = nodeUrlPageName.equalsIgnoreCase(urlPageName);

				// A node whose own name differs, or that has none, still matches when the name is
				// the default or listed in m_htUrlPageNames; with node name 'about', both 'About'
				// and the default name match.
				if (!isMatch)
				{
					// Otherwise check to see if this URL page is allowed to be attached to any node
					isMatch = isAllowedUrlPageName(urlPageName);
				}
			}
			else
			{
				throw new ServiceException(-1, "No primary URL for nodeId '" + nodeId + "' on site '" + siteId + "'");
			}
		}
		return isMatch;
	}

	/**
	 * Determine if the specified url page name is allowed for any node (i.e. it's
	 * the default url page).
	 */
	protected boolean isAllowedUrlPageName(String urlPageName)
	{
		boolean isMatch = false;
		if (urlPageName != null && urlPageName.length() != 0)
		{
			// The table's keys are lower-cased, so the name is lower-cased before the lookup; when
			// m_htUrlPageNames is null, only the default name is allowed.
			isMatch = (urlPageName.equalsIgnoreCase(SSFileServiceHandler.DEFAULT_PRIMARY_URL_NAME) ||
					   (m_htUrlPageNames != null && m_htUrlPageNames.containsKey(urlPageName.toLowerCase())));
		}
		return isMatch;
	}

	/**
	  * Returns the nonunique url directory name for the specified node
	  */ 
	public String getUrlDirName(String siteId, String nodeId, boolean evaluate) throws ServiceException
	{
		// Falls back from urlDirName to the label and then to the empty string, so the result is
		// never null.
		String urlDirName = getNodeProperty(siteId, nodeId, "urlDirName", evaluate);
		if (urlDirName == null || urlDirName.length() == 0)
		{
			urlDirName = getNodeProperty(siteId, nodeId, "label", evaluate);
		}
		if (urlDirName == null)
			urlDirName = "";
		return urlDirName;
	}

	/**
	  * Returns the nonunique url directory name for the specified node
	  */ 
	public String getUrlDirName(SiteInfo siteInfo, Node node, boolean evaluate) throws ServiceException
	{
		// evaluateProperties comes from local data and defaults to true when absent; it is passed
		// to getNodeProperty separately from evaluate.
		boolean evaluateProperties = StringUtils.convertToBool(m_binder.getLocal("evaluateProperties"), true);
		String urlDirName = getNodeProperty(siteInfo, node, "urlDirName", evaluate, evaluateProperties);
		if (urlDirName == null || urlDirName.length() == 0)
		{
			urlDirName = getNodeProperty(siteInfo, node, "label", evaluate, evaluateProperties);
		}
		if (urlDirName == null)
			urlDirName = "";
		return urlDirName;
	}

	/** 
	  * Get the apparent default http site address for a site.  Where allowed, use the
	  * URL from the user's browser.  Otherwise use a synthesized version.
	  */
	public String getDefaultHttpSiteAddress(String siteId) throws ServiceException
	{
		String httpSiteAddress = null;
		// Should we use the site address specified in the binder?
		boolean disableBrowserBasedDefaultSiteAddress = SharedObjects.getEnvValueAsBoolean("SSDisableBrowserBasedDefaultSiteAddress", false);
		// Browser-based addresses are tried only when SSDisableBrowserBasedDefaultSiteAddress is
		// off and the request does not set preferDefaultSiteAddress; otherwise control goes
		// straight to getDefaultHttpSiteAddressEx.
		if (!disableBrowserBasedDefaultSiteAddress && !DataUtils.getLocalBoolean(m_binder, "preferDefaultSiteAddress", false))
		{
			// getBrowserProtocolDomainPort fills this array; index 0 is used as the protocol and
			// index 3 as the domain.
			String[] returnedDocName  = new String[4];
			String   browserProtocolDomainPort = SSCommon.getBrowserProtocolDomainPort(m_service, returnedDocName);
			String   domain  = returnedDocName[3];
			if (browserProtocolDomainPort != null && browserProtocolDomainPort.length() != 0)
			{
				// This environment variable is used to control whether we use the browser supplied
				// site address or the default site address.
				boolean preferBrowserSiteAddress = SharedObjects.getEnvValueAsBoolean("SSPreferBrowserSiteAddress", true);
				boolean preferRuntimeBrowserSiteAddress = DataUtils.getLocalBoolean(m_binder, "preferBrowserSiteAddress", false);
				String[] leftOver = new String[1];
				// isDefaultSiteAddressDefined only matters in the folder-path branch when there is
				// no base server address and no browser preference; leftOver is not read.
				boolean isDefaultSiteAddressDefined = SSUrlMap.getDefaultSiteAddress(siteId, leftOver);
				// A non-null result for a null site id selects the host-prefix branch; otherwise
				// the folder-path branch below runs.
				String urlHostPrefix = SSUrlMap.getDomainWithHostPrefix(null, domain);
				if (urlHostPrefix != null)
				{
					// Use the domain with host prefix for the site if we prefer either a runtime
					// browser site address or the browser site address in general.
					if (preferRuntimeBrowserSiteAddress || preferBrowserSiteAddress) {
						String domainWithHostPrefix = SSUrlMap.getDomainWithHostPrefix(siteId, domain);
						if (domainWithHostPrefix != null)
						{
							httpSiteAddress = returnedDocName[0] + "://" + domainWithHostPrefix;
							// Make sure the address ends with a slash before we add on 
							if (!httpSiteAddress.endsWith("/"))
								httpSiteAddress += '/';
							httpSiteAddress += SSCommon.getSpecialPathSegments(m_binder);
						}
					}
				}
				else
				{
					// The browser address is used when the request prefers it. It is also used
					// when no base server address is set and either SSPreferBrowserSiteAddress is
					// on or the url map has no default; otherwise the address stays null.
					String baseServerAddressHost = m_binder.getEnvironmentValue("SSBaseServerAddress");
					// For IS_SSPU requests, a non-empty SSBaseServerAddressForSSPU replaces
					// SSBaseServerAddress.
					if (DataUtils.getLocalBoolean(m_binder, "IS_SSPU", false)) {
						String baseServerAddressForSSPU = m_binder.getEnvironmentValue("SSBaseServerAddressForSSPU");
						if (baseServerAddressForSSPU != null && baseServerAddressForSSPU.length() > 0) {
							// Use this value (SSBaseServerAddressForSSPU) instead of SSBaseServerAddress for SSPU
							baseServerAddressHost = baseServerAddressForSSPU;
						}
					}
					boolean useSsBaseServerAddress = (baseServerAddressHost == null || baseServerAddressHost.length() == 0) ? false : true;
					if (preferRuntimeBrowserSiteAddress) {
						// Use the browser supplied site address
						httpSiteAddress = browserProtocolDomainPort + getFolderPathPrefixes(siteId);
					}
					else if (!useSsBaseServerAddress) {
						// No SSBaseServerAddress is set to override the server address we will use
						if (preferBrowserSiteAddress) {
							// Use the browser supplied site address
							httpSiteAddress = browserProtocolDomainPort + getFolderPathPrefixes(siteId);
						}
						// If no default site address is defined, use the browser supplied site address
						else if (!isDefaultSiteAddressDefined) {
							// Use the browser supplied site address
							httpSiteAddress = browserProtocolDomainPort + getFolderPathPrefixes(siteId);
						}
					}
				}
			}
		}
		// If we did not resolve a default yet, then synthesize the domain and port from the environment
		if (httpSiteAddress == null || httpSiteAddress.length() == 0)
		{
			// Every branch that leaves the address null or empty ends here with the synthesized
			// address.
			httpSiteAddress = getDefaultHttpSiteAddressEx(siteId);
		}
		return httpSiteAddress;
	}
	
	/** 
	  * Gets path prefixes for folder based URLs: the context root, the site folder
	  * name and the special path segments.
	  */
	public String getFolderPathPrefixes(String siteId) throws ServiceException
	{
		// Add the context root and the site directory name.
		String site_ip = "";
		// Example: context root 'cs/' and site folder 'mysite' give '/cs/mysite/' plus the special
		// path segments; the context root loses its last character and gains a leading '/'.
		String contextRoot = SSCommon.getContextRoot(m_service);
		if (contextRoot.length() != 0)
			site_ip += "/" + contextRoot.substring(0, contextRoot.length() - 1);
		String siteFolderName = SSUrlMap.getSiteFolderName(siteId);
	 	String extraPathSegments = "/" + siteFolderName + "/";
		site_ip += extraPathSegments;
		site_ip += SSCommon.getSpecialPathSegments(m_binder);
		return site_ip;
	}

	/** 
	  * Synthesize the default http site address for a site from the url map, the
	  * configured base server address or the server's own address and port.
	  */
	public String getDefaultHttpSiteAddressEx(String siteId) throws ServiceException
	{
		String    protocol     = null;
		String    domain       = null;
		// Starts from the configured port; the parse of the browser CGI path below may replace it.
		String    httpServerAddressPort = m_httpServerAddressPort;

		if (!m_bUseLegacyDefaultServerAddressComputation)
		{
			try
			{
				// The evaluated path is cached on the service, with an empty string stored when
				// evaluation returns null; an empty cached value causes the script to be evaluated
				// again on the next call.
				String cgipath = (String)m_service.getCachedObject("HttpBrowserFullCgiPath");
				if (cgipath == null || cgipath.length() == 0)
				{
					cgipath = m_service.getPageMerger().evaluateScript("<$HttpBrowserFullCgiPath$>");
					m_service.setCachedObject("HttpBrowserFullCgiPath", cgipath != null ? cgipath : "");
				}

				if (cgipath != null && cgipath.length() != 0)
				{
					int protoIdx = cgipath.indexOf("://");
					if (protoIdx >= 0)
					{
						protocol = cgipath.substring(0, protoIdx).trim();
						int domNameIdx = protoIdx + "://".length();
						int slashIdx = cgipath.indexOf('/', domNameIdx);
						if (slashIdx >= 0)
						{
							String domainAndPort = cgipath.substring(domNameIdx, slashIdx);
							domain = domainAndPort;
							httpServerAddressPort = null;
							int portIdx = domainAndPort.indexOf(':');
							if (portIdx >= 0)
							{
								domain = domainAndPort.substring(0, portIdx);
								httpServerAddressPort = domainAndPort.substring(portIdx+1);
							}
						}
						if ((protocol.equals("https") && m_bUseSSL)
							|| (protocol.equals("http") && !m_bUseSSL))
						{
							httpServerAddressPort = m_httpServerAddressPort;
						}
					}
				}
			}
			catch (Exception e)
			{
				// Failures are only logged; if no protocol was found, the environment-based choice
				// below still decides.
				SystemUtils.dumpException(null, e);
			}
		}

		if (protocol == null || protocol.length() == 0)
		{
			// If present use SERVER_PORT as criteria for deciding which
			// protocol to use (http or https).
			String serverPort = m_binder.getEnvironmentValue("SERVER_PORT");
			// Without a parsed protocol, a SERVER_PORT equal to SSSecurePort (443 when unset)
			// selects https; without SERVER_PORT, the UseSSL setting decides.
			if (serverPort != null && serverPort.length() != 0)
			{
				String securePort = SharedObjects.getEnvironmentValue("SSSecurePort");
				if (securePort == null || securePort.length() == 0)
				{
					securePort = "443";
				}
				protocol = securePort.equals(serverPort) ? "https" : "http";
			}
			else
			{
				protocol = StringUtils.convertToBool(SharedObjects.getEnvironmentValue("UseSSL"), false) ? "https" : "http";
			}
		}

		// Remove case sensitivity from protocol
		protocol = (protocol + "://").toLowerCase();

		// If the SSUrlMap has an entry for the site, use that value as the default server address.
		// Otherwise the SSBaseServerAddress config variable or the server address is used.
		String csvOfPublishURLs[] = new String[1];
		// A url map entry alone forms the host part, with no context root or site folder added. In
		// the other branch csvOfPublishURLs[0] is still appended as the site directory, so its
		// value there also comes from this call.
		boolean isFound = SSUrlMap.getDefaultSiteAddress(siteId, csvOfPublishURLs);
		String default_ip;
		if (isFound) // site address found in the url map
		{
			default_ip = protocol + csvOfPublishURLs[0];
			// Make sure the address ends with a slash before we add on the path segments
			if (!default_ip.endsWith("/"))
				default_ip += '/';
			
		}
		else // use server address
		{
			String baseServerAddress = m_binder.getEnvironmentValue("SSBaseServerAddress");
			// As with the browser path, an IS_SSPU request uses a non-empty
			// SSBaseServerAddressForSSPU, and a base address is used verbatim, including its port.
			if (StringUtils.convertToBool(m_binder.getLocal("IS_SSPU"), false)) {
				String baseServerAddressForSSPU = m_binder.getEnvironmentValue("SSBaseServerAddressForSSPU");
				if (baseServerAddressForSSPU != null && baseServerAddressForSSPU.length() > 0) {
					baseServerAddress = baseServerAddressForSSPU;
				}
			}
			// either use the address defined by the SSBaseServerAddress
			if (baseServerAddress != null && baseServerAddress.length() > 0) {
				// The addresss is expected to include the port, we do not modify this value
				default_ip = protocol + baseServerAddress;
			}
			// or use the server address domain and port
			else {
				default_ip = protocol + m_httpServerAddressDomain;
				if (httpServerAddressPort != null && httpServerAddressPort.length() != 0)
					default_ip += ':'+ httpServerAddressPort;
				String contextRoot = SSCommon.getContextRoot(m_service);
				if (contextRoot.length() != 0)
					default_ip += "/" + contextRoot.substring(0, contextRoot.length() - 1);
			}
	
	
			// Add in the site directory name.
	
			String extraPathSegments = "/" + csvOfPublishURLs[0] + "/";
			default_ip += extraPathSegments;
		}
		
		// Get the special path segments and append to our default_ip.
		default_ip += SSCommon.getSpecialPathSegments(m_binder);
		return default_ip;
	}

	/**
	  * Return a url that will access the specified node, or an empty string
	  * if it can't be determined.
	  * @param siteId - the site that the node is in
	  * @param nodeId - the id of the node in question
	  * @param useSecondary - whether or not the returned URL should use the secondary address of the node
	  */
	public String getFriendlyUrl(String siteId, String nodeId, boolean useSecondary)
	{
		String friendlyUrl = null;
		// Work on the local data and restore a copy of it afterwards.
		Properties clonedData = (Properties)m_binder.getLocalData().clone();
		// The clone is restored in finally, so the ids set here and everything getFriendlyUrl()
		// writes vanish from the caller's local data; ssFriendlyUrl is read before that happens.
		try
		{
			m_binder.putLocal("siteId", siteId);
			m_binder.putLocal("ssTargetSiteId", siteId);
			m_binder.putLocal("ssTargetNodeId", nodeId);
			m_binder.putLocal("useSecondary", Boolean.toString(useSecondary));
			getFriendlyUrl();
			friendlyUrl = m_binder.getLocal("ssFriendlyUrl");
		}
		catch (ServiceException e)
		{ }
		finally
		{
			m_binder.setLocalData(clonedData);
		}
		// A ServiceException from the lookup is swallowed, so both failures and links to external
		// sites give an empty string.
		if (friendlyUrl == null)
			friendlyUrl = "";
		return friendlyUrl;
	}


	/**
	  * Service handler to map a friendly name to a docname or vice versa
	  *
	  * Required local data:
	  *    inputName:	the docname or friendly name to be converted
	  *    direction:   "fromDocName" to convert docname to friendly name, or "toDocName" to convert
	  *                 friendly name to doc name
	  *
	  * Optional local data:
	  *   None
	  *
	  * Return local data:
	  *    outputName:  friendly or doc name
	  */
	public void mapFriendlyName() throws ServiceException
	{
		String inputName = m_binder.getLocal("inputName");
		String direction = m_binder.getLocal("direction");
		String outputName = "";
		// Input is checked before direction, and each check throws when its value is empty; the
		// direction is compared without regard to case.
		if (inputName != null && inputName.length() != 0)
		{
			if (direction != null && direction.length() != 0)
			{
				if (direction.equalsIgnoreCase("fromDocName") || direction.equalsIgnoreCase("toDocName"))
				{
					if (direction.equalsIgnoreCase("fromDocName"))
						outputName = SSCommon.getFriendlyNameFromDocName(m_service, m_binder, inputName);
					else
					{
						try
						{
							// If the friendly name cannot be mapped, the DataException is printed
							// and the input itself is returned as outputName.
							outputName = SSCommon.getDocNameFromFriendlyName(m_service, m_binder, inputName);
						}
						catch (DataException e)
						{
							e.printStackTrace();
							outputName = inputName;
						}
					}
					m_binder.putLocal("outputName", outputName);
				}
				else
					throw new ServiceException(-1, "mapFriendlyName direction parameter must be fromDocName or toDocName. Value given was '" + direction + "'");
			}
			else
				throw new ServiceException(-1, "No direction parameter specified in mapFriendlyName");
		}
		else	
			throw new ServiceException(-1, "No input name specified in mapFriendlyName");
	}

	/**
	  * Service handler to just return the friendly url corresponding to a specific docName or targetNodeId.
	  *
	  * Required local data:
	  *    ssTargetNodeId:  The node ID of the node we want to link to
	  *             -or-
	  *    ssDocName:	dDocName of the content item to link to
	  *
	  * Optional local data:
	  * 		siteId:	Current site id
	  * 		ssTargetSiteId:	Site id of the site containing the node (looked up from the node id if not specified)
	  * 		useSecondary:	Whether to use the secondary url of the node
	  * 
	  *
	  * Result local data:
	  *		ssFriendlyUrl: A url that will access the specified page
	  *		HttpSiteAddress: The default site address of the site containing the page
	  */
	public void getFriendlyUrl() throws ServiceException
	{
		String friendlyUrl = "";
		// The default site address on which the node containing the page representing the document
		// can be access from the user's web browser.
		String HttpSiteAddress = "";
		String siteId       = m_binder.getLocal("siteId");
		String targetNodeId = m_binder.getLocal("ssTargetNodeId");
		String targetSiteId = m_binder.getLocal("ssTargetSiteId");
		String dDocName     = m_binder.getLocal("ssDocName");
		String friendlyName = "";
		// Each id is validated only when non-empty; ssTargetSiteId may be omitted and is then
		// looked up from the node.
		if (siteId != null && siteId.length() > 0)
		{
			validateSiteId(siteId);
		}
		
		if (targetSiteId != null && targetSiteId.length() > 0)
		{
			validateSiteId(targetSiteId);
		}
		
		// When both are given, dDocName takes precedence; ssTargetNodeId then only drives the site
		// lookup below.
		if ((dDocName != null && dDocName.length() != 0) || (targetNodeId != null && targetNodeId.length() != 0))
		{
			SSServiceHandler serviceHandler = (SSServiceHandler)m_service.getHandler("jalvivex.SSServiceHandler");
			if (serviceHandler !=  null)
			{
				if (targetNodeId != null && targetNodeId.length() > 0)
				{
					if (targetSiteId == null || targetSiteId.length() == 0)
					{
						// The looked-up site id is written back as ssTargetSiteId, so it stays in
						// local data for the rest of the request.
						targetSiteId = serviceHandler.getUniqueNodeSiteId(targetNodeId, siteId);
						m_binder.putLocal("ssTargetSiteId", targetSiteId);
					}
				}
				
				String foundSiteId = null;
				if (dDocName != null && dDocName.length() > 0)
				{
					friendlyName = SSCommon.getFriendlyNameFromDocName(m_service, m_binder, dDocName);
					SSPageLocator pageLocator = new SSPageLocator(m_binder, m_service);
					// The targetPage, targetSiteId and targetNodeId values read below come from
					// local data after this call; validateUrl defaults to true.
					boolean publishLinkExists = pageLocator.getPageByDocName(dDocName, DataUtils.getLocalBoolean(m_binder, "validateUrl", true));
					if (publishLinkExists)
					{
						// A published link is returned as is; HttpSiteAddress stays empty and
						// foundSiteId stays null, so the external-site check is skipped.
						String publishedLinkUrl = m_binder.getLocal("targetPage");
						// Yes a published URL exists, so we can just use it
						friendlyUrl = publishedLinkUrl;
					}
					else
					{
						// Use the data returned by SSPageLocator.getPageByDocName() since we should have the site id
						foundSiteId = m_binder.getLocal("targetSiteId");
						String foundNodeId = m_binder.getLocal("targetNodeId");
	
						// Unless legacy access is configured, make sure that the caller has at least
						// read access to the document 'dDocName'.
						if (!m_bUseLegacyUrlLinkMetadataAccess)
							verifyDocumentReadAccess(dDocName);
	
						// Figure out the site-relative url
						String absoluteFriendlyUrl = getSiteRelativeUrl(foundSiteId, foundNodeId, !m_bUseLegacyUrlLinkMetadataAccess);
						// Example: '/mysite/products' becomes '/mysite/products/' and then has the
						// friendly name appended; an empty URL gets no slash and leaves just the
						// friendly name.
						if (absoluteFriendlyUrl.length() > 0 && absoluteFriendlyUrl.charAt(absoluteFriendlyUrl.length() - 1) != '/')
							absoluteFriendlyUrl += "/";
						friendlyUrl = absoluteFriendlyUrl + friendlyName;
						
						HttpSiteAddress = serviceHandler.getDefaultHttpSiteAddress(foundSiteId);
					}
				}
				else
				{
					// Get the url of the page representing the target node.
					boolean isUseSecondary = StringUtils.convertToBool(m_binder.getLocal("useSecondary"),false);
					// Node path: the node's published URL, primary or secondary, with the site
					// address of the node's site.
					friendlyUrl = getSiteRelativePublishUrl(targetSiteId, targetNodeId, isUseSecondary, !m_bUseLegacyUrlLinkMetadataAccess);
					HttpSiteAddress = serviceHandler.getDefaultHttpSiteAddress(targetSiteId);
					foundSiteId = targetSiteId;
				}
				
				// If the found site is an external one, do not give out a URL for it; generate an exception
				// to be handled by the caller instead.
				if (foundSiteId != null && isSiteExternal(foundSiteId))
				{
					// Thrown after the URL is built but before it is stored, so no ssFriendlyUrl
					// is written for an external site.
					String errMsg = LocaleUtils.encodeMessage("csSSLinkToExternalSite", null, foundSiteId);
					throw new ServiceException(errMsg);
				}
			}
			else
			{
				throw new ServiceException(-1, "Failed to get SSServiceHandler(getFriendlyUrl)");
			}
		}
		else
		{
			throw new ServiceException(-1, "getFriendlyUrl requires a dDocName or a targetNodeId");
		}
		
		// Results are written only on success; every error path above throws before reaching this
		// point.
		m_binder.putLocal("ssFriendlyUrl", friendlyUrl);
		m_binder.putLocal("HttpSiteAddress", HttpSiteAddress);
	}

	protected void verifyDocumentReadAccess(String dDocName) throws ServiceException
	{
        try
        {
			// Document info is fetched before DOC_INFO is read below; a false return or a
			// DataException becomes a ServiceException.
			if (!SSCommon.getDocInfo(dDocName, m_service, m_binder, false, null))
			{
				throw new ServiceException(-1, "Unable to get document information for " + dDocName);
			}
		}
		catch (DataException e)
		{
			throw new ServiceException(e);
		}
		
		// A missing or empty result set is treated the same as denied access.
		ResultSet rset = m_binder.getResultSet("DOC_INFO");
		try
		{
			// 1 is read access
			if (rset == null || !rset.first() || !m_service.checkAccess(m_binder, rset, 1))
			{
				throw new ServiceException(-1, "Unable to access document " + dDocName);
			}
		}
		catch (DataException e)
		{
			throw new ServiceException(e);
		}
	}
	
	protected void verifyNodeReadAccess(String siteId, String nodeId) throws ServiceException
	{
		// Missing ids skip the check silently instead of failing.
		if (siteId == null || siteId.length() == 0 || nodeId == null || nodeId.length() == 0)
			return;
		
		// The read reservation is released in finally, even when getNode or verifyNodeSecurity
		// throws.
		SiteInfo si = reserveSiteInfo(siteId, false);
		try
		{
			Node node = getNode(si, nodeId);
			// 1 is read access
			verifyNodeSecurity(node, 1);
		}
		finally
		{
			releaseSiteInfo(si, false);
		}
	}

  /*
   * Resolves friendly URLs and Site Studio links into a target document, site, section node and node
   * label, all written to the binder's local data. parseFriendlyUrl strips the protocol and maps the
   * host, or a friendly folder under HttpServerAddress, to a site id. It then lets SSPageLocator
   * decode the site-relative path and follows at most one redirect. decodeLink parses a link with
   * SSLink and branches on its numeric type; links it cannot parse that contain "://" fall back to
   * parseFriendlyUrl. batchDecodeLink runs decodeLink once per row of the LINKS result set, saving
   * and restoring local data around each row. Unless the legacy flag is set, the resolved node and
   * document go through verifyNodeReadAccess and verifyDocumentReadAccess.
   */

	/**
	 * Checks the values that parseFriendlyUrl and SSPageLocator left in local data. The node check
	 * is always called, even with empty ids, while the document check runs only when a document
	 * name was decoded.
	 */
	protected void verifyParsedFriendlyUrlAccess() throws ServiceException
	{
		String docName = m_binder.getLocal("ssDocName");
		String siteId = m_binder.getLocal("ssTargetSiteId");
		String nodeId = m_binder.getLocal("ssTargetNodeId");
		// The ssTarget keys take precedence, and the plain siteId and nodeId keys are used only
		// when those are empty.
		if(siteId == null || siteId.length() == 0) siteId = m_binder.getLocal("siteId");
		if(nodeId == null || nodeId.length() == 0) nodeId = m_binder.getLocal("nodeId");
		verifyNodeReadAccess(siteId, nodeId);
		if(docName != null && docName.length() > 0) verifyDocumentReadAccess(docName);
	}

	/**
	 * Used only on the denied-access path of parseFriendlyUrl. The siteId and siteRelativeUrl keys
	 * that parseFriendlyUrl itself wrote are left in place.
	 */
	protected void clearParsedFriendlyUrlResults()
	{
		m_binder.removeLocal("ssDocName");
		m_binder.removeLocal("ssTargetNodeId");
		m_binder.removeLocal("ssTargetSiteId");
		m_binder.removeLocal("targetIsSection");
		m_binder.removeLocal("nodeId");
	}

	/**
	 * Unlike verifyParsedFriendlyUrlAccess, the node check here runs only when both site id and
	 * node id are non-empty.
	 */
	protected void verifyDecodedLinkAccess(String docName, String siteId, String nodeId)
			throws ServiceException
	{
		if(siteId != null && siteId.length() > 0 && nodeId != null && nodeId.length() > 0)
		{
			verifyNodeReadAccess(siteId, nodeId);
		}
		if(docName != null && docName.length() > 0)
		{
			verifyDocumentReadAccess(docName);
		}
	}

	public void parseFriendlyUrl() throws ServiceException
	{
		String AUrl = m_binder.getLocal("ssFriendlyUrl");
		if((AUrl == null) || (AUrl.length() == 0))
			throw new ServiceException(-1, "Missing ssFriendlyUrl parameter.");
		int oc = AUrl.indexOf("://");
		if(oc < 0)
		{
			throw new ServiceException(-1, "URL has no protocol.");
		}
		if(oc + 3 == AUrl.length())
		{
			throw new ServiceException(-1, "URL has no path after protocol.");
		}
		AUrl = AUrl.substring(oc + 3);
		//AUrl is now without the protocol but might have user/pass before the domain/path.
		oc = AUrl.indexOf("/");
		if(oc == 0)
		{
			throw new ServiceException(-1, "URL has a badly formed path after the protocol.");
		}
		String origURI;
		if(oc < 0)
		{
			origURI = AUrl;
		}
		else if(oc == AUrl.length() - 1)
		{
			origURI = AUrl.substring(0, oc);
			AUrl = "";
		}
		else
		{
			origURI = AUrl.substring(0, oc);
			AUrl = AUrl.substring(oc + 1);
		}
		String path = SSLink.getUrlPathOnly(AUrl);
		String originalPath = path;
		// With no slash, AUrl still holds the host itself, so the path is blanked before domain
		// matching.
		if(oc < 0)
			path = "";
		String[] arrSiteId = new String[1];
		String[] arrPath = new String[1];
		String siteId = null;
		// On a match the arrays hold the site id and the path relative to it. On no match the
		// unblanked path is restored.
		if(!SSUrlMap.matchDomain(origURI, path, arrSiteId, arrPath))
			path = originalPath;
		else
		{
			siteId = arrSiteId[0];
			path = arrPath[0];
		}
		// Fallback for URLs on the server's own address: the first path segment is a friendly
		// folder. For example, "site/page.htm" gives folder "site" and path "page.htm".
		if((siteId == null) && (SharedObjects.getEnvironmentValue("HttpServerAddress").equalsIgnoreCase(origURI)))
		{
			oc = path.indexOf("/");
			if(oc < 0)
				throw new ServiceException(-1, "URL has no path after domain.");
			if(oc == 0)
				throw new ServiceException(-1, "URL has a badly formed path after domain.");
			if(oc == path.length() - 1)
				throw new ServiceException(-1, "URL has no path after friendly folder.");
			origURI = path.substring(0, oc);
			path = path.substring(oc + 1);
			siteId = SSUrlMap.getSiteIdFromFolder(origURI);
		}
		if((siteId != null) && (siteId.length() > 0))
		{
			m_binder.putLocal("siteId", siteId);
			m_binder.putLocal("siteRelativeUrl", path);
		}
		else
		{
			throw new ServiceException(SSFileServiceHandler.ERROR_NOT_A_SITE_STUDIO_URL, "Not a Site Studio URL");
		}
		// A true result is treated as a redirect. RedirectUrl is cut back to be relative to the
		// site root and decoded once more, and a second redirect is an error. When the site root
		// is empty, the redirect is not followed.
		SSPageLocator pl = new SSPageLocator(m_binder, m_service, true);
		if(pl.decodeFriendlyUrl(false))
		{
			String targetSiteId = m_binder.getLocal("targetSiteId");
			if((targetSiteId != null) && (targetSiteId.length() > 0) && (targetSiteId.compareToIgnoreCase(siteId) != 0))
			{
				siteId = targetSiteId;
			}
			String redirectUrl = m_binder.getLocal("RedirectUrl");
			String siteRoot = getServerRelativeSiteRoot(siteId);
			if(siteRoot.length() > 0)
			{
				if (redirectUrl.indexOf(siteRoot) == 0)
					redirectUrl = redirectUrl.substring(siteRoot.length());
				m_binder.putLocal("siteId", siteId);
				m_binder.putLocal("siteRelativeUrl", redirectUrl);
				if(pl.decodeFriendlyUrl(false)) {
					throw new ServiceException(-1, "Unexpected redirect in parseFriendlyUrl!");
				}
			}
		}
		// On denied access, the decoded keys are removed before rethrowing, so callers never see a
		// resolved target they failed to pass.
		if (!m_bUseLegacyUrlLinkMetadataAccess) {
			try {
				verifyParsedFriendlyUrlAccess();
			} catch (ServiceException e) {
				// Do not leave the parsed results in the binder when access is denied.
				clearParsedFriendlyUrlResults();
				throw e;
			}
		}
	}

	/**
	 * LINKS must be a DataResultSet. Seven output columns are appended, then each row's link and
	 * optional siteId are fed to decodeLink, and the results are copied back into the row. The
	 * number of rows with errors ends up in decodeLinkErrorCount.
	 */
	public void batchDecodeLink() throws ServiceException, DataException
	{
		ResultSet rs = m_binder.getResultSet("LINKS");
		int errorCount = 0;
		if(!(rs instanceof DataResultSet))
		{
			throw new ServiceException(-1, "ResultSet was not an instance of DataResultSet.");
		}

		DataResultSet drs = (DataResultSet) rs;

		//Site studio output fields
		final String[] outputFields = new String[]
		{
			"targetDocName",
			"targetNodeId",
			"targetSiteId",
			"targetIsSecondary",
			"linkType",
			"nodeLabel",
			"errors"};

		//Input fields and the output fields they are concerned with.
		final String[] relatedFields = new String[]
		{
			"link",
			"siteId",
			"targetDocName",
			"targetNodeId",
			"targetSiteId",
			"targetIsSecondary",
			"linkType",
			"nodeLabel",
			"errors"};

		//Add new site studio fields
		Vector v = new Vector(outputFields.length);
		FieldInfo[] finfo = new FieldInfo[outputFields.length];
		for(int i = 0; i < outputFields.length; ++i)
		{
			FieldInfo fi = new FieldInfo();
			fi.m_name = outputFields[i];
			v.addElement(fi);
			finfo[i] = fi;
		}

		drs.appendFields(v);

		//Now get all the field info
		FieldInfo[] relatedInfos = ResultSetUtils.createInfoList(drs, relatedFields, true);
		drs.first();

		while (drs.isRowPresent())
		{
			String link = drs.getStringValue(relatedInfos[0].m_index);
			String inputSiteId = drs.getStringValue(relatedInfos[1].m_index);

			// An empty link is not decoded; the row only gets the noInputLink code.
			if(link == null || link.length() == 0)
			{
				addErrMsg(drs, relatedInfos[relatedFields.length - 1].m_index, "noInputLink");
				++errorCount;
			}
			else
			{
				boolean error = false;
				// The local data is cloned so that link, siteId and every key decodeLink writes
				// are reset before the next row. The finally block restores the clone even when
				// decoding throws.
				Properties saved = (Properties)m_binder.getLocalData().clone();
				m_binder.putLocal("link", link);
				// An invalid input site id marks the row as failed but decoding still runs, using
				// whatever siteId the restored local data already held.
				if(inputSiteId != null && inputSiteId.length() > 0)
				{
					try
					{
						validateSiteId(inputSiteId);
						m_binder.putLocal("siteId", inputSiteId);
					} catch (ServiceException e) {
						addErrMsg(drs, relatedInfos[relatedFields.length - 1].m_index, "invalidInputSiteId");
						error = true;
					}
				}

				try
				{
					decodeLink();

					//Copy the basic site studio link info into the DRS.  Don't copy the error message.
					for(int i = 2; i < relatedFields.length - 1; ++i)
					{
						drs.setCurrentValue(relatedInfos[i].m_index, m_binder.getLocal(relatedFields[i]));
					}
					String errMsg = m_binder.getLocal(relatedFields[relatedFields.length - 1]);
					if(errMsg.length() > 0)
					{
						addErrMsg(drs, relatedInfos[relatedFields.length - 1].m_index, errMsg);
						error = true;
					}
				} catch (ServiceException e) {
					// Exceptions from decodeLink, including failed access checks, are reported as
					// unknownError.
					addErrMsg(drs, relatedInfos[relatedFields.length - 1].m_index, "unknownError");
					++errorCount;
				} finally {
					//Restore local data.
					m_binder.setLocalData(saved);
				}
				if(error)
				{
					++errorCount;
				}
			}

			drs.next();
		}
		// Remove any non-LINKS result sets that were pulled in.
		Vector extras = new Vector();
		for (Enumeration e = m_binder.getResultSetList(); e.hasMoreElements(); )
		{
			String name = (String)e.nextElement();
			if (name == null) continue;
			if (name.equalsIgnoreCase("LINKS")) continue;
			extras.add(name);
		}
		for (int i = 0; i < extras.size(); ++i)
		{
			String name = (String)extras.elementAt(i);
			if (name == null) continue;
			m_binder.removeResultSet(name);
		}
		m_binder.putLocal("decodeLinkErrorCount", "" + errorCount);
	}

	/**
	 * Keeps error codes comma separated. For example, an existing "invalidInputSiteId" plus
	 * "noDocInfo" becomes "invalidInputSiteId,noDocInfo".
	 */
	protected void addErrMsg(DataResultSet drs, int errIndex, String errMsg) throws DataException
	{
		String existingErr = drs.getStringValue(errIndex);
		if(existingErr != null && existingErr.length() > 0)
		{
			existingErr += ",";
		}
		drs.setCurrentValue(errIndex, existingErr + errMsg);
	}

	/**
	 * Reads link and siteId from local data and always writes the target keys, targetIsSection,
	 * nodeLabel, linkType and errors. Errors are collected as comma-separated codes rather than
	 * thrown, except from the final access check. In batchDecodeLink that exception is caught and
	 * reported as unknownError.
	 */
	public void decodeLink() throws ServiceException
	{
		String link = m_binder.getLocal("link");
		String siteId = m_binder.getLocal("siteId");
		String docName = "";
		String rendition = "";
		String nodeId = "";
		String targetSiteId = "";
		String targetIsSecondary = "";
		String linkType = "";
		String errors = "";
		boolean isSection = false;

		// When isLinkWizard is set, the link's node and site are reported for content links even
		// when no page was located for them.
		boolean doFull = StringUtils.convertToBool(m_binder.getLocal("isLinkWizard"), false);

		SSLink l = new SSLink(link, siteId, m_service);

		if(l.parseLink())
		{
			linkType = l.getLinkTypeAsString();

			if(l.m_valid)
			{
				switch(l.m_linkType)
				{
					//Links to content
					case SSLink.SS_LINK_TOKEN_LINK:
					case SSLink.SS_LINK_FUNCTION_LINK:
					case SSLink.SS_LINK_JS_LINK:
					case SSLink.SS_LINK_JSP_LINK:
					{
						// Content links: the site and node are validated and failures are
						// recorded, but decoding continues so the document can still be resolved.
						if(l.m_siteId != null && l.m_siteId.length() > 0)
						{
							try
							{
								validateSiteId(l.m_siteId);
							} catch (ServiceException e) {
								errors = "invalidSiteId";
							}
							if(l.m_nodeId != null && l.m_nodeId.length() > 0)
							{
								SiteInfo si = null;
								try
								{
									// The reserved SiteInfo is always released in finally. A
									// failure in either reserving or getNode is reported as
									// invalidNodeId.
									si = reserveSiteInfo(l.m_siteId, false);
									getNode(si, l.m_nodeId);
								} catch (ServiceException e) {
									if(errors.length() > 0)
									{
										errors += ",";
									}
									errors += "invalidNodeId";
								} finally {
									if(si != null)
									{
										releaseSiteInfo(si, false);
									}
								}
							}
						}
						else if(l.m_nodeId != null && l.m_nodeId.length() > 0)
						{
							errors = "invalidNodeId";
						}

						try
						{
							// The link's docId may be a friendly name. If the lookup fails with a
							// DataException, the docId is used as the document name.
							docName = SSCommon.getDocNameFromFriendlyName(m_service, m_binder, l.m_docId);
						} catch (DataException e) {
							docName = l.m_docId;
						}

						// When the friendly name maps to a different dDocName, the link keeps both
						// names.
						if(!docName.equalsIgnoreCase(l.m_docId))
						{
							l.m_friendlyDocName = l.m_docId;
							l.m_dDocName = docName;
						}

						String type = null;
						ResultSet rs = null;
						try
						{
							// rs stays set to DOC_INFO so the section and websites fields can be
							// read for layout searches below.
							if(SSCommon.getDocInfo(docName, m_service, m_binder, false, null))
							{
								rs = m_binder.getResultSet("DOC_INFO");
								if(rs != null && rs.first())
								{
									type = ResultSetUtils.getValue(rs, SSCommon.getWebsiteObjectTypeName());
								}
							}
						} catch (DataException e) {
						}

						if(doFull)
						{
							nodeId = l.m_nodeId;
							targetSiteId = l.m_siteId;
						}

						if(type == null)
						{
							if(errors.length() > 0)
							{
								errors += ",";
							}
							errors += "noDocInfo";
						}
						else if(type.equalsIgnoreCase("Layout File") || type.equalsIgnoreCase("Page Template"))
						{
							if(l.m_siteId != null && l.m_siteId.length() > 0)
							{
								nodeId = l.m_nodeId;
								targetSiteId = l.m_siteId;
								break; //No checks needed.
							}
							// Otherwise the page is searched for: first the section stored in the
							// document's composite node id, then each other site listed in its
							// websites field. Sites already tried are skipped, and the first site
							// that yields a page wins.
							SSPageLocator pl = new SSPageLocator(m_binder, m_service, true);
							boolean bFound = false;
							String compositeId = ResultSetUtils.getValue(rs, SSCommon.getWebsiteSectionName());
							String uSiteId = SSFileServiceHandler.getSiteIdFromCompositeNodeId(compositeId);
							String uNodeId = SSFileServiceHandler.getNodeIdFromCompositeNodeId(compositeId);

							if(uSiteId != null && uSiteId.length() > 0 && uNodeId != null && uNodeId.length() > 0)
							{
								bFound = pl.getPageByLayoutFile(docName, uSiteId, uNodeId);
							}

							if(!bFound)
							{
								Vector v = SSCommon.parseWebsitesFieldValue(ResultSetUtils.getValue(rs, SSCommon.getWebsitesName()));
								int idx;

								if(l.m_siteId != null && l.m_siteId.length() > 0)
								{
									idx = SSCommon.findWebsitesFieldValue(v, l.m_siteId);

									if(idx >= 0)
									{
										bFound = pl.getPageByLayoutFile(docName, l.m_siteId, "");
									}
								}

								if(!bFound)
								{
									for(int i = 0; i < v.size(); ++i)
									{
										String site = (String) v.get(i);
										if(	(uSiteId == null || !site.equalsIgnoreCase(uSiteId)) &&
											(l.m_siteId == null || !site.equalsIgnoreCase(l.m_siteId)))
										{
											bFound = pl.getPageByLayoutFile(docName, site, "");

											if(bFound)
											{
												break;
											}
										}
									}
								}
							}

							// On success, the target values are read from the binder entries that
							// the locator search filled in.
							if(bFound)
							{
								nodeId = m_binder.getLocal("targetNodeId");
								targetSiteId = m_binder.getLocal("targetSiteId");
								targetIsSecondary = m_binder.getLocal("targetIsSecondary");
							}
						}
						break;
					}
					//Links to sections.
					case SSLink.SS_LINK_TOKEN_NODELINK:
					// Section links resolve the document from the node's primaryUrl, and the node
					// and site are reported even when validation failed. A link without a site id
					// is recorded as invalidNodeId.
					case SSLink.SS_LINK_FUNCTION_NODELINK:
					case SSLink.SS_LINK_JS_NODELINK:
					case SSLink.SS_LINK_JSP_NODELINK:
						if(l.m_siteId != null && l.m_siteId.length() > 0)
						{
							try
							{
								validateSiteId(l.m_siteId);
							} catch (ServiceException e) {
								errors = "invalidSiteId";
							}
							if(l.m_nodeId != null && l.m_nodeId.length() > 0)
							{
								try
								{
									docName = getDocNameFromSectionUrl(l, "primaryUrl");
								} catch (ServiceException e) {
									if(errors.length() > 0)
									{
										errors += ",";
									}
									errors += "invalidNodeId";
								}
							}
							nodeId = l.m_nodeId;
							targetSiteId = l.m_siteId;
						}
						else
						{
							errors = "invalidNodeId";
						}
						break;
					//Links by node path
					case SSLink.SS_LINK_PATH_LINK:
						try
						{
							validateSiteId(l.m_siteId);
						} catch (ServiceException e) {
							errors = "invalidSiteId";
						}
						if(l.m_nodePath.length() == 0)
						{
							if(errors.length() > 0)
							{
								errors += ",";
							}
							errors += "invalidPathLink";
						}
						if(errors.length() == 0)
						{
							SSPageLocator pl = new SSPageLocator(m_binder, m_service, true);
							try
							{
								l.m_nodeId = pl.nodeIdFromPath(l.m_nodePath, l.m_siteId);
							} catch (ServiceException e) {
								errors = "cantFindUrlSection";
							}
							if(errors.length() == 0 && l.m_nodeId.length() > 0)
							{
								getUrlPageName(l.m_siteId, l.m_nodeId, false, false);

								try
								{
									docName = SSCommon.getDocNameFromFriendlyName(m_service, m_binder, l.m_docId);
								} catch (DataException e) {
									docName = l.m_docId;
								}
								if(docName == null || docName.equalsIgnoreCase(l.m_docId))
								{
									l.m_dDocName = l.m_docId;
								}
								else
								{
									l.m_friendlyDocName = l.m_docId;
									l.m_dDocName = docName;
								}

								//See if the URL is the document name for the section
								docName = getDocNameFromSectionUrl(l, "primaryUrl");

								// The link targets the section itself when its docId matches the
								// node's URL page name, or when its document is the section's
								// primary page. Otherwise a match with the secondary URL page name
								// makes it a secondary target. Any other document is treated as a
								// plain document viewed in that section and must have DOC_INFO.
								boolean sectionRequested = urlPageNameMatches(l.m_siteId, l.m_nodeId, l.m_docId);
								if(sectionRequested || (docName != null && docName.equalsIgnoreCase(l.m_dDocName)))
								{
									//It is...
									if(sectionRequested)
									{
										isSection = true;
									}
									nodeId = l.m_nodeId;
									targetSiteId = l.m_siteId;
								}
								else
								{
									String urlPageName = getUrlPageName(l.m_siteId, l.m_nodeId, true, false);

									if(urlPageName != null && urlPageName.equalsIgnoreCase(l.m_dDocName))
									{
										docName = urlPageName;
										nodeId = l.m_nodeId;
										targetSiteId = l.m_siteId;
										targetIsSecondary = "1";
									}
									else
									{
										docName = l.m_dDocName;

										if(doFull)
										{
											nodeId = l.m_nodeId;
											targetSiteId = l.m_siteId;
										}

										boolean bGotDocInfo = false;
										ResultSet rs = null;
										try
										{
											if(SSCommon.getDocInfo(docName, m_service, m_binder, false, null))
											{
												rs = m_binder.getResultSet("DOC_INFO");
												bGotDocInfo = rs != null && rs.first();
											}
										} catch (DataException e) {
										}
										if(!bGotDocInfo)
										{
											errors = "noDocInfo";
										}
									}
								}
							}
						}
						break;
					//Links to content with a rendition.
					case SSLink.SS_LINK_FUNCTION_WEBLAYOUT_URL:
					// Rendition links need no lookups: the docId is taken as the document name,
					// along with the rendition.
					case SSLink.SS_LINK_FUNCTION_RENDITION:
						l.m_dDocName = l.m_docId;
						docName = l.m_docId;
						rendition = l.m_rendition;
						isSection = false;
						break;
				}
			}
			else
			{
				// A parsed but invalid link reports SSLink's own reason as the error text.
				errors = l.m_invalidReason;
			}
		}
		else //Can't parse it: assume it is a url
		{
			// Only text containing "://" after its first character is tried as a friendly URL;
			// anything else is returned with empty values and no error.
			if(link.indexOf("://") > 0)
			{
				linkType = "fullUrl";
				m_binder.putLocal("ssFriendlyUrl", link);

				try
				{
					parseFriendlyUrl();
					//Note that nodeId/targetSiteId are verified later.
					docName = m_binder.getLocal("ssDocName");
					if(docName == null)
					{
						docName = "";
					}
					if(doFull)
					{
						if(nodeId == null || nodeId.length() == 0)
						{
							nodeId = m_binder.getLocal("ssTargetNodeId");
						}
						if(targetSiteId == null || targetSiteId.length() == 0)
						{
							targetSiteId = m_binder.getLocal("ssTargetSiteId");
						}
					}
					isSection = StringUtils.convertToBool(m_binder.getLocal("targetIsSection"), false);

					// When the URL named no document, the target section's page is used: its
					// secondaryUrl when the local useSecondary value is true, otherwise its
					// primaryUrl.
					if(docName.length() == 0)
					{
						//No document in the URL: use the page of the target section.
						l.m_nodeId = m_binder.getLocal("ssTargetNodeId");
						l.m_siteId = m_binder.getLocal("ssTargetSiteId");
						if(l.m_nodeId != null && l.m_nodeId.length() > 0 && l.m_siteId != null && l.m_siteId.length() > 0)
						{
							boolean useSecondary = StringUtils.convertToBool(m_binder.getLocal("useSecondary"), false);
							docName = getDocNameFromSectionUrl(l, useSecondary ? "secondaryUrl" : "primaryUrl");
							nodeId = l.m_nodeId;
							targetSiteId = l.m_siteId;
							targetIsSecondary = useSecondary ? "1" : "0";
						}
					}
				} catch (ServiceException e) {
					// Error code -340 comes from parseFriendlyUrl's site match, -338 is mapped to
					// a missing section, and every other code counts as a badly formed URL.
					if(e.m_errorCode == SSFileServiceHandler.ERROR_NOT_A_SITE_STUDIO_URL)
					{
						errors = "notJalviVexUrl";
					}
					else if(e.m_errorCode == SSFileServiceHandler.ERROR_PATH_NOT_FOUND)
					{
						errors = "cantFindUrlSection";
					}
					else
					{
						errors = "badUrlFormat";
					}
				}
				// decodedSiteId, when present, overrides the target site even after a parse
				// failure, because it is read outside the try block.
				String tmpSiteId = m_binder.getLocal("decodedSiteId");
				if(tmpSiteId != null && tmpSiteId.length() > 0)
				{
					targetSiteId = tmpSiteId;
				}
			}
		}

		// Every output is normalised to a non-null string before the checks and putLocal calls
		// below.
		if(docName == null)
		{
			docName = "";
		}
		if(rendition == null)
		{
			rendition = "";
		}
		if(nodeId == null)
		{
			nodeId = "";
		}
		if(targetSiteId == null)
		{
			targetSiteId = "";
		}
		if(targetIsSecondary == null)
		{
			targetIsSecondary = "";
		}
		if(linkType == null)
		{
			linkType = "";
		}
		if(errors == null)
		{
			errors = "";
		}

		// Only error-free results reach the access check. A denial propagates as a
		// ServiceException before any output keys are written.
		if(!m_bUseLegacyUrlLinkMetadataAccess && errors.length() == 0) {
			verifyDecodedLinkAccess(docName, targetSiteId, nodeId);
		}

		// Perform _after_ the examination of the above options, so that if
		// one of those options trigger an access violation error the correct
		// message is provided to the user.
		String nodeLabel = null;
		// In non-legacy mode, the label is fetched only for clean results that have both a node
		// and a site, and the last argument asks getNodeProperty to check access.
		if((m_bUseLegacyUrlLinkMetadataAccess || errors.length() == 0) && nodeId.length() > 0 && targetSiteId.length() > 0)
		{
			nodeLabel = getNodeProperty(targetSiteId, nodeId, "label", !m_bUseLegacyUrlLinkMetadataAccess);
		}
		if(nodeLabel == null)
		{
			nodeLabel = "";
		}

		// These keys are the ones batchDecodeLink copies into each LINKS row.
		m_binder.putLocal("targetIsSection", isSection ? "1" : "0");
		m_binder.putLocal("nodeLabel", nodeLabel);
		m_binder.putLocal("targetDocName", docName);
		m_binder.putLocal("targetRendition", rendition);
		m_binder.putLocal("targetNodeId", nodeId);
		m_binder.putLocal("targetSiteId", targetSiteId);
		m_binder.putLocal("targetIsSecondary", targetIsSecondary);
		m_binder.putLocal("linkType", linkType);
		m_binder.putLocal("errors", errors);
	}


  /*
   * Answers site hierarchy requests by reading ids from the request binder, reserving a SiteInfo for
   * the site, resolving nodes, checking read access and writing results back as binder locals or
   * result sets. Label paths come from getNodePathToSite, and each reserved SiteInfo is released in
   * a finally block. Link requests copy optional source ids over nodeId and siteId, then hand off to
   * SSLinkFunctions. Hit-count requests build SQL against SctAccessLog, per node or per URL. Two
   * HierarchyWalkerCallback implementations gather node ids or navigation rows during a walk, and
   * static helpers act on database connections according to flags read at class load.
   */
/**
 * As a ServiceHandler, m_binder and m_service refer to the current request's binder and service,
 * and every public method reads its inputs from and writes its outputs to that binder.
 */



    /**
     * Returns the part of the node's URL property before any '?', or an empty string when the
     * property is missing or empty. Example: page.htm?x=1 gives page.htm.
     */
    private String getDocNameFromSectionUrl( SSLink _Section, String _nodeDocUrlProperty )
        throws ServiceException
    {
        String docName = "";

        String docUrl = getNodeProperty( _Section.m_siteId, _Section.m_nodeId, _nodeDocUrlProperty, false );
        if (docUrl == null || docUrl.length() <= 0)
        {
            return docName;
        }

        // strip any query string from the doc URL

        int q = docUrl.indexOf("?");

        // A '?' at index 0 means the whole value is a query, so nothing is left as a name and ?x=1
        // gives an empty string. With no '?' at all (q is -1), the whole URL is kept.
        if (q == 0)
        {
            docName = "";
        }
        else if (q > 0)
        {
            docName = docUrl.substring(0, q);
        }
        else
        {
            docName = docUrl;
        }
        return docName;
    }

    /**
     * Returns the browser protocol, domain and port only when absolute redirects are configured
     * and this is not an export. In every other case, and when that lookup returns null, the
     * prefix stays empty and redirects stay relative.
     */
    public String getRedirectPrefix(boolean _bExport)
        throws ServiceException
    {
        String webRootPrefix = "";

        if (SSCommon.m_bUseAbsoluteRedirects && !_bExport)
        {
            String protocolDomainWebRoot = SSCommon.getBrowserProtocolDomainPort(m_service, null);
            if (protocolDomainWebRoot != null)
            {
                webRootPrefix = protocolDomainWebRoot;
            }
        }

        return webRootPrefix;
    }

    // this function generates a string of slash separated names from
    // the root of the hierarchy down to the given node
    // the label is used for each node in the string
    public void getNodeLabelPath()
        throws ServiceException
    {
        String  siteId = SSCommon.getRequiredLocal(m_binder, "siteId");
        String  nodeId = SSCommon.getRequiredLocal(m_binder, "nodeId");

        String label = "";

        // The site is reserved before the try, so the finally block only releases a SiteInfo that
        // was actually obtained. The same false flag is passed to both the reserve and the
        // release.
        SSHierarchyServiceHandler.SiteInfo siteInfo = reserveSiteInfo(siteId, false);

        try {
            Node node = getNode(siteInfo, nodeId);
            // Read access is checked only on the requested node, not on each ancestor visited
            // below.
            verifyNodeSecurity(node, 1);    // read access

            Vector<String> nodePath = getNodePathToSite( siteInfo, nodeId );

            // The first path element is treated as the root and contributes only '/'. A null or
            // empty path leaves the label empty.
            if (nodePath != null && nodePath.size() >= 1) {
                label = "/";    // the root is really all by itself : "/"
            }

            // append the label of each node below the root, slash-separated
            for (int i = 1; nodePath != null && i < nodePath.size(); ++i) {
                // Starting at index 1 skips the root already written as '/'. A slash is added only
                // when the label does not already end in one, so root, A, B gives /A/B rather than
                // //A/B. Nodes without a label are skipped, so root, A, unlabeled, C gives /A/C.
                node = getNode(siteInfo, nodePath.elementAt(i));

                String nodeLabel = getNodePropertyAllowMissing(node, "label");
                if (nodeLabel != null) {
                    if (label.length() != 0 && label.charAt(label.length()-1) != '/') {
                        label += '/';
                    }

                    label += nodeLabel;
                }
            }
        }
        finally {
            releaseSiteInfo(siteInfo, false);
        }

        // This runs after the finally block, so if node lookup or the security check throws,
        // nodeLabelPath is never set.
        m_binder.putLocal("nodeLabelPath", label);
    }

    // adds a "NodeLabelPath" result set for the siteId/nodeId in the binder, where every row
    // has a nodeId on the path from the root of the site to the node, and a matching label
    public void addNodeLabelPathResultSetToBinder()
        throws ServiceException, DataException
    {
        // Unlike getNodeLabelPath, missing ids are tolerated here: the result set is simply not
        // added. The plugin filter still runs in that case, so a plugin may supply or change
        // NodeLabelPath.
        String  siteId = m_binder.getLocal("siteId");
        String  nodeId = m_binder.getLocal("nodeId");
        if (siteId!=null && siteId.length()!=0 &&
            nodeId!=null && nodeId.length()!=0)
        {
            ResultSet resultSet = getNodeLabelPathResultSet(siteId,nodeId);
            if (resultSet != null)
            {
                m_binder.addResultSet("NodeLabelPath", resultSet);
            }
        }
        // allow plugin to intervene and modify the resultset if needed
        PluginFilters.filter("SSPostAddNodeLabelPathResultSet", m_service.getWorkspace(), m_binder, m_service);
    }

    // this function generates a DataResultSet where every row has a nodeId on the path
    // from the root of the site to the starting node, and a matching label for the node
    public ResultSet getNodeLabelPathResultSet(String siteId, String nodeId)
        throws ServiceException
    {
        // Rows follow the order from getNodePathToSite and include the first element, which
        // getNodeLabelPath treats as the root and leaves out.
        DataResultSet resultSet = new DataResultSet(new String[] {"nodeId", "label"});

        SSHierarchyServiceHandler.SiteInfo siteInfo = reserveSiteInfo(siteId, false);

        try {
            Node node = getNode(siteInfo, nodeId);
            verifyNodeSecurity(node, 1);    // read access

            Vector<String> nodePath = getNodePathToSite(siteInfo, nodeId);

            for (int i = 0; nodePath != null && i < nodePath.size(); ++i) {
                Vector<String> row = resultSet.createEmptyRow();
                String nodeIdString = nodePath.elementAt(i);
                row.setElementAt(nodeIdString, 0);

                node = getNode(siteInfo, nodeIdString);
                String nodeLabel = getNodePropertyAllowMissing(node, "label");
                // A node without a label keeps the empty row's column 1 value, so every element on
                // the path still gets a row.
                if (nodeLabel != null)
                {
                    row.setElementAt(nodeLabel, 1);
                }
                resultSet.addRow(row);
            }
        }
        finally {
            releaseSiteInfo(siteInfo, false);
        }

        return resultSet;
    }

    // function to handle calls on the service
    public void getLink()
        throws ServiceException
    {
        // Only ssDocName is required. targetNodeId and targetSiteId may be null and are passed to
        // computeLinkUrl unchanged.
        String ssDocName = m_binder.getLocal("ssDocName");
        String targetNodeId  = m_binder.getLocal("targetNodeId");
        String targetSiteId  = m_binder.getLocal("targetSiteId");

        if (ssDocName == null || ssDocName.length() == 0)
        {
            throw new ServiceException(-1, "No content ID specified in getLink" );
        }

        // sourceNodeId/siteId are for computing the match across sites if the target and source sites are mirrors
        String sourceNodeId = m_binder.getLocal("sourceNodeId");
        String sourceSiteId = m_binder.getLocal("sourceSiteId");
        // The source ids overwrite nodeId and siteId in the binder, which changes the state that
        // computeLinkUrl and any later step of the same request see. Missing or empty source ids
        // leave the existing values alone.
        if (sourceNodeId!=null && sourceNodeId.length()>0)
        {
            m_binder.putLocal("nodeId", sourceNodeId);
        }
        if (sourceSiteId!=null && sourceSiteId.length()>0)
        {
            m_binder.putLocal("siteId", sourceSiteId);
        }

        String link = SSLinkFunctions.computeLinkUrl(m_service, ssDocName, targetNodeId, targetSiteId);
        // A null or empty link removes ssLink, so a value left by an earlier call on the same
        // binder does not survive.
        if (link!=null && link.length()>0)
        {
            m_binder.putLocal("ssLink", link);
        }
        else
        {
            m_binder.removeLocal("ssLink");
        }
    }

    // computes the node link for the target node. the output is $ssNodeLink
    public void getNodeLink()
        throws ServiceException
    {
        // Here the target node id is required instead of a document name. The source override and
        // the result handling match getLink, with the output in ssNodeLink.
        String targetNodeId  = m_binder.getLocal("targetNodeId");
        String targetSiteId  = m_binder.getLocal("targetSiteId");
        if (targetNodeId == null || targetNodeId.length() == 0)
        {
            throw new ServiceException(-1, "No node ID specified in getNodeLink");
        }

        // sourceNodeId/siteId are for computing the match across sites if the target and source sites are mirrors
        // they will be null the rest of the time
        String sourceNodeId = m_binder.getLocal("sourceNodeId");
        String sourceSiteId = m_binder.getLocal("sourceSiteId");
        if (sourceNodeId!=null && sourceNodeId.length()>0)
        {
            m_binder.putLocal("nodeId", sourceNodeId);
        }
        if (sourceSiteId!=null && sourceSiteId.length()>0)
        {
            m_binder.putLocal("siteId", sourceSiteId);
        }

        String nodeLink = SSLinkFunctions.computeNodeLinkUrl(m_service, targetNodeId, targetSiteId);
        if (nodeLink!=null && nodeLink.length()>0)
        {
            m_binder.putLocal("ssNodeLink", nodeLink);
        }
        else
        {
            m_binder.removeLocal("ssNodeLink");
        }
    }

    // gets the content tracker hit count of every node in the site, as the "trackerData" result set
    public void getCtHitData()
        throws ServiceException
    {
        String siteId = m_binder.getLocal("siteId");

        // flags indicating what to look for: primary, secondary (links), or both
        boolean primary   = StringUtils.convertToBool(m_binder.getLocal("primary"), false);
        // Both flags default to false. Primary alone counts only Web Hierarchy Access events,
        // secondary alone counts only Web Content Access events, and both together drop the event
        // type filter.
        boolean secondary = StringUtils.convertToBool(m_binder.getLocal("secondary"), false);

        // flag for the use of contributor mode
        boolean bContributor = StringUtils.convertToBool(m_binder.getLocal("contributorMode"), false);

        String startDate = m_binder.getLocal("startDate");
        String endDate = m_binder.getLocal("endDate");

        // One Calendar is reused for both bounds. Each date string is parsed to milliseconds and
        // reformatted with LocaleUtils.formatODBC so it can be written straight into the SQL
        // comparisons below.
        Calendar c = Calendar.getInstance();
        if (startDate!=null && startDate.length()>0 )
        {
            c.setTimeInMillis(Date.parse(startDate));
            startDate = LocaleUtils.formatODBC(c.getTime());
        }
        if ( endDate!=null && endDate.length()>0 )
        {
            c.setTimeInMillis(Date.parse(endDate));
            endDate   = LocaleUtils.formatODBC(c.getTime());
        }

        // fragment hits are never counted
        boolean bUniqueHitsOnly = true;

        // Create a result set containing nodeId,hitCount tuples
        // for all nodes in the site
        DataResultSet dataResultSet = new DataResultSet( new String[] {"nodeId", "hitCount"});
        // With neither flag set, no query runs and trackerData is still added, but with no rows.
        if (primary || secondary)
        {
            String dbQuotedSiteId = StringUtils.createQuotableString(siteId);

            // Set up a "like" or "equality" comparison, based on the "SSUseLegacyPelraViaLikeMatching" cfg var
            // we use this below during hit counting between hierarchy nodes and the ContextID/ContextVC
            // the default will be equality (false); the legacy/compatible value is like - the old way
            boolean useCtCompatLike = SharedObjects.getEnvValueAsBoolean("SSUseLegacyPelraViaLikeMatching", false);
            // The operator is spliced between the column and the quoted value, so the same query
            // text serves both modes. With LIKE, any SQL wildcard characters in the ids also take
            // part in matching.
            String ctLikeStr = " = ";
            if (useCtCompatLike)
            {
                ctLikeStr = " LIKE ";
            }

            Vector<String> nodeIdVector = new Vector<String>();
            // Node ids are collected into the vector passed in. The third argument is the inverse
            // of the legacy security flag.
            getAllNodeIdsInSite(siteId, nodeIdVector, !m_bUseLegacyCtHitDataSecurity);

            int numNodes = nodeIdVector.size();
            // One COUNT query runs per node, so the number of database calls grows with the number
            // of nodes in the site.
            for (int i = 0 ; i < numNodes; ++i)
            {
                String nodeId            = nodeIdVector.elementAt(i);
                String dbQuotedNodeId    = StringUtils.createQuotableString(nodeId);

                // Every query starts with the valid-reference filter, and the branches below only
                // append conditions. Example, primary only, site S, node N: ... AND
                // (s.sc_scs_eventType LIKE 'Web Hierarchy Access') AND (s.extField_1 = 'S') AND
                // (s.extField_2 = 'N').
                String dbQuery = "SELECT COUNT(sc_scs_dID) as hits FROM SctAccessLog s WHERE (s.comp_validRef IS NOT NULL)";
                if (primary && !secondary)
                {
                    dbQuery += " AND (s.sc_scs_eventType LIKE 'Web Hierarchy Access')";
                    dbQuery += " AND (s.extField_1" +ctLikeStr+ '\'' +dbQuotedSiteId+ "\')";
                    dbQuery += " AND (s.extField_2" +ctLikeStr+ '\'' +dbQuotedNodeId+ "\')";
                } // end if primary
                else if (primary && secondary)
                {
                    // there is no "event" flag to do this in one pass
                    // scct allows an event to only have one type
                    dbQuery += " AND (s.extField_1" +ctLikeStr+ '\'' +dbQuotedSiteId+ "\')";
                    dbQuery += " AND (s.extField_2" +ctLikeStr+ '\'' +dbQuotedNodeId+ "\')";
                } // end if both
                else if (!primary && secondary)
                {
                    dbQuery += " AND (s.sc_scs_eventType LIKE 'Web Content Access')";
                    dbQuery += " AND (s.extField_1" +ctLikeStr+ '\'' +dbQuotedSiteId+ "\')";
                    dbQuery += " AND (s.extField_2" +ctLikeStr+ '\'' +dbQuotedNodeId+ "\')";
                } // end if secondary

                // Contributor mode also requires extField_5 to match 'true'.
                if (bContributor)
                {
                    dbQuery += " AND (s.extField_5 LIKE 'true')";
                }

                // bUniqueHitsOnly is always true, so rows marked Fragment in extField_4 are always
                // excluded.
                if (bUniqueHitsOnly)
                {
                    dbQuery += " AND NOT (s.extField_4 LIKE 'Fragment')";
                }

                // Both bounds are inclusive. They are inserted without quotes, so they rely on the
                // ODBC format produced above.
                if (startDate != null && startDate.length() > 0)
                {
                    dbQuery += " AND (s.SctDateStamp >= " + startDate + ")";
                }
                if (endDate != null && endDate.length() > 0)
                {
                    dbQuery += " AND (s.SctDateStamp <= " + endDate + ")";
                }

                // A value of -1 marks a node whose count was not read, either because the query
                // threw a DataException or because it returned no rows.
                String hitCount = "-1";

                // get hit data for this node
                try
                {
                    ResultSet trackerResults = m_service.getWorkspace().createResultSetSQL(dbQuery);
                    if (trackerResults != null && !trackerResults.isEmpty())
                    {
                        // The hits alias is looked up by name, and only the current row is read,
                        // which for a COUNT query is its single row.
                        int hitColumn = ResultSetUtils.getIndexMustExist(trackerResults, "hits");
                        hitCount = trackerResults.getStringValue(hitColumn);
                    }
                }
                catch (DataException de)
                {
                    // do nothing
                }

                // add the data from this record to the overall result set
                Vector<String> v = new Vector<String>(2);
                // Rows keep the order of nodeIdVector, each pairing a node id with its count or
                // -1.
                v.add(0, nodeId);
                v.add(1, hitCount);
                dataResultSet.addRow(v);
            } // end for all node IDs
        } // end if either primary or secondary requested

        m_binder.addResultSet("trackerData",  dataResultSet);    // add result set to binder
    }

    // gets the content tracker hit count of a site relative URL, as the local "hitCount"
    public void getCtHitCount()
        throws ServiceException
    {
        // Counts Web Hierarchy Access events whose extField_7 matches the URL and whose extField_1
        // matches the site. If either local is missing, no query runs and hitCount stays -1.
        String siteRelativeUrl = m_binder.getLocal("siteRelativeUrl");
        String siteId  = m_binder.getLocal("siteId");
        String hitCount = "-1"; // default value indicates nothing found

        if (siteId != null && siteRelativeUrl != null)
        {
            try
            {
                // A DataException from validation or from the query is printed and leaves hitCount
                // at -1. Only the site id is validated; the URL is only quoted.
                validateSiteId(siteId);

                String dbQuotedSiteId     = StringUtils.createQuotableString(siteId);
                String dbQuotedUrl        = StringUtils.createQuotableString(siteRelativeUrl);

                // Set up a "like" or "equality" comparison, based on the "SSUseLegacyPelraViaLikeMatching" cfg var
                // we use this below during hit counting between hierarchy nodes and the ContextID/ContextVC
                // the default will be equality (false); the legacy/compatible value is like - the old way
                boolean useCtCompatLike = SharedObjects.getEnvValueAsBoolean("SSUseLegacyPelraViaLikeMatching", false);
                String ctLikeStr = " = ";
                if (useCtCompatLike)
                {
                    ctLikeStr = " LIKE ";
                }

                String dbQuery = "";

                dbQuery += "SELECT COUNT(sc_scs_dID) as hits FROM SctAccessLog s";
                dbQuery += " WHERE (s.comp_validRef IS NOT NULL)";
                dbQuery += " AND (s.sc_scs_eventType LIKE 'Web Hierarchy Access')";
                dbQuery += " AND (s.extField_7" + ctLikeStr + '\'' + dbQuotedUrl + "\')";
                dbQuery += " AND (s.extField_1" + ctLikeStr + '\'' + dbQuotedSiteId + "\')";

                // get hit data for this URL
                ResultSet trackerResults = m_service.getWorkspace().createResultSetSQL(dbQuery);
                if (trackerResults != null && !trackerResults.isEmpty())
                {
                    int hitColumn = ResultSetUtils.getIndexMustExist(trackerResults, "hits");
                    hitCount = trackerResults.getStringValue(hitColumn);
                }
            }
            catch (DataException de)
            {
                de.printStackTrace();
            }
        }

        // hitCount is always set, so callers can read it even when nothing was found.
        m_binder.putLocal("hitCount", hitCount);
    }

    /**
     * Runs only when SSPreallocateDBConnections is on and the workspace is not null. The lookup is
     * made just so the workspace obtains a connection before later work. A DataException is dumped
     * and otherwise ignored.
     */
    protected static void allocateDatabaseConnection(Workspace workspace)
    {
        if (workspace != null && m_bPreallocateDBConnections)
        {
            try
            {
                workspace.getQueryParameters("QssLatestAllProjects");  // a cheap call that makes the workspace obtain a connection
            }
            catch (Exception e)
            {
                SystemUtils.dumpException(null, e);
            }
        }
    }

    /**
     * Releases the workspace connection only when SSDeallocateDBConnections is on and the
     * workspace is not null.
     */
    protected static void deAllocateDatabaseConnection(Workspace workspace)
    {
        if (workspace != null && m_bDeallocateDBConnections)
        {
            workspace.releaseConnection();
        }
    }

    /**
     * Touches the file from getChangeFilePath through SSCommon.timestampTouch. A ServiceException
     * is dumped rather than propagated to the caller.
     */
    public static void updateProjectChangeCounter(boolean output)
    {
        try
        {
            SSCommon.timestampTouch(getChangeFilePath(), true);
        }
        catch (ServiceException e)
        {
            SystemUtils.dumpException(null, e);
        }
    }

    // Locking helper functions; they are no-ops here

    public static void pushLockAccess(String lockFile)
    {
        // Do nothing here.
    }

    public static void popLockAccess(String lockFile)
    {
        // Do nothing here.
    }

    public static void assertLock(String lockFile)
    {
        // Do nothing here.
    }

    /**
     * Keeps a counter for each lock file name in the service's cached objects. The first call for
     * a name finds nothing and stores 1, the next stores 2, and so on. Nothing here ever lowers
     * the count, and every call on the same service shares it.
     */
    public int incrementLockCount(String lockFile)
    {
        int lockCount = 0;
        Integer value = (Integer)m_service.getCachedObject(lockFile);
        if (value != null)
        {
            lockCount = value.intValue();
        }
        ++lockCount;
        m_service.setCachedObject(lockFile, new Integer(lockCount));
        return lockCount;
    }


    /**
     * Adds the nodeId property of every visited node to the caller's vector, in visit order. Null
     * nodes and nodes without a nodeId are skipped, and callback always returns 0.
     */
    public class NodeIdCollectorHierarchyCallback implements HierarchyWalkerCallback
    {
        Vector m_vNodeIds = null;

        NodeIdCollectorHierarchyCallback(Vector nodeIds)
        {
            // The caller's vector is stored by reference, so the caller reads the collected ids
            // from its own reference after the walk.
            m_vNodeIds = nodeIds;
        }

        public int callback(Node node, String nodePath, int level, int nodeIndex)
            throws ServiceException
        {
            if (node != null)
            {
                String nodeId = getNodePropertyAllowMissing(node, "nodeId");
                if (nodeId != null)
                {
                    m_vNodeIds.add(nodeId);
                }
            }
            return 0;
        }

        public int finishLevel(int level)
            throws ServiceException
        {
            return 0;
        }

        public void finish()
        {

        }
    }

    /**
     * Builds one navigation row per emitted node in m_navResultSet. The columns are the fixed nav
     * fields, then an isActive column when inactive nodes are emitted, then any fields listed in
     * SSAdditionalNavResultSetFields.
     */
    public class NavScriptResultSetGeneratorHierarchyCallback implements HierarchyWalkerCallback 
    {
        public DataResultSet m_navResultSet          = null;
        protected SiteInfo     m_siteInfo              = null;
        protected String       m_siteId                = null;
        protected boolean      m_incContribOnlySections = false;
        protected boolean      m_bEmitInactiveNodes     = false;
        protected Vector       m_vAdditionalFields     = null;

        NavScriptResultSetGeneratorHierarchyCallback(SiteInfo siteInfo,
                                                      boolean  incContribOnlySections,
                                                      boolean  emitInactiveNodes)
        {
            // siteInfo must not be null, because its m_siteId is read right away and kept for
            // getSiteRelativePublishUrl.
            m_siteInfo = siteInfo;
            m_siteId   = siteInfo.m_siteId;
            m_incContribOnlySections = incContribOnlySections;
            m_bEmitInactiveNodes     = emitInactiveNodes;

            if (m_bEmitInactiveNodes)
            {
                m_navResultSet = new DataResultSet(SS_NAV_RESULT_SET_FIELDS_WITH_ACTIVE);
            }
            else
            {
                m_navResultSet = new DataResultSet(SS_NAV_RESULT_SET_FIELDS);
            }

            // if there are any additional fields configured, retrieve their names now
            String additionalFieldNamesString = SharedObjects.getEnvironmentValue("SSAdditionalNavResultSetFields");
            // The value is a comma-separated list of property names, with '^' as the escape for
            // names that contain commas. For example, a,b adds the columns a and b.
            if (additionalFieldNamesString != null && additionalFieldNamesString.length() != 0)
            {
                // split them up into a vector, accepting '^' as an escape character for properties with internal commas
                Vector<String> additionalFieldsVector = StringUtils.parseArrayEx(additionalFieldNamesString, ',', '^', true);
                if (additionalFieldsVector != null && additionalFieldsVector.size() > 0)
                {
                    // store this in a class variable for later reference and merge the necessary
                    // fields into the result set
                    m_vAdditionalFields = additionalFieldsVector;
                    String[] fieldsToMergeArray = StringUtils.convertToArray(additionalFieldsVector);
                    DataResultSet additionalFieldsResultSet = new DataResultSet(fieldsToMergeArray);
                    // callback writes these extra columns from the first index after the fixed
                    // ones, so it relies on them coming after the standard fields.
                    m_navResultSet.mergeFields(additionalFieldsResultSet);
                }
            }
        }

        public int callback(Node node, String nodePath, int level, int nodeIndex)
            throws ServiceException
        {
            // if not INCLUDING contributor only links and this is contributor only,
            // skip to the NEXT sibling
            boolean isContribOnly = StringUtils.convertToBool(getNodePropertyAllowMissing(node, "contributorOnly"), false);
            // Contributor-only nodes are skipped unless they were requested, with the same return
            // code 1 that is used below for nodes that are not emitted.
            if (!m_incContribOnlySections && isContribOnly == true)
            {
                return 1;
            }

            // check for an inactive link condition - isActive 1 = active, 0 = inactive
            // an inactive node is only emitted if the emit inactive flag is set
            String activeStatus = getNodePropertyAllowMissing(node, "active");
            boolean activeFlag = StringUtils.convertToBool(activeStatus,false);
            // A node is written when its active property converts to true, or when inactive nodes
            // were requested. A missing active property counts as inactive.
            if (activeFlag || m_bEmitInactiveNodes)
            {
                String sectionLabel = null;
                boolean isRootSectionNode = (level == 0);
                // If root section, look for a "navLabel" property;
                // if none present, use regular "label"
                if (isRootSectionNode)
                {
                    // Only the level 0 node may use navLabel. Deeper nodes always use label, and a
                    // missing label becomes an empty string.
                    sectionLabel = getNodePropertyAllowMissing(node, "navLabel");
                }
                if (sectionLabel == null)
                {
                    sectionLabel = getNodePropertyAllowMissing(node, "label");
                }

                // make sure all string elements are non-null
                String label       = sectionLabel != null ? sectionLabel : "";
                String nodeIdValue = getNodePropertyAllowMissing(node, "nodeId");
                String nodeId      = nodeIdValue != null ? nodeIdValue : "";
 
                // A null publish URL becomes an empty href rather than dropping the row.
                String sectionUrl = getSiteRelativePublishUrl(m_siteId, node);
                String href        = sectionUrl != null   ? sectionUrl  : "";

                // try and find the parent link and its ID
                String parentNodeId = null;
                // A node whose parent section lookup returns null gets an empty parent id. The
                // variable parentLabel holds that id, not a label.
                Node parentSectionNode = getParentSection(node);
                if (parentSectionNode != null)
                {
                    parentNodeId = getNodePropertyAllowMissing(parentSectionNode, "nodeId");
                }
                String parentLabel = parentNodeId != null ? parentNodeId : ""; // ensure non-null
                
                // add ourself to the result set
                int index = 0;
                // Values are set by position in the order of SS_NAV_RESULT_SET_FIELDS, with level
                // turned into a string. For a level 2 node the row is nodeId, parent id, label,
                // "2", href.
                Vector<String> v = m_navResultSet.createEmptyRow();
                v.setElementAt(nodeId,      index++);
                v.setElementAt(parentLabel, index++);
                v.setElementAt(label,       index++);
                v.setElementAt(""+ level,   index++);
                v.setElementAt(href,        index++);
                if (m_bEmitInactiveNodes)
                {
                    v.setElementAt((activeFlag ? "1" : "0"), index++);
                }

                // Add any additional field info
                if (m_vAdditionalFields != null)
                {
                    // Extra field i goes in column index+i. Without isActive, index is 5, so the
                    // first extra field lands in column 5. A property missing on the node leaves
                    // that cell as createEmptyRow made it.
                    for (int i = 0; i < m_vAdditionalFields.size(); ++i)
                    {
                        String fieldNameString = (String)m_vAdditionalFields.elementAt(i);
                        String propertyString = getNodePropertyAllowMissing(node, fieldNameString);

                        if (propertyString != null)
                        {
                            v.setElementAt(propertyString, index+i);
                        }
                    }
                }

                m_navResultSet.addRow(v);   // add to result set

            // end if section is emitted
            } else {
                // node not emitted
                return 1;
            }

            return 0;   // node emitted
        }

        /**
         * Nothing needs doing at the end of a level or of the walk, because callback adds every
         * row as its node is visited.
         */
        public int finishLevel(int level)
            throws ServiceException
        {
            return 0;
        }

        public void finish()
        {

        }

    }

  /*
   * Keeps per-site navigation state and walks a site's navigation tree, an XML DOM of section nodes,
   * handing each node to a pluggable callback. StandardHierarchyWalker visits depth-first: it calls
   * callback on entering a node, finishLevel after that node's children, and finish once when the
   * whole walk is done. The three callbacks turn the same walk into nested XML text on a Writer,
   * JavaScript NavNode statements on a BufferedWriter, or a new DOM document. Each keeps stacks that
   * grow in callback and shrink in finishLevel. SiteInfo holds cached per-site data that callers
   * guard with its lock and unlock pair.
   */
	
    
    /**
     * Cached state for one site: its project DOM, node counters, the two cached navigation result
     * sets with the URL prefix and timestamps they were built with, and region and custom-property
     * caches. The fields are public and not guarded on their own, so callers hold the instance
     * lock around access.
     */
    public static class SiteInfo 
    {
        public boolean m_isOnDemand = false;
        
        public String m_siteId = null;
        public String m_dDocName = null;
        public String m_dRevClassID = null;
        
        public Document m_projectDom = null;
        public Hashtable m_htNodeIdToNode = new Hashtable();
        public long m_lastWriteTime = 0;
        public long m_nextNodeId = 1;
        public String m_changeMonitorToken = "";
        
        // Used for DelayWrite calls
        public String m_strDelayWriteId = null;
        
        
        // Cached site navigation result set.
        public DataResultSet m_drsetSiteNav = null;
        
        // The url prefix the cached site navigation was built with.
        public String m_cachedSiteNavUrlPrefix = null;
        
        public long m_siteNavTimestampCheckTime;
        
        public long m_siteNavFileTimestamp; 
        
        // Contributor-only variant of the cached site navigation.
        public DataResultSet m_drsetSiteNavContribOnly = null;
        public String m_cachedSiteNavContribOnlyUrlPrefix = null;
        public long m_siteNavContribOnlyTimestampCheckTime;
        public long m_siteNavContribOnlyFileTimestamp; 
        
        public SSRegionAssociationInfo m_regionAssociationInfo = new SSRegionAssociationInfo();
        
        // Cache map of type for custom properties rendered on this site.
        public Properties m_customPropertiesTypeMap = new Properties();
        
        /**
         * One ReentrantLock serves both readers and writers, so a reader also shuts out other
         * readers. The same thread may lock again, and must then unlock as many times.
         */
        Lock m_siteInfoLock = new ReentrantLock(m_bUseFairSiteInfoLocks);

        /**
         * The bWriter flag only picks the label handed to pushLockAccess; it does not change the
         * kind of lock taken. Pass unlock the same flag that was passed here so the labels pair
         * up.
         */
        public void lock(boolean bWriter) throws InterruptedException
        {
            pushLockAccess(bWriter ? "W-siteInfoLock" : "R-siteInfoLock");
            m_siteInfoLock.lock();
        }

        /**
         * Must run on the thread that called lock; ReentrantLock.unlock throws
         * IllegalMonitorStateException for a thread that does not hold it.
         */
        public void unlock(boolean bWriter)
        {
            popLockAccess(bWriter ? "W-siteInfoLock" : "R-siteInfoLock");
            m_siteInfoLock.unlock();
        }
        
        /**
         * Copies every field by reference, so afterwards both objects share the same DOM, node
         * table, result sets, region info and property map, and changes made through one are seen
         * through the other. The lock is not copied: each object keeps its own, so locking the
         * copy does not block users of the source.
         */
        public void copyShallow(SiteInfo siteInfo)
        {
            m_siteId = siteInfo.m_siteId;
            m_dDocName = siteInfo.m_dDocName;
            m_dRevClassID = siteInfo.m_dRevClassID;
            
            m_projectDom = siteInfo.m_projectDom;
            m_htNodeIdToNode = siteInfo.m_htNodeIdToNode;
            m_lastWriteTime = siteInfo.m_lastWriteTime;
            m_nextNodeId = siteInfo.m_nextNodeId;
            m_changeMonitorToken = siteInfo.m_changeMonitorToken;
            
            m_strDelayWriteId = siteInfo.m_strDelayWriteId;
            
            m_drsetSiteNav = siteInfo.m_drsetSiteNav;
            m_cachedSiteNavUrlPrefix = siteInfo.m_cachedSiteNavUrlPrefix;
            m_siteNavTimestampCheckTime = siteInfo.m_siteNavTimestampCheckTime;
            m_siteNavFileTimestamp = siteInfo.m_siteNavFileTimestamp;
            
            m_drsetSiteNavContribOnly = siteInfo.m_drsetSiteNavContribOnly;
            m_cachedSiteNavContribOnlyUrlPrefix = siteInfo.m_cachedSiteNavContribOnlyUrlPrefix;
            m_siteNavContribOnlyTimestampCheckTime = siteInfo.m_siteNavContribOnlyTimestampCheckTime;
            m_siteNavContribOnlyFileTimestamp = siteInfo.m_siteNavContribOnlyFileTimestamp;
            
            m_regionAssociationInfo = siteInfo.m_regionAssociationInfo;
            m_customPropertiesTypeMap = siteInfo.m_customPropertiesTypeMap;
            m_isOnDemand = siteInfo.m_isOnDemand;
        }
    }

    
    

    /* For a given nav tree, provides a way to process all the nodes.
    */
    public interface HierarchyWalker
    {
    	public void setCallback( HierarchyWalkerCallback callback); 	
    	/**
    	 * Returns the walk's result code; the callback interface describes how the codes steer the
    	 * walk.
    	 */
    	public int walk( Node rootOfWalkNode) throws ServiceException;
    }
    
    /**
     * Depth-first walker over section nodes. When security is respected, a child the user may not
     * read is skipped together with its whole subtree, and neither callback nor finishLevel runs
     * for it.
     */
    public class StandardHierarchyWalker implements HierarchyWalker
    {
        HierarchyWalkerCallback m_callback = null;
        /**
         * When false, every child is walked whatever the user's read access.
         */
        boolean m_bRespectSecurity = true;

    	public StandardHierarchyWalker( HierarchyWalkerCallback callback, boolean bRespectSecurity)
    	{
        	setCallback( callback);
	    	m_bRespectSecurity = bRespectSecurity;
    	}

    	public void setCallback( HierarchyWalkerCallback callback) 
    	{
    		m_callback = callback;
    	}
    	
    	/**
    	 * Starts at level 0 and ordinal 0, then calls finish exactly once after the last
    	 * finishLevel, so callbacks can do whole-tree work such as pruning there.
    	 */
    	public int walk( Node rootOfWalkNode) throws ServiceException
    	{
            int nReturnVal = walk( rootOfWalkNode, 0, 0);
            if ( m_callback != null)
	    		m_callback.finish();
	    	return nReturnVal;
    	}
    
	    /**
	     * The callback receives null as its id or label argument, so callbacks that treat it as a
	     * default label start from null. finishLevel runs for every node whose callback ran, even
	     * when its children were skipped, which keeps the callbacks' push and pop stacks balanced.
	     * Its result, not the callback's, is what this method returns.
	     */
	    private int walk( Node rootOfWalkNode, int nLevel, int nOrdinal) throws ServiceException
	    {
			int nReturnVal = 0;
	    	
			if ( m_callback != null)
				nReturnVal = m_callback.callback( rootOfWalkNode, null, nLevel, nOrdinal);             
					
	        // A nonzero callback result skips only this node's children. The return value is then
	        // replaced by finishLevel's, so a parent sees the child's finishLevel code. With the
	        // callbacks here that code is always 0, so siblings keep being visited.
	        if ( nReturnVal == 0) // walk children
	        {
	            // Ordinals restart at 0 for each parent's children and count every sibling
	            // section, including ones skipped for security. If the second child is hidden, the
	            // visible siblings get ordinals 0 and 2.
	            nOrdinal = 0;
	            Node nnChild = getFirstChildSection( rootOfWalkNode);
	            // A nonzero result from a child's walk stops the remaining siblings.
	            while ( nnChild != null && nReturnVal == 0) 
	            {
	                // Since the callback can remove the current node, we need to get the
	                // next section before we let the callback touch this node.
	                Node nnNext = getSiblingSection( nnChild, true);
	
	                // Not allowed read of this node so skip it and don't
	                // call the callback on its children.
	        		if ( !m_bRespectSecurity || userHasNodeReadAccess( nnChild))
	        			nReturnVal = walk( nnChild, nLevel + 1, nOrdinal);
	
	                nnChild = nnNext;
	                ++nOrdinal;
	            }
	        }
    		
    		// Runs after all children, so writers can close what callback opened, such as an end
    		// tag or a closing brace.
    		if ( m_callback != null)
	    	    nReturnVal = m_callback.finishLevel( nLevel);             
	        return nReturnVal;
	    }
    }
    
    
    /**
	 ***************************************
	 *
	 * Callback interface used by HierarchyWalkers.
	 * 	
	 ***************************************
	 */
    public interface HierarchyWalkerCallback
    {
    	/**
    	 * Return 0 to descend into the node's children, nonzero to skip them.
    	 */
    	public int callback( Node section, String strNodeId, int nLevel, int nOrdinal) throws ServiceException;
    	/**
    	 * Return 0 to go on with the next sibling. In StandardHierarchyWalker a nonzero value
    	 * stops the remaining siblings and becomes the walk's result.
    	 */
    	public int finishLevel( int nLevel) throws ServiceException;
    	/**
    	 * Called once after the last finishLevel of the walk.
    	 */
    	public void finish();
    }
   
    
    
    /**
     * Writes the tree as nested rootSiteNode and siteNode elements on the supplied Writer, one
     * open tag per callback and the matching close tag per finishLevel. With m_incProps set, each
     * node's properties are also added to the service binder.
     */
    public class SiteXmlHierarchyCallback implements HierarchyWalkerCallback
    {
    	SiteInfo m_siteInfo = null;
    	Writer m_writer = null;
    	String m_siteId = null;
    	boolean m_incProps = false;
    	boolean m_evaluateProps = true;
    	
    	SiteXmlHierarchyCallback( SiteInfo siteInfo, boolean incProps, boolean evaluateProps, Writer writer)
    	{
    		m_siteInfo = siteInfo;
    		m_siteId = siteInfo.m_siteId;
    		m_incProps = incProps;
    		m_evaluateProps = evaluateProps;
    		m_writer = writer;
    	}
 
    	public int callback( Node section, String strNodeId, int nLevel, int nOrdinal) throws ServiceException
    	{        
    		boolean bIsRootCall = (nLevel == 0);
    		String nodeId;
            
            verifyNodeSecurity( section, 1);

            nodeId = getNodePropertyAllowMissing( section, "nodeId");
            
            try 
            {
	            if ( bIsRootCall)
		            m_writer.write( "<rootSiteNode id=\"" + SSCommon.encodeXmlEscapeSequence( nodeId) + "\">");
	            else
		            m_writer.write( "<siteNode id=\"" + SSCommon.encodeXmlEscapeSequence( nodeId) + "\">");

	        	// The node's attributes are read as properties, optionally passed through
	        	// evaluateCustomPropertyValues with the site's state, and extended by
	        	// getNodeFriendlyUrls. They are then copied into a fresh binder together with
	        	// nodeId and merged into the service binder, with the root flagged separately.
	        	if ( m_incProps)
		        {
		        	// Add all properties.
		
					DataBinder binderCustomProps = new DataBinder();
					
					Properties childNodeProps = SSHierarchyServiceHandler.getNodeAttributesAsProperties( section);
					
					if ( m_evaluateProps)
						evaluateCustomPropertyValues( m_siteInfo, childNodeProps);
					
					getNodeFriendlyUrls( m_siteInfo.m_siteId, nodeId, childNodeProps);
					
					addAllPropertiesToBinder( nodeId, childNodeProps, binderCustomProps);
					addPropsToServiceBinder( binderCustomProps, bIsRootCall);   
		        }

	            // Always 0, so every node's children are written.
	            return 0;
            }
	        catch (IOException e) 
	        {
	        	throw new ServiceException( e);
			}
    	}
    	
    	/**
    	 * Level 0 closes the root element and any deeper level closes a siteNode, mirroring the
    	 * choice made in callback.
    	 */
    	public int finishLevel( int nLevel) throws ServiceException
    	{
        	try 
        	{
	    		if ( nLevel > 0 )
		    		m_writer.write( "</siteNode>");
			    else 
				    m_writer.write( "</rootSiteNode>");
				    
				return 0;
		    }
        	catch (IOException e) 
        	{
	        	throw new ServiceException( e);
			}
    	}
    	
    	public void finish()
    	{
    	}
    }

    
    /**
     * Emits JavaScript that builds the navigation tree: the root as a new NavNode and each active
     * child as an addNode call on its parent's variable. Parallel stacks track the ancestors'
     * variable names and prefixes, plus per-node active and contributor-only flags, so finishLevel
     * knows what to pop and whether to close an if block.
     */
    public class NavScriptJSGeneratorHierarchyCallback implements HierarchyWalkerCallback
    {
    	BufferedWriter m_bufferedWriter = null;
    	SiteInfo m_siteInfo = null;
        String m_siteId = null;
        
        // Stacks of the JavaScript variable names of the ancestor nodes,
        // so that new nodes can be added to their parent.
        Vector m_parentVariablePrefixes = new Vector();
        Vector m_parentVariableNames = new Vector();
        Vector m_parentActiveFlags = new Vector();

        String m_rootVariableName = null;
        String m_rootVariablePrefix =  null;
        
        // Need this stack so we know to emit matching '}' after
        // all child nodes are processed.
        Vector m_contribOnlyFlags = new Vector();
        
    	/**
    	 * The constructor pushes the root name and prefix as a base entry. The root's own callback
    	 * pushes them again, and its finishLevel pops only that second pair, so the base entry
    	 * stays for the object's lifetime.
    	 */
    	NavScriptJSGeneratorHierarchyCallback(  SiteInfo siteInfo, BufferedWriter bufferedWriter, 
    			String strRootVariableName, String strRootPrefix)
    	{
    		m_siteInfo = siteInfo;
    		m_siteId = siteInfo.m_siteId;
    		m_bufferedWriter = bufferedWriter;
    		
            m_rootVariableName = strRootVariableName;
            m_rootVariablePrefix = strRootPrefix;
            
            // Add the default parent nodes.
            m_parentVariableNames.add( strRootVariableName);
            m_parentVariablePrefixes.add( strRootPrefix);
    	}
    	
    	/**
    	 * The second argument is used as a default label. The root reads navLabel instead, and any
    	 * node still lacking a label falls back to its label attribute. An inactive node returns 1
    	 * so its subtree is not emitted; an inactive root is an error.
    	 */
    	public int callback( Node section, String defaultLabel, int nLevel, int nOrdinal) throws ServiceException
    	{
    		// Children of inactive nodes are skipped
    		int nReturnVal = 1;
    		boolean bIsRootCall = ( nLevel == 0);
    		String strNodeVariableName = null;
    		String strNodeVariablePrefix = null;
    		String strParentVariableName = null;
    		String strParentNodeVariablePrefix = null;
    		String strNavLabel = null;
    		String strNodeId = null;
    		String strUrl = null;
    		boolean bNodeActive = false;
    		boolean bContributorOnly = StringUtils.convertToBool( SSHierarchyServiceHandler.getNodePropertyAllowMissing( section, "contributorOnly"), false);

    		// Now get the data from the XML node
    		bNodeActive = StringUtils.convertToBool( SSHierarchyServiceHandler.getNodePropertyAllowMissing( section, "active"), false);
    		
    		if ( bNodeActive)
    		{
    			nReturnVal = 0;
    			strNavLabel = defaultLabel;
    			
	    		// Determine the variable name for this node if active
	    		if ( bIsRootCall)
	    		{
	            	strNavLabel = SSHierarchyServiceHandler.getNodePropertyAllowMissing( section, "navLabel");
	            	strNodeVariableName = m_rootVariableName;
	            	strNodeVariablePrefix = m_rootVariablePrefix;
	    		}
	    		else
	    		{
	    			strParentVariableName = (String)m_parentVariableNames.elementAt( m_parentVariableNames.size() - 1);
	    			strParentNodeVariablePrefix = (String)m_parentVariablePrefixes.elementAt( m_parentVariablePrefixes.size() - 1);
	    			// Names come from the parent's prefix and the ordinal. With root prefix "n",
	    			// the root's third child (ordinal 2) becomes n_2, and that child's first child
	    			// becomes n_2_0; each is assigned from its parent's addNode call.
	    			strNodeVariableName = strParentNodeVariablePrefix + "_" + nOrdinal;
	    			strNodeVariablePrefix = strNodeVariableName;
	    		}
	    		
	            // This node becomes the parent of its children
	            m_parentVariableNames.add( strNodeVariableName);
	            // Pushed only for active nodes; finishLevel pops them only when the matching
	            // active flag is true.
	            m_parentVariablePrefixes.add( strNodeVariablePrefix);
	            
		        // If don't have the name yet...try again
		        if ( strNavLabel == null)
		        	strNavLabel = SSHierarchyServiceHandler.getNodePropertyAllowMissing( section, "label");

		        // Get the nodeId
		        strNodeId = SSHierarchyServiceHandler.getNodePropertyAllowMissing( section, "nodeId");
		        
		        strUrl = SSHierarchyServiceHandler.this.getSiteRelativePublishUrl( m_siteId, section);
		        
		        String strUrlPrefix = "ssUrlPrefix + ";
		        if ( strUrl.indexOf( "://") > 0)
		        	strUrlPrefix = "";
		        				
	    		if( strNavLabel != null && strUrl != null)
		        {
		            try 
		            {
		            	// The if block opened here stays open until this node's finishLevel, after
		            	// all descendants, so their statements also run only when SSContributor is
		            	// true.
		            	if ( bContributorOnly) // only emitted for contributors
		            	{
		            		m_bufferedWriter.write( "if (SSContributor)");
		            		m_bufferedWriter.newLine();
		            		m_bufferedWriter.write( "{");
		            		m_bufferedWriter.newLine();
		            	}
		
		        		// Both statement forms are left without their closing parenthesis, so
		        		// whatever writeCustomNodeProperties writes lands inside the call's
		        		// argument list before the ");" written below.
		        		if ( bIsRootCall)
		        		{
		        			m_bufferedWriter.write( 
		        				"var " + strNodeVariableName + " = " 
		        				+ "new NavNode("
		        				+ "'" + strNodeId + "'" + ","
		        				+ "'" + SSCommon.encodeStringAsJavaScript( strNavLabel, false) + "'" + ","
		        				+ strUrlPrefix + "'" + SSCommon.encodeUrlAsJavaScript( strUrl) + "'" + ","
		        				+ "null");
		        		}
		        		else
		        		{
		        			m_bufferedWriter.write( 
		        				strNodeVariableName
		        				+ "=" 
		        				+ strParentVariableName 
		        				+ ".addNode("
		        				+ "'" + strNodeId + "'" + ","
		        				+ "'" + SSCommon.encodeStringAsJavaScript( strNavLabel, false) + "'" + ","
		        				+ strUrlPrefix + "'" + SSCommon.encodeUrlAsJavaScript( strUrl) + "'");
		        		}
		                
		                // Add all properties.
		                SSHierarchyServiceHandler.this.writeCustomNodeProperties( m_bufferedWriter, m_siteInfo, section, false);
		                
 						m_bufferedWriter.write( ");");
		                m_bufferedWriter.newLine();
		            }
		            catch (IOException e) 
		            {
		            	throw new ServiceException( e);
		    		}
		        }
    		}
    		else // not active
    		{
    			if ( bIsRootCall)
		            throw new ServiceException( LocaleUtils.encodeMessage("csSSRootNodeNotActive", null));
    		}
    			
			// Both flags are pushed for every node, active or not, because finishLevel pops one of
			// each for every node.
			m_parentActiveFlags.add( new Boolean( bNodeActive));
    		
			m_contribOnlyFlags.add( new Boolean( bContributorOnly));
            
            return nReturnVal;
    	}
    	
    	/**
    	 * Pops the node's active flag first; names and prefixes come off only if the node was
    	 * active, matching what callback pushed. The closing brace is written only when the node
    	 * was both active and contributor-only.
    	 */
    	public int finishLevel( int nLevel) throws ServiceException
    	{
    		boolean bWasActive = false;
    		if ( m_parentActiveFlags.size() > 0)
    		{
				bWasActive = ((Boolean)m_parentActiveFlags.remove( m_parentActiveFlags.size() - 1)).booleanValue();
    	    	if ( bWasActive)
    	    	{
	    	    	if ( m_parentVariablePrefixes.size() > 0)
	    	            m_parentVariablePrefixes.remove( m_parentVariablePrefixes.size() - 1);
	    	        if ( m_parentVariableNames.size() > 0)
	    	            m_parentVariableNames.remove( m_parentVariableNames.size() - 1);
    	    	}
			}
    		
    		boolean bOnlyContrib = false;
    		if ( m_contribOnlyFlags.size() > 0)
			{
	    		bOnlyContrib = ((Boolean)m_contribOnlyFlags.remove( m_contribOnlyFlags.size() - 1)).booleanValue();
	    		if ( bOnlyContrib && bWasActive)
	    		{
	    			try 
	    			{
	    				m_bufferedWriter.write( "}");
		            	m_bufferedWriter.newLine();
	    			}
	    			catch (IOException e) 
	    			{
		            	throw new ServiceException( e);
		    		}
	    		}
			}
    		return 0;
    	}
    	
    	public void finish()
    	{
    	}
    }

    
    /**
     * Builds a new DOM document mirroring the tree: a site element for the root and nested section
     * elements, with id, level, label, href and custom properties as attributes. Every visited
     * node is appended and pushed, so the nesting follows the walk. Inactive nodes are pruned
     * afterwards in finish unless they are to be emitted.
     */
    public class NavScriptXmlDomGeneratorCallback implements HierarchyWalkerCallback
    {
    	Document m_domDoc = null;
    	SiteInfo m_siteInfo = null;
    	
        Vector m_parentNodes = new Vector();
        Vector m_inactiveNodes = new Vector();

        boolean m_bEmitInactiveNodes = false;
        
    	/**
    	 * Creates an empty namespace-aware document and pushes it as the base parent, so the
    	 * root's site element becomes the document element. Failures while creating it are printed
    	 * and raised as a ServiceException.
    	 */
    	NavScriptXmlDomGeneratorCallback( SiteInfo siteInfo, boolean bEmitInactive) throws ServiceException 
    	{
    		m_siteInfo = siteInfo;
    		m_bEmitInactiveNodes = bEmitInactive;

    		try
    		{
        		// Create new DOM document
        		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
	            builderFactory.setNamespaceAware(true);
	
    			try 
    			{
	    			DocumentBuilder docBuilder = builderFactory.newDocumentBuilder();
	    			m_domDoc = docBuilder.newDocument();
	
		            m_parentNodes.addElement( m_domDoc);
		    	} 
	    		catch (Throwable t)
				{
		            System.out.println( "JalviVex problem creating XML DOM.");
		            System.out.println( t.getMessage());
		            t.printStackTrace();
	    			throw new ServiceException( t);
	    		}
    		}
    		catch ( Exception e)
    		{
    			throw new ServiceException( "Unable to generate site navigation XML", e);
    		}
    	}
    	
    	public int callback( Node section, String defaultLabel, int nLevel, int nOrdinal) throws ServiceException
    	{        
    		boolean bIsRootCall = (nLevel == 0);

    	    String nodeId = null;
    		Element curNode = m_domDoc.createElement( bIsRootCall ? "site" : "section");
    		
    		// Now get the data from the XML node
    		boolean bNodeActive = StringUtils.convertToBool( SSHierarchyServiceHandler.getNodePropertyAllowMissing( section, "active"), false);
    		
    		// When inactive nodes are excluded, the element is still created and appended, and the
    		// walk still descends into it because callback returns 0. Its whole subtree is dropped
    		// in finish when the element is removed: an inactive section with two active children
    		// yields three elements, and removing the section removes all three.
    		if ( !bNodeActive && !m_bEmitInactiveNodes)
    		{
    			// If we are including only active nodes then the rootNode must be active
    			if ( bIsRootCall)
					throw new ServiceException( LocaleUtils.encodeMessage("csSSRootNodeNotActive", null));
				// flag this node for later pruning
				m_inactiveNodes.addElement( curNode);
    		}
    		else
    		{
				String strNavLabel = defaultLabel;
	            String strUrl = null;
	
				// Only the root uses navLabel. Other nodes start from the default label passed by
				// the walker and fall back to the label attribute.
				if ( bIsRootCall)
				{
					strNavLabel = SSHierarchyServiceHandler.getNodePropertyAllowMissing( section, "navLabel");
				}
	
	    		if( strNavLabel == null)
	    			strNavLabel = SSHierarchyServiceHandler.getNodePropertyAllowMissing( section, "label");
	
	            nodeId = SSHierarchyServiceHandler.getNodePropertyAllowMissing( section, "nodeId");
	            
	            strUrl = SSHierarchyServiceHandler.this.getSiteRelativePublishUrl( 
	            	m_siteInfo.m_siteId, section);
	    		               
	    		// Without a label or URL the element gets no attributes but is still appended
	    		// below, so its place in the tree is kept.
	    		if( strNavLabel != null && strUrl != null)
	            {
	                try 
	                {
	                	if (bIsRootCall)
		            			curNode.setAttribute( "parent", "");
	                	
						// When inactive nodes are emitted, every written node gets an active
						// attribute of TRUE or FALSE, so consumers can tell them apart.
						if (m_bEmitInactiveNodes)
							curNode.setAttribute( "active", bNodeActive ? "TRUE" : "FALSE");
	
	                	curNode.setAttribute( "id", nodeId);
	                	curNode.setAttribute( "level", "" + nLevel);
	                	curNode.setAttribute( "label", strNavLabel);
	                	curNode.setAttribute( "href", strUrl);
	
	                	SSHierarchyServiceHandler.this.writeCustomNodeProperties( curNode, m_siteInfo, section, true);
	                }
	                catch (Exception e) 
	                {
		            	throw new ServiceException( e);
			    		}
	            }
    		}
		        // Add node to the current tree started
                //
            Node appendedNode = ((Node)m_parentNodes.elementAt( m_parentNodes.size() - 1)).appendChild( curNode);
        	// The appended node becomes the parent of this node's children. finishLevel pops it
        	// after they are done, so each callback's push is matched by exactly one pop.
        	m_parentNodes.addElement( appendedNode);
            
            return 0;
    	}
    	
    	public int finishLevel( int nLevel) throws ServiceException
    	{
    		if ( m_parentNodes.size() != 0)
				m_parentNodes.removeElementAt( m_parentNodes.size() - 1);

			return 0;
    	}
    	
    	// prune inactive
    	public void finish()
    	{
    		// Runs after the walk, so the stack-based nesting is complete before any element is
    		// detached. An error while removing one node is printed and the loop goes on with the
    		// rest.
    		for( int i = 0; i < m_inactiveNodes.size(); ++i)
    		{
    			try
    			{
    				Node child = (Node)m_inactiveNodes.elementAt( i);
    				child.getParentNode().removeChild( child);
    			} catch( Exception pruning_e) { pruning_e.printStackTrace(); }
    		}
    	}
    }

    

  /**
   * Reads the stopped sites list (the StoppedSites table of stopped_sites.hda in the temporary
   * projects directory); without the file no site is stopped.
   */
  protected DataResultSet loadStoppedSites() throws ServiceException
  {
    DataBinder binder = new DataBinder();
    ResourceUtils.serializeDataBinder(getTempProjectsPath(), STOPPED_SITES_FILE_NAME, binder, false, false);
    DataResultSet stoppedSites = (DataResultSet) binder.getResultSet(STOPPED_SITES_RESULT_SET);
    return (stoppedSites == null) ? new DataResultSet(new String[] {"siteId"}) : stoppedSites;
  }

  /** Removes from the stopped sites list the sites that are neither loaded nor stopped. */
  protected void cleanStoppedSitesList() throws ServiceException
  {
    DataResultSet stoppedSites = loadStoppedSites();
    if (stoppedSites == null)
    {
      return;
    }
    boolean changed = false;
    for (stoppedSites.first(); stoppedSites.isRowPresent(); )
    {
      String siteId = stoppedSites.getStringValueByName("siteId");
      String key = (siteId == null) ? "" : siteId.toLowerCase();
      if (!m_htSiteIdToSiteInfo.containsKey(key) && !m_htStoppedSiteIdToStoppedSiteInfo.containsKey(key))
      {
        stoppedSites.deleteCurrentRow();
        changed = true;
      }
      else
      {
        stoppedSites.next();
      }
    }
    if (changed)
    {
      DataBinder binder = new DataBinder();
      binder.addResultSet(STOPPED_SITES_RESULT_SET, stoppedSites);
      ResourceUtils.serializeDataBinder(getTempProjectsPath(), STOPPED_SITES_FILE_NAME, binder, true, false);
    }
  }

  /** The stopped site with this id, or null when the site is not stopped. */
  public static StoppedSiteInfo getStoppedSiteInfo(String siteId) throws ServiceException
  {
    reserveSiteInfoMap(false);
    try
    {
      return (StoppedSiteInfo) m_htStoppedSiteIdToStoppedSiteInfo.get(siteId.toLowerCase());
    }
    finally
    {
      releaseSiteInfoMap(false);
    }
  }

  /** Unloads a loaded site and keeps it as a stopped site. */
  protected void stopSiteEx(String siteId, boolean verifyFolders) throws ServiceException
  {
    reserveSiteInfoMap(true);
    try
    {
      SiteInfo siteInfo = (SiteInfo) m_htSiteIdToSiteInfo.get(siteId.toLowerCase());
      if (siteInfo != null)
      {
        StoppedSiteInfo stoppedSiteInfo = new StoppedSiteInfo();
        stoppedSiteInfo.m_dDocName = siteInfo.m_dDocName;
        stoppedSiteInfo.m_siteId = siteInfo.m_siteId;
        stoppedSiteInfo.m_siteLabel = getSiteLabelAllowMissing(siteInfo);
        stoppedSiteInfo.m_stoppedErrorPageDocName =
          getNodePropertyAllowMissing(getProjectRootNode(siteInfo), "stoppedStateDocName");
        unloadSite(siteInfo, verifyFolders);
        m_htStoppedSiteIdToStoppedSiteInfo.put(siteId.toLowerCase(), stoppedSiteInfo);
      }
    }
    finally
    {
      releaseSiteInfoMap(true);
    }
  }

  /** The ids of the sections from the site's root down to the node; null for an unknown node. */
  public Vector<String> getNodePathToSite(SiteInfo siteInfo, String nodeId) throws ServiceException
  {
    Node node = getNode(siteInfo, nodeId);
    if (node == null)
    {
      return null;
    }
    Vector<String> path = new Vector<String>();
    for (; node != null; node = getParentSection(node))
    {
      path.insertElementAt(getNodePropertyAllowMissing(node, "nodeId"), 0);
    }
    return path;
  }

  /** The path of the node in the site; null when the site or the node cannot be had. */
  public Vector<String> getNodePathToSite(String siteId, String nodeId)
  {
    try
    {
      SiteInfo siteInfo = reserveSiteInfo(siteId, false);
      try
      {
        return getNodePathToSite(siteInfo, nodeId);
      }
      finally
      {
        releaseSiteInfo(siteInfo, false);
      }
    }
    catch (ServiceException e)
    {
      return null;
    }
  }

  /** The path part of a site's domain address ("host/sub" gives "/sub/"), with slashes around it. */
  protected String getServerRelativeRootFromDomain(String domain)
  {
    int start = domain.indexOf("://");
    String rest = (start < 0) ? domain : domain.substring(start + 3);
    int slash = rest.indexOf('/');
    String path = (slash < 0) ? "/" : rest.substring(slash);
    return path.endsWith("/") ? path : path + "/";
  }

  /**
   * Writes the site's navigation files to its web directory: sitenavigation.js through
   * NavScriptJSGeneratorHierarchyCallback and sitenavigation.xml through
   * NavScriptXmlDomGeneratorCallback, which keeps inactive sections only when bEmitInactiveNodes.
   */
  public void generateNavJS(String siteId, boolean bEmitInactiveNodes) throws ServiceException
  {
    SiteInfo siteInfo = reserveSiteInfo(siteId, false);
    try
    {
      String dir = SSCommon.getSiteWeblayoutDir(siteInfo.m_siteId);
      FileUtils.checkOrCreateDirectory(dir, 5);
      Node root = getHierarchyRootNode(siteInfo);
      try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
             new FileOutputStream(dir + NAV_JS_FILE_NAME), "UTF-8")))
      {
        new StandardHierarchyWalker(new NavScriptJSGeneratorHierarchyCallback(siteInfo, writer,
          "g_navNode_Root", "g_navNode"), false).walk(root);
      }
      catch (IOException e)
      {
        throw new ServiceException(e);
      }
      NavScriptXmlDomGeneratorCallback xmlCallback = new NavScriptXmlDomGeneratorCallback(siteInfo, bEmitInactiveNodes);
      new StandardHierarchyWalker(xmlCallback, false).walk(root);
      saveDomToFile(xmlCallback.m_domDoc, dir + NAV_XML_FILE_NAME);
    }
    finally
    {
      releaseSiteInfo(siteInfo, false);
    }
  }

  /**
   * Writes the node's properties that are exposed in the navigation, as further 'name','value'
   * arguments of the NavNode statement being written.
   */
  protected void writeCustomNodeProperties(BufferedWriter writer, SiteInfo siteInfo, Node node, boolean evaluate)
    throws IOException
  {
    NamedNodeMap attrs = node.getAttributes();
    for (int i = 0; attrs != null && i < attrs.getLength(); i++)
    {
      String name = attrs.item(i).getNodeName();
      if (SSCustomProperties.exposeInNavJS(name))
      {
        String value = attrs.item(i).getNodeValue();
        if (evaluate)
        {
          value = evaluateCustomPropertyValue(siteInfo, name, value);
        }
        writer.write(",'" + SSCommon.encodeStringAsJavaScript(name, false) + "','"
          + SSCommon.encodeStringAsJavaScript(value, false) + "'");
      }
    }
  }

  /** Sets the node's properties that are exposed in the navigation as attributes of element. */
  protected void writeCustomNodeProperties(Element element, SiteInfo siteInfo, Node node, boolean evaluate)
  {
    NamedNodeMap attrs = node.getAttributes();
    for (int i = 0; attrs != null && i < attrs.getLength(); i++)
    {
      String name = attrs.item(i).getNodeName();
      if (SSCustomProperties.exposeInNavJS(name))
      {
        String value = attrs.item(i).getNodeValue();
        element.setAttribute(name, evaluate ? evaluateCustomPropertyValue(siteInfo, name, value) : value);
      }
    }
  }
}
