/*
 * Service handler actions that manage saved federated searches, their scheduled freezes and the
 * background tasks behind them. Saving a search writes a header row, one row per source and
 * ordered criteria rows through workspace queries, then creates a per-search simple database table
 * that holds result metadata. Deleting a search removes its freezes, tracking and zip content
 * items, its SQL rows and that table, in that order. Freezes live as rows in a shared
 * "searchFreezes" result set under the freeze directory, which is reserved before each load and
 * save and released in a finally block. Freezes are carried out by scheduled tasks that wake the
 * work threads.
 */
package lorladex;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.DirectoryLocator;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import oracle.urm.simpledatabase.SimpleDatabaseException;
import norrano.RmaWorkManager;
import norrano.SimpleDBResultSet;

public class ErmHandler extends ServiceHandler
{  	
	/**
	 * Reads the search definition from the request binder and the criteria from the result set
	 * named by the action's first parameter, stores everything under a new ID, and hands the ID
	 * back in m_binder as dSearchTaskID.
	 */
	public void saveFederatedSearchInfo() throws DataException, ServiceException, SimpleDatabaseException
	{
		String resultSetName = m_currentAction.getParamAt(0);
		DataResultSet criteriaRS = (DataResultSet)m_binder.getResultSet(resultSetName);
		String sourceList = m_binder.getLocal("dSource");
		String searchTaskName = m_binder.getLocal("searchTaskName");
		String dDocAuthor = m_service.getUserData().m_name;
		String isIncludeContent = m_binder.getLocal("isIncludeContent");
		String searchEngine = m_binder.getLocal("searchEngine");
		String resultCount = m_binder.getLocal("ResultCount");
		String sortField = m_binder.getLocal("SortField");
		String sortOrder = m_binder.getLocal("SortOrder");
		
		String[] sources = null;
		// Sources are comma-separated; "A, B" becomes rows for "A" and "B" after trimming. An
		// empty or missing list stores no source rows.
		if(sourceList != null && sourceList.length() > 0)
		sources = sourceList.split(",");
		
		if(searchTaskName == null || searchTaskName.length() <= 0)
		{
			String errMsg = LocaleUtils.encodeMessage("csMissingSearchName", null);
			throw new ServiceException(errMsg);
		}
		
		// Any value other than "1", such as "true", is stored as "0".
		if(isIncludeContent == null || !isIncludeContent.equals("1"))
			isIncludeContent = "0";
		
		if(resultCount == null || resultCount.length() == 0)
			resultCount = "20";
		
		// With no sort field, the order is forced to "Asc" even if one was sent. With a field but
		// no order, it becomes "Desc". For example, SortField=dDocTitle with SortOrder absent is
		// stored as dDocTitle/Desc.
		if(sortField == null || sortField.length() == 0)
		{
			sortField = "dSource";
			sortOrder = "Asc";
		}
		
		if(sortOrder == null || sortOrder.length() == 0)
			sortOrder = "Desc";
		
		// pick a random search task ID that is not in use yet
		boolean isDuplicate = true;
		String searchTaskID = null;
		// Repeats only while QfederatedSearch returns a row for the candidate ID. A null or empty
		// result ends the loop.
		do
		{
			long random = NumberUtils.getRandomLong(true);
			searchTaskID = "" + random;
			DataBinder db = new DataBinder();
			db.putLocal("dSearchTaskID", searchTaskID);
			ResultSet searches = m_workspace.createResultSet("QfederatedSearch", db);
			if(searches == null || searches.isEmpty())
				isDuplicate = false;
		}while(isDuplicate);
		
		DataBinder db = new DataBinder();
		db.putLocal("dSearchTaskID", searchTaskID);
		db.putLocal("searchTaskName", searchTaskName);
		db.putLocal("dDocAuthor", dDocAuthor);
		db.putLocal("isIncludeContent", isIncludeContent);
		db.putLocal("searchEngine", searchEngine);
		db.putLocal("resultCount", resultCount);
		db.putLocal("sortField", sortField);
		db.putLocal("sortOrder", sortOrder);
		m_workspace.execute("IfederatedSearch", db);
		
		
		if(sources != null)
		{
			for(String dSource : sources)
			{
				dSource = dSource.trim();
				db = new DataBinder();
				db.putLocal("dSearchTaskID", searchTaskID);
				db.putLocal("dSource", dSource);
				db.putLocal("isSearchComplete", "0");
				m_workspace.execute("IfederatedSearchSource", db);
			}
		}
		
		// One counter numbers conjunction rows and field rows alike, so criteria [title=x, AND,
		// author=y] get critOrder 1, 2, 3. This keeps their original sequence.
		int order = 1;
		for(criteriaRS.first();criteriaRS.isRowPresent();criteriaRS.next())
		{
			String conjunction = criteriaRS.getStringValueByName("conjunction");
			// A row with a non-empty conjunction is stored only as a conjunction, and its field,
			// operator and value are ignored.
			if(conjunction != null && conjunction.length() > 0)
			{
				db = new DataBinder();
				db.putLocal("dSearchTaskID", searchTaskID);
				db.putLocal("critOrder", String.valueOf(order));
				db.putLocal("critConjunction", conjunction);
				m_workspace.execute("IfederatedSearchCriteriaConjunction", db);
				order++;
			}
			else
			{
				String field = criteriaRS.getStringValueByName("field");
				String operator = criteriaRS.getStringValueByName("operator");
				String value = criteriaRS.getStringValueByName("value");
				db = new DataBinder();
				db.putLocal("dSearchTaskID", searchTaskID);
				db.putLocal("critOrder", String.valueOf(order));
				db.putLocal("critField", field);
				db.putLocal("critOperator", operator);
				db.putLocal("critValue", value);
				m_workspace.execute("IfederatedSearchCriteriaFieldOpValue", db);
				order++;
			}
		}
		
		
		//create simple db
		//create directory if does not exist
		String extSearchDir = SharedObjects.getEnvironmentValue("ExternalSearchWorkingDirectory");
		// This directory rule is repeated in deleteFederatedSearchMetadata, and the two must stay
		// in step or deletes will miss the table created here.
		if(extSearchDir == null || extSearchDir.length() == 0)
		{
			String dataDir = DirectoryLocator.getAppDataDirectory();
			extSearchDir = dataDir + "externalretentionmanager/search";
		}
		// The path is normalized with directory slashes so that "simple_db/" can be appended
		// directly.
		extSearchDir = FileUtils.directorySlashes(extSearchDir);
		
		FileUtils.checkOrCreateSubDirectory(extSearchDir, "simple_db/");
		String simpleDBDir = extSearchDir + "simple_db/";
		// The table is named by the search task ID, which ties it to the SQL rows written above.
		SimpleDBResultSet sdbrs = new SimpleDBResultSet(simpleDBDir, searchTaskID);
		
		//create table
		String primaryKey = "pKey";
		ArrayList<String> secondaryKeys = new ArrayList<String>();
		secondaryKeys.add("dSource");
		secondaryKeys.add("dDocName");
		secondaryKeys.add("dDocTitle");
		secondaryKeys.add("dCreateDate");
		secondaryKeys.add("dDocAuthor");
		sdbrs.create(primaryKey, secondaryKeys, HashMap.class);
		sdbrs.close();
		m_binder.putLocal("dSearchTaskID", searchTaskID);
	}
	
