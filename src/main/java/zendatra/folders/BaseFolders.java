/*
 * Carries out folder and file operations (create, copy, move, delete, update, share, metadata
 * propagation, read-only marking and quota checks) by validating each request and then handing the
 * storage work to the FolderImplementors chosen for the item's application. Every operation
 * records a row in the binder's TaskList result set, runs between plugin pre and post filters, and
 * writes a history entry. Failures are counted by markFailedTask until m_maxFailedOperations
 * forces a rethrow. Static caches such as column names, field info maps, inherit sets and the pin
 * and restricted lists are filled once by init, which must run before any operation. Instance
 * state (m_binder local data, m_libraryGUID, m_parentFolder and m_pendingOperationItems) is shared
 * across the recursive calls, and child-count changes queued by add and delete are written only
 * when processPendingOperations runs.
 */
package zendatra.folders;

import zendatra.common.ClassHelperUtils;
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
import zendatra.data.DataResultSetIterableOnSimpleParameters;
import zendatra.data.FieldInfo;
import zendatra.data.MapParameters;
import zendatra.data.MutableResultSet;
import zendatra.data.Parameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.folders.trash.TrashFolderUtils;
import zendatra.json.JsonUtils;
import zendatra.server.Action;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.jobs.ScheduledJobManager;
import zendatra.server.script.ScriptExtensionUtils;
import zendatra.shared.PluginFilters;
import zendatra.shared.SecurityAccessListUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import zendatra.util.IdcException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * Base class with the folder operations (create, copy, move, delete, update,
 * propagate, share) and their helper functions.
 */
public class BaseFolders
{
  public static final char[] ILLEGAL_PATH_CHARACTERS = {'?', ':'};

  /**
   * Column names of the FolderFolders table, read from the workspace by the first init call and
   * then reused by every later instance, since the field is static and only filled while null.
   */
  public static String[] m_folderInfoColumnNames;
  /**
   * Maps "application:interface" keys to class names from the FolderImplementors table; it is
   * built lazily by loadInterfaceNames on the first createInterfaceForApplication call and never
   * rebuilt afterwards.
   */
  public static Map<String, String> m_interfaceClassNames;

  /**
   * Field info caches filled once by initFieldInfos; getFieldInfo searches metadata defaults
   * first, then FolderFolders, then the combined document tables, so a name present in several
   * maps resolves to the first of these.
   */
  public static Map<String, FieldInfo> m_foldersFieldInfosMap;
  public static Map<String, FieldInfo> m_folderFilesFieldInfosMap;
  public static Map<String, FieldInfo> m_documentFilesFieldInfosMap;
  public static Map<String, FieldInfo> m_foldersMetaDefaultsFieldInfosMap;

  /**
   * Inherited field name sets: the metadata default fields without fFolderGUID, the
   * folder-to-document security fields without fOwner, and the union of both. init builds them
   * once; refreshInheritMetaFields rebuilds them on demand.
   */
  public static Set<String> m_inheritFoldersSecurityFieldNames;
  public static Set<String> m_inheritMetadataFieldNames;
  public static Set<String> m_inheritFieldNames;

  /**
   * Re-read from EnableFoldersTrash on every init; when false, moveEx refuses a trash destination
   * and calculateCurrentLocationInformation refuses a current item under FLD_TRASH:.
   */
  public static boolean m_isTrashEnabled;
  public static List m_inheritExcludeParamsList;
  /**
   * Pinned folder and file paths: the entries of the FldPinToStart environment value in reverse
   * order, followed by the first column of each row of the matching PinToStart table. Filled once
   * per class.
   */
  public static List m_pinToStartFoldersList;
  public static List m_pinToStartFilesList;
  /**
   * Restricted names, always lower-cased on entry: table rows first, then the comma-separated
   * environment value. Any comparison against these lists must lower-case the candidate name
   * first.
   */
  public static List m_restrictedFolderNames;
  public static List m_restrictedFileNames;
  /**
   * Load and test counts, re-read from the environment on every init, each with a default of 50
   * when the setting is absent.
   */
  public static int m_fldDefaultFoldersLoadCount;
  public static int m_fldDefaultFilesLoadCount;
  public static int m_fldDefaultMaxTestedFoldersCount;
  public static int m_fldDefaultMaxTestedFilesCount;
  public static List m_personalRetainedParamsList;

  public static final int F_CHECK_ACCESS = 0x00000020;
  public static final int F_FORCE_LOAD_ALL = 0x00000040;
  public static final int F_ONLY_GET_DOC_INFO_FOR_OWNER_LINKS = 0x00000080;
  public static final int F_CHECK_WORKFLOW_UPDATE_ACCESS  = 0x00002000;
  public static final int F_CHECK_WORKFLOW_DELETE_ACCESS  = 0x00004000;
  /**
   * Bits tested by refreshInheritMetaFields. Passing 13 (1|4|8) rebuilds the metadata set, then
   * the security set, and then their union from the fresh sets.
   */
  public static int F_REFRESH_METADATA = 0x00000001;
  public static int F_REFRESH_SECURITY = 0x00000004;
  public static int F_REFRESH_FIELDS   = 0x00000008;


  /**
   * Service context bound by init. The binder's local data is the channel through which operations
   * pass field values to implementors and filters, so several methods swap it temporarily and put
   * the old set back.
   */
  public DataBinder m_binder;
  public Service m_service;
  public Workspace m_ws;
  /**
   * One FolderImplementors per application name, created on demand by
   * getOrCreateImplementorsForApplication and reused for the rest of this instance's life.
   */
  public Map<String, FolderImplementors> m_implementorsMap;

  /**
   * Number of failed operations encountered so far in a particular operation.
   */
  public int m_numFailedOperations;

  /**
   * Number of failed operations after which the operation must be stopped.
   */
  public int m_maxFailedOperations;

  /**
   * Library GUID found by fldGetLibraryGUID during a folder move and reused by
   * fldUpdateLibraryGUID for the files underneath. moveEx and init reset it to null so the next
   * move searches again.
   */
  public String m_libraryGUID;

  public static int QUERY_EXPRESSION_LIMIT = 1000;

  /** The current folder item */
  public FolderItem m_currentItem;

  /** The parent of the current folder the one being operated on */
  public FolderItem m_parentFolder;

  /** The destination folder of the current operation */
  public FolderItem m_destination;

  /** The target of the current folder (when applicable - 'Go to' command) */
  public FolderItem m_target;

  /** Set of current folders */
  public List<FolderItem> m_currentItems;

  /** Set of targets if one want to go to multiple places at once */
  public List<FolderItem> m_targets;

  /**
   * Pending child-count records keyed "operation.itemId". Insertion order is kept, so
   * processPendingOperations writes them in the order they were first queued.
   */
  public Map<String, FolderItem> m_pendingOperationItems;

  public MutableResultSet m_childFolders;
  public MutableResultSet m_childFiles;
  public MutableResultSet m_docInfo;
  public List<String> m_documentsToExpire;
  public List<String> m_documentsToUnexpire;
  public DataBinder m_forcedFolderMetadata;
  public DataBinder m_forcedDocumentMetadata;
  public DataBinder m_forcedFolderMetadataRecursive;
  public DataBinder m_forcedDocumentMetadataRecursive;

  // TaskList consts
  public static final String TASKLIST_FIELDNAMES = 
    "taskType,taskResolutionCode,taskWasSuccessful,taskMessage,fItemIdentifier,fFolderType,fFileType,fDisplayName,fPath";
  /**
   * Column positions within TASKLIST_FIELDNAMES. Splitting that string on commas yields nine
   * names, index 0 taskType through 8 fPath, so these constants and the string must change
   * together.
   */
  public static final int TASKLIST_TYPE_INDEX = 0;
  public static final int TASKLIST_RESOLUTION_CODE_INDEX = 1;
  public static final int TASKLIST_WAS_SUCCESSFUL_INDEX = 2;
  public static final int TASKLIST_MESSAGE_INDEX = 3;
  public static final int TASKLIST_ITEM_ID_INDEX = 4;
  public static final int TASKLIST_FOLDER_TYPE_INDEX = 5;
  public static final int TASKLIST_FILE_TYPE_INDEX = 6;
  public static final int TASKLIST_DISPLAY_NAME_INDEX = 7;
  public static final int TASKLIST_PATH_INDEX = 8;

  /**
   * loads in the interface names that are in the FolderImplementors
   * config table
   */
  protected static void loadInterfaceNames()
  {
    // The map is built locally and assigned in one step at the end. Rows sharing the same key keep
    // the class name of the later row.
    Map<String, String> m = new HashMap<String, String>();
    Table t = ResourceContainerUtils.getDynamicTableResource("FolderImplementors");
    int[] indexes = TableUtils.getIndexList(t, new String[]{"fApplication:interface", "classname"});
    int numRows = t.getNumRows();
    for (int i = 0; i < numRows; i++)
    {
      String key = t.getString(i, indexes[0]);
      String val = t.getString(i, indexes[1]);
      m.put(key, val);
    }

    m_interfaceClassNames = m;
  }

  /**
   * creates an instance of the class registered for the interface
   * and application, falling back to the framework one
   */
  protected static Object createInterfaceForApplication(String application, 
                                                        String interfaceName)
    throws ServiceException
  {
    if (m_interfaceClassNames == null)
    {
      loadInterfaceNames();
    }
    // Example: application "app1" with interface "ops" looks up "app1:ops" first and, when absent,
    // "framework:ops"; if the fallback is also missing a ServiceException names the interface and
    // application.
    String key = application + ':' + interfaceName;
    String classname = m_interfaceClassNames.get(key);
    if (classname == null)
    {
      //try and use the generic version
      key = "framework:" + interfaceName;
      classname = m_interfaceClassNames.get(key);
      if (classname == null)
      {
        String msg = "missing FrameworkFolders interface '" + interfaceName
                     + "' for application" + application + '\'';
        throw new ServiceException(msg);
      }
    }
    
    // The class is loaded by name and instantiated through ClassHelperUtils; callers cast the
    // returned Object to the interface they asked for.
    Class cl = ClassHelperUtils.createClass(classname);
    return ClassHelperUtils.createInstance(cl);
  }


  public void init(Service service)
    throws DataException, ServiceException
  {
    // Binds the service context. This must run before any operation because nearly every method
    // reads m_binder, m_service or m_ws.
    DataBinder binder = m_binder = service.getBinder();
    m_service = service;
    m_ws = service.getWorkspace();

    // The implementors map survives repeated init calls, so implementors already built for this
    // instance are reused rather than rebuilt.
    if (m_implementorsMap == null)
    {
      m_implementorsMap = new HashMap<String, FolderImplementors>();
    }

    // Pending operations are always reset here, so anything queued before a re-init and not yet
    // processed is dropped.
    m_pendingOperationItems = new LinkedHashMap<String, FolderItem>();

    // Column names are read only once per class; later init calls reuse the static array.
    if (m_folderInfoColumnNames == null)
    {
      FieldInfo[] fieldInfos = m_ws.getColumnList("FolderFolders");
      int numTableFields = fieldInfos.length;
      String[] columnNames = new String[numTableFields];
      for (int i = 0; i < numTableFields; i++)
      {
        columnNames[i] = fieldInfos[i].m_name;
      }
      m_folderInfoColumnNames = columnNames;
    }
    // Must run before the inherit sets are built further down, because those read
    // m_foldersMetaDefaultsFieldInfosMap, which initFieldInfos fills.
    initFieldInfos();

    String maxFailedOpsString =
      binder.getAllowMissing("MaxFailedFoldersOperations");
    // Failure threshold for markFailedTask, taken from the request binder; a missing or
    // non-numeric value gives 50.
    m_maxFailedOperations = NumberUtils.parseInteger(maxFailedOpsString, 50);

    if(null == m_pinToStartFoldersList)
    {
      List pinToStartFoldersList = new ArrayList();

      String fldPinToStartFolders =
        SharedObjects.getEnvironmentValue("FldPinToStartFolders");
      if(null != fldPinToStartFolders && fldPinToStartFolders.length() > 0)
      {
        List fldPinToStartFoldersList =
          StringUtils.makeListFromSequenceSimple(fldPinToStartFolders);
        // Reversing the list puts the last configured environment path first; the table rows are
        // appended after all environment entries.
        Collections.reverse(fldPinToStartFoldersList);
        pinToStartFoldersList.addAll(fldPinToStartFoldersList);
      }

      Table pinFoldersTable =
            ResourceContainerUtils.getDynamicTableResource("PinToStartFolders");
      // A missing table, or one without rows, leaves only the environment entries in the list.
      if(null != pinFoldersTable && null != pinFoldersTable.m_rows)
      {
        for(int rowNo = 0; rowNo < pinFoldersTable.getNumRows(); ++rowNo)
        {
          String pinFolderRow[] = pinFoldersTable.getRow(rowNo);
          String folderPath = pinFolderRow[0];
          pinToStartFoldersList.add(folderPath);
        }
      }
      m_pinToStartFoldersList = pinToStartFoldersList;
    }

    if(null == m_pinToStartFilesList)
    {
      List pinToStartFilesList = new ArrayList();

      String fldPinToStartFiles =
        SharedObjects.getEnvironmentValue("FldPinToStartFiles");
      if(null != fldPinToStartFiles && fldPinToStartFiles.length() > 0)
      {
        List fldPinToStartFilesList =
          StringUtils.makeListFromSequenceSimple(fldPinToStartFiles);
        Collections.reverse(fldPinToStartFilesList);
        pinToStartFilesList.addAll(fldPinToStartFilesList);
      }

      Table pinFilesTable =
            ResourceContainerUtils.getDynamicTableResource("PinToStartFiles");
      if(null != pinFilesTable && null != pinFilesTable.m_rows)
      {
        for(int rowNo = 0; rowNo < pinFilesTable.getNumRows(); ++rowNo)
        {
          String pinFileRow[] = pinFilesTable.getRow(rowNo);
          String filePath = pinFileRow[0];
          pinToStartFilesList.add(filePath);
        }
      }
      m_pinToStartFilesList = pinToStartFilesList;
    }

    if (null == m_restrictedFolderNames)
    {
      List restrictedFolderNames = new ArrayList();

      Table restrictedFoldersTable =
          ResourceContainerUtils.getDynamicTableResource(
          "FldRestrictedFolderNames");
      if (null != restrictedFoldersTable && null != restrictedFoldersTable.m_rows)
      {
        for (int rowNo = 0; rowNo < restrictedFoldersTable.getNumRows(); ++rowNo)
        {
          String restrictedRow[] = restrictedFoldersTable.getRow(rowNo);
          String restrictedFolderName = restrictedRow[0];
          // Table names are lower-cased as they are added; the environment value below is
          // lower-cased as a whole before splitting, so the list holds lower-case values only.
          restrictedFolderNames.add(restrictedFolderName.toLowerCase());
        }
      }

      String restrictedFolders =
        SharedObjects.getEnvironmentValue("FldRestrictedFolderNames");
      if (restrictedFolders != null && restrictedFolders.length() > 0)
      {
        List fldRestrictedList = StringUtils.makeListFromSequenceSimple(
                     restrictedFolders.toLowerCase());
        restrictedFolderNames.addAll(fldRestrictedList);
      }
      m_restrictedFolderNames = restrictedFolderNames;
    }

    if (null == m_restrictedFileNames)
    {
      List restrictedFileNames = new ArrayList();

      Table restrictedFilesTable =
          ResourceContainerUtils.getDynamicTableResource(
          "FldRestrictedFileNames");
      if (null != restrictedFilesTable && null != restrictedFilesTable.m_rows)
      {
        for (int rowNo = 0; rowNo < restrictedFilesTable.getNumRows(); ++rowNo)
        {
          String restrictedRow[] = restrictedFilesTable.getRow(rowNo);
          String restrictedFileName = restrictedRow[0];
          restrictedFileNames.add(restrictedFileName.toLowerCase());
        }
      }

      String restrictedFiles =
        SharedObjects.getEnvironmentValue("FldRestrictedFileNames");
      if (restrictedFiles != null && restrictedFiles.length() > 0)
      {
        List fldRestrictedList = StringUtils.makeListFromSequenceSimple(
                     restrictedFiles.toLowerCase());
        restrictedFileNames.addAll(fldRestrictedList);
      }
      m_restrictedFileNames = restrictedFileNames;
    }

    if (null == m_inheritMetadataFieldNames)
    {
      // fFolderGUID is removed so propagation never copies a folder's own identifier onto its
      // children.
      Set<String> keys = m_foldersMetaDefaultsFieldInfosMap.keySet();
      Set<String> inheritMetadata = new HashSet<String>(keys);
      inheritMetadata.remove("fFolderGUID");
      m_inheritMetadataFieldNames = inheritMetadata;
    }

    if (null == m_inheritFoldersSecurityFieldNames)
    {
      Set<String> keys = FoldersSecurityUtils.getFolderToDocumentSecurityFieldMap().keySet();
      Set<String> inheritFoldersSecurity = new HashSet<String>(keys);
      // fOwner is removed from the inherited security fields, matching the fOwner exclusions in
      // the mapping helpers further down.
      inheritFoldersSecurity.remove("fOwner");
      m_inheritFoldersSecurityFieldNames = inheritFoldersSecurity;
    }

    // The union is built from the two sets above, so both must already be set.
    if (null == m_inheritFieldNames)
    {
      Set<String> inheritFieldNames = new HashSet<String>(m_inheritMetadataFieldNames);
      inheritFieldNames.addAll(m_inheritFoldersSecurityFieldNames);
      m_inheritFieldNames = inheritFieldNames;
    }

    // Unlike the cached lists, these values are re-read on every init, so a changed environment
    // setting takes effect on the next init.
    m_isTrashEnabled = SharedObjects.getEnvValueAsBoolean("EnableFoldersTrash", false);

    m_fldDefaultFoldersLoadCount =
      SharedObjects.getEnvironmentInt("FldDefaultFoldersLoadCount", 50);
    m_fldDefaultFilesLoadCount =
      SharedObjects.getEnvironmentInt("FldDefaultFilesLoadCount", 50);
    m_fldDefaultMaxTestedFoldersCount =
      SharedObjects.getEnvironmentInt("FldDefaultMaxTestedFoldersCount", 50);
    m_fldDefaultMaxTestedFilesCount =
      SharedObjects.getEnvironmentInt("FldDefaultMaxTestedFilesCount", 50);

    // Clears any library GUID left from an earlier move on this instance.
    m_libraryGUID = null;
  }

  public void initFieldInfos() throws DataException
  {
    // Each map is built only once per class. The document map merges FolderFiles, Documents,
    // Revisions and DocMeta in that order, so for a column name present in several tables the
    // FieldInfo of the last table listed wins.
    if (m_documentFilesFieldInfosMap == null)
    {
      m_documentFilesFieldInfosMap =
         getFieldInfosMap("FolderFiles,Documents,Revisions,DocMeta");
    }

    if (m_foldersFieldInfosMap == null)
    {
      m_foldersFieldInfosMap = getFieldInfosMap("FolderFolders");
    }

    if (m_folderFilesFieldInfosMap == null)
    {
      m_folderFilesFieldInfosMap = getFieldInfosMap("FolderFiles,Revisions");
    }

    // Metadata defaults come from FoldersMetadataUtils rather than from a table's column list.
    if (null == m_foldersMetaDefaultsFieldInfosMap)
    {
      m_foldersMetaDefaultsFieldInfosMap =
          FoldersMetadataUtils.getFldMetadataDefaultFieldInfo(this);
    }
  }

  public FieldInfo getFieldInfo(String fieldName) throws DataException
  {
    // Builds the caches if needed, then tries each map in turn; returns null when none of the
    // three knows the name. m_folderFilesFieldInfosMap is not searched here.
    initFieldInfos();

    FieldInfo fieldInfo = m_foldersMetaDefaultsFieldInfosMap.get(fieldName);

    if (fieldInfo == null)
    {
       fieldInfo = m_foldersFieldInfosMap.get(fieldName);
    }

    if (fieldInfo == null)
    {
       fieldInfo = m_documentFilesFieldInfosMap.get(fieldName);
    }

    return fieldInfo;
  }

  public static FieldInfo getFoldersFieldInfo(String fieldName)
  {
    FieldInfo fieldInfo = null;
    // Static and lookup-only: returns null until an instance's initFieldInfos has filled the map,
    // instead of building it.
    if (m_foldersFieldInfosMap != null && m_foldersFieldInfosMap.size() > 0)
    {
      fieldInfo = m_foldersFieldInfosMap.get(fieldName);
    }
    return fieldInfo;
  }

  public static FieldInfo getFolderFilesFieldInfo(String fieldName)
  {
    FieldInfo fieldInfo = null;
    if (m_folderFilesFieldInfosMap != null && m_folderFilesFieldInfosMap.size() > 0)
    {
      fieldInfo = m_folderFilesFieldInfosMap.get(fieldName);
    }
    return fieldInfo;
  }

  protected Map<String, FieldInfo> getFieldInfosMap(String tableNames) throws DataException
  {
    Map<String, FieldInfo> fieldsMap = new HashMap<String, FieldInfo>();
    // tableNames is a comma list. An entry written "@Table:f1:f2" reads only the listed columns of
    // Table, while a plain name takes every column; a column name repeated across tables keeps the
    // later table's FieldInfo.
    List<String> tables = StringUtils.appendListFromSequenceSimple(null, tableNames);
    for (String table : tables)
    {
      String tableName = table;
      List<String> tableFields = null;
      if (table.charAt(0) == '@')
      {
        String tableWithFields = table.substring(1);
        tableFields = StringUtils.appendListFromSequence(new ArrayList<String>(), 
                                                         tableWithFields,
                                                         0, tableWithFields.length(),
                                                         ':', '^', 32);
        // The first element of the split entry is the table name and the rest is the field filter.
        // Example: "@FolderFiles:fFileGUID:fFileName" reads FolderFiles and keeps just those two
        // columns.
        tableName = tableFields.remove(0);
      }
      FieldInfo[] fieldsArray = m_ws.getColumnList(tableName);
      int numFields = fieldsArray.length;
      for (int f = 0; f < numFields; f++)
      {
        FieldInfo field = fieldsArray[f];
        if (tableFields == null || tableFields.contains(field.m_name))
        {
          fieldsMap.put(field.m_name, field);
        }
      }
    }
    return fieldsMap;
  }

  /**
   * Rebuilds the cached sets of inherited field names selected by the flag.
   */
  public static void refreshInheritMetaFields(int flag) throws DataException, ServiceException
  {
    // Unlike init, this rebuilds sets that already exist. F_REFRESH_FIELDS should be passed along
    // with the others, because the union is built from whatever the two member sets hold at that
    // moment.
    if ((flag & F_REFRESH_METADATA) != 0)
    {
      Set<String> keys = m_foldersMetaDefaultsFieldInfosMap.keySet();
      Set<String> inheritMetadata = new HashSet<String>(keys);
      inheritMetadata.remove("fFolderGUID");
      m_inheritMetadataFieldNames = inheritMetadata;
    }
    if ((flag & F_REFRESH_SECURITY) != 0)
    {
      Set<String> securityKeys = FoldersSecurityUtils.getFolderToDocumentSecurityFieldMap().keySet();
      Set<String> inheritFoldersSecurity = new HashSet<String>(securityKeys);
      inheritFoldersSecurity.remove("fOwner");
      m_inheritFoldersSecurityFieldNames = inheritFoldersSecurity;
    }
    if ((flag & F_REFRESH_FIELDS) != 0)
    {
      Set<String> inheritFieldNames = new HashSet<String>(m_inheritMetadataFieldNames);
      inheritFieldNames.addAll(m_inheritFoldersSecurityFieldNames);
      m_inheritFieldNames = inheritFieldNames;
    }

  }


