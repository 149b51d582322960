/*
 * Collects the shared static helpers of the jalvivex component: resolving content items (by name
 * or by a friendly URL field value) into a DOC_INFO result set in a request binder, managing
 * per-user preview folders with their metadata files and database rows, building the contributor
 * action menu, and assorted path, URL, encoding, XML and file utilities. Lookups run through two
 * caches: short-lived ResourceCacheState entries that are trusted for five seconds and then
 * revalidated against a file timestamp, and per-execution-context maps of copied query results.
 * Most methods take their input from binder locals and write their output back as binder locals,
 * so the order of puts, calls and removes matters to callers. Configuration comes from
 * SharedObjects environment values, many of them read once when the class loads.
 */
package jalvivex;

import zendatra.common.ClassHelper;
import zendatra.common.DateUtils;
import zendatra.common.EnvUtils;
import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.IdcComparator;
import zendatra.common.IdcDateFormat;
import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.Sort;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.common.Validation;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.DataSerializeUtils;
import zendatra.data.FieldInfo;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.resource.ResourceCacheInfo;
import zendatra.resource.ResourceCacheState;
import zendatra.resource.ResourceLoader;
import zendatra.resource.ResourceUtils;
import zendatra.server.DataUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceManager;
import zendatra.server.SubjectManager;
import zendatra.server.utils.CompInstallUtils;
import zendatra.server.utils.DocumentInfoCacheUtils;
import zendatra.server.utils.SystemPropertiesEditor;
import zendatra.shared.DocumentPathBuilder;
import zendatra.shared.PluginFilters;
import zendatra.shared.ProfileUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import zendatra.shared.workflow.WorkflowScriptUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.oro.text.perl.MalformedPerl5PatternException;
import org.apache.oro.text.perl.Perl5Util;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import jalvivex.cache.SSWebsiteObjectCache;

public class SSCommon
{
  /**
   * Radix handed to Integer.toString in encodeStringAsJavaScript, so the escapes it writes are
   * hexadecimal.
   */
  public static int      HEX = 16;
  public static String   FRAGMENTS_ROOT_FOLDER      = "fragments/";
  public static String   WEBSITES_ROOT_FOLDER       = "websites/";
  public static String   SUPPORT_ROOT_FOLDER        = "support/";
  public static String   ASP_ENTRY_POINT            = "get_page.asp";
  /**
   * Line terminator placed between the lines of the XML action menu that createActionsDataIsland
   * builds.
   */
  static final String    nl = "\r\n";

  public static final String ASP_FRAGMENT_LIBRARY   = "SS_Fragments_ASP";

  /**
   * Binder local keys that select the request mode; SS_CONTRIBUTOR and SS_PREVIEWID feed
   * computeUseLatestDocInfo, and all three feed getSpecialPathSegments.
   */
  public static final String SS_CONTRIBUTOR         = "SSContributor";
  public static final String WCM_CONTRIBUTOR        = "wcm.contributor.mode";
  public static final String SS_PREVIEWID           = "previewId";
  public static final String SS_DESIGNMODE          = "SSDesignMode";
  
  // For SS_PREVIEWID folders, a file containing metadata about the preview
  // exists in the system vault in a subfolder called '~sspreviews'.
  // These fields are written to that metadata file. The binding is skipped
  // when SSAllowUnboundPreviewIds is set.
  public static final String SS_PREVIEW_METADATA_USER = "dPreviewUser";
  public static final String SS_PREVIEW_METADATA_ID = "dPreviewId";
  public static final String SS_PREVIEW_METADATA_DATE = "dCreateDate";
  
  // When set to true, additional path segments carry session specific
  // values like contributor, preview and designmode.
  public static final boolean USE_URL_SEGMENT_SESSION_INFO =
    SharedObjects.getEnvValueAsBoolean("SSUseUrlSegmentSessionInfo", false);
  /**
   * Segments appended by getSpecialPathSegments; each ends in a slash so they can be concatenated
   * directly.
   */
  public static final String CONTRIBUTOR_PATH_SEGMENT = "contributor/";
  public static final String PREVIEW_PATH_SEGMENT = "preview/";
  public static final String DESIGN_MODE_PATH_SEGMENT = "designmode/";

  public static final Boolean TRUE_VALUE = new Boolean(true);
  public static final Boolean FALSE_VALUE = new Boolean(false);

  /**
   * When set, formatCharSeparatedValues wraps a non-empty joined list in a leading and a trailing
   * separator.
   */
  public static final boolean m_bUseWebsitesSurroundingSeparators  =
    SharedObjects.getEnvValueAsBoolean("SSUseWebsitesSurroundingSeparators", false);

  public static final boolean m_bUseAbsoluteRedirects =
    SharedObjects.getEnvValueAsBoolean("SSUseAbsoluteRedirects", false);

  /**
   * When false, checkFriendlyNameIDValidity accepts every friendly name match without running the
   * extra ID query.
   */
  public static final boolean m_bCheckFriendlyIDValidity =
    SharedObjects.getEnvValueAsBoolean("SSCheckFriendlyIDValidity", true);

  /**
   * When true, writePreviewMetadata neither checks nor writes a binding, and
   * isPreviewAccessAllowed grants access on a mismatch or a missing metadata file.
   */
  public static final boolean m_bAllowUnboundPreviewIds =
    SharedObjects.getEnvValueAsBoolean("SSAllowUnboundPreviewIds", false);

  /**
   * generatePreviewId draws this many characters from the 36-symbol alphabet below; the result
   * always passes checkPreviewIdValidity, which allows up to 30 of exactly these characters.
   */
  public static final int SS_PREVIEW_ID_LENGTH = 25;
  public static final String SS_PREVIEW_ID_ALPHABET =
    "0123456789abcdefghijklmnopqrstuvwxyz";
  /**
   * Cryptographically strong generator shared by every preview id that generatePreviewId builds.
   */
  private static final SecureRandom m_previewRandom = new SecureRandom();

  /**
   * Property and feature identifiers for JAXP schema validation and Xerces parser features,
   * exposed as public constants.
   */
  public static final String JAXP_SCHEMA_LANGUAGE =
          "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
  public static final String W3C_XML_SCHEMA =
          "http://www.w3.org/2001/XMLSchema";
  public static final String JAXP_SCHEMA_SOURCE =
          "http://java.sun.com/xml/jaxp/properties/schemaSource";
  public static final String XERCES_FEATURE_VALIDATION =
          "http://xml.org/sax/features/validation";
  public static final String XERCES_FEATURE_NAMESPACES =
          "http://xml.org/sax/features/namespaces";
  public static final String XERCES_FEATURE_XML_SCHEMA =
          "http://apache.org/xml/features/validation/schema";
  public static final String XERCES_FEATURE_INCLUDE_WHITESPACE =
          "http://apache.org/xml/features/dom/include-ignorable-whitespace";
  public static final String XERCES_FEATURE_FULL_CHECKING =
          "http://apache.org/xml/features/validation/schema-full-checking";

  /**
   * Command codes for getConversion; each selects which dynamic conversion function the generated
   * script calls.
   */
  public static final int DC_CMD_INC        = 0;
  public static final int DC_CMD_INC_INLINE = 1;
  public static final int DC_CMD_BY_RULE    = 2;
  public static final int DC_CMD_BY_RULES_ENGINE = 3;

  /**
   * Filled lazily by isStandAloneApplication; null means the answer has not been computed yet.
   */
  public static Boolean      m_isStandAlone = null;
  /**
   * Maps a component name to its directory with a trailing slash, filled by getComponentDir;
   * Properties is a Hashtable, so each single get and put is synchronized.
   */
  protected static Properties m_ComponentDirCache = new Properties();
  /**
   * Copy of the QdocInfo result for dID 0, kept only for its field layout; set under
   * getDefaultDocInfo's class lock.
   */
  protected static DataResultSet m_defaultDocInfo = null;

  /**
   * Configured server address read once when the class loads; the static block below splits it
   * into host and port.
   */
  public static final String m_httpServerAddress =
                             SharedObjects.getEnvironmentValue("HttpServerAddress");
  public static final boolean m_bUseSSL = SharedObjects.getEnvValueAsBoolean("UseSSL", false);
  public static String m_httpServerAddressDomain;
  public static String m_httpServerAddressPort;

  /**
   * Splits at the first colon: web1:8080 yields domain web1 and port 8080, while web1 alone yields
   * domain web1 and a null port. A null address leaves both values null.
   */
  static
  {
    m_httpServerAddressDomain = m_httpServerAddress;
    m_httpServerAddressPort = null;

    if (m_httpServerAddress != null)
    {
      int index = m_httpServerAddress.indexOf(':');

      if (index >= 0)
      {
        m_httpServerAddressDomain = m_httpServerAddress.substring(0, index);
        m_httpServerAddressPort = m_httpServerAddress.substring(index+1);
      }
    }
  }

  /**
   * Resolves DOC_INFO for dDocName into the binder, choosing between the latest and the latest
   * released revision from the binder's mode flags and clearing any stored ssLatestID first.
   */
  static public boolean getDocInfo(String dDocName, Service service,
                                   DataBinder binder, boolean isPrimary,
                                   String webPathKey)
      throws ServiceException, DataException
  {
    return getDocInfoEx(dDocName, service, binder, isPrimary, webPathKey,
      computeUseLatestDocInfo(binder), true);
  }

  /**
   * Returns true when the request needs the newest revision. The checks run in order and stop at
   * the first that yields true: SSContributor parsed as a boolean, then any non-empty previewId
   * whatever its value, then preparePreviewCalling parsed as a boolean. Example: SSContributor=0
   * together with previewId=abc still yields true.
   */
  static public boolean computeUseLatestDocInfo(DataBinder binder)
  {
    boolean useLatest = false;

    // Figure out if we should use the latest or the latest released
    // revision for the standard SS info items.
    String str = binder.getLocal(SS_CONTRIBUTOR);
    if ((str != null) && (str.length() > 0))
    {
      useLatest = StringUtils.convertToBool(str, false);
    }

    if (useLatest == false)
    {
      str = binder.getLocal(SS_PREVIEWID);
      if ((str != null) && (str.length() > 0))
      {
        useLatest = true;
      }
    }

    if (useLatest == false)
    {
      str = binder.getLocal("preparePreviewCalling");
      if ((str != null) && (str.length() > 0))
      {
        useLatest = StringUtils.convertToBool(str, false);
      }
    }

    return useLatest;
  }

  /**
   * Dispatches on isLatest. Latest lookups go through getDocInfoEx2 with its access check;
   * released lookups go through DocumentInfoCacheUtils, after which the web path is computed here
   * when that call did not supply one. Both branches start from cleared workflow condition
   * variables, so values from a previous item never carry over to this one. Returns false when no
   * matching revision exists.
   */
  static public boolean getDocInfoEx(String dDocName, Service service,
                                     DataBinder binder, boolean isPrimary,
                                     String webPathKey, boolean isLatest,
                                     boolean clearLatestID)
      throws ServiceException, DataException
  {
    // Always remove workflow variables.
    clearWorkflowVariables(service, binder);

    // Callers pass false when ssLatestID must survive, as getDocInfoEx2 does when it falls back
    // after a failed access check; isDocInfoForLatest later compares that ID with the released
    // dID.
    if (clearLatestID == true)
    {
      binder.removeLocal("ssLatestID");
    }

    boolean isValid;

    if (isLatest == true)
    {
      // getDocInfoEx2 repeats the workflow clearing and the ssLatestID removal, and may recurse
      // back into this method with isLatest false when the user lacks access to the latest
      // revision.
      isValid = getDocInfoEx2(dDocName, service, binder, isPrimary,
          webPathKey, true, true);
    }
    else
    {
      // Clear the path key so that no stale path is left in the binder.
      if (webPathKey != null && webPathKey.length() != 0)
      {
        binder.removeLocal(webPathKey);
      }

      // Delegates the released lookup, including its caching, to DocumentInfoCacheUtils with the
      // current time as the reference moment; it fills DOC_INFO in the caller's binder.
      isValid = DocumentInfoCacheUtils.getLatestReleasedDocInfo(dDocName, binder, "DOC_INFO", webPathKey, null, isPrimary, System.currentTimeMillis(), service.getWorkspace(), service);

      if (isValid == true && webPathKey != null && webPathKey.length() != 0 )
      {
        // If the webPathKey is missing, add it.
        String webPathKeyVal  = binder.getLocal(webPathKey);
        if (webPathKeyVal == null || webPathKeyVal.length() == 0)
        {
          // The path helpers read DOC_INFO from a binder, so a scratch binder holding only that
          // result set is built and the caller's other locals play no part in the computation.
          DataBinder docInfoBinder = new DataBinder();

          docInfoBinder.addResultSet("DOC_INFO", binder.getResultSet("DOC_INFO"));
          String webPath;
          // Primary lookups store the vault file path, others the current release web path; a null
          // result leaves the key absent.
          if (isPrimary)
          {
            webPath = DirectoryLocator.computeVaultPath(
              DirectoryLocator.computeVaultFileName(docInfoBinder),
                docInfoBinder);
          }
          else
          {
            webPath = DirectoryLocator.computeCurrentReleaseWebPath(
              dDocName, docInfoBinder);
          }
          if (webPath != null)
          {
            binder.putLocal(webPathKey, webPath);
          }
        }
      }
    }
    return isValid;
  }

  static public boolean getDocInfoEx2(String dDocName, Service service,
                                      DataBinder binder, boolean isPrimary,
                                      String webPathKey, boolean isLatest,
                                      boolean clearLatestID)
      throws ServiceException, DataException
  {
    // Always remove workflow variables.
    clearWorkflowVariables(service, binder);

    if (clearLatestID == true)
    {
      binder.removeLocal("ssLatestID");
    }

    // If we cache the data, set the next age time to be 5 seconds later
    int ageStep = 5 * 1000;  // 5 seconds

    long currentTS = new Date().getTime();
    String cacheKey = "SSDataFile://" + dDocName;

    String  cDocPath = null;
    String cVaultPath = null;
    DataResultSet cDocInfo = null;
    boolean bInCache = false;
    long cacheAge = 0;
    long cacheFileTS = 0;
    ResourceCacheInfo rci = null;
    // Latest requests never read the cache: entries are only ever added on the isCacheable path,
    // which requires isLatest to be false, so the cache holds released revisions only.
    if (isLatest == false)
    {
      rci = ResourceCacheState.getTemporaryCache(cacheKey, currentTS);
    }
    if (rci != null)
    {
      // Synchronized on the entry, so reading its fields and the m_agedTS update below happen as
      // one step relative to other threads locking the same entry.
      synchronized (rci)
      {
        // An entry holding other object types is ignored and a reload follows.
        if ((rci.m_resourceObj instanceof DataResultSet) &&
            (rci.m_associatedInfo instanceof String[]))
        {
          cDocInfo = (DataResultSet)rci.m_resourceObj;
          String contCheck = binder.getLocal("contributorCheckAccess");
          // cDocInfo already points at the cached set here, but bInCache stays false, so the load
          // below replaces it with fresh data.
          if (contCheck != null && contCheck.equals("1"))
          {
            // An access check is requested, so drop the cached entry
            // and load the doc info again.
            ResourceCacheState.removeTemporaryCache(cacheKey);
          }
          else
          {
            String[] objInfo = (String[])rci.m_associatedInfo;

            // Example: an entry loaded at time T gets m_agedTS T+5000; a request at T+3000 is
            // served directly, while one at T+6000 falls through to the file timestamp test below.
            if (rci.m_agedTS >= currentTS)
            {
              bInCache = true;
              cacheAge = rci.m_lastLoaded;
            }

            cDocPath = objInfo[0];

            // m_lastLoaded holds the web file's lastModified from when the entry was stored, so an
            // equal timestamp means the file has not been rewritten since; a hit then extends the
            // trust window by another five seconds.
            if (bInCache == false)
            {
              // See if our timestamp is the same on disk. If so, it looks
              // like nothing has changed
              File tmpFile = new File(cDocPath);
              long curTS = tmpFile.lastModified();
              if (curTS == rci.m_lastLoaded)
              {
                bInCache = true;
                // Also update our ageTS so that we don't keep hitting the disk.
                rci.m_agedTS = currentTS + ageStep;
              }
            }

            if (bInCache == true)
            {
              // We passed the test, so get the rest of the values from
              // cache.
              cVaultPath = objInfo[1];
            }
          }
        }
      }
    }

    // Load path; from here bInCache means the item was resolved without the ID lookup below.
    if (bInCache == false)
    {
      Workspace ws = service.getWorkspace();
      DataBinder tmpBinder = new DataBinder();

      tmpBinder.putLocal("dDocName", dDocName);

      boolean isCacheable = false;
      cDocInfo = new DataResultSet();
      String webPath = null;
      bInCache = false;

      // Released lookups first try the current indexed revision; the result becomes cacheable only
      // when the computed web file actually exists.
      if (isLatest == false)
      {
        ResultSet docInfoRs = createCachedResultSet("QdocInfoCurrentIndexed", "dDocName", dDocName, ws, service);

        if (docInfoRs != null && !docInfoRs.isEmpty())
        {
          cDocInfo.copy(docInfoRs);
          tmpBinder.addResultSet("DOC_INFO", cDocInfo);
          webPath = DirectoryLocator.computeCurrentReleaseWebPath(dDocName,
                                                                   tmpBinder);

          // Get the file time stamp if it exists, but be sure we use
          // it only if we have a file.
          File docFile = new File(webPath);
          cacheFileTS = docFile.lastModified();
          // File.lastModified returns 0 for a missing file, so an item without a web file on disk
          // is neither cached nor considered resolved, and falls through to the ID lookup.
          if (cacheFileTS > 0)
          {
            bInCache = true;
            isCacheable = true;
          }
        }
      }

      // ID lookup: a plugin filter may name the revision through SSDocInfoID; otherwise the latest
      // or latest released ID query for the name decides.
      if (bInCache == false)
      {
        String dID = null;

        try
        {
          // The name and the answer travel through binder locals, and the finally block removes
          // both so the filter's values never outlive this call; a failing filter is logged and
          // treated as giving no ID.
          binder.putLocal("SSDocInfoDocName", dDocName);
          binder.removeLocal("SSDocInfoID");
          // Before we do the traditional lookup, allow filters to
          // resolve the ID.
          PluginFilters.filter("SSGetDocInfoID", ws, binder, service);
          dID = binder.getLocal("SSDocInfoID");
        }
        catch (Exception e)
        {
          SystemUtils.dumpException(null, e);
        }
        finally
        {
          binder.removeLocal("SSDocInfoDocName");
          binder.removeLocal("SSDocInfoID");
        }

        // Without a filter answer, the query matching isLatest supplies the ID; no row means the
        // item doesn't exist in that state, and the method returns false before touching the
        // binder's path or DOC_INFO.
        if (dID == null || dID.length() == 0)
        {
          ResultSet idRS;
          if (isLatest == true)
          {
            idRS = createCachedResultSet("QlatestIDByName", "dDocName", dDocName, ws, service);
          }
          else
          {
            idRS = createCachedResultSet("QlatestReleasedIDByName", "dDocName", dDocName, ws, service);
          }
          if (idRS == null || idRS.isRowPresent() == false)
          {
            // Error exit.
            return false;
          }

          int index = ResultSetUtils.getIndexMustExist(idRS, "dID");
          dID = idRS.getStringValue(index);
        }
        if (dID == null || dID.length() == 0)
        {
          // Error exit.
          return false;
        }
        tmpBinder.putLocal("dID", dID);
        // createCachedResultSet memoizes per service context, so a repeated QdocInfo for the same
        // dID within one request reuses the earlier copy.
        cDocInfo.copy(createCachedResultSet("QdocInfo", "dID", dID, ws, service));

        tmpBinder.addResultSet("DOC_INFO", cDocInfo);
        webPath = DirectoryLocator.computeCurrentReleaseWebPath(dDocName,
                                                                 tmpBinder);
        // The found ID is recorded as ssLatestID before the access check, so a fallback to the
        // released revision still knows which ID was the latest.
        if (isLatest == true)
        {
          binder.putLocal("ssLatestID", dID);
          boolean hasAccess = false;
          try
          {
            // An exception from checkAccess counts as no access.
            hasAccess = service.checkAccess(binder, cDocInfo, 1);
          }
          catch (Exception e)
          {

          }
          // The fallback passes clearLatestID false, which keeps ssLatestID; isDocInfoForLatest
          // then reports false whenever the released dID differs from it.
          if (hasAccess == false)
          {
            // Fall back to the latest released revision.
            return getDocInfoEx(dDocName, service, binder, isPrimary,
                                webPathKey, false, false);
          }
          else
          {
            // If the revision has a workflow state, compute the workflow
            // information when ssComputeDocWorkflowInfo asks for it.
            boolean useLatest = false;
            // Workflow info is computed only when the revision has a non-empty dWorkflowState and
            // the caller set ssComputeDocWorkflowInfo, as checkAccessPrepareMenu does.
            String fieldval = ResultSetUtils.getValue(cDocInfo, "dWorkflowState");
            if ((fieldval != null) && (fieldval.length() > 0))
            {
              useLatest = true;
            }
            String ssOn = binder.getLocal("ssComputeDocWorkflowInfo");
            boolean ssDoWF = StringUtils.convertToBool(ssOn, false);
            if ((useLatest == true) && (ssDoWF == true))
            {
              doWorkflowComputation(service, cDocInfo, binder);
            }
          }
        }
      }

      // The vault path is derived from tmpBinder, which holds dDocName, the dID when the ID lookup
      // ran, and the DOC_INFO just loaded.
      cDocPath = webPath;
      cVaultPath = DirectoryLocator.computeVaultPath(
          DirectoryLocator.computeVaultFileName(tmpBinder),
          tmpBinder);

      // The entry stores the result set plus the web path and vault path in m_associatedInfo, in
      // the same order that the cache read above expects.
      if (isCacheable == true)
      {
        ResourceCacheInfo tmpRCI = new ResourceCacheInfo(cacheKey,
                                                         "SSDataRecord",
                                                         webPath);
        tmpRCI.m_lastLoaded = cacheFileTS;
        // The size comes from getResultSetCacheSize and is never below m_cacheSizeLowerBound.
        tmpRCI.m_size = getResultSetCacheSize(cDocInfo);
        tmpRCI.m_resourceObj = cDocInfo;
        String[] assocInfo = { cDocPath, cVaultPath };
        tmpRCI.m_associatedInfo = assocInfo;
        ResourceCacheState.addTimedTemporaryCache(cacheKey, tmpRCI, currentTS);
        // m_agedTS is set after the add, so requests in the first five seconds after the load are
        // served without a disk check.
        tmpRCI.m_agedTS = currentTS + ageStep;
      }
    }

    // Example: isPrimary true stores the vault path under webPathKey, false stores the web path; a
    // null webPathKey skips the put.
    String webPathValue = (isPrimary == true) ? cVaultPath : cDocPath;
    if (webPathKey != null)
    {
      binder.putLocal(webPathKey, webPathValue);
    }

    // Hand out a shallow clone so that the caller can move the current row
    // without touching the cached result set.
    if (cDocInfo != null)
    {
      binder.addResultSet("DOC_INFO", cDocInfo.shallowClone());
    }

    // The info was freshly loaded, so drop any expanded values cached
    // for this item.
    if (bInCache == false)
    {
      // Only the ID-lookup path reaches here with bInCache false; cache hits and the indexed-query
      // path keep the dependent caches.
      SSIncludeXml.freeCachedDom(dDocName);
      SSWebsiteObjectCache.freeCachedWebsiteObject(dDocName);
    }

    return true;
  }

