/*
 * Runs one dynamic conversion request as a chain of handler actions that the service calls in a
 * fixed order, with binder locals carrying values between them. setInputConversionInfo finds and
 * size-checks the input file. setTemplateConversionInfo picks the template, layout and
 * m_templateType. setOutputConversionInfo computes the final and working output directories.
 * checkConversionCache decides the doConversion flag. runHtmlConversion and doConversion run an
 * external export program or build page-image previews. updateConversionCache moves the working
 * directory into place and writes the conversion record, while other actions serve configuration
 * screens, gallery images, font lists and cached-preview status.
 */
package pelvetec;

import pelvetec.docimagecache.ExportDocumentPageThread;
import pelvetec.docimagecache.ImageDataLoader;
import pelvetec.docimagecache.PagesExportDriver;
import pelvetec.docimagecache.PreviewCacheCreator;

import zendatra.common.DynamicHtml;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.FileUtils;
import zendatra.common.IdcLocale;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.DataSerializeUtils;
import zendatra.data.FieldInfo;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.filestore.BaseFileStore;
import zendatra.filestore.BasicIdcFileDescriptor;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.resource.DataTransformationUtils;
import zendatra.resource.ResourceCacheInfo;
import zendatra.resource.ResourceCacheState;
import zendatra.resource.ResourceUtils;
import zendatra.server.ComponentLoader;
import zendatra.server.DataLoader;
import zendatra.server.DirectoryLocator;
import zendatra.server.FileService;
import zendatra.server.LegacyDirectoryLocator;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.server.converter.ConverterUtils;
import zendatra.shared.Features;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.taskmanager.TaskInfo;
import zendatra.taskmanager.TaskMonitor;
import zendatra.util.IdcVector;

import java.io.BufferedReader;
import java.io.CharConversionException;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.StringReader;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import branolio.ZipRenditionUtils;
import branolio.BranoLioData;
import branolio.BranoLioHelper;
import branolio.storageimplementors.DirectoryStorage;

/**
 * Each public method is a service action that reads and writes locals in m_binder. Later actions
 * depend on locals and on m_templateType set by earlier ones, so one instance keeps state across
 * the actions of one request.
 */
public class DynConverterHandler extends ServiceHandler
{
  /** Template type identifiers. */
  public static final int TEMPLATE_TYPE_NONE        = 0;
  /**
   * getExeName maps BELLEVUE to dcexport. HCEXPORT maps to hcexport, and NONE maps to either one
   * depending on m_useGUITemplatesForUnspecifiedInline. Every other value, SCD_LEGACY included,
   * maps to htmlexport.
   */
  public static final int TEMPLATE_TYPE_BELLEVUE    = 1;
  public static final int TEMPLATE_TYPE_SCD_LEGACY  = 3;
  public static final int TEMPLATE_TYPE_HCEXPORT    = 4;
  /**
   * When this type is set, doConversion calls createPreview before an export program is chosen,
   * and checkConversionCache and updateConversionCache take their page-image branches.
   */
  public static final int TEMPLATE_TYPE_PAGE_IMAGES = 5;

  /**
   * Byte limit compared against File.length() of the input, used only when the DCMaxFileSize
   * environment value is absent.
   */
  protected long m_maxFileSize = 20000000;
  /**
   * Starts as the legacy type and keeps that value until setTemplateConversionInfo assigns a type
   * for the request.
   */
  protected int m_templateType = TEMPLATE_TYPE_SCD_LEGACY;

  /**
   * doConversion picks one of these codes, and createPreview and checkForRedundantConversion use
   * it to choose a branch. Queued takes precedence over background, and the dynamic converter is
   * the default.
   */
  protected final int F_DYNAMIC_CONVERTER  = 0;
  protected final int F_BACKGROUND_PREVIEW = 4;
  protected final int F_QUEUED_PREVIEW     = 6;

  /**
   * Key of the service cached object that holds the output extension with its leading dot, such as
   * ".htm", or null when the rules gave no extension.
   */
  protected static final String m_fileExtension = "DCOutputExtension";

  /**
   * Set once in init, so the temp directory suffix, forced-conversion creation times, expiry
   * checks and cache lookups in one request all use the same instant.
   */
  long m_currentTime     = 0;
  /**
   * Loaded in init from LatestReleasedTimestampTimeout, keeping 1500 when that entry is not
   * configured.
   */
  int m_timestampTimeoutInMillis = 1500;

  /**
   * Created by reflection in init. It stays null if the configured class cannot be loaded or
   * instantiated.
   */
  protected FileLocator m_fileLocator = null;

  /** maximum conversion time limit */
  int m_conversionTimeLimitInMinutes = 3;

  /**
   * When true, an inline conversion with no template type runs dcexport instead of hcexport.
   */
  boolean m_useGUITemplatesForUnspecifiedInline = false;

  /** bi-directional setting flag */
  String m_biDirectional  = "0";


  /**
  * on init
  * @param service service object
  * @throws DataException
  * @throws ServiceException
  */
  @Override
  public void init(Service service)
    throws DataException, ServiceException
  {
    // The base init must run first because it sets m_service and m_binder, which every later line
    // uses.
    super.init(service);

    m_useGUITemplatesForUnspecifiedInline = SharedObjects.getEnvValueAsBoolean("DCUseGUITemplatesForUnspecifiedInline",false);

    // set current time
    m_currentTime = System.currentTimeMillis();
    // Keeps the 1500 ms default when LatestReleasedTimestampTimeout is not configured.
    m_timestampTimeoutInMillis =
       SharedObjects.getEnvironmentInt("LatestReleasedTimestampTimeout", m_timestampTimeoutInMillis);

    int biDirectional = SharedObjects.getEnvironmentInt("DCBiDirectional", 0);
    // Only 0, 1 and 2 are accepted. Any other DCBiDirectional value leaves the string "0", which
    // every export program then receives.
    if (biDirectional>=0 && biDirectional<3)
    {
      m_biDirectional = String.valueOf(biDirectional);
    }

    try
    {
        // The locator class name comes from DynTemplateConversions, so the path computations can
        // be replaced through configuration without changing this handler.
        Class locatorClass = Class.forName(DynTemplateConversions.m_fileLocatorClass);
        m_fileLocator = (FileLocator)locatorClass.newInstance();
        // Also cached on the service under "DCFileLocator", so other code running in the same
        // request can reach the same locator instance.
        m_service.setCachedObject("DCFileLocator", m_fileLocator);
    }
    catch (Exception e)
    {
        // A failure is only logged, so init still completes and m_fileLocator stays null.
        String msg = LocaleUtils.encodeMessage("!csDynConvUnableToInitLocator", null,
            DynTemplateConversions.m_fileLocatorClass);
        SystemUtils.err(e, msg);
    }

    // get conversion process maximum time limit
    m_conversionTimeLimitInMinutes = SharedObjects.getEnvironmentInt("DCTimeOut", 3);
  }

  /**
  * add webfile change list
  * @throws DataException
  * @throws ServiceException
  */
  public void addWebfileTimestampChangeList()
    throws DataException, ServiceException
  {
    // Action parameter 0 names the result set holding the document row, for example DOC_INFO.
    String docInfoRsName = m_currentAction.getParamAt(0);
    ResultSet rset = m_binder.getResultSet(docInfoRsName);
    // A fresh binder holding only that result set makes the locator compute the web path from that
    // row and not from other sets in the request binder.
    DataBinder params = new DataBinder();
    params.addResultSet(docInfoRsName, rset);

    String path = m_fileLocator.computeCurrentReleaseWebPath(params, m_service);

    // The list of paths lives on the service, so repeated calls in one request add to the same
    // list. Duplicate paths are not filtered out.
    Object o = m_service.getCachedObject("PathsToTimestampTouch");
    Vector v = null;
    boolean vCached = false;
    // A missing entry, or an entry of some other type, is replaced with a new Vector.
    if ((o == null) || (!(o instanceof Vector)))
    {
        v = new Vector();
    }
    else
    {
        v = (Vector)o;
        vCached = true;
    }
    v.addElement(path);
    // A Vector already cached is changed in place, so only a newly created one has to be stored.
    if (vCached == false)
    {
        m_service.setCachedObject("PathsToTimestampTouch", v);
    }
  }

  /**
  * disable send file
  */
  public void disableSendFile()
  {
    // Configuration and editor actions return data and not a file, so the service is told to send
    // no file.
    m_service.setDisableSendFile(true);
  }

  /**
  * get DC Configuration
  * @throws DataException
  * @throws ServiceException
  */
  public void getDCConfig()
    throws DataException, ServiceException
  {
    disableSendFile();
    // The refresh comes before loadConfig so the response shows settings saved by earlier requests
    // and not a stale in-memory copy.
    DynTemplateConversions.refresh();
    DynTemplateConversions.loadConfig(m_service, m_binder, true);
    m_service.loadMetaOptionsLists();
    // Adds one result set per template type so the configuration screen can list the templates of
    // each kind.
    getExistingTemplates(m_binder);
  }

  /**
  * save DC Configuration
  * @throws DataException
  * @throws ServiceException
  */
  public void saveDCConfig()
     throws DataException, ServiceException
  {
    disableSendFile();
    // The configuration is saved before the filter runs, so plugins registered for
    // dcConfigChangeFilter see the new values.
    DynTemplateConversions.saveConfig(m_binder);
    try
    {
        PluginFilters.filter("dcConfigChangeFilter", m_service.getWorkspace(), m_binder, m_service);
    }
    catch (DataException de)
    {
        // A DataException from a plugin is printed and swallowed, so the save still counts as
        // successful.
        de.printStackTrace();
    }
  }

  /**
  * get rules for template selection
  * @throws DataException
  * @throws ServiceException
  */
  public void getTemplateSelectionRules()
      throws DataException, ServiceException
  {
    disableSendFile();
    DynTemplateConversions.refresh();
    // Passing true makes loadRules fill the binder for editing. determineTemplateSelection passes
    // false when it only evaluates rules.
    DynTemplateConversions.loadRules(m_service, m_binder, true);
    m_service.loadMetaOptionsLists();
    getExistingTemplates(m_binder);
  }

  /**
  * save template selection rules
  * @throws DataException
  * @throws ServiceException
  */
  public void saveTemplateSelectionRules()
      throws DataException, ServiceException
  {
    disableSendFile();
    // Rules are written from the binder's submitted data.
    DynTemplateConversions.saveRules(m_binder);

    // this is required to update the current rule set.
    DynTemplateConversions.refresh();
  }

  /**
  * get template editors
  * @throws DataException
  * @throws ServiceException
  */
  public void getTemplateEditors()
      throws DataException, ServiceException
  {
    disableSendFile();
    m_service.loadMetaOptionsLists();
    getExistingTemplates(m_binder);
  }

  /**
  * get existing templates
  * @param binder data binder metadata
  * @throws DataException
  */
  protected void getExistingTemplates(DataBinder binder)
      throws DataException
  {
    // The template type metadata field defaults to xTemplateType. If DCTemplateTypeFieldName is
    // set to "Kind", the field becomes xKind and the option list read is "xKind.options".
    String dcTemplateTypeFieldName = null;
    String fieldName = SharedObjects.getEnvironmentValue("DCTemplateTypeFieldName");
    if (fieldName != null && fieldName.length() != 0)
    {
        dcTemplateTypeFieldName = "x" + fieldName;
    }
    else
    {
        dcTemplateTypeFieldName = "xTemplateType";
    }
    String optListName = dcTemplateTypeFieldName + ".options";
    Vector opts = binder.getOptionList(optListName);

    // With no option list, or an empty one, no result sets are added and the caller gets only the
    // metadata option lists.
    if (opts != null && opts.size() > 0)
    {
        for (int n = 0; n < opts.size(); n++)
        {
            // Each option value becomes the name of its own result set, so the client looks up
            // templates by type name.
            String templateType = (String) opts.elementAt(n);
            DataResultSet drSet = null;

            // This type is not backed by checked-in documents, so it gets one synthetic row naming
            // "Export Document Page", the template name that background previews use.
            if (templateType.equalsIgnoreCase("Viewer Cache Template"))
            {
                drSet = new DataResultSet(new String[] { "dDocName", dcTemplateTypeFieldName });
                List row = drSet.createEmptyRowAsList();
                row.set(0, "Export Document Page");
                row.set(1, templateType);
                drSet.addRowWithList(row);
            }
            else
            {
                // Lists the latest revision (dRevRank = 0) of each non-expired document whose
                // template-type field equals the option value, sorted by content ID.
                String QdocByTemplateType =
                        " SELECT Revisions.dDocName, DocMeta." + dcTemplateTypeFieldName +
                        " FROM Revisions, DocMeta "        +
                        " WHERE (DocMeta." + dcTemplateTypeFieldName + " = '" + templateType.replace("'", "''") + "' "  +
                        "AND Revisions.dStatus<>'EXPIRED' ) " +
                        "AND Revisions.dID = DocMeta.dID " +
                        " AND dRevRank = 0 "               +
                        " ORDER BY Revisions.dDocName ";

                ResultSet rset = m_workspace.createResultSetSQL(QdocByTemplateType);

                drSet  = new DataResultSet();
                // The database result is copied into a DataResultSet so it can be stored in the
                // binder after the workspace cursor moves on.
                drSet.copy(rset);
            }

            binder.addResultSet(templateType, drSet);
        }
    }
  }

  /**
  * prepare input conversion info
  * @return DataBinder
  * @throws DataException
  */
  public DataBinder prepareInputConversionInfo()
    throws DataException
  {
    // Returns null for a contributor preview and a binder holding the document row otherwise. A
    // null result tells setInputConversionInfo that the input path is already set.
    DataBinder fileParams = null;
    // Clearing inputTS makes getLastModifiedTimestamp read the file's current time and not a value
    // left over from earlier in the request.
    m_binder.putLocal("inputTS", "");
    if (m_service.isConditionVarTrue("IsForContributorPreview"))
    {
      // A contributor preview converts the uploaded primary file directly, and its dDocID stands
      // in as the client ID that the preview-cache actions require.
      String inputFilePath = m_binder.getLocal("primaryFile:path");

      // store these in binder since they may both be used in later context
      m_binder.putLocal("inputFilePath", inputFilePath);
      String fakeClientId = m_binder.getLocal("dDocID");
      m_binder.putLocal("clientId", fakeClientId);
    }
    else
    {
      String rsetName = "DOC_INFO";
      boolean isTempCopy = false;
      // Any action parameter names the result set to use and makes a separate binder that holds
      // only that set, so the locator cannot pick up values from other sets.
      if (m_currentAction.getNumParams() > 0)
      {
        isTempCopy = true;
        rsetName = m_currentAction.getParamAt(0);
      }
      boolean isExternal =
        StringUtils.convertToBool(m_binder.getLocal("isExternal"), false);
      // For an external search-collection item, the collection's document info is moved under the
      // expected set name so the rest of the chain can read it like a local document.
      if (isExternal)
      {
        ResultSet rset = m_binder.getResultSet("SearchCollectionDocInfo");
        if (rset != null)
        {
          m_binder.removeResultSet("SearchCollectionDocInfo");
          m_binder.addResultSet(rsetName, rset);
        }
      }

      if (isTempCopy)
      {
        fileParams = new DataBinder();
        ResultSet drset = m_binder.getResultSet(rsetName);
        fileParams.addResultSet(rsetName, drset);
      }
      else
      {
        fileParams = m_binder;
      }
    }
    return fileParams;
  }

  /**
  * set input conversion info
  * @throws DataException
  * @throws ServiceException
  * @throws IOException
  */
  public void setInputConversionInfo()
      throws DataException, ServiceException, IOException
  {
    String inputFilePath = null;
    // A null binder means the contributor-preview path already stored inputFilePath, so the
    // lookup, existence check and size check below are all skipped.
    DataBinder fileParams = prepareInputConversionInfo();

    if (fileParams == null)
    {
        return;
    }
    // The format of the document, and not the view format, is exposed as FileFormat.
    String format = fileParams.get("dFormat");
    m_binder.putLocal("FileFormat", format);

    boolean isExternal = DataBinderUtils.getLocalBoolean(m_binder, "isExternal", false);
    // External items convert the file named by primaryFile as it stands. Local items choose
    // between the web-viewable file and another rendition based on the requested input type.
    if (isExternal)
    {
      inputFilePath = m_binder.get("primaryFile");
    }
    else
    {
      String viewFormat = DynConverterUtils.getInputType(m_binder);
      // "webviewable" uses the current released web file. Any other view format, for example the
      // native file, is resolved by the locator.
      if (viewFormat.equalsIgnoreCase("webviewable"))
      {
          inputFilePath =
            m_fileLocator.computeCurrentReleaseWebPath(fileParams, m_service);
      }
      else
      {
          inputFilePath =
            m_fileLocator.computeInputPath(fileParams, m_binder, viewFormat, m_service);
      }
    }

    // regardless of whether exportable file and whether not found,
    // need to set the weblayout file name
    String weblayoutFileName =
        m_fileLocator.computeCurrentReleaseWebPath(fileParams, m_service);
    // checkConversionCache and updateConversionCache read this path for the input timestamp, so it
    // must be set even when another file is the one being converted.
    m_binder.putLocal("WebLayoutFileName", weblayoutFileName);

    File inputFile = null;
    boolean exists = false;
    if (inputFilePath != null)
    {
      inputFile = new File(inputFilePath);
      exists = inputFile.exists();
    }
    // A null path and a path that does not exist raise the same error, before any template or
    // output work is done.
    if (!exists)
    {
      String msg = LocaleUtils.encodeMessage("csDynConvInputFileNotFound",
          null);
      throw new ServiceException(msg);
    }

    // get maximum file size
    long maxFileSize = -1;
    // DCMaxFileSize is parsed as a long, so a non-numeric value throws NumberFormatException here.
    String maxSizeStr = SharedObjects.getEnvironmentValue("DCMaxFileSize");
    if (maxSizeStr == null)
    {
      maxFileSize = m_maxFileSize;
    }
    else
    {
      maxFileSize = Long.parseLong(maxSizeStr);
    }

    long inputFileSize = inputFile.length();
    // The limit is exclusive of equality. With the default, a 20000000-byte file passes and a
    // 20000001-byte file raises csDynConvFileTooLarge.
    if (inputFileSize > maxFileSize)
    {
      String msg = LocaleUtils.encodeMessage("csDynConvFileTooLarge",
          null);
      throw new ServiceException(msg);
    }
    // The path is stored only after the existence and size checks pass, and later actions take the
    // input from this local.
    m_binder.putLocal("inputFilePath", inputFilePath);
  }