	/**
	 * Deletes the search named by dSearchTaskID in m_binder. It overwrites dDocName in m_binder
	 * along the way.
	 */
	public void deleteFederatedSearch() throws DataException, ServiceException, SimpleDatabaseException
	{
		String searchTaskID = m_binder.getLocal("dSearchTaskID");
		Workspace ws = m_service.getWorkspace();
		
		// Check if the fedSearch is frozen or not
		// If frozen, then delete the corresponding freeze
		
		DataBinder freezeBinder = loadExternalData("externalretentionmanager/search/freeze", "freeze");
		// The freeze list is read here without reserving the directory.
		// deleteFederatedSearchFreezeEx reserves it for each delete it makes.
		DataResultSet searchFreezeList = (DataResultSet)freezeBinder.getResultSet("searchFreezes");
		
		if( searchFreezeList != null )
		{
			searchFreezeList.first();
			for(; searchFreezeList.isRowPresent(); searchFreezeList.next())
			{
				String dSearchTaskID = ResultSetUtils.getValue(searchFreezeList, "dSearchTaskID");
				if(dSearchTaskID.equals(searchTaskID))
				{
					// Found freeze for the fedSearch, delete the freeze
					String dTaskID = ResultSetUtils.getValue(searchFreezeList, "dTaskID");
					deleteFederatedSearchFreezeEx(dTaskID);
				}
			}
		}
		
		// A failure to delete the tracking content item is only logged, so cleanup of zips, rows
		// and metadata still goes ahead.
		String dDocName = "FedSrch_"+searchTaskID;
		m_binder.putLocal("dDocName", dDocName);
		try
		{
			m_service.executeService("DELETE_BYNAME");
		}catch( Exception e) {
			Report.warning("erm", null, "csErmUnableToDeleteTrackingFile", new Object[]{dDocName});
		}
		deleteFederatedSearchZips(searchTaskID, null);
		
		// the ID goes into the SQL text, so it must be numeric
		if(searchTaskID != null && !searchTaskID.matches("-?\\d+"))
		{
			throw new DataException("Invalid search task ID: " + searchTaskID);
		}
		
		// Criteria and source rows are removed before the FederatedSearches row they belong to.
		String query = "DELETE FROM FederatedSearchCriteria WHERE dSearchTaskID = " + searchTaskID;
		ws.executeSQL(query);
		
		query = "DELETE FROM FederatedSearchSources WHERE dSearchTaskID = " + searchTaskID;
		ws.executeSQL(query);
		
		query = "DELETE FROM FederatedSearches WHERE dSearchTaskID = " + searchTaskID;
		ws.executeSQL(query);
		
		deleteFederatedSearchMetadata(searchTaskID, null);
	}
	
	
	/**
	 * Deletes the zip content items of a search. A null sourceName covers every source, and
	 * otherwise only that source is covered.
	 */
	protected void deleteFederatedSearchZips(String searchTaskID, String sourceName) throws DataException
	{
		Workspace ws = m_service.getWorkspace();
		ResultSet rset; DataResultSet drset; DataBinder db;
		if(sourceName == null)
		{
			db = new DataBinder();
			db.putLocal("dSearchTaskID", searchTaskID);
			rset = ws.createResultSet("QfederatedSearchZips", db);
		}
		else
		{
			db = new DataBinder();
			db.putLocal("dSearchTaskID", searchTaskID);
			db.putLocal("dSource", sourceName);
			rset = ws.createResultSet("QfederatedSearchZipsBySource", db);
		}
		// The rows are copied into a DataResultSet so the loop can run services and deletes while
		// it walks them.
		drset = new DataResultSet();
		drset.copy(rset);
		drset.first();
		while(drset.isRowPresent())
		{
			String dDocName = drset.getStringValueByName("dDocName");
			m_binder.putLocal("dDocName", dDocName);
			try
			{
				// A failed content delete is only logged. The tracking row below is removed either
				// way, so a failure leaves the content item with no tracking row.
				m_service.executeService("DELETE_BYNAME");
			}catch( Exception e) {
				Report.warning("erm", null, "csErmUnableToDeleteFedSrchZipFile", new Object[]{dDocName});
			}
			db = new DataBinder();
			db.putLocal("dDocName", dDocName);
			ws.execute("DfederatedSearchZipByDocName", db);
			drset.next();
		}
	}
	
	
	/**
	 * A null or empty sourceName deletes the whole table of the search. Otherwise only the rows
	 * whose dSource matches are removed, and the table is then closed.
	 */
	protected void deleteFederatedSearchMetadata(String searchTaskID, String sourceName) throws SimpleDatabaseException
	{
		//delete from simple db
		String extSearchDir = SharedObjects.getEnvironmentValue("ExternalSearchWorkingDirectory");
		if(extSearchDir == null || extSearchDir.length() == 0)
		{
			String dataDir = DirectoryLocator.getAppDataDirectory();
			extSearchDir = dataDir + "externalretentionmanager/search";
		}
		extSearchDir = FileUtils.directorySlashes(extSearchDir);
		String simpleDBDir = extSearchDir + "simple_db/";
		
		SimpleDBResultSet sdbrs = new SimpleDBResultSet(simpleDBDir, searchTaskID);
		if(sourceName == null || sourceName.length() <= 0)
		{
			sdbrs.delete();
		}
		else
		{
			sdbrs.deleteRowsByValue("dSource", sourceName);
			sdbrs.close();
		}
	}
	
