/*
 * Builds data for federated-search pages: status and criteria summaries for a search task, paged
 * result lists, and single-item details. Per-source status comes from database queries keyed by
 * dSearchTaskID. Result rows come either from a per-task SimpleDBResultSet under the external
 * search working directory, or from zipped metadata.xml files that populateFederatedResultSet
 * parses with a SAX handler. Every public method reads its inputs from m_binder locals and writes
 * result sets and locals back into m_binder. File names built from request or list values go
 * through checkPathInDirectory before anything is opened.
 */
package lorladex;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MutableResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.fileresultset.FileResultSet;
import zendatra.server.DirectoryLocator;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import oracle.urm.simpledatabase.SimpleDatabaseException;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;
import norrano.RmaCommonHandler;
import norrano.SimpleDBResultSet;

public class ErmHandler extends ServiceHandler
{

	/**
	 * Helper used to convert criteria dates and to wrap a page of rows with multi-page navigation
	 * values. It starts as null and is dereferenced directly, so it must be set before those
	 * methods run.
	 */
	protected RmaCommonHandler m_rmaCommonHandler = null;

	/*
	 * Get the search details, e.g., name of the search
	 */
	public void getFederatedSearchDetails()
			throws DataException, ServiceException
	{
		String searchTaskID = m_binder.getLocal("dSearchTaskID");

		// Output column order; each row Vector built in the loop adds its values in exactly this
		// order, so the two lists must change together.
		String[] columns = { "dSource", "sourceName", "status", "numItems",
				"numFiles", "isSearchCompleted" };
		DataResultSet federatedSearchDetailsInfo = new DataResultSet(columns);

		// get the federated search name
		DataBinder db = new DataBinder();
		db.putLocal("dSearchTaskID", searchTaskID);
		ResultSet rset = m_workspace.createResultSet("QfederatedSearchName", db);
		String searchTaskName = rset.getStringValueByName("searchTaskName");

		db = new DataBinder();
		db.putLocal("dSearchTaskID", searchTaskID);
		rset = m_workspace.createResultSet("QfederatedSearchSourceByTaskID", db);

		DataResultSet drset = new DataResultSet();
		// Copied into a DataResultSet so it can be walked with first and next while rset is reused
		// for the per-source count queries inside the loop.
		drset.copy(rset);

		// get the external source resultset from cache.
		DataResultSet externalSourcesRS = SharedObjects.getTable("ExternalSource");

		drset.first();

		// go through every source for status
		while (drset.isRowPresent())
		{
			String dSource = drset.getStringValueByName("dSource");
			String isSearchComplete = drset.getStringValueByName("isSearchComplete");

			// Lookup sourceName from External Source table.
			String sourceName = dSource;
			// "CS" marks the local server, which is shown under the IDC_Name environment value
			// instead of an external source display name.
			if (dSource.equals("CS"))
			{
				// This is the source for the internal Content Server.
				sourceName = SharedObjects.getEnvironmentValue("IDC_Name");
			}
			else
			{
				// Search externalSourcesRS for the matching source name.
				Vector sourceRow = AdapterUtils.findRowFromDataResultSet(
						externalSourcesRS, "sourceName", dSource);

				// sourceDisplayName is read from the table's current row, not from sourceRow, so
				// this relies on findRowFromDataResultSet leaving externalSourcesRS on the
				// matching row. When no row matches, the raw dSource is shown.
				if (sourceRow != null)
				{
					sourceName = ResultSetUtils.getValue(externalSourcesRS,
							"sourceDisplayName");
				}
			}

			// get the total records and multiple zip files for this search
			// source
			db = new DataBinder();
			db.putLocal("dSearchTaskID", searchTaskID);
			db.putLocal("dSource", dSource);
			rset = m_workspace.createResultSet("QfederatedSearchZipsCounts", db);

			String items = "";
			String files = "";
			if (rset != null)
			{
				FieldInfo[] fi = ResultSetUtils.createInfoList(rset,
						new String[] { "items", "files" }, true);
				items = rset.getStringValue(fi[0].m_index);
				files = rset.getStringValue(fi[1].m_index);
			}

			String status = null;
			// Status rule: no count row, or an empty items value, means the source has not
			// started, and both counts become "0". Otherwise the isSearchComplete flag chooses
			// between complete and in progress.
			if (rset == null || rset.isEmpty() || items.length() == 0)
			{
				status = LocaleResources.getString("wwErmNotStarted", m_service);
				items = "0";
				files = "0";
			}
			else
			{
				if (StringUtils.convertToBool(isSearchComplete, false))
				{
					status = LocaleResources.getString("wwErmComplete", m_service);
				}
				else
				{
					status = LocaleResources.getString("wwErmInProgress", m_service);
				}
			}

			// get the values for this row
			Vector row = new Vector();

			row.add(dSource);
			row.add(sourceName);
			row.add(status);
			row.add(items);
			row.add(files);
			row.add(isSearchComplete);

			// add the row
			federatedSearchDetailsInfo.addRow(row);

			drset.next();
		}

		// Criteria rows are flattened into one readable string, and conjunction rows end a line.
		// For rows (Title, contains, x), (conjunction and), (Author, =, y) the result is "Title
		// contains 'x' and\nAuthor = 'y'".
		String queryDetails = "";
		db = new DataBinder();
		db.putLocal("dSearchTaskID", searchTaskID);
		ResultSet criteriaRS = m_workspace.createResultSet("QfederatedSearchCriteria", db);
		if (criteriaRS != null)
		{
			// Renaming and conversion work on this copy, so the query result itself is left as
			// returned.
			DataResultSet searchQuery = new DataResultSet();
			searchQuery.copy(criteriaRS);
			renameFederatedSearchCriteriaFields(searchQuery);

			searchQuery = m_rmaCommonHandler.parseUTCFormatToLocalDateFormatEx(searchQuery, true);
			// create the query string from the resultset.
			searchQuery.first();
			while (searchQuery.isRowPresent())
			{
				String conj = ResultSetUtils.getValue(searchQuery, "conjunction");
				if (conj != null && conj.length() > 0)
				{
					queryDetails += " " + conj + "\n";
				}
				else
				{
					String field = ResultSetUtils.getValue(searchQuery, "field");
					String op = ResultSetUtils.getValue(searchQuery, "operator");
					String value = ResultSetUtils.getValue(searchQuery, "value");
					// FullTextValue has no conjunction of its own
					if (field.equalsIgnoreCase("FullTextValue") && queryDetails != null &&
							queryDetails.length() > 0)
					{
						queryDetails += " and ";
					}
					queryDetails += field + " " + op + " '" + value + "'";
				}
				searchQuery.next();
			}
		}

		m_binder.putLocal("searchTaskName", searchTaskName);
		m_binder.putLocal("queryDetails", queryDetails);
		m_binder.addResultSet("FEDERATED_SEARCH_DETAILS_INFO", federatedSearchDetailsInfo);
	}