  /**
   * Cache sizing settings from the environment. Defaults: no per-item computation, a 0.1
   * multiplier, a floor of 2000, and per-string, column, row and cell overheads added on top of
   * twice each string length.
   */
  public static boolean m_bComputeCacheSize =
    SharedObjects.getEnvValueAsBoolean("SSComputeDocInfoCacheSize", false);
  public static long    m_cacheSizeLowerBound =
    SharedObjects.getEnvironmentInt("SSDocInfoCacheLowerBound", 2000);
  public static double  m_cacheSizeMultiplier =
    NumberUtils.parseDouble(SharedObjects.getEnvironmentValue("SSDocInfoCacheMultiplier"),
                            (float).1);
  public static int     m_cacheStringMultiplier =
    SharedObjects.getEnvironmentInt("SSDocInfoCacheStringMultiplier", 2);
  public static int     m_cacheStringOverhead =
    SharedObjects.getEnvironmentInt("SSDocInfoCacheStringOverhead", 24);
  public static int     m_cacheColumnOverhead =
    SharedObjects.getEnvironmentInt("SSDocInfoCacheColumnOverhead", 40);
  public static int     m_cacheRowOverhead =
    SharedObjects.getEnvironmentInt("SSDocInfoCacheRowOverhead", 24);
  public static int     m_cacheCellOverhead =
    SharedObjects.getEnvironmentInt("SSDocInfoCacheCellOverhead", 12);

  /**
   * Estimates the memory a result set takes in the cache. With computation off the raw sum is 0
   * and the result is always the lower bound. Worked example with the defaults: one field named
   * dDocName (8 chars) costs 8*2+24+40=80, one row adds 24, and one 10-char cell adds
   * 10*2+24+12=56, for 160; times 0.1 gives 16, which is raised to 2000. The current row is
   * restored after the scan.
   */
  public static long getResultSetCacheSize(DataResultSet crs)
  {
    long cacheSize = 0;
    if (m_bComputeCacheSize == true)
    {
      int i;
      int currRow = crs.getCurrentRow();
      int numFields = crs.getNumFields();

      // First, compute the header overhead
      for (i = 0; i < numFields; i++)
      {
        String tmpStr = crs.getFieldName(i);
        if (tmpStr != null)
        {
          cacheSize += tmpStr.length() * m_cacheStringMultiplier + m_cacheStringOverhead;
        }

        // Add the column cost
        cacheSize += m_cacheColumnOverhead;
      }

      // Add the row overhead cost.
      cacheSize += crs.getNumRows() * m_cacheRowOverhead;

      // Now, loop over all the cells.
      for (crs.first(); crs.isRowPresent() != false; crs.next())
      {
        for (i = 0; i < numFields; i++)
        {
          String tmpStr = crs.getStringValue(i);
          cacheSize += tmpStr.length() * m_cacheStringMultiplier + m_cacheStringOverhead;

          // Add the cell overhead
          cacheSize += m_cacheCellOverhead;
        }
      }

      crs.setCurrentRow(currRow);
    }

    cacheSize = (long)(cacheSize * m_cacheSizeMultiplier);
    if (cacheSize < m_cacheSizeLowerBound)
    {
      cacheSize = m_cacheSizeLowerBound;
    }

    // The trace reads dDocName from the current row, which the scan restored.
    if (SystemUtils.isActiveTrace("jalvivex-docinfocache"))
    {
      String tmpStr = crs.getStringValueByName("dDocName");

      SystemUtils.trace("jalvivex-docinfocache", "dDocName=" + tmpStr +
                      ", CacheSize=" + cacheSize);
    }
    return cacheSize;
  }

  public static String getDocInfoCacheKey(String docName)
  {
    return "infoname://" + docName;
  }

  /**
   * Looks up one value for an item in a scratch binder, so the caller's binder is untouched. The
   * DOC_INFO column wins; when it yields null, a scratch binder local of the same name is tried.
   * Any exception is logged and yields null.
   */
  public static String getDocInfoValue(Service service, String docName,
                                       String key, boolean isLatest)
  {
    String val = null;
    try
    {
      DataBinder tmpBinder = new DataBinder();
      boolean isOK = getDocInfoEx(docName, service, tmpBinder, false,
                                  null, isLatest, true);
      if (isOK == true)
      {
        ResultSet infoRS = tmpBinder.getResultSet("DOC_INFO");
        if (infoRS != null && !infoRS.isEmpty() && infoRS.first())
        {
          val = ResultSetUtils.getValue(infoRS, key);
        }
        if (val == null)
        {
          val = tmpBinder.getLocal(key);
        }
      }
    }
    catch (Exception e)
    {
      SystemUtils.dumpException(null, e);
    }
    return val;
  }

  /**
   * Same lookup, with the latest-or-released choice taken from the request's mode flags.
   */
  public static String getDocInfoValue(Service service, DataBinder binder,
                                       String docName, String key)
  {
    boolean isLatest = computeUseLatestDocInfo(binder);
    return getDocInfoValue(service, docName, key, isLatest);
  }

  public static boolean isDocInfoCached(String docName)
  {
    boolean inCache = false;

    String cacheKey = getDocInfoCacheKey(docName);
    long currentTS = new Date().getTime();

    ResourceCacheInfo rci = ResourceCacheState.getTemporaryCache(cacheKey,
                                                                 currentTS);
    if (rci != null)
    {
      inCache = true;
    }
    return inCache;
  }

/**
 * This method takes a friendly name for a document and returns the dDocName if the
 * supplied name is not a dDocName; if the string cannot be mapped to a dDocName, then
 * the original friendly name is returned as is.
 *
 * @param service         - the service object we do queries with.
 * @param binder          - the binder that has the various binder variables like "isLatest"
 * @param friendlyName    - the value to be mapped.
 */
  static public String getDocNameFromFriendlyName(Service service,
                                                  DataBinder binder,
                                                  String friendlyName)
      throws DataException
  {
    // Without an SSUrlFieldName setting friendly names are disabled and every input is returned as
    // is.
    String urlFieldName = getFriendlyNameFieldName();

    if (urlFieldName == null || urlFieldName.length() == 0)
    {
      return friendlyName;
    }

    // Same three-step mode test as computeUseLatestDocInfo, checked in the same order.
    boolean isLatest = false;

    String tmpStr = binder.getLocal(SS_CONTRIBUTOR);
    if ((tmpStr != null) && (tmpStr.length() > 0))
    {
      isLatest = StringUtils.convertToBool(tmpStr, false);
    }

    if (isLatest == false)
    {
      tmpStr = binder.getLocal(SS_PREVIEWID);
      if ((tmpStr != null) && (tmpStr.length() > 0))
      {
        isLatest = true;
      }
    }

    if (isLatest == false)
    {
      tmpStr = binder.getLocal("preparePreviewCalling");
      if ((tmpStr != null) && (tmpStr.length() > 0))
      {
        isLatest = StringUtils.convertToBool(tmpStr, false);
      }
    }

    // For released requests, a name that already has a doc info cache entry is taken to be a
    // dDocName and skips the friendly-name queries.
    if (isLatest == false)
    {
      boolean isCached = isDocInfoCached(friendlyName);
      if (isCached == true)
      {
        return friendlyName;
      }
    }
    return getDocNameFromFriendlyNameEx(service, binder, friendlyName,
                                        urlFieldName, isLatest);
  }

  static public String getDocNameFromFriendlyNameEx(Service service,
                                                    DataBinder binder,
                                                    String friendlyName,
                                                    String urlFieldName,
                                                    boolean isLatest)
      throws DataException
  {
    // If we cache the data, set the next age time to be 5 seconds later.
    int ageStep = 5 * 1000;  // 5 seconds for friendly name cache

    long currentTS = new Date().getTime();
    String cacheKey = "SSFriendlyDocName://" + friendlyName;

    String returnStr = friendlyName;
    boolean bInCache = false;
    long cacheAge = 0;
    boolean isValid = false;
    long cacheFileTS = 0;
    ResourceCacheInfo docNameRCI = null;
    ResourceCacheInfo docInfoRCI = null;
    if (isLatest == false)
    {
      docNameRCI = ResourceCacheState.getTemporaryCache(cacheKey, currentTS);
    }
    if (docNameRCI != null)
    {
      String tRetStr;
      synchronized (docNameRCI)
      {
        tRetStr = (String)docNameRCI.m_resourceObj;
        docInfoRCI = (ResourceCacheInfo)getDocInfoCacheInfo(service, binder, tRetStr);

        if (docInfoRCI != null)
        {
          synchronized (docInfoRCI)
          {
            // When the object now returned for the name no longer equals the one stored with this
            // entry, the entry is ignored and the queries below run.
            if (docInfoRCI.equals(docNameRCI.m_associatedInfo) == true)
            {
              bInCache = true;
              returnStr = tRetStr;
            }
          }
        }
      }
    }

    if (bInCache == false)
    {
      String searchStr = (friendlyName != null) ? friendlyName : "";
      // The value is passed through createQuotableString before it is placed between single quotes
      // in the SQL below.
      searchStr = StringUtils.createQuotableString(searchStr);
      Workspace ws = service.getWorkspace();
      DataBinder tmpBinder = null;

      boolean isCacheable = false;
      String tmp = "";
      tmpBinder = new DataBinder();
      String docName = "";
      DataResultSet docInfoRS = new DataResultSet();
      if (isLatest == false)
      {
        String query = tmp + "SELECT DocMeta.*, Documents.*, Revisions.* ";

        query += "FROM DocMeta, Documents, Revisions ";
        query += "WHERE (DocMeta.dID = Revisions.dID AND Revisions.dID=Documents.dID) ";
        query += "AND (" + urlFieldName + "='" + searchStr + "') ";
        query += "AND (Revisions.dStatus<>'DELETED') ";
        query += "AND (Revisions.dReleaseState in ('U', 'I', 'Y')) ";
        query += "AND Documents.dIsPrimary<>0";

        ResultSet docRS = createCachedResultSetSQL(query, ws, service);

        if (docRS != null && !docRS.isEmpty())
        {
          int index = ResultSetUtils.getIndexMustExist(docRS, "dDocName");
          docName = docRS.getStringValue(index);

          index = ResultSetUtils.getIndexMustExist(docRS, "dID");
          String idStr = docRS.getStringValue(index);
          docInfoRS.copy(docRS);

          // The match counts only when the current released ID for that name equals the row's ID,
          // so a friendly value matched on a revision other than the current one does not resolve.
          isValid = checkFriendlyNameIDValidity(service, ws, docName, idStr, isLatest);

          if (isValid == true)
          {
            returnStr = docName;
            bInCache = true;
            isCacheable = true;
          }
        }
      }

      // Second query groups matching revisions by dRevClassID and takes the largest dID in each
      // group; the first group's ID is used. The latest variant excludes deleted and expired
      // revisions; the released variant keeps released rows and release states U and I.
      if (bInCache == false)
      {
        ResultSet idRS = null;
        String query;
        if (isLatest == true)
        {
          query = tmp + "SELECT Max(Revisions.dID) AS dID ";
          query += "FROM Revisions, DocMeta, Documents ";
          query += "WHERE( Revisions.dID = Documents.dID AND DocMeta.dID = Documents.dID ) ";
          query += "AND (" + urlFieldName + "='" + searchStr + "') ";
          query += "AND (Revisions.dStatus<>'DELETED' AND Revisions.dStatus<>'EXPIRED') ";
          query += "GROUP BY Revisions.dRevClassID";
          idRS = createCachedResultSetSQL(query, ws, service);
        }
        else
        {
          query = tmp + "SELECT Max(Revisions.dID) AS dID ";
          query += "FROM Revisions, DocMeta, Documents ";
          query += "WHERE( Revisions.dID = Documents.dID AND DocMeta.dID = Documents.dID ) ";
          query += "AND (" + urlFieldName + "='" + searchStr + "') ";
          query += "AND (Revisions.dStatus='RELEASED' OR Revisions.dReleaseState in ('U','I')) ";
          query += "GROUP BY Revisions.dRevClassID";

          idRS = createCachedResultSetSQL(query, ws, service);
        }

        // No match returns the input unchanged, so the caller treats it as a dDocName.
        if (idRS == null || idRS.isRowPresent() == false)
        {
          return returnStr;
        }

        int index = ResultSetUtils.getIndexMustExist(idRS, "dID");
        String idStr = idRS.getStringValue(index);

        tmpBinder.putLocal("dID", idStr);

        ResultSet infoRS = createCachedResultSet("QdocInfo", "dID", idStr, ws, service);
        index = ResultSetUtils.getIndexMustExist(infoRS, "dDocName");
        String dName = infoRS.getStringValue(index);
        docInfoRS.copy(infoRS);

        isValid = checkFriendlyNameIDValidity(service, ws, dName, idStr, isLatest);

        if (isValid == false)
        {
          return returnStr;
        }

        returnStr = dName;
        // Only the latest variant checks access; without access the lookup is repeated for
        // released revisions.
        if (isLatest == true)
        {
          boolean hasAccess = false;
          try
          {
            hasAccess = service.checkAccess(binder, docInfoRS, 1);
          }
          catch (Exception e)
          {

          }
          if (hasAccess == false)
          {
            // Fall back to the released revisions.
            return getDocNameFromFriendlyNameEx(service, binder, friendlyName,
                                                urlFieldName, false);
          }
        }

      }

      // Only a released match from the first query is cached; the entry stores the doc info cache
      // object for the resolved name so later reads can compare it.
      if (isCacheable == true)
      {
        if (docInfoRCI == null)
        {
          docInfoRCI = (ResourceCacheInfo)getDocInfoCacheInfo(service, binder, returnStr);
        }
        ResourceCacheInfo tmpRCI = new ResourceCacheInfo(cacheKey,
                                        "SSFriendlyDocNameRecord", tmp);
        tmpRCI.m_lastLoaded = cacheFileTS;
        // Fixed size estimate, since the entry holds only a short name string.
        tmpRCI.m_size = 10 * 30;
        tmpRCI.m_resourceObj = returnStr;
        tmpRCI.m_associatedInfo = docInfoRCI;
        ResourceCacheState.addTimedTemporaryCache(cacheKey, tmpRCI, currentTS);
        tmpRCI.m_agedTS = currentTS + ageStep;
      }
    }
    return returnStr;
  }

  /**
   * Asks DocumentInfoCacheUtils to load the latest released DOC_INFO for the name into the given
   * binder and, when that succeeds, returns the service's docCacheInfo cached object. Failures of
   * either exception type yield null.
   */
  public static Object getDocInfoCacheInfo(Service service, DataBinder binder, String dDocName)
  {
    Object retVal = null;
    try
    {
      if (DocumentInfoCacheUtils.getLatestReleasedDocInfo(dDocName, binder,
          "DOC_INFO", null, null, false, System.currentTimeMillis(),
          service.getWorkspace(), service))
      {
        retVal = service.getCachedObject("docCacheInfo");
      }
    }
    catch (ServiceException ex)
    {
    }
    catch (DataException ex)
    {
    }
    return retVal;
  }

  /**
   * This method takes dDocName for an item and returns the associated friendly
   * name for it. If a friendly name is not defined, then the original string
   * is returned.
   *
   * @param service - the service object we do queries with.
   * @param binder          - the binder that has the various binder variables like "isLatest"
   * @param dDocName    - the value to be mapped.
   */
  static public String getFriendlyNameFromDocName(Service service,
                                                  DataBinder binder,
                                                  String dDocName)
  {
    String friendlyName = dDocName;

    try
    {
      // We can get both the data file web URL and a possible friendly value
      // from the getDocInfo method.
      boolean isOK = getDocInfo(dDocName, service, binder, false, null);
      if (isOK == true)
      {
        // getDocInfo has put its DOC_INFO into the caller's binder and cleared its workflow
        // variables; those side effects remain after this method returns.
        ResultSet infoRS = binder.getResultSet("DOC_INFO");

        if (infoRS != null)
        {
          boolean inSet = infoRS.first();

          if (inSet == true)
          {
            friendlyName = getFriendlyNameFromDocName(infoRS, dDocName);
          }
        }
      }
    }
    catch (ServiceException e)
    {
      friendlyName = dDocName;
    }
    catch (DataException e)
    {
      friendlyName = dDocName;
    }
    return friendlyName;
  }

  /**
   * Reads the configured friendly field from the current row; a missing setting, a missing value
   * or an empty value keeps dDocName.
   */
  static public String getFriendlyNameFromDocName(ResultSet docInfoRS,
                                                  String dDocName)
  {
    String friendlyName = dDocName;

    String urlFieldName = getFriendlyNameFieldName();
    if (urlFieldName != null)
    {
      String tmpStr = ResultSetUtils.getValue(docInfoRS, urlFieldName);
      if (tmpStr != null && tmpStr.length() > 0)
      {
        friendlyName = tmpStr;
        if (SystemUtils.m_verbose)
        {
          SystemUtils.trace("jalvivex-urls",
                        "getFriendlyNameFromDocName: Mapping dDocName '" + dDocName +
                        "' to friendly name '" + friendlyName + "'");
        }
      }
    }

    return friendlyName;
  }

  /**
   * Resets the five workflow condition flags and removes the three workflow step locals, giving
   * each lookup a clean slate before doWorkflowComputation may set them again.
   */
  protected static void clearWorkflowVariables(Service service, DataBinder binder)
  {
    service.setConditionVar("AllowCheckin", false);
    service.setConditionVar("AllowCheckout", false);
    service.setConditionVar("AllowReview", false);
    service.setConditionVar("HasApproved", false);
    service.setConditionVar("IsStaging", false);

    binder.removeLocal("dWfName");
    binder.removeLocal("dWfStepType");
    binder.removeLocal("dWfStepName");
  }

  /**
   * Copies workflow flags and step locals from a helper service into the request's service and
   * binder. The target is cleared first, so a step local absent in the source ends up absent in
   * the target instead of keeping an old value.
   */
  protected static void copyWorkflowVariables(Service fromService,
                                              DataBinder fromBinder,
                                              Service toService,
                                              DataBinder toBinder)
  {
    clearWorkflowVariables(toService, toBinder);

    boolean allowCheckin = fromService.isConditionVarTrue("AllowCheckin");
    boolean allowCheckout = fromService.isConditionVarTrue("AllowCheckout");
    boolean allowReview = fromService.isConditionVarTrue("AllowReview");
    boolean hasApproved = fromService.isConditionVarTrue("HasApproved");
    boolean isStaging = fromService.isConditionVarTrue("IsStaging");
    String  wfName = fromBinder.getLocal("dWfName");
    String wfStepType = fromBinder.getLocal("dWfStepType");
    String wfStepName = fromBinder.getLocal("dWfStepName");

    toService.setConditionVar("AllowCheckin", allowCheckin);
    toService.setConditionVar("AllowCheckout", allowCheckout);
    toService.setConditionVar("AllowReview", allowReview);
    toService.setConditionVar("HasApproved", hasApproved);
    toService.setConditionVar("IsStaging", isStaging);

    if (wfName != null)
    {
      toBinder.putLocal("dWfName", wfName);
    }
    if (wfStepType != null)
    {
      toBinder.putLocal("dWfStepType", wfStepType);
    }
    if (wfStepName != null)
    {
      toBinder.putLocal("dWfStepName", wfStepName);
    }
  }

  /**
   * Runs the SS_COMPUTE_WF_INFO service on a separate binder seeded with the current DOC_INFO row,
   * the requesting user and IsWorkflowInfo=1, then copies its workflow results back. The helper
   * shares the caller's workspace and user data and passes the global security check first. Errors
   * are printed and leave the cleared workflow state in place.
   */
  protected static void doWorkflowComputation(Service service,
                                              DataResultSet docInfo,
                                              DataBinder binder)
  {
    try
    {
      String dUser = binder.getActiveValue("dUser");

      Properties docInfoProps = docInfo.getCurrentRowProps();
      DataBinder wfBinder = new DataBinder();
      wfBinder.setLocalData(docInfoProps);
      wfBinder.putLocal("dUser", dUser);
      wfBinder.putLocal("IsWorkflowInfo", "1");

      try
      {
        String serviceName = "SS_COMPUTE_WF_INFO";
        ServiceData serviceData =  ServiceManager.getFullService(serviceName);
        if (serviceData == null)
        {
          String errMsg = LocaleUtils.encodeMessage("csNoServiceDefined", null, serviceName);
          throw new DataException(errMsg);
        }

        UserData userData = service.getUserData();
        Workspace ws = service.getWorkspace();
        Service workflowService = ServiceManager.createService(serviceData.m_classID, ws, null, wfBinder, serviceData);
        workflowService.setSendFlags(true, true);
        workflowService.initDelegatedObjects();
        workflowService.setUserData(userData);
        workflowService.globalSecurityCheck();
        workflowService.doActions();
        copyWorkflowVariables(workflowService, wfBinder, service, binder);

      }
      catch (ServiceException ex)
      {
        System.out.println(ex.getMessage());
      }
      catch (DataException ex)
      {
        System.out.println(ex.getMessage());
      }
    }
    catch (DataException ex)
    {
      System.out.println(ex.getMessage());
    }
  }

