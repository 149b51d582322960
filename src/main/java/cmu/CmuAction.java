/*
 * Runs one content migration task, either an export or an import, in its own thread. init clones
 * the calling service's context so the action can run after the request ends. executeAction then
 * takes a per-action lock in the migration directory and, for imports, loads each section's bundle
 * data. It then checks and resolves dependencies, runs every section's pre-action, per-item and
 * post-action steps through doAction, and for exports writes section, manifest and task files into
 * a zip bundle. It always records a history entry, can mail the results, and in its finally block
 * cleans up the temp directory, lock and connection.
 */
package cmu;

import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.FileUtils;
import zendatra.common.FileUtilsCfgBuilder;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.InternetFunctions;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.UserProfileEditor;
import zendatra.server.UserProfileManager;
import zendatra.server.UserStorage;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.shared.TopicInfo;
import zendatra.shared.UserData;
import zendatra.zip.ZipFunctions;

import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class CmuAction extends Thread
{
	/**
	 * Holds the task, options, events, progress and temp directory for this run; nearly every
	 * method reads or updates it, so init must set it before anything else runs.
	 */
	public CmuTaskActionData m_actionData = null;

	/**
	 * Holds a message key, not display text; getStatus encodes it together with the current
	 * section progress.
	 */
	protected String m_status = "";
	/**
	 * In milliseconds, and used only to size the action lock in executeAction, which is held for
	 * five times this value (150000 ms).
	 */
	protected long m_timeout = 30000;

	protected Workspace m_workspace = null;
	protected ExecutionContext m_cxt = null;
	/**
	 * Gathers one row per file to put in the export zip: column 0 is the entry name inside the zip
	 * and column 1 is the file's path on disk. packageExportResults zips every row at once, so
	 * rows must all be added before it runs.
	 */
	protected DataResultSet m_zipFileSet = new DataResultSet(ZipFunctions.ZIP_FILE_COLUMNS);


	public CmuAction()
	{
	}

	/**
	 * Must be called before run or executeAction. When the context is a Service, the action gets
	 * its own Service with copies of the request's state; any other context is used as given.
	 */
	public void init(CmuTaskActionData actionData, Workspace ws, ExecutionContext cxt)
		throws DataException, ServiceException
	{
		m_actionData = actionData;
		m_workspace = ws;
		if (cxt instanceof Service)
		{
			Service inService = (Service)cxt;

			//This code copies the service object that is saved and restores. This
			//way, the objects that are required to execute an action are available.
			Service actionService = new Service();
			DataBinder actionBinder = new DataBinder();
			DataBinder serviceBinder = inService.getBinder();
			// Cloning both Properties tables gives the action its own binder, so values it puts
			// later do not change the calling request's binder.
			actionBinder.m_environment = (Properties) serviceBinder.m_environment.clone();
			actionBinder.m_localData = (Properties) serviceBinder.m_localData.clone();
			actionService.init(ws, null, actionBinder, new ServiceData());
			actionService.initDelegatedObjects();
			actionService.setUserData(inService.getUserData());
			actionService.setCachedObject("UserLocale", inService.getCachedObject("UserLocale"));
			actionService.setCachedObject("UserTimeZone", inService.getCachedObject("UserTimeZone"));
			// The date format is copied only when the caller has one cached, whereas locale and
			// time zone are always copied.
			Object o = inService.getCachedObject("UserDateFormat");
			if (o != null)
				actionService.setCachedObject("UserDateFormat", o);
			// Condition variables are cloned too, so conditions set while running the action stay
			// out of the original request.
			actionService.setCachedObject("ConditionVariables", ((Properties) inService.getCachedObject("ConditionVariables")).clone());
			
			m_cxt = actionService;
		}
		else
		{
			m_cxt = cxt;
		}
	}

	/**
	 * Thread entry point; executeAction can also be called directly to run the action on the
	 * caller's thread.
	 */
	@Override
	public void run()
	{
		executeAction();
	}

	/**
	 * Runs the whole action in a fixed order: lock, import data, dependency check, section
	 * actions, export packaging, history, mail. Errors are logged through m_actionData rather than
	 * thrown, and the finally block runs even on the early returns.
	 */
	public void executeAction()
	{
		String actionID = null;
		String cmuDir = null;
		boolean lockHeld = false;

		try
		{
			CmuTask task = m_actionData.getTask();
			String taskName = task.getName();
			Provider provider = Providers.getProvider("SystemDatabase");
			// Replaces the workspace passed to init with the SystemDatabase provider's workspace;
			// the finally block releases this connection.
			this.m_workspace = (Workspace) provider.getProvider();

			// If these options cannot be read, the action stops before the lock is taken.
			boolean isImport = false;
			boolean emailResults = false;
			try
			{
				isImport = m_actionData.checkActionOption("isImport");
				emailResults = m_actionData.checkActionOption("emailResults");
			} catch (DataException d)
			{
				m_actionData.error(d, LocaleUtils.encodeMessage("csErrorExecutingAction", null, taskName));
				return;
			}
			CmuManager.trace("cmu", "IMPORT: " + isImport);
			DataBinder actionBinder = new DataBinder();
			String startMsg = (isImport) ? "csCmuStartingImport" : "csCmuStartingExport";
			m_actionData.info(LocaleUtils.encodeMessage(startMsg, null, task.getName()));
			setStatus("wwCmuTaskPending");

			// The lock ID and the later history row depend on this choice: imports use the bundle
			// task's name, and exports use the new action ID, which also becomes the bundle name.
			if (isImport)
			{
				actionBinder.putLocal("TaskName", task.getName());
			} else
			{
				actionBinder.putLocal("TaskName", m_actionData.getActionID());
			}

			actionID = actionBinder.getLocal("TaskName");
			cmuDir = CmuManager.getCmuDirectory();
			try
			{
				FileUtils.checkOrCreateDirectory(cmuDir, 1);
				// The lock name includes the action ID, so two runs of the same ID exclude each
				// other, while different IDs can run in parallel.
				if (!FileUtils.reserveLongTermLock(cmuDir, "cmu", "action:" + actionID, 5 * this.m_timeout, true))
				{
					CmuManager.trace("cmu", "Background data bundling blocked by another process.");
					return;
				}
				lockHeld = true;

				// Create the temporary directory
				FileUtils.checkOrCreateDirectory(m_actionData.getActionTempDir(), 2);
			} catch (ServiceException s)
			{
				m_actionData.error(s, "!csCmuErrorCreatingExport");
				return;
			}

			setStatus("wwCmuTaskStarting");
			CmuManager.trace("cmu", "TaskName: " + actionBinder.getLocal("TaskName"));
			actionBinder.putLocal("TaskDescription", task.getName());

			// Each section's bundle file is loaded into the action data before the dependency
			// check. A section whose file cannot be read is only traced and gets no import data.
			if (isImport)
			{
				DataResultSet sectionList = task.getSectionList();
				for (sectionList.first(); sectionList.isRowPresent(); sectionList.next())
				{
					String sectionID = ResultSetUtils.getValue(sectionList, "SectionID");
					try
					{
						DataBinder importBinder = loadImportData(sectionID);
						m_actionData.setSectionActionData(sectionID, importBinder);
					} catch (ServiceException s)
					{
						if (CmuManager.isVerboseTracing())
							CmuManager.traceException("cmu", s);
					}
				}
			}
			
			try
			{
				// A failed dependency check marks the action as failed, which stops doAction and
				// the export packaging below from running.
				if (!m_actionData.checkActionOption("ignoreDependencies"))
				{
					setStatus("wwCmuCheckingDependencies");
					checkDependencies(actionBinder);
				}
			} catch (ServiceException s)
			{
				m_actionData.setActionFailed();
				m_actionData.error(s, "!csCmuErrorCheckingDependencies");
			} catch (DataException d)
			{
				m_actionData.setActionFailed();
				m_actionData.error(d, "!csCmuErrorCheckingDependencies");
			}

			// Starts false when the dependency check already logged an error; otherwise the result
			// of doAction decides.
			boolean wasActionSuccessful = !m_actionData.isActionInError();
			if (!m_actionData.isActionInError())
				wasActionSuccessful = doAction(actionBinder);

			// The order matters. prepareExportResults, createBundleManifest and createTaskFile
			// each add rows to m_zipFileSet, and packageExportResults zips whatever rows exist
			// when it runs.
			if (!m_actionData.isActionInError() && !isImport)
			{
				try
				{
					prepareExportResults(actionBinder);
					createBundleManifest(actionBinder);
					createTaskFile(task, actionBinder);
					packageExportResults(actionBinder);
				} catch (Exception e)
				{
					m_actionData.error(e, "!csCmuErrorCreatingExport");
					actionBinder.putLocal("actionFailed", "1");
				}
			}

			// Any error during export packaging is logged but does not change wasActionSuccessful,
			// so the finished message depends only on the section actions.
			if (wasActionSuccessful)
				m_actionData.info("csCmuActionFinished");
			else
				m_actionData.info("csCmuAbortedWithErrors");

			// The history entry is written for both successful and failed actions; a failure to
			// write it is only traced.
			try
			{
				addActionHistoryEntry(actionBinder);
			} catch (Exception e)
			{
				SystemUtils.traceDumpException("cmu", "Error writing log: ", e);
			}

			// Results are mailed after the history entry has been written.
			if (emailResults)
				emailActionResults(actionBinder);
		} finally
		{
			// These steps run even after an early return. Without them the temp files, the action
			// lock and the database connection would stay in place.
			cleanTaskTempDirectory();
			CmuManager.popCmuAction();
			if (lockHeld)
				FileUtils.releaseLongTermLock(cmuDir, "cmu", "action:" + actionID);
			m_workspace.releaseConnection();
		}
	}

	/**
	 * Writes manifest.hda into the action temp directory and adds it to the zip list as a
	 * top-level entry.
	 */
	public void createBundleManifest(DataBinder binder)
		throws ServiceException
	{
		DataBinder manifestData = new DataBinder();
		// The export date is the action's start time, not the time the manifest is written.
		manifestData.putLocalDate("exportDate", new Date(getStart()));
		manifestData.putLocal("IDC_Name",
			SharedObjects.getEnvironmentValue("IDC_Name"));
		manifestData.putLocal("exportHost", m_actionData.getServerHostName());
		manifestData.putLocal("exportServerVersion",
			CmuManager.getProductVersionInfo());
		manifestData.putLocal("exportComponentVersion",
			CmuManager.getComponentVersion());
		CmuTask task = m_actionData.getTask();
		Properties taskData = task.m_data.getLocalData();
		String origTaskName = (String) taskData.get("TaskName");
		manifestData.putLocal("exportOriginalTask", origTaskName);
		// All of the task's local data is merged into the manifest. The two values put after this
		// line are set last, so they cannot be replaced by task values with the same names.
		DataBinder.mergeHashTables(manifestData.getLocalData(), taskData);
		manifestData.putLocal("cmuTaskVersion", "2");
		manifestData.putLocal("TaskName", m_actionData.getActionID());
		String tmpDir = m_actionData.getActionTempDir();
		ResourceUtils.serializeDataBinder(tmpDir, "manifest.hda", manifestData,
			true, false);
		Vector row = new Vector();
		row.addElement("manifest.hda");
		row.addElement(m_actionData.getActionTempDir() + "manifest.hda");
		m_zipFileSet.addRow(row);
	}

	/**
	 * Returns false when a section is missing or when dependencies are found but the
	 * addDependencies option is off. Dependencies found in all sections are gathered first and
	 * only then either added to the task or reported item by item.
	 */
	public boolean checkDependencies(DataBinder binder)
		throws ServiceException
	{
		boolean checkPassed = true;
		CmuTask task = m_actionData.getTask();
		DataResultSet allTaskSet = task.getSectionList();
		if (allTaskSet == null)
		{
			m_actionData.error(null, "csCmuTaskDataDepenedenciesMissing");
			return false;
		}
		boolean continueOnError = false;
		try
		{
			continueOnError = m_actionData.checkActionOption("isContinueOnError");
		} catch (DataException d)
		{
			throw new ServiceException(d);
		}

		// Maps a target section ID to a result set with a single item column, holding every item
		// some selected item depends on; resolveDependenciesForSectionItem fills it.
		Hashtable tempSectionItems = new Hashtable();
		for (allTaskSet.first(); allTaskSet.isRowPresent(); allTaskSet.next())
		{
			String sectionID = ResultSetUtils.getValue(allTaskSet, "SectionID");
			CmuSection section = CmuManager.getCmuSection(sectionID);
			if (section == null)
			{
				m_actionData.error(null, LocaleUtils.encodeMessage("csCmuSectionMissing", null, sectionID));
				// Without isContinueOnError the first missing section ends the scan. Any
				// dependencies already gathered are still handled below.
				if (!continueOnError)
				{
					checkPassed = false;
					break;
				}
			} else
			{
				// Sections that do not set CmuSectionCheckDeps are checked by default; setting it
				// false skips dependency checking for that section.
				if (StringUtils.convertToBool(section.getProperty("CmuSectionCheckDeps"), true))
				{
					m_actionData.setCurrentSection(sectionID);
					DataResultSet sectionSet = task.getSectionItems(sectionID);
					boolean ignoreDependencies = false;
					try
					{
						ignoreDependencies = m_actionData.checkActionOption("ignoreDependencies");
					} catch (DataException d)
					{
						throw new ServiceException(d);
					}
					if (!ignoreDependencies && (sectionSet != null))
					{
						String item;
						for (sectionSet.first(); sectionSet.isRowPresent(); sectionSet.next())
						{
							item = sectionSet.getStringValue(0);
							try
							{
								resolveDependenciesForSectionItem(item, sectionID, tempSectionItems);
							} catch (ServiceException s)
							{
								m_actionData.error(s, "csCmuErrorResolvingDependencies");
								if (!continueOnError)
									throw s;
							}
						}
					}
				}
			}
		}

		// Second pass, over every target section that gained dependencies. Example: if items A and
		// B in one section both need item X in another section, that section's entry holds X once.
		Enumeration e = tempSectionItems.keys();
		while (e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			DataResultSet drset = (DataResultSet) tempSectionItems.get(key);
			m_actionData.setCurrentSection(key);

			if (CmuManager.isVerboseTracing())
			{
				for (drset.first(); drset.isRowPresent(); drset.next())
					CmuManager.trace("cmu", "DEPROW " + drset.getCurrentRowValues());
			}
			boolean addDependencies = false;
			try
			{
				addDependencies = m_actionData.checkActionOption("addDependencies");
			} catch (DataException d)
			{
				throw new ServiceException(d);
			}

			// Adds the gathered items to the task's own item lists, so doAction later processes
			// them like selected items.
			if (addDependencies)
			{
				// We're set up to add all the dependencies to the
				// export/import.
				if (CmuManager.isVerboseTracing())
					m_actionData.info(LocaleUtils.encodeMessage("csCmuAddingDependencies", null, key));
				try
				{
					DataResultSet sectionSet = task.getSectionItems(key);
					if (sectionSet == null)
					{
						sectionSet = drset;
					} else
					{
						// Merging on the item column keeps items already selected in the task from
						// being added twice.
						sectionSet.merge("item", drset, false);
					}
					task.addSection(key, sectionSet);
				} catch (DataException d)
				{
					m_actionData.error(d, "csCmuErrorAddingDependencies");
				}
			} else
			{
				// We're just displaying what's missing.
				checkPassed = false;
				// Each missing item is logged as its own error, and that error state also blocks
				// doAction.
				for (drset.first(); drset.isRowPresent(); drset.next())
				{
					String item = drset.getStringValue(0);
					m_actionData.error(null,
						LocaleUtils.encodeMessage("csCmuMissingDependency", null, new Object[] { item, key }));
				}
			}
		}
		// The section list is re-sorted after sections may have been added, so later loops over it
		// run in the order this sort gives.
		task.sortSectionList();
		CmuManager.trace("cmu", "Dependency check " + ((checkPassed) ? "passed" : "failed"));
		return checkPassed;
	}

	/**
	 * Recursive: it records each dependency of an item in allSectionItems, then resolves that
	 * dependency's own dependencies. An item is followed only the first time it is added for its
	 * section, so cycles such as A needs B and B needs A end after one visit each.
	 */
	public void resolveDependenciesForSectionItem(String item, String sectionID, Hashtable allSectionItems)
		throws ServiceException
	{
		CmuSection section = CmuManager.getCmuSection(sectionID);
		m_actionData.setCurrentSection(sectionID);
		if (CmuManager.isVerboseTracing())
			m_actionData.info(LocaleUtils.encodeMessage("csCmuCheckingDependencyForItem", null, new String[] { item, sectionID }));
		// The section computes the dependencies into m_actionData, and they are read back on the
		// next line from the targetSectionID and targetSectionItem columns.
		section.calculateDependencies(sectionID, item, m_workspace, m_actionData, m_cxt);
		DataResultSet depSet = m_actionData.getDependenciesForSection(sectionID);
		if (depSet != null)
		{
			// Section dependencies are the targetSectionID/targetSectionItem
			// columns.
			for (depSet.first(); depSet.isRowPresent(); depSet.next())
			{
				String targetSection = ResultSetUtils.getValue(depSet, "targetSectionID");
				String targetItem = ResultSetUtils.getValue(depSet, "targetSectionItem");

				CmuManager.trace("cmu", item + " depends on " + targetItem + " from " + targetSection);

				// An unknown target section throws, which makes the caller stop unless
				// continue-on-error is set.
				DataResultSet tempSectionItems = (DataResultSet) allSectionItems.get(targetSection);
				CmuSection targetCmuSection = CmuManager.getCmuSection(targetSection);
				if (targetCmuSection == null)
					throw new ServiceException(LocaleUtils.encodeMessage("csCmuSectionNotFound", null, targetSection));

				if (tempSectionItems == null)
				{
					tempSectionItems = new DataResultSet(new String[]    { "item" });
					allSectionItems.put(targetSection, tempSectionItems);
				}

				// If item hasn't been set yet set it...
				if (tempSectionItems.findRow(0, targetItem) == null)
				{
					// Adding the item before recursing is what marks it as visited for this run.
					Vector v = new Vector();
					v.addElement(targetItem);
					tempSectionItems.addRow(v);
					DataResultSet targetAllItems = null;
					try
					{
						// Existence is checked against the bundle's item list for imports and
						// against the live section's items for exports.
						if (m_actionData.checkActionOption("isImport"))
						{
							CmuTask task = m_actionData.getTask();
							CmuTask origTask = CmuManager.checkAndLoadBundleTask(task.getName());
							targetAllItems = origTask.getSectionItems(targetSection);
						} else
						{
							targetAllItems = targetCmuSection.retrieveSectionItems(this.m_workspace, m_cxt);
						}
					} catch (DataException d)
					{
						throw new ServiceException(d);
					}
					// An error is logged only when the item is both absent from the source and
					// restricted; otherwise resolution goes on silently.
					if (targetAllItems.findRow(0, targetItem) == null &&
						CmuManager.isRestrictedItem(targetSection, targetItem))
						m_actionData.error(null,
							LocaleUtils.encodeMessage("csCmuCannotResolveDependency",
								null, new Object[] { targetItem, targetSection, item, sectionID }));
					// This recursion runs even after that error has been logged.
					resolveDependenciesForSectionItem(targetItem, targetSection, allSectionItems);
				}
			}
		}
		CmuManager.trace("cmu", "All dependencies resolved for " + item);
	}

	/**
	 * Deleting the temp directory removes every copied file, section and manifest file once
	 * packaging is over. The null check covers the finally block running before any action data
	 * was set.
	 */
	public void cleanTaskTempDirectory()
	{
		if (m_actionData == null)
			return;

		try
		{
			File dirFile = new File(m_actionData.getActionTempDir());
			FileUtils.deleteDirectory(dirFile, true);
		} catch (ServiceException s)
		{
			// Don't care if we can't delete the directory, so log it so the
			// user can delete it later if they want.
			CmuManager.trace("system", "csCmuCouldNotDeleteTempDir");
		}
	}

	/**
	 * For each section that has SectionItems, files are copied into a per-section temp folder,
	 * their paths are rewritten to relative ones, and the section binder is saved as
	 * sectionID.hda. Every file and every .hda goes into the zip list.
	 */
	public void prepareExportResults(DataBinder sourceBinder)
		throws DataException, ServiceException
	{
		CmuTask task = m_actionData.getTask();
		DataResultSet sectionList = task.getSectionList();

		for (sectionList.first(); sectionList.isRowPresent(); sectionList.next())
		{
			String sectionID = ResultSetUtils.getValue(sectionList, "SectionID");
			DataBinder binder = m_actionData.getSectionActionData(sectionID);
			if (binder == null)
			{
				CmuManager.trace("cmu", "Section empty for " + sectionID);
				continue;
			}
			DataResultSet drset = (DataResultSet) binder.getResultSet("SectionItems");
			if (drset == null)
			{
				CmuManager.trace("cmu", "SectionItems empty for " + sectionID);
				continue;
			}
			CmuManager.trace("cmu", "Packaging " + sectionID);
			for (drset.first(); drset.isRowPresent(); drset.next())
			{
				String val = ResultSetUtils.getValue(drset, "type");
				// A missing or non-numeric type parses to -1 and stops the whole export.
				int type = NumberUtils.parseInteger(val, -1);
				if (type < 0)
					throw new ServiceException("csCmuInvalidTypeFound");
				switch (type)
				{
					// Types 0 and 3 are files; types 1 and 2 add nothing to the zip; any other
					// type must be claimed by a plugin filter.
					case 0:
					case 3:
						{
							String rootDir = DirectoryLocator.getZendatraDir();
							String compDir = SharedObjects.getEnvironmentValue("ComponentDir");
							int origValIndex = ResultSetUtils.getIndexMustExist(drset, "value");
							String fileName = drset.getStringValue(origValIndex);
							// Per-section folder, so files of different sections land under
							// different zip prefixes.
							String tmpDir = this.m_actionData.getActionTempDir() + sectionID + "/";
							FileUtils.checkOrCreateDirectory(tmpDir, 5);
							CmuManager.trace("cmu", "Original filename: " + fileName);
							String origFileName = fileName;
							boolean fileInPlace = false;
							// The path is made relative by removing the first matching prefix:
							// temp folder, then component directory, then install root. Example:
							// with a component directory of /c/, the path /c/x/a.txt becomes
							// x/a.txt, is copied to tmpDir + x/a.txt and zipped as
							// sectionID/x/a.txt.
							if ((fileName != null) && (fileName.length() > 0))
							{
								// A file that is already under this section's temp folder is used
								// where it is and not copied again.
								if (fileName.startsWith(tmpDir))
								{
									fileInPlace = true;
									CmuManager.trace("cmu", "File is a temp file");
									fileName = fileName.substring(tmpDir.length());
								} else if ((compDir != null) && (fileName.startsWith(compDir)))
								{
									fileName = fileName.substring(compDir.length());
								} else if (fileName.startsWith(rootDir))
								{
									fileName = fileName.substring(rootDir.length());
								}
								CmuManager.trace("cmu", "Cleaned filename: " + fileName);
								// Writing the relative name back into the row means the
								// sectionID.hda saved below refers to the path inside the bundle.
								drset.setCurrentValue(origValIndex, fileName);
								if (!fileInPlace)
								{
									// Get destination directory
									String destDir = FileUtils.getDirectory(tmpDir + fileName);
									// Make sure that it exists
									FileUtils.checkOrCreateDirectory(destDir, 10);
									// Copy the file to a temp directory before
									// zipping.
									String absOrigFilePath = FileUtils.getAbsolutePath(rootDir, origFileName);
									CmuManager.trace("cmu", "Copying '" + absOrigFilePath + "' to '" + tmpDir + fileName + "'");
									// Both paths go through the CMU configuration file lookup
									// before the copy.
									File fromFile = FileUtilsCfgBuilder.getCfgFile(absOrigFilePath, "CMU", false);
									File toFile = FileUtilsCfgBuilder.getCfgFile(tmpDir + fileName, "CMU", false);
									FileUtils.copyFileEx(fromFile.getAbsolutePath(), toFile.getAbsolutePath(), 0);
								}
								// The entry name is the section ID plus the relative path, which
								// matches the folder layout under tmpDir.
								Vector row = new Vector();
								row.addElement(sectionID + "/" + fileName);
								row.addElement(tmpDir + fileName);
								this.m_zipFileSet.addRow(row);
							} else
							{
								throw new ServiceException("csCmuActionFileMissing");
							}
							break;
						}
					case 1:
					case 2:
						break;
					default:
						{
							//Try to export type.
							// First allow this type to be exported.
							ExecutionContext cxt = new ExecutionContextAdaptor();
							// The filter marks a type as exported by setting handledType to true;
							// if it stays 0 the export fails with an invalid type.
							DataBinder filterBinder = new DataBinder();
							cxt.setCachedObject("cmuActionData", m_actionData);
							cxt.setCachedObject("cmuActionBinder", sourceBinder);
							filterBinder.putLocal("handledType", "0");
							PluginFilters.filter("cmuHandleTypeExport", null, filterBinder, cxt);
							if (!StringUtils.convertToBool(filterBinder.get("handledType"),
								false))
							{
								// type not recognized.
								throw new ServiceException("csCmuInvalidTypeFound");
							}
						}
				}
			}
			// The section binder is saved after the loop, so it holds the rewritten relative file
			// names.
			String tmpDir = this.m_actionData.getActionTempDir();
			ResourceUtils.serializeDataBinder(tmpDir, sectionID + ".hda", binder, true, false);
			Vector row = new Vector();
			row.addElement(sectionID + ".hda");
			row.addElement(this.m_actionData.getActionTempDir() + sectionID + ".hda");
			this.m_zipFileSet.addRow(row);
		}
	}

	/**
	 * Writes task.hda for the bundle from a copy of the task, so the running task's name and
	 * display items stay unchanged.
	 */
	public void createTaskFile(CmuTask task, DataBinder binder)
		throws ServiceException, DataException
	{
		//Make a copy of the task
		CmuTask newTask = new CmuTask();
		newTask.copy(task);
		String tempDir = m_actionData.getActionTempDir();
		String origName = newTask.getName();
		DataBinder newTaskData = newTask.getTaskData();
		newTaskData.putLocal("origTaskName", origName);
		// The bundled task takes the action ID as its name, and its source name is kept in
		// origTaskName.
		newTask.setName(m_actionData.getActionID());

		DataResultSet sectionList = newTask.getSectionList();
		// Each section's display items are replaced with the selected items shown for that
		// section.
		for (sectionList.first(); sectionList.isRowPresent(); sectionList.next())
		{
			String sectionID = ResultSetUtils.getValue(sectionList, "SectionID");
			DataResultSet drset = CmuManager.getSelectedDisplayItems(false, task, sectionID, m_workspace, m_cxt);
			newTask.setSectionDisplayItems(sectionID, drset);
		}
		CmuManager.writeTaskDataToDirectory(tempDir, newTask, false);
		Vector row = new Vector();
		row.addElement("task.hda");
		row.addElement(tempDir + "task.hda");
		m_zipFileSet.addRow(row);
	}

	/**
	 * The zip is built in the binary directory under bundles/<actionID>/ and then unpacked into
	 * the migration directory under the same relative path, which is where loadImportData reads
	 * sectionID.hda for a later import.
	 */
	public void packageExportResults(DataBinder binder)
		throws ServiceException, DataException
	{
		String bundleName = m_actionData.getActionID();
		String cmuDir = CmuManager.getCmuDirectory();
		FileUtils.checkOrCreateDirectory(cmuDir, 1);
		String bundleDir = cmuDir + "bundles/" + bundleName + "/";
		FileUtils.checkOrCreateDirectory(bundleDir, 2);

		String bundleZipDir = CmuManager.getCmuBinaryDirectory() + "bundles/" + bundleName + "/";
		// Create the zip directory
		FileUtils.checkOrCreateDirectory(bundleZipDir, 4);
		// zip contents
		CmuManager.trace("cmu", "ZipContents: " + this.m_zipFileSet);
		String zipFileName = bundleZipDir + bundleName + ".zip";
		ZipFunctions.createZipFile(zipFileName, this.m_zipFileSet);
		ZipFunctions.extractZipFiles(zipFileName, bundleDir);
	}

	/**
	 * For each section in list order it runs the pre-action, imports or exports each item, runs
	 * the post-action on only the items that succeeded, then calls the cmuAfterSectionAction
	 * filter. It returns true only when no error was logged in m_actionData.
	 */
	public boolean doAction(DataBinder binder)
	{
		CmuManager.trace("cmu", "Doing Action");
		boolean continueOnError = false;
		boolean isImport = false;
		try
		{
			continueOnError = m_actionData.checkActionOption("isContinueOnError");
			isImport = m_actionData.checkActionOption("isImport");
		} catch (DataException d)
		{
			m_actionData.error(d, "csCmuErrorExecutingAction");
		}

		// This string is passed to the section's pre- and post-action hooks to say which direction
		// is running.
		String actionType = (isImport) ? "import" : "export";
		CmuTask task = m_actionData.getTask();
		DataResultSet sectionList = task.getSectionList();
		for (sectionList.first(); sectionList.isRowPresent(); sectionList.next())
		{
			String sectionID = ResultSetUtils.getValue(sectionList, "SectionID");
			m_actionData.setCurrentSection(sectionID);
			DataResultSet sectionSet = task.getSectionItems(sectionID);
			// A section with no item list is skipped. When verbose tracing is on, a section with no
			// items is reported and skipped.
			if ((sectionSet == null) || ((CmuManager.isVerboseTracing()) && (sectionSet.getNumRows() == 0)))
			{
				if (CmuManager.isVerboseTracing())
					m_actionData.info(LocaleUtils.encodeMessage("csCmuSectionItemListEmpty", null, sectionID));
				continue;
			}

			CmuSection section = CmuManager.getCmuSection(sectionID);
			if (section == null)
			{
				m_actionData.error(null, "csCmuSectionNotFound");
				if (continueOnError)
				{
					continue;
				} else
				{
					break;
				}
			}
			setStatus(section.getProperty("CmuSectionName"));
			// A failed pre-action skips that section's items and post-action; without
			// continue-on-error the remaining sections are skipped too.
			if (!section.doPreAction(actionType, section.getID(), sectionSet, m_workspace, m_actionData, m_cxt))
			{
				m_actionData.error(null, "csCmuErrorExecutingPreActions");
				if (continueOnError)
					continue;
				break;
			}

			boolean actionSucceeded = true;
			String msg = (isImport) ? "csCmuImportingItem" : "csCmuExportingItem";

			// Spreads progress over the items. Example: 250 items gives inc 2 and incAmt 1, so
			// progress rises by 1 every second row. 20 items gives inc 1 and incAmt 5, so it rises
			// by 5 for each row.
			int numItems = sectionSet.getNumRows();
			int inc = 1;
			int incAmt = 1;
			if (numItems > 0)
			{
				inc = numItems / 100;
				inc = (inc <= 0) ? 1 : inc;
				if (numItems < 100)
				{
					incAmt = 100 / numItems;
				}
			}
			try
			{
				for (sectionSet.first(); sectionSet.isRowPresent(); sectionSet.next())
				{
					// Advance the section progress every inc rows.
					if ((sectionSet.getCurrentRow() % inc) == 0)
					{
						// Progress is forced to 100 in the finally block below, so rounding in
						// this step never leaves a section short.
						m_actionData.setProgress(m_actionData.getCurrentSectionProgress()
							+ incAmt);
					}

					String item = sectionSet.getStringValue(0);
					m_actionData.info(LocaleUtils.encodeMessage(msg, null, new Object[] { item, sectionID }));
					if (isImport)
					{
						actionSucceeded = (section.doImport(section.getID(), item, m_workspace, m_actionData, m_cxt));
					} else
					{
						actionSucceeded = (section.doExport(section.getID(), item, m_workspace, m_actionData, m_cxt));
					}

					// The failed item is recorded so the success set below leaves it out; without
					// continue-on-error the item loop stops here.
					if (!actionSucceeded)
					{
						m_actionData.addFailureForSection(section.getID(), item);
						if (continueOnError)
							continue;
						break;
					}
				}
			}
			finally
			{
				m_actionData.setProgress(100);
				if (CmuManager.isVerboseTracing())
				{
					m_actionData.info("csCmuFinishedActions");
				}
			}

			// actionSucceeded holds the result of the last item processed, so this check sees a
			// failure that ended the loop.
			if (!actionSucceeded)
			{
				m_actionData.error(null,
					LocaleUtils.encodeMessage("csCmuErrorDuringAction", null, sectionID));
				if (!continueOnError)
				{
					break;
				}
				continue;
			}

			// create result set of successful items.
			DataResultSet successSet = new DataResultSet();
			// Same columns as the section's item list, with the items recorded as failed left out,
			// matched by the value in column 0.
			successSet.copyFieldInfo(sectionSet);
			Vector failures = m_actionData.getFailuresForSection(section.getID());
			Hashtable failureMap = new Hashtable();
			for (int j = 0; j < failures.size(); j++)
			{
				failureMap.put(failures.elementAt(j), "");
			}
			for (sectionSet.first(); sectionSet.isRowPresent(); sectionSet.next())
			{
				String key = sectionSet.getStringValue(0);
				if (failureMap.get(key) == null)
					successSet.addRow(sectionSet.getCurrentRowValues());
			}
			// The post-action gets only the successful items, so it never acts on an item whose
			// import or export failed.
			if (!section.doPostAction(actionType, section.getID(), successSet, m_workspace, m_actionData, m_cxt))
			{
				m_actionData.error(null, "!csCmuErrorDuringPostAction");
				if (!continueOnError)
				{
					break;
				}
				continue;
			}
			// Make the section results available to the filter.
			m_cxt.setCachedObject("cmuActionData", m_actionData);
			// These cached objects are the only way the filter below can reach this section's
			// results, and they are replaced for each section.
			m_cxt.setCachedObject("cmuActionBinder", binder);
			m_cxt.setCachedObject("cmuActionSectionID", sectionID);
			m_cxt.setCachedObject("cmuActionSectionResultBinder",
				m_actionData.getSectionActionData(sectionID));

			try
			{
				// A filter exception counts as a section error, with the same stop-or-continue
				// rule as the other steps.
				PluginFilters.filter("cmuAfterSectionAction", m_workspace, null, m_cxt);
			} catch (Exception e)
			{
				m_actionData.error(e, "csCmuErrorExecutingFilter");
				if (!continueOnError)
				{
					break;
				}
				continue;
			}
		}
		// Returns the error state of the whole action, which may include errors logged before
		// doAction was called.
		return (!m_actionData.isActionInError());
	}

	/**
	 * Builds a message from the status key and the current section progress, for example a key of
	 * wwCmuTaskStarting with progress 40.
	 */
	public String getStatus()
	{
		return LocaleUtils.encodeMessage("csCmuActionStatus", null,
			LocaleUtils.encodeMessage(m_status, null), "" + m_actionData.getCurrentSectionProgress());
	}

	protected void setStatus(String status)
	{
		m_status = status;
	}

	/**
	 * Start time of the action in milliseconds; the manifest and history use it as the export or
	 * start date.
	 */
	public long getStart()
	{
		return m_actionData.getStart();
	}

	public CmuTask getTask()
	{
		return m_actionData.getTask();
	}

	/**
	 * Reads sectionID.hda from the bundle folder named after the task, the same layout
	 * packageExportResults creates.
	 */
	public DataBinder loadImportData(String sectionID)
		throws ServiceException
	{
		CmuTask task = m_actionData.getTask();
		String taskName = task.getName();
		String dir = CmuManager.getCmuDirectory() + "bundles/" + taskName;
		return ResourceUtils.readDataBinder(dir, sectionID + ".hda");
	}

	/**
	 * On success it also adds the action to the export set through CmuManager, and imports first
	 * set TaskLastAction to the current time.
	 */
	public void addActionHistoryEntry(DataBinder actionBinder)
		throws ServiceException, DataException
	{
		CmuTask task = m_actionData.getTask();
		addActionHistoryEntry(task, actionBinder);
		if (!m_actionData.isActionInError())
		{
			if (m_actionData.checkActionOption("isImport"))
				actionBinder.putLocalDate("TaskLastAction", new Date());
			CmuManager.addExportToSet(actionBinder, true);
		}
	}

	/**
	 * Puts a row at the top of the History set, so the newest action comes first. It saves the
	 * section events under the action ID and, on success, stamps TaskLastAction on the matching
	 * bundle or template definition.
	 */
	public void addActionHistoryEntry(CmuTask task, DataBinder actionBinder)
		throws ServiceException, DataException
	{
		String tmpDir = CmuManager.getCmuDirectory();
		DataBinder taskData = task.getTaskData();
		DataBinder historyBinder = new DataBinder(true);
		// The same history file is handled with false here and with true when it is written back
		// below, and the new row and events are added between those two calls.
		ResourceUtils.serializeDataBinder(tmpDir, "actionhistory.hda", historyBinder, false, false);
		DataResultSet history = (DataResultSet) historyBinder.getResultSet("History");
		if (history == null)
		{
			historyBinder = CmuManager.resetActionHistoryLog();
			history = (DataResultSet) historyBinder.getResultSet("History");
		}
		// The row columns are action ID, bundle or task name, task name, label key, start time,
		// end time and result key.
		boolean isImport = m_actionData.checkActionOption("isImport");
		String taskName = taskData.getLocal("TaskName");
		CmuManager.trace("cmu", "Adding history entry for \"" + taskName + "\"");
		Vector row = new Vector();
		row.add(m_actionData.getActionID());
		row.add((isImport) ? taskName : m_actionData.getActionID());
		row.add(taskName);
		row.add((isImport) ? "csCmuImportLabel" : "csCmuExportLabel");
		row.add(LocaleResources.localizeDate(new Date(m_actionData.getStart()), null));
		row.add(LocaleResources.localizeDate(new Date(), null));
		row.add((m_actionData.isActionInError()) ? "csCmuBuildFailed" : "csCmuBuildSucceeded");
		history.insertRowAt(row, 0);

		// Add job history
		String taskLogDir = "";
		DataBinder taskHistoryBinder = new DataBinder();
		ResourceUtils.serializeDataBinder(taskLogDir, "taskhistory.hda", taskHistoryBinder, false, false);
		DataResultSet drset = m_actionData.getAllSectionEvents();
		// Each action's events are kept as a separate result set named by its action ID in the
		// history file.
		historyBinder.addResultSet(m_actionData.getActionID(), drset);
		FileUtils.checkOrCreateDirectory(tmpDir, 1);
		ResourceUtils.serializeDataBinder(tmpDir, "actionhistory.hda", historyBinder, true, false);

		DataResultSet taskDef = null;
		String destDir = null;
		String key = taskName;
		// Failed actions leave the task definitions untouched.
		if (!m_actionData.isActionInError())
		{
			if (m_actionData.checkActionOption("isImport"))
			{
				taskDef = CmuManager.checkAndLoadBundleSet();
				destDir = tmpDir + "bundles/";
				CmuManager.trace("cmu", "Looking for bundle \"" + key + "\"");
			} else
			{
				taskDef = CmuManager.checkAndLoadTasks();
				destDir = tmpDir + "templates/";
				CmuManager.trace("cmu", "Looking for template \"" + key + "\"");
			}
			// The definition is matched on column 0 against the task name and written back even
			// when no row matched.
			Vector v = taskDef.findRow(0, key);
			if (v != null)
			{
				int index = ResultSetUtils.getIndexMustExist(taskDef, "TaskLastAction");
				String date = LocaleResources.localizeDate(new Date(getStart()), null);
				CmuManager.trace("cmu", "Setting TaskLastAction to " + date);
				v.setElementAt(date, index);
			} else
			{
				CmuManager.trace("cmu", "Task not found, not writing any information");
			}
			CmuManager.writeTaskDefToFile(destDir, taskDef);
		}
	}

	/**
	 * Mails the action events to the user who started the action, using the
	 * CMU_ACTION_RESULTS_MAIL template and the user's preferred mail format.
	 */
	public void emailActionResults(DataBinder actionBinder)
	{
		// get user information
		UserData userData = UserStorage.getUserData(m_actionData.m_user);
		// A missing address is traced and no mail is sent.
		String emailAddress = userData.getProperty("dEmail");
		if ((emailAddress == null) || (emailAddress.length() == 0))
		{
			CmuManager.trace("system", "csCmuErrorMailAddressMissing");
			return;
		}

		// get user profile
		actionBinder.addResultSet("ActionEvents", m_actionData.getAllSectionEvents());
		// Defaults to html when the profile cannot be loaded or has no format set.
		String emailFormat = "html";
		try
		{
			UserProfileManager manager = new UserProfileManager(userData, null, null);
			manager.init();

			UserProfileEditor upEditor = manager.getProfileEditor();
			TopicInfo topicInfo = upEditor.loadTopicInfo("pne_portal");
			emailFormat = topicInfo.m_data.getLocal("emailFormat");

		} catch (ServiceException e)
		{
			CmuManager.trace("system", "csCmuErrorSendingResultMail");
		}

		if ((emailFormat == null) || (emailFormat.length() == 0))
		{
			emailFormat = "html";
		}
		// set format
		actionBinder.putLocal("emailFormat", emailFormat);

		// prepare mailing context
		PageMerger pm = new PageMerger(actionBinder, m_cxt);
		// The mail template is rendered from m_cxt, so the merger, user and binder must be cached
		// there before the mail is sent.
		m_cxt.setCachedObject("PageMerger", pm);
		m_cxt.setCachedObject("UserData", userData);
		m_cxt.setCachedObject("DataBinder", actionBinder);

		// send email
		InternetFunctions.sendMailTo(emailAddress, "CMU_ACTION_RESULTS_MAIL",
			"<$lc('wwCmuActionResultsSubject')$>", m_cxt);
	}

	/**
	 * Returns a fixed release-info string of comma-separated key=value pairs.
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 165339 $";
	}
}
