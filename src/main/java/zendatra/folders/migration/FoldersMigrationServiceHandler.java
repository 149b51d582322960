/*
 * Migrates legacy Collections folders, with their content links and shortcuts, into the
 * FolderFolders and FolderFiles tables, and serves the pages that report, page through, exclude
 * and undo those runs. calculateExcludedFolderIds rebuilds FolderMigrationExcludeIds from the
 * configured exclude list, and every counting, status and mapping query filters on that table, so
 * it must run first. While a run is active, FolderMigrationStatus holds a row with dMigrationRun
 * -1. doFolderMigration builds the legacy mappings, runs the folder and file tasks on two threads,
 * recounts children, and finally renumbers that row. Undo deletes by run number, using the
 * FolderMigrationLegacyMappings and FolderMigrationUndo rows recorded for the run.
 */
package zendatra.folders.migration;

import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MapParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetCopier;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.folders.BaseFolders;
import zendatra.folders.FolderItem;
import zendatra.folders.FolderItemFactoryUtils;
import zendatra.folders.FoldersServiceUtils;
import zendatra.server.IdcManagerBase;
import zendatra.server.IdcServiceAction;
import zendatra.server.ServiceHandler;
import zendatra.server.utils.CompInstallUtils;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class FoldersMigrationServiceHandler extends ServiceHandler
{
	/**
	 * Tables that must all exist before migration is offered; missingMigrationTables reports
	 * whichever of them are absent.
	 */
	final static String[] foldersgTableList = { "Collections", "ColMeta", "Links" };
	/**
	 * Exclude list used when no FolderMigrateExcludeList environment value is set;
	 * updateFolderMigrateExcludeList removes the stored setting when the new list equals this
	 * value.
	 */
	final static String defaultFolderMigrateExcludeList = "TRASH";
	final static String FolderMigrateExcludeList = "FolderMigrateExcludeList";
	final static String DefaultSecurityGroup = "'Public'";
	/**
	 * Counts the current revisions (dRevRank 0) that are neither expired nor deleted and sit in a
	 * real collection (xCollectionID above 0) outside the excluded tree. doFolderMigration uses
	 * the result as the expected content count.
	 */
	final static String NumContentItemsInFoldersToMigrateQuery =
		"SELECT COUNT(*) FROM Revisions,DocMeta WHERE dRevRank=0 " +
		"AND Revisions.dID = DocMeta.dID AND dStatus <> 'EXPIRED' " +
		"AND dStatus <> 'DELETED' AND xCollectionID > 0 " +
		"AND xCollectionID NOT IN (SELECT dCollectionID " +
		"FROM FolderMigrationExcludeIds)";
	/**
	 * Counts the legacy shortcut rows whose target collection is not excluded; doFolderMigration
	 * passes the result to both migration tasks as the expected shortcut count.
	 */
	final static String NumShortCutsInFoldersToMigrateQuery =
		"SELECT COUNT(*) FROM Links " +
		"WHERE dLinkCollectionID NOT IN (SELECT dCollectionID " +
		"FROM FolderMigrationExcludeIds)";
	/**
	 * The folder count skips collections marked QUERY ROOT, and the excluded count also leaves out
	 * the root id -1. Every query reads FolderMigrationExcludeIds, so the results are only current
	 * after calculateExcludedFolderIds.
	 */
	final static String[] migrationStatusQueryData =
	{
			"FldFolderMigrationNumFoldersToMigrate",
			"SELECT COUNT(*) FROM ColMeta m, Collections c WHERE " +
			"m.dCollectionID=c.dCollectionID AND (c.dCollectionMark IS NULL OR c.dCollectionMark <> 'QUERY ROOT') " +
			"AND m.dCollectionID " +
			"NOT IN (SELECT dCollectionID FROM FolderMigrationExcludeIds)",
			"FldFolderMigrationNumContentItemsInFoldersToMigrate",
			NumContentItemsInFoldersToMigrateQuery,
			"FldFolderMigrationNumContentItemsInFoldersToMigrateWithExistingOwnerLinks",
			"SELECT COUNT(*) FROM FolderFiles WHERE fFileType='owner' AND dDocName IN " +
			"(SELECT dDocName FROM Revisions,DocMeta WHERE dRevRank=0 " +
			"AND Revisions.dID = DocMeta.dID AND dStatus <> 'EXPIRED' " +
			"AND dStatus <> 'DELETED' AND xCollectionID > 0 " +
			"AND xCollectionID NOT IN (SELECT dCollectionID " +
			"FROM FolderMigrationExcludeIds))",
			"FldFolderMigrationNumShortCutsInFoldersToMigrate",
			NumShortCutsInFoldersToMigrateQuery,
			"FldFolderMigrationNumExcludedFoldersToMigrate",
			"SELECT COUNT(*) FROM FolderMigrationExcludeIds f,Collections c WHERE f.dCollectionID=c.dCollectionID AND " +
			"(c.dCollectionMark IS NULL OR c.dCollectionMark <> 'QUERY ROOT') AND c.dCollectionID <> -1 "
	};
	//successive entries are the binder key the result is posted under and then an SQL query,
	//which should return a scalar value.

	final static String[] expectedColumnsInFolderFolders =
	{
		"fFolderGUID",
		"fParentGUID",
		"fFolderName",
		"fInhibitPropagation",
		"fPromptForMetadata",
		"fIsContribution",
		"fTargetGUID",
		"fApplication",
		"fOwner",
		"fCreator",
		"fLastModifier",
		"fCreateDate",
		"fLastModifiedDate",
		"fSecurityGroup",
		"fDocAccount",
		"fClbraUserList",
		"fClbraAliasList",
		"fClbraRoleList",
		"fFolderType",
		"fIsInTrash",
		"fRealItemGUID",
		"fLibraryType",
		"fDocClasses",
		"fFolderDescription",
		"fFolderSize",
		"fAllocatedFolderSize",
		"fAllocatorParentFolderGUID",
		"fIsLibrary",
		"fChildFoldersCount",
		"fChildFilesCount",
		"fApplicationGUID",
		"fIsReadOnly",
		"fIsACLReadOnlyOnUI"
	};
	/**
	 * Extra expected FolderFolders columns, matched ignoring case. Null skips that check; nothing
	 * in this class assigns it.
	 */
	public static ArrayList<String> virtualColumnsInFolderFolders = null;
	/**
	 * Static, so an error recorded by one request's migration-format check is merged into the
	 * status output of later requests. The code here replaces it but never resets it to null.
	 */
	private static DataBinder formatErrorBinder = null;
	
	// Folders of the current migration run whose child counts are updated once the run is done.
	public ArrayList<String> migratedFolderGUIDList = new ArrayList<String>();
	
	/**
	 * Id of the top collection. pathForId also treats "0" as the top, and the legacy mapping skips
	 * both ids.
	 */
	static final String ROOT_COLLECTION_ID = "-1";

	/**
	 * Lists, one page at a time, the folders, shortcuts, files and root that a given run created,
	 * so the user can inspect a run before undoing it.
	 */
	@IdcServiceAction
	public void getFolderMigrationInfo()
		throws ServiceException, DataException
	{
		String dMigrationRunStr = m_binder.getLocal("dMigrationRun");
		// A missing or non-numeric run parses to -99 and is rejected, so only values that parse as
		// non-negative numbers reach the concatenated queries below.
		long dMigrationRun = NumberUtils.parseLong(dMigrationRunStr, -99);
		if (dMigrationRun < 0)
		{
			throw new ServiceException("!csFldFolderMigrationInfoBadMigrationRun");
		}
		// All five queries return the same four columns (GUID, dCollectionID, ItemName, ItemType),
		// so their rows can be merged into one result set. Shortcuts and files report the
		// collection id of their mapped parent folder. The root row leaves dCollectionID empty
		// because the root was created by the run and has no legacy collection.
		String[] folderMigrationInfoQuery = {
			/* folders */
			"SELECT FolderFolders.fFolderGUID AS GUID, dCollectionID, fFolderName AS ItemName, 'folder' AS ItemType " +
				"FROM FolderMigrationLegacyMappings,FolderFolders " +
				"WHERE FolderMigrationLegacyMappings.fFolderGUID=FolderFolders.fFolderGUID AND dMigrationRun=" + dMigrationRunStr,

			//FLD_SHORTCUT folders
			"SELECT FF_SC.fFolderGUID AS GUID, FMLM_PARENT.dCollectionID AS dCollectionID, fFolderName AS ItemName, 'folder shortcut' AS ItemType " +
				"FROM FolderMigrationLegacyMappings FMLM_SC,FolderMigrationLegacyMappings FMLM_PARENT,FolderFolders FF_SC " +
				"WHERE FMLM_SC.fFolderGUID=FF_SC.fTargetGUID AND FMLM_SC.dMigrationRun=" + dMigrationRunStr + " AND " +
				"FF_SC.fParentGUID=FMLM_PARENT.fFolderGUID AND FMLM_PARENT.dMigrationRun=" + dMigrationRunStr,

			/* files */
			"SELECT FF_SC.fFileGUID AS GUID, FMLM_PARENT.dCollectionID AS dCollectionID, fFileName AS ItemName, 'file' AS ItemType " +
				"FROM FolderMigrationUndo,FolderMigrationLegacyMappings FMLM_PARENT,FolderFiles FF_SC " +
				"WHERE fFileType='owner' AND FolderMigrationUndo.fGUID=FF_SC.fFileGUID AND FolderMigrationUndo.dMigrationRun=" + dMigrationRunStr + " AND " +
				"FF_SC.fParentGUID=FMLM_PARENT.fFolderGUID AND FMLM_PARENT.dMigrationRun=" + dMigrationRunStr,

			//FLD_SHORTCUT files
			"SELECT FF_SC.fFileGUID AS GUID, FMLM_PARENT.dCollectionID AS dCollectionID, fFileName AS ItemName, 'file shortcut' AS ItemType " +
				"FROM FolderMigrationUndo,FolderMigrationLegacyMappings FMLM_PARENT,FolderFiles FF_SC " +
				"WHERE fFileType='soft' AND FolderMigrationUndo.fGUID=FF_SC.fFileGUID AND FolderMigrationUndo.dMigrationRun=" + dMigrationRunStr + " AND " +
				"FF_SC.fParentGUID=FMLM_PARENT.fFolderGUID AND FMLM_PARENT.dMigrationRun=" + dMigrationRunStr,

			//root
			"SELECT FolderFolders.fFolderGUID AS GUID, '' AS dCollectionID, fFolderName AS ItemName, 'root' AS ItemType " +
				"FROM FolderMigrationUndo,FolderFolders " +
				"WHERE fParentGUID='FLD_ROOT' AND FolderMigrationUndo.fGUID=FolderFolders.fFolderGUID AND dMigrationRun=" + dMigrationRunStr
		};

		// Calculate a reasonable maximum number of results.
		int maxResults = determineMaxResults();

		// Starts empty; copyOrMergeResultSet copies the first non-empty query result into it to
		// set its fields, then merges each later one, each limited by maxResults.
		DataResultSet fmiRs = new DataResultSet();
		for (String query : folderMigrationInfoQuery)
		{
			ResultSet foundRs = FoldersMigrationUtils.createPersistentForwardOnlyCursorResultSetSQL(query,
				m_workspace);
			copyOrMergeResultSet(fmiRs, foundRs, maxResults);
		}

		int resultCount = NumberUtils.parseInteger(m_binder.getLocal("ResultCount"), -1);
		// Page sizes of 2 or less are replaced by the environment value, default 20. For example,
		// ResultCount=1 becomes 20, and the value actually used is echoed back to the page.
		resultCount = resultCount > 2 ? resultCount
			: NumberUtils.parseInteger(m_binder.getEnvironmentValue("ResultCount"), 20);
		m_binder.putLocal("ResultCount", Integer.toString(resultCount));

		int totalRows = fmiRs.getNumRows();
		// With 45 rows and 20 per page this gives 3 pages, and with 40 rows 2 pages.
		int pageCount = Math.max(1, (totalRows + resultCount - 1) / resultCount);
		m_binder.putLocal("PageCount", Integer.toString(pageCount));

		// The page number defaults to 1 when absent and is echoed back for the paging links.
		int pageNumber = NumberUtils.parseInteger(m_binder.getLocal("PageNumber"), 1);
		m_binder.putLocal("PageNumber", Integer.toString(pageNumber));

		// The previous and next keys are removed when not applicable, so the page never keeps a
		// stale link from earlier binder data.
		if (pageNumber > 1)
		{
			m_binder.putLocal("PreviousPage", Integer.toString(pageNumber - 1));
		}
		else
		{
			m_binder.removeLocal("PreviousPage");
		}

		if (pageNumber < pageCount)
		{
			m_binder.putLocal("FFNextPage", Integer.toString(pageNumber + 1));
		}
		else
		{
			m_binder.removeLocal("FFNextPage");
		}

		// Copy only the rows of the requested page.
		int startRow = (pageNumber - 1) * resultCount;
		PagedResultSetCopier rsCopier = new PagedResultSetCopier();
		rsCopier.setRowsToSkip(startRow);
		rsCopier.setNumRows(resultCount);
		m_binder.addResultSet("FOLDER_MIGRATION_INFO", rsCopier.copy(fmiRs));
	}

	// Calculate a reasonable maximum number of results that the form can handle.
	int determineMaxResults()
	{
		int maxResults = NumberUtils.parseInteger(m_binder.getLocal("MaxResults"), -1);
		if (maxResults > 0)
		{
			m_binder.putLocal("MaxResults", Integer.toString(maxResults));
		}
		else
		{
			maxResults = NumberUtils.parseInteger(m_binder.getEnvironmentValue("MaxResults"), 200);
		}
		return maxResults;
	}

	// Copies mergeRs into an empty baseRs, or merges it into baseRs otherwise.
	void copyOrMergeResultSet(DataResultSet baseRs, ResultSet mergeRs, int maxRows)
		throws DataException
	{
		if (mergeRs == null || mergeRs.isEmpty() ||	baseRs == null)
		{
			return;
		}
		if (baseRs.isEmpty())
		{
			baseRs.copy(mergeRs, maxRows);
		}
		else
		{
			baseRs.mergeEx(null, mergeRs, false, maxRows);
		}
	}

	/**
	 * ResultSetCopier that copies one page: it skips m_numToSkip rows and then copies up to
	 * m_numToCopy rows into a new result set with the same fields.
	 */
	static class PagedResultSetCopier implements ResultSetCopier
	{
		int m_numToSkip;
		int m_numToCopy;
		boolean m_isAborted;
		public ResultSet copy(ResultSet rset)
		{
			// Starts as aborted, so an empty source reports isCopyAborted true even though no rows
			// were skipped.
			m_isAborted = true;
			RSCDataResultSet rsCopiedRows = new RSCDataResultSet();
			rsCopiedRows.copyFieldInfo(rset);
			int numFields = rsCopiedRows.getNumFields();
			if (rset.first())
			{
				int row;
				// Skipping stops early if the source runs out. With 45 rows and 60 to skip, no row
				// is left, m_isAborted becomes true, and the result has fields but no rows.
				for (row = 0; row < m_numToSkip && rset.isRowPresent(); ++row)
				{
					rset.next();
				}
				m_isAborted = !rset.isRowPresent();
				for (row = 0; row < m_numToCopy && rset.isRowPresent(); ++row)
				{
					// Values are read positionally for every field of the copied layout, through
					// the RSCDataResultSet subclass below.
					List values = rsCopiedRows.getRSCResultSetValues(rset, numFields);
					rsCopiedRows.addRow((Vector)values);
					rset.next();
				}
			}
			return rsCopiedRows;
		}
		public boolean isCopyAborted()
		{
			return m_isAborted;
		}
		public void setRowsToSkip(int numToSkip)
		{
			m_numToSkip = numToSkip;
		}
		public void setNumRows(int numRows)
		{
			m_numToCopy = numRows;
		}
	}

	/**
	 * Exposes the protected getResultSetValues()
	 * method in DataResultSet.
	 */
	static class RSCDataResultSet extends DataResultSet
	{
		/**
		 * Returns the current row of rset as a list of its first numFieldsToCopy values.
		 * PagedResultSetCopier adds that list as a row.
		 */
		public List getRSCResultSetValues(ResultSet rset, int numFieldsToCopy)
		{
			return getResultSetValues(rset, numFieldsToCopy);
		}
	}
	
	//sets SharedObjects.ShowFolderMigrationMenu to indicate that tables exist.
	public static void setShowFolderMigrationMenu(Workspace ws)
		throws DataException
	{
		// Only sets the flag, and only when it is not already set and all required tables exist;
		// nothing here clears it once set.
		if (SharedObjects.getEnvironmentValue("ShowFolderMigrationMenu") == null && missingMigrationTables(ws).isEmpty())
		{
			SharedObjects.putEnvironmentValue("ShowFolderMigrationMenu", "1");
		}
	}

	static List<String> missingMigrationTables(Workspace ws)
		throws DataException
	{
		ArrayList<String> missingTables = new ArrayList<String>();
		// A null workspace reports no missing tables, so the caller treats migration as possible.
		if (ws == null)
		{
			//no workspace, nothing to check
			return missingTables;
		}
		for (String aFoldersMigrationTable : foldersgTableList)
		{
			boolean isFoldersMigrationTableFoundInUcm = WorkspaceUtils.doesTableExist(
				ws, aFoldersMigrationTable, null);
			if (!isFoldersMigrationTableFoundInUcm)
			{
				missingTables.add(aFoldersMigrationTable);
			}
		}
		return missingTables;
	}

	@IdcServiceAction
	public void getFolderMigrationStatus()
		throws ServiceException, DataException
	{
		// Fills the binder for the migration status page: any run in progress, the exclude list,
		// the counts of what a new run would migrate, FolderFolders column differences, and the
		// lists of past runs.
		if (Report.m_verbose)
			Report.trace("frameworkfolders","Entered FoldersMigrationServiceHandler.getFolderMigrationStatus() method ", null);
		List<String> missingTables = missingMigrationTables(m_workspace);
		boolean canMigrateData = missingTables.isEmpty();

		// Checked once up front and used both for the in-progress check and for listing past runs.
		boolean doesFolderMigrationStatusExist = doesTableExist("FolderMigrationStatus");

		if (canMigrateData)
		{
			boolean isMigrationInProgress = false;
			if (doesFolderMigrationStatusExist)
			{
				// A row with dMigrationRun -1 is the marker that doFolderMigration inserts at the
				// start of a run and renumbers when the run ends.
				ResultSet rs = m_workspace.createResultSetSQL(
					"SELECT dMigrationStartDate FROM FolderMigrationStatus WHERE dMigrationRun=-1");
				if (rs != null && !rs.isEmpty())
				{
					if (rs.first())
					{
						isMigrationInProgress = true;
						Date migrationStartDate = rs.getDateValue(0);
						// Localize the date, fully resolved if possible.
						String startDate
							= LocaleResources.localizeDate(migrationStartDate, m_service);
						m_binder.putLocal("FolderMigrationInProgressStartDate", startDate);
						// The elapsed time since the run started is compared with the server
						// uptime. A run older than the current uptime started before the last
						// restart, so it cannot still be running here.
						long servUpTimeMs = IdcManagerBase.getUpTime() / 1000000;
						long migrationRunTimeMs = (new Date()).getTime()
							- migrationStartDate.getTime();
						boolean wasFolderMigrationInterruptedByRestart = migrationRunTimeMs
							> servUpTimeMs;
						if(wasFolderMigrationInterruptedByRestart)
						{
							m_binder.putLocal("FolderMigrationInterruptedByRestart", "1");
							//Move the interrupted run to the next run number so it can be undone.
							m_workspace.executeSQL("UPDATE FolderMigrationStatus SET dMigrationRun="
								+ "(SELECT MAX(dMigrationRun)+1 FROM FolderMigrationStatus) WHERE dMigrationRun=-1");
						}
					}
				}
			}
			if (!isMigrationInProgress)
			{
				String binderFolderMigrateExcludeList = m_binder.getLocal(FolderMigrateExcludeList);
				if (binderFolderMigrateExcludeList != null)
				{
					// "0" or "false" clears the environment value, which brings back the default
					// TRASH list. Any other value replaces the exclude list for this server until
					// it changes again.
					if (binderFolderMigrateExcludeList.equals("0")
						|| binderFolderMigrateExcludeList.equalsIgnoreCase("false"))
					{
						SharedObjects.removeEnvironmentValue(FolderMigrateExcludeList);
					}
					else
					{
						SharedObjects.putEnvironmentValue(FolderMigrateExcludeList, binderFolderMigrateExcludeList);
					}
				}

				/*
				 * this is the list to be displayed at 'excludedFolders' form
				 * it is a comma separated string
				 * It may include folder id, which is the numeric dCollectionID
				 * or a folder mark, which is a text identifier found in 
				 * dCollectionMark column in Collections table.
				 */
				String folderMigrateExcludeList =
					getFolderMigrateExcludeList();
				// An empty list splits into one empty item, which is why the size below is forced
				// to 0 when the string is empty.
				String[] folderMigrateExcludeItem = folderMigrateExcludeList.split(",");

				long fmeListSize = folderMigrateExcludeList.length() > 0 ?
					folderMigrateExcludeItem.length : 0;
				String fmeListDisplaySizeStr =
					m_binder.getActiveAllowMissing("FolderMigrateExcludeListDisplaySize");
				long fmeListDisplaySize = NumberUtils.parseLong(fmeListDisplaySizeStr, 1);
				String folderMigrateExcludeListClipped = "";
				// Only the first FolderMigrateExcludeListDisplaySize items (default 1) are shown.
				// For "TRASH,12,40" with display size 2, the page gets "TRASH,12" and a total size
				// of 3.
				for(int j = 0;
					(j < fmeListSize) && (j < fmeListDisplaySize);
					j++)
				{
					folderMigrateExcludeListClipped += "," + folderMigrateExcludeItem[j];
				}
				// Drops the leading comma that each appended item brings.
				folderMigrateExcludeListClipped = folderMigrateExcludeListClipped.length() > 0 ?
					folderMigrateExcludeListClipped.substring(1) :
					folderMigrateExcludeListClipped;
				m_binder.putLocal("FolderMigrateExcludeListSize", "" + fmeListSize);
				m_binder.putLocal("FolderMigrateExcludeListDisplaySize", "" + fmeListDisplaySize);
				m_binder.putLocal(FolderMigrateExcludeList, folderMigrateExcludeListClipped);

				// Recompute the excluded folder ids used by the counting queries below.
				calculateExcludedFolderIds();

				DataResultSet actionSet = SharedObjects.getTable("FoldersMigration_Actions");
				m_binder.addResultSet("FoldersMigration_Actions", actionSet);

				// Steps through the pairs of binder key and count query. A query that returns no
				// row leaves its key unset.
				for (int i = 0; i < migrationStatusQueryData.length; i += 2)
				{
					ResultSet rset = m_workspace.createResultSetSQL(migrationStatusQueryData[i + 1]);
					if (rset.isRowPresent())
					{
						String numRows = rset.getStringValue(0);
						m_binder.putLocal(migrationStatusQueryData[i], numRows);
					}
				}
				FolderMigrationStatus.clearMigrationPollingStatus();
			}
			// The database columns start in newFFColumns. Each expected name found there is
			// removed, and each one not found goes to removedFFColumns, so whatever remains
			// afterwards is a new column.
			FieldInfo[] ffFieldInfos = m_workspace.getColumnList("FolderFolders");
			ArrayList<String> newFFColumns = new ArrayList<String>();
			ArrayList<String> removedFFColumns = new ArrayList<String>();
			for (FieldInfo fi : ffFieldInfos)
			{
				newFFColumns.add(fi.m_name);
			}
			for (String expectedField : expectedColumnsInFolderFolders)
			{
				if (!newFFColumns.remove(expectedField))
				{
					removedFFColumns.add(expectedField);
				}
			}
			// virtual columns need to be dealt with separately due to case-insensitivity
			// on db vs aggresively case sensitivity with .properties columns
			if (virtualColumnsInFolderFolders != null)
			{
				for (String expectedField : virtualColumnsInFolderFolders)
				{
					String expectedFieldCaseAdjusted = null;
					// The virtual name is first matched ignoring case, so the removal below uses
					// the database's exact spelling.
					for (int index = 0;index < newFFColumns.size(); ++index)
					{
						if (expectedField.equalsIgnoreCase(newFFColumns.get(index)))
						{
							expectedFieldCaseAdjusted = newFFColumns.get(index);
							break;
						}
					}
					if (expectedFieldCaseAdjusted == null
						|| !newFFColumns.remove(expectedFieldCaseAdjusted))
					{
						removedFFColumns.add(expectedField);
					}
				}
			}
			if (!newFFColumns.isEmpty())
			{
				m_binder.addResultSet("FolderFoldersNewColumns",
					ResultSetUtils.createResultSetFromList(
					"FolderFoldersNewColumns", newFFColumns, "column"));
			}
			if (!removedFFColumns.isEmpty())
			{
				m_binder.addResultSet("FolderFoldersRemovedColumns",
					ResultSetUtils.createResultSetFromList(
					"FolderFoldersRemovedColumns", removedFFColumns, "column"));
			}
			// Shows an error stored by an earlier doFolderMigration call about the
			// MigrationFormatForfApplicationGUID setting.
			if (formatErrorBinder != null)
			{
				m_binder.merge(formatErrorBinder);
			}
		}
		else
		{
			// Migration cannot proceed. The page gets the names of the required tables that are
			// missing instead of counts.
			m_binder.addResultSet("MissingTables", ResultSetUtils.createResultSetFromList(
				"MissingTables", missingTables, null));
		}
		
		/*
		 * Migration runs are only listed when the status, undo and mapping tables all exist.
		 */
		if(doesFolderMigrationStatusExist && doesTableExist("FolderMigrationUndo") && doesTableExist("FolderMigrationLegacyMappings"))
		{
			if (Report.m_verbose)
				Report.trace("frameworkfolders","getFolderMigrationStatus() -checking the FolderMigrationStatusExist ", null);
			/*
			 * Runs that still have rows in both FolderMigrationUndo and
			 * FolderMigrationLegacyMappings.
			 */
			String selectForRunsWithData =
				"(SELECT DISTINCT FolderMigrationStatus.dMigrationRun FROM FolderMigrationStatus," +
				"FolderMigrationLegacyMappings,FolderMigrationUndo WHERE FolderMigrationLegacyMappings.dMigrationRun=" +
				"FolderMigrationStatus.dMigrationRun AND FolderMigrationUndo.dMigrationRun = FolderMigrationStatus.dMigrationRun)";
			String sqlWhereForRunsWithInfoData = "dMigrationRun  IN " + selectForRunsWithData;
			// Calculate a reasonable maximum number of results.
			int maxResults = determineMaxResults();

			// runs with data from mapping and undo tables
			ResultSet rs = m_workspace.createResultSetSQL("SELECT * FROM FolderMigrationStatus WHERE "
				+ sqlWhereForRunsWithInfoData + " ORDER BY dMigrationRun DESC");
			if (rs != null && !rs.isEmpty())
			{
				DataResultSet fmsRs = new DataResultSet();
				fmsRs.copy(rs, maxResults);
				m_binder.addResultSet("FOLDER_MIGRATION_STATUS", fmsRs);
			}

			// Runs with no data left in the mapping and undo tables are listed separately.
			if (doesFolderMigrationStatusExist)
			{
				// The run rows are fetched in two queries, so each list is capped separately at
				// maxResults.
				String sqlWhereForRunsWithoutInfoData = "dMigrationRun NOT IN " + selectForRunsWithData;
				rs = m_workspace.createResultSetSQL("SELECT * FROM FolderMigrationStatus WHERE "
					+ sqlWhereForRunsWithoutInfoData + " ORDER BY dMigrationRun DESC");
				if (rs != null && !rs.isEmpty())
				{
					DataResultSet fmsRs = new DataResultSet();
					fmsRs.copy(rs, maxResults);
					m_binder.addResultSet("FOLDER_MIGRATION_STATUS_OLD", fmsRs);
				}
			}
		}

		//put out polling frequency for ux purposes
		m_binder.putLocal("FolderMigratePollingFreqMs",
			Integer.toString(SharedObjects.getEnvironmentInt("FolderMigratePollingFreqMs", 2500)));
		// Read with getEx so a value from the request or the environment is used; a missing or
		// non-numeric value falls back to 7000 ms.
		String folderMigrateRefreshWhenDoneDelayMs = m_binder.getEx("FolderMigrateRefreshWhenDoneDelayMs",
			false, true, false, false);
		// code out defaults as needed
		folderMigrateRefreshWhenDoneDelayMs =
			Integer.toString(NumberUtils.parseInteger(folderMigrateRefreshWhenDoneDelayMs, 7000));
		m_binder.putLocal("FolderMigrateRefreshWhenDoneDelayMs", folderMigrateRefreshWhenDoneDelayMs);
	}

	/**
	 * Returns the configured exclude list, or TRASH when none is set. A stored empty string is
	 * returned as is, so nothing beyond QUERY ROOT folders is then excluded.
	 */
	String getFolderMigrateExcludeList()
	{
		String list = SharedObjects.getEnvironmentValue(FolderMigrateExcludeList);
		return (list == null) ? defaultFolderMigrateExcludeList : list;
	}

	/**
	 * Builds FolderMigrateExcludeListPaths, pairing each excluded collection id with its full
	 * folder path: rows for listed marks first, then rows for listed ids.
	 */
	@IdcServiceAction
	public void getFolderMigrateExcludeListPathRs()
		throws ServiceException, DataException
	{
		String[] idsanditems = separateIDsAndMarkedItems(getFolderMigrateExcludeList());
		String excludeIDList = idsanditems[0];
		String excludeMarkList = idsanditems[1];
		/*
		 * One set of caches for folderPath to all folders is maintained to efficiently determine
		 * all folderpath at all levels
		 */
		HashMap<String, String> folderNameCache = new HashMap<String, String>();
		HashMap<String, String> folderParentCache = new HashMap<String, String>();

		String[] excludeListColumns = { "dCollectionID", "excludedFolderPath" };
		DataResultSet folderMigrateExcludeListPaths =
			new DataResultSet(excludeListColumns);
		if (excludeMarkList.length() > 0)
		{
			ResultSet rsMarked = m_workspace.createResultSetSQL(
				"SELECT dParentCollectionID,dCollectionName,dCollectionID from Collections " +
				"WHERE dCollectionMark IN (" + excludeMarkList + ")");
			if (rsMarked != null && !rsMarked.isEmpty())
			{
				DataResultSet drsMarked = new DataResultSet();
				drsMarked.copy(rsMarked);
				// The do-while reads the current row before advancing and relies on the non-empty
				// check above. The path is the parent's path plus the folder's own name, so it has
				// no trailing slash, for example "/Finance/Reports".
				do
				{
					String[] idPathPair = {
						drsMarked.getStringValue(2),
						pathForId(
							folderNameCache, folderParentCache, drsMarked.getStringValue(0)) + drsMarked.getStringValue(1)
					};
					folderMigrateExcludeListPaths.addRowWithList(
						java.util.Arrays.asList(idPathPair));
				}
				while(drsMarked.next());
			}
		}
		if (excludeIDList.length() > 0)
		{
			ResultSet rsID = m_workspace.createResultSetSQL(
				"SELECT dParentCollectionID,dCollectionName,dCollectionID from Collections " +
				"WHERE dCollectionID IN (" + excludeIDList + ")");
			if (rsID != null && !rsID.isEmpty())
			{
				DataResultSet drsID = new DataResultSet();
				drsID.copy(rsID);
				do
				{
					String[] idPathPair = {
						drsID.getStringValue(2),
						pathForId(
							folderNameCache, folderParentCache, drsID.getStringValue(0)) + drsID.getStringValue(1)
					};
					// A folder listed both by mark and by id produces two rows here, one from each
					// query.
					folderMigrateExcludeListPaths.addRowWithList(Arrays.asList(idPathPair));
				}
				while(drsID.next());
			}
		}
		m_binder.addResultSetDirect("FolderMigrateExcludeListPaths", folderMigrateExcludeListPaths);
	}

	/**
	 * Gets the full path to a given folder with a given id
	 * Recursively gets the path to the parent, plugging values
	 * into the folderNameCache && folderParentCache
	 */
	String pathForId(Map<String, String> folderNameCache
		, Map<String, String> folderParentCache
		, String collectionID)
	throws DataException
	{
		// Recursion ends at null, "-1" or "0", which all map to "/". Each level appends its name
		// and a slash. For folder 5 named Finance under -1, the call returns "/" + "Finance" + "/"
		// = "/Finance/".
		String folderPath = "";
		if (collectionID == null
			|| collectionID.equals(ROOT_COLLECTION_ID)
			|| collectionID.equals("0"))
		{
			//most valid identifier for the outermost
			return folderPath + "/";
		}
		String parentCollectionID = folderParentCache.get(collectionID);
		String folderName = folderNameCache.get(collectionID);
		if (parentCollectionID == null || folderName == null)
		{
			ResultSet rsParentIdAndFolderName = m_workspace.createResultSetSQL(
				"SELECT dParentCollectionID,dCollectionName " +
				"FROM Collections WHERE dCollectionID=" + collectionID);
			if (rsParentIdAndFolderName != null && rsParentIdAndFolderName.first())
			{
				parentCollectionID = rsParentIdAndFolderName.getStringValue(0);
				folderName = rsParentIdAndFolderName.getStringValue(1);
				folderParentCache.put(collectionID, parentCollectionID);
				folderNameCache.put(collectionID, folderName);
			}
			else
			{
				// An id not found in Collections is placed directly under the top, with the id
				// itself as its name, so an unknown 77 gives "/77/".
				parentCollectionID = ROOT_COLLECTION_ID;
				folderName = collectionID;
			}
		}
		String parentPath = pathForId(folderNameCache, folderParentCache, parentCollectionID);
		folderPath = parentPath + folderName;
		return folderPath + "/";
	}

	/**
	 * Normalizes the submitted exclude list and stores it in both the config file and the running
	 * environment, so it survives a restart and applies right away.
	 */
	@IdcServiceAction
	public void updateFolderMigrateExcludeList()
		throws ServiceException, DataException
	{
		String newFolderMigrateExcludeList = m_binder.getLocal(FolderMigrateExcludeList);
		if (newFolderMigrateExcludeList == null)
		{
			// A missing parameter is an error, while an empty value is accepted and stored as an
			// empty list.
			throw new ServiceException(null, "csFldFolderMigrateExcludeListParamMissing", new Object[0]);
		}
		newFolderMigrateExcludeList = processFolderMigrateExcludeList(newFolderMigrateExcludeList);

		// A list that normalizes to TRASH is removed from config instead of stored, so
		// getFolderMigrateExcludeList falls back to the same default.
		if (newFolderMigrateExcludeList.equals(defaultFolderMigrateExcludeList))
		{
			CompInstallUtils.removeConfigProperties(new String[] { FolderMigrateExcludeList });
			SharedObjects.removeEnvironmentValue(FolderMigrateExcludeList);
		}
		else
		{
			Properties prop = new Properties();
			prop.put(FolderMigrateExcludeList, newFolderMigrateExcludeList);
			CompInstallUtils.setConfigProperty(prop, null);
			SharedObjects.putEnvironmentValue(FolderMigrateExcludeList, newFolderMigrateExcludeList);
		}

	}

	/* Utility method that takes in a comma separated list of folder ids and/or mark values
	 * and returns an array with two strings - first, a comma separated list of folder ids
	 * second, a comma separated list of folder marks each enclosed in single quotes.
	 */
	String[] separateIDsAndMarkedItems(String folderMigrateExcludeList)
	{
		long badValue = -9999999;
		List<String> excludeList = StringUtils.makeListFromSequenceSimple(folderMigrateExcludeList);
		/* String array will have two entries. The first has a comma separated
		 * list of folder ids; the second a comma separated list of folder marks
		 * each enclosed in single quotes.
		 */
		String[] idsAndMarks = {"",""};
		for(String item : excludeList)
		{
			if(NumberUtils.parseLong(item, badValue)==badValue)
			{
				/*
				 * This is a folder mark.  Put it in the second string of the returned array
				 * idsAndMarks[1] and mark it for use in a SQL where clause by putting it
				 * in is own single quotes, doubling any quote inside it.
				 */
				idsAndMarks[1] = idsAndMarks[1] + ",'" + item.replace("'", "''") + "'";
			}
			else
			{
				/*
				 * This is a folder ID.  Place it in idsAndMarks[0], the first entry of
				 * the returned array.
				 */
				idsAndMarks[0] = idsAndMarks[0] + "," + item;
			}
		}
		// Drops the leading comma from each string; an empty string stays empty.
		idsAndMarks[0] = idsAndMarks[0].length() > 0 ? idsAndMarks[0].substring(1) : idsAndMarks[0];
		idsAndMarks[1] = idsAndMarks[1].length() > 0 ? idsAndMarks[1].substring(1) : idsAndMarks[1];
		return idsAndMarks;
	}

	/* Utility methods make the list of folder ids
	 * in the database equivalent to the given comma
	 * separated list folderMigrateExcludeList
	 */

	String processFolderMigrateExcludeList(String folderMigrateExcludeList)
	throws DataException
	{
		if(folderMigrateExcludeList.length()<1)
		{
			return "";
		}
		String[] idsanditems = separateIDsAndMarkedItems(folderMigrateExcludeList);
		String excludeIDList = idsanditems[0];
		String excludeMarkList = idsanditems[1];
		//Create the where() clause phrase from the list identifying the excluded items.
		String lengthFunc = FoldersMigrationUtils.getSqlLengthFunction(m_workspace);
		String processedList = "";

		// Now find each folder mark is in the list along with all numbered id for non null marks
		String markedItemCondPhrase = (excludeIDList.length() > 0? "dCollectionID IN (" + excludeIDList + ") " : "")
			+ (excludeIDList.length() > 0 && excludeMarkList.length() > 0 ? "OR" : "")
			+ (excludeMarkList.length() > 0? " dCollectionMark IN (" + excludeMarkList + ") " : "");
		ResultSet rsMarked = m_workspace.createResultSetSQL(
			"SELECT dCollectionMark from Collections "
			+ "WHERE (" + markedItemCondPhrase + ") "
			+ "AND dCollectionMark IS NOT NULL "
			+ "AND " + lengthFunc + "(dCollectionMark) > 0 ORDER BY dCollectionMark");
		if (rsMarked != null && rsMarked.first())
		{
			do{
				processedList = processedList + "," + rsMarked.getStringValue(0);
			}while (rsMarked.next());
		}

		// Now find each folder ID from the list that has no mark
		if (excludeIDList.length() > 0)
		{
			ResultSet rsUnmarked = m_workspace.createResultSetSQL(
				"SELECT dCollectionID from Collections "
				+ "WHERE dCollectionID IN (" + excludeIDList + ") "
				+ "AND (dCollectionMark IS NULL OR " + lengthFunc + "(dCollectionMark) = 0) "
				+ "ORDER BY dCollectionID");
			if (rsUnmarked != null && rsUnmarked.first())
			{
				do{
					processedList = processedList + "," + rsUnmarked.getStringValue(0);
				}while (rsUnmarked.next());
			}
		}
		// strip the preceding comma we created as a parsing aid.
		if (processedList.length() > 0)
			processedList = processedList.substring(1);
		return processedList;
	}

	/**
	 * Refills FolderMigrationExcludeIds with every collection in the excluded trees. Each listed
	 * or marked folder gets CNT 1, and each level of descendants gets the next CNT. Status counts,
	 * migration counts and the legacy mapping all read this table.
	 */
	void calculateExcludedFolderIds()
		throws ServiceException, DataException
	{
		/*
		 * folderMigrateExcludeListStr: the list of all folders which should not be migrated
		 * into foldersg, as configured in the config file or set through this service.
		 * It is either a comma separated list of folder ids, a comma separated list of
		 * folder marks, or a combination of those two. To handle this case in an efficient
		 * query, we first translate all folder marks into ids and place those in a new comma
		 * separated list of folder items.
		 */
		String excludeListStr = getFolderMigrateExcludeList();

		ArrayList<String> excludeList = new ArrayList<String>();
		if (excludeListStr != null && excludeListStr.trim().length() > 0)
		{
			StringUtils.appendListFromSequence(excludeList,excludeListStr, 0, excludeListStr.length(), ',', ',', 32);
		}
		/*
		 * Now extract all folder marks from the list. Find and make note of folder ids of
		 * those marked folders and a concatenated list for exclusion --- which we concatenate
		 * with the current exclude list of folder-ids. Note that we add 'QUERY ROOT' to this
		 * list of marks
		 */
		ArrayList<String> excludeMarkList = new ArrayList<String>();
		String mapCollectionMarkToIDSqlCondition ="'QUERY ROOT'";
		// QUERY ROOT is always excluded, even when the configured list is empty, so the mark
		// condition below is never empty.
		excludeMarkList.add("QUERY ROOT");
		for(String item : excludeList)
		{
			try{
				// Items that parse as a long are ids; all other items become marks.
				Long.parseLong(item);
			}catch( NumberFormatException nfe ){
				excludeMarkList.add(item);
				mapCollectionMarkToIDSqlCondition += ",'" + item.replace("'", "''") + "'";
			}
		}
		// Leaves only the numeric ids in excludeList; the ids of the marked folders are added from
		// the query below.
		excludeList.removeAll(excludeMarkList);
		if(mapCollectionMarkToIDSqlCondition.length()>0)
		{
			/* We need to map mark values in the list to folder ids
			 * and then add their ids to the excludeList in order to have a safe
			 * exclusion all of the marks may not map to non null folders.
			 */
			ResultSet rs = m_workspace.createResultSetSQL(
				"SELECT dCollectionID from Collections " +
				"WHERE dCollectionMark IN (" + mapCollectionMarkToIDSqlCondition + ")");
			if (rs != null)
			{
				String[] ids = ResultSetUtils.createFilteredStringArrayForColumn(
					rs, null, null, null, false, false);
				for(String id : ids)
				{
					excludeList.add(id);
				}
			}
		}
		// First delete whatever values are in the table to setup for the new exclude folders.
		m_workspace.executeSQL("DELETE FROM FolderMigrationExcludeIds");
		/* Finally, we put together a numeric list of all folder ids just
		 * found to be in the exclude tree and then just insert each tree
		 * level into FolderMigrationExcludeIds 
		 */
		String excludeIDsToInsertSqlCondition = "";
		for (String item : excludeList)
		{
			if (excludeIDsToInsertSqlCondition.length() > 0)
			{
				excludeIDsToInsertSqlCondition += ",";
			}
			excludeIDsToInsertSqlCondition += item;
		}
		// First step is to insert the top nodes only
		String insertTopExcludedFolders = "INSERT INTO FolderMigrationExcludeIds (dCollectionID,CNT) "
			+ "SELECT dCollectionID, 1 AS CNT FROM Collections WHERE dCollectionID IN ("
			+ excludeIDsToInsertSqlCondition + ")";
		long insertedRows = excludeIDsToInsertSqlCondition.length() > 0
			? m_workspace.executeSQL(insertTopExcludedFolders) : 0;
		int cnt = 1;
		/*
		 * 1000 in next condition, is to avoid any hanging condition in case of circular-links
		 * 1000 is reasonable because, 1000 levels of children is anyway way too much!
		 */
		while(insertedRows > 0 && cnt<1000)
		{
			// Next step is to insert successive child layers. Wash, rinse and repeat.
			String insertExcludedFolders = "INSERT INTO FolderMigrationExcludeIds (dCollectionID,CNT) " +
					"SELECT dCollectionID," + (cnt+1) +
					" FROM Collections WHERE dParentCollectionID IN " +
					"(SELECT dCollectionID FROM FolderMigrationExcludeIds WHERE " +
					"CNT=" + cnt + ")";
			insertedRows = m_workspace.executeSQL(insertExcludedFolders);
			++cnt;
		}
	}

	/**
	 * Runs a whole migration within this request and returns its run number as dMigrationRun. A
	 * value of "-1" in the first column of the latest status row means another run is active, so
	 * the request is refused.
	 */
	@IdcServiceAction
	public void startFolderMigration()
		throws ServiceException, DataException
	{
		// check for migration run status
		ResultSet rset = getLatestFolderMigrationStatus();
		if (rset != null && rset.isRowPresent())
		{
			String isFolderMigrationInProgress = rset.getStringValue(0);
			if (isFolderMigrationInProgress.equals("-1"))
			{
				throw new ServiceException(null, "csFldFolderMigrationInProgress", new Object[0]);
			}
		}
		// When ContentWithExistingOwnerLink is absent, doFolderMigration uses
		// UpdateOwnerRemoveCurrent.
		int migrationRunIndex = doFolderMigration(m_binder.getLocal("ContentWithExistingOwnerLink"));
		m_binder.putLocal("dMigrationRun", "" + migrationRunIndex);
	}

	boolean doesTableExist(String tableName)
		throws DataException
	{
		return WorkspaceUtils.doesTableExist(m_workspace, tableName, null);
	}

	/**
	 * Gives every collection to migrate, except 0, -1 and the excluded tree, a new folder GUID
	 * recorded under this run. The folder task reads these mappings and undo deletes by them.
	 * Inserts go in batches of 500: 1203 collections run batches after rows 500 and 1000, and the
	 * remaining 203 after the loop.
	 */
	void createLegacyMappingForMigration(int migrationRunIndex)
		throws DataException, ServiceException
	{
		Report.trace("frameworkfolders","Starting to create legacy mapping table for migration.",null);
		//Get all dCollectionIDs except the root and the excluded ones.
		ResultSet collectionIds = FoldersMigrationUtils.createPersistentForwardOnlyCursorResultSetSQL(
			"SELECT dCollectionID FROM Collections WHERE dCollectionID <> 0 AND dCollectionID <> " + ROOT_COLLECTION_ID 
			+ " AND dCollectionID NOT IN (SELECT "
			+ "dCollectionID FROM FolderMigrationExcludeIds)", m_workspace);
		// An empty result writes no mappings and returns before the start trace.
		if (collectionIds == null || collectionIds.isEmpty() || !collectionIds.first())
			return;
		int currentBatchSize = 0;
		String insertStartLegacyMappingTable
			= "INSERT INTO FolderMigrationLegacyMappings (dCollectionID,fFolderGUID,dMigrationRun) VALUES (";
		String insertEndLegacyMappingTable = "'," + migrationRunIndex + ")";
		do
		{
			String insert = insertStartLegacyMappingTable + collectionIds.getStringValue(0) + ",'"
				+ StringUtils.createGUIDEx(32, 0, "") + insertEndLegacyMappingTable;
			m_workspace.addBatchSQL(insert);
			++currentBatchSize;
			// Execute and clear go together, so no statement is sent twice in a later batch.
			if (currentBatchSize >= 500)
			{
				m_workspace.executeBatch();
				m_workspace.clearBatch();
				currentBatchSize = 0;
			}
		} while(collectionIds.next());
		// Sends the final partial batch.
		if (currentBatchSize > 0)
		{
			m_workspace.executeBatch();
			m_workspace.clearBatch();
		}
		Report.trace("frameworkfolders","Finished creating legacy mapping table for migration.",null);
	}

	/**
	 * Returns latest folder migration status
	 * first it checks if there is migration-run with value -1
	 * if there is none, then it fetches the run with max value
	 */
	ResultSet getLatestFolderMigrationStatus()
		throws DataException
	{
		// The active -1 row is preferred; otherwise the row with the highest run number is
		// returned. startFolderMigration only inspects the first column of the result.
		String selectMigrationInProgress = "SELECT * FROM FolderMigrationStatus WHERE dMigrationRun =-1";
		ResultSet latestMigrationRs = m_workspace.createResultSetSQL(selectMigrationInProgress);
		if (latestMigrationRs.isEmpty())
		{
			String selectLastDoneMigration = "SELECT * FROM FolderMigrationStatus " +
					"WHERE dMigrationRun = (SELECT MAX(dMigrationRun) FROM FolderMigrationStatus)";
			latestMigrationRs = m_workspace.createResultSetSQL(selectLastDoneMigration);
		}
		return latestMigrationRs;
	}
	/**
	 * Master Execution Method for all Folder Migrations
	 * @param howContentWithExistingOwnerLinkIsHandled how to handle content that already has an owner link; defaults to UpdateOwnerRemoveCurrent
	 * @return migration-run-id for the current migration-run. this can be stored and used in undo 
	 * @throws ServiceException when the migration cannot be set up
	 * @throws DataException when migration fails due to any database reason
	 */
	int doFolderMigration(String howContentWithExistingOwnerLinkIsHandled)
		throws ServiceException, DataException
	{
		// The default is passed on to FoldersFilesMigrationTask.
		if (howContentWithExistingOwnerLinkIsHandled == null)
		{
			howContentWithExistingOwnerLinkIsHandled = "UpdateOwnerRemoveCurrent";
		}
			// An optional "column:column" setting for fApplicationGUID. When it is set, both
			// columns are looked up and fApplicationGUID is widened if needed. Without a
			// destination, the run then goes to FLD_ENTERPRISE_LIBRARY instead of a new root
			// folder.
			String migrationFormat = SharedObjects.getEnvironmentValue("MigrationFormatForfApplicationGUID");
			FieldInfo firstColInfo=null;
			FieldInfo secondColInfo=null;
			if (migrationFormat != null)
			{
				// Get the first and second column name and fetch column info for those two
				// columns
				if (migrationFormat.trim().length() > 0
					&& (migrationFormat.contains(":")) && migrationFormat.split(":").length == 2)
				{
					String[] colList = migrationFormat.split(":");
					firstColInfo = getColumnInfoByName(colList[0]);
					secondColInfo = getColumnInfoByName(colList[1]);
					FieldInfo fApplGUIDColInfo = getColumnInfoByName("fApplicationGUID");
					FieldInfo updateCols[] = new FieldInfo[1];
					// fApplicationGUID must hold both column values plus the ':' separator.
					int maxSize = firstColInfo.m_maxLen + secondColInfo.m_maxLen + 1;
					if (fApplGUIDColInfo.m_maxLen < maxSize)
					{
						fApplGUIDColInfo.m_maxLen = maxSize;
						updateCols[0] = fApplGUIDColInfo;
						// Widen the column in the existing table
						WorkspaceUtils.addColumn(m_workspace, "FolderFolders", updateCols);
					}
				}
				else
				{
					// A value that is not exactly two parts around ":" is recorded in the static
					// formatErrorBinder, which the status page merges into its output.
					formatErrorBinder = new DataBinder();
					formatErrorBinder.putLocal("MigrationFormatError", migrationFormat);
					IdcMessage message = new IdcMessage(
						"csFldFolderMigrationInvalidFormat", new Object[]{ migrationFormat });
					m_service.createServiceException(message);
				}
			}
		// 1. Calculate folders to ignore for foldersg
		calculateExcludedFolderIds();

		long folderCount = 0L;
		// These stay at 0, -1 and -1 if the run fails before the tasks report, and those values
		// are written into the status row at the end.
		long contentCount = -1L;
		long linkCount = -1L;
		long expectedContentCount = 0L;
		ResultSet rset = m_workspace.createResultSetSQL(NumContentItemsInFoldersToMigrateQuery);
		if (rset.isRowPresent())
		{
			String numRows = rset.getStringValue(0);
			expectedContentCount = NumberUtils.parseLong(numRows, 0L);
		}
		long expectedShortCutCount = 0L;
		rset = m_workspace.createResultSetSQL(NumShortCutsInFoldersToMigrateQuery);
		if (rset.isRowPresent())
		{
			String numRows = rset.getStringValue(0);
			expectedShortCutCount = NumberUtils.parseLong(numRows, 0L);
		}

		int migrationRunIndex = -99;
		Exception migrationFailure = null;

		try
		{
			//dMigrationRun, dMigrationStartDate, dMigrationEndDate, dFolderCount, dContentCount, dLinkCount, dUser
			String userName = m_service.getUserData().m_name;
			String nowDateStr = LocaleUtils.formatODBC(new Date());

			// 8. Insert a row in FolderMigrationStatus table
			String updateStartMigration = "INSERT INTO FolderMigrationStatus (dMigrationRun, dMigrationStartDate, dUser) VALUES (-1, "
				+ nowDateStr
				+ ", '"
				+ userName.replace("'", "''")
				+ "')";
			m_workspace.executeSQL(updateStartMigration);
			// 8a. Set initial status for new migration run
			FolderMigrationStatus.setStageAndPercent("wwFldMigrPollingStatusMigratingFolders",
				"0");

			// 9. Determine migration run index
			migrationRunIndex = getMigrationRunIndex();

			//9b. Is there a destination folder given?
			String migrateToRootGUID = null;
			String defaultSecurityGroup = null;
			String destinationGUID = m_binder.getLocal("destinationGUID");
			// The destination is used only if it exists. Its security group becomes the default
			// for migrated folders, falling back to FldMigrateDefaultSecurityGroup.
			if (null != destinationGUID && !destinationGUID.isEmpty())
			{
				BaseFolders framework =
					FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
				String identifier = "fFolderGUID:" + destinationGUID;
				FolderItem destination = framework.retrieveItemFromIdentifier(
					identifier, 1024);
				if (null != destination)
				{
					migrateToRootGUID = destinationGUID;
					defaultSecurityGroup = destination.getFieldValue("fSecurityGroup");
					if(null == defaultSecurityGroup)
					{
						defaultSecurityGroup =
							SharedObjects.getEnvironmentValue("FldMigrateDefaultSecurityGroup");
					}
				}
				//otherwise, we'll just ignore it and not specify one.
			}
			//10. Without a destination, use the enterprise library when a format is configured,
			// otherwise create a new root folder for this run.
			if (migrateToRootGUID == null)
			{
				if (migrationFormat != null)
				{
					migrateToRootGUID = "FLD_ENTERPRISE_LIBRARY";
				}
				else
				{
					// The new root goes directly under FLD_ROOT, named from getMigrateRootName.
					// Its security group is FldMigrateDefaultSecurityGroup, or Public.
					String migrateToRootName = getMigrateRootName(migrationRunIndex);

					migrateToRootGUID = StringUtils.createGUIDEx(32, 0, "");
					defaultSecurityGroup = SharedObjects.getEnvironmentValue("FldMigrateDefaultSecurityGroup");
					if(null == defaultSecurityGroup)
					{
						defaultSecurityGroup = "Public";
					}
					MapParameters params = new MapParameters(new HashMap<>());
					params.setObject("fFolderGUID", migrateToRootGUID);
					params.setObject("fParentGUID", "FLD_ROOT");
					params.setObject("fFolderType", "owner");
					params.setObject("fFolderName", migrateToRootName);
					params.setObject("fInhibitPropagation", Integer.toString(17));
					params.setObject("fPromptForMetadata", "0");
					params.setObject("fTargetGUID", "");
					params.setObject("fApplication", "framework");
					params.setObject("fOwner", userName);
					params.setObject("fCreator", userName);
					params.setObject("fLastModifier", userName);
					params.setObject("fCreateDate", nowDateStr);
					params.setObject("fLastModifiedDate", nowDateStr);
					params.setObject("fSecurityGroup", defaultSecurityGroup);
					params.setObject("fDocAccount", "");
					params.setObject("fClbraUserList", "");
					params.setObject("fClbraAliasList", "");
					params.setObject("fClbraRoleList", "");
					params.setObject("fIsContribution", "1");
					params.setObject("fLibraryType", "0");
					m_workspace.execute("IfldFolder", params);
					// Recording the root in FolderMigrationUndo lets undo delete it and lets the
					// info page list it as the run's root.
					m_workspace.executeSQL(FoldersMigrationUtils.getInsertUndoStmt(
						migrateToRootGUID, migrationRunIndex));
					// FLD_ROOT gets a new child, so its counts are updated as well
					migratedFolderGUIDList.add("FLD_ROOT");
				}
			}
			// The root, or the given destination, is always recounted after the run.
			migratedFolderGUIDList.add(migrateToRootGUID);
			//11.Create Mapping Table
			createLegacyMappingForMigration(migrationRunIndex);

			// Null when no format is configured; otherwise an SQL expression the folder task uses
			// for fApplicationGUID.
			String fApplGUIDVal = getQryToUpdateApplGUID(migrationFormat, firstColInfo,
				secondColInfo);

			Report.trace("frameworkfolders","Legacy mapping table created. Starting the migration process with destination" + migrateToRootGUID,null);
			// Kick off both folder and file migration tasks in parallel threads...
			FoldersFoldersMigrationTask folderMigrationTask = new FoldersFoldersMigrationTask(
				migrationRunIndex, migrateToRootGUID, fApplGUIDVal, migrationFormat,
				userName, defaultSecurityGroup, expectedShortCutCount, m_service, m_workspace, migratedFolderGUIDList);
			folderMigrationTask.start();
			FoldersFilesMigrationTask folderFilesMigrationTask = new FoldersFilesMigrationTask(
				migrationRunIndex, expectedContentCount, expectedShortCutCount,
				howContentWithExistingOwnerLinkIsHandled, m_service, m_workspace);
			folderFilesMigrationTask.start();
			// ...and wait for them to finish.
			folderFilesMigrationTask.join();
			folderMigrationTask.join();
			if(folderMigrationTask.folderMigrationDone 
				&& folderFilesMigrationTask.folderFilesMigrationDone )
			{
				FolderMigrationStatus.setStageAndPercent("wwFldMigrPollingStatusMigratingDone",
				"100");
			}
			Report.trace("frameworkfolders","folderMigrationTask and folderFilesMigrationTask threads have returned successfully", null);
			//7. get the folderCount
			folderCount = folderMigrationTask.folderCount;
			//8. get the contentCount
			contentCount = folderFilesMigrationTask.contentCount;
			//9. get the linkCount
			linkCount = folderMigrationTask.linkCount;
			linkCount += folderFilesMigrationTask.linkCount;
			 // From here the folder task's list, which holds every folder whose child counts must
			 // be refreshed, replaces this handler's list.
			 migratedFolderGUIDList = folderMigrationTask.migratedFolderGUIDList;
			Report.trace("frameworkfolders","Migration of folders and files completed, starting post migration updates" , null);
			int numChildFiles = 0;
			int numChildFolders = 0;
			String identifier = null;
			FolderItem destination = null;
			MapParameters params = new MapParameters(new HashMap<>());
			BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
			// Counts children after both tasks finish, so files and subfolders added by either
			// thread are included. One params object is reused, and the same three keys are
			// overwritten for each folder.
			for(String migratedFolderGUID: migratedFolderGUIDList)
			{
				identifier = "fFolderGUID:" + migratedFolderGUID;
				destination = framework.retrieveItemFromIdentifier(identifier, 1024);
				numChildFiles = FolderItemFactoryUtils.getChildFilesCount(framework, destination, 0);
				numChildFolders = FolderItemFactoryUtils.getChildFoldersCount(framework, destination, 0);
				params.setObject("fChildFoldersCount", Integer.toString(numChildFolders));
				params.setObject("fChildFilesCount", Integer.toString(numChildFiles));
				params.setObject("fFolderGUID", migratedFolderGUID);
				
				m_workspace.execute("UfldChildCounts", params);

				if (Report.m_verbose)
				Report.trace("frameworkfolders","child files and folders count updated for folder" + migratedFolderGUID,null);
			}
			Report.trace("frameworkfolders","Completed calculating child files and folders for migrated folders. " +
					"Strating with calculation of library GUIDS" , null);
			
			/*
			 * Update xLibraryGUID by calling fldUpdateLibraryGUID.
			 * 
			 * Iterate through the list of all migrated files, and
			 * for each call framework.fldUpdateLibraryGUID().
			 * fldUpdateLibraryGUID() expects the parent folder and target file object.
			 */
			FolderItem childFile = null;
			// Each migrated file is loaded by GUID and passed with its parent folder to
			// fldUpdateLibraryGUID.
			for(String migratedFileGUID : folderFilesMigrationTask.fileGuidList)
			{
				identifier = "fFileGUID:" + migratedFileGUID;
				childFile = framework.retrieveItemFromIdentifier(identifier, 2048);
				FolderItem parentFolder = childFile.getParent(0);
				framework.fldUpdateLibraryGUID(parentFolder, childFile, false);
				if (Report.m_verbose)
					Report.trace("frameworkfolders","xLibraryGUID updated for file" + migratedFileGUID,null);
			}
		}
		catch (Exception e)
		{
			Report.error(null,"Exception occured during migration",e);
			migrationFailure = e;
		}

		// 11. Update migration status table
		String updateFinishedMigration = "UPDATE FolderMigrationStatus SET dMigrationRun="
			+ "(SELECT MAX(dMigrationRun)+1 FROM FolderMigrationStatus), "
			+ "dMigrationEndDate=" + LocaleUtils.formatODBC(new Date()) + ","
			+ "dFolderCount=" + folderCount + ","
			+ "dContentCount=" + contentCount + ","
			+ "dLinkCount=" + linkCount + " WHERE dMigrationRun=-1";
		m_workspace.executeSQL(updateFinishedMigration);

		Report.trace("frameworkfolders", "Completed the migration process",null);
		if (migrationFailure instanceof ServiceException)
		{
			throw (ServiceException)migrationFailure;
		}
		if (migrationFailure instanceof DataException)
		{
			throw (DataException)migrationFailure;
		}
		if (migrationFailure != null)
		{
			throw new ServiceException(migrationFailure.toString());
		}
		return migrationRunIndex;
	}

	/**
	 * Returns MAX(dMigrationRun)+1, or 0 when the query returns no row; a null MAX parses as 0 and
	 * gives 1.
	 */
	int getMigrationRunIndex()
		throws DataException
	{
		ResultSet rset = m_workspace.createResultSetSQL(
			"SELECT MAX(dMigrationRun) FROM FolderMigrationStatus");
		int runNum = 0;//ensure non-negative
		if (rset.isRowPresent())
		{
			String runNumStr = rset.getStringValue(0);
			runNum = NumberUtils.parseInteger(runNumStr, runNum);
			runNum++;//uses ensure non-negative clause above
		}
		return runNum;
	}

	/**
	 * Builds FldMigrateRootBaseName (default "Migrate_"), then a four-digit year, two-digit month
	 * and day, an underscore and the run index. The month has 1 added because Calendar.MONTH
	 * counts from 0.
	 */
	String getMigrateRootName(int migrationRunIndex)
	{
		String migrateToRootName = SharedObjects.getEnvironmentValue("FldMigrateRootBaseName");
		if (migrateToRootName == null)
			migrateToRootName = "Migrate_";
		Calendar c = new GregorianCalendar();
		String date_str = Integer.toString(c.get(Calendar.YEAR)) 
			+ getZeroPaddedInt(c.get(Calendar.MONTH) + 1)
			+ getZeroPaddedInt(c.get(Calendar.DAY_OF_MONTH));
		migrateToRootName += date_str + "_";
		migrateToRootName += Integer.toString(migrationRunIndex);

		return migrateToRootName;
	}

	String getZeroPaddedInt(int i)
	{
		// Pads single digits only: 7 becomes "07" and 12 stays "12".
		return (i < 10) ? "0" + i : "" + i;
	}

	/**
	 * To undo a given migration-run:
	 * delete all foldersfoldersmetadefaults of its mapped folders,
	 * delete all folder items from foldersfolders that have item-present in table fldmigrationlegmapping
	 * delete all content-links from foldersfiles that are present in table fldmigrationundo having the given migration run
	 * delete all folders from foldersfolders which are in the migrationundo table
	 * delete all migrationundo and mappings where runid = value
	 */
	@IdcServiceAction
	public void undoFolderMigration()
		throws ServiceException, DataException
	{
		String dMigrationRunStr = m_binder.getLocal("dMigrationRun");
		long dMigrationRun = NumberUtils.parseLong(dMigrationRunStr, -99);
		if (dMigrationRun < 0)
		{
			throw new ServiceException("!csFldFolderMigrationInfoBadMigrationRun");
		}

		// The deletes that read FolderMigrationLegacyMappings or FolderMigrationUndo must run
		// before those tables' rows for the run are removed at the end. Otherwise the subqueries
		// would match nothing and the migrated items would remain.
		String deleteFolderMetaDefaults = "DELETE FROM FrameworkFoldersMetaDefaults WHERE fFolderGUID IN " +
				"(SELECT fFolderGUID FROM FolderMigrationLegacyMappings  WHERE dMigrationRun=" + dMigrationRunStr + ")";
		String deleteFolders = "DELETE FROM FolderFolders WHERE fFolderGUID IN " +
				"(SELECT fFolderGUID FROM FolderMigrationLegacyMappings  WHERE dMigrationRun=" + dMigrationRunStr + ")";
		// Removes folder shortcuts created by the run, found by their targets among the run's
		// mapped folders.
		String deleteFolderShortCuts = "DELETE FROM FolderFolders WHERE fTargetGUID IN " +
				"(SELECT fFolderGUID FROM FolderMigrationLegacyMappings  WHERE dMigrationRun=" + dMigrationRunStr + ")";
		String deleteContentLinks = "DELETE FROM FolderFiles WHERE fFileGUID IN " +
				"(SELECT fGUID FROM FolderMigrationUndo WHERE dMigrationRun=" + dMigrationRunStr + ")";
		String deleteMigrationRoots = "DELETE FROM FolderFolders WHERE fFolderGUID IN " +
				"(SELECT fGUID FROM FolderMigrationUndo WHERE dMigrationRun=" + dMigrationRunStr + ")";
		m_workspace.executeSQL(deleteFolderMetaDefaults);
		m_workspace.executeSQL(deleteFolders);
		m_workspace.executeSQL(deleteFolderShortCuts);
		m_workspace.executeSQL(deleteContentLinks);
		m_workspace.executeSQL(deleteMigrationRoots);
		// The FolderMigrationStatus row is kept, so the run then lists under
		// FOLDER_MIGRATION_STATUS_OLD because it has no mapping or undo data left.
		m_workspace.executeSQL("DELETE FROM FolderMigrationUndo WHERE dMigrationRun=" + dMigrationRunStr);
		m_workspace.executeSQL("DELETE FROM FolderMigrationLegacyMappings WHERE dMigrationRun=" + dMigrationRunStr);
	}
	
	@IdcServiceAction
	public void prepareSelectExcludedFolders()
		throws DataException, ServiceException
	{
		// Lists the top-level collections (parent -1, type 0) for the exclude-folder picker; the
		// page fetches deeper levels through getChildFoldersForSelectExcludedFolders.
		String queryRootFolders =
			"SELECT dCollectionID, dCollectionGUID, dCollectionName, dCollectionMark FROM Collections " +
			"WHERE dParentCollectionID=-1 AND dCollectionType=0 AND dCollectionID<>-1";
		DataResultSet drs = new DataResultSet();
		drs.copy(m_workspace.createResultSetSQL(queryRootFolders));
		// Renames the four columns by position to the exact names the page expects, whatever case
		// the database returned.
		normalizeChildFoldersColumnNames(drs);
		m_binder.addResultSet("ChildFolders", drs);
	}

	@IdcServiceAction
	public void getChildFoldersForSelectExcludedFolders()
		throws DataException, ServiceException
	{
		String collectionID = m_binder.getLocal("dCollectionID");
		// Only a numeric id goes into the query; anything else matches no folder.
		long parentCollectionID = NumberUtils.parseLong(collectionID, Long.MIN_VALUE);
		String queryChildFolders =
			"SELECT dCollectionID, dCollectionGUID, dCollectionName, dCollectionMark FROM Collections " +
			"WHERE dParentCollectionID=" + parentCollectionID + " AND dCollectionType=0 AND dCollectionID<>-1";
		DataResultSet drs = new DataResultSet();
		drs.copy(m_workspace.createResultSetSQL(queryChildFolders));
		normalizeChildFoldersColumnNames(drs);
		m_binder.addResultSet("ChildFolders", drs);
	}

	void normalizeChildFoldersColumnNames(DataResultSet drs)
	{
		String[] fieldNames = { "dCollectionID", "dCollectionGUID", "dCollectionName", "dCollectionMark" };
		// Assumes the query returned exactly the four listed columns in this order.
		for (int i = 0; i < fieldNames.length; ++i)
		{
			drs.renameField(drs.getFieldName(i), fieldNames[i]);
		}
	}

	@IdcServiceAction
	public void getPollingStatus()
		throws DataException, ServiceException
	{
		// The status array holds the message at index 0, the percent complete at 1 and the status
		// at 2.
		String[] pollerMsgAndPercentComplete = FolderMigrationStatus.getMigrationStatus(m_service);
		m_binder.putLocal("pollerPercentComplete", pollerMsgAndPercentComplete[1]);
		m_binder.putLocal("pollerCallbackMessage", pollerMsgAndPercentComplete[0]);
		m_binder.putLocal("pollerStatus", pollerMsgAndPercentComplete[2]);
	}

	@IdcServiceAction
	public void getFldMigrationMapping()
		throws DataException, ServiceException
	{
		// items is a comma-separated list of "fFolderGUID:value" or "dCollectionID:value" entries.
		// Each non-empty entry adds its legacy mapping rows to one result set, and a folder GUID
		// already present is left out.
		String items = m_binder.getLocal("items");
		Vector itemList = StringUtils.parseArrayEx(items, ',', '^', true);
		int numItems = itemList.size();
		DataResultSet mappings = new DataResultSet();
		for (int i = 0; i < numItems; i++)
		{
			String item = (String)itemList.elementAt(i);
			if (item.length() != 0) {
				try
				{
					if (item.startsWith("fFolderGUID"))
					{
						getMigrationMapping(item, "fFolderGUID", "QFldLegacyMapping", mappings);
					}
					else if (item.startsWith("dCollectionID"))
					{
						getMigrationMapping(item, "dCollectionID", "QFldLegacyMappingUsingCollectionID", mappings);
					}
					else
					{
						// Any other prefix goes to createServiceException with an
						// invalid-identifier message.
						String errorMessage = LocaleUtils.encodeMessage("csFldFolderMigrationInvalidIdentifier", item);
						m_service.createServiceException(null, errorMessage);
					}
				}
				catch (Exception e)
				{
					// A failure while looking up one entry is logged and passed to
					// createServiceException, and the loop then goes on to the next entry.
					Report.error(null, "Exception occured when retrieving the mapping between dCollectionID and fFolderGUID", e);
					String errorMessage = e.getMessage();
					m_service.createServiceException(e, errorMessage);
				}
			}
		}
		m_binder.addResultSet("FolderMigration_IDGUID_Mapping", mappings);
	}

	private void getMigrationMapping(String item, String type, String query, DataResultSet mappings)
		throws DataException, ServiceException
	{
		// Skips the type name and the one separator character after it, so "dCollectionID:12"
		// gives "12".
		String id = item.substring(type.length() + 1);
		if (null != id && id.length() > 0)
		{
			MapParameters params = new MapParameters(new HashMap<>());
			params.setObject(type, id);
			ResultSet rset = m_workspace.createResultSet(query, params);
			// The first lookup sets the result's fields; later rows are merged into that layout.
			if (mappings.getNumFields() == 0)
				mappings.copyFieldInfo(rset);
			DataResultSet drset = new DataResultSet();
			drset.copy(rset);
			drset.first();
			// Rows whose fFolderGUID is already in mappings are deleted from this lookup, so each
			// folder appears only once across all items. The cursor moves with next() only when a
			// row is kept.
			while (drset.isRowPresent())
			{
				String folderGUID = drset.getStringValueByName("fFolderGUID");
				if (folderGUID != null)
				{
					int colIndex = mappings.getFieldInfoIndex("fFolderGUID");
					if (mappings.findRow(colIndex, folderGUID, 0, 0) != null)
					{
						drset.deleteCurrentRow();
					}
					else
					{
						drset.next();
					}
				}
				else
				{
					drset.next();
				}
			}
			mappings.merge(null, drset, false);
		}
	}
	
	/**
	 * Utility method that fetches column info for the given column name
	 * Gets the table info as well
	 * and stores the table name as part of column info additional options
	 * @param colName the string name of column which exists in Links, Collections, ColMeta or FolderFolders
	 * @return populated fieldinfo for the given column name
	 */
	private FieldInfo getColumnInfoByName(String colName)
		throws ServiceException, DataException
	{
		FieldInfo colInfo = null;
		String tableName = null;
		// DLINK is tested before D so Links columns such as dLinkCollectionID are not sent to
		// Collections. Other d columns map to Collections, x to ColMeta and f to FolderFolders;
		// any other prefix leaves the table null.
		if (colName.toUpperCase().startsWith("DLINK"))
			tableName = "Links";
		else if (colName.toUpperCase().startsWith("D"))
			tableName = "Collections";
		else if (colName.toUpperCase().startsWith("X"))
			tableName = "ColMeta";
		else if (colName.toUpperCase().startsWith("F"))
			tableName = "FolderFolders";

		colInfo = WorkspaceUtils.getColumnInfo(tableName, colName, m_workspace);

		//If colInfo returned is null, then the column does not exist and an error is recorded

		if (colInfo != null)
		{
			Map<String, String> ops = new HashMap<String, String>();
			ops.put("tableName", tableName);
			// The table name is stored on the column so getQryToUpdateApplGUID can qualify the
			// column as table.column.
			colInfo.m_additionalOptions = ops;
		}
		else
		{
			// An unknown column records MigrationColumnError in the static formatErrorBinder for
			// the status page and passes a message to createServiceException.
			formatErrorBinder = new DataBinder();
			formatErrorBinder.putLocal("MigrationColumnError", colName);
			IdcMessage message = new IdcMessage(
				"csFldFolderMigrationInvalidColumn", new Object[]{ colName });
			m_service.createServiceException(message);
		}
		return colInfo;
	}
	
	/**
	 * Utility method to create query statement to update the fApplicationGUID field.
	 * Depends on the config variable : MigrationFormatForfApplicationGUID
	 * If the migrationFormat is null, then does nothing
	 * if migrationFormat is not null, then create a query stament by joining the two colums with ":" in between
	 * @param format this is the format read from the configuration variable
	 * @param firstColInfo column info of the first column in the format.
	 * @param secondColInfo column info of the second column in the format.
	 * @return the SQL expression for fApplicationGUID, or null if no format is given.
	 */
	private String getQryToUpdateApplGUID(String format, FieldInfo firstColInfo,
		FieldInfo secondColInfo)
	{
		String fApplGUIDVal = null;
		if (format != null)
		{
			String firstColQry = null;
			String secondColQry = null;
			// For collectionName:collectionGUID, take the name of the parent collection
			// and the GUID of the collection itself.
			if (format.equalsIgnoreCase("dCollectionName:dCollectionGUID"))
			{
				// PFC is the parent collection.
				firstColQry = "PFC.dCollectionName";
				secondColQry = "Collections.dCollectionGUID";
			}
			else
			{
				firstColQry = (String)firstColInfo.m_additionalOptions.get("tableName") + "."
					+ firstColInfo.m_name;
				secondColQry = (String)secondColInfo.m_additionalOptions.get("tableName") + "."
					+ secondColInfo.m_name;
			}
			// Joins the two values with ":" and uses NULLIF to give NULL when the result is only
			// ":". For "dCollectionName:xRef" this gives
			// NULLIF((CONCAT(CONCAT((Collections.dCollectionName), ':'), (ColMeta.xRef))), ':').
			fApplGUIDVal = "NULLIF((CONCAT(CONCAT((" + firstColQry + "), ':'), (" + secondColQry
				+ "))), ':')";
		}
		return fApplGUIDVal;
	}

	/**
	 * Returns a fixed release-info string and ignores its argument.
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 161376 $";
	}
}
