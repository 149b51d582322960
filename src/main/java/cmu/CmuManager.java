/*
 * Manages configuration-migration tasks, bundles and sections as process-wide static state,
 * keeping file-backed caches in step with the disk by comparing file timestamps. Task lists live
 * in tasks.hda files under the templates/ and bundles/ folders of the instance's cmu directory,
 * and each task or bundle has its own subfolder holding task.hda or manifest.hda. Loaded tasks are
 * cached per kind (saved, bundle, temp) and reread only when a file's lastModified differs from
 * the recorded value. loadCmuSections builds the section tree from shared tables, and the trace
 * helpers route messages to a tracing class chosen by server version. init() must run before the
 * restricted-item methods, because it creates their binder.
 */
package cmu;

import zendatra.common.ClassHelper;
import zendatra.common.ClassHelperUtils;
import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.FileUtils;
import zendatra.common.FileUtilsCfgBuilder;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Log;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.common.Validation;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.Parameters;
import zendatra.data.PropParameters;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;
import zendatra.serialize.DataBinderLocalizer;
import zendatra.server.ComponentLoader;
import zendatra.server.DirectoryLocator;
import zendatra.server.proxy.ProviderFileUtils;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

public class CmuManager
{
  /**
   * Each pair is a column name and a type tag; createResultSetWithFields gives a "date" tag the
   * date field type and leaves an empty tag at the default.
   */
  public static final String[][] ACTION_HISTORY_COLUMNS = { { "ActionID", "" }, { "TaskName", "" }, { "SourceID", "" }, { "ActionType", "" }, { "ActionStartTime", "date" }, { "ActionFinishTime", "date" }, { "Result", "" } };
  /**
   * Cached task-list result sets, keyed by the full path of their tasks.hda file and refreshed by
   * checkAndLoadSetEx.
   */
  protected static Hashtable m_managerSets = new Hashtable();

  /**
   * File path to its last seen modification time, kept as a decimal string; getLastModified reads
   * a missing entry as -2.
   */
  protected static Hashtable m_fileTsMap = new Hashtable();

  /**
   * Pending actions in arrival order; enqueueCmuAction appends, popCmuAction removes from the
   * front.
   */
  protected static Vector m_cmuWorkQueue = new Vector();

  /**
   * Set to the first action when it is enqueued into an empty queue, and to each action as it is
   * popped.
   */
  protected static CmuAction m_latestAction = null;

  /**
   * Task kind (such as "SavedTasks", "BundleTasks", "TempTasks" or "default") to a map of task
   * name to CmuTask; inner maps are created lazily by getTaskMap.
   */
  protected static Hashtable m_allTasksMap = new Hashtable();
  /**
   * Template task name to a map of temp id to the temp copy made from it, so removing a task can
   * also drop its temp copies.
   */
  protected static Hashtable m_taskToTempMap = new Hashtable();
  /**
   * Bundle name to its localized manifest binder, refreshed by getBundleManifest when the file
   * timestamp changes.
   */
  protected static Hashtable m_cmuBundleDefs = new Hashtable();
  /**
   * Lower-cased section id to its initialized CmuSection; getCmuSection lower-cases lookups to
   * match.
   */
  public static Hashtable m_cmuSections = new Hashtable();

  /**
   * One result set per section name, each with a single "item" column; it stays null until init()
   * runs.
   */
  static DataBinder m_restrictedItemData = null;

  /**
   * Parent section id to the result set of its direct child rows; getChildrenSectionSet adds an
   * empty set for any parent asked about.
   */
  public static Hashtable m_cmuChildrenSets = new Hashtable();

  /**
   * Sections whose parent is empty, filled in the order the active section table lists them; the
   * list and result set below hold the same sections.
   */
  public static Hashtable m_rootSections = new Hashtable();

  public static Vector m_rootSectionList = new Vector();

  public static DataResultSet m_rootSectionSet = null;

  /**
   * Version-dependent tracing switches; initTracing sets them once, and trace, traceException and
   * isVerboseTracing call it first if it has not succeeded yet.
   */
  public static boolean m_allowImports = true;

  protected static boolean m_hasTracing = true;

  protected static boolean m_isVerbose = false;

  protected static boolean m_useReport = false;

  protected static Hashtable m_traceSections = null;

  protected static ClassHelper m_traceImpl = null;

  protected static boolean m_tracingInit = false;

  protected static boolean m_isInit = false;

  protected static boolean m_sectionsInit = false;

  protected static ClassHelper m_versionInfoObj = null;

  /**
   * Runs once per process: m_isInit short-circuits later calls, and it is set only after every
   * step has finished.
   */
  public static void init()
    throws ServiceException
  {
    if (m_isInit)
    {
      return;
    }

    DataBinder binder = new DataBinder();
    // Reads any existing action history into the binder; if there is no "History" set, an empty
    // log is written in its place.
    ResourceUtils.serializeDataBinder(getCmuDirectory(), "actionhistory.hda", binder, false, false);
    DataResultSet drset = (DataResultSet)binder.getResultSet("History");
    if (drset == null)
    {
      resetActionHistoryLog();
    }
    // Prefers the VersionInfo class for version lookups and falls back to SystemUtils; failures
    // are swallowed, so m_versionInfoObj can stay null, and getProductVersionInfo then returns its
    // default.
    try
    {
      ClassHelper helper = new ClassHelper();
      helper.init("zendatra.common.VersionInfo");
      m_versionInfoObj = helper;
    }
    catch (Exception ignore)
    {
    }
    if (m_versionInfoObj == null)
    {
      try
      {
        ClassHelper helper = new ClassHelper();
        helper.init("zendatra.common.SystemUtils");
        m_versionInfoObj = helper;
      }
      catch (Exception ignore)
      {
      }
    }
    if (m_restrictedItemData == null)
    {
      m_restrictedItemData = new DataBinder();
    }

    m_isInit = true;
  }

  /**
   * Overwrites actionhistory.hda with an empty "History" set built from ACTION_HISTORY_COLUMNS,
   * creating the cmu directory first, and returns the binder that was written.
   */
  public static DataBinder resetActionHistoryLog()
    throws ServiceException
  {
    DataBinder binder = new DataBinder();
    DataResultSet histSet = createResultSetWithFields(ACTION_HISTORY_COLUMNS);
    binder.addResultSet("History", histSet);
    String cmuDir = getCmuDirectory();
    FileUtils.checkOrCreateDirectory(cmuDir, 1);
    ResourceUtils.serializeDataBinder(cmuDir, "actionhistory.hda", binder, true, false);

    return binder;
  }