	/**
	 * Returns one page of a search task's results from the task's simple database file, plus
	 * per-source status and an overall isSearchCompleted flag. Page, row count and sort values
	 * come from the request, with fallbacks to the values stored with the task. Fallbacks are
	 * written back to the binder so the page shows the values used.
	 */
	public void getFederatedItemSearchResults()
			throws DataException, ServiceException, SimpleDatabaseException
	{
		String searchTaskID = m_binder.getLocal("dSearchTaskID");
		String pageNumber = m_binder.getLocal("PageNumber");
		String resultCount = m_binder.getLocal("ResultCount");
		String sortField = m_binder.getLocal("SortField");
		String sortOrder = m_binder.getLocal("SortOrder");

		DataBinder db = new DataBinder();
		db.putLocal("dSearchTaskID", searchTaskID);
		ResultSet rset = m_workspace.createResultSet("QfederatedSearch", db);

		// Only the binder is defaulted here. pageNum below still parses the original value and
		// becomes 1 when it is empty or not a number.
		if (pageNumber == null || pageNumber.length() == 0)
		{
			m_binder.putLocal("PageNumber", "1");
		}
		int pageNum = NumberUtils.parseInteger(pageNumber, 1);

		if (resultCount == null || resultCount.length() == 0)
		{
			// fall back to the values stored with the search task
			resultCount = rset.getStringValueByName("resultCount");
			m_binder.putLocal("ResultCount", resultCount);
		}
		// ResultCount must be a whole number; a non-numeric value makes Integer.parseInt throw
		// NumberFormatException.
		int rowsPerPage = Integer.parseInt(resultCount);

		if (sortField == null || sortField.length() == 0)
		{
			sortField = rset.getStringValueByName("sortField");
			m_binder.putLocal("SortField", sortField);
		}

		if (sortOrder == null || sortOrder.length() == 0)
		{
			sortOrder = rset.getStringValueByName("sortOrder");
			m_binder.putLocal("SortOrder", sortOrder);
		}

		String searchTaskName = rset.getStringValueByName("searchTaskName");
		m_binder.putLocal("searchTaskName", searchTaskName);

		db = new DataBinder();
		db.putLocal("dSearchTaskID", searchTaskID);
		rset = m_workspace.createResultSet("QfederatedSearchSourceByTaskID", db);

		DataResultSet drset = new DataResultSet();
		drset.copy(rset);

		// Starts as "1" and is set to "0" by any source whose isSearchComplete flag is false, so
		// it stays "1" only when every source has finished.
		String isSearchCompleted = "1";
		// Get search status of all repository for this search task.
		String[] fieldNames = { "source", "status" };
		DataResultSet searchStatus = new DataResultSet(fieldNames);

		// go through every source
		drset.first();
		while (drset.isRowPresent())
		{
			String dSource = drset.getStringValueByName("dSource");
			String isSearchComplete = drset.getStringValueByName("isSearchComplete");
			String status;

			if (StringUtils.convertToBool(isSearchComplete, false))
			{
				status = LocaleResources.getString("wwErmComplete", m_service);
			}
			else
			{
				isSearchCompleted = "0";
				db = new DataBinder();
				db.putLocal("dSearchTaskID", searchTaskID);
				db.putLocal("dSource", dSource);
				// For an unfinished source, the presence of any zip row decides between in
				// progress and not started.
				rset = m_workspace.createResultSet("QfederatedSearchZips", db);
				if (rset.isRowPresent())
				{
					status = LocaleResources.getString("wwErmInProgress", m_service);
				}
				else
				{
					status = LocaleResources.getString("wwErmNotStarted", m_service);
				}
			}

			// get the values for this row
			Vector row = new Vector();

			row.add(dSource);
			row.add(status);

			// add the row
			searchStatus.addRow(row);

			drset.next();
		}

		m_binder.putLocal("isSearchCompleted", isSearchCompleted);
		m_binder.addResultSet("searchStatus", searchStatus);

		// get the working directory for the external search xml results
		String extSearchDir = SharedObjects.getEnvironmentValue("ExternalSearchWorkingDirectory");
		// Same directory fallback as getFederatedItemInfo; both must agree because they open the
		// same per-task database.
		if (extSearchDir == null || extSearchDir.length() == 0)
		{
			String dataDir = DirectoryLocator.getAppDataDirectory();
			extSearchDir = dataDir + "externalretentionmanager/search";
		}
		extSearchDir = FileUtils.directorySlashes(extSearchDir);

		String simpleDBDir = extSearchDir + "simple_db/";
		// The task ID becomes a file name inside simple_db, so it is checked to resolve inside
		// that directory before the database is opened.
		checkPathInDirectory(simpleDBDir, searchTaskID);
		SimpleDBResultSet sdbrs = new SimpleDBResultSet(simpleDBDir, searchTaskID);
		sdbrs.connect();

		int totalItemCount = sdbrs.getNumRows();

		if (sortField != null && sortField.length() > 0)
		{
			sdbrs.sortByField(sortField);
		}

		DataResultSet onePageOfResults = new DataResultSet();
		onePageOfResults.copyFieldInfo(sdbrs);

		// Descending order walks backward from the end instead of re-sorting. With 50 items and 20
		// per page, page 2 starts at row 20 ascending; descending it starts at row 29 (49 - 20)
		// and steps back to row 10.
		int startingRow;
		if (sortOrder.equalsIgnoreCase("Asc"))
		{
			startingRow = (pageNum - 1) * rowsPerPage;
		}
		else
		{
			startingRow = (totalItemCount - 1) - (rowsPerPage * (pageNum - 1));
		}

		sdbrs.setCurrentRow(startingRow);
		// The loop stops early when next or previous reports no further row, so the last page may
		// hold fewer than rowsPerPage rows. A null current row is skipped rather than added.
		for (int i = 0; i < rowsPerPage; ++i)
		{
			Vector row = sdbrs.getCurrentRowValues();
			if (row != null)
			{
				onePageOfResults.addRow(row);
			}
			boolean ret;
			if (sortOrder.equalsIgnoreCase("Asc"))
			{
				ret = sdbrs.next();
			}
			else
			{
				ret = sdbrs.previous();
			}
			if (ret == false)
			{
				break;
			}
		}

		m_binder.putLocal("IsMultiPage", "1");
		m_binder.putLocal("hasSkippedRows", "1");

		MutableResultSet dSet = new DataResultSet();

		// The page is wrapped with the full totalItemCount, so navigation reflects every row in
		// the database, not just this page.
		m_rmaCommonHandler.setMultiPageValues(dSet, onePageOfResults, totalItemCount, false, null);

		m_binder.addResultSet("SearchResults", dSet);
		sdbrs.close();
	}