  /**
  * set template conversion info
  * @throws DataException
  * @throws ServiceException
  */
  public void setTemplateConversionInfo()
      throws DataException, ServiceException
  {
    // Clearing these timestamp locals makes later getLastModifiedTimestamp calls read the files
    // chosen in this request.
    m_binder.putLocal("templateTS", "");
    m_binder.putLocal("SCDTemplateTS", "");
    m_binder.putLocal("layoutTS", "");

    boolean isBackgroundPreview = DataBinderUtils.getLocalBoolean(m_binder, "isBackgroundPreview", false);
    // A background preview skips rule evaluation completely. It always uses the page-image type,
    // the BasePageTemplateImage rule and the fixed "Export Document Page" template with no layout.
    if (isBackgroundPreview)
    {
      m_templateType = TEMPLATE_TYPE_PAGE_IMAGES;
      m_binder.putLocal("itrImageRule", "BasePageTemplateImage");
      m_binder.putLocal("templateName","Export Document Page");
      m_binder.putLocal("layoutName", "");
      // The key is computed only after templateName and layoutName are set. For dID 42 it becomes
      // "local~42~Export Document Page".
      String conversionKey = getConversionKey();
      m_binder.putLocal("conversionCacheKey", conversionKey);
      // ForceCacheCleanup removes expired preview records and old-style conversions before this
      // preview continues.
      boolean forceCleanup = DataBinderUtils.getLocalBoolean(m_binder, "ForceCacheCleanup", false);
      if (forceCleanup)
      {
        DynConverterUtils.deleteExpiredConversionPreviews(m_workspace, null);
        DynConverterUtils.deleteExpiredConversions(m_workspace);
      }
      // Returning here leaves the output-extension cached object unset, and the page-image branch
      // of setOutputConversionInfo supplies the format instead.
      return;
    }

    boolean isInlineDynamicConversion =
      DataBinderUtils.getBoolean(m_binder, "isInlineDynamicConversion", false);

    if (isInlineDynamicConversion)
    {
      // Inline conversions use the inlinelayout.txt file inside this component's directory as the
      // layout and use no template.
      DataBinder cmpBinder = (DataBinder)ComponentLoader.m_components.get("PelveTec");
      String root = cmpBinder.getLocal("ComponentDir");
      String layoutFilePath = root + "/inlinelayout.txt";

      m_binder.putLocal("templateName", "");
      m_binder.putLocal("templateFilePath", "");
      m_binder.putLocal("layoutName", "inlinelayout");
      m_binder.putLocal("layoutFilePath", layoutFilePath);
      // An empty template path is passed on purpose, so the template type comes from whatever
      // getTemplateType returns for no file.
      m_templateType = DynConverterUtils.getTemplateType("");
      return;
    }

    // The template editor preview runs only outside contributor preview. Its template and layout
    // come straight from the request, so it is limited to callers that pass the isInternal,
    // IsAdmin or IsSysManager checks.
    if (!m_service.isConditionVarTrue("IsForContributorPreview") &&
       m_service.isConditionVarTrue("IsForTemplateEditorPreview"))
    {
      validateTemplateEditorPreviewAccess();
      String templateName = m_binder.getLocal("templateDocName");
      String templateFilePath = m_binder.getLocal("templateFile:path");
      // Absent names and paths become empty strings, so getConversionKey and the exporters never
      // receive null.
      if (templateName == null)
        templateName = ""; // default
      if (templateFilePath == null)
        templateFilePath = ""; // default
      m_binder.putLocal("templateName", templateName);
      m_binder.putLocal("templateFilePath", templateFilePath);
      m_templateType = DynConverterUtils.getTemplateType(templateFilePath);

      String layoutName = m_binder.getLocal("layoutDocName");
      String layoutFilePath = m_binder.getLocal("layoutFile:path");
      if (layoutName == null)
        layoutName = ""; // default
      if (layoutFilePath == null)
        layoutFilePath = ""; // default
      m_binder.putLocal("layoutName", layoutName);
      m_binder.putLocal("layoutFilePath", layoutFilePath);
    }
    else
    {
      // determineTemplateSelection leaves its results in the computed* locals and restores every
      // other local, so this branch reads those results back.
      determineTemplateSelection();

      String templateName = m_binder.getLocal("computedTemplateName");
      String layoutName = m_binder.getLocal("computedLayoutName");

      // Both detail methods resolve names to latest-released file paths and timestamps. They throw
      // when a named template or layout has no released file, unless an image template rule
      // matches the template name.
      setLayoutFileDetails(layoutName);
      setTemplateFileDetails(templateName, false);

      String tempFilePath = m_binder.getLocal("templateFilePath");
      m_templateType = DynConverterUtils.getTemplateType(tempFilePath);
      // A page-image template chosen by the rules is rejected during check-in (a dpAction
      // containing "Checkin") before any output is computed.
      if (m_templateType == TEMPLATE_TYPE_PAGE_IMAGES)
      {
        String dpAction = m_binder.getLocal("dpAction");
        if (dpAction != null && dpAction.contains("Checkin"))
        {
          throw new ServiceException("!csCheckinPreviewTemplateNotAllowed");
        }
      }
      String outputExtension = m_binder.getLocal("computedOutputExtension");
      // The extension is stored with a leading dot, so "htm" becomes ".htm". Storing null when
      // there is none clears any value from an earlier action in the same service.
      if (null != outputExtension && 0 != outputExtension.length())
      {
        // save in the request's service for the later output path computation
        m_service.setCachedObject(m_fileExtension,
            "." + outputExtension);
      }
      else
      {
        m_service.setCachedObject(m_fileExtension, null);
      }
    }
  }

  /**
  * Evaluates the template selection rules and stores the computed
  * template, layout and output extension in the binder.
  *
  * @throws DataException
  * @throws ServiceException
  */
  public void determineTemplateSelection()
    throws DataException, ServiceException
  {
    // Override rights are checked first, so a refused request fails before any cache cleanup or
    // rule evaluation.
    validateTemplateSelectionOverride();

    boolean forceCleanup = DataBinderUtils.getLocalBoolean(m_binder, "ForceCacheCleanup", false);
    // ForceCacheCleanup clears expired preview records and all old-style cached conversions before
    // the rules run.
    if (forceCleanup)
    {
      DynConverterUtils.deleteExpiredConversionPreviews(m_workspace, null);
      // Also clear all "old style" conversion caches
      DynConverterUtils.deleteExpiredConversions(m_workspace);
    }

    // A copy of the locals is taken because rule evaluation writes scratch variables into the
    // binder, which the restore below throws away.
    Properties oldLocalData = (Properties)m_binder.getLocalData().clone();

    // false loads rules and configuration for evaluation only, as opposed to the editing form
    // filled by the get actions.
    DynTemplateConversions.loadRules(m_service, m_binder, false);
    DynTemplateConversions.loadConfig(m_service, m_binder, false);

    String conversionResource = "conversion_template_computation";

    PageMerger pageMerger = m_service.getPageMerger();

    try
    {
      // Runs the cached-page check for the service before the resource include is evaluated.
      DataLoader.checkCachedPage(null, m_service);

      // Evaluates template selection rules and outputs selected template.
      pageMerger.evaluateResourceInclude(conversionResource);
    }
    catch (IOException e)
    {
        // An IOException from the include becomes a generic execution error, and the original
        // exception is not attached.
        String msg = LocaleUtils.encodeMessage("csDynHTMLSystemExecutionError", null);
        throw new ServiceException(msg);
    }

    // retrieve the selected template and layout names
    String templateName = m_binder.getLocal("dcTemplate");
    String layoutName = m_binder.getLocal("dcLayout");

    // Missing results become empty strings, which setTemplateFileDetails and setLayoutFileDetails
    // read as "use the default unless a rule matched".
    if (null == templateName)
    {
      templateName = "";
    }
    if (null == layoutName)
    {
      layoutName = "";
    }

    // templateFound is read with getAllowMissing, so a value from any binder source counts.
    // Missing or empty means no rule matched and becomes "0".
    String ruleMatched = m_binder.getAllowMissing("templateFound");
    if (ruleMatched == null || ruleMatched.equals(""))
    {
      ruleMatched = "0";
    }

    // Read before the locals are restored, because the restore would drop it.
    String outputExtension = m_binder.getLocal("dcOutputExtension");

    // Restore the local data as it was before the rule evaluation
    m_binder.setLocalData(oldLocalData);

    // Written after the restore so these computed values survive while every other variable from
    // rule evaluation is discarded.
    m_binder.putLocal("computedTemplateName", templateName); // computed
    m_binder.putLocal("computedLayoutName", layoutName);     // computed
    if (null != outputExtension)
    {
      m_binder.putLocal("computedOutputExtension", outputExtension);
    }
    // setTemplateFileDetails and setLayoutFileDetails use this to decide whether a blank name
    // falls back to the configured defaults.
    m_binder.putLocal("ruleMatched", ruleMatched);
  }

  /**
  * Admin/full data access control is presently the boundary for whether explicit template overrides are permitted.
  *
  * @throws ServiceException
  */
  protected void validateTemplateSelectionOverride()
    throws ServiceException
  {
    // Overrides may come from any binder source. Blank or whitespace-only values count as absent.
    String conversionTemplate = m_binder.getAllowMissing("conversionTemplate");
    String conversionLayout = m_binder.getAllowMissing("conversionLayout");

    boolean hasTemplateOverride =
        (conversionTemplate != null && conversionTemplate.trim().length() > 0);
    boolean hasLayoutOverride =
        (conversionLayout != null && conversionLayout.trim().length() > 0);

    // With no override, rule selection is unrestricted and nothing is checked.
    if (!hasTemplateOverride && !hasLayoutOverride)
    {
      return;
    }

    // Checks run in order and the first one that passes ends the method: an isInternal, IsAdmin or
    // IsSysManager request, then the PelveTecAllowRequestTemplateOverrides setting, then the
    // configured name list.
    if (isTrustedTemplateAdminRequest())
    {
      return;
    }

    boolean requestTemplateOverridesAllowed =
        SharedObjects.getEnvValueAsBoolean(
            "PelveTecAllowRequestTemplateOverrides", false);
    if (requestTemplateOverridesAllowed)
    {
      return;
    }

    String whitelist =
        SharedObjects.getEnvironmentValue("PelveTecTemplateOverrideWhitelist");
    // Each override is checked on its own, and a blank one counts as allowed. If the list contains
    // "TplA", then template "TplA" with no layout passes, while "TplA" with layout "LayB" fails
    // unless "LayB" is also listed.
    boolean templateAllowed = isTemplateSelectionOverrideWhitelisted(conversionTemplate, whitelist);
    boolean layoutAllowed = isTemplateSelectionOverrideWhitelisted(conversionLayout, whitelist);

    if (templateAllowed && layoutAllowed)
    {
      return;
    }

    // Any override that reaches this point raises csDynConvTemplateOverrideRestricted, so the
    // request never uses it.
    throw new ServiceException(LocaleUtils.encodeMessage(
        "csDynConvTemplateOverrideRestricted", null));
  }

  /**
  * is template whitelisted
  * @param docName document name
  * @param overrideWhitelist override whitelist
  * @return whether the template is whitelisted
  */
  protected boolean isTemplateSelectionOverrideWhitelisted(String docName, String overrideWhitelist)
  {
    // A blank name needs no permission and counts as allowed. A non-blank name starts as not
    // allowed.
    boolean whitelisted = (docName == null || docName.trim().length() == 0);
    // With no configured list, or only whitespace, every non-blank name stays refused.
    if (!whitelisted && overrideWhitelist != null && overrideWhitelist.trim().length() > 0)
    {
      String requestedDocName = docName.trim();
      // The requested name is trimmed and compared exactly and case-sensitively with each element
      // the list parses into. The first match ends the loop.
      String[] allowedDocNames = StringUtils.makeStringArrayFromSequence(overrideWhitelist);
      for (int i = 0; i < allowedDocNames.length; i++)
      {
        if (requestedDocName.equals(allowedDocNames[i]))
        {
          whitelisted = true;
          break;
        }
      }
    }
    return whitelisted;
  }

  /**
  * validate template editor preview access
  * @throws ServiceException
  */
  protected void validateTemplateEditorPreviewAccess()
    throws ServiceException
  {
    // Only requests that pass the isInternal, IsAdmin or IsSysManager check may preview templates
    // and layouts named in the request. Everyone else gets csDynConvTemplatePreviewRestricted.
    if (isTrustedTemplateAdminRequest())
    {
      return;
    }
    throw new ServiceException(
        LocaleUtils.encodeMessage("csDynConvTemplatePreviewRestricted", null));
  }

  protected boolean isTrustedTemplateAdminRequest()
  {
    // True when any one of the three condition variables is set for the request.
    return m_service.isConditionVarTrue("isInternal")
        || m_service.isConditionVarTrue("IsAdmin")
        || m_service.isConditionVarTrue("IsSysManager");
  }

  /**
    * set template file details
    * @param  templateName template name
    * @param bIsSCDTemplate whether the template is a SCD template
    * @throws DataException
    * @throws ServiceException
    */
  protected void setTemplateFileDetails(String templateName, boolean bIsSCDTemplate)
    throws DataException, ServiceException
  {
    // SCDTemplate specific variables
    String templateNameKey = null;
    // These local names differ for SCD templates, so SCD and ordinary template details can sit in
    // the binder side by side. Every call in this class passes false.
    String templateFilePathKey = null;
    String timeStampKey = null;

    if (bIsSCDTemplate)
    {
      templateNameKey = "SCDTemplateName";
      templateFilePathKey = "SCDTemplateFilePath";
      timeStampKey = "SCDTemplateTS";
    }
    else
    {
        templateNameKey = "templateName";
        templateFilePathKey = "templateFilePath";
        timeStampKey = "templateTS";
    }

    // check if default template needs to be used
    if (templateName == null || templateName.equals(""))
    {
      // A blank name falls back to DCDefaultTemplate only when no rule matched. A matching rule
      // that chose no template stays without one.
      boolean bRuleMatched = false;
      String ruleMatched = m_binder.getLocal("ruleMatched");
      if (ruleMatched != null)
      {
          bRuleMatched = StringUtils.convertToBool(ruleMatched, false);
      }

      if (!bRuleMatched)
          templateName = m_binder.getEnvironmentValue("DCDefaultTemplate");

      if (templateName == null)
          templateName = "";
    }

    // evaluate template name if it contains include expression
    if (!templateName.equals(""))
    {
      // The name may contain script, so it is evaluated against the request binder. A name with no
      // script comes back unchanged.
      PageMerger pageMerger = m_service.getPageMerger();
      try
      {
        // A new merger built on m_binder replaces the service's merger for this evaluation, and
        // the finally block releases its temporary resources.
        pageMerger = new PageMerger(m_binder, null);
        templateName = pageMerger.evaluateScriptReportError(templateName);
      }
      catch (Exception e)
      {
        // Evaluation failures of any kind become csUnableToEvalScriptForField, labelled by
        // template kind. The cause is not attached.
        String msg = null;
        if (bIsSCDTemplate)
        {
          msg = LocaleUtils.encodeMessage("csUnableToEvalScriptForField",
                null, "SCD conversion template");
        }
        else
        {
          msg = LocaleUtils.encodeMessage("csUnableToEvalScriptForField",
                null, "conversion template");
        }
        throw new ServiceException(msg);
      }
      finally
      {
        pageMerger.releaseAllTemporary();
      }
    }
    boolean foundTemplate = false;
    if (!templateName.equals(""))
    {
        // Looks up the latest released revision of the evaluated name and stores its file path and
        // timestamp under the keys chosen above.
        foundTemplate = DynConverterUtils.getLatestReleasedDocInfo(
                        templateName, m_binder, null, templateFilePathKey, timeStampKey, false, m_workspace, m_service);
        if (!foundTemplate)
        {
            // A name with no released document can still refer to an image template rule. In that
            // case the rule is recorded for the page-image exporter and no error is raised.
            String itrRule = getImageTemplateRule(templateName);
            if (itrRule == null)
            {
                // csDynConvTemplateNotExists is raised only when the name matches neither a
                // released document nor an image template rule.
                String msg = LocaleUtils.encodeMessage("csDynConvTemplateNotExists",
                    null, templateName);
                throw new DataException(msg);
            }
            else
            {
                m_binder.putLocal("itrImageRule", itrRule);
            }
        }
    }
    else
    {
        // Clearing the path means a later getTemplateType or exporter call sees no template file
        // and not one left from an earlier action.
        m_binder.putLocal(templateFilePathKey, "");
    }
    // The evaluated name, not the raw rule output, is stored, so getConversionKey builds keys from
    // the real template name.
    m_binder.putLocal(templateNameKey,templateName);
    return;
  }

  protected String getImageTemplateRule(String templateName)
  {
    // Searches column 0 of the ImageTemplateRules table for the template name and returns column 1
    // of the matching row, or null when no row matches.
    DataResultSet imageTemplateRules = SharedObjects.getTable("ImageTemplateRules");
    List<String> imageTemplate = imageTemplateRules.findRow(0, templateName, 0, 0);
    if(imageTemplate != null)
    {
      return imageTemplate.get(1);
    }
    return null;
  }

  /**
    * set layout file details
    * @param layoutName layout name
    * @throws DataException
    * @throws ServiceException
    */
  protected void setLayoutFileDetails(String layoutName)
    throws DataException, ServiceException
  {
    // Same default rule as for templates: DCDefaultLayout is used only when the name is blank and
    // no rule matched.
    if (layoutName == null || layoutName.equals(""))
    {
      boolean bRuleMatched = false;
      String ruleMatched = m_binder.getLocal("ruleMatched");
      if (ruleMatched != null)
      {
          bRuleMatched = StringUtils.convertToBool(ruleMatched, false);
      }

      if (!bRuleMatched)
          layoutName = m_binder.getEnvironmentValue("DCDefaultLayout");

      if (layoutName == null)
          layoutName = "";
    }

    // evaluate layout name if it contains include expression
    if (!layoutName.equals(""))
    {
      // Layout names may also contain script and are evaluated against the request binder with a
      // temporary merger.
      PageMerger pageMerger = m_service.getPageMerger();
      try
      {
        pageMerger = new PageMerger(m_binder, null);
        layoutName = pageMerger.evaluateScriptReportError(layoutName);
      }
      catch (Exception e)
      {
        String msg = LocaleUtils.encodeMessage("csUnableToEvalScriptForField",
            null, "conversion layout");
        throw new ServiceException(msg);
      }
      finally
      {
        pageMerger.releaseAllTemporary();
      }
    }
    boolean foundLayout = false;
    if (!layoutName.equals(""))
    {
        // Unlike templates, layouts have no image-rule fallback, so a name with no released
        // document always raises csDynConvLayoutNotExists.
        foundLayout = DynConverterUtils.getLatestReleasedDocInfo(layoutName,
                m_binder, null, "layoutFilePath", "layoutTS", true, m_workspace, m_service);
        if (!foundLayout)
        {
            String msg = LocaleUtils.encodeMessage("csDynConvLayoutNotExists",
                    null, layoutName);
            throw new DataException(msg);
        }
    }
    else
    {
        // No layout means an empty path, and getLastModifiedTimestamp then returns -1 for the
        // layout timestamp.
        m_binder.putLocal("layoutFilePath", "");
    }
    m_binder.putLocal("layoutName", layoutName);
    return;
  }