  /**
   * Loads every task named in templates/tasks.hda into the SavedTasks cache while holding a
   * reservation on the cmu directory.
   */
  public static void loadAllCmuTasks()
    throws DataException, ServiceException
  {
    String cmuDir = getCmuDirectory();
    // The directory must exist and be prepared for locks before reserveDirectory can take the
    // reservation.
    FileUtils.checkOrCreateDirectoryPrepareForLocks(cmuDir, 0, true);

    FileUtils.reserveDirectory(cmuDir, true);
    trace("cmu", "Loading cmu tasks");
    try
    {
      DataResultSet taskSet = checkAndLoadTasks();
      if (taskSet.isEmpty())
      {
        trace("cmu", "No tasks defined. exiting.");
        return;
      }

      taskSet.first();
      while (taskSet.isRowPresent())
      {
        Properties rowProps = taskSet.getCurrentRowProps();
        String name = (String)rowProps.get("TaskName");

        checkAndLoadSavedTask(name);
        taskSet.next();
      }
    }
    finally
    {
      // Released in finally, so the reservation is also dropped on the early return for an empty
      // task list and when a load throws.
      FileUtils.releaseDirectory(cmuDir, true);
    }
  }

  public static String getProductVersionInfo()
  {
    String result = "0.0.0.0";
    try
    {
      String tmpStr = (String)m_versionInfoObj.invoke("getProductVersionInfo");
      result = tmpStr; } catch (Exception ignore) {
    }
    return result;
  }

  /**
   * Reads "version" from the ConfigMigrationUtility component binder; if the lookup throws, the
   * fixed fallback text is returned.
   */
  public static String getComponentVersion()
  {
    String result = "at least 2007_09_14 (build 44)";
    try
    {
      DataBinder binder = ComponentLoader.getComponentBinder("ConfigMigrationUtility");
      result = binder.getAllowMissing("version");
    }
    catch (Throwable ignore)
    {
    }
    return result;
  }

  /**
   * Synchronized and guarded by m_sectionsInit so that the static section maps are filled only
   * once, even under concurrent first calls.
   */
  public static synchronized void loadCmuSections()
    throws ServiceException, DataException
  {
    if (m_sectionsInit)
    {
      return;
    }

    DataResultSet allSections = SharedObjects.getTable("AllCmuSections");
    String version = getProductVersionInfo();
    trace("cmu", "Content Server version '" + version + "'");
    // vInfo[0] and vInfo[1] are the first two version parts; for example "7.0.x" gives 7 and 0,
    // which selects UseLegacyHtmlDecl and the Cmu70Exceptions table, while "7.1.x" sets only
    // UseLegacyHtmlDecl.
    int[] vInfo = SystemUtils.parseVersion(version);
    DataResultSet exceptionSet = null;
    if (vInfo[0] < 7)
    {
      exceptionSet = SharedObjects.getTable("Cmu60Exceptions");
      SharedObjects.putEnvironmentValue("CmuV6", "1");
      SharedObjects.putEnvironmentValue("UseLegacyHtmlDecl", "1");
      if (SharedObjects.getEnvironmentValue("CmuV6ComponentEnabled") == null)
      {
        // With a major version below 7 the compatibility component is expected to have set
        // CmuV6ComponentEnabled; if it has not, the problem is printed and logged, but loading
        // goes on.
        String msg = LocaleUtils.encodeMessage("wwCmuV6CompatComponentMissing", null);

        System.err.println(LocaleResources.localizeMessage(msg, null));
        Log.error(msg);
      }
    }
    else if ((vInfo[0] == 7) && (vInfo[1] < 2))
    {
      SharedObjects.putEnvironmentValue("UseLegacyHtmlDecl", "1");
      if ((vInfo[0] == 7) && (vInfo[1] < 1))
      {
        exceptionSet = SharedObjects.getTable("Cmu70Exceptions");
      }
    }

    // Works on a copy so that removing excepted or failed sections never changes the shared
    // AllCmuSections table.
    DataResultSet activeSections = new DataResultSet();
    activeSections.copy(allSections);
    if (exceptionSet != null)
    {
      String[][] expTable = ResultSetUtils.createStringTable(exceptionSet, new String[] { "CmuSectionID" });

      for (int i = 0; i < expTable.length; ++i)
      {
        // findRow moves the current row to the match, which is what lets deleteCurrentRow remove
        // that exception's section.
        if (activeSections.findRow(0, expTable[i][0]) == null) {
          continue;
        }
        activeSections.deleteCurrentRow();
      }

    }

    // Published before the loop below, so the same object is later trimmed of sections whose init
    // fails.
    SharedObjects.putTable("ActiveCmuSections", activeSections);

    activeSections.first();
    while (activeSections.isRowPresent())
    {
      CmuSection section = new CmuSection();
      Properties props = activeSections.getCurrentRowProps();
      String id = (String)props.get("CmuSectionID");
      if (id != null) {
        // Ids are lower-cased in the table and in the props before init, so table rows,
        // m_cmuSections keys and getCmuSection lookups all use one case.
        id = id.toLowerCase();
        int index = ResultSetUtils.getIndexMustExist(activeSections, "CmuSectionID");
        activeSections.setCurrentValue(index, id);
        props.put("CmuSectionID", id);
        try
        {
          section.init(props);

          m_cmuSections.put(section.getID(), section);
          trace("cmu", "Adding Section '" + section.getID() + "'");
        }
        catch (Exception e)
        {
          SystemUtils.error(e, LocaleUtils.encodeMessage("csCmuSectionInitFailed", null, id));

          trace("cmu", "Removing Section '" + id + "'");
          activeSections.deleteCurrentRow();
          continue;
        }
      }
      activeSections.next();
    }

    // Second pass: splits the surviving rows into roots (empty parent) and per-parent child sets,
    // all sharing the active set's field layout.
    m_rootSectionSet = new DataResultSet();
    m_rootSectionSet.copyFieldInfo(activeSections);

    activeSections.first();
    while (activeSections.isRowPresent())
    {
      String id = ResultSetUtils.getValue(activeSections, "CmuSectionID");
      if (id != null) {
        CmuSection section = (CmuSection)m_cmuSections.get(id);
        if (section == null)
        {
          SystemUtils.reportError(1, LocaleUtils.encodeMessage("csCmuSectionDefinitionNotFound", null, id));
        }
        else
        {
          String parent = section.getParent();
          Vector row = activeSections.getCurrentRowValues();
          if ((parent == null) || (parent.length() == 0))
          {
            m_rootSections.put(id, section);
            m_rootSectionList.addElement(section);

            m_rootSectionSet.addRow(row);
          } else {
            // Child sets are created on the first child seen for a parent; the parent need not be
            // processed yet, or exist at all.
            DataResultSet children = (DataResultSet)m_cmuChildrenSets.get(parent);
            if (children == null)
            {
              children = new DataResultSet();
              children.copyFieldInfo(activeSections);
              m_cmuChildrenSets.put(parent, children);
            }

            children.addRow(row);

            if (isVerboseTracing())
            {
              trace("cmu", "Adding '" + id + "' as a child of '" + parent + "'");
            }
          }
        }
      }
      activeSections.next();
    }

    m_sectionsInit = true;
  }