  /**
   * gets the implementor class for a given application or if one hasn't
   * been created an instance is created and stored.
   */
  public FolderImplementors getOrCreateImplementorsForApplication(String fApplication)
      throws DataException, ServiceException
  {
    // A null or empty application falls back to "framework", so items without fApplication share
    // the framework implementors.
    if (fApplication == null || fApplication.length() == 0)
    {
      fApplication = "framework";
    }

    FolderImplementors imp = m_implementorsMap.get(fApplication);

    if (imp == null)
    {
      // init runs before the implementors are stored, so a failing init leaves nothing in the map
      // and the next call retries from scratch.
      imp = new FolderImplementors();
      imp.init(this, fApplication);
      m_implementorsMap.put(fApplication, imp);
    }

    return imp;
  }


  public void applyInhibitPropagation(FolderItem item, int flags)
      throws DataException, ServiceException
  {
    // Forwards to the item's own implementors; the item must already carry m_implementors.
    FolderImplementors implementors = item.m_implementors;
    implementors.m_operations.applyInhibitPropagationToItem(item, flags);
  }

  public void overrideItem(FolderItem source, FolderItem target,
                              int flags)
                           throws DataException, ServiceException
  {
    source.m_implementors.m_operations.overrideItem(source, target, flags);
  }

  public int validateItem(FolderItem item, int flags)
      throws DataException, ServiceException
  {
    return item.m_implementors.m_operations.validateItem(item, flags);
  }

  public int applyConflictResolution(FolderItem item, int flags)
      throws DataException, ServiceException
  {
    return item.m_implementors.m_operations.applyConflictResolution(item, flags);
  }

  /**
   * Validates the item and, when a conflicting item exists, applies the
   * conflict resolution (e.g. Skip, Override) and records it in the task row.
   * @param operationId The operation which is being performed
   * @param item The item on which the operation is performed.
   * @param flags operation flags
   * @param tasklistRow The task list row of the operation, may be null.
   * @return Returns an int which represents the resolution status.
   */
  public int validateAndResolveOperation(String operationId, FolderItem item, int flags, List<String> tasklistRow)
    throws DataException, ServiceException
  {
    int returnCode = 0;

    // Only a validity code of 1 starts conflict resolution; any other validity code returns 0, and
    // callers proceed as if there were no conflict.
    int validityCode = item.validate(flags);

    // a conflicting item exists, attempt to resolve the conflict
    if (validityCode == 1)
    {
      // Resolution codes map to messages: 3 override, 2 skip, 1 resolve, 6 revise, 5 path already
      // exists. Any other code leaves msg empty, so an empty line is logged and markResolvedTask
      // keeps the row's existing message.
      int resolutionCode = applyConflictResolution(item, flags);
      String msg = "";
      if (resolutionCode == 3)
      {
        msg = LocaleUtils.encodeMessage("wwFldOverrideOperation", null,
                                   operationId, item.m_displayName);
      }
      if (resolutionCode == 2)
      {
        // For a skipped create, fFolderGUID is dropped from local data so it does not carry over
        // to later steps that read the binder.
        if ("create".equalsIgnoreCase(operationId))
        {
          m_binder.removeLocal("fFolderGUID");
        }
        msg = LocaleUtils.encodeMessage("wwFldSkipOperation", null,
                                   operationId, item.m_displayName);
      }
      if (resolutionCode == 1)
      {
        msg =  LocaleUtils.encodeMessage("wwFldResolveOperation", null,
                                   operationId, item.m_displayName);
      }
      if (resolutionCode == 6)
      {
        msg =  LocaleUtils.encodeMessage("wwFldReviseOperation", null,
                                   operationId, item.m_displayName);
      }
      if (resolutionCode == 5)
      {
          // Code 5 builds a path-exists message from the item's name and its parent's path and
          // passes it to the service's createServiceException.
          String message = LocaleUtils.encodeMessage("!csFldPathAlreadyExists", null,
          item.m_displayName, item.getParent(flags).getPath());
          m_service.createServiceException(null, message);      
      }
      Report.info("frameworkfolders", msg, null);
      if(tasklistRow != null)
      {
        // The row is marked successful with the resolution code even for a skip, which is why
        // postAddItemOperation checks isTaskSkipped as well as isTaskSuccessful.
        markResolvedTask(tasklistRow, msg, resolutionCode);
      }
      // Callers branch on this value: copy continues on 0, 1 or 6, create and update on 0 or 1,
      // and move on 0, 1 or 3.
      returnCode = resolutionCode;
    }
    return returnCode;
  }

  /**
   * validates the DocClass of the item being operated on, against the
   * DocClasses Field of its destination parent folder.
   */
  public void validateDocumentClass(FolderItem item, int flags)
    throws DataException, ServiceException
  {
    String fDocClasses;
    List childDocClassesList, parentDocClassesList;

    // Items without a parent, or whose parent has no fDocClasses, are accepted without any check.
    FolderItem parent = item.getParent(flags);
    if (parent == null)
    {
      // no parent no checking
      return;
    }
    else
    {
      fDocClasses = parent.get("fDocClasses");
    }

    if (fDocClasses != null && fDocClasses.length() > 0)
    {
      //parse fDocClasses string into list for comparison
      parentDocClassesList = StringUtils.makeListFromSequenceSimple(fDocClasses);

      switch (item.m_type)
      {
        // A folder's own list must be a subset of the parent's list. Example: parent "A,B" with
        // child "A,C" fails because C is missing, while a child folder with no list passes.
        case 1:
          String childDocClasses = item.get("fDocClasses");
          if (childDocClasses != null && childDocClasses.length() > 0)
          {
            childDocClassesList = StringUtils.makeListFromSequenceSimple(childDocClasses);
            if (!parentDocClassesList.containsAll(childDocClassesList))
            {
              createServiceException(-24,
                "csFldInvalidDocClasses", new String[] {parent.m_displayName,
                                              childDocClasses});
            }
          }
          break;
        case 2:
          // A file passes when its fDocClass is in the parent's list or when it has none at all.
          String fDocClass = item.get("fDocClass");

          if (fDocClass != null && !parentDocClassesList.contains(fDocClass))
          {
            createServiceException(-24,
              "csFldInvalidDocClasses", new String[] { parent.m_displayName,
                                            fDocClass });
          }
          break;
        default:
          break;
      }
    }
  }

  /**
  * Shares the item with the given users and updates the shared shortcuts.
  */
  public void editShare(FolderItem item, String users, String accessRights, int flags)
        throws ServiceException, DataException
  {
    // Bit 0x8000000 is added for the whole share, so the update, the shortcut creation and the
    // propagation below all receive it.
    flags |= 0x8000000;
    DataResultSet tasklist = getOrCreateTaskList();
    List<String> tasklistRow = addToTaskList(tasklist, item, "share", false, "");
    try
    {
      if(users == null)
      {
        users = "";
      }

      Report.trace("frameworkfolders", "Edit Share Start - '" + item.getQualifiedName() +
        "' to " + users, null);
      validateShare(item, users, accessRights, flags);
      String existingClbraUserList = item.get("fClbraUserList");
      String owner = item.get("fOwner");
      // The owner always keeps full rights. Example: owner "o", users "u1,u2" and rights "RW"
      // build the list "&u1(RW),&u2(RW),&o(RWDA)".
      String requiredAccessList = "&" + owner + "(RWDA)";
      DataResultSet existingClbraUserListRset =
                  SecurityAccessListUtils.makeResultSetFromAccessListString(
                      existingClbraUserList);
      List inputUsers = StringUtils.makeListFromSequenceSimple(users);
      List addedUsers = new ArrayList();// input users not yet in the access list
      addedUsers.addAll(inputUsers);
      List removedUsers = new ArrayList();// existing users that are not in input
      IdcStringBuilder fClbraUserList = new IdcStringBuilder();
      existingClbraUserListRset.first();
      // Walks the current access list: users missing from the input, other than the owner, go to
      // removedUsers, and every existing user is taken out of addedUsers, so only newly added
      // names get a shortcut.
      while(existingClbraUserListRset.isRowPresent())
      {
        String existingUserName =
             existingClbraUserListRset.getStringValueByName("id");
        if(!inputUsers.contains(existingUserName)
           && !existingUserName.equalsIgnoreCase(owner))
        {
          removedUsers.add(existingUserName);
        }
        // construct shortcuts only for new entry in access list
        addedUsers.remove(existingUserName);
        existingClbraUserListRset.next();
      }
      for(int userNo = 0; userNo < inputUsers.size(); userNo++)
      {
        String userName = (String)inputUsers.get(userNo);
        if(fClbraUserList.length() > 0)
        {
          fClbraUserList.append(",");
        }
        fClbraUserList.append("&");
        fClbraUserList.append(userName);
        fClbraUserList.append("(");
        fClbraUserList.append(accessRights);
        fClbraUserList.append(")");
      }
      // add owner with required access at the end
      if(!fClbraUserList.toString().contains(requiredAccessList))
      {
        // Substring test on the built list: when the caller already passed the owner with RWDA, no
        // second owner entry is appended.
        if (fClbraUserList.length() > 0)
        {
            fClbraUserList.append(",");
        }
        fClbraUserList.append(requiredAccessList);
      }

      item.setFieldValue("fClbraUserList",
                         fClbraUserList.toString());
      // The new access list is saved through update before any shortcut is created or deleted.
      update(item, flags);
      // Now delete and create shortcuts accordingly
      for(int addNo = 0; addNo < addedUsers.size(); addNo++)
      {
        String addedUser = (String)addedUsers.get(addNo);
        createSharedLink(item, owner, addedUser, flags);
      }
      for(int removeNo = 0; removeNo < removedUsers.size(); removeNo++)
      {
        String removedUser = (String)removedUsers.get(removeNo);
        deleteSharedLink(item, owner, removedUser, flags);
      }
      // remove the owner's shared-by-me shortcut when the access list only
      // holds the owner, create it otherwise
      if(fClbraUserList.toString().equalsIgnoreCase(requiredAccessList))
      {
        // With an empty users value, the list is exactly the owner's entry, so the owner's
        // shared-by-me shortcut is removed; otherwise it is created (or kept, since
        // createSharedLink skips existing shortcuts).
        deleteSharedLink(item, owner, owner, flags);
      }
      else
      {
        createSharedLink(item, owner, owner, flags);
      }
      //propagate security to children
      if (!item.m_isLeaf)
      {
        // For folders, inheritParams names the two access fields so propagateMetadata pushes the
        // new list to descendants; both propagation bits are set so children with
        // m_inhibitPropagation 17 are not skipped.
        m_binder.putLocal("inheritParams", "xClbraAccessList,fClbraUserList");
        m_binder.putLocal("fClbraUserList",
                          fClbraUserList.toString());
        m_binder.putLocal("xClbraAccessList", fClbraUserList.toString());
        flags |= 0x80000;
        flags |= 0x800000;
        propagateMetadata(item, flags);
      }
      // Success is recorded only after the update, the link changes and the propagation have all
      // returned.
      tasklistRow.set(TASKLIST_WAS_SUCCESSFUL_INDEX, "1");
      Report.trace("frameworkfolders", "Edit Share End - '" + item.getQualifiedName() +
          "' to " + users, null);
    }
    catch(IdcException ie)
    {
      // Below the failure threshold the error is recorded and the method returns; the finally
      // block still re-adds TaskList to the binder.
      markFailedTask(tasklistRow, ie, false);
      return;
    }
    finally
    {
      m_binder.addResultSet("TaskList", tasklist);
    }
  }

  /**
   * Make validity checks for share
   */
  public void validateShare(FolderItem item, String users, String accessRights,
               int flags)
               throws ServiceException, DataException
  {
    // Rules are tested in order through createServiceException, so the first failing rule decides
    // the message: shortcut, item in trash, personal system folder, missing share permission,
    // shared parent, shared descendant.
    if(item.isShortcut())
    {
      createServiceException(-24,
                             "csFldInvalidShortcutShare", new String[]{});
    }
    if(item.getFieldValue("fIsInTrash").equals("1"))
    {
      createServiceException("csFldCantActOnItemInTrash");
    }
    // Example: for dUser "user1" the refused ids are FLD_USER:user1:PERSONAL_LIBRARY,
    // FLD_USER:user1:SHARED_WITH_ME and FLD_USER:user1:SHARED_BY_ME, compared without case.
    String personalPrefix = "FLD_USER:" + m_binder.getLocal("dUser")
                          + ":";
    if (item.m_id.equalsIgnoreCase(personalPrefix
                                   + "PERSONAL_LIBRARY")
        || item.m_id.equalsIgnoreCase(personalPrefix
                                   + "SHARED_WITH_ME")
        || item.m_id.equalsIgnoreCase(personalPrefix
                                   + "SHARED_BY_ME"))
    {
      createServiceException(-24,
                             "csFldInvalidPersonalShare", new String[]{});
    }
    boolean hasSharePermissions = item.hasSharePermissions(flags);
    if (!hasSharePermissions)
    {
      createServiceException(-20,
                             "csFldNoPermissionToOperation",
                             new String[]{"share", item.m_displayName});
    }
    boolean isParentShared = item.getParent(flags).isShared(this);
    if(isParentShared)
    {
      createServiceException(-24,
                             "csFldParentAlreadyShared", new String[]{});
    }
    if(!item.m_isLeaf) // if it is a folder
    {
      // Check if any of the children are shared
      boolean isDescendantShared = false;

      // Descendant sharing is looked up through the owner's shared-by-me shortcuts. Each shortcut
      // is marked existing so getTarget resolves it, and shortcuts without a target are passed
      // over.
      String owner = item.get("fOwner");
      FolderItem sharedByMeFolder = FoldersUtils.getUsersSharedByMeFolder(this, owner);
      List<FolderItem> sharedShortcutList = sharedByMeFolder.retrieveChildren(flags);
      for(int itemNo = 0; itemNo < sharedShortcutList.size(); itemNo++)
      {
        FolderItem sharedItemShortcut = sharedShortcutList.get(itemNo);
        sharedItemShortcut.m_doesExist = true;
        FolderItem sharedItem = sharedItemShortcut.getTarget(flags); // get the target
        if (sharedItem == null)
        {
          continue;
        }
        sharedItem.m_doesExist = true;
        if(item.isAncestorOf(sharedItem, flags))
        {
          isDescendantShared = true;
          // stop at the first shared descendant
          break;
        }
      }

      if(isDescendantShared)
      {
        createServiceException(-24,
                             "csFldDescendantAlreadyShared", new String[]{});
      }
    }
  }

  /**
   * Creates a shortcut folder shared to addedUser to the user who is sharing
   */
  public void createSharedLink(FolderItem item, String owner, String addedUser,
                          int flags) throws DataException, ServiceException
  {
    FolderItem parent = null;
    boolean isSelfShare = false;
    // Sharing with oneself places the shortcut in the owner's shared-by-me folder under the item's
    // own name; other users get it in their shared-with-me folder under a name built by
    // getSharedItemName from the item name and the owner.
    if (owner.equalsIgnoreCase(addedUser))
    {
      //create an entry in sharedByMe folder of owner
      parent = FoldersUtils.getUsersSharedByMeFolder(this, owner);
      isSelfShare = true;
    }
    else
    {
      //create an entry in sharedWithMe folder of the added user
      parent = FoldersUtils.getUsersSharedWithMeFolder(this, addedUser);
    }
    // A missing destination folder makes the call a silent no-op.
    if (parent == null)
    {
      return; 
    }
    ResultSet existsRset = null;
    // Local data is replaced with a fresh set holding the item's fields plus the overrides below,
    // so createEx sees only these values; the previous set is put back at the end.
    Properties oldProps = m_binder.getLocalData();
    Properties p = new Properties();
    m_binder.setLocalData(p);
    try
    {
      Map<String, String> fields = item.getAllFieldValuesAsMap();
      for (String fieldName : fields.keySet())
      {
        m_binder.putLocal(fieldName, fields.get(fieldName));
      }
      m_binder.putLocal("fParentGUID", parent.m_id);
      m_binder.putLocal("fTargetGUID", item.m_id);
      // The shortcut belongs to the receiving user and points at the shared item through
      // fTargetGUID.
      m_binder.putLocal("fOwner", addedUser);

      if (!item.m_isLeaf) // if the item being shared is a folder
      {
        String fFolderName = m_binder.getLocal("fFolderName");
        if(!isSelfShare)
        {
          fFolderName = FoldersUtils.getSharedItemName(fFolderName, owner);
        }
        // The existence query runs before the new GUID and name are put, so it matches on the parent
        // and target values already in local data.
        existsRset = m_ws.createResultSet("QfldChildShortCut", m_binder);
        m_binder.putLocal("fFolderGUID", StringUtils.createGUIDEx(32, 0, ""));
        m_binder.putLocal("fFolderName", fFolderName);
        m_binder.putLocal("fFolderType", "soft");
      }
      else // if the item being shared is a file
      {
        String fFileName = m_binder.getLocal("fFileName");
        if(!isSelfShare)
        {
          fFileName = FoldersUtils.getSharedItemName(fFileName, owner);
        }
        m_binder.putLocal("dDocName", item.get("dDocName"));
        existsRset = m_ws.createResultSet("QfldChildDocumentShortCut", m_binder);
        m_binder.putLocal("fFileGUID", StringUtils.createGUIDEx(32, 0, ""));
        m_binder.putLocal("fFileName", fFileName);
        m_binder.putLocal("fFileType", "soft");
      }
      // A shortcut is created only when none exists yet, so sharing twice adds nothing. Flag 8 makes
      // createEx skip its contribute-permission check on the receiving folder.
      if (!existsRset.first())
      {
        create(parent, flags | 8);
      }
    }
    finally
    {
      m_binder.setLocalData(oldProps);
    }
  }

  /**
   * Deletes shortcut from the sharedWithMe or sharedByMe under owner
   */
  public void deleteSharedLink(FolderItem item, String owner, String removedUser,
                          int flags) throws DataException, ServiceException
  {
    FolderItem parent = null;
    // Picks the same folder createSharedLink would use, and returns quietly when that folder is
    // missing.
    if (owner.equalsIgnoreCase(removedUser))
    {
      parent = FoldersUtils.getUsersSharedByMeFolder(this, owner);
    }
    else
    {
      parent = FoldersUtils.getUsersSharedWithMeFolder(this, removedUser);
    }
    if (parent == null)
    {
      return; 
    }
    Properties oldProps = m_binder.getLocalData();
    Properties p = new Properties();
    m_binder.setLocalData(p);
    try
    {
      // Folder shortcuts are matched by parent and target GUID, file shortcuts by parent and
      // dDocName.
      if (!item.m_isLeaf) // if the item being shared is a folder
      {
        m_binder.putLocal("fParentGUID", parent.m_id);
        m_binder.putLocal("fTargetGUID", item.m_id);
        m_ws.execute("DfldChildShortCut", m_binder);
      }
      else // if the item being shared is a file
      {
        m_binder.putLocal("fParentGUID", parent.m_id);
        m_binder.putLocal("dDocName", item.get("dDocName"));
        m_ws.execute("DfldChildFileShortCut", m_binder);
      }
    }
    finally
    {
      m_binder.setLocalData(oldProps);
    }
  }

  /**
   * Copies the source into the target and records the child count change.
   */
  public FolderItem copy(FolderItem source, FolderItem target,
                            int sourceFlags, int targetFlags)
    throws DataException, ServiceException
  {
    // copyEx runs first so postAddItemOperation can find the row it recorded; the target's child
    // count rises only when that row is successful and not skipped.
    FolderItem copiedItem = copyEx(source, target, sourceFlags, targetFlags);
    postAddItemOperation(target, source, "copy");
    return copiedItem;
  }
  
