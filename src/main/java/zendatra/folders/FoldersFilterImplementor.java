/*
 * Connects folder-hierarchy behavior to the content server's filter hooks. doFilter reads the hook
 * name cached under "filterParameter" and dispatches to one handler per name. Each handler returns
 * a filter result code, which is 0 on almost every path. The handlers take their workspace, binder
 * and context from fields that doFilter overwrites on every call, so they depend on doFilter
 * having run first. Most handlers get the per-service BaseFolders object through
 * FoldersServiceUtils, resolve folder items from identifiers such as "path:..." or
 * "fFileGUID:...", and then write folder values into the binder or update folder link rows with
 * named workspace queries. The hooks cover startup configuration, checkin validation and link
 * creation, propagation of document update, delete, expire and checkin to links, indexer and
 * subscription processing, search filtering by favorites and follows, and describing folders to
 * the VCR interface.
 */
package zendatra.folders;

import zendatra.common.DataStreamWrapper;
import zendatra.common.EnvUtils;
import zendatra.common.ExecutionContext;
import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.PathUtils;
import zendatra.common.Report;
import zendatra.common.ResourceContainerUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.common.Table;
import zendatra.common.TableUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MapParameters;
import zendatra.data.Parameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.folders.migration.FoldersMigrationServiceHandler;
import zendatra.folders.trash.TrashFolderUtils;
import zendatra.indexer.IndexerInfo;
import zendatra.indexer.WebChange;
import zendatra.indexer.WebChanges;
import zendatra.server.DocProfileManager;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.SubjectCallbackAdapter;
import zendatra.server.SubjectManager;
import zendatra.server.alert.AlertUtils;
import zendatra.server.schema.SchemaUtils;
import zendatra.server.utils.ComponentListManager;
import zendatra.server.utils.RevisionSelectionParameters;
import zendatra.server.vcr.VcrServiceHandler;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.Features;
import zendatra.shared.FilterImplementor;
import zendatra.shared.MetaFieldData;
import zendatra.shared.PluginFilters;
import zendatra.shared.RevisionSpec;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import zendatra.shared.schema.SchemaHelper;
import zendatra.shared.schema.SchemaSecurityFilter;
import zendatra.shared.schema.SchemaViewConfig;
import zendatra.shared.schema.SchemaViewData;
import zendatra.util.IdcException;
import zendatra.util.IdcVector;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class FoldersFilterImplementor implements FilterImplementor
{
    /**
     * Content type name given to folder objects in VCR result sets. The vcrGetContentTypeInfo hook
     * is handled only when the binder's vcrContentType equals this value.
     */
    public static final String FLD_CONTENT_TYPE = "IDC:Folder";

    /**
     * Overwritten at the start of every doFilter call. The handlers read these fields instead of
     * taking arguments. getFileGUIDByDocName and computeFileGUID fill m_ws with the system
     * workspace when it is null, and prepareQueryText fills it from the service.
     */
    Workspace m_ws;
    DataBinder m_binder;
    ExecutionContext m_cxt;

    /**
     * Column lists read reflectively from VcrServiceHandler by initializeVcrServiceHandlerColumns.
     * They stay null until vcrAddFoldersProperties has run, and buildVcrPropertyChoiceList builds
     * its result sets from them, so the property-choice helpers depend on that order.
     */
    private static String[] vcrServiceHandlerCONTENT_TYPES_COLUMNS;
    private static String[] vcrServiceHandlerPROPERTY_CHOICES_COLUMNS;

  public FoldersFilterImplementor()
  {
  }

  /**
   * Stores the call arguments in the shared fields, then picks a handler by exact string match on
   * the cached hook name. A null or unrecognised name returns 0 without touching anything else, so
   * hooks this class does not handle pass straight through.
   */
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    m_ws = ws;
    m_binder = binder;
    m_cxt = cxt;

    // The filter framework places the hook name on the context before it calls this method. Every
    // branch below depends on that value.
    String parameter = (String)cxt.getCachedObject("filterParameter");

    if (parameter == null)
    {
      return 0;
    }

    int returnCode = 0;
    if (parameter.equals("extraAfterConfigInit"))
    {
      returnCode = extraAfterConfigInit();
    }
    else if (parameter.equals("validateStandard"))
    {
      returnCode = validateStandard();
    }
    else if (parameter.equals("computeDocumentRevisionMethod"))
    {
      returnCode = computeDocumentRevisionMethod();
    }
    else if (parameter.equals("postCreateFileName"))
    {
      returnCode = postCreateFileName();
    }
    else if (parameter.equals("loadMetaDefaults"))
    {
      returnCode = loadMetaDefaults();
    }
    else if (parameter.equals("addFiles"))
    {
      returnCode = addFiles();
    }
    else if (parameter.equals("postDocHistoryInfo"))
    {
      returnCode = postDocHistoryInfo();
    }
    else if (parameter.equals("postPopulateMissingDocumentValues"))
    {
      returnCode = populateMissingDocumentValues();
    }
    else if (parameter.equals("preCheckinFilter"))
    {
      returnCode = preCheckinFilter();
    }
    else if (parameter.equals("postCheckinUniversalFilter"))
    {
      returnCode = postCheckinUniversalFilter();
    }
    else if (parameter.equals("postDocInfoFilter"))
    {
      returnCode = postDocInfoFilter();
    }
    else if (parameter.equals("initSubjects"))
    {
      returnCode = initSubjects();
    }
    else if (parameter.equals("loadAdditionalDocInfo"))
    {
      returnCode = loadAdditionalDocInfo();
    }
    else if (parameter.equals("updateContentModification"))
    {
      returnCode = updateContentModification();
    }
    else if (parameter.equals("postConstructQueryFieldValues"))
    {
      returnCode = postConstructQueryFieldValues();
    }
    else if (parameter.equals("handleIndexerResult"))
    {
      returnCode = handleIndexerResult();
    }
    else if (parameter.equals("addReleasedWebFileDirect"))
    {
      returnCode = addReleasedWebFileDirect();
    }
    else if (parameter.equals("checkForceLogin"))
    {
      returnCode = checkForceLogin();
    }
    else if (parameter.equals("updateUserDatabaseProfileData"))
    {
      returnCode = updateUserDatabaseProfileData();
    }
    else if (parameter.equals("updateLoadedProperties"))
    {
      returnCode = updateLoadedProperties();
    }
    else if (parameter.equals("runDifferentUsersSubscribedQuery"))
    {
      returnCode = runDifferentUsersSubscribedQuery();
    }
    else if (parameter.equals("preComputeDocSubscribers"))
    {
      returnCode = preComputeDocSubscribers();
    }
    else if (parameter.equals("checkExtraSubscription"))
    {
      returnCode = checkExtraSubscription();
    }
    else if (parameter.equals("postLoadSubscriptionMap"))
    {
      returnCode = postLoadSubscriptionMap();
    }
    else if (parameter.equals("validateCheckinData"))
    {
      returnCode = validateCheckinData();
    }
    else if (parameter.equals("conditionalUpdateOriginalName"))
    {
      returnCode = conditionalUpdateOriginalName();
    }
    else if (parameter.equals("postValidateCheckinData"))
    {
      returnCode = postValidateCheckinData();
    }
    else if (parameter.equals("computeFileGUID"))
    {
      returnCode = computeFileGUID();
    }
    else if (parameter.equals("prepareQueryText"))
    {
      returnCode = prepareQueryText();
    }
    else if (parameter.equals("vcrGetAllContentTypes"))
    {
      // Passes the binder's VcrContentTypes result set straight through, so the folder content
      // type row is appended to whatever the caller has already listed.
      returnCode = vcrAddContentTypeInfoFolders((DataResultSet)
        m_binder.getResultSet("VcrContentTypes"));
    }
    else if (parameter.equals("vcrCollateDocInfo"))
    {
      returnCode = vcrAddPathAndParentDocInfo();
    }
    else if (parameter.equals("vcrGetContentTypeInfo") && FLD_CONTENT_TYPE.equals(binder.get("vcrContentType")))
    {
      returnCode = vcrAddFoldersProperties();
    }
    else if (parameter.equals("vcrAppendFoldersObjectClassInfo"))
    {
      returnCode = vcrAppendFoldersObjectClassInfo();
    }
    else if (parameter.equals("vcrAppendFilesObjectClassInfo"))
    {
      returnCode = vcrAppendFilesObjectClassInfo();
    }
    else if (parameter.equals("beforeArchiveBatchFile"))
    {
      returnCode = beforeArchiveBatchFile();
    }
    return returnCode;
  }

  /**
   * Runs the startup steps in order: search config check, environment values, redirect parameters.
   * The conflict alert is deleted first and raised again only if a component feature list is found
   * under "Folders_g", so an alert from an earlier start disappears once that feature list is
   * gone.
   */
  protected int extraAfterConfigInit()
    throws DataException, ServiceException
  {

    validateFoldersSearchConfig();
    initEnvironment();
    setRedirectParameters();

    String alertId = "csFoldersComponentConflict";
    AlertUtils.deleteAlertSimple(alertId);
    List list = ComponentListManager.getFeatures(4).m_features.getComponentFeatures("Folders_g");
    if (list != null)
    {
      String alertMsg = "<$lcMessage('!csFoldersComponentConflict')$>";
      Report.warning(null, alertId, null);
      AlertUtils.setAlertSimple(alertId, alertMsg, null, 2);
    }

    return 0;
  }

  /**
   * Adds "fParentGUID" and the localized folder label to SpecialProfileRuleFields. If the existing
   * value is "xA", the result is "xA,fParentGUID,<label>". There is no duplicate check, so each
   * call appends the pair again. OpenStackUniqueId is pointed at fFileGUID and AuthorDelete is
   * forced to "1".
   */
  public void initEnvironment()
  {
    SharedObjects.putEnvironmentValueAllowOverwrite("AuthorDelete", "1", "FrameworkFolders", false);
    SharedObjects.putEnvironmentValue("OpenStackUniqueId", "fFileGUID");
    String specialProfileRuleFields = SharedObjects.getEnvironmentValue("SpecialProfileRuleFields");
    String FoldersFolderLabel = LocaleResources.getString("apFoldersFolderLabel",m_cxt);
    if(specialProfileRuleFields==null)
        specialProfileRuleFields = "fParentGUID,"+FoldersFolderLabel;
    else
        specialProfileRuleFields += ","+"fParentGUID,"+FoldersFolderLabel;
    SharedObjects.putEnvironmentValue("SpecialProfileRuleFields", specialProfileRuleFields);
    if (EnvUtils.isFusionAppsMode()) {
        SharedObjects.putEnvironmentValue("FusionAppModeTrashNotSupported", "1");
    }
  }

  /**
   * Ensures ExtraAutomaticForwardedRedirectParameters contains doLimitDocInfoOptions. A null value
   * becomes exactly that name, and "a,b" becomes "a,b,doLimitDocInfoOptions". The contains test is
   * a substring match, so a value that already includes the name anywhere is left unchanged, which
   * makes repeated calls harmless.
   */
  public void setRedirectParameters()
  {
    String extraRedirectParameters = SharedObjects.getEnvironmentValue("ExtraAutomaticForwardedRedirectParameters");
    if (extraRedirectParameters == null)
    {
      extraRedirectParameters = "doLimitDocInfoOptions";
      SharedObjects.putEnvironmentValue("ExtraAutomaticForwardedRedirectParameters", extraRedirectParameters);
    }
    else if (!extraRedirectParameters.contains("doLimitDocInfoOptions"))
    {
      extraRedirectParameters += ","
          + "doLimitDocInfoOptions";
      SharedObjects.putEnvironmentValue("ExtraAutomaticForwardedRedirectParameters", extraRedirectParameters);
    }
  }

  /**
   * FoldersIndexParentFolderValues defaults to on and is written back as "1". It is then reset to
   * "0" unless SearchIndexerEngineName matches, ignoring case, one of the three engine names
   * tested below. A missing engine name also turns the setting off.
   */
  public void validateFoldersSearchConfig() throws DataException, ServiceException
  {
    if (SharedObjects.getEnvValueAsBoolean("FoldersIndexParentFolderValues", true))
    {
      SharedObjects.putEnvironmentValue("FoldersIndexParentFolderValues", "1");

      String searchEngineName = SharedObjects.getEnvironmentValue("SearchIndexerEngineName");
      if (searchEngineName == null
          || !(searchEngineName.equalsIgnoreCase("ORACLETEXTSEARCH") || searchEngineName.equalsIgnoreCase("ELASTICSEARCH")
              || searchEngineName.equalsIgnoreCase("OPENSEARCH")))
      {
        Report.trace(null, "FoldersIndexParentFolderValues requires ORACLETEXTSEARCH or ELASTICSEARCH or OPENSEARCH. Unsetting FoldersIndexParentFolderValues.", null);
        SharedObjects.putEnvironmentValue("FoldersIndexParentFolderValues", "0");
      }
    }
  }

  /**
   * Acts only inside a Service and only when the cached RevisionSelectionParameters ask for the
   * "file" computation type. It resolves the folder file from fldFile or from the current
   * location. When that file is an existing leaf, the method publishes its row as DOC_INFO, copies
   * its dDocName and dID into the parameters and forces the "Specific" selection method. This
   * makes the revision the link records the one selected.
   */
  public int computeDocumentRevisionMethod()
    throws ServiceException, DataException
  {
    if (!(m_cxt instanceof Service))
    {
      return 0;
    }
    Service service = (Service)m_cxt;
    RevisionSelectionParameters params = 
      (RevisionSelectionParameters)service.getCachedObject("RevisionSelectionParameters");

    if (params.m_computationType == null ||
        !params.m_computationType.equals("file"))
    {
      return 0;
    }
      
    BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(service);

    String fileIdentifier = m_binder.getLocal("fldFile");
    // The same flag value is used both to retrieve the file and to load its parent below, so the
    // two lookups are made the same way.
    int flags = 2304;
    if (fileIdentifier != null && fileIdentifier.length() > 0)
    {
      FolderItem file = framework.retrieveItemFromIdentifier(fileIdentifier, flags);
      framework.m_currentItem = file;
    }
    else
    {
      // With no fldFile, the framework works out the current item from the request's location
      // values and leaves it in m_currentItem.
      framework.calculateCurrentLocationInformation();
    }
    FolderItem file = framework.m_currentItem;
    // Folders, missing items and unresolved identifiers leave the revision selection as the caller
    // set it.
    if (file == null || file.m_isLeaf == false || file.m_doesExist == false)
    {
      return 0;
    }
    FoldersServiceUtils.addUserFoldersConfigurationToBinder(m_binder, service);
    ResultSet doc_info = file.constructResultSet();
    m_binder.addResultSet("DOC_INFO", doc_info);

    String dDocName = file.get("dDocName");
    params.m_docName = dDocName;
    String dID = file.get("dID");
    params.m_id = dID;
    m_binder.putLocal("dDocName", dDocName);

    // getParent fills m_parent, which the next two lines read. Calling it after the file is
    // resolved keeps the parent path in step with that file.
    file.getParent(flags);
    m_binder.putLocal("fParentPath", file.m_parent.getPath());
    m_binder.putLocal("fParentPathLocalized", file.m_parent.getPathLocalized());

    params.m_revisionSelectionMethod = "Specific";

    Report.trace("frameworkfolders", "FoldersFilterImplementor - computeDocumentRevisionMethod setting RevisionSelectionMethod as Specific", null);
    m_binder.putLocal("RevisionSelectionMethod", "Specific");

    return 0;
  }

  /**
   * Only for an existing leaf current item. The download's client file name is set to the link's
   * value of the file-name field chosen by FoldersUtils.getFileNameFieldName. The parent path and
   * localized parent path are also published for the response page.
   */
  public int postCreateFileName()
    throws ServiceException, DataException
  {
    if (!(m_cxt instanceof Service))
    {
      return 0;
    }
    Service service = (Service)m_cxt;

    BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(service);
    if (framework.m_currentItem == null || 
        framework.m_currentItem.m_doesExist == false ||
        framework.m_currentItem.m_isLeaf == false)
    {
      return 0;
    }
    // The download stream must already be cached by the calling service. Only its client file name
    // is changed here.
    DataStreamWrapper downloadStream = (DataStreamWrapper)m_cxt.getCachedObject("DownloadStream");
    String fileNameFieldName = FoldersUtils.getFileNameFieldName(m_binder, (Service)m_cxt);
    String fileName = framework.m_currentItem.get(fileNameFieldName);
    framework.m_currentItem.getParent(256);
    m_binder.putLocal("fParentPath", framework.m_currentItem.m_parent.getPath());
    m_binder.putLocal("fParentPathLocalized", framework.m_currentItem.m_parent.getPathLocalized());

    downloadStream.m_clientFileName = fileName;
    Report.trace("frameworkfolders", "FoldersFilterImplementor - postCreateFileName setting downloadStream.m_clientFileName as " + fileName, null);
    return 0;
  }
  /**
   * Prepares the default metadata for checkin forms. When the folder checkin environment is
   * invalid but IsAssignDocInfo is on, the method copies metadata from the nearest existing
   * ancestor of folderPath. For "/A/B/C" where only "/A" exists, it tries "/A/B" and then "/A".
   * For updates or browse-popup posts it only adds the parent folder path. For new direct checkins
   * it marks the request as a folders checkin and publishes the target folder path.
   */
  public int loadMetaDefaults()
    throws ServiceException, DataException
  {
    if (!(m_cxt instanceof Service))
    {
      return 0;
    }
    Service service = (Service)m_cxt;
    
    // The environment must be prepared before validateCheckinFolderEnvironment reads it. Every
    // checkin hook here follows this same pair of calls.
    FoldersUtils.prepareCheckinFolderEnvironment(service, m_binder, m_ws);
    
    boolean isValidFolderCheckinEnv = FoldersUtils.validateCheckinFolderEnvironment(service);
    if (!isValidFolderCheckinEnv)
    {
        if( service.isConditionVarTrue("IsAssignDocInfo") )
        {
            String folderPath = m_binder.getLocal("folderPath");
            if( folderPath == null )
            {
                return 0;
            }

            BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(service);
            FolderItem parent = null;
            String parentPath= null;
            boolean foundValidFolder = false;
            // Walk up the path until an existing folder is found
            while(!foundValidFolder)
            {
                parentPath = PathUtils.getParentPathFromPath(folderPath);
                parent = baseFolders.retrieveItemFromIdentifier("path:" + parentPath, 0);
                if( parent != null && parent.m_doesExist )
                {
                    baseFolders.addFolderMetadata(parent, m_binder);
                    foundValidFolder = true;
                }
                folderPath = parentPath;
            }
        }
        return 0;
    }
    
    BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(service);

    // isNew defaults to false, so a request without it is treated as an update of existing content
    // and receives only the parent path.
    if (StringUtils.convertToBool(m_binder.getLocal("isNew"), false) == false || 
      StringUtils.convertToBool(m_binder.getLocal("isBrowsePopupPostForm"), false) == true)
    {
      FoldersServiceUtils.addParentFolderPath(m_binder, service);
      return 0;
    }

    // Later checkin hooks and templates read IsFoldersDirectCheckin to tell a checkin started from
    // a folder apart from a plain checkin.
    service.setConditionVar("IsFoldersDirectCheckin", true);
    
    FoldersServiceUtils.prepareCreateFileOrCreateFileForm(m_binder, service);

    String folderPath = framework.m_parentFolder.getPath();
    m_binder.putLocal("folderPath", folderPath);
    String folderPathLocalized = framework.m_parentFolder.getPathLocalized();
    m_binder.putLocal("folderPathLocalized", folderPathLocalized);

    return 0;
  }

  /**
   * Main folder validation for checkin and update. The method refuses library changes on
   * metadata-only updates and refuses files in the enterprise library or in favorites folders. It
   * then settles the link's file name. On non-checkin requests the name comes from dOriginalName
   * or the primaryFile base name. On checkins, duplicates are resolved through
   * validateAndResolveOperation and the resolved name replaces primaryFile. Finally it fills the
   * folder security and create-file metadata. Rename-shortcut requests and requests with an
   * invalid folder environment return before any change.
   */
  protected int validateStandard()
    throws ServiceException, DataException
  {
    Service service = (Service)m_cxt;

    if (service.isConditionVarTrue("IsRenameShortcut"))
    {
      return 0;
    }
    FoldersUtils.prepareCheckinFolderEnvironment(service, m_binder, m_ws);
    boolean isValidFolderCheckinEnv = FoldersUtils.validateCheckinFolderEnvironment(service);
    if (!isValidFolderCheckinEnv)
    {
        return 0;
    }

    String libraryGUID = m_binder.getLocal("xLibraryGUID");
    // A metadata-only update that is neither validate-only nor a folder move may not change
    // xLibraryGUID. The stored value comes from fldGetOriginalLibraryGUID, and any difference
    // raises an error naming the current service.
    if (libraryGUID != null && 
      DataBinderUtils.getBoolean(m_binder, "IsUpdateMetaOnly", false) &&
     !service.isConditionVarTrue("IsValidateOnly") && 
     !service.isConditionVarTrue("IsFldMove"))
    {
      String originalLibraryGUID = FoldersUtils.fldGetOriginalLibraryGUID(m_binder, m_ws);
      if (!libraryGUID.equals(originalLibraryGUID))
      {
        String msg = LocaleUtils.encodeMessage("csFldUnableToUpdateLibraryGUID", null, 
          service.getServiceData().m_name);
        service.createServiceException(null, msg);
      }
    }

    BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(service);

    service.setConditionVar("IsFoldersDirectCheckin", true);

    // Links created here default to the "framework" application when the request names none. The
    // value is written back so the later create and validate calls see it.
    String fApplication = m_binder.getLocal("fApplication");
    if (fApplication == null)
    {
      fApplication = "framework";
      m_binder.putLocal("fApplication", fApplication);
    }

    FolderItem parent = framework.m_parentFolder;
    if (parent.m_id.equals("FLD_ENTERPRISE_LIBRARY"))
    {
      String msg = LocaleUtils.encodeMessage("csFldCantCreateFileInEnterprise", null);
      service.createServiceExceptionEx(null, msg, -1);
    }
    else if (FoldersUtils.isFavoritesFolder(parent.m_id))
    {
      String msg = LocaleUtils.encodeMessage("csFldCantCreateFileInFavorites", null);
      service.createServiceExceptionEx(null, msg, -1);
    }
      
    // The root folder may carry no display name, so the localized root label is used instead.
    // fFolderName is left unset when no name can be found.
    String folderName = framework.m_parentFolder.m_displayName;
    if (folderName == null && framework.m_parentFolder.m_id.equals("FLD_ROOT"))
    {
      folderName = LocaleResources.getString("wwFldRootFolder", m_cxt);
    }
    if (folderName != null)
    {
      m_binder.putLocal("fFolderName", folderName);
    }

    boolean isCheckin = DataBinderUtils.getBoolean(m_binder, "isCheckin", false);
    boolean isForceCheckinValidation = DataBinderUtils.getBoolean(m_binder, "isForceCheckinValidation", false);
    // True only when neither isCheckin nor isForceCheckinValidation is set, meaning a metadata or
    // form pass with no duplicate resolution.
    if ((isCheckin == true || isForceCheckinValidation) == false)
    {
      // dOriginalName is looked up in any binder scope first. If it is blank, the base name of
      // primaryFile is used. If neither gives a value, fFileName keeps whatever the request
      // already held.
      String fileName = m_binder.getAllowMissing("dOriginalName");
      if (fileName == null  || fileName.length() == 0)
      {
        fileName = m_binder.getLocal("primaryFile");
        if (fileName != null && fileName.length() > 0)
        {
          fileName = PathUtils.getFileName(fileName, false, m_ws);
        }
        else
        {
          fileName = null;
        }
      }
      if (fileName != null)
      {
        m_binder.putLocal("fFileName", fileName);
        Report.trace("frameworkfolders", "FoldersFilterImplementor - validateStandard setting fFileName as " + fileName, null);
      }

      // A non-empty DOC_INFO gets a parent-path column, and its first row is set to the existing
      // parent's path so response pages can show where the file lives.
      DataResultSet documentInfo = (DataResultSet)m_binder.getResultSet("DOC_INFO");
      if (documentInfo != null && documentInfo.isEmpty() == false && parent != null && parent.m_doesExist)
      {
        FieldInfo parentPath = FoldersUtils.addFieldParentPath(documentInfo);
        documentInfo.first();
        documentInfo.setCurrentValue(parentPath.m_index, parent.getPath());
      }

      // When the request does not set fInhibitPropagation, the value stored on the document's
      // existing link, if there is one, is copied so the update keeps it.
      String inhibitPropagation = m_binder.getLocal("fInhibitPropagation");
      if (inhibitPropagation == null)
      {
        ResultSet rset = m_ws.createResultSet("QfldFilesByDocName", m_binder);
        if (rset.isRowPresent())
        {
          m_binder.putLocal("fInhibitPropagation", ResultSetUtils.getValue(rset, "fInhibitPropagation"));
        }
      }
    }
    else
    {
      // Name priority on checkin: a non-blank local dOriginalName, then primaryFile, then
      // dOriginalName from any scope. If the result is still blank, the duplicate check below is
      // skipped.
      String originalName = m_binder.getLocal("dOriginalName");
      String primaryFile = m_binder.getLocal("primaryFile");
      if( originalName != null && !originalName.trim().isEmpty() )
      {
          primaryFile = originalName;
      }
      else if (primaryFile == null || primaryFile.length() == 0)
      {
        primaryFile = m_binder.getAllowMissing("dOriginalName");
      }
      if (primaryFile != null && !primaryFile.trim().isEmpty())
      {
        primaryFile = PathUtils.getFileName(primaryFile, false, m_ws);
        // For client-controlled requests the unreduced dOriginalName replaces the base name taken
        // from primaryFile, whenever dOriginalName is present.
        String clientControlled = m_binder.getAllowMissing("ClientControlled");
        if (clientControlled != null)
        {
          originalName = m_binder.getAllowMissing("dOriginalName");
          if (originalName != null)
          {
            primaryFile = originalName;
          }
        }

        m_binder.putLocal("fFileName", primaryFile);
        FoldersUtils.validateConflictResolutionMethod(service, m_binder, "create");

        // The conflict flags come from the request's ResolveDuplicates setting and decide how
        // validateAndResolveOperation treats a name clash.
        int flags = FoldersUtils.appendConflictResolutionFlags(m_binder, 0, "ResolveDuplicates");

        FolderItem fileItem = null;
        // An existing file is renamed in memory to the requested name so the create validation
        // checks that name against its siblings.
        if (framework.m_currentItem != null &&
            framework.m_currentItem.m_doesExist == true &&
            framework.m_currentItem.m_isLeaf == true)
        {
          fileItem = framework.m_currentItem;
          fileItem.m_displayName = primaryFile;
          fileItem.setFieldValue("fFileName", primaryFile);
          fileItem.setFieldValue("fPublishedFileName", primaryFile);

        }
        else
        {
          ResultSet ownerLink = m_ws.createResultSet("QfldOwnerFileByDocName", m_binder);
          String ownerLinkID = null;
          if (ownerLink != null && ownerLink.first())
          {
            ownerLinkID = ownerLink.getStringValueByName("fFileGUID");
            m_binder.putLocal("fFileGUID", ownerLinkID);
          }
          FolderImplementors implementors = framework.getOrCreateImplementorsForApplication("framework");
          FolderItem dummyItem = new FolderItem(implementors);
          dummyItem.m_id = ownerLinkID;
          dummyItem.m_displayName = primaryFile;
          dummyItem.m_parent = parent;
          dummyItem.m_parentId = parent.m_id;
          dummyItem.m_type = 2;
          dummyItem.setFieldValue("fFileName", primaryFile);
          dummyItem.setFieldValue("fPublishedFileName", primaryFile);

          fileItem = dummyItem;
        }

        // The extra high bit is added only for this validation call. A result of 0 or 1 means the
        // operation may go ahead, and the item's display name may have been changed by the
        // resolution.
        int returnCode = framework.validateAndResolveOperation("create",
          fileItem, flags | 0x40000000, null);
        if (returnCode != 0 && returnCode != 1)
        {
          // With skip-duplicates set, ResolutionCode becomes 2 and IgnoreException is raised
          // before throwing, so the caller can treat the clash as a skipped item rather than a
          // failure. Otherwise the checkin fails with the file-exists message.
          if( FoldersUtils.shouldSkipDuplicates( m_binder ) )
          {
            m_binder.putLocal("ResolutionCode", Integer.toString(2));
            String msg = LocaleUtils.encodeMessage("wwFldSkipOperation", null, "Checkin",
                fileItem.m_displayName);
            service.setConditionVar("IgnoreException", true);
            service.createServiceExceptionEx(null, msg, 0);
          }
          else
          {
            String msg = LocaleUtils.encodeMessage("syFileExists", null, primaryFile);
            service.createServiceExceptionEx(null, msg, -17);
          }
        }
        // The resolved name replaces both fFileName and primaryFile. If the original primaryFile
        // had a directory part and no primaryFile:path was sent, the original value is saved as
        // primaryFile:path. This keeps the uploaded file's location readable, for example by the
        // size check in updateContentModification.
        String primaryFileOriginal = m_binder.getLocal("primaryFile");
        String resolvedFileName = fileItem.m_displayName;
        m_binder.putLocal("fFileName", resolvedFileName);
        m_binder.putLocal("primaryFile", resolvedFileName);
        if( primaryFileOriginal != null && !primaryFileOriginal.equals( resolvedFileName ) )
        {
            String path = m_binder.getAllowMissing("primaryFile:path");
            if( path == null || path.isEmpty() )
            {
                String parentPath = PathUtils.getParentPathFromPath( primaryFileOriginal );
                if( parentPath != null && !parentPath.isEmpty() )
                {
                    m_binder.putLocal("primaryFile:path", primaryFileOriginal );
                }
            }
        }

        Report.trace("frameworkfolders", "FoldersFilterImplementor - validateStandard setting primaryFile,fFileName as " + resolvedFileName, null);
      }
    }
    // Parent read-only validation is skipped only for metadata-only updates, and the flag is
    // removed right after the three calls so it does not reach later processing.
    boolean IsUpdateMetaOnly =  DataBinderUtils.getBoolean(m_binder, "IsUpdateMetaOnly", false);
    if(IsUpdateMetaOnly)
    {
      m_binder.putLocal("SkipParentFolderReadOnlyValidation","1");
    }
    FoldersServiceUtils.prepareCreateFileOrCreateFileForm(m_binder, service, false);
    FoldersServiceUtils.validateCreateFileMeta(m_binder,  service);
    FoldersSecurityUtils.setFoldersSecurityMetaFromDocMeta(m_binder, null);
    m_binder.removeLocal("SkipParentFolderReadOnlyValidation");
    return 0;
  }

  /**
   * Locates the link or target folder before checkin. When the current item is an existing leaf,
   * the checkin becomes a forced checkout of that content with the next revision label. Otherwise
   * the parent identifier is resolved, and a "path:" identifier creates any missing folders along
   * the way. The resolved folder's GUID becomes fParentGUID and the folder is cached for
   * populateMissingDocumentValues.
   */
  protected int preCheckinFilter()
    throws ServiceException, DataException
  {

    // For new content, any fFileGUID or fFileName sent with the request is dropped, so the link
    // identity is worked out below rather than taken from the request.
    boolean isNew = DataBinderUtils.getLocalBoolean(m_binder, "isNew", false);
    if( isNew )
    {
        m_binder.removeLocal("fFileGUID");
        m_binder.removeLocal("fFileName");
    }

    Service service = (Service)m_cxt;

    BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(service);
    framework.calculateParentLocationInformation();
    framework.calculateCurrentLocationInformation(m_binder, 0);


    // When no current item was found and the resolve-duplicates flags include the 0x40 bit, a file
    // with the same name in the parent folder is looked up. If one exists, the checkin becomes a
    // new revision of it.
    if( framework.m_currentItem == null )
    {
        int flags = FoldersUtils.appendConflictResolutionFlags(m_binder, 0, "ResolveDuplicates");
        if( (flags & 0x40) !=0 )
        {
            String primaryFile = m_binder.getLocal("primaryFile");
            if( primaryFile == null || primaryFile.length() == 0 )
            {
                primaryFile = m_binder.getAllowMissing("dOriginalName");
            }
            FolderItem currentFile = FolderItemFactoryUtils.retrieveFileFromParentAndName(framework, framework.m_parentFolder, primaryFile, 0);
            framework.m_currentItem = currentFile;
        }
    }

    if (framework.m_currentItem != null && framework.m_currentItem.m_doesExist && framework.m_currentItem.m_isLeaf)
    {
      service.setConditionVar("isForceCheckout", true);
      String workflowState = framework.m_currentItem.get("dWorkflowState");
      // The revision label is raised only outside workflow. "3" becomes "4", and a missing or
      // non-numeric label is parsed as 1 and becomes "2".
      if (workflowState == null || workflowState.trim().length() == 0)
      {
        String currentRevLabel = framework.m_currentItem.get("dRevLabel");
        int currentRevLabelInt = NumberUtils.parseInteger(currentRevLabel, 1);

        m_binder.putLocal("dRevLabel", Integer.toString(currentRevLabelInt + 1));
      }
      m_binder.putLocal("dDocName", framework.m_currentItem.get("dDocName"));
      m_binder.putLocal("fFileGUID", framework.m_currentItem.m_id);

      return 0;
    }

    String itemIdentifier = FoldersUtils.getParentLocationIdentifier(m_binder);
    if (itemIdentifier == null || itemIdentifier.length() == 0)
    {
      return 0;
    }

    if (m_binder.getLocal("primaryFile") == null)
    {
      service.setConditionVar("HasNoCheckinDocument", true);
    }

    FolderItem folderItem = null;
    if (itemIdentifier.startsWith("path:"))
    {
      // A trailing slash is removed so the final split does not produce an empty segment. For
      // example, "path:/A/B/" becomes "path:/A/B".
      if (itemIdentifier.charAt(itemIdentifier.length() - 1 ) == '/')
      {
        itemIdentifier = itemIdentifier.substring(0, itemIdentifier.length() -1 );
      }
      List<String> fullPath = PathUtils.makeListFromPath(itemIdentifier.substring("path:".length()));
      // Folder creation always starts from the root folder and walks one segment at a time.
      folderItem = framework.retrieveItemFromIdentifier("fFolderGUID:FLD_ROOT", 0);
      // Create any missing folders along the path, inheriting the parent's folder fields
      for (String folder : fullPath)
      {
        FolderItem parent = folderItem;
        folderItem = parent.retrieveChild(folder, 65536);
        if (folderItem == null || folderItem.m_doesExist == false)
        {
          // A missing folder inherits every parent field whose name starts with "f", except
          // fOwner. The parent's own GUID fields are then removed, and the name and parent are set
          // for the folder being created.
          Map<String, String> fields = parent.getAllFieldValuesAsMap();
          for (String fieldName : fields.keySet())
          {
            if (fieldName.equals("fOwner"))
            {
              continue;
            }
            if (fieldName.startsWith("f") == false)
            {
              continue;
            }
            m_binder.putLocal(fieldName, fields.get(fieldName));
          }
          m_binder.removeLocal("fFolderGUID");
          m_binder.removeLocal("fTargetGUID");
          m_binder.putLocal("fFolderName", folder);
          m_binder.putLocal("fParentGUID", parent.m_id);
          
          FoldersServiceUtils.validateFolderOwner(m_binder, service);
          
          framework.m_parentFolder = parent;
          FoldersServiceUtils.validateCreateFolderMeta(m_ws, m_binder, service);

          folderItem = framework.create(parent, 2098176);
        }
      }
      // Folder creations are queued by create and carried out here only after the whole path is
      // walked.
      framework.processPendingOperations();
    }
    else
    {
      folderItem = framework.retrieveItemFromIdentifier(itemIdentifier, 66816);
    }
    // Points the checkin at the resolved folder. folderItem comes either from the "path:" walk or
    // from retrieveItemFromIdentifier.
    m_binder.putLocal("fParentGUID", folderItem.m_id);


    // The cached folder lets populateMissingDocumentValues skip a second lookup when a primary
    // file is being checked in.
    if (m_binder.getLocal("primaryFile") != null)
    {
      service.setCachedObject("parentFolderItem", folderItem);
    }

    return 0;
  }

  protected int postCheckinUniversalFilter()
    throws DataException, ServiceException
  {
    capabilitiesTesting();
    return 0;
  }

  protected int postDocInfoFilter()
    throws DataException, ServiceException
  {
    docInfoCapabilitiesTesting();
    return 0;
  }

  /**
   * Runs the capabilities subservice only when the request asks for tested capabilities with a
   * non-empty list. The subservice works on the current binder.
   */
  private void capabilitiesTesting()
    throws DataException, ServiceException
  {
    String capabilities = m_binder.getLocal("testedCapabilities");
    if (capabilities != null && capabilities.length() > 0)
    {
      Service service = (Service)m_cxt;
      service.executeServiceSimple("FLD_TEST_USER_CAPABILITIES_SUB");
    }
  }

  /**
   * For document-info requests, any client-supplied testedItems value is replaced by one built
   * from dID, dDocName and fFileGUID. For example, dID 12 and dDocName ABC give
   * "dID:12,dDocName:ABC" once the trailing comma is removed.
   */
  private void docInfoCapabilitiesTesting()
    throws DataException, ServiceException
  {
    String capabilities = m_binder.getLocal("testedCapabilities");
    if (capabilities != null && capabilities.length() > 0)
    {
    	Report.trace("frameworkfolders", "FoldersFilterImplementor - docInfoCapabilitiesTesting Ignoring testedItems paremeter if provided", null);
    	m_binder.removeLocal("testedItems");
    	
    	StringBuffer testedItems = new StringBuffer();
	    String dID=m_binder.getLocal("dID");
	    if (dID!=null)
	    {
	    	testedItems.append("dID:" + dID + ",");
	    }
	    String dDocName=m_binder.getLocal("dDocName");
	    if (dDocName!=null)
	    {
	    	testedItems.append("dDocName:" + dDocName + ",");
	    }
	    String fFileGUID=m_binder.getLocal("fFileGUID");
	    if (fFileGUID!=null)
	    {
	    	testedItems.append("fFileGUID:" + fFileGUID + ",");
	    }
	    
	    if (testedItems.length()>0)
	    {
	    	String testedItemsParam = testedItems.substring(0,testedItems.length()-1);
	    	Report.trace("frameworkfolders", "FoldersFilterImplementor - docInfoCapabilitiesTesting testedItems:" + testedItemsParam, null);
	
	        // Run the capabilities service against a clean local data set, then restore it
	        Properties oldProps = m_binder.getLocalData();
	        Properties p = new Properties();
	        m_binder.setLocalData(p);
	        m_binder.putLocal("testedCapabilities", capabilities);
	        m_binder.putLocal("testedItems", testedItemsParam);
		    try
		    {
		      Service service = (Service)m_cxt;
		      m_binder.putLocal("dUser", ((Service)m_cxt).getUserData().m_name);
		      service.executeServiceSimple("FLD_TEST_USER_CAPABILITIES");
		    }
	    	finally
	    	{
	            m_binder.setLocalData(oldProps);                
	    	}
	    }
    }
  }


  /**
   * Fills document metadata that the checkin did not supply. It runs only in a Service, only when
   * a primary file is present or forcePopulateMissingDocumentValues is set, and only when a parent
   * location is given. Folder metadata comes from the parent. The security group and doc type fall
   * back to the folder defaults. The title defaults to the file name and the author to the current
   * user.
   */
  protected int populateMissingDocumentValues()
    throws ServiceException, DataException
  {
    if (!(m_cxt instanceof Service))
    {
      return 0;
    }
    if (m_binder.getLocal("primaryFile") == null && 
        StringUtils.convertToBool(m_binder.getAllowMissing("forcePopulateMissingDocumentValues"), false) == false)
    {
      return 0;
    }
    String itemIdentifier = FoldersUtils.getParentLocationIdentifier(m_binder);

    if (itemIdentifier == null || itemIdentifier.length() == 0)
    {
      return 0;
    }

    Service service = (Service)m_cxt;
    BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(service);

    // The folder cached by preCheckinFilter is reused. It is fetched again only when that hook did
    // not cache it.
    FolderItem parent = (FolderItem)service.getCachedObject("parentFolderItem");
    if (parent == null)
    {
      int retrieveFlags = 65792;
      parent = baseFolders.retrieveItemFromIdentifier(itemIdentifier, retrieveFlags);
    }
    baseFolders.m_parentFolder = parent;

    baseFolders.addContentMetadata(parent, m_binder);
    baseFolders.setDefaultSecurityGroup("dSecurityGroup", m_binder);
    baseFolders.setDefaultDocType("dDocType", m_binder);
    if (m_binder.getLocal("dDocTitle") == null || m_binder.getLocal("dDocTitle").length() == 0)
    {
      String primaryFile = m_binder.getLocal("primaryFile");
      if (primaryFile != null && primaryFile.length() > 0)
      {
        m_binder.putLocal("dDocTitle", PathUtils.getFileName(primaryFile, m_ws));
      }
    }
    if( m_binder.getLocal("dDocAuthor") == null || m_binder.getLocal("dDocAuthor").length() == 0 )
    {
        m_binder.putLocal("dDocAuthor", service.getUserData().m_name);
    }
    return 0;
  }

  /**
   * Creates or updates links at the end of a checkin. For a workflow checkin, content with no
   * links is treated as new. Content with links is passed through updateContentModification as a
   * "Checkin Document". A new checkin without an existing leaf gets a link created in the parent
   * folder. Plain checkins are redirected to the confirmation form with the folder identifiers.
   */
  protected int addFiles()
    throws ServiceException, DataException
  {

    Service service = (Service)m_cxt;

    FoldersUtils.prepareCheckinFolderEnvironment(service, m_binder, m_ws);
    boolean isValidFolderCheckinEnv = FoldersUtils.validateCheckinFolderEnvironment(service);
    if (!isValidFolderCheckinEnv)
    {
        return 0;
    }

    BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(service);

    boolean isNew = DataBinderUtils.getBoolean(m_binder, "isNew", false);
    boolean isCheckin = DataBinderUtils.getBoolean(m_binder, "isCheckin", false);

    if (isCheckin == true)
    {
      if (Report.m_verbose)
      {
        Report.trace("frameworkfolders", "FoldersFilterImplementor - addFiles checkin files", null);
      }
      boolean isWorkflow = DataBinderUtils.getBoolean(m_binder, "IsWorkflow", false);
      if (isWorkflow)
      {
        String dDocName = m_binder.getLocal("dDocName");

        DataResultSet linksForContent = FoldersUtils.getFiles(dDocName, m_ws);
        if (linksForContent == null || linksForContent.isEmpty())
        {
          isNew = true;
        }
        else
        {
          // Sets the action that updateContentModification selects on. The value stays cached on
          // the context after this call.
          m_cxt.setCachedObject("ActionParam", "Checkin Document");
          updateContentModification();
          framework.processPendingOperations();          
        }
      }
      if (isNew == true)
      {
        if (Report.m_verbose)
        {
          Report.trace("frameworkfolders", "FoldersFilterImplementor - addFiles new checkin", null);
        }
        if (framework.m_currentItem == null ||
            framework.m_currentItem.m_doesExist == false ||
            framework.m_currentItem.m_isLeaf == false)
        {
          FoldersUtils.validateConflictResolutionMethod(service, m_binder, "create");

          // The starting flag value is combined with the request's conflict resolution flags
          // before the link is created.
          int flags = 2048;
          flags = FoldersUtils.appendConflictResolutionFlags(m_binder, flags, "ResolveDuplicates");

          framework.m_currentItem = framework.create(framework.m_parentFolder, flags);
          framework.processPendingOperations();
        }
      }

      boolean isFolioCheckin =
        DataBinderUtils.getBoolean(m_binder, "isFolioCheckin", false);
      String docTemplateName = m_binder.getLocal("docTemplateName");
      String redirectUrl = m_binder.getLocal("RedirectUrl");
      // The redirect is replaced only for a plain checkin: not a folio, not workflow, no document
      // template and no RedirectUrl given. This keeps caller-chosen destinations.
      if (!isFolioCheckin && !isWorkflow && ((docTemplateName == null) || (docTemplateName.trim().length() == 0)) &&
          ((redirectUrl == null) || (redirectUrl.trim().length() == 0)))
      {
        String url = "<$HttpCgiPath$>?IdcService=CHECKIN_CONFIRM_FORM&dID=<$dID$>&dDocTitle=<$url(dDocTitle)$>&dDocName=<$url(dDocName)$>&dDocAuthor=<$url(dDocAuthor)$>&fParentGUID=<$url(fParentGUID)$>&fFolderName=<$url(fFolderName)$>&fApplication=<$url(fApplication)$>&fFileGUID=<$url(fFileGUID)$>";
        m_binder.putLocal("RedirectUrl", url);
        Report.trace("frameworkfolders", "FoldersFilterImplementor - addFiles setting RedirectUrl to include fParentGUID and fFileGUID", null);
      }
    }

    return 0;
  }

  /**
   * For revision checkins, fills any missing owner, modifier and creator values from dUser and
   * date values from dCreateDate. When a parent location is present on a checkin, it switches
   * revision selection to LatestNonDeleted and builds the folder file listing markup.
   */
  protected int postDocHistoryInfo()
    throws DataException, ServiceException
  {
    String dAction = m_binder.getLocal("dAction");
    if (dAction.equalsIgnoreCase("checkin") && 
       DataBinderUtils.getBoolean(m_binder, "isRev", false))
    {
      addUserAndDateEntry();
    }

    String itemIdentifier = FoldersUtils.getParentLocationIdentifier(m_binder);
    if (itemIdentifier == null || itemIdentifier.length() == 0)
    {
      return 0;
    }
    Service service = (Service)m_cxt;
    BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(service);
    
    if (dAction.equalsIgnoreCase("checkin"))
    {
      m_binder.putLocal("RevisionSelectionMethod", "LatestNonDeleted");
    
      framework.constructFileListingMarkup();
    }

    return 0;
  }

  private void addUserAndDateEntry()
    throws ServiceException
  {
    String[] keys = { "dDocOwner", "dDocLastModifier", "dDocCreator" };
    updateEntry(keys, "dUser");
    keys = new String[] { "dDocCreatedDate", "dDocLastModifiedDate" };
    updateEntry(keys, "dCreateDate");
  }

  /**
   * Fills only keys that are absent from the binder. Present values, even empty ones, are kept.
   * For example, with dUser "u1" and no dDocOwner, dDocOwner becomes "u1". A missing default key
   * gives empty strings.
   */
  private void updateEntry(String[] newKeys, String defaultKey)
    throws ServiceException
  {
    String newKey = m_binder.getAllowMissing(defaultKey);
    if (newKey == null)
    {
      newKey = "";
    }
    for (int i = 0; i < newKeys.length; i++)
    {
      String value = m_binder.getAllowMissing(newKeys[i]);
      if (value == null)
      {
        m_binder.putLocal(newKeys[i], newKey);
      }
    }
  }

  /**
   * When the ContentManagement feature level is present, registers subject callbacks for metadata
   * definition changes and trash configuration updates. Each callback is refreshed at once so its
   * state is loaded before the first change notification. The migration menu setting is updated in
   * every case.
   */
  protected int initSubjects()
    throws ServiceException, DataException
  {
    if (Features.checkLevel("ContentManagement", null))
    {
      SubjectCallbackAdapter metadataCallback = new FoldersMetaDataSubjectCallback();
      metadataCallback.setWorkspace(m_ws);
      metadataCallback.setLists(new String[] { "DocMetaDefinition" }, null);
      SubjectManager.registerCallback("metadata", metadataCallback);
      metadataCallback.refresh("metadata");

      SubjectCallbackAdapter foldersTrashConfigSubjectCallback = new FoldersTrashConfigSubjectCallback();
      foldersTrashConfigSubjectCallback.setWorkspace(m_ws);
      SubjectManager.registerCallback("frameworkfoldersTrashUpdate", foldersTrashConfigSubjectCallback);
      foldersTrashConfigSubjectCallback.refresh("frameworkfoldersTrashUpdate");
    }
    FoldersMigrationServiceHandler.setShowFolderMigrationMenu(m_ws);
    return 0;
  }

  /**
   * Caches an "AdditionalDocInfo" binder with folder details for the document. Outside a Service a
   * dummy service is created. Nothing is done when the service binder asks for folder paths in
   * search results. With SkipLoadAdditionalDocInfo only the owner link's fFileGUID is cached.
   * Otherwise the framework's local data is merged with the file-info row, optionally with the
   * favorite mark.
   */
  protected int loadAdditionalDocInfo()
    throws ServiceException, DataException
  {
    Service service = null;
    if(!(m_cxt instanceof Service))
    {
      service = FoldersServiceUtils.createDummyService(m_binder, m_ws);
    }
    else
    {
       service = (Service)m_cxt;
    }
    if(service!=null)
    {
      DataBinder serviceBinder = service.getBinder();
      boolean isFolderPathInSearchResults = DataBinderUtils.getLocalBoolean(serviceBinder, "FolderPathInSearchResults", false);
      if(isFolderPathInSearchResults)
      {
        return 0;
      }
    }

    String dDocName = m_binder.getAllowMissing("dDocName");
    if(dDocName!=null && dDocName.length()>0)
    {
      DataBinder additionalDocInfoBinder = new DataBinder(); 
      if(service.isConditionVarTrue("SkipLoadAdditionalDocInfo"))
      {
        String fileGUID = FoldersUtils.getOwnerFileGUID(dDocName, m_ws);
        if(fileGUID!=null && fileGUID.length()>0)
        {
          additionalDocInfoBinder.putLocal("fFileGUID",fileGUID);
        }
        m_cxt.setCachedObject("AdditionalDocInfo", additionalDocInfoBinder);
        return 0;
      }
      BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(service);

      boolean doMarkFavorites = FoldersUtils.isFlagMarkFavoritesSet(m_binder, service);
      boolean isFavorite = false;
      if(doMarkFavorites)
      {
        // The favorite mark is applied to DOC_INFO first. Its result is passed on so the file-info
        // row gets the same favorite state.
        DataResultSet docInfoRset = (DataResultSet) m_binder.getResultSet("DOC_INFO");
        isFavorite = FoldersUtils.setFavoritesFlagForDocumentInfo(framework, docInfoRset);
      }
      DataResultSet additionalDocInfo = FoldersUtils.getFileInfoFromDocName(framework, dDocName, doMarkFavorites, isFavorite);
      additionalDocInfoBinder.setLocalData(framework.m_binder.m_localData);
      additionalDocInfoBinder.mergeResultSetRowIntoLocalData(additionalDocInfo);
      m_cxt.setCachedObject("AdditionalDocInfo", additionalDocInfoBinder);
      if(doMarkFavorites)
      {
        framework.m_binder.putLocal("doMarkFavorites", "1");
      }
    }
    return 0;
  }

  /**
   * Carries document-level actions over to the document's folder links, with the cached
   * ActionParam choosing the branch. Update copies mapped security metadata to all links and may
   * move the owner link. Delete removes every link. Delete Revision either removes all links or
   * points them at the surviving revision. Expire removes links and repoints dID. A non-new
   * checkin updates the owner link's file name and revision, checks quota and moves it if the
   * parent changed.
   */
  protected int updateContentModification()
    throws ServiceException, DataException
  {
    if (!(m_cxt instanceof Service))
    {
      return 0;
    }

    String actionParam = (String)m_cxt.getCachedObject("ActionParam");
    if (actionParam == null)
    {
      return 0;
    }
    Service service = (Service)m_cxt;

    String dDocName = m_binder.get("dDocName");
    // All links for the document are loaded once. The GUID lists are built with and without the
    // owner dummy link, and the branches below share them.
    DataResultSet filesDataRset = FoldersUtils.getFiles(dDocName, m_ws);
    String itemGUIDs = FoldersUtils.getFileGUIDsEx(filesDataRset, false);
    String itemGUIDsExceptOwnerDummy = FoldersUtils.getFileGUIDsEx(filesDataRset, true);

    m_binder.putLocal("fFileGUIDs", itemGUIDs.toString());
    BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject((Service)m_cxt);

    FolderItem ownerFileItem = FoldersUtils.constructOwnerFileItem(framework, filesDataRset);
    // The owner item comes from stored rows, so it is marked existing before move or revision
    // calls act on it.
    if (ownerFileItem != null)
    {
      ownerFileItem.m_doesExist = true;
    }
    String ownerLinkGUID = ownerFileItem != null ? ownerFileItem.m_id : null;
    

    if (actionParam.equalsIgnoreCase("Update Document"))
    {
      // A trashed owner is swapped for the real item it stands for. If that real item is a leaf
      // and is also in the trash, the update is refused.
      if (ownerFileItem != null && ownerFileItem.getFieldValue("fIsInTrash").equals("1"))
      {
        FolderItem realItem = TrashFolderUtils.getRealItemFromDummyItem(ownerFileItem, framework);
        if (realItem != null && realItem.m_isLeaf && StringUtils.convertToBool(realItem.getFieldValue("fIsInTrash"), false))
        {
          service.createServiceExceptionEx(null, LocaleUtils.encodeMessage("csFldCantActOnItemInTrash", null),
              -1);
        }
        else
        {
          ownerFileItem = realItem;
        }
      }
      // Link metadata is updated only for the latest revision, meaning a dRevRank of "0". The rank
      // comes from DOC_INFO when present and otherwise from QdocInfo.
      boolean isLatestRev = true;
      String revRank = "";
      ResultSet r = m_binder.getResultSet("DOC_INFO");
      if (r != null && r.first())
      {
        int revRankIndex = r.getFieldInfoIndex("dRevRank");
        revRank = r.getStringValue(revRankIndex);
      }
      else
      {
        ResultSet rset = m_ws.createResultSet("QdocInfo", m_binder);
        revRank = rset.getStringValueByName("dRevRank");
      }
      if (revRank.equals("0") == false)
      {
        isLatestRev = false;
      }

      if (itemGUIDs.length() > 0 && isLatestRev)
      {
        Table fieldMapTable = ResourceContainerUtils.getDynamicTableResource("FldSecurityFieldMapping");

        int numRows = fieldMapTable.getNumRows();
        int[] cols = TableUtils.getIndexList(fieldMapTable, new String[] {"fFoldersColumn", "fRealColumn"});


        // For each row of FldSecurityFieldMapping, the folder column is set to the value of its
        // mapped document column, or to empty when that column is missing. The link update queries
        // below then write these values.
        for (int fieldNo = 0; fieldNo < numRows; fieldNo++)
        {
          String fileColumn = fieldMapTable.getString(fieldNo, cols[0]);
          String docColumn = fieldMapTable.getString(fieldNo, cols[1]);

          String fileValue = m_binder.getAllowMissing(fileColumn);
          String docValue = m_binder.getAllowMissing(docColumn);

          fileValue = (docValue == null) ? "" : docValue;
          m_binder.putLocal(fileColumn, fileValue);
        }
        Report.trace("frameworkfolders", "FoldersFilterImplementor - updateContentModification updating security and other metadata for " + itemGUIDs, null);

        // The owner link gets its own update with its GUID as fFileGUID, then all links in
        // fFileGUIDs are updated. The history row records a size change of 0.
        if (ownerLinkGUID != null)
        {
          m_binder.putLocal("fFileGUID", ownerLinkGUID);
          m_ws.execute("UfldUpdateOwnerFile", m_binder);
        }
        m_ws.execute("UfldUpdateFile", m_binder);

        FoldersSqlUtils.recordFilesHistory(framework, filesDataRset, "update", 0L);
      }

      String application = null;
      if(framework.m_parentFolder != null)
      {
        application = framework.m_parentFolder.getFieldValue("fApplication");
      }
      // Only the latest revision can change the owner's folder. Parents whose application starts
      // with "query" never trigger a move or a new link.
      if (framework.m_parentFolder != null && isLatestRev && application != null &&
          application.startsWith("query") == false)
      {
        moveOwnerItem(service, dDocName, framework, ownerFileItem, ownerLinkGUID);
      }
    }
    if (actionParam.equalsIgnoreCase("Delete Document") && itemGUIDs.length() > 0)
    {

      // Content whose owner link is in a read-only folder cannot be deleted.
      if (ownerFileItem != null)
      {
        FolderItem sourceCurrentParent = ownerFileItem.getParent(0);
        if (FoldersUtils.isReadOnlyFolder(sourceCurrentParent))
        {
          framework.createServiceException(-19, 
            "csFldReadOnlyFolder", new String[] {sourceCurrentParent.m_displayName});
        }
      }

      String revId = m_binder.getLocal("dRevisionID");
      // The document size is recorded as a negative change before the link rows are deleted. The
      // child counts are then decremented and the GUIDs queued in the delete table.
      long sizeIncrement = framework.getDocSize(dDocName, revId, 0);
      Report.trace("frameworkfolders", "FoldersFilterImplementor - Delete document deleting all links " + itemGUIDs, null);
      FoldersSqlUtils.recordFilesHistory(framework, filesDataRset, "delete", -sizeIncrement);
      m_ws.execute("DfldFiles", m_binder);
      FoldersSqlUtils.recordChildFilesCountsDecrement(framework, filesDataRset);
      FoldersUtils.insertFilesIntoDeleteTable(itemGUIDs.toString(), m_ws);
      
      // The plugin hook runs only when links other than the owner dummy existed. Their GUIDs are
      // cached so plugins can act on them.
      if (itemGUIDsExceptOwnerDummy != null && !itemGUIDsExceptOwnerDummy.isEmpty())
      {
        service.setCachedObject("itemGUIDsExceptOwnerDummy", itemGUIDsExceptOwnerDummy);
        PluginFilters.filter("postLastRevisionDelete", m_ws, m_binder, service);
      }      
    }
    if (actionParam.equalsIgnoreCase("Delete Revision") && itemGUIDs.length() > 0)
    {

      if (ownerFileItem != null)
      {
        FolderItem sourceCurrentParent = ownerFileItem.getParent(0);
        // A read-only parent blocks revision deletion unless the owner link is already in the
        // trash.
        if (FoldersUtils.isReadOnlyFolder(sourceCurrentParent) && !TrashFolderUtils.isInTrash(ownerFileItem))
        {
          framework.createServiceException(-19, 
            "csFldReadOnlyFolder", new String[] {sourceCurrentParent.m_displayName});
        }
      }
      ResultSet countRset = m_ws.createResultSet("QrevisionsCount", m_binder);
      int revisionsCount = NumberUtils.parseInteger(countRset.getStringValue(0), 0);

      String revId = "";
      ResultSet r = m_binder.getResultSet("DOC_INFO");
      if (r != null && r.first())
      {
        int revIdIndex = r.getFieldInfoIndex("dRevisionID");
        revId = r.getStringValue(revIdIndex);
      }
      else
      {
        ResultSet rset = m_ws.createResultSet("QrevisionID", m_binder);
        revId = rset.getStringValue(0);
      }

      // Deleting the only remaining revision is handled like deleting the whole document: history,
      // row deletion, count decrement, delete table and plugin hook.
      if (revisionsCount <= 1)
      {
        Report.trace("frameworkfolders", "FoldersFilterImplementor - Delete revision for " + dDocName + " - deleting all links " + itemGUIDs, null);                        
        long sizeIncrement = framework.getDocSize(dDocName, revId, 0);
        FoldersSqlUtils.recordFilesHistory(framework, filesDataRset, "delete", -sizeIncrement);
        m_ws.execute("DfldFiles", m_binder);
        FoldersSqlUtils.recordChildFilesCountsDecrement(framework, filesDataRset);
        FoldersUtils.insertFilesIntoDeleteTable(itemGUIDs.toString(), m_ws);
        
        if (itemGUIDsExceptOwnerDummy != null && !itemGUIDsExceptOwnerDummy.isEmpty())
        {
          service.setCachedObject("itemGUIDsExceptOwnerDummy", itemGUIDsExceptOwnerDummy);
          PluginFilters.filter("postLastRevisionDelete", m_ws, m_binder, service);
        }    
      }
      else
      {
        Report.trace("frameworkfolders","FoldersFilterImplementor-DeleteRevision inside else ", null);
        if (ownerFileItem != null)
        {
          // When other revisions remain, the owner link is pointed at the active revision that
          // replaces the deleted one, along with that revision's file name.
          String activeRevisionID = FoldersUtils.getActiveRevisionID(m_ws, dDocName, revId);
          Report.trace("frameworkfolders","FoldersFilterImplementor-DeleteRevision:activeRevisionID:-"+activeRevisionID, null);
          if (activeRevisionID != null && !activeRevisionID.isEmpty())
          {
            FoldersUtils.setRevision(framework, ownerFileItem, activeRevisionID);
            FoldersUtils.setRevisionFileName(framework, ownerFileItem, activeRevisionID);
            FoldersUtils.updateItemRevisionData(framework, ownerFileItem);
          }
        }
        // When the owner has an existing trash dummy, each trashed link row is pointed at the
        // trashed revision. Soft links keep their file name. Without a trashed revision, the trash
        // entry is deleted directly when the owner sits in a trash folder, and its dummy items are
        // deleted otherwise.
        FolderItem dummyItem = TrashFolderUtils.getDummyItemFromItem(ownerFileItem, framework);
        if (dummyItem != null && dummyItem.m_doesExist)
        {
          String trashedRevisionID = TrashFolderUtils.getTrashedRevisionID(m_ws, dDocName, revId);
          if(trashedRevisionID != null && !trashedRevisionID.isEmpty())
          {
            FolderItem linkFolderItem = null;
            filesDataRset.first();
            while(filesDataRset.isRowPresent())
            {
              linkFolderItem = FolderItemFactoryUtils.constructFolderItemFromFileInfo(framework, filesDataRset);
              if(TrashFolderUtils.isInTrash(linkFolderItem))
              {
                FoldersUtils.setRevision(framework, linkFolderItem, trashedRevisionID);
                if(!"soft".equalsIgnoreCase(linkFolderItem.getFieldValue("fFileType")))
                {
                  FoldersUtils.setRevisionFileName(framework, linkFolderItem, trashedRevisionID);
                }
                FoldersUtils.updateItemRevisionData(framework, linkFolderItem);
              }
              filesDataRset.next();
            }
            filesDataRset.first();
          }
          else
          {
            if (ownerFileItem.m_parentId.startsWith("FLD_TRASH:"))
            {
              TrashFolderUtils.deleteItemSimple(ownerFileItem, m_ws);
            }
            else
            {
              TrashFolderUtils.deleteDummyItems(ownerFileItem, framework);
            }
          }
        }
        // Only the size difference caused by removing this revision is recorded, under
        // "deleteRevision".
        long sizeIncrement = framework.getDocSizeIncrementOnDeleteRevision(dDocName, revId, 0);

        FoldersSqlUtils.recordFilesHistory(framework, filesDataRset, "deleteRevision", sizeIncrement);
      }
    }
    if (actionParam.equalsIgnoreCase("Expire UnExpire Document"))
    {
      String action = m_binder.get("action");
      boolean noExpireLinks = DataBinderUtils.getBoolean(m_binder, "NoExpireLinks", false);
      // NoExpireLinks keeps the links when a document expires. Otherwise an expire deletes all
      // links after the read-only check. Passing "-1" to getDocSize means no single revision is
      // named.
      if (!noExpireLinks && itemGUIDs.length() > 0)
      {
        if (ownerFileItem != null)
        {
          FolderItem sourceCurrentParent = ownerFileItem.getParent(0);
          if (FoldersUtils.isReadOnlyFolder(sourceCurrentParent))
          {
            framework.createServiceException(-19, 
              "csFldReadOnlyFolder", new String[] {sourceCurrentParent.m_displayName});
          }
        }
        if("expire".equals(action))
        {
          Report.trace("frameworkfolders", "FoldersFilterImplementor - Expire document " + dDocName + " - deleting all links " + itemGUIDs, null);
          long sizeIncrement = framework.getDocSize(dDocName, "-1", 0);
          
          FoldersSqlUtils.recordFilesHistory(framework, filesDataRset, "delete", -sizeIncrement);
          m_ws.execute("DfldFiles", m_binder);
          FoldersSqlUtils.recordChildFilesCountsDecrement(framework, filesDataRset);
          FoldersUtils.insertFilesIntoDeleteTable(itemGUIDs.toString(), m_ws);          
        }
      }
      // When the newest non-deleted revision is not the newest non-expired one, dID and
      // dReleaseState are moved to the newest active revision, so later steps work on that
      // revision.
      if("expire".equals(action))
      {
        String latestActivedID = FoldersUtils.getLatestNonDeletedNonExpiredID(m_ws, dDocName);
        String latestdID = FoldersUtils.getLatestNonDeletedID(m_ws, dDocName);
        if (latestdID != null && latestActivedID != null && !latestdID.trim().isEmpty() && !latestActivedID.trim().isEmpty())
        {
          if(!latestdID.equalsIgnoreCase(latestActivedID))
          {
            DataBinder args = new DataBinder();
            args.putLocal("dID", latestActivedID);

            ResultSet rs = m_ws.createResultSet("QdocID", args);
            m_binder.putLocal("dID", latestActivedID);
            m_binder.putLocal("dReleaseState", rs.getStringValueByName("dReleaseState"));
          }
        }
      }
    }
    if (actionParam.equalsIgnoreCase("Checkin Document") && framework.m_parentFolder != null)
    {
      // Only new revisions of existing content are handled here. New content gets its link from
      // addFiles.
      if (StringUtils.convertToBool(m_binder.getLocal("isNew"), false) == false)
      {
        if (ownerLinkGUID != null)
        {
          boolean isNextRowExists = false;
          filesDataRset.first();

          // The trash state is read from the first link row. A trashed owner with a stored real
          // item GUID is replaced by that real item, and dRevLabel is restored after the lookup.
          boolean fIsInTrash = (StringUtils.convertToBool(filesDataRset.getStringValueByName(
            "fIsInTrash"), false));
          FolderItem fileItem = null;
          if (ownerFileItem != null && ownerFileItem.m_parentId.contains("FLD_TRASH:"))
          {
            String fRealItemGUID = ownerFileItem.getFieldValue("fRealItemGUID").trim();
            if (fRealItemGUID != null && !fRealItemGUID.isEmpty())
            {
              String dRevLabel = framework.m_binder.getLocal("dRevLabel");
              framework.m_binder.removeLocal("dRevLabel");
              fileItem = framework.retrieveItemFromIdentifier("fFileGUID:" + fRealItemGUID, 0);
              if (dRevLabel != null)
              {
                framework.m_binder.putLocal("dRevLabel", dRevLabel);
              }
              if(fileItem != null)
              {
                ownerFileItem = fileItem;
                ownerLinkGUID =  ownerFileItem != null ? ownerFileItem.m_id : null;
                fIsInTrash = false;
              }
            }
          }
          // When the first row is in the trash, the next row must be a link outside the trash, and
          // that link becomes the owner. Otherwise the checkin is refused.
          if(fIsInTrash)
          {
            isNextRowExists = filesDataRset.next();
            if(isNextRowExists && !StringUtils.convertToBool(filesDataRset.getStringValueByName(
                "fIsInTrash"), false))
            {
              FolderItem realItem = FolderItemFactoryUtils.constructFolderItemFromFileInfo(framework, filesDataRset);
              if(realItem != null)
              {
                ownerFileItem = realItem;
                ownerLinkGUID =  ownerFileItem != null ? ownerFileItem.m_id : null;
              }
            }
            else
            {
              framework.createServiceException("csFldCantActOnItemInTrash");
            }
          }
          FolderItem parent = framework.m_parentFolder;
          // Moving the owner to a different parent requires write permission on the new parent.
          if (parent != null && ownerFileItem.get("fParentGUID").equals(parent.m_id) == false &&
              parent.hasWritePermissions(0) == false)
          {
            framework.createServiceException(-20, 
              "csFldNoPermissionToOperation", new String[] {"move", parent.m_displayName});
          }
          
          String revId = m_binder.getLocal("dRevisionID");
          // The previous revision number is dRevisionID minus one. "5" gives 4, and a missing
          // value parses as 1 and gives 0. The new file size is read from primaryFile:path when
          // present, so the check uses the uploaded file rather than a renamed display name.
          int revIdNumber = NumberUtils.parseInteger(revId, 1);

          int oldRevNumber = revIdNumber - 1;
          String primaryFileStr = m_binder.getLocal("primaryFile:path");
          if ( primaryFileStr == null )
          {
            primaryFileStr = m_binder.getLocal("primaryFile");
          }
          long newRevSize = (new File(primaryFileStr)).length();
          
          long sizeIncrement = framework.getDocSizeIncrementOnNewRevision(dDocName, Integer.toString(oldRevNumber), newRevSize, 0);
          // Quota is checked against the parent folder before any link row changes. An over-quota
          // checkin therefore stops with the links untouched.
          framework.checkQuota(null, framework.m_parentFolder, sizeIncrement, "newRevision", 0);

          String fileName = m_binder.getLocal("primaryFile");
          fileName = PathUtils.getFileName(fileName, false, m_ws);
          // These queries use fFileGUIDs, which is set to just the owner link at this point, so
          // only the owner's file name and security are updated.
          m_binder.putLocal("fFileGUIDs", ownerLinkGUID.toString());
          m_binder.putLocal("fFileName", fileName);
          Report.trace("frameworkfolders", "FoldersFilterImplementor - Checkin new revision for " + dDocName + " - updating file name to " + fileName, null);

          m_ws.execute("UfldFileUnPublishedParams", m_binder);
          m_ws.execute("UfldOwnerFileSecurity", m_binder);

          FoldersSqlUtils.recordFilesHistory(framework, ownerFileItem.constructResultSet(),
            "newRevision", sizeIncrement);

          // The other links get the new unpublished revision ID through a separate binder holding
          // only those GUIDs. fFileGUIDs is then reset to every link so all of them get the
          // security update.
          if (itemGUIDs != null && itemGUIDs.length() > 0)
          {
            DataBinder binder = new DataBinder();
            Report.trace("frameworkfolders", "FoldersFilterImplementor - Checkin new revision for " + itemGUIDs.toString(), null);
            binder.putLocal("fFileGUIDs", itemGUIDsExceptOwnerDummy.toString());
            binder.putLocal("dRevisionID", m_binder.getLocal("dRevisionID"));
            m_ws.execute("UfldFileUnPublishedIDInternal", binder);
            m_binder.putLocal("fFileGUIDs", itemGUIDs.toString());
            m_ws.execute("UfldFileSecurity", m_binder);
          }
        }
        if( ownerFileItem != null )
        {
            ownerFileItem.m_doesExist = true;
        }
        moveOwnerItem(service, dDocName, framework, ownerFileItem, ownerLinkGUID);
      }
    }

    return 0;
  }

  /**
   * Keeps the owner link in the folder named by the request. An existing owner link in another
   * folder is moved, which is refused for non-latest revisions. If the move reports the
   * cross-library status message, the operation fails. Without an owner link, a new link is
   * created in the current parent, unless that parent is a query folder and IsFldPropagate is set.
   */
  private void moveOwnerItem(Service service, String dDocName, BaseFolders framework,
      FolderItem ownerFileItem, String ownerLinkGUID) throws DataException, ServiceException
  {
    if (ownerLinkGUID != null)
    {
      if (ownerFileItem != null &&
          ownerFileItem.get("fParentGUID").equals(framework.m_parentFolder.m_id) == false)
      {
        if (DataBinderUtils.getBoolean(m_binder, "IsNotLatestRev", false))
        {
          throw new ServiceException("Folder path change allowed only for a new revision");
        }
        Report.trace("frameworkfolders", "FoldersFilterImplementor - updateContentModification detected change of fParentGUID from " + ownerFileItem.get("fParentGUID") + " to " + framework.m_parentFolder.m_id + " for " + ownerFileItem.getQualifiedName(), null);
        // The move reports problems through StatusCode and StatusMessageKey in the binder, not by
        // throwing, so those values are checked right after the call.
        framework.move(ownerFileItem, framework.m_parentFolder, 67108864, 0);
        String statusCode = m_binder.getLocal("StatusCode");
        String statusMessageKey = m_binder.getLocal("StatusMessageKey");
        String msgKey = "csFldUnableToMoveItemsBetweenLibraries";
        if (statusCode != null && statusCode.equals(Integer.toString(-1)) &&
            statusMessageKey != null && statusMessageKey.contains(msgKey))
        {
          if (Report.m_verbose)
          {
            Report.trace("frameworkfolders", "We can't update fParentGUID from " + ownerFileItem.get("fParentGUID") + " to " + framework.m_parentFolder.m_id + " for " + ownerFileItem.getQualifiedName()+ " since they are in different libraries.", null);
          }
          service.createServiceException(null, "!" + msgKey);
        }
        framework.processPendingOperations();
      }
    }
    else
    {
      // For unfiled content in a "query" or "query.retention" folder with IsFldPropagate set, no
      // link is created.
      boolean isPropagateForUnfiledDocInQueryFolder = false;
      String parentApplication = framework.m_parentFolder.getFieldValue("fApplication");
      if (parentApplication != null
          &&  (parentApplication.equalsIgnoreCase("query") || parentApplication
          .equalsIgnoreCase("query.retention")))
      {
        isPropagateForUnfiledDocInQueryFolder = service.isConditionVarTrue("IsFldPropagate"); 
      }
      if(!isPropagateForUnfiledDocInQueryFolder)
      {
        FoldersServiceUtils.validateCreateFileMeta(m_binder, (Service)m_cxt);
        FoldersSecurityUtils.setFoldersSecurityMetaFromDocMeta(m_binder, null);
        String fApplication = m_binder.getLocal("fApplication");
        if (fApplication == null)
        {
          fApplication = "framework";
          m_binder.putLocal("fApplication",
              fApplication);
        }
        Report.trace("frameworkfolders", "FoldersFilterImplementor - updateContentModification adding document " + dDocName + " to folder " + framework.m_parentFolder, null);
        // Validation and security metadata are filled before the create call, and
        // processPendingOperations carries out the queued creation.
        framework.create(framework.m_parentFolder, 67110912);

        framework.processPendingOperations();
      }
    }
  }

  /**
   * Rewrites the xParentFolders search criterion in the newline-separated QueryFieldValues. The
   * value two positions after the "xParentFolders" name is read. A leading "z" is removed and the
   * list is joined again. The folder GUID and path are then published, along with a JavaScript
   * assignment in xParentFoldersPaths. For example, a value "zABC" becomes "ABC", and
   * "xParentFoldersPaths['ABC']='<path>';" is appended.
   */
  protected int postConstructQueryFieldValues()
    throws ServiceException, DataException
  {
    if (!(m_cxt instanceof Service))
    {
      return 0;
    }

    Service service = (Service)m_cxt;

    String queryFieldValues = m_binder.getLocal("QueryFieldValues");

    if (queryFieldValues != null && queryFieldValues.length() > 0)
    {
      List queryFieldValuesList = StringUtils.makeListFromSequence(queryFieldValues, '\n','\n', 0);
      if (queryFieldValuesList.contains("xParentFolders"))
      {
        // The loop stops one short of the end, so a name in the last position is never matched.
        for (int i = 0; i < queryFieldValuesList.size() - 1; i++)
        {
          if (queryFieldValuesList.get(i).equals("xParentFolders"))
          {
            String xparentFoldersValue = (String)queryFieldValuesList.get(i + 2);
            if (xparentFoldersValue.startsWith("z"))
            {
              xparentFoldersValue = xparentFoldersValue.substring(1);
              queryFieldValuesList.set(i + 2, xparentFoldersValue);
              IdcStringBuilder queryFieldValueBuilder = new IdcStringBuilder();
              for(int qfNo = 0; qfNo < queryFieldValuesList.size(); qfNo++)
              {
                String queryFieldValue =  (String) queryFieldValuesList.get(qfNo);
                if(qfNo > 0)
                {
                  queryFieldValueBuilder.append('\n');
                }
                queryFieldValueBuilder.append(queryFieldValue);
              }
              m_binder.putLocal("QueryFieldValues", queryFieldValueBuilder.toString());
              Report.trace("frameworkfolders", "FoldersFilterImplementor - postConstructQueryFieldValues setting QueryFieldValues to " + queryFieldValueBuilder.toString(), null);
            }

            BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(service);
            String folderGUID = FoldersUtils.getFolderGUIDFromxParentFolders(xparentFoldersValue, framework);
            String path = FoldersUtils.getPathFromxParentFolders(xparentFoldersValue, framework);

            // The path is stored under "<folderGUID>:path" so pages can look it up by the folder
            // GUID.
            m_binder.putLocal(folderGUID + ":path", path);
            String xParentFoldersPaths = m_binder.getLocal("xParentFoldersPaths");
            if (xParentFoldersPaths == null)
            {
              xParentFoldersPaths = "";
            }
            xParentFoldersPaths += "xParentFoldersPaths['" + StringUtils.encodeJavascriptString(xparentFoldersValue) + "']='" + StringUtils.encodeJavascriptString(path) + "';";
            m_binder.putLocal("xParentFoldersPaths", xParentFoldersPaths);
            m_binder.putLocal("xParentFolders", xparentFoldersValue);
            Report.trace("frameworkfolders", "FoldersFilterImplementor - postConstructQueryFieldValues setting xParentFoldersPaths to " + xParentFoldersPaths, null);
          }
        }
      }
    }

    return 0;
  }

  /**
   * Brings folder links up to date after the indexer has processed a document. It acts only when
   * the index status is 0 and the document's properties are in LoadedProps. For a release, the
   * owner link gets the published file name and revision, the other links get the published
   * revision, and the link security follows the document. Links pointing at a revision that is no
   * longer active get their unpublished fields refreshed. For a removal, the owner link, or else
   * every link, is deleted or moved to the trash through FLD_DELETE.
   */
  protected int handleIndexerResult()
    throws ServiceException, DataException
  {

    IndexerInfo docIndexInfo = (IndexerInfo)m_cxt.getCachedObject("IndexerInfo");
    if (docIndexInfo.m_indexStatus != 0)
    {
      return 0;
    }

    Hashtable loadedProps = (Hashtable)m_cxt.getCachedObject("LoadedProps");
    if (loadedProps == null)
    {
      return 0;
    }
    Properties docProperties = (Properties)loadedProps.get(docIndexInfo.m_dID);
    if (docProperties == null)
    {
      return 0;
    }

    String dDocName = docProperties.getProperty("dDocName");
    String dDocAccount = docProperties.getProperty("dDocAccount");
    String dSecurityGroup = docProperties.getProperty("dSecurityGroup");

    String dPublishedRevisionID = docProperties.getProperty("dRevisionID");
    String dLastModifier = docProperties.getProperty("dDocLastModifier");

    DataBinder binder = new DataBinder();

    binder.putLocal("dID", docIndexInfo.m_dID);
    // The original file name comes from the document's primary row. The links are copied into a
    // DataResultSet so they can be read more than once.
    ResultSet document = m_ws.createResultSet("QdocumentPrimary", binder);
    document.first();
    String dOriginalName = document.getStringValueByName("dOriginalName");
    binder.putLocal("dDocName", dDocName);
    ResultSet rset = m_ws.createResultSet("QfldFilesByDocName", binder);
    DataResultSet linksForContent = new DataResultSet();
    linksForContent.copy(rset);
    if (linksForContent.first() == false)
    {
      return 0;
    }

    Report.trace("frameworkfolders", "FoldersFilterImplementor - handleIndexerResult - handling for " + dDocName, null);
    Service dummyService = FoldersServiceUtils.createDummyService(null, m_ws);
    BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(dummyService);

    // The first link's revision ID is taken as the revision every link points at.
    int linkdRevisionIDIndex = linksForContent.getFieldInfoIndex("dRevisionID");
    String linkdRevisionID = linksForContent.getStringValue(linkdRevisionIDIndex);
    String itemGUIDs = FoldersUtils.getFileGUIDsEx(linksForContent, false);
    String itemGUIDsExceptOwnerDummy = FoldersUtils.getFileGUIDsEx(linksForContent, true);
    String ownerLinkGUID = FoldersUtils.getOwnerFileGUID(linksForContent);
    framework.m_binder.putLocal("fldBrowsingMode", "contribution");
    if (docIndexInfo.m_isDelete == false)
    {
      if (ownerLinkGUID != null && ownerLinkGUID.length() > 0)
      {
        Report.trace("frameworkfolders", "FoldersFilterImplementor - handleIndexerResult - Updating owner link " + ownerLinkGUID, null);

        binder.putLocal("fFileGUIDs", ownerLinkGUID);
        binder.putLocal("fPublishedFileName", dOriginalName);
        binder.putLocal("dPublishedRevisionID", dPublishedRevisionID);

        m_ws.execute("UfldFilePublishedParams", binder);
      }
      if (itemGUIDsExceptOwnerDummy != null && itemGUIDsExceptOwnerDummy.length() > 0)
      {
        Report.trace("frameworkfolders", "FoldersFilterImplementor - handleIndexerResult - Updating all links " + itemGUIDsExceptOwnerDummy, null);

        binder.putLocal("fFileGUIDs", itemGUIDsExceptOwnerDummy);
        binder.putLocal("dPublishedRevisionID", dPublishedRevisionID);

        m_ws.execute("UfldFilePublishedID", binder);
      }
      // Link security is updated only when both the account and the security group are non-empty.
      if (dDocAccount != null && dDocAccount.length() > 0 && dSecurityGroup != null && dSecurityGroup.length() > 0)
      {
        binder.putLocal("fDocAccount", dDocAccount);
        binder.putLocal("fSecurityGroup", dSecurityGroup);
        m_ws.execute("UfldSecurityDdoc", binder);
      }
      boolean doUpdateForUnpublishedLink = false;
      // When the link's revision is not found as an active revision, or the link has none, its
      // unpublished name, revision and modifier are replaced with the released values.
      if (linkdRevisionID != null)
      {
        DataBinder activeIDBinder = new DataBinder();
        activeIDBinder.putLocal("dRevisionID", linkdRevisionID);
        activeIDBinder.putLocal("dDocName", dDocName);
        ResultSet activeRset = m_ws.createResultSet("QtestForActivedRevisionID", activeIDBinder);
        if (activeRset.first() == false)
        {
          doUpdateForUnpublishedLink = true;
        }
      }
      else
      {
        doUpdateForUnpublishedLink = true;
      }
      if (doUpdateForUnpublishedLink)
      {
        if (ownerLinkGUID != null && ownerLinkGUID.length() > 0)
        {
          Report.trace("frameworkfolders", "FoldersFilterImplementor - handleIndexerResult - Updating broken unpublished link details for link " + ownerLinkGUID, null);
          binder.putLocal("fFileGUIDs", ownerLinkGUID.toString());
          binder.putLocal("fFileName", dOriginalName);
          binder.putLocal("dRevisionID", dPublishedRevisionID);
          binder.putLocal("fLastModifier", dLastModifier);

          m_ws.execute("UfldFileUnPublishedParams", binder);
        }
        if (itemGUIDsExceptOwnerDummy != null && itemGUIDsExceptOwnerDummy.length() > 0)
        {
          Report.trace("frameworkfolders", "FoldersFilterImplementor - handleIndexerResult - Updating broken unpublished link details for links " + itemGUIDsExceptOwnerDummy, null);

          binder.putLocal("fFileGUIDs", itemGUIDsExceptOwnerDummy);
          binder.putLocal("dRevisionID", dPublishedRevisionID);

          m_ws.execute("UfldFileUnPublishedID", binder);

          FoldersSqlUtils.recordFilesHistory(framework, linksForContent, "update", 0L);
        }
      }
    }
    else
    {
      if (ownerLinkGUID != null && ownerLinkGUID.length() > 0)
      {
        try
        {
          DataBinder trashBinder = dummyService.getBinder();
          // With the trash enabled, the delete becomes a move to the trash marked as expired.
          // Without it, FLD_DELETE deletes the link outright.
          if (BaseFolders.m_isTrashEnabled)
          {
            trashBinder.putLocal("isMoveToTrash", "1");
            trashBinder.putLocal("isExpire", "1");
          }
          trashBinder.putLocal("item", "fFileGUID:" + ownerLinkGUID);
          
          dummyService.executeServiceSimple("FLD_DELETE");
          if (BaseFolders.m_isTrashEnabled)
          {
            Report.trace("frameworkfolders", "FoldersFilterImplementor - handleIndexerResult - Moving expired file to trash SUCCEEDED. fFileGUID is " + ownerLinkGUID, null);
          }
        }
        catch(IdcException e)
        {
          // A missing trash folder is expected and is not traced. Other failures are traced, and
          // the hook still returns 0.
          if (!"!csFldTrashDoesNotExist".equalsIgnoreCase(e.getMessage()))
          {
            Report.trace("frameworkfolders", "FoldersFilterImplementor - handleIndexerResult - Moving expired file to trash FAILED. fFileGUID is " + ownerLinkGUID, e);
          }
        }
      }
      else if (itemGUIDs != null && itemGUIDs.length() > 0)
      {
        String item = null;
        try
        {
          dummyService.setConditionVar("canActOnFavorites", true);
          DataBinder trashBinder = dummyService.getBinder();
          if (BaseFolders.m_isTrashEnabled)
          {
            trashBinder.putLocal("isMoveToTrash", "1");
            trashBinder.putLocal("isExpire", "1");
          }

          // The GUID list is split on commas with '^' as the escape character. Because the try
          // block surrounds the whole loop, the first failure stops the remaining deletions.
          Vector guidList = StringUtils.parseArrayEx(itemGUIDs, ',','^',true);
          int guidListSize = guidList.size();
          for (int i = 0; i < guidListSize; ++i)
          {
            item = "fFileGUID:" + guidList.get(i);
            trashBinder.putLocal("item", item);
            dummyService.executeServiceSimple("FLD_DELETE");
            if (BaseFolders.m_isTrashEnabled)
            {
              Report.trace("frameworkfolders", "FoldersFilterImplementor - handleIndexerResult - Moving expired file's favorite to trash SUCCEEDED. fFileGUID is " + item, null);
            }
          }
        }
        catch (IdcException e)
        {
          if (!"!csFldTrashDoesNotExist".equalsIgnoreCase(e.getMessage()))
          {
            Report.trace("frameworkfolders", "FoldersFilterImplementor - handleIndexerResult - Moving expired file's favorite to trash FAILED. fFileGUID is " + item, e);
          }
        }
      }
    }
    return 0;
  }

  /**
   * Points every link of the released document at the published file. With links g1 and g2,
   * fFileGUIDs becomes "g1,g2". The published file name is the base name of primaryFile, and the
   * published revision is dRevisionID. Documents without links are left alone.
   */
  protected int addReleasedWebFileDirect()
    throws ServiceException, DataException
  {
    ResultSet files = m_ws.createResultSet("QfldFilesByDocName", m_binder);

    DataResultSet linksForContent = new DataResultSet();
    linksForContent.copy(files);

    if (linksForContent.getNumRows() == 0)
    {
      return 0;
    }

    IdcStringBuilder linksGUIDs = new IdcStringBuilder();
    int linkGUIDIndex = linksForContent.getFieldInfoIndex("fFileGUID");
    linksForContent.first();
    while (linksForContent.isRowPresent())
    {
      if (linksGUIDs.length() > 0)
      {
        linksGUIDs.append(",");
      }

      String linkGUID = linksForContent.getStringValue(linkGUIDIndex);
      linksGUIDs.append(linkGUID);

      linksForContent.next();
    }
    m_binder.putLocal("fFileGUIDs", linksGUIDs.toString());
    Report.trace("frameworkfolders", "FoldersFilterImplementor - addReleasedWebFileDirect - Updating links " + linksGUIDs.toString(), null);


    String fPublishedFileName = m_binder.getLocal("primaryFile");
    fPublishedFileName = PathUtils.getFileName(fPublishedFileName, false, m_ws);
    m_binder.putLocal("fPublishedFileName", fPublishedFileName);
    m_binder.putLocal("dPublishedRevisionID", m_binder.getLocal("dRevisionID"));
    m_ws.execute("UfldFilePublishedParams", m_binder);

    return 0;
  }

  /**
   * Creates personal folders for the logged-in user. Anonymous users and empty names are skipped.
   * A DataException is logged and not rethrown, so login continues even when folder creation
   * fails.
   */
  protected int checkForceLogin()
      throws ServiceException, DataException
  {
      if (!(m_cxt instanceof Service))
      {
          return 0;
      }
      Service service = (Service)m_cxt;

      String loggedInUser = m_binder.getLocal("dUser");
      try
      {
          if ((loggedInUser != null) && (loggedInUser.length() > 0) &&
                ((!loggedInUser.equalsIgnoreCase("anonymous")))
                )
          {
            FoldersSqlUtils.insertUserPersonalFolders(m_ws, m_binder, service);
          }
      }
      catch(DataException e)
      {
          String errorMsg = LocaleUtils.encodeMessage("csFldUnableToCreatePersonalFolder", null, loggedInUser);
          Report.error(null, errorMsg, e);
      }
      return 0;
  }

  /**
   * Same personal-folder creation, driven by CurrentUserData on the context. It runs only when the
   * request names an IdcService. Failures are logged, not thrown.
   */
  protected int updateUserDatabaseProfileData()
      throws ServiceException, DataException
  {
      if (m_cxt == null)
      {
          return 0;
      }

      UserData currentUserData = (UserData)m_cxt.getCachedObject("CurrentUserData");
      if (currentUserData != null)
      {
          String loggedInUser = currentUserData.m_name;
          try
          {
              String serviceName = m_binder.getLocal("IdcService");
              if (serviceName != null && !serviceName.isEmpty() && (loggedInUser != null) && (loggedInUser.length() > 0) &&
                    ((!loggedInUser.equalsIgnoreCase("anonymous")))
                    )
              {
                FoldersSqlUtils.insertUserPersonalFolders(m_ws, currentUserData, m_binder, m_cxt);
              }
          }
          catch(DataException e)
          {
              String errorMsg = LocaleUtils.encodeMessage("csFldUnableToCreatePersonalFolder", null, loggedInUser);
              Report.error(null, errorMsg, e);
          }
      }
      return 0;
  }

  /**
   * Adds folder values to the properties of each document in the 'I' changes before indexing. For
   * content with an owner link, xParentFolders gets the link's space-separated ancestors and
   * fParentGUID gets the same list comma-separated in reverse. "A B C" gives "C,B,A", built as
   * "A", then "B,A", then "C,B,A". Content without a link gets an empty xParentFolders.
   */
  protected int updateLoadedProperties()
      throws ServiceException, DataException
  {
      if (m_cxt == null)
      {
          return 0;
      }

      Hashtable loadedProps = (Hashtable)m_cxt.getCachedObject("LoadedProps");
      if (loadedProps == null)
      {
        String errorMsg = LocaleUtils.encodeMessage("csFldUnableToLoadProperties", null);
        Report.error(null, errorMsg, null);
        return 0;
      }

      WebChanges changes = (WebChanges)m_cxt.getCachedObject("WebChanges");
      if (changes == null)
      {
        String errorMsg = LocaleUtils.encodeMessage("csFldUnableToLoadChanges", null);
        Report.error(null, errorMsg, null);
        return 0;
      }

      // The loop runs count('I') times using the enumeration from first('I'), and null entries are
      // skipped.
      int size = changes.count('I');
      Object en = changes.first('I');
      if (en == null)
      {
        return 0;
      }

      for (int i = 0; i < size; i++)
      {
        WebChange change = changes.nextChange(en);
        if (change != null)
        {
          String id = change.m_dID;
          Properties props = (Properties)loadedProps.get(id);
          if (props != null)
          {
              String docName = props.getProperty("dDocName");
              String parentFolders = null;
              String fileGUID = getFileGUIDByDocName(docName);

              if (fileGUID != null && fileGUID.length() > 0)
              {
                String itemID = "fFileGUID:" + fileGUID;
                // A fresh dummy service and framework are created for each change that has an
                // owner link, since this hook can run without a request context.
                Service dummyService = FoldersServiceUtils.createDummyService(null, m_ws);
                BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(dummyService);
                FolderItem folderItem = framework.retrieveItemFromIdentifier(itemID, 2048);
                if (folderItem != null)
                {
                    parentFolders = folderItem.getxParentFolders();
                    if (parentFolders != null)
                    {
                        props.put("xParentFolders", parentFolders);
                        // Build a comma separated ancestor list in reverse order
                        List<String> parentFoldersList = StringUtils.parseArray(parentFolders, ' ', ' ');
                        String ancestors = "";
                        for (String parentFolder : parentFoldersList)
                        {
                            if (!ancestors.isEmpty())
                            {
                                ancestors = ','+ancestors;
                            }
                            ancestors = parentFolder+ancestors;
                        }
                        props.put("fParentGUID", ancestors);
                    }
                }
              }

              if (parentFolders == null)
              {
                  props.put("xParentFolders", "");
              }

              loadedProps.put(id, props);
          }
        }
      }
      // The updated table is stored back on the context for the indexer.
      m_cxt.setCachedObject("LoadedProps", loadedProps);
      return 0;
  }


  /**
   * Returns the owner link GUID for a content name. When no workspace was passed in, the system
   * workspace is fetched and kept in m_ws for later calls.
   */
  private String getFileGUIDByDocName(String docName) throws DataException, ServiceException
  {
    if( m_ws == null )
    {
        m_ws =WorkspaceUtils.getWorkspace("system");
    }
    return FoldersUtils.getOwnerFileGUID(docName, m_ws);
  }

  /**
   * For folder subscriptions with an fParentGUID, adds the subscribed users as "usersScpSet".
   * Query failures are logged and the hook still returns 0.
   */
  protected int runDifferentUsersSubscribedQuery()
  {
	  if(this.m_binder == null || this.m_binder.getLocal("fParentGUID") == null)
	  {
		  return 0;
	  }
	  
	  String scpType = this.m_binder.getLocal("dSubscriptionType");
	  if (scpType != null && scpType.equalsIgnoreCase("Folder"))
	  {
		  try {
			  ResultSet usersScpSet = this.m_ws.createResultSet("QfldUsersSubscribed", this.m_binder);
			  this.m_binder.addResultSet("usersScpSet", usersScpSet);
			} catch (DataException ex) {
				String errorMsg = LocaleUtils.encodeMessage("csFldUnableToQueryUsersSubscribed", null);
			      Report.error(null, errorMsg, ex);
			}
	  }
      return 0;
  }
  
  /**
   * Sets fParentGUID to the content's ancestor folders joined as A','B','C, so the list fits
   * inside surrounding single quotes as a value list. Without a Service, content name, owner link
   * or ancestors, the value is set to the empty string so no stale value remains.
   */
  protected int preComputeDocSubscribers() throws ServiceException, DataException
  {
	  if(!(m_cxt instanceof Service))
	  {
		  m_binder.putLocal("fParentGUID", "");
	      return 0;
	  }    

	  Service service = (Service)m_cxt;
	  String docName = m_binder.getLocal("dDocName");
	  if (docName != null && docName.length() > 0)
	  {
	    String fileGUID = getFileGUIDByDocName(docName);
	    if (fileGUID != null && fileGUID.length() > 0)
	    {
	      String itemID = "fFileGUID:" + fileGUID;

	      BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(service);
	      FolderItem folderItem = framework.retrieveItemFromIdentifier(itemID, 2304);
	      
	      if (folderItem != null)
	      {
	          String parentFolders = folderItem.getxParentFolders();
	          if (parentFolders != null)
	          {
	             parentFolders = StringUtils.replaceString(parentFolders, " ", "','",0);
	             m_binder.putLocal("fParentGUID", parentFolders);
	             return 0;
	          }
	      }
	    }
	  }
	  
	  m_binder.putLocal("fParentGUID", "");
	  return 0;
  }
  
  /**
   * For folder subscriptions, walks up from the subscribed folder through QfldParentFolderGUID
   * until the parent is "idcnull" or no row comes back. At each ancestor it runs the query named
   * by queryUsed with the subscription type and alias. Every match overwrites extraScpRset and
   * extraScpID, so the match farthest up the tree is the one kept, and it raises the
   * "Subscribe:Folder" condition.
   */
  protected int checkExtraSubscription() throws ServiceException, DataException
  {
	  String scpType = this.m_binder.getLocal("dSubscriptionType");
	  String scpID = this.m_binder.getLocal("dSubscriptionID");
	  String query = this.m_binder.getLocal("queryUsed");
	  String scpAlias = this.m_binder.getLocal("dSubscriptionAlias");
	  if (this.m_binder == null || scpType == null || scpID == null ||
			  !scpType.equalsIgnoreCase("Folder") || query == null || scpAlias == null)
	  {
		  return 0;
	  }
	  
	  this.m_binder.putLocal("extraScpType", "Folder");
	  String parentGUID = scpID;
	  Map args = new HashMap();
	  args.put("fFolderGUID", scpID);
	  // Walk up the folder hierarchy looking for subscriptions on ancestor folders
	  while (!parentGUID.equalsIgnoreCase("idcnull"))
	  {
		  ResultSet rset = this.m_ws.createResultSet("QfldParentFolderGUID", new MapParameters(args));
	      if (rset == null || rset.isEmpty())
	      {
	          return 0;
	      }

	      parentGUID = rset.getStringValue(0);
	      if (!parentGUID.equalsIgnoreCase("idcnull"))
	      {
		      args.put("dSubscriptionID", parentGUID);
		      args.put("dSubscriptionType", scpType);
		      args.put("dSubscriptionAlias", scpAlias);
		      
		      ResultSet scpRset = this.m_ws.createResultSet(query, new MapParameters(args));
		      if (scpRset != null && !scpRset.isEmpty())
		      {
		    	  DataResultSet scpDrset = new DataResultSet();
		    	  scpDrset.copy(scpRset);
		    	  this.m_binder.addResultSet("extraScpRset", scpDrset);
		    	  this.m_binder.putLocal("extraScpID", parentGUID);
		    	  
		    	  Service service = (Service)m_cxt;
		    	  service.setConditionVar("Subscribe:" + scpType, true);
		      }
	      }
	      
	      args.put("fFolderGUID", parentGUID);
	  }

	  return 0;
  }
  
  /**
   * Splits each folder subscription key that names several ancestors into one entry per ancestor.
   * The key is split on ',' with '^' as the escape, so "Folder,A^,B" gives the type "Folder" and
   * the path "A,B". The same subscriber vector is then appended under "Folder,A" and "Folder,B",
   * and the original key is removed. Returns 1 only when at least one key was split, after storing
   * the map back.
   */
  protected int postLoadSubscriptionMap()
  {
	  Hashtable map = (Hashtable)m_cxt.getCachedObject("SubscriptionMap");
	  if (map == null)
	  {
		  return 0;
	  }
	  
	  boolean isModified = false;
	  Enumeration en = map.keys();
	  // Split folder subscriptions keyed by an ancestor list into one entry per ancestor
	  while (en.hasMoreElements())
	  {
		  String key = (String)en.nextElement();
		  List<String> values = StringUtils.parseArray(key, ',', '^');
		  if (values.size() < 2)
		  {
			  continue;
		  }
		  
		  String type = values.get(0);
		  if (!type.equalsIgnoreCase("Folder"))
		  {
			  continue;
		  }
		  
		  String path = values.get(1);
		  List<String> ancestors = StringUtils.parseArray(path, ',', ',');
		  if (ancestors.size() < 2)
		  {
			  continue;
		  }
		  
		  IdcVector propsVec = (IdcVector)map.get(key);
		  map.remove(key);
		  for (int i = 0; i < ancestors.size(); ++i)
		  {
			  String ancestor = ancestors.get(i);
			  String newKey = type + "," + ancestor;
			  Vector list = (Vector)map.get(newKey);
			  if (list == null)
			  {
				  list = new IdcVector();
				  map.put(newKey, list);
			  }
			  list.addAll(propsVec);
		  }
		  
		  isModified = true;
	  }

	  if(isModified)
	  {
	      m_cxt.setCachedObject("SubscriptionMap", map);
	      return 1;
	  }
	  else
	  {
	      return 0;
	  }
  }  

  
  /**
   * When fFileGUID is present, renames that link to the non-empty dOriginalName. The name is
   * validated, the update is checked for conflicts, the file and published names are set, and the
   * change is saved. Owner links use UfldFileOwner and soft links UfldFileSoft, with the item
   * itself supplying the query parameters.
   */
  protected int conditionalUpdateOriginalName()
    throws DataException, ServiceException
  {
    String fileGUID = m_binder.getLocal("fFileGUID");
    if( fileGUID != null )
    {
        Service service = (Service)m_cxt;
        BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(service);
        
        int flags = 1073744128;

        String fileID = "fFileGUID:" + fileGUID;
        FolderItem file = baseFolders.retrieveItemFromIdentifier(fileID, flags);

        String originalName = m_binder.getLocal("dOriginalName");
        if(originalName != null && !originalName.isEmpty() )
        {
            FoldersServiceUtils.validateFileName(originalName, baseFolders, service);
            file.m_displayName = originalName;
            int returnCode = baseFolders.validateAndResolveOperation("update", file, flags, null);
            if (returnCode != 0 && returnCode != 1)
            {
              String msg = LocaleUtils.encodeMessage("syFileExists", null, originalName);
              service.createServiceExceptionEx(null, msg, -17);
            }
            file.setFieldValue("fFileName", originalName);
            file.setFieldValue("fPublishedFileName", originalName);
            String query = "UfldFileOwner";
            if(file.m_isLink)
            {
                query = "UfldFileSoft";
            }
            m_ws.execute(query, file);
        }
    }
    return 0;
  }

  /**
   * After checkin validation, makes sure fFileGUID is set, reusing the owner link GUID or
   * generating a new one. For profile-based updates with a dpName, it moves the existing link when
   * its stored parent differs from the requested fParentGUID and the cached folder item's
   * application does not start with "query". The move copies the stored link fields and uses only
   * the new parent.
   */
  private int postValidateCheckinData()
    throws DataException, ServiceException
  {
    if (!(m_cxt instanceof Service))
    {
      return 0;
    }
    Service service = (Service)m_cxt;

    FoldersUtils.prepareCheckinFolderEnvironment(service, m_binder, m_ws);
    boolean isValidFolderCheckinEnv = FoldersUtils.validateCheckinFolderEnvironment(service);
    if (!isValidFolderCheckinEnv)
    {
        return 0;
    }


    if (m_binder.getActiveAllowMissing("fFileGUID") == null)
    {
      String dDocName = m_binder.get("dDocName");
      String fileGUID = FoldersUtils.getOwnerFileGUID(dDocName, m_ws);
      if (fileGUID == null)
      {
        fileGUID = StringUtils.createGUIDEx(32, 0, "");
      }
      m_binder.putLocal("fFileGUID", fileGUID);
    }

    m_binder.getLocal("dpName");

    boolean useProfile = SharedObjects.getEnvValueAsBoolean("UseProfileForCheckin", true);
    boolean isUpdate = DataBinderUtils.getBoolean(m_binder, "isUpdate", false);
    // Continues only when UseProfileForCheckin is on, a dpName is given and the request is an
    // update.
    if (((!(useProfile)) || (m_binder.getLocal("dpName") == null)) || (!(isUpdate))) {
      return 0;
    }

    String query = null;
    DataBinder queryBinder = new DataBinder();
    String parentGUID = m_binder.getLocal("fParentGUID");
    String fileGUID = m_binder.getLocal("fFileGUID");

    FolderItem item = (FolderItem) m_cxt.getCachedObject("folderItem");
    String fApplication = null;
    if (item != null) {
      fApplication = item.getFieldValue("fApplication");
    }
    if ((fileGUID == null) || (fileGUID.length() == 0))
    {
      return 0;
    }
    queryBinder.putLocal("fFileGUID", fileGUID);
    ResultSet rset = m_ws.createResultSet("QfldFileById", queryBinder);
    if (rset.isRowPresent()) {
      String fParentGUID = ResultSetUtils.getValue(rset, "fParentGUID");
      queryBinder.putLocal("fParentGUID", ResultSetUtils.getValue(rset, "fParentGUID"));
      queryBinder.putLocal("fFileName", ResultSetUtils.getValue(rset, "fFileName"));
      queryBinder.putLocal("fOwner", ResultSetUtils.getValue(rset, "fOwner"));
      queryBinder.putLocal("fLastModifier", ResultSetUtils.getValue(rset, "fLastModifier"));
      queryBinder.putLocal("fLastModifiedDate", ResultSetUtils.getValue(rset, "fLastModifiedDate"));
      queryBinder.putLocal("fInhibitPropagation", ResultSetUtils.getValue(rset, "fInhibitPropagation"));
      if ((fParentGUID != null) && (fParentGUID.length() != 0) && (!fParentGUID.equals(parentGUID))) {
        if ((fApplication != null) && (!(fApplication.startsWith("query")))) {
          queryBinder.putLocal("fParentGUID", parentGUID);
          query = "UfldMoveFile";
        }
      }
    }
    if (query != null) {
      m_ws.execute(query, queryBinder);
    }
    return 0;
  }

  /**
   * Validates fFileName, then fills xLibraryGUID when it is missing or when a duplicate is being
   * revised. It walks up from fParentGUID until it reaches FLD_ROOT or a missing folder, both
   * giving "", or a folder with fIsLibrary set. For example, C inside library B inside the root
   * gives B. Folder copies between enterprise ("1") and ad hoc (empty or "0") libraries also
   * inherit the target folder's defaults.
   */
  protected int validateCheckinData()
    throws ServiceException, DataException
  {
    String fileName;
    String libraryType = null;
    Service service = null;
    if (m_cxt instanceof Service)
    {
       service = (Service)m_cxt;
    }
    fileName = m_binder.getLocal("fFileName");
    if( fileName != null    )
    {
        BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(service);
        FoldersServiceUtils.validateFileName(fileName, baseFolders, service);
    }

    String libraryGUID = m_binder.getLocal("xLibraryGUID");

    if (libraryGUID == null || libraryGUID.isEmpty() ||
        DataBinderUtils.getBoolean(m_binder, "isReviseDuplicate", false))
    {
      String parentGUID = m_binder.getLocal("fParentGUID");

      if ((parentGUID == null) || (parentGUID.length() == 0)) {
        m_binder.putLocal("xLibraryGUID", "");
      } else {
        DataBinder queryBinder = new DataBinder();

        // Walk up the folder hierarchy to find the enclosing library
        while (true) {
          if (parentGUID.equals("FLD_ROOT")) {
            libraryGUID = "";
            break;
          }
          queryBinder.putLocal("fFolderGUID", parentGUID);
          ResultSet rset = m_ws.createResultSet("QfldFolderById", queryBinder);
          if (rset.isRowPresent() == false) {
            libraryGUID = "";
            break;
          }
          String isLibraryStr = ResultSetUtils.getValue(rset, "fIsLibrary");
          boolean isLibrary = StringUtils.convertToBool(isLibraryStr, false);
          if (isLibrary) {
            libraryGUID = parentGUID;
            break;
          }
          parentGUID = ResultSetUtils.getValue(rset, "fParentGUID");
        }
        m_binder.putLocal("xLibraryGUID", libraryGUID);
      }
    }

    String folderGUID = m_binder.getAllowMissing("fFolderGUID");
    if ((folderGUID == null) || (folderGUID.length() == 0)) {
      return 0;
    }
    DataBinder db = new DataBinder();
    db.putLocal("fFolderGUID", folderGUID);
    ResultSet rset = m_ws.createResultSet("QfldFolderById", db);
    if ((rset == null) || (rset.isEmpty())) {
      return 0;
    }

    String sourceLibraryType = m_binder.getAllowMissing("fSourceLibraryType");
    libraryType = m_binder.getAllowMissing("fLibraryType");
    // A library type sent with the request wins. Otherwise the type stored on the target folder is
    // used, and a null type is treated as ad hoc.
    if ((libraryType == null) || (libraryType.length() == 0)) {
      libraryType = ResultSetUtils.getValue(rset, "fLibraryType");
    }
    if (libraryType == null) {
      libraryType = "";
    }
    boolean isFromEnterprise = (sourceLibraryType != null) && (sourceLibraryType.equals("1"));
    boolean isFromAdhoc = (sourceLibraryType == null) || (sourceLibraryType.isEmpty()) || (sourceLibraryType.equals("0"));
    boolean isToEnterprise = libraryType.equals("1");
    boolean isToAdhoc = (libraryType.isEmpty()) || (libraryType.equals("0"));
    if ((((isToEnterprise) || (isToAdhoc))) && (((isFromEnterprise) || (isFromAdhoc))) && 
        (service.isConditionVarTrue("IsFldCopy")))
    {
        fldInheritDefaults(folderGUID);
    }
    return 0;
  }

    /**
     * Loads the target folder's defaults into the binder. The parent-path keys are removed unless
     * the service name starts with CHECKIN. The cached BaseFolders is then replaced with a freshly
     * initialised one whose parent folder is cleared.
     */
    private void fldInheritDefaults(String folderGUID) throws DataException, ServiceException
    {
    m_binder.putLocal("parent", folderGUID);
    fldLoadDefaults(m_binder);

	String idcService = m_binder.getLocal("IdcService");
    if (idcService == null || !idcService.startsWith("CHECKIN"))
    {
      m_binder.removeLocal("parent");
      m_binder.removeLocal("fParentPath");
      m_binder.removeLocal("parentFolderPath");
    }

    BaseFolders baseFolders = new BaseFolders();
    Service service = (Service)m_cxt;
    baseFolders.init(service);
    baseFolders.m_parentFolder = null;
    service.setCachedObject("BaseFolders", baseFolders);
  }

  /**
   * Each mapped document column that holds an empty string is removed and parked as "<name>_old",
   * so the default loader treats it as missing and fills it. Afterwards, a column that is still
   * missing gets its parked value back and the parked key is dropped. When a default was loaded,
   * for example an empty dSecurityGroup that receives a default, the default stays and the "_old"
   * key remains.
   */
  private void fldLoadDefaults(DataBinder binder)
    throws DataException, ServiceException
  {
    Table fieldMapTable = ResourceContainerUtils.getDynamicTableResource("FldSecurityFieldMapping");

    int numRows = fieldMapTable.getNumRows();
    int[] cols = TableUtils.getIndexList(fieldMapTable, new String[] { "fFoldersColumn", "fRealColumn" });


    // Park empty values so that defaults get loaded for them
    for (int fieldNo = 0; fieldNo < numRows; fieldNo++)
    {
      String docColumn = fieldMapTable.getString(fieldNo, cols[1]);
      String docValue = binder.getLocal(docColumn);
      if(docValue!=null && docValue.isEmpty())
      {
      	binder.removeLocal(docColumn);
      	binder.putLocal(docColumn + "_old", docValue);
      }
    }
    fldLoadDefaultsForEmpty();

    {
	    // Restore parked values where no default was loaded
	    for (int fieldNo = 0; fieldNo < numRows; fieldNo++)
	    {
	      String docColumn = fieldMapTable.getString(fieldNo, cols[1]);
	        String docValue = binder.getLocal(docColumn);
	        String docValueOld = binder.getLocal(docColumn+"_old");
	      if(docValue==null && docValueOld!=null)
	      {
	      	binder.putLocal(docColumn, docValueOld);
	      	binder.removeLocal(docColumn+"_old");
	      	}
	    }
    }
  }

  /**
   * Loads document defaults in the same order as regular checkin. A loadDocDefaults or
   * loadMetaDefaults filter returning -1 stops the process. Missing name and title become empty,
   * and the revision label comes from FIRSTREV or the first revision spec. Each blank custom field
   * gets its default script evaluated and a ":isSetDefault" marker. Finally dpAction is set to
   * CheckinNew and the load_document_profile include is evaluated to apply profile rules.
   */
  private void fldLoadDefaultsForEmpty() throws DataException, ServiceException
  {

    if (PluginFilters.filter("loadDocDefaults", m_ws, m_binder, m_cxt) == -1) {
      return;
    }

    if (m_binder.getAllowMissing("dDocName") == null) {
      m_binder.putLocal("dDocName", "");
    }
    if (m_binder.getAllowMissing("dDocTitle") == null) {
      m_binder.putLocal("dDocTitle", "");
    }

    if (m_binder.getAllowMissing("dRevLabel") == null) {
      String rev = m_binder.getAllowMissing("FIRSTREV");
      if (rev == null) {
        rev = RevisionSpec.getFirst();
      }
      m_binder.putLocal("dRevLabel", rev);
    }

    if (PluginFilters.filter("loadMetaDefaults", m_ws, m_binder, m_cxt) == -1) {
      return;
    }

    Service service = (Service)m_cxt;

    MetaFieldData metaData = (MetaFieldData)SharedObjects.getTable("DocMetaDefinition");
    // Custom metadata definitions must be loaded. Without them the method throws before any field
    // is touched.
    if (metaData == null) {
      service.createServiceException(null, "!csCustomContentDefNotLoaded");
    }
    try {
      m_cxt.setCachedObject("DocMetaDefinition", metaData);
      if (PluginFilters.filter("setMetaDefaults", m_ws, m_binder, m_cxt) == -1) {
        return;
      }

    }
    catch (DataException e)
    {
      service.createServiceException(e, null);
    }

    for (metaData.first(); metaData.isRowPresent(); metaData.next())
    {
      String name = metaData.getName();
      String curValue = m_binder.getAllowMissing(name);

      if ((curValue != null) && (curValue.trim().length() != 0))
        continue;
      String value = metaData.getDefaultValue();
      if (value == null) {
        value = "";
      }
      String msg = null;
      PageMerger pMerger = service.getPageMerger();
      // The evaluation stack is pushed only when error stacks are reported, and the finally block
      // pops it again. A script IOException leaves the raw default value in place.
      try { if (pMerger.m_isReportErrorStack) {
          msg = LocaleUtils.encodeMessage("csDynHTMLEvalVariableInMethod", null, "DocCommonHandler.setMetaDefaultsEx", name);

          pMerger.pushStackMessage(msg);
        }
        value = pMerger.evaluateScript(value);
      }
      catch (IOException ignore)
      {
        ignore.printStackTrace();
      } finally {
        if (pMerger.m_isReportErrorStack) {
          pMerger.popStack();
        }

      }

      m_binder.putLocal(name, value);
      m_binder.putLocal(name + ":isSetDefault", "1");
    }

    m_binder.putLocal("dpAction", "CheckinNew");

    String tmp = null;
    try {
      PageMerger pageMerger = service.getPageMerger();
      tmp = pageMerger.evaluateResourceInclude("load_document_profile");
    }
    catch (IOException e)
    {
      Report.trace("FrameworkFolders", null, e);
    }
    finally
    {
      if (SystemUtils.m_verbose)
        Report.debug("FrameworkFolders", "Loaded profiles with result:" + tmp, null);
    }
  }
  
  /**
   * Sets fFileGUID to the owner link GUID of dDocName when one exists, and falls back to the
   * system workspace when none was passed in.
   */
  private int computeFileGUID() throws DataException
  {
    if (m_binder != null)
    {
      String dDocName = m_binder.getLocal("dDocName");

      if (m_ws == null)
      {
        m_ws = WorkspaceUtils.getWorkspace("system");
      }

      String fFileGUID = FoldersUtils.getOwnerFileGUID(dDocName, m_ws);
      if (fFileGUID != null)
      {
        m_binder.putLocal("fFileGUID", fFileGUID);
      }
    }
    return 0;
  }

  /**
   * For GET_SEARCH_RESULTS and FLD_BROWSE with filterFavorites or filterFollows, limits the search
   * to content found in the user's favorites and/or subscriptions. The first call for a service
   * saves the local data, builds the filter set with its ORDER BY and records the rows to skip.
   * Each call then adds the next batch of up to FrameworkFoldersSearchFilterBatchSize content
   * names (200 by default) to the query text, and marks the work complete when the set is used up.
   */
  public int prepareQueryText() throws DataException, ServiceException {
    String idcService = m_binder.getLocal("IdcService");
    if (!((idcService != null) && ((idcService.equals("GET_SEARCH_RESULTS") || idcService.equals("FLD_BROWSE")))))
    {
      return 0;
    }
    if (!(m_cxt instanceof Service)) {
      return 0;
    }
    Service service = (Service)m_cxt;
    if (m_ws == null) {
      m_ws = service.getWorkspace();
    }

    boolean isFilterFavorites = DataBinderUtils.getLocalBoolean(m_binder, "filterFavorites", false);
    boolean isFilterFollows = DataBinderUtils.getLocalBoolean(m_binder, "filterFollows", false);

    boolean isFilter = isFilterFavorites || isFilterFollows;

    if (isFilter)
    {
      service.setCachedObject("FoldersFilter:IsFilter", new Boolean(true));
      int batchSize = SharedObjects.getEnvironmentInt("FrameworkFoldersSearchFilterBatchSize", 200);
      Boolean isInitialized = (Boolean)service.getCachedObject("FoldersFilter:IsInitialized");
      if (isInitialized == null || !isInitialized)
      {
        // The saved copy keeps the caller's QueryText. Every later batch is built from that saved
        // text, so earlier batches never pile up in the query.
        Properties oldLocalData = (Properties)m_binder.m_localData.clone();
        service.setCachedObject("FoldersFilter:OldLocalData", oldLocalData);

        // Names the fields that state is reset from after batching. The list is only cached here
        // for other code to read.
        String[] resetFieldList = new String[]
          {"QueryText", "StartRow", "ResultCount", "OriginalUnencodedQueryText",
            "OriginalQueryText", "UnparsedQueryText", "FullRequest" };
        service.setCachedObject("FoldersFilter:ResetFieldList", resetFieldList);

        String queryText = oldLocalData.getProperty("QueryText");
        oldLocalData.put("UnparsedQueryText", queryText);
        oldLocalData.put("FullRequest", "&QueryText=" + queryText);

        String userName = m_binder.getLocal("dUser");
        if (isFilterFavorites)
        {
          String favoritesFolderID = FoldersUtils.getUsersFavoritesContainerID(userName);
          m_binder.putLocal("favoritesFolderID", favoritesFolderID);
        }
        if (isFilterFollows)
        {
          m_binder.putLocal("subscriptionAlias", userName);
        }

        String orderByClause = "";
        DataResultSet searchFieldSet = SharedObjects.getTable("SearchFieldAliasName");
        int aliasIndex = ResultSetUtils.getIndexMustExist(searchFieldSet, "sfanAlias");
        int fieldIndex = ResultSetUtils.getIndexMustExist(searchFieldSet, "sfanFieldName");
        String sortFieldsStr = m_binder.getLocal("SortField");
        Vector sortFieldList = StringUtils.parseArrayEx(sortFieldsStr, ',', '^', true);
        int numSortFields = sortFieldList.size();
        // Each SortField entry is mapped through SearchFieldAliasName using its
        // "(DATABASE.METADATA)" alias. It is kept only if it passes isColumnIdentifier. For
        // example, fields a and b with SortOrder "desc" give "ORDER BY a,b desc".
        for (int i = 0; i < numSortFields; ++i) {
          String sortField = ((String)sortFieldList.elementAt(i)).trim();
          String aliasName = "(DATABASE.METADATA)" + sortField;
          if (searchFieldSet.findRow(aliasIndex, aliasName) != null) {
            sortField = searchFieldSet.getStringValue(fieldIndex);
          }
          if (!isColumnIdentifier(sortField)) {
            continue;
          }
          if (orderByClause.length() == 0) {
            orderByClause = "ORDER BY ";
          } else {
            orderByClause = orderByClause + ",";
          }
          orderByClause = orderByClause + sortField;
        }

        String sortOrder = m_binder.getLocal("SortOrder");
        if ((sortOrder != null) && (sortOrder.length() > 0) && (orderByClause.length() > 0)) {
          sortOrder = sortOrder.trim();
          // Only ASC or DESC is appended, ignoring case, so other sort order text never reaches
          // the clause.
          if (sortOrder.equalsIgnoreCase("ASC") || sortOrder.equalsIgnoreCase("DESC")) {
            orderByClause = orderByClause + " " + sortOrder;
          }
        }
        m_binder.putLocal("orderByClause", orderByClause);

        String dataSourceName = null;
        // Favorites alone, follows alone, and both each use their own data source.
        if(!isFilterFollows)
          dataSourceName = "FolderFiles_FilterFavorites";
        else if(!isFilterFavorites)
          dataSourceName = "Subscription_FilterFollows";
        else if(isFilterFavorites && isFilterFollows)
          dataSourceName = "FolderFiles_Subscription_FilterFavoritesFollows";
        ResultSet rset = service.createPersistResultSetFromDataSource(m_ws, dataSourceName);
        DataResultSet filterSet = new DataResultSet();
        filterSet.copy(rset);
        filterSet.first();

        service.setCachedObject("FoldersFilter:FilterSet", filterSet);

        // The requested start row is stored as a skip count and the search restarts at row 1 with
        // batch-sized pages, so the skipping can be applied across the filtered batches.
        int startRow = DataBinderUtils.getLocalInteger(m_binder, "StartRow", 1);
        int numRowsToSkip = startRow - 1;
        service.setCachedObject("FoldersFilter:NumberRowsToSkip", new Integer(numRowsToSkip));

        m_binder.putLocal("StartRow", "1");
        m_binder.putLocal("ResultCount", batchSize+"");

        service.setCachedObject("FoldersFilter:IsInitialized", new Boolean(true));
      }

      Properties oldLocalData = (Properties)m_cxt.getCachedObject("FoldersFilter:OldLocalData");
      String queryText = oldLocalData.getProperty("QueryText");

      IdcStringBuilder queryTextBuilder = new IdcStringBuilder(queryText);

      // The batch is ANDed with any original query. For example, "x" with names A and B gives "x
      // <AND> ((dDocName <matches> `A`) <OR> (dDocName <matches> `B`))".
      if (queryText.length() > 0)
      {
        queryTextBuilder.append(" <AND> ");
      }

      queryTextBuilder.append("(");

      DataResultSet filterSet = (DataResultSet)m_cxt.getCachedObject("FoldersFilter:FilterSet");
      int docNameIndex = ResultSetUtils.getIndexMustExist(filterSet, "dDocName");

      // Add the next batch of filtered content names to the query
      boolean isFirstValue = true;
      int numAdded = 0;
      while ((filterSet.isRowPresent()) && (numAdded < batchSize))
      {
        String currentDocName = filterSet.getStringValue(docNameIndex);
        if (!isFirstValue)
        {
          queryTextBuilder.append(" <OR> ");
        }

        queryTextBuilder.append("(dDocName <matches> `" + currentDocName + "`)");

        isFirstValue = false;
        numAdded++;
        filterSet.next();
      }

      // An empty filter set still adds a single-space match, so the parentheses are never empty
      // and the search returns no filtered content.
      if (filterSet.getNumRows() == 0)
      {
        queryTextBuilder.append("(dDocName <matches> ` `)");
      }

      queryTextBuilder.append(")");

      queryText = queryTextBuilder.toString();

      m_binder.putLocal("QueryText", queryText);

      if (!filterSet.isRowPresent()) {
        service.setCachedObject("FoldersFilter:IsAllProcessed", new Boolean(true));
      }
    }

    return 0;
  }

  /**
   * Accepts only non-empty names made of letters, digits, '_' and '.', such as "x.dInDate_1".
   * Names with spaces, quotes or commas are rejected before they can reach the ORDER BY clause.
   */
  private static boolean isColumnIdentifier(String name)
  {
    if (name == null || name.length() == 0)
    {
      return false;
    }
    for (int i = 0; i < name.length(); i++)
    {
      char c = name.charAt(i);
      if (!Character.isLetterOrDigit(c) && c != '_' && c != '.')
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Appends one row that describes the folder content type, built from a name-to-value map.
   */
  protected int vcrAddContentTypeInfoFolders(DataResultSet drset)
  throws ServiceException, DataException
  {
    Map map = new HashMap();
    Parameters params = new MapParameters(map);
    map.put("name", FLD_CONTENT_TYPE);
    map.put("description", "All Framework Folders");
    map.put("isAbstract", "0");
    map.put("hasNested", "0");
    map.put("hasOrderableChildren", "1");
    map.put("hasPropertyDefinitions", "1");
    map.put("isSearchable", "1");
    drset.addRow(drset.createRow(params));
    return 0;
  }

  /**
   * Adds parent and path to the VCR node for a folder file. The parent comes from FileInfo's
   * fParentGUID. The path is ownerFilePath, or else fParentPath plus "/" plus dOriginalName, so
   * "/A/B" and "f.txt" give "/A/B/f.txt". The path falls back to "". Both values are written to
   * the first node row only when the parentID and path columns exist.
   */
  protected int vcrAddPathAndParentDocInfo()
  throws ServiceException, DataException
  {
    ResultSet fileInfo = m_binder.getResultSet("FileInfo");
    if (fileInfo == null)
    {
      return 0;
    }

    DataResultSet vcrPropertyValues = (DataResultSet)m_binder.getResultSet("VcrPropertyValues");
    DataResultSet vcrNode = (DataResultSet)m_binder.getResultSet("VcrNode");
    if ((vcrPropertyValues == null) || (vcrNode == null))
    {
      return 0;
    }

    String parentGUID = fileInfo.getStringValueByName("fParentGUID");
    if ((parentGUID == null) || (parentGUID.length() == 0))
    {
      return 0;
    }

    String path = m_binder.getLocal("ownerFilePath");
    if (path == null)
    {
      String folderPath = m_binder.getLocal("fParentPath");
      if (folderPath != null)
      {
        String fileName = vcrPropertyValues.getStringValueByName("dOriginalName");
        path = folderPath + "/" + fileName;
      }
    }
    if (path == null)
      path = "";

    vcrNode.first();

    FieldInfo parentFieldInfo = new FieldInfo();
    FieldInfo pathFieldInfo = new FieldInfo();
    if (vcrNode.getFieldInfo("parentID", parentFieldInfo) &&
        vcrNode.getFieldInfo("path", pathFieldInfo))
    {
      vcrNode.setCurrentValue(parentFieldInfo.m_index, parentGUID);
      vcrNode.setCurrentValue(pathFieldInfo.m_index, path);
    }
    return 0;
  }

  /**
   * Describes the folder content type for VCR. It adds the content-type row, then copies the
   * folder field definitions and drops fDocAccount when accounts are off. It then adds choice
   * lists for security groups and accounts, localizes captions, and appends custom metadata fields
   * and fixed choices for read-only fields. Returns 1, unlike the other handlers.
   */
  protected int vcrAddFoldersProperties()
  throws ServiceException, DataException
  {
    // The column lists must be loaded before any property-choice result set is built below.
    initializeVcrServiceHandlerColumns();

    DataResultSet vcrContentType = new DataResultSet(vcrServiceHandlerCONTENT_TYPES_COLUMNS);
    vcrAddContentTypeInfoFolders(vcrContentType);
    m_binder.addResultSet("VcrContentType", vcrContentType);

    DataResultSet vcrProperties = new DataResultSet();
    DataResultSet vcrFieldDefs = SharedObjects.getTable("FrameworkFoldersVcrFieldDefinitions");
    vcrProperties.copy(vcrFieldDefs);
    FieldInfo[] vcrPropertiesFields = ResultSetUtils.createInfoList(vcrProperties,
        new String[] { "name", "description" }, true);

    boolean useAccounts = SharedObjects.getEnvValueAsBoolean("UseAccounts", false);
    if (!useAccounts)
    {
      vcrProperties.findRow(vcrPropertiesFields[0].m_index, "fDocAccount");
      vcrProperties.deleteCurrentRow();
    }

    SchemaUtils schemaUtils = (SchemaUtils) ComponentClassFactory.createClassInstance("SchemaUtils",
        "zendatra.server.schema.SchemaUtils", null);
    vcrProperties.first();
    while (vcrProperties.isRowPresent())
    {
      String fieldName = vcrProperties.getStringValue(vcrPropertiesFields[0].m_index);

      String viewName = null;
      if (fieldName.equals("fSecurityGroup"))
      {
        viewName = "SecurityGroups";
      }
      else if (fieldName.equals("fDocAccount"))
      {
        viewName = "DocumentAccounts";
      }
      if (viewName != null)
      {
        addPropertyChoicesForFieldAndView(fieldName, viewName, schemaUtils);
      }

      int fieldCaptionIndex = 1;
      String fieldCaption = vcrProperties.getStringValue(vcrPropertiesFields[fieldCaptionIndex].m_index);
      vcrProperties.setCurrentValue(fieldCaptionIndex,
          LocaleResources.getString(fieldCaption, m_cxt));

      vcrProperties.next();
    }

    appendPropertyChoicesForDocMetaFields(vcrProperties, schemaUtils);

    appendPropertyChoicesForReadOnlyFields();

    m_binder.addResultSet("VcrProperties", vcrProperties);

    return 1;
  }

  /**
   * Reads the two column arrays reflectively on every call and stores them in the static fields. A
   * missing class, a missing field or access denial becomes a ServiceException.
   */
  private static void initializeVcrServiceHandlerColumns()
  throws ServiceException
  {
    // The column definitions are read reflectively from VcrServiceHandler
    try
    {
      Class vcrServiceHandlerClass = Class.forName("zendatra.server.vcr.VcrServiceHandler");
      vcrServiceHandlerCONTENT_TYPES_COLUMNS = (String[])vcrServiceHandlerClass.getField("CONTENT_TYPES_COLUMNS").get(null);
      vcrServiceHandlerPROPERTY_CHOICES_COLUMNS = (String[])vcrServiceHandlerClass.getField("PROPERTY_CHOICES_COLUMNS").get(null);
    }
    catch (ClassNotFoundException cnfe)
    {
      String msg = LocaleUtils.encodeMessage("FoldersFilterImplementor - Class VcrServiceHandler not found", null, cnfe);
      throw new ServiceException(null, msg);
    }
    catch (NoSuchFieldException nsfe)
    {
      String msg = LocaleUtils.encodeMessage("FoldersFilterImplementor - Field not found", null, nsfe);
      throw new ServiceException(null, msg);
    }
    catch (IllegalAccessException iae)
    {
      String msg = LocaleUtils.encodeMessage("FoldersFilterImplementor - Illegal access", null, iae);
      throw new ServiceException(null, msg);
    }
  }

  /**
   * Lists the internal-column value of every row the view returns after its security filter is
   * applied, and publishes them as that field's choices.
   */
  private void addPropertyChoicesForFieldAndView(String fieldName, String viewName, SchemaUtils schemaUtils)
  throws ServiceException, DataException
  {
    SchemaViewConfig views = (SchemaViewConfig)SharedObjects.getTable("SchemaViewConfig");
    SchemaViewData svd = (SchemaViewData)views.getData(viewName);
    SchemaSecurityFilter securityFilter = schemaUtils.getSecurityImplementor(svd, m_cxt);
    ResultSet rset = svd.getAllViewValuesWithFilter(securityFilter);
    String internalColumn = svd.get("schInternalColumn");
    int internalIndex = ResultSetUtils.getIndexMustExist(rset, internalColumn);
    List<String> values = new ArrayList<String>();
    rset.first();
    while(rset.isRowPresent())
    {
      values.add(rset.getStringValue(internalIndex));
      rset.next();
    }
    buildVcrPropertyChoiceList(fieldName, values);
  }

  /**
   * Appends one VCR property for each enabled, non-placeholder custom metadata field. Fields from
   * the Folders_g component and the three collaboration list fields are excluded. Int and Integer
   * map to LONG, Date to CALENDAR, Decimal to DOUBLE and everything else to STRING. YesNoView and
   * *TrueFalseView option lists become BOOLEAN. Choice, chunval and multi2 lists are restricted,
   * and multi and multi2 are multi-valued.
   */
  private void appendPropertyChoicesForDocMetaFields(DataResultSet vcrProperties, SchemaUtils schemaUtils)
  throws DataException, ServiceException
  {
    DataResultSet docMetaDef = SharedObjects.getTable("DocMetaDefinition");
    FieldInfo[] docMetaDefFields = ResultSetUtils.createInfoList(docMetaDef, new String[] {
      "dName", "dType", "dIsRequired", "dIsEnabled",
      "dIsSearchable", "dCaption", "dIsOptionList", "dOptionListKey", "dOptionListType",
      "dIsPlaceholderField", "dComponentName" }, true);

    for (docMetaDef.first(); docMetaDef.isRowPresent(); docMetaDef.next())
    {
      String fieldName = docMetaDef.getStringValue(docMetaDefFields[0].m_index);
      String componentName = docMetaDef.getStringValue(docMetaDefFields[10].m_index);

      List<String> excludeList=new ArrayList<String>();
      excludeList.add("xClbraRoleList");
      excludeList.add("xClbraUserList");
      excludeList.add("xClbraAliasList");

      if("Folders_g".equalsIgnoreCase(componentName) || excludeList.contains(fieldName))
        continue;

      String isEnabledStr = docMetaDef.getStringValue(docMetaDefFields[3].m_index);
      if (!StringUtils.convertToBool(isEnabledStr, true))
        continue;

      String isPlaceholderFieldStr = docMetaDef.getStringValue(docMetaDefFields[9].m_index);
      if (StringUtils.convertToBool(isPlaceholderFieldStr, false))
        continue;

      String fieldType = docMetaDef.getStringValue(docMetaDefFields[1].m_index);
      String isRequiredStr = docMetaDef.getStringValue(docMetaDefFields[2].m_index);
      String isSearchableStr = docMetaDef.getStringValue(docMetaDefFields[4].m_index);
      String caption = docMetaDef.getStringValue(docMetaDefFields[5].m_index);
      String isOptionListStr = docMetaDef.getStringValue(docMetaDefFields[6].m_index);
      String optionListKey = docMetaDef.getStringValue(docMetaDefFields[7].m_index);
      String optionListType = docMetaDef.getStringValue(docMetaDefFields[8].m_index);

      boolean isOptionList = StringUtils.convertToBool(isOptionListStr, false);
      String propertyType = "STRING";
      if (fieldType.equals("Int") || fieldType.equals("Integer"))
      {
        propertyType = "LONG";
      }
      else if (fieldType.equals("Date"))
      {
        propertyType = "CALENDAR";
      }
      else if (fieldType.equals("Decimal"))
      {
        propertyType = "DOUBLE";
      }
      if (isOptionList)
      {
        if(optionListKey.equals(SchemaHelper.VIEW_PREFIX+"YesNoView") ||
           (optionListKey.startsWith(SchemaHelper.VIEW_PREFIX) && optionListKey.endsWith("TrueFalseView"))
           )
        {
          propertyType = "BOOLEAN";
        }

      }

      String isRestrictedStr = "0";
      String isMultiValuedStr = "0";
      if (isOptionList)
      {
        if (optionListType.equals("choice") || optionListType.equals("chunval") ||
            optionListType.equals("multi2"))
        {
          isRestrictedStr = "1";
        }

        if (optionListType.equals("multi") || optionListType.equals("multi2"))
        {
          isMultiValuedStr = "1";
        }
      }

      Map map = new HashMap();
      map.put("name", fieldName);
      map.put("description", LocaleResources.getString(caption, m_cxt));
      map.put("propertyDefinitionType", "NATIVE");
      map.put("propertyType", propertyType);
      map.put("isMandatory", isRequiredStr);
      map.put("isReadOnly", "0");
      map.put("isMultiValued", isMultiValuedStr);
      map.put("isRestricted", isRestrictedStr);
      map.put("isSearchable", isSearchableStr);
      map.put("isPrimary", "0");
      Parameters params = new MapParameters(map);
      vcrProperties.addRow(vcrProperties.createRow(params));

      if (isOptionList)
      {
        DataResultSet vcrProperty = null;

        // Choices for view-based lists come from the view. Plain option lists come from
        // QoptionList. Tree lists get no choice set.
        if(optionListKey.startsWith(SchemaHelper.VIEW_PREFIX))
        {
            String viewName = optionListKey.substring(SchemaHelper.VIEW_PREFIX.length());
            addPropertyChoicesForFieldAndView(fieldName, viewName, schemaUtils);
        }
        else if(!optionListKey.startsWith(SchemaHelper.TREE_PREFIX))
        {
          String optionListName = optionListKey;
          Map args = new HashMap();
          args.put("dKey", optionListName);
          ResultSet rset = m_ws.createResultSet("QoptionList", new MapParameters(args));
          int optionIndex = ResultSetUtils.getIndexMustExist(rset, "dOption");
          vcrProperty = new DataResultSet(vcrServiceHandlerPROPERTY_CHOICES_COLUMNS);
          for (rset.first(); rset.isRowPresent(); rset.next())
          {
            Vector v = new IdcVector();
            v.add(rset.getStringValue(optionIndex));
            vcrProperty.addRow(v);
          }
          m_binder.addResultSet("VcrPropertyChoices:" + fieldName, vcrProperty);
        }

        if (vcrProperty != null)
          m_binder.addResultSet("VcrPropertyChoices:" + fieldName, vcrProperty);
      }
    }
  }

  /**
   * Publishes fixed choice lists for folder fields that the VCR properties describe.
   */
  private void appendPropertyChoicesForReadOnlyFields()
  {
    String fieldName = "fFolderType";
    List<String> values = new ArrayList<String>();
    values.add("owner");
    values.add("soft");
    buildVcrPropertyChoiceList(fieldName, values);

    fieldName = "fInhibitPropagation";
    values = new ArrayList<String>();
    values.add("0");
    values.add("1");
    values.add("16");
    values.add("17");
    buildVcrPropertyChoiceList(fieldName, values);

    fieldName = "fPromptForMetadata";
    values = new ArrayList<String>();
    values.add("TRUE");
    values.add("FALSE");
    buildVcrPropertyChoiceList(fieldName, values);

    fieldName = "fIsContribution";
    values = new ArrayList<String>();
    values.add("TRUE");
    values.add("FALSE");
    buildVcrPropertyChoiceList(fieldName, values);

    fieldName = "fIsInTrash";
    values = new ArrayList<String>();
    values.add("TRUE");
    values.add("FALSE");
    buildVcrPropertyChoiceList(fieldName, values);

    fieldName = "fLibraryType";
    values = new ArrayList<String>();
    values.add("1");
    values.add("2");
    values.add("3");
    buildVcrPropertyChoiceList(fieldName, values);

    fieldName = "fIsLibrary";
    values = new ArrayList<String>();
    values.add("TRUE");
    values.add("FALSE");
    buildVcrPropertyChoiceList(fieldName, values);

    fieldName = "fApplication";
    values = new ArrayList<String>();
    values.add("framework");
    values.add("framework.trash");
    values.add("query");
    buildVcrPropertyChoiceList(fieldName, values);
  }

  /**
   * Builds a one-column choice set with one row per value and stores it as
   * "VcrPropertyChoices:<field>", replacing any earlier set with that name. It needs the column
   * list loaded by initializeVcrServiceHandlerColumns.
   */
  private void buildVcrPropertyChoiceList(String fieldName, List<String> values)
  {
    DataResultSet vcrProperty = new DataResultSet(vcrServiceHandlerPROPERTY_CHOICES_COLUMNS);
    for(int i = 0; i < values.size(); i++)
    {
      Vector v = new IdcVector();
      v.add(values.get(i));
      vcrProperty.addRow(v);      
    }
    m_binder.addResultSet("VcrPropertyChoices:" + fieldName, vcrProperty);
  }

  /**
   * Adds a vcrObjectClass column to ChildFolders when it is missing and sets every row to the
   * folder content type. The field info is read again after the merge to get the new column's
   * index.
   */
  public int vcrAppendFoldersObjectClassInfo()
    throws ServiceException, DataException
  {
    DataResultSet childFoldersRS = (DataResultSet)m_binder.getResultSet("ChildFolders");
    if (childFoldersRS != null)
    {
      Vector<FieldInfo> v = new IdcVector();
      FieldInfo objectClassField = new FieldInfo();
      if (!childFoldersRS.getFieldInfo("vcrObjectClass", objectClassField))
      {
        objectClassField.m_name = "vcrObjectClass";
        v.addElement(objectClassField);
        childFoldersRS.mergeFieldsWithFlags(v, 0);
        childFoldersRS.getFieldInfo("vcrObjectClass", objectClassField);
      }

      for (childFoldersRS.first(); childFoldersRS.isRowPresent(); childFoldersRS.next())
      {
        childFoldersRS.setCurrentValue(objectClassField.m_index, FLD_CONTENT_TYPE);
      }
    }
    return 0;
  }

  /**
   * Sets vcrObjectClass on each ChildFiles row. When the profile trigger field is present, rows
   * whose trigger value matches a profile get that profile's content type and all others get the
   * global profile type. When two profiles share a trigger value, the later one wins. Without the
   * trigger column, every row gets the global type.
   */
  public int vcrAppendFilesObjectClassInfo()
    throws ServiceException, DataException
  {
    DataResultSet childFilesRS = (DataResultSet)m_binder.getResultSet("ChildFiles");
    if (childFilesRS != null)
    {
      Vector<FieldInfo> v = new IdcVector();
      FieldInfo objectClassField = new FieldInfo();
      if (!childFilesRS.getFieldInfo("vcrObjectClass", objectClassField))
      {
        objectClassField.m_name = "vcrObjectClass";
        v.addElement(objectClassField);
        childFilesRS.mergeFieldsWithFlags(v, 0);
        childFilesRS.getFieldInfo("vcrObjectClass", objectClassField);
      }

      FieldInfo triggerField = new FieldInfo();
      String triggerFieldName = DocProfileManager.getTriggerField();
      if(childFilesRS.getFieldInfo(triggerFieldName, triggerField))
      {
        Map<String,String> triggerProfileMap = new HashMap<String,String>();
        DataResultSet dpSet = SharedObjects.getTable("DocumentProfiles");
        if(dpSet!=null)
        {
          int nameIndex = ResultSetUtils.getIndexMustExist(dpSet, "dpName");
          int triggerIndex = ResultSetUtils.getIndexMustExist(dpSet, "dpTriggerValue");

          for(dpSet.first();dpSet.isRowPresent();dpSet.next())
          {
            String profileName = dpSet.getStringValue(nameIndex);
            String triggerValue = dpSet.getStringValue(triggerIndex);
            triggerProfileMap.put(triggerValue, profileName);
          }
        }
        for (childFilesRS.first(); childFilesRS.isRowPresent(); childFilesRS.next())
        {
          String objectClass = null;
          String triggerValue = childFilesRS.getStringValue(triggerField.m_index);
          String profileName = triggerProfileMap.get(triggerValue);
          if(profileName==null)
          {
            objectClass = VcrServiceHandler.GLOBAL_PROFILE_CONTENT_TYPE;
          }
          else
          {
            objectClass = VcrServiceHandler.PROFILE_CONTENT_TYPE_PREFIX + profileName;
          }
          childFilesRS.setCurrentValue(objectClassField.m_index, objectClass);
        }
      }
      else
      {
        for (childFilesRS.first(); childFilesRS.isRowPresent(); childFilesRS.next())
        {
          childFilesRS.setCurrentValue(objectClassField.m_index, VcrServiceHandler.GLOBAL_PROFILE_CONTENT_TYPE);        
        }        
      }
    }
    
    return 0;
  }

  /**
   * Before an archive batch is written, adds fParentGUID to ExportResults when it is missing. A
   * DataException is only traced, so the archive proceeds without the column.
   */
  public int beforeArchiveBatchFile()
  {
    try
    {
    DataResultSet drset = (DataResultSet) m_binder.getResultSet("ExportResults");
    FieldInfo fi = new FieldInfo();
    boolean hasField = drset.getFieldInfo("fParentGUID", fi);
    if( !hasField )
    {
        mergeParentGUIDsIntoExportResults(drset);

    }

    }
    catch( DataException de )
    {
      Report.trace("frameworkfolders", "FoldersFilterImplementor.beforeArchiveBatchFile - Merging fParentGUID to ExportResults Resultset failed.", de);
    }

    return 0;
  }

  /**
   * Collects the content names and looks up their parent GUIDs in batches of 1000. For example,
   * 2500 rows give queries of 1000, 1000 and 500 names. The results are then added as a column
   * keyed on dDocName.
   */
  public void mergeParentGUIDsIntoExportResults(DataResultSet drset)
      throws DataException
  {
    HashMap<String,String> mapDocNameToParentGUID = new HashMap<String,String>();

    IdcStringBuilder docNames = new IdcStringBuilder();

    // Look up parent GUIDs in batches of 1000 content names
    boolean needComma = false;
    int batchCounter = 0;
    for (drset.first(); drset.isRowPresent(); drset.next())
    {
      if (needComma)
        docNames.append(",");

      docNames.append(drset.getStringValueByName("dDocName"));
      
      needComma = true;
      if (++batchCounter == 1000)
      {
        populateDocNameToParentGuidMap(docNames.toString(), mapDocNameToParentGUID);
        needComma = false;
        batchCounter = 0;
        docNames = new IdcStringBuilder();
      }
    }
    
    if (batchCounter > 0)
    {
      populateDocNameToParentGuidMap(docNames.toString(), mapDocNameToParentGUID);      
    }
    
    ResultSetUtils.addColumnWithMappedValues(drset, "", "dDocName", "fParentGUID", mapDocNameToParentGUID);
  }
  
  /**
   * Runs QfldParentGUIDsForDocName for one comma-separated batch and maps column 0 (content name)
   * to column 1 (parent GUID). When a name has several rows, the last one read wins.
   */
  public void populateDocNameToParentGuidMap(String docNames, Map<String,String> mapDocNameToParentGUID)
      throws DataException
  {
      DataBinder queryBinder = new DataBinder();
      queryBinder.putLocal("dDocNames", docNames);
      ResultSet rset = m_ws.createResultSet("QfldParentGUIDsForDocName", queryBinder);

      if (rset != null && (rset.first() == true))
      {
        do
        {
          mapDocNameToParentGUID.put(rset.getStringValue(0), rset.getStringValue(1));
        } while (rset.next());
      }
  }

  /**
   * Returns a constant release description string.
   */
  public static Object idcVersionInfo(Object arg)
  {
	return ("releaseInfo=dev" + ",releaseRevision=" + "$Rev: 174217 $");
  }
}