  /**
   * Publishes a preview copy of a file for an item and returns the destination path. The item's
   * web path is looked up in latest mode, a preview folder named after a new or a given previewId
   * is created beside it, the metadata binding is written or checked, the preview table row is
   * added or updated, and the file is copied in. The previewId stays in the binder for the caller.
   */
  static public String preparePreviewFile(Service service, String dDocName,
                                          String previewFile)
      throws ServiceException, DataException
  {
    DataBinder binder = service.getBinder();
    String webFilePath = null;
    try
    {
      // preparePreviewCalling makes computeUseLatestDocInfo choose the latest revision, so the
      // preview targets the newest web path.
      binder.putLocal("preparePreviewCalling", "1");
      // The web path lands in the binder local webPathKey; a data error becomes a localized
      // no-web-file error.
      boolean isOK = getDocInfo(dDocName, service, binder, false, "webPathKey");
      if (isOK)
      {
        webFilePath = binder.getLocal("webPathKey");
      }
    }
    catch (DataException e)
    {
      String errMsg = LocaleUtils.encodeMessage("csSSFailedPreviewNoWebFile", null, dDocName);
      throw new ServiceException(errMsg);
    }
    if (webFilePath == null || webFilePath.equals(""))
    {
      String errMsg = LocaleUtils.encodeMessage("csSSFailedPreviewNoWebFile", null, dDocName);
      throw new ServiceException(errMsg);
    }

    String cacheFolder = null;

    String previewId = binder.getLocal(SS_PREVIEWID);

    // With no previewId, getPreviewFolderName fills newId with a freshly generated unused id.
    if (previewId == null || previewId.length() == 0)
    {
      StringBuffer newId = new StringBuffer(32);
      cacheFolder = getPreviewFolderName(newId, webFilePath, true);
      previewId = newId.toString();
    }
    else
    {
      // The special value "0" is reserved and can't be used for a preview.
      if (previewId.equals("0"))
      {
        throw new ServiceException("!csSSUsingReservedPreviewId");
      }

      // Generate the name of the cache folder
      // to hold the web page we are about to
      // transfer.
      cacheFolder = getPreviewFolder(previewId, webFilePath, true);
    }

    // Runs before the copy, so a user-binding mismatch throws before any file reaches the preview
    // folder; the folder itself was already created above.
    writePreviewMetadata(service, previewId);

    // Any tilde suffix in the web file name is cut off first, as getPreviewFileName describes.
    String fileName = getPreviewFileName(webFilePath);

    String previewPath = cacheFolder + fileName;

    updatePreviewTable(service, cacheFolder, previewId);

    FileUtils.copyFile(new File(previewFile), new File(previewPath), true);

    // Save the previewId value in the binder for later use!
    binder.putLocal(SS_PREVIEWID, previewId);

    // Final thing, clear our cache of any loaded values for this asset!
    SSIncludeXml.freeCachedDom(dDocName);
    SSWebsiteObjectCache.freeCachedWebsiteObject(dDocName);

    return previewPath;
  }

  /**
   * Keeps one row per preview directory: inserts when QssPreviewCacheByDir finds none, otherwise
   * updates that row with the id and the current ODBC date.
   */
  public static void updatePreviewTable(Service service, String cacheFolderName,
                                        String previewId)
      throws DataException
  {
    DataBinder binder = new DataBinder();
    binder.putLocal("dPreviewDir", cacheFolderName);
    binder.putLocal("dPreviewId", previewId);
    binder.putLocal(SS_PREVIEW_METADATA_DATE, LocaleUtils.formatODBC(new Date()));

    Workspace ws = service.getWorkspace();
    ResultSet rs = ws.createResultSet("QssPreviewCacheByDir", binder);
    if (rs == null || rs.isRowPresent() == false)
    {
      ws.execute("IssPreviewCacheItem", binder);
    }
    else
    {
      ws.execute("UssPreviewCacheItem", binder);
    }
  }

  /**
   * Returns the preview folder beside webFilePath, with a trailing slash, creating it when
   * createIt is set. An empty previewId buffer is filled with a random id, regenerated until
   * neither its folder nor its metadata file exists; a non-empty one is validated and used as is.
   * Example: directory D and id abc give D/~ssabc/.
   */
  protected static String getPreviewFolderName(StringBuffer previewId,
                                               String webFilePath,
                                               boolean createIt)
      throws ServiceException
  {
    String pfFolder = FileUtils.getDirectory(webFilePath);

    // The previewId becomes part of a folder name, so make sure it is
    // a valid, reasonably sized id.
    checkPreviewIdValidity(previewId.toString());
    // An empty buffer passes the validity check above, which skips empty ids, and is filled here.
    if (previewId.toString().equals(""))
    {
      previewId.append(generatePreviewId());

      String previewPathSegment = getPreviewPathSegment(previewId.toString());
      String previewfolderName = pfFolder + "/" + previewPathSegment;
      File pfolder = new File(previewfolderName );

      // Generate new ids until neither a preview folder nor preview
      // metadata uses the id.
      while ((pfolder.isDirectory())
              || (getPreviewMetadataFile(previewId.toString()).exists()))
      {
          previewId.delete(0, previewId.length());  // Blow away any previous version
          previewId.append(generatePreviewId());
          
          previewPathSegment = getPreviewPathSegment(previewId.toString());
          previewfolderName = pfFolder + "/" + previewPathSegment;
          pfolder = new File(previewfolderName);
      }
    }

    String fName = pfFolder + "/" +
                   getPreviewPathSegment(previewId.toString());

    if (createIt == true)
    {
      FileUtils.checkOrCreateDirectory(fName, 1);
    }

    // Return the cache folder with the trailing slash.
    return fName + "/";
  }
  
  /**
   * Builds the ~ss-prefixed folder name for an id; unlike checkPreviewIdValidity it rejects null
   * and empty ids.
   */
  public static String getPreviewPathSegment(String previewId)
      throws ServiceException
  {
    if ((previewId == null) || (previewId.length() == 0))
    {
        throw new ServiceException("!csSSInvalidPreviewId");
    }
    checkPreviewIdValidity(previewId);
    return "~ss" + previewId;
  }

  protected static String getPreviewFolder(String previewId, String webFilePath,
                                           boolean createIt)
      throws ServiceException
  {
    return getPreviewFolderName(new StringBuffer(previewId), webFilePath, createIt);
  }

  /**
   * Each of the 25 characters is drawn independently from 36 symbols, giving 36^25 possible ids.
   */
  protected static String generatePreviewId()
  {
    StringBuffer newId = new StringBuffer(SS_PREVIEW_ID_LENGTH);
    for (int i = 0; i < SS_PREVIEW_ID_LENGTH; i++)
    {
      newId.append(SS_PREVIEW_ID_ALPHABET.charAt(
        m_previewRandom.nextInt(SS_PREVIEW_ID_ALPHABET.length())));
    }
    return newId.toString();
  }
  
  /**
   * Metadata files sit under the vault directory in ~sspreviews/, apart from the preview folders
   * themselves.
   */
  public static String getPreviewMetadataDir()
  {
      String vaultDir = FileUtils.directorySlashes(DirectoryLocator.getVaultDirectory());
      return vaultDir + "~sspreviews/";
  }
  
  /**
   * Validates before building the name because the id becomes a file name; id abc maps to abc.hda
   * in the metadata directory.
   */
  protected static File getPreviewMetadataFile(String previewId)
      throws ServiceException
  {
      checkPreviewIdValidity(previewId);
      String pfMetaDir = getPreviewMetadataDir();
      String previewMetadataFileName = previewId + ".hda";
      return new File(pfMetaDir + previewMetadataFileName);
  }
  
  /**
   * Requests with no user data or an empty user name all use the name anonymous, so they share one
   * binding.
   */
  protected static String getPreviewUserName(Service service)
  {
      String previewUserName = "anonymous";
      if (service != null)
      {
        UserData userData = service.getUserData();
        if ((userData != null) && (userData.m_name != null) && (userData.m_name.length() > 0))
        {
            previewUserName = userData.m_name;
        }
      }
      return previewUserName;
  }

  /**
   * Binds a preview id to the current user. An existing metadata file is accepted when its user
   * matches ignoring case; a mismatch or an unreadable file denies access. A new id gets a
   * metadata file holding id, user and creation date. With SSAllowUnboundPreviewIds set, nothing
   * is checked or written.
   */
  public static void writePreviewMetadata(Service service, String previewId)
      throws ServiceException
  {
      // Check again, the id is used as a file name below.
      checkPreviewIdValidity(previewId);
      if (m_bAllowUnboundPreviewIds)
      {
          return;
      }
      String previewUserName = getPreviewUserName(service);

      // An existing metadata file must be bound to the same user.
      if (getPreviewMetadataFile(previewId).exists())
      {
          // Make sure it has the proper binding. If not, don't allow use of this preview folder.
          try
          {
              DataBinder previewData = readPreviewMetadata(previewId);
              String existingUser = previewData.getLocal(SS_PREVIEW_METADATA_USER);
              if ((existingUser != null) && (existingUser.equalsIgnoreCase(previewUserName)))
              {
                  // The existing metadata file is bound correctly. Just return.
                  return;
              }
          }
          catch (ServiceException e)
          {
              // Not able to read the preview metadata file means we are not able to use that
              // preview folder. Just throw the not allowed exception as if there were a mismatch.
              throwPreviewAccessDenied(service);
          }
          // Reached after a mismatch; throwPreviewAccessDenied always throws, so the write below
          // runs only for ids without a metadata file.
          throwPreviewAccessDenied(service);
      }

      String pfMetaDir = getPreviewMetadataDir();
      FileUtils.checkOrCreateDirectory(pfMetaDir, 2);
      String previewMetadataFileName = previewId + ".hda";
      DataBinder previewData = new DataBinder();
      previewData.putLocal(SS_PREVIEW_METADATA_ID, previewId);
      previewData.putLocal(SS_PREVIEW_METADATA_USER, previewUserName);
      previewData.putLocal(SS_PREVIEW_METADATA_DATE, LocaleUtils.formatODBC(new Date()));
      boolean writeSucceeded = ResourceUtils.serializeDataBinder(
              pfMetaDir, previewMetadataFileName, previewData, true, false);
      if (!writeSucceeded)
      {
          throw new ServiceException("Failed to write Site Studio preview metadata.");
      }
  }

  /**
   * Loads id.hda from the metadata directory; a missing or unreadable file throws, which callers
   * treat as a failed match.
   */
  protected static DataBinder readPreviewMetadata(String previewId)
      throws ServiceException
  {
      DataBinder previewMetadata = new DataBinder();
      boolean successfulLoad = ResourceUtils.serializeDataBinder(
              getPreviewMetadataDir(), previewId + ".hda", previewMetadata, false, false);
      if (!successfulLoad)
      {
          throw new ServiceException("Missing Site Studio preview metadata.");
      }
      return previewMetadata;
  }

  /**
   * Grants access when the metadata names this id and the current user (ignoring case). Every
   * other outcome, including a missing file, returns the value of m_bAllowUnboundPreviewIds. An
   * invalid id throws before any file is read.
   */
  public static boolean isPreviewAccessAllowed(Service service, String previewId)
      throws ServiceException
  {
      checkPreviewIdValidity(previewId);
      try
      {
          DataBinder previewData = readPreviewMetadata(previewId);
          String metaPreviewId = previewData.getLocal(SS_PREVIEW_METADATA_ID);
          String metaPreviewUser = previewData.getLocal(SS_PREVIEW_METADATA_USER);
          String serviceUser = getPreviewUserName(service);
          if ((previewId.equals(metaPreviewId))
                  && (metaPreviewUser != null) && (metaPreviewUser.equalsIgnoreCase(serviceUser)))
          {
              return true;
          }
      }
      catch (ServiceException e)
      {
          // We catch the case where there isn't a preview metadata file as failure to match.
          if (m_bAllowUnboundPreviewIds)
          {
              return true;
          }
          else
          {
              return false;
          }
      }
      if (m_bAllowUnboundPreviewIds)
      {
          return true;
      }
      else
      {
          return false;
      }
  }

  /**
   * Removes the id's metadata file; null or empty ids are ignored, and failures, an invalid id
   * included, are only traced.
   */
  public static void deletePreviewMetadata(String previewId)
  {
      try
      {
          if ((previewId != null) && (previewId.length() > 0))
          {
              FileUtils.deleteFile(getPreviewMetadataFile(previewId).getAbsolutePath());
          }
      }
      catch (Exception e)
      {
          SystemUtils.trace("jalvivex",
                  "Failed to delete Site Studio preview metadata for previewId '"
                          + previewId + "': " + e.getMessage());
          return;
      }
  }

  /**
   * Deletes every .hda metadata file last modified at or before expiryTime, measured in
   * milliseconds since the epoch as File.lastModified reports. A missing directory is a no-op and
   * errors are traced, not thrown.
   */
  public static void removeExpiredPreviewMetadata(long expiryTime)
  {
      try
      {
          String previewMetadataFolder = getPreviewMetadataDir();
          File pmFolderFile = new File(previewMetadataFolder);
          if (!pmFolderFile.isDirectory())
          {
              return;
          }
          String[] previewMetadataFiles = FileUtils.getMatchingFileNames(
                  previewMetadataFolder, "*.hda");
          if (previewMetadataFiles == null)
          {
              return;
          }
          for (int i = 0; i < previewMetadataFiles.length; i++)
          {
              File previewMetadata = new File(previewMetadataFolder + previewMetadataFiles[i]);
              if (previewMetadata.isFile() && (previewMetadata.lastModified() <= expiryTime))
              {
                  FileUtils.deleteFile(previewMetadata.getAbsolutePath());
              }
          }
      }
      catch (Exception e)
      {
          SystemUtils.trace("jalvivex",
                  "Failed to remove expired Site Studio preview metadata: " + e.getMessage());
      }
  }
  
  /**
   * Lets the service ask anonymous users to log in, then throws; this method never returns
   * normally.
   */
  protected static void throwPreviewAccessDenied(Service service)
      throws ServiceException
  {
      if (service != null)
      {
        service.setPromptForLoginIfAnonymous();
      }
      throw new ServiceException(-18, "Preview access denied.");
  }
  
  /**
   * Deletes each listed preview directory, its preview table row and its metadata file. The input
   * is copied first so the loop can walk rows with first and next whatever the result set's type.
   * A database failure stops the loop with a localized error naming the directory; rows with an
   * empty dPreviewDir are skipped.
   */
  static void removePreviewCacheFolder(ResultSet resultSet, Workspace workspace)
    throws DataException, ServiceException
  {
    if ((resultSet == null) || (resultSet.isEmpty() != false))
    {
      return;
    }

    DataResultSet previewInfoRS = new DataResultSet();
    previewInfoRS.copy(resultSet);

    boolean bInSet = previewInfoRS.first();
    while (bInSet == true)
    {
      String previewDir = ResultSetUtils.getValue(previewInfoRS, "dPreviewDir");
      String previewId = ResultSetUtils.getValue(previewInfoRS, "dPreviewId");

      if ((previewDir != null) && (previewDir.length() != 0))
      {
        File previewDirFile = new File(previewDir);
        if (previewDirFile != null)
        {
          if (previewDirFile.isDirectory() != false)
          {
            FileUtils.deleteDirectory(previewDirFile, true);
          }
        }

        DataBinder binder = new DataBinder();
        binder.putLocal("dPreviewDir", previewDir);

        try
        {
          workspace.execute("DssPreviewCacheItem", binder);
          // Metadata is deleted only after its table row, so a failed row delete leaves the
          // metadata file in place.
          deletePreviewMetadata(previewId);
        }
        catch (DataException e)
        {
          String errMsg = LocaleUtils.encodeMessage("csSSFailedRemovePreviewCacheDir", e.getMessage(), previewDir);
          throw new DataException(errMsg);
        }
      }

      bInSet = previewInfoRS.next();
    }
    return;
  }

  // The previewId may contain only the characters 0-9 and a-z.
  public static void checkPreviewIdValidity(String previewId) throws ServiceException
  {
    // Null and empty ids pass unchecked; callers that require an id use getPreviewPathSegment,
    // which rejects them.
    if ((previewId != null) && (previewId.length() > 0))
    {
        int len = previewId.length();
        // Limit the length, the id becomes part of file and folder names.
        if (len > 30)
        {
            throw new ServiceException("!csSSInvalidPreviewId");
        }
        for (int i = 0; i < len; i++)
        {
            char previewIdChar = previewId.charAt(i);
            // Codes 48 to 57 are the digits 0 to 9 and 97 to 122 the lowercase letters a to z, so
            // uppercase letters, dots and slashes all fail and an id never contains a path
            // separator.
            if (((previewIdChar < 48) || (previewIdChar > 57))
                    && ((previewIdChar < 97) || (previewIdChar > 122)))
            {
                throw new ServiceException("!csSSInvalidPreviewId");
            }
        }
    }
  }
  
  /**
   * Example: page~ssabc.hcsp gives page.hcsp; a~b.c.d gives a.c.d, since the cut runs to the first
   * dot after the tilde; page~x with no later dot gives page.
   */
  public static String getPreviewFileName(String webFilePath)
  {
    String fileName = FileUtils.getName(webFilePath);

    // The fileName may contain a previewId in the URL
    // that the system added to allow updating of a specific
    // instance of a URL-addressed asset for preview. We need
    // to chop this off before we do the final write.  We do this
    // by looking for the special chracter and chopping everything
    // from it on up to the final extension.
    int startTrim = fileName.indexOf('~');
    if (startTrim >= 0)
    {
      String newName = fileName.substring(0, startTrim);
      int endTrim = fileName.indexOf('.', startTrim);
      if (endTrim >= 0)
      {
        newName += fileName.substring(endTrim);
      }
      fileName = newName;
    }
    return fileName;
  }

  /**
   * A missing or unparseable StatusCode counts as 0 and so as success; only a negative code fails,
   * and a null binder fails.
   */
  static public boolean commandSucceeded(DataBinder binder)
  {
    boolean b = false;
    if (binder != null)
    {
      String status = binder.getLocal("StatusCode");
      int code = NumberUtils.parseInteger(status, 0);
      if (code < 0)
      {
        b = false;
      }
      else
      {
        b = true;
      }
    }
    return b;
  }

  /**
   * Web layout directory with a trailing separator from directorySlashes; the site and websites
   * helpers below build on it.
   */
  public static String getWeblayoutDir()
  {
    String wDir = SharedObjects.getEnvironmentValue("WeblayoutDir");
    wDir = FileUtils.directorySlashes(wDir);
    return wDir;
  }

  public static String getWebsitesWeblayoutDir()
  {
    String wDir = getWeblayoutDir();
    wDir += WEBSITES_ROOT_FOLDER;
    return wDir;
  }

  /**
   * Example: site s1 yields the web layout directory followed by websites/s1/.
   */
  public static String getSiteWeblayoutDir(String siteName)
  {
    String siteDir = getWebsitesWeblayoutDir();
    siteDir += siteName;
    siteDir = FileUtils.directorySlashes(siteDir);
    return siteDir;
  }

  /**
   * URL counterpart, built from the web root rather than from the file system directory.
   */
  public static String getSiteWeblayoutUrl(String siteName)
  {
    String urlDir = DirectoryLocator.getWebRoot(true);
    urlDir = FileUtils.directorySlashes(urlDir);
    urlDir += WEBSITES_ROOT_FOLDER;
    urlDir += siteName;
    urlDir += "/";
    return urlDir;
  }

  public static String getComponentDir()
  {
    return getComponentDir("JalviVex");
  }

  /**
   * Successful lookups are cached per component name for the life of the class; a failure returns
   * null and is not cached, so the next call tries again.
   */
  public static String getComponentDir(String compName)
  {
    String retStr = m_ComponentDirCache.getProperty(compName);

    if (retStr == null)
    {
      try
      {
        retStr = CompInstallUtils.computeAbsoluteComponentLocation(compName);
        // The parent directory of the computed location is taken, so the stored value names the
        // folder holding it.
        retStr = FileUtils.directorySlashes(FileUtils.getDirectory(retStr));
        m_ComponentDirCache.setProperty(compName, retStr);
      }
      catch (Exception e)
      {
        retStr = null;
        SystemUtils.dumpException(null, e);
      }
    }
    return retStr;
  }

  public static String getComponentSchemaDir()
  {
    return getSupportDir();
  }

  public static String getComponentDataDir()
  {
    String dbDir = DirectoryLocator.getAppDataDirectory();
    dbDir += "JalviVex/";
    return dbDir;
  }
  /**
   * Example with the default source directory: the web layout directory followed by
   * resources/wcm/.
   */
  public static String getContributorDir()
  {
    String dir = getWeblayoutDir();
    dir += "resources/";
    dir += getContributorSourceDir();
    dir = FileUtils.directorySlashes(dir);
    return dir;
  }

  public static String getContributorSourceDir()
  {
    String contributorDir = SharedObjects.getEnvironmentValue("SSContributorSourceDir");

    if ((contributorDir == null) || (contributorDir.length() == 0))
    {
      // Set to default.
      contributorDir = "wcm";
    }

    return contributorDir;
  }

  public static String getSupportDir()
  {
    String compDir = getComponentDir();
    compDir = FileUtils.directorySlashes(compDir);
    compDir += SUPPORT_ROOT_FOLDER;
    compDir = FileUtils.directorySlashes(compDir);
    return compDir;
  }

  public static String getPublishInfoDir()
  {
    String pubDir = DirectoryLocator.getAppDataDirectory();
    pubDir += "JalviVex/publishinfo/";
    return pubDir;
  }

  /**
   * JavaScript escaping for URLs, where single quotes and backslashes get a backslash in front.
   */
  public static String encodeUrlAsJavaScript(String s)
  {
    return encodeStringAsJavaScript(s,false);
  }
  