  public FolderItem copyEx(FolderItem source, FolderItem target,
                            int sourceFlags, int targetFlags)
    throws DataException, ServiceException
  {
    boolean isLeafSource = source.m_isLeaf;
    boolean isLeafTarget = target.m_isLeaf;
    FolderItem newItem = source;

    DataResultSet tasklist = getOrCreateTaskList();
    // The row is added before any check, so every outcome, including a filter veto, shows in
    // TaskList.
    List<String> tasklistRow = addToTaskList(tasklist, source, "copy", false, "");

    int filterReturn;
    m_service.setCachedObject("sourceFolderItem", source);
    m_service.setCachedObject("targetFolderItem", target);
    filterReturn = PluginFilters.filter("fldPreCopyItem", m_ws,
                                            m_binder, m_service);
    // A pre-copy filter veto ends the copy with a failed row and returns the unchanged source.
    if (filterReturn == -1)
    {
      tasklistRow.set(TASKLIST_WAS_SUCCESSFUL_INDEX, "0");
      return source;
    }
    
    Report.trace("frameworkfolders", "Copy Start - '" + source.getQualifiedName() +
      "' to " + target.getQualifiedName(), null);
    try
    {
      // keep targetInfo across the result set reset
      ResultSet targetInfoBackup = m_binder.getResultSet("targetInfo");
      // All result sets are cleared so earlier output does not leak into the copy; TaskList and
      // targetInfo are put back because later steps and the recursive child copies read them.
      m_binder.m_resultSets.clear();
      m_binder.addResultSet("TaskList", tasklist);
      if(null != targetInfoBackup)
      {
        m_binder.addResultSet("targetInfo", targetInfoBackup);
      }
      if (isLeafSource && !FoldersUtils.hasOriginalName(newItem))
      {
        String msg = LocaleUtils.encodeMessage("csFldCantCopyMoveDoc", null,
                     newItem.get("dDocName"));
        m_service.createServiceException(null, msg);
      }
      // A folder cannot be copied onto a file target.
      if (!isLeafSource && isLeafTarget)
      {
        createServiceException("csFldMustSpecifyDestinationFolderWhenCopyingMultipleItems");
      }

      String userName = m_service.getUserData().m_name;
      if (FoldersUtils.isReadOnlySystemFolder(source.m_id, userName))
      {
        createServiceException("csFldReadOnlyFolder", new String[] {source.m_displayName});
      }

      FolderItem targetFolder = computeAndValidateTargetFolderForCopyOrMove(target, targetFlags);

      String parentGUID = source.m_parentId;
      if (parentGUID == null)
      {
        parentGUID = source.getFieldValue("fParentGUID");
      }
      // A favorites folder may be the source parent or the destination only when canActOnFavorites
      // is true.
      if (!m_service.isConditionVarTrue("canActOnFavorites")
        && (FoldersUtils.isFavoritesFolder(parentGUID) || FoldersUtils.isFavoritesFolder(targetFolder)))
      {
        createServiceException("csFldUnableToActOnFavorites",
                               new String[] {m_service.getServiceData().m_name});
      }

      boolean hasSourcePerms = source.hasReadPermissions(sourceFlags);
      if (!hasSourcePerms)
      {
        createServiceException(-20,
                               "csFldNoPermissionToOperation",
                               new String[] {"copy", source.m_displayName});
      }

      // Rename checks
      if (isLeafSource && isLeafTarget)
      {
        // Copying a file onto a file target renames it: extension and dDocName must match, and an
        // existing target is accepted only with isOverwrite or bit 0x40 in sourceFlags.
        checkNewNameForRename(source, target);
        boolean isOverwrite = StringUtils.convertToBool(
                              m_binder.getLocal("isOverwrite"), false);
        boolean doReviseDuplicates =
                  (sourceFlags & 0x40) != 0;
        if(!isOverwrite && target.m_doesExist && !doReviseDuplicates)
        {
          createServiceException("csFldItemAlreadyExistsInThatLocation");
        }
      }

      if (!isLeafSource)
      {
        // Refuses copying a folder onto itself, compared by path without case, or into any of its
        // descendants.
        if (source.getPath().equalsIgnoreCase(targetFolder.getPath())
          || source.isAncestorOf(targetFolder, 0))
        {
          createServiceException("csFldCantCopyItemIntoItself");
        }
      }

      FolderItem sourceCurrentParent = source.getParent(0);
      // Copying into the source's current parent is refused only when sourceFlags carries
      // 0x8000000.
      if (sourceCurrentParent.m_id.equalsIgnoreCase(targetFolder.m_id)
          && ((sourceFlags & 0x8000000) != 0))
      {
        createServiceException("csFldCopySourceInDestinationWithOverride",
                               new String[] {source.m_displayName, targetFolder.m_displayName});
      }

      // copyItemFrom runs on the source's implementors, while copyItemInto later runs on the
      // destination folder's, so each application handles its own side of a cross-application
      // copy.
      source.m_implementors.m_operations.copyItemFrom(source, targetFolder, sourceFlags, targetFlags);

      // Bit 0x20 is added for validation and for every recursive child copy. The source's parent
      // is switched to the destination so validation looks for conflicts there, and it is switched
      // back after the copy.
      sourceFlags |= 0x20;
      source.setParent(targetFolder);

      //Validate that an item can be copied and wether or not an item can be 
      //revised without overwriting its previous data
      int returnCode = validateAndResolveOperation("copy", source,
                            sourceFlags, tasklistRow);
      // Codes 0, 1 and 6 perform the copy; any other resolution, such as skip or override, leaves
      // the tree uncopied while history is still written.
      if (returnCode == 0 ||
          returnCode == 1 ||
          returnCode == 6)
      {
        //If a previous copy of the item exists, but needs to be updated
        //a new revision needs to be created.
        if (returnCode == 1)
        {
          m_binder.putLocal("isSyncRequired", "1");
        }
        String folderGUID = target.getFieldValue("fFolderGUID");
        String libraryType = target.getFieldValue("fLibraryType");
        String sourceLibraryType = sourceCurrentParent.getFieldValue("fLibraryType");
        ResultSet targetInfo = m_binder.getResultSet("targetInfo");
        // targetInfo is built only when absent; because it survives the result set reset above,
        // nested copies keep the top-level destination's GUID and library types.
        if(null != folderGUID && null != libraryType && null != sourceLibraryType
           && null == targetInfo)
        {
          DataResultSet rset =
            new DataResultSet(new String[]{"fFolderGUID",
                                        "fLibraryType",
                                        "fSourceLibraryType"});
          Vector<String> newVals = new Vector<String>();
          newVals.add(folderGUID);
          newVals.add(libraryType);
          newVals.add(sourceLibraryType);
          rset.addRow(newVals);
          m_binder.addResultSet("targetInfo", rset);
        }
        // newItem is the created copy; for folders it becomes the parent of the recursive child
        // copies.
        newItem = targetFolder.m_implementors.m_operations.copyItemInto(source, target, sourceFlags, targetFlags);
        tasklistRow.set(TASKLIST_WAS_SUCCESSFUL_INDEX, "1");

        if (!isLeafSource && newItem != null)
        {
          List<FolderItem> children = source.retrieveChildren(sourceFlags);
          int numChildren = children.size();
          Report.trace("frameworkfolders", "Copy - Copying " + numChildren +
            " children of " + source.getQualifiedName(), null);
          for (int c = 0; c < numChildren; c++)
          {
            FolderItem child = children.get(c);

            // Children from query applications or framework.cloud first go through the
            // retrieveItemFromIdentifier filter on a dummy service, so registered filters can act
            // on the child before it is copied.
            String fApplication = child.getFieldValue("fApplication");
            if (fApplication != null &&
                (fApplication.startsWith("query") ||
                 fApplication.equalsIgnoreCase("framework.cloud")))
            {
              Map<String, FolderItem> filterParams = new HashMap<String, FolderItem>();
              filterParams.put("folderItem", child);
              Service nestedService = FoldersServiceUtils.createDummyService(m_binder,
                                                                                m_ws,
                                                                                m_service.
                                                                                getUserData());
              nestedService.setCachedObject("filterParams", filterParams);
              PluginFilters.filter("retrieveItemFromIdentifier", m_ws, m_binder, nestedService);    
            }

            // Each child copy adds its own task row and history entry; postAddItemOperation then
            // counts the child on newItem.
            copyEx(child, newItem, sourceFlags, targetFlags);

            postAddItemOperation(newItem, child, "copy");
          }
        }
      }
      // History is recorded even when resolution skipped the copy.
      FoldersSqlUtils.recordHistory(this, source, target, "copy");

      Report.trace("frameworkfolders", "Copy End - '" + source.getQualifiedName() +
        "' to " + target.getQualifiedName(), null);
      // restore the source's original parent
      source.setParent(sourceCurrentParent);

      m_service.setCachedObject("sourceFolderItem", source);
      m_service.setCachedObject("targetFolderItem", target);
      m_service.setCachedObject("newfolderItem", newItem);

      filterReturn = PluginFilters.filter("fldPostCopyItem", m_ws,
                                              m_binder, m_service);
      // A post-copy veto only marks the row failed; the copy already made stays.
      if (filterReturn == -1)
      {
        tasklistRow.set(TASKLIST_WAS_SUCCESSFUL_INDEX, "0");
      }
    }
    catch(IdcException ie)
    {
      // Below the failure threshold the error is recorded and newItem, still the source if nothing
      // was copied, is returned.
      markFailedTask(tasklistRow, ie, false);
      return newItem;
    }
    finally
    {
      m_binder.addResultSet("TaskList", tasklist);
    }
    return newItem;
  }
  
  /**
   * Creates an item under the parent and records the child count change.
   */
  public FolderItem create(FolderItem parent, int flags)
                                  throws DataException, ServiceException
  {
     // createEx does the work; the parent's child count changes only when the create row is
     // successful and not skipped.
     FolderItem createdItem = createEx(parent, flags);
     postAddItemOperation(parent, createdItem, "create");
     return createdItem;
  }
  
  /**
   * Creates a new folder or file item under the parent.
   * @param parent folder to create item in
   * @param flags
   * @return the new item
   * @throws DataException
   * @throws ServiceException
   */
  public FolderItem createEx(FolderItem parent, int flags)
                                  throws DataException, ServiceException
  {
    DataBinder binder = m_binder;

    // item is created according to flags
    int typeMask = 3072;
    // typeMask 3072 covers bits 1024 and 2048: 1024 gives itemType 1 and reads fFolderType, 2048
    // gives itemType 2 and reads fFileType. With both or neither set, itemType and folderFileType
    // stay unset.
    String folderFileType = null;
    switch (flags & typeMask)
    {
      case 1024:
        binder.putLocal("itemType", Integer.toString(1));
        folderFileType = m_binder.getLocal("fFolderType");
        break;
      case 2048:
        binder.putLocal("itemType", Integer.toString(2));
        folderFileType = m_binder.getLocal("fFileType");
        break;
      default:
        break;
    }

    //throw exception if shortcut is created under shared, shared by me or 
    //in enterprise
    if (parent != null && parent.m_doesExist
        && folderFileType != null && folderFileType.equals("soft")
        && (parent.m_id.endsWith(":SHARED_WITH_ME")
        || parent.m_id.endsWith(":SHARED_BY_ME")
        || parent.m_id.equals("FLD_ENTERPRISE_LIBRARY"))
        && (!m_service.isConditionVarTrue("IsFldEditShare")
        || parent.m_id.equals("FLD_ENTERPRISE_LIBRARY")))
    {
      // Reached for a soft item in a shared-with-me or shared-by-me folder without IsFldEditShare,
      // and for a soft item in FLD_ENTERPRISE_LIBRARY whatever the condition.
      String idcService = m_service.getServiceData().m_name;
      createServiceException("csFldCannotCreateShortcut", new String[]{parent.m_displayName, idcService });
    }

    if (!m_service.isConditionVarTrue("canActOnFavorites") && FoldersUtils.isFavoritesFolder(parent))
    {
      createServiceException("csFldUnableToActOnFavorites",
                             new String[] {m_service.getServiceData().m_name});
    }

    // The type bits are stripped before the flags reach permission checks and implementors.
    flags = (flags & ~typeMask);

    //validate create permissions against parent, skipped with flag 8 or for shortcuts
    if ((flags & 8) == 0
        && (folderFileType == null || !folderFileType.equals("soft")))
    {
      // Contribute permission is checked unless bit 8 is set or the item is a shortcut;
      // createSharedLink passes 8 when adding into another user's folder.
      boolean hasContributePerms = parent.hasContributePermissions(flags);
      if(!hasContributePerms)
      {
        createServiceException(-20, "csFldCantContributeToFolder", new String[]{parent.m_displayName});
      }
    }

    // find and invoke the appropriate createItem
    String fApplication = m_binder.getLocal("fApplication");
    // The application comes from binder local data, so callers must put fApplication before
    // calling; an empty value means framework.
    FolderImplementors implementors = getOrCreateImplementorsForApplication(fApplication);
    FolderItem newItem = implementors.m_operations.createItem(parent, flags);

    // Unlike copy and update, the task row is added after createItem, so an exception from
    // createItem leaves no row behind and is not counted.
    DataResultSet tasklist = getOrCreateTaskList();
    List<String> tasklistRow = addToTaskList(tasklist, newItem, "create", false, "");
    m_service.setCachedObject("folderItem", newItem);
    m_service.setCachedObject("flags", flags);
    int filterReturn = PluginFilters.filter("fldPreCreateItem", m_ws, m_binder,
                                                m_service);
    if (filterReturn == -1)
    {
      tasklistRow.set(TASKLIST_WAS_SUCCESSFUL_INDEX, "0");
      return newItem;
    }

    try
    {
      //validate and resolve against existing conflicting items
      int returnCode = validateAndResolveOperation("create", newItem, flags, tasklistRow);
      if (returnCode == 0 ||
          returnCode == 1)
      {
        if (returnCode == 1)
        {
          binder.putLocal("isSyncRequired", "1");
        }
        // Parent metadata is applied in copy mode (isMove false), filling binder values before the
        // insert.
        updateMetadataForCopyMove(parent, newItem, false);

        insertIntoParent(parent, newItem, flags);
      }

      // The row is marked successful even when resolution skipped the insert; postAddItemOperation
      // tells skipped rows apart through isTaskSkipped.
      tasklistRow.set(TASKLIST_WAS_SUCCESSFUL_INDEX, "1");
      tasklistRow.set(TASKLIST_PATH_INDEX, newItem.getPath());
      m_service.setCachedObject("folderItem", newItem);
      m_service.setCachedObject("flags", flags);
      filterReturn = PluginFilters.filter("fldPostCreateItem", m_ws, m_binder,
                                              m_service);
      if (filterReturn == -1)
      {
        tasklistRow.set(TASKLIST_WAS_SUCCESSFUL_INDEX, "0");
      }

    }
    catch(IdcException ie)
    {
      // Create failures are always rethrown after the row is marked, regardless of the failure
      // count.
      markFailedTask(tasklistRow, ie, true);
      return newItem;
    }
    finally
    {
      m_binder.addResultSet("TaskList", tasklist);
    }
    return newItem;
  }

  /**
   * Inserts the item into the specified parent object and records it in
   * the history.
   */
  public void insertIntoParent(FolderItem parent, FolderItem item,int flags)
      throws DataException, ServiceException
  {
    // History is written only after the implementor's insert returns.
    parent.m_implementors.m_operations.insertItemIntoParent(parent, item, flags);
    FoldersSqlUtils.recordHistory(this, item, parent, "create", false);
  }

  public void recordInTaskList(DataResultSet tasklist, FolderItem item)
                               throws DataException, ServiceException
  {
    // Works from the request's ItemID, not from the item argument. A GUID identifier returns when
    // any row has that identifier; a path identifier returns when a row matches the full path, or
    // the last path element as display name.
    String itemID = m_binder.getLocal("ItemID");
    boolean found = false;
    if (itemID != null)
    {
      if (itemID.startsWith("fFolderGUID:")
          || itemID.startsWith("fFileGUID:"))
      {
        found = ResultSetUtils.findValue(tasklist,
                         "fItemIdentifier", itemID,
                         "fItemIdentifier") != null;
        if(found)
        {
          return;
        }
      }
      else if(itemID.startsWith("path:"))
      {
        String pathitemID = itemID.substring("path:".length());
        
        found = ResultSetUtils.findValue(tasklist,
                         "fPath", pathitemID,
                         "fPath") != null;
        if(found)
        {
          return;
        }
        
        // Example: "path:/a/b" is checked as "/a/b" against fPath, then the last element of the
        // array PathUtils.makeStringArrayFromPath returns is checked against fDisplayName.
        String[] pathArray = PathUtils.makeStringArrayFromPath(pathitemID);

        found = ResultSetUtils.findValue(tasklist,
                         "fDisplayName", pathArray[pathArray.length - 1],
                         "fDisplayName") != null;
        if(found)
        {
          return;
        }
        
        // A path identifier with no matching row gets a failed delete row with a localized
        // message; other identifier forms add nothing.
        if (!found)
        {
          String message = LocaleResources.localizeMessage("!csFldUnableToDeleteItems", m_service);
          addToTaskList(tasklist, itemID, "delete", false, message);
          return;
        }
      }
    }
  }

  /**
   * Deletes the item and records the child count change on its parent.
   */
  public void delete(FolderItem item, int flags)
                                  throws DataException, ServiceException
  {
    // The parent is fetched before deleteEx because the item is gone afterwards; the count update
    // is skipped for a null or missing parent.
    FolderItem parent = null;
    if (item != null)
    {
      parent = item.getParent(flags);
    }
    deleteEx(item, flags);
    if (parent != null && parent.m_doesExist)
    {
      postDeleteItemOperation(parent, item, "delete");
    }
  }
  
  public void deleteEx(FolderItem item, int flags)
                                  throws DataException, ServiceException
  {
    DataResultSet tasklist = getOrCreateTaskList();
    // The row is added before the existence check; for a null item its identifier comes from
    // ItemID.
    List<String> tasklistRow = addToTaskList(tasklist, item, "delete", false, "");

    // This guard and the next two record a failed row through markFailedTask instead of throwing
    // directly, so processing continues unless the failure threshold is reached.
    if (item == null || !item.m_doesExist)
    {
      String itemID = m_binder.getLocal("ItemID");
      String msg = LocaleUtils.encodeMessage("csFldDoesNotExist", null, itemID);
      ServiceException se =
          m_service.buildServiceException(null, msg, -1);
      markFailedTask(tasklistRow, se, false);
      return;
    }
    
    String dUser = m_service.getUserData().m_name;
    // The root, the users root, and the caller's own user and trash folders cannot be deleted.
    if (item.m_id.equals("FLD_ROOT") || item.m_id.equals("FLD_USERS")
        || item.m_id.equals("FLD_USER:" + dUser)
        || item.m_id.equals("FLD_TRASH:" + dUser))
    {
      String itemID = m_binder.getLocal("ItemID");
      String msg = LocaleUtils.encodeMessage("csFldReadOnlyFolder", null,
                                             itemID);
      ServiceException se = m_service.buildServiceException(null, msg, -1);
      markFailedTask(tasklistRow, se, false);
      return;
    }

    // Fail if the shared folders themselves or shortcuts directly under
    // them are deleted outside of FLD_EDIT_SHARE
    FolderItem parent = item.getParent(flags);
    // Shared-with-me and shared-by-me folders, and shortcuts directly inside them, may only be
    // removed when the request's IdcService is FLD_EDIT_SHARE.
    if (item.m_id.endsWith(":SHARED_WITH_ME")
        || item.m_id.endsWith(":SHARED_BY_ME")
        || (parent != null && parent.m_doesExist && item.isShortcut()
          && (parent.m_id.endsWith(":SHARED_WITH_ME")
              || parent.m_id.endsWith(":SHARED_BY_ME"))))
    {
      String idcService = m_binder.getLocal("IdcService");
      if (idcService == null || !idcService.equals("FLD_EDIT_SHARE"))
      {
        String msg = LocaleUtils.encodeMessage("csFldCannotDeleteShortcuts", null, 
            parent.m_displayName, idcService);
        ServiceException se = new ServiceException(msg);
        markFailedTask(tasklistRow, se, false); 
        return;
      }
    }
    
    // Unlike the guards above, this check runs outside the try, so markFailedTask does not handle
    // it and the row is not updated.
    if (FoldersUtils.isReadOnlyFolder(parent)
        && !TrashFolderUtils.isInTrash(parent))
    {
      createServiceException(-19,
                             "csFldReadOnlyFolder",
                             new String[] {parent.m_displayName});
    }
    boolean isLeaf = item.m_isLeaf;
    m_service.setCachedObject("folderItem", item);
    m_service.setCachedObject("folderItemResultset", item.constructResultSet());
    m_service.setCachedObject("flags", flags);
    int filterReturn = PluginFilters.filter("fldPreDeleteItem", m_ws, m_binder,
                                                m_service);
    if (filterReturn == -1)
    {
      tasklistRow.set(TASKLIST_WAS_SUCCESSFUL_INDEX, "0");
      return;
    }

    Report.trace("frameworkfolders", "Delete Start - " +
      item.getQualifiedName(), null);
    try
    {

      // files with trashed revisions: delete those revisions and restore the real item
      if (item.m_type == 2 && !item.isShortcut())
      {
        // Non-shortcut files whose document has trashed revisions take a separate path: expired
        // revisions are deleted, the trash entry removed, and the real item restored when active
        // revisions remain. Permission checks, recursion and history are not run on this path.
        String dDocName = item.getFieldValue("dDocName");
        ResultSet trashedRevisionsCountRset =
           m_ws.createResultSet("QTrashedRevisionsCount", item);
        int trashedRevisionsCount =
            NumberUtils.parseInteger(trashedRevisionsCountRset.getStringValue(0), 0);

        ResultSet activeRevisionsCountRset =
           m_ws.createResultSet("QActiverevisionsCount", item);
        int activeRevisionsCount =
          NumberUtils.parseInteger(activeRevisionsCountRset.getStringValue(0), 0);

        if (trashedRevisionsCount > 0)  //we have to take care of removing revisions.
        {
          // The comma list of expired revision IDs is split and each is deleted through DELETE_REV
          // on a dummy service, so the request binder is not touched.
          String[] expiredRevdIDs = FoldersUtils.getExpiredRevisionIDs(dDocName,
                                                                       m_ws).split(",");

          FolderItem realItem = TrashFolderUtils.getRealItemFromDummyItem(item, this);
          m_binder.putLocal("dDocName", item.getFieldValue("dDocName"));

          Service dummyService = FoldersServiceUtils.createDummyService(null, m_ws);
          DataBinder tempBinder = dummyService.getBinder();
          tempBinder.putLocal("dDocName", dDocName);
          tempBinder.putLocal("dUser", m_service.getUserData().m_name);

          // Lets delete the expired revision for real
          for (int i = 0; i < expiredRevdIDs.length; i++)
          {
            tempBinder.putLocal("dID", expiredRevdIDs[i]);
            try
            {
              dummyService.executeServiceSimple("DELETE_REV");
            }
            catch (ServiceException se)
            {
              // csNoRevisions and csAllRevisionsDeleted are tolerated because deleting one
              // revision may leave none; a ServiceException without a message is also ignored,
              // while any other message is rethrown.
              String error = se.getMessage();
              if (error != null &&
                  error.indexOf("csNoRevisions") == -1 &&
                  error.indexOf("csAllRevisionsDeleted") == -1)
              {
                throw se;
              }
              // else ignore error, may have just deleted all revisions
            }
          }
          // delete current dummy item entry (in trash folder)
          TrashFolderUtils.deleteItemSimple(item, m_ws);
          // The real item is re-pointed only when active revisions remain: its revision, file name
          // and revision data come from the active revision, fIsInTrash is cleared, and
          // UfldTrashFile writes it.
          if (realItem != null && activeRevisionsCount > 0)
          {
            //point the real item at the active revision and mark it as not in trash
            String activeRevisionID = FoldersUtils.getActiveRevisionID(m_ws, dDocName, "-1");
            if (activeRevisionID != null && activeRevisionID.length() > 0)
            {
              FoldersUtils.setRevision(this, realItem, activeRevisionID);
              FoldersUtils.setRevisionFileName(this, realItem, activeRevisionID);
              FoldersUtils.updateItemRevisionData(this, realItem);
            }
            realItem.setFieldValue("fLastModifier",
                                   m_service.getUserData().m_name);

            realItem.setFieldValue("fIsInTrash", "0");
            m_ws.execute("UfldTrashFile", realItem);
          }

          tasklistRow.set(TASKLIST_WAS_SUCCESSFUL_INDEX, "1");
          return;
        }
      }

      if (item.m_id.equals("FLD_ENTERPRISE_LIBRARY"))
      {
        createServiceException(-1,
                               "csFldCannotDeleteEnterpriseLibrary",
                               new String[] {"delete", item.m_displayName});
      }

      String parentGUID = item.m_parentId;
      if (parentGUID == null)
      {
        parentGUID = item.getFieldValue("fParentGUID");
      }
      if (!m_service.isConditionVarTrue("canActOnFavorites") &&  FoldersUtils.isFavoritesFolder(parentGUID))
      {
        createServiceException("csFldUnableToActOnFavorites",
                               new String[] {m_service.getServiceData().m_name});
      }
      UserData userData = m_service.getUserData();
      if(null != userData)
      {
        String userName = m_service.getUserData().m_name;
        String favoriteFolderID = "FLD_USER:" + userName + ":FAVORITES";
        if (item.m_id.equals(favoriteFolderID))
        {
         createServiceException(-1,
                               "csFldCannotDeleteFavoriteFolder",
                               new String[] {"delete", item.m_displayName});
        }
      }
      // With AuthorDelete enabled, the item's fOwner may delete it without delete permission,
      // provided they can read it.
      boolean hasDeletePerms = item.hasDeletePermissions(flags);
      if(!hasDeletePerms && SharedObjects.getEnvValueAsBoolean("AuthorDelete", false))
      {
        String creator = item.getFieldValue("fOwner");
        if(creator != null && userData != null
           && creator.equals(userData.m_name)
           && item.hasReadPermissions(flags))
        {
          hasDeletePerms = true;
        }
      }
      if (!hasDeletePerms)
      {
        if(isLeaf)
        {
          createServiceException(-20, "csFldNoPermissionToFileOperation",
                                 new String[] {"delete", item.m_displayName});
        }
        else
        {
          createServiceException(-20, "csFldNoPermissionToOperation",
                                 new String[] {"delete", item.m_displayName});
        }
      }

      // For folders, the implementor first gets a recursive-delete request, then each child goes
      // through deleteEx; child failures below the threshold are recorded without stopping the
      // loop.
      if (!isLeaf)
      {
        item.m_implementors.m_operations.deleteRecursiveRequest(item, flags);
        List<FolderItem> children = item.retrieveChildren(flags);
        int numChildren = children.size();
        Report.trace("frameworkfolders", "Delete - Deleting " + numChildren +
          " children of " + item.getQualifiedName(), null);
        for (int c = 0; c < numChildren; c++)
        {
          FolderItem child = children.get(c);
          deleteEx(child, flags);
        }
      }

      //recheck children and fail the deletion if any remain
      if (item.m_isLeaf || item.retrieveChildren(flags).size() == 0)
      {
        // Children are fetched again, so any that survived their own delete block this folder's
        // deletion with csFldHasUndeletedChild.
        item.m_implementors.m_operations.deleteItem(item, flags);
        tasklistRow.set(TASKLIST_WAS_SUCCESSFUL_INDEX, "1");
        // The cache entry is invalidated right after the delete, before the post filter runs.
        FolderCacheUtils.invalidateCachedFolder(item.m_id);
        m_service.setCachedObject("folderItem", item);
        m_service.setCachedObject("folderItemResultset",
                                  item.constructResultSet());
        m_service.setCachedObject("flags", flags);
        filterReturn = PluginFilters.filter("fldPostDeleteItem", m_ws,
                                                m_binder, m_service);
        if (filterReturn == -1)
        {
          tasklistRow.set(TASKLIST_WAS_SUCCESSFUL_INDEX, "0");
        }
        boolean isUnfile = DataBinderUtils.getBoolean(m_binder,
          "isUnfile", false);
        // isUnfile switches the history action to "unfile"; the item's folder subscriptions are
        // removed afterwards.
        FoldersSqlUtils.recordHistory(this, item, item.getParent(flags),
          isUnfile?"unfile":"delete");
        deleteFolderSubscription(item);
        Report.trace("frameworkfolders", "Delete End - " +
          item.getQualifiedName(), null);
      }
      else
      {
        tasklistRow.set(TASKLIST_WAS_SUCCESSFUL_INDEX, "0");
        Report.error("frameworkfolders", "Delete Failed - " +
          item.getQualifiedName(), null);
        createServiceException(-1,
                               "csFldHasUndeletedChild",
                               new String[] {"delete", item.m_displayName});

      }
    }
    catch(IdcException ie)
    {
      markFailedTask(tasklistRow, ie, false);
      return;
    }
    finally
    {
       m_binder.addResultSet("TaskList", tasklist);
    }
  }

