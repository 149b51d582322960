/*
 * Searches records held in external sources as well as the internal CS source, then freezes the
 * matching items. The SourceSearchList result set drives the work.
 * getExternalFreezeFailedErrorLists builds it by querying each ExternalSource row. The search and
 * freeze methods walk it, and getCombinedSearchResults merges the SearchResults_<sourceName> set
 * of each listed source. The methods share state only through m_binder locals (QueryText,
 * dataSource, resultName, sourceName, tableName) and the service's doCode calls, so each source's
 * locals must be set before the doCode call that reads them. prepareGetSearchResults must run
 * before any query, because it adds the security clause to QueryText and saves the plain text in
 * originalQueryText for callers to restore.
 */
package lorladex;
import commonutils.util.CUCommonUtils;
import zendatra.common.LocaleResources;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.QueryUtils;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.fileresultset.FileResultSet;
import zendatra.server.DataUtils;
import zendatra.server.PageMerger;
import zendatra.server.SecurityImplementor;
import zendatra.server.ServiceData;
import zendatra.server.ServiceHandler;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import zendatra.util.IdcMessage;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import norrano.RmaAccessSecurityHandler;
import norrano.RmaCommonHandler;

/**
 * Handler class for processing external system - Record Management data processing.
 *
 */
public class ErmHandler extends ServiceHandler
{
	/**
	 * Starts as null here and is read only in the post-filter branch of the freeze loop.
	 */
	protected RmaAccessSecurityHandler m_rmaSecurityHandler = null;