	/**
	 * selectedList holds IDs separated by "##". "101##202" deletes two searches, and a trailing
	 * "##" adds no empty ID. Each ID is placed in m_binder before the call. An exception stops the
	 * remaining deletions.
	 */
	public void deleteFederatedSearchMultiple() throws DataException, ServiceException, SimpleDatabaseException
	{
		String selectedList = m_binder.getLocal("selectedList");
		if(selectedList != null && selectedList.length() > 0)
		{
			String[] searchTaskIDs = selectedList.split("##");
			for(String id : searchTaskIDs)
			{
				m_binder.putLocal("dSearchTaskID", id);
				deleteFederatedSearch();
			}
		}
	}

	public void handleScheduledExternalBatchTasks() throws DataException, ServiceException
	{
		String resultSetName = m_currentAction.getParamAt(0);
		DataResultSet externalBatchRS = (DataResultSet)m_binder.getResultSet(resultSetName);
		
		// The work is handed to RmaWorkManager as an ErmApiBatchWorkThread instance.
		ErmApiBatchWorkThread workThread = new ErmApiBatchWorkThread();
		
		RmaWorkManager.handleWork(workThread);
	}
	
	/**
	 * Inserts a one-off, non-recurring task with status "N" and returns its generated ID. All task
	 * fields are written into m_binder itself, which is passed to IscheduledTask, so they remain
	 * in the request binder afterwards, including dTaskID.
	 */
	public String addScheduledExternalTask(String source, String type, String taskName, String extraParam, String dInData) throws DataException
	{
		String taskID = StringUtils.createGUIDEx(30, 0, null);
		String dateString = LocaleUtils.formatODBC(new Date());
		UserData userData = m_service.getUserData();
		String user = userData.m_name;
		
		// When no input data is given, it defaults to the source. Source "S1" gives "dSource=S1".
		if(dInData == null)
		dInData = "dSource=" + source;
		
		m_binder.putLocal("dTaskID", taskID);
		m_binder.putLocal("dTaskType", type);
		m_binder.putLocal("dTaskName", taskName);
		m_binder.putLocal("dExtraParameter", extraParam);
		m_binder.putLocal("dInData", dInData);
		m_binder.putLocal("dStatus", "N");
		m_binder.putLocal("dRequestedDate", dateString);
		m_binder.putLocal("dRequestedUser", user);
		m_binder.putLocal("dIsRecurring", "0");
		m_binder.putLocal("dPeriod", "");
		m_binder.putLocal("dPeriodUnits", "");
		
		String insertQuery = "IscheduledTask";
		m_workspace.execute(insertQuery, m_binder);
		
		//set doWork flag true
		ErmApiBatchWorkThread.setWorkToDo(true);
		
		// update last batch time
		ErmApiBatchWorkThread.updateLastScheduledBatchTime();
		
		return taskID;
	}
	