	/**
	 * Shows one page of items that failed a freeze task. They are read from the zip named after
	 * dTaskID in the freeze directory, and the error count recorded for that task serves as the
	 * total.
	 */
	public void getFederatedSearchFreezeErrorResults() throws DataException, ServiceException
	{
		// get the local parameters
		String dTaskID = m_binder.getLocal("dTaskID");
		String dSource = m_binder.getLocal("dSource");
		String pageNumber = m_binder.getLocal("PageNumber");
		int pageNum = NumberUtils.parseInteger(pageNumber, 1);

		String dataDir = DirectoryLocator.getAppDataDirectory();
		String searchResultsDirectory = dataDir + "externalretentionmanager/search/freeze" + "/";
		searchResultsDirectory = FileUtils.fileSlashes(searchResultsDirectory);

		// need only the error item count which was set during the freeze operation
		String errorItemCount = "0";

		// errorItemCount comes from the freeze binder's searchFreezes table. When the table or
		// task row is missing the count stays "0", which also turns off page navigation in
		// populateFederatedResultSet.
		DataBinder freezeBinder = loadExternalData("externalretentionmanager/search/freeze",
				"freeze");
		DataResultSet searchFreezeList = (DataResultSet) freezeBinder.getResultSet("searchFreezes");
		if (searchFreezeList != null)
		{
			Vector taskRow = AdapterUtils.findRowFromDataResultSet(searchFreezeList,
					"dTaskID", dTaskID);
			// errorItemCount is read from the table's current row, which findRowFromDataResultSet
			// must have moved to the match.
			if (taskRow != null)
			{
				errorItemCount = ResultSetUtils.getValue(searchFreezeList, "errorItemCount");
			}
		}

		// populate the "searchResultsList" parameter that is needed by
		// populateFederatedResultSet

		DataResultSet searchResultsList = new DataResultSet(new String[] { "filename", "itemCount" });

		// A single block: the task ID is the zip file base name, and the error count is its item
		// count.
		Vector row = new Vector();
		row.add(dTaskID);
		row.add(errorItemCount);

		searchResultsList.addRow(row);

		// build the SourceSearchList table for this source
		DataResultSet externalSourcesRS = SharedObjects.getTable("ExternalSource");

		DataResultSet sourceSearchSet = new DataResultSet(new String[] { "sourceName", "tableName",
				"sourceDisplayName", "isSearchCompleted" });
		m_binder.addResultSet("SourceSearchList", sourceSearchSet);

		// For "CS" the fixed DocMeta table and the IDC_Name display name are used. An external
		// source that is not in ExternalSource leaves SourceSearchList empty.
		if (dSource.equals("CS"))
		{
			// This is the source for the internal Content Server.
			row = new Vector();
			row.addElement(dSource);
			row.addElement("DocMeta");
			row.addElement(SharedObjects.getEnvironmentValue("IDC_Name"));
			row.addElement("1");
			sourceSearchSet.addRow(row);
		}
		else
		{
			// Find this source in the External Source table.
			Vector sourceRow = AdapterUtils.findRowFromDataResultSet(externalSourcesRS,
					"sourceName", dSource);

			if (sourceRow != null)
			{
				// Get specific values from the row.
				String sourceName = ResultSetUtils.getValue(externalSourcesRS, "sourceName");
				String tableName = ResultSetUtils.getValue(externalSourcesRS, "tableName");
				String sourceDisplayName = ResultSetUtils.getValue(externalSourcesRS, "sourceDisplayName");

				row = new Vector();
				row.addElement(sourceName);
				row.addElement(tableName);
				row.addElement(sourceDisplayName);
				row.addElement("1");
				sourceSearchSet.addRow(row);
			}
		}

		// The result set name carries the source, so results for different sources can sit side by
		// side in one binder.
		String resultSetName = "SearchResults_" + dSource;

		// Page size is fixed at 20 items here and in getFederatedSearchFreezeErrorItemInfo.
		int maxResultSetItems = 20;

		populateFederatedResultSet(dSource, resultSetName, searchResultsList,
				searchResultsDirectory, errorItemCount, maxResultSetItems, pageNum, true);
	}