  /**
  * set output conversion info
  * @throws DataException
  * @throws ServiceException
  */
  public void setOutputConversionInfo()
      throws DataException, ServiceException
  {
    // get reads from every binder source, so the path setInputConversionInfo stored is found here.
    String inputFilePath = m_binder.get("inputFilePath");
    String outputFilePath = null;
    String convOutputFilePath = null;
    String outputDirectory = null;
    String outputDirectoryRoot = null;
    String convOutputDirectory = null;
    String webPath = null;
    String exportPathRoot = null;
    String fileName = null;
    // tempSuffix used for standard conversions
    String tempSuffix = "";

    // Determine how the cache directory should be called based on templateType
    // Page Images as preview cache have no tempsuffix nor temp dir
    boolean isStandardConv = true;
    // Previews and page-image conversions write straight into their final directory. Standard
    // conversions write into a sibling working directory named with "~temp" and m_currentTime, for
    // example "~temp12345", which updateConversionCache later renames into place.
    if (m_service.isConditionVarTrue("IsForContributorPreview") ||
        m_service.isConditionVarTrue("IsForTemplateEditorPreview") ||
        (m_templateType == TEMPLATE_TYPE_PAGE_IMAGES))
    {
        isStandardConv = false;
    }
    else
    {
        tempSuffix = "~temp" + m_currentTime;
    }

    // Stores "true" for previews and page images and "false" for standard conversions, so later
    // steps can build absolute URLs for the non-standard outputs.
    m_binder.putLocal("computeAbsoluteUrl",""+(!isStandardConv));
    String absWebPath = null;

    boolean isExternal =
        DataBinderUtils.getLocalBoolean(m_binder, "isExternal", false);
    if (isExternal)
    {
      // For external items the output name is the input name before its first dot, so
      // "report.final.doc" becomes "report".
      fileName = FileUtils.getName(inputFilePath);
      int index = fileName.indexOf(".");
      if (index > 0)
      {
          fileName = fileName.substring(0, index);
      }
      String externalPath = FileUtils.getDirectory(inputFilePath);
      externalPath = FileUtils.directorySlashes(externalPath);
      // The export directory sits beside the external input file, under the stub the locator
      // computes from the file name.
      exportPathRoot =
        m_fileLocator.computeExportDirectoryStub(fileName, m_binder, m_service, isExternal);
      String exportPath = exportPathRoot + "/";
      outputDirectoryRoot = externalPath;
      outputDirectory = outputDirectoryRoot + exportPath;
      // Uses the extension cached by setTemplateConversionInfo and falls back to ".hcst" when the
      // rules gave none.
      String outputExtension = (String)m_service.getCachedObject(m_fileExtension);
      if (outputExtension == null)
      {
        outputExtension = ".hcst";
      }
      String fileNameRoot = fileName;
      fileName = fileName + outputExtension;
      String collectionID = m_binder.get("sCollectionID");
      // Element 0 of the result is the collection's physical path and element 1 is its
      // web-relative path. An empty value in either raises csExternalCollectionInvalid.
      String[] externalInfo =
        ConverterUtils.getExternalCollectionInfo(collectionID);
      String collectionPhysicalPath = externalInfo[0];
      String collectionRelativePath = externalInfo[1];
      // check if path are configured properly
      if (collectionPhysicalPath == null ||
          collectionPhysicalPath.equals("") ||
          collectionRelativePath == null ||
          collectionRelativePath.equals(""))
      {
        String msg = LocaleUtils.encodeMessage("csExternalCollectionInvalid",
            null, collectionID);
        throw new ServiceException(msg);
      }
      // check if path match the value in external collection config data
      if (!outputDirectory.toUpperCase().startsWith(
                  collectionPhysicalPath.toUpperCase()))
      {
        String msg = LocaleUtils.encodeMessage("csExternalCollectionPathsNotMatch",
            null);
        throw new ServiceException(msg);
      }
      int length = collectionPhysicalPath.length();
      // With physical path "C:/coll/", output directory "C:/coll/sub/report/" and relative path
      // "web/coll/", fileEnd is "sub/report/" and the web directory becomes
      // "web/coll/sub/report/".
      String fileEnd = outputDirectory.substring(length);
      String outputRelativeWebDir = collectionRelativePath + fileEnd;
      // to be used to store conversion info in database later
      m_binder.putLocal("outputRelativeWebDir", outputRelativeWebDir);
      // These locals are later stored in the conversion record, and the forced-conversion data
      // uses them to rebuild absolute paths.
      m_binder.putLocal("outputRelativePath",
                        outputRelativeWebDir + fileName);
      m_binder.putLocal("outputFileName", fileNameRoot);
      webPath = outputRelativeWebDir;
    }
    else
    {
      // For local items the locator supplies the web path, the final output directory and its
      // root. The export path root and file name are then read back from binder locals.
      Map pathMap = m_fileLocator.computeOutputPaths(m_binder, m_service);
      absWebPath = (String)pathMap.get("webPath");
      outputDirectory = (String)pathMap.get("outputDirectory");
      outputDirectoryRoot = (String)pathMap.get("outputDirectoryRoot");
      exportPathRoot = m_binder.getLocal("exportPathRoot");
      fileName = m_binder.getLocal("outputFileName");
    }

    String convExportPath = null;
    // Page-image previews always go into rendition type D, and the output name and extension come
    // from the page export driver and not from the template rules.
    if (m_templateType == TEMPLATE_TYPE_PAGE_IMAGES)
    {
      // The Export Document Preview feature will always be D on the rendition table
      String renditionType = "D";
      m_binder.putLocal("renditionCreateType", "D");
      m_service.setCachedObject("ConverterLaunchTraceSection", "pelvetec");

      String itrImageRule = m_binder.getLocal("itrImageRule");

      PagesExportDriver pageExportDrv = new PagesExportDriver(m_service);
      pageExportDrv.init(m_binder.get("dID"));
      pageExportDrv.setPageRule(itrImageRule);
      // computeFormat sets the first page's file name and the image format. That format also
      // becomes dWebExtension, so "png" gives ".png".
      pageExportDrv.computeFormat();
      fileName = pageExportDrv.m_page1FileName;
      m_binder.putLocal("outputFileName", fileName);
      m_binder.putLocal("computedOutputExtension", pageExportDrv.m_format);
      // compute 'dWebExtension' from the page image format
      m_binder.putLocal("dWebExtension", "." + pageExportDrv.m_format);
      m_binder.putLocal("exportPathRoot", "");
      DataBinder zrmBinder = new DataBinder();
      zrmBinder.putLocal("renditionCreateType", "D");

      ResultSet docInfo = m_binder.getResultSet("DOC_INFO");

      BranoLioHelper zipHelper = ZipRenditionUtils.createZipHelper(m_binder, m_workspace, m_service);
      BranoLioData zipParams = new BranoLioData(zrmBinder, docInfo);
      // If no rendition exists and no storage model is available, the method returns here without
      // setting outputDirectory, outputFilePath or the conversion paths.
      boolean hasZorD = zipHelper.findZipRendition(zipParams, true);
      if (!hasZorD && zipHelper.m_storageModel == null)
      {
          return;
      }
      // When the current storage model is not a D rendition, the cached helper is dropped, the
      // model is switched to D, and UseConversionCache is set to "0" so checkConversionCache
      // forces a new export.
      if (!zipHelper.m_storageModel.getRenditionFlag().equals(renditionType))
      {
            m_service.setCachedObject("BranoLioHelper", null);
            zipHelper.changeStorageModel(renditionType, false);
            m_binder.putLocal("UseConversionCache", "0");
      }
      // The rendition's own path replaces the locator's output directory, and its file name
      // becomes the export sub-path.
      outputDirectory = FileUtils.directorySlashes(zipHelper.m_renPath);
      convExportPath = zipHelper.m_renFileName;

      // update "outputRelativePath" and "outputRelativeWebDir" locals
      // to reflect changed output destination directory. We need them as part of the
      // conversionCache record.
      String outputRelativePath = m_binder.getLocal("outputRelativePath");
      // Everything after "~edisp/" is replaced with the rendition file name. "a/~edisp/old" with
      // rendition "r1" becomes "a/~edisp/r1", and the + 7 is the length of "~edisp/".
      int endindx = outputRelativePath.indexOf("~edisp/");
      outputRelativePath =
          outputRelativePath.substring(0, endindx + 7) + convExportPath;
      m_binder.putLocal("outputRelativePath", outputRelativePath);

      String outputRelativeWebDir = m_binder.getLocal("outputRelativeWebDir");
      endindx = outputRelativeWebDir.indexOf("~edisp/");
      outputRelativeWebDir =
          outputRelativeWebDir.substring(0, endindx + 7) + convExportPath;
      m_binder.putLocal("outputRelativeWebDir", outputRelativeWebDir);

      convOutputDirectory = outputDirectoryRoot + convExportPath;
      m_binder.putLocal("convOutputDirectory",convOutputDirectory);
    }
    else if (isStandardConv)
    {
      // Standard conversions export into the working directory, for example "doc~temp12345/" under
      // the output root.
      convExportPath = exportPathRoot + tempSuffix + "/";
    }
    else
    {
      // Previews export into the plain export directory. Their URL is the locator's web path when
      // it gives one, or is built from the web root, web path, export path and file name.
      convExportPath = exportPathRoot + '/';
      String url = absWebPath;
      if (url == null)
      {
        url = DirectoryLocator.getWebRoot(true) + webPath + '/'
                + convExportPath + fileName;
      }
      m_binder.putLocal("previewURL", url);
    }
    m_binder.putLocal("outputDirectory", outputDirectory);
    m_binder.putLocal("outputFullFileName", fileName);
    // The final file path, for example "/weblayout/x/" + "doc.htm". checkConversionCache tests
    // this file and doConversion's page-number step rewrites it.
    outputFilePath = outputDirectory + fileName;
    m_binder.putLocal("outputFilePath", outputFilePath);

    convOutputDirectory = outputDirectoryRoot + convExportPath;
    m_binder.putLocal("convOutputDirectory", convOutputDirectory);
    // The working-directory file the exporter must create. For standard conversions it differs
    // from outputFilePath until updateConversionCache renames the directory.
    convOutputFilePath = convOutputDirectory + "/" + fileName;
    m_binder.putLocal("convOutputFilePath", convOutputFilePath);

    if (isStandardConv)
    {
      // updateConversionCache needs this value to swap directories and checkForRedundantConversion
      // needs it to spot other running exports, so it is cached only when a working directory is
      // used.
      m_service.setCachedObject("TempConversionOutputDir",convOutputDirectory);
    }
    // Get dir size before conversion starts, in case of rollback
    long oldOutputDirSize = ConverterUtils.getOutputDirSize(outputDirectory);
    // Saved so updateConversionCache can adjust the cached-size total by the change in this
    // directory's size.
    m_binder.putLocal("oldOutputDirSize", String.valueOf(oldOutputDirSize));
  }

  /**
  * check conversion cache
  * @throws DataException
  * @throws ServiceException
  */
  public void checkConversionCache()
      throws DataException, ServiceException
  {
    // Init this binder property for filters and event resource includes
    m_binder.putLocal("doConversion", "1");

    // Contributor previews never use the cache, so doConversion stays "1" and every request
    // converts.
    if (m_service.isConditionVarTrue("IsForContributorPreview"))
    {
      return;
    }
    // Template editor previews use the per-client preview table. checkPreviewCache only removes
    // outdated output, so these requests always convert.
    if (m_service.isConditionVarTrue("IsForTemplateEditorPreview"))
    {
      checkPreviewCache();
      return;
    }
    // With the cache disabled, for example after setOutputConversionInfo switched storage models,
    // the conversion runs unconditionally.
    boolean useConversionCache  =DataBinderUtils.getBoolean(m_binder, "UseConversionCache", true);
    if (!useConversionCache)
    {
      DynConverterUtils.TRACE("Doing Conversion: cache disabled");
      return;
    }

    String outputDirectory = m_binder.getLocal("outputDirectory");
    String imageCacheIsQueuedMarker = outputDirectory + "/" + "isqueued.dat";

    // An isqueued.dat marker means createPreview already queued an export for this directory, so
    // no second one is started.
    if (FileUtils.checkPathExists(imageCacheIsQueuedMarker))
    {
      DynConverterUtils.TRACE("The job at: " + outputDirectory + " is queued, do not run the conversion");
      m_binder.putLocal("doConversion", "0");
      return;
    }
    // The record may come from the temporary cache. getConversionRecord marks the key as fresh
    // only when it reads from the database.
    String conversionKey = getConversionKey();
    DataResultSet convResultSet =
      getConversionRecord(conversionKey, m_binder);
    if (convResultSet == null || !convResultSet.isRowPresent())
    {
        DynConverterUtils.TRACE("Doing Conversion: no db record of conversion");
        return;
    }

    // For page images, any pages*.* file in the output directory counts as a current cache.
    // Timestamps are not compared.
    if (m_templateType == TEMPLATE_TYPE_PAGE_IMAGES)
    {
        String filter = "pages*.*";
        String[] files = FileUtils.getMatchingFileNames(outputDirectory, filter);
        if (files != null && files.length != 0)
        {
            // Mark doConversion = 0; same as accessing an old style cache.
            DynConverterUtils.TRACE("The cache is current, do not run the conversion");
            m_binder.putLocal("doConversion", "0");
            return;
        }
        DynConverterUtils.TRACE("Doing Conversion: filter: " + filter + "; not present in: " + outputDirectory);
        return;
    }

    // The info array's indices follow this name list: 0 output file, 1 conversion date, 2 input
    // timestamp, 3 template timestamp, 4 layout timestamp.
    FieldInfo[] info = ResultSetUtils.createInfoList(convResultSet,
        new String[] {"dOutputFile", "dConversionDate", "dVaultTimeStamp",
            "dDependencyKey", "dDependencyKeyLayout",
            "dDependencyKeySCD", "dOutputFileSize"}, true);

    boolean isExternal = StringUtils.convertToBool(m_binder.getLocal("isExternal"), false);

    outputDirectory = FileUtils.directorySlashes(outputDirectory);
    // The record stores a path relative to WeblayoutDir. Its directory is compared
    // case-insensitively with the directory computed for this request.
    if (!isExternal)
    {
      // compute the old output file and directory from cache
      String dbOutputFilePath = FileUtils.getAbsolutePath(
            SharedObjects.getEnvironmentValue("WeblayoutDir"),
            convResultSet.getStringValue(info[0].m_index));
      if (dbOutputFilePath == null)
      {
          DynConverterUtils.TRACE("Doing Conversion: no output path");
          return;
      }
      String oldOutputDir = FileUtils.getDirectory(dbOutputFilePath);
      oldOutputDir = FileUtils.directorySlashes(oldOutputDir);
      // check if the converted file has been removed from cache by other users
      if (!outputDirectory.equalsIgnoreCase(oldOutputDir))
      {
          boolean allowChangedOutputDir =
              DataBinderUtils.getBoolean(m_binder, "DCAllowMultipleCacheOutputDirs", false);
          // Unless DCAllowMultipleCacheOutputDirs is set, the directory named in the record is
          // deleted when it differs from the computed one, and the conversion is redone.
          if (!allowChangedOutputDir)
          {
              // Delete the previous dir, because it doesn't match the current calculated dir
              File oldOutputFile = new File(oldOutputDir);
              if (oldOutputFile.exists())
              {
                  DynConverterUtils.infoLogThisFileDelete("checkConversionCache", oldOutputFile);
                  FileUtils.deleteDirectory(oldOutputFile, true);
              }
              // converted file has been removed from cache, redo the conversion
              DynConverterUtils.TRACE("Doing Conversion: output directories are mismatched");
              return;
          }
          // output directories are mismatched, but configuration allows multiple directories
          DynConverterUtils.TRACE("output directories are mismatched, but configuration allows multiple directories");
      }
    }

    boolean timeStampsGood = true; // optimistic
    boolean timeStampsTemplatesGood = true; // optimistic
    File outputFile = null;
    File outputDirFile = new File(outputDirectory);
    // A missing output directory always means converting again.
    if (!outputDirFile.exists())
    {
      DynConverterUtils.TRACE("Doing Conversion: output dir not exists: " + outputDirectory);
      return;
    }
    String outputFilePath = m_binder.getLocal("outputFilePath");
    outputFile = new File(outputFilePath);

    // check for forcedconversions rollback
    if (!outputFile.exists())
    {
        // this may not matter if this is latest released rank.  If the revision is not the
        // latest release rank then the revision needs to be regenerated anyway...
        String selMethod = m_binder.getLocal("RevisionSelectionMethod");
        if (selMethod == null || !selMethod.equalsIgnoreCase("latestreleased"))
        {
            DynConverterUtils.TRACE("Doing Conversion: output path not valid: " + outputFile);
            return;
        }
        // Marking timestamps bad sends the code into the forced-conversion branch without
        // comparing timestamps.
        timeStampsGood = false;
    }
    String weblayoutFilePath = m_binder.getLocal("WebLayoutFileName");

    if (timeStampsGood) // confirm that it might still be good
    {
        // check primary file on disk has been modified since conversion
        long inputTS = getLastModifiedTimestamp("inputTS", weblayoutFilePath);
        if (! testConversionRecordDateEquality(convResultSet, info[2].m_index,
                inputTS,
                conversionKey, m_binder))
        {
            timeStampsGood = false;
        }
    }

    // Template and layout dates are compared only for non-page-image conversions.
    boolean checkTemplateAndLayout = m_templateType != TEMPLATE_TYPE_PAGE_IMAGES;
    if (checkTemplateAndLayout)
    {
        String templateFilePath = m_binder.getLocal("templateFilePath");
        if (timeStampsTemplatesGood) // confirm that it might still be good
        {
            // check template file on disk has been modified since conversion
            long templateTS = getLastModifiedTimestamp("templateTS",
                    templateFilePath);
            // A blank template path gives -1, which matches a record whose dDependencyKey is "-1".
            // Adding a template to a previously template-less conversion therefore counts as a
            // change.
            if (!testConversionRecordDateEquality(convResultSet,
                    info[3].m_index, templateTS, conversionKey,
                    m_binder))
            {
                timeStampsGood = false;
                timeStampsTemplatesGood = false;
            }
        }
        // The layout is compared only while the template is still unchanged. A template mismatch
        // alone already marks both flags bad.
        if (timeStampsTemplatesGood) // confirm that it might still be good
        {
            // Check if layout file has been modified since conversion
            String layoutFilePath = m_binder.getLocal("layoutFilePath");
            long layoutTS = getLastModifiedTimestamp("layoutTS",
                    layoutFilePath);
            if (!testConversionRecordDateEquality(convResultSet,
                    info[4].m_index, layoutTS, conversionKey,
                    m_binder))
            {
                timeStampsGood = false;
                timeStampsTemplatesGood = false;
            }
        }
    }
    DynConverterUtils.TRACE("cache check timeStampsGood: " + timeStampsGood + "; timeStampsTemplatesGood: " + timeStampsTemplatesGood);

    // Timestamp mismatch
    DataBinder forcedConversionData = null;
    // Stale timestamps do not force a reconversion by themselves. An earlier forced conversion
    // saved in the output directory can still be served until it expires.
    if (!timeStampsGood)
    {
        // Unless this already is a forced conversion, look for the data of an
        // earlier forced conversion in the output directory.
        if (!DataBinderUtils.getLocalBoolean(m_binder, "isForcedConversion", false))
        {
            forcedConversionData = checkForForcedConversionData(
                    outputDirectory, timeStampsTemplatesGood);
        }
        if (forcedConversionData == null)
        {
          // rollback / revert scenario - redo
            DynConverterUtils.TRACE("Doing Conversion: outdated timestamp; no forced conversion data");
            return;
        }
        boolean expired = true;

        // With no creationTime the data counts as expired. The age uses the absolute time
        // difference, so a creation time in the future is also measured in minutes.
        String creationTimeStr = forcedConversionData.getLocal("creationTime");
        if (creationTimeStr != null)
        {
            final long curTime = m_currentTime;
            long creationTime = NumberUtils.parseLong(creationTimeStr, 0);
            long diff = curTime - creationTime;
            if (diff < 0)
                diff = -diff;
            int diffInMins = (int) (diff/(1000*60));
            boolean alwaysKeep = false;
            int expirePeriod = 0;
            // After a template or layout change, NeverTimeoutForcedConversionsTemplateChange keeps
            // the data forever. Otherwise TimeoutChangedTemplateForcedConversionsInMins applies,
            // and a value of 0 falls back to the general limit below.
            if (!timeStampsTemplatesGood)
            {
                alwaysKeep =
                    SharedObjects.getEnvValueAsBoolean("NeverTimeoutForcedConversionsTemplateChange", false);
                if (!alwaysKeep)
                {
                    expirePeriod =
                        SharedObjects.getEnvironmentInt("TimeoutChangedTemplateForcedConversionsInMins", 0);
                }
            }
            if (expirePeriod == 0 && !alwaysKeep)
            {
                expirePeriod = SharedObjects.getEnvironmentInt("TimeoutMismatchedForcedConversionsInMins", 15);
            }
            // Example: data created 10 minutes ago with templates unchanged and the default
            // 15-minute limit is kept. If the general limit is set to 0 or less, data whose
            // templates are unchanged never expires.
            if (alwaysKeep || diffInMins < expirePeriod ||
                (expirePeriod<=0 && timeStampsTemplatesGood))
            {
                expired = false;
            }
        }
        if (expired)
        {
            // An expired forced conversion is rerun with isForcedConversion set, so doConversion
            // saves a new forcedconversion.hda for later requests.
            DynConverterUtils.TRACE("Doing Conversion: conversion expired, marking isForcedConversion=1");
            m_binder.putLocal("isForcedConversion", "1");
            return;
        }
        String outputPath = forcedConversionData.getLocal("outputFilePath");
        // The request is served the output of the earlier forced conversion, not the computed
        // output path.
        m_binder.putLocal("outputFilePath", outputPath);
    }

    boolean checkExpire =
      SharedObjects.getEnvValueAsBoolean("AutoExpireConvertedDocuments", false);
    // With AutoExpireConvertedDocuments on, a conversion dated earlier than m_currentTime minus
    // 42900000 milliseconds is redone.
    if (checkExpire)
    {
      long currentTime = m_currentTime;
      long expiredInterval = 42900000L;
      Date expiredDate = new Date(currentTime - expiredInterval);
      Date conversionDate = convResultSet.getDateValue(info[1].m_index);
      if (conversionDate.before(expiredDate))
      { // The converted output has expired
        DynConverterUtils.TRACE("Doing Conversion: conversion expired at: " + expiredDate);
        return;
      }
    }
    String imageCacheHadTimeoutMarker = outputDirectory + "/" + "timeoutprocess.dat";
    // A timeoutprocess.dat marker from an earlier run sets HadPrevTimeout and returns with
    // doConversion still "1".
    if (FileUtils.checkPathExists(imageCacheHadTimeoutMarker))
    {
        // The process timed out previously
        DynConverterUtils.TRACE("The job at: " + outputDirectory + " previously timed out");
        // mark this so that we do not retry.
        m_binder.putLocal("HadPrevTimeout", "1");
        return;
    }
    // if all is well, do not run the conversion
    DynConverterUtils.TRACE("The cache is current, do not run the conversion");
    // This is reached only when the record exists, the output exists (or valid forced data
    // applies), and no expiry or timeout marker applies.
    m_binder.putLocal("doConversion", "0");

  }

