/*
 * Serves an external retention source adapter through one shared request binder: each method reads
 * its inputs from m_binder locals and writes query parameters back as locals. It then either runs
 * a named data-source query through m_service.doCode("createResultSetFromDataSource") or executes
 * named workspace queries. Freeze and unfreeze lists are pulled for a window from beginDate to
 * now, and the adapter later acknowledges each item as completed or failed, keyed by dDocName or a
 * hashed dLongName. Other methods check for pending dispositions, freeze actions or search
 * requests, build option-list result sets, and render a series, category and folder tree as
 * indented XML. Every local written stays in the binder, so later queries in the same request can
 * see it.
 */
package lorladex;
import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ParseStringException;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.DirectoryLocator;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import norrano.RecordsProcessingUtils;
import norrano.RmaAccessSecurityHandler;

/**
 * External data retention source adapter service code handler.
 */
public class AdapterOrigHandler extends ServiceHandler
{
	/** The ERM handler */
	protected ErmHandler m_ermHandler = null;
	/** Adapter common handler */
	protected AdapterCommonHandler m_adapterCommonHandler = null;
	/** RMA Security Handler */
	protected RmaAccessSecurityHandler m_rmaSecurityHandler = null;

	/**
	 * Get the external freeze list.
	 * @param freezeResultSetName name to use for the result set
	 * @param isFrozenFlag if "1", processing the items that should be frozen,
	 *   if "0", processing the items that should be unfrozen
	 * @throws DataException
	 * @throws ServiceException
	 */
	protected void getExternalFreezeListSub(String freezeResultSetName, String isFrozenFlag)
		throws DataException, ServiceException
	{
		// get the data source name for the external source (item, folder, etc.)
		String extSourceName = m_adapterCommonHandler.getExternalSourceName();
		// determine if the external source wants to use the longer key name for non-RM items (doc name)
		boolean useLongKeyName = isUseLongKeyName(extSourceName);

		// get the beginning date as an epoch value
		String startTimeParam = m_binder.getLocal("beginDate");
		// A missing or empty beginDate starts the window at epoch zero, so the first call reaches
		// back to the earliest dated item.
		if ( (startTimeParam == null) || (startTimeParam.length() == 0) )
		{
			startTimeParam = "0";
		}
		long startTime;
		try
		{
			// beginDate is read as epoch milliseconds, the same form this method hands back as
			// endDate, so a caller can pass one call's endDate as the next call's beginDate.
			startTime = Long.parseLong(startTimeParam);
		}
		catch ( NumberFormatException nfe )
		{
			// A non-numeric beginDate does not fail the call; it is treated exactly like an absent
			// one.
			startTime = 0; // revert to 0 and continue
		}

		// calculate the current date/time for the end date param and
		// the last retrieved date data
		long currentTime = (new Date()).getTime(); // current date as an epoch value
		// The current time is read once and used both as the query's upper bound and as the
		// endDate returned to the caller, so the two always match.
		String currentTimeString = String.valueOf(currentTime);

		// build a string representation of the beginning and end dates as ODBC dates
		String startDateString = LocaleUtils.formatODBC(new Date(startTime));
		// Both bounds go to the query as ODBC-formatted strings, while the caller only ever sees
		// the epoch numbers.
		String currentDateString = LocaleUtils.formatODBC(new Date(currentTime));

		// docKeyName is the column the query returns as the item key; it is renamed to idKey
		// below, so the caller sees one field name in either key mode.
		String docKeyName = "dDocName";
		if ( useLongKeyName == true )
		{
			// The useLongKeyName local is written only when long keys are on; otherwise whatever
			// value the binder already held is left in place.
			m_binder.putLocal("useLongKeyName","1");
			// use dLongName if hashing is enabled
			docKeyName = "dLongName";
		}

		// set the block size in the binder
		m_binder.putLocal("MaxQueryRows",getBlockSize(extSourceName));
		// set the isFrozen parameter in the binder
		m_binder.putLocal("dIsFrozen",isFrozenFlag);
		// set the start date and end dates in the binder
		m_binder.putLocal("startDate",startDateString);
		// dIsFrozen, startDate and currentDate are the same parameter names that
		// hasExternalFreezeActions sets, so the count check and this list select the same rows.
		m_binder.putLocal("currentDate",currentDateString);
		// set the result set name
		m_binder.putLocal("resultName",freezeResultSetName);
		// create the query name and put it in the binder
		String queryName = extSourceName + "SourceDateFreezeStateQuery";
		// The query name is the source name plus a fixed suffix; for example, a source named item
		// gives itemSourceDateFreezeStateQuery.
		m_binder.putLocal("dataSource",queryName);
		// create the result set to be returned
		m_service.doCode("createResultSetFromDataSource");

		// get the result set
		DataResultSet externalFreezeRS = (DataResultSet)
			m_binder.getResultSet(freezeResultSetName);

		// rename the docName or long name key field to "idKey" and add the
		// result set to the binder
		externalFreezeRS.renameField(docKeyName,"idKey");
		// hasMore below is true when the copy into this result set stopped early, which tells the
		// adapter to call again for the next block.
		m_binder.addResultSet(freezeResultSetName,externalFreezeRS);
		// add the end date placeholder to the binder, which is the same as
		// the current date/time (epoch value)
		m_binder.putLocal("endDate",currentTimeString);
		// add a flag indicating if there are more rows to return
		m_binder.putLocal("hasMore",((externalFreezeRS.isCopyAborted()) ?
				"true" : "false"));
	}