	// reads one page of items from the zipped metadata.xml files listed in searchResultsList
	// into the result set named resultSetName in the binder.
	public void populateFederatedResultSet(String dSource, String resultSetName,
			DataResultSet searchResultsList, String searchResultsDirectory,
			String totalSearchResultsCount, int itemsPerPage, int pageNum, boolean pageNav)
			throws DataException, ServiceException
	{
		int totalItemCount = NumberUtils.parseInteger(totalSearchResultsCount, 0);

		// firstGlobalItem and lastGlobalItem are the page's 1-based bounds over all blocks taken
		// in list order. Page 2 with 20 items per page covers items 21 to 40.
		int firstGlobalItem = 1;
		if (pageNum > 1)
		{
			firstGlobalItem = ((pageNum - 1) * itemsPerPage) + 1;
		}

		int lastGlobalItem = firstGlobalItem + itemsPerPage - 1;
		int currentGlobalBlockEndItem = 0;
		int previousGlobalBlockEndItem = 0;

		int numItemsToParse = itemsPerPage;
		int itemsPerPageRemaining = itemsPerPage;

		// map of XML tag to result set name
		HashMap resultSetMap = new HashMap();
		resultSetMap.put("metadata", resultSetName);

		searchResultsList.first();
		while (searchResultsList.isRowPresent())
		{
			String itemCountStr = ResultSetUtils.getValue(searchResultsList, "itemCount");
			int currentBlockItemCount = NumberUtils.parseInteger(itemCountStr, 0);

			// Running totals give each block the global range previousGlobalBlockEndItem+1 through
			// currentGlobalBlockEndItem. Blocks that end before the page start are skipped without
			// opening their zip.
			previousGlobalBlockEndItem = currentGlobalBlockEndItem;
			currentGlobalBlockEndItem += currentBlockItemCount;

			if (firstGlobalItem <= currentGlobalBlockEndItem)
			{
				// blocks after the one holding the page start are read from their first item;
				// the starting block is read from the page start's offset within it.
				int firstSubItem = 1;
				// Example: three blocks of 15 items and a page of items 21 to 40. Block two covers
				// items 16 to 30, so reading starts at its item 6 and is cut to 10 items by the
				// block size. Block three then starts at item 1 and reads the remaining 10.
				if (firstGlobalItem > previousGlobalBlockEndItem)
				{
					firstSubItem = firstGlobalItem - previousGlobalBlockEndItem;
				}

				int lastSubItem = firstSubItem + itemsPerPageRemaining - 1;
				if (lastSubItem > currentBlockItemCount)
				{
					lastSubItem = currentBlockItemCount;
				}
				numItemsToParse = lastSubItem - firstSubItem + 1;

				// read the input XML file with external search results
				String zipFilenameBase = ResultSetUtils.getValue(searchResultsList, "filename");
				// The base name comes from the list data, so it is checked to resolve inside
				// searchResultsDirectory before the zip is opened.
				checkPathInDirectory(searchResultsDirectory, zipFilenameBase + ".zip");
				String searchZipFilePath = searchResultsDirectory + "/" + zipFilenameBase + ".zip";
				searchZipFilePath = FileUtils.fileSlashes(searchZipFilePath);

				try
				{
					ZipFile zipFile = new ZipFile(searchZipFilePath);
					try
					{
						ZipEntry zipEntry = zipFile.getEntry("metadata.xml");
						InputStream inputStream = zipFile.getInputStream(zipEntry);
						InputSource inputSource = new InputSource(inputStream);

						// The handler receives whatever result set is already stored under
						// resultSetName. Its own result set then replaces that entry, so each
						// block is handled alongside what earlier blocks left there.
						FileResultSet oldRS = (FileResultSet) m_binder.getResultSet(resultSetName);
						XMLReader xr = XMLReaderFactory.createXMLReader();
						// External general and parameter entities are switched off before parsing,
						// so the XML cannot pull in outside content.
						xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
						xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						ErmExternalMetadataSAXHandler handler = new ErmExternalMetadataSAXHandler(
								firstSubItem, numItemsToParse, oldRS);
						xr.setContentHandler(handler);
						xr.setErrorHandler(handler);

						xr.parse(inputSource);
						m_binder.addResultSet(resultSetName, handler.getResultSet());
					}
					finally
					{
						zipFile.close();
					}
				}
				catch (Exception e)
				{
					throw new DataException(LocaleResources.getString("csErmErrorParsingXmlFile",m_service),e);
				}

				itemsPerPageRemaining -= numItemsToParse;

				if (itemsPerPageRemaining < 0)
				{
					itemsPerPageRemaining = 0;
				}

				// Reading stops once the block holding the page's last item has been processed;
				// otherwise later blocks continue filling the page.
				if (lastGlobalItem <= currentGlobalBlockEndItem)
				{
					break;
				}
			}

			searchResultsList.next();
		}

		// Navigation is added only when a positive total was supplied and the named result set
		// exists. The column rename below runs either way, converting external column names for
		// dSource.
		if (pageNav && totalItemCount > 0)
		{
			DataResultSet rset = (DataResultSet) m_binder.getResultSet(resultSetName);
			// put in page navigation, but only if we did not just get an "error" zip
			// file for a search service that did not return any results
			if (rset != null)
			{
				m_binder.putLocal("IsMultiPage", "1");
				MutableResultSet dSet = new DataResultSet();

				m_rmaCommonHandler.setMultiPageValues(dSet, rset, totalItemCount, false, null);
				m_binder.addResultSet(resultSetName, dSet);
			}
		}
		// rename from external columns
		DataResultSet metaRS = (DataResultSet) m_binder.getResultSet(resultSetName);
		if (metaRS != null)
		{
			AdapterUtils.renameFromExternalMappedColumns(dSource, metaRS);
		}
	}