  protected boolean isPreviewCacheVersionCurrent(DataBinder pageInfoBinder)
  {
      // Only the value "2" is current. A missing entry counts as out of date, so caches written
      // without a version are rebuilt.
      String previewCacheVersion = pageInfoBinder.getLocal("DCPreviewCacheVersion");
      return "2".equals(previewCacheVersion);
  }

  protected void markPreviewCacheVersionMismatch(DataBinder pageInfoBinder)
  {
      // The mismatch is recorded in request locals so computeImageCacheStatus can invalidate the
      // cache, and the cached version is copied out when present.
      String previewCacheVersion = pageInfoBinder.getLocal("DCPreviewCacheVersion");
      m_binder.putLocal("PreviewCacheVersionMismatch", "1");
      if (previewCacheVersion != null)
      {
          m_binder.putLocal("PreviewCacheVersion", previewCacheVersion);
      }
      Report.debug("pelvetec",
              "Preview cache version mismatch for Content ID: " + m_binder.getLocal("dDocName") +
              "; cached version: " + previewCacheVersion + "; expected version: " +
              "2", null);
  }

  protected boolean checkFileStoreForPreview()
    throws ServiceException, DataException
  {
    String extRenditionPath = "pageinfo.hda";
    String extRenditionName = "PageInfo";
    // These locals select the pageinfo.hda entry of the D rendition, and createDescriptor reads
    // them to locate the file in the file store. They remain in the binder afterwards.
    m_binder.putLocal("extRenditionPath", "pageinfo.hda");
    m_binder.putLocal("extRenditionName", "PageInfo");
    m_binder.putLocal("RenditionId", "rendition:D");
    IdcFileDescriptor pageInfoDesc = m_service.m_fileStore.createDescriptor(m_binder, null, m_service);
    // The descriptor reports existence through its fileExists cache property, and a missing
    // property counts as false.
    String fileExists = ((BasicIdcFileDescriptor)pageInfoDesc).getCacheProperty("fileExists");
    boolean pageInfoExists = StringUtils.convertToBool(fileExists, false);
    if(pageInfoExists)
    {
      File tmpHda = null;
      try
      {
        // The file-store copy goes to a uniquely numbered .hda file in the cloud working path, so
        // concurrent requests never share one temporary file.
        String tmpPath = ExportDocumentPageThread.getCloudWorkingPath(null) + DataBinder.getNextFileCounter() + ".hda";
        tmpHda = new File(tmpPath);
        m_service.m_fileStore.copyToLocalFile(pageInfoDesc, tmpHda, null);
        DataBinder tmpBinder = new DataBinder();
        ResourceUtils.serializeDataBinder(tmpHda, tmpBinder, false, true);
        // An out-of-date page-info file is flagged and reported as not found, so the caller
        // rebuilds the preview.
        if (!isPreviewCacheVersionCurrent(tmpBinder))
        {
            markPreviewCacheVersionMismatch(tmpBinder);
            return false;
        }
        DataResultSet fullInfo = (DataResultSet)tmpBinder.getResultSet("PAGE_INFO");
        DataResultSet thumbnailInfo = (DataResultSet)tmpBinder.getResultSet("THUMB_INFO");
        // Counts full pages and thumbnails and publishes both totals. Merging copies the PAGE_INFO
        // and THUMB_INFO sets into the response.
        int numPages = fullInfo.getNumRows(); 
        int numThumbnails = thumbnailInfo.getNumRows();
        int numImages = numPages + numThumbnails;

        m_binder.putLocal("PreviewIsStored","1");
        m_binder.putLocal("NumberOfCurrentImage", numImages + "");
        m_binder.putLocal("NumberOfCurrentPages", numPages + "");
        m_binder.putLocal("NumberOfCurrentThumbnails", numThumbnails + "");
        m_binder.merge(tmpBinder);
        return true;
      }
      catch(IOException ioErr)
      {
        // Read failures surface as a ServiceException and do not count as "not stored".
        throw new ServiceException(ioErr);
      }
      finally
      {
        // The temporary copy is deleted on every path, including the early return for a version
        // mismatch.
        if(tmpHda != null)
        {
            tmpHda.delete();
        }
      }
    }
    return false;
  }

  /**
  * run html conversion
  * @throws DataException
  * @throws ServiceException
  */
  public void runHtmlConversion()
      throws DataException, ServiceException
  {
    // Process plugins, looking for a Status which indicates they want to bypass the conversion.
    int dcPreConvertStatus = PluginFilters.filter("dcPreConvert", m_workspace, m_binder, new ExecutionContextAdaptor());

    // A zero status means no plugin asked to bypass the conversion. The post-conversion filter
    // runs only when the conversion ran.
    if (dcPreConvertStatus == 0)
    {
        doConversion();
        PluginFilters.filter("dcPostConvert", m_workspace, m_binder, new ExecutionContextAdaptor());
    }
  }

  /**
   * Get File Encoding
   * @return file encoding
   */
  protected String getFileEncoding()
  {
    // FileEncoding takes precedence, then the system encoding, and "Cp1252" is used only when both
    // are absent.
    String fileEncoding = SharedObjects.getEnvironmentValue("FileEncoding");
    if (fileEncoding == null)
    {
        fileEncoding = DataSerializeUtils.getSystemEncoding();
    }
    if (fileEncoding == null)
    {
        fileEncoding = "Cp1252";  // Default encoding
    }
    return(fileEncoding);
  }

  /**
   * Generates a path into the server temp (~temp) directory for the manifest hda file
   * @return manifest hda file path
   */
  protected String getManifestPath()
  throws ServiceException
  {
      // Manifests go under the vault's ~temp/htmlexport directory, which is created if needed,
      // with a name from the binder's file counter so concurrent exports never collide.
      String manifestDir = LegacyDirectoryLocator.getVaultDirectory() + "~temp/htmlexport/";
      String manifestFileName = DataBinder.getNextFileCounter() + ".hda";
      FileUtils.checkOrCreateDirectory(manifestDir, 1);
      return DynConverterUtils.catPaths(manifestDir, manifestFileName);
  }

  /**
  * do conversion
  * @throws DataException
  * @throws ServiceException
  */
  public void doConversion()
      throws DataException, ServiceException
  {
    // The flags are derived from the input file's extension, or from dExtension when the path has
    // none.
    boolean isHtmlForm = false, isXml = false;
    // Release the database
    m_workspace.releaseConnection();
    String inputFilePath = m_binder.getLocal("inputFilePath");
    String ext = null;
    if (inputFilePath != null)
    {
      ext = FileUtils.getExtension(inputFilePath);
    }
    if (ext == null)
    {
      ext = m_binder.get("dExtension");
    }
    if (ext != null)
    {
      // Any extension containing "hcs", such as "hcst" or "hcsp", counts as an HTML form, whose
      // template is copied as the output.
      isHtmlForm = (ext.indexOf("hcs") >= 0);
      isXml = (ext.equalsIgnoreCase("xml"));
    }

    // checkConversionCache sets doConversion to "0" when cached output can be served, and then
    // only the else branch and the later steps run.
    if (DataBinderUtils.getBoolean(m_binder, "doConversion", true))
    {
        // A queued preview takes precedence over a background one. Anything else runs as an
        // ordinary dynamic conversion.
        boolean isQueued = DataBinderUtils.getLocalBoolean(m_binder, "DCIsQueued", false);
        boolean isBackgroundPreview = DataBinderUtils.getLocalBoolean(m_binder, "isBackgroundPreview", false);
        int conversionType = F_DYNAMIC_CONVERTER;
        if (isQueued)
        {
            conversionType = F_QUEUED_PREVIEW;
        }
        else if (isBackgroundPreview)
        {
            conversionType = F_BACKGROUND_PREVIEW;
        }

        // When another export for the same output is still running, csDCInProgress is reported
        // through the service and no second export starts.
        if (checkForRedundantConversion(conversionType))
        {
            m_service.createServiceException(null, "!csDCInProgress");
            return;
        }

        String outputFilePath = m_binder.getLocal("convOutputFilePath");
        String templateFilePath = m_binder.getLocal("templateFilePath");
        String layoutFilePath = m_binder.getLocal("layoutFilePath");
        String outputFileName = m_binder.getLocal("outputFileName");
        String outputDirectory = m_binder.getLocal("convOutputDirectory");
        // Page-image previews go to createPreview and return at once. The file deletions,
        // forced-conversion data, HTML-form merge and page-number steps below do not run for them.
        if (m_templateType == TEMPLATE_TYPE_PAGE_IMAGES)
        {
            createPreview(conversionType);
            return;
        }

        // The working directory is deleted and recreated, so no file from an earlier attempt is
        // mixed into the new output.
        File odf = new File(outputDirectory);
        DynConverterUtils.infoLogThisFileDelete("runHtmlConversion1", odf);
        FileUtils.deleteDirectory(odf, false);
        FileUtils.checkOrCreateSubDirectory("", outputDirectory);
        if (isXml)
        {
            // XML inputs are transformed in-process. HTML forms just copy the template to the
            // output path, and other inputs use an external export program.
            DynConverterXml.convertToHtml(
              inputFilePath, templateFilePath, outputFilePath);
        }
        else if (isHtmlForm)
        {
            FileUtils.copyFile(templateFilePath,
                new File(outputFilePath).getAbsolutePath());
        }
        else
        {
            String htmlExportProgramPath = DynConverterUtils.catPaths(DynTemplateConversions.m_filterDir, getExeName());
            // Fails with csHtmlExportFiltersNotLoaded when the chosen program is absent from the
            // filter directory.
            if (!new File(htmlExportProgramPath).exists())
            {
                throw new ServiceException(LocaleUtils.encodeMessage("csHtmlExportFiltersNotLoaded", null));
            }

            // Create a unique manifest file for the export process.
            String manifestPath = getManifestPath();
            // Registering the manifest as a temporary file of the binder leaves its cleanup to the
            // binder.
            m_binder.addTempFile(manifestPath);

            BaseExport export;
            QAMode qaMode = new QAMode();

            // The task name is the lowercased program name without ".exe", so "dcexport.exe"
            // becomes "dcexport", and it chooses the parameter set built below.
            String taskname = getExeName().toLowerCase().replace(".exe","");
            if (taskname.equals("hcexport"))
            {
              export = new HCExport.Parameters()
                      .EnableSnippet(true)
                      .DCPreferOITRendering(SharedObjects.getEnvValueAsBoolean("DCPreferOITRendering", false))
                      .disableDCURL(false)
                      .dID(FileUtils.getRootName(outputFileName))
                      .programDir(DynTemplateConversions.m_filterDir)
                      .environment(DynTemplateConversions.buildEnvironment())
                      .manifestPath(manifestPath)
                      .timeOutInMinutes(m_conversionTimeLimitInMinutes)
                      .inputFilePath(inputFilePath)
                      .templateFilePath(templateFilePath)
                      .outputFileName(outputFileName)
                      .outputPhysicalDir(outputDirectory)
                      .outputRelativeWebDir(m_binder.getLocal("outputRelativeWebDir"))
                      .oldContentAccess(isContentAccessOld())
                      .outputFilePath(outputFilePath)
                      .biDirectional(m_biDirectional)
                      .build();
            }
            else if (taskname.equals("dcexport"))
            {
              // Engine resources are read from the language subdirectory that getLanguageID
              // chooses, for example "resources/de".
              String engineResDir = DynConverterUtils.catPaths(DynTemplateConversions.m_filterDir,
                      "resources/" + getLanguageID());
              // Element tags are included only in template editor previews and only when
              // IncludeElementTags is true.
              boolean previewMode = m_service.isConditionVarTrue("IsForTemplateEditorPreview");
              export = new DCExport.Parameters()
                      .DCPreferOITRendering(SharedObjects.getEnvValueAsBoolean("DCPreferOITRendering", false))
                      .disableDCURL(false)
                      .engineResourceDirectory(engineResDir)
                      .layoutFilePath(layoutFilePath)
                      .previewMode(previewMode)
                      .IncludeElementTags(previewMode ? StringUtils.convertToBool(m_binder.getLocal("IncludeElementTags"), false) : false)
                      .saveICF(qaMode.isSaveICF())
                      .saveICFDir(qaMode.getOrMakeSaveICFDir(outputDirectory))
                      .fileEncoding(getFileEncoding())
                      .programDir(DynTemplateConversions.m_filterDir)
                      .environment(DynTemplateConversions.buildEnvironment())
                      .manifestPath(manifestPath)
                      .timeOutInMinutes(m_conversionTimeLimitInMinutes)
                      .inputFilePath(inputFilePath)
                      .templateFilePath(templateFilePath)
                      .outputFileName(outputFileName)
                      .outputPhysicalDir(outputDirectory)
                      .outputRelativeWebDir(m_binder.getLocal("outputRelativeWebDir"))
                      .oldContentAccess(isContentAccessOld())
                      .outputFilePath(outputFilePath)
                      .biDirectional(m_biDirectional)
                      .build();

            }
            else if (taskname.equals("htmlexport"))
            {
              // Input and output character sets default to getFileEncoding when
              // DefaultFilterInputFormat or DefaultFilterOutputFormat are not configured.
              String fallbackFormat = SharedObjects.getEnvironmentValue("DefaultFilterInputFormat");
              if (fallbackFormat == null)
              {
                fallbackFormat = getFileEncoding();
              }
              String outputCharSet = SharedObjects.getEnvironmentValue("DefaultFilterOutputFormat");
              if (outputCharSet == null)
              {
                outputCharSet = getFileEncoding();
              }
              export = new HtmlExport.Parameters()
                      .htmlFlavor(SharedObjects.getEnvironmentValue("PelveTecHtmlFlavor"))
                      .fallbackFormat(fallbackFormat)
                      .outputCharacterSet(outputCharSet)
                      .useCascadingStyleSheets(SharedObjects.getEnvValueAsBoolean("UseCascadingStyleSheets", true))
                      .dID(FileUtils.getRootName(outputFileName))
                      .programDir(DynTemplateConversions.m_filterDir)
                      .environment(DynTemplateConversions.buildEnvironment())
                      .manifestPath(manifestPath)
                      .timeOutInMinutes(m_conversionTimeLimitInMinutes)
                      .inputFilePath(inputFilePath)
                      .templateFilePath(templateFilePath)
                      .outputFileName(outputFileName)
                      .outputPhysicalDir(outputDirectory)
                      .outputRelativeWebDir(m_binder.getLocal("outputRelativeWebDir"))
                      .oldContentAccess(isContentAccessOld())
                      .outputFilePath(outputFilePath)
                      .biDirectional(m_biDirectional)
                      .build();
            }
            else
            {
                export = null;
            }
            BaseExport.Result result = export.convert();
            // QA mode copies the manifest and related files after every run, success or failure.
            qaMode.copyFiles(manifestPath);
            if (result.failure())
            {
                DynConverterUtils.infoLogThisFileDelete("runHtmlConversion2", outputDirectory);
                // On failure the working directory is deleted, except in QA mode, where it is
                // kept.
                if (!qaMode.isQAMode())
                {
                    FileUtils.deleteDirectory(new File(outputDirectory), true);
                }
                // The error message "timeout" becomes csProcessTimedOut naming the task.
                if(result.errorMessage().equals("timeout"))
                {
                    throw new ServiceException(LocaleUtils.encodeMessage(
                            "csProcessTimedOut", null, taskname));
                }
                else
                {
                    if(result.errorMessage().length() > 0)
                    {
                        SystemUtils.reportError(0, result.errorMessage());
                        // A message containing "%%token%%" is turned into that localized key.
                        // Otherwise the generic csFailedToExport message names the document,
                        // template and layout.
                        String errtoken = getErrorToken(result.errorMessage());
                        if(errtoken != null)
                        {
                            throw new ServiceException(LocaleUtils.encodeMessage(errtoken, null));
                        }
                    }
                    String docName = m_binder.getLocal("dDocName");
                    String template = m_binder.getLocal("computedTemplateName");
                    String layout = m_binder.getLocal("computedLayoutName");
                    String msg = LocaleUtils.encodeMessage("csExportProcess", null, taskname);
                    msg = LocaleUtils.encodeMessage("csFailedToExport", msg,
                            docName, template, layout);
                    throw new ServiceException(msg);
                }
            }
        }
        // Queued exports finish later, so the output file is checked only for conversions that ran
        // in this request. A missing file deletes the working directory.
        if (!isQueued)
        {
            // check that the output file was created
            if (!(new File(outputFilePath)).exists())
            {
                DynConverterUtils.infoLogThisFileDelete("runHtmlConversion3", outputDirectory);
                FileUtils.deleteDirectory(new File(outputDirectory), true);
                String msg = LocaleUtils.encodeMessage(
                    "csHtmlExportNotSuccessful", null);
                throw new ServiceException(msg);
            }
        }
        // A forced conversion saves its key, paths and m_currentTime as creationTime in
        // forcedconversion.hda in the working directory, which checkForForcedConversionData reads
        // on later cache checks.
        if (DataBinderUtils.getLocalBoolean(m_binder,"isForcedConversion", false))
        {
            // Store hda file containing information necessary to reverting / rolling back
            // forced conversion.
            DataBinder forcedConversionsData = new DataBinder();
            String docName = m_binder.getFromSets("dDocName");
            forcedConversionsData.putLocal("dDocName", docName);
            String key = getConversionKey();
            forcedConversionsData.putLocal("conversionKey", key);
            forcedConversionsData.putLocal("inputFilePath", inputFilePath);
            String relativePath = m_binder.getLocal("outputRelativePath");
            forcedConversionsData.putLocal("outputRelativePath", relativePath);
            if (layoutFilePath != null && layoutFilePath.length() > 0)
            {
                forcedConversionsData.putLocal("layoutFilePath", layoutFilePath);
            }
            if (templateFilePath != null && templateFilePath.length() > 0)
            {
                forcedConversionsData.putLocal("templateFilePath", templateFilePath);
            }
            String fullFileName = m_binder.getLocal("outputFullFileName");
            forcedConversionsData.putLocal("outputFullFileName", fullFileName);
            // Useful information is the creation time of forced conversion
            final long currentTime = m_currentTime;
            String createdTime = "" + currentTime;
            forcedConversionsData.putLocal("creationTime", createdTime);
            String createdTimeStr = LocaleUtils.formatODBC(new Date(currentTime));
            forcedConversionsData.putLocal("creationTimeODBC", createdTimeStr);
            ResourceUtils.serializeDataBinder(outputDirectory,
                    "forcedconversion.hda", forcedConversionsData, true, false);
        }
    }
    else
    {
        // A page image preview may already be stored; load its information.
        checkFileStoreForPreview();
    }
    if (isHtmlForm)
    {
        // HTML forms merge their dynamic data into the response whether or not they were just
        // converted.
        mergeHtmlFormsData();
    }
    String pageNum = m_binder.getLocal("dcPageNum");
    // A non-zero dcPageNum asks for one page of the output. Non-numeric values raise
    // csUnableToGetDynamicConversionNew.
    if (pageNum != null && pageNum.length() > 0 && !pageNum.equals("0"))
    {
        // Use page number to point to the correct OutputFilePath
        try
        {
            Integer.parseInt(pageNum);
        }
        catch (NumberFormatException nfe)
        {
            throw new ServiceException(LocaleUtils.encodeMessage("csUnableToGetDynamicConversionNew", null));
        }
        String outputPath = m_binder.getLocal("outputFilePath");
        if (outputPath != null)
        {
            // Non-image outputs get the page suffixed before the extension, so "/w/doc.htm" with
            // page 3 becomes "/w/doc-3.htm".
            if (m_templateType != TEMPLATE_TYPE_PAGE_IMAGES)
            {
                String fName = FileUtils.getName(outputPath);
                int dotPos = fName.indexOf(".");
                if (dotPos > 0)
                {
                    fName = fName.substring(0, dotPos);
                }
                fName = fName + "-" + pageNum + "." + FileUtils.getExtension(outputPath);
                int slashPos = outputPath.lastIndexOf("/");
                outputPath = outputPath.substring(0, slashPos + 1) + fName;
            }
            // The page file must exist. Otherwise the request fails and outputFilePath is left
            // unchanged.
            File checkFileExists = new File(outputPath);
            if(checkFileExists.exists())
            {
                m_binder.putLocal("outputFilePath", outputPath);
            }
            else
            {
                throw new ServiceException(LocaleUtils.encodeMessage("csUnableToGetDynamicConversionNew", null));
            }
        }
    }
  }