	/**
	 * Mark an external freeze list or unfreeze list as received.  The input
	 * parameters list the freeze/unfreeze items successfully processed or
	 * not processed due to an error.
	 * @param completedList name of the result set containing the successful items
	 * @param errorList name of the result set containing the unsuccessful items
	 * @param isFreeze if true, the successful/error sets reflect the freeze set,
	 *   otherwise the sets retrieved represent the unfreeze set
	 * @throws DataException
	 * @throws ServiceException
	 */
	protected void markExternalFreezeListSub(String completedList, String errorList,
			boolean isFreeze) throws DataException, ServiceException
	{
		// get the data source name for the external source (item, folder, etc.)
		String extSourceName = m_adapterCommonHandler.getExternalSourceName();
		// determine if the external source wants to use the longer key name for non-RM items (doc name)
		boolean useLongKeyName = isUseLongKeyName(extSourceName);

		// get the retrieveDate string (epoch format required)
		String retrieveTimeString = m_binder.getLocal("retrieveDate");
		// retrieveDate is mandatory here, unlike beginDate in the list methods, and takes the same
		// epoch form as the endDate returned with a list.
		if ( (retrieveTimeString == null) || (retrieveTimeString.length() == 0) )
		{
			throw new ServiceException(LocaleResources.getString("csErmExternalParameterMissing",null,"retrieveDate"));
		}

		// convert the retrieve date string to the epoch value
		long retrieveTime = 0;
		try
		{
			retrieveTime = Long.parseLong(retrieveTimeString);
		}
		catch ( NumberFormatException nfe )
		{
			// An unparseable retrieveDate aborts the call before any item is updated, so no part
			// of either list is acknowledged.
			throw new ServiceException(LocaleResources.getString("csErmExternalParameterInvalidNumber",null,"retrieveDate",retrieveTimeString));
		}

		// build a string representation of the retrieve date string as
		// an ODBC date
		String retrieveDateString = LocaleUtils.formatODBC(new Date(retrieveTime));
		// add the dLastRetrievedDate to the binder
		m_binder.putLocal("dLastRetrievedDate",retrieveDateString);

		// Either list may be absent. The call fails only when both are missing, and the message
		// then names only the completed list.
		DataResultSet completedListRS = (DataResultSet) m_binder.getResultSet(completedList);
		DataResultSet errorListRS = (DataResultSet) m_binder.getResultSet(errorList);
		if ( (completedListRS == null) && (errorListRS == null) )
		{
			throw new ServiceException(LocaleResources.getString(
				"csErmExternalParameterMissing",null,completedList));
		}

		// determine the source key value field to be used
		String docKeyName = "dDocName";
		if ( useLongKeyName == true )
		{
			// use dLongName if hashing is enabled
			docKeyName = "dLongName";
		}

		// A completed list with no rows is accepted; the loop then runs zero times.
		if ( completedListRS != null )
		{
			// rename the "idKey" field to the docName or long name key field
			completedListRS.renameField("idKey",docKeyName);
			String docKey;

			// iterate the completed list
			for(completedListRS.first(); completedListRS.isRowPresent(); completedListRS.next())
			{
				// get the source id key value
				docKey = ResultSetUtils.getValue(completedListRS,docKeyName);
				// With long keys the caller sends the plain long name, and the stored row is
				// matched by its hash, which is still written under dDocName for the update query.
				if ( useLongKeyName == true )
				{
					// get the hash for the long name
					docKey = m_adapterCommonHandler.getHashedKeyValue(docKey);
				}
				// put the key value in the binder as "dDocName"
				m_binder.putLocal("dDocName",docKey);
				// Freeze and unfreeze acknowledgements write separate state and error columns, so
				// one item can carry a freeze result and an unfreeze result independently.
				if ( isFreeze )
				{
					// update the freeze information for the item for the completed freeze list
					m_binder.putLocal("dSourceFreeze","S");
					// Writing an empty error replaces any message left by an earlier failed
					// attempt for the same item, and it also clears the value carried in the
					// binder from the previous row.
					m_binder.putLocal("dSourceFreezeError","");
					// write the last retrieve date and freeze error message
					m_workspace.execute("UItemFreezeStateRetrieveDateByDocNameAndSource",m_binder);
				}
				else
				{
					// update the unfreeze information for the items on the
					// unfreeze completed list
					m_binder.putLocal("dSourceUnFreeze","S");
					m_binder.putLocal("dSourceUnFreezeError","");
					// write the last retrieved date and unfreeze error message
					m_workspace.execute("UItemUnFreezeStateRetrieveDateByDocNameAndSource",m_binder);
				}
			}
		}

		// Unlike the completed list, the error list is skipped when it is empty; the effect is the
		// same.
		if ( (errorListRS != null) && (errorListRS.isEmpty() == false) )
		{
			// rename the "idKey" field to the docName or long name key field
			errorListRS.renameField("idKey",docKeyName);
			String docKey, errorMessage;

			// iterate the error list
			for(errorListRS.first(); errorListRS.isRowPresent(); errorListRS.next())
			{
				// get the source id key value
				docKey = ResultSetUtils.getValue(errorListRS,docKeyName);
				if ( useLongKeyName == true )
				{
					// get the hash for the long name
					docKey = m_adapterCommonHandler.getHashedKeyValue(docKey);
				}
				// put the key value in the binder as "dDocName"
				m_binder.putLocal("dDocName",docKey);
				// get the error message
				errorMessage = ResultSetUtils.getValue(errorListRS,"errorMessage");
				// A null errorMessage is stored as an empty string, so the update query always
				// gets a value.
				if ( errorMessage == null )
				{
					errorMessage = "";
				}
				if ( isFreeze )
				{
					// update the freeze information for the item on the
					// freeze list that contained an error
					m_binder.putLocal("dSourceFreeze","F");
					// Failed items get "F" plus the adapter's message, and completed items get "S"
					// with an empty message. Both go through the same update query and use the
					// dLastRetrievedDate set once above for every row.
					m_binder.putLocal("dSourceFreezeError",errorMessage);
					// write the last retrieved date and freeze error message
					m_workspace.execute("UItemFreezeStateRetrieveDateByDocNameAndSource",m_binder);
				}
				else
				{
					// update the unfreeze information for the items on the
					// unfreeze list that contained an error
					m_binder.putLocal("dSourceUnFreeze","F");
					m_binder.putLocal("dSourceUnFreezeError",errorMessage);
					// write the last retrieved date and unfreeze error message
					m_workspace.execute("UItemUnFreezeStateRetrieveDateByDocNameAndSource",m_binder);
				}
			}
		}
	}