  /**
   * Escapes a string for a JavaScript literal, or for a regex pattern when forRegex is set.
   * Letters, digits, space and . , _ - ? / pass through; a double quote becomes backslash-quote.
   * Other characters up to 255 become backslash x plus two hex digits, wider ones backslash u plus
   * four, e.g. < becomes \x3c. In regex mode single quotes and backslashes take the hex route with
   * an extra backslash first, so a single quote becomes two backslashes then x27.
   */
  public static String encodeStringAsJavaScript(String s, boolean forRegex)
  {
    int l = s.length();
    char  c;
    String news ="";
    String tmpStr;
    for (int i = 0 ; i < l; i++) {
      c = s.charAt(i);
      if ((c >= 'A' && c <= 'Z') ||
          (c >= 'a' && c <= 'z') ||
          (c >= '0' && c <= '9')) {
        // These are safe
        news += c;
      }
      else if(c == '.' || c == ',' ||
          c == '_' || c == '-' ||
          c == '?' || c == '/' ||
          c == ' ') {
        // These special characters are safe as well
        news += c;
      }
      else if(c == '\''&& forRegex==false){
        news += "\\'";
      }
      else if(c == '"') {
        news += "\\\"";
      }
      else if(c == '\\'&&forRegex==false) {
        news += "\\\\";
      }
      else if(c<=255) { // ANSI char
        // Example: a tab (9) gives 9, padded to 09, so the output is \x09.
        tmpStr = Integer.toString((int)c, HEX);
        int clen = tmpStr.length();
        for (int j = clen; j< 2; j++) tmpStr = "0"+tmpStr;

          // For regex output these characters get an extra backslash.
          if(forRegex && (c=='\"'||c=='\n'||c=='\r'||c=='\''||c=='\\')){
            news+="\\";
          }
          news += "\\x"+tmpStr;
        
      }
      else {
        tmpStr = Integer.toString((int)c, HEX);
        int clen = tmpStr.length();
        for (int j = clen; j< 4; j++) tmpStr = "0"+tmpStr;
         news += "\\u" +tmpStr;
      }
    }
    return news;
  }

  /**
   * Returns false only when ssLatestID is set and the first DOC_INFO row has a different non-null
   * dID; with no ssLatestID, no DOC_INFO row or no dID it returns true. getDocInfoEx2 leaves
   * ssLatestID set when it falls back to the released revision, which is how this detects that
   * case.
   */
  public static boolean isDocInfoForLatest(DataBinder binder)
  {
    boolean isForLatest = true;
    String ssLatestID = binder.getLocal("ssLatestID");
    if (ssLatestID != null)
    {
      // We have the latest ID for the content requested, compare it
      // with the doc info.
      ResultSet docInfo = binder.getResultSet("DOC_INFO");

      if ((docInfo != null) && (docInfo.first()))
      {
        String docInfoRevID = ResultSetUtils.getValue(docInfo, "dID");

        // If we found a RevID look to see if we match
        if ((docInfoRevID == null) || (docInfoRevID.equals(ssLatestID)))
        {
          isForLatest = true;
        }
        else
        {
          isForLatest = false;
        }
      }
    }
    return isForLatest;
  }

  /**
   * CollectionMeta names the field directly, without the x prefix that the getters below add.
   */
  protected static String getCustomCollectionIDName()
  {
    String value = SharedObjects.getEnvironmentValue("CollectionMeta");

    if (value == null)
    {
      value = "xCollectionID";
    }

    return value;
  }

  /**
   * A configured name gets an x prefix: SSWebsiteIDFieldName=WebsiteID yields xWebsiteID, the same
   * as the default.
   */
  protected static String getWebsiteIDName()
  {
    String name = SharedObjects.getEnvironmentValue("SSWebsiteIDFieldName");
    if (name == null)
    {
      name = "xWebsiteID";
    }
    else
    {
      name = "x" + name;
    }

    return name;
  }

  public static String getWebsiteObjectTypeName()
  {
    String name = SharedObjects.getEnvironmentValue("SSObjectTypeFieldName");
    if (name == null)
    {
      name = "xWebsiteObjectType";
    }
    else
    {
      name = "x" + name;
    }
    return name;
  }

  public static String getWebsitesName()
  {
    String currentID = SharedObjects.getEnvironmentValue("SSWebsitesFieldName");
    if (currentID == null)
    {
      currentID = "xWebsites";
    }
    else
    {
      currentID = "x" + currentID;
    }
    return currentID;
  }

  public static String getDontShowInListsForWebsitesName()
  {
    String dontShowInListsForWebsitesId = SharedObjects.getEnvironmentValue("SSDontShowInListsForWebsitesFieldName");
    if (dontShowInListsForWebsitesId == null)
    {
      dontShowInListsForWebsitesId = "xDontShowInListsForWebsites";
    }
    else
    {
      dontShowInListsForWebsitesId = "x" + dontShowInListsForWebsitesId;
    }
    return dontShowInListsForWebsitesId;
  }

  public static String getWebsiteSectionName()
  {
    String name = SharedObjects.getEnvironmentValue("SSWebsiteSectionFieldName");
    if (name == null)
    {
      name = "xWebsiteSection";
    }
    else
    {
      name = "x" + name;
    }
    return name;
  }

  public static String getRegionDefinitionName()
  {
    String name = SharedObjects.getEnvironmentValue("SSRegionDefinitionFieldName");
    if (name == null)
    {
      name = "xRegionDefinition";
    }
    else
    {
      name = "x" + name;
    }
    return name;
  }

  /**
   * Unlike the other field-name getters this has no default: with SSUrlFieldName unset it returns
   * null, which disables friendly-name mapping in the callers above.
   */
  public static String getFriendlyNameFieldName()
  {
    String name = SharedObjects.getEnvironmentValue("SSUrlFieldName");
    if (name != null)
    {
      name = "x" + name;
    }
    return name;
  }

  /**
   * True only for a non-empty string of ASCII letters, digits and underscores; null and empty give
   * false.
   */
  protected static boolean isLegalCustomPropertyName(String whichValue)
  {
    boolean bAns = false;

    if ((whichValue != null) && (whichValue.length() > 0))
    {
      bAns = true;
      int cnt = whichValue.length();
      for (int i = 0; i < cnt; i++)
      {
        char cVal = whichValue.charAt(i);
        if ((cVal < 'A' || cVal > 'Z') && (cVal < 'a' || cVal > 'z') &&
            (cVal < '0' || cVal > '9') && cVal != '_')
        {
          return false;
        }
      }
    }
    return bAns;
  }

  public static String checkAccessPrepareMenu(UserData userData,
      Service service, DataBinder binder, String dDocName, String allRegions)
      throws ServiceException
  {
    String status = "no";

    // Always want to use this!
    binder.putLocal("contributorImage", "MiredexDot_edit.gif");

    // Set later on if the WORKFLOW_EDIT_APPROVE service is to be used
    // for approving.
    binder.removeLocal("useEditApproveService");

    // Additional flag to let call sites know if the data file is in a workflow.
    binder.removeLocal("isDataFileInWorkflow");

    // Additional flag about the checked out state of the document.
    binder.removeLocal("isDataFileCheckedOut");

    boolean bCheckPermission = false;
    ResultSet docInfo = null;
    if ((dDocName != null) && (dDocName.length() > 0))
    {
      // Makes the doc info lookup bypass the cached doc info.
      binder.putLocal("contributorCheckAccess", "1");
      try
      {
        // Set a flag in order to make sure we will compute the workflow
        // step information and get that passed along into docInfo.
        binder.putLocal("ssComputeDocWorkflowInfo", "1");
        boolean isOK = getDocInfo(dDocName, service, binder, false, null);
        if (isOK == true)
        {
          docInfo = binder.getResultSet("DOC_INFO");
          if ((docInfo != null) && (docInfo.first() == true))
          {
            try
            {
              bCheckPermission = service.checkAccess(binder, docInfo, 1);
            }
            catch (Exception e)
            {
              bCheckPermission = false;
            }
          }
        }
      }
      catch (DataException e)
      {
        bCheckPermission = false;
      }
      finally
      {
        // Always remove workflow computation indicator!!
        binder.removeLocal("ssComputeDocWorkflowInfo");
      }
    }

    try
    {
      // Example: allRegions EISVN without access leaves permRegions SVN.
      if (bCheckPermission == false)
      {
        String permRegions = "";
        if (allRegions.indexOf("S") >= 0)
        {
          permRegions += "S";
        }
        if (allRegions.indexOf('V') >= 0)
        {
          permRegions += 'V';
        }
        if (allRegions.indexOf('N') >= 0)
        {
          permRegions += 'N';
        }

        if (permRegions.length() != 0)
        {
          boolean[] isInWorkflow = new boolean[1];
          String xmlDataIsland =
              createActionsDataIsland(service, binder, "", permRegions,
                                      isInWorkflow);
          // Set this for later readout.
          binder.putLocal("actionsXmlDataIsland", xmlDataIsland);

          if (xmlDataIsland.length() > 0)
          {
            status = "ok";
          }
        }
      }
      else
      {
        // The flag ends up true only when the item is checked out and dCheckoutUser differs from
        // the current user's name.
        boolean isCheckedOutByMe = StringUtils.convertToBool(ResultSetUtils.getValue(docInfo, "dIsCheckedOut"), false);
        if (isCheckedOutByMe & userData.m_name.equals(ResultSetUtils.getValue(docInfo, "dCheckoutUser")))
        {
          isCheckedOutByMe = false;
        }
        if (isCheckedOutByMe)
        {
          binder.putLocal("contributorImage", "MiredexDot_locked.gif");
          status = "locked";

          // Additional flag to let call sites know if the data file is checked out.
          binder.putLocal("isDataFileCheckedOut", "1");

          // The item is checked out by another user, so only the
          // information action is offered.
          if (allRegions.indexOf('I') >= 0)
          {
            String xmlDataIsland = createActionsDataIsland(service, binder, dDocName, "I", new boolean[1]);
            // Important to set this for later readout.
            binder.putLocal("actionsXmlDataIsland", xmlDataIsland);
            if (xmlDataIsland.length() > 0)
            {
               status = "ok";
            }
          }
        }
        else
        {
          // See if this object is in a workflow. If so, then usually the
          // image says we are in a workflow.
          boolean[] isInWorkflow = new boolean[1];
          String xmlDataIsland =
              createActionsDataIsland(service, binder, dDocName, allRegions,
                                      isInWorkflow);

          // Set this for later readout. This is the UI that is going to
          // be displayed.
          binder.putLocal("actionsXmlDataIsland", xmlDataIsland);
          if (xmlDataIsland.length() > 0)
          {
            status = "ok";
          }

          if (isInWorkflow[0] == true)
          {
            binder.putLocal("contributorImage", "MiredexDot_workflow.gif");
            binder.putLocal("isDataFileInWorkflow", "1");
          }
          else
          {
            // If we are not in workflow and not locked, then then only other
            // option is for the user to simply edit.
            binder.putLocal("contributorImage", "MiredexDot_edit.gif");
          }
        }
      }
    }
    catch (DataException e)
    {
      System.out.println(e.getMessage());
    }
    return status;
  }

  /**
   * Builds the XML menu for a region and reports through isInWorkflow[0] whether an approve or
   * reject action was added. Each letter of allRegions that passes its own check appends one
   * action include, in the order C or E, I, M, V, P, R, S, N, U, T, and adds its letter to
   * WCMRegion_Actions. With no qualifying action the result is the empty string. It also publishes
   * userCanEdit and, when S or N is requested, userCanSwitch and userCanRemove.
   */
  public static String createActionsDataIsland(Service service,
                                               DataBinder binder,
                                               String dDocName,
                                               String allRegions,
                                               boolean[] isInWorkflow)
      throws DataException
  {
    String msg = "";
    msg += nl;
    String action;
    int cnt = 0;

    isInWorkflow[0] = false;
    boolean bCanOpen = false;
    boolean bCanEdit = false;
    boolean bUserCanEdit = false;
    if (allRegions.indexOf('E') >= 0)
    {
      bUserCanEdit = canEdit(service, binder);
      if (bUserCanEdit == true)
      {
        // Data files are edited, other items are checked out and opened.

        boolean isDT1 = true;

        // Items whose object type field is Data File get the edit action; every other type gets
        // check-out-and-open instead.
        ResultSet infoRS = binder.getResultSet("DOC_INFO");
        if ((infoRS != null) && (infoRS.first() == true))
        {
          String docType = ResultSetUtils.getValue(infoRS, getWebsiteObjectTypeName());
          if ((docType != null) && (docType.equals("Data File") == true))
          {
            isDT1 = false;
          }
        }

        bCanOpen = isDT1;
        bCanEdit = !bCanOpen;
      }
    }

    // Publish this for readout in the page push that we do.
    if (bUserCanEdit == true)
    {
      binder.putLocal("userCanEdit", "1");
    }
    else
    {
      binder.putLocal("userCanEdit", "0");
    }

    // The check-out-and-open info include goes before the opening xml tag, outside the menu
    // element.
    if (bCanOpen)
    {
      action = getResourceInclude("ss_checkoutandopen_info", service);
      msg += action;
    }

    String rid = binder.getLocal("SS_REGIONID");
    // The element is tagged with SS_REGIONID, so region r1 gives id r1_actions_menu.
    String verb = "xml id=\"" + rid + "_actions_menu\">";
    msg += "<" + verb + nl;
    msg += "<actions>" + nl;

    String actionStr = "";
    if (bCanOpen)
    {
      action = createAction("ss_checkoutandopen_link", service);
      msg += action;
      cnt += 1;
      actionStr += "C";
    }
    else if (bCanEdit == true)
    {
      action = createAction("ss_edit_link", service);
      msg += action;
      cnt += 1;
      actionStr += "E";
    }

    if (allRegions.indexOf("I") >= 0)
    {
      action = createAction("ss_info_link", service);
      msg += action;
      cnt += 1;
      actionStr += "I";
    }

    if (allRegions.indexOf('M') >= 0)
    {
      ResultSet docInfoRS = binder.getResultSet("DOC_INFO");
      if ((docInfoRS != null) && (docInfoRS.first() == true))
      {
        // Only display if the document is not checked out.
        String fieldval = ResultSetUtils.getValue(docInfoRS, "dIsCheckedOut");
        boolean isCheckedOut = StringUtils.convertToBool(fieldval, false);

        if (isCheckedOut == false)
        {
          String workflow = ResultSetUtils.getValue(docInfoRS, "dWorkflowState");

          boolean allowUpdateForGenwww;
          allowUpdateForGenwww = SharedObjects.getEnvValueAsBoolean(
              "AllowUpdateForGenwww", false);

          // Metadata update is offered when the item is not checked out and either
          // AllowUpdateForGenwww is set or dWorkflowState is other than E.
          if (allowUpdateForGenwww || (workflow.equalsIgnoreCase("E") == false))
          {
            action = createAction("ss_update_metadata_link", service);
            msg += action;
            cnt++;
            actionStr += "M";
          }
        }
      }
    }

    if (allRegions.indexOf('V') >= 0)
    {
      String siteId = binder.getLocal("siteId");
      String pageId = binder.getLocal("nodeId");
      boolean hasSiteId =
          ((siteId != null) && (pageId != null) && (siteId.length() != 0) &&
              (pageId.length() != 0));

      // Counted and listed, but no markup is added for this action.
      if (hasSiteId == true)
      {
        cnt++;
        actionStr += "V";
      }
    }

    if (allRegions.indexOf('P') >= 0)
    {
      // Approval needs dWfName in the binder, which copyWorkflowVariables puts there after
      // doWorkflowComputation.
      boolean isLocalData = isDocInWorkflow(binder);
      if (isLocalData)
      {
        boolean bCanApprove = service.isConditionVarTrue("AllowReview");

        String wfStepType = binder.getLocal("dWfStepType");
        wfStepType = WorkflowScriptUtils.getUpgradedStepType(wfStepType);
        boolean isAutoContributor = WorkflowScriptUtils.isAutoContributorStep(wfStepType);

        // In an auto contributor step a user who can check in or check out
        // may approve through the edit-approve service.
        if (bCanApprove == false)
        {
          if (isAutoContributor && (service.isConditionVarTrue("AllowCheckin") || service.isConditionVarTrue("AllowCheckout")))
          {
            // Only if that service exists.
            String wfServiceName = "WORKFLOW_EDIT_APPROVE";
            if (serviceExists(wfServiceName))
            {
              bCanApprove = true;
              Service reqService = service;
              DataBinder localData = reqService.getBinder();
              // The flag is set on the service's own binder rather than on the binder argument.
              localData.putLocal("useEditApproveService", "1");
            }
          }
        }

        if (bCanApprove)
        {
          action = createAction("ss_approve_link", service);
          msg += action;
          cnt += 1;
          actionStr += "P";
          isInWorkflow[0] = true;
        }
      }
    }

    if (allRegions.indexOf("R") >= 0)
    {
      if (service.isConditionVarTrue("AllowReview"))
      {
        action = createAction("ss_reject_link", service);
        msg += action;
        cnt += 1;
        actionStr += "R";
        isInWorkflow[0] = true;
      }
    }

    if ((allRegions.indexOf('S') >= 0) || (allRegions.indexOf('N') >= 0))
    {
      // Inspect the siteId and pageId values. If they are missing, then
      // don't allow editing.
      String siteId = binder.getLocal("siteId");
      String pageId = binder.getLocal("nodeId");

      boolean hasSiteId = ((siteId != null) && (pageId != null) &&
          (siteId.length() != 0) && (pageId.length() != 0));

      // On a secondary page, the region named by the node's
      // secondaryUrlVariableField can't be switched or removed.
      boolean isSecondaryPage = StringUtils.convertToBool(binder.getLocal("isSecondaryPage"), false);
      if (isSecondaryPage == true)
      {
        String tmpStr = "";
        SSServiceHandler ssHandler = (SSServiceHandler)service.getHandler("jalvivex.SSServiceHandler");
        if (ssHandler != null)
        {
          // The probe writes property and value locals; restoring the cloned locals in finally
          // removes them again whether or not the lookup succeeds.
          Properties prevLocalData =
              (Properties)binder.getLocalData().clone();
          try
          {
            binder.putLocal("property", "secondaryUrlVariableField");
            ssHandler.getNodeProperty();
            tmpStr = binder.getLocal("value");
          }
          catch (ServiceException e)
          {
            if (pageId == null || pageId.length() == 0)
            {
              pageId = "<missing nodeId>";
            }
            System.out.println("Failed to get node property secondaryUrlVariableField" +
                               " for nodeId " + pageId);
          }
          finally
          {
            binder.setLocalData(prevLocalData);
          }
        }
        if (tmpStr != null && tmpStr.length() > 0)
        {
          String tmpRegion = binder.getLocal("SS_REGIONID");
          // Case-insensitive match, so region Main and field value main count as the same and lose
          // their S and N actions.
          if (tmpRegion.compareToIgnoreCase(tmpStr) == 0)
          {
            hasSiteId = false;
          }
        }
      }

      if (hasSiteId)
      {
        // Try checking if the node exists & the user has 'edit' access privs.
        SSServiceHandler ssHandler = (SSServiceHandler)service.getHandler("jalvivex.SSServiceHandler");
        if (ssHandler != null)
        {
          Properties prevLocalData = (Properties)binder.getLocalData().clone();
          try
          {
            if ((pageId != null) && (siteId != null))
            {
              try
              {
                // userHasNodeAccess replaces hasSiteId, so a node that exists but refuses access
                // removes S and N as well; locals are restored afterwards for the same reason as
                // above.
                hasSiteId = ssHandler.userHasNodeAccess(siteId, pageId, 2);
              }
              catch (ServiceException e)
              {
              // If this fails, we just shouldn't put this region type back in the list of possibilities.
                hasSiteId = false;
              }
            }
          }
          finally
          {
            // Be sure to put back our prior local data!
            binder.setLocalData(prevLocalData);
          }
        }
      }

      boolean bCanSwitch = false;
      boolean bCanRemove = false;

      if (hasSiteId)
      {
        if (allRegions.indexOf('S') >= 0)
        {
          action = createAction("ss_switch_data_file_link", service);
          msg += action;
          cnt += 1;
          actionStr += "S";
          bCanSwitch = true;
        }
        if (allRegions.indexOf('N') >= 0)
        {
          action = createAction("ss_remove_data_file_link", service);
          msg += action;
          cnt += 1;
          actionStr += "N";
          bCanRemove = true;
        }
      }

      if (bCanSwitch == true)
      {
        binder.putLocal("userCanSwitch", "1");
      }
      else
      {
        binder.putLocal("userCanSwitch", "0");
      }

      if (bCanRemove == true)
      {
        binder.putLocal("userCanRemove", "1");
      }
      else
      {
        binder.putLocal("userCanRemove", "0");
      }
    }

    if (allRegions.indexOf("U") >= 0)
    {
      action = createAction("ss_document_usage_link", service);
      msg += action;
      cnt += 1;
      actionStr += "U";
    }

    if (allRegions.indexOf("T") >= 0)
    {
      // The tracker link needs the named component with the named feature extension. The count
      // rises before the link markup is evaluated, so an empty include still counts.
      boolean isTrackerEnabled = componentEnabled("BraviNex", "JalviVexSupport");
      if (isTrackerEnabled == true)
      {
        cnt += 1;
        IdcDateFormat odbcFormat = LocaleResources.getUserDateFormat(service);
        Date toDate = new Date();
        String toDateStr = odbcFormat.formatDateOnly(toDate, null);
        String fmtToDate = StringUtils.urlEncode(LocaleUtils.formatODBC(toDate));
        binder.putLocal("toDate", toDateStr);
        binder.putLocal("fmtToDate", fmtToDate);
        // Default range is 30 days; a missing or non-numeric SSTrackerReportNumDaysBack makes
        // parseInt throw NumberFormatException, null included, and 30 is kept.
        int numDaysBack = 30;
        try
        {
          numDaysBack = Integer.parseInt(SharedObjects.getEnvironmentValue("SSTrackerReportNumDaysBack"));
        }
        catch (NumberFormatException e)
        {
          numDaysBack = 30;
        }
        Date fromDate = DateUtils.getDateXDaysAgo(numDaysBack);
        String fromDateStr = odbcFormat.formatDateOnly(fromDate, null);
        String fmtFromDate = StringUtils.urlEncode(LocaleUtils.formatODBC(fromDate));
        binder.putLocal("fromDate", fromDateStr);
        binder.putLocal("fmtFromDate", fmtFromDate);
        // The link uses the dates set above.
        action = createAction("ss_tracker_link", service);
        msg += action;
        actionStr += "T";
      }
    }

    verb = "</actions>" + nl;
    msg += verb;
    verb = "</xml>" + nl;
    msg += verb;

    // With no counted action the whole result, tags and any check-out-and-open info included,
    // becomes empty.
    if (cnt == 0)
    {
      msg = "";
    }

    // Publish the list of enabled actions for the UI.
    binder.putLocal("WCMRegion_Actions", actionStr);

    return msg;
  }