  /**
   * Updates the metadata of the item through its implementors, between the
   * fldPreUpdateMetadataItem and fldPostUpdateMetadataItem filters.
   * 
   * @param item : folderItem to be updated
   * @param flags 
   */
  public void updateMetadata(FolderItem item, int flags)
    throws DataException, ServiceException
  {
    m_service.setCachedObject("folderItem", item);
    m_service.setCachedObject("flags", flags);
    int filterReturn = PluginFilters.filter("fldPreUpdateMetadataItem", m_ws, m_binder,
                                                m_service);

    // Any non-zero pre-filter result, not only -1, skips the implementor update.
    if(filterReturn != 0)
    {
      return;
    }

    FolderImplementors implementors = item.m_implementors;
    implementors.m_operations.updateMetaData(item, flags);

    m_service.setCachedObject("folderItem", item);
    m_service.setCachedObject("flags", flags);
    filterReturn = PluginFilters.filter("fldPostUpdateMetadataItem", m_ws,
                                        m_binder, m_service);

    if(filterReturn != 0)
    {
      return;
    }
  }

  /**
   * Updates (and possibly renames) the item.
   */
  public void update(FolderItem item, int flags)
    throws DataException, ServiceException
  {
    DataResultSet tasklist = getOrCreateTaskList();
    // The row type is "edit", the name getTasklistRow and constructItemListingMarkupFromTasks must
    // match on.
    List<String> tasklistRow = addToTaskList(tasklist, item, "edit", false, "");
    m_service.setCachedObject("folderItem", item);
    int filterReturn = PluginFilters.filter("fldPreUpdateItem",
                                                m_ws, m_binder, m_service);

    if(filterReturn == -1)
    {
      tasklistRow.set(TASKLIST_WAS_SUCCESSFUL_INDEX, "0");
      return;
    }

    Report.trace("frameworkfolders", "Update Start - updating " +
      item.getQualifiedName(), null);
    try
    {
      String userName = m_service.getUserData().m_name;
      if (FoldersUtils.isReadOnlySystemFolder(item.m_id, userName))
      {
        createServiceException("csFldReadOnlyFolder", new String[] {item.m_displayName});
      }

      String parentGUID = item.m_parentId;
      if (parentGUID == null)
      {
        parentGUID = item.getFieldValue("fParentGUID");
      }
      if (!m_service.isConditionVarTrue("canActOnFavorites") && FoldersUtils.isFavoritesFolder(parentGUID))
      {
        createServiceException("csFldUnableToActOnFavorites",
                               new String[] {m_service.getServiceData().m_name});
      }

      // Permission is checked on the stored item here and again below on an item built from the
      // request values.
      FoldersUtils.validateItemPermissionForUpdate(item, m_service, m_binder);

      if (item.m_isLeaf)
      {
        String fileNameFieldName = FoldersUtils.getFileNameFieldName(m_binder, m_service);
        String newFileName = m_binder.getLocal(fileNameFieldName);
        String oldFileName = item.get(fileNameFieldName);
        if (newFileName != null && newFileName.length() > 0 &&
            oldFileName != null && !newFileName.equals(oldFileName))
        {

          // When the current revision is the published one, both fFileName and fPublishedFileName
          // take the new name; otherwise only the field named by getFileNameFieldName changes.
          if (item.get("dRevisionID").
            equals(item.get("dPublishedRevisionID")))
          {
            item.setFieldValue("fFileName", newFileName);
            item.setFieldValue("fPublishedFileName", newFileName);
            m_binder.putLocal("fPublishedFileName", newFileName);
          }
          else
          {
            item.setFieldValue(fileNameFieldName, newFileName);
            m_binder.putLocal(fileNameFieldName, newFileName);
          }

          item.setDisplayName(newFileName);
          m_binder.putLocal("fDisplayName", newFileName);
          // The new name also becomes dOriginalName and sets isSyncRequired for the implementors.
          m_binder.putLocal("dOriginalName",
                            newFileName);
          m_binder.putLocal("isSyncRequired", "1");
        }
      }
      else
      {
        String newFolderName = m_binder.getLocal("fFolderName");
        if(newFolderName != null && newFolderName.length() > 0)
        {
          String oldFolderName = item.getFieldValue("fFolderName");
          // Built-in folders keep their name; a request repeating the current name is accepted.
          if(oldFolderName != null && !oldFolderName.equals(newFolderName)
              && FoldersUtils.isBuiltInFolder(item.m_id))
          {
            String message = LocaleUtils.encodeMessage("!csFldCannotRenameFolder",
                                            null, item.m_displayName);
            throw new ServiceException(message);
          }
          item.setFieldValue("fFolderName", newFolderName);
          item.setDisplayName(newFolderName);
          m_binder.putLocal("fDisplayName", newFolderName);
        }
      }

      // Bit 0x40000000 is added for validation only. Any result other than 0 or 1 ends the update
      // here, with the row as markResolvedTask left it.
      int returnCode = validateAndResolveOperation("update", item, flags |
                       0x40000000, tasklistRow);
      
      if (returnCode != 0 &&
          returnCode != 1)
      {
        return;
      }
      if (returnCode == 1)
      {
        m_binder.putLocal("isSyncRequired", "1");
      }
      // fParentGUID is set as the item's primary field before the implementor update.
      item.setPrimaryFieldNames("fParentGUID");

      // An item is built from a locale-equivalent binder holding the request values without the
      // permissions field, and update permission is checked on it too. Shortcut files add bit
      // 0x800 and shortcut folders 0x400, the same file and folder bits createEx and moveEx use.
      DataBinder tempBinder = m_binder.createLocaleEquivalentDataBinder();
      tempBinder.setLocalData(m_binder.getLocalData());
      String permissionsField = item.getPermissionsFieldName();
      String permissionsVal = tempBinder.getLocal(permissionsField);
      tempBinder.removeLocal(permissionsField);
      int tempFlags = flags;
      if(item.isShortcut() && item.m_isLeaf)
      {
        tempFlags |= 0x800;
      }
      else if(item.isShortcut() && !item.m_isLeaf)
      {
        tempFlags |= 0x400;
      }
      FolderItem overrideItem = constructItem(tempBinder, tempFlags);
      if (overrideItem != null && overrideItem.m_id != null && !overrideItem.m_id.isEmpty())
      {
        overrideItem.m_doesExist = true;
        FoldersUtils.validateItemPermissionForUpdate(overrideItem, m_service, m_binder);
      }
      // The permissions value removed for the construct is put back afterwards.
      if(permissionsVal != null)
      {
        tempBinder.putLocal(permissionsField, permissionsVal);
      }

      // Bit 0x1000000 skips the metadata update, leaving only updateItem.
      if((flags & 0x1000000) == 0)
      {
        item.m_implementors.m_operations.updateMetaData(item, flags);
      }
      item.m_implementors.m_operations.updateItem(item, flags);
      FolderCacheUtils.invalidateCachedFolder(item.m_id);
      m_service.setCachedObject("folderItem", item);
      m_service.setCachedObject("itemResultSet", item.constructResultSet());
      tasklistRow.set(TASKLIST_WAS_SUCCESSFUL_INDEX, "1");
      filterReturn = PluginFilters.filter("fldPostUpdateItem", m_ws,
                                              m_binder, m_service);
      if (filterReturn == -1)
      {
        tasklistRow.set(TASKLIST_WAS_SUCCESSFUL_INDEX, "0");
      }

      FoldersSqlUtils.recordHistory(this, item, 
          item.getParent(flags), "update");

      Report.trace("frameworkfolders", "Update End - " +
        item.getQualifiedName(), null);
    }
    catch(IdcException ie)
    {
      // Update failures are logged and always rethrown after the row is marked.
      Report.error("frameworkfolders", "Update Failed - " +
        item.getQualifiedName() + " with exception " + ie.getMessage(), ie);
      markFailedTask(tasklistRow, ie, true);
      return;
    }
    finally
    {
      m_binder.addResultSet("TaskList", tasklist);
    }
  }

  /**
   * Moves the source into the target and records the child count changes.
   */
  public FolderItem move(FolderItem source, FolderItem target,
                        int sourceFlags, int targetFlags)
                       throws DataException, ServiceException
  {
    // action defaults to "move"; it becomes the task type and history action, and "delete"
    // switches moveEx to its delete messages and extra checks.
    String action = m_binder.getLocal("action");
    if (action == null || action.isEmpty())
    {
      action = "move";
    }
    
    // The source parent and destination folder are resolved before moveEx changes the source's
    // parent. Afterwards the destination gains a child and the old parent loses one, each only
    // when the row for this action is successful and not skipped.
    FolderItem sourceCurrentParent = source.getParent(0);
    FolderItem targetFolder =
               !target.m_isLeaf && target.m_doesExist ? target : target.getParent(0);

    FolderItem movedItem = moveEx(source, target, sourceFlags, targetFlags,
                                  action);
      
    postAddItemOperation(targetFolder, source, action);
    postDeleteItemOperation(sourceCurrentParent, source, action);

    return movedItem;
  }
  
  public FolderItem moveEx(FolderItem source, FolderItem target,
                        int sourceFlags, int targetFlags, String action)
    throws DataException, ServiceException
  {

    DataResultSet tasklist = getOrCreateTaskList();
    String errorMessage = "!csFldUnableToMoveItems";
    if(action.equalsIgnoreCase("delete"))
    {
      errorMessage = "!csFldUnableToDeleteItems";
    }
    // A missing source adds a failed row keyed by SourceID and returns null; nothing is thrown.
    if(source == null || !source.m_doesExist)
    {
      String itemID = m_binder.getLocal("SourceID");
      if(itemID == null)
      {
        itemID = "";
      }
      String message = LocaleResources.localizeMessage(errorMessage, m_service);
      addToTaskList(tasklist, itemID, action, false, message);
      return null;
    }

    // A file without an original name is refused before any row exists for it.
    if (source.m_isLeaf && !FoldersUtils.hasOriginalName(source))
    {
      String msg = LocaleUtils.encodeMessage("csFldCantCopyMoveDoc", null,
                   source.get("dDocName"));
      m_service.createServiceException(null, msg);
    }
    
    // For the delete action, the caller's favorites folder, the enterprise library and built-in
    // folders are refused.
    if(action.equalsIgnoreCase("delete")) //when called from delete
    {
      String userName = m_service.getUserData().m_name;
      String favoriteFolderID = "FLD_USER:" + userName + ":FAVORITES";
      if (source.m_id.equals(favoriteFolderID))
      {
        createServiceException(-1,
                               "csFldCannotDeleteFavoriteFolder",
                               new String[] {"delete", source.m_displayName});
      }
      if (source.m_id.equals("FLD_ENTERPRISE_LIBRARY"))
      {
        createServiceException(-1,
                               "csFldCannotDeleteEnterpriseLibrary",
                               new String[] {"delete", source.m_displayName});
      }
      if (FoldersUtils.isBuiltInFolder(source.m_id))
      {
        createServiceException(-19,
                               "csFldReadOnlyFolder",
                               new String[] {source.m_displayName});
      }
    }
    String userName = m_service.getUserData().m_name;
    if(FoldersUtils.isReadOnlySystemFolder(source.m_id, userName))
    {
      String itemID = m_binder.getLocal("SourceID");
      String message = LocaleUtils.encodeMessage("csFldReadOnlyFolder", null,
                                                 itemID);
      message = LocaleResources.localizeMessage(message, m_service);
      addToTaskList(tasklist, itemID, action, false, message);
      return null;
    }
    FolderItem sourceParent = source.getParent(sourceFlags);
    // Shared folders, shortcuts inside them, and shortcuts moved into a shared folder or the
    // enterprise library are refused unless IsFldEditShare is true and the destination is not the
    // enterprise library. The refusal is a failed row and a null return.
    if((source.m_id.endsWith(":SHARED_WITH_ME")
          || source.m_id.endsWith(":SHARED_BY_ME")
          || (sourceParent != null && sourceParent.m_doesExist &&
              source.isShortcut() && (sourceParent.m_id.endsWith(":SHARED_WITH_ME")
                                  || sourceParent.m_id.endsWith(":SHARED_BY_ME"))))
       || (target != null && target.m_doesExist && source.isShortcut()
           && (target.m_id.endsWith(":SHARED_WITH_ME")
               || target.m_id.endsWith(":SHARED_BY_ME")
               || target.m_id.equals("FLD_ENTERPRISE_LIBRARY"))))
    {
      // edit share may move these, except into the enterprise library
      if(!(m_service.isConditionVarTrue("IsFldEditShare") && (target == null
         || !target.m_id.equals("FLD_ENTERPRISE_LIBRARY"))))
      {
        String idcService = m_service.getServiceData().m_name;
        String itemID = m_binder.getLocal("SourceID");
        String message = LocaleUtils.encodeMessage("csFldUnableToMoveShortcut", null, 
                         sourceParent.m_displayName, target.m_displayName, idcService);
        message = LocaleResources.localizeMessage(message, m_service);
        addToTaskList(tasklist, itemID, action, false, message);
        return null;
      }
    }
    //If the IdcService is FLD_PROPAGATE dont check for case if source is in readonly folder
    if(!"FLD_PROPAGATE".equalsIgnoreCase(m_service.getServiceData().m_name))
    {
      // FLD_PROPAGATE skips the read-only checks on the source parent and the destination.
      if (FoldersUtils.isReadOnlyFolder(sourceParent))
      {
        createServiceException(-19,
                               "csFldReadOnlyFolder",
                               new String[] {sourceParent.m_displayName});
      }
      if (FoldersUtils.isReadOnlyFolder(target))
      {
        createServiceException(-19,
                               "csFldReadOnlyFolder",
                               new String[] {target.m_displayName});
      }
    }
    // Items of type 2 or 3 cannot be moved into FLD_ENTERPRISE_LIBRARY; the row is recorded with
    // type "move" whatever the action.
    if (target.m_id.equals("FLD_ENTERPRISE_LIBRARY")
        && (source.m_type == 2 || source.m_type == 3)) 
    {
      String itemID = m_binder.getLocal("SourceID");
      String message = LocaleResources.localizeMessage("!csFldUnableToMoveItemsToEnterprise", m_service);
      addToTaskList(tasklist, itemID, "move", false, message);
      return null;
    }
    boolean isTargetTrash = false;
    // A trash destination is taken as is when trash is enabled, skipping target-folder computation
    // below; otherwise it is an invalid destination.
    if (TrashFolderUtils.isTrashFolder(target.m_id))
    {
      if (m_isTrashEnabled)
      {
        isTargetTrash = true;
      }
      else
      {
        createServiceException("csFldInvalidDestination", new String[] {target.getPath()});
      }
    }
    if (target.m_id.equals("FLD_USER:" + m_binder.getLocal("dUser") + ":FAVORITES"))
    {
    	createServiceException("csFldUnableToMoveItemsToFavorites");
    }

    // An existing row for this item and action is reused, so an item already recorded for this
    // action does not get a second row.
    List<String> tasklistRow = getTasklistRow(tasklist, source, action);
    if(tasklistRow == null || tasklistRow.isEmpty())
    {
      tasklistRow = addToTaskList(tasklist, source, action, false, "");
    }

    int filterReturn;
    m_service.setCachedObject("sourceFolderItem", source);
    m_service.setCachedObject("sourceFolderItemResultSet",
      source.constructResultSet());
    m_service.setCachedObject("targetFolderItem", target);
    filterReturn = PluginFilters.filter("fldPreMoveItem", m_ws,
                                               m_binder, m_service);

    if (filterReturn == -1)
    {
      tasklistRow.set(TASKLIST_WAS_SUCCESSFUL_INDEX, "0");
      return source;
    }

    // Files also run the fldPreDeleteItem filter; a veto from either filter fails the row and
    // returns the source unchanged.
    if(source.m_isLeaf)
    {
      m_service.setCachedObject("folderItemResultset", source.constructResultSet());
      m_service.setCachedObject("flags", sourceFlags);
      filterReturn = PluginFilters.filter("fldPreDeleteItem", m_service.getWorkspace(), m_binder,
                                                m_service);
      if (filterReturn == -1)
      {
        tasklistRow.set(TASKLIST_WAS_SUCCESSFUL_INDEX, "0");
        return source;
      }
    }

    // A missing target names the result of a rename: it takes the source's type, leaf flag,
    // extension and dDocName, and its display name becomes fFileName or fFolderName.
    if (!target.m_doesExist)
    {
      target.m_type = source.m_type;
      target.m_isLeaf = source.m_isLeaf;
      target.setFieldValue("dExtension", source.get("dExtension"));
      target.setFieldValue("dDocName", source.get("dDocName"));
      if (target.m_isLeaf)
      {
        target.setFieldValue("fFileName", target.m_displayName);
      }
      else
      {
        target.setFieldValue("fFolderName", target.m_displayName);
      }
    }

    boolean isLeafSource = source.m_isLeaf;
    boolean isLeafTarget = target.m_isLeaf;
    Report.trace("frameworkfolders",
                 action + "Start - '" + source.getQualifiedName() + "' to "
                 + target.getQualifiedName(), null);
    // returnCode starts at -1, so the finally block removes file name values only after a code-1
    // resolution.
    int returnCode = -1;
    try
    {
      if (!isLeafSource && isLeafTarget)
      {
        createServiceException("csFldMustSpecifyDestinationFolderWhenMovingMultipleItems");
      }

      FolderItem targetFolder;
      if (isTargetTrash)
      {
        targetFolder = target;
      }
      else
      {
        targetFolder = computeAndValidateTargetFolderForCopyOrMove(target, targetFlags);
      }

      if (TrashFolderUtils.isTrashFolder(source.m_id))
      {
        createServiceException("csFldCantMoveDeleteRestoreTrashFolder");
      }

      String parentGUID = source.m_parentId;
      if (parentGUID == null)
      {
        parentGUID = source.getFieldValue("fParentGUID");
      }
      if (!m_service.isConditionVarTrue("canActOnFavorites") 
        && (FoldersUtils.isFavoritesFolder(parentGUID) || FoldersUtils.isFavoritesFolder(targetFolder)))
      {
        createServiceException("csFldUnableToActOnFavorites",
                               new String[] {m_service.getServiceData().m_name});
      }

      // Write permission is needed on the source; a shortcut needs only read permission.
      boolean hasSourcePerms = source.hasWritePermissions(sourceFlags);
      if (!hasSourcePerms && source.isShortcut())
      {
        if (source.hasReadPermissions(sourceFlags))
        {
          hasSourcePerms = true;
        }
      }

      if (!hasSourcePerms)
      {
        createServiceException(-20,
                               "csFldNoPermissionToOperation",
                               new String[] {action, source.m_displayName});
      }

      // A file-to-file move renames: the target must not exist, and extension and dDocName must
      // match. Revision restores skip these checks.
      if (isLeafSource && isLeafTarget
          && !m_service.isConditionVarTrue("isRevisionRestore"))
      {
        if (target.m_doesExist)
        {
          createServiceException("csFldUnexpectedDestinationExists", new String[] {target.m_displayName});
        }
        checkNewNameForRename(source, target);
      }

      if (!isLeafSource)
      {
        if (source.getPath().equalsIgnoreCase(targetFolder.getPath())
          || source.isAncestorOf(targetFolder, 0))
        {
          createServiceException("csFldCantMoveItemIntoItself");
        }
      }

      FolderItem sourceCurrentParent = source.getParent(0);
      // Moving into the source's current parent is refused.
      if (sourceCurrentParent.m_id.equalsIgnoreCase(targetFolder.m_id))
      {
        createServiceException("csFldSourceInDestination",
                               new String[] {source.m_displayName, targetFolder.m_displayName});
      }

      // moveItemFrom may return a different item, which replaces source for the rest of the move.
      source = source.m_implementors.m_operations.moveItemFrom(source, target, sourceFlags,
                                     targetFlags);
      String sourceLibraryType = sourceCurrentParent.getFieldValue(
                                              "fLibraryType");
      if (sourceLibraryType == null)
      {
        sourceLibraryType = "";
      }
      // Library types: "1" is enterprise, "" or "0" adhoc. Moving from enterprise to adhoc is
      // refused unless the destination is trash; updateMetadataForCopyMove applies the same rule
      // again.
      String parentLibraryType = target.getFieldValue("fLibraryType");
      if (parentLibraryType == null)
      {
        parentLibraryType = "";
      }
      //Items can't be moved from an enterprise library to an adhoc one.
      if (sourceLibraryType.equals("1")//Enterprise Library 
        && (parentLibraryType.isEmpty() || parentLibraryType.equals("0"))
        && !isTargetTrash)
      {
        if(Report.m_verbose)
        {
          Report.trace("frameworkfolders", "We can't move " + source.getQualifiedName() + " to "
            + target.getQualifiedName() + " since they are in different libraries.", null);
        }
        createServiceException("csFldUnableToMoveItemsBetweenLibraries");
      }
      source.setParent(targetFolder);
      //Validate that an item can be moved and wether or not an item can be 
      //revised without overwriting its previous data
      returnCode = validateAndResolveOperation(action, source,
                            sourceFlags | 0x20000000, tasklistRow);
      // Bit 0x20000000 is added for validation. Codes 0, 1 and 3 continue, but 3 skips
      // moveItemInto, leaving the item in place while markResolvedTask has already marked the row
      // successful.
      if (returnCode == 0 ||
          returnCode == 1 ||
          returnCode == 3)
      { 
        if (returnCode == 1)
        {
          m_binder.putLocal("isSyncRequired", "1");
        }
        // fSourceLibraryType tells updateMetadataForCopyMove the origin library;
        // QFSkipChildrenRetrieval is left in local data for the steps that follow.
        m_binder.putLocal("fSourceLibraryType", sourceLibraryType);
        m_binder.putLocal("QFSkipChildrenRetrieval", "1");
        if(!(updateMetadataForCopyMove(target, source, true)) && !isTargetTrash)
        {
          m_libraryGUID = null;
          if(Report.m_verbose)
          {
            Report.trace("frameworkfolders", "We can't move " + source.getQualifiedName() + " to "
              + target.getQualifiedName() + " since they are in different libraries.", null);
          }
          createServiceException("csFldUnableToMoveItemsBetweenLibraries");
        }
        // m_libraryGUID is cleared after every move so the next move looks up its library again.
        m_libraryGUID = null;
        if(returnCode != 3)
        {
          targetFolder.m_implementors.m_operations.moveItemInto(source, target,
                                                           sourceFlags,
                                                           targetFlags);
          tasklistRow.set(TASKLIST_WAS_SUCCESSFUL_INDEX, "1");
        }
      }
      FolderCacheUtils.invalidateCachedFolder(source.m_id);
      m_service.setCachedObject("sourceFolderItem", source);
      m_service.setCachedObject("sourceResultSet",
                                source.constructResultSet());
      m_service.setCachedObject("sourcePath",
                                source.getBackupFieldValue("path"));
      m_service.setCachedObject("targetFolderItem", targetFolder);
      m_service.setCachedObject("targetResultSet",
                                targetFolder.constructResultSet());
      m_service.setCachedObject("targetPath", targetFolder.getPath());
      //Constructing the sourceFolderItem before move with the backup data.
      DataResultSet drsetSource = (DataResultSet)m_service.
                               getCachedObject("sourceFolderItemResultSet");
      // sourceFolderItemResultSet, cached before the move, is turned back into an item so
      // fldPostMoveItem also sees the source as it was before moving; construct flags use 0x800
      // for files and 0x400 for folders.
      Parameters params =
                     new DataResultSetIterableOnSimpleParameters(drsetSource, true);
      int constructFlags;
      if(source.m_isLeaf)
      {
        constructFlags = sourceFlags | 0x800;
      }
      else
      {
        constructFlags = sourceFlags | 0x400;
      }
      FolderItem itemSource = FolderItemFactoryUtils.constructFolderItemFromParameters(this, params,
                                                      constructFlags);
      itemSource.m_doesExist = true;
      m_service.setCachedObject("sourceFolderItemBeforeMove", itemSource);
      filterReturn = PluginFilters.filter("fldPostMoveItem", m_ws,
                                              m_binder, m_service);
      if (filterReturn == -1)
      {
        tasklistRow.set(TASKLIST_WAS_SUCCESSFUL_INDEX, "0");
      }
      // History is recorded even when resolution skipped the move.
      FoldersSqlUtils.recordHistory(this, source, target, action);
      Report.trace("frameworkfolders",
                   action + " End - '" + source.getQualifiedName() + "' to "
                   + target.getQualifiedName(), null);
    }
    catch(IdcException ie)
    {
      Report.error("frameworkfolders",
                   "Move Failed - " + source.getQualifiedName() + " to "
                   + target.getQualifiedName() + " with exception " +
                   ie.getMessage(), ie);
      markFailedTask(tasklistRow, ie, false);
      // On failure, the rows of shortcuts listed in shortcutFolderGUIDs and shortcutFileGUIDs are
      // marked failed, and those values are removed so they do not affect later moves.
      String shortcutGUIDs = m_binder.getLocal("shortcutFolderGUIDs");
      markFailedItemsShortcutTasks(tasklist, shortcutGUIDs, true);
      m_binder.removeLocal("shortcutFolderGUIDs");
      shortcutGUIDs = m_binder.getLocal("shortcutFileGUIDs");
      markFailedItemsShortcutTasks(tasklist, shortcutGUIDs, false);
      m_binder.removeLocal("shortcutFileGUIDs");
      // Returns target, not the moved item, on success and on a recorded failure alike.
      return target;
    }
    finally
    {
      m_binder.addResultSet("TaskList", tasklist);
      // After a code-1 resolution the file name values are removed from local data so they are not
      // applied to the next item.
      if (returnCode == 1)
      {
        m_binder.removeLocal("fFileName");
        m_binder.removeLocal("fPublishedFileName");
      }
    }
    return target;
  }

  