	/**
	 * getExternalItemSearchResults - processing code for getExternalItemSearchResults.
	 *
	 * @throws DataException
	 */
	public void getExternalItemSearchResults()
			throws DataException, ServiceException
	{
		// With no source list there is nothing to search, so the method returns before touching
		// any binder value or template.
		DataResultSet drset = (DataResultSet) m_binder.getResultSet("SourceSearchList");
		if (drset == null || drset.isEmpty())
		{
			return;
		}

		// IsExternalSearch is forced to "1" only while prepareGetSearchResults runs, then cleared
		// to "", so only that preparation step sees a record-screening request as external.
		boolean isRecordScreening = StringUtils.convertToBool(m_binder.getAllowMissing("isRecordScreening"), false);
		boolean isExternalSearch = StringUtils.convertToBool(m_binder.getAllowMissing("IsExternalSearch"), false);
		if (isRecordScreening && !isExternalSearch)
		{
			m_binder.putLocal("IsExternalSearch", "1");
		}
		prepareGetSearchResults();
		if (isRecordScreening && !isExternalSearch)
		{
			m_binder.putLocal("IsExternalSearch", "");
		}

		setExternalItemSearchQueryFlags();
		boolean isPostFilterResults = m_service.isConditionVarTrue("IsPostFilterResults");
		// Action parameters 0 and 1 are script templates, evaluated once per source, that yield
		// that source's data source name and result set name.
		String originalDataSource = m_currentAction.getParamAt(0);
		String originalRsetName = m_currentAction.getParamAt(1);
		// QueryText without the security clause, saved by prepareGetSearchResults; it is written
		// back to QueryText after all sources are searched.
		String originalQueryText = m_binder.getLocal("originalQueryText");
		boolean isInternalSearch = false;

		for (drset.first(); drset.isRowPresent(); drset.next())
		{
			String sourceName = ResultSetUtils.getValue(drset, "sourceName");
			String tableName = ResultSetUtils.getValue(drset, "tableName");
			if (sourceName.equals("CS"))
			{
				// The CS source is searched internally after the external sources.
				isInternalSearch = true;
			}
			else
			{
				// IsQueryDefaultSource is never cleared inside this loop, so once Physical is seen
				// it stays "1" for every later source.
				if (sourceName.equals("Physical"))
				{
					// If the source name is Physical, set the IsQueryDefaultSource flag.
					m_binder.putLocal("IsQueryDefaultSource", "1");
				}

				// evaluate dataSource, resultName
				DataBinder binder = new DataBinder();
				binder.putLocal("sourceName", sourceName);
				binder.putLocal("tableName", tableName);
				String curDataSource = null;
				String curRsetName = null;
				// The merger sees only the scratch binder, so the templates can use just
				// sourceName and tableName; releaseAllTemporary runs in finally even when an
				// IOException is rethrown as a DataException.
				PageMerger merger = new PageMerger(binder, null);
				try
				{
					curDataSource = merger.evaluateScript(originalDataSource);
					curRsetName = merger.evaluateScript(originalRsetName);
				}
				catch (IOException e)
				{
					throw new DataException(e.getMessage());
				}
				finally
				{
					merger.releaseAllTemporary();
				}
				// These locals are overwritten on each pass and are read by the doCode call below,
				// so after the loop they describe the last external source.
				m_binder.putLocal("dataSource", curDataSource);
				m_binder.putLocal("resultName", curRsetName);
				m_binder.putLocal("sourceName", sourceName);
				m_binder.putLocal("tableName", tableName);

				boolean isScheduledScreeningReport = StringUtils.convertToBool(m_binder.getAllowMissing("isScheduledScreeningReport"), false);
				if (isScheduledScreeningReport)
				{
					// For a scheduled screening report, search result dates use the ISO8601 format.
					m_service.setCachedObject("searchResultsDateFormat", LocaleResources.m_iso8601Format);
				}

				// Either branch leaves the source's rows in the result set named by curRsetName.
				if (isPostFilterResults)
				{
					m_service.doCode("getPostFilteredRmaSearchResults");
				}
				else
				{
					m_service.doCode("createResultSetFromDataSource");
				}
			}
		}
		// The physical security check runs once, after every external source has been queried.
		if (!isPostFilterResults)
		{
			// Only if PostFiltering not enabled, call the Physical Search Security check code.
			checkPhysicalSecurityAndFilterEx("SearchResults_Physical");
		}

		// Now, allow plugins a chance to do post filtering of the returned results.
		PluginFilters.filter("postGetExternalItemSearchResult", m_workspace, m_binder, m_service);

		// restore the original query text to the binder
		m_binder.putLocal("QueryText", originalQueryText);

		// isScreening is read after the plugin filter, so a plugin can still affect the screening
		// alias fix-up.
		boolean isScreening = m_service.isConditionVarTrue("IsScreening");
		if (isInternalSearch)
		{
			CUCommonUtils.setValidatedSortFieldForInternalSearch(m_binder);

			// QueryText is captured before the alias fix-up so the external form can be put back
			// once the internal search has used the rewritten text.
			String externalQueryText = m_binder.getLocal("QueryText");
			// If screening, fix up the aliased columns in the QueryText
			if (isScreening)
			{
				RmaCommonHandler.fixUpAliasedColumns("QueryText", m_binder);
			}
			//Fire off an internal search to the CS source.
			m_binder.putLocal("dataSource", "RecordList");
			m_binder.putLocal("sourceName", "CS");
			m_binder.putLocal("tableName", "");
			m_service.doCode("getSearchResults");
			DataResultSet internalSet = (DataResultSet) m_binder.removeResultSet("SearchResults");
			m_binder.addResultSet("SearchResults_CS", internalSet);
			m_binder.putLocal("isDoInternalSearchWithExternal", "1");
			m_binder.putLocal("QueryText", externalQueryText);
		}
		// Read again here because the flag read in the loop is scoped to the loop body and is
		// never read when only CS is listed.
		boolean isScheduledScreeningReport = DataUtils.getBoolean(m_binder, "isScheduledScreeningReport", false);
		// RMA screen results template
		if ((isScreening || isInternalSearch) && !isScheduledScreeningReport)
		{
			ServiceData serviceData = m_service.getServiceData();
			serviceData.m_htmlPage = "EXTERNAL_ITEM_SEARCH_RESULTS_TEMPLATE";
		}

		// Use the HTML template given by ExtSearchResultTemplate, if any
		String overriddenTemplate = m_binder.getLocal("ExtSearchResultTemplate");
		// This override is applied after the screening template, so it wins whenever it is
		// non-blank; a whitespace-only value is ignored.
		if (overriddenTemplate != null && (overriddenTemplate.trim().length() > 0))
		{
			ServiceData serviceData = m_service.getServiceData();
			serviceData.m_htmlPage = overriddenTemplate;
		}
	}