	/**
	 * Returns one failed-freeze item. The freeze zip is loaded for the requested page without
	 * navigation, and only rows whose dLongName or dDocName matches the request are kept.
	 */
	public void getFederatedSearchFreezeErrorItemInfo() throws DataException, ServiceException
	{
		// local data
		String itemInfoRSName = m_currentAction.getParamAt(0);
		String sourceName = m_binder.getLocal("dSource");
		String dTaskID = m_binder.getLocal("dTaskID");
		String docName = m_binder.getLocal("dDocName");
		String longName = m_binder.getLocal("dLongName");
		String pageNumber = m_binder.getLocal("PageNumber");
		int pageNum = NumberUtils.parseInteger(pageNumber, 1);

		boolean useLongKeyName = AdapterUtils.isUseLongKeyName(sourceName);

		// need only the error item count which was set during the freeze operation
		String errorItemCount = "0";

		DataBinder freezeBinder = loadExternalData("externalretentionmanager/search/freeze",
				"freeze");
		DataResultSet searchFreezeList = (DataResultSet) freezeBinder.getResultSet("searchFreezes");
		if (searchFreezeList != null)
		{
			Vector taskRow = AdapterUtils.findRowFromDataResultSet(searchFreezeList,
					"dTaskID", dTaskID);
			if (taskRow != null)
			{
				errorItemCount = ResultSetUtils.getValue(searchFreezeList, "errorItemCount");
			}
		}

		// populate the "searchResultsList" parameter that is needed by
		// populateFederatedResultSet

		DataResultSet searchResultsList = new DataResultSet(new String[] { "filename", "itemCount" });

		Vector row = new Vector();
		row.add(dTaskID);
		row.add(errorItemCount);

		searchResultsList.addRow(row);

		String dataDir = DirectoryLocator.getAppDataDirectory();
		String searchResultsDirectory =  dataDir
										+ "externalretentionmanager/search/freeze" + "/";
		searchResultsDirectory = FileUtils.fileSlashes(searchResultsDirectory);
		String resultSetName = "SearchResults_" + sourceName;
		int maxResultSetItems = 20;

		// With pageNav false the count argument has no effect. Only the page given by PageNumber
		// is read, so the item must lie on that page to be found.
		populateFederatedResultSet(sourceName, resultSetName, searchResultsList,
				searchResultsDirectory, Integer.toString(maxResultSetItems), maxResultSetItems,
				pageNum, false);

		DataResultSet metaRS = (DataResultSet) m_binder.getResultSet(resultSetName);
		DataResultSet itemInfoRS = new DataResultSet();

		// get single row out of DataResultSet results for the item we are interested in
		if (useLongKeyName)
		{
			// based on longName
			itemInfoRS.copySimpleFiltered(metaRS, "dLongName", longName);
		}
		else
		{
			itemInfoRS.copySimpleFiltered(metaRS, "dDocName", docName);
		}

		// add some fields needed for later processing
		DataResultSet extraNeededFieldsRS = new DataResultSet(new String[] { "dID",
				"dSecurityGroup" });
		// dID and dSecurityGroup columns are added so later steps can read them. first() positions
		// the row that receives dID "0".
		itemInfoRS.mergeFields(extraNeededFieldsRS);

		// set the only row to 0th position
		itemInfoRS.first();

		// external items have no dID, so it is set to 0
		AdapterUtils.setCurrentValueForDataResultSet(itemInfoRS, "dID", "0");

		// The same result set is stored under the action's first parameter name and under
		// DOC_INFO.
		m_binder.addResultSet(itemInfoRSName, itemInfoRS);
		m_binder.addResultSet("DOC_INFO", itemInfoRS);
	}