	/**
	 * Determines if there are any items snapped to the provided external
	 * data source that can be disposed.
	 * @param extSourceName external data source name
	 * @return true if there are items snapped to the data source that can be
	 *   disposed, false if there are no items to dispose for the source
	 * @throws DataException
	 * @throws ServiceException
	 */
	protected boolean hasApprovedDispositions(String extSourceName) throws DataException, ServiceException
	{
		// set the getTotalRows binder parameter
		m_binder.putLocal("getTotalRows","1");
		// set the excludeFrozen binder parameter
		m_binder.putLocal("excludeFrozen","1");
		// set the getApprovedSubState binder parameter
		m_binder.putLocal("getApprovedSubState","1");
		// set the result name for the result set
		m_binder.putLocal("resultName","approvedDispCount");
		// create the query name and put it in the binder
		String queryName = extSourceName + "ApprovedDispositionsQuery";
		// The query name comes from the source, for example itemApprovedDispositionsQuery.
		// getTotalRows, excludeFrozen and getApprovedSubState are passed to it as flags, and the
		// first column of the first row is then read as a count.
		m_binder.putLocal("dataSource",queryName);
		// create the result set with the number of approved items
		m_service.doCode("createResultSetFromDataSource");

		// get the unfrozen approved items result set
		DataResultSet approvedDispCountRS = (DataResultSet) m_binder.getResultSet("approvedDispCount");
		// number of rows counted
		int totalRows = 0;
		// A missing set or no current row leaves the count at zero, so the method reports false.
		if ( (approvedDispCountRS != null) && 
			 (approvedDispCountRS.isRowPresent()) )
		{
			// get the first row (only row in set)
			approvedDispCountRS.first();
			// get the count value
			String countStr = approvedDispCountRS.getStringValue(0);
			// The count arrives as text; a non-numeric value parses to 0, so it also reports
			// false.
			totalRows = NumberUtils.parseInteger(countStr,0);
		}
		return ( totalRows > 0 ); //returns true if there are approved dispositions
	}

	/**
	 * Checks to see if there are external freeze/unfreeze items in the external
	 * source table.
	 * @param extSourceName external source
	 * @param isFrozenFlag flag indicating if the items should be
	 *   frozen (1) or unfrozen (0)
	 * @return true if there are external items, false if there are no
	 *   external items in the external table
	 * @throws DataException
	 * @throws ServiceException
	 */
	protected boolean hasExternalFreezeActions(String extSourceName,String isFrozenFlag)
		throws DataException, ServiceException
	{
		// get the beginning date as an epoch value
		String startTimeParam = m_binder.getLocal("beginDate");
		// Uses the same window rules as getExternalFreezeListSub: an empty or unparseable
		// beginDate means epoch zero, and the end is the current time.
		if ( (startTimeParam == null) || (startTimeParam.length() == 0) )
		{
			startTimeParam = "0";
		}
		long startTime;
		try
		{
			startTime = Long.parseLong(startTimeParam);
		}
		catch ( NumberFormatException nfe )
		{
			startTime = 0; // revert to 0 and continue
		}

		// get the current date/time as an epoch value
		long currentTime = (new Date()).getTime();

		// build a string representation of the beginning and end dates as ODBC dates
		String startDateString = LocaleUtils.formatODBC(new Date(startTime));
		String currentDateString = LocaleUtils.formatODBC(new Date(currentTime));

		// set the isFrozen parameter in the binder
		m_binder.putLocal("dIsFrozen",isFrozenFlag);
		// set the start date and end dates in the binder
		m_binder.putLocal("startDate",startDateString);
		// These parameters match getExternalFreezeListSub, so with the same flag and beginDate the
		// count covers the rows a list call would return, apart from time passing between the
		// calls.
		m_binder.putLocal("currentDate",currentDateString);
		// get the total number of rows returned
		m_binder.putLocal("getTotalRows","1");
		// set the result name for the result set
		m_binder.putLocal("resultName","freezeStateCount");
		// create the query name and put it in the binder
		String queryName = extSourceName + "SourceDateFreezeStateQuery";
		// The query is the same source-specific freeze-state query as the list call, made to
		// return a count row through getTotalRows; no MaxQueryRows is set here.
		m_binder.putLocal("dataSource",queryName);
		// create the result set with the number of freeze items found
		m_service.doCode("createResultSetFromDataSource");

		// get the frozen/unfrozen item result set
		DataResultSet freezeStateCountRS = (DataResultSet) m_binder.getResultSet("freezeStateCount");
		// number of rows counted
		int totalRows = 0;
		if ( (freezeStateCountRS != null) && (freezeStateCountRS.isRowPresent()) )
		{
			// get the first row (only row in set)
			freezeStateCountRS.first();
			// get the count value
			String countStr = freezeStateCountRS.getStringValue(0);
			// A non-numeric count becomes 0, and the method then reports no freeze actions.
			totalRows = NumberUtils.parseInteger(countStr,0);
		}
		return ( totalRows > 0 ); // return true if there are freeze items
	}