  public static CmuTask getSavedTask(String name)
    throws DataException, ServiceException
  {
    return checkAndLoadSavedTask(name);
  }

  /**
   * Temp tasks are found only in the in-memory cache (no directory is given), and a hit refreshes
   * the task's access time and then evicts any temp task idle too long.
   */
  public static CmuTask getTempTask(String name)
    throws DataException, ServiceException
  {
    CmuTask task = checkAndLoadTask(null, name, "TempTasks");
    if (task != null)
    {
      task.setLastAccess(System.currentTimeMillis());
      cleanTempTaskCache();
      if (isVerboseTracing())
      {
        trace("cmu", "Found cached temp task for " + task.getName());
      }
    }
    return task;
  }

  /**
   * With isEdit, copies into the existing row every column that params supplies and that differs
   * from the old value, skipping columns params lacks. Otherwise it adds a new row, replacing an
   * existing task only when forceOverwrite is set, and writes a task.hda holding just the
   * description. Either way templates/tasks.hda is rewritten afterwards.
   */
  public static void addOrUpdateTaskInfo(String taskName, Parameters params, boolean isEdit, boolean forceOverwrite)
    throws ServiceException, DataException
  {
    DataResultSet tasks = checkAndLoadTasks();

    // findRow also sets the current row, which getCurrentRowProps below relies on in the edit
    // branch.
    Vector row = tasks.findRow(0, taskName);
    if (isEdit)
    {
      if (row == null)
      {
        throw new ServiceException("!csCmuTaskDoesNotExist");
      }

      Properties rowProps = tasks.getCurrentRowProps();
      Enumeration e = rowProps.keys();

      while (e.hasMoreElements())
      {
        String colName = (String)e.nextElement();
        String oldVal = (String)rowProps.get(colName);
        String newVal = null;
        try
        {
          newVal = params.get(colName);
        }
        catch (DataException d) {
          continue;
        }
        if (!(oldVal.equals(newVal))) {
          int index = ResultSetUtils.getIndexMustExist(tasks, colName);
          row.setElementAt(newVal, index);
        }
      }
    } else {
      if (row != null)
      {
        if (!(forceOverwrite))
        {
          throw new ServiceException(LocaleUtils.encodeMessage("csCmuTaskAlreadyExists", null, taskName));
        }

        // removeTask deletes the row from the same cached set this method holds and removes the
        // old task folder, so the new row is added without a duplicate.
        removeTask(taskName);
      }

      String description = "";
      try
      {
        description = params.get("TaskDescription");
      }
      catch (DataException d)
      {
        trace("cmu", "Description missing for \"" + taskName + "\"");
      }

      row = tasks.createEmptyRow();
      row.setElementAt(taskName, ResultSetUtils.getIndexMustExist(tasks, "TaskName"));
      row.setElementAt(description, ResultSetUtils.getIndexMustExist(tasks, "TaskDescription"));
      tasks.addRow(row);

      CmuTask task = new CmuTask();
      task.setName(taskName);
      task.setLocal("TaskDescription", description);

      writeTaskDataToFile(task, false);
    }

    String templateDir = getCmuDirectory() + "templates/";
    FileUtils.checkOrCreateDirectory(templateDir, 2);
    writeTaskDefToFile(templateDir, tasks);
  }

  /**
   * Returns -2 when nothing is recorded; File.lastModified gives 0 for a missing file, so a
   * missing file never matches the empty state and is always read once.
   */
  public static long getLastModified(String fileName)
  {
    return NumberUtils.parseLong((String)m_fileTsMap.get(fileName), -2L);
  }

  public static void setLastModified(String fileName, long ts)
  {
    m_fileTsMap.put(fileName, ts + "");
  }

  public static CmuSection getCmuSection(String section)
  {
    if (section == null)
    {
      return null;
    }

    return ((CmuSection)m_cmuSections.get(section.toLowerCase()));
  }

  public static Hashtable getRootSections() {
    return m_rootSections; } 
  public static Vector getRootSectionList() { return m_rootSectionList; } 
  public static DataResultSet getRootSectionSet() { return m_rootSectionSet; } 
  /**
   * Never returns null: an unknown parent gets an empty set with the ActiveCmuSections fields, and
   * that set is cached for later calls.
   */
  public static DataResultSet getChildrenSectionSet(String parent) {
    DataResultSet drset = (DataResultSet)m_cmuChildrenSets.get(parent);
    if (drset == null)
    {
      DataResultSet tmpSet = SharedObjects.getTable("ActiveCmuSections");
      drset = new DataResultSet();
      drset.copyFieldInfo(tmpSet);
      m_cmuChildrenSets.put(parent, drset);
    }

    return drset;
  }

  /**
   * Collects every descendant of parent, depth first; e.g. if a has children b and c and b has
   * child d, the result rows are b, d, c.
   */
  public static DataResultSet getAllChildrenSectionSet(String parent)
  {
    Hashtable visitedNodes = new Hashtable();
    DataResultSet tmpSet = SharedObjects.getTable("ActiveCmuSections");
    DataResultSet parentSet = new DataResultSet();
    parentSet.copyFieldInfo(tmpSet);

    loadChildrenIntoSet(parent, parentSet, new Object[] { visitedNodes });
    return parentSet;
  }

  /**
   * The visited map, passed inside a one-element array, records every section already added, so a
   * section reachable twice or through a cycle is added and walked only once.
   */
  protected static void loadChildrenIntoSet(String parent, DataResultSet parentSet, Object[] visitedListObj)
  {
    Hashtable visitedList = (Hashtable)visitedListObj[0];
    if (visitedList == null)
    {
      return;
    }

    DataResultSet drset = getChildrenSectionSet(parent);
    if ((drset == null) || (drset.isEmpty()))
    {
      return;
    }

    if (parentSet == null)
    {
      parentSet = new DataResultSet();
    }
    if (parentSet.isEmpty())
    {
      parentSet.copyFieldInfo(drset);
    }
    drset.first();
    while (drset.isRowPresent())
    {
      String newParent = ResultSetUtils.getValue(drset, "CmuSectionID");
      if (visitedList.get(newParent) == null)
      {
        visitedList.put(newParent, newParent);
        parentSet.addRow(drset.getCurrentRowValues());

        loadChildrenIntoSet(newParent, parentSet, visitedListObj);
      }

      drset.next();
    }
  }