    /**
     * Create a preview, either asynchronously in a background thread,
     * or synchronously in the same thread.
     * 
     * @param conversionType
     * @throws ServiceException
     * @throws DataException
     */
    protected void createPreview(int conversionType)
            throws ServiceException, DataException
    {
        // The exporter's page files go here. Creating the directory in this handler comes first
        // because, as the comment notes, the export program cannot create it.
        String outputFilePath = m_binder.getLocal("convOutputFilePath");
        String outputDirectory = m_binder.getLocal("convOutputDirectory");
        // Create the directory for the document here,
        // the exe program won't have permissions to do this
        FileUtils.checkOrCreateDirectory(outputDirectory, 999);
        if (conversionType == F_BACKGROUND_PREVIEW)
        {
            // Waits for one file more than pagesToWaitFor (default 3, so 4). Page and thumbnail
            // files both match pages*.*.
            int numPagesToWaitFor =
                    DataBinderUtils.getInteger(m_binder, "pagesToWaitFor", 3);
            numPagesToWaitFor++;
            // Copy the DocInfo for the background thread.
            DataResultSet docinfo = (DataResultSet)m_binder.getResultSet("DOC_INFO");
            DataBinder cloneBinder = new DataBinder();
            Properties propsClone = (Properties)m_binder.getLocalData().clone();
            cloneBinder.setLocalData(propsClone);
            if (docinfo != null)
            {
                DataResultSet cloneDocInfo = docinfo.shallowClone();
                cloneBinder.addResultSet("DOC_INFO", cloneDocInfo);
            }
            // The shared thread counter is read and incremented under
            // ExportDocumentPageThread.m_syncObj. DCMaxNumberBackgroudPreviewThreads (default 100)
            // limits concurrent background exports, and reaching it reports
            // csDCTooManyBackgroudPreviewThreads.
            synchronized (ExportDocumentPageThread.m_syncObj)
            {
                int maxBackgroundPreviewThreads = SharedObjects.getEnvironmentInt("DCMaxNumberBackgroudPreviewThreads", 100);
                if (ExportDocumentPageThread.m_currentExportBackgroundsThreads < maxBackgroundPreviewThreads)
                {    // Set on success
                    ExportDocumentPageThread.m_currentExportBackgroundsThreads++;
                }
                else
                {    // throw ServiceException on error
                    m_binder.putLocal("DCMaxNumberBackgroudPreviewThreads", "" + maxBackgroundPreviewThreads);
                    m_binder.putLocal("CurrentNumberBackgroudPreviewThreads", "" + ExportDocumentPageThread.m_currentExportBackgroundsThreads);
                    m_service.createServiceException(null, "!csDCTooManyBackgroudPreviewThreads");
                }
            }
            ExportDocumentPageThread bgPageExport = new ExportDocumentPageThread();
            bgPageExport.init(cloneBinder);
            // Release the database connection in the parent thread as soon as possible.
            m_workspace.releaseConnection();

            Thread previewExportThread = new Thread(bgPageExport);
            // Named after the dID so each background export can be told apart in thread listings.
            previewExportThread.setName("BackgroundPageExport-" + m_binder.get("dID"));
            previewExportThread.start();
            // Now sleep, checking for the existence of numPages pages
            // in the outputDirectory while waiting for the export to finish.
            final String filter = "pages*.*";
            String[] files = null;
            // Polls every 500 ms until enough page files exist, the thread reports done, or the
            // server is stopping.
            while (true)
            {
                files = FileUtils.getMatchingFileNames(outputDirectory, filter);
                if (files.length >= numPagesToWaitFor || bgPageExport.m_isDone || SystemUtils.m_isServerStopped)
                {
                    break;
                }
                SystemUtils.sleep(500);
            }
            // The status binder describes the images present so far, so the response can show the
            // first pages while the export continues.
            DataBinder statusBinder = ExportDocumentPageThread
                    .buildStatusBinder(numPagesToWaitFor,
                            bgPageExport.m_pageExportDrv.m_format, outputDirectory);
            DataResultSet fullInfo = (DataResultSet) statusBinder.getResultSet("PAGE_INFO");
            DataResultSet thumbnailInfo = (DataResultSet) statusBinder.getResultSet("THUMB_INFO");
            int numPages = fullInfo.getNumRows();
            int numThumbnails = thumbnailInfo.getNumRows();
            int totImages = numPages + numThumbnails;
            m_binder.putLocal("NumberOfCurrentImage", totImages + "");
            m_binder.putLocal("NumberOfCurrentPages", numPages + "");
            m_binder.putLocal("NumberOfCurrentThumbnails", numThumbnails + "");
            m_binder.merge(statusBinder);
            // ExportInProgress tells the client more pages are coming. A finished export with no
            // images falls back to any preview already in the file store.
            if (bgPageExport.m_isDone == false)
            {
                m_binder.putLocal("ExportInProgress", "1");
            }
            else if (totImages == 0)
            {
                // The rendition may already be stored in the file store.
                checkFileStoreForPreview();
            }
        }
        else
        {
            BranoLioHelper zipHelper 
                = ZipRenditionUtils.createZipHelper(m_binder, m_workspace, m_service);
            // Whether a rendition already existed is captured before findZipRendition, and it
            // later decides between recording a new rendition and clearing the old content.
            boolean wasRenditionPresent = zipHelper.m_alreadyExists;
            String renditionType = "D";
            BranoLioData zipParams = new BranoLioData(m_binder, null); // vault file for DOC_INFO
            zipHelper.findZipRendition(zipParams, true);
            // Ensure that the folder is ready for new files
            if (!zipHelper.m_storageModel.getRenditionFlag().equals(renditionType))
            {
                zipHelper.changeStorageModel(renditionType, true);
            }
            zipHelper.extractManifestFile(zipHelper.m_renPath, false, zipParams);
            // inprocess.dat marks the export as running. checkPreviewCacheMarkers reads it as
            // ExportInProgress, and the finally block removes it.
            String imageCacheInprocMarker = outputDirectory + "/" + "inprocess.dat";
            File marker = new File(imageCacheInprocMarker);
            try
            {
                if (conversionType != F_QUEUED_PREVIEW)
                {
                    marker.createNewFile();

                    String itrImageRule = m_binder.getLocal("itrImageRule");

                    PagesExportDriver pageExportDrv = new PagesExportDriver(m_service);
                    pageExportDrv.init(m_binder.get("dID"));
                    pageExportDrv.setPageRule(itrImageRule);

                    // A new rendition is recorded on the revision row, in the column the helper
                    // selected. An existing one has its cached content deleted and its file-store
                    // transaction closed before the images are rewritten.
                    if (!wasRenditionPresent)
                    {
                        long docID = Long.parseLong(m_binder.get("dID").trim());
                        String query = "update Revisions set " + zipHelper.m_selectedRenditionKey + "= '" + zipHelper.m_storageModel.getRenditionFlag() + "' where dID = " + docID;
                        m_workspace.executeSQL(query);
                    }
                    else
                    {
                        DirectoryStorage dirStorage = (DirectoryStorage)zipHelper.m_storageModel;
                        dirStorage.deleteCachedContent();
                        ((BaseFileStore)zipHelper.m_fsObj).closeTransactionListener(0, m_service);
                    }
                    // Release the database connection in the parent thread as soon as possible.
                    m_workspace.releaseConnection();

                    // Creates the page images in this thread, then merges the resulting page-info
                    // data into the response.
                    PreviewCacheCreator docPageCache = new PreviewCacheCreator(
                        m_binder, m_service, wasRenditionPresent, zipHelper, pageExportDrv);

                    docPageCache.createDocPageImages();
                    m_binder.merge(docPageCache.getPageInfoBinder());
                    // HadTimeout creates timeoutprocess.dat, and a later success deletes it.
                    // checkConversionCache and checkPreviewCacheMarkers look for this marker.
                    boolean didTimeout = DataBinderUtils.getBoolean(m_binder, "HadTimeout", false);
                    File timeoutMarker = new File(outputDirectory + "/" + "timeoutprocess.dat");
                    if (didTimeout)
                    {
                        timeoutMarker.createNewFile();
                    }
                    else if (timeoutMarker.exists())
                    {
                        timeoutMarker.delete();
                    }
                    // The response points at the first page. The driver's page count is stored in
                    // dcPageNum when it has one.
                    outputFilePath = pageExportDrv.m_page1Path;
                    m_binder.putLocal("outputFilePath", outputFilePath);
                    if (pageExportDrv.m_numPages != null)
                    {
                        m_binder.putLocal("dcPageNum", pageExportDrv.m_numPages);
                    }
                }
                else
                {
                    // Queued exports need DCAllowAsynchronousExport. Without it the request fails
                    // with csAsynchronousExportNotEnabled.
                    boolean allowAsynchronousExport = SharedObjects.getEnvValueAsBoolean("DCAllowAsynchronousExport", false);
                    if (!allowAsynchronousExport)
                    {
                        throw new ServiceException("!csAsynchronousExportNotEnabled");
                    }
                    // Create the queued marker and force a conversion.
                    String imageCacheIsQueuedMarker = outputDirectory + "/" + "isqueued.dat";
                    File isQMarker = new File(imageCacheIsQueuedMarker);
                    isQMarker.createNewFile();
                    m_binder.putLocal("outputFilePath", "<idcnull>");
                    m_binder.putLocal("isForcedConversion", "1");
                    DynConverterFilters.queueDCPageExport(m_binder, m_workspace);
                }
            }
            catch (Exception cacheExp)
            {
                Report.trace(null, null, cacheExp);
                throw new ServiceException(cacheExp);
            }
            finally
            {
                // Queued requests never created inprocess.dat, so only synchronous runs delete it.
                // A failed delete is traced but not raised.
                if (conversionType != F_QUEUED_PREVIEW)
                {
                    boolean markerDeleted = marker.delete();
                    if (!markerDeleted)
                    {
                        DynConverterUtils.TRACE("The in process file was not removed");
                    }
                }
            }
        }
    }

  /**
  * do on premise preview
  * @throws DataException
  * @throws ServiceException
  * @throws IOException
  */
  public void controlOnPremisePreview()
      throws DataException, ServiceException, IOException
  {
    // With the cache disabled noCachedImages stays true, so a background preview always starts.
    boolean useConversionCache =
      DataBinderUtils.getLocalBoolean(m_binder, "UseConversionCache", true);
    boolean noCachedImages = true;  
    if (useConversionCache)
    {
      // computeImageCacheStatus sets NoCachedImages and CannotStartState, and this method reads
      // both.
      computeImageCacheStatus();
      noCachedImages =
        DataBinderUtils.getLocalBoolean(m_binder, "NoCachedImages", false);
      boolean cannotStartState =
        DataBinderUtils.getLocalBoolean(m_binder, "CannotStartState", false);

      if (SystemUtils.m_verbose)
      {
          Report.debug("pelvetec",
                  "Preview CannotStartState: " + cannotStartState + "; Preview noCachedImages:   " + noCachedImages, null);
      }
      // An export is queued, in progress or timed out
      if (cannotStartState)
      {
          return;
      }
    }

    if (noCachedImages)
    {
      // Runs the conversion sub-service with the background flag set, so setTemplateConversionInfo
      // takes the page-image path and createPreview starts a background thread.
      m_binder.putLocal("isBackgroundPreview", "1");
      m_service.executeServiceSimple("GET_DYNAMIC_CONVERSION_SUB");
      // The results from GET_DYNAMIC_CONVERSION_SUB must be removed in order for a subsequent GET_VIEW_TOKENS request to return a token.
      m_binder.removeLocal("outputFilePath");  // No token will be generated.
    }
    else
    {
      boolean forceCleanup = DataBinderUtils.getLocalBoolean(m_binder, "ForceCacheCleanup", false);
      if (forceCleanup)
      {
        // When images are cached, ForceCacheCleanup still removes expired old-style conversions.
        DynConverterUtils.deleteExpiredConversions(m_workspace);
      }
    } // Background Preview
  }