	/**
	 * Determine if there is Search Request to be processed for the 
	 * datasource provided.
	 *
	 * @param extSourceName name of the datasource setup in external db for 
	 * External Search processing 
	 * @return true of false based on the search request determination
	 */
	protected boolean hasExternalSearchTask(String extSourceName) 
		throws	DataException,ServiceException
	{
		// Search requests are read from the searchRequests result set of the data loaded for
		// externalretentionmanager/search, not from the request binder.
		DataBinder itemBinder = ErmHandler.loadExternalData("externalretentionmanager/search",
				"search");
		DataResultSet searchRequestList = (DataResultSet) itemBinder
					.getResultSet("searchRequests");
		
		// Without that result set, there is nothing pending and the method falls through to false.
		if(searchRequestList != null)
		{
			// Both column indexes are resolved once before the loop and reused for every row.
			int sourceListIndex = ResultSetUtils.getIndexMustExist(searchRequestList,
					"sourceList");
			int searchCompletedIndex = ResultSetUtils.getIndexMustExist(searchRequestList,
					"searchCompletedList");
			for(searchRequestList.first(); searchRequestList.isRowPresent();
					searchRequestList.next())
			{
				
				String sourceList = searchRequestList.getStringValue(sourceListIndex);
				// sourceList is parsed on commas, and the Vector.contains check below compares
				// whole names with equals, so item does not match items.
				Vector sourceArray = StringUtils.parseArrayEx(sourceList,',',',',true);
				if(sourceArray.contains(extSourceName))
				{
					//Check if that the current datasource has already processed this
					//SearchRequest			
					String searchCompletedList =  searchRequestList.getStringValue(
							searchCompletedIndex);
					Vector searchCompletedArray = StringUtils.parseArrayEx(
							searchCompletedList,',',',',true);
					// A request is pending when this source appears in sourceList but not in
					// searchCompletedList. For example, sourceList item,folder with
					// searchCompletedList folder gives true for item and false for folder.
					if((searchCompletedArray ==  null) ||
							(!searchCompletedArray.contains(extSourceName)))
					{
						// Returns at the first pending request; the remaining requests are not
						// examined.
						return true;// A search request has not been processed
					}
				}
			}
		}
		// No search data, no rows, or every matching request already completed by this source all
		// give false.
		return (false);
	}


	/**
	 * Given a <code>DataResultSet</code>, of the meta definition rows, which is returned
	 * by the workspace call of "QmetaDefinitionsByName", this method will 
	 * check each row for a dIsOptionList value of "1" to indicate the field
	 * is an option list. If so, put a result set in the binder, which
	 * enumerates the key, value, label components of the option list.
	 *
	 * @param metaDefinitionRS result set containing rows from query
	 *   "QmetaDefinitionsByName"
	 */
	protected void addOptionListsForResultSetToBinder(
		DataResultSet metaDefinitionRS)
	{
		// go to the first row of the result set
		metaDefinitionRS.first();
		// used to determine if the field is an option list
		String isOptionList;
		// the option list key identifying the option list values
		String optionListKey;
		// result set of option list values
		DataResultSet optionListRS;
		// Walks from the first row to the end, so the cursor of metaDefinitionRS is left past its
		// last row when the method returns.
		while (metaDefinitionRS.isRowPresent())
		{
			// check whether the metadata field is an option list
			isOptionList = ResultSetUtils.getValue(metaDefinitionRS,"dIsOptionList");
			// if an option list
			if ( (isOptionList != null) && (isOptionList.equals("1")) )
			{
				// get the option list key to check for values
				optionListKey = ResultSetUtils.getValue(metaDefinitionRS,"dOptionListKey");
				// Rows flagged as option lists but with an empty or missing dOptionListKey are
				// skipped without error.
				if ( (optionListKey != null) && (optionListKey.length() > 0) )
				{
					// check for and get defined result set for an option list
					optionListRS = getOptionListResultSet(optionListKey);
					// Each list goes into the binder under its own key, so fields sharing a key
					// produce one binder entry, with the later add replacing the earlier one.
					m_binder.addResultSet(optionListKey,optionListRS);
				}
			}
			// go to next row in meta field result set
			metaDefinitionRS.next();
		}
		return;
	}

	/**
	 * Given an <code>optionListKey</code> this method goes into the SharedObjects
	 * tables to fetch the values of the option list and turn them into a result set
	 * for later insertion into the binder.
	 * @param optionListKey name of the option list to fetch from SharedObjects
	 * @return <code>DataResultSet</code> containing the key, value pairs of the
	 *   selected option list
	 */
	protected DataResultSet getOptionListResultSet(String optionListKey)
	{
		// try to get definition table from SharedObjects first
		DataResultSet optionListRS = SharedObjects.getTable(optionListKey);
		// A SharedObjects table with this name is returned as is, whatever its columns. Only when
		// there is no such table is a set built from the option list.
		if (optionListRS == null)
		{
			// build an empty result set for the option list values
			optionListRS = new DataResultSet(
				new String[] {"dValue", "dKey", "dOption", "dTooltip"});
			// try to get the option list from SharedObjects optlists
			Vector optionList = SharedObjects.getOptList(optionListKey);
			// check to see if the option list exists, before iterating
			if (optionList != null)
			{
				// Each option becomes one row whose dValue, dOption and dTooltip all hold the
				// option text and whose dKey is the list name. For example, key colors with
				// options red and blue gives rows (red, colors, red, red) and (blue, colors, blue,
				// blue).
				String optionListValue;
				Vector row;
				for (Enumeration optionEnum=optionList.elements();
					 optionEnum.hasMoreElements(); )
				{
					// get the next option list value
					optionListValue = (String) optionEnum.nextElement();
					// build a row for the result set
					row = new Vector(); // create a new Vector for the values
					row.add(optionListValue); // dValue
					row.add(optionListKey); // dKey
					row.add(optionListValue); // dOption
					row.add(optionListValue); // dTooltip
					optionListRS.addRow(row); // add the row to the result set
				}
			}
		}
		// When neither a table nor an option list exists, the result is an empty four-column set
		// rather than null, so the caller can always add it to the binder.
		return optionListRS;
	}
	