  /**
   * Propagates the folder's metadata to its children, recursively.
   */
  public void propagateMetadata(FolderItem parent, int flags)
      throws DataException, ServiceException
  {
    DataResultSet tasklist = getOrCreateTaskList();
    // Each call records its own propagate row and recurses into subfolders, so a tree gets one row
    // per folder visited.
    List<String> tasklistParentRow = addToTaskList(tasklist, parent, "propagate", false, "");
    m_service.setCachedObject("folderItem", parent);
    int filterReturn = PluginFilters.filter("fldPrePropagateFromItem", m_ws,
                                                m_binder, m_service);

    if(filterReturn == -1)
    {
      tasklistParentRow.set(TASKLIST_WAS_SUCCESSFUL_INDEX, "0");
      return;
    }
    // m_currentItem is left pointing at the last folder propagated from.
    m_currentItem = parent;

    Report.trace("frameworkfolders", "Propagate Start - Propagate from  " +
      parent.getQualifiedName(), null);
    try
    {
      // Empty-value checks on the inherited fields are skipped when IsFldMove is true.
      if(!m_service.isConditionVarTrue("IsFldMove"))
      {
        checkNullFieldsForPropagation(parent);
      }

      if (FoldersUtils.isBuiltInFolder(parent.m_id))
      {
        createServiceException("csFldReadOnlyFolder", new String[] {parent.m_displayName});
      }

      if (!m_service.isConditionVarTrue("canActOnFavorites") && FoldersUtils.isFavoritesFolder(parent))
      {
        createServiceException("csFldUnableToActOnFavorites",
                               new String[] {m_service.getServiceData().m_name});
      }

      boolean hasPerms = parent.hasEditPermissions(flags);
      if (!hasPerms)
      {
        createServiceException(-20,
                               "csFldNoPermissionToOperation",
                               new String[] {"propagate", parent.m_displayName});
      }

      boolean isFlawlessPropagation = true;

      // The folder's implementors propagate from the folder itself first; each child is then
      // handled below.
      parent.m_implementors.m_operations.propagateFolderMetadataFrom(parent, flags);
      List<FolderItem> children = parent.retrieveChildren(flags);

      Report.trace("frameworkfolders",
                   "Propagate - propagating to " + children.size() +
                   " children of " + parent.getQualifiedName(), null);

      for (FolderItem child : children)
      {
        // Shortcuts, read-only children, files when propagateToFoldersOnly is true, and children
        // vetoed by fldPrePropagateFromItemChild are skipped without touching the row.
        if(child.isShortcut())
        {
          continue;
        }
        if(FoldersUtils.isReadOnlyFolder(child))
        {
          continue;
        }
        boolean propagateToFoldersOnly =
          DataBinderUtils.getBoolean(m_binder,
            "propagateToFoldersOnly", false);
        if(child.m_isLeaf && propagateToFoldersOnly)
        {
          continue;
        }
        m_service.setCachedObject("folderItem", child);
        m_service.setCachedObject("folderItemResultset",
                                  child.constructResultSet());
        if(PluginFilters.filter("fldPrePropagateFromItemChild", m_ws,
                                m_binder, m_service) == -1)
          continue;
        //We need to set the parent of the child here as a different parent may
        //have been set in case of move operation.
        child.setParent(parent);
        //We need to set the value of m_parentFolder in case we are updating
        //metadata of the leaf/ folder while Move/Propagate.
        BaseFolders baseFolders = (BaseFolders)m_service.getCachedObject("BaseFolders");
        // The BaseFolders cached on the service gets m_parentFolder set to this folder for files
        // and to the child itself for subfolders, and is cached again.
        if(baseFolders != null)
        {
          if(child.m_isLeaf)
          {
            baseFolders.m_parentFolder = parent;
          }
          else
          {
            baseFolders.m_parentFolder = child;
          }
          m_service.setCachedObject("BaseFolders", baseFolders);
        }
        // Children with m_inhibitPropagation 17 are skipped unless flags carry 0x80000 or 0x800000
        // for files, or 0x800000 for folders; editShare sets both.
        if (child.m_inhibitPropagation == 17)
        {
          // files are skipped unless 0x80000 or 0x800000 is set
          if (child.m_isLeaf &&
              (flags & (0x80000 | 0x800000)) == 0)
          {
            if(Report.m_verbose)
            {
              Report.trace("frameworkfolders", "Propagate - Skip propagate " +
                "to file " + child.getQualifiedName(), null);
            }
            continue;
          }
          // folders are skipped unless 0x800000 is set
          else if (!child.m_isLeaf && ((flags & 0x800000)
                    == 0)) {
            if(Report.m_verbose)
            {
              Report.trace("frameworkfolders", "Propagate - Skip propagate " +
                "to folder " + child.getQualifiedName(), null);
            }
            continue;
          }
        }
        if(Report.m_verbose)
        {
          Report.trace("frameworkfolders", "Propagate - Propagate to folder " +
                       child.getQualifiedName(), null);
        }
        try
        {
          child.m_implementors.m_operations.propagateFolderMetadataToItem(child, flags);
        }
        catch (IdcException ie)
        {
          // A failed child marks the parent's row failed (counting toward the threshold) and adds
          // its message to StatusMessageKey, then the loop moves on, so that child's subtree is
          // not propagated.
          Report.error("frameworkfolders",
                       "Propagate - Unable to propagate metadata to item " +
                        child.getQualifiedName(), ie);
          markFailedTask(tasklistParentRow, ie, false);
          isFlawlessPropagation = false;
          String errorMessage = ie.getMessage();
          appendStatusMessageKey(errorMessage);
          continue;
        }
        finally
        {
          m_binder.addResultSet("TaskList", tasklist);
        }
        if (!child.m_isLeaf)
        {
          if(Report.m_verbose)
          {
            Report.trace("frameworkfolders", "Propagate - Propagate to child " +
                         "items of " + child.getQualifiedName(), null);
          }
          // Recursion happens only after the child itself was updated without error.
          propagateMetadata(child, flags);
        }
      }

      // The parent row is marked successful only when no child failed at this level; failures in
      // deeper folders are recorded on their own rows.
      if (isFlawlessPropagation)
      {
        tasklistParentRow.set(TASKLIST_WAS_SUCCESSFUL_INDEX, "1");
      }
      m_service.setCachedObject("folderItem", parent);
      filterReturn = PluginFilters.filter("fldPostPropagateFromItem", m_ws,
                                              m_binder, m_service);
      if (filterReturn == -1)
      {
        tasklistParentRow.set(TASKLIST_WAS_SUCCESSFUL_INDEX, "0");
      }
      Report.trace("frameworkfolders", "Propagate End - Propagate from  " +
                   parent.getQualifiedName(), null);
    }
    catch (IdcException ie)
    {
      // This folder's errors are recorded on its row and appended to StatusMessageKey instead of
      // rethrown, unless markFailedTask reaches the threshold and throws.
      Report.error("frameworkfolders",
                   "csFldUnableToPropagate", ie);
      markFailedTask(tasklistParentRow, ie, false);
      String errorMessage = ie.getMessage();
      appendStatusMessageKey(errorMessage);
    }
    finally
    {
      m_binder.addResultSet("TaskList", tasklist);
    }
    return;
  }

  public void markReadOnly(FolderItem parent, int flags)
      throws DataException, ServiceException
  {
    Report.trace("frameworkfolders", "MarkReadOnly - Start " +
      parent.getQualifiedName(), null);
    // The update is queued with addBatch, not executed. Children are visited only when this folder
    // passes the check and ApplyToChildFolders is not false, so a refused folder stops descent
    // into its subtree.
    if (FoldersUtils.canUpdateFolderReadOnly(m_binder, parent, true) && parent.hasEditPermissions(flags))
    {
      m_ws.addBatch("UfldFolderMarkReadOnly", parent);
      List<FolderItem> children = parent.retrieveChildren(flags);
      Report.trace("frameworkfolders",
                   "MarkReadOnly - Marking " + children.size() +
                   " children of " + parent.getQualifiedName(), null);
      if (DataBinderUtils.getBoolean(m_binder, "ApplyToChildFolders", true))
      {
        for (FolderItem child : children)
        {
          markReadOnly(child, flags);
        }
      }
    }
    else if(Report.m_verbose)
    {
      Report.trace("frameworkfolders", "MarkReadOnly - FolderItem " +
        parent.getQualifiedName() + " isn't marked as Read-Only", null);
    }
    Report.trace("frameworkfolders", "MarkReadOnly - End " +
      parent.getQualifiedName(), null);
  }
  public void unmarkReadOnly(FolderItem parent, int flags)
      throws DataException, ServiceException
  {
    Report.trace("frameworkfolders", "UnmarkReadOnly - Start " +
      parent.getQualifiedName(), null);
    // Mirror of markReadOnly, with false as canUpdateFolderReadOnly's third argument and the
    // unmark query.
    if (FoldersUtils.canUpdateFolderReadOnly(m_binder, parent, false) && parent.hasEditPermissions(flags))
    {
      m_ws.addBatch("UfldFolderUnmarkReadOnly", parent);
      List<FolderItem> children = parent.retrieveChildren(flags);
      Report.trace("frameworkfolders",
                   "UnmarkReadOnly - Marking " + children.size() +
                   " children of " + parent.getQualifiedName(), null);
      if (DataBinderUtils.getBoolean(m_binder, "ApplyToChildFolders", true))
      {
        for (FolderItem child : children)
        {
          unmarkReadOnly(child, flags);
        }
      }
    }
    else if(Report.m_verbose)
    {
      Report.trace("frameworkfolders", "UnmarkReadOnly - FolderItem " +
        parent.getQualifiedName() + " isn't marked as Read-Only", null);
    }
    Report.trace("frameworkfolders", "UnmarkReadOnly - End " +
      parent.getQualifiedName(), null);
  }
  
  /**
   * Fails when a field listed in the folder's inheritParams is null, or
   * empty while empty values may not be propagated.
   * @param parentFolder folder item being propagated from.
   */
  public void checkNullFieldsForPropagation(FolderItem parentFolder)
              throws DataException, ServiceException
  {
    // Only folders (type 1) are checked; other items pass.
    if(parentFolder.m_type == 1)
    {
      String params = null;
      List<String> paramsList = null;
      params = parentFolder.getSystem("inheritParams");
      if (params != null)
      {
        // inheritParams is a comma list of field names. Example: "xA,xB" with xB empty fails on xB
        // unless empty values are allowed for it through FldAllowPropagatingEmptyValue or
        // canPropagateEmptyValue; a null value always fails.
        paramsList =  StringUtils.parseArray(params, ',', ',');
        boolean fldAllowPropagatingEmptyValue =
              DataBinderUtils.getLocalBoolean(m_binder,
                        "FldAllowPropagatingEmptyValue", false);
        for(String field : paramsList)
        {
          String value = parentFolder.getSystem(field);
          // Check for null condition.
          if(value != null && (!value.isEmpty() ||
            FoldersMetadataUtils.canPropagateEmptyValue(m_ws,
               field, fldAllowPropagatingEmptyValue)))
          {
            continue;
          }
          else
          {
            String msg = LocaleUtils.encodeMessage("csFldUnableToPropagateNullValue", null,
                                                                                 field);
            m_service.createServiceException(null, msg);
          }
        }
      }
    }
  }

  /**
   * Constructs items retrieving the top most implementors
   */
  public FolderItem constructItem(Parameters params, int flags)
    throws DataException, ServiceException
  {
    // The application named in the parameters selects the implementors whose item factory builds
    // the item.
    String fApplication = FoldersUtils.getAllowMissingFromParameters(params,
                                          "fApplication");
    FolderImplementors implementors =
        getOrCreateImplementorsForApplication(fApplication);
    return implementors.m_itemFactory.constructItemFromParameters(params, flags);
  }

  /**
   * retrieves the item for the identifier and lets the
   * retrieveItemFromIdentifier filter replace it
   */
  public FolderItem retrieveItemFromIdentifier(String identifier, int flags)
    throws DataException, ServiceException
  {
    FolderItem item =
      FolderItemFactoryUtils.retrieveItemFromIdentifier(this, identifier, flags);

    // The filter gets a map with identifier, flags and folderItem, and whatever folderItem it
    // leaves there is returned, so a filter can replace the item or set it to null.
    Map filterParams = new HashMap();
    filterParams.put("identifier", identifier);
    filterParams.put("flags", new Integer(flags));
    filterParams.put("folderItem",  item);
    m_service.setCachedObject("filterParams", filterParams);
    PluginFilters.filter("retrieveItemFromIdentifier", m_ws, m_binder,
                             m_service);
    item = (FolderItem)filterParams.get("folderItem");
    return item;
  }

  /**
   * gets the current location of the item(s) being operated on and checks
   * read access on them.
   */
  public void calculateCurrentLocationInformation()
      throws ServiceException, DataException
  {
    // Both current fields are reset first, because the overload only loads when both are empty;
    // without the reset an earlier result would be kept.
    m_currentItems = new ArrayList<FolderItem>();
    m_currentItem = null;
    // calculate current item of service
    calculateCurrentLocationInformation(
        m_binder, 256);

    // One identifier sets m_currentItem; several fill m_currentItems, and the else branch builds
    // m_targets from them.
    if (m_currentItem != null)
    {
      if (m_currentItem.m_id.startsWith("FLD_TRASH:")
          && !m_isTrashEnabled)
      {
        createServiceException(
          "csFldInvalidDestination", new String[] {m_currentItem.getPath()});
      }
      if (m_currentItem.getFieldValue("fIsInTrash").equals("1"))
      {
        createServiceException("csFldCantActOnItemInTrash");
      }

      String folderType = m_currentItem.get("fFolderType");
      if (folderType != null && folderType.equals("soft"))
      {
        // A shortcut folder's target goes into m_target, while read permission is still checked on
        // the shortcut itself.
        m_target = m_currentItem.getTarget(256);
      }
      boolean hasPerms = m_currentItem.hasReadPermissions(0);
      if (!hasPerms)
      {
        String message = "csFldNoPermissionToOperation";
        if(m_currentItem.m_isLeaf)
        {
          message = "csFldNoPermissionToFileOperation";
        }
        createServiceException(-20,
                               message,
                               new String[] {"read", m_currentItem.m_displayName});
      }
      Report.trace("frameworkfolders",
        "calculateCurrentLocationInformation - calculated current location " +
        m_currentItem.getQualifiedName(), null);
    }
    else
    {
      //more then one item then handle it
      m_targets = new ArrayList<FolderItem>();
      for (int itemNo = 0; itemNo < m_currentItems.size(); itemNo++)
      {
        FolderItem item = m_currentItems.get(itemNo);
        String folderType = item.get("fFolderType");
        // Shortcut entries add their target, when one exists, to m_targets and other items add
        // themselves; each item must be readable.
        if (folderType != null && folderType.equals("soft"))
        {
          FolderItem targetItem = item.getTarget(256);
          if (targetItem != null)
          {
            m_targets.add(targetItem);
          }
        }
        else
        {
          m_targets.add(item);
        }
        boolean hasPerms = item.hasReadPermissions(0);
        if (!hasPerms)
        {
          createServiceException(-20,
                                 "csFldNoPermissionToOperation",
                                 new String[] {"read", item.m_displayName});
        }
        Report.trace("frameworkfolders",
                     "calculateCurrentLocationInformation - calculated current location " +
                     item.getQualifiedName(), null);
      }
    }
  }

  public void calculateCurrentLocationInformation(DataBinder binder, int flags)
      throws DataException, ServiceException
  {
    // Does nothing when items are already loaded. m_currentItems must be non-null when more than
    // one identifier is present, which the public overload ensures.
    if (m_currentItem == null && (m_currentItems == null || m_currentItems.size() == 0))
    {
      List<String> identifiersList = FoldersUtils.getCurrentLocationIdentifiers(binder);
      if (identifiersList.size() == 1)
      {
        m_currentItem = retrieveItemFromIdentifier(identifiersList.get(0), flags);
      }
      else
      {
        for (int itemNo = 0; itemNo < identifiersList.size(); itemNo++)
        {
          String identifier = identifiersList.get(itemNo);
          FolderItem item = retrieveItemFromIdentifier(identifier, flags);
          m_currentItems.add(item);
        }
      }
    }
  }

  public void calculateParentLocationInformation()
      throws DataException, ServiceException
  {
    // Runs at most once per instance; later calls keep the first parent found.
    if (m_parentFolder != null)
    {
      // Return if m_parentFolder already initialized
      return;
    }

    String parentIdentifier = FoldersUtils.getParentLocationIdentifier(m_binder);
    if (parentIdentifier == null || parentIdentifier.length() <= 0)
    {
      return;
    }

    m_binder.putLocal("computePermissions", "1");

    // Starts at 65536 and adds 0x100 when the current action lists the mustExist parameter.
    int flags = 65536;
    Action currentAction = m_service.getCurrentAction();
    if(null != currentAction)
    {
      int numParams = currentAction.getNumParams();
      for(int i=0; i < numParams; ++i)
      {
        String param = currentAction.getParamAt(i);
        if(param.equals("mustExist"))
        {
          flags |= 0x100;
          break;
        }
      }
    }

    m_parentFolder = retrieveItemFromIdentifier(parentIdentifier, flags);

    // A missing parent returns quietly without fParentPath or ParentInfo; a trashed parent, or one
    // under FLD_TRASH:, is refused.
    if ((null == m_parentFolder) || !m_parentFolder.m_doesExist)
    {
      return;
    }

    if( StringUtils.convertToBool(m_parentFolder.getFieldValue("fIsInTrash"), false)
      || m_parentFolder.m_id.startsWith("FLD_TRASH:"))
    {
      createServiceException("csFldCantActOnItemInTrash");
    }

    String parentPath = m_parentFolder.getPath();
    String parentPathLoc = m_parentFolder.getPathLocalized();
    m_binder.putLocal("fParentPath", parentPath);
    m_binder.putLocal("fParentPathLocalized",
                      parentPathLoc);
    m_binder.addResultSet("ParentInfo", m_parentFolder.constructResultSet());
  }