  /**
   * Both task lists use the same cached loader; they differ only in their folder.
   */
  public static DataResultSet checkAndLoadTasks()
    throws DataException, ServiceException
  {
    return checkAndLoadSetEx(getCmuDirectory() + "templates/");
  }

  public static DataResultSet checkAndLoadBundleSet()
    throws DataException, ServiceException
  {
    return checkAndLoadSetEx(getCmuDirectory() + "bundles/");
  }

  /**
   * Loads dir/tasks.hda only when its timestamp differs from the recorded one. On a first call
   * with no file, the recorded -2 differs from the 0 of a missing file, so an empty default set is
   * created, written to disk, and its new timestamp recorded; later calls return the cached set
   * until the file changes.
   */
  public static DataResultSet checkAndLoadSetEx(String dir)
    throws DataException, ServiceException
  {
    String filePath = FileUtils.directorySlashes(dir) + "tasks.hda";
    File pFile = FileUtilsCfgBuilder.getCfgFile(filePath, "CMU", false);
    long ts = pFile.lastModified();

    DataResultSet taskSet = (DataResultSet)m_managerSets.get(filePath);
    if (ts != getLastModified(filePath))
    {
      trace("cmu", "Loading tasks file from " + filePath + ".");

      DataBinder binder = null;
      if (pFile.exists())
      {
        binder = ResourceUtils.readDataBinderFromPath(filePath);
      }
      if (binder == null)
      {
        binder = new DataBinder();
      }

      taskSet = (DataResultSet)binder.getResultSet("CmuItems");
      if (taskSet == null)
      {
        taskSet = createResultSetWithFields(CmuTask.DEFAULT_TASK_FIELDS);
        writeTaskDefToFile(dir, taskSet);
      }
      m_managerSets.put(filePath, taskSet);
      setLastModified(filePath, pFile.lastModified());
    }

    return taskSet;
  }

  /**
   * For an import, items come from the stored bundle task's section; otherwise they are read live
   * from the section through the workspace.
   */
  public static DataResultSet getTaskSectionInfoSet(boolean isImport, String taskName, String sectionID, Workspace ws, ExecutionContext ctx)
    throws DataException, ServiceException
  {
    DataResultSet drset = null;
    if (isImport)
    {
      CmuTask origTask = checkAndLoadBundleTask(taskName);
      if (origTask == null)
      {
        throw new ServiceException(LocaleUtils.encodeMessage("csCmuTaskDoesNotExist", null, taskName));
      }

      drset = origTask.getSectionDisplayItems(sectionID);
    } else {
      CmuSection section = getCmuSection(sectionID);
      if (section == null)
      {
        throw new ServiceException(LocaleUtils.encodeMessage("csCmuSectionDoesNotExist", null, sectionID));
      }

      drset = section.retrieveSectionItems(ws, ctx);
    }

    return drset;
  }

  public static CmuTask checkAndLoadBundleTask(String taskID)
    throws DataException, ServiceException
  {
    return checkAndLoadTask(getCmuDirectory() + "bundles/", taskID, "BundleTasks");
  }

  public static CmuTask checkAndLoadSavedTask(String name)
    throws DataException, ServiceException
  {
    return checkAndLoadTask(getCmuDirectory() + "templates/", name, "SavedTasks");
  }

  /**
   * Returns the cached task of the given kind unless dir/name/task.hda exists with a timestamp
   * different from the cached one, in which case a fresh task is read, stamped and cached. When no
   * file exists, the cached task (or null) is returned unchanged. Empty type falls back to
   * "default"; a null dir makes the path relative to name.
   */
  public static CmuTask checkAndLoadTask(String dir, String name, String type)
    throws DataException, ServiceException
  {
    trace("cmu", "Loading task " + name + ".");
    if ((name == null) || (name.length() == 0))
    {
      throw new ServiceException("!csCmuTaskNameMissing");
    }
    String taskType = type;
    if ((taskType == null) || (taskType.length() == 0))
    {
      taskType = "default";
    }

    Hashtable tasks = getTaskMap(taskType);
    CmuTask task = (CmuTask)tasks.get(name);
    long taskTs = -2L;
    if (task != null)
    {
      taskTs = task.getLastModified();
    }

    if (dir != null)
    {
      dir = FileUtils.directorySlashes(dir);
    }
    else
    {
      dir = "";
    }

    String path = dir + name + "/task.hda";
    // Rejects a name that would resolve outside dir once canonicalized, such as one that climbs to
    // a parent folder.
    checkPathInDirectory(dir, path, name);
    trace("cmu", "Checking for " + path);
    File pFile = FileUtilsCfgBuilder.getCfgFile(path, "CMU", false);
    long ts = -2L;
    if (pFile.exists())
    {
      trace("cmu", "File exists.");
      ts = pFile.lastModified();
      if (ts != taskTs)
      {
        trace("cmu", "Loading task \"" + name + "\" from the filesystem.");
        task = new CmuTask();

        DataBinder taskData = readTaskFile(dir + name, false);
        task.load(taskData);
        task.setLastModified(ts);
        tasks.put(name, task);
      }
    }
    return task;
  }

  /**
   * Builds a fresh set of bundle rows joined with each bundle's manifest local data; a bundle
   * whose manifest fails to load is dropped from the result.
   */
  public static DataResultSet checkAndLoadBundleDef()
    throws ServiceException, DataException
  {
    DataResultSet origBundleSet = checkAndLoadBundleSet();
    DataResultSet bundleSet = new DataResultSet();
    bundleSet.copy(origBundleSet);

    bundleSet.first();
    while (bundleSet.isRowPresent())
    {
      String taskID = ResultSetUtils.getValue(bundleSet, "TaskName");
      DataBinder binder = null;
      try
      {
        binder = getBundleManifest(taskID);
      }
      catch (ServiceException s)
      {
        trace("cmu", "Error loading bundle \"" + taskID + "\"");
        bundleSet.deleteCurrentRow();
        continue;
      }
      // Cloned so that removing blFieldTypes does not change the cached manifest binder.
      Properties localData = (Properties)binder.getLocalData().clone();
      trace("cmu", "Loading test metadata for \"" + taskID + "\": " + localData);

      localData.remove("blFieldTypes");

      // Read the binder's field type map by reflection.
      ClassHelper c = new ClassHelper();
      c.m_obj = binder;
      c.m_class = binder.getClass();

      // m_blFieldTypes is read by reflection; its keys that are typed "date" and missing from the
      // bundle set are added as date fields before the local data is merged, so those values keep
      // their date type.
      Object o = c.getFieldValue("m_blFieldTypes");

      ClassHelper fieldType = new ClassHelper();
      Enumeration e = null;
      if (o instanceof Map)
      {
        Map m = (Map)o;
        fieldType.m_obj = o;
        fieldType.m_class = o.getClass();
        e = Collections.enumeration(m.keySet());
      } else if (o instanceof Hashtable)
      {
        Hashtable h = (Hashtable)o;
        fieldType.m_obj = o;
        fieldType.m_class = o.getClass();
        e = h.keys();
      }
      if (e == null)
      {
        throw new DataException("csCmuFieldTypesMisconfigured");
      }

      Vector v = new Vector();
      while (e.hasMoreElements())
      {
        String key = (String)e.nextElement();
        String type = (String)fieldType.invoke("get", key);
        FieldInfo f = new FieldInfo();
        if (!(bundleSet.getFieldInfo(key, f)))
        {
          if ((type == null) || (!(type.equals("date"))))
            continue;
          f.m_name = key;
          f.m_type = 5;

          v.addElement(f);
        }
      }
      bundleSet.mergeFieldsWithFlags(v, 3);

      // Turns the manifest local values into a one-row set and merges it into the bundle row whose
      // TaskName matches.
      DataResultSet metaSet = ResultSetUtils.createResultSetFromProperties(localData);
      bundleSet.mergeFields(metaSet);
      bundleSet.merge("TaskName", metaSet, true);

      bundleSet.next();
    }

    trace("cmu", "Bundle Definition Set: " + bundleSet);

    return bundleSet.shallowClone();
  }