	/**
	 * prepareGetSearchResults - processing code for prepareGetSearchResults.
	 * Prepare for external search: Parse and check sortField, authenticate security.
	 *
	 * @throws DataException
	 */
	public void prepareGetSearchResults()
			throws DataException, ServiceException
	{
		// validate and parse sortField, replace dInDate to dCreateDate
		String sortField = m_binder.getLocal("SortField");
		String sortOrder = m_binder.getLocal("SortOrder");
		// Both lists are comma-separated with '^' as the escape and are paired by position, so
		// SortOrder needs an entry for each SortField entry.
		Vector sortFields = StringUtils.parseArray(sortField, ',', '^');
		Vector sortOrders = StringUtils.parseArray(sortOrder, ',', '^');
		String sortSpec = "ORDER BY ";
		String sourceName = m_binder.getLocal("dSource");
		boolean isDocNameInSortList = false;
		for (int i = 0; i < sortFields.size(); i++)
		{
			String sortFieldtemp = (String) sortFields.elementAt(i);
			if (sortFieldtemp == null || sortFieldtemp.equals(""))
			{
				continue;
			}
			String externalSortField = sortFieldtemp;
			String externalSortOrder = (String) sortOrders.elementAt(i);
			// Strip the prefix: xxxx.dDocName ==> dDocName
			int index = externalSortField.indexOf(".");
			if (index > 0)
			{
				externalSortField = externalSortField.substring(index + 1);
			}
			if (externalSortField.equals("dInDate"))	// this is CS create date
			{
				externalSortField = "dCreateDate";
			}
			// validate all other sortable external fields
			boolean isValidSortField = false;
			// A field is sortable if its dName appears in any of the three shared tables; the
			// third table name comes from dSource, e.g. "PhysicalCustomMetaDefinition" when
			// dSource is Physical.
			String[] externalTables = new String[]{"ExtItemsMetaDefinition", "ExtItemsRMMetaDefinition", sourceName + "CustomMetaDefinition"};
			int numTables = externalTables.length;
			for (int j = 0; j < numTables; j++)
			{
				DataResultSet metaSet = SharedObjects.getTable(externalTables[j]);
				int nameIndex = ResultSetUtils.getIndexMustExist(metaSet, "dName");
				Vector row = metaSet.findRow(nameIndex, externalSortField);
				if (row != null)
				{
					isValidSortField = true;
					break;
				}
			}
			// remember that dDocName is in the sort list
			if (externalSortField.equals("dDocName"))
			{
				isDocNameInSortList = true;
			}
			// The first unknown field becomes dDocName DESC; once dDocName is in the list, later
			// unknown fields stay invalid and are left out of the spec. Example: "a.dInDate,foo"
			// with "ASC,DESC" gives "ORDER BY dCreateDate ASC, dDocName DESC", assuming
			// dCreateDate is listed.
			if (!isValidSortField && !isDocNameInSortList)
			{
				externalSortField = "dDocName";
				m_binder.putLocal("ExternalSortOrder", "DESC");
				externalSortOrder = "DESC";
				isDocNameInSortList = true;
				isValidSortField = true;
			}
			// for more than one possible ordering, specify sort spec
			if (isValidSortField && sortFields.size() > 1)
			{
				if (i > 0)
				{
					sortSpec += ", ";
				}
				sortSpec += externalSortField + " " + externalSortOrder;
			}

			// for only one ordering, specify ExternalSortField & ExternalSortOrder
			if (sortFields.size() == 1)
			{
				if (externalSortField != null)
				{
					m_binder.putLocal("ExternalSortField", externalSortField);
				}
				if (externalSortOrder != null)
				{
					m_binder.putLocal("ExternalSortOrder", externalSortOrder);
				}
			}
		}

		// Only use the sort spec if it validates.
		if (sortFields != null && sortFields.size() > 1 && QueryUtils.validateQuerySortClause(sortSpec))
		{
			// When the clause fails validation, ExternalSortSpec is not set at all.
			m_binder.putLocal("ExternalSortSpec", sortSpec);
		}

		// clean up query text
		DataResultSet customSet = (DataResultSet) m_binder.getResultSet("CustomMetaDefinition");
		// Date values in QueryText are only reformatted when the request carries a
		// CustomMetaDefinition result set.
		if (customSet != null)
		{
			RmaCommonHandler.loadDataFieldsEx(customSet, m_binder);
			RmaCommonHandler.fixUpDatabaseQueryDateFormats(m_binder, "QueryText");
		}

		// add the document security clause to the query text
		String originalQueryText = m_binder.getLocal("QueryText");
		if (originalQueryText == null)
		{
			originalQueryText = "";
		}
		SecurityImplementor securityImpl = m_service.getSecurityImplementor();
		UserData userData = m_service.getUserData();
		// The security clause is the user's document where clause; each part is wrapped in
		// parentheses so an OR inside either cannot escape the AND, e.g. "a OR b" and "s" become
		// "(a OR b) AND (s)".
		String securityClause = securityImpl.determineDocumentWhereClause(userData, m_service, m_binder, 1, false);
		String fullQueryText = null;

		if (securityClause != null && !securityClause.equals(""))
		{
			if (originalQueryText.equals(""))
			{
				fullQueryText = securityClause;
			}
			else
			{
				fullQueryText = "(" + originalQueryText + ") AND (" + securityClause + ")";
			}
		}
		else
		{
			fullQueryText = originalQueryText;
		}

		m_binder.putLocal("QueryText", fullQueryText);
		// A null QueryText is saved as "", so restoring originalQueryText later never puts back
		// null.
		m_binder.putLocal("originalQueryText", originalQueryText);
	}