  /**
  * compute image cache status
  * @throws DataException
  * @throws ServiceException
  */
  public void computeImageCacheStatus()
    throws DataException, ServiceException
  {
    // Marks that the status was computed, whatever outcome follows.
    m_binder.putLocal("hasCacheStatus", "1");

    // Look for a "D" rendition among the additional rendition columns
    boolean hasCachedPages = false;
    // Looks for "D" in dRendition1 through dRendition<N>. With NumAdditionalRenditions 2 and
    // dRendition2 = "D" the loop stops at the second column, and with N = 0 no cache is ever
    // found.
    int numRenditions = SharedObjects.getEnvironmentInt("NumAdditionalRenditions", 0);
    for (int i = 0; i < numRenditions; i++)
    {
      int curRenCount = i + 1;
      String key = "dRendition" + curRenCount;
      String value = m_binder.get(key);
      if (value != null && value.trim().length() > 0 && value.equalsIgnoreCase("D"))
      {
        hasCachedPages = true;
        break;
      }
    }
    if (!hasCachedPages)
    {
      m_binder.putLocal("NoCachedImages", "1");
      Report.debug("pelvetec", "computeImageCacheStatus detects no images; dRendition1/2 are empty.", null);
      return;
    }

    BranoLioHelper zipHelper = ZipRenditionUtils.createZipHelper(m_binder, m_workspace, m_service);
    BranoLioData zipParams = new BranoLioData(m_binder, null); // vault file for DOC_INFO
    // Even with a D rendition recorded, no locatable rendition means no cached images.
    if (!zipHelper.findZipRendition(zipParams, false))
    {
      m_binder.putLocal("NoCachedImages", "1");
      Report.debug("pelvetec", "computeImageCacheStatus detects no images; ZRM findZipRendition() returned false.", null);
      return;
    }

    String dir = FileUtils.directorySlashes(zipHelper.m_renPath);

    // check for image cache in file store before disk
    final boolean pageInfoExists = checkFileStoreForPreview(); 
    // A current page-info file in the file store is enough, and the local directory is not
    // examined.
    if(pageInfoExists)
    {
      return;
    }
    // Invalidate stale preview cache so it is regenerated.
    if (DataBinderUtils.getLocalBoolean(m_binder, "PreviewCacheVersionMismatch", false))
    {
        // An out-of-date preview in the file store is invalidated so it is rebuilt, unless an
        // export marker is present.
        invalidateStalePreviewCache(zipHelper, dir);
        return;
    }

    // A non-zero result from checkFile means the rendition directory is not usable, which counts
    // as no cached images.
    if (FileUtils.checkFile(new File(dir), false, true) != 0)
    {
      m_binder.putLocal("NoCachedImages", "1");
      Report.debug("pelvetec",
                   "computeImageCacheStatus detects no images; invalid directory: " + dir, null);
      return;
    }

    // Marker flags are set here but do not stop the method, so the response carries both the
    // marker flags and the counts of images already present.
    checkPreviewCacheMarkers(dir);
    File pageInfoFile = new File(dir + "pageinfo.hda");
    // A page-info file gives page and thumbnail counts directly. Without one, the images are
    // counted by scanning the directory.
    if (pageInfoFile.exists())
    {
      DataBinder pageInfoBinder = new DataBinder();
      ResourceUtils.serializeDataBinder(pageInfoFile, pageInfoBinder, false, true);
      // An out-of-date page-info file is flagged and invalidated, and no counts are reported.
      if (!isPreviewCacheVersionCurrent(pageInfoBinder))
      {
          markPreviewCacheVersionMismatch(pageInfoBinder);
          invalidateStalePreviewCache(zipHelper, dir);
          return;
      }
      DataResultSet fullInfo = (DataResultSet)pageInfoBinder.getResultSet("PAGE_INFO");
      DataResultSet thumbnailInfo = (DataResultSet)pageInfoBinder.getResultSet("THUMB_INFO");
      int numPages = fullInfo.getNumRows();
      int numThumbnails = thumbnailInfo.getNumRows();
      int totImages = numPages + numThumbnails;

      m_binder.putLocal("NumberOfCurrentImage", totImages + "");
      m_binder.putLocal("NumberOfCurrentPages", numPages + "");
      m_binder.putLocal("NumberOfCurrentThumbnails", numThumbnails + "");
      m_binder.merge(pageInfoBinder);
    }
    else
    {
      computePhysicalPreviewFiles(dir);
    }

    if(SystemUtils.m_verbose)
    {
          Report.debug("pelvetec", "current on premise status binder:" + m_binder.toString(), null);
    }
  }

  /**
   * Check for presence of in-progress export markers and set status flags.
   *
   * @param dir
   * @return True if any marker is present.
   */
  protected boolean checkPreviewCacheMarkers(String dir)
  {
      // dir must end with a separator because marker names are appended directly.
      if (dir == null)
      {
          return false;
      }
      boolean hasMarker = false;
      String[][] markerMap = {
          { "isqueued.dat", "ExportIsQueued" },
          { "inprocess.dat", "ExportInProgress" },
          { "timeoutprocess.dat", "HadTimeout" }};
      // All three markers are checked, so more than one flag can be set. Any marker also sets
      // CannotStartState.
      for (int mkr = 0; mkr < markerMap.length; ++mkr)
      {
          String mkrPath = dir + markerMap[mkr][0];
          if (FileUtils.checkPathExists(mkrPath))
          {
              m_binder.putLocal(markerMap[mkr][1], "1");
              m_binder.putLocal("CannotStartState", "1");
              hasMarker = true;
          }
      }
      return hasMarker;
  }

  /**
   * Invalidate outdated preview cache and mark content for regeneration.
   *
   * @param zipHelper BranoLioHelper for the content item
   * @param dir Path to the preview cache directory
   * @throws DataException
   * @throws ServiceException
   */
  protected void invalidateStalePreviewCache(BranoLioHelper zipHelper, String dir)
      throws DataException, ServiceException
  {
      // An export that is queued, running or timed out is left alone. In that case NoCachedImages
      // is not set, so the caller's CannotStartState prevents a new start.
      if (checkPreviewCacheMarkers(dir))
      {
          return;
      }

      Object storageModelObj = zipHelper.m_storageModel;
      // Only directory storage can have its cached content deleted. Other storage types are traced
      // and still reported as having no cached images.
      if (storageModelObj instanceof DirectoryStorage)
      {
          try
          {
              DirectoryStorage dirStorage = (DirectoryStorage) storageModelObj;
              dirStorage.deleteCachedContent();
              ((BaseFileStore) zipHelper.m_fsObj).closeTransactionListener(0, m_service);
          }
          catch (IOException e)
          {
              throw new ServiceException(e);
          }
      }
      else
      {
          String storageModelName = (storageModelObj == null) ? "<null>" : storageModelObj.getClass().getName();
          Report.trace("pelvetec",
                  "Unable to invalidate stale preview cache; storageModel of type: " + storageModelName, null);
      }

      // NoCachedImages makes controlOnPremisePreview start a new background export.
      m_binder.putLocal("NoCachedImages", "1");
  }

    /**
     * Builds the page and thumbnail info from the image files in the directory.
     * @param dir
     */
  protected void computePhysicalPreviewFiles(String dir)
  {
    // ComputePhysicalFiles tells the client the counts came from scanning files and not from a
    // page-info file.
    m_binder.putLocal("ComputePhysicalFiles", "1");
    final String filter = "pages*.*";
    String[] files = FileUtils.getMatchingFileNames(dir, filter);
    if (files == null || files.length == 0)
    {
      m_binder.putLocal("NoCachedImages", "1");
    }
    else
    {
      DataResultSet fullInfo = new DataResultSet(PreviewCacheCreator.F_PREVIEW_INFO_COLUMNS);
      DataResultSet thumbnailInfo = new DataResultSet(PreviewCacheCreator.F_PREVIEW_INFO_COLUMNS);

      int numImages = files.length;
      for (int i = 0; i < numImages; ++i)
      {
        String name = files[i];
        String path = dir + name;
        // The hex number after "pages" is the zero based page index
        int tok = name.indexOf("pages");
        int dot = name.indexOf('.', tok+1);
        String hexStr = name.substring(tok+"pages".length(),dot);
        int page = 1;
        boolean isFullPage = true;
        if (!hexStr.isEmpty())
        {  
            page = Integer.parseInt(hexStr, 16);
            page++; // Increment again because we start from 1 and not 0
        }
        // A name containing ".thumbnail." goes to THUMB_INFO, and every other name is a full page.
        if (name.contains(".thumbnail."))
        {
            isFullPage = false;
        }
        boolean isValidPath = FileUtils.checkPathExists(path);

        if (SystemUtils.m_verbose)
        {
            Report.trace("pelvetec",
                         "(iter: " + i + " -- " + name + ") ==" + " page: " + page + "; hex: " + hexStr + "; isFullPage: " 
                         + isFullPage + "\n"
                         + "path: " + path  + "; isValid: " + isValidPath, null);
        }

        if (isValidPath)
        {
          // Each row holds the page number, the rendition name derived from page and kind, and the
          // image width and height, in the column order of
          // PreviewCacheCreator.F_PREVIEW_INFO_COLUMNS.
          String extRenditionName = ExportDocumentPageThread.computeRenditionName(page, isFullPage);
          ImageDataLoader fullSideData = new ImageDataLoader(path);
          boolean loadImageData = fullSideData.readImageData(); // exists is already checked
          // An image whose dimensions cannot be read is skipped and traced, because it may still
          // be being written.
          if (loadImageData)
          {
            Vector row = new IdcVector();
            String width = fullSideData.getWidth();
            String height = fullSideData.getHeight();
            row.add("" + page);
            row.add(extRenditionName);
            row.add(width);
            row.add(height);
            if(isFullPage)
            {
              fullInfo.addRow(row);
            }
            else
            {
              thumbnailInfo.addRow(row);
            }
          }
          else
          {
            Report.trace("pelvetec",
                         "Image date could not be loaded, image might be in process of being created;"
                         + "path: " + path, null);
          }
        } // Valid image found
      } // for each matching file
      
      // Empty sets are still added when every image was skipped, so the counts below can be zero.
      m_binder.addResultSet("PAGE_INFO", fullInfo);
      m_binder.addResultSet("THUMB_INFO", thumbnailInfo);
      
      int numPages = fullInfo.getNumRows();
      int numThumbnails = thumbnailInfo.getNumRows();
      int totImages = numPages + numThumbnails;

      m_binder.putLocal("NumberOfCurrentImage", totImages + "");
      m_binder.putLocal("NumberOfCurrentPages", numPages + "");
      m_binder.putLocal("NumberOfCurrentThumbnails", numThumbnails + "");
    } // if files.count > 0
  }

  /**
  * get exe name
  * @return exe name
  */
  protected String getExeName()
  {
    String exeName;
    // After the type is mapped to a base name, DynTemplateConversions.m_programExtent is appended,
    // so the same code finds the program on each platform.
    if (m_templateType == TEMPLATE_TYPE_BELLEVUE)
    {
      exeName = "dcexport";
    }
    else if (m_templateType == TEMPLATE_TYPE_HCEXPORT)
    {
      exeName = "hcexport";
    }
    else if (m_templateType == TEMPLATE_TYPE_NONE)
    {
      // An untyped template, as used by inline conversion, picks its program from
      // DCUseGUITemplatesForUnspecifiedInline.
      if (m_useGUITemplatesForUnspecifiedInline == true)
      {
        exeName = "dcexport";
      }
      else
      {
        exeName = "hcexport";
      }
    }
    else
    {
      exeName = "htmlexport";
    }
    exeName += DynTemplateConversions.m_programExtent;
    return exeName;
  }

  /**
  * get language id
  * @return language id
  */
  protected String getLanguageID()
  {
    String languageId = "en";

    // Only en, de, es, fr, ja and ko have engine resources. The user's language is tried first,
    // then the system locale, and "en" is used when neither is in the list.
    Object lr = m_service.getLocaleResource(1);
    boolean bUserLocaleLangOK = false;
    if (lr instanceof String)
    {
      String t = (String)lr;
      if (t.equals("en") ||
          t.equals("de") ||
          t.equals("es") ||
          t.equals("fr") ||
          t.equals("ja") ||
          t.equals("ko"))
      {
          languageId = t;
          bUserLocaleLangOK = true;
      }
    }
    // If the user language is not supported, try the system locale
    if (bUserLocaleLangOK == false)
    {
      IdcLocale locale = LocaleResources.getLocale("SystemLocale");
      String t = locale.m_languageId;
      if (t.equals("en") ||
          t.equals("de") ||
          t.equals("es") ||
          t.equals("fr") ||
          t.equals("ja") ||
          t.equals("ko"))
      {
          languageId = t;
      }
    }
    return languageId;
  }

  /**
  * mergeHtmlFormsData
  * @throws DataException
  * @throws ServiceException
  */
  public void mergeHtmlFormsData()
      throws DataException, ServiceException
  {
    DynamicHtml dynHtml = null;
    String inputFilePath = null;
    // The page is loaded with the request's fixed time, so repeated loads in one request agree.
    final long curTime = m_currentTime;
    try
    {
      inputFilePath = m_binder.getLocal("inputFilePath");
      dynHtml = DataLoader.loadDynamicPage(inputFilePath, inputFilePath,
                                          curTime, true, m_service);
    }
    catch (ServiceException e)
    {
      // Load failures go through the service's exception handling and are not thrown directly from
      // here.
      m_service.createServiceException(e, null);
    }

    // Now do the merge
    try
    {
      // A merge failure does not fail the request. It sets StatusCode -1 and a localized
      // StatusMessage and traces the message.
      DataTransformationUtils.mergeInDynamicData(m_workspace, m_binder, dynHtml);
    }
    catch (DataException e)
    {
      String msg = LocaleUtils.encodeMessage(
          "csFileServiceDynamicAppFileError", null, inputFilePath);
      m_binder.putLocal("StatusCode", "-1");
      m_binder.putLocal("StatusMessage", msg);
      msg = LocaleResources.localizeMessage(msg, new ExecutionContextAdaptor());
      Report.trace(null, msg, null);
    }
  }

    /**
     * update conversion cache
     *
     * @throws DataException
     * @throws ServiceException
     */
    public void updateConversionCache()
            throws DataException, ServiceException
    {
        // Do not possess or try to update cache records for inline Contributor module
        if (m_service.isConditionVarTrue("IsForContributorPreview"))
        {
            // Contributor previews keep no cache records, and background previews are recorded by
            // the page-image code, so both return without touching the table.
            return;
        }

        if (m_service.isConditionVarTrue("IsForTemplateEditorPreview"))
        {
            // Template editor previews use the per-client preview table and not the conversion
            // table.
            updatePreviewCache();
            return;
        }
        boolean isBackgroundPreview = DataBinderUtils.getLocalBoolean(m_binder, "isBackgroundPreview", false);
        if (isBackgroundPreview)
        {
            return;
        }
        Date dte = new Date();
        String currentDateStr = LocaleUtils.formatODBC(dte);

        // Need to delete temp output dir, if table is updated or record is inserted
        boolean inTran = false;
        File dir1ToDelete = null;
        File dir2ToDelete = null;
        try
        {
            // doConversion "1" means new output exists and its record must be written. "0" means
            // the cache was served and only its date may be refreshed.
            boolean isNewExport =
                    DataBinderUtils.getBoolean(m_binder, "doConversion", true);
            if (isNewExport)
            {
                // Using webTimeStamp, compute full web path
                String inputFilePath = m_binder.getLocal("WebLayoutFileName");
                if (inputFilePath == null)
                {
                    inputFilePath = m_binder.getLocal("inputFilePath");
                }
                // These reuse timestamps stored earlier in the request where present, so the
                // record holds the same values the cache check compared.
                long inputTS = getLastModifiedTimestamp("inputTS",
                        inputFilePath);

                String templateFilePath = m_binder.getLocal("templateFilePath");
                long templateTS = getLastModifiedTimestamp("templateTS",
                        templateFilePath);

                // Always register SCDTemplate filepaths as unused
                long SCDTemplateTS = -1;

                String layoutFilePath = m_binder.getLocal("layoutFilePath");
                long layoutTS = getLastModifiedTimestamp("layoutTS",
                        layoutFilePath);
                // The transaction starts before the directory swap, so a failure after the swap
                // still rolls back the record changes.
                m_workspace.beginTran();
                inTran = true;
                String tempDir =
                        (String) m_service.getCachedObject("TempConversionOutputDir");
                if (tempDir != null && tempDir.length() > 0)
                {
                    // The expired name comes from the working directory minus its trailing slash,
                    // so "/w/doc~temp5/" becomes "/w/doc~temp5@expired/".
                    String expireDir = tempDir.substring(0, tempDir.length() - 1) +
                            "@expired/";
                    String curOutputDir = m_binder.getLocal("outputDirectory");
                    File fOutputDir = new File(curOutputDir);
                    File fTempDir = new File(tempDir);
                    File fExpireDir = new File(expireDir);
                    // Clear cached temp directory
                    m_service.setCachedObject("TempConversionOutputDir", "");

                    dir1ToDelete = fTempDir;
                    boolean success = true;
                    if (fOutputDir.exists())
                    {
                        success = false;
                        // The current output is moved aside, with up to three tries. After a
                        // failed try the expire directory is deleted and the code waits 100, 200
                        // and then 300 ms before trying again.
                        for (int i = 0; i < 3; ++i)
                        {
                            fOutputDir.renameTo(fExpireDir);
                            if (!fOutputDir.exists())
                            {
                                success = true;
                                break;
                            }
                            // If we failed to rename it, remove the expire directory and try again.
                            DynConverterUtils.infoLogThisFileDelete("updateConversionCache1", fExpireDir);
                            FileUtils.deleteDirectory(fExpireDir, true);
                            Thread.sleep((1 + i) * 100);
                        }
                    }
                    if (!success)
                    {
                        String msg = LocaleUtils.encodeMessage("syUnableToRename", null, curOutputDir, expireDir);
                        throw new ServiceException(msg);
                    }
                    dir2ToDelete = fExpireDir;
                    // The working directory then takes the output directory's name. If the output
                    // directory still does not exist afterwards, the rename has failed.
                    fTempDir.renameTo(fOutputDir);

                    if (!fOutputDir.exists())
                    {
                        String msg = LocaleUtils.encodeMessage("syUnableToRename", null, tempDir, curOutputDir);
                        throw new ServiceException(msg);
                    }
                    // The temp directory was moved into place, so it is not deleted
                    dir1ToDelete = null;
                }
                Properties sumProps = new Properties();

                // Get size of outputDir, to be stored in db
                sumProps = DynConverterUtils.getConversionSumValues(m_workspace);
                long totalCached =
                        Long.parseLong(sumProps.getProperty("dTotalCached"));
                long totalFiles =
                        Long.parseLong(sumProps.getProperty("dTotalFiles"));

                boolean conversionExists = false;

                DataBinder binder = new DataBinder();
                String conversionKey = getConversionKey();
                binder.putLocal("dConversionKey", conversionKey);
                // The cached record is dropped so the next reader sees the row written below and
                // not the old one.
                removeConversionRecordFromCache(conversionKey);
                ResultSet rset = m_workspace.createResultSet("QhtmlConversions",
                        binder);
                if (rset != null && rset.isRowPresent())
                {
                    conversionExists = true;
                }

                long currentOutputDirSize = 0;
                // Size totals are tracked only for non-page-image conversions. Page images store a
                // size of 0.
                if (m_templateType != TEMPLATE_TYPE_PAGE_IMAGES)
                {
                    String outputDirectory = m_binder.getLocal("outputDirectory");
                    String oldOutputDirSize =
                            m_binder.getLocal("oldOutputDirSize");
                    currentOutputDirSize = DynConverterUtils.getOutputDirSize(outputDirectory);

                    // Update size in sum information table.
                    if (conversionExists)
                    {
                        // An existing conversion adds only the size change, for example 500 - 300
                        // = +200 bytes. A new one adds its full size and one to the file count.
                        totalCached += (currentOutputDirSize -
                                Long.parseLong(oldOutputDirSize));
                    }
                    else
                    {
                        totalCached += currentOutputDirSize;
                        ++totalFiles;
                    }
                    sumProps.clear();
                    sumProps.put("dTotalCached", String.valueOf(totalCached));
                    sumProps.put("dTotalFiles", String.valueOf(totalFiles));
                    sumProps.put("dLastAccessed", currentDateStr);
                    sumProps.put("dLastKey", conversionKey);
                    DynConverterUtils.setConversionSumValues(m_workspace, sumProps);
                    // End of update sum information
                }
                // Update or insert new conversion record
                DataBinder conversionBinder = new DataBinder();
                conversionBinder.putLocal("dConversionKey", conversionKey);
                conversionBinder.putLocal("dOutputFile",
                        m_binder.getLocal("outputRelativePath"));
                conversionBinder.putLocal("dConversionDate", currentDateStr);
                // The timestamps are stored as decimal strings, matching the string comparison in
                // testConversionRecordDateEquality. Templates and layouts that are not used are
                // stored as "-1".
                conversionBinder.putLocal("dVaultTimeStamp",
                        String.valueOf(inputTS));
                conversionBinder.putLocal("dDependencyKey",
                        String.valueOf(templateTS));
                conversionBinder.putLocal("dDependencyKeyLayout",
                        String.valueOf(layoutTS));
                conversionBinder.putLocal("dDependencyKeySCD",
                        String.valueOf(SCDTemplateTS));
                conversionBinder.putLocal("dOutputFileSize",
                        String.valueOf(currentOutputDirSize));

                if (conversionExists)
                {
                    // Replace existing record
                    m_workspace.execute("UhtmlConversion", conversionBinder);
                }
                else
                {
                    // Insert new conversion table record
                    m_workspace.execute("IhtmlConversion", conversionBinder);
                }
            }
            else
            {
                // Conversion is not being created or modified; only refresh the date.
                String conversionKey = getConversionKey();
                // The date is refreshed only when this request read the record from the database.
                // A record served from the temporary cache leaves the table unchanged.
                if (isFreshConversionRecord(conversionKey, m_binder))
                {
                    DataBinder updateBinder = new DataBinder();
                    updateBinder.putLocal("dConversionKey", conversionKey);
                    updateBinder.putLocal("dConversionDate", currentDateStr);
                    m_workspace.execute("UhtmlConversionDate", updateBinder);
                }
            }
            if (inTran)
            {
                // The flag is cleared before the commit, so the finally block never rolls back a
                // commit that was attempted.
                inTran = false;
                m_workspace.commitTran();
            }
        }
        catch (Throwable t)
        {
            // Any error, including interruption of the retry sleep, is traced and rethrown as a
            // ServiceException.
            Report.trace("pelvetec", null, t);
            throw new ServiceException(t);
        }
        finally
        {
            // Cleanup always runs. The transaction is rolled back if it was not committed, the
            // unused working directory is deleted, and the moved-aside old output is deleted.
            if (inTran)
            {
                m_workspace.rollbackTran();
            }
            if (dir1ToDelete != null)
            {
                DynConverterUtils.infoLogThisFileDelete("updateConversionCache2", dir1ToDelete);
                FileUtils.deleteDirectory(dir1ToDelete, true);
            }
            if (dir2ToDelete != null)
            {
                DynConverterUtils.infoLogThisFileDelete("updateConversionCache3", dir2ToDelete);
                FileUtils.deleteDirectory(dir2ToDelete, true);
            }
        }
    }