  /**
   * Makes an unnamed working task, registers it in TempTasks under a random non-negative number
   * and returns that number as its id. With a template, every result set and the local data are
   * copied, so editing the temp task leaves the template intact, and the copy is also recorded
   * under the template's name in m_taskToTempMap.
   */
  public static String createTempTask(CmuTask taskTemplate)
    throws DataException
  {
    trace("cmu", "Creating new temp task");
    Random rand = new Random();
    long counter = rand.nextLong();
    if (counter < 0L)
    {
      counter = 0L - counter;
    }

    String randName = counter + "";
    CmuTask task = new CmuTask();
    task.setName("bundle");

    if (taskTemplate != null)
    {
      String templateName = taskTemplate.getName();
      trace("cmu", "Copying template task \"" + templateName + "\"");
      DataBinder newTaskData = new DataBinder();
      DataBinder templateData = taskTemplate.m_data;

      Enumeration e = templateData.getResultSetList();
      while (e.hasMoreElements())
      {
        String key = (String)e.nextElement();
        trace("cmu", "Copying task set \"" + key + "\"");
        DataResultSet drset = (DataResultSet)templateData.getResultSet(key);
        DataResultSet drsetCopy = new DataResultSet();
        drsetCopy.copy(drset);
        newTaskData.addResultSet(key, drsetCopy);
      }

      Properties props = templateData.getLocalData();
      newTaskData.setLocalData((Properties)props.clone());

      task.load(newTaskData);

      Hashtable taskMap = (Hashtable)m_taskToTempMap.get(templateName);
      if (taskMap == null)
      {
        taskMap = new Hashtable();
        m_taskToTempMap.put(templateName, taskMap);
      }
      taskMap.put(randName, task);
    }

    Hashtable tempTasks = getTaskMap("TempTasks");
    tempTasks.put(randName, task);
    if (isVerboseTracing())
    {
      trace("cmu", tempTasks.size() + " temporary tasks cached.");
    }

    return randName;
  }

  /**
   * A true withLock passes the cmu directory as the lock directory; otherwise the read takes no
   * lock.
   */
  public static DataBinder readTaskFile(String dir, boolean withLock)
    throws ServiceException, DataException
  {
    String lockDir = null;
    if (withLock)
    {
      lockDir = getCmuDirectory();
    }
    return ProviderFileUtils.readFile(dir, "task.hda", lockDir);
  }

  /**
   * Turns a temp task into a saved task: it renames it, writes it under templates/, then moves it
   * from the TempTasks cache to SavedTasks under the new name. getTempTask also refreshes the
   * access time and evicts stale temp tasks before the move.
   */
  public static void saveTempTaskFile(String tempName, String taskName, boolean withLock)
    throws DataException, ServiceException
  {
    if (taskName == null)
    {
      throw new DataException("csCmuTaskNameMissing");
    }
    CmuTask tempTask = getTempTask(tempName);
    if (tempTask == null)
    {
      throw new ServiceException("!csCmuTaskMissing");
    }
    tempTask.setName(taskName);
    writeTaskDataToFile(tempTask, withLock);

    Hashtable savedTasks = getTaskMap("SavedTasks");
    Hashtable tempTasks = getTaskMap("TempTasks");

    savedTasks.put(taskName, tempTask);
    tempTasks.remove(tempName);
  }

  public static void writeTaskFile(String taskName, boolean withLock)
    throws DataException, ServiceException
  {
    if (taskName == null)
    {
      throw new DataException("csCmuTaskNameMissing");
    }

    CmuTask task = getSavedTask(taskName);
    if (task == null)
    {
      throw new ServiceException(LocaleUtils.encodeMessage("csCmuTaskNotFound", null, taskName));
    }

    writeTaskDataToFile(task, withLock);
  }

  /**
   * Writes into templates/<task name>/ after checking that the name stays inside templates/.
   */
  public static void writeTaskDataToFile(CmuTask task, boolean withLock)
    throws ServiceException, DataException
  {
    String dir = getCmuDirectory() + "templates/" + task.getName();
    checkPathInDirectory(getCmuDirectory() + "templates/", dir, task.getName());
    writeTaskDataToFileEx(dir, task, withLock);
  }

  public static void writeTaskDataToDirectory(String dir, CmuTask task, boolean withLock)
    throws ServiceException, DataException
  {
    writeTaskDataToFileEx(dir, task, withLock);
  }

  /**
   * Removes TaskSession from the task's own binder before writing, so session state is never
   * stored in task.hda. The write's timestamp is recorded on the task, so a following
   * checkAndLoadTask sees a match and keeps this object instead of rereading the file.
   */
  protected static void writeTaskDataToFileEx(String dir, CmuTask task, boolean withLock) throws ServiceException, DataException {
    if (task == null)
    {
      throw new DataException("!csCmuTaskMissing");
    }

    FileUtils.checkOrCreateDirectory(dir, 1);

    String lockDir = null;
    if (withLock)
    {
      lockDir = getCmuDirectory();
    }
    DataBinder binder = task.getTaskData();
    binder.removeLocal("TaskSession");
    long ts = ProviderFileUtils.writeFile(dir, "task.hda", binder, lockDir);
    task.setLastModified(ts);
  }

