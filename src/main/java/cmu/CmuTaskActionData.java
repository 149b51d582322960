/*
 * Holds the running state of one CMU import or export action: a DataBinder per section with a
 * "SectionItems" table, per-section failure lists, a shared event log and a generated action ID.
 * init must run first; the result methods then read and write the SectionItems table of whichever
 * section setCurrentSection last selected. Metadata lookups go to the task's DataBinder, where a
 * section value is stored as "section.key" and falls back to the plain key. info, warning and
 * error all append to one event log, tagged with the current section name, and error also marks
 * the action failed. Static helpers run services in-process and make names usable as file names.
 */
package cmu;

import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.FileUtils;
import zendatra.common.IdcDateFormat;
import zendatra.common.IdcMessageFactory;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.common.Validation;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceManager;
import zendatra.server.UserStorage;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class CmuTaskActionData
{
	/**
	 * Column name and type pairs for the event log; addActionEvent looks each column up by name,
	 * so a renamed column here must also be renamed there.
	 */
	public static final String[][] ACTION_EVENT_LOG_SET_COLUMNS =
	{
		{"ActionEventTime", "date"},
		{"ActionEventSection", ""},
		{"ActionEventItem", ""},
		{"ActionEventMessage", ""},
		{"ActionEventType", ""}
	};

	/** path (valid for the server that it is exported/imported to) of a directory the action can use to place temporary files */
	public String m_tempDir = "";
	/** The user that created the action */
	public String m_user = "";
	/** The binder from the originating service */
	public DataBinder m_origServiceBinder = null;
	/** Failures lists, indexed by CMU section ID */
	public Hashtable m_sectionFailuresLists = null;
	/** The entire task */
	public CmuTask m_task = null;
	/** table for the data from each section, indexed by CMU section ID */
	public Hashtable m_allSectionData = null;

	/**
	 * Stays -2 until init stores the start time in milliseconds; the action ID's timestamp is
	 * taken from this value.
	 */
	protected long m_startTs = -2L;
	/**
	 * One log shared by all sections, so getSectionEvent filters it by the section column rather
	 * than keeping separate logs.
	 */
	protected DataResultSet m_actionEventSet = null;
	/**
	 * Key into m_allSectionData and prefix for section metadata; every result method works on the
	 * section named here.
	 */
	protected String m_currentSectionName = "";
	protected String m_actionID = "";
	/** whether this action is an import or export */
	public boolean m_isImport = false;
	/** progress made by the current section */
	public int m_currentSectionProgress = 0;
	/** If true, this action is marked as having failed */
	public boolean m_actionFailed = false;

	/**
	 * Initializes the action data object
	 * @param isImport if true, this is an import, otherwise export
	 * @param task the current CMU task
	 * @param binder the current DataBinder. The local data should have "dUser" filled with the name
	 *  of the current user
	 *
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void init(boolean isImport, CmuTask task, DataBinder binder)
		throws ServiceException, DataException
	{
		m_task = task;
		m_isImport = isImport;
		m_user = binder.get("dUser");
		m_origServiceBinder = binder;

		// Both maps are replaced on each call, so calling init again discards section data and
		// failures collected earlier.
		m_allSectionData = new Hashtable();
		m_sectionFailuresLists = new Hashtable();

		// add the section items and the failures lists
		DataResultSet sections = SharedObjects.getTable("ActiveCmuSections");
		// A CmuSectionID that appears twice reuses the binder, table and failure list created for
		// its first row, thanks to the null checks below.
		for (sections.first(); sections.isRowPresent(); sections.next())
		{
			Properties props = sections.getCurrentRowProps();
			String sectionName = (String)props.get("CmuSectionID");

			DataBinder tmpBinder = (DataBinder)m_allSectionData.get(sectionName);
			if (tmpBinder == null)
			{
				tmpBinder = new DataBinder();
				m_allSectionData.put(sectionName, tmpBinder);
			}
			DataResultSet sectionItems = (DataResultSet) tmpBinder.getResultSet("SectionItems");
			if (sectionItems == null)
			{
				sectionItems =
				   		new DataResultSet(CmuSectionInterface.SECTION_EXPORT_TABLE_COLUMNS);
				tmpBinder.addResultSet("SectionItems", sectionItems);
			}

			// empty failures lists
			if (m_sectionFailuresLists.get(sectionName) == null)
			{
				m_sectionFailuresLists.put(sectionName, new Vector());
			}
		}

		// Created only once, so a second init keeps the events already logged.
		if (m_actionEventSet == null)
		{
			m_actionEventSet = CmuManager.createResultSetWithFields(ACTION_EVENT_LOG_SET_COLUMNS);
		}


		// Placeholder section name until setCurrentSection runs; events logged before then are
		// tagged with it.
		m_currentSectionName = "emtpysection";
		m_startTs = System.currentTimeMillis();

		// Generate an action ID unique across the system
		IdcDateFormat fmt = new IdcDateFormat();
		try
		{
			// An eight-digit date, a literal 'T' and a six-digit time, with no separators, so the
			// timestamp can sit inside the ID and the temp directory name.
			fmt.init("yyyyMMdd'T'HHmmss");
		}
		catch (Exception e)
		{
			throw new ServiceException("msg", e);
		}

		// Formatting in UTC keeps the timestamp the same whatever the server's time zone is.
		fmt.setTZ(LocaleResources.UTC); // must be UTC!
		String startTime = fmt.format(new Date(getStart()));
		String taskName = m_task.getName();
		String idcName = SharedObjects.getEnvironmentValue("IDC_Name");
		String counter = "" + CmuManager.getNextBuildCounter();
		// Parts are joined with hyphens; for example, task "t1", IDC_Name "idc" and counter 7 give
		// "t1-idc-7-" followed by the timestamp. The counter separates actions that start within
		// the same second.
		m_actionID = taskName + "-" + idcName + "-" + counter + "-" + startTime;

		// A customActionName in the task metadata replaces the generated ID entirely. It must
		// first pass the URL file segment check, because the ID becomes part of the temp directory
		// path.
		String customExportName = getDefaultMetadata("customActionName");
		if (customExportName != null && customExportName.length() > 0)
		{
			if (Validation.checkUrlFileSegment(customExportName) != 0)
				throw new ServiceException(LocaleUtils.encodeMessage("csCmuIllegalCharactersInField", null, customExportName));
			setActionID(customExportName);
		}

		// Built from the final ID, so a custom action name also names the temp directory;
		// getActionTempDir returns it after FileUtils.directorySlashes.
		m_tempDir = CmuManager.getCmuDirectory() + "bundles//temp-" + m_actionID + "/";
		CmuManager.trace("cmu", "Using actionID: "+m_actionID);
	}

	/***************
	 * Miscellaneous
	 ***************/

	public long getStart()
	{
		return m_startTs;
	}

	public String getActionID()
	{
		return m_actionID;
	}

	/**
	 * Changing the ID after init leaves m_tempDir as it was.
	 */
	public String setActionID(String newID)
	{
		m_actionID = newID;
		return m_actionID;
	}

	/**
	 * Progress restarts at 0 for each new section.
	 */
	public void setCurrentSection(String sectionName)
	{
		m_currentSectionName = sectionName;
		m_currentSectionProgress = 0;
	}

	public String getCurrentSectionName()
	{
		return m_currentSectionName;
	}

	public void info(String msg)
	{
		addActionEvent(0, msg, (Throwable)null);
	}

	public void warning(Throwable t, String msg)
	{
		addActionEvent(1, msg, t);
	}

	/**
	 * Every error marks the whole action as failed before it is logged; warnings do not.
	 */
	public void error(Throwable t, String msg)
	{
		setActionFailed();
		addActionEvent(2, msg, t);
	}

	public void setProgress(int progress)
	{
		m_currentSectionProgress = progress;
		CmuManager.trace("cmu", m_currentSectionName + " - PROGRESS: " + progress);
	}

	/**
	 * The dependency is recorded against the current section. With verbose tracing it is also
	 * logged as an info event, even when the target turns out to be restricted and is then skipped
	 * without notice.
	 */
	public void addDependency(String currentItem, String targetSection, String targetSectionItem)
		throws ServiceException
	{
		if (CmuManager.isVerboseTracing())
		{
			this.info(LocaleUtils.encodeMessage("csCmuAddingDependency", null,
				targetSectionItem, "wwCmuSectionLabel_" + targetSection));
		}
		if (!CmuManager.isRestrictedItem(targetSection, targetSectionItem))
			m_task.addDependency(m_currentSectionName, currentItem, 
							targetSection, targetSectionItem);
	}

	public DataResultSet getDependenciesForSection(String section)
	{
		return m_task.getDependenciesForSection(section);
	}

	public String getActionTempDir()
	{
		return FileUtils.directorySlashes(m_tempDir);
	}

	public int getCurrentSectionProgress()
	{
		return m_currentSectionProgress;
	}

	/** checks the given option to determine if it is set to true */
	public boolean checkActionOption(String option)
		throws DataException
	{
		// "isImport" is answered from the flag and needs no row in CmuActionOptions; any other
		// option must have a row there or a DataException is thrown.
		if (option.equals("isImport"))
			return m_isImport;

		DataResultSet optionTable = SharedObjects.getTable("CmuActionOptions");
		if (optionTable.findRow(0, option) == null)
			throw new DataException(LocaleUtils.encodeMessage("csCmuOptionNotFound", null, option));
		// findRow leaves the table on the matched row, so getValue reads that option's default.
		boolean dflt = StringUtils.convertToBool(ResultSetUtils.getValue(optionTable, "cmuActionOptionDefaultValue"), false);

		// The lookup order is the section value, then the task-wide value, then the table default;
		// for example, an empty section value with a task value of "true" gives true whatever the
		// default is.
		String resultStr = getCurrentSectionMetadata(option);
		if (resultStr == null || resultStr.length() == 0)
			resultStr = getDefaultMetadata(option);
		return StringUtils.convertToBool(resultStr, dflt);
	}

	/***************
	 * Data
	 ***************/

	public String setDefaultMetadata(String key, String value)
	{
		// Task-wide values are plain local keys, while section values use the "section.key" form
		// written by setSectionMetadata.
		return m_task.m_data.putLocal(key, value);
	}

	public String getDefaultMetadata(String key)
	{
		return m_task.m_data.getAllowMissing(key);
	}

	public String setSectionMetadata(String section, String key, String value)
	{
		return m_task.m_data.putLocal(section + "." + key, value);
	}

	public String getSectionMetadata(String section, String key)
	{
		// An empty string counts as unset: for section "S" and key "x", an empty or missing "S.x"
		// returns the value of "x", which may be null.
		String result = m_task.m_data.getLocal(section + "." + key);
		if (result ==  null || result.length() == 0)
			result = getDefaultMetadata(key);
		return result;
	}

	/** Sets the given metadata for the current sections. */
	public String setCurrentSectionMetadata(String key, String value)
	{
		return setSectionMetadata(m_currentSectionName, key, value);
	}

	/** Returns the desired metadata */
	public String getCurrentSectionMetadata(String key)
	{
		return getSectionMetadata(m_currentSectionName, key);
	}

	/***************
	 * Sections and section objects
	 ***************/


	public void setSectionActionData(String sectionID, DataBinder data)
	{
		// Replaces the section's binder outright; the result methods expect it to hold a
		// "SectionItems" table.
		m_allSectionData.put(sectionID, data);
	}

	public DataBinder getSectionActionData(String sectionID)
	{
		// A binder created here has no "SectionItems" table; only the binders made in init have
		// one.
		DataBinder binder = (DataBinder) m_allSectionData.get(sectionID);
		if(binder == null)
		{
			binder = new DataBinder();
			m_allSectionData.put(sectionID, binder);
		}
		return binder;
	}
	/** Marks the action as failed. */
	public boolean setActionFailed()
	{
		m_actionFailed = true;
		return m_actionFailed;
	}

	/** Returns true if this action is flagged as an error but is not continuing on error.
	 */
	public boolean isActionInError()
	{
		// When the isContinueOnError lookup throws, for example because the option has no row, the
		// exception is swallowed and a failed action counts as in error.
		boolean result = m_actionFailed;
		if (result)
		{
			try
			{
				result = !(checkActionOption("isContinueOnError"));
			} catch (DataException e)
			{
			}
		}
		return result;
	}

	public CmuTask getTask()
	{
		return m_task;
	}

	/** Returns the host name of this server */
	public String getServerHostName()
	{
		// ZendatraServerHostName is preferred. Otherwise HttpServerAddress is cut at its first
		// colon, so "host:8080" gives "host". A colon at index 0 leaves the string whole, and the
		// result may be null.
		String hostname = SharedObjects.getEnvironmentValue("ZendatraServerHostName");
		if (hostname == null || hostname.length() == 0)
		{
			hostname = SharedObjects.getEnvironmentValue("HttpServerAddress");
			// First "word" of the string, up to the potential :port
			if (hostname != null)
			{
				int index = hostname.indexOf(":");
				if (index > 0)
				{
					hostname = hostname.substring(0, index);
				}
			}
		}
		return hostname;
	}

	/***************
	 * "Result" objects - things that are created by this action
	 ***************/

	// -----------
	// Result strings

	/** Results - strings */
	public void addResultString(String key, String value)
	{
		// SectionItems rows hold the key, a type marker and a value; strings are marked "1". Any
		// existing row with this key is removed first, whatever its type, so a key holds one
		// entry; deleteCurrentRow removes the row that findRow positioned on.
		DataBinder secData = (DataBinder)m_allSectionData.get(m_currentSectionName);
		DataResultSet sectionItems = (DataResultSet) secData.getResultSet("SectionItems");
		Vector row = new Vector();
		row.addElement(key);
		row.addElement("1");
		row.addElement(value);
		if (sectionItems.findRow(0,key) != null)
			sectionItems.deleteCurrentRow();
		sectionItems.addRow(row);
	}

	/**
	 * Returns the string stored under the key for the current section, or null
	 * if there is none.
	 */
	public String getResultString(String key)
	{
		DataBinder secData = (DataBinder)m_allSectionData.get(m_currentSectionName);
		DataResultSet sectionItems = (DataResultSet) secData.getResultSet("SectionItems");
		// Column 2 holds the value; it is returned whatever the row's type marker is.
		Vector row = sectionItems.findRow(0,key);
		if (row != null)
			return (String) row.elementAt(2);
		else
			return null;
	}

	// -----------
	// Result Binders
	/** Returns a DataBinder after parsing the specified file */
	public DataBinder getResultBinderAllowMissing(String key)
	{
		return getResultBinderEx(key, true);
	}

	public DataBinder getResultBinder(String key)
	{
		return getResultBinderEx(key, false);
	}

	/** Returns a DataBinder after parsing the specified file */
	public DataBinder getResultBinderEx(String key, boolean allowMissing)
	{
		// Returns null when the key has no row or an empty value.
		String path = getResultFilePathBundleSource(key);
		if (path == null)
			return null;
		DataBinder binder = null;
		try
		{
			binder = ResourceUtils.readDataBinderFromPath(path);
		}
		catch (ServiceException e)
		{
			String msg = LocaleUtils.encodeMessage("csCmuErrorReadingBinder", null, path);
			CmuManager.trace("cmu", msg);
			if (!allowMissing)
			{
				error(e, msg);
			}
			else if (CmuManager.isVerboseTracing())
			{
				warning(e, msg);
			}
		}
		return binder;
	}

	/**
	 * Returns the filesystem path on the local server to the specified result file
	 * in the task's bundle directory.
	 * @param key the key
	 * @return the path to the result
	 */
	public String getResultFilePathBundleSource(String key)
	{
		String path;
		DataBinder secData = (DataBinder)m_allSectionData.get(m_currentSectionName);
		DataResultSet sectionItems = (DataResultSet) secData.getResultSet("SectionItems");
		if (sectionItems.findRow(0,key) == null)
			return null;

		// For task "t1", section "S" and value "a.hda", this gives the CMU directory followed by
		// "bundles/t1/S/a.hda".
		path = CmuManager.getCmuDirectory() + "bundles/" + m_task.getName() + "/" + m_currentSectionName + "/";
		// Reads the value from the row that findRow just positioned on.
		String value = ResultSetUtils.getValue(sectionItems, "value");
		if (value == null || value.length() == 0)
		{
			return null;
		}
		return path + value;
	}

	/**
	 * Returns the filesystem path to the result (the bundle item)
	 * @param key the key
	 * @return the path to the result
	 */
	public String getResultFilePathDestination(String key)
	{
		String path = null;
		DataBinder secData = (DataBinder)m_allSectionData.get(m_currentSectionName);
		DataResultSet sectionItems = (DataResultSet) secData.getResultSet("SectionItems");
		if (sectionItems.findRow(0,key) != null)
			path = DirectoryLocator.getZendatraDir() + ResultSetUtils.getValue(sectionItems, "value");
		return path;
	}

	/**
	 * Returns a DataResultSet from the current section.
	 * @param key the name of the resultset
	 * @return the DataResultSet
	 */
	public DataResultSet getResultSet(String key)
	{
		DataResultSet set = null;
		DataBinder secData = (DataBinder)m_allSectionData.get(m_currentSectionName);
		DataResultSet sectionItems = (DataResultSet) secData.getResultSet("SectionItems");
		Vector row = sectionItems.findRow(0,key);
		if (row != null)
		{
			// The embedded set is looked up in the section binder under the key encoded with
			// literal escape sequences, not under the raw key.
			String escKey = StringUtils.encodeLiteralStringEscapeSequence((String)row.elementAt(0));
			set = (DataResultSet) secData.getResultSet(escKey);
		}
		return set;
	}

	/**
	 * Returns a DataResultSet from a named hda file
	 * @param key the name of the file
	 * @return the DataResultSet
	 */
	public DataResultSet getResultSetFromBinder(String key)
	{
		DataResultSet drset = null;
		// The file is found through the key, and the result set inside it must have the same name
		// as the key.
		DataBinder binder = getResultBinder(key);
		if (binder != null)
			drset = (DataResultSet) binder.getResultSet(key);
		return drset;
	}

	public void addResultBinder(String key, DataBinder binder)
	{
		DataBinder secData = (DataBinder) m_allSectionData.get(m_currentSectionName);
		DataResultSet sectionItems = (DataResultSet) secData.getResultSet("SectionItems");
		// Write the binder to a file
		String fileName = cmuEncodeUrlStyle(key, '#', false) + ".hda";
		String fileDir = getActionTempDir() + m_currentSectionName + "/";
		try
		{
			// The section subdirectory is created if needed. A failed write is logged as an error,
			// which fails the action, but the row below is still added.
			FileUtils.checkOrCreateDirectory(fileDir, 1);
			ResourceUtils.serializeDataBinder(fileDir, fileName, binder, true, false);
		}
		catch (ServiceException e)
		{
			error(e, "csCmuErrorSavingResultBinderToFile");
		}
		// Binder rows are marked "3" and hold the full temp file path. A key that already has a
		// row keeps it, although the file is rewritten.
		if (sectionItems.findRow(0,key) == null)
		{
			Vector row = new Vector();
			row.addElement(key);
			row.addElement("3");
			row.addElement(fileDir + fileName);
			sectionItems.addRow(row);
		}
	}

	public void addResultFile(String key, String fileName)
	{
		DataBinder secData = (DataBinder)m_allSectionData.get(m_currentSectionName);
		DataResultSet sectionItems = (DataResultSet) secData.getResultSet("SectionItems");
		// File rows are marked "0". There is no duplicate check, so a repeated key adds another
		// row, and findRow matches the first one.
		Vector row = new Vector();
		row.addElement(key);
		row.addElement("0");
		row.addElement(fileName);
		sectionItems.addRow(row);
	}

	/** Puts the given skeleton resultset in the CMU stream */
	@Deprecated
	public void addResultSet(String key, DataResultSet drset)
	{
		DataBinder secData = (DataBinder)m_allSectionData.get(m_currentSectionName);
		DataResultSet sectionItems = (DataResultSet) secData.getResultSet("SectionItems");
		// The set is stored in the section binder under the raw key, and its SectionItems row is
		// marked "2" with an empty value.
		secData.addResultSet(key, drset);
		if (sectionItems.findRow(0,key) == null)
		{
			Vector row = new Vector();
			row.addElement(key);
			row.addElement("2");
			row.addElement("");
			sectionItems.addRow(row);
		}
	}

	/** GETTERS for generic data that the action collected, organized by section */
	public DataResultSet getAllSectionEvents()
	{
		return m_actionEventSet;
	}

	public DataResultSet getSectionEvent(String sectionID)
	{
		// Always returns a new set, which holds the rows whose ActionEventSection equals
		// sectionID; a null sectionID gives an empty set.
		DataResultSet results = new DataResultSet();
		if (sectionID != null)
			results.copySimpleFiltered(m_actionEventSet, "ActionEventSection", sectionID);
		return results;
	}

	protected void addActionEvent(int msgType, String msg, Throwable t)
	{
		Vector row = m_actionEventSet.createEmptyRow();

		// A message that starts with "!" is taken as already encoded; any other message is treated
		// as a key and encoded here.
		if (msg != null && !msg.startsWith("!"))
		{
			msg = LocaleUtils.encodeMessage(msg, null);
		}
		// The throwable's message comes first, with msg appended after it. With neither a message
		// nor a throwable, "!syUnknownError" is logged.
		if (t != null)
		{
			String t_msg = LocaleUtils.encodeMessage(IdcMessageFactory.lc(t));
			msg = (msg == null)? t_msg:LocaleUtils.appendMessage(t_msg, msg);
		}
		else
		{
			if (msg == null)
				msg = "!syUnknownError";
		}

		String typeDisplayStr = "error";
		String type = "error";
		// Codes 0, 1 and 2 come from info, warning and error; any other code is logged as info.
		switch (msgType)
		{
			case 2:
				typeDisplayStr = LocaleResources.getString("csLogDescError", null);
				type = "error";
				break;

			case 1:
				typeDisplayStr = LocaleResources.getString("csLogDescWarning", null);
				type = "warning";
				break;

			case 0:
			default:
				typeDisplayStr = LocaleResources.getString("csLogDescInfo", null);
				type = "info";
				break;
		}

		if (CmuManager.isVerboseTracing())
		{
			CmuManager.trace("cmu", m_currentSectionName + " - " + type + ": "  + msg);
			if (t != null)
			{
				CmuManager.traceException("cmu", t);
			}
		}

		// A missing column is only traced, and the row is still added with whatever cells were set
		// before the failure.
		try
		{
			row.setElementAt(LocaleResources.localizeDate(new Date(), null),
					ResultSetUtils.getIndexMustExist(m_actionEventSet, "ActionEventTime"));
			row.setElementAt(m_currentSectionName,
					ResultSetUtils.getIndexMustExist(m_actionEventSet, "ActionEventSection"));
			row.setElementAt(typeDisplayStr,
					ResultSetUtils.getIndexMustExist(m_actionEventSet, "ActionEventItem"));
			row.setElementAt(msg,
					ResultSetUtils.getIndexMustExist(m_actionEventSet, "ActionEventMessage"));
			row.setElementAt(type,
					ResultSetUtils.getIndexMustExist(m_actionEventSet, "ActionEventType"));
		}
		catch (DataException d)
		{
			SystemUtils.traceDumpException("cmu", "Could not add failure message", d);
		}

		m_actionEventSet.addRow(row);
	}

	/** Reports a failure for an item of the given section.
	 * @param section
	 * @param item
	 */
	public void addFailureForSection(String section, String item)
	{
		// Lists exist only for sections in ActiveCmuSections at init; for any other section the
		// vector is null.
		Vector v = (Vector)m_sectionFailuresLists.get(section);
		v.addElement(item);
	}
	/** Retrieves the failures list for the section */
	public Vector getFailuresForSection(String section)
	{
		return (Vector)m_sectionFailuresLists.get(section);
	}

	/***************
	 * Helpers
	 ***************/

	/** executes a service.
	* @param name the name of the service
	* @param binder the DataBinder for the service's parameters; variables in the DataBinder can also be shared across additional calls to this function
	* @param ws the workspace to execute queries on
	* @throws ServiceException
	* @throws DataException
	*/
	public boolean executeService(String name, DataBinder binder, Workspace ws)
				throws ServiceException, DataException
	{
		// The original service binder's environment is merged into the caller's binder, so the
		// nested service runs with that environment.
		DataBinder.mergeHashTables(binder.m_environment, m_origServiceBinder.m_environment);
		return executeServiceEx(name, null, binder, ws);
	}

	/**
	* Executes a service as the given user.
	*/
	public static boolean
	executeService(String name, String user, DataBinder binder, Workspace ws)
					  throws ServiceException, DataException
	{
		// Loads the user's full profile so that the service runs as that user rather than with no
		// user data.
		UserData userData = UserStorage.retrieveUserDatabaseProfileDataFull(user, ws, null, new ExecutionContextAdaptor(), true,true);
		return executeServiceEx(name, userData, binder, ws);
	}

	/**
	 * @param name the name of the service
	 * @param binder the DataBinder for the service's parameters; variables in the DataBinder can also be shared across additional calls to this function
	 * @param ws the workspace to execute queries on
	 * @param cxt the execution context from the calling function
	 *
	 * @throws ServiceException
	 * @throws DataException
	 */
	public static boolean executeService(String name,
			DataBinder binder, Workspace ws, ExecutionContext cxt)
		throws ServiceException, DataException
	{
		// The Service is either the context's controlling object or the context itself; its binder
		// supplies the environment to merge.
		Object obj = cxt.getControllingObject();
		Service s = null;
		if (obj instanceof Service)
		{
			s = (Service) obj;
		}
		else if (cxt instanceof Service)
		{
			s = (Service) cxt;
		}
		DataBinder envBinder = s.getBinder();
		DataBinder.mergeHashTables(binder.m_environment, envBinder.m_environment);
		// use this as a way to fill binder fields in binder with env info
		return executeServiceEx(name, null, binder, ws);
	}

	/**
	* Implements services functions.
	*/
	protected static boolean
	executeServiceEx(String name, UserData userData, DataBinder binder,
					  Workspace ws) throws ServiceException, DataException
	{
		if (binder == null)
		{
			throw new DataException("csCmuServiceMissingBinder");
		}

		// The service name also goes into the binder as IdcService, so later calls that share the
		// binder see the last service run.
		binder.putLocal("IdcService", name);

		Service service  = null;

		try
		{
			ServiceData serviceData = ServiceManager.getFullService(name);
			if (serviceData == null)
			{
				throw new DataException(
						LocaleUtils.encodeMessage("csCmuExportServiceNotFound", null, name));
			}

			// A missing service throws before anything is created. Every failure in these steps
			// propagates as an exception, so a normal return is always true.
			service = ServiceManager.createService(serviceData.m_classID, ws,
					null, binder, serviceData);
			if (userData != null)
			{
				service.setUserData(userData);
			}
			service.setSendFlags(true, true);

			// Runs the service's steps in a fixed order: delegates, security check, pre, main and
			// post actions, then the subject update.
			service.initDelegatedObjects();
			service.globalSecurityCheck();
			service.preActions();
			service.doActions();
			service.postActions();
			service.updateSubjectInformation(true);
		}
		finally
		{
			if (service != null)
			{
				// Cleanup runs in the finally block, so it happens even when a step throws.
				service.cleanUp(true);
			}
		}

		return true;
	}

	/**
	 * Encodes leading and trailing periods of the given path as "%2e", since NTFS
	 * chokes on file system entries that begin or end with periods. It will convert
	 * "../x/.2/x997." into %2e%2e/x/.2/x997%2e.
	 * @param dir
	 * @return the path with leading and trailing periods encoded
	 */
	public static String cmuMakeSafeDirectoryForNtfs(String dir)
	{
		StringBuffer buf = null;
		int startIndex;
		// Counts leading periods. For "..x.", startIndex becomes 2 and buf starts as "%2e%2e".
		for(startIndex = 0;startIndex < dir.length() && dir.charAt(startIndex) == '.';++startIndex)
		{
			// just counting
		}
		if (startIndex > 0)
		{
			buf = new StringBuffer();
			for(int i = 0;i < startIndex;++i)
			{
				buf.append("%2e");
			}
		}
		int endIndex = dir.length() - 1;
		// For "..x." the scan stops at 'x', so hasEnd is true and the result is "%2e%2ex%2e". An
		// all-period string such as ".." skips this block and becomes "%2e%2e".
		if (endIndex >= startIndex)	// only if characters remain after the leading periods
		{
			for(;endIndex >= startIndex && dir.charAt(endIndex) == '.';--endIndex)
			{
				// just counting
			}
			boolean hasEnd = endIndex < dir.length() - 1;
			if (buf != null || hasEnd)
			{
				if (buf == null)
				{
					buf = new StringBuffer();
				}
				buf.append(dir.substring(startIndex, endIndex + 1));
				if (hasEnd)
				{
					for(int i = endIndex + 1;i < dir.length();++i)
					{
						buf.append("%2e");
					}
				}
			}
		}
		// A string with no leading or trailing periods, including the empty string, is returned as
		// it was.
		String retVal = dir;
		if (buf != null)
		{
			retVal = buf.toString();
		}
		return retVal;
	}

	/**
	 * Encodes the string with StringUtils.encodeUrlStyle() and then replaces the first
	 * hyphen of the result with the escape character followed by "2d".
	 * @param str Input string
	 * @param escapeChar for example the percent character '%' or '#'
	 * @param usePluses True if you want spaces to be converted to plus signs
	 * @return The URL encoded string
	 */
	public static String cmuEncodeUrlStyle(String str, char escapeChar, boolean usePluses)
	{
		String retVal = StringUtils.encodeUrlStyle(str, escapeChar, usePluses);
		// Only the first hyphen is replaced; with '#', an encoded "a-b-c" becomes "a#2db-c".
		int index = retVal.indexOf('-');
		if (index >= 0)
		{
			retVal = retVal.substring(0, index) + escapeChar + "2d" + retVal.substring(index + 1);
		}
		return retVal;
	}

	 public static Object idcVersionInfo(Object arg) { return "releaseInfo=dev,releaseRevision=$Rev: 114823 $"; }

}