  public static boolean isComponentEnabled(String compName)
  {
    return componentEnabled(compName, null);
  }

  /**
   * Asks the script engine whether a component is enabled and, when featureName is given, whether
   * its featureExtensions text contains that name as a substring. A fresh PageMerger on an empty
   * binder keeps the evaluation apart from any request, and its temporaries are released in
   * finally. Any error is logged and yields false.
   */
  public static boolean componentEnabled(String compName, String featureName)
  {
    boolean retVal = false;
    PageMerger pageMerger = null;
    try
    {
      pageMerger = new PageMerger(new DataBinder(), null);
      String tmpStr = pageMerger.evaluateScript("<$isComponentEnabled(\"" + compName + "\")$>");
      if (StringUtils.convertToBool(tmpStr, false) == true)
      {
        if ((featureName != null) && (featureName.length() != 0))
        {
          tmpStr = pageMerger.evaluateScript("<$getComponentInfo(\"" + compName + "\", \"" + "featureExtensions" + "\")$>");
          if ((tmpStr != null) && (tmpStr.indexOf(featureName) >= 0))
          {
            retVal = true;
          }
        }
        else
        {
          retVal = true;
        }
      }
    }
    catch (Exception e)
    {
      SystemUtils.dumpException(null, e);
    }
    finally
     {
       try
       {
         if (pageMerger != null)
         {
           pageMerger.releaseAllTemporary();
         }
       }
      catch (Exception ignore)
      {
        SystemUtils.dumpException(null, ignore);
      }
    }
    return retVal;
  }

  /**
   * In a workflow, edit follows AllowCheckin or AllowCheckout. Otherwise a checked-out item is
   * editable only by its checkout user, or by anyone when no checkout user is recorded, and an
   * item not checked out only when DOC_INFO holds the latest revision. A positive answer must then
   * pass checkAccess against DOC_INFO, named through SecurityProfileResultSet; an exception there
   * denies edit.
   */
  public static boolean canEdit(Service service, DataBinder serviceBinder)
  {
    boolean bCanEdit = false;
    boolean bIsInWorkflow = isDocInWorkflow(serviceBinder);

    if (bIsInWorkflow)
    {
        bCanEdit = ((service.isConditionVarTrue("AllowCheckin") != false)
                || (service.isConditionVarTrue("AllowCheckout") != false));
    }
    else
    {
      // These values are read from binder locals, not from DOC_INFO.
      boolean bIsCheckedOut = StringUtils.convertToBool(serviceBinder.getLocal("dIsCheckedOut"), false);
      if (bIsCheckedOut != false)
      {
        // If we have a dCheckoutUser, then we can only edit if dUser
        // is the same. Without a dCheckoutUser editing is allowed.
        String cUser = serviceBinder.getLocal("dCheckoutUser");
        if (cUser != null)
        {
          String tmpStr = serviceBinder.getLocal("dUser");
          if ((tmpStr != null) && (cUser.equals(tmpStr)))
          {
            bCanEdit = true;
          }
        }
        else
        {
          bCanEdit = true;
        }
      }
      else
      {
        // Only the latest revision can be edited.
        bCanEdit = true;
        if (isDocInfoForLatest(serviceBinder) == false)
        {
          bCanEdit = false;
        }
      }
    }

    if (bCanEdit == true)
    {
      try
      {
        serviceBinder.putLocal("SecurityProfileResultSet", "DOC_INFO");
        boolean isAuthorized = service.checkAccess(serviceBinder, 2);
        if (isAuthorized == false)
        {
          bCanEdit = false;
        }
      }
      catch (Exception e)
      {
        bCanEdit = false;
        e.printStackTrace();
      }
    }

    return bCanEdit;
  }

  /**
   * Any non-null dWfName, even an empty one, counts as being in a workflow.
   */
  public static boolean isDocInWorkflow(DataBinder serviceBinder)
  {
    boolean bIsInWf = false;
    String wfName = serviceBinder.getLocal("dWfName");
    if (wfName != null)
    {
      // We are in a workflow.
      bIsInWf = true;
    }
    return bIsInWf;
  }

  public static String createAction(String action, Service activeService)
  {
    return getResourceInclude(action, activeService);
  }

  /**
   * Evaluates a resource include through the service's page merger; failures print their message
   * and, like a null result, yield the empty string, so callers can concatenate without checks.
   */
  public static String getResourceInclude(String resKey, Service activeService)
  {
    String action = "";
    try
    {
      PageMerger pageMerger = activeService.getPageMerger();
      action = pageMerger.evaluateResourceInclude(resKey);
    }
    catch (IOException ex)
    {
      System.out.println(ex.getMessage());
    }
    catch (IllegalArgumentException ex)
    {
      System.out.println(ex.getMessage());
    }
    if (action == null)
    {
      action = "";
    }

    return action;
  }

  /**
   * String.valueOf turns a null argument into the text null before escaping, so a null dID becomes
   * the literal null inside the generated call.
   */
  public static String toIdocLiteral(String val)
  {
    return StringUtils.encodeLiteralStringEscapeSequence(String.valueOf(val));
  }

  /**
   * Builds and evaluates a dynamic conversion script call for an item and returns its output. In
   * contributor mode the revision selector becomes latest when DOC_INFO holds the newest revision;
   * otherwise it stays LatestReleased. Unless the site type is asp or tracking is off, the access
   * is first published to the SSSiteContentAccess filter through target locals. Every argument is
   * escaped as a literal before it is placed in quotes.
   */
  public static String getConversion(Service service, DataBinder binder,
                                     String dDocName, String dFormat, String dID,
                                     String dWebPath, int cmd, String inPageNum)
      throws ServiceException
  {
    String retStr = "LatestReleased";
    boolean bInfoObtained = false;
    String pageNum = inPageNum;

    // pageNum param to  Conversion engine
    if (pageNum != null)
    {
      // Passed to the conversion through the binder; a null page number leaves any earlier
      // dcPageNum in place.
      binder.putLocal("dcPageNum",pageNum);
    }

    // Get the docInfo stuff so we know if this is for the latest content or
    // for the latest released and indexed content.
    String isCTVal = binder.getLocal(SS_CONTRIBUTOR);
    boolean isTrue = StringUtils.convertToBool(isCTVal, false);
    if (isTrue == true)
    {
      try
      {
        boolean isOK = getDocInfo(dDocName, service, binder, false, null);
        if (isOK)
        {
          bInfoObtained = true;
          boolean isForLatest = isDocInfoForLatest(binder);
          if (isForLatest == true)
          {
            retStr = "latest";
          }
        }
      }
      catch (DataException e)
      {
        System.out.println(e.getMessage());
      }
    }

    // Save the content accessed in binder as part of output for SSTrackContentAccess filter.
    String siteType = binder.getLocal("ssSiteType");
    boolean bIsASPPage = (siteType != null && siteType.equalsIgnoreCase("asp"));
    if (bIsASPPage == false)
    {
      boolean trackSiteContentAccess = SharedObjects.getEnvValueAsBoolean("SSTrackContentAccess", true);
      if (trackSiteContentAccess)
      {
          try
          {
            // Reuses the DOC_INFO fetched above when there was one, avoiding a second lookup.
            if (bInfoObtained == false)
            {
              getDocInfo(dDocName, service, binder, false, null);
            }
            ResultSet infoRS = binder.getResultSet("DOC_INFO");
            String objTypeVal = null;
            if ((infoRS != null) && (infoRS.first()))
            {
              objTypeVal = ResultSetUtils.getValue(infoRS, getWebsiteObjectTypeName());
            }
            if (objTypeVal == null)
            {
              objTypeVal = "";
            }
            binder.putLocal("targetWebsiteObjectType", objTypeVal);
            binder.putLocal("targetContentId", dDocName);
            String idVal = ResultSetUtils.getValue(infoRS, "dID");
            binder.putLocal("targetdID", idVal);
            if (SystemUtils.isActiveTrace("jalvivex-tracker"))
            {
              String tmpStr = "(SS/CT) Web Content Access: ";
              tmpStr += "targetContentId='" + dDocName + "' ";
              tmpStr += "targetdID='" + idVal + "' ";
              tmpStr += "targetSiteId='" + binder.getLocal("targetSiteId") + "' ";
              tmpStr += "targetNodeId='" + binder.getLocal("targetNodeId") + "' ";
              tmpStr += "targetIsSecondary='" + binder.getLocal("targetIsSecondary") + "' ";
              tmpStr += "targetWebsiteObjectType='" + objTypeVal + "' ";
              tmpStr += "SSContributor='" + (binder.getLocal(SS_CONTRIBUTOR)==null?"false":binder.getLocal(SS_CONTRIBUTOR)) + "' ";
              tmpStr += "targetPage='" + binder.getLocal("targetPage") + "' ";
              tmpStr += "siteRelativeUrl='" + binder.getLocal("siteRelativeUrl") + "' ";
              tmpStr += "pageNumber='" + pageNum + "' ";
              SystemUtils.trace("jalvivex-tracker", tmpStr);
            }
            // Be sure the binder local event sequence key is unset, because we
            // do not know which event we are associated with at this point.
            binder.removeLocal("SctEventSequenceKey");
            PluginFilters.filter("SSSiteContentAccess", service.getWorkspace(),
                               binder, service);
          }
          catch (DataException ignore)
          {
            // Failing to track a content access is not an error.
          }
      }
    }

    dDocName = toIdocLiteral(dDocName);
    retStr = toIdocLiteral(retStr);
    dFormat = toIdocLiteral(dFormat);
    dID = toIdocLiteral(dID);
    dWebPath = toIdocLiteral(dWebPath);

    String idocCall = "";
    // An unknown cmd leaves idocCall as the empty string.
    switch (cmd)
    {
    case DC_CMD_INC:
      idocCall = "<$incDynamicConversion(\"" + dDocName + "\",\"" + retStr +
                 "\",\"" + dFormat + "\",\"" + dID + "\")$>";
      break;

    case DC_CMD_INC_INLINE:
      idocCall = "<$incInlineDynamicConversion(\"" + dDocName + "\",\"" +
                 retStr + "\")$>";
      break;

    case DC_CMD_BY_RULE:
      idocCall = "<$incDynamicConversionByRule2(\"" + dDocName + "\",\"" +
                 dWebPath + "\",\"" + retStr + "\")$>";
      break;

    case DC_CMD_BY_RULES_ENGINE:
      idocCall = "<$incDynamicConversion2(\"" + dDocName + "\",\"" + retStr +
                 "\")$>";
      break;
    }

    String url = "";
    try
    {
      PageMerger pageMerger = service.getPageMerger();
      url = pageMerger.evaluateScript(idocCall);
    }
    catch (IOException e)
    {
      // On an evaluation failure contributors get the error include; other visitors get an empty
      // string.
      boolean isContributor =
          StringUtils.convertToBool(binder.getLocal(SS_CONTRIBUTOR), false);
      if (isContributor == true)
      {
        url = getResourceInclude("dynamic_conversion_failed_error", service);
      }
    }

    return url;
  }

  /**
   * Relative URL of the ASP entry page: the relative web root followed by websites/get_page.asp.
   */
  public static String getHttpAspPath() throws ServiceException
  {
    String cgi_name = DocumentPathBuilder.getRelativeWebRoot() +
                      WEBSITES_ROOT_FOLDER + ASP_ENTRY_POINT;
    return cgi_name;
  }

  public static String getHttpAbsoluteAspPath() throws ServiceException
  {
    String cgi_name = DocumentPathBuilder.getAbsoluteWebRoot() +
                      WEBSITES_ROOT_FOLDER + ASP_ENTRY_POINT;
    return cgi_name;
  }

  public static String getHttpWebsitesRoot() throws ServiceException
  {
    return DocumentPathBuilder.getAbsoluteWebRoot() + WEBSITES_ROOT_FOLDER;
  }

  public static String getHttpRelativeWebsitesRoot() throws ServiceException
  {
    return DocumentPathBuilder.getRelativeWebRoot() + WEBSITES_ROOT_FOLDER;
  }

  public static String getHttpFragmentsRoot() throws ServiceException
  {
    return DocumentPathBuilder.getAbsoluteWebRoot() + FRAGMENTS_ROOT_FOLDER;
  }

  /**
   * Adds the ~ss preview segment only when a folder for that id exists under the web layout
   * fragments directory; otherwise the plain fragments root is returned. An invalid id throws.
   */
  public static String getHttpRelativeFragmentsRoot(String previewId)
    throws ServiceException
  {
    String relativeFragmentRoot = DocumentPathBuilder.getRelativeWebRoot() +
                                  FRAGMENTS_ROOT_FOLDER;
    boolean isPreviewRoot = false;
    String previewRoot;
    if ((previewId != null) && (previewId.length() > 0))
    {
      checkPreviewIdValidity(previewId);

      String weblayoutDir = SharedObjects.getEnvironmentValue("WeblayoutDir");
      weblayoutDir = FileUtils.directorySlashes(weblayoutDir);
      previewRoot = weblayoutDir + FRAGMENTS_ROOT_FOLDER;
      previewRoot += getPreviewPathSegment(previewId) + "/";
      File testIt = new File(previewRoot);
      if ((testIt != null) && (testIt.isDirectory() == true) && (testIt.exists() == true))
      {
          isPreviewRoot = true;
      }
    }
    if (isPreviewRoot == true)
    {
      relativeFragmentRoot += getPreviewPathSegment(previewId) + "/";
    }
    return relativeFragmentRoot;
  }

  static public String getFullServerName(DataBinder binder) throws ServiceException
  {
    String fullServerAddress = null;

    // Use this if it has been set!
    String val = binder.getEnvironmentValue("SSBaseServerAddress");
    if ((val != null) && (val.length() > 0))
    {
      fullServerAddress = val;
    }
    else
    {
      // Compute the HTTP (or HTTPS) server address from the request.
      String http_protocol = binder.getEnvironmentValue("SERVER_PROTOCOL");
      if (http_protocol == null)
      {
        String serverAddress = SharedObjects.getEnvironmentValue("HttpServerAddress");
        String defaultScheme = "http://";
        String useSSL = SharedObjects.getEnvironmentValue("UseSSL");
        if ((useSSL != null) && (StringUtils.convertToBool(useSSL, false)))
        {
          defaultScheme = "https://";
        }
        fullServerAddress = defaultScheme + serverAddress;
      }
      else
      {
        int index = http_protocol.indexOf('/');
        String scheme;
        if (index > 0)
        {
          scheme = http_protocol.substring(0, index);
        }
        else
        {
          scheme = "http"; // default protocol scheme.
        }
        scheme = scheme.toLowerCase();

        // With UseSSL set, force HTTPS.
        boolean useSSL = SharedObjects.getEnvValueAsBoolean("UseSSL", false);
        if ((useSSL == true) && (scheme.equals("http")))
        {
          scheme = "https";
        }
        StringBuffer buff = new StringBuffer();
        buff.append(scheme).append("://");

        String host = binder.getEnvironmentValue("HTTP_HOST");
        if (host == null)
        {
          host = binder.getEnvironmentValue("SERVER_NAME");
        }
        if (host != null)
        {
          buff.append(host);
        }

        String portStr = null;
        // A host header like web1:8080 already names its port, so nothing is appended.
        boolean noPort = ((host != null) && (host.indexOf(":") > 0)) ? false : true;
        if(noPort == true)
        {
          String serverPort = null;
          boolean ignorePortNumber =
              SharedObjects.getEnvValueAsBoolean("HttpIgnoreWebServerInternalPortNumber", false);

          if (ignorePortNumber != true)
          {
            serverPort = binder.getEnvironmentValue("SERVER_PORT");
          }

          if ((serverPort != null) && (serverPort.length() > 0))
          {
            // Only use the port if it is not the default one for the scheme.
            if (((useSSL == false) && (serverPort.equals("80") == false))
                || ((useSSL == true) && (serverPort.equals("443") == false)))
            {
              portStr = serverPort;
            }
          }
          else
          {
            // Without a SERVER_PORT value, fall back to the port of
            // HttpServerAddress. The external port may differ from it.
            String tmpAddress = binder.getAllowMissing("HttpServerAddress");
            // Example: web1:16200/app yields port 16200; an address without a colon adds no port.
            index = tmpAddress.indexOf(":");
            if (index > 0)
            {
              String tmpPort = tmpAddress.substring(index + 1);
              index = tmpPort.indexOf('/');
              if (index > 0)
              {
                tmpPort = tmpPort.substring(0, index);
              }
              portStr = tmpPort;
            }
          }
        }

        if (portStr != null)
        {
          buff.append(":").append(portStr);
        }

        fullServerAddress = buff.toString();
      }
    }

    return fullServerAddress;
  }

  /**
   * Splits a node URL into its path, which is returned, and its query pairs, which go into the map
   * with values still URL-encoded. The split is at the last question mark; text without one but
   * containing = is taken as a bare query with a null path. Example: page.htm?a=1&b gives path
   * page.htm and map {a=1}, since b has no equals sign.
   */
  static public String parseNodeUrl(String urlValue, Map urlQueryValuesMap)
  {
    String urlPath = null;

    if ((urlValue != null) && (urlValue.length() > 0))
    {
      String urlQuery = null;

      int queryCharIndex = urlValue.lastIndexOf('?');

      if (queryCharIndex != -1)
      {
          urlQuery = urlValue.substring(queryCharIndex + 1);
          urlPath = urlValue.substring(0, queryCharIndex);
      }
      else if (urlValue.indexOf('=') != -1)
      {
          urlQuery = urlValue;
      }
      else
      {
          urlPath = urlValue;
      }

      if ((urlQuery != null) && (urlQuery.length() > 0) && (urlQueryValuesMap != null))
      {
          List queryKeyValues = StringUtils.appendListFromSequence(
              new ArrayList(), urlQuery, 0, urlQuery.length(), '&', '&', 0);
          if (queryKeyValues != null)
          {
              for (int i = 0, qQty = queryKeyValues.size(); i < qQty; i++)
              {
                  String urlKeyValue = (String)queryKeyValues.get(i);
                  int eqIndex = -1;
                  eqIndex = urlKeyValue.indexOf("=");
                  // Pairs without an equals sign are skipped, and so are empty keys such as =x
                  // below, while a= stores an empty value.
                  if ((!(eqIndex < 0)) && (eqIndex < urlKeyValue.length()))
                  {
                      String urlKey = urlKeyValue.substring(0, eqIndex);
                      String urlValueEncoded = urlKeyValue.substring(eqIndex+1);
                      if ((urlKey != null) && (urlKey.length() > 0) && (urlValueEncoded != null))
                      {
                          urlQueryValuesMap.put(urlKey, urlValueEncoded);
                      }
                  }
              }
          }
      }
    }
    return urlPath;
  }
  
  /**
   * Rebuilds a node URL from a path and query values, path included.
   */
  static public String assembleNodeUrl(String urlPath, Properties urlQueryValues)
  {
      return assembleNodeUrl(urlPath, urlQueryValues, true);
  }

  /**
   * Inverse of parseNodeUrl. Keys with null or empty values are skipped, pairs are joined with &,
   * and values are appended as given, so they must already be encoded. Order follows the
   * Properties enumeration, which is hash order, not insertion order. With includePath false
   * neither the path nor the ? is written, e.g. a=1&b=2.
   */
  static public String assembleNodeUrl(String urlPath, Properties urlQueryValues, boolean includePath)
  {
      StringBuffer buff = new StringBuffer();

      if ((includePath) && (urlPath != null))
      {
        buff.append(urlPath);
      }

      if ((urlQueryValues != null) && (urlQueryValues.size() > 0))
      {
          boolean bAddedQuery = false;

          for (Enumeration en = urlQueryValues.keys(); en.hasMoreElements(); )
          {
              String key = (String)en.nextElement();
              if ((key != null) && (key.length() > 0))
              {
                  // Add property for each key name passed in
                  String encodedValue = urlQueryValues.getProperty(key);
                  if ((encodedValue != null) && (encodedValue.length() > 0))
                  {
                      if (bAddedQuery != false)
                      {
                          buff.append('&');
                      }
                      else
                      {
                        if (includePath)
                        {
                          buff.append('?');
                        }
                        bAddedQuery = true;
                      }
                      buff.append(key);
                      buff.append('=');
                      buff.append(encodedValue);
                  }
              }
          }
      }
      return buff.toString();
  }

  /**
   * Example: version 11.1.1 gives 11; text without a dot, or with a non-numeric prefix, gives 0.
   */
  public static int getCoreMajorVersion()
  {
    int majorVersion = 0;
    String version = SystemUtils.getProductVersionInfo();

    if ((version != null) && (version.length() > 0))
    {
      int minorIndex = version.indexOf('.');
      if (minorIndex > 0)
      {
        String majorVersionString = version.substring(0, minorIndex);

        if ((majorVersionString != null) &&
            (majorVersionString.length() > 0))
        {
          majorVersion = NumberUtils.parseInteger(majorVersionString, 0);
        }
      }
    }
    return majorVersion;
  }

  /**
   * 200 when MaxResults is missing or unparseable.
   */
  public static int getMaxResults()
  {
    String maxResults = SharedObjects.getEnvironmentValue("MaxResults");
    return NumberUtils.parseInteger(maxResults, 200);
  }

  /**
   * Sorts rows in place by the named columns, comparing string values key by key and moving to the
   * next key only on a tie; ignoreCase compares uppercased copies. Rows are taken out as value
   * vectors, sorted with the comparator and written back by index. A null set is ignored.
   */
  public static void sortResultSet(DataResultSet rset, final String[] sortKeys,
                                   final boolean ignoreCase)
    throws DataException
  {
    if (rset == null)
    {
    	return;
    }

    final FieldInfo[] infos = ResultSetUtils.createInfoList(rset, sortKeys, true);
    IdcComparator c = new IdcComparator()
    {
      public int compare(Object first, Object second)
      {
        Vector v1 = (Vector)first;
        Vector v2 = (Vector)second;
        String s1 = null;
        String s2 = null;
        int result = 0;
        // infos[i] maps the i-th sort key to its column index in each row vector.
        int max = sortKeys.length;
        for(int i=0; i<max; i++)
        {
          s1 = (String)v1.elementAt(infos[i].m_index);
          s2 = (String)v2.elementAt(infos[i].m_index);
          if (ignoreCase)
          {
            s1 = s1.toUpperCase();
            s2 = s2.toUpperCase();
          }
          result = s1.compareTo(s2);
          if (result != 0)
          {
        	  break;
          }
        }
        return result;
      }
    };

    // Sort the table now
    int numRows = rset.getNumRows();
    Object[] vec = new Object[numRows];
    int i;
    for(i=0; i<numRows; i++)
    {
    	vec[i] = rset.getRowValues(i);
    }
    Sort.sort(vec, 0, numRows-1, c);
    for (i=0; i<numRows; i++)
    {
    	rset.setRowValues((Vector)vec[i], i);
    }
  }