	// using the simpledb index, the server does not need to load all the
	// metadata per item, just use the docname to look up the item metadata inside "simpledb".
	public void getFederatedItemInfo() throws DataException, ServiceException,
			SimpleDatabaseException
	{
		// local data
		String itemInfoRSName = m_currentAction.getParamAt(0);
		String sourceName = m_binder.getLocal("dSource");
		String searchTaskID = m_binder.getLocal("dSearchTaskID");
		String docName = m_binder.getLocal("dDocName");

		// get the working directory for the external search xml results
		String extSearchDir = SharedObjects.getEnvironmentValue("ExternalSearchWorkingDirectory");
		if (extSearchDir == null || extSearchDir.length() == 0)
		{
			String dataDir = DirectoryLocator.getAppDataDirectory();
			extSearchDir = dataDir + "externalretentionmanager/search";
		}
		extSearchDir = FileUtils.directorySlashes(extSearchDir);

		String simpleDBDir = extSearchDir + "simple_db/";
		// The task ID is used as a file name, so it is checked against simple_db first, as in
		// getFederatedItemSearchResults.
		checkPathInDirectory(simpleDBDir, searchTaskID);
		SimpleDBResultSet sdbrs = new SimpleDBResultSet(simpleDBDir, searchTaskID);
		sdbrs.connect();

		// The primary key is the source name joined directly to the doc name, so source "SRC" and
		// item "DOC1" are looked up as "SRCDOC1".
		List values = sdbrs.getRowAsListByPrimaryKey(sourceName + docName);

		DataResultSet itemInfoRS = new DataResultSet();
		itemInfoRS.copyFieldInfo(sdbrs);
		itemInfoRS.addRowWithList(values);

		// For long-key sources the key column is renamed, so callers find it as dLongName,
		// matching getFederatedSearchFreezeErrorItemInfo.
		if (AdapterUtils.isUseLongKeyName(sourceName))
		{
			itemInfoRS.renameField("dDocName", "dLongName");
		}
		// add some fields needed for later processing
		DataResultSet extraNeededFieldsRS = new DataResultSet(new String[] { "dID",
				"dSecurityGroup" });
		itemInfoRS.mergeFields(extraNeededFieldsRS);

		// set the only row to 0th position
		itemInfoRS.first();

		// external items have no dID, so it is set to 0
		AdapterUtils.setCurrentValueForDataResultSet(itemInfoRS, "dID", "0");

		m_binder.addResultSet(itemInfoRSName, itemInfoRS);
		m_binder.addResultSet("DOC_INFO", itemInfoRS);
	}