	/**
	 * Appends the series of the result set, with their sub-series and
	 * categories, to the XML file plan.
	 * @param ws
	 * @param xmlFilePlan
	 * @param drset
	 * @param indent
	 * @param checkAccessRights
	 * @param startingPoint
	 * @throws ServiceException
	 * @throws DataException
	 */
	protected void recursiveXmlFilePlanSeries(Workspace ws, StringBuffer xmlFilePlan,
		DataResultSet drset, String indent, boolean checkAccessRights, String startingPoint)
			throws ServiceException, DataException
	{
		// Recursion ends at a null or empty set, which is what a series without children produces.
		if ((drset == null) || drset.isEmpty())
		{
			return;
		}
		Vector row;
		String seriesID;

		// Column names are read once per set, and each row's values are later paired with them by
		// position.
		Vector columns = RecordsProcessingUtils.getResultSetColumnNames(drset);
		ResultSet rset;
		drset.first();
		while (drset.isRowPresent())
		{
			row = drset.getCurrentRowValues();
			seriesID = ResultSetUtils.getValue(drset, "dSeriesID");
			
			// If "startingPoint" is set, we are interested in a particular series
			// and its sub-series and categories. We ignore all other series
			// (including the siblings of startingPoint).
			boolean done = false;
			// When startingPoint names a series, all other rows at this level are skipped and the
			// loop stops after that series. If no row matches, nothing is written. Recursive calls
			// pass null, so everything beneath the chosen series is emitted.
			if (startingPoint != null && startingPoint.length() > 0)
			{
				if (startingPoint.equals(seriesID))
					done = true; // This is the deepest level we will get to.
				else
				{
					drset.next();
					continue;
				}
			}

			// Each Series element holds its fields, then its child Series, then its Category
			// elements, and each level adds one space of indent. Series themselves get no read
			// check; checkAccessRights only applies to categories and folders.
			xmlFilePlan.append(indent + "<Series>\n");
			// Add the fields and values to the planXML.
			appendXmlFields(xmlFilePlan, columns, row, drset, indent+" ", true);

			// Look for sub-series.
			m_binder.putLocal("dSeriesID", seriesID);
			
			// The child-series query reads dSeriesID from the shared binder, so the local must
			// hold this row's ID just before the query runs.
			rset = ws.createResultSet("QchildSeries", m_binder);
			DataResultSet seriesRS = new DataResultSet();
			// The recursive methods take a DataResultSet, so the workspace result is copied into
			// one before it is handed down.
			seriesRS.copy(rset);
			recursiveXmlFilePlanSeries(ws, xmlFilePlan, seriesRS, indent + " ", checkAccessRights, null);
			
			// Find all the categories under this series and add them.
			m_binder.putLocal("dSeriesID", seriesID);
			// dSeriesID had to be set again above, because the recursive call overwrote it with
			// the IDs of child series.
			rset = ws.createResultSet("QseriesCategoriesMeta", m_binder);
			DataResultSet categoryRS = new DataResultSet();
			categoryRS.copy(rset);
			// Categories are passed with no startingPoint, so every readable category of this
			// series is included.
			recursiveXmlFilePlanCategory(ws, xmlFilePlan, categoryRS, indent + " ", checkAccessRights, null);
			
			xmlFilePlan.append(indent + "</Series>\n");
			
			// Once the chosen series is written, its remaining siblings are not scanned.
			if (done)
				break;
			drset.next();
		}
	}