  public void calculateTargetLocationInformation()
      throws DataException, ServiceException
  {
    if (m_target != null)
    {
      // Return if m_target already initialized.
      return;
    }

    String targetIdentifier = FoldersUtils.getTargetLocationIdentifier(m_binder);
    if (targetIdentifier == null || targetIdentifier.length() <= 0)
    {
      return;
    }

    m_binder.putLocal("computePermissions", "1");

    // 65792 is 65536 plus 256, the parent's base value with the 0x100 bit that
    // calculateParentLocationInformation adds for mustExist.
    int flags = 65792;
    m_target = retrieveItemFromIdentifier(targetIdentifier, flags);

    if ((null == m_target) || !m_target.m_doesExist)
    {
      return;
    }

    m_binder.addResultSet("TargetInfo", m_target.constructResultSet());
  }

  /**
   * Calculates the destination for a Copy or Move operation.
   */
  public void calculateDestinationLocationInformation()
      throws DataException, ServiceException
  {
    if (m_destination != null)
    {
      // Return if m_destination already initialized.
      return;
    }

    String destinationIdentifier = FoldersUtils.getDestinationLocationIdentifier(m_binder);
    if (destinationIdentifier == null || destinationIdentifier.length() <= 0)
    {
      return;
    }

    m_binder.putLocal("computePermissions", "1");

    // Uses the same flags as the target lookup; unlike it, no result set is added and a missing
    // destination is not checked here.
    int flags = 65792;
    m_destination = retrieveItemFromIdentifier(destinationIdentifier, flags);

  }

  /**
   * Inserts the personal folders of the current user when the identifier
   * points to that user's folder.
   * @param identifier represents the folder the current user is attempting to load
   */
  public void createUsersPersonalFolder(String identifier)
      throws DataException, ServiceException
  {
    String serviceUser = m_service.getUserData().m_name;
    String userFolder = null;
    // Example: "path:/Users/user1" and "fFolderGUID:FLD_USER:user1" both give user1. Other
    // prefixes leave userFolder null, and the folders are inserted only when the name equals the
    // caller's name, ignoring case.
    if (identifier.startsWith("path:"))
    {
      String itemIdentifier = identifier.substring("path:".length());
      userFolder = itemIdentifier.substring("/Users/".length());
    }
    if (identifier.startsWith("fFolderGUID:"))
    {
      String itemIdentifier = identifier.substring("fFolderGUID:".length());
      userFolder = itemIdentifier.substring("FLD_USER:".length());
    }

    if (serviceUser.equalsIgnoreCase(userFolder))
    {
      FoldersSqlUtils.insertUserPersonalFolders(m_ws, m_binder, m_service);
    }
  }

  /**
   * Marks the current row of the link result set as broken.
   * @param linkInfo result set of the link
   */
  public void markLinkAsBroken(DataResultSet linkInfo)
                           throws ServiceException, DataException
  {
    FieldInfo fi = new FieldInfo();
    // Adds fIsLinkBroken when the result set lacks it, then sets it to "1" on the current row
    // only, using the field index held in fi.
    if (!linkInfo.getFieldInfo("fIsLinkBroken", fi))
    {
      // add the fIsLinkBroken column if missing
      fi.m_name = "fIsLinkBroken";
      List l = new ArrayList();
      l.add(fi);
      linkInfo.mergeFieldsWithFlags(l, 2);
    }

    linkInfo.setCurrentValue(fi.m_index, "1");
  }

  /**
   * Constructs the listing markup for the items of the successful tasks
   * of the given action.
   * @param action tasklist action to build the markup for
   * @param itemType folder/ file item type
   */
  public void constructItemListingMarkupFromTasks(String action, 
                                                  int itemType)
      throws DataException, ServiceException
  {
    String itemIDPrefix = "";
    if (itemType == 1)
    {
      itemIDPrefix = "fFolderGUID";
    }
    else
    {
      itemIDPrefix = "fFileGUID";
    }

    ResultSet taskList = m_binder.getResultSet("TaskList");
    IdcStringBuilder listingGUIDs = new IdcStringBuilder();
    if (taskList != null)
    {
      DataResultSet taskListDrset = new DataResultSet();
      taskListDrset.copy(taskList);//copy so that the cursor can be moved freely
      for (int rowNo = 0; rowNo < taskListDrset.getNumRows(); ++rowNo)
      {
        taskListDrset.setCurrentRow(rowNo);
        // A row is taken when its type equals action ignoring case, taskWasSuccessful is "1" and
        // the identifier starts with the prefix; example: "fFolderGUID:ABC" contributes "ABC".
        String taskType = taskListDrset.getStringValue(TASKLIST_TYPE_INDEX);
        //check the taskWasSuccessful value to render only successful operations
        String success = taskListDrset.getStringValue(TASKLIST_WAS_SUCCESSFUL_INDEX);
        String itemID = taskListDrset.getStringValue(TASKLIST_ITEM_ID_INDEX);
        if(taskType.equalsIgnoreCase(action) && success.equals("1")  && itemID.startsWith(itemIDPrefix))
        {
          String itemGUID =
              itemID.substring((itemIDPrefix + ":").length());
          if(listingGUIDs.length() > 0)
          {
            listingGUIDs.append(',');
          }
          listingGUIDs.append(itemGUID);
        }
      }

      // Nothing is rendered when no row qualifies.
      if(listingGUIDs.length() > 0)
      {
        if(itemType == 1)
        {
          constructFolderListingMarkup(listingGUIDs.toString());
        }
        else
        {
          constructFileListingMarkup(listingGUIDs.toString());
        }
      }
    }
  }

  /**
   * Constructs folder listing markup from the tasks of the given action
   */
  public void constructFolderListingMarkupFromTasks(String action)
      throws DataException, ServiceException
  {
    constructItemListingMarkupFromTasks(action, 1);
  }

  /**
   * <p>Constructs a folder listing item for use in browse markup 
   * for the specified fFolderGUID.</p>
   * @param folderGUIDs comma separated list of folder guids
   */
  public void constructFolderListingMarkup(String folderGUIDs)
                               throws DataException, ServiceException
  {
    Report.trace("frameworkfolders", "Constructing folder listing markup for " + folderGUIDs, null);
    // GUIDs are fetched in batches and exposed as ChildFolders, which the no-argument overload
    // then renders.
    DataResultSet drset = batchConstructFolderFilesListingMarkupFromTasks(1, folderGUIDs);
    m_binder.addResultSet("ChildFolders", drset);
    constructFolderListingMarkup();
  }

  public void constructFolderListingMarkup()
                               throws DataException, ServiceException
  {
    DataResultSet drset = (DataResultSet)m_binder.getResultSet("ChildFolders");
    boolean isFolderListingAsJson =
      DataBinderUtils.getBoolean(m_binder, "isFolderListingAsJson", false);
    PageMerger pm = m_service.getPageMerger();
    String pagePath = m_binder.getLocal("pagePath");
    String folderGUID = m_binder.getAllowMissing("fFolderGUID");
    FolderItem folder = null;

    FolderItem operatedFolderItem = (FolderItem) m_service.getCachedObject("OperatedFolderItem");

    // Without ChildFolders a single folder is rendered: the cached OperatedFolderItem when it is a
    // folder, otherwise the folder named by fFolderGUID; a missing folder ends quietly.
    // fld_folder_url is evaluated to copy browseUrl into folderHref.
    if (drset == null)
    {
      if (operatedFolderItem != null && operatedFolderItem.m_type == 1)
        folder = operatedFolderItem;
      else
        folder = retrieveItemFromIdentifier("fFolderGUID:" +
                                          folderGUID, 256);
      if(folder == null)
      {
        return;
      }
      drset = folder.constructResultSet();

      // set this so we can use it inside the evaluateresourceinclude below.
      if (pagePath != null)
      {
        m_binder.putLocal("path", pagePath);
      }
      // Get the value that the URL points to without copying rest of include.
      try
      {
        pm.evaluateResourceInclude("fld_folder_url");
        String browseUrl = m_binder.getLocal("browseUrl");
        m_binder.putLocal("folderHref", browseUrl);
      }
      catch (Exception e)
      {
        SystemUtils.traceDumpException("idocscript", null, e);
      }
    }
    // localize values
    drset = FoldersUtils.localizeResultset(this, drset);

    DataResultSet folderListingHtml = new DataResultSet(new String[] {"row"});
    DataResultSet folderListingScript = new DataResultSet(new String[] {"row"});

    try
    {
      // Result sets are saved in a map, and local data is swapped for a Properties that falls back
      // to the old values: lookups still see request values, while writes made by the includes go
      // to the temporary set.
      Map<String, ResultSet> rsets = new HashMap<String, ResultSet>(m_binder.getResultSets());
      Properties oldProps = m_binder.getLocalData();
      Properties tmpProps = new Properties(oldProps);
      // We don't need to create an entire binder to do this work.
      m_binder.setLocalData(tmpProps);
      if (pagePath != null)
      {
        m_binder.putLocal("path", pagePath);
      }

      m_binder.putLocal("isActingOnChildren", "1");

      // Pre-fetch the fields that we need.
      pm.evaluateResourceInclude("define_layout_image_files");
      pm.evaluateResourceInclude("fld_images_definition");
      pm.evaluateResourceInclude("fld_prepare_folder_listing_table");

      drset.first();
      while (drset.isRowPresent())
      {
        String fFolderGUID = drset.getStringValueByName("fFolderGUID");
        // menuCounter comes from the first eight characters of a numeric GUID parsed as hex,
        // otherwise from the GUID's hash code made non-negative.
        if(NumberUtils.isInteger(fFolderGUID))
        {
          m_binder.putLocal("menuCounter", 
                       Long.toString(NumberUtils.parseHexStringAsLong(fFolderGUID.substring(0, 8))));
        }
        else
        {
          int hashCode = fFolderGUID.hashCode();
          if(hashCode < 0)
          {
            hashCode *= -1;
          }
          m_binder.putLocal("menuCounter", Integer.toString(hashCode));
        }
        // Each row is merged into local data and rendered by fld_folder_listing_item, then split
        // into its HTML and script parts, one row in each output set.
        m_binder.mergeResultSetRowIntoLocalData(drset);
        String folderListingMarkup = pm.evaluateResourceInclude("fld_folder_listing_item");
        String[] components = FoldersUtils.parseOutHtmlAndJavascript(folderListingMarkup);
        Vector v = new Vector();
        v.addElement(components[0]);
        folderListingHtml.addRow(v);
        v = new Vector();
        v.addElement(components[1]);
        folderListingScript.addRow(v);

        drset.next();
      }

      // Clean everything up that we did
      m_binder.clearResultSets();
      m_binder.setLocalData(oldProps);

      // With isFolderListingAsJson, both sets and fFolderGUID are packed into one JSON string in
      // FolderListingAsJson instead of being added as result sets.
      if(isFolderListingAsJson)
      {
        DataBinder folderListingBinder =  new DataBinder();
        folderListingBinder.putLocal("fFolderGUID", folderGUID);
        folderListingBinder.addResultSet("FolderListingHTML", folderListingHtml);
        folderListingBinder.addResultSet("FolderListingScript", folderListingScript);
        String fileListingBinderJson = JsonUtils.binderToJsonString(folderListingBinder);
        m_binder.putLocal("FolderListingAsJson", fileListingBinderJson);
      }
      else
      {
        m_binder.addResultSet("FolderListingHTML", folderListingHtml);
        m_binder.addResultSet("FolderListingScript", folderListingScript);
      }

      // put found result sets back in to the data binder
      for (String name : rsets.keySet())
      {
        m_binder.addResultSet(name, rsets.get(name));
      }
    }
    catch (IOException e)
    {
      // An IOException from an include is traced and the method returns.
      SystemUtils.traceDumpException("idocscript", null, e);
    }
  }

  /**
   * Constructs file listing markup from the tasks of the given action
   */
  public void constructFileListingMarkupFromTasks(String action)
      throws DataException, ServiceException
  {
    constructItemListingMarkupFromTasks(action, 2);
  }

  /**
   * <p>Constructs a file listing item for use in browse markup 
   * for the specified fFileGUID.</p>
   * @param fileGUIDs comma separated list of file guids
   */
  public void constructFileListingMarkup(String fileGUIDs)
                               throws DataException, ServiceException
  {
    Report.trace("frameworkfolders", "Constructing file listing markup for " + fileGUIDs, null);
    // Same batching as the folder variant, exposed as ChildFiles for the no-argument overload.
    DataResultSet drset = batchConstructFolderFilesListingMarkupFromTasks(2, fileGUIDs);
    m_binder.addResultSet("ChildFiles", drset);
    constructFileListingMarkup();
  }

  public void constructFileListingMarkup()
                               throws DataException, ServiceException
  {
    // Renders only when constructListingMarkup is true in the binder.
    if(!DataBinderUtils.getBoolean(
          m_binder, "constructListingMarkup", false))
    {
      return;
    }
    String pagePath = m_binder.getLocal("pagePath");
    boolean isfileListingAsJson =
      DataBinderUtils.getBoolean(m_binder, "isFileListingAsJson", false);
    String fileGUID = m_binder.getAllowMissing("fFileGUID");

    DataResultSet drset = (DataResultSet)m_binder.getResultSet("ChildFiles");

    if (drset == null)
    {
      FolderItem file =
        retrieveItemFromIdentifier("fFileGUID:" +
                                   fileGUID, 0);
      if(file == null)
      {
        return;
      }
      String parentPath = file.getParent(0).getPath();
      // A single file is rendered only when pagePath is unset or equals its parent's path ignoring
      // case, so a file outside the shown folder is not added.
      if(pagePath != null && !pagePath.equalsIgnoreCase(parentPath))
      {
        return;
      }
      drset = file.constructResultSet();
    }
    // localize values
    drset = FoldersUtils.localizeResultset(this, drset);

    DataResultSet fileListingHtml = new DataResultSet(new String[] {"row"});
    DataResultSet fileListingScript = new DataResultSet(new String[] {"row"});

    try
    {
      Map<String, ResultSet> rsets = new HashMap<String, ResultSet>(m_binder.getResultSets());
      Properties oldProps = m_binder.getLocalData();
      Properties tmpProps = new Properties(oldProps);
      // We don't need to create an entire binder to do this work.
      m_binder.setLocalData(tmpProps);

      PageMerger pm = m_service.getPageMerger();
      // Falls back to the script extension's PageMerger when the service has none.
      if(pm == null)
      {
        pm = ScriptExtensionUtils.getPageMerger(m_service);
      }
      
      if (pagePath != null)
      {
        m_binder.putLocal("path", pagePath);
      }

      m_binder.putLocal("isActingOnChildren", "1");

      // Pre-fetch the fields that we need.
      pm.evaluateResourceInclude("fld_browse_html_head_declarations");
      pm.evaluateResourceInclude("define_layout_image_files");
      pm.evaluateResourceInclude("fld_images_definition");
      pm.evaluateResourceInclude("fld_file_listing_table_header");
      pm.evaluateResourceInclude("fld_prepare_file_listing_table");

      drset.first();
      while (drset.isRowPresent())
      {
        // Files use dID as menuCounter.
        String dID = drset.getStringValueByName("dID");
        m_binder.putLocal("menuCounter", dID);
        m_binder.mergeResultSetRowIntoLocalData(drset);
        String fileListingMarkup = pm.evaluateResourceInclude("fld_file_listing_item");
        String[] components = FoldersUtils.parseOutHtmlAndJavascript(fileListingMarkup);
        Vector v = new Vector();
        v.addElement(components[0]);
        fileListingHtml.addRow(v);
        v = new Vector();
        v.addElement(components[1]);
        fileListingScript.addRow(v);
        drset.next();
      }

      // Clean everything up that we did
      m_binder.clearResultSets();
      m_binder.setLocalData(oldProps);

      if(isfileListingAsJson)
      {
        DataBinder fileListingBinder =  new DataBinder();
        fileListingBinder.putLocal("fFileGUID", fileGUID);
        fileListingBinder.addResultSet("FileListingHTML", fileListingHtml);
        fileListingBinder.addResultSet("FileListingScript", fileListingScript);
        String fileListingBinderJson = JsonUtils.binderToJsonString(fileListingBinder);
        m_binder.putLocal("FileListingAsJson", fileListingBinderJson);
      }
      else
      {
        m_binder.addResultSet("FileListingHTML", fileListingHtml);
        m_binder.addResultSet("FileListingScript", fileListingScript);
      }

      for (String name : rsets.keySet())
      {
        m_binder.addResultSet(name, rsets.get(name));
      }
    }
    catch (IOException e)
    {
          SystemUtils.traceDumpException("idocscript", null, e);
    }
  }

  public void executeMoveItem(FolderItem item, String newParentGUID, String newName)
      throws ServiceException, DataException
  {
    Workspace ws = m_service.getWorkspace();
    String query = null;
    DataBinder args = new DataBinder();
    args.putLocal("fParentGUID", newParentGUID);

    // Type 1 items move as folders and all others as files; a non-null newName picks the
    // move-and-rename query. Example: a folder with newName "B" runs UfldMoveAndRenameFolder with
    // fFolderName B.
    if (item.m_type == 1)
    {
      args.putLocal("fFolderGUID", item.m_id);
      if (newName != null)
      {
        query = "UfldMoveAndRenameFolder";
        args.putLocal("fFolderName", newName);
      }
      else
      {
        query = "UfldMoveFolder";
      }
    }
    else
    {
      args.putLocal("fFileGUID", item.m_id);
      if (newName != null)
      {
        query = "UfldMoveAndRenameFile";
        args.putLocal("fFileName", newName);
      }
      else
      {
        query = "UfldMoveFile";
      }
    }
    ws.execute(query, args);

    // With FoldersIndexParentFolderValues, a moved file is marked for indexing, while a moved
    // folder gets a scheduled FLD_REINDEX_FOLDER_CONTENTS job for its contents.
    if (SharedObjects.getEnvValueAsBoolean("FoldersIndexParentFolderValues", false))
    {
      if(item.m_type == 2)
      {
        String dDocName = item.get("dDocName");
        FoldersServiceUtils.markDocAsNeedsIndexing(dDocName, m_ws);
      }
      else
      {
        DataBinder binder = new DataBinder();
        binder.putLocal("dSjInitUser", "sysadmin");
        binder.putLocal("dSjCategory", "Folders");
        binder.putLocal("dSjDescription", "Reindexing all files under a folder.");
        binder.putLocal("dSjQueueType", "S");
        binder.putLocal("dSjType", "I");
        binder.putLocal("sjCommand", "FLD_REINDEX_FOLDER_CONTENTS");
        binder.putLocal("fFolderGUID", item.m_id);

        ScheduledJobManager.getStorage(ws).addTask(binder, ws, m_service);
      }
    }
  }

  /**
   * Creates a file item for the document under the new parent with FLD_CREATE_FILE.
   * @param item represents the existing item of the file
   * @param newParentGUID represents the new parent of the file
   * @param newName represents the new name of the file
   * @throws ServiceException
   * @throws DataException
   */
  public void executeFileItem(FolderItem item, String newParentGUID, String newName)
      throws ServiceException, DataException
  {
    // Local data is replaced with just the create-file inputs and restored in finally, so the
    // nested service sees nothing else from the request. The item's m_id is passed as dDocName,
    // and an empty newName is left out.
    Properties oldProps = m_binder.getLocalData();
    Properties p = new Properties();
    m_binder.setLocalData(p);
    m_binder.putLocal("dUser", m_service.getUserData().m_name);
    m_binder.putLocal("dDocName", item.m_id);
    m_binder.putLocal("fParentGUID", newParentGUID);
    if (newName != null && newName.length() > 0)
    {
      m_binder.putLocal("fFileName", newName);
    }
    try
    {
      m_service.executeServiceSimple("FLD_CREATE_FILE");
    }
    finally
    {
      m_binder.setLocalData(oldProps);
    }
  }

  public void addFolderMetadata(FolderItem parent, DataBinder binder)
      throws ServiceException, DataException
  {
    // The folder and file variants are identical: the security mapping table, read through
    // createMapFromTable with false, supplies the fallback fields for addMetadata.
    Table t = ResourceContainerUtils.getDynamicTableResource("FldSecurityFieldMapping");
    addMetadata(parent, binder, FoldersUtils.createMapFromTable(t, false)); //regular metadata
  }

  public void addFileMetadata(FolderItem parent, DataBinder binder)
      throws ServiceException, DataException
  {
    Table t = ResourceContainerUtils.getDynamicTableResource("FldSecurityFieldMapping");
    addMetadata(parent, binder, FoldersUtils.createMapFromTable(t, false)); //regular metadata
  }

  public void addContentMetadata(FolderItem parent, DataBinder binder)
      throws ServiceException, DataException
  {
    // Skip setting folders metadata on check in similar and folio updates
    if (m_service.isConditionVarTrue("IsCheckinSimilar")
        || DataBinderUtils.getLocalBoolean(binder, "isFolioUpdate", false))
    {
      return;
    }
    Table t = ResourceContainerUtils.getDynamicTableResource("FldSecurityFieldMapping");
    addMetadata(parent, binder, FoldersUtils.createMapFromTable(t, false)); //regular metadata
    // Folder security defaults are copied as well unless folder security on content is inhibited.
    if(!FoldersUtils.isInhibitFolderSecurityOnContent())
    {
      addFolderSecurityDefaultsGivenFolder(parent, binder);
    }
  }

  public void setDefaultSecurityGroup(String fieldName, DataBinder binder)
  {
    // Reads the value from the binder argument but writes any default into m_binder. Order:
    // FoldersDefaultSecurityGroup, else "Public" when it is in the securityGroups option list; an
    // empty environment value sets nothing and also skips the fallback.
    String fieldValue = binder.getLocal(fieldName);

    if (fieldValue == null || fieldValue.length() == 0)
    {
        String defaultGroup = SharedObjects.getEnvironmentValue("FoldersDefaultSecurityGroup");
        if (defaultGroup == null)
        {
            Vector<String> v = SharedObjects.getOptList("securityGroups");
            if (v.contains("Public"))
            {
                defaultGroup = "Public";
            }
        }

        if (defaultGroup != null && defaultGroup.length() > 0)
        {
            m_binder.putLocal(fieldName, defaultGroup);
        }
    }
 }

  public void setDefaultDocType(String fieldName, DataBinder binder)
  {
    // Same order as setDefaultSecurityGroup: FoldersDefaultDocType, else "Document" from the
    // docTypes option list; the default is written into m_binder.
    String fieldValue = binder.getLocal(fieldName);

    if (fieldValue == null || fieldValue.length() == 0)
    {
      String defaultDocType = SharedObjects.getEnvironmentValue("FoldersDefaultDocType");
      if (defaultDocType == null)
      {
          Vector<String> v = SharedObjects.getOptList("docTypes");
          if (v.contains("Document"))
          {
            defaultDocType = "Document";
          }
      }

      if (defaultDocType != null && defaultDocType.length() > 0)
      {
        m_binder.putLocal(fieldName, defaultDocType);
      }
    }
  }