  /**
  * sanitize output
  */
  public void sanitizeOutput()
  {
    // Removes the locals this chain uses internally before the response is returned.
    String[] keysToRemove = { "TemplateType", "SCDTemplateTS",
        "conversionCacheKey", "outputDirectory", "doConversion",
        "IsQueryObjectPersistent", "oldOutputDirSize", "layoutTS",
        "convOutputDirectory", "templateTS", "layoutName",
        "convOutputFilePath", "inputFilePath", "WebLayoutFileName",
        "computedOutputExtension",
        "itrImageRule",
        "exportPathRoot", "computeAbsoluteUrl", "outputRelativePath",
        "outputFileName", "outputRelativeWebDir", "outputFullFileName",
        "inputTS", "templateName", "templateFilePath" };
    for (int i = 0; i < keysToRemove.length; i++)
    {
      String key = keysToRemove[i];
      m_binder.removeLocal(key);
    }
  }

  /**
  * get conversion key
  * @return conversion key
  * @throws DataException
  */
  public String getConversionKey()
    throws DataException
  {
    // Requires templateName and layoutName locals, which setTemplateConversionInfo sets.
    String conversionKey = null;
    String templateName = m_binder.getLocal("templateName");
    String layoutName = m_binder.getLocal("layoutName");
    boolean isExternal =
      StringUtils.convertToBool(m_binder.getLocal("isExternal"), false);
    if (isExternal)
    {
      // External keys join collection ID and search key with "~", for example "coll~key~T1".
      String collectionID = m_binder.get("sCollectionID");
      String externalKey = m_binder.get("VdkVgwKey");
      conversionKey = collectionID + '~' + externalKey;
      if (!templateName.equals(""))
      {
          conversionKey += '~' + templateName;
      }
      if (!layoutName.equals(""))
      {
          conversionKey += '~' + layoutName;
      }
    }
    else
    {
      String docID;
      // A contributor preview reads dID from locals. Otherwise dID comes from the result sets,
      // since the document row holds it.
      if (m_service.isConditionVarTrue("IsForContributorPreview"))
      {
        docID = m_binder.getLocal("dID");
      }
      else
      {
        docID = m_binder.getFromSets("dID");
      }
      // dID 42 with template "T1" and no layout gives "local~42~T1". Blank names add nothing, so a
      // change of template gives a different key and a separate cache record.
      conversionKey = "local~" + docID;
      if (!templateName.equals(""))
      {
          conversionKey += '~' + templateName;
      }
      if (!layoutName.equals(""))
      {
          conversionKey += '~' + layoutName;
      }
    }
    return conversionKey;
  }

  /**
  * For content checkin preview
  * @throws DataException
  * @throws ServiceException
  */
  public void checkPreviewCache()
    throws DataException, ServiceException
  {
    DataBinder binder = new DataBinder();
    String clientId = m_binder.getLocal("clientId");
    // Preview records are kept per client, so a request without clientId is rejected.
    if (clientId == null || clientId.equals(""))
    {
      String msg = LocaleUtils.encodeMessage(
        "csCheckPreviewCacheFailedNoClientId", null);
      throw new ServiceException(msg);
    }
    binder.putLocal("dClientId", clientId);
    String conversionKey = getConversionKey();
    binder.putLocal("dConversionKey", conversionKey);
    ResultSet convResultSet = m_workspace.createResultSet(
        "QhtmlConversionPreviews", binder);
    if (convResultSet == null || !convResultSet.isRowPresent())
    {
      return; // ok
    }
    FieldInfo[] info = ResultSetUtils.createInfoList(convResultSet,
        new String[] {"dOutputFile", "dConversionDate"}, true);
    // The stored relative path is appended directly to WeblayoutDir to give the absolute path.
    String dbOutputFilePath = SharedObjects.getEnvironmentValue("WeblayoutDir") +
      convResultSet.getStringValue(info[0].m_index);
    boolean isExternal = StringUtils.convertToBool(m_binder.getLocal("isExternal"), false);
    if (!isExternal)
    {
      // check if the content item is checked out and checked back in
      // previously previewed web file is removed
      String actualOutputFilePath = m_binder.getLocal("outputFilePath");
      // If the stored output differs from the current output path (compared case-insensitively),
      // the old output directory is deleted when it still exists, and the method returns.
      if (!dbOutputFilePath.equalsIgnoreCase(actualOutputFilePath))
      {
        File file = new File(dbOutputFilePath);
        if (file.exists())
        {
          String oldOutputDir = FileUtils.getDirectory(dbOutputFilePath);
          File oldOutputFile = new File(oldOutputDir);
          DynConverterUtils.infoLogThisFileDelete("checkPreviewCache1", oldOutputFile);
          FileUtils.deleteDirectory(oldOutputFile, true);
        }
        return; // no expired file to delete. Already removed old one
      }
    }

    String outputDirectory = m_binder.getLocal("outputDirectory");
    File outputDirFile = new File(outputDirectory);
    // Nothing is deleted when the current output directory or file is already gone.
    if (!outputDirFile.exists())
    {
      return; // converted file has been removed from cache, no expired file to delete
    }
    // checked in file on disk has been removed from cache
    String outputFilePath = m_binder.getLocal("outputFilePath");
    File outputFile = new File(outputFilePath);
    if (!outputFile.exists())
    {
      return; // already removed on disk, no expired file to delete
    }

    // When the stored and current outputs match, that directory is deleted, so the new preview
    // conversion starts empty.
    File file = new File(dbOutputFilePath);
    if (file.exists())
    {
      String oldOutputDir = FileUtils.getDirectory(dbOutputFilePath);
      File oldOutputFile = new File(oldOutputDir);
      DynConverterUtils.infoLogThisFileDelete("checkPreviewCache2", oldOutputFile);
      FileUtils.deleteDirectory(oldOutputFile, true);
    }
  }

  /**
  * For content checkin preview
  * @throws DataException
  * @throws ServiceException
  */
  public void updatePreviewCache()
    throws DataException, ServiceException
  {
    Date dte = new Date();
    String currentDateStr = LocaleUtils.formatODBC(dte);

    boolean conversionExists = false;
    DataBinder binder = new DataBinder();
    String clientId = m_binder.getLocal("clientId");
    // Like checkPreviewCache, this needs clientId because the preview table is keyed by client.
    if (clientId == null || clientId.equals(""))
    {
      String msg = LocaleUtils.encodeMessage(
        "csUpdatePreviewCacheFailedNoClientId", null);
      throw new ServiceException(msg);
    }
    binder.putLocal("dClientId", clientId);
    String conversionKey = getConversionKey();
    binder.putLocal("dConversionKey", conversionKey);

    // update/insert conversion table
    boolean inTran = false;
    try
    {
      boolean isNewExport = StringUtils.convertToBool(
        m_binder.getLocal("doConversion"), true);
      // A new preview inserts or replaces the record for this client and key inside a transaction.
      if (isNewExport)
      {
        DataBinder conversionBinder = new DataBinder();
        conversionBinder.putLocal("dClientId", clientId);
        conversionBinder.putLocal("dConversionKey", conversionKey);
        conversionBinder.putLocal("dOutputFile",
          m_binder.getLocal("outputRelativePath"));
        conversionBinder.putLocal("dConversionDate", currentDateStr);

        m_workspace.beginTran();
        inTran = true;
        ResultSet rset = m_workspace.createResultSet(
            "QhtmlConversionPreviews", binder);
        if (rset != null && rset.isRowPresent())
        {
            conversionExists = true;
        }
        if (conversionExists)
        {
          // replace existing record
          m_workspace.execute("UhtmlConversionPreview", conversionBinder);
        }
        else
        {
          // insert new conversion table record
          m_workspace.execute("IhtmlConversionPreview", conversionBinder);
        }
      }
      else
      {
        // A reused preview has its date refreshed by client ID alone, with no key, and no
        // transaction is used.
        DataBinder updateBinder = new DataBinder();
        updateBinder.putLocal("dClientId", clientId);
        updateBinder.putLocal("dConversionDate", currentDateStr);
        m_workspace.execute("UhtmlConversionPreviewDate", updateBinder);
      }
      if (inTran)
      {
        m_workspace.commitTran();
      }
    }
    catch (Exception e)
    {
      // Any failure rolls back a started transaction and is rethrown as a ServiceException.
      if (inTran)
      {
        m_workspace.rollbackTran();
      }
      throw new ServiceException(e);
    }
  }

  /**
  * clear preview cache
  * @throws DataException
  * @throws ServiceException
  */
  public void clearPreviewCache()
    throws DataException, ServiceException
  {
    disableSendFile();
    String clientId = m_binder.getLocal("clientId");
    // Removes the preview records for this client. Without a client ID the request fails, so it
    // can never clear every client's records.
    if (clientId != null && !clientId.equals(""))
    {
      DynConverterUtils.deleteExpiredConversionPreviews(m_workspace, clientId);
    }
    else
    {
      String msg = LocaleUtils.encodeMessage(
          "csClearPreviewCacheFailedNoClientId", null);
      throw new ServiceException(msg);
    }
  }

  /**
  * get gallery info
  * @throws DataException
  * @throws ServiceException
  */
  public void getGalleryInfo()
      throws DataException, ServiceException
  {
    disableSendFile();
    String imagesDir = DirectoryLocator.getImagesDirectory();
    // Languages in the list below have no gallery of their own and use the English one.
    String languageId = (String)m_service.getLocaleResource(1);

    // convert language id to non-trans id if necessary
    if (languageId.equalsIgnoreCase("chs") ||
        languageId.equalsIgnoreCase("cht") ||
        languageId.equalsIgnoreCase("it") ||
        languageId.equalsIgnoreCase("nl") ||
        languageId.equalsIgnoreCase("pt") ||
        languageId.equalsIgnoreCase("zh.cn") ||
        languageId.equalsIgnoreCase("zh.tw") ||
        languageId.equalsIgnoreCase("pt.br"))
    {
      languageId = "en"; // default to English
    }
    String galleryDir = DynConverterUtils.catPaths(imagesDir, "gallery/" + languageId + "/");
    String fileName = "GalleryInfo.hda";

    // serialize the binder
    ResourceUtils.serializeDataBinder(galleryDir, fileName, m_binder, false, false);
  }

  /**
  * get gallery image
  * @throws DataException
  * @throws ServiceException
  */
  public void getGalleryImage()
      throws DataException, ServiceException
  {
    FileService fileService = (FileService)m_service;
    fileService.setSendFile(true);

    String tokenPath = m_binder.get("tokenPath");
    // A blank tokenPath returns without choosing a file.
    if (tokenPath == null || tokenPath.equals(""))
    {
        return;
    }

    PageMerger pageMerger = m_service.getPageMerger();
    try
    {
      pageMerger = new PageMerger(m_binder, m_service);
      // The path may contain script and is evaluated before the check, so the check applies to the
      // resolved path.
      tokenPath = pageMerger.evaluateScriptReportError(tokenPath);
    }
    catch (Exception e)
    {
        String msg = LocaleUtils.encodeMessage("csDynHTMLSystemExecutionError", null);
        throw new ServiceException(msg);
    }
    String galleryDir = DynConverterUtils.catPaths(DirectoryLocator.getImagesDirectory(), "gallery/");
    try
    {
      // Both paths are canonicalized and the gallery root gets a trailing separator, so a path
      // such as ".../gallery/../x.png", or a sibling like "galleryX", fails the prefix test.
      String galleryRoot = new File(galleryDir).getCanonicalPath() + File.separator;
      if (!new File(tokenPath).getCanonicalPath().startsWith(galleryRoot))
      {
        throw new ServiceException(LocaleUtils.encodeMessage("csDynHTMLSystemExecutionError", null));
      }
    }
    catch (IOException e)
    {
      throw new ServiceException(e);
    }
    fileService.setFile(tokenPath);
    String downloadName = FileUtils.getName(tokenPath);
    m_binder.putLocal("filename", downloadName);
    fileService.setDownloadName(downloadName);
    String extension = FileUtils.getExtension(tokenPath);
    // The MIME type comes from the extension, so "png" becomes "image/png".
    String format = "image/" + extension;
    fileService.setDownloadFormat(format);
  }


  /**
  * get font names
  * @throws DataException
  * @throws ServiceException
  */
  public void getFontNames()
    throws DataException, ServiceException
  {
    disableSendFile();
    Vector cmdLine = new Vector();
    String fontListProgramPath = DynConverterUtils.catPaths(DynTemplateConversions.m_filterDir,
            "fontlist" + DynTemplateConversions.m_programExtent);
    File exeFile = new File(fontListProgramPath);
    if (!exeFile.exists())
    {
      String msg = LocaleUtils.encodeMessage("csNoFontListProgram",
          null, fontListProgramPath);
      throw new ServiceException(msg);
    }
    cmdLine.addElement(fontListProgramPath);

    // check for internal rendering
    boolean internalRendering =
      SharedObjects.getEnvValueAsBoolean("DCPreferOITRendering", false);
    if (internalRendering)
    {
      // -i asks the font list program for internal rendering when DCPreferOITRendering is set.
      cmdLine.addElement("-i");
    }

    boolean isUnix = DynTemplateConversions.m_isUnix;
    String[] environment = DynTemplateConversions.buildEnvironment();
    // On Windows the SystemRoot variable of this process is added to the built environment.
    if (!isUnix)
    {
      // Add the one Windows System Property in use
      String systemRoot = "SystemRoot=" + System.getenv("SystemRoot");
      String[] newenv = new String[environment.length + 1];
      System.arraycopy(environment, 0, newenv, 0, environment.length);
      newenv[environment.length] = systemRoot;
      environment = newenv;
    }
    String taskName = "fontlist";
    TaskInfo taskInfo = new TaskInfo(taskName, cmdLine, null);
    taskInfo.m_traceSubject = "pelvetec";
    taskInfo.m_idleTimeout = 10;
    // The limit in minutes is converted to milliseconds, so the default of 3 gives 180000 ms.
    taskInfo.m_timeout = m_conversionTimeLimitInMinutes * 60 * 1000;
    taskInfo.m_environment = environment;
    taskInfo.m_workingDir = DynTemplateConversions.m_filterDir;
    TaskMonitor.addToQueue(taskInfo);

    // wait for the process to finish
    synchronized(taskInfo)
    {
      // Waits on the task object in 10-second steps until the task finishes or the server stops.
      // Interruptions are logged only in verbose mode and the wait goes on.
      while(!taskInfo.m_isFinished && !SystemUtils.m_isServerStopped)
      {
        try
        {
          taskInfo.wait(10*1000);
        }
        catch (InterruptedException ignore)
        {
          if(SystemUtils.m_verbose)
          {
            Report.debug("pelvetec", null, ignore);
          }
        }
      }
    }

    if(taskInfo.m_status == TaskInfo.STATUS.SUCCESS)
    {
      try
      {
        // On success the program's output is read as serialized binder data straight into the
        // request binder.
        String fontInfo = taskInfo.m_output;
        BufferedReader rBufferedReader =
          new BufferedReader(new BufferedReader(new StringReader(fontInfo)));
        m_binder.receive(rBufferedReader);
        return;
      }
      catch (IOException e)
      {
        String msg = LocaleUtils.encodeMessage(
          "csFailedToRetrieveFontNames", null);
        throw new ServiceException(msg);
      }
    }
    else if(taskInfo.m_status == TaskInfo.STATUS.TIMEOUT)
    {
      String msg = LocaleUtils.encodeMessage(
        "csProcessTimedOut", null, "fontlist");
      throw new ServiceException(msg);
    }

    String outmsg = taskInfo.m_output;
    // Failure output containing "%%token%%" becomes that localized error. Other output is reported
    // before the generic csFailedToRetrieveFontNames is raised.
    if(outmsg.length() > 0)
    {
        String errtoken = getErrorToken(outmsg);
        if(errtoken != null)
        {
            throw new ServiceException(LocaleUtils.encodeMessage(errtoken, null));
        }
        SystemUtils.reportError(0, outmsg);
    }
    String msg = LocaleUtils.encodeMessage( "csFailedToRetrieveFontNames", null);
    throw new ServiceException(msg);
  }