  /**
   * Rewrites directory/tasks.hda with drset as its "CmuItems" set; the recorded timestamp in
   * m_fileTsMap is not updated here.
   */
  public static void writeTaskDefToFile(String directory, DataResultSet drset) throws ServiceException {
    if (directory == null)
    {
      throw new ServiceException("csCmuDirectoryMissing");
    }

    FileUtils.checkOrCreateDirectory(directory, 1);

    DataBinder newBinder = new DataBinder(true);
    newBinder.addResultSet("CmuItems", drset);
    ResourceUtils.serializeDataBinder(directory, "tasks.hda", newBinder, true, false);
  }

  /**
   * Besides the bundle folder and row, drops the cached manifest, so a bundle with the same name
   * later reloads its own.
   */
  public static void removeBundle(String taskName)
    throws ServiceException, DataException
  {
    removeTaskEx(getCmuDirectory() + "bundles/", "BundleTasks", taskName);
    m_cmuBundleDefs.remove(taskName);

    trace("cmu", "bundleDefs: " + m_cmuBundleDefs);
    trace("cmu", "tasks: " + getTaskMap("BundleTasks"));
  }

  public static void removeTask(String taskName) throws ServiceException, DataException
  {
    removeTaskEx(getCmuDirectory() + "templates/", "SavedTasks", taskName);
  }

  /**
   * Order: validate the name and path, delete the row from the cached list, drop the cached task,
   * rewrite tasks.hda, delete the folder, then drop any temp copies made from this task. A name
   * absent from the list throws before anything is changed.
   */
  public static void removeTaskEx(String dir, String setName, String taskName)
    throws ServiceException, DataException
  {
    trace("cmu", "Removing task \"" + taskName + "\" from " + dir);
    if ((taskName == null) || (taskName.length() == 0))
    {
      throw new ServiceException("!csCmuBundleNameMissing");
    }

    String taskDir = dir + taskName + "/";
    checkPathInDirectory(dir, taskDir, taskName);

    DataResultSet taskSet = checkAndLoadSetEx(dir);

    if (taskSet.findRow(0, taskName) == null)
    {
      throw new ServiceException(LocaleUtils.encodeMessage("csCmuBundleDefNotFound", null, taskName));
    }
    taskSet.deleteCurrentRow();

    Hashtable tasks = getTaskMap(setName);
    tasks.remove(taskName);
    writeTaskDefToFile(dir, taskSet);

    trace("cmu", "Deleting dir \"" + taskDir + "\".");
    FileUtils.deleteDirectory(new File(taskDir), true);

    Hashtable taskMap = (Hashtable)m_taskToTempMap.remove(taskName);
    if (taskMap != null)
    {
      Hashtable tempTasks = getTaskMap("TempTasks");
      Enumeration e = taskMap.keys();
      while (e.hasMoreElements())
      {
        String tempKey = (String)e.nextElement();
        tempTasks.remove(tempKey);
      }
    }
  }

  public static Vector getActiveCmuActions()
  {
    return m_cmuWorkQueue;
  }

  /**
   * The first action into an empty queue becomes the latest right away, so getLatestCmuAction is
   * set before any pop.
   */
  public static void enqueueCmuAction(CmuAction action)
  {
    if (m_cmuWorkQueue.size() == 0)
    {
      m_latestAction = action;
    }
    m_cmuWorkQueue.addElement(action);
  }

  /**
   * The removed head becomes the latest action; on an empty queue nothing changes.
   */
  public static void popCmuAction()
  {
    if (m_cmuWorkQueue.size() > 0)
    {
      m_latestAction = ((CmuAction)m_cmuWorkQueue.elementAt(0));
      m_cmuWorkQueue.removeElementAt(0);
    }
  }

  public static CmuAction getLatestCmuAction()
  {
    return m_latestAction;
  }

  /**
   * Resolves to <zendatra dir>/cmu/<IDC_Name>/, ending in a slash so callers can append
   * "templates/" or "bundles/" directly.
   */
  public static String getCmuDirectory()
  {
    String dataDir = DirectoryLocator.getZendatraDir();
    String instance = SharedObjects.getEnvironmentValue("IDC_Name");

    return (FileUtils.directorySlashes(dataDir) + "cmu/" + instance + "/");
  }

  public static String getCmuBinaryDirectory()
  {
    String dataDir = DirectoryLocator.getSystemBaseDirectory("binary");
    String instance = SharedObjects.getEnvironmentValue("IDC_Name");

    return (FileUtils.directorySlashes(dataDir) + "cmu/" + instance + "/");
  }

  /**
   * Blank or whitespace-only names raise a DataException; names that fail the URL file-segment
   * check raise a ServiceException.
   */
  public static void validateTaskName(String taskName)
    throws ServiceException, DataException
  {
    if ((taskName == null) || (taskName.trim().isEmpty()))
    {
      throw new DataException("!csCmuTaskNameMissing");
    }
    if (Validation.checkUrlFileSegment(taskName) != 0)
    {
      throw new ServiceException(LocaleUtils.encodeMessage("csCmuTaskNameInvalidChar", null, taskName));
    }
  }

  /**
   * Reads bundles/tasks.hda straight from disk, not through the cache, adds or replaces the row
   * for the binder's TaskName, and writes the file back. An existing row is replaced only when
   * forceOverwrite is set; otherwise an exception is thrown.
   */
  public static void addExportToSet(DataBinder taskData, boolean forceOverwrite)
    throws ServiceException, DataException
  {
    String tmpDir = getCmuDirectory() + "bundles/";
    FileUtils.checkOrCreateDirectory(tmpDir, 1);

    String taskID = taskData.getLocal("TaskName");
    validateTaskName(taskID);
    trace("cmu", "Adding export \"" + taskID + "\"");

    DataBinder newBinder = new DataBinder(true);
    ResourceUtils.serializeDataBinder(tmpDir, "tasks.hda", newBinder, false, false);

    DataResultSet bundles = (DataResultSet)newBinder.getResultSet("CmuItems");
    if (bundles == null)
    {
      bundles = createResultSetWithFields(CmuTask.DEFAULT_TASK_FIELDS);
      newBinder.addResultSet("CmuItems", bundles);
    }
    Vector row = null;
    // findRow leaves a match as the current row, which the later deleteCurrentRow depends on.
    Vector previousRow = bundles.findRow(0, taskID);
    if ((previousRow != null) && (!(forceOverwrite)))
    {
      throw new ServiceException(LocaleUtils.encodeMessage("csCmuBundleAlreadyExists", null, taskID));
    }

    row = bundles.createEmptyRow();
    row.setElementAt(taskID, ResultSetUtils.getIndexMustExist(bundles, "TaskName"));
    row.setElementAt(taskData.getLocal("TaskDescription") + "", ResultSetUtils.getIndexMustExist(bundles, "TaskDescription"));

    String date = taskData.getLocal("TaskLastAction");
    if (date == null)
    {
      date = "";
    }
    int index = ResultSetUtils.getIndexMustExist(bundles, "TaskLastAction");
    row.setElementAt(date, index);

    if (previousRow != null)
    {
      bundles.deleteCurrentRow();
    }

    bundles.addRow(row);
    ResourceUtils.serializeDataBinder(tmpDir, "tasks.hda", newBinder, true, false);
  }