	/**
	 * freezeAllSearchResultsForExternalSources - processing code for freezeAllSearchResultsForExternalSources.
	 *
	 * @throws DataException, ServiceException
	 */
	public void freezeAllSearchResultsForExternalSources()
			throws DataException, ServiceException
	{
		DataResultSet drset = (DataResultSet) m_binder.getResultSet("SourceSearchList");
		if (drset == null || drset.isEmpty())
		{
			return;
		}

		// Prepare to get search results: authenticate security, fix up query text, set default values
		prepareGetSearchResults();
		// save the original data source info
		String originalDataSource = m_currentAction.getParamAt(0);
		String originalRsetName = m_currentAction.getParamAt(1);
		String subService = null;
		// The optional third action parameter names the sub-service run once for each item that is
		// frozen.
		if (m_currentAction.getNumParams() > 2)
		{
			subService = m_currentAction.getParamAt(2);
		}

		String originalQueryText = m_binder.getLocal("originalQueryText");
		boolean isPostFilterResults = m_service.isConditionVarTrue("IsPostFilterResults");
		// Column indexes of sourceName and tableName, used to find the dSource row and read its
		// table name.
		FieldInfo[] fi = ResultSetUtils.createInfoList(drset, new String[]{"sourceName", "tableName"}, true);

		// Look up the table name of the requested source.
		String sourceName = m_binder.getLocal("dSource");
		Vector<String> v = drset.findRow(fi[0].m_index, sourceName);
		String tableName = v.elementAt(fi[1].m_index);

		if (sourceName.equals("CS"))
		{
			// Internal items are not frozen by this service.
			m_service.createServiceException(new IdcMessage("", new Object[0]));
		}
		else if (sourceName.equals("Physical"))
		{
			// If the source name is Physical, set the IsQueryDefaultSource flag.
			m_binder.putLocal("IsQueryDefaultSource", "1");
		}

		// evaluate dataSource, resultName
		DataBinder binder = new DataBinder();
		binder.putLocal("sourceName", sourceName);
		binder.putLocal("tableName", tableName);
		String curDataSource = null;
		String curRsetName = null;
		PageMerger merger = new PageMerger(binder, null);
		try
		{
			curDataSource = merger.evaluateScript(originalDataSource);
			curRsetName = merger.evaluateScript(originalRsetName);
		}
		catch (IOException e)
		{
			throw new DataException(e.getMessage());
		}
		finally
		{
			merger.releaseAllTemporary();
		}
		m_binder.putLocal("dataSource", curDataSource);
		m_binder.putLocal("resultName", curRsetName);
		m_binder.putLocal("sourceName", sourceName);
		m_binder.putLocal("tableName", tableName);

		// do the batch query
		boolean continueSearch = true;
		// A totalCount of -1 means the total is not yet known, so only the first query asks for
		// the total row count.
		int totalCount = -1;
		int startCount = 0;
		int count = 0;
		int numItemsProc = 0;
		int numItemsErr = 0;

		// MaxResults defaults to 1000; after the first round the window is doubled, e.g. 1000
		// rows, then 2000 rows per query.
		int orgResultCount = NumberUtils.parseInteger(m_binder.getEnvironmentValue("MaxResults"), 1000);
		int resultCount = orgResultCount;

		// During freeze search, no need to skip rows.
		m_binder.putLocal("hasSkippedRows", "0");
		// During freeze search, instruct ExternalSource search system to allow skip but copy resultset rows.
		m_binder.putLocal("skipAndCopyRows", "1");
		m_binder.putLocal("usePageNavigation", "0");
		// Find only match items, do not find all items, at this stage.
		m_binder.putLocal("ReturnAllSearchResults", "0");

		// prevMap holds the dIDs handled in the previous round and currMap those of this round;
		// only the previous round is checked, which skips items repeated where consecutive windows
		// overlap.
		Map prevMap = new HashMap();
		Map currMap = new HashMap();
		while (continueSearch)
		{
			count++;
			if (totalCount < 0)
			{
				// Only the first query needs to calculate the total count.
				m_service.setConditionVar("getTotalCount", true);
			}
			else
			{
				//These are all subsequent search requests, we don't care about the TotalRows value (we already have this).
				m_service.setConditionVar("getTotalCount", false);
			}
			m_binder.putLocal("startRows", "" + startCount);
			Report.trace("rma.freeze", "startRows = " + startCount + " (iteration - " + count + ")", null);
			// MaxQueryRows and ResultCount override MaxResults.
			if (count > 1)
			{
				// After the first round, query twice as many rows
				resultCount = orgResultCount * 2;
			}
			// Both limits are set to resultCount because they override MaxResults for the query.
			m_binder.putLocal("MaxQueryRows", "" + resultCount);
			m_binder.putLocal("ResultCount", "" + resultCount);

			m_service.doCode("createResultSetFromDataSource");
			DataResultSet sRset = (DataResultSet) m_binder.getResultSet(curRsetName);
			int orgRawEndCount = sRset.getNumRows();

			Report.trace("rma.freeze", "retrieved search results search count = " + orgRawEndCount + " (iteration - " + count + ")", null);
			if (sRset == null || sRset.isEmpty())
			{
				// exit if no results from external system for any or further iterations
				continueSearch = false;
			}
			else
			{
				int countAfterFilter = 0;
				// Before freezing, we need to figure out what can be frozen
				if (isPostFilterResults)
				{
					m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(drset, false, true, false);
					countAfterFilter = drset.getNumRows();
					Report.trace("rmscheduledfreeze", "post filtered count = " + (orgRawEndCount - countAfterFilter) + " (iteration - " + count + ")", null);
				}

				if (!isPostFilterResults)
				{
					// Only if PostFiltering not enabled, call the Physical Search Security check code.
					checkPhysicalSecurityAndFilterEx("SearchResults_Physical");
					countAfterFilter = sRset.getNumRows();
					Report.trace("rma.freeze", "post filtered physical count = " + (orgRawEndCount - countAfterFilter) + " (iteration - " + count + ")", null);
				}

				if (totalCount < 0)
				{
					// TotalRows is taken once from the first query; Integer.parseInt throws if it
					// is missing or not numeric.
					totalCount = Integer.parseInt(m_binder.getLocal("TotalRows"));
				}
				Report.trace("rma.freeze", "total count = " + totalCount + " (iteration - " + count + ")", null);

				// Run the freeze sub service on each item not processed in the previous round
				int lastRowOfProcessedItem = -1;
				FieldInfo[] freezeFI = ResultSetUtils.createInfoList(sRset, new String[]{"dID", "dDocName"}, false);
				if (subService != null && subService.length() > 0)
				{
					// Each item's row values are copied into local data, so a clone is kept and
					// restored once all rows are processed.
					Properties orgLocalData = (Properties) m_binder.getLocalData().clone();
					DataResultSet extInfoOld = new DataResultSet(new String[]{"dID", "dDocName", "xIsFrozen"});
					sRset.first();
					while (sRset.isRowPresent())
					{
						String dID = sRset.getStringValue(freezeFI[0].m_index);
						String docName = sRset.getStringValue(freezeFI[1].m_index);
						Object tempID = prevMap.get(dID);
						if (tempID == null)
						{
							try
							{
								// remember the row offset from which the next search starts
								if (lastRowOfProcessedItem < 0)
								{
									int currentRow = sRset.getCurrentRow();
									if (currentRow > 0)
									{
										lastRowOfProcessedItem = currentRow + 1;
									}
									else
									{
										lastRowOfProcessedItem = 0;
									}
								}
								// replace local data so the freeze service can see it
								String xIsFrozen = ResultSetUtils.getValue(sRset, "xIsFrozen");
								if (xIsFrozen == null)
								{
									xIsFrozen = "0";
								}
								Vector row = new Vector();
								row.add(dID);
								row.add(docName);
								row.add(xIsFrozen);
								extInfoOld.addRow(row);
								// EXTERNAL_DOC_INFO_OLD holds only the current item's row; it is
								// emptied after the sub-service runs, so each call sees one row.
								m_binder.addResultSet("EXTERNAL_DOC_INFO_OLD", extInfoOld);
								// Overlaying the row's columns on local data lets the sub-service
								// read dID, dDocName and the other fields of the item directly.
								m_binder.m_localData.putAll(sRset.getCurrentRowMap());
								// keep track of docs already freeze processed,
								// docs with multiple entries will be frozen only once.
								currMap.put(dID, dID);
								m_service.executeService(subService);
								extInfoOld.removeAll();
								numItemsProc ++;
								Report.trace("rma.freeze", "numItemsProc=" + numItemsProc + "procIDList size=" + currMap.size(), null);
							}
							catch (Exception e)
							{
								// A failure is logged with the document name and counted in
								// numItemsErr, and processing moves on to the next row.
								Report.error("rma.freeze", e, new IdcMessage("csRMAUnableToFreezeContent", new Object[]{docName}));
								++numItemsErr;
							}
						}
						sRset.next();
					}
					// Now, restore the local data
					m_binder.setLocalData(orgLocalData);
				}

				// Stops once processed plus failed items reach the total, or when a round found no
				// new item. Example: with a total of 2500 and 1000 new items, the search
				// continues.
				int tempTotalCount = numItemsProc + numItemsErr;
				if (tempTotalCount >= totalCount || lastRowOfProcessedItem < 0)
				{
					continueSearch = false;
				}
				Report.trace("rma.freeze", "continueSearch=" + continueSearch + "  numItemsProc=" + numItemsProc + " numItemsErr=" + numItemsErr, null);

				// reset the next starting point of search result
				if (lastRowOfProcessedItem >= 0)
				{
					// The next startRows is advanced by the offset of the first new item in this
					// window.
					startCount += lastRowOfProcessedItem;
				}
				// Keep track of all docs from this query
				// to prevent them from being processed again in the next one.
				prevMap = currMap;
				currMap = new HashMap();
			}
		}
		Report.trace("rma.freeze", "number of items frozen =" + numItemsProc + " (iteration - " + count + ")", null);

		// restore the original query text to the binder
		m_binder.putLocal("QueryText", originalQueryText);

		return;
	}