	/**
	 * Appends the categories of the result set, with their folders, to the
	 * XML file plan.
	 * @param ws
	 * @param xmlFilePlan
	 * @param drset
	 * @param indent
	 * @param checkAccessRights
	 * @param startingPoint
	 * @throws ServiceException
	 * @throws DataException
	 */
	protected void recursiveXmlFilePlanCategory(Workspace ws, StringBuffer xmlFilePlan, 
		DataResultSet drset, String indent, boolean checkAccessRights, String startingPoint)
			throws ServiceException, DataException
	{
		if ((drset == null) || drset.isEmpty())
		{
			return;
		}
				
		Vector row;
		String categoryID;
		ResultSet rset;

		if (checkAccessRights)
		{
			// The privilege call runs on the whole set before the loop, and the loop then reads
			// each row's hasReadAccess value. The column names are read after this call, so any
			// field it adds is also written into the XML.
			m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(drset, true, true, false);
		}
		Vector columns = RecordsProcessingUtils.getResultSetColumnNames(drset);
		
		drset.first();
		while (drset.isRowPresent())
		{
			row = drset.getCurrentRowValues();
			categoryID = ResultSetUtils.getValue(drset, "dCategoryID");

			// If "startingPoint" is set, we are interested in a particular category
			// and its folders. We ignore all other categories
			// (including the siblings of startingPoint).
			boolean done = false;
			// This follows the same startingPoint rule as for series, applied to dCategoryID.
			if (startingPoint != null && startingPoint.length() > 0)
			{
				if (startingPoint.equals(categoryID))
					done = true; // This is the deepest level we will get to.
				else
				{
					drset.next();
					continue;
				}
			}

			// Check if the user has read permission on this category.
			if (checkAccessRights)
			{
				// Only the exact value "1" counts as readable. Any other value skips the category
				// and everything below it, even when it is the startingPoint, and in that case
				// nothing is written.
				String readRights = ResultSetUtils.getValue(drset, "hasReadAccess");
				if (!readRights.equals("1"))
				{
					drset.next();
					continue;
				}
			}			
			
			// A Category element holds its fields, then a dispInfoURL element, then its Folder
			// elements.
			xmlFilePlan.append(indent + "<Category>\n");
			// Add the fields and values to the planXML.
			appendXmlFields(xmlFilePlan, columns, row, drset, indent+" ", true);
			
			Vector dispInfoURLcolumn = new Vector();
			dispInfoURLcolumn.add("dispInfoURL");
			
			Vector dispInfoURLrow = new Vector();
			// The link is the CGI web URL plus a query string for the category dispositions form
			// with this dCategoryID; for example, category 42 ends with &dCategoryID=42.
			String webRoot = DirectoryLocator.getCgiWebUrl(true); 
			String docInfoCgiPath = webRoot + 
				"?IdcService=INFO_CATEGORY_DISPOSITIONS_FORM&dCategoryID=" + categoryID;
				dispInfoURLrow.add(docInfoCgiPath);
				// The URL goes through appendXmlFields as a one-column list, so it gets the same
				// escaping as every other value.
				appendXmlFields (xmlFilePlan, dispInfoURLcolumn, dispInfoURLrow,
						drset, indent + " ", true);
			
			m_binder.putLocal("dCategoryID", categoryID);
			// The folders query takes the category ID from the binder, so it is set per row just
			// before the query.
			rset = ws.createResultSet("QcategoryFoldersMeta", m_binder);
			DataResultSet categoryRS = new DataResultSet();
			categoryRS.copy(rset);
			recursiveXmlFilePlanFolders(ws, xmlFilePlan, categoryRS, indent + " ", checkAccessRights);

			xmlFilePlan.append(indent + "</Category>\n");

			if (done)
				break;
			drset.next();
		}
	}

	/**
	 * Appends the folders of the result set, with their child folders, to
	 * the XML file plan.
	 * 
	 * @param ws
	 * @param xmlFilePlan
	 * @param drset
	 * @param indent
	 * @param checkAccessRights
	 * @throws ServiceException
	 * @throws DataException
	 */
	protected void recursiveXmlFilePlanFolders(Workspace ws, StringBuffer xmlFilePlan,
		DataResultSet drset, String indent, boolean checkAccessRights)
			throws ServiceException, DataException
	{
		// Recursion stops at a null or empty set, which is what a folder without child folders
		// produces.
		if ((drset == null) || drset.isEmpty())
		{
			return;
		}

		if (checkAccessRights)
		{
			// Privileges are computed for the whole folder set before the loop, just as for
			// categories.
			m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(drset, true, true, false);
		}
		Vector columns = RecordsProcessingUtils.getResultSetColumnNames(drset);
		ResultSet rset;
		Vector row;
		String folderID;

		drset.first();
		while (drset.isRowPresent())
		{
			// If access rights are being checked then check if the
			// user has read rights on this folder.
			if (checkAccessRights)
			{
				// An unreadable folder is skipped together with all its child folders, because
				// recursion only happens for folders that are emitted.
				String readRights = ResultSetUtils.getValue(drset, "hasReadAccess");
				if (!readRights.equals("1"))
				{
					drset.next();
					continue;
				}
			}
			
			// Row values and the ID are read only after the access check, so skipped folders do no
			// further work.
			row = drset.getCurrentRowValues();
			folderID = ResultSetUtils.getValue(drset, "dFolderID");
			
			xmlFilePlan.append(indent + "<Folder>\n");
			// Add the fields and values to the planXML.
			appendXmlFields(xmlFilePlan, columns, row, drset, indent+" ", true);
			
			// Find children folders of this folder.
			m_binder.putLocal("dFolderID", folderID);
			// Deeper levels overwrite dFolderID in the binder, but it is set again before each
			// query, so every query sees the right parent.
			rset = ws.createResultSet("QchildFoldersMeta", m_binder);
			DataResultSet folderRS = new DataResultSet();
			folderRS.copy(rset);
			// checkAccessRights is passed down unchanged, so every nested folder set gets its own
			// privilege pass.
			recursiveXmlFilePlanFolders(ws, xmlFilePlan, folderRS, indent + " ", checkAccessRights);			

			xmlFilePlan.append(indent + "</Folder>\n");
			drset.next();
		}
	}

	/**
	 * Appends all fields as tags to the current XML doc.
	 *
	 * @param xmlFilePlan the XML doc to append the tags to.
	 * @param columns vector of column names.
	 * @param row vector of row values.
	 * @param drset result set with all the row information.
	 * @param indent the amount of indentation to add to the xml tags.  This is
	 *   important for making the resulting xml doc readable.
	 * @param isUseUTCDateFormat true if the dates should be formatted using the
	 *   UTC date format (Displayable date format), false if the ODBC date format
	 *   should be used (Index date format)
	 */
	protected void appendXmlFields(StringBuffer xmlFilePlan, Vector columns,
		Vector row, DataResultSet drset, String indent, boolean isUseUTCDateFormat) 
	{
		// Delegates with isIncludeFieldTypeAttribute false, so date values are still reformatted
		// but no fieldType attribute is written.
		appendXmlFields(xmlFilePlan, columns, row, drset, indent, isUseUTCDateFormat, false);
	}