  public void addMetadata(FolderItem parent, DataBinder binder, Map<String, String> fieldMap)
      throws ServiceException, DataException
  {
    // Parent defaults are populated before any parent value is read.
    FolderItemFactoryUtils.populateFolderMetadataDefaults(parent, 0);

    // do some filtering from the list of fields...
    DataResultSet docInfoSimilar = (DataResultSet)binder.getResultSet("DOC_INFO_SIMILAR");
    // A first row in DOC_INFO_SIMILAR marks a check-in similar, whose values take precedence over
    // the parent's.
    boolean isCheckinSimilar = (docInfoSimilar != null && docInfoSimilar.first());
    Properties securityFieldMap = new Properties();
    boolean isInhibitSecurity = FoldersUtils.isInhibitFolderSecurityOnContent();
    boolean isCheckin = DataBinderUtils.getLocalBoolean(binder, "isCheckin", false);
    boolean isNew = DataBinderUtils.getLocalBoolean(binder, "isNew", false);

    //on a new checkin with inhibited folder security, skip the security fields
    if (isInhibitSecurity && isCheckin && isNew)  //new checkin
    {
      Table securityFieldsMapTable =
                ResourceContainerUtils.getDynamicTableResource("FldSecurityFieldMapping");
      
      String[] securityFields = TableUtils.getColumnAsArray(
      securityFieldsMapTable, "fRealColumn");
      int numSecurityFields = securityFields.length;
      for(int i=0; i<numSecurityFields; i++)
      {
        securityFieldMap.put(securityFields[i], "1");
      }
    }

    // Each metadata default field is filled only when absent from local data; values already
    // present, even empty ones, are kept.
    Map<String, FieldInfo> defaults = m_foldersMetaDefaultsFieldInfosMap;
    for (String fieldName : defaults.keySet())
    {
      if (securityFieldMap.getProperty(fieldName) != null)
      {
        continue;
      }

      // keep values already in the binder
      if (binder.getLocalData().containsKey(fieldName))
      {
        continue;
      }

      String fieldValue = parent.get(fieldName);

      // then check for mapped security fields
      boolean useMappedSecurityFieldName = fieldValue == null || fieldValue.length() == 0
                                           ? fieldMap.containsKey(fieldName)
                                           : false;

      // on a checkin similar, the similar content's value takes precedence
      if (isCheckinSimilar)
      {
        String similarValue = docInfoSimilar.getStringValueByName(fieldName);
        if (similarValue != null && similarValue.length() > 0)
        {
          fieldValue = similarValue;
        }
      }
      // The mapped choice is made before the similar override, so when the parent's own value is
      // empty a mapped field takes the parent's mapped column even if the similar document has a
      // value. Example: empty parent field mapped to a column holding "G" puts "G".
      if (useMappedSecurityFieldName)
      {
        binder.putLocal(fieldName, parent.get(fieldMap.get(fieldName)));
      }
      else if (fieldValue != null && fieldValue.length() > 0)
      {
        binder.putLocal(fieldName, fieldValue);
      }
    }
  }

  /**
   * Fails if the specified document already has an Owner Link 
   * @param dDocName - The docName in question
   * @throws ServiceException
   */
  public void validateOwnerLinkDoesNotExist(String dDocName)
      throws DataException, ServiceException
  {
    Map m = new HashMap();
    m.put("dDocName", dDocName);
    ResultSet rset = m_service.getWorkspace().createResultSet("QfldOwnerFileByDocName",
                                                            new MapParameters(m));

    // Any row from QfldOwnerFileByDocName means an owner link exists, and the message goes to the
    // service's createServiceException.
    if (rset != null && rset.first())
    {
      String msg = LocaleUtils.encodeMessage("csFldOwnerFileAlreadyExistsForThatDocument", null);
      m_service.createServiceException(null, msg);
    }
  }

  /**
   * Sets folder security defaults given a folder, for fields not set in
   * the binder.
   */
  public void addFolderSecurityDefaultsGivenFolder(FolderItem folder, DataBinder binder)
      throws DataException, ServiceException
  {
    Table t = ResourceContainerUtils.getDynamicTableResource("FldSecurityFieldMapping");
    int[] indices = TableUtils.getIndexList(t, new String[]{"fFoldersColumn", "fRealColumn"});

    // For each mapping row, the folder's value fills both the folders column and the real column
    // when each is absent from local data; rows whose folders column is fOwner, and null values,
    // are skipped.
    for (int i = 0; i < t.getNumRows(); i++)
    {
      // set the fXXX fields first
      String fieldName = t.getString(i, indices[0]);
      String val = folder.get(fieldName);
      if (binder.getLocal(fieldName) == null && !fieldName.equals("fOwner") && val != null)
      {
        binder.putLocal(fieldName, val);
      }

      // set the real metadata field, could be the same as above
      String realfieldName = t.getString(i, indices[1]);
      if (binder.getLocal(realfieldName) == null && !fieldName.equals("fOwner") && val != null)
      {
        binder.putLocal(realfieldName, val);
      }
    }
  }

  /**
   * Sets the folder security fields from the document info, for fields not
   * set in the binder, skipping dDocAuthor.
   */
  public void addFolderSecurityDefaultsGivenDocument(ResultSet docInfo, DataBinder binder)
  {
    Table t = ResourceContainerUtils.getDynamicTableResource("FldSecurityFieldMapping");
    int[] indices = TableUtils.getIndexList(t, new String[]{"fFoldersColumn", "fRealColumn"});

    // Reverse direction: the document's real-column value fills the folders column when the real
    // column is absent from local data; dDocAuthor rows are skipped.
    for (int i = 0; i < t.getNumRows(); i++)
    {
      String docFieldName = t.getString(i, indices[1]);
      if (binder.getLocal(docFieldName) == null && !docFieldName.equals("dDocAuthor"))
      {
        String val = ResultSetUtils.getValue(docInfo, docFieldName);
        if (val != null)
        {
          String foldersFieldName = t.getString(i, indices[0]);
          binder.putLocal(foldersFieldName, val);
        }
      }
    }
  }

  /**
   * Sets the quota of the folder item.
   */
  public void setQuota(FolderItem folderItem, 
                    long quota, int flags)
                                  throws DataException, ServiceException
  {
    folderItem.m_implementors.m_quotaOperations.setQuota(folderItem,
                                                                quota, flags);
  }

  /**
   * Gets the size of the document with the specified dDocName/revId. 
   */
  public long getDocSize(String dDocName, String revId, int flags)
                                  throws DataException, ServiceException
  {
    // Implementors come from the request's fApplication rather than from an item; the other quota
    // helpers below select them the same way.
    String fApplication = FoldersUtils.getAllowMissingFromParameters(m_binder,
                                             "fApplication");
    FolderImplementors implementors = getOrCreateImplementorsForApplication(fApplication);
    
    long size = implementors.m_quotaOperations.getDocSize(dDocName, revId, flags);

    Report.trace("frameworkfolders", "Quota - Document Size for dDocName:" + dDocName
                 + " is " + size, null);
    return size;
  }

  /**
   * Synchronizes/ corrects the folder sizes
   */
  public void syncFolderSizes(int flags)                                        
                                        throws DataException, ServiceException
  {
    String fApplication = FoldersUtils.getAllowMissingFromParameters(m_binder,
                                             "fApplication");
    FolderImplementors implementors = getOrCreateImplementorsForApplication(fApplication);
    implementors.m_quotaOperations.syncFolderSizes(flags);
  }

  /**
   * Provides the ability to enforce quotas onto folders 
   */
  public void checkQuota(FolderItem source, FolderItem target,                         
                                     long sizeIncrement, String action, int flags)
                                     throws DataException, ServiceException
  {
    // If the size hasn't changed, do no more
    if (sizeIncrement == 0L) return;

    // A zero size change has already returned; the target's quota implementors perform the check.
    Report.trace("frameworkfolders", "Quota - Checking quota Size for folder " + target.m_id, null);
    target.m_implementors.m_quotaOperations.checkQuota(sizeIncrement, source, 
                                                                   target, action, flags);
  }

  /**
   * Gets the increment in doc size when a new revision is checked in
   * used for quota enforcement
   */
  public long getDocSizeIncrementOnNewRevision(String dDocName, 
                           String oldRevNumber, long newRevSize, int flags)
    throws DataException, ServiceException
  {
    String fApplication = FoldersUtils.getAllowMissingFromParameters(m_binder,
                                             "fApplication");
    FolderImplementors implementors = getOrCreateImplementorsForApplication(fApplication);
    long size = implementors.m_quotaOperations.getDocSizeIncrementOnNewRevision(dDocName,
                                                   oldRevNumber, newRevSize, flags);
    Report.trace("frameworkfolders", 
                 "Quota - Checking in new revision has incremented " + size + " to file size.", null);
    return size;
  }

  /**
   * Gets the increment in doc size when a revision is deleted
   * used for quota enforcement
   */
  public long getDocSizeIncrementOnDeleteRevision(String dDocName, 
                            String revIdToDelete, int flags)
                             throws DataException, ServiceException
  {
    String fApplication = FoldersUtils.getAllowMissingFromParameters(m_binder,
                                             "fApplication");
    FolderImplementors implementors = getOrCreateImplementorsForApplication(fApplication);
    long size = implementors.m_quotaOperations.getDocSizeIncrementOnDeleteRevision(dDocName,
                                                                       revIdToDelete, flags);

    Report.trace("frameworkfolders",
                 "Quota - Deleting revision has incremented " + size + " to file size.", null);
    return size;
  }

  /**
   * Processes the entries of a history set through the quota implementor
   */
  public Map<String, Long> processHistorySet(DataResultSet historySet, int flags)
                           throws DataException, ServiceException
  {
    String fApplication = FoldersUtils.getAllowMissingFromParameters(m_binder,
                                             "fApplication");
    FolderImplementors implementors = getOrCreateImplementorsForApplication(fApplication);
    return implementors.m_quotaOperations.processHistory(historySet, flags);
  }
  
  /**
   * Gets the item size of the item passed as a parameter based on the flags passed. 
   */
  public static long getItemSize(FolderItem item, int flags)
                                  throws DataException, ServiceException
  {
    return item.m_implementors.m_quotaOperations.getItemSize(item, flags);
  }

  /**
   * Rebuilds (synchronizes) the Quota along the path of the moved item
   *
   */
  public static void rebuildQuotaPath(FolderItem source, FolderItem target, String action, int flags)
  throws DataException, ServiceException
  {
    target.m_implementors.m_quotaOperations.rebuildQuotaPath(source, target, action, flags);
 }

  public DataResultSet getOrCreateTaskList()
  {
    // Reuses the binder's TaskList when present and otherwise creates the nine-column set and
    // registers it, so all operations of a request add to one list.
    DataResultSet tasklist = ResultSetUtils.getMutableResultSet(
                    m_binder, "TaskList", true, false);
    if(tasklist == null)
    {
      String[] fieldNames = TASKLIST_FIELDNAMES.split(",");
      tasklist = new DataResultSet(fieldNames);
      m_binder.addResultSet("TaskList", tasklist);
    }
    return tasklist;

  }

  public List<String> addToTaskList(DataResultSet tasklist, FolderItem item, String type,
         boolean wasSuccessful, String message)
        throws DataException, ServiceException
  {
    // The identifier comes from the item or, for null, from the request's ItemID or "". File rows
    // fill fFileType and folder rows fFolderType; the resolution code starts at "0".
    String itemID = null;
    if(item == null)
    {
      itemID = m_binder.getLocal("ItemID");
      if(itemID == null)
      {
        itemID = "";
      }
    }
    else
    {
      itemID = item.constructItemIdentifier();
    }
    Vector<String> row = tasklist.createEmptyRow();
    row.set(TASKLIST_TYPE_INDEX, type);
    row.set(TASKLIST_RESOLUTION_CODE_INDEX, "0");
    row.set(TASKLIST_WAS_SUCCESSFUL_INDEX, wasSuccessful ? "1" : "0");
    row.set(TASKLIST_MESSAGE_INDEX, message);
    row.set(TASKLIST_ITEM_ID_INDEX, itemID);
    if(item != null)
    {
      String typeType = item.m_isLeaf ? "fFileType" : "fFolderType";
      int typeIndex = item.m_isLeaf ? TASKLIST_FILE_TYPE_INDEX : TASKLIST_FOLDER_TYPE_INDEX;
      String typeValue = item.get(typeType);
      row.set(typeIndex, typeValue);
      row.set(TASKLIST_DISPLAY_NAME_INDEX, item.m_displayName);
      row.set(TASKLIST_PATH_INDEX, item.getPath());
    }
    tasklist.addRow(row);
    return row;
  }

  public List<String> addToTaskList(DataResultSet tasklist, String itemID,
                        String type, boolean wasSuccessful, String message)
  {
    // Identifier-only variant for items that could not be loaded; type, name and path columns stay
    // empty.
    Vector<String> row = tasklist.createEmptyRow();
    row.set(TASKLIST_TYPE_INDEX, type);
    row.set(TASKLIST_RESOLUTION_CODE_INDEX, "0");
    row.set(TASKLIST_WAS_SUCCESSFUL_INDEX, wasSuccessful ? "1" : "0");
    row.set(TASKLIST_MESSAGE_INDEX, message);
    row.set(TASKLIST_ITEM_ID_INDEX, itemID);
    tasklist.addRow(row);
    return row;
  }

  /**
   * Mark failed task entry with erroneous operation and message.
   * Conditionally, throw underlying exception depending on 
   * how many task failures have been encountered so far.
   * @param task task entry row
   * @param ie represents the exception
   * @param shouldAlwaysThrow indicates whether operation should stop 
   * after first failure regardless of number of failed operations
   */
  public void markFailedTask(List<String> task, IdcException ie, boolean shouldAlwaysThrow)
        throws DataException, ServiceException
  {
    // The failure is recorded first. Without shouldAlwaysThrow the counter rises and the call
    // returns while it stays below m_maxFailedOperations: with the default 50, failures 1 to 49
    // return and the 50th rethrows. shouldAlwaysThrow rethrows without counting.
    String message = LocaleUtils.encodeMessage(ie.getIdcMessage());
    task.set(TASKLIST_WAS_SUCCESSFUL_INDEX, "0");
    task.set(TASKLIST_MESSAGE_INDEX, message);

    if (!shouldAlwaysThrow && ++m_numFailedOperations < m_maxFailedOperations)
    {
      // Don't throw Exception, we haven't yet reached max number of failed operations
      return;
    }

    if (ie instanceof DataException)
      throw (DataException) ie;
    if (ie instanceof ServiceException)
      throw (ServiceException) ie;
    // IdcException subclasses other than DataException and ServiceException are wrapped in a
    // RuntimeException.
    throw new RuntimeException(ie);
  }

  /**
   * Mark task entry as resolved (i.e. was successful) with encoded message and
   * resolution code passed as parameters
   * @param task task entry row
   * @param encodedMessage message
   * @param resolutionCode represents the resolution code
   * @return indicates success of this operation. True if task row is not empty
   */
  public boolean markResolvedTask(List<String> task, String encodedMessage, int resolutionCode)
    throws DataException, ServiceException
  {
    // A null or empty row returns false with nothing changed; otherwise the row is marked
    // successful, and an empty message keeps the old one.
    if(task == null || task.isEmpty())
    {
      return false;
    }
    task.set(TASKLIST_WAS_SUCCESSFUL_INDEX, "1");
    task.set(TASKLIST_RESOLUTION_CODE_INDEX, Integer.toString(resolutionCode));
    if(encodedMessage != null && !encodedMessage.isEmpty())
    {
      task.set(TASKLIST_MESSAGE_INDEX, encodedMessage);
    }
    return true;
  }
  
  /**
   * Returns the row of the given operation (e..g create, delete) when performed on 
   * passed item.
   * @param tasklist task list
   * @param item the folderItem 
   * @param operation the operation performed on the item, 
   * i.e: create, delete, copy, move, propagate.
   * @return The first row encountered in the tasklist corresponding to that item and operation.
   */
  public List<String> getTasklistRow(DataResultSet tasklist, FolderItem item, String operation)
  {
    if(tasklist == null || item == null)
    {
      return null;
    }
    String itemIdentifier = item.constructItemIdentifier();
    // Rows are matched on fItemIdentifier, then the first whose type equals operation ignoring
    // case is returned; null when none matches.
    List<String>[] itemTasks = tasklist.findRows(TASKLIST_ITEM_ID_INDEX, itemIdentifier, 0, 0);
    for (int taskNo = 0; taskNo < itemTasks.length; ++taskNo)
    {
      List<String> tasklistRow = itemTasks[taskNo];
      String type = tasklistRow.get(TASKLIST_TYPE_INDEX);
      if(type.equalsIgnoreCase(operation))
      {
        return tasklistRow;
      }
    }
    return null;
  }

  public boolean isTaskSuccessful(List<String> tasklistRow)
  {
    boolean isSuccessful = StringUtils.convertToBool(
                      tasklistRow.get(TASKLIST_WAS_SUCCESSFUL_INDEX), false);
    return isSuccessful;
  }

  public boolean isTaskSkipped(List<String> tasklistRow)
  {
    // An unparsable code counts as 1, so the row is neither skipped nor overridden.
    int resolutionCode = NumberUtils.parseInteger(
                      tasklistRow.get(TASKLIST_RESOLUTION_CODE_INDEX), 1);
    if(resolutionCode == 2)
    {
      return true;
    }
    return false;
  }

  public boolean isTaskOverriden(List<String> tasklistRow)
  {
    int resolutionCode = NumberUtils.parseInteger(
                      tasklistRow.get(TASKLIST_RESOLUTION_CODE_INDEX), 1);
    if(resolutionCode == 3)
    {
      return true;
    }
    return false;
  }

  public void createServiceException (String key, String...args) throws ServiceException
  {
    // Encodes key and args into a message and hands it to the service.
    String msg = LocaleUtils.encodeMessage(key, null, args);
    m_service.createServiceException(null, msg);
  }

  public void createServiceException (int errorCode, String key, String...args) throws ServiceException
  {
    // The int overload also passes errorCode; the call sites use -20 for permission refusals and
    // -24 for share and document class validation.
    String msg = LocaleUtils.encodeMessage(key, null, args);
    m_service.createServiceExceptionEx(null, msg, errorCode); 
  }
  
  /** 
   * Checks if rename is logical. Throws exception if not
   * @param oldItem represents the item that was renamed
   * @param newItem represents the parameters to rename the file with
   * @throws DataException
   * @throws ServiceException
   */
  protected void checkNewNameForRename(FolderItem oldItem, FolderItem newItem)
    throws DataException, ServiceException
  {
    String oldExtension = oldItem.get("dExtension");
    String newExtension = newItem.get("dExtension");

    // Both checks compare exact strings, so a rename may change only the name, not the extension
    // or dDocName.
    if (!oldExtension.equals(newExtension))
    {
      createServiceException("csFldConflictingExtensions",
                             new String[] {oldExtension, newExtension});
    }

    String oldDocName = oldItem.get("dDocName");
    String newDocName = newItem.get("dDocName");

    if (!oldDocName.equals(newDocName))
    {
      createServiceException("csFldConflictingDocumentNames",
                             new String[] {oldDocName, newDocName});
    }
  }

  /**
   * Computes and validates the target folder for a copy or move operation.
   * @param target - the target item
   * @param targetFlags - permission flags
   * @return - The computed target folder
   * @throws DataException
   * @throws ServiceException
   */
  protected FolderItem computeAndValidateTargetFolderForCopyOrMove(FolderItem target,
                                                                         int targetFlags)
      throws DataException, ServiceException
  {
    FolderItem targetFolder = null;

    // An existing folder target is the destination itself; a file or a missing target resolves to
    // its parent with flags 1024, which must exist and allow contribution.
    if (!target.m_isLeaf && target.m_doesExist)
    {
      targetFolder = target;
    }
    else
    {
      int flags = 1024;
      targetFolder = target.getParent(flags);
    }

    if (!targetFolder.m_doesExist)
    {
      createServiceException("csFldInvalidDestination", new String[] {targetFolder.getPath()});
    }
    boolean hasContributePermissions =
        targetFolder.hasContributePermissions(targetFlags);
    if (!hasContributePermissions)
    {
      createServiceException(-20, "csFldCantContributeToFolder",
                             new String[] {targetFolder.m_displayName});
    }
    return targetFolder;
  }
  
  /**
   * Deletes all subscriptions for a given folder.
   * @param item - The folder being deleted.
   * @throws DataException
   * @throws ServiceException
   */
  protected void deleteFolderSubscription(FolderItem item)
    throws DataException, ServiceException
  {
    DataBinder args = new DataBinder();
    // Removes Folder-type subscriptions keyed by the item's m_id; deleteEx calls this for files as
    // well as folders.
    args.putLocal("dSubscriptionType", "Folder");
    args.putLocal("fFolderGUID", item.m_id);
    m_ws.execute("DfldSubscription", args);
  }