	/**
	 * getCombinedSearchResults appends all external search results into one rset.
	 */
	public void getCombinedSearchResults()
			throws DataException
	{
		DataResultSet drset = (DataResultSet) m_binder.getResultSet("SourceSearchList");
		if (drset == null || drset.isEmpty())
		{
			return;
		}
		// The combined set writes dates in ISO8601 format whatever the source formats were.
		FileResultSet combinedrset = new FileResultSet();
		combinedrset.setDateFormat(LocaleResources.m_iso8601Format);

		drset.first();
		while (drset.isRowPresent())
		{
			String sourceName = ResultSetUtils.getValue(drset, "sourceName");
			ResultSetUtils.getValue(drset, "tableName");
			// Each listed source must have a result set named SearchResults_<sourceName>, e.g.
			// SearchResults_Physical or SearchResults_CS.
			DataResultSet sourcerset = (DataResultSet) m_binder.getResultSet("SearchResults_" + sourceName);
			long combinedRowCount = combinedrset.getNumRows();
			long sourcersetRowCount = sourcerset.getNumRows();
			// We will not merge anything if either item will result in more than 10000 items in the merged resultset.
			// Unless this is the first in the list of sources; we need to have at least one valid resultset
			// in the SearchResults_Combined rset.
			if (((combinedRowCount + sourcersetRowCount < 10000L) || (combinedRowCount == 0L)))
			{
				// mergeFields runs first so that columns of this source missing from the combined
				// set exist before the rows are appended. Example: 9000 rows plus 1500 is skipped,
				// but a first source of 12000 is still merged.
				combinedrset.mergeFields(sourcerset);
				combinedrset.merge(null, sourcerset, false);
			}
			drset.next();
		}
		m_binder.addResultSet("SearchResults_Combined", combinedrset);
		
	}

