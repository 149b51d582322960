/*
 * Serves web-site page requests: resolves a site, node or content item to a target page, checks
 * node, document and contributor-only access, swaps in preview copies when allowed, and either
 * sets a redirect or gives FileService the file to send while caching region, template and
 * placeholder maps for page evaluation. Contributor, design and preview modes come from URL
 * segments or cookies and are merged into local data, with cookie changes queued as
 * newCookieValues. Failed lookups go through doGetPageError, which can re-run getPageEx on the
 * site's error node. Further actions handle preview uploads, ASP sites, content-access tracking,
 * checked dynamic conversion commands, 304 replies and client downloads.
 */
package jalvivex;

import zendatra.common.DynamicHtml;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.DataSerializeUtils;
import zendatra.data.FieldInfo;
import zendatra.data.Parameters;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.DataUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.DocFormats;
import zendatra.server.FileService;
import zendatra.server.ServiceHandler;
import zendatra.shared.DocumentPathBuilder;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import zendatra.zip.ZipFunctions;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All methods read and write the request's m_binder and cached objects on m_service. Many entry
 * points call disableSendFile first, so FileService streams no file unless a later step turns
 * sending back on.
 */
public class SSFileServiceHandler extends ServiceHandler
{
  /**
   * checkErrorNode reads primaryUrl as a node property of the error node. When it is empty, the
   * error is not redirected to that node.
   */
  public static final String PRIMARY_URL = "primaryUrl";
  public static final String SECONDARY_URL = "secondaryUrl";
  protected static final String REPLACEABLE_REGION = "secondaryUrlVariableField";
  protected static final String USE_SECONDARY = "useSecondary";

  /**
   * Name of the result set that addNavigationInfoToBinder fills with one nodeId per row, taken
   * from the path returned by getNodePathToSite.
   */
  public static final String ssNodeListRset = "ssNavNodeList";

  /**
   * Website object type value that marks a data file. prepareAspRegionInfo flags every other
   * non-null type as a native document.
   */
  public static final String SS_DATA_FILE = "Data File";

  public static final String SS_NATIVE_DOCUMENT = "Native Document";

  public static final String SS_LAYOUT_FILE = "Layout File";
  public static final String SS_PAGE_TEMPLATE = "Page Template";

  /**
   * Site property naming the node to render when a page lookup fails. checkErrorNode reads it.
   */
  public static final String SS_ERROR_NODE_ID = "errorNodeId";

  public static final String SS_TARGET_SITE_ID = "ssTargetSiteId";

  public static final String SS_TARGET_NODE_ID = "ssTargetNodeId";

  public static final String SS_SOURCE_SITE_ID = "ssSourceSiteId";

  public static final String SS_SOURCE_NODE_ID = "ssSourceNodeId";

  public static final String SS_DOCUMENT_ID = "ssDocName";

  public static final String SS_PREVIEW_SITE_ID = "previewSiteId";

  public static final String SS_PREVIEW_NODE_ID = "previewNodeId";

  public static final String SS_DEFAULT_PLACEHOLDER_DEFINITION = "defaultPlaceholderDefinition";
  public static final String SS_DEFAULT_CONVERSIONS_DEFINITION = "defaultConversionsDefinition";
  public static final String SS_DOMAIN_NUM = "ssDomainNum";

  /**
   * Literal that a dynamic conversion command must pass as its first argument. It is also the
   * local key holding the data file content ID, which getDynamicConversion loads before
   * evaluating.
   */
  private static final String SS_DC_ARG_DATAFILE = "SS_DATAFILE";
  /**
   * Shared table whose functionName column lists the functions that
   * isAllowedDynamicConversionFunction accepts. When the table is absent, every command is
   * rejected.
   */
  private static final String SS_DYNAMIC_CONVERSION_COMMAND_ALLOW_LIST = "SSDynamicConversionCommandAllowList";

  public static final String SS_PREVIEW_LAYOUT_DOCNAME = "previewLayoutDocName";
  public static final String PREFERRED_FILENAME = "preferredFileName";

  /**
   * The environment setting SSDefaultUrlPageName overrides this page name; without it the name is
   * index.htm.
   */
  public static final String DEFAULT_PRIMARY_URL_NAME = SSCommon.getEnvironmentValue(
    "SSDefaultUrlPageName", "index.htm");

  public static final String DEFAULT_SECONDARY_URL_TEMPLATE = "<$dDocName$>";
  public static final String DEFAULT_SECONDARY_URL_NAME = "page_";

  public static final String SS_CACHED_OBJECT_DEFAULT_PLACEHOLDER = "SS:SiteDefaultPlaceholderDefinition";

  public static final String SS_CACHED_OBJECT_DEFAULT_CONVERSIONS = "SS:SiteDefaultConversionsDefinition";

  /**
   * Cached-object keys under which prepareRegionInfo stores its region maps for later page
   * evaluation. SS:RegionDataFileMap is also the map that checkContentAccess walks.
   */
  public static final String SS_CACHED_OBJECT_DATAFILE_MAP = "SS:RegionDataFileMap";

  public static final String SS_CACHED_OBJECT_TEMPLATE_MAP = "SS:RegionTemplateMap";

  public static final String SS_CACHED_OBJECT_PLACEHOLDER_DEFINITION_MAP = "SS:RegionPlaceholderDefinitionMap";

  public static final String SS_CACHED_OBJECT_ROOT_PLACEHOLDER_DEFINITION_MAP = "SS:RegionRootPlaceholderDefinitionMap";

  public static final String SS_CACHED_OBJECT_REPLACEABLE_REGION = "SS:ReplaceableRegion";

  public static final String SS_CACHED_OBJECT_REPLACEMENT_CONTENT = "SS:ReplacementContent";

  public static final String SS_CACHED_OBJECT_TEMPLATE_STACK = "SS:TemplateEvaluationStack";

  public static final String SS_CACHED_OBJECT_LIST_ELEMENT_STACK = "SS:ListElementStack";

  public static final String SS_CACHED_OBJECT_DATA_FILE_STACK = "SS:DataFileStack";

  /**
   * Local-data key prefixes used by addRegionUrlInfoToBinder. Data file entries get no prefix, so
   * a region key r1 appears as r1, while a template entry for r1 appears as template_r1.
   */
  public static final String SS_MAPPING_PREFIX_DATA_FILE = "";
  public static final String SS_MAPPING_PREFIX_PLACEHOLDER_DEFINITION = "placeholderdefinition_";
  public static final String SS_MAPPING_PREFIX_ROOT_PLACEHOLDER_DEFINITION = "rootplaceholderdefinition_";
  public static final String SS_MAPPING_PREFIX_TEMPLATE = "template_";

  /**
   * When true, every non-ASP page request checks access to all data files assigned to its regions.
   * Otherwise only the sites listed in the map below are checked.
   */
  public static final boolean m_checkAssignedContentAccess = SharedObjects.getEnvValueAsBoolean("SSCheckAssignedContentAccess", false);
  /**
   * Holds lower-cased site ids from SSCheckAssignedContentAccessSiteIds, each mapped to TRUE. It
   * stays null when the setting is empty, so getPageEx can skip the lookup.
   */
  public static Map m_checkAssignedContentAccessSiteIdMap = null;
  static
  {
    String idList = SharedObjects.getEnvironmentValue("SSCheckAssignedContentAccessSiteIds");
    // The setting is a comma-separated list. SiteA,SiteB yields the keys sitea and siteb, which
    // are matched against the request's lower-cased siteId.
    Vector idVector = StringUtils.parseArrayEx(idList, ',', '^', true);
    if (idVector.size() != 0)
    {
      m_checkAssignedContentAccessSiteIdMap = new ConcurrentHashMap();
      for (int idx=0; idx<idVector.size(); ++idx)
      {
        String siteId = (String) idVector.elementAt(idx);
        m_checkAssignedContentAccessSiteIdMap.put(siteId.toLowerCase(), Boolean.TRUE);
      }
    }
  }

  /**
   * Local key holding one of the CODE_PATH_* values. getPageEx skips old-URL rewriting when it
   * holds 2, CODE_PATH_PDF_REDIRECT.
   */
  public static final String CODE_PATH = "ssPageNameContext";
  public static final int CODE_PATH_URL_REDIRECT              = 1;
  public static final int CODE_PATH_PDF_REDIRECT              = 2;
  public static final int CODE_PATH_NODE_LINK                 = 3;
  public static final int CODE_PATH_LINK_TO_LAYOUT            = 4;
  public static final int CODE_PATH_LINK_TO_DATA_FILE         = 5;

  /**
   * Error codes thrown with ServiceException during page lookup. checkErrorNode passes them into
   * ssErrorCode for the error node's page to render.
   */
  public static final int ERROR_NO_PAGE_FOR_SECTION           = -256;
  public static final int ERROR_NO_DOC_INFO                   = -257;
  public static final int ERROR_NO_REPLACEABLE_REGION         = -258;
  public static final int ERROR_NO_PRIMARY_URL                = -259;
  public static final int ERROR_NO_SECONDARY_URL              = -260;
  public static final int ERROR_NODE_NOT_IN_SITE              = -261;
  public static final int ERROR_LAYOUT_NOT_FILED_IN_SITE      = -262;
  public static final int ERROR_LAYOUT_NOT_USED_IN_SITE       = -263;
  public static final int ERROR_NO_TARGET_NODE                = -264;
  public static final int ERROR_ACCESS_CONTRIB_ONLY_SECTION   = -265;
  public static final int ERROR_NO_SITEID                     = -336;
  public static final int ERROR_NO_ROOT_NODE_FOR_SITE         = -337;
  public static final int ERROR_PATH_NOT_FOUND                = -338;
  public static final int ERROR_BLANK_URL_PATH_SEGMENT        = -339;
  public static final int ERROR_NOT_A_SITE_STUDIO_URL         = -340;
  public static final int ERROR_UNKNOWN                       = -512;

  /**
   * Values of the ssUrlType local that getPage uses to build ssUrlPrefix: 0 builds it from the
   * site root, 1 from the site's domain path, and 2 from the context root plus the site folder.
   */
  public static final int SS_URLTYPE_UNKNOWN                  = 0;
  public static final int SS_URLTYPE_DOMAIN                   = 1;
  public static final int SS_URLTYPE_FOLDER                   = 2;

  /**
   * Site-id/node-id key pairs that lateBindSiteIds completes. When a node id is present without
   * its site id, the site id is looked up and filled in.
   */
  static final String LATE_BIND_PARAMS[][] =
  {
    { SS_SOURCE_SITE_ID, SS_SOURCE_NODE_ID },
    { "siteId", "nodeId" },
    { SS_TARGET_SITE_ID, SS_TARGET_NODE_ID }
  };

  /**
   * Turns on the ETag comparison in createFileName. It is set once, at class load.
   */
  public static boolean m_bAllow304NotModified = false;

  /**
   * SSPETAG is the header name added to CustomHttpHeaders with the dID as its value. IFNOTSSPETAG
   * is the incoming environment or local value compared against it. ETag values are wrapped in
   * double quotes, which createFileName strips before comparing.
   */
  public static final String SS_SSP_ETAG_HEADER = "SSPETAG";
  public static final String SS_SSP_IF_MODIFIED_HEADER = "IFNOTSSPETAG";
  public static final String SS_ETAG_VALUE_PREFIX = "\"";
  public static final String SS_ETAG_VALUE_SUFFIX = "\"";
  static
  {
    // An explicit SSAllowNotModifiedHeader value wins. When it is absent or empty, the check is on
    // unless the running product is older than 7.2.
    String allow304NotModified = SharedObjects.getEnvironmentValue("SSAllowNotModifiedHeader");
    if ((allow304NotModified != null) && (allow304NotModified.length() != 0)) {
      m_bAllow304NotModified = StringUtils.convertToBool(allow304NotModified, false);
    } else {
      m_bAllow304NotModified = (!SystemUtils.isOlderVersion(SystemUtils.getProductVersionInfo(), "7.2"));
    }
  }

  /**
   * Turns off file sending only when the service is a FileService and leaves other service types
   * alone, so callers may invoke it unconditionally.
   */
  private void disableSendFile()
  {
    if (!(this.m_service instanceof FileService))
    {
      return;
    }
    FileService service = (FileService)this.m_service;
    service.setSendFile(false);
  }

  /**
   * Requires both the uploaded preview file path and ssDocName and fails with a localized error
   * when either is empty. It then hands both to SSCommon.preparePreviewFile.
   */
  public void preparePreview()
    throws ServiceException, DataException
  {
    disableSendFile();
    String filePath = this.m_binder.getLocal("previewFile:path");
    if ((filePath == null) || (filePath.equals("")))
    {
      throw new ServiceException(LocaleUtils.encodeMessage("csSSFailedPreviewNoFile", null));
    }

    String docName = this.m_binder.getLocal("ssDocName");
    if ((docName == null) || (docName.equals("")))
    {
      throw new ServiceException(LocaleUtils.encodeMessage("csSSFailedPreviewNoContentID", null));
    }
    SSCommon.preparePreviewFile(this.m_service, docName, filePath);
  }