  /**
   * Stores an incrementing BuildCounter in the local data of bundles/tasks.hda; a missing or
   * unparsable value counts as 0, so the first call returns 1 and writes "1".
   */
  public static long getNextBuildCounter()
    throws ServiceException
  {
    String tmpDir = getCmuDirectory() + "bundles/";
    FileUtils.checkOrCreateDirectory(tmpDir, 1);

    DataBinder binder = new DataBinder(true);
    ResourceUtils.serializeDataBinder(tmpDir, "tasks.hda", binder, false, false);

    String counter = binder.getLocal("BuildCounter");
    long result = NumberUtils.parseLong(counter, 0L) + 1L;
    binder.putLocal("BuildCounter", result + "");

    ResourceUtils.serializeDataBinder(tmpDir, "tasks.hda", binder, true, false);

    return result;
  }

  /**
   * Evicts temp tasks whose last access is more than 1,200,000 ms (20 minutes) in the past, also
   * removing each from its template's entry in m_taskToTempMap.
   */
  protected static void cleanTempTaskCache()
  {
    Hashtable tempTasks = getTaskMap("TempTasks");
    Enumeration e = tempTasks.keys();
    while (e.hasMoreElements())
    {
      String key = (String)e.nextElement();
      CmuTask t = (CmuTask)tempTasks.get(key);
      if (t.getLastAccess() + 1200000L >= System.currentTimeMillis())
        continue;
      String taskName = t.getName();
      trace("cmu", "Deleting old task '" + taskName + "(" + key + ")");
      tempTasks.remove(key);

      Hashtable taskMap = (Hashtable)m_taskToTempMap.get(taskName);
      if (taskMap != null)
      {
        taskMap.remove(key);
      }
    }
  }

  protected static Hashtable getTaskMap(String name)
  {
    Hashtable taskMap = (Hashtable)m_allTasksMap.get(name);
    if (taskMap == null)
    {
      taskMap = new Hashtable();
      m_allTasksMap.put(name, taskMap);
    }
    return taskMap;
  }

  /**
   * Returns the cached manifest unless it is absent or manifest.hda's timestamp differs from the
   * recorded one; a reloaded binder is localized before it is cached.
   */
  public static DataBinder getBundleManifest(String bundleName)
    throws ServiceException
  {
    trace("cmu", "Getting manifest for \"" + bundleName + "\"");
    DataBinder binder = (DataBinder)m_cmuBundleDefs.get(bundleName);

    String bundlePath = getCmuDirectory() + "/bundles/" + bundleName + "/manifest.hda";
    checkPathInDirectory(getCmuDirectory() + "/bundles/", bundlePath, bundleName);
    File pFile = FileUtilsCfgBuilder.getCfgFile(bundlePath, "CMU", false);
    long ts = -2L;
    if (pFile.exists())
    {
      ts = pFile.lastModified();
    }

    if ((binder == null) || (ts != getLastModified(bundlePath)))
    {
      binder = ResourceUtils.readDataBinderFromPath(bundlePath);

      DataBinderLocalizer dbl = new DataBinderLocalizer(binder, new ExecutionContextAdaptor());
      dbl.localizeBinder(1);

      m_cmuBundleDefs.put(bundleName, binder);
      setLastModified(bundlePath, ts);
    }

    return binder;
  }

  /**
   * Canonical paths resolve "." and ".." segments, and requiring the separator after base also
   * rejects sibling folders that merely share its prefix; an IOException is reported as the same
   * invalid-name error.
   */
  private static void checkPathInDirectory(String dir, String path, String name)
    throws ServiceException
  {
    try
    {
      String base = new File(dir).getCanonicalPath();
      String target = new File(path).getCanonicalPath();
      if (!target.startsWith(base + File.separator))
      {
        throw new ServiceException(LocaleUtils.encodeMessage("csCmuTaskNameInvalidChar", null, name));
      }
    }
    catch (IOException e)
    {
      throw new ServiceException(LocaleUtils.encodeMessage("csCmuTaskNameInvalidChar", null, name));
    }
  }

  public static DataResultSet createResultSetWithFields(String[][] fieldDefs)
  {
    Vector finfo = new Vector();
    for (int i = 0; i < fieldDefs.length; ++i)
    {
      FieldInfo f = new FieldInfo();
      f.m_name = fieldDefs[i][0];
      if (fieldDefs[i][1].equals("date"))
      {
        f.m_type = 5;
      }
      finfo.addElement(f);
    }

    DataResultSet drset = new DataResultSet();
    drset.mergeFieldsWithFlags(finfo, 3);

    return drset;
  }

  /**
   * Copies the task, keeping its name when newName is null, registers the name in
   * templates/tasks.hda, writes the full data over the placeholder that registration wrote, and
   * returns the task as loaded back through the SavedTasks cache.
   */
  public static CmuTask copyTask(CmuTask task, String newName, boolean forceOverwrite)
    throws ServiceException, DataException
  {
    if (task == null)
    {
      throw new ServiceException(LocaleUtils.encodeMessage("csCmuTaskMissing", null));
    }

    CmuTask taskCopy = new CmuTask();
    taskCopy.copy(task);

    if (newName == null)
    {
      newName = task.getName();
    }
    taskCopy.setName(newName);

    addOrUpdateTaskInfo(taskCopy.getName(), taskCopy.getTaskData(), false, forceOverwrite);

    writeTaskDataToFile(taskCopy, false);

    return checkAndLoadSavedTask(taskCopy.getName());
  }