	/**
	 * setExternalScreeningReportSettings 
	 */
	public void setExternalScreeningReportSettings()
			throws DataException
	{
		// The value is expected as "template,type". For example, "Rpt,InternalContent" sets
		// rpReportTemplate=Rpt, rpReportType=InternalContent and dSource=CS.
		String report = m_binder.get("rpReportTemplate");						
		// With any other number of comma-separated parts, all report settings and dSource are left
		// as they are.
		String[] reportSettings = report.split(",");
		
		// check the report has the suffix (rpReportTemplate=Name.....InternalContent or Physical)
		if (reportSettings.length == 2)
		{
			// set the reports template and report source as external
			m_binder.putLocal("rpReportType", reportSettings[1]);
			m_binder.putLocal("rpReportTemplate", reportSettings[0]);
			String source = reportSettings[1];
			if (reportSettings[1].equals("InternalContent"))
			{
				source = "CS";	
			}
			m_binder.putLocal("dSource", source);
		}

	}

	/**
	 * Runs the query against each external source, or only against the one given by dSource
	 * when useSingleSource is set, and builds SourceSearchList from the sources that returned rows.
	 * If no source returned rows, the first non-Physical source is used as the default.
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void getExternalFreezeFailedErrorLists()
		throws DataException, ServiceException
	{
		DataResultSet externalSourceRS = SharedObjects.getTable("ExternalSource");
		// Every row added here has isSearchCompleted set to "1".
		DataResultSet sourceSearchSet = new DataResultSet(new String[]{"sourceName",
																	   "tableName",
																	   "sourceDisplayName",
																	   "isSearchCompleted"});

		// save the original data source info
		String originalDataSource = m_currentAction.getParamAt(0);
		String originalRsetName = m_currentAction.getParamAt(1);

		String defaultSource = "";
		int numSources = 0;
		String totalRows = "";
		Vector defaultRow = null;

		// useSingleSource defaults to false
		boolean useSingleSource = StringUtils.convertToBool(m_binder.getLocal("useSingleSource"), false);

		// if singleSource flag is passed, set the singleSource to the dSource
		String singleSource = "";
		if (useSingleSource)
		{
			// With useSingleSource set, only the ExternalSource row whose sourceName equals
			// dSource is queried.
			singleSource = m_binder.get("dSource");
		}
		// If dRequestedUser is not passed in, set the dRequestedUser to the dUser
		String dRequestedUser = m_binder.getLocal("dRequestedUser");
		// An empty or missing dRequestedUser falls back to dUser, and the result is stored so the
		// source queries can use it.
		if(dRequestedUser == null || dRequestedUser.length() == 0)
		{
			dRequestedUser = m_binder.getLocal("dUser");
			m_binder.putLocal("dRequestedUser",dRequestedUser);
		}

		boolean defaultSourceSet = false;
		// The shared ExternalSource table gives the sourceName, tableName and display name of each
		// source.
		for (externalSourceRS.first(); externalSourceRS.isRowPresent(); externalSourceRS.next())
		{
			defaultRow = new Vector();
			String sourceName = ResultSetUtils.getValue(externalSourceRS, "sourceName");
			String tableName = ResultSetUtils.getValue(externalSourceRS, "tableName");
			String sourceDisplayName = ResultSetUtils.getValue(externalSourceRS, "sourceDisplayName");
			// Query every source, or only the single source when useSingleSource is set.
			if (!useSingleSource || (useSingleSource && sourceName.equals(singleSource)))
			{
				// evaluate dataSource, resultName
				DataBinder binder = new DataBinder();
				binder.putLocal("sourceName", sourceName);
				binder.putLocal("tableName", tableName);
				String curDataSource = null;
				String curRsetName = null;
				PageMerger merger = new PageMerger(binder, null);
				try
				{
					curDataSource = merger.evaluateScript(originalDataSource);
					curRsetName = merger.evaluateScript(originalRsetName);
				}
				catch (IOException e)
				{
					throw new DataException(e.getMessage());
				}
				finally
				{
					merger.releaseAllTemporary();
				}
				m_binder.putLocal("dataSource", curDataSource);
				m_binder.putLocal("resultName", curRsetName);
				m_binder.putLocal("sourceName", sourceName);
				m_binder.putLocal("tableName", tableName);
				// Run the query for this source
				m_service.doCode("createResultSetFromDataSource");
				ResultSet rsetTemp = m_binder.getResultSet(curRsetName);
				if (rsetTemp == null || !rsetTemp.isRowPresent())
				{
					// Of the sources with no rows, only the first that is not Physical is
					// remembered as the default source.
					if (!defaultSourceSet && !sourceName.equals("Physical"))
					{
						defaultRow.addElement(sourceName);
						defaultRow.addElement(tableName);
						defaultRow.addElement(sourceDisplayName);
						defaultRow.addElement("1");
						defaultSource = sourceName;
						defaultSourceSet = true;
					}
					continue;
				}
				Vector row = new Vector();
				row.addElement(sourceName);
				row.addElement(tableName);
				row.addElement(sourceDisplayName);
				row.addElement("1");
				sourceSearchSet.addRow(row);
				numSources++;
				// TotalRows is kept from the most recent source that returned rows.
				totalRows = m_binder.getLocal("TotalRows");
			}
		}

		// With exactly one source returning rows, that source's TotalRows is put back; with
		// several, TotalRows is whatever the last query left.
		if (numSources == 1)
		{
			// with a single source, use its total row count
			m_binder.putLocal("TotalRows", "" + totalRows);
		}

		if (numSources == 0)
		{
			// no source returned results, so fall back to the default source
			if (!defaultRow.isEmpty())
			{
				sourceSearchSet.addRow(defaultRow);
			}
			// With no source returning rows, dSource becomes the remembered default source, or ""
			// if none was remembered.
			m_binder.putLocal("dSource", defaultSource);
		}
		// SourceSearchList is added even when empty, and the search and freeze methods read it
		// next.
		m_binder.addResultSet("SourceSearchList", sourceSearchSet);
	}

}