  /**
   * Same in-place row sort, with a caller-supplied comparator that receives row value vectors.
   */
  public static void sortResultSet(DataResultSet rset, IdcComparator c)
    throws DataException
  {
    if (rset == null)
    {
        return;
    }
    // Sort the table now
    int numRows = rset.getNumRows();
    Object[] vec = new Object[numRows];
    int i;
    for(i=0; i<numRows; i++)
    {
      vec[i] = rset.getRowValues(i);
    }
    Sort.sort(vec, 0, numRows-1, c);
    for (i=0; i<numRows; i++)
    {
      rset.setRowValues((Vector)vec[i], i);
    }
  }

  /**
   * Delegates to a new SSIncludeXml initialized from the service's own binder and the argument
   * string, returning the XML for propNameKey.
   */
  public static String doIncludeXml(Service service, String argString, String propNameKey)
    throws ServiceException
  {
    String retStr = "";

    DataBinder binder = service.getBinder();
    
    SSIncludeXml ssIncl = new SSIncludeXml();    
    ssIncl.init(service, binder, argString);
    retStr = ssIncl.getXml(propNameKey);

    return retStr;
  }

  /**
   * The initial -1 is replaced by whatever getNodeCount returns.
   */
  public static int doXmlNodeCount(Service service, String argString, String propNameKey)
    throws ServiceException
  {
    int count = -1;

    DataBinder binder = service.getBinder();
    
    SSIncludeXml ssIncl = new SSIncludeXml();    
    ssIncl.init(service, binder, argString);
    count = ssIncl.getNodeCount(propNameKey);

    return count;
  }

  public static String encodeXmlEscapeSequence(String xmlValue)
  {
    return StringUtils.encodeXmlEscapeSequence(xmlValue, "Full");
  }

  // Use createService(Workspace) instead.
  @Deprecated
  public static Service createService()
    throws ServiceException, DataException
  {
    return createService(null);
  }

  /**
   * Creates a bare service on the given workspace for running code outside a request. With no
   * workspace, one is taken from the SystemDatabase provider and the service is marked so
   * releaseService returns that connection; if creation then fails, the connection is released
   * here instead. Returns null when no workspace can be found.
   */
  public static Service createService(Workspace ws)
    throws ServiceException, DataException
  {
    boolean releaseConnection = false;
    if (ws == null)
    {
      Provider wsProvider = Providers.getProvider("SystemDatabase");

      if (wsProvider != null)
      {
        ws = (Workspace)wsProvider.getProvider();
        releaseConnection = true;
      }
    }
    Service svc = null;

    if (ws != null)
    {
      try
      {
        ServiceData serviceData = new ServiceData();

        svc = ServiceManager.createService(serviceData.m_classID, ws,
                       new ByteArrayOutputStream(), new DataBinder(),
                       serviceData);
        svc.initDelegatedObjects();

        if (releaseConnection)
        {
          svc.setCachedObject("JalviVexReleaseConnection", Boolean.TRUE);
        }
      }
      catch (DataException ex)
      {
        svc = null;
        throw ex;
      }
      catch (ServiceException ex)
      {
        svc = null;
        throw ex;
      }
      finally
      {
        // svc is still null only when creation threw, so the borrowed connection is released
        // before the exception leaves.
        if (svc == null)
        {
          if (releaseConnection)
          {
            if (ws != null)
            {
              ws.releaseConnection();
            }
          }
        }
      }
    }

    return svc;
  }

  /**
   * Releases the connection only for services marked by createService, resetting the mark first so
   * a second call does nothing; services on a caller's own workspace are left alone.
   */
  public static void releaseService(Service s)
  {
    try
    {
      if (s != null)
      {
        Object b = s.getCachedObject("JalviVexReleaseConnection");

        if (Boolean.TRUE.equals(b))
        {
          s.setCachedObject("JalviVexReleaseConnection", Boolean.FALSE);
          Workspace ws = s.getWorkspace();

          if (ws != null)
          {
            ws.releaseConnection();
          }
        }
      }
    }
    catch (Exception ex)
    {
      SystemUtils.dumpException(null, ex);
    }
  }

  public static String pathToUrl(String path)
  {
    String url = "file://";
    path = FileUtils.fileSlashes(path);
    if (path.length() > 0)
    {
      char ch = path.charAt(0);
      if ((ch != '/') && (ch != '\\'))
      {
        url += '/';
      }
    }

    return url + path;
  }

  /**
   * Advances the time stamp of an existing file so that it is newer than
   * before. A missing file is only created when doTouch is set.
   */
  public static void timestampTouch(String filePath, boolean doTouch)
    throws ServiceException
  {
    // File.lastModified returns 0 for a missing file, so curTS <= 0 means there is nothing to
    // advance.
    long curTS = (new File(filePath)).lastModified();
    if (curTS <= 0)
    {
      // We do not have a file here.
      if (doTouch == true)
      {
        FileUtils.touchFile(filePath);
      }
      return;
    }
    // Set the time stamp through reflection, except on the Microsoft VM
    // where the file is rewritten instead.
    File tmpFile = new File(filePath);
    if (EnvUtils.isMicrosoftVM() == false)
    {
      // setLastModified is invoked on the File through ClassHelper reflection; a stamp of 1000000
      // ms becomes 1002001.
      ClassHelper helper = new ClassHelper();
      helper.m_class = tmpFile.getClass();
      helper.m_obj = tmpFile;
      // Move the time stamp forward by just over two seconds.
      curTS += 2001;
      helper.invoke("setLastModified", new Object[]{new Long(curTS)});
    }
    else
    {
      // This branch rewrites the first byte in place, which changes the modification time to now;
      // an empty file makes readByte throw EOFException, an IOException, which surfaces as a
      // ServiceException.
      try
      {
        RandomAccessFile dataFile;
        dataFile = new RandomAccessFile(tmpFile, "rw");
        byte readByte = dataFile.readByte();
        dataFile.seek(0);
        dataFile.writeByte(readByte);
        dataFile.close();
      }
      catch (IOException ioe)
      {
        throw new ServiceException(ioe);
      }
    }
  }

  /**
   * Strips only the last extension: a/b/c.tar.gz gives c.tar, and a name without a dot is returned
   * whole.
   */
  public static String getBaseFileName(String pathWithoutExtension)
  {
      String justName = "";
      File fName = new File(pathWithoutExtension);
      if (fName != null)
      {
          justName = fName.getName();
          int extensionLocation = justName.lastIndexOf('.');
          if (extensionLocation >= 0)
          {
              justName = justName.substring(0, extensionLocation);
          }
      }
      return justName;
  }

  /**
   * Copies the current row's non-null fields into binder locals. With docOnly, fields starting
   * with d are limited to the listed set while all others, such as x-prefixed metadata, still
   * pass. An empty set or no current row copies nothing.
   */
  public static void mapResultSet(ResultSet rset, DataBinder binder,
                                  boolean docOnly)
  {
    if ((rset == null) || (rset.isRowPresent() == false) || (rset.isEmpty() == true))
    {
      return;
    }

    int numFields = rset.getNumFields();
    for(int i = 0; i < numFields; i++)
    {
      String name = rset.getFieldName(i);
      String val = rset.getStringValue(i);

      if ((name != null) && (val != null) && (name.length() > 0))
      {
        boolean insertName = true;

        if (docOnly == true)
        {
          char ch = name.charAt(0);

          if (ch == 'd')
          {
            // Of the fields starting with d, only a selected set is included.
            String loadableFields = "|dDocName|dDocType|dDocTitle|dDocAuthor|dSecurityGroup|dInDate|dDocAccount|dExtension|";

            // The bars around the name make the lookup match whole names only, so dDocTitleX would
            // not match dDocTitle.
            if (loadableFields.indexOf(("|" + name + "|")) < 0)
            {
              insertName = false;
            }
          }
        }

        if (insertName)
        {
          binder.putLocal(name, val);
        }
      }
    }
  }

  /**
   * Runs the service named by the binder's IdcService local through its full lifecycle for the
   * given user, printing failures.
   */
  public static void executeService(DataBinder binder, Workspace ws,
                             final UserData userData) throws ServiceException
  {
    executeService(binder, ws, userData, null, true);
  }

  /**
   * Runs the full service lifecycle: global security check, pre-actions, actions and post-actions.
   * A UserLocale cached object is set only if the service has none. Any failure is optionally
   * printed and rethrown as a ServiceException. Cleanup runs unless SSDoServiceExecutionCleanup is
   * false, and after a normal run it receives the SSServiceExecutionSuccessValue setting, false by
   * default.
   */
  public static void executeService(DataBinder binder, Workspace ws,
                                     final UserData userData,
                                     final Object localeObj, boolean doDump)
      throws ServiceException
  {
    String serviceName = binder.getLocal("IdcService");
    Service service = null;
    boolean success = true;
    try
    {
      // An unknown service name gives null here, so the next line throws and the catch wraps that
      // into a ServiceException.
      ServiceData serviceData =  ServiceManager.getService(serviceName);
      service = ServiceManager.createService(serviceData.m_classID, ws, null, binder, serviceData);
      service.setSendFlags(true, true);
      service.initDelegatedObjects();
      service.setUserData(userData);
      
      if (localeObj != null)
      {
        if (service.getCachedObject("UserLocale") == null)
        {
          service.setCachedObject("UserLocale", localeObj);
        }
      }

      service.globalSecurityCheck();
      service.preActions();
      service.doActions();
      service.postActions();
      success = SharedObjects.getEnvValueAsBoolean("SSServiceExecutionSuccessValue", false);
    }
    catch(Exception exc)
    {
      if (doDump)
      {
        exc.printStackTrace();
      }
      if (exc instanceof ServiceException)
      {
        throw (ServiceException)exc;
      }
      throw new ServiceException(exc);
    }
    finally
    {
      if (service != null)
      {
        if (SharedObjects.getEnvValueAsBoolean("SSDoServiceExecutionCleanup", true))
        {
          service.cleanUp(success);
        }
      }
    }
  }

  static String createCompositeId(String id1, String id2)
  {
    return id1 + ":" + id2;
  }

  /**
   * Same as setComponentConfigValueEx, but failures are logged under
   * csSSSetComponentConfigValueFailed instead of thrown.
   */
  static void setComponentConfigValue(String key, String val)
  {
    try
    {
      setComponentConfigValueEx(key, val);
    }
    catch (Exception e)
    {
      SystemUtils.error(e, "!csSSSetComponentConfigValueFailed");
    }
  }

  // Passes its exceptions on to the caller.
  static void setComponentConfigValueEx(String key, String val) throws
      ServiceException, DataException, IOException
  {
    // Reads the component's config.cfg from its install config path when present, sets the key,
    // writes the whole file back in the order buildVector gives, and then puts the value into the
    // live environment. The stream is closed even when writing fails, and the environment is then
    // left unchanged.
    String compName = "JalviVex";

    String iId = CompInstallUtils.getInstallID(compName);
    iId = CompInstallUtils.getInstallConfPath(iId, compName);

    Properties shProps = new Properties();

    String cfgFile = iId + "config.cfg";

    // With a negative status nothing is read, so the rewritten file holds only this key.
    int status = FileUtils.checkFile(cfgFile, true, false);
    if (status >= 0)
    {
      SystemPropertiesEditor.readFile(shProps, new Vector(), new Vector(),
                                      cfgFile, null);
    }

    // Update the value now.
    shProps.put(key, val);

    OutputStream os = null;
    try
    {
      Vector keyOrderList = CompInstallUtils.buildVector(shProps);
      os = new BufferedOutputStream(new FileOutputStream(cfgFile));

      SystemPropertiesEditor.writeFile(shProps, keyOrderList, new Vector(), os,
                                       null);
    }
    finally
    {
      if (os != null)
      {
        os.close();
      }
    }

    // Make sure that the new value is in effect right away.
    SharedObjects.putEnvironmentValue(key, val);
  }

  /**
   * Returns a non-empty local or throws: illegal arguments and a missing or empty value each give
   * their own localized error.
   */
  static public String getRequiredLocal(DataBinder binder, String key)
      throws ServiceException
  {
    String value = null;
    if ((key == null) || (key.length() <= 0) || (binder == null))
    {
      String err = LocaleUtils.encodeMessage("csSSIllegalCallParams", null);
      throw new ServiceException(err);
    }

    value = binder.getLocal(key);
    if ((value == null) || (value.length() == 0))
    {
      String err = LocaleUtils.encodeMessage("csSSMissingRequiredParam", null, key);
      throw new ServiceException(err);
    }
    return value;
  }

  /**
   * Runs QlatestIDByName with defaults disabled, so only dDocName feeds the query; returns null
   * for missing input, no row or an empty dID.
   */
  static public String getLatestDocumentID(Workspace ws, String docName)
    throws DataException
  {
    String docID = null;

    if ((ws != null) && (docName != null) && (docName.length() > 0))
    {
      Properties props = new Properties();
      props.setProperty("dDocName", docName);
      PropParameters params = new PropParameters(props);
      params.m_allowDefaults = false;
      ResultSet rset = ws.createResultSet("QlatestIDByName", params);
      if ((rset != null) && (rset.isEmpty() == false) && (rset.first()))
      {
        docID = ResultSetUtils.getValue(rset, "dID");
        if ((docID == null) || (docID.length() == 0))
        {
         docID = null;
        }
      }
    }
    return docID;
  }

  /**
   * Two-step fetch: latest dID by name, then QdocInfo for it, copied into a DataResultSet after
   * the source is switched to ODBC date format. Returns null when either step finds nothing.
   */
  static public ResultSet getLatestDocInfo(Workspace ws, String docName)
    throws DataException
  {
    DataResultSet docInfo = null;

    // Lookup docID by docName.
    String tmp = getLatestDocumentID(ws, docName);

    if ((tmp != null) && (tmp.length() != 0))
    {
      Properties props = new Properties();
      props.setProperty("dID", tmp);
      PropParameters params = new PropParameters(props);
      params.m_allowDefaults = false;
      ResultSet docInfoRS = ws.createResultSet("QdocInfo", params);

      if ((docInfoRS != null) && (docInfoRS.isEmpty() == false) &&
          (docInfoRS.isRowPresent()))
      {
        docInfoRS.setDateFormat(LocaleUtils.m_odbcDateFormat);
        docInfo = new DataResultSet();
        docInfo.copy(docInfoRS);
      }
    }
    return docInfo;
  }

  /**
   * dRevClassID of the first QssRevClassForDocName row, or null when there is none or the input is
   * missing.
   */
  static public String getRevClassForDocName(Workspace ws, String docName)
    throws ServiceException, DataException
  {
    String revClass = null;

    if ((ws != null) && (docName != null) && (docName.length() > 0))
    {
      Properties props = new Properties();
      props.setProperty("dDocName", docName);
      PropParameters params = new PropParameters(props);
      params.m_allowDefaults = false;
      ResultSet rset = ws.createResultSet("QssRevClassForDocName", params);

      if ((rset != null) && (rset.isEmpty() == false) && (rset.first()))
      {
        revClass = ResultSetUtils.getValue(rset, "dRevClassID");
      }
    }

    return revClass;
  }

  /**
   * Small utility method that constructs a temporary DataResultSet from a list
   * of property key/value pairs.
   */
  public static DataResultSet makePropertiesResultSet(Properties props, boolean sortIt)
  {
    // Rows have key and value columns; entries with a null key or value are skipped. A sorting
    // failure leaves the enumeration order, which for Properties is hash order.
    String[] fieldsArray = {"property", "value"};

    DataResultSet tempResultSet = new DataResultSet(fieldsArray);

    if (props != null)
    {
      for (Enumeration en = props.keys(); (en != null) &&
                                          (en.hasMoreElements() != false); )
      {
        String key = (String)en.nextElement();
        String values = props.getProperty(key);

        if ((key == null) || (values == null))
        {
          continue;
        }

        Vector rowOfData = tempResultSet.createEmptyRow();
        rowOfData.setElementAt(key, 0);
        rowOfData.setElementAt(values, 1);

        tempResultSet.addRow(rowOfData);
      }
    }

    if (sortIt == true)
    {
      try
      {
        // Sort this list by the property field!
        ResultSetUtils.sortResultSet(tempResultSet, fieldsArray);
      }
      catch (Exception ignore)
      {
        // Leave the list unsorted.
      }
    }

    return tempResultSet;
  }

  // True unless running in server mode.
  public static boolean isStandAloneApplication()
  {
    // The first call reads IsServerMode once; later calls return the stored answer even if the
    // setting changes.
    if (m_isStandAlone == null)
    {
      boolean bStandAlone;
      bStandAlone = !SharedObjects.getEnvValueAsBoolean("IsServerMode", false);
      m_isStandAlone = new Boolean(bStandAlone);
    }
    return m_isStandAlone.booleanValue();
  }

  /**
   * CRC32 over every byte of the file, read in 1000-byte chunks; the stream is closed in finally
   * and close errors are only logged. A missing file throws FileNotFoundException.
   */
  static public long computeFileChecksum(String filePath) throws IOException
  {
    CRC32 checkSumGen = new CRC32();

    File theFile = new File(filePath);
    FileInputStream inStream = null;
    try
    {
      inStream = new FileInputStream(theFile);

      byte[] buff = new byte[1000];
      int bytesRead = 0;

      while ((bytesRead = inStream.read(buff)) > 0)
      {
        checkSumGen.update(buff, 0, bytesRead);
      }
    }
    finally
    {
      if (inStream != null)
      {
        try
        {
          inStream.close();
        }
        catch (Exception ignore)
        {
          SystemUtils.dumpException(null, ignore);
        }
        finally
        {
          inStream = null;
        }
      }
    }

    return checkSumGen.getValue();
  }

  /**
   * True when ServiceManager.getService knows the name; a null name gives false.
   */
  static public boolean serviceExists(String serviceName)
  {
    boolean isEnabled = false;
    if ((serviceName != null) &&
        (ServiceManager.getService(serviceName) != null))
    {
      isEnabled = true;
    }
    return isEnabled;
  }

  /**
   * Runs a named query with at most one parameter and, given a context, memoizes a DataResultSet
   * copy in it under JalviVexCachedQueries, keyed first by query name and then by search value
   * (empty for null). A hit is rewound to its first row and returned as the same shared object, so
   * every caller in that context works on one copy. Without a context the raw result is returned
   * uncached.
   */
  static public ResultSet createCachedResultSet(String queryName,
                                                String searchKey, String searchVal,
                                                Workspace ws, ExecutionContext cxt)
      throws DataException
  {
    ResultSet rset = null;

    if ((queryName != null) && (ws != null))
    {
      String cacheID = queryName;
      String mapKey = (searchVal != null) ? searchVal : "";
      Map cachedInfo = null;
      boolean toBeCached = true;
      if (cxt != null)
      {
        cachedInfo =
                    (Map)cxt.getCachedObject("JalviVexCachedQueries");
        if (cachedInfo == null)
        {
          cachedInfo = new HashMap();
          cxt.setCachedObject("JalviVexCachedQueries", cachedInfo);
        }
        Map queryMap = (Map)cachedInfo.get(cacheID);
        if (queryMap == null)
        {
          queryMap = new HashMap();
          cachedInfo.put(cacheID, queryMap);
        }
        rset = (ResultSet)queryMap.get(mapKey);
        // cachedInfo now refers to the inner per-query map, where the new copy is stored below.
        cachedInfo = queryMap;
      }

      if (rset != null)
      {
        // The cached result set is a copy already; reset it to the
        // first row for this caller.
        toBeCached = false;
        rset.first();
      }
      else
      {
        Properties props = new Properties();
        if ((searchKey != null) && (searchVal != null))
        {
          props.setProperty(searchKey, searchVal);
        }
        rset = ws.createResultSet(queryName, new PropParameters(props));
      }

      // Now, after the create, cache the info.
      if ((toBeCached) && (rset != null) && (cxt != null))
      {
        // The caller receives the copy rather than the workspace result, and the copy is what
        // later hits return.
        DataResultSet newSet = new DataResultSet();
        newSet.copy(rset);
        rset = newSet;
        newSet.first();

        cachedInfo.put(mapKey, newSet);
      }
    }

    return rset;
  }

  /**
   * SQL counterpart keyed by the full query text under JalviVexCachedSQLQueries; identical text
   * within one context hits the cache, while text differing only in whitespace runs again.
   */
  static public ResultSet createCachedResultSetSQL(String query,
                                                   Workspace ws, ExecutionContext cxt)
      throws DataException
  {
    ResultSet rset = null;
    if ((query != null) && (ws != null))
    {
      String cacheID = "JalviVexCachedSQLQueries";
      String mapKey = (query != null) ? query : "";
      Map cachedInfo = null;
      boolean toBeCached = true;
      if (cxt != null)
      {
        Map queryMap = (Map)cxt.getCachedObject(cacheID);

        if (queryMap == null)
        {
          queryMap = new HashMap();
          cxt.setCachedObject(cacheID, queryMap);
        }
        rset = (ResultSet)queryMap.get(mapKey);
        cachedInfo = queryMap;
      }

      if (rset != null)
      {
        // The cached result set is a copy already; reset it to the
        // first row for this caller.
        toBeCached = false;
        rset.first();
      }
      else
      {
        rset = ws.createResultSetSQL(query);
      }

      // Now, after the create, cache the info.
      if ((toBeCached) && (rset != null) && (cxt != null))
      {
        DataResultSet newSet = new DataResultSet();
        newSet.copy(rset);
        rset = newSet;
        newSet.first();

        cachedInfo.put(mapKey, newSet);
      }
    }
    return rset;
  }