  /**
   * Returns the section's available items that the task has selected, with an added "item" column
   * holding each row's key. The key is built by joining the section primary-key fields with ":",
   * e.g. values "x" and "y" give "x:y", and this key is matched against the first column of the
   * task's section items.
   */
  public static DataResultSet getSelectedDisplayItems(boolean isImport, CmuTask task, String sectionID, Workspace ws, ExecutionContext ctx)
    throws DataException, ServiceException
  {
    CmuSection section = getCmuSection(sectionID);

    String sectionPrimaryKey = section.getSectionItemPrimaryKey();
    DataResultSet sectionSet = task.getSectionItems(sectionID);

    DataResultSet results = new DataResultSet();

    DataResultSet allItems = getTaskSectionInfoSet(isImport, task.getName(), sectionID, ws, ctx);
    if ((allItems == null) || (allItems.isEmpty()))
      return results;
    results.copyFieldInfo(allItems);

    FieldInfo f = new FieldInfo();
    f.m_name = "item";
    Vector newInfo = new Vector();
    newInfo.addElement(f);
    results.mergeFieldsWithFlags(newInfo, 3);

    String[] fields = StringUtils.makeStringArrayFromSequenceEx(sectionPrimaryKey, ':', '^', 0);
    FieldInfo[] fInfos = ResultSetUtils.createInfoList(allItems, fields, true);

    allItems.first();
    while (allItems.isRowPresent())
    {
      Properties props = allItems.getCurrentRowProps();
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < fInfos.length; ++i)
      {
        if (sb.length() > 0)
        {
          sb.append(":");
        }
        String val = allItems.getStringValue(fInfos[i].m_index);
        if (val == null)
        {
          val = "";
        }
        sb.append(val);
      }

      String str = sb.toString();

      props.put("item", str);

      if (sectionSet.findRow(0, str) != null)
      {
        Vector row = results.createRow(new PropParameters(props));

        results.addRow(row);
      }

      allItems.next();
    }

    return results;
  }

  /**
   * Returns null when there is no current row; otherwise it maps every field to its value, with
   * nulls stored as "".
   */
  public static Properties getDataResultSetCurrentRowProps(DataResultSet drset)
  {
    Vector values = drset.getCurrentRowValues();
    if (values == null)
    {
      return null;
    }

    Properties props = new Properties();

    int nfields = drset.getNumFields();
    for (int i = 0; i < nfields; ++i)
    {
      FieldInfo info = new FieldInfo();
      drset.getIndexFieldInfo(i, info);
      String val = drset.getStringValue(info.m_index);
      if (val == null)
      {
        val = "";
      }
      props.put(info.m_name, val);
    }

    return props;
  }

  /**
   * Version 7 and later follow the server-wide verbose flag; older versions use the TraceIsVerbose
   * setting read by initTracing.
   */
  public static boolean isVerboseTracing()
  {
    if (!(m_tracingInit))
    {
      initTracing();
    }

    if (m_hasTracing)
    {
      return SystemUtils.m_verbose;
    }
    return m_isVerbose;
  }

  public static void trace(String section, String msg)
  {
    if (!(m_tracingInit))
    {
      initTracing();
    }

    if (m_hasTracing)
      try
      {
        if (m_useReport)
        {
          // Report.trace takes a third, throwable argument, passed here as null; the second array
          // carries an instance of each parameter type next to the values.
          m_traceImpl.invokeRawWithTypes("trace", new Object[] { section, msg, null }, new Object[] { section, new String(), new Throwable() });
        }
        else
          m_traceImpl.invoke("trace", new Object[] { section, msg });
      }
      catch (Exception e)
      {
        SystemUtils.dumpException("cmu", e);
      }
    else if (m_traceSections.get(section) != null)
      System.out.println(msg);
  }

  public static void traceException(String section, Throwable t)
  {
    if (!(m_tracingInit))
    {
      initTracing();
    }

    if (m_hasTracing) {
      SystemUtils.dumpException(section, t);
    }
    else if (m_traceSections.get(section) != null)
    {
      StringWriter s = new StringWriter();
      PrintWriter p = new PrintWriter(s);
      t.printStackTrace(p);
      p.flush();

      StringBuffer buf = new StringBuffer();
      buf.append(s.toString());
      System.out.println(buf.toString());
    }
  }

  /**
   * Major version below 7 uses the TraceSectionsList and TraceIsVerbose settings with stdout
   * output; 7.0 to 7.2 trace through SystemUtils, and 7.3 or later through Report. If creating the
   * helper fails, m_tracingInit stays false, so the next trace call tries again.
   */
  protected static synchronized void initTracing()
  {
    if (m_tracingInit)
    {
      return;
    }

    String version = getProductVersionInfo();
    int[] vInfo = SystemUtils.parseVersion(version);

    if (vInfo[0] < 7)
    {
      m_hasTracing = false;
      m_isVerbose = SharedObjects.getEnvValueAsBoolean("TraceIsVerbose", false);

      String traceSections = SharedObjects.getEnvironmentValue("TraceSectionsList");
      Vector v = StringUtils.parseArray(traceSections, ',', '^');
      m_traceSections = new Hashtable();
      for (int i = 0; i < v.size(); ++i)
      {
        String section = (String)v.elementAt(i);
        System.out.println("Setting tracing section: " + section);
        m_traceSections.put(section.trim(), section);
      }

      m_tracingInit = true;
    }
    else
    {
      try
      {
        if ((vInfo[0] == 7) && (vInfo[1] < 3))
        {
          m_traceImpl = ClassHelperUtils.createClassHelper("zendatra.common.SystemUtils");
        }
        else
        {
          m_traceImpl = ClassHelperUtils.createClassHelper("zendatra.common.Report");
          m_useReport = true;
        }
        m_tracingInit = true;
      } catch (ServiceException s) {
        SystemUtils.error(s, LocaleUtils.encodeMessage("csCmuErrorInitializingTracing", null));
      }
    }
  }

  /**
   * Counts the task's items in secName plus those of all its descendant sections, e.g. 2 own items
   * and one child with 3 gives 5; an empty name counts 0.
   */
  public static int getSectionItemCount(CmuTask task, String secName) {
    int numItems = 0;
    if ((secName == null) || (secName.length() == 0))
    {
      return 0;
    }

    DataResultSet taskSectionSet = task.getSectionItems(secName);
    if (taskSectionSet != null)
    {
      numItems = taskSectionSet.getNumRows();
    }

    DataResultSet childSet = getChildrenSectionSet(secName);
    childSet.first();
    while (childSet.isRowPresent())
    {
      String id = ResultSetUtils.getValue(childSet, "CmuSectionID");
      numItems += getSectionItemCount(task, id);
      childSet.next();
    }

    return numItems;
  }

  /**
   * Appends without checking for duplicates; the section's set is created on first use.
   */
  public static void addRestrictedItem(String section, String item)
  {
    DataResultSet drset = (DataResultSet)m_restrictedItemData.getResultSet(section);
    if (drset == null)
    {
      drset = new DataResultSet(new String[] { "item" });
      m_restrictedItemData.addResultSet(section, drset);
    }
    Vector v = new Vector();
    v.addElement(item);
    drset.addRow(v);
  }

  /**
   * False for any section that never had an item added.
   */
  public static boolean isRestrictedItem(String section, String item)
  {
    boolean result = false;
    DataResultSet drset = (DataResultSet)m_restrictedItemData.getResultSet(section);
    if (drset != null)
    {
      result = drset.findRow(0, item) != null;
    }

    return result;
  }

  public static Object idcVersionInfo(Object arg) {
    return "releaseInfo=dev,releaseRevision=$Rev: 175379 $";
  }
}