	/**
	 * freezeID and freezeReason come from auditComments and auditComments2. The sources of the
	 * search are gathered into a "##"-terminated list such as "A##B##", which is stored in the
	 * freeze row and in the task input.
	 */
	public void scheduleFreezeFederatedSearchResults() throws DataException, ServiceException
	{
		String searchTaskID = m_binder.getLocal("dSearchTaskID");
		String searchTaskName = m_binder.getLocal("searchTaskName");
		String freezeID = m_binder.getLocal("auditComments");
		String freezeReason = m_binder.getLocal("auditComments2");
		ResultSet rs; DataBinder db; StringBuffer sourceList = new StringBuffer();
		
		//get the current search task's target sources.
		db = new DataBinder();
		db.putLocal("dSearchTaskID", searchTaskID);
		rs = m_workspace.createResultSet("QfederatedSearchSourceByTaskID", db);
		DataResultSet drs = new DataResultSet();
		drs.copy(rs);
		drs.first();
		
		while(drs.isRowPresent())
		{
			//every source must have completed its search before it can be frozen
			String isSearchComplete = drs.getStringValueByName("isSearchComplete");
			// The check throws on the first incomplete source, before any task or freeze row is
			// written, so a refused freeze leaves nothing behind.
			if(!StringUtils.convertToBool(isSearchComplete, false))
			{
				String msg = LocaleUtils.encodeMessage("csErmUnableToFreezeSearchNotComplete", null);
				throw new ServiceException(msg);
			}
			sourceList.append(drs.getStringValueByName("dSource")+"##");
			drs.next();
		}
		
		//get search name if not present in binder
		if(searchTaskName == null || searchTaskName.length() == 0)
		{
			db = new DataBinder();
			db.putLocal("dSearchTaskID", searchTaskID);
			rs = m_workspace.createResultSet("QfederatedSearchName", db);
			searchTaskName = rs.getStringValueByName("searchTaskName");
		}
		
		try
		{
			// The reservation covers loading, changing and saving the freeze list, so concurrent
			// requests do not overwrite each other's rows.
			this.reserveDirectory("externalretentionmanager/search/freeze", false);

			// load search freeze resultset. if it does not exists, then create one in memory
			DataBinder itemBinder = loadExternalData("externalretentionmanager/search/freeze", "freeze");
			DataResultSet searchFreezeList = (DataResultSet) itemBinder.getResultSet("searchFreezes");
			if (searchFreezeList == null)
			{
				searchFreezeList = new DataResultSet(AdapterConstants.m_ermFederatedSearchFreezeColummsList);
			}

			// create scheduled task in api_scheduled_task
			String batchType = "federatedFreeze";
			String dInData = "sourceList="+sourceList.toString();
			// The task is created with type "extGeneral", name "wwExternalBatch" and extra
			// parameter "federatedFreeze".
			String taskID = addScheduledExternalTask(null, "extGeneral", "wwExternalBatch", batchType, dInData);

			// Add Row in search freeze dataresultset
			Vector row = new Vector();
			row.add(taskID);
			row.add(searchTaskID);
			row.add(searchTaskName);
			row.add(sourceList.toString());
			row.add(freezeID);
			row.add(freezeReason);
			row.add("0"); //errorCount
			row.add("scheduled"); 
			row.add("0");
			searchFreezeList.addRow(row);
			itemBinder.addResultSet("searchFreezes", searchFreezeList);
			saveExternalData(itemBinder, "externalretentionmanager/search/freeze", "freeze", false);
		}
		finally 
		{
			this.releaseDirectory("externalretentionmanager/search/freeze", false);
		}
	}
	
	
	/**
	 * Sets the freeze status back to "scheduled" and resets its scheduled task to status "N" with
	 * a fresh dLastProcessed, so the task is picked up again.
	 */
	public void reScheduleFreezeFederatedSearchResults() throws DataException, ServiceException
	{
		String dTaskID = m_binder.getLocal("dTaskID");
		try
		{
			this.reserveDirectory("externalretentionmanager/search/freeze", false);

			// load search freeze resultset. if it does not exists, then create one in memory
			DataBinder itemBinder = loadExternalData("externalretentionmanager/search/freeze", "freeze");
			DataResultSet searchFreezeList = (DataResultSet) itemBinder.getResultSet("searchFreezes");
			if (searchFreezeList == null)
			{
				searchFreezeList = new DataResultSet(AdapterConstants.m_ermFederatedSearchFreezeColummsList);
			}

			// get freeze row
			Vector taskRow = AdapterUtils.findRowFromDataResultSet(searchFreezeList, "dTaskID", dTaskID);
			// Returning from inside the try still releases the directory in the finally block, and
			// the scheduled task is left untouched.
			if( taskRow == null ) {
				// no freeze found for the specified dTaskID
				return;
			}
			// mark the freeze as scheduled again
			String freezeStatus = "scheduled";
			AdapterUtils.setCurrentValueForDataResultSet(searchFreezeList, "status", freezeStatus);
			
			saveExternalData(itemBinder, "externalretentionmanager/search/freeze", "freeze", false);
		}
		finally 
		{
			this.releaseDirectory("externalretentionmanager/search/freeze", false);
		}
		//change the api_scheduled_task status to 'New' and reset the 'last processed' timestamp so that generic work thread will pick up this task again
		Workspace ws = m_service.getWorkspace();
		Properties props = new Properties();
		PropParameters args = new PropParameters(props);
		props.put("dTaskID", dTaskID);
		props.put("dStatus", "N");
		props.put("dLastProcessed", LocaleUtils.formatODBC(new Date()));
		ws.execute("UscheduledTask", args);
		// ErmGeneralWorkThread is woken here, while new freezes wake ErmApiBatchWorkThread through
		// addScheduledExternalTask.
		ErmGeneralWorkThread.setWorkToDo(true);
		ErmGeneralWorkThread.updateLastScheduledBatchTime();
	}
	