  /**
   * Applies the parent's library related metadata to the item after a copy
   * or move.
   * @param parent
   * @param item
   * @param isMove
   * @return false when an item is moved from an enterprise to an adhoc library
   * @throws ServiceException
   * @throws DataException
   */
  protected boolean updateMetadataForCopyMove(FolderItem parent, FolderItem item, boolean isMove) 
    throws ServiceException, DataException
  {
    // The type for the shortcut test comes from the request on copy and from the item on move,
    // using the file type for leaves.
    String type = m_binder.getLocal("fFolderType");
    if(isMove)
    {
      type = item.getFieldValue("fFolderType");
    }
    if(item.m_isLeaf)
    {
      type = m_binder.getLocal("fFileType");
      if(isMove)
      {
        type = item.getFieldValue("fFileType");
      }
    }
  
    String parentLibraryType = parent.getFieldValue("fLibraryType");
    if (parentLibraryType == null)
    {
      parentLibraryType = "";
    }
    String sourceLibraryType = m_binder.getAllowMissing("fSourceLibraryType");
    if(sourceLibraryType == null)
    {
      sourceLibraryType = "";
    }
    // A library type is enterprise for "1" and adhoc for "" or "0"; any other value matches
    // neither, which leaves the copy inheritance and all move branches unused.
    boolean isFromEnterprise = sourceLibraryType.equals("1");
    boolean isFromAdhoc = sourceLibraryType.isEmpty() || sourceLibraryType.equals("0");
    boolean isToEnterprise = parentLibraryType.equals("1");
    boolean isToAdhoc = parentLibraryType.isEmpty() || parentLibraryType.equals("0");
    // copy: inherit the parent's metadata into the binder
    if (!isMove)
    {
      if(type != null && type.equals("soft"))
      {
        //Skip for shortcuts on copy
        return true;
      }
      // A copy between known library types inherits the mapped security and document fields from
      // the parent into local data; folders then inherit FldLibraryTypeInheritFields, and files
      // get their library GUID.
      if((isToEnterprise || isToAdhoc)
        &&(isFromEnterprise || isFromAdhoc))
      {
        fldInheritParentMetaFromMapping("FldSecurityFieldMapping", new String[]{"fFoldersColumn","fRealColumn"}, parent, item, false, isMove);
        fldInheritParentMetaFromMapping("FldDocFieldMapping2", new String[]{"fFoldersColumn","fDocColumn"}, parent, item, false, isMove);
        addFolderMetadata(parent, m_binder);
      }
      if (item.m_type == 1)
      {
        fldInheritParentMetaFromList("FldLibraryTypeInheritFields", parent, item, isMove);
      }
      else
      {
        fldUpdateLibraryGUID(parent, item, isToAdhoc);
      }
    }
    // move within the same library type or from adhoc to enterprise:
    // inherit the parent's metadata into the item
    else if((isToEnterprise && isFromEnterprise)
      || (isToAdhoc && isFromAdhoc)
      || (isToEnterprise && isFromAdhoc))
    {
      //Skip for shortcuts on move
      if(type != null && type.equals("soft"))
      {
        return true;
      }
      // Moves within one library type, or from adhoc to enterprise, apply parent values to the
      // item; enterprise to adhoc returns false further down so the caller can refuse it.
      fldSetIsLibrary(parent, item);
      if((item.m_type == 1) && isToEnterprise && isFromAdhoc)
      {
        fldInheritParentMetaFromList("FldLibraryTypeInheritFields", parent, item, isMove);
      }
      // Files get a new library GUID except on adhoc-to-adhoc moves; folders compute m_libraryGUID
      // once per move for the files beneath them.
      if(item.m_type != 1 && (!isToAdhoc || !isFromAdhoc))
      {
        fldUpdateLibraryGUID(parent, item, isToAdhoc);
      }
      else if(!item.m_isLeaf && m_libraryGUID == null)
      {
        fldGetLibraryGUID(parent, item);
      }

      fldInheritParentMetaFromMapping("FldSecurityFieldMapping", new String[]{"fFoldersColumn","fRealColumn"}, parent, item, false, isMove);
      fldInheritParentMetaFromMapping("FldDocFieldMapping2", new String[]{"fFoldersColumn","fDocColumn"}, parent, item, false, isMove);

      // do not add folder metadata if this is a revision restore or if the folder is restored in the trash
      if (!(m_service.isConditionVarTrue("isRevisionRestore") || parent.m_id.startsWith("FLD_TRASH:")))
      {
        addFolderMetadataToItem(parent, item);
      }

      if(!item.m_isLeaf)
      {
        // apply to the children too, restoring the binder's local data afterwards
        List<FolderItem> childrenList = item.retrieveChildren(0);
        if (childrenList != null && !childrenList.isEmpty())
        {
          // Local data is cloned and m_parentFolder saved because each child's update changes
          // them; each non-shortcut child is updated with m_parentFolder null and without
          // fFolderName, so the moved folder's name is not applied to the child.
          Properties orgLocalData = (Properties) m_binder.getLocalData().clone();
          FolderItem orgParentFolder = m_parentFolder;
          for (FolderItem child : childrenList)
          {
            Report.trace("frameworkfolders", "Move - UpdateMetadataForCopyMove "
                    + child.getQualifiedName() + " to parent " + item.getQualifiedName(), null);
            updateMetadataForCopyMove(item, child, true);

            if (!child.isShortcut())
            {
              m_parentFolder = null;
              m_binder.removeLocal("fFolderName");
              update(child, 0);
            }
          }
          m_parentFolder = orgParentFolder;
          m_binder.setLocalData(orgLocalData);
        }
      }
    }
    // If the destination is adhoc and the source is enterprise
    else if(isFromEnterprise && isToAdhoc)
    {
      // Enterprise to adhoc is the only false result.
      return false;
    }
    return true;
  }

  private void fldGetLibraryGUID(FolderItem parent, FolderItem folder)
    throws DataException, ServiceException
  {
    // Computes once per move: returns at once when m_libraryGUID is already set.
    if(parent == null || m_libraryGUID != null)
    {
      return;
    }
    String parentGUID = parent.getFieldValue("fFolderGUID");
    if(parentGUID != null && parentGUID.length() > 0)
    {
      FolderItem parentFolder = parent;
      // Walks up from the parent: FLD_ROOT yields "", reaching FLD_ENTERPRISE_LIBRARY makes the
      // moved folder's own GUID the library, and the first folder with fIsLibrary true supplies
      // its GUID. Example: a parent X with fIsLibrary 1 gives X's GUID.
      while(true)
      {
        if(parentGUID.equals("FLD_ROOT"))
        {
          parentGUID = "";
          break;
        }
        if(parentGUID.equals("FLD_ENTERPRISE_LIBRARY"))
        {
          parentGUID = folder.getFieldValue("fFolderGUID");
          break;
        }
        String isLibraryStr = parentFolder.getFieldValue("fIsLibrary");
        boolean isLibrary = StringUtils.convertToBool(isLibraryStr, false);
        if(isLibrary)
        {
          break;
        }
        parentFolder = parentFolder.getParent(0);
        parentGUID = parentFolder.getFieldValue("fFolderGUID");
      }
    }
    m_libraryGUID = parentGUID;
  }

  public void fldUpdateLibraryGUID(FolderItem parent, FolderItem item, boolean isParentAdhoc)
    throws
           DataException, ServiceException
  {
    // Folders (type 1) never get xLibraryGUID here.
    if(parent == null || item == null || item.m_type == 1)
    {
      return;
    }
    String parentGUID = parent.getFieldValue("fFolderGUID");
    String libraryGUID = null;
    // An adhoc parent, or one without fFolderGUID, sets the library GUID to "".
    if(parentGUID == null || parentGUID.length() == 0 || isParentAdhoc)
    {
      libraryGUID = "";
    }
    else
    {
      if(m_libraryGUID == null)
      {
        FolderItem parentFolder = parent;
        // Same upward search as fldGetLibraryGUID but without the enterprise-library stop, and its
        // result is not cached; a cached m_libraryGUID is used instead when set.
        while(true)
        {
          if(parentGUID.equals("FLD_ROOT"))
          {
            parentGUID = "";
            break;
          }
          String isLibraryStr = parentFolder.getFieldValue("fIsLibrary");
          boolean isLibrary = StringUtils.convertToBool(isLibraryStr, false);
          if(isLibrary)
          {
            break;
          }
          parentFolder = parentFolder.getParent(0);
          parentGUID = parentFolder.getFieldValue("fFolderGUID");
        }
        libraryGUID = parentGUID;
      }
      else
      {
        libraryGUID = m_libraryGUID;
      }
    }
    String oldValue = item.getFieldValue("xLibraryGUID");
    if(oldValue == null)
    {
      oldValue = m_binder.getLocal("xLibraryGUID");
    }
    // Only a changed value is written: to the item, to local data and to every revision of the
    // document listed by getRevisionIDs.
    if(libraryGUID != null && !libraryGUID.equals(oldValue))
    {
      item.setFieldValue("xLibraryGUID", libraryGUID);
      m_binder.putLocal("xLibraryGUID", libraryGUID);
      String dIDList = FoldersUtils.getRevisionIDs(item.get("dDocName"), m_ws);
      DataBinder binder = new DataBinder();
      binder.putLocal("xLibraryGUID", libraryGUID);
      FoldersUtils.fldSetLibraryGUID(dIDList, binder, m_ws);
    }
  }

  private void appendStatusMessageKey(String key)
  {
    // Newest first: an existing "a" plus key "b" becomes "b,a".
    String msgKey = m_binder.getLocal("StatusMessageKey");
    if(msgKey == null)
    {
      m_binder.putLocal("StatusMessageKey", key);
    }
    else
    {
      m_binder.putLocal("StatusMessageKey", key + "," + msgKey);
    }

  }

  private void fldSetIsLibrary(FolderItem parent, FolderItem item)
  {
    // Only direct children of FLD_ENTERPRISE_LIBRARY are libraries: moving there sets fIsLibrary
    // to 1, and moving elsewhere resets it to 0.
    boolean isToEnterpriseLib = parent.m_id.equals("FLD_ENTERPRISE_LIBRARY");
    String isLibraryStr = item.getFieldValue("fIsLibrary");
    boolean isLibrary = StringUtils.convertToBool(isLibraryStr, false);
    if (isToEnterpriseLib && !isLibrary)
    {
      item.setFieldValue("fIsLibrary", "1");
    }
    else if (!isToEnterpriseLib && isLibrary)
    {
      item.setFieldValue("fIsLibrary", "0");
    }

  }

  /**
   * Adds folder metadata to source item if it has empty values for these fields and parent values for them exist
   * @param parent
   * @param item
   * @throws ServiceException
   * @throws DataException
   */
  private void addFolderMetadataToItem(FolderItem parent, FolderItem item)
    throws ServiceException, DataException
  {
    // The item must pass the update permission check before any field is filled.
    FoldersUtils.validateItemPermissionForUpdate(item, m_service, m_binder);
    Table t = ResourceContainerUtils.getDynamicTableResource("FldSecurityFieldMapping");
    Map<String, String> fieldMap = FoldersUtils.createMapFromTable(t, true);
    FolderItemFactoryUtils.populateFolderMetadataDefaults(parent, 0);
    Map<String, FieldInfo> defaults = m_foldersMetaDefaultsFieldInfosMap;
    boolean autoPropagate = DataBinderUtils.getBoolean(m_binder,
      "autoPropagate", false);

    for (String fieldName : defaults.keySet())
    {
      // only mapped security fields, and only with autoPropagate
      if (!fieldMap.containsKey(fieldName) || !autoPropagate)
      {
        continue;
      }
      // do not set folder metadata if the folder is in /trash
      if (TrashFolderUtils.isTrashFolder(parent))
      {
        continue;
      }
      // set folder metadata to source item if
      // 1) item does not contain the field name
      // 2) field present in item but have null value
      // 3) field present in item but is empty
      if (item.getAllFieldValuesAsMap().containsKey(fieldName) && item.getFieldValue(fieldName) != null
          && !item.getFieldValue(fieldName).isEmpty())
      {
        continue;
      }
      // Only blank item values are filled, and only from parent values that are non-blank after
      // trimming.
      String parentFieldVal = parent.get(fieldName);
      if (parentFieldVal != null && !parentFieldVal.trim().isEmpty())
      {
        item.setFieldValue(fieldName, parentFieldVal);
      }
    }

  }

  private void fldInheritParentMetaFromList(String tableName, FolderItem parent,
                                            FolderItem item, boolean isMove)
  {
    Table libraryFields =
      ResourceContainerUtils.getDynamicTableResource(tableName);
    int numRows =  libraryFields.getNumRows();
    for(int fieldNo = 0; fieldNo < numRows; ++fieldNo)
    {
      String fieldName = libraryFields.getString(fieldNo, 0);
      // Uses the first column of each table row as the field name. Copy sets local data and move
      // sets the item when the parent value differs; an empty parent value is applied only over an
      // existing value. Example: parent "" with no current value is skipped, parent "" over "x"
      // sets "".
      String fieldValue = m_binder.getLocal(fieldName);
      String parentValue = parent.getFieldValue(fieldName);

      //If this is for Copy Operation
      if (!isMove 
        && parentValue != null
        && !parentValue.equals(fieldValue)
        && (parentValue.length() != 0 || fieldValue != null))
      {
        m_binder.putLocal(fieldName, parentValue);
        Report.trace("frameworkfolders",
                     "BaseFolders - fldInheritParentMetaFromList setting '" + fieldName +
                     "' to parent folder's value '" + parentValue + "'" + " in the binder",
                     null);
      }

      //If this is for Move Operation
      fieldValue = item.getFieldValue(fieldName);
      if (isMove 
        && parentValue != null
        && !parentValue.equals(fieldValue)
        && (parentValue.length() != 0 || fieldValue != null))
      {
        item.setFieldValue(fieldName, parentValue);
        Report.trace("frameworkfolders",
                     "BaseFolders - fldInheritParentMetaFromList setting '" + fieldName +
                     "' to parent folder's value '" + parentValue + "'"+ " for the item '" + item.getQualifiedName()+"'",
                     null);
      }
    }
  }

  //Inherit the parent folder's values for the fields of the mapping table,
  //into the binder on copy and into the item on move.

  private Map fldInheritParentMetaFromMapping(String fieldMapTableName,
                          String[] columns, FolderItem parent, FolderItem item, 
                          boolean isOverwrite, boolean isMove)
  {
    // Returns the folders columns as a map from each name to itself; the callers here ignore it.
    Map fields = new HashMap();
    Table fieldMapTable =
      ResourceContainerUtils.getDynamicTableResource(fieldMapTableName);
    int numRows =  fieldMapTable.getNumRows();
    int[] cols = TableUtils.getIndexList(fieldMapTable, columns);

    for (int fieldNo = 0; fieldNo < numRows; ++fieldNo)
    {
      String fField = fieldMapTable.getString(fieldNo, cols[0]);
      String dField = fieldMapTable.getString(fieldNo, cols[1]);
      fields.put(fField, fField);

      // fOwner rows are never inherited.
      if (!fField.equalsIgnoreCase("fOwner"))
      {
        // Copy writes into local data and move into the item, but only over a missing or empty
        // value unless isOverwrite. Example: current null and parent "G" sets "G", while a current
        // "H" is kept.
        String fVal = m_binder.getAllowMissing(fField);
        String fParentVal = parent.getFieldValue(fField);

        //If it is a copy operation
        if (!isMove 
          && fParentVal != null
          && !fParentVal.equalsIgnoreCase(fVal)
          && (fVal == null || fVal.length() == 0 || isOverwrite)
          && (fParentVal.length() != 0 || fVal != null))
        {
          m_binder.putLocal(fField, fParentVal);
          Report.trace("frameworkfolders",
                   "BaseFolders - fldInheritParentMetaFromMapping setting '" + fField +
                   "' to parent folder's value '" + fParentVal + "'"+ " for the item '" + item.getQualifiedName()+"'",
                   null);
        }

        //If it is a move operation
        fVal = item.getFieldValue(fField);
        if (isMove 
          && fParentVal != null
          && !fParentVal.equalsIgnoreCase(fVal)
          && (fVal == null || fVal.length() == 0 || isOverwrite)
          && (fParentVal.length() != 0 || fVal != null))
        {
          item.setFieldValue(fField, fParentVal);
          Report.trace("frameworkfolders",
                   "BaseFolders - fldInheritParentMetaFromMapping setting '" + fField +
                   "' to parent folder's value '" + fParentVal + "'"+ " for the item '" + item.getQualifiedName()+"'",
                   null);

          // For moved files, the document column named in the mapping's second column is set too.
          if(item.m_isLeaf)
          {
            if(dField != null && dField.length() > 0)
            {
                item.setFieldValue(dField, fParentVal);
                Report.trace("frameworkfolders",
                   "BaseFolders - fldInheritParentMetaFromMapping setting '" + dField +
                   "' to parent folder's value '" + fParentVal + "'"+ " for the item '" + item.getQualifiedName()+"'",
                   null);
            }
          }
        }
      }
    }
    return fields;
  }

  /**
   * do any two item operations, adding folder to child etc.
   * @param operationDestination represents the destination item of the operation
   * @param operatedItem represents the item on which the operation is performed
   * @param operation represents the operation being performed
   * @throws DataException
   * @throws ServiceException
   */
  public void postAddItemOperation(FolderItem operationDestination, FolderItem operatedItem,
                                   String operation)
    throws DataException, ServiceException
  {
    // do not perform these operations for internal invocations
    if (m_service.isConditionVarTrue("IsInvokedInternal"))
    {
      return;
    }

    // verify that the operations was succesful
    DataResultSet tasklist = (DataResultSet) m_binder.getResultSet("TaskList");
    // Looks up the row this operation recorded for the item; only a successful, non-skipped row
    // raises the destination's child count and queues a RecordCounts write.
    List<String> tasklistRow = getTasklistRow(tasklist, operatedItem, operation);
    if(tasklistRow != null && !isTaskSkipped(tasklistRow) && isTaskSuccessful(tasklistRow))
    { 
      operationDestination.incrementChildCount(this, 
                               operatedItem, 0);
      addToPendingOperations("RecordCounts", operationDestination);
    }
  }

  /**
   * do any two item operations, removing folder from child, etc.
   * @param operationDestination
   * @param operatedItem
   * @param operation
   * @throws DataException
   * @throws ServiceException
   */
  public void postDeleteItemOperation(FolderItem operationDestination, FolderItem operatedItem,
                                      String operation)
    throws DataException, ServiceException
  {
    // do not perform these operations for internal invocations
    if (m_service.isConditionVarTrue("IsInvokedInternal"))
    {
      return;
    }

    // verify that the operations was succesful
    DataResultSet tasklist = (DataResultSet) m_binder.getResultSet("TaskList");
    // Mirror of postAddItemOperation: a successful, non-skipped row lowers the destination's child
    // count and queues a RecordCounts write.
    List<String> tasklistRow = getTasklistRow(tasklist, operatedItem, operation);
    if(tasklistRow != null && !isTaskSkipped(tasklistRow) && isTaskSuccessful(tasklistRow))
    { 
      operationDestination.decrementChildCount(this,
                               operatedItem, 0);
      addToPendingOperations("RecordCounts", operationDestination);
    }
  }

  /**
   * adds a pending operation for the item
   * @param operation
   * @param item
   */
  public void addToPendingOperations(String operation, FolderItem item)
    throws DataException, ServiceException
  {
    if (m_pendingOperationItems == null)
    {
      m_pendingOperationItems = new LinkedHashMap();
    }
    // The key is "operation.id", e.g. "RecordCounts.F1". An earlier item queued under the key
    // passes its count change to the new item, which then replaces it while the key keeps its
    // first position in the LinkedHashMap.
    String operationKey = operation + '.' + item.m_id;
    handlePendingOperationConflict(operation, item);
    m_pendingOperationItems.put(operationKey, item);
  }

  /**
   * merges the child count change of an already queued item for the same
   * operation and item ID into the new item
   * @param operation
   * @param item
   */
  public void handlePendingOperationConflict(String operation, FolderItem item)
    throws DataException, ServiceException
  {
    String operationKey = operation + '.' + item.m_id;
    FolderItem conflictingItem =
      m_pendingOperationItems.get(operationKey);
    // Merges only when a different object is queued under the same key; the same object queued
    // again needs no merge.
    if (conflictingItem != null && conflictingItem != item)
    { 
      if (operation.equalsIgnoreCase("RecordCounts") )
      {
        //change the count of the item to reflect the old and the new
        item.inheritChildCountChange(conflictingItem, 0);
      }
    }
  }

  /**
   * concat operation & item ID into a key
   * @param operation
   * @param item
   * @return
   */
  public String getOperationKey(String operation, FolderItem item)
  {
    return operation + '.' + item.m_id;
  }

  /**
   * gets the operation from a queued operation key
   * @param operationKey
   * @return
   */
  public String getOperation(String operationKey)
  {
    // Returns the text before the first '.', so the key must contain one; item ids after that dot
    // may contain further dots.
    int indexOfSeparator = operationKey.indexOf('.');
    return operationKey.substring(0, indexOfSeparator);
  }

  /**
   * commit any pending operations
   */
  public void processPendingOperations()
    throws DataException, ServiceException
  {
    String operationKey;
    FolderItem item;
    if (m_pendingOperationItems != null && m_pendingOperationItems.size() > 0)
    {
      // Writes each queued RecordCounts item's change in insertion order, then clears the queue;
      // keys with other operation names are dropped without action.
      Iterator operationIterator = m_pendingOperationItems.keySet().iterator();
      while (operationIterator.hasNext())
      {
        operationKey = (String) operationIterator.next();
        item = m_pendingOperationItems.get(operationKey);
        String operation = getOperation(operationKey);
        if(operation.equalsIgnoreCase("RecordCounts"))
        {
          item.recordChildCountsChange(this);
        }
      }
      m_pendingOperationItems.clear();
    }
  }

  /**
   * <p>Generates a DataResultSet of ChildFolders/ChildFiles objects for use in browse markup,
   * retrieving the GUIDs in batches of 1000.
   * @param folderGUIDs comma separated list of folders/ files guids
   */
  private DataResultSet batchConstructFolderFilesListingMarkupFromTasks(int itemType,
                                                                       String folderGUIDs)
    throws DataException, ServiceException
  {
    // Splits the GUID list into chunks of at most 1000: 2500 GUIDs give 1000, 1000 and 500. Empty
    // chunk results are skipped, later ones are appended to the first non-empty set, and null is
    // returned when nothing is found or the list is empty.
    List<String> guidList = StringUtils.makeListFromSequenceSimple(folderGUIDs);
    int guidProcessed     = 0;
    int guidToBeProcessed = guidList.size();
    int sqlLimitForList = 1000;
    int guidListOffset  = sqlLimitForList;
    DataResultSet drs   = null;
    DataResultSet temp  = null;

    while(guidToBeProcessed > 0)
    {
      if (guidToBeProcessed > sqlLimitForList)
      {
        guidListOffset  = sqlLimitForList;
      }
      else
      {
        guidListOffset = guidToBeProcessed;
      }
      if (itemType == 1)
        temp = FolderItemFactoryUtils.retrieveFoldersFromGUIDsEx(this, 
               StringUtils.createStringSimple(guidList.subList(guidProcessed, guidProcessed + guidListOffset)),
               0);
      else
        temp = FolderItemFactoryUtils.retrieveFilesFromGUIDsEx(this,
                StringUtils.createStringSimple(guidList.subList(guidProcessed, guidProcessed + guidListOffset)),
                0);
      if (temp == null || temp.isEmpty())
      {
        guidToBeProcessed -= guidListOffset;
        guidProcessed += guidListOffset;
        continue;
      }
      if (drs == null)
      {
        drs = temp;
      }
      else
      {
        drs.appendCompatibleRows(temp);
      }
      guidToBeProcessed -= guidListOffset;
      guidProcessed += guidListOffset;
    }
    return drs;
  }

  /**
   * marks the tasks of the given shortcuts as failed
   * @param shortcutGUIDs shortcut folder/file GUIDs
   * @param isFolderShortcut check whether item is file/folder GUID
   */
  private void markFailedItemsShortcutTasks(DataResultSet tasklist, String shortcutGUIDs,
    boolean isFolderShortcut) throws DataException
  {
    if(shortcutGUIDs == null || shortcutGUIDs.isEmpty())
    {
      return;
    }
    // Each comma-separated GUID is trimmed and prefixed with fFolderGUID: or fFileGUID:, and the
    // first matching row, if any, is marked failed.
    String[] shortcutGUIDList = shortcutGUIDs.split(",");
    int fItemIdentifierIndex = tasklist.getFieldInfoIndex("fItemIdentifier");
    int taskWasSuccessfulIndex = tasklist.getFieldInfoIndex("taskWasSuccessful");

    for (String shortcutGUID : shortcutGUIDList)
    {
      List shortcutItemRow;
      if (isFolderShortcut)
        shortcutItemRow = tasklist.findRow(fItemIdentifierIndex, "fFolderGUID:" + 
          shortcutGUID.trim(), 0, 0);
      else
        shortcutItemRow = tasklist.findRow(fItemIdentifierIndex, "fFileGUID:" + 
          shortcutGUID.trim(), 0, 0);
      if (shortcutItemRow != null)
      {
        shortcutItemRow.set(taskWasSuccessfulIndex, "0");
      }
    }
  }

  public static Object idcVersionInfo(Object arg)
    {
      return "releaseInfo=dev,releaseRevision=$Rev: 174764 $";
    }

}