  /**
   * Unpacks an uploaded zip of fragment assets into a preview folder under the web layout
   * fragments root.
   */
  public void prepareFragmentAssetPreview()
    throws ServiceException, DataException
  {
    disableSendFile();
    String filePath = this.m_binder.getLocal("previewFile:path");
    if ((filePath == null) || (filePath.equals("")))
    {
      throw new ServiceException(LocaleUtils.encodeMessage("csSSFailedPreviewNoFile", null));
    }

    String fragmentId = this.m_binder.getLocal("ssFragmentId");
    String weblayoutDir = FileUtils.directorySlashes(SharedObjects.getEnvironmentValue("WeblayoutDir"));
    String fragRoot = weblayoutDir + SSCommon.FRAGMENTS_ROOT_FOLDER;

    String previewFolder = null;
    String previewId = this.m_binder.getLocal("previewId");
    // Without a previewId, a new folder is allocated and its id is written into sb, so the
    // response returns that new id. A supplied id reuses its folder, except 0, which is reserved
    // and rejected.
    if ((previewId == null) || (previewId.length() == 0))
    {
      StringBuffer sb = new StringBuffer(32);
      previewFolder = SSCommon.getPreviewFolderName(sb, fragRoot, true);
      previewId = sb.toString();
    }
    else
    {
      if (previewId.equals("0"))
      {
        throw new ServiceException("!csSSUsingReservedPreviewId");
      }
      previewFolder = SSCommon.getPreviewFolder(previewId, fragRoot, true);
    }

    // Metadata and the preview table are written before extraction. The id is put back into local
    // data so the caller learns which preview to use.
    SSCommon.writePreviewMetadata(this.m_service, previewId);
    this.m_binder.putLocal("previewId", previewId);
    SSCommon.updatePreviewTable(this.m_service, previewFolder, previewId);
    try
    {
      // Extraction failures are rethrown so the request fails; the metadata and table entry
      // written above stay in place.
      ZipFunctions.extractZipFiles(filePath, previewFolder);
    }
    catch (ServiceException e)
    {
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * Session modes are collected first, from URL segments or cookies depending on the configured
   * mode, so that SSContributor reflects them before the contributor check.
   */
  public void forceLoginIfContributor()
    throws ServiceException
  {
    getUrlSegmentValues();
    getCookieValues();
    // With DisableJalviVexContribution set, any contributor flag from the request or cookie is
    // dropped, so no login is forced.
    if (SharedObjects.getEnvValueAsBoolean("DisableJalviVexContribution", false))
    {
      this.m_binder.removeLocal("SSContributor");
    }
    String contributor = this.m_binder.getLocal("SSContributor");
    if ((contributor == null) || (contributor.length() <= 0) || 
      (!StringUtils.convertToBool(contributor, false)))
    {
      return;
    }
    // Only contributor-mode requests reach this point. checkForceLogin may require the user to
    // authenticate, after which the login state is recorded.
    this.m_service.checkForceLogin();

    persistZendatraLoginState();
  }

  /**
   * Reconciles contributor mode, design mode and preview id between request locals and cookies. It
   * is skipped when session info travels in URL segments.
   */
  private void getCookieValues()
  {
    if (SSCommon.USE_URL_SEGMENT_SESSION_INFO)
    {
      return;
    }

    Properties updatedProps = null;
    String cookies = this.m_binder.getEnvironmentValue("HTTP_COOKIE");
    if (cookies == null)
    {
      return;
    }

    // Cookie values are read once up front, and the request locals below take precedence over
    // them.
    String contribModeStr = DataSerializeUtils.parseCookie(cookies, "wcm.contributor.mode");
    String previewIdStr = DataSerializeUtils.parseCookie(cookies, "previewId");
    String designModeStr = DataSerializeUtils.parseCookie(cookies, "wcm.design.mode");
    String contribMode = this.m_binder.getLocal("SSContributor");
    String previewId = this.m_binder.getLocal("previewId");
    String designMode = this.m_binder.getLocal("SSDesignMode");
    // A wcm.contributor.mode request parameter overrides SSContributor so that both names agree.
    String tmp = this.m_binder.getLocal("wcm.contributor.mode");
    if ((tmp != null) && (tmp.length() != 0))
    {
      contribMode = tmp;
      this.m_binder.putLocal("SSContributor", tmp);
    }
    // The same rule applies to all three values. If the request has a value and the cookie differs
    // (ignoring case) or is absent, the request value is queued as a new cookie. If the request
    // has no value, the cookie value is copied into local data. For example, SSContributor=true
    // with cookie TRUE queues nothing, while an empty SSContributor with cookie true sets
    // SSContributor=true.
    if ((contribMode != null) && (contribMode.length() > 0))
    {
      if ((contribModeStr != null) && (contribModeStr.length() > 0))
      {
        if (contribMode.compareToIgnoreCase(contribModeStr) != 0)
        {
          if (updatedProps == null)
          {
            updatedProps = new Properties();
          }
          updatedProps.put("wcm.contributor.mode", contribMode);
        }
      }
      else
      {
        if (updatedProps == null)
        {
          updatedProps = new Properties();
        }
        updatedProps.put("wcm.contributor.mode", contribMode);
      }
    }
    else if ((contribModeStr != null) && (contribModeStr.length() > 0))
    {
      this.m_binder.putLocal("SSContributor", contribModeStr);
    }
    if ((designMode != null) && (designMode.length() > 0))
    {
      if ((designModeStr != null) && (designModeStr.length() > 0))
      {
        if (designMode.compareToIgnoreCase(designModeStr) != 0)
        {
          if (updatedProps == null)
          {
            updatedProps = new Properties();
          }
          updatedProps.put("wcm.design.mode", designMode);
        }
      }
      else
      {
        if (updatedProps == null)
        {
          updatedProps = new Properties();
        }
        updatedProps.put("wcm.design.mode", designMode);
      }
    }
    else if ((designModeStr != null) && (designModeStr.length() > 0))
    {
      this.m_binder.putLocal("SSDesignMode", designModeStr);
    }

    if ((previewId != null) && (previewId.length() > 0))
    {
      if ((previewIdStr != null) && (previewIdStr.length() > 0))
      {
        if (previewId.compareToIgnoreCase(previewIdStr) != 0)
        {
          if (updatedProps == null)
          {
            updatedProps = new Properties();
          }
          updatedProps.put("previewId", previewId);
        }
      }
      else
      {
        if (updatedProps == null)
        {
          updatedProps = new Properties();
        }
        updatedProps.put("previewId", previewId);
      }
    }
    else if ((previewIdStr != null) && (previewIdStr.length() > 0))
    {
      this.m_binder.putLocal("previewId", previewIdStr);
    }
    // Only a non-empty set of changes is cached as newCookieValues. persistZendatraLoginState
    // later adds to this same Properties object when it exists.
    if ((updatedProps != null) && (updatedProps.size() > 0))
    {
      this.m_service.setCachedObject("newCookieValues", updatedProps);
    }
  }

  /**
   * Used only when session info travels in the URL path. It records explicit parameters as cached
   * objects and strips mode segments from siteRelativeUrl.
   */
  protected void getUrlSegmentValues()
  {
    if (!SSCommon.USE_URL_SEGMENT_SESSION_INFO)
    {
      return;
    }

    boolean gotContribMode = false;
    boolean gotPreviewId = false;
    boolean gotDesignMode = false;
    // A wcm.contributor.mode parameter replaces SSContributor here even when empty, unlike the
    // cookie path, which ignores empty values.
    String tmp = this.m_binder.getLocal("wcm.contributor.mode");
    if (tmp != null)
    {
      m_binder.putLocal("SSContributor", tmp);
    }
    String contribModeParam = this.m_binder.getLocal("SSContributor");
    // The got* flags record that an explicit parameter was supplied, so a path segment found later
    // does not overwrite it.
    if (contribModeParam != null)
    {
      gotContribMode = true;
      boolean ssContribMode = StringUtils.convertToBool(contribModeParam, false);
      this.m_service.setCachedObject("SSContributorUrlParameter", ssContribMode ? Boolean.TRUE : Boolean.FALSE);
    }

    String previewIdParam = this.m_binder.getLocal("previewId");
    if (previewIdParam != null)
    {
      gotPreviewId = true;
      this.m_service.setCachedObject("SSPreviewUrlParameter", previewIdParam);
    }

    String designModeParam = this.m_binder.getLocal("SSDesignMode");
    if (designModeParam != null)
    {
      gotDesignMode = true;
      boolean ssDesignMode = StringUtils.convertToBool(designModeParam, false);
      this.m_service.setCachedObject("SSDesignModeUrlParameter", ssDesignMode ? Boolean.TRUE : Boolean.FALSE);
    }

    String siteRelativeUrl = this.m_binder.getLocal("siteRelativeUrl");
    if (siteRelativeUrl == null || siteRelativeUrl.length() == 0)
    {
      return;
    }
    // The leading slash is removed so the prefixes can match, and it is restored at the end.
    // Segments are recognized only in the order contributor, preview, designmode. Example:
    // /contributor/preview/42/designmode/news/index.htm sets SSContributor=true, previewId=42 and
    // SSDesignMode=true, unless those came as parameters, and leaves /news/index.htm.
    boolean seenInitialSlash = false;
    if (siteRelativeUrl.charAt(0) == '/')
    {
      siteRelativeUrl = siteRelativeUrl.substring(1);
      seenInitialSlash = true;
    }
    if (siteRelativeUrl.startsWith("contributor/"))
    {
      this.m_service.setCachedObject("SSContributorPathSegment", Boolean.TRUE);
      if (!gotContribMode)
      {
        m_binder.putLocal("SSContributor", "true");
      }
      siteRelativeUrl = siteRelativeUrl.substring("contributor/".length());
    }
    if (siteRelativeUrl.startsWith("preview/"))
    {
      siteRelativeUrl = siteRelativeUrl.substring("preview/".length());
      // A preview segment with no following slash stays in the URL unparsed, and previewId is not
      // set.
      int idx = siteRelativeUrl.indexOf('/');
      if (idx != -1)
      {
        String previewIdSegment = siteRelativeUrl.substring(0, idx);
        this.m_service.setCachedObject("SSPreviewPathSegment", previewIdSegment);
        if (!gotPreviewId)
        {
          m_binder.putLocal("previewId", previewIdSegment);
        }
        siteRelativeUrl = siteRelativeUrl.substring(idx + 1);
      }
    }
    if (siteRelativeUrl.startsWith("designmode/"))
    {
      this.m_service.setCachedObject("SSDesignModePathSegment", Boolean.TRUE);
      if (!gotDesignMode)
      {
        m_binder.putLocal("SSDesignMode", "true");
      }
      siteRelativeUrl = siteRelativeUrl.substring("designmode/".length());
    }

    if (seenInitialSlash)
    {
      siteRelativeUrl = '/' + siteRelativeUrl;
    }
    m_binder.putLocal("siteRelativeUrl", siteRelativeUrl);
  }

  /**
   * For a signed-in, non-anonymous user whose login state is not already 1, sets
   * SSZendatraLoginState=1 and may queue an ZendatraLoginState cookie.
   */
  protected void persistZendatraLoginState()
  {
    try
    {
      // Returns early when the feature is disabled. All failures inside are traced and swallowed,
      // so they never break the page request.
      if (!SharedObjects.getEnvValueAsBoolean("SSEnableZendatraLoginStateHandling", true))
        return;
      UserData userData = this.m_service.getUserData();
      String loginState = this.m_service.getLoginState();

      if ((userData == null) || (userData.m_name == null) || 
        (userData.m_name.length() <= 0) || 
        (userData.m_name.equals("anonymous")))
      {
        return;
      }
      // A null login state, or one already equal to 1, needs no update.
      if ((loginState == null) || (loginState.equals("1")))
      {
        return;
      }

      this.m_binder.putLocal("SSZendatraLoginState", "1");

      if (SharedObjects.getEnvValueAsBoolean("SSIdocZendatraLoginStateHandling", false))
      {
        Object obj = null;
        Properties newCookies = null;

        // Reuses the cookie Properties already queued by getCookieValues when present; otherwise
        // it creates and caches a new one.
        obj = this.m_service.getCachedObject("newCookieValues");
        if ((obj == null) || (!(obj instanceof Properties)))
        {
          newCookies = new Properties();
          this.m_service.setCachedObject("newCookieValues", newCookies);
        }
        else
        {
          newCookies = (Properties)obj;
        }
        newCookies.setProperty("ZendatraLoginState", "1");
      }
    }
    catch (Exception e)
    {
      SystemUtils.trace("jalvivex", e.getMessage());
    }
  }

  /**
   * Main page service entry. It fills in missing site ids and serves a stopped-site page when one
   * is configured. It then rebuilds ssUrlPrefix from the site id and URL type, and finally either
   * redirects for a friendly URL or resolves the page in getPageEx.
   */
  public void getPage()
    throws ServiceException, DataException
  {
    lateBindSiteIds();

    if (checkForStoppedSite())
    {
      return;
    }

    // Any ssUrlPrefix sent with the request is discarded and recomputed below from server-side
    // site data.
    String ssUrlPrefix = this.m_binder.getLocal("ssUrlPrefix");
    if ((ssUrlPrefix != null) && (ssUrlPrefix.length() > 0))
    {
      this.m_binder.removeLocal("ssUrlPrefix");

      SystemUtils.trace("jalvivex-urls", "getPage: entry: WARNING! Value specified for ssUrlPrefix in SS_GET_PAGE request (value will be ignored)'" + ssUrlPrefix + "'");
    }

    String siteId = this.m_binder.getLocal("siteId");
    if ((siteId != null) && (siteId.length() > 0))
    {
      SSServiceHandler.validateSiteId(siteId);

      // A missing ssUrlType means 0. A value outside 0 to 2 is only traced; no branch then
      // matches, so the prefix holds only the special path segments.
      String ssUrlType = this.m_binder.getLocal("ssUrlType");
      int urlType = 0;
      if ((ssUrlType != null) && (ssUrlType.length() > 0))
      {
        urlType = Integer.parseInt(ssUrlType);
      }

      if ((urlType < 0) || (urlType > 2))
      {
        SystemUtils.trace("jalvivex-urls", "getPage: entry: WARNING! Invalid ssUrlType value on incoming request.");
      }

      SSServiceHandler ssHandler = (SSServiceHandler)this.m_service.getHandler("jalvivex.SSServiceHandler");
      String urlPrefix = "";
      // For type 0, the redirectOldUrl flag is present only while the site-root lookup runs.
      if (urlType == 0)
      {
        this.m_binder.putLocal("redirectOldUrl", "1");
        urlPrefix = ssHandler.getServerRelativeSiteRoot(siteId);
        this.m_binder.removeLocal("redirectOldUrl");
      }
      else if (urlType == 1)
      {
        urlPrefix = "/";

        // Type 1 example: a domain entry host/sub gives the prefix /sub/. A domain entry with no
        // slash, or a missing ssDomainNum, leaves the prefix as /.
        String domainNum = m_binder.getLocal("ssDomainNum");
        if (domainNum != null)
        {
          String siteDomainUrl = SSUrlMap.getSiteDomainName(siteId, domainNum);
          if (siteDomainUrl != null)
          {
            int urlSlashIdx = siteDomainUrl.indexOf('/');
            if (urlSlashIdx != -1)
            {
              urlPrefix = siteDomainUrl.substring(urlSlashIdx);
              if (!urlPrefix.endsWith("/"))
              {
                urlPrefix = urlPrefix + '/';
              }
            }
          }
        }

      }
      else if (urlType == 2)
      {
        urlPrefix = "/" + SSCommon.getContextRoot(this.m_service) + SSUrlMap.getSiteFolderName(siteId) + "/";
      }
      if (urlPrefix == null)
      {
        urlPrefix = "";
      }
      // Appends whatever SSCommon.getSpecialPathSegments returns for this request, so links built
      // from the prefix carry it.
      urlPrefix = urlPrefix + SSCommon.getSpecialPathSegments(this.m_binder);
      this.m_binder.putLocal("ssUrlPrefix", urlPrefix);
    }
    try
    {
      SSPageLocator pageLocator = new SSPageLocator(this.m_binder, this.m_service);

      // A true result means decodeFriendlyUrl arranged a redirect. The response then sends no
      // file, and its service log entry is marked for discard.
      if (pageLocator.decodeFriendlyUrl(true))
      {
        if (SystemUtils.m_verbose)
        {
          SystemUtils.trace("jalvivex-urls", "getPage: Redirect from decodeFriendlyUrl");
        }

        disableSendFile();

        String siteType = this.m_binder.getLocal("ssSiteType");
        if ((siteType != null) && (siteType.equalsIgnoreCase("asp")))
        {
          SystemUtils.trace("jalvivex-tracker", "(SS/CT) Do not record - URL being redirected (getPage:ASP Site) - URL = " + this.m_binder.getLocal("QUERY_STRING")); } else {
          SystemUtils.trace("jalvivex-tracker", "(SS/CT) Do not record - URL being redirected (getPage) - URL = " + this.m_binder.m_environment.getProperty("QUERY_STRING")); }
        this.m_binder.putLocal("SctDiscardServiceLogEntry", "true");

        return;
      }

      getPageEx();
    } catch (DataException e) {
      e.printStackTrace();
      doGetPageError(ERROR_UNKNOWN, LocaleUtils.encodeMessage("csSSFailedUnknownErrorGetPage", null));
    } catch (ServiceException e) {
      doGetPageError(e.m_errorCode, e.getMessage());
    }
  }

  /**
   * Resolves the target page, looking it up by nodeId first, then ssDocName, then the site's first
   * node. The page locator leaves its results in target* locals, which drive access checks,
   * redirects, region maps and the final file URL. When computeUrlInfo is true, no file name is
   * created, and the old-URL branch returns early. Errors go to doGetPageError, which may call
   * this method again for an error node.
   */
  public void getPageEx()
    throws ServiceException, DataException
  {
    String targetPage = null;
    String targetQueryString = null;
    String targetSiteId = null;
    String targetNodeId = null;
    String targetIsSecondary = null;

    boolean redirect = false;
    boolean isAspSite = false;

    boolean justComputingUrlInfo = StringUtils.convertToBool(this.m_binder.getLocal("computeUrlInfo"), false);

    SSPageLocator pageLocator = new SSPageLocator(this.m_binder, this.m_service);

    String nodeId = this.m_binder.getLocal("nodeId");
    String siteId = this.m_binder.getLocal("siteId");
    String docName = this.m_binder.getLocal("ssDocName");
    if ((docName != null) && (docName.length() > 0))
    {
      try
      {
        // A friendly name is mapped to its content ID. Lookup errors are printed and the original
        // name is kept.
        docName = SSCommon.getDocNameFromFriendlyName(this.m_service, this.m_binder, docName);
      }
      catch (DataException e)
      {
        e.printStackTrace();
      }
    }

    String siteType = this.m_binder.getLocal("ssSiteType");
    if ((siteType != null) && (siteType.equalsIgnoreCase("asp")))
    {
      isAspSite = true;
    }
    if (SystemUtils.m_verbose)
    {
      SystemUtils.trace("jalvivex-urls", "getPageEx: nodeId='" + nodeId + "' siteId='" + siteId + "' dDocName='" + docName + "' isAspSite='" + isAspSite + "'");
    }

    SSServiceHandler ssService = (SSServiceHandler)this.m_service.getHandler("jalvivex.SSServiceHandler");
    try
    {
      if ((nodeId != null) && (nodeId.length() > 0))
      {
        redirect = pageLocator.getPageByNodeId(siteId, nodeId);
      }
      else if ((docName != null) && (docName.length() > 0))
      {
        redirect = pageLocator.getPageByDocName(docName, true);
      }
      else if ((siteId != null) && (siteId.length() > 0))
      {
        String rootNodeId = ssService.getFirstNodeId(siteId, false);
        if ((rootNodeId != null) && (rootNodeId.length() > 0))
        {
          redirect = pageLocator.getPageByNodeId(siteId, rootNodeId);
        }
      }
      // Values left by the page locator. They may differ from the request's nodeId and siteId.
      targetPage = this.m_binder.getLocal("targetPage");
      targetQueryString = this.m_binder.getLocal("targetQueryString");
      targetSiteId = this.m_binder.getLocal("targetSiteId");
      targetNodeId = this.m_binder.getLocal("targetNodeId");
      targetIsSecondary = this.m_binder.getLocal("targetIsSecondary");

      try
      {
        // Node access is checked only for non-redirect responses with a known target. A denial
        // sets the login-prompt flags and rethrows with -18, which buildFileErrorResponse maps to
        // 403.
        if ((!redirect) && 
          (targetSiteId != null) && (targetSiteId.length() != 0) && 
          (targetNodeId != null) && (targetNodeId.length() != 0) && 
          (!ssService.userHasNodeAccess(targetSiteId, targetNodeId, 1)))
        {
          String msg = LocaleUtils.encodeMessage("csSSNodeNoAccess", null);
          throw new ServiceException(-18, msg);
        }
      }
      catch (ServiceException e)
      {
        if (e.m_errorCode == -18)
        {
          handleResourceCannotAccessError();
        }
        throw e;
      }

      // Throws ERROR_ACCESS_CONTRIB_ONLY_SECTION unless contributor mode or an allowed preview
      // exempts the request.
      checkContributorOnlyNodes(targetSiteId, targetNodeId, ssService);

      // Old-style requests are rewritten into friendly URLs except in the CODE_PATH_PDF_REDIRECT
      // context. For SSPU requests the URL is returned in SS_FRIENDLY_URL together with a
      // suggested ssUrlType. For all other requests the page becomes a redirect to that URL.
      if (this.m_binder.getLocal("redirectOldUrl") == "1")
      {
        String codePath = this.m_binder.getLocal("ssPageNameContext");

        if (NumberUtils.parseInteger(codePath, 0) != CODE_PATH_PDF_REDIRECT)
        {
          boolean isSspu = StringUtils.convertToBool(this.m_binder.getLocal("IS_SSPU"), false);

          String queryParams = null;
          if ((docName != null) && (docName.length() != 0))
          {
            queryParams = prepareOldUrlRedirect(targetSiteId, targetNodeId, targetIsSecondary, docName, ssService, isAspSite, isSspu);
          }
          else
          {
            queryParams = prepareOldUrlRedirect(targetSiteId, targetNodeId, targetIsSecondary, targetPage, ssService, isAspSite, isSspu);
          }

          this.m_binder.putLocal("SS_FRIENDLY_URL", queryParams);
          if (isSspu)
          {
            String siteRootUrl = ssService.getServerRelativeSiteRoot(targetSiteId);
            if (siteRootUrl != null)
            {
              this.m_binder.putLocal("ssUrlPrefix", siteRootUrl);
            }

            String urlType = this.m_binder.getLocal("ssUrlType");
            if ((urlType == null) || (urlType.length() == 0))
            {
              // Suggests folder type 2, unless SSUrlMap.matchDomain accepts elements 3 and 5 of
              // the parsed URL, in which case it suggests type 1.
              int suggestedType = 2;
              String[] parsedStr = SSCommon.parseUrl(queryParams);
              if ((parsedStr != null) && 
                (SSUrlMap.matchDomain(parsedStr[3], parsedStr[5], null, null)))
              {
                suggestedType = 1;
              }

              this.m_binder.putLocal("ssUrlType", suggestedType + "");
            }
          }
          else
          {
            targetPage = queryParams;
            redirect = true;
          }

        }

        if (justComputingUrlInfo)
        {
          return;
        }

      }

      // Redirects send no file and are excluded from content tracking; RedirectUrl carries the
      // target.
      if (redirect)
      {
        SystemUtils.trace("jalvivex-tracker", "(SS/CT) Do not record - URL being redirected (getPageEx) URL = " + this.m_binder.m_environment.getProperty("QUERY_STRING"));
        this.m_binder.putLocal("SctDiscardServiceLogEntry", "true");

        disableSendFile();

        this.m_binder.putLocal("RedirectUrl", targetPage);
        return;
      }

      // Must run before the three query strings below are read, because addNavigationInfoToBinder
      // writes them.
      addNavigationInfoToBinder(this.m_binder, targetSiteId, targetNodeId, targetIsSecondary);

      String targetTemplateQueryString = this.m_binder.getLocal("targetTemplateQueryString");

      String targetPlaceholderDefinitionQueryString = this.m_binder.getLocal("targetPlaceholderDefinitionQueryString");

      String targetRootPlaceholderDefinitionQueryString = this.m_binder.getLocal("targetRootPlaceholderDefinitionQueryString");

      // Reaching this point without a page throws ERROR_NO_PAGE_FOR_SECTION. Missing document info
      // throws ERROR_NO_DOC_INFO.
      if ((targetPage == null) || (targetPage.length() == 0))
      {
        throw new ServiceException(ERROR_NO_PAGE_FOR_SECTION, LocaleUtils.encodeMessage("csSSFailedNoPageAtNode", null));
      }

      if (!SSCommon.getDocInfo(targetPage, this.m_service, this.m_binder, false, "webPath"))
      {
        throw new ServiceException(ERROR_NO_DOC_INFO, LocaleUtils.encodeMessage("csSSFailedToGetDocInfo", null, targetPage));
      }

      ResultSet rset = this.m_binder.getResultSet("DOC_INFO");
      if ((rset != null) && (rset.first()))
      {
        // DOC_INFO is positioned on its first row. The document access check inside runs only for
        // layout previews.
        validatePreviewLayoutAccess(rset, targetPage);
      }
      else
      {
        throw new ServiceException(ERROR_NO_DOC_INFO, LocaleUtils.encodeMessage("csSSFailedToGetDocInfo", null, targetPage));
      }

      // For direct delivery, the SSRemoveContentDisposition flag is cached, and so is the web
      // extension under SS_FRIENDLY_EXT when one is known.
      if (Boolean.TRUE.equals(this.m_service.getCachedObject("SSIsDirectDelivery")))
      {
        this.m_service.setCachedObject("SSRemoveContentDisposition", Boolean.TRUE);

        String webext = (String)this.m_service.getCachedObject("SSDirectDeliveryWebExtension");
        if (webext != null)
        {
          this.m_service.setCachedObject("SS_FRIENDLY_EXT", webext);
        }
      }

      String targetWebsiteObjectType = ResultSetUtils.getValue(rset, SSCommon.getWebsiteObjectTypeName());
      if (targetWebsiteObjectType == null)
      {
        targetWebsiteObjectType = "";
      }
      this.m_binder.putLocal("targetWebsiteObjectType", targetWebsiteObjectType);

      String targetdID = ResultSetUtils.getValue(rset, "dID");
      this.m_binder.putLocal("targetdID", targetdID);
      if (SystemUtils.isActiveTrace("jalvivex-tracker"))
      {
        String message = "(SS/CT) Web Hierarchy Access: ";

        message = message + "targetPage='" + targetPage + "' ";

        message = message + "targetdID='" + targetdID + "' ";

        message = message + "targetSiteId='" + targetSiteId + "' ";

        message = message + "targetNodeId='" + targetNodeId + "' ";

        message = message + "targetIsSecondary='" + targetIsSecondary + "' ";

        message = message + "targetWebsiteObjectType='" + targetWebsiteObjectType + "' ";

        message = message + "SSContributor='" + (this.m_binder.getLocal("SSContributor") == null ? "false" : this.m_binder.getLocal("SSContributor")) + "' ";

        message = message + "siteRelativeUrl='" + this.m_binder.getLocal("siteRelativeUrl") + "' ";

        SystemUtils.trace("jalvivex-tracker", message);
      }

      // A preview copy replaces the published file only when the preview is allowed for this user
      // and the file exists in that preview's folder. Otherwise the published web path is used.
      String webFilePath = this.m_binder.getLocal("webPath");
      boolean usePreview = false;
      String previewId = this.m_binder.getLocal("previewId");
      if ((previewId != null) && (previewId.length() != 0))
      {
        if (!SSCommon.isPreviewAccessAllowed(this.m_service, previewId))
        {
          previewId = null;
          this.m_binder.removeLocal("previewId");
        }
      }
      if ((previewId != null) && (previewId.length() != 0))
      {
        String previewFolder = SSCommon.getPreviewFolder(previewId, webFilePath, false);

        String previewFilePath = previewFolder + SSCommon.getPreviewFileName(webFilePath);

        File testFile = new File(previewFilePath);
        if (testFile.exists())
        {
          usePreview = true;
          webFilePath = previewFilePath;
        }
      }

      // When DOC_INFO is a DataResultSet, the URL directory is computed from its current row, so
      // it reflects that document rather than the request locals.
      Parameters params = this.m_binder;
      if (rset instanceof DataResultSet)
      {
        Properties props = ((DataResultSet)rset).getCurrentRowProps();
        params = new PropParameters(props);
      }

      String baseUrl = DocumentPathBuilder.computeWebUrlDir(params, false);

      // The preview path segment is inserted before the file name, so the URL points into the same
      // preview folder as webFilePath.
      if (usePreview)
      {
        baseUrl = baseUrl + SSCommon.getPreviewPathSegment(previewId) + "/";
      }
      String fileUrl = baseUrl + FileUtils.getName(webFilePath);
      if (!justComputingUrlInfo)
      {
        // UseExistingDocInfo is forced on so FileService works from the DOC_INFO just loaded. It
        // is restored to its prior value in finally, even on failure.
        boolean useDocInfo = this.m_service.isConditionVarTrue("UseExistingDocInfo");
        try
        {
          this.m_service.setConditionVar("UseExistingDocInfo", true);
          this.m_binder.putLocal("fileUrl", fileUrl);
          ((FileService)this.m_service).createWebFileNameFromRelativeUrl();
        }
        finally
        {
          this.m_service.setConditionVar("UseExistingDocInfo", useDocInfo);
        }
      }

      // ASP sites send no file from here. Instead the binder gets login state, language, fragments
      // root, site root, page name, cache-control data and region rows.
      if (isAspSite)
      {
        disableSendFile();

        UserData userData = this.m_service.getUserData();
        if ((userData != null) && 
          (userData.getProperty("dUserAuthType") != null))
        {
          this.m_binder.putLocal("ssIsLoggedIn", "true");

          // Falls back to the system locale's language when the service has no user locale.
          String localeId = (String)this.m_service.getLocaleResource(1);

          if (localeId == null)
          {
            localeId = LocaleResources.getSystemLocale().m_languageId;
          }
          this.m_binder.putLocal("userLanguageId", localeId);
        }

        String currPreviewId = previewId;
        this.m_binder.putLocal("aspHttpRelativeFragmentsRoot", SSCommon.getHttpRelativeFragmentsRoot(currPreviewId));

        String fullSiteRoot = ssService.getServerRelativeSiteRoot(targetSiteId);
        this.m_binder.putLocal("ssServerRelativeSiteRoot", fullSiteRoot);

        String urlPageName = ssService.getUrlPageName(targetSiteId, targetNodeId, false, false);
        this.m_binder.putLocal("ssUrlPageName", urlPageName);

        SSCommon.getResourceInclude("ss_compute_cache_control_header", this.m_service);

        prepareAspRegionInfo(this.m_binder, targetQueryString);

        // With callback tracking off, access is recorded now for each region row. With it on,
        // recording is left to doRecordDataFileAccess.
        if (SharedObjects.getEnvValueAsBoolean("SSTrackContentAccess", true))
        {
          boolean useCallbackTracking = SharedObjects.getEnvValueAsBoolean("SSUseCallbackTrackingForASP", false);
          this.m_binder.putLocal("ssUseCallbackTracking", useCallbackTracking ? "true" : "false");
          if (!useCallbackTracking)
          {
            recordASPContentAccess(this.m_binder);
          }
        }

      }
      else
      {
        // Non-ASP path: region maps are cached for page evaluation and assigned data files may be
        // access-checked. Site-wide default placeholder and conversion definitions are cached when
        // set.
        prepareRegionInfo(this.m_binder, targetQueryString, targetTemplateQueryString, targetPlaceholderDefinitionQueryString, targetRootPlaceholderDefinitionQueryString);

        String checkSiteId = (siteId != null) ? siteId : targetSiteId;
        if ((m_checkAssignedContentAccess) || (
          (m_checkAssignedContentAccessSiteIdMap != null) && (checkSiteId != null) && 
          (m_checkAssignedContentAccessSiteIdMap.containsKey(checkSiteId.toLowerCase()))))
        {
          checkContentAccess((Map)this.m_service.getCachedObject(SS_CACHED_OBJECT_DATAFILE_MAP));
        }

        String siteDefaultPlaceholderDefinition = getProperty(siteId, null, "defaultPlaceholderDefinition");

        if ((siteDefaultPlaceholderDefinition != null) && 
          (siteDefaultPlaceholderDefinition.length() != 0))
        {
          this.m_service.setCachedObject("SS:SiteDefaultPlaceholderDefinition", siteDefaultPlaceholderDefinition);
        }

        String siteDefaultConversionsDefinition = getProperty(siteId, null, "defaultConversionsDefinition");

        if ((siteDefaultConversionsDefinition != null) && 
          (siteDefaultConversionsDefinition.length() != 0))
        {
          this.m_service.setCachedObject("SS:SiteDefaultConversionsDefinition", siteDefaultConversionsDefinition);
        }
      }
    }
    catch (DataException e) {
      e.printStackTrace();
      doGetPageError(ERROR_UNKNOWN, LocaleUtils.encodeMessage("csSSFailedUnknownErrorGetPage", null));
    } catch (ServiceException e) {
      doGetPageError(e.m_errorCode, e.getMessage());
    }
  }

  /**
   * Runs the SSSiteContentAccess filter once per QUERY_STRING_PARAMS row built by
   * prepareAspRegionInfo. It works on a copy of local data, so row values do not leak into the
   * request binder.
   */
  protected void recordASPContentAccess(DataBinder ssData)
    throws ServiceException, DataException
  {
    DataBinder tmpBinder = new DataBinder();
    tmpBinder.setLocalData((Properties)ssData.getLocalData().clone());
    ResultSet rset = ssData.getResultSet("QUERY_STRING_PARAMS");
    if ((rset == null) || (!rset.first()))
      return;
    FieldInfo[] infos = ResultSetUtils.createInfoList(rset, new String[] { "dDocName", "websiteObjectType", "targetdID" }, true);

    while (rset.isRowPresent())
    {
      String docName = rset.getStringValue(infos[0].m_index);
      String websiteObjectType = rset.getStringValue(infos[1].m_index);
      String targetdID = rset.getStringValue(infos[2].m_index);
      if (websiteObjectType == null)
      {
        websiteObjectType = "";
      }
      tmpBinder.putLocal("targetContentId", docName);
      tmpBinder.putLocal("targetWebsiteObjectType", websiteObjectType);
      tmpBinder.putLocal("targetdID", targetdID);

      // Cleared before each row, so every filter call starts without a sequence key.
      tmpBinder.removeLocal("SctEventSequenceKey");

      PluginFilters.filter("SSSiteContentAccess", this.m_service.getWorkspace(), tmpBinder, this.m_service);
      if (SystemUtils.isActiveTrace("jalvivex-tracker"))
      {
        String message = "(SS/CT) Web Content Access (ASP): ";

        message = message + "targetContentId='" + docName + "' ";

        message = message + "targetdID='" + targetdID + "' ";

        message = message + "targetSiteId='" + tmpBinder.getLocal("targetSiteId") + "' ";

        message = message + "targetNodeId='" + tmpBinder.getLocal("targetNodeId") + "' ";

        message = message + "targetIsSecondary='" + tmpBinder.getLocal("targetIsSecondary") + "' ";

        message = message + "targetWebsiteObjectType='" + websiteObjectType + "' ";

        message = message + "SSContributor='" + (tmpBinder.getLocal("SSContributor") == null ? "false" : tmpBinder.getLocal("SSContributor")) + "' ";

        message = message + "targetPage='" + tmpBinder.getLocal("targetPage") + "' ";

        message = message + "siteRelativeUrl='" + tmpBinder.getLocal("siteRelativeUrl") + "' ";

        SystemUtils.trace("jalvivex-tracker", message);
      }
      rset.next();
    }
  }

  /**
   * Returns true when the site is stopped and a response page was found and set up as the file to
   * send. getPage then returns without resolving the request.
   */
  protected boolean checkForStoppedSite()
  {
    boolean stopped = false;

    String siteId = this.m_binder.getLocal("siteId");
    try
    {
      if ((siteId != null) && (siteId.length() > 0))
      {
        SSHierarchyServiceHandler.StoppedSiteInfo stoppedSiteInfo = SSServiceHandler.getStoppedSiteInfo(siteId);
        if (stoppedSiteInfo != null)
        {
          // The site's own error page content ID is preferred, with
          // SSStoppedSiteResponsePageDocName as the fallback. With neither, the site is served
          // normally.
          String relativeHandlerUrl = stoppedSiteInfo.m_stoppedErrorPageDocName;
          if (relativeHandlerUrl == null)
          {
            relativeHandlerUrl = SharedObjects.getEnvironmentValue("SSStoppedSiteResponsePageDocName");
          }

          if (relativeHandlerUrl != null)
          {
            // isSiteStopped is set even when the page's document info cannot be found; false is
            // still returned in that case.
            this.m_binder.putLocal("isSiteStopped", "1");
            if (SSCommon.getDocInfo(relativeHandlerUrl, this.m_service, this.m_binder, false, "webPath"))
            {
              String destWebPath = this.m_binder.getLocal("webPath");
              String baseUrl = DocumentPathBuilder.computeWebUrlDir(this.m_binder, false);
              String fileUrl = baseUrl + FileUtils.getName(destWebPath);
              this.m_binder.putLocal("fileUrl", fileUrl);
              ((FileService)this.m_service).createWebFileNameFromRelativeUrl();

              String siteType = this.m_binder.getLocal("ssSiteType");
              if ((siteType != null) && (siteType.equalsIgnoreCase("asp")))
              {
                disableSendFile();
              }
              stopped = true;
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      // Any failure is logged as info and treated as not stopped.
      SystemUtils.info(LocaleUtils.encodeMessage("csSSHandleStoppedSitesError", null, siteId, e.getMessage()));
    }

    return stopped;
  }

  /**
   * Example: a request with nodeId=42 but no siteId gets siteId filled by getUniqueNodeSiteId,
   * with ssSourceSiteId as a hint. Pairs that already have a site id, or lack a node id, are
   * untouched. Failures are logged per pair and the loop continues.
   */
  protected void lateBindSiteIds()
  {
    for (int i = 0; i < LATE_BIND_PARAMS.length; i++)
    {
      String siteIdField = LATE_BIND_PARAMS[i][0];
      String nodeIdField = LATE_BIND_PARAMS[i][1];
      try
      {
        String nodeId = this.m_binder.getLocal(nodeIdField);
        if ((nodeId != null) && (nodeId.length() != 0))
        {
          String siteId = this.m_binder.getLocal(siteIdField);
          if ((siteId == null) || (siteId.length() == 0))
          {
            String certainSiteId = this.m_binder.getLocal(SS_SOURCE_SITE_ID);
            SSServiceHandler ssService = (SSServiceHandler)this.m_service.getHandler("jalvivex.SSServiceHandler");
            if (ssService != null)
            {
              siteId = ssService.getUniqueNodeSiteId(nodeId, certainSiteId);
              if ((siteId != null) && (siteId.length() != 0))
              {
                this.m_binder.putLocal(siteIdField, siteId);
              }
            }
          }
        }
      }
      catch (ServiceException e)
      {
        SystemUtils.warning(e, LocaleUtils.encodeMessage("csSSFailedToLateBindSiteId", null, siteIdField));
      }
    }
  }

  /**
   * Sets fileUrl for ssDocName's web file, using its preview copy when the preview is allowed and
   * the copy exists, and then lets FileService derive the file name.
   */
  public void getSiteAssetPreview()
    throws ServiceException
  {
    String docName = this.m_binder.getLocal("ssDocName");

    try
    {
      if (!SSCommon.getDocInfo(docName, this.m_service, this.m_binder, false, "webPath"))
      {
        throw new ServiceException(ERROR_NO_DOC_INFO, LocaleUtils.encodeMessage("csSSFailedToGetDocInfo", null, docName));
      }

      String webFilePath = this.m_binder.getLocal("webPath");
      String previewId = this.m_binder.getLocal("previewId");
      if ((previewId != null) && (previewId.length() != 0))
      {
        if (!SSCommon.isPreviewAccessAllowed(this.m_service, previewId))
        {
          previewId = null;
          this.m_binder.removeLocal("previewId");
        }
      }
      if ((previewId != null) && (previewId.length() != 0))
      {
        String previewFolder = SSCommon.getPreviewFolder(previewId, webFilePath, false);

        String previewFilePath = previewFolder + SSCommon.getPreviewFileName(webFilePath);

        File testFile = new File(previewFilePath);
        if (testFile.exists())
        {
          webFilePath = previewFilePath;
        }
      }

      String baseUrl = DocumentPathBuilder.computeWebUrlDir(this.m_binder, false);

      if ((previewId != null) && (previewId.length() != 0))
      {
        baseUrl = baseUrl + SSCommon.getPreviewPathSegment(previewId) + "/";
      }

      String fileUrl = baseUrl + FileUtils.getName(webFilePath);
      this.m_binder.putLocal("fileUrl", fileUrl);
      ((FileService)this.m_service).createWebFileNameFromRelativeUrl();
    }
    catch (DataException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Only applies when previewLayoutDocName is set. The user then needs access to the target
   * document; otherwise the login-prompt flags are set and -18 is thrown.
   */
  protected void validatePreviewLayoutAccess(ResultSet rset, String docName)
    throws ServiceException, DataException
  {
    String previewLayoutDocName = this.m_binder.getLocal("previewLayoutDocName");

    if ((previewLayoutDocName == null) || (previewLayoutDocName.length() == 0))
    {
      return;
    }

    if (!this.m_service.checkAccess(this.m_binder, rset, 1))
    {
      handleResourceCannotAccessError();

      int code = -18;
      String msg = LocaleUtils.encodeMessage("csSSUserNoAccess", null, docName);

      throw new ServiceException(code, msg);
    }
  }

  /**
   * Tries to answer a failed page lookup with the site's error node. It tries ssSourceSiteId or
   * siteId with nodeId, then the site and node from the content item's website section, then
   * ssTargetSiteId and ssTargetNodeId. If none of these handles it, the error is rethrown with
   * targetSiteId and invalidSiteRelativeUrl set.
   */
  private void doGetPageError(int code, String msg)
    throws ServiceException, DataException
  {
    boolean handled = false;

    String nodeId = this.m_binder.getLocal("nodeId");
    String siteId = this.m_binder.getLocal(SS_SOURCE_SITE_ID);
    if ((siteId == null) || (siteId.length() == 0))
    {
      siteId = this.m_binder.getLocal("siteId");
    }
    if ((siteId != null) && (siteId.length() > 0))
    {
      handled = checkErrorNode(siteId, nodeId, code, msg);
    }

    if (!handled)
    {
      String docName = this.m_binder.getLocal("ssDocName");
      if ((docName != null) && (docName.length() > 0))
      {
        if (SSCommon.getDocInfo(docName, this.m_service, this.m_binder, false, null))
        {
          ResultSet rset = this.m_binder.getResultSet("DOC_INFO");
          if ((rset != null) && (rset.first()))
          {
            String websiteSection = ResultSetUtils.getValue(rset, SSCommon.getWebsiteSectionName());
            String certainSiteId = getSiteIdFromCompositeNodeId(websiteSection);
            nodeId = getNodeIdFromCompositeNodeId(websiteSection);

            handled = checkErrorNode(certainSiteId, nodeId, code, msg);
          }
        }

        if (!handled)
        {
          siteId = this.m_binder.getLocal("ssTargetSiteId");
          nodeId = this.m_binder.getLocal("ssTargetNodeId");

          handled = checkErrorNode(siteId, nodeId, code, msg);
        }

      }

    }

    if (!handled)
    {
      siteId = this.m_binder.getLocal("siteId");
      if (siteId != null)
      {
        this.m_binder.putLocal("targetSiteId", siteId);
        this.m_binder.putLocal("invalidSiteRelativeUrl", "1");
      }
      throw new ServiceException(code, msg);
    }

    // After a handled error, a negative StatusCode is removed so the error node's page is
    // delivered as a normal result.
    if (DataUtils.getLocalInteger(this.m_binder, "StatusCode", 0) < 0) {
      this.m_binder.removeLocal("StatusCode");
    }
  }

  /**
   * Returns false when the site has no error node, or the error node has no primary URL. Throws
   * the original error when the failing node is the error node itself, which stops getPageEx and
   * this method from recursing without end. Otherwise it points the request at the error node,
   * sets ssErrorCode and the localized ssErrorMessage, and re-runs getPageEx.
   */
  private boolean checkErrorNode(String siteId, String nodeId, int code, String msg)
    throws ServiceException, DataException
  {
    if ((siteId == null) || (siteId.length() == 0))
    {
      return false;
    }

    String errorNodeId = getProperty(siteId, null, "errorNodeId");

    if ((errorNodeId == null) || (errorNodeId.length() == 0))
    {
      return false;
    }

    if ((nodeId != null) && (errorNodeId.equalsIgnoreCase(nodeId)))
    {
      throw new ServiceException(code, msg);
    }

    String primaryUrl = getProperty(siteId, errorNodeId, "primaryUrl");
    if ((primaryUrl == null) || (primaryUrl.length() == 0))
    {
      return false;
    }

    // ssDocName and redirectOldUrl are cleared so the re-run resolves by nodeId and is not treated
    // as an old-style URL.
    this.m_binder.removeLocal("ssDocName");
    this.m_binder.removeLocal("redirectOldUrl");

    SSServiceHandler ssHandler = (SSServiceHandler)this.m_service.getHandler("jalvivex.SSServiceHandler");

    if ((this.m_binder.getLocal("ssUrlPrefix") == null) && (ssHandler != null))
    {
      String urlPrefix = ssHandler.getServerRelativeSiteRoot(siteId);
      if (urlPrefix != null)
      {
        this.m_binder.putLocal("ssUrlPrefix", urlPrefix);
      }
    }
    this.m_binder.putLocal("nodeId", errorNodeId);
    this.m_binder.putLocal("siteId", siteId);

    this.m_binder.putLocal("ssErrorCode", code + "");
    msg = LocaleResources.localizeMessage(msg, this.m_service);
    this.m_binder.putLocal("ssErrorMessage", msg);

    String currentSiteRelativeUrl = this.m_binder.getLocal("siteRelativeUrl");
    if (currentSiteRelativeUrl == null)
    {
      currentSiteRelativeUrl = "";
    }
    // The failing URL is kept in originalSiteRelativeUrl before siteRelativeUrl is replaced by the
    // error node's URL.
    this.m_binder.putLocal("originalSiteRelativeUrl", currentSiteRelativeUrl);

    this.m_binder.putLocal("invalidSiteRelativeUrl", "1");

    if (ssHandler != null)
    {
      try
      {
        String errorNodeUrl = ssHandler.getSiteRelativePublishUrl(siteId, errorNodeId, false, true);
        if (errorNodeUrl != null)
        {
          this.m_binder.putLocal("siteRelativeUrl", errorNodeUrl);
        }
      }
      catch (ServiceException e)
      {
        SystemUtils.dumpException(null, e);
      }
    }

    getPageEx();

    return true;
  }

  /**
   * Maps error codes to a default HTTP status line: -18 gives 403, -26 gives 500, and any other
   * code gives 404.
   */
  void buildFileErrorResponse(int code, String msg)
  {
    String responseHeaderMsg = "HTTP/1.1 404 File not found\r\n";
    if (code == -18)
    {
      responseHeaderMsg = "HTTP/1.1 403 Forbidden\r\n";
    }
    else if (code == -26)
    {
      responseHeaderMsg = "HTTP/1.1 500 Internal Server Error\r\n";
    }

    this.m_binder.setEnvironmentValue("HTTP_DEFAULT_RESPONSE_HEADER", responseHeaderMsg);
  }

  /**
   * Derives the ASP and SSPU flags from local data and delegates.
   */
  public static String getOriginalUrlParameters(DataBinder binder, Vector paramsToRemove)
  {
    boolean isAspSite = false;

    String siteType = binder.getLocal("ssSiteType");
    if ((siteType != null) && (siteType.equalsIgnoreCase("asp")))
    {
      isAspSite = true;
    }

    return getOriginalUrlParameters(binder, isAspSite, StringUtils.convertToBool(binder.getLocal("IS_SSPU"), false), paramsToRemove);
  }

  /**
   * Rebuilds the query string without the parameters that page routing consumes, comparing names
   * case-insensitively. Caller-supplied names are added as given, so they must be lower case to
   * match. SSPU requests also drop the source site and node ids. Example:
   * IdcService=SS_GET_PAGE&nodeId=12&foo=bar&flag returns foo=bar, and flag is dropped because it
   * has no equals sign.
   */
  public static String getOriginalUrlParameters(DataBinder binder, boolean isAspSite, boolean isSspu, Vector paramsToRemove)
  {
    String originalUrl = "";
    String parameterStr = "";
    // ASP sites pass the original query in local data; other sites pass it in the request
    // environment.
    if (isAspSite)
    {
      parameterStr = binder.getLocal("QUERY_STRING");
    }
    else
    {
      parameterStr = binder.m_environment.getProperty("QUERY_STRING");
    }

    Vector extraParametersToRemove = new Vector();
    extraParametersToRemove.add("idcservice");
    extraParametersToRemove.add("is_sspu");
    extraParametersToRemove.add("isjava");
    extraParametersToRemove.add("ssDocName".toLowerCase());
    extraParametersToRemove.add("siteId".toLowerCase());
    extraParametersToRemove.add("nodeId".toLowerCase());
    extraParametersToRemove.add("ssurlprefix");
    extraParametersToRemove.add("ssTargetSiteId".toLowerCase());
    extraParametersToRemove.add("ssTargetNodeId".toLowerCase());
    extraParametersToRemove.add("siteRelativeUrl".toLowerCase());
    extraParametersToRemove.add("ssurltype");
    extraParametersToRemove.add("ssDomainNum".toLowerCase());
    if (paramsToRemove != null)
    {
      for (int i = 0; i < paramsToRemove.size(); i++)
      {
        extraParametersToRemove.add(paramsToRemove.elementAt(i));
      }
    }

    Vector extraSspuParametersToRemove = new Vector();
    extraSspuParametersToRemove.add(SS_SOURCE_NODE_ID.toLowerCase());
    extraSspuParametersToRemove.add(SS_SOURCE_SITE_ID.toLowerCase());

    if ((parameterStr != null) && (parameterStr.length() > 0))
    {
      Vector parameters = StringUtils.parseArray(parameterStr, '&', '&');
      int size = parameters.size();
      for (int i = 0; i < size; i++)
      {
        String param = (String)parameters.elementAt(i);
        int equalsIndex = param.indexOf("=");
        if ((equalsIndex < 0) || (equalsIndex >= param.length()))
        {
          continue;
        }

        String name = param.substring(0, equalsIndex);

        boolean skipParam = extraParametersToRemove.contains(name.toLowerCase());
        if ((!skipParam) && (isSspu))
        {
          skipParam = extraSspuParametersToRemove.contains(name.toLowerCase());
        }

        if (skipParam)
        {
          continue;
        }
        String value = param.substring(equalsIndex + 1);
        if (originalUrl.length() > 0)
        {
          originalUrl = originalUrl + "&";
        }
        originalUrl = originalUrl + name + "=" + value;
      }
    }

    return originalUrl;
  }

  /**
   * Throws ERROR_ACCESS_CONTRIB_ONLY_SECTION naming the first returned node whose contributorOnly
   * value is true. Contributor mode skips the check. So does a user with dUserAuthType who views a
   * preview with IgnoreContributorOnly set.
   */
  protected void checkContributorOnlyNodes(String siteId, String nodeId, SSServiceHandler ssHandler)
    throws ServiceException
  {
    boolean alwaysShowContributorOnlySection = StringUtils.convertToBool(this.m_binder.getLocal("SSContributor"), false);

    if (alwaysShowContributorOnlySection)
    {
      return;
    }

    UserData userData = this.m_service.getUserData();
    if ((userData != null) && 
      (userData.getProperty("dUserAuthType") != null))
    {
      String previewId = this.m_binder.getLocal("previewId");

      if ((previewId != null) && (previewId.length() > 0))
      {
        boolean ignoreRequiresLogin = StringUtils.convertToBool(this.m_binder.getLocal("IgnoreContributorOnly"), false);

        if (ignoreRequiresLogin)
        {
          return;
        }
      }
    }

    if ((nodeId != null) && (nodeId.length() > 0) && (siteId != null) && (siteId.length() > 0))
    {
      // Each result row holds the node id and its contributorOnly value, in that order.
      String[] attributes = { "nodeId", "contributorOnly" };

      String[][] results = ssHandler.getNodeHierarchyProperties(siteId, nodeId, attributes);

      for (int i = 0; (results != null) && (i < results.length); i++)
      {
        boolean isContributorOnlySection = StringUtils.convertToBool(results[i][1], false);

        if (isContributorOnlySection)
        {
          String contributorOnlyNodeId = results[i][0];

          String msg = LocaleUtils.encodeMessage("csSSFailedAccessContribOnlySection", null, contributorOnlyNodeId, siteId);

          throw new ServiceException(ERROR_ACCESS_CONTRIB_ONLY_SECTION, msg);
        }
      }
    }
  }

  /**
   * Builds the friendly URL for an old-style request: the node URL plus the friendly name for a
   * secondary page, or the node's page name for a primary one, followed by the filtered original
   * query. Links into external sites are refused with an error.
   */
  protected String prepareOldUrlRedirect(String siteId, String nodeId, String targetIsSecondary, String pageOrDocName, SSServiceHandler ssService, boolean isAspSite, boolean isSSPU)
    throws ServiceException
  {
    String desiredUrl = null;

    if (ssService.isSiteExternal(siteId))
    {
      String msg = LocaleUtils.encodeMessage("csSSLinkToExternalSite", null, siteId);

      throw new ServiceException(msg);
    }

    String certainSiteId = this.m_binder.getLocal("ssSourceSiteId");
    String baseUrl;
    // Uses the redirect prefix plus the server-relative site root when the request is not SSPU and
    // no different source site is named. Otherwise it uses the site's default HTTP address.
    if ((!isSSPU) && (((certainSiteId == null) || (certainSiteId.length() <= 0) || 
      (certainSiteId.equalsIgnoreCase(siteId))) && 
      ((certainSiteId != null) || 
      (this.m_binder.getLocal("redirectOldUrl") != "1"))))
    {
      baseUrl = ssService.getRedirectPrefix(false) + ssService.getServerRelativeSiteRoot(siteId);
    }
    else
    {
      baseUrl = ssService.getDefaultHttpSiteAddress(siteId);
    }
    String siteRelativeUrl = ssService.getSiteRelativeUrl(siteId, nodeId, false);
    String fullNodeUrl = baseUrl + siteRelativeUrl;
    boolean secondaryPage = StringUtils.convertToBool(targetIsSecondary, false);

    if (secondaryPage)
    {
      String friendlyName = SSCommon.getFriendlyNameFromDocName(this.m_service, this.m_binder, pageOrDocName);
      desiredUrl = fullNodeUrl + friendlyName;
    }
    else
    {
      String pageName = ssService.getUrlPageName(siteId, nodeId, secondaryPage);
      desiredUrl = fullNodeUrl + pageName;
    }

    String originalQueryString = getOriginalUrlParameters(this.m_binder, isAspSite, isSSPU, null);
    if (originalQueryString.length() > 0)
    {
      desiredUrl = desiredUrl + "?" + originalQueryString;
    }

    SystemUtils.trace("jalvivex-urls", "prepareOldUrlRedirect: Redirecting old style URL to friendly URL '" + desiredUrl + "'");

    return desiredUrl;
  }

  /**
   * Builds QUERY_STRING_PARAMS with one row per regionId=docName pair. Each row holds the region
   * id, local path (the preview copy when present), docName, native-document flag, website object
   * type and dID. The result set is always added, and stays empty when there is no query string.
   */
  private void prepareAspRegionInfo(DataBinder ssData, String dataFileQueryString)
  {
    DataResultSet rset = new DataResultSet(new String[] { "regionId", "localPath", "dDocName", "isNativeDoc", "websiteObjectType", "targetdID" });

    ssData.addResultSet("QUERY_STRING_PARAMS", rset);

    if ((dataFileQueryString == null) || (dataFileQueryString.length() == 0))
      return;
    Vector entries = StringUtils.parseArray(dataFileQueryString, '&', '&');

    boolean isPreviewEnabled = false;
    String previewId = this.m_binder.getLocal("previewId");
    if ((previewId != null) && (previewId.length() != 0))
    {
      isPreviewEnabled = true;
    }

    String websiteObjectTypeName = SSCommon.getWebsiteObjectTypeName();

    // Document lookups use a copy of local data, so the DOC_INFO and dataFile values written per
    // entry do not overwrite the page's own values.
    DataBinder tmpBinder = new DataBinder();
    tmpBinder.setLocalData((Properties)ssData.getLocalData().clone());

    for (int i = 0; i < entries.size(); i++)
    {
      String entry = (String)entries.elementAt(i);
      int equalsIndex = entry.indexOf("=");
      if ((equalsIndex < 0) || (equalsIndex >= entry.length()))
      {
        continue;
      }
      String key = entry.substring(0, equalsIndex);
      String docName = entry.substring(equalsIndex + 1);

      String entryLocalPath = "";
      boolean entryNativeDoc = false;
      String websiteObjectType = "";
      String targetdID = "";
      try
      {
        if (SSCommon.getDocInfo(docName, this.m_service, tmpBinder, false, "dataFile"))
        {
          ResultSet docRset = tmpBinder.getResultSet("DOC_INFO");
          if ((docRset != null) && (docRset.first()))
          {
            try
            {
              // An entry the user cannot read keeps an empty path and type. For the anonymous user
              // the whole build stops with accessDenied=1, keeping only the rows added so far.
              boolean isAccessAllowed = this.m_service.checkAccess(tmpBinder, docRset, 1);
              if (!isAccessAllowed)
              {
                throw new ServiceException("no access");
              }
              entryLocalPath = tmpBinder.getLocal("dataFile");

              if (isPreviewEnabled)
              {
                // When a preview id is present, the data file's preview copy replaces its path
                // only if the copy exists.
                String previewFolder = SSCommon.getPreviewFolder(previewId, entryLocalPath, false);

                String previewFilePath = previewFolder + SSCommon.getPreviewFileName(entryLocalPath);

                File checkFile = new File(previewFilePath);
                if (checkFile.exists())
                {
                  entryLocalPath = previewFilePath;
                }
              }
              String value = ResultSetUtils.getValue(docRset, websiteObjectTypeName);
              if (value != null)
              {
                // Any type other than Data File, including Native Document, marks the row as
                // native.
                if (!value.equals("Data File"))
                {
                  entryNativeDoc = true;
                }
                websiteObjectType = value;
              }
              targetdID = ResultSetUtils.getValue(docRset, "dID");
            }
            catch (ServiceException e)
            {
              UserData userData = this.m_service.getUserData();
              if ((userData != null) && (userData.m_name.equals("anonymous")))
              {
                ssData.putLocal("accessDenied", "1");
                return;
              }
            }
            catch (DataException e)
            {
              e.printStackTrace();
            }
          }
        }
      }
      catch (ServiceException e)
      {
        SystemUtils.dumpException(null, e);
      }
      catch (DataException e)
      {
        e.printStackTrace();
      }

      // A row is added even when the lookup failed, with an empty path, a false native flag, and
      // an empty type and dID.
      Vector row = new Vector(6);
      row.addElement(key);
      row.addElement(entryLocalPath);
      row.addElement(docName);
      row.addElement(Boolean.toString(entryNativeDoc));
      row.addElement(websiteObjectType);
      row.addElement(targetdID);
      rset.addRow(row);
    }
  }

  /**
   * Parses each non-empty query string into a map and copies its entries into local data under
   * that map's prefix. All four maps are then cached. An absent query string leaves an empty map
   * cached, so each cached object is always set.
   */
  private void prepareRegionInfo(DataBinder ssData, String dataFileQueryString, String templateQueryString, String placeholderQueryString, String rootPlaceholderQueryString)
    throws ServiceException
  {
    Map dataFileMap = new Properties();

    Map templateMap = new Properties();

    Map placeholderMap = new Properties();

    Map rootPlaceholderMap = new Properties();

    if ((dataFileQueryString != null) && (dataFileQueryString.length() != 0))
    {
      dataFileMap = new HashMap();
      SSCommon.parseNodeUrl(dataFileQueryString, dataFileMap);
      addRegionUrlInfoToBinder(ssData, dataFileMap, "");
    }

    if ((placeholderQueryString != null) && (placeholderQueryString.length() != 0))
    {
      placeholderMap = new HashMap();
      SSCommon.parseNodeUrl(placeholderQueryString, placeholderMap);
      addRegionUrlInfoToBinder(ssData, placeholderMap, "placeholderdefinition_");
    }

    if ((rootPlaceholderQueryString != null) && (rootPlaceholderQueryString.length() != 0))
    {
      rootPlaceholderMap = new HashMap();
      SSCommon.parseNodeUrl(rootPlaceholderQueryString, rootPlaceholderMap);
      addRegionUrlInfoToBinder(ssData, rootPlaceholderMap, "rootplaceholderdefinition_");
    }

    if ((templateQueryString != null) && (templateQueryString.length() != 0))
    {
      templateMap = new HashMap();
      SSCommon.parseNodeUrl(templateQueryString, templateMap);
      addRegionUrlInfoToBinder(ssData, templateMap, "template_");
    }
    if (dataFileMap != null)
    {
      this.m_service.setCachedObject("SS:RegionDataFileMap", dataFileMap);
    }
    if (templateMap != null)
    {
      this.m_service.setCachedObject("SS:RegionTemplateMap", templateMap);
    }
    if (placeholderMap != null)
    {
      this.m_service.setCachedObject("SS:RegionPlaceholderDefinitionMap", placeholderMap);
    }
    if (rootPlaceholderMap != null)
      this.m_service.setCachedObject("SS:RegionRootPlaceholderDefinitionMap", rootPlaceholderMap);
  }

  /**
   * Skips null keys and values. A later entry with the same prefixed key overwrites the earlier
   * local.
   */
  public void addRegionUrlInfoToBinder(DataBinder ssData, Map map, String prefix)
  {
    Iterator keys = map.keySet().iterator();
    while ((keys != null) && (keys.hasNext()))
    {
      String key = (String)keys.next();
      if (key == null)
      {
        continue;
      }
      String value = (String)map.get(key);
      if (value == null)
      {
        continue;
      }
      ssData.putLocal(prefix + key, value);
    }
  }

  /**
   * Checks read access to every data file in the region map. The first denied file sets the
   * login-prompt flags and throws -20 when the service will prompt for login, otherwise -18. Data
   * errors are rethrown as ServiceException.
   */
  protected void checkContentAccess(Map dataFileMap)
    throws ServiceException
  {
    DataBinder tmp = new DataBinder();
    tmp.setLocalData((Properties)this.m_binder.getLocalData().clone());
    try
    {
      Iterator en = null;
      if (dataFileMap != null)
        en = dataFileMap.values().iterator();
      while ((en != null) && (en.hasNext()))
      {
        String dataFileName = (String)en.next();
        if ((dataFileName == null) || (dataFileName.length() == 0))
        {
          continue;
        }
        // DOC_INFO is removed so that a failed lookup does not leave the previous file's row to be
        // checked.
        tmp.removeResultSet("DOC_INFO");
        if (SSCommon.getDocInfo(dataFileName, this.m_service, tmp, false, "dataFile"))
        {
          ResultSet docInfo = tmp.getResultSet("DOC_INFO");

          if ((docInfo != null) && (docInfo.first()) && (!this.m_service.checkAccess(tmp, docInfo, 1)))
          {
            handleResourceCannotAccessError();

            int code = this.m_service.getPromptForLogin() ? -20 : -18;

            String msg = LocaleUtils.encodeMessage("csSSUserNoAccess", null, dataFileName);

            throw new ServiceException(code, msg);
          }
        }
      }
    }
    catch (DataException e)
    {
      throw new ServiceException(e);
    }
  }

  /**
   * When setPromptForLoginIfAnonymous returns true, sets accessDenied=1 along with the browser and
   * default auth types so the response can ask for credentials.
   */
  protected void handleResourceCannotAccessError() throws ServiceException
  {
    if (this.m_service.setPromptForLoginIfAnonymous())
    {
      this.m_binder.putLocal("accessDenied", "1");

      String hint = this.m_service.getBrowserAuthType();
      if (hint != null)
      {
        this.m_binder.putLocal("ssBrowserAuthType", hint);
      }
      String defaultAuth = this.m_binder.getAllowMissing("DefaultAuth");
      if (defaultAuth != null)
      {
        this.m_binder.putLocal("ssDefaultBrowserAuthType", defaultAuth);
      }
    }
  }

  /**
   * A null nodeId reads a site property, and any other nodeId reads a node property. Returns null
   * when the handler is missing or the lookup fails.
   */
  private String getProperty(String siteId, String nodeId, String attribute)
  {
    String value = null;

    SSServiceHandler ssService = (SSServiceHandler)this.m_service.getHandler("jalvivex.SSServiceHandler");

    if (ssService == null)
    {
      return null;
    }
    try
    {
      if (nodeId == null)
      {
        value = ssService.getSiteProperty(siteId, attribute, false);
      }
      else
      {
        value = ssService.getNodeProperty(siteId, nodeId, attribute, false);
      }
    }
    catch (ServiceException e)
    {
      SystemUtils.trace("jalvivex", "getProperty: Failed to get property '" + attribute + "' for node '" + nodeId + "' on site '" + siteId + "'");
    }

    return value;
  }

  /**
   * Acts only when a node id is given. It puts siteId, nodeId and isSecondaryPage into local data,
   * along with the ssNavNodeList result set and the publish and replication marking flags. It also
   * stores the template and placeholder query strings for the primary or secondary page. Each
   * failed lookup is dumped, and the others still run.
   */
  private void addNavigationInfoToBinder(DataBinder ssData, String siteId, String nodeId, String targetIsSecondary)
  {
    if ((nodeId == null) || (nodeId.length() == 0))
    {
      return;
    }
    ssData.putLocal("siteId", siteId);
    ssData.putLocal("nodeId", nodeId);
    ssData.putLocal("isSecondaryPage", targetIsSecondary);

    SSServiceHandler ssService = (SSServiceHandler)this.m_service.getHandler("jalvivex.SSServiceHandler");

    if (ssService != null)
    {
      boolean pageMarking = false;
      try
      {
        pageMarking = StringUtils.convertToBool(ssService.getSiteProperty(siteId, "siteAllowPagePublishMarking", false), false);
      }
      catch (Exception ex)
      {
        SystemUtils.dumpException(null, ex);
      }
      this.m_binder.putLocal("ssAllowPagePublishMarking", pageMarking ? "1" : "0");

      Vector nodes = ssService.getNodePathToSite(siteId, nodeId);
      if ((nodes != null) && (!nodes.isEmpty()))
      {
        DataResultSet rset = new DataResultSet(new String[] { "nodeId" });
        for (int i = 0; i < nodes.size(); i++)
        {
          Vector row = new Vector();
          row.addElement(nodes.elementAt(i));
          rset.addRow(row);
        }
        ssData.addResultSet(ssNodeListRset, rset);
      }
      try
      {
        String templateQueryString = ssService.getNodeProperty(siteId, nodeId, StringUtils.convertToBool(targetIsSecondary, false) ? "secondaryTemplateUrl" : "primaryTemplateUrl", true);

        if (templateQueryString != null)
        {
          ssData.putLocal("targetTemplateQueryString", templateQueryString);
        }
      }
      catch (ServiceException e)
      {
        SystemUtils.dumpException(null, e);
      }

      try
      {
        String placeHolderDefinitionQueryString = ssService.getNodeProperty(siteId, nodeId, StringUtils.convertToBool(targetIsSecondary, false) ? "secondaryPlaceholderDefinitionUrl" : "primaryPlaceholderDefinitionUrl", true);

        if (placeHolderDefinitionQueryString != null)
        {
          ssData.putLocal("targetPlaceholderDefinitionQueryString", placeHolderDefinitionQueryString);
        }
      }
      catch (ServiceException e)
      {
        SystemUtils.dumpException(null, e);
      }

      try
      {
        // Root placeholder definitions come from the site rather than the node, under the same
        // property names.
        String rootPlaceHolderDefinitionQueryString = ssService.getSiteProperty(siteId, StringUtils.convertToBool(targetIsSecondary, false) ? "secondaryPlaceholderDefinitionUrl" : "primaryPlaceholderDefinitionUrl", true);
        if (rootPlaceHolderDefinitionQueryString != null)
        {
          ssData.putLocal("targetRootPlaceholderDefinitionQueryString", rootPlaceHolderDefinitionQueryString);
        }

      }
      catch (ServiceException e)
      {
        SystemUtils.dumpException(null, e);
      }
      try
      {
        boolean readyMarking = StringUtils.convertToBool(ssService.getSiteProperty(siteId, "siteAllowReadyToReplicate", false), false);

        this.m_binder.putLocal("ssAllowReadyToReplicateMarking", readyMarking ? "1" : "0");

        if (readyMarking)
        {
          // ssIsReadyToReplicate defaults to true when the node property is missing or not a
          // boolean. It is set only when the site allows the marking.
          boolean readyToReplicate = StringUtils.convertToBool(ssService.getNodeProperty(siteId, nodeId, "readyToReplicate", true), true);

          this.m_binder.putLocal("ssIsReadyToReplicate", readyToReplicate ? "1" : "0");
        }
      }
      catch (Exception e)
      {
        SystemUtils.dumpException(null, e);
      }
    }
  }

  /**
   * Appends the current-release web path of the document in the action's named result set to the
   * SSPathsToTimestampTouch vector. The vector is created and cached on first use, so later calls
   * in the same request add to it.
   */
  public void addSSWebfileTimestampChangeList()
    throws DataException
  {
    String rsetName = this.m_currentAction.getParamAt(0);
    ResultSet rset = this.m_binder.getResultSet(rsetName);
    DataBinder binder = new DataBinder();
    binder.addResultSet(rsetName, rset);
    String path = DirectoryLocator.computeCurrentReleaseWebPath(binder.get("dDocName"), binder);

    String obj_name = "SSPathsToTimestampTouch";

    Object result = this.m_service.getCachedObject(obj_name);
    Vector paths = null;
    boolean foundOld = false;
    if ((result == null) || (!(result instanceof Vector)))
    {
      paths = new Vector();
    }
    else
    {
      paths = (Vector)result;
      foundOld = true;
    }
    paths.addElement(path);
    if (!foundOld)
    {
      this.m_service.setCachedObject(obj_name, paths);
    }
  }

  /**
   * Publishes authentication and web-root settings for ASP sites. NTLM, ADSI and Intranet, in any
   * case, map to Intranet auth. Everything else maps to Internet, including a missing DefaultAuth,
   * which is treated as Basic.
   */
  public void getContentServerInfo()
    throws ServiceException
  {
    disableSendFile();
    String defaultAuthType = this.m_binder.getEnvironmentValue("DefaultAuth");
    if (defaultAuthType == null)
    {
      defaultAuthType = "Basic";
    }
    String zendatraAuth = "Internet";
    if ((defaultAuthType.compareToIgnoreCase("NTLM") == 0) || (defaultAuthType.compareToIgnoreCase("ADSI") == 0) || (defaultAuthType.compareToIgnoreCase("Intranet") == 0))
    {
      zendatraAuth = "Intranet";
    }
    String realm = this.m_binder.getEnvironmentValue("IdcRealm");
    if (realm == null)
    {
      realm = "";
      // An empty realm is still published; a trace is the only record of it.
      SystemUtils.trace("jalvivex", "Null realm found in getContentServerInfo - logins in ASP sites will not function correctly!");
    }

    this.m_binder.putLocal("ssAuthRealm", realm);
    this.m_binder.putLocal("ssAuthType", defaultAuthType);
    this.m_binder.putLocal("ssZendatraAuth", zendatraAuth);

    this.m_binder.putLocal("aspHttpRelativeWebsitesRoot", SSCommon.getHttpRelativeWebsitesRoot());
    this.m_binder.putLocal("aspHttpRelativeWebRoot", DocumentPathBuilder.getRelativeWebRoot());
    this.m_binder.putLocal("aspHttpBrowserFullCgiPath", DirectoryLocator.getCgiWebUrl(true));
    this.m_binder.putLocal("aspHttpCgiPath", DirectoryLocator.getCgiWebUrl(false));
    boolean isAbsoluteWeb = SharedObjects.getEnvValueAsBoolean("SSComputeAspHttpWebRootWithIsAbsoluteWeb", false);

    String fullHttpWebRoot = DirectoryLocator.getWebRoot(isAbsoluteWeb);
    this.m_binder.putLocal("aspHttpWebRoot", fullHttpWebRoot);

    String serverAddress = this.m_binder.getEnvironmentValue("SSBaseServerAddress");
    if ((serverAddress != null) && (serverAddress.length() > 0))
    {
      this.m_binder.putLocal("aspServerName", serverAddress);
    }
    String securePort = this.m_binder.getEnvironmentValue("SSSecurePort");
    if ((securePort != null) && (securePort.length() > 0))
      this.m_binder.putLocal("SSSecurePort", securePort);
  }

  /**
   * localPath is set only when the user may read the document. A document whose info lookup
   * returns no DOC_INFO row throws, while one whose lookup fails leaves localPath unset.
   */
  public void getPathFromDocName() throws ServiceException {
    String docName = this.m_binder.getLocal("ssDocName");

    disableSendFile();
    try
    {
      if (SSCommon.getDocInfo(docName, this.m_service, this.m_binder, false, "webPath"))
      {
        ResultSet rset = this.m_binder.getResultSet("DOC_INFO");
        if ((rset != null) && (rset.first()))
        {
          boolean isAccessAllowed = this.m_service.checkAccess(this.m_binder, rset, 1);
          if (isAccessAllowed)
          {
            String localPath = this.m_binder.getLocal("webPath");
            this.m_binder.putLocal("localPath", localPath);
          }
        }
        else {
          throw new ServiceException("The security of the web page could not be determined.");
        }
      }
    }
    catch (DataException e) {
      e.printStackTrace();
    }
  }

  /**
   * Cookie values are merged first so the menu reflects the current contributor and preview state.
   * dataFileAccess is set only when SSCommon.checkAccessPrepareMenu returns a value.
   */
  public void getRegionDataIsland()
    throws ServiceException
  {
    disableSendFile();
    getCookieValues();

    String dataFileDocName = this.m_binder.getLocal("dataFileDocName");
    String regionActions = this.m_binder.getLocal("regionActions");

    UserData userData = this.m_service.getUserData();
    String dataFileAccess = SSCommon.checkAccessPrepareMenu(userData, this.m_service, this.m_binder, dataFileDocName, regionActions);

    if (dataFileAccess != null)
    {
      this.m_binder.putLocal("dataFileAccess", dataFileAccess);
    }
  }

  /**
   * Loads the data file named by SS_DATAFILE into the binder, evaluates the caller's command
   * through the page merger, and returns the text in dcResult. Unless
   * SSUseLegacyDynamicConversionCommand is set, the command must first pass
   * normalizeCallerSuppliedDynamicConversionCommand. An IO error during evaluation yields the
   * dynamic_conversion_failed_error resource instead.
   */
  public void getDynamicConversion()
    throws ServiceException, DataException
  {
    disableSendFile();
    String dataFileDocName = this.m_binder.getLocal(SS_DC_ARG_DATAFILE);
    if ((dataFileDocName != null) && (dataFileDocName.length() > 0))
    {
      if (SSCommon.getDocInfo(dataFileDocName, this.m_service, this.m_binder, false, null))
      {
        ResultSet docInfo = this.m_binder.getResultSet("DOC_INFO");
        if ((docInfo != null) && (docInfo.first()) && (!this.m_service.checkAccess(this.m_binder, docInfo, 1)))
        {
          handleResourceCannotAccessError();
          throw new ServiceException(-18, LocaleUtils.encodeMessage("csSSUserNoAccess", null, dataFileDocName));
        }
      }
    }

    String command = this.m_binder.getLocal("ssDcCommand");

    String dcResult = null;
    if (!SharedObjects.getEnvValueAsBoolean("SSUseLegacyDynamicConversionCommand", false))
    {
      command = normalizeCallerSuppliedDynamicConversionCommand(command);
    }

    try
    {
      dcResult = this.m_service.getPageMerger().evaluateScript(command);
    }
    catch (IOException e)
    {
      dcResult = SSCommon.getResourceInclude("dynamic_conversion_failed_error", this.m_service);
    }

    this.m_binder.putLocal("dcResult", dcResult);
  }

  /**
   * After trimming, caller commands must be wrapped in <$ and $>. A bare call or a null command is
   * rejected before normalization.
   */
  protected static String normalizeCallerSuppliedDynamicConversionCommand(String command)
    throws ServiceException
  {
    if (command == null)
    {
      throw new ServiceException("Invalid dynamic conversion command.");
    }

    String trimmedCommand = command.trim();
    if ((!trimmedCommand.startsWith("<$")) || (!trimmedCommand.endsWith("$>")))
    {
      throw new ServiceException("Invalid dynamic conversion command.");
    }

    return normalizeDynamicConversionCommand(trimmedCommand);
  }

  /**
   * Strips an optional wrapper and rejects empty text or any nested marker. The rest must have the
   * form name(args), ending in a closing parenthesis, and the function and arguments are then
   * validated. Example: <$ fn(SS_DATAFILE, 'x', 2) $> becomes <$fn(SS_DATAFILE, 'x', 2)$> when fn
   * is on the allow list.
   */
  protected static String normalizeDynamicConversionCommand(String command)
    throws ServiceException
  {
    if (command == null)
    {
      throw new ServiceException("Invalid dynamic conversion command.");
    }

    String trimmedCommand = command.trim();
    if ((trimmedCommand.startsWith("<$")) && (trimmedCommand.endsWith("$>")))
    {
      trimmedCommand = trimmedCommand.substring(2, trimmedCommand.length() - 2).trim();
    }

    if ((trimmedCommand.length() == 0) || (
      (trimmedCommand.indexOf("<$") >= 0) || 
      (trimmedCommand.indexOf("$>") >= 0) || 
      (trimmedCommand.indexOf("<!--$") >= 0) || 
      (trimmedCommand.indexOf("[!--$") >= 0)))
    {
      throw new ServiceException("Invalid dynamic conversion command.");
    }

    // The first ( must have a name before it, and the last ) must be the final character, so any
    // text after the call is rejected.
    int openArgsIndex = trimmedCommand.indexOf('(');
    int closeArgsIndex = trimmedCommand.lastIndexOf(')');
    if ((openArgsIndex <= 0) || (closeArgsIndex != trimmedCommand.length() - 1))
    {
      throw new ServiceException("Invalid dynamic conversion command.");
    }

    String functionName = trimmedCommand.substring(0, openArgsIndex).trim();
    String argumentString = trimmedCommand.substring(openArgsIndex + 1, closeArgsIndex);
    Vector arguments = splitDynamicConversionArguments(argumentString);
    validateDynamicConversionArguments(functionName, arguments);

    return "<$" + trimmedCommand + "$>";
  }

  /**
   * Splits on commas outside quotes, keeping the quote characters in each argument and trimming
   * it. Inside a quote, a backslash copies the next character as is, and the other quote kind is
   * ordinary text. Example: SS_DATAFILE, 'a,b', "it's" gives the three arguments SS_DATAFILE,
   * 'a,b' and "it's". An unclosed quote is rejected, and an empty string still yields one empty
   * argument.
   */
  protected static Vector splitDynamicConversionArguments(String argumentString)
    throws ServiceException
  {
    Vector arguments = new Vector();
    StringBuffer currentArgument = new StringBuffer();
    boolean inQuote = false;
    char quoteChar = '\0';

    for (int i = 0; i < argumentString.length(); i++)
    {
      char ch = argumentString.charAt(i);
      if ((inQuote) && (ch == '\\'))
      {
        currentArgument.append(ch);
        if (i + 1 < argumentString.length())
        {
          currentArgument.append(argumentString.charAt(++i));
        }
      }
      else if ((ch == '\'') || (ch == '"'))
      {
        if ((inQuote) && (ch != quoteChar))
        {
          currentArgument.append(ch);
        }
        else
        {
          inQuote = !inQuote;
          quoteChar = inQuote ? ch : '\0';
          currentArgument.append(ch);
        }
      }
      else if ((ch == ',') && (!inQuote))
      {
        arguments.addElement(currentArgument.toString().trim());
        currentArgument.setLength(0);
      }
      else
      {
        currentArgument.append(ch);
      }
    }

    if (inQuote)
    {
      throw new ServiceException("Invalid dynamic conversion command.");
    }

    arguments.addElement(currentArgument.toString().trim());
    return arguments;
  }

  /**
   * The function must be on the allow list, the first argument must be the literal SS_DATAFILE,
   * and each later argument must be a quoted string or an unsigned integer. An empty argument list
   * arrives as one empty argument and fails the SS_DATAFILE check.
   */
  protected static void validateDynamicConversionArguments(String functionName, Vector arguments)
    throws ServiceException
  {
    if (!isAllowedDynamicConversionFunction(functionName))
    {
      throw new ServiceException("Invalid dynamic conversion command.");
    }

    if (arguments.size() < 1)
    {
      throw new ServiceException("Invalid dynamic conversion command.");
    }

    validateDataFileArgument((String)arguments.elementAt(0));
    for (int i = 1; i < arguments.size(); i++)
    {
      validateDynamicConversionArgument((String)arguments.elementAt(i));
    }
  }

  protected static boolean isAllowedDynamicConversionFunction(String functionName)
  {
    // A missing allow-list table rejects every function, and so does a lookup error.
    DataResultSet allowList = SharedObjects.getTable(SS_DYNAMIC_CONVERSION_COMMAND_ALLOW_LIST);
    if (allowList == null)
    {
      return false;
    }

    try
    {
      return ResultSetUtils.findValue(allowList, "functionName", functionName, "functionName") != null;
    }
    catch (DataException e)
    {
      return false;
    }
  }

  /**
   * Only the exact token SS_DATAFILE is accepted, with no quotes or spaces.
   */
  protected static void validateDataFileArgument(String argument)
    throws ServiceException
  {
    if (!SS_DC_ARG_DATAFILE.equals(argument))
    {
      throw new ServiceException("Invalid dynamic conversion command.");
    }
  }

  /**
   * Rejecting empty arguments here also keeps isNumericDynamicConversionArgument from accepting an
   * empty string. Examples: 42 and 'x' pass, while -1 and 1.5 fail.
   */
  protected static void validateDynamicConversionArgument(String argument)
    throws ServiceException
  {
    if (argument.length() == 0)
    {
      throw new ServiceException("Invalid dynamic conversion command.");
    }

    if (isQuotedDynamicConversionArgument(argument))
    {
      validateQuotedDynamicConversionArgument(argument);
      return;
    }

    if (isNumericDynamicConversionArgument(argument))
    {
      return;
    }

    throw new ServiceException("Invalid dynamic conversion command.");
  }

  /**
   * Needs at least two characters that start and end with the same quote kind, so neither 'a" nor
   * a lone ' counts as quoted.
   */
  protected static boolean isQuotedDynamicConversionArgument(String argument)
  {
    if (argument.length() < 2)
    {
      return false;
    }

    char startChar = argument.charAt(0);
    char endChar = argument.charAt(argument.length() - 1);
    return ((startChar == '\'') || (startChar == '"')) && (startChar == endChar);
  }

  /**
   * Only the text between the quotes is checked for markers.
   */
  protected static void validateQuotedDynamicConversionArgument(String argument)
    throws ServiceException
  {
    String quotedValue = argument.substring(1, argument.length() - 1);
    validateNoDynamicConversionScriptMarkers(quotedValue);
  }

  /**
   * Returns true for an empty string, because the loop never runs.
   */
  protected static boolean isNumericDynamicConversionArgument(String argument)
  {
    for (int i = 0; i < argument.length(); i++)
    {
      if (!Character.isDigit(argument.charAt(i)))
      {
        return false;
      }
    }

    return true;
  }

  /**
   * Any of <$, $>, <!--$ or [!--$ anywhere in the text rejects it.
   */
  protected static void validateNoDynamicConversionScriptMarkers(String argument)
    throws ServiceException
  {
    if ((argument.indexOf("<$") >= 0) || 
      (argument.indexOf("$>") >= 0) || 
      (argument.indexOf("<!--$") >= 0) || 
      (argument.indexOf("[!--$") >= 0))
    {
      throw new ServiceException("Invalid dynamic conversion command.");
    }
  }

  /**
   * Prepares the response as UTF-8 text/xml with no file sent; it computes no URL data itself.
   */
  public void computeUrlInfo()
    throws ServiceException
  {
    disableSendFile();

    this.m_binder.m_javaEncoding = "UTF8";
    this.m_binder.setContentType("text/xml");

  }

  /**
   * Callback path for ASP content tracking. It runs only when both SSTrackContentAccess and
   * SSUseCallbackTrackingForASP are on, and calls the SSSiteContentAccess filter once per
   * SS_ASP_DATA_FILE_USAGE row, on the request binder itself.
   */
  public void doRecordDataFileAccess()
    throws ServiceException, DataException
  {
    disableSendFile();
    if (!SharedObjects.getEnvValueAsBoolean("SSTrackContentAccess", true))
    {
      return;
    }
    if (!SharedObjects.getEnvValueAsBoolean("SSUseCallbackTrackingForASP", false))
    {
      return;
    }
    String aspSiteId = this.m_binder.getLocal("siteId");
    String aspNodeId = this.m_binder.getLocal("nodeId");
    String aspIsSecondary = this.m_binder.getLocal("isSecondaryPage");
    // The SSContributor value defaults to false and is written back, so every filter call sees it.
    String aspPreviewId = this.m_binder.getLocal("SSContributor");
    if ((aspPreviewId == null) || (aspPreviewId.length() == 0))
    {
      aspPreviewId = "false";
    }
    this.m_binder.putLocal("targetSiteId", aspSiteId);
    this.m_binder.putLocal("targetNodeId", aspNodeId);
    this.m_binder.putLocal("targetIsSecondary", aspIsSecondary);
    this.m_binder.putLocal("SSContributor", aspPreviewId);

    ResultSet rset = this.m_binder.getResultSet("SS_ASP_DATA_FILE_USAGE");

    if ((rset == null) || (!rset.first()))
      return;
    FieldInfo[] infos = null;
    try
    {
      infos = ResultSetUtils.createInfoList(rset, new String[] { "dDocName", "websiteObjectType", "targetdID" }, true);
    }
    catch (DataException e)
    {
      throw new ServiceException(-1, "doRecordDataFileAccess: corrupt resultset from ASP!");
    }

    while (rset.isRowPresent())
    {
      String docName = rset.getStringValue(infos[0].m_index);
      String websiteObjectType = rset.getStringValue(infos[1].m_index);
      String targetdID = rset.getStringValue(infos[2].m_index);

      if (SystemUtils.isActiveTrace("jalvivex-tracker"))
      {
        String message = "(SS/CT) Content Access (ASP): ";

        message = message + "targetContentId='" + docName + "' ";

        message = message + "targetdID='" + targetdID + "' ";

        message = message + "targetSiteId='" + aspSiteId + "' ";

        message = message + "targetNodeId='" + aspNodeId + "' ";

        message = message + "targetIsSecondary='" + aspIsSecondary + "' ";

        message = message + "targetWebsiteObjectType='" + websiteObjectType + "' ";

        message = message + "SSContributor='" + aspPreviewId + "' ";

        message = message + "targetPage='" + this.m_binder.getLocal("targetPage") + "' ";

        message = message + "siteRelativeUrl='" + this.m_binder.getLocal("siteRelativeUrl") + "' ";

        SystemUtils.trace("jalvivex-tracker", message);
      }
      this.m_binder.putLocal("targetContentId", docName);
      this.m_binder.putLocal("targetWebsiteObjectType", websiteObjectType);
      this.m_binder.putLocal("targetdID", targetdID);
      this.m_binder.removeLocal("SctEventSequenceKey");
      PluginFilters.filter("SSSiteContentAccess", this.m_service.getWorkspace(), this.m_binder, this.m_service);

      rset.next();
    }
  }

  /**
   * On failure, the localized error text is XML-escaped and wrapped in a bold span, so the include
   * shows the message instead of failing the request.
   */
  public void doExternalIncludeXml()
  {
    disableSendFile();

    String docName = this.m_binder.getLocal("dataFileDocName");
    String xPath = this.m_binder.getLocal("xPath");

    String xml = null;
    try
    {
      xml = SSCommon.doIncludeXml(this.m_service, docName, xPath);
    }
    catch (ServiceException e)
    {
      xml = SSCommon.encodeXmlEscapeSequence(LocaleResources.localizeMessage(e.getMessage(), this.m_service));
      xml = "<span style=\"font-weight: bold\">" + xml;
      xml = xml + "</span>";
    }
    this.m_binder.putLocal("ssIncXml", xml);
  }

  /**
   * Example: site1:42 gives site1, while :42 and 42 give null, because the colon must follow at
   * least one character.
   */
  static String getSiteIdFromCompositeNodeId(String compositeNodeId)
  {
    String siteId = null;
    if (compositeNodeId != null)
    {
      int delim = compositeNodeId.indexOf(':');
      if (delim > 0)
      {
        siteId = compositeNodeId.substring(0, delim);
      }
    }
    return siteId;
  }

  /**
   * Example: site1:42 and :42 both give 42, but 42 without a colon gives null.
   */
  public static String getNodeIdFromCompositeNodeId(String compositeNodeId)
  {
    String nodeId = null;
    if (compositeNodeId != null)
    {
      int delim = compositeNodeId.indexOf(':');
      if (delim >= 0)
      {
        nodeId = compositeNodeId.substring(delim + 1);
      }
    }
    return nodeId;
  }

  /**
   * Sends the contributor language script. It tries the language path resource first, then the
   * default resource, then a generated placeholder script in a temp file registered with the
   * binder. Paths containing .. are rejected. All errors are dumped, and the request continues
   * without a file.
   */
  public void ssGetContributorStrings()
  {
    try
    {
      String resourceDir = SSCommon.getWeblayoutDir();
      String filePath = null;
      String strDestFile = null;
      boolean bValidLangFile = false;

      filePath = resourceDir;

      strDestFile = SSCommon.getResourceInclude("ss_contributor_language_script_path", this.m_service);

      filePath = filePath + strDestFile;
      // FileUtils.checkFile returns 0 when the file is usable.
      bValidLangFile = 0 == FileUtils.checkFile(filePath, true, false);

      if (!bValidLangFile)
      {
        strDestFile = SSCommon.getResourceInclude("ss_contributor_language_script_default", this.m_service);

        filePath = resourceDir + strDestFile;
        bValidLangFile = 0 == FileUtils.checkFile(filePath, true, false);
      }
      if (!bValidLangFile)
      {
        SystemUtils.trace("jalvivex-localization", "Contributor strings are not available for this language.");

        strDestFile = DataBinder.getTemporaryDirectory();
        filePath = strDestFile + DataBinder.getNextFileCounter() + ".js";

        this.m_binder.addTempFile(filePath);

        String strTemp = "// No Contributor strings are available.\n";
        try
        {
          SSCommon.writeToFile(filePath, strTemp.getBytes(), false);

          bValidLangFile = 0 == FileUtils.checkFile(filePath, true, false);
        }
        catch (Exception e)
        {
          SystemUtils.dumpException(null, e);
        }

      }

      if (filePath.indexOf("..") != -1)
      {
        String errMsg = LocaleUtils.encodeMessage("csSSInvalidFileName", null, filePath);

        throw new ServiceException(errMsg);
      }

      if (bValidLangFile)
      {
        FileService fileService = (FileService)this.m_service;
        fileService.setFile(filePath);
        fileService.setSendFile(true);

        fileService.setDownloadFormat("application/javascript");
        fileService.setDownloadName(FileUtils.getName(filePath));
      }
    }
    catch (Exception e)
    {
      SystemUtils.dumpException(null, e);
    }
  }

  /**
   * For SSPU requests with 304 support on, compares the IFNOTSSPETAG value with the dID of the
   * action's named result set. A match sets a 304 status line, allows an empty response, installs
   * an empty response template, turns off sending and skips createFileName. Example: "123" is
   * unquoted to 123 and matches dID 123. Any dID is also returned as a quoted SSPETAG header when
   * CustomHttpHeaders exists.
   */
  public void createFileName()
    throws DataException, ServiceException
  {
    boolean doCode = true;

    if ((StringUtils.convertToBool(this.m_binder.getLocal("IS_SSPU"), false)) && (m_bAllow304NotModified))
    {
      String rsetName = null;
      String ifNotETag = null;
      ifNotETag = this.m_binder.getEnvironmentValue("IFNOTSSPETAG");
      if ((ifNotETag != null) && (ifNotETag.length() != 0) && (ifNotETag.startsWith("\""))
        && (ifNotETag.endsWith("\"")))
      {
        // Only a fully quoted environment value is used. Otherwise the local IFNOTSSPETAG value is
        // taken exactly as given.
        ifNotETag = ifNotETag.substring("\"".length(), ifNotETag.length() - "\"".length());
      }
      else
      {
        ifNotETag = this.m_binder.getLocal("IFNOTSSPETAG");
      }

      String eTag = null;

      if (this.m_currentAction.getNumParams() > 0)
      {
        rsetName = this.m_currentAction.getParamAt(0);
        ResultSet rset = this.m_binder.getResultSet(rsetName);
        String docName = ResultSetUtils.getValue(rset, "dDocName");
        if ((docName == null) || (docName.length() == 0))
        {
          SystemUtils.trace("system", "FileService.createFileName--ResultSet with name " + rsetName + " did not have a valid dDocName defined on its current row");
        }

        eTag = ResultSetUtils.getValue(rset, "dID");
        if ((eTag != null) && (eTag.length() != 0) && (ifNotETag != null) && 
          (ifNotETag.length() != 0) && (ifNotETag.equals(eTag)))
        {
          this.m_binder.setEnvironmentValue("HTTP_DEFAULT_RESPONSE_HEADER", "HTTP/1.1 304 Not Modified\r\n");

          this.m_service.setConditionVar("AllowZeroLengthResponse", true);

          this.m_service.setCachedObject("ParsedResponseTemplate", new DynamicHtml());

          disableSendFile();
          doCode = false;
        }
      }
      if ((eTag != null) && (eTag.length() != 0))
      {
        Vector headersList = (Vector)this.m_service.getCachedObject("CustomHttpHeaders");

        if (headersList != null)
        {
          headersList.addElement("SSPETAG: \"" + eTag + "\"");
        }
      }
    }

    if (!doCode)
      return;
    // Normal path: runs the service's own createFileName code.
    this.m_service.doCodeEx("createFileName", this);
  }

  /**
   * Only the sitestudiodesigner download is permitted. Its path comes from the DeliverableList row
   * and must not contain .. or start with a backslash. The path is resolved against this
   * component's directory when idcComponentName is null, ZendatraDir when it is Default, or the
   * named component's directory otherwise. The download format comes from DocFormats by extension,
   * and the cache-control header is suppressed.
   */
  public void ssDownloadClientInstall()
    throws ServiceException, DataException
  {
    String clientDownloadID = SSCommon.getRequiredLocal(this.m_binder, "clientDownloadID");
    if (!clientDownloadID.equals("sitestudiodesigner"))
    {
      String msg = LocaleUtils.encodeMessage("csSSIllegalCallParams", null);

      throw new ServiceException(msg);
    }

    DataResultSet deliverableRset = SharedObjects.getTable("DeliverableList");

    FieldInfo dlClientDownloadIDField = new FieldInfo();
    deliverableRset.getFieldInfo("dlClientDownloadID", dlClientDownloadIDField);

    Vector deliverableRow = deliverableRset.findRow(dlClientDownloadIDField.m_index, clientDownloadID);
    if (deliverableRow == null)
    {
      throw new DataException(null, "syMissingArgument", new Object[] { clientDownloadID });
    }

    // Reads from the DeliverableList row located by findRow above.
    String deliverableFile = deliverableRset.getStringValueByName("dlClientDownloadPath");

    if (deliverableFile.indexOf("..") >= 0)
    {
      throw new DataException(null, "syMissingArgument", new Object[] { deliverableFile });
    }

    if (deliverableFile.startsWith("\\"))
    {
      throw new DataException(null, "syMissingArgument", new Object[] { deliverableFile });
    }
    deliverableFile = FileUtils.fileSlashes(deliverableFile);

    String component = deliverableRset.getStringValueByName("idcComponentName");
    String filePath = null;
    String strTemp = null;
    if (component == null)
    {
      strTemp = SSCommon.getComponentDir();
      filePath = strTemp + deliverableFile;
    } else if (!component.equalsIgnoreCase("Default"))
    {
      strTemp = SSCommon.getComponentDir(component);
      filePath = strTemp + deliverableFile;
    }
    else
    {
      strTemp = SharedObjects.getEnvironmentValue("ZendatraDir");
      filePath = strTemp + deliverableFile;
    }
    FileService fileService = (FileService)this.m_service;
    fileService.setFile(filePath);
    String fileName = FileUtils.getName(filePath);
    fileService.setDownloadName(fileName);

    DocFormats formats = (DocFormats)(Object)SharedObjects.getTable("DocFormats");

    if (formats != null)
    {
      String fileExt = FileUtils.getExtension(filePath);
      this.m_binder.putLocal("dExtension", fileExt);
      String fileFormat = formats.determineFormat(this.m_binder, null, null, false, fileName);

      fileService.setDownloadFormat(fileFormat);
    }
    this.m_service.setConditionVar("SuppressCacheControlHeader", true);
    fileService.setSendFile(true);
  }
}