  /**
   * Replaces both per-context maps, so later lookups in this context query the database again; cxt
   * must not be null.
   */
  static public void clearCachedResultSets(ExecutionContext cxt)
  {
    cxt.setCachedObject("JalviVexCachedQueries", new HashMap());
    cxt.setCachedObject("JalviVexCachedSQLQueries", new HashMap());
  }

  /**
   * Accepts a match only when the name's latest, or latest released, dID equals the given dID.
   * With SSCheckFriendlyIDValidity false every match is accepted.
   */
  static public boolean checkFriendlyNameIDValidity(Service service,
                                                    Workspace ws,
                                                    String docName,
                                                    String dID,
                                                    boolean isLatest)
      throws DataException
  {
    boolean isValid = false;

    if (m_bCheckFriendlyIDValidity)
    {
      ResultSet idRS = null;

      if (isLatest == true)
      {
        idRS = createCachedResultSet("QlatestIDByName", "dDocName",
                                     docName, ws, service);
      }
      else
      {
        idRS = createCachedResultSet("QlatestReleasedIDByName", "dDocName",
                                     docName, ws, service);
      }

      // docName and dID has to map to the same row! If not, we are invalid.
      if ((idRS != null) && (idRS.isRowPresent() != false))
      {
        int index = ResultSetUtils.getIndexMustExist(idRS, "dID");
        String tmpStr = idRS.getStringValue(index);

        if ((tmpStr != null) && (tmpStr.length() != 0) && (tmpStr.equals(dID)))
        {
          isValid = true;
        }
      }
    }
    else
    {
      // We just assume it is correct.
      isValid = true;
    }

    return isValid;
  }

  /**
   * Returns all groups of the first Perl5 match, group 0 being the whole match, or null when
   * nothing matches. A malformed pattern is logged and rethrown as a ServiceException.
   */
  public static List getRegExpMatchGroups(String input, String expression) throws ServiceException
  {
      List groups = null;
      try
      {
          Perl5Util perlUtil = new Perl5Util();
          if (perlUtil.match(expression, input) != false)
          {
              int numMatches = perlUtil.groups();
              groups = new ArrayList(numMatches);
              for (int i = 0; i < numMatches; i++)
              {
                  groups.add(perlUtil.group(i));
              }
          }
      }
      catch (MalformedPerl5PatternException e)
      {
          SystemUtils.dumpException(null, e);
          throw new ServiceException(e);
      }
      return groups;
  }
  
  /**
   * True for files with an xml extension in any case, unless SSAssumeXmlIsUtf8 is false.
   */
  protected static boolean isUtf8Xml(String filePath)
  {
      String fileExt;
      boolean bIsUtf = false;
      if (SharedObjects.getEnvValueAsBoolean("SSAssumeXmlIsUtf8", true) != false)
      {
          fileExt = FileUtils.getExtension(filePath);
          if ((fileExt != null) && (fileExt.equalsIgnoreCase("xml")))
          {
              // Assume that XML files are in UTF-8.
              bIsUtf = true;
          }
      }
      return bIsUtf;
  }

  /**
   * Searches the first 512 bytes for an idcFileEncoding="..." assignment inside <$ $>, <!--$ -->
   * or [!--$ --] markers and converts the named encoding to its Java name. Bytes are widened to
   * chars one by one, enough for ASCII markers. Returns null when detection is off, nothing
   * matches or reading fails; an empty file makes read return -1 and the buffer constructor throw,
   * which also ends as null.
   */
  public static String determineFileEncoding(String filePath)
  {
      String fileEncoding = null;
      if (SharedObjects.getEnvValueAsBoolean("SSDetectIncludeFileEncoding", false))
      {
          // If we find nothing from pattern matching the start of the file,
          // return null. This will cause the default encoding to be used when
          // reading in the file.
          FileInputStream fileIn = null;
          try
          {
              fileIn = new FileInputStream(filePath);
              byte[] buffer = new byte[512];
              int bytesRead = fileIn.read(buffer, 0, buffer.length);
              StringBuffer fileContent = new StringBuffer(bytesRead);
              for (int i = 0; i < bytesRead; i++)
              {
                  fileContent.append((char)buffer[i]);
              }
              List fileEncodingMatch = getRegExpMatchGroups(
                  fileContent.toString(),
                  "/(?:\\[!--\\$|<!--\\$|<\\$)\\s*?idcFileEncoding\\s*?=\\s*?[\"']([^\"']*?)[\"']\\s*?(?:--]|-->|\\$>)/s");
              if ((fileEncodingMatch != null) && (fileEncodingMatch.size() >= 2))
              {
                  // Group 1 holds the quoted encoding name; group 0 is the whole marker.
                  fileEncoding = (String)fileEncodingMatch.get(1);
                  fileEncoding = DataSerializeUtils.getJavaEncoding(fileEncoding);
              }
          }
          catch (Exception e)
          {
              SystemUtils.dumpException(null, e);
              fileEncoding = null;
          }
          finally
          {
              closeIO(fileIn);
          }
      }
      return fileEncoding;
  }
  
  /**
   * Returns a file's text. The ssLoadFileContents filter gets the first chance through ssLoadFile
   * and ssFileContents; otherwise the file is read as UTF-8 for XML, in a detected encoding, or
   * with whatever ResourceLoader picks. Read errors are printed and rethrown as ServiceException.
   */
  public static String loadFileContents(Service service, ExecutionContext cxt, String filePathStr)
          throws ServiceException
  {
      String fileContents = null;
      DataBinder loadInfo = new DataBinder();
      try
      {
          loadInfo.putLocal("ssLoadFile", filePathStr);
          PluginFilters.filter("ssLoadFileContents",
              service.getWorkspace(), loadInfo, cxt);
      }
      catch (DataException e)
      {
          throw new ServiceException(e);
      }
      fileContents = loadInfo.getLocal("ssFileContents");
      loadInfo.removeLocal("ssFileContents");
      if (fileContents != null)
      {
          return fileContents;
      }
      
      Reader reader = null;
      BufferedInputStream inStream = null;
      StringBuffer fileStringBuffer = new StringBuffer();
      try
      {
          File contentFile = null;
          String fileEncoding = null;
          if (isUtf8Xml(filePathStr) != false)
          {
              fileEncoding = "UTF8";
          }
          else
          {
              fileEncoding = SSCommon.determineFileEncoding(filePathStr);
          }
          if (fileEncoding != null)
          {
              inStream = new BufferedInputStream(new FileInputStream(filePathStr));
              // reader stays null when no encoding was found, and the ResourceLoader path below
              // then opens its own reader; both are closed in finally.
              reader = FileUtils.openDataReader(inStream, fileEncoding);
          }
          if (reader == null)
          {
              String[] fileEncodingResult = { "" };
              contentFile = new File(filePathStr);

              reader = ResourceLoader.openResourceReader(
                  contentFile,
                  fileEncodingResult);
          }
          char[] fileBuffer = new char[512];
          int numCharsReadFromFile = 0;
          while ((numCharsReadFromFile = reader.read(fileBuffer)) > 0)
          {
              fileStringBuffer.append(fileBuffer, 0, numCharsReadFromFile);
          }
      }
      catch (Exception e)
      {
          e.printStackTrace();
          throw new ServiceException(e);
      }
      finally
      {
          closeIO(inStream);
          closeIO(reader);
      }
      fileContents = fileStringBuffer.toString();
      return fileContents;
  }

  /**
   * Writes the whole string in the given encoding, replacing any existing file; errors become
   * ServiceException and the stream is always closed.
   */
  public static void saveStringToFile(String content, String filePath, String sEncoding) throws ServiceException
  {
    FileOutputStream fosOutputFile = null;
    try
    {
      fosOutputFile = new FileOutputStream(filePath);
      fosOutputFile.write(StringUtils.getBytes(content, sEncoding));
    }
    catch (Exception e)
    {
      throw new ServiceException(e);
    }
    finally
    {
      closeIO(fosOutputFile);
    }
  }

  /**
   * Closes streams, readers, writers and zip files; other types and null are ignored and close
   * errors are only logged.
   */
  public static void closeIO(Object objToClose)
  {
    if (objToClose != null)
    {
      try
      {
        if (objToClose instanceof InputStream)
        {
          ((InputStream)objToClose).close();
        }
        else if (objToClose instanceof OutputStream)
        {
          ((OutputStream)objToClose).close();
        }
        else if (objToClose instanceof Reader)
        {
          ((Reader)objToClose).close();
        }
        else if (objToClose instanceof Writer)
        {
          ((Writer)objToClose).close();
        }
        else if (objToClose instanceof ZipFile)
        {
          ((ZipFile)objToClose).close();
        }
      }
      catch (Exception e)
      {
        SystemUtils.dumpException(null, e);
      }
    }
  }
  
  /**
   * Per-service stacks of evaluation data, stored as lists in the service's cached objects under a
   * caller-chosen name; push adds at the end, which peek and pop treat as the top.
   */
  public static void pushEvaluationData(Service service, String stackCacheName, Object stackData)
  {
      List dataStack = (List)service.getCachedObject(stackCacheName);
      if (dataStack == null)
      {
          dataStack = new ArrayList();
          service.setCachedObject(stackCacheName, dataStack);
      }
      dataStack.add(stackData);
  }

  /**
   * Returns the top item, or null when the stack is missing or empty; pop also removes it.
   */
  protected static Object getEvaluationData(Service service, String stackCacheName, boolean pop)
  {
      Object stackTop = null;
      List dataStack = (List)service.getCachedObject(stackCacheName);
      if (dataStack != null && !dataStack.isEmpty())
      {
        int topIndex = dataStack.size() - 1;
        stackTop = dataStack.get(topIndex);
        if (pop)
        {
          dataStack.remove(topIndex);
        }
      }
      return stackTop;
  }
  
  public static Object popEvaluationData(Service service, String stackCacheName)
  {
      return getEvaluationData(service, stackCacheName, true);
  }

  public static Object peekEvaluationData(Service service, String stackCacheName)
  {
      return getEvaluationData(service, stackCacheName, false);
  }
  
  /**
   * 0 when no stack exists under the name.
   */
  public static int getEvaluationDataStackSize(Service service, String stackCacheName)
  {
      int stackSize = 0;
      List dataStack = (List)service.getCachedObject(stackCacheName);
      if (dataStack != null)
      {
          stackSize = dataStack.size();
      }
      return stackSize;
  }
  
  public static List getEvaluationDataStack(Service service, String stackCacheName)
  {
      return (List)service.getCachedObject(stackCacheName);
  }
 
  
  /**
   * True when the PUBLISH_STATIC_FILES service is registered.
   */
  public static boolean serverSupportsWeblayoutPublishing()
  {
      return (SSCommon.serviceExists("PUBLISH_STATIC_FILES"));
  }
  
  public static boolean isRunningCurrentComponentCode()
  {
      return true;	
  }

  /**
   * Reads the region definition field for an item through getDocInfoValue, so failures give null.
   */
  public static String getAssociatedRegionDefinition(Service service, String dDocName, boolean isLatest)
      throws ServiceException, DataException
  {
    return getDocInfoValue(service, dDocName, SSCommon.getRegionDefinitionName(), isLatest);
  }
  
  /**
   * Returns the primary file path for the revision of the requested content.
   * 
   * @param service
   * @param dDocName
   * @param isLatest
   * @param checkAccess
   * @return primary file path 
   * @throws ServiceException
   */
  public static String getFilePathForDocName(Service service, String dDocName, boolean isLatest, boolean checkAccess)
          throws ServiceException
  {
    // Looks the item up in a scratch binder with isPrimary false, so filePath holds the web path
    // computed by getDocInfoEx, not the vault path. A lookup exception becomes a ServiceException
    // and a failed lookup a localized error. With checkAccess, an access check against the found
    // revision must pass, and an exception there counts as a failure.
    boolean isOK = false;
    String retStr = null;
    DataBinder tmpBinder = new DataBinder();
    try
    {
      isOK = getDocInfoEx(dDocName, service, tmpBinder, false, "filePath", isLatest, true);
    }
    catch (Exception e)
    {
      throw new ServiceException(e);
    }

    if (isOK == true)
    {
      retStr = tmpBinder.getLocal("filePath");

      if (checkAccess == true)
      {
        ResultSet infoRS = tmpBinder.getResultSet("DOC_INFO");
        if ((infoRS != null) && (infoRS.first() == true))
        {
          boolean isAuthorized = false;
          try
          {
            isAuthorized = service.checkAccess(tmpBinder, infoRS, 1);
          }
          catch (Exception ex)
          {

          }
          if (isAuthorized == false)
          {
            String errMsg = LocaleUtils.encodeMessage("csSSUserNoAccess", null, dDocName);
            throw new ServiceException(errMsg);
          }
        }
      }
    }
    else
    {
      String errMsg = LocaleUtils.encodeMessage("csSSFilePathForDocNameFailed", null, dDocName);
      throw new ServiceException(errMsg);
    }
    return retStr;
  }
  
  /**
   * Parses an XML string into a DOM without namespace awareness, using the hardening settings and
   * an entity resolver that returns empty input. Parse errors are logged and rethrown as
   * ServiceException.
   */
  public static Document loadXmlFromString(String sourceXml)
      throws ServiceException
  {
    Document resultDocument = null;
    try
    {
      StringReader reader = new StringReader(sourceXml);
      InputSource inputSource = new InputSource(reader);
      
      DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
      dbFactory.setNamespaceAware(false);
      hardenXmlFactory(dbFactory);

      DocumentBuilder builder = dbFactory.newDocumentBuilder();
      setEmptyXmlEntityResolver(builder);
      resultDocument = builder.parse(inputSource);
    }
    catch (Exception e)
    {
      SystemUtils.dumpException(null, e);
      throw new ServiceException(e);
    }
    return resultDocument;
  }

  /**
   * Harden Java XML DocumentBuilderFactory instances for better XXE prevention.
   * This disables external entity loading where supported. If a specific
   * feature is not supported by the active XML parser, the failure is traced
   * and hardening continues with the next setting.
   */
  public static void hardenXmlFactory(DocumentBuilderFactory dbFactory)
  {
    if ((dbFactory == null) || (isXmlParserHardeningEnabled() == false))
    {
      return;
    }

    // Secure processing is turned on, and external general entities, external parameter entities
    // and external DTD loading are turned off; each call stands alone, so an unsupported feature
    // does not stop the next one.
    setXmlFeatureIfSupported(
        dbFactory,
        "http://javax.xml.XMLConstants/feature/secure-processing", true);
    setXmlFeatureIfSupported(
        dbFactory,
        "http://xml.org/sax/features/external-general-entities", false);
    setXmlFeatureIfSupported(
        dbFactory,
        "http://xml.org/sax/features/external-parameter-entities", false);
    setXmlFeatureIfSupported(
        dbFactory,
        "http://apache.org/xml/features/nonvalidating/load-external-dtd",
        false);

    try
    {
      // Any Throwable from setXIncludeAware is traced and ignored.
      dbFactory.setXIncludeAware(false);
    }
    catch (Throwable t)
    {
      SystemUtils.trace(
          "jalvivex-parser",
          "XML parser does not support disabling XInclude: " +
          t.getMessage());
    }
  }

  /**
   * Hardening is on unless SSDisableXmlParserHardening is true.
   */
  public static boolean isXmlParserHardeningEnabled()
  {
    return SharedObjects.getEnvValueAsBoolean("SSDisableXmlParserHardening",
        false) == false;
  }

  /**
   * Catches Throwable rather than only ParserConfigurationException, so even an error from the
   * parser implementation is just traced.
   */
  public static void setXmlFeatureIfSupported(
      DocumentBuilderFactory dbFactory,
      String feature,
      boolean value)
  {
    try
    {
      dbFactory.setFeature(feature, value);
    }
    catch (Throwable t)
    {
      SystemUtils.trace(
          "jalvivex-parser",
          "XML parser does not support feature " + feature + ": " +
          t.getMessage());
    }
  }

  /**
   * Each external entity then resolves to empty input instead of its system id.
   */
  public static void setEmptyXmlEntityResolver(DocumentBuilder builder)
  {
    if ((builder == null) || (isXmlParserHardeningEnabled() == false))
    {
      return;
    }

    builder.setEntityResolver(getEmptyXmlEntityResolver());
  }

  /**
   * A fresh InputSource per call, since a reader can be consumed only once.
   */
  public static InputSource getEmptyXmlInputSource()
  {
    return new InputSource(new StringReader(""));
  }

  public static EntityResolver getEmptyXmlEntityResolver()
  {
    return new EntityResolver()
    {
      @Override
      public InputSource resolveEntity(String publicId, String systemId)
      {
        return SSCommon.getEmptyXmlInputSource();
      }
    };
  }

  /**
   * Concatenates the values of direct text and CDATA children only; text inside child elements is
   * skipped, so <a>x<b>y</b>z</a> gives xz. Returns null when there is no such child and logs
   * rather than throws on errors.
   */
  public static String getTextContent(Node srcNode)
  {
    String result = null;
    try
    {
      if (srcNode != null)
      {
        NodeList childNodes = srcNode.getChildNodes();
        for (int i = 0; (childNodes != null) && (i < childNodes.getLength()); i++)
        {
          Node curNode = childNodes.item(i);
          if (curNode != null)
          {
            String curNodeText = getTextContentFromNode(curNode);
            if (curNodeText != null)
            {
              if (result == null)
              {
                result = "";
              }
              result += curNodeText;
            }
          }
        }
      }
    }
    catch (Exception ex)
    {
      SystemUtils.dumpException(null, ex);
    }
    return result;
  }
  
  /**
   * Null for any node type other than text or CDATA.
   */
  public static String getTextContentFromNode(Node srcNode)
  {
    String result = null;
    try
    {
      short nodeType = srcNode.getNodeType();
      if ((nodeType == Node.TEXT_NODE) ||
          (nodeType == Node.CDATA_SECTION_NODE))
      {
        result = srcNode.getNodeValue();
      }
    }
    catch (Exception ex)
    {
      SystemUtils.dumpException(null, ex);
    }
    return result;
  }
 
  /**
   * Lets the wcmLinkEvaluation filter compute a link. Inputs go in as wcmLinkEvaluation locals, a
   * null value removing its key so no earlier input survives, and the answer is read from
   * wcmLinkEvaluationResult, null when the filter sets none. Filter data errors become
   * ServiceException.
   */
  public static String filterEvaluateLink(
      Service service, String linkType, String siteId, String fromNodeId,
      String sourceDocName, String referencedNodeId, String linkRendition)
    throws ServiceException
  {
    String linkValue = null;
    boolean bUseCallbackFilter = useExternalLinkEvaluation(service);
    if (bUseCallbackFilter)
    {
      try
      {
        DataBinder binder = service.getBinder();
        // Clear old result.
        addOrRemoveBinderValue(binder, "wcmLinkEvaluationResult", null);

        addOrRemoveBinderValue(binder, "wcmLinkEvaluationType", linkType);
        addOrRemoveBinderValue(binder, "wcmLinkEvaluationSiteId", siteId);
        addOrRemoveBinderValue(binder, "wcmLinkEvaluationNodeId", fromNodeId);
        addOrRemoveBinderValue(binder, "wcmLinkEvaluationDocName", sourceDocName);
        addOrRemoveBinderValue(binder, "wcmLinkEvaluationPath", referencedNodeId);
        addOrRemoveBinderValue(binder, "wcmLinkEvaluationRendition", linkRendition);

        PluginFilters.filter("wcmLinkEvaluation", service.getWorkspace(), service.getBinder(), service);
        linkValue = binder.getLocal("wcmLinkEvaluationResult");
      }
      catch (DataException ex)
      {
        throw new ServiceException(ex);
      }
    }
    return linkValue;
  }
  
  /**
   * Gives the wcmPreLinkEvaluation filter a chance to replace urlValue; the input is returned
   * unchanged when the filter sets no result. Every local used is removed afterwards, whatever the
   * outcome.
   */
  public static String filterPreEvaluateLink(
      Service service, String linkType, String urlValue, String linkRendition)
    throws ServiceException
  {
    String linkValue = urlValue;
    boolean bUseCallbackFilter = useExternalLinkEvaluation(service);
    if (bUseCallbackFilter)
    {
      DataBinder binder = service.getBinder();
      try
      {
        // Clear old result.
        addOrRemoveBinderValue(binder, "wcmLinkEvaluationResult", null);

        addOrRemoveBinderValue(binder, "wcmLinkEvaluationType", linkType);
        addOrRemoveBinderValue(binder, "wcmLinkEvaluationLink", urlValue);
        addOrRemoveBinderValue(binder, "wcmLinkEvaluationRendition", linkRendition);

        PluginFilters.filter("wcmPreLinkEvaluation", service.getWorkspace(), service.getBinder(), service);
        String preEvaluatedLink = binder.getLocal("wcmLinkEvaluationResult");
        // If the filter returns a value, use it.
        if (preEvaluatedLink != null)
        {
          linkValue = preEvaluatedLink;
        }
      }
      catch (DataException ex)
      {
        throw new ServiceException(ex);
      }
      finally
      {
        addOrRemoveBinderValue(binder, "wcmLinkEvaluationResult", null);
        addOrRemoveBinderValue(binder, "wcmLinkEvaluationType", null);
        addOrRemoveBinderValue(binder, "wcmLinkEvaluationLink", null);
        addOrRemoveBinderValue(binder, "wcmLinkEvaluationRendition", null);
      }
    }
    return linkValue;
  }
   