	/**
	 * Sets the local named by the action's first parameter to "1" or "0" according to whether the
	 * external item exists. On a match, dID is also set by checkForExternalItemAndSetDIDEx.
	 */
	public void checkForExternalItemAndSetDID() throws DataException, ServiceException
	{
		String conditionalFlagString = m_currentAction.getParamAt(0);
		String extSourceName = m_binder.getLocal("dSource");
		boolean useLongKeyName = AdapterUtils.isUseLongKeyName(extSourceName);

		boolean exists = checkForExternalItemAndSetDIDEx(extSourceName, useLongKeyName);
		if (exists)
		{
			m_binder.putLocal(conditionalFlagString, "1");
		}
		else
		{
			m_binder.putLocal(conditionalFlagString, "0");
		}
	}

	public boolean checkForExternalItemAndSetDIDEx(String extSourceName, boolean useLongKeyName)
			throws DataException, ServiceException
	{
		String query;
		if (useLongKeyName)
		{
			// The query name is the source name followed by a fixed suffix, so each external
			// source needs its own query of that name. The whole request binder supplies its
			// parameters.
			query = extSourceName + "QexternalDocInfoByLongName";
		}
		else
		{
			query = extSourceName + "QexternalDocInfoByName";
		}

		ResultSet rset = m_workspace.createResultSet(query, m_binder);
		// An empty result means the item was not found and leaves any existing dID local
		// untouched.
		if (rset.isEmpty())
		{
			return false;
		}
		// set a local variable to the dID of the found item
		rset.first();
		// Only the first row's dID is used when the query returns several.
		String dID = ResultSetUtils.getValue(rset, "dID");
		m_binder.putLocal("dID", dID);
		return true;
	}

	// makes sure that the named entry resolves to a location inside baseDir
	private void checkPathInDirectory(String baseDir, String name) throws DataException
	{
		// A null name skips the check entirely.
		if (name == null)
		{
			return;
		}
		try
		{
			// Both paths are made canonical, resolving "." and ".." segments, before they are
			// compared, so a name such as "../x" that leaves baseDir is rejected. A separator is
			// appended to the prefix so a sibling directory with the same leading characters does
			// not pass.
			String base = new File(baseDir).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			String target = new File(base, name).getCanonicalPath();
			if (!target.startsWith(prefix))
			{
				throw new DataException("Invalid name: " + name);
			}
		}
		catch (IOException e)
		{
			throw new DataException("Invalid name: " + name, e);
		}
	}

}