	/**
	 * Appends all fields as tags to the current XML doc. Will add a fieldType
	 * attribute to date fields by option.
	 *
	 * @param xmlFilePlan the XML doc to append the tags to.
	 * @param columns vector of column names.
	 * @param row vector of row values.
	 * @param drset result set with all the row information.
	 * @param indent the amount of indentation to add to the xml tags.  This is
	 *   important for making the resulting xml doc readable.
	 * @param isUseUTCDateFormat true if the dates should be formatted using the
	 *   UTC date format (Displayable date format), false if the ODBC date format
	 *   should be used (Index date format)
	 * @param isIncludeFieldTypeAttribute true if date fields get a
	 *   fieldType="date" attribute
	 */
	protected void appendXmlFields(StringBuffer xmlFilePlan, Vector columns, 
		Vector row, DataResultSet drset, String indent, boolean isUseUTCDateFormat, 
		boolean isIncludeFieldTypeAttribute) 
	{
		String fieldName, fieldValue;
		IdcDateFormat dateFormat;
		Date dte;
		String fieldTypeAttrib;
		// adds attribute indicating the field uses the date format
		boolean isDateField;

		// columns and row are paired by index, so row must hold at least as many values as
		// columns, as it does when both come from the same set.
		int numColumns = columns.size();
		for (int index = 0; index < numColumns; ++index)
		{
			fieldName = (String) columns.elementAt(index);
			fieldValue = (String) row.elementAt(index);
			// dIsNonRecordsCategory is not taken from the row but recomputed from two other fields
			// at drset's current row, so drset must sit on the row being written.
			if (fieldName.equals("dIsNonRecordsCategory"))
			{
				fieldValue = determineIsNonRecordsCategoryValue(drset);
			}

			// check to see if the field is a date field and, if so,
			// reformat the date to match the format in the export result
			// set file otherwise just the default Locale ODBC date will
			// be shown.
			isDateField = false;
			// The type comes from drset's field info by name. A date value is parsed with drset's
			// own date format and then rewritten in an ODBC form, so every date in the output has
			// one layout.
			FieldInfo fi = new FieldInfo();
			drset.getFieldInfo(fieldName, fi);
			if (fi.m_type == 5) // date field type
			{
				isDateField = true;
				dateFormat = drset.getDateFormat();
				try
				{
					dte = dateFormat.parseDate(fieldValue, null, null);
					if (isUseUTCDateFormat)
					{
						// use UTC
						fieldValue = LocaleResources.m_utcOdbcFormat.format(dte);
					}
					else
					{
						// use local time zone
						fieldValue = LocaleResources.m_odbcFormat.format(dte);
					}
				}
				catch (ParseStringException e)
				{
					// do nothing, keep the value as it is
				}
			}
			// The attribute is written only when both flags hold; for example, a date column
			// dReviewDate then gives <dReviewDate fieldType="date">. A date that fails to parse
			// keeps its original text but still gets the attribute.
			fieldTypeAttrib = "";
			if (isDateField && isIncludeFieldTypeAttribute) {
				fieldTypeAttrib = " fieldType=\"date\"";
			}
			// Only the value is escaped; field names come straight from the result set columns and
			// are used as tag names unchanged.
			fieldValue = StringUtils.encodeXmlEscapeSequence(fieldValue);
			xmlFilePlan.append(indent + "<" + fieldName + fieldTypeAttrib + ">" 
				+ fieldValue + "</" + fieldName + ">\n");
		}
	}
	
	/**
	 * Returns "1" if dIsNoDeleteCategory and the dIsNoEditCategory for the
	 * result set are both Off, otherwise "0"
	 * @param drset <Code>DataResultSet</code> to get two fields from
	 * @return String
	 */
	protected String determineIsNonRecordsCategoryValue(DataResultSet drset)
	{
		// Each flag converts with false as the default. The result is "1" only when neither flag
		// reads as true, so if either is true the field is written as "0".
		boolean isNoDeleteCategory = StringUtils.convertToBool(
			drset.getStringValueByName("dIsNoDeleteCategory"), false);
		boolean isNoEditCategory = StringUtils.convertToBool(
			drset.getStringValueByName("dIsNoEditCategory"), false);
		
		if (isNoDeleteCategory || isNoEditCategory)
		{
			return "0";
		}
		return "1";
	}

	/**
	 * Set the key value identified by the provided external data source to
	 * the special field.  The external key field is determined by checking
	 * the external source field mappings.
	 * @param dSource data source
	 * @param keyValue key value
	 */
	protected void setKeyValueToExternalMappedKey(String dSource,String keyValue)
		throws DataException, ServiceException
	{
		// A null key is ignored, but an empty string is still written under the mapped field.
		if ( keyValue == null ) // return if no key value
		{
			return;
		}

		// determine if the external source wants to use the longer key name for non-RM items (doc name)
		boolean useLongKeyName = isUseLongKeyName(dSource);
		String extKeyName = getMappedKeyNameField(dSource,useLongKeyName);
		// When the source has no mapped key field, nothing is written and no error is raised;
		// convertExternalMappedKeyToNameAnddID throws in that same case.
		if ( extKeyName != null )
		{
			// add the key value to the binder under the mapped external key name
			m_binder.putLocal(extKeyName,keyValue);
		}
	}