	public void deleteFederatedSearchFreeze() throws DataException, ServiceException
	{
		String dTaskID = m_binder.getLocal("dTaskID");
		deleteFederatedSearchFreezeEx(dTaskID);
	}
	
	/**
	 * Removes the freeze row for dTaskID and its zip file. The path is the app data directory plus
	 * "externalretentionmanager/search/freeze/", the task ID and ".zip".
	 */
	public void deleteFederatedSearchFreezeEx(String dTaskID) throws DataException, ServiceException
	{
		try
		{
			this.reserveDirectory("externalretentionmanager/search/freeze", false);

			// load search freeze resultset. if it does not exists, nothing to remove.
			DataBinder freezeBinder = loadExternalData("externalretentionmanager/search/freeze", "freeze");
			DataResultSet searchFreezeList = (DataResultSet) freezeBinder.getResultSet("searchFreezes");
			if (searchFreezeList != null)
			{
				// delete the zip file of the freeze
				Vector taskRow = AdapterUtils.findRowFromDataResultSet(searchFreezeList, "dTaskID", dTaskID);
				if( taskRow != null ) {
					if(dTaskID != null)
					{
						String dataDir = DirectoryLocator.getAppDataDirectory();
						String freezeErrorsFilePath = dataDir + "externalretentionmanager/search/freeze" + "/" + dTaskID + ".zip";
						FileUtils.deleteFile(freezeErrorsFilePath);
					}

					// remove the row from search freeze data result set
					searchFreezeList.deleteCurrentRow();
				}
				// The list is saved even when no matching row was found.
				saveExternalData(freezeBinder, "externalretentionmanager/search/freeze", "freeze", false);
			}
		}
		finally 
		{
			this.releaseDirectory("externalretentionmanager/search/freeze", false);
		}
	}

	
	/**
	 * Takes the source list and task ID from m_binder and passes both to
	 * handleScheduledFreezeFederatedSearchResultsEx.
	 */
	public void handleScheduledFreezeFederatedSearchResults() throws DataException, ServiceException
	{
		String sourceList = m_binder.getLocal("sourceList");
		String dTaskID = m_binder.getLocal("dTaskID");
		handleScheduledFreezeFederatedSearchResultsEx(sourceList, dTaskID);
	}
}