  /**
   * Same pattern for wcmPostLinkEvaluation on an already evaluated link; its cleanup also removes
   * wcmLinkEvaluationDocName, which only filterEvaluateLink sets.
   */
  public static String filterPostEvaluateLink(
      Service service, String linkType, String siteId, String nodeId,
      String linkValue)
    throws ServiceException
  {
    String evaluatedLink = linkValue;
    boolean bUseCallbackFilter = useExternalLinkEvaluation(service);
    if (bUseCallbackFilter)
    {
      DataBinder binder = service.getBinder();
      try
      {
        // Clear old result.
        addOrRemoveBinderValue(binder, "wcmLinkEvaluationResult", null);

        addOrRemoveBinderValue(binder, "wcmLinkEvaluationType", linkType);
        addOrRemoveBinderValue(binder, "wcmLinkEvaluationSiteId", siteId);
        addOrRemoveBinderValue(binder, "wcmLinkEvaluationNodeId", nodeId);
        addOrRemoveBinderValue(binder, "wcmLinkEvaluationLink", linkValue);

        PluginFilters.filter("wcmPostLinkEvaluation", service.getWorkspace(), service.getBinder(), service);
        String postEvaluatedLink = binder.getLocal("wcmLinkEvaluationResult");
        // If the filter returns a value, use it.
        if (postEvaluatedLink != null)
        {
          evaluatedLink = postEvaluatedLink;
        }
      }
      catch (DataException ex)
      {
        throw new ServiceException(ex);
      }
      finally
      {
        addOrRemoveBinderValue(binder, "wcmLinkEvaluationResult", null);
        addOrRemoveBinderValue(binder, "wcmLinkEvaluationType", null);
        addOrRemoveBinderValue(binder, "wcmLinkEvaluationSiteId", null);
        addOrRemoveBinderValue(binder, "wcmLinkEvaluationNodeId", null);
        addOrRemoveBinderValue(binder, "wcmLinkEvaluationDocName", null);
        addOrRemoveBinderValue(binder, "wcmLinkEvaluationLink", null);
      }
    }
    return evaluatedLink;
  }
  
  /**
   * Always true, so the three link filter hooks above always run.
   */
  public static boolean useExternalLinkEvaluation(Service service)
  {
    return true;
  }

  /**
   * A null value removes the key, so callers can set or clear with one call.
   */
  public static void addOrRemoveBinderValue(DataBinder binder, String sName, String sValue)
  {
    if (sValue != null)
    {
      binder.putLocal(sName, sValue);
    }
    else
    {
      binder.removeLocal(sName);
    }
  }
  
  /**
   * Splits the websites field on commas with StringUtils.parseArrayEx and drops empty entries,
   * such as those around a leading or trailing comma. The removal walks backward so removing an
   * element doesn't shift the ones still to be checked.
   */
  public static Vector parseWebsitesFieldValue(String commaSeparatedString)
  {
    Vector tmp = StringUtils.parseArrayEx(commaSeparatedString, WEBSITES_FIELD_SEPARATOR, '^', true);

    for (int i = tmp.size() - 1; i >= 0; i--)
    {
      if (((String)tmp.elementAt(i)).length() == 0)
      {
        tmp.removeElementAt(i);
      }
    }
    return(tmp);
  }

  /**
   * Normalizes a raw field value by parsing and re-joining it; null gives the empty string.
   */
  public static String formatWebsitesFieldValue(String fieldValue)
  {
    String retStr = "";
    if (fieldValue != null)
    {
      Vector tmp = parseWebsitesFieldValue(fieldValue);

      retStr = formatWebsitesFieldValue(tmp);
    }
    return(retStr);
  }

  public static String formatWebsitesFieldValue(Vector fieldValues)
  {
    return formatCharSeparatedValues(fieldValues, WEBSITES_FIELD_SEPARATOR, true, true);
  }
  
  /**
   * Index of the first case-insensitive match, or -1 when either argument is null or nothing
   * matches.
   */
  public static int findWebsitesFieldValue(Vector fieldValues, String value)
  {
    int retVal = -1;
    
    if ((fieldValues != null) && (value != null))
    {
      for (int i = 0, max = fieldValues.size(); i < max; i++)
      {
        String site = (String)fieldValues.elementAt(i);
        if (site.equalsIgnoreCase(value))
        {
          retVal = i;
          break;
        }
      }
    }
    return retVal;
  }
  
  public static final char WEBSITES_FIELD_SEPARATOR = ',';

  /**
   * Joins values with the separator, optionally trimming each and skipping empty ones. Example: ["
   * a", "", "b"] with trimming and skipping gives a,b, or ,a,b, when
   * m_bUseWebsitesSurroundingSeparators is set. An empty result never gets separators added.
   */
  public static String formatCharSeparatedValues(Vector fieldValues, char separator, boolean doTrim, boolean skipEmpty)
  {
    String retStr = "";
    for (int i = 0; (fieldValues != null) && (i < fieldValues.size()); i++)
    {
      String tmpStr = (String)fieldValues.elementAt(i);
      if (doTrim)
      {
        tmpStr = tmpStr.trim();
      }
      if ((skipEmpty == false) || (tmpStr.length() > 0))
      {
        if (retStr.length() > 0)
        {
          retStr += separator;
        }
        retStr += tmpStr;
      }
    }
    if ((m_bUseWebsitesSurroundingSeparators == true) && (retStr.length() != 0))
    {
      // Make sure there are surrounding separators, so that every value
      // can be matched together with its separators.
      if (retStr.charAt(0) != separator)
      {
        retStr = separator + retStr;
      }
      if (retStr.charAt(retStr.length() - 1) != separator)
      {
        retStr = retStr + separator;
      }
    }
    return retStr;
  }

  /**
   * Two-column name and value set; entries with a null key or value are skipped and row order
   * follows the map's key set.
   */
  public static DataResultSet convertPropertiesToResultSet(Map props)
  {
    final String[] fields =
    {
      "name", "value"
    };
    DataResultSet set = new DataResultSet(fields);

    for (String key : (Set<String>)props.keySet())
    {
      if (key != null)
      {
        String value = (String)props.get(key);
        if (value != null)
        {
          Vector tmp = set.createEmptyRow();
          tmp.setElementAt(key, 0);
          tmp.setElementAt(value, 1);
          set.addRow(tmp);
        }
      }
    }
    return set;
  }
  
  /**
   * Debug dump as comma-separated lines: a header numbered 0 with the field names, then one line
   * per row numbered from 1. Example: fields a,b with one row 1,2 give 0,a,b then 1,1,2. The
   * current row is restored afterwards.
   */
  public static String dumpDataResultSet(DataResultSet rs)
  {
    StringBuffer buf = new StringBuffer();
    int recSep = '\n';
    int fldSep = ',';

    int rowCnt = rs.getCurrentRow();

    int rowNo = 0;
    FieldInfo fi = new FieldInfo();

    buf.append(rowNo++);
    int numCols = rs.getNumFields();
    for (int i=0; i<numCols; i++)
    {
    	buf.append((char)fldSep);
      	rs.getIndexFieldInfo(i, fi);
      	buf.append(fi.m_name);
    }
    buf.append((char)recSep);

    for (rs.first(); rs.isRowPresent(); rs.next())
    {
      buf.append(rowNo++);

      for (int i=0; i<numCols; i++)
      {
    	  buf.append((char)fldSep);
          buf.append(rs.getStringValue(i));
      }
      buf.append((char)recSep);
    }
    rs.setCurrentRow(rowCnt);

    return buf.toString();
  }
  
  /**
   * Replaces every occurrence, resuming after each inserted text so a replacement that contains
   * the search string is not replaced again. Example: aa with a replaced by ab gives abab.
   */
  public static String stringReplace(String input, String findString,
      String replaceWith)
  {
    StringBuffer buff = new StringBuffer(input);
    int index = -1;
    int startIndex = 0;
    while ((index = buff.indexOf(findString, startIndex)) >= 0)
    {
      buff = buff.replace(index, index + findString.length(), replaceWith);
      startIndex = index + replaceWith.length();
    }
    return buff.toString();
  }
  
  /**
   * Keeps the first occurrence of each string, in order, in a new list of the same class, or a
   * Vector if that class can't be instantiated. Without case sensitivity keys are uppercased, so
   * Ab and AB collapse to whichever came first.
   */
  public static List removeDuplicteStrings(List origList, boolean isCaseSensitive)
  {
    List resultList = null;
    try
    {
      resultList = (List)origList.getClass().newInstance();
    }
    catch (Exception ignore)
    {
      resultList = new Vector();
    }
    Map strMap = new HashMap();
    for (int i = 0, count = origList.size(); i < count; i++)
    {
      String origStr = (String)origList.get(i);
      String keyStr = (isCaseSensitive) ? origStr : origStr.toUpperCase();
      if (strMap.containsKey(keyStr) == false)
      {
        strMap.put(keyStr, origStr);
        resultList.add(origStr);
      }
    }
    return resultList;
  }
  
  /**
   * defaultValue is used only when the setting is absent; an empty setting is returned as is.
   */
  public static String getEnvironmentValue(String envKey, String defaultValue)
  {
    String val = SharedObjects.getEnvironmentValue(envKey);
    if (val == null)
    {
      val = defaultValue;
    }
    return val;    
  }

  /**
   * Never overwrites: returns true only when the key was absent and the value was stored.
   */
  public static boolean putEnvironmentValueIfNotSet(String envKey, String envVal)
  {
    boolean set = false;
    String oldVal = SharedObjects.getEnvironmentValue(envKey);
    if (oldVal == null)
    {
      SharedObjects.putEnvironmentValue(envKey, envVal);
      set = true;
    }
    return set;
  }

  /**
   * Forces a refresh of the serverstartup subject and, for requests with user data, edits the
   * pne_portal topic's cache key so watchers of that topic see a change. Errors are only logged.
   */
  static public void refreshContentServerMenus(Service service)
  {
    try
    {
      SubjectManager.forceRefresh("serverstartup");

      // Touch the portal topic to change the cache key it watches.
      UserData userData = service.getUserData();
      if (userData != null)
      {
        DataBinder dataBinder = new DataBinder();
        ProfileUtils.addTopicEdit("pne_portal", "updateKeyByName", "touchCacheKey", null, dataBinder);
        dataBinder.putLocal("monitoredTopics", "pne_portal,0");

        service.updateTopicInformation(dataBinder);
      }
    }
    catch (Exception ex)
    {
      SystemUtils.dumpException(null, ex);
    }
  }
 

  public static boolean isASPSupportEnabled()
  {
    return SharedObjects.getEnvValueAsBoolean("SSEnableASPSupport", false);
  }
  
  /**
   * Calls WebPublishUtils.addPublishStaticClassAtStartup by reflection, trying
   * zendatra.server.publish first and zendatra.server second, and stops at the first that works. A
   * class missing from a package is only traced, other errors are dumped, and if neither works a
   * failure trace is written and nothing is thrown.
   */
  public static void addPublishStaticClassAtStartup(ExecutionContext context, String staticClass)
    throws DataException, ServiceException
  {
      boolean methodInvoked = false;
      // Packages that may hold the WebPublishUtils class, tried in order.
      String[] classLocations = {"zendatra.server.publish", "zendatra.server"};
      for (int i = 0; (i < classLocations.length) && (!methodInvoked); i++)
      {
          try
          {
              String className = classLocations[i] + ".WebPublishUtils";
              Class[] methodArgTypes = { Class.forName("zendatra.common.ExecutionContext"), Class.forName("java.lang.String") };
              SSClassHelper classHelper = new SSClassHelper();
              classHelper.initWithoutInstatiate(className);
              classHelper.invoke("addPublishStaticClassAtStartup", methodArgTypes,
                      new Object[] { context, staticClass });
              methodInvoked = true;
              break;
          }
          catch (Exception e)
          {
              Throwable targetE = e.getCause();
              if (targetE instanceof ClassNotFoundException)
              {
                  SystemUtils.trace("jalvivex-support", targetE.getMessage());
              }
              else
              {
                  SystemUtils.dumpException(null, e);
              }
          }
      }
      if (!methodInvoked)
      {
          SystemUtils.trace(null, "Failed to addPublishStaticClassAtStartup.");
      }
  }
  
  /**
   * Builds the optional session path prefix when SSUseUrlSegmentSessionInfo is on, in the order
   * contributor, preview plus id, design mode. Example: contributor and design mode on with
   * previewId abc give contributor/preview/abc/designmode/. A previewId of 0 is left out, and so
   * is an invalid one, which is traced.
   */
  public static String getSpecialPathSegments(DataBinder binder)
  {
    String pathSegments = "";
    if (USE_URL_SEGMENT_SESSION_INFO)
    {
      if (DataUtils.getLocalBoolean(binder, SS_CONTRIBUTOR, false))
      {
        pathSegments += CONTRIBUTOR_PATH_SEGMENT;
      }
      String previewId = binder.getLocal(SS_PREVIEWID);
      if ((previewId != null) && ((previewId.length() != 0) && (!previewId.equals("0"))))
      {
        try
        {
          SSCommon.checkPreviewIdValidity(previewId);
          pathSegments += PREVIEW_PATH_SEGMENT;
          pathSegments += previewId;
          pathSegments += "/";
        }
        catch (ServiceException e)
        {
            String errMsg = LocaleUtils.encodeMessage("csSSInvalidPreviewId", null, previewId);
            SystemUtils.trace("jalvivex-urls", errMsg);
        }
      }
      if (DataUtils.getLocalBoolean(binder, SS_DESIGNMODE, false))
      {
        pathSegments += DESIGN_MODE_PATH_SEGMENT;
      }
    }
    return pathSegments;
  }

  public static String getBrowserProtocolDomainPort(Service service, String[] parts)
  {
      String protocol = null;
      String domain = null;
      String port = null;
      String domainPort = null;
      String protocolDomainPort = "";
      try
      {
          String fullServerName = (String)service.getCachedObject("HttpBrowserFullCgiPath");
          if ((fullServerName == null) || (fullServerName.length() == 0))
          {
              fullServerName = service.getPageMerger().evaluateScript("<$HttpBrowserFullCgiPath$>");
              service.setCachedObject("HttpBrowserFullCgiPath",
                      (fullServerName != null) ? fullServerName : "");
          }
          if ((fullServerName != null) && (fullServerName.length() != 0))
          {
              int protocolIndex = fullServerName.indexOf("://");
              if (protocolIndex >= 0)
              {
                  protocol = fullServerName.substring(0, protocolIndex).trim();
                  protocolIndex += "://".length();
                  int domainIndex = fullServerName.indexOf('/', protocolIndex);
                  // Without a slash after the host, domain, port and domainPort stay null and the
                  // returned prefix stays empty, though the protocol is still set.
                  if (domainIndex >= 0)
                  {
                      protocolDomainPort = fullServerName.substring(0, domainIndex);
                      domainPort = fullServerName.substring(protocolIndex, domainIndex);

                      domain = domainPort;
                      port = null;

                      int portIndex = domainPort.indexOf(':');
                      if (portIndex >= 0)
                      {
                          domain = domainPort.substring(0, portIndex);
                          port = domainPort.substring(portIndex+1);
                      }
                  }
                  if (((protocol.equalsIgnoreCase("https")) && (m_bUseSSL))
                      || ((protocol.equalsIgnoreCase("http")) && (!m_bUseSSL)))
                  {
                      port = m_httpServerAddressPort;
                  }
              }
          }

      }
      catch (Exception ex)
      {
          SystemUtils.dumpException(null, ex);
      }
      if (parts != null)
      {
          parts[0] = protocol;
          parts[1] = domain;
          parts[2] = port;
          parts[3] = domainPort;
      }
      return protocolDomainPort;
  }

  public static String[] parseUrl(String fullUrl)
  {
    String[] urlParts = null;
    String protocol = null;
    String domain = null;
    String port = null;
    String domainPort = null;
    String protocolDomainPort = "";
    String path = "";
    if ((fullUrl != null) && (fullUrl.length() != 0))
    {
      int protocolIndex = fullUrl.indexOf("://");
      if (protocolIndex >= 0)
      {
        protocol = fullUrl.substring(0, protocolIndex).trim();
        protocolIndex += "://".length();
        int domainIndex = fullUrl.indexOf('/', protocolIndex);
        if (domainIndex >= 0)
        {
          protocolDomainPort = fullUrl.substring(0, domainIndex);
          domainPort = fullUrl.substring(protocolIndex, domainIndex);
          path = fullUrl.substring(domainIndex);

          domain = domainPort;
          port = null;

          int portIndex = domainPort.indexOf(':');
          if (portIndex >= 0)
          {
            domain = domainPort.substring(0, portIndex);
            port = domainPort.substring(portIndex+1);
          }
        }
      }
      urlParts = new String[6];
      urlParts[0] = protocol;
      urlParts[1] = domain;
      urlParts[2] = port;
      urlParts[3] = domainPort;
      urlParts[4] = protocolDomainPort;
      urlParts[5] = path;
    }
    return urlParts;
  }
  
  /**
   * Empty unless the context holds a String under SSContextRootValue.
   */
  public static String getContextRoot(ExecutionContext cxt)
  {
    String result = "";
    if (cxt != null)
    {
      Object obj = cxt.getCachedObject("SSContextRootValue");
      if (obj instanceof String)
      {
        result = (String)obj;
      }
    }
    return result;
  }  
  
  /**
   * Writes or appends the bytes, closing the stream even when the write fails.
   */
  static public void writeToFile(String filePath, byte[] bytes, boolean append)
    throws IOException
  {
    FileOutputStream dataWriter = null;

    try
    {
      dataWriter = new FileOutputStream(filePath, append);
      dataWriter.write(bytes);
    }
    finally
    {
      if (dataWriter != null)
      {
        dataWriter.close();
      }
    }
  }

  /**
   * False for a null or empty type and when the lookup fails, which is logged.
   */
  public static boolean docTypeExists(String dDocType)
  {
    boolean docTypeExists = false;
    if ((dDocType != null) && (dDocType.length() != 0))
    {
      try
      {
        docTypeExists = CompInstallUtils.hasDocType(dDocType);
      }
      catch (Exception e)
      {
        SystemUtils.dumpException(null, e);
      }
    }
    return docTypeExists;
  }

  /**
   * True only for references starting with @ whose remainder passes checkUrlFileSegment with
   * result 0.
   */
  public static boolean isValidExternalTemplateReference(String codeTemplate)
  {
    boolean isValid = false;
    if ((codeTemplate != null) && (codeTemplate.startsWith("@")))
    {
      String templatePath = codeTemplate.substring(1);

      if (Validation.checkUrlFileSegment(templatePath) == 0)
      {
        isValid = true;
      }
    }
    return isValid;
  }
      
  /**
   * Escapes a string for a JSON literal. Quote, backslash, slash and the usual control letters get
   * short escapes; other controls below space and the signs < and > get a backslash u escape with
   * 00 and two hex digits, so < (0x3C) ends in 003c; characters from 127 up get four hex digits,
   * so é (0xE9) ends in 00e9. Null gives the empty string.
   */
  static public String formatJsonString(String s)
  {
    final char[] hexChar = {'0', '1', '2', '3', '4', '5', '6', '7',
                            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f',
                           };
    IdcStringBuilder jsonBuf = new IdcStringBuilder();
    if (s != null)
    {
      int len = s.length();
      for (int i = 0; i < len; i++)
      {
        char ch = s.charAt(i);
        switch (ch)
        {
        case '"':
          jsonBuf.append("\\\"");
          break;

        case '\\':
          jsonBuf.append("\\\\");
          break;

        case '/':
          jsonBuf.append("\\/");
          break;

        case '\b':
          jsonBuf.append("\\b");
          break;

        case '\f':
          jsonBuf.append("\\f");
          break;

        case '\n':
          jsonBuf.append("\\n");
          break;

        case '\r':
          jsonBuf.append("\\r");
          break;

        case '\t':
          jsonBuf.append("\\t");
          break;

        default:
          if ((ch < ' ') || (ch == '<') || (ch == '>'))
          {
            // 2 char unicode for anything less than SPACE or special HTML chars.
            jsonBuf.append("\\u00");
            // '0' plus the high nibble works because these characters are all below 0x40, so the
            // nibble is at most 3.
            jsonBuf.append((char)('0' + (ch >> 4)));
            jsonBuf.append(hexChar[ch & 0xF]);
          }
          else if (ch >= 127)
          {
            // 4 char unicode for anything from 0x007F on
            jsonBuf.append("\\u");
            jsonBuf.append(hexChar[(ch >> 12) & 0xF]);
            jsonBuf.append(hexChar[(ch >> 8) & 0xF]);
            jsonBuf.append(hexChar[(ch >> 4) & 0xF]);
            jsonBuf.append(hexChar[ch & 0xF]);
          }
          else
          {
            jsonBuf.append(ch);
          }
        }
      }
    }
    return jsonBuf.toString();
  }

  /**
   * Queries QdocInfo for dID 0 once to learn the doc info column layout, keeps that copy, and
   * returns a new empty set with the same fields on each call. If the query fails or returns no
   * fields it runs again next call, and meanwhile an empty set with no fields is returned. The
   * method is synchronized, so only one thread runs the query at a time.
   */
  public static synchronized DataResultSet getDefaultDocInfo(Workspace ws)
  {
    DataResultSet rset = new DataResultSet();

    if (m_defaultDocInfo == null)
    {
      Properties props = new Properties();
      props.setProperty("dID", "0");
      PropParameters queryProps = new PropParameters(props);
      queryProps.m_allowDefaults = false;
      try
      {
        ResultSet docInfo = ws.createResultSet("QdocInfo", queryProps);
        if ((docInfo != null) && (docInfo.getNumFields() > 0))
        {
          m_defaultDocInfo = new DataResultSet();
          m_defaultDocInfo.copy(docInfo);
        }
      }
      catch (DataException ex)
      {
        SystemUtils.dumpException(null, ex);
      }
    }

    if (m_defaultDocInfo != null)
    {
      rset.copyFieldInfo(m_defaultDocInfo);
    }

    return rset;
  }

  /**
   * Maximum length of a doc info column from the cached layout, or -1 when the column is unknown.
   */
  public static int getDocInfoFieldLength(Workspace ws, String key)
  {
    int length = -1;
    DataResultSet rset = getDefaultDocInfo(ws);
    if (rset != null)
    {
      FieldInfo fi = new FieldInfo();
      if (rset.getFieldInfo(key, fi) == true)
      {
        length = fi.m_maxLen;
      }
    }
    return length;
  }

  /**
   * Result set helpers for callers that can't use the DataResultSet and
   * FieldInfo methods directly.
   */
  public static Vector<String> rsCreateEmptyRow(DataResultSet dataResultSet)
  {
    return dataResultSet.createEmptyRow();
  }

  /**
   * -1 when the field is not in the result set.
   */
  public static int rsGetFieldInfoIndex(ResultSet resultSet, String key)
  {
    int index = -1;
    FieldInfo fi = new FieldInfo();
    if (resultSet.getFieldInfo(key, fi) == true)
    {
      index = fi.m_index;
    }
    return index;
  }

  public static boolean getLocalBoolean(DataBinder serverData, String key, boolean defaultValue)
  {
    return DataUtils.getLocalBoolean(serverData, key, defaultValue);
  }

}