	/**
	 * Determine the external key name field and map it to the internal key
	 * name field.  Perform additional validation using a validateKeys() to
	 * get additional validation.
	 * 
	 * The retrieved internal key information is returned in the binder.
	 * @param dSource data source
	 * @throws DataException
	 * @throws ServiceException
	 */
	protected void convertExternalMappedKeyToNameAnddID(String dSource) 
		throws DataException, ServiceException
	{
		// default conversion is to not save the results to the binder
		convertExternalMappedKeyToNameAnddID(dSource, false);
	}

	/**
	 * Determine the external key name field and map it to the internal key
	 * name field.  Perform additional validation using a validateKeys() to
	 * get additional validation.
	 * 
	 * The retrieved internal key information is returned in the binder.
	 * @param dSource data source
	 * @param saveToBinder if true, the source data is saved to the binder
	 *   as the EXTERNAL_TABLE_INFO result set
	 * @throws DataException
	 * @throws ServiceException
	 */
	protected void convertExternalMappedKeyToNameAnddID(String dSource, boolean saveToBinder) 
		throws DataException, ServiceException
	{
		// determine if the external source wants to use the longer key name for non-RM items (doc name)
		boolean useLongKeyName = isUseLongKeyName(dSource);
		// Resolves the key mode and the mapped field name from the source before delegating, so
		// the caller only supplies dSource, with the value already placed under that mapped name.
		String extKeyName = getMappedKeyNameField(dSource,useLongKeyName);
		convertExternalMappedKeyToNameAnddID(dSource,useLongKeyName,extKeyName, 
			saveToBinder);
	}

	/**
	 * Determine the external key name field and map it to the internal key
	 * name field.  Perform additional validation using a validateKeys() to
	 * get additional validation.
	 * 
	 * The retrieved internal key information is returned in the binder.
	 * @param dSource data source
	 * @param useLongKeyName determines if long key names should be used when
	 *   retrieving non-RM items
	 * @param extKeyName external key name field name
	 * @throws DataException
	 * @throws ServiceException
	 */
	protected void convertExternalMappedKeyToNameAnddID(String dSource,
			boolean useLongKeyName, String extKeyName)
		throws DataException, ServiceException
	{
		// default conversion is to not save the results to the binder
		convertExternalMappedKeyToNameAnddID(dSource, useLongKeyName, extKeyName, 
			false);
	}

	/**
	 * Determine the external key name field and map it to the internal key
	 * name field.  Perform additional validation using a validateKeys() to
	 * get additional validation
	 * 
	 * The retrieved internal key information is returned in the binder.
	 * @param dSource data source
	 * @param useLongKeyName determines if long key names should be used when
	 *   retrieving non-RM items
	 * @param extKeyName external key name field name
	 * @param saveToBinder if true, the source data should be saved to the
	 *   binder as a result set
	 * @throws DataException
	 * @throws ServiceException
	 */
	protected void convertExternalMappedKeyToNameAnddID(String dSource,
			boolean useLongKeyName, String extKeyName, boolean saveToBinder)
		throws DataException, ServiceException
	{
		// get the name of the id key, either dDocName, or dLongName
		String rmKeyName = "dDocName";
		// The same flag picks both the internal key local written below and which pair of lookup
		// queries is used.
		if ( useLongKeyName == true )
		{
			// use dLongName if hashing is enabled
			rmKeyName = "dLongName";
		}

		// A missing mapping fails with the internal key name in the message, for example dLongName
		// when long keys are on.
		if ( extKeyName == null )
		{
			throw new ServiceException(LocaleResources.getString("csErmFieldNotMapped",null,rmKeyName));
		}

		// look up the mapped external name, which can be either dDocName or
		// dLongName
		String keyNameValue = m_binder.getLocal(extKeyName);
		// The value must already be in the binder under the external field name, which is where
		// setKeyValueToExternalMappedKey writes it.
		if ( (keyNameValue == null) || (keyNameValue.length() == 0) )
		{
			throw new ServiceException(LocaleResources.getString("csErmNoItemKeyValue",m_service));
		}

		// put the value in the either dDocName or dLongName (rmKeyName) binder
		// parameter to get the ID name for the dSource
		m_binder.putLocal(rmKeyName,keyNameValue);

		// validate the key value placed in the binder
		validateKeys(useLongKeyName);

		// Four query names are built from the source name: the DocInfo pair when saveToBinder is
		// true, the Item pair otherwise. For example, source item with long keys and no save gives
		// itemQexternalItemByLongName.
		String query = null;
		if (saveToBinder) 
		{
			// grab all of the cols
			if ( useLongKeyName == true )
			{
				query = dSource + "QexternalDocInfoByLongName";
			}
			else
			{
				query = dSource + "QexternalDocInfoByName";
			}
		}
		else
		{
			// just grab the ID
			if ( useLongKeyName == true )
			{
				query = dSource + "QexternalItemByLongName";
			}
			else
			{
				query = dSource + "QexternalItemByName";
			}
		}

		// load the external source meta information
		ResultSet rset = m_workspace.createResultSet(query,m_binder);
		// No matching row fails the call with the key value in the message, before any dID is
		// written to the binder.
		if ( rset.isRowPresent() == false)
		{
			throw new ServiceException(LocaleResources.getString("csErmExternalItemDoesNotExist",null,keyNameValue));
		}

		// Copying into a DataResultSet lets the row be read with ResultSetUtils and, when
		// requested, stored in the binder.
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);
		drset.first();
		// put the item's dID in the binder
		String dID = ResultSetUtils.getValue(drset,"dID");
		// Only the first row's dID is used if the query returns several.
		m_binder.putLocal("dID",dID);
		if (saveToBinder) 
		{
			// The whole copied set is stored, including any rows beyond the first.
			m_binder.addResultSet("EXTERNAL_TABLE_INFO", drset);
		}
		return;
	}
}
