/*
 * Handles CMU task and bundle requests: each public method reads request values from m_binder,
 * calls CmuManager to load, change or run tasks, and puts result sets or local values back into
 * m_binder. A working copy of a task is kept as a temp task keyed by a session name.
 * getOrCreateTempTask creates or finds it and writes that name back as TaskSession so later
 * requests can send it again. Those requests edit section selections and action options, then
 * saveTask stores the copy or createCmuAction runs it on its own thread. getCmuBundleFile streams
 * a zip and sets m_sentResponse, which doResponse checks so no second response is sent.
 */
package cmu;

import zendatra.common.ClassHelper;
import zendatra.common.DataStreamWrapper;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.Validation;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSetUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;
import zendatra.zip.ZipFunctions;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CmuService extends Service
{
  /**
   * Set to true only by getCmuBundleFile, just before it streams the zip; doResponse reads it to
   * skip the normal response.
   */
  public boolean m_sentResponse = false;

  /**
   * Loads the list of all export tasks.
   */
  public void loadAllCmuExportTasks() throws ServiceException, DataException
  {
    String localName = "CmuTasks";
    // When the action has a parameter, the first one replaces the default result set name
    // "CmuTasks".
    if (m_currentAction.m_params.size() >= 1)
    {
      localName = m_currentAction.getParamAt(0);
    }
    DataResultSet tasks = CmuManager.checkAndLoadTasks();
    m_binder.addResultSet(localName, tasks);
  }

  /**
   * Loads the list of all bundles.
   */
  public void loadBundleSet() throws ServiceException, DataException
  {
    // Same naming rule as loadAllCmuExportTasks: the first action parameter, if present, replaces
    // "CmuBundles".
    String localName = "CmuBundles";
    if (m_currentAction.m_params.size() >= 1)
    {
      localName = m_currentAction.getParamAt(0);
    }
    DataResultSet bundles = CmuManager.checkAndLoadBundleDef();
    m_binder.addResultSet(localName, bundles);
  }

  /**
   * Loads task info for a particular task.
   */
  public void loadCmuTaskInfo() throws ServiceException, DataException
  {
    // Only an edit request fills the binder; when isEdit is missing or false the method does
    // nothing, so an add form starts empty.
    boolean isEdit = StringUtils.convertToBool(m_binder.getLocal("isEdit"),
      false);
    if (isEdit)
    {
      // Checked for null here so a missing name gives a specific error instead of the generic
      // missing-value failure of get().
      String taskName = m_binder.getAllowMissing("TaskName");
      if (taskName == null)
      {
        throw new DataException("!csCmuTaskNameRequired");
      }

      CmuTask task = CmuManager.getSavedTask(taskName);
      if (task == null)
      {
        throw new ServiceException(LocaleUtils.encodeMessage(
          "csCmuTaskNotFound", null, taskName));
      }
      DataBinder taskData = task.getTaskData();
      // Copies the saved task's local values into the request's local data so the edit form is
      // pre-filled from the stored task.
      DataBinder.mergeHashTables(m_binder.getLocalData(), 
        taskData.getLocalData());
    }
  }

  public void addEditCmuTaskInfo() throws ServiceException, DataException
  {
    CmuManager.trace("cmu", "addEditCmuExportTask");
    String taskName = m_binder.get("TaskName");
    // A non-zero result from checkUrlFileSegment means the name failed the check, and it is
    // rejected before any file work uses it.
    if (Validation.checkUrlFileSegment(taskName) != 0)
    {
      throw new ServiceException(LocaleUtils.encodeMessage(
        "csCmuTaskNameInvalidChar", null, taskName));
    }

    boolean isEdit = StringUtils.convertToBool(m_binder.getLocal("isEdit"),
      false);
    //lock the CMU directory while the task info is updated
    String cmuDir = CmuManager.getCmuDirectory();
    // Prepares (and creates if needed) the CMU directory for locking; reserveDirectory needs that
    // before it can lock it.
    FileUtils.checkOrCreateDirectoryPrepareForLocks(cmuDir, 0, true);
    // The reserve must be paired with the release in the finally block; otherwise the directory
    // would stay locked after a failed write.
    FileUtils.reserveDirectory(cmuDir, true);
    try
    {
      CmuManager.trace("cmu", (isEdit ? "Editing " : "Adding ") + taskName);
      CmuManager.addOrUpdateTaskInfo(taskName, m_binder, isEdit, false);
    } catch (Exception e)
    {
      // Every failure, checked or not, is rethrown as a ServiceException, and the finally block
      // still releases the lock.
      throw new ServiceException(e);
    }
    finally
    {
      FileUtils.releaseDirectory(cmuDir, true);
    }
  }

  public void deleteBundle() throws ServiceException, DataException
  {
    String taskName = m_binder.get("TaskName");
    // The same name check as in addEditCmuTaskInfo runs before the name reaches removeBundle.
    if (Validation.checkUrlFileSegment(taskName) != 0)
    {
      throw new ServiceException(LocaleUtils.encodeMessage(
        "csCmuTaskNameInvalidChar", null, taskName));
    }
    CmuManager.removeBundle(taskName);
  }

  public void deleteTask() throws ServiceException, DataException
  {
    String taskName = m_binder.get("TaskName");
    // The same name check runs before the name reaches removeTask.
    if (Validation.checkUrlFileSegment(taskName) != 0)
    {
      throw new ServiceException(LocaleUtils.encodeMessage(
        "csCmuTaskNameInvalidChar", null, taskName));
    }
    CmuManager.removeTask(taskName);
  }

  /**
   * Loads the section items of a task. The returned resultset has a
   * SectionSelected column to indicate which rows are selected.
   */
  public void getTaskSectionItems() throws ServiceException, DataException
  {
    // Flow: find or create the temp task, copy its values into the binder, then list every item of
    // the requested section and mark the ones this task has selected.
    boolean isImport = StringUtils.convertToBool(m_binder.getAllowMissing("isImport"), false);
    CmuManager.trace("cmu", "IsImport = " + m_binder.getAllowMissing("isImport"));
    String sessionName = m_binder.getAllowMissing("TaskSession");
    String taskName = m_binder.getAllowMissing("TaskName");
    CmuManager.trace("cmu", "Using TaskName=" + taskName + "(" + sessionName + ")");
    CmuTask task = getOrCreateTempTask(sessionName, taskName, isImport);

    if (task == null)
    {
      throw new ServiceException("!csCmuTaskDoesNotExist");
    }

    //merge the task data into the binder
    Properties props = (Properties) task.m_data.getLocalData().clone();
    props.remove("TaskName");
    props.remove("TaskSession");
    DataBinder.mergeHashTables(m_binder.getLocalData(), props);

    String sectionID = m_binder.getAllowMissing("SectionID");
    // With no SectionID, only the task values are merged; no item set and no custom include are
    // returned.
    if (sectionID == null || sectionID.length() == 0)
    {
      CmuManager.trace("cmu", "SectionID empty, cannot retrieve section items.");
    } else
    {
      CmuSection section = CmuManager.getCmuSection(sectionID);
      if (section == null)
      {
        throw new ServiceException(LocaleUtils.encodeMessage(
          "csCmuSectionDoesNotExist", null, sectionID));
      }
      String sectionPrimaryKey = section.getSectionItemPrimaryKey();
      m_binder.putLocal("SectionPrimaryKey", sectionPrimaryKey);

      //retrieve all the items in this section, selected or not
      DataResultSet allItems = CmuManager.getTaskSectionInfoSet(isImport,taskName, sectionID,
        m_workspace, this);
      if (allItems != null)
      {
        CmuManager.trace("cmu", sectionID + " returned " + allItems.getNumRows() + " items.");
        // The section's primary key names one or more columns separated by ':' with '^' as escape.
        // For a key "A:B" and a row with A=x and B=7, the loop below builds "x:7".
        Vector keyParts = StringUtils.parseArray(sectionPrimaryKey, ':', '^');
        int keyPartLen = keyParts.size();

        //use the section selected table to find selected rows
        DataResultSet taskSectionSet = task.getSectionItems(sectionID);
        DataResultSet resultSet = new DataResultSet();
        // The output is built in a new result set filled from allItems, so the extra column is
        // added to this set.
        resultSet.copy(allItems);

        Vector finfo = ResultSetUtils.createFieldInfo(new String[]
        {
          "SectionSelected"
        }, 30);
        resultSet.mergeFieldsWithFlags(finfo, 3);
        // Only matching rows get "1"; other rows keep the new column's default value.
        int index = ResultSetUtils.getIndexMustExist(resultSet, "SectionSelected");
        resultSet.first();
        while (resultSet.isRowPresent())
        {
          String key = "";
          // The key must be built the same way as in selectAllSectionItems, which stores keys in
          // the same ':'-joined form, or findRow will never match.
          for (int i = 0; i < keyPartLen; ++i)
          {
            if (key.length() > 0)
            {
              key = key + ":";
            }
            key = key + ResultSetUtils.getValue(resultSet, (String) keyParts.elementAt(i));
          }
          //we found a matching task section item
          if (taskSectionSet != null && taskSectionSet.findRow(0, key) != null)
          {
            resultSet.setCurrentValue(index, "1");
          }
          resultSet.next();
        }

        CmuManager.trace("cmu", "Returning " + resultSet.getNumRows() + " items");
        String localName = "SectionItems";
        // The first action parameter, if present, replaces the result set name "SectionItems".
        if (m_currentAction.m_params.size() >= 1)
        {
          localName = m_currentAction.getParamAt(0);
        }
        m_binder.addResultSet(localName, resultSet);
      }
      //pass the section's custom include name on to the binder
      String includeName = section.getProperty("CmuSectionCustomInclude");
      // Runs even when no item set was returned, as long as the section defines a non-empty
      // include.
      if (includeName != null && includeName.length() > 0)
      {
        m_binder.putLocal("CustomSectionInclude", includeName);
      }
    }
  }

  public void getTaskSectionChildren() throws ServiceException, DataException
  {
    String sectionID = m_binder.getAllowMissing("SectionID");
    boolean isRoot = false;
    // A missing or empty SectionID means the top level, so root sections are listed instead of
    // children.
    if (sectionID == null || sectionID.length() == 0)
    {
      isRoot = true;
    }
    DataResultSet childSet = null;
    if (isRoot)
    {
      childSet = CmuManager.getRootSectionSet();
    } else
    {
      childSet = CmuManager.getChildrenSectionSet(sectionID);
    }
    if (childSet != null)
    {
      String childSetName = "SectionChildren";
      if (m_currentAction.m_params.size() >= 1)
      {
        childSetName = m_currentAction.getParamAt(0);
      }
      //we have to pass back the itemcount in for each child section
      boolean isImport = StringUtils.convertToBool(m_binder.getAllowMissing("isImport"), false);
      String sessionName = m_binder.getAllowMissing("TaskSession");
      String taskName = m_binder.getAllowMissing("TaskName");
      CmuTask task = getOrCreateTempTask(sessionName, taskName, isImport);
      if (task == null)
      {
        throw new ServiceException(LocaleUtils.encodeMessage(
          "!csCmuTaskDoesNotExist", null, taskName));
      }
      childSet.first();
      while (childSet.isRowPresent())
      {
        String id = ResultSetUtils.getValue(childSet, "CmuSectionID");
        int numItems = CmuManager.getSectionItemCount(task, id); 
        // Each child's selection count goes into its own local value; for example child "S2" with
        // 4 selected items gives "S2:count" = "4".
        m_binder.putLocal(id + ":count", numItems + "");
        childSet.next();
      }
      m_binder.addResultSet(childSetName, childSet);
    }
  }

  public void updateTaskSectionItems() throws ServiceException, DataException
  {
    // The list is comma-separated with '^' as escape. Each entry is a key in the ':'-joined form
    // used by getTaskSectionItems, encoded HTTP-header style.
    String sectionItemListStr = m_binder.get("sectionItemList");
    Vector sectionItemList = StringUtils.parseArray(sectionItemListStr, ',', 
	  '^');

    // TaskName is required here through get(), while TaskSession may be missing, in which case a
    // new temp task is created.
    String taskName = m_binder.get("TaskName");
    String sessionName = m_binder.getAllowMissing("TaskSession");
    boolean isImport = StringUtils.convertToBool(m_binder.getAllowMissing("isImport"), false);
    CmuTask task = getOrCreateTempTask(sessionName, taskName, isImport);

    if (CmuManager.isVerboseTracing())
    {
      CmuManager.trace("cmu", "TaskName: " + taskName);
      CmuManager.trace("cmu", "Session: " + sessionName);
      CmuManager.trace("cmu", "Updated items: " + sectionItemListStr);
    }

    String redirect = m_binder.getAllowMissing("RedirectUrl2");
    // A non-empty RedirectUrl2 becomes RedirectUrl; this happens even when no SectionID is given.
    if (redirect != null && redirect.length() > 0)
    {
      m_binder.putLocal("RedirectUrl", redirect);
    }

    String sectionID = m_binder.getAllowMissing("SectionID");
    // Without a SectionID nothing is stored, but the temp task has still been found or created.
    if (sectionID != null && sectionID.length() != 0)
    {
      //make sure CMU section is defined
      CmuSection section = CmuManager.getCmuSection(sectionID);
      if (section == null)
      {
        throw new ServiceException("!csCmuSectionDoesNotExist");
      }
      DataResultSet newSet = new DataResultSet(new String[]
      {
        "item"
      });
      for (int i = 0; i < sectionItemList.size(); ++i)
      {
        String id = (String) sectionItemList.elementAt(i);
        try
        {
          // Any decoding error stops the whole update, so no items are stored for the section.
          id = StringUtils.decodeHttpHeaderStyle(id);
        } catch (Exception e)
        {
          throw new ServiceException(e);
        }

        if (CmuManager.isVerboseTracing())
        {
          CmuManager.trace("cmu", "Item: " + id);
        }

        Vector row = new Vector();
        row.addElement(id);
        newSet.addRow(row);
      }
      m_binder.putLocal("SectionPrimaryKey", section.getSectionItemPrimaryKey());
      // The section's selection becomes exactly the submitted list; an empty list stores an empty
      // set.
      task.addSection(sectionID, newSet);
    }
  }

  public void selectAllSectionItems() throws ServiceException, DataException
  {
    String taskName = m_binder.get("TaskName");
    String sessionName = m_binder.getAllowMissing("TaskSession");
    boolean isImport = StringUtils.convertToBool(m_binder.getAllowMissing("isImport"), false);
    // isUnselect switches the method from selecting every item to clearing every selection in the
    // chosen sections.
    boolean isUnselect = StringUtils.convertToBool(m_binder.getAllowMissing("isUnselect"), false);
    
    String targetSection = m_binder.getAllowMissing("SectionID");
    DataResultSet sections = new DataResultSet();
    // With a SectionID the work covers that section and the set returned for its children. Without
    // one it covers every section in the shared ActiveCmuSections table.
    if (targetSection != null && targetSection.length() > 0)
    {
      sections = CmuManager.getAllChildrenSectionSet(targetSection);
      CmuSection pSection = CmuManager.getCmuSection(targetSection);
      // A row built from the target section's own properties is added so the target section itself
      // is processed along with the rows for its children.
      sections.addRow(sections.createRow(new PropParameters(
        pSection.m_sectionProps)));
    } else
    {
      sections = SharedObjects.getTable("ActiveCmuSections");
    }

    CmuTask task = getOrCreateTempTask(sessionName, taskName, isImport);

    if (CmuManager.isVerboseTracing())
    {
      CmuManager.trace("cmu", "TaskName: " + taskName);
      CmuManager.trace("cmu", "Session: " + sessionName);
    }

    sections.first();
    while (sections.isRowPresent())
    {
      String sectionID = ResultSetUtils.getValue(sections, "CmuSectionID");
      CmuSection section = CmuManager.getCmuSection(sectionID);
      
      // Section IDs with no defined CmuSection are skipped.
      if (section != null)
      {
        String sectionPrimaryKey = section.getSectionItemPrimaryKey();
        //put an empty resultset into section tables
        DataResultSet items = new DataResultSet(new String[]
        {
          "item"
        });
        // Select mode stores the key of every available item. Unselect mode stores the empty set
        // built above.
        if (isUnselect == false)
        {
          DataResultSet drset = CmuManager.getTaskSectionInfoSet(isImport, taskName, sectionID,
	        m_workspace, this);
	  //there is nothing so we ignore that section
	  if (drset != null && drset.isEmpty() == false)
	  {
	    drset.first();
	    while (drset.isRowPresent())
	    {
	      String key = "";
	      Vector row = new Vector();
	      Vector v = StringUtils.parseArray(sectionPrimaryKey, ':', '^');
	      for (int i = 0; i < v.size(); ++i)
	      {
	        if (key.length() > 0)
	        {
	          key = key + ":";
	        }
	        // Keys are joined with ':' in primary-key column order, the same form
	        // getTaskSectionItems matches against.
	        key = key + ResultSetUtils.getValue(drset,
	          (String) v.elementAt(i));
	      }
	      row.addElement(key);
	      items.addRow(row);
	      drset.next();
	    }
	    task.addSection(sectionID, items);
	  }
        }else
        {
          task.addSection(sectionID, items);
        }
      }
      sections.next();
    }
  }

  public void updateCmuActionOptions() throws ServiceException, DataException
  {
    // Each option in the shared CmuActionOptions table is read from the request and copied into
    // the temp task's data.
    String sectionID = m_binder.getAllowMissing("SectionID");
    String taskName = m_binder.get("TaskName");
    String sessionName = m_binder.getAllowMissing("TaskSession");
    boolean isImport = StringUtils.convertToBool(m_binder.getAllowMissing("isImport"), false);
    
    // These are the sections that non-global options are copied to: the target section's children
    // when a SectionID is given, otherwise all active sections.
    DataResultSet sectionSet = null;
    if (sectionID != null && sectionID.length() > 0)
    {
      sectionSet = CmuManager.getAllChildrenSectionSet(sectionID);
    } else
    {
      sectionSet = SharedObjects.getTable("ActiveCmuSections");
    }

    CmuTask task = getOrCreateTempTask(sessionName, taskName, isImport);

    DataResultSet actionOptions = SharedObjects.getTable("CmuActionOptions");
    actionOptions.first();
    while (actionOptions.isRowPresent())
    {
      String key = ResultSetUtils.getValue(actionOptions, "cmuActionOptionKey");
      String secStr = ResultSetUtils.getValue(actionOptions, "cmuActionOptionScopeSections");
      String secScope = ResultSetUtils.getValue(actionOptions, "cmuActionOptionScope");
      Vector secV = null;
      Hashtable sections = null;
      if (secStr != null && secStr.length() > 0)
      {
        secV = StringUtils.parseArray(secStr, ',', '^');
        // Used only as a set of section IDs; the " " value is a placeholder, and only the presence
        // of the key is checked.
        sections = new Hashtable();
        for (int i = 0; i < secV.size(); ++i)
        {
          sections.put(secV.elementAt(i), " ");
        }
      }

      // With SectionID "S1" and option key "opt", the request value is read from "S1.opt" and
      // stored under the same name.
      String sectionKey = key;
      if (sectionID != null && sectionID.length() > 0)
      {
        sectionKey = sectionID + "." + sectionKey;
      }
      String val = m_binder.getAllowMissing(sectionKey);
      // Missing or empty values are not written, so an option set by an earlier request keeps its
      // stored value.
      if (val != null && val.length() > 0)
      {
        task.m_data.putLocal(sectionKey, val);
      }

      //if it is not global, we make sure we duplicate the data to all the section keys
      if (secScope.equals("global") == false)
      {
        sectionSet.first();
        while (sectionSet.isRowPresent())
        {
          String secName = ResultSetUtils.getValue(sectionSet, "CmuSectionID");
          // we have to make sure the section name is in the section list or the option scope is all
          if ((sections == null || sections.get(secName) != null) && val != null && val.length() > 0)
          {
            task.m_data.putLocal(secName + "." + key, val);
          }
          sectionSet.next();
        }
      }
      actionOptions.next();
    }
  }


  public void saveTask() throws ServiceException, DataException
  {
    CmuTask task = null;
    String taskName = m_binder.get("TaskName");
    String sessionName = m_binder.getAllowMissing("TaskSession");
    // Without a session, the saved task is written back as it is. With a session, the temp task's
    // contents are saved under TaskName.
    if (sessionName == null || sessionName.length() == 0)
    {
      CmuManager.trace("cmu", "Saving " + taskName);
      task = CmuManager.getSavedTask(taskName);
      if (task == null)
      {
        throw new ServiceException(LocaleUtils.encodeMessage(
          "csCmuTaskNotFound", null, taskName));
      }
      CmuManager.writeTaskDataToFile(task, false);
    } else
    {
      CmuManager.trace("cmu", "Saving " + sessionName + " to " + taskName);
      CmuManager.saveTempTaskFile(sessionName, taskName,
        false);
    }
  }

  public void getCmuBundleFile() throws ServiceException, DataException
  {
    String taskName = m_binder.get("TaskName");
    // A name that is blank after trimming is rejected before the name check and before the path is
    // built.
    if (taskName == null || taskName.trim().isEmpty() == true)
    {
      throw new DataException("!csCmuTaskNameRequired");
    }

    if (Validation.checkUrlFileSegment(taskName) != 0)
    {
      throw new ServiceException(LocaleUtils.encodeMessage(
        "csCmuTaskNameInvalidChar", null, taskName));
    }

    String fileName = taskName + ".zip";
    // For task "T1" the path is the CMU binary directory followed by "bundles/T1/T1.zip", the
    // place cmuUploadBundle copies uploaded zips to.
    String filePath = CmuManager.getCmuBinaryDirectory() + 
      "bundles/" + taskName + "/" + fileName;

    // Set before streaming so that doResponse does not send a second, normal response after the
    // file.
    m_sentResponse = true;
    // Turns on a condition that suppresses the cache-control header for this download.
    setConditionVar("SuppressCacheControlHeader", true);
    DataStreamWrapper streamWrapper = new DataStreamWrapper(filePath, 
      fileName, "application/zip");
    m_httpImplementor.sendStreamResponse(m_binder, streamWrapper);
  }

  /**
   * Builds the preview of a task. The selected items of each section are
   * added as a resultset named after the section ID with the suffix "_items".
   */
  public void createCmuActionPreview() throws ServiceException, DataException
  {
    CmuTask task = null;
    String taskName = m_binder.get("TaskName");
    String sessionName = m_binder.getAllowMissing("TaskSession");
    boolean isImport = StringUtils.convertToBool(m_binder.getAllowMissing("isImport"), false);
    
    // Only a missing TaskSession uses the stored task: the bundle task for an import or the saved
    // task otherwise. Any other value, even an empty one, is looked up as a temp task.
    if (sessionName == null)
    {
      if (isImport == true)
      {
        task = CmuManager.checkAndLoadBundleTask(taskName);
      } else
      {
        task = CmuManager.getSavedTask(taskName);
      }
    } else
    {
      task = CmuManager.getTempTask(sessionName);
    }
    if (task == null)
    {
      throw new ServiceException(LocaleUtils.encodeMessage(
        "csCmuTaskNotFound", null, taskName));
    }
    DataResultSet sectionList = task.getSectionList();
    sectionList.first();
    while (sectionList.isRowPresent())
    {
      // For section "S1" the selected items are returned as result set "S1_items".
      String sectionID = ResultSetUtils.getValue(sectionList, "SectionID");
      DataResultSet drset = CmuManager.getSelectedDisplayItems(isImport, task, 
	sectionID, m_workspace, this);
      m_binder.addResultSet(sectionID + "_items", drset);
      sectionList.next();
    }
    String customActionName = m_binder.getLocal("customActionName");
    // When the request has no customActionName, the task's stored value is removed so it is not
    // merged back into the binder below.
    if (customActionName == null)
    {
      task.m_data.removeLocal("customActionName");
    }
    // now merge all the key-values from both binders
    Properties props = (Properties) task.m_data.getLocalData().clone();
    props.remove("TaskName");
    props.remove("TaskSession");
    DataBinder.mergeHashTables(m_binder.getLocalData(), props);
    m_binder.addResultSet("TaskSections", task.getSectionSet());
  }

  public void createCmuAction() throws ServiceException, DataException
  {
    CmuTask task = null;
    boolean isImport = StringUtils.convertToBool(m_binder.getAllowMissing("isImport"), false);
    CmuManager.trace("cmu", "Starting " + (isImport ? "import." : "export."));
    // The session name is used to find the temp task. Only when it is missing or empty is TaskName
    // used to load a bundle (import) or saved task (export).
    String taskName = m_binder.getAllowMissing("TaskSession");
    if (taskName == null || taskName.length() == 0)
    {
      taskName = m_binder.get("TaskName");
      if (isImport == true)
      {
        task = CmuManager.checkAndLoadBundleTask(taskName);
      } else
      {
        task = CmuManager.getSavedTask(taskName);
      }
    } else
    {
      task = CmuManager.getTempTask(taskName);
    }
    if (task == null)
    {
      throw new ServiceException(LocaleUtils.encodeMessage(
        "csCmuTaskNotFound", null, taskName));
    }

    //create task data based off both task and section data
    CmuTaskActionData data = new CmuTaskActionData();
    data.init(isImport, task, m_binder);
    CmuAction ca = new CmuAction();
    ca.init(data, m_workspace, this);
    //prefix the thread name with Cmu-
    ca.setName("Cmu-" + ca.getName());
    // The action runs on its own thread and is queued for lookup, so this request returns without
    // waiting for the run to finish.
    ca.start();
    CmuManager.enqueueCmuAction(ca);
  }

  /**
   * retrieves latest tasks action and load section events
   *
   */
  public void loadActiveCmuActionEvents() throws ServiceException, DataException
  {
    // Nothing is added to the binder when no action has been queued.
    CmuAction t = CmuManager.getLatestCmuAction();
    if (t != null)
    {
      // A shallow clone of the event set is handed to the binder, not the action's own set.
      DataResultSet taskEvents = t.m_actionData.getAllSectionEvents().shallowClone();
      m_binder.addResultSet("ActiveCmuActions", taskEvents);
      m_binder.putLocal("actionID", t.m_actionData.m_actionID);
    }
  }

  public void loadCmuActionEvents() throws DataException, ServiceException
  {
    // actionID names the result set in actionhistory.hda that holds that action's events.
    String actionID = m_binder.get("actionID");
    String cmuDir = CmuManager.getCmuDirectory();
    DataBinder historyBinder = new DataBinder();
    // The history file in the CMU directory is read into a new binder on each call.
    ResourceUtils.serializeDataBinder(cmuDir, "actionhistory.hda", historyBinder,
      false, false);
    DataResultSet drset = (DataResultSet) historyBinder.getResultSet(actionID);
    m_binder.addResultSet("ActionEventSet", drset);
  }

  public void loadCmuActionHistory() throws DataException, ServiceException
  {
    String cmuDir = CmuManager.getCmuDirectory();
    DataBinder historyBinder = new DataBinder();
    ResourceUtils.serializeDataBinder(cmuDir, "actionhistory.hda", historyBinder,
      false, false);
    DataResultSet drset = (DataResultSet) historyBinder.getResultSet("History");
    //filter by source ID if it is specified
    String key = "SourceID";
    String sourceID = m_binder.getAllowMissing(key);
    // When SourceID is given, only History rows whose SourceID matches are returned; otherwise the
    // full history is returned.
    if (sourceID != null && sourceID.length() > 0)
    {
      DataResultSet newSet = new DataResultSet();
      newSet.copySimpleFiltered(drset, key, sourceID);
      drset = newSet;
    }
    m_binder.addResultSet("History", drset);
  }

  /**
   * handles the upload of a bundle file into the CMU directories
   * as well as the corresponding setup for import.
   *
   */
  public void cmuUploadBundle() throws ServiceException, DataException
  {
    // Only the first uploaded temp file is used as the bundle zip.
    Vector v = m_binder.getTempFiles();
    
    if (v.size() <= 0)
    {
      String msg = LocaleUtils.encodeMessage("csCmuUploadFileNotFound", null);
      throw new ServiceException(msg);
    }
    String fileName = (String) v.elementAt(0);
    if (fileName == null || fileName.length() == 0)
    {
      String msg = LocaleUtils.encodeMessage("csCmuFileNameError", null);
      throw new ServiceException(msg);
    }
    String bundleFileName = m_binder.get("bundleName");    
    // For an uploaded name "C:\dir\my.bundle.zip", slashes are normalised, the last path segment
    // "my.bundle.zip" is kept and the last extension is cut, giving "my.bundle". A name whose only
    // dot is its first character stays as it is.
    String bundleName = FileUtils.getName(FileUtils.fileSlashes(bundleFileName));
    //remove file extension from name
    int index = bundleName.lastIndexOf(".");
    if(index > 0)
    {
      bundleName = bundleName.substring(0, index);
    }

    // Filled by readZipFile with entry names mapped to ZipEntry objects; used for the checks below
    // and for tracing.
    Hashtable zipContents = new Hashtable();

    try
    {
      CmuManager.trace("cmu", m_binder.getAllowMissing("forceBundleOverwrite"));
      CmuManager.trace("cmu", m_binder.getAllowMissing("createExportTemplate"));
      boolean forceOverwrite = StringUtils.convertToBool(m_binder.getAllowMissing("forceBundleOverwrite"), false);
      ZipFile zipFile = ZipFunctions.readZipFile(fileName, zipContents);
      DataBinder manifestData = null;
      try
      {
        Set<String> entries = zipContents.keySet();
        for (String entryName : entries)
        {
          // Every entry name is checked before anything is extracted, and one with a "../" or
          // "..\" step fails the whole upload.
          if (entryName.contains("../") || entryName.contains("..\\"))
          {
            throw new ServiceException(LocaleUtils.encodeMessage(
              "!csCmuZipInvalidFile", null, entryName));
          }
        }

        // Check for manifest.hda
        ZipEntry manifest = (ZipEntry) zipContents.get("manifest.hda");
        if (manifest == null)
        {
          String msg = LocaleUtils.encodeMessage("csCmuManifestMissing", null);
          throw new DataException(msg);
        }
        manifestData = ZipFunctions.extractFileAsDataBinder(zipFile,
          manifest, null);
      }
      finally
      {
        // Closes the zip even when a check fails; the manifest has already been read into
        // manifestData by then.
        FileUtils.close(zipFile);
      }

      //validate task name
      String taskName = manifestData.get("TaskName");
      CmuManager.validateTaskName(taskName);

      // check for uniqueness of task in exported set
      CmuManager.addExportToSet(manifestData, forceOverwrite);

      // create fully qualified directory name
      String fullDirName = CmuManager.getCmuDirectory() + "bundles/" + taskName;
      FileUtils.checkOrCreateDirectory(fullDirName, 2);
      // Unpacks the bundle into the CMU directory under "bundles/<TaskName>"; the zip itself goes
      // to the binary directory, where getCmuBundleFile reads it.
      ZipFunctions.extractZipFiles(fileName, fullDirName);

      //next, move the zip file to the right directory
      String targetFile = CmuManager.getCmuBinaryDirectory() + 
        "bundles/" + taskName;
      FileUtils.checkOrCreateDirectory(targetFile, 4);
      targetFile = targetFile + "/" + taskName + ".zip";
      ClassHelper fUtils = new ClassHelper();
      fUtils.initWithoutInstatiate("zendatra.common.FileUtils");
      // copyFile is called by name through ClassHelper: with two path strings when m_useReport is
      // set, otherwise with two File objects and Boolean.TRUE.
      if (CmuManager.m_useReport)
      {
        fUtils.invoke("copyFile",
          new Object[]
          {
            fileName, targetFile
          });
      } else
      {
        fUtils.invoke("copyFile",
          new Object[]
          {
            new File(fileName),
            new File(targetFile),
            Boolean.TRUE
          });
      }
      // The uploaded temp file is deleted only after the copy succeeded; an earlier failure leaves
      // it in place.
      FileUtils.deleteFile(fileName);

      // Create export template from the bundle
      boolean createTask = StringUtils.convertToBool(m_binder.getAllowMissing("createExportTemplate"), false);
      if (createTask == true)
      {
        CmuTask origTask = CmuManager.checkAndLoadBundleTask(taskName);
        CmuTask newTask = new CmuTask();
        // The template is built on a copy, so the loaded bundle task is not changed.
        newTask.copy(origTask);
        DataResultSet sectionList = newTask.getSectionList();
        sectionList.first();
        while (sectionList.isRowPresent())
        {
          String sectionID = ResultSetUtils.getValue(sectionList, "SectionID");
          // Each section's selection is replaced with its display items, looked up as an export
          // because isImport is false.
          DataResultSet drset = CmuManager.getSelectedDisplayItems(false, newTask,
            sectionID, m_workspace, this);
          newTask.addSection(sectionID, drset);
          sectionList.next();
        }
        
        // The template is saved under the manifest's exportOriginalTask name, with the same
        // overwrite flag as the upload.
        String newName = manifestData.get("exportOriginalTask");
        CmuManager.copyTask(newTask, newName, forceOverwrite);
      }
    } catch (IOException ioe)
    {
      CmuManager.trace("cmu", "zip error");
      // Zip read and extract errors are wrapped in one upload error; other failures propagate
      // unchanged.
      throw new ServiceException("csCmuUnableToUploadBundle", ioe);
    }
    // Tracing runs only after the upload completed without an exception.
    if (CmuManager.isVerboseTracing())
    {
      CmuManager.trace("cmu", "FileName: " + fileName);
      CmuManager.trace("cmu", "BundleName: " + m_binder.get("bundleName"));
      CmuManager.trace("cmu", "Contents: " + zipContents);
    }
  }

  /**
   * Returns the session's temp task, creating one when needed. With TaskSession "" and TaskName
   * "T1", T1 is loaded, createTempTask returns a new session name S, the task is fetched by S, and
   * S is written back as TaskSession.
   */
  public CmuTask getOrCreateTempTask(String sessionName, String origName, boolean isImport)
    throws DataException, ServiceException
  {
    CmuTask origTask = null;
    // A named task must exist (a bundle task for imports, a saved task otherwise); with no name,
    // origTask stays null and is passed to createTempTask as null.
    if (origName != null && origName.length() > 0)
    {
      if (isImport == true)
      {
        origTask = CmuManager.checkAndLoadBundleTask(origName);
      } else
      {
        origTask = CmuManager.getSavedTask(origName);
      }
      if (origTask == null)
      {
        throw new ServiceException(LocaleUtils.encodeMessage(
          "csCmuTaskNotFound", null, origName));
      }
    }
    if (sessionName == null || sessionName.length() == 0)
    {
      CmuManager.trace("cmu", "Creating temp task");
      sessionName = CmuManager.createTempTask(origTask);
    }
    //create a new temp task if the session's one is missing
    CmuTask task = CmuManager.getTempTask(sessionName);
    // An unknown session name is replaced by a new session, so the name returned to the client may
    // differ from the one it sent.
    if (task == null)
    {
      sessionName = CmuManager.createTempTask(origTask);
      task = CmuManager.getTempTask(sessionName);
    }
    if (task == null)
    {
      throw new ServiceException("csCmuErrorCreatingCmuTask");
    }
    //push session data for use later
    m_binder.putLocal("TaskSession", sessionName);
    task.m_data.putLocal("TaskSession", sessionName);
    return task;
  }

  public void loadCmuSet() throws DataException
  {
    String localName = "ActiveCmuSections";
    if (m_currentAction.m_params.size() >= 1)
    {
      // Unlike the other loaders, the parameter also changes which shared table is read, not just
      // the result set name.
      localName = m_currentAction.getParamAt(0);
    }
    DataResultSet activeSectionSet = SharedObjects.getTable(localName);
    m_binder.addResultSet(localName, activeSectionSet);
  }

  public void loadActionOptions() throws DataException
  {
    boolean isImport = StringUtils.convertToBool(m_binder.getAllowMissing("isImport"), false);
    String sectionID = m_binder.getAllowMissing("SectionID");
    // Builds a filtered copy with the same fields as the shared options table, so the shared table
    // is not changed.
    DataResultSet optionSet = SharedObjects.getTable("CmuActionOptions");
    DataResultSet newSet = new DataResultSet();
    newSet.copyFieldInfo(optionSet);
    optionSet.first();
    while (optionSet.isRowPresent())
    {
      boolean addToSet = true;
      String type = ResultSetUtils.getValue(optionSet, "cmuActionOptionActionType");
      String scope = ResultSetUtils.getValue(optionSet, "cmuActionOptionScope");
      String section = ResultSetUtils.getValue(optionSet, "cmuActionOptionScopeSections");
      // A non-empty action type must contain "import" or "export" as a substring, matching
      // isImport; for example "import,export" passes for both.
      if (type != null && type.length() > 0)
      {
        //check if it should be included
        String cmpStr = (isImport ? "import" : "export");
        if (type.indexOf(cmpStr) < 0)
        {
          addToSet = false;
        }
      }
      if (addToSet && scope != null && scope.length() > 0)
      {
          
        // A section-scoped option is kept only when SectionID is in its comma-separated list; with
        // no SectionID, equals never matches and the option is dropped.
        if (scope.equals("section"))
        {
          boolean foundSection = false;
          Vector v = StringUtils.parseArray(section, ',', '^');
          int len = v.size();
          for (int i = 0; i < len; ++i)
          {
            String secName = (String) v.elementAt(i);
            if (secName.equals(sectionID))
            {
              foundSection = true;
            }
          }
          if (foundSection == false)
          {
            addToSet = false;
          }
        }
        // Global options are dropped when a section is being viewed and kept only at the top
        // level.
        if (scope.equals("global") && sectionID != null && sectionID.length() > 0)
        {
	  addToSet = false;
        }
      }


      if (addToSet)
      {
        newSet.addRow(optionSet.getCurrentRowValues());
      }

      optionSet.next();
    }
    m_binder.addResultSet("CmuActionOptions", newSet);
  }

  public void clearActionHistoryLog() throws ServiceException
  {
    CmuManager.resetActionHistoryLog();
  }

  public void deleteAllTasks() throws DataException, ServiceException
  {
    // Deletes every bundle when isImport is set, otherwise every saved task.
    boolean isImport = false;
    isImport = StringUtils.convertToBool(m_binder.getAllowMissing("isImport"), 
      false);
    DataResultSet tasks = new DataResultSet();
    DataResultSet tmpSet = null;

    if(isImport)
    {
      tmpSet = CmuManager.checkAndLoadBundleSet();
    } else
    {
      tmpSet = CmuManager.checkAndLoadTasks();
    }
    // The list is copied first so the loop walks its own rows while each entry is removed.
    tasks.copy(tmpSet);

    tasks.first();
    while(tasks.isRowPresent())
    {
      String taskName = ResultSetUtils.getValue(tasks, "TaskName");
      if(isImport)
      {
	CmuManager.removeBundle(taskName);
      } else
      {
	CmuManager.removeTask(taskName);
      }
      tasks.next();
    }
  }

  /**
   * Skips the default response when a stream response was already sent.
   */
  @Override
  public void doResponse(boolean isError, ServiceException err)
    throws ServiceException
  {
    // getCmuBundleFile is the only method here that sets the flag; in every other case the normal
    // response runs.
    if (m_sentResponse == false)
    {
      super.doResponse(isError, err);
    }
  }
  /**
   * Ignores its argument and always returns the same fixed release-info string.
   */
  public static Object idcVersionInfo(Object argument)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 175379 $";
  }
}