  /**
  * set docID
  * @throws DataException
  * @throws ServiceException
  */
  public void setDocID()
    throws DataException, ServiceException
  {
    String sampleDocName = m_binder.getLocal("dDocName");
    // A preview needs a sample content ID in dDocName.
    if (sampleDocName == null || sampleDocName.equals(""))
    {
      String msg = LocaleUtils.encodeMessage("csDynConvPreviewNoSample", null);
      throw new DataException(msg);
    }

    ResultSet rset;
    // get sample doc ID
    DataBinder binder = new DataBinder();
    binder.putLocal("dDocName", sampleDocName);
    // The sample's latest released revision is used. Without one the request fails with
    // csDynConvPreviewSampleNotExist.
    rset = m_workspace.createResultSet("QlatestReleasedIDByName", binder);
    if (rset == null || !rset.isRowPresent())
    {
      String msg = LocaleUtils.encodeMessage(
          "csDynConvPreviewSampleNotExist", null);
      throw new DataException(msg);
    }
    int docIDIndex = ResultSetUtils.getIndexMustExist(rset, "dID");
    String docID = rset.getStringValue(docIDIndex);
    binder.putLocal("dID", docID);
    rset = m_workspace.createResultSet("QdocInfo", binder);
    binder.addResultSet("DOC_INFO", rset);

    // check sample doc status
    FieldInfo[] fi = ResultSetUtils.createInfoList(rset,
        new String[] {"dSecurityGroup", "dStatus", "dExtension"}, true);
    String status = rset.getStringValue(fi[1].m_index);
    // Deleted and expired samples are rejected with separate messages.
    if (status.equalsIgnoreCase("DELETED"))
    {
      String msg = LocaleUtils.encodeMessage(
          "csDynConvPreviewSampleDelete", null);
      throw new ServiceException(msg);
    }
    else if (status.equalsIgnoreCase("EXPIRED"))
    {
      String msg = LocaleUtils.encodeMessage(
          "csDynConvPreviewSampleExpired", null);
      throw new ServiceException(msg);
    }
    // Only the dID goes back into the request. The DOC_INFO set stays on the local binder.
    m_binder.putLocal("dID", docID);
  }

  /**
   * Retrieve and return forcedconversion data, if it exists, in
   * outputFilePath, otherwise return null.  Cache forcedconversion
   * DataBinder data in memory for the metadata timeout period
   * @param outputDirectory outputDirectory to check for forcedconversion.hda
   * @param isMismatchedDoc if there was a mismatch on template/layout timestamp
   * @return DataBinder if forcedconversion data exists, otherwise null
   * @throws ServiceException
   */
  protected DataBinder checkForForcedConversionData(String outputDirectory,
      boolean isMismatchedDoc)
    throws ServiceException
  {
    // outputDirectory must end with a separator, since the file name is appended directly. A
    // missing file has lastModified 0 and returns null.
    String path = outputDirectory + "forcedconversion.hda";
    File f = new File(path);
    long lastModified = f.lastModified();
    if (lastModified <= 0)
    {
      return null;
    }
    // Attempt to cache forcedconversion.hda data and only reload it
    // if have an inconsistency with it's in-memory representation.
    String id = "conversionoutputdir://" + outputDirectory;
    final long curTime = m_currentTime;
    ResourceCacheInfo cacheInfo = ResourceCacheState.getTemporaryCache(id, curTime);
    boolean useCache = false;
    DataBinder result = null;
    if (cacheInfo  != null &&
        cacheInfo.m_resourceObj instanceof DataBinder)
    {
      // Cache hit.  Attempt to use it.
      if (cacheInfo.m_lastLoaded == lastModified)
      {
        useCache = true;
        result = (DataBinder)cacheInfo.m_resourceObj;
      }
    }
    // Determine if cache has been disabled.  If not, then perform load/cache again
    if (!useCache && !SharedObjects.getEnvValueAsBoolean(
        "DisableKeepingForcedConversions", false))
    {
      DataBinder data = new DataBinder();
      if (ResourceUtils.serializeDataBinder(outputDirectory,
          "forcedconversion.hda", data,
          false, false))
      {
        cacheInfo = new ResourceCacheInfo(id, "DataRecord", path);
        cacheInfo.m_lastLoaded = lastModified;
        cacheInfo.m_size = 0;
        cacheInfo.m_resourceObj = data;
        ResourceCacheState.addTimedTemporaryCache(id, cacheInfo, curTime);
        String webDir = SharedObjects.getEnvironmentValue("WeblayoutDir");
        // Data without outputRelativePath is cached but not returned. With it, outputFilePath is
        // resolved against WeblayoutDir and stored in the cached binder for later reuse.
        String relativePath = data.getLocal("outputRelativePath");
        if (relativePath != null)
        {
          String outputPath = FileUtils.getAbsolutePath(webDir, relativePath);
          data.putLocal("outputFilePath", outputPath);
          result = data;
        }
      }
    }
    return result;
  }

  /**
  * get last modified timestamp
  * @param key key value
  * @param path resource path
  * @return long value of last modified timestamp
  */
  public long getLastModifiedTimestamp(String key, String path)
  {
    // Returns -1 for an empty path, matching the "-1" stored for templates and layouts that are
    // not used.
    if (path == null || path.length() == 0)
        return -1;
    String curTsStr = m_binder.getLocal(key);
    // A value already in the binder is parsed and reused, so one request uses one timestamp per
    // key. The key must hold a number.
    if (curTsStr != null && curTsStr.length() > 0)
    {
      return Long.parseLong(curTsStr);
    }
    else
    {
      File f = new File(path);
      // A missing file gives 0, which is stored and returned like any other timestamp.
      long curTs = f.lastModified();
      m_binder.putLocal(key, "" + curTs);
      return curTs;
    }
  }

  /**
  * get conversion record
  * @param key key value
  * @param callData call data binder
  * @return DataResultSet result set data
  * @throws DataException
  */
  public DataResultSet getConversionRecord(String key,
    DataBinder callData)
    throws DataException
  {
    final long curTime = m_currentTime;
    String id = "conversionrecord://" + key;
    // Records are cached per key for a limited time, measured from the request's fixed time.
    ResourceCacheInfo cacheInfo = ResourceCacheState.getTemporaryCache(id, curTime);
    if (cacheInfo != null && cacheInfo.m_resourceObj != null &&
        cacheInfo.m_resourceObj instanceof DataResultSet)
    {
      // cached record is available, return it
      return (DataResultSet)cacheInfo.m_resourceObj;
    }

    // mark that the record was read from the database in this request
    callData.putLocal(key + ":isFreshRecord", "1");

    Properties data = new Properties();
    data.put("dConversionKey", key);
    PropParameters params = new PropParameters(data);
    ResultSet rset = m_workspace.createResultSet("QhtmlConversions", params);
    // Only a found record is copied and cached. A missing record is not cached, so the next
    // request queries again.
    if (rset != null && !rset.isEmpty())
    {
      // conversion record is found in table, stored in cache
      DataResultSet drset = new DataResultSet();
      drset.copy(rset);
      cacheInfo = new ResourceCacheInfo(id, "DataRecord", null);
      cacheInfo.m_size = 0;
      cacheInfo.m_resourceObj = drset;
      ResourceCacheState.addTimedTemporaryCache(id, cacheInfo, curTime);
      return drset;
    }
    else
    {
      return null;
    }
  }

  /**
  * remove conversion record from cache
  * @param key key value
  */
  public void removeConversionRecordFromCache(String key)
  {
    // Uses the same cache ID format as getConversionRecord.
    String id = "conversionrecord://" + key;
    ResourceCacheState.removeTemporaryCache(id);
  }

  /**
  * test conversion record date equality
  * @param drset result set data
  * @param fieldIndex index value
  * @param val long value
  * @param key key value
  * @param callData call data binder
  * @return whether the date is equal in conversion record and given value
  * @throws DataException
  */
  public boolean testConversionRecordDateEquality(
    DataResultSet drset, int fieldIndex, long val, String key, DataBinder callData)
    throws DataException
  {
    // Compares decimal strings. If the cached record says "100" and the file now says "200", the
    // record is reread from the database once, and a row another server updated to "200" then
    // matches.
    String valStr = "" + val;
    String cmpStr = drset.getStringValue(fieldIndex);
    if (cmpStr.equals(valStr))
    {
      return true;
    }
    // if the record was not yet read from the database, reload it
    String isFreshRecordKey = key + ":isFreshRecord";
    // At most one reread per key per request. After a database read, any mismatch is final.
    if (callData.getLocal(isFreshRecordKey) != null)
    {
      // the record was already read from the database
      return false;
    }
    callData.putLocal(isFreshRecordKey, "1");
    // force to read the latest conversion record
    removeConversionRecordFromCache(key);
    drset = getConversionRecord(key, callData);
    if (drset != null && !drset.isEmpty())
    {
      cmpStr = drset.getStringValue(fieldIndex);
      return cmpStr.equals(valStr);
    }
    else
    {
      return false;
    }
  }

  /**
  * check whether the input string is fresh conversion record
  * @param key key value
  * @param callData call data binder
  * @return whether the input string is fresh conversion record
  */
  public boolean isFreshConversionRecord(String key, DataBinder callData)
  {
    String isFreshRecordKey = key + ":isFreshRecord";
    // True only after a database read in this request, and that gates updateConversionCache's date
    // refresh.
    if (callData.getLocal(isFreshRecordKey) != null)
    {
      return true;
    }
    // record not fetched before
    return false;
  }

  /**
  * process checkin ARCHIVE
  * @throws ServiceException
  * @throws DataException
  */
  public void processCheckinArchive()
    throws ServiceException, DataException
  {
    ServiceHandler checkinHandler =
      m_service.getHandler("ArchiveCheckinHandler");
    // Runs only when an archive check-in handler is available. Otherwise the action does nothing.
    if (checkinHandler != null)
    {
      String inDate = m_binder.getLocal("dInDate");
      // Missing check-in and creation dates default to the current time in ODBC format.
      if (inDate == null || inDate.length() == 0)
      {
        m_binder.putLocal("dInDate", LocaleUtils.formatODBC(new Date()));
      }
      String createDate = m_binder.getLocal("dCreateDate");
      if (createDate == null || createDate.length() == 0)
      {
        m_binder.putLocal("dCreateDate", LocaleUtils.formatODBC(new Date()));
      }
      checkinHandler.executeAction("processCheckinArchive");
    }
  }

  /**
  * get error token
  * @param msg message text
  * @return token value
  */
  protected String getErrorToken(String msg)
  {
    // "Error %%csBad%% here" gives "csBad". A message with a single "%%" or none gives null.
    int tokstart = msg.indexOf("%%");
    if(tokstart != -1)
    {
        tokstart += 2;
        int tokend = msg.indexOf("%%", tokstart);
        if(tokend != -1)
        {
            return msg.substring(tokstart, tokend);
        }
    }
    return null;
  }

  /**
  * check whether it has redundant conversion
  * @param conversionType conversion type id
  * @return whether it has redundant conversion
  * @throws DataException
  * @throws ServiceException
  */
  protected boolean checkForRedundantConversion(int conversionType)
      throws DataException, ServiceException
  {
    boolean bRedundant = false;
    // For standard conversions, the working directory's name up to and including "~temp" is the
    // prefix. "doc~temp12345" gives "doc~temp", and a name starting with "~temp" gives no prefix.
    if (m_templateType != TEMPLATE_TYPE_PAGE_IMAGES)
    {
      String tempDir = (String) m_service.getCachedObject("TempConversionOutputDir");
      if (tempDir != null && tempDir.length() > 0)
      {
        // compute the "startswith" string
        File f = new File(tempDir);
        String s = f.getName();
        int n = s.indexOf("~temp");
        // Do not compute a prefix string that is only ~temp
        if (n != -1 && n != 0)
        {
          s = s.substring(0, n + 5);
          ExistingTempDirFileFilter etdff =
            new ExistingTempDirFileFilter(s);
          File parentDir = f.getParentFile();
          if (parentDir != null)
          {
            // Any sibling directory with that prefix modified within the time limit counts as an
            // export still running.
            File[] existingTempDirs = parentDir.listFiles(etdff);
            if (existingTempDirs != null && existingTempDirs.length > 0)
            {
              bRedundant = true;
            }
          }
        }
      }
    }
    else
    {
      String outputDirectory = m_binder.getLocal("convOutputDirectory");
      // For page images the converter utilities decide whether an export is running. If one is,
      // the current cache status goes into the response.
      bRedundant = ConverterUtils.isPageImageExportInProgress(outputDirectory);
      if (bRedundant)
      {
        computeImageCacheStatus();
      }
    }
    return bRedundant;
  }

  /**
   * Reads m_currentTime and m_conversionTimeLimitInMinutes from the enclosing handler, so it
   * belongs to one request.
   */
  class ExistingTempDirFileFilter implements FileFilter
  {
    String m_prefix;

    ExistingTempDirFileFilter(String prefix)
    {
      m_prefix = prefix;
    }

    @Override
    public boolean accept(File f)
    {
      if (f.isDirectory())
      {
        String dirname = f.getName();
        if (dirname.startsWith(m_prefix))
        {
          long modtime = f.lastModified();
          // With a 3-minute limit the timeout is 180000 ms. A directory modified 60000 ms ago is
          // accepted, and one modified 200000 ms ago is not.
          long delta = m_currentTime - modtime;
          long timeout = m_conversionTimeLimitInMinutes * 60l * 1000l;
          if (delta < timeout)
          {
            return true;
          }
        }
      }
      return false;
    }
  }

  /**
   * Check feature level to decide between old and new content access.
   */
  public static boolean isContentAccessOld()
  {
    boolean result = true;
    // Returns false when the ContentAccess feature is absent or its level check passes, and true
    // otherwise.
    if(Features.getLevel("ContentAccess")== null ||
      Features.checkLevel("ContentAccess","8.3.5.5723"))
    {
      result = false;
    }
    return result;
  }

  /**
   * Puts the cookies from the current request into the dcEditorCookies result set
   */
  public void prepareDCEditorLaunch()
  {
    // The request's HTTP_COOKIE header becomes the dcEditorCookies result set, so the editor
    // launch page can pass the cookies on.
    String cookie = m_binder.getEnvironmentValue( "HTTP_COOKIE" );
    DataResultSet drset = putCookiesIntoResultSet(cookie);
    m_binder.addResultSet("dcEditorCookies", drset);
  }

  /**
   * Puts cookies (http text) into a DataResultSet
   * @param cookie the cookie header, e.g. " ; cookieA=valueA ; cookieB=valueB"
   * @return the 'cookie' in resultset format
   */
  public DataResultSet putCookiesIntoResultSet(String cookie)
  {
    String fields[] = {"name", "value"};
    DataResultSet drset = new DataResultSet(fields);

    // A missing or empty header gives an empty set with name and value columns.
    if (cookie==null || cookie.length()==0)
    {
      return drset; // no cookie
    }

    // cookies are separated with a semicolon in the header of the http
    StringTokenizer stCookieList = new StringTokenizer(cookie,";",false);
    while (stCookieList.hasMoreTokens())
    {
      // removes the unwanted spaces
      String s = stCookieList.nextToken().trim();

      // splits the name of the cookie and its value
      StringTokenizer stCookie = new StringTokenizer(s, "=", false);
      String name = null, value = null;
      if(stCookie.hasMoreTokens())
      {
        name = stCookie.nextToken();
        // The value is everything after the first "=", so "c=x=y" gives name "c" and value "x=y".
        // "d=" gives an empty value, and a bare "d" has no pair and is skipped.
        int startIndex = name.length()+1;
        int endIndex = s.length();
        if(startIndex<=endIndex)
        {
          value = s.substring(startIndex,endIndex);

          try
          {
            // Values are decoded header-style. A decoding failure keeps the raw value and traces
            // the cookie name.
            value = StringUtils.decodeHttpHeaderStyle(value);
          }
          catch (IllegalArgumentException ignore)
          {
            Report.trace(null, "URL-decoding the cookie "+name+" failed.", ignore);
          }

          Vector v = new Vector();
          v.add(name);
          v.add(value);
          drset.addRow(v);
        }
        // else ... no pair cookie=value
      }
    }
    return drset;
  }

  /**
   * After checkin, attaches the checked-in file to the associated content item
   * @throws DataException upon failure to create the manifest set and rows
   * @throws ServiceException
   * @throws IOException
   */
  public void attachNativeFile()
    throws DataException, ServiceException, IOException
  {
    // The checked-in file is stored in the revision's rendition folder as an extra entry named "DC
    // Style Source".
    String checkedInFile = m_binder.getLocal("DCStyleSourceFile");

    String fileName = FileUtils.getName(checkedInFile);
    String dir = FileUtils.getDirectory(checkedInFile);

    BranoLioHelper m_zipHelper 
      = ZipRenditionUtils.createZipHelper(m_binder, m_workspace, m_service);
    BranoLioData zipParams = new BranoLioData(m_binder, null); // vault file for DOC_INFO
    m_zipHelper.findZipRendition(zipParams, true);

    // The manifest has one row whose values follow these six columns in order, with empty
    // parameters and type "extra".
    String[] F_MANIFEST_COLUMNS = { "extRenditionName", "extRenditionDescription", "extRenditionPath", "extRenditionOriginalName", "extRenditionParams", "extRenditionType" };
    DataResultSet manifest = new DataResultSet(F_MANIFEST_COLUMNS);

    Vector manifestRow = new IdcVector(F_MANIFEST_COLUMNS.length);
    manifestRow.addElement("DC Style Source");
    manifestRow.addElement("DC Style Source");
    manifestRow.addElement(fileName);
    String extRenditionOriginalName = m_binder.getLocal( "DCOrgName" );
    manifestRow.addElement(extRenditionOriginalName);
    manifestRow.addElement("");
    manifestRow.addElement("extra");
    manifest.addRow(manifestRow);
    m_zipHelper.storeFilesInDirRendition("manifest", manifest, dir, null);

    long docID = Long.parseLong(m_binder.get("dID").trim());
    // Records the rendition flag in the revision's rendition column after the files are stored.
    String query = "update Revisions set " + m_zipHelper.m_selectedRenditionKey + "= '" + m_zipHelper.m_storageModel.getRenditionFlag() + "' where dID = " + docID;
    m_workspace.executeSQL(query);
  }

  /**
   * Returns the version information of this class.
   *
   * @param arg - Value can vary between objects.
   * @return the version information
   */
  public static Object idcVersionInfo(Object arg)
  {
    String head="<$Rev: 175660 $>";
    // Drops the first and last characters of head and adds the release info prefix.
    return "releaseInfo=dev,releaseRevision=" + head.substring(1, head.length() - 1);
  }

}
