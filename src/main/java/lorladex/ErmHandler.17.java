/*
 * Service handler methods that keep external adapter items in step with their internal records,
 * and that serve report and search requests. Internal items are matched to adapter items by
 * joining dDocName and dRevisionID with an underscore. Each adapter item is found with two queries
 * whose names begin with the dSource value: name to dID, then dID to doc info. Changed doc info is
 * pushed back through the UPDATE_EXTERNAL_DOCINFO_SUB subservice. Between items the binder's local
 * data is put back to the copy taken at the start, so values merged for one item do not reach the
 * next.
 */
package lorladex;
import commonutils.streambinder.StreamDataBinder;
import commonutils.streambinder.StreamResultSetSerializer;
import zendatra.common.LocaleResources;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.QueryUtils;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.SearchIndexerUtils;
import zendatra.server.ServiceHandler;
import zendatra.shared.CommonSearchConfig;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import norrano.RmaCommonHandler;
import norrano.RmaRBScreeningHandler;

/*
 Syncs the records trigger date fields (see updateExternalItemsTriggerDates)
 between the internal items and the external adapter items.

 1. The external and internal doc info are compared per date field;
 when the adapter date is missing or later than the internal date,
 the adapter date is set to the internal date.

 2. Date fields deleted internally are cleared on the adapter side,
 unless the adapter date is later than the delete date.
*/ 
public class ErmHandler extends ServiceHandler {


  /**
   * The five trigger date fields that the first phase of updateExternalItemsTriggerDates compares,
   * in this order, between each internal row and its adapter doc info.
   */
  public static String m_rmTriggerDateFields[] =
  null;
  static
  {
    m_rmTriggerDateFields = new String[5];
    m_rmTriggerDateFields[0] = "xRecordCancelledDate";
    m_rmTriggerDateFields[1] = "xRecordExpirationDate";
    m_rmTriggerDateFields[2] = "xRecordObsoleteDate"; 
    m_rmTriggerDateFields[3] = "xRecordRescindedDate";
    m_rmTriggerDateFields[4] = "xRecordReviewDate";
  }


	/**
	 * Publishes the adapter's review history as the ExternalItems result set.
	 */
	public void getMarkVitalCSAdapterExternalItems() throws DataException, ServiceException
	{

		// With no dReviewDate in the request, the cutoff is time zero in ODBC format, so the query
		// is given the earliest possible date.
		String reviewDateStr = m_binder.getLocal("dReviewDate");
		if (reviewDateStr == null) {
			reviewDateStr = LocaleResources.m_odbcFormat.format(new Date(0L), null);
		}
	
		String sourceName = m_binder.getLocal("dSource");
		// The source name is checked before it becomes the prefix of a query name.
		AdapterUtils.validateExternalSourceName(sourceName);
		DataBinder queryBinder = new DataBinder();
		queryBinder.putLocal("dReviewDate", reviewDateStr);
		String queryName = sourceName + "QreviewHistoryByDate"; 
		ResultSet rset = m_workspace.createResultSet(queryName, queryBinder);

		DataResultSet externalSet = new DataResultSet();
		// The rows are copied into a DataResultSet so they can be added to the binder as a
		// standalone result set.
		externalSet.copy(rset);
		m_binder.addResultSet("ExternalItems", externalSet);
	}




	/**
	 * Walks the InternalItems rows and, for each one the adapter knows, runs
	 * MARK_EXTERNAL_ITEM_REVIEW_DATE_SUB with that row's review values placed in the binder
	 * locals.
	 */
	public void markVitalCSAdapterExternalItems() throws DataException, ServiceException
	{
		String sourceName = m_binder.getLocal("dSource");
		AdapterUtils.validateExternalSourceName(sourceName);
    DataBinder queryBinder = new DataBinder();
    // The start time is taken once, so every item marked in this call gets the same dStartTime.
    String startTimeStr = LocaleResources.m_odbcFormat.format(new Date(), null);
		DataResultSet internalSet = (DataResultSet)m_binder.getResultSet("InternalItems");
		internalSet.first();
		while (internalSet.isRowPresent()) {
			String docName = ResultSetUtils.getValue(internalSet, "dDocName");
			String revisionID = ResultSetUtils.getValue(internalSet, "dRevisionID");
			// For example, docName ABC with revision 3 gives the adapter name ABC_3.
			String externalDocName = docName + "_" + revisionID;
			queryBinder.putLocal("dDocName", externalDocName);
			String query = sourceName + "QrecordsdIDByDName";
			ResultSet rset = m_workspace.createResultSet(query, queryBinder);
			// Internal rows with no matching adapter item are skipped without any error.
			if (rset.isRowPresent()) {
				String docID = ResultSetUtils.getValue(rset, "dID");
				m_binder.putLocal("dID", docID);
				m_binder.putLocal("dDocName", externalDocName);
				// dID, dDocName, reviewDate, dStartTime and dReviewedAs are overwritten for each
				// row, so the subservice only sees the current item's values.
				String reviewDateStr = ResultSetUtils.getValue(internalSet, "xRecordReviewDate");

				m_binder.putLocal("reviewDate", reviewDateStr);
				m_binder.putLocal("dStartTime", startTimeStr);
				String reviewedAs = ResultSetUtils.getValue(internalSet, "dReviewedAs"); 
				m_binder.putLocal("dReviewedAs", reviewedAs); 
				try {
					// Any exception from the subservice is caught, so one failing item does not
					// stop the loop over the rest.
					m_service.executeService("MARK_EXTERNAL_ITEM_REVIEW_DATE_SUB"); 
				}catch (Exception e) {
				}
			}
			internalSet.next();
		}
	}



	/**
	 * Two phases. First, internal trigger dates are copied to the adapter where its date is
	 * missing or later. Second, fields deleted internally are cleared on the adapter. Failures are
	 * collected in ErrorItems rather than thrown.
	 */
	public void updateExternalItemsTriggerDates() throws DataException, ServiceException
	{
		// Get the source adapter name.
		String sourceName = m_binder.getLocal("dSource");
		AdapterUtils.validateExternalSourceName(sourceName);

		// Not every internal row carries every field; empty values are skipped inside the loop.
		int numDateFields = m_rmTriggerDateFields.length;
		
		// Set up query for failed deletes by primary key
		DataBinder deleteRowsBinder = new DataBinder();
		// This binder asks for deleted-row records of the rmatriggerdates table, keyed by dDocName
		// plus dateField and limited to this source. Only dPrimaryKeys changes per field.
		deleteRowsBinder.putLocal("dTable", "rmatriggerdates"); 
		deleteRowsBinder.putLocal("dPKColumns", "dDocName,dateField"); 
		deleteRowsBinder.putLocal("dSourceID", sourceName);

		// Set up a result set to store any errors.
		String[] errorFields = { "idKey", "dateField", "errorMessage" };
		DataResultSet errorSet = new DataResultSet(errorFields);
		// The caller gets one ErrorItems row per failed update: the adapter doc name, the list of
		// fields involved and the exception message.
		m_binder.addResultSet("ErrorItems", errorSet);

		// Save off the local data which we will override in the doc info result set
		Properties oldLocalProps = (Properties)m_binder.m_localData.clone();

		DataResultSet internalSet = (DataResultSet)m_binder.getResultSet("InternalItems");
		if (internalSet != null) {
			// The set is taken out of the binder before any subservice runs, but this method keeps
			// iterating its own reference.
			m_binder.removeResultSet("InternalItems");
			internalSet.first();
			while (internalSet.isRowPresent()) {
				String docName = ResultSetUtils.getValue(internalSet, "dDocName");
				String revisionID = ResultSetUtils.getValue(internalSet, "dRevisionID");
				String externalDocName = docName + "_" + revisionID;
				ArrayList<String> rmDateFieldsChanged = new ArrayList<String>();
				
				DataResultSet externalInfoSet = null;
				try {
					// Items the adapter cannot resolve are skipped silently and get no error row.
					externalInfoSet = getExternalDocInfoFromName(sourceName, externalDocName);
				} catch (ServiceException e) {
					internalSet.next();
					continue;
				}
				Properties externalInfoProps = externalInfoSet.getCurrentRowProps();

				String docID = externalInfoProps.getProperty("dID");				
				StringUtils.createGUIDEx(30, 0, null);
				new Date();
				
				 boolean isChanged = false; 
				 for (int i = 0; i < numDateFields; ++i) { 
				 String curDateField =m_rmTriggerDateFields[i];
				 String internalDateStr = ResultSetUtils.getValue(internalSet,curDateField);

				 // An empty internal date never overwrites or clears the adapter value; the
				 // clearing of dates is left to the second phase.
				 if( internalDateStr == null || (internalDateStr.length()==0)) 
					continue;

				
				 // Internal dates are read with the UTC ODBC format. The adapter date uses the
				 // same parser, through getOdbcDateFromString.
				 Date internalDate = getUtcDateFromString(internalDateStr);
				 String externalDateStr = ResultSetUtils.getValue(externalInfoSet,curDateField);
				 Date externalDate = null;
				 if (externalDateStr != null && externalDateStr.length() > 0) {
					externalDate = getOdbcDateFromString(externalDateStr);
				 }
				
				
        // Update the adapter value when it is missing or later than the internal date,
        // unless the field was deleted after the internal date.
				 if (externalDate == null || (!externalDate.before(internalDate) && !externalDate.equals(internalDate))) { 
            
            // Checks whether this field was deleted for this item. If a deletion recorded after
            // the internal date exists, the adapter value is left alone and the field is not
            // counted as changed.
            String deleteKeys = externalDocName + "," + curDateField; 
            deleteRowsBinder.putLocal("dPrimaryKeys", deleteKeys); 
            ResultSet deleteRowsSet = m_workspace.createResultSet("QdeletedRowsByPrimaryKeysWithSource", deleteRowsBinder); 
            if (deleteRowsSet.isRowPresent()) { 
                String deleteDateStr = ResultSetUtils.getValue(deleteRowsSet, "dDeleteDate"); 
                Date deleteDate = getOdbcDateFromString(deleteDateStr); 
                // For example, a deletion one day after the internal date skips the field, while a
                // deletion on or before it lets the update go ahead.
                if (deleteDate.after(internalDate)) 
				          continue;
            } 
						isChanged = true; 
						rmDateFieldsChanged.add(curDateField); 
						// The date is rewritten in the local ODBC format before it goes into the
						// adapter doc info row. So if the adapter date is one day later, it is
						// replaced; if the two are equal, nothing changes.
						internalDateStr = LocaleResources.m_odbcFormat.format(internalDate,null);
						externalInfoProps.put(curDateField, internalDateStr);
					 } 
				} // end for each time field. 

        // Items where no field needs changing cause no subservice call and no trace.
        if( isChanged == false) {
          internalSet.next();
          continue;
        }

        
        // Pass the last modified date through as an override.
				String lastModifiedDateStr = externalInfoProps.getProperty("dLastModifiedDate");
				// The adapter's own last-modified value is passed as an override with the update.
				m_binder.putLocal("dLastModifiedDate:override",  lastModifiedDateStr);

				try {
					m_binder.putLocal("auditResultSet", "DOC_INFO");
					m_binder.addResultSet("DOC_INFO", externalInfoSet);
					Report.trace("urm.sync", "Applying changes from adapter for " + rmDateFieldsChanged.toString() + " date fields to external content with dDocName: " + externalDocName, null);
					// The adapter row's properties are merged over the local data so the
					// subservice sees the full doc info; DOC_INFO is also named as the audit
					// result set.
					DataBinder.mergeHashTables(m_binder.m_localData, externalInfoProps);
					m_service.executeService("UPDATE_EXTERNAL_DOCINFO_SUB");
				} catch (Exception e) {
					// Only the message is kept, and the loop goes on to the next internal item.
					String errorMessage = e.getMessage();
					Vector<String> row = new Vector<String>();
					row.addElement(externalDocName);
					row.addElement(rmDateFieldsChanged.toString());
					row.addElement(errorMessage);
					errorSet.addRow(row);
				} finally {
					m_binder.removeResultSet("DOC_INFO");
					// Local data is set back to the copy taken before the loop, so merged
					// properties and override values do not carry over to the next item.
					m_binder.m_localData = oldLocalProps;
				}				
				internalSet.next();
			}

		}
		
		// Second phase: each DeletedInternalItemDates row marks one date field deleted for one
		// internal revision.
		DataResultSet deleteSet = (DataResultSet)m_binder.getResultSet("DeletedInternalItemDates");
		Map<String, String> deleteRowsForItems = new HashMap<String, String>();
		if (deleteSet != null) {
			deleteSet.first();
			while (deleteSet.isRowPresent()) {
				String primaryKeys = ResultSetUtils.getValue(deleteSet, "dPrimaryKeys");
				String deleteDateStr = ResultSetUtils.getValue(deleteSet, "dDeleteDate");
				// Keys are comma separated with ^ as the escape, in the order docName, revisionID,
				// dateField. A row with fewer than three keys makes elementAt throw.
				Vector keyList = StringUtils.parseArrayEx(primaryKeys, ',', '^', true);
				String docName = (String)keyList.elementAt(0);
				String revisionID = (String)keyList.elementAt(1);
				String dateField = (String)keyList.elementAt(2);
				// Rebuilt the same way as in the first phase, so both phases address the same
				// adapter item.
				String externalDocName = docName + "_" + revisionID;  

				DataResultSet externalInfoSet = null;
				try {
					externalInfoSet = getExternalDocInfoFromName(sourceName, externalDocName);
				} catch (ServiceException e) {
					deleteSet.next();
					continue;
				}
				Properties externalInfoProps = externalInfoSet.getCurrentRowProps();
				
        String docID = externalInfoProps.getProperty("dID");
				
				String externalDateStr = externalInfoProps.getProperty(dateField);
				if (externalDateStr == null || externalDateStr.length() == 0) {
					deleteSet.next();
					continue;
				}
				// The delete date is parsed as UTC and the adapter value with
				// getOdbcDateFromString; both go through the same UTC ODBC parser.
				Date deleteDate = getUtcDateFromString(deleteDateStr);
				Date externalDate = getOdbcDateFromString(externalDateStr);
				// The adapter value is cleared only when it is not later than the deletion. Fields
				// for the same item are joined into one comma list, for example
				// xRecordReviewDate,xRecordObsoleteDate, so each item is updated once.
				if (!externalDate.after(deleteDate)) {
					String clearDateFields = deleteRowsForItems.get(externalDocName);
					if (clearDateFields == null) {
						deleteRowsForItems.put(externalDocName, dateField);
					} else {
						deleteRowsForItems.put(externalDocName, clearDateFields + "," + dateField);
					}
				}

				deleteSet.next();
			}
			
			// Each item is looked up again here, so the cleared values are applied to fresh doc
			// info.
			Iterator it = deleteRowsForItems.keySet().iterator();
			while (it.hasNext()) {
				String externalDocName = (String)it.next();
				
				DataResultSet externalInfoSet = null;
				try {
					externalInfoSet = getExternalDocInfoFromName(sourceName, externalDocName);
				} catch (ServiceException e) {
					continue;
				}
				Properties externalInfoProps = externalInfoSet.getCurrentRowProps();
				String docID = externalInfoProps.getProperty("dID");
				
				String clearDateFields = deleteRowsForItems.get(externalDocName); 
				// The list is split with the same separator and escape used to build it.
				Vector<String> dateFieldsVec = StringUtils.parseArrayEx(clearDateFields, ',', '^', true);
				int size = dateFieldsVec.size();
				for (int i = 0; i < size; i++) {
					String dateField = dateFieldsVec.elementAt(i);
					// Clearing writes an empty string rather than removing the property, so the
					// merge into local data also overwrites any earlier value.
					externalInfoProps.put(dateField, "");
				}
				String lastModifiedDateStr = externalInfoProps.getProperty("dLastModifiedDate");
				m_binder.putLocal("dLastModifiedDate:override",  lastModifiedDateStr);
				try {
					m_binder.putLocal("auditResultSet", "DOC_INFO");
					m_binder.addResultSet("DOC_INFO", externalInfoSet);
					Report.trace("urm.sync", "Clearing " + clearDateFields.toString() + " date fields for external content with dDocName: " + externalDocName, null);
					DataBinder.mergeHashTables(m_binder.m_localData, externalInfoProps);
					m_service.executeService("UPDATE_EXTERNAL_DOCINFO_SUB");
				} catch (Exception e) {
					String errorMessage = e.getMessage();
					Vector<String> row = new Vector<String>();
					row.addElement(externalDocName);
					row.addElement(clearDateFields);
					row.addElement(errorMessage);
					errorSet.addRow(row);
				} finally {
					m_binder.removeResultSet("DOC_INFO");
					m_binder.m_localData = oldLocalProps;
				}								
			}
		}
		// Ensures the saved local data is back in place even when neither input result set was
		// present.
		m_binder.m_localData = oldLocalProps;
	}
  
	/**
	 * Wraps any parse failure in a ServiceException, so callers deal with a single exception type.
	 */
	protected Date getUtcDateFromString(String utcDateStr) throws ServiceException
	{
		Date utcDate = null;
		try {
			utcDate = LocaleResources.m_utcOdbcFormat.parseDate(utcDateStr, null, null);
		} catch (Exception e) {
			throw new ServiceException(e);
		}
		return utcDate;
	}

	protected Date getOdbcDateFromString(String odbcDateStr) throws ServiceException
	{
		Date odbcDate = null;
		try {
			// Parsed with the UTC ODBC format.
		  odbcDate = LocaleResources.m_utcOdbcFormat.parseDate(odbcDateStr, null, null);
		} catch (Exception e) {
			throw new ServiceException(e);
		}
		return odbcDate;
	}

  
	/**
	 * Converts a UTC ODBC string to the local ODBC format. A null or empty input gives time zero,
	 * formatted, rather than an error.
	 */
	protected String convertUtcOdbcDate(String utcDateStr) throws ServiceException
	{
		String odbcDateStr = null;
		if (utcDateStr == null || utcDateStr.length() == 0) {
			odbcDateStr = LocaleResources.m_odbcFormat.format(new Date(0));
		} else {
			try {
				Date utcDate = LocaleResources.m_utcOdbcFormat.parseDate(utcDateStr, null, null);
				odbcDateStr = LocaleResources.m_odbcFormat.format(utcDate, null);
			} catch (Exception e) {
				throw new ServiceException(e);
			} 
		}
		return odbcDateStr;
	}
	
	/** Looks up the external doc info for a doc name.
	 */
	protected DataResultSet getExternalDocInfoFromName(String sourceName, String docName) throws DataException, ServiceException
	{
		// Get the docID from the docName
		String queryName = sourceName + "QexternalDocInfoByName";
		// The first query maps the name to a dID and the second loads the doc info for that dID.
		DataBinder queryBinder = new DataBinder();
		queryBinder.putLocal("dDocName", docName);
		ResultSet rset = m_workspace.createResultSet(queryName, queryBinder);
		if (!rset.isRowPresent()) {
			IdcMessage message = new IdcMessage("csERMUnableToGetExternalItemInfo", new Object[] { docName });
			m_service.createServiceException(message);
		}
		String docID = ResultSetUtils.getValue(rset, "dID");

		// Get docinfo for the dID
		queryName = sourceName + "QexternalDocInfo";
		queryBinder.putLocal("dID", docID);
		rset = m_workspace.createResultSet(queryName, queryBinder);
		if (!rset.isRowPresent()) {
			IdcMessage message = new IdcMessage("csERMUnableToGetExternalItemInfo", new Object[] { docName });
			m_service.createServiceException(message);
		}
		// The rows are copied into memory so the result stays usable after later workspace queries
		// and can be added to the binder.
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);
		return drset;
	}
	
  /************************************************************
   * Writes a large test import file of physical items.
   *************************************************************/
  public void generatePhysicalTestImportFile() throws IOException, ServiceException {
		// The result sets are not held in the binder. They are written by the serializer below
		// when the file is written.
		StreamDataBinder streamBinder = new StreamDataBinder(); 
		// When called, this writes the shared ImportExportManifest table first and then the
		// generated ExternalItemsExtItems rows.
		StreamResultSetSerializer serializer = new StreamResultSetSerializer() { 
			public void sendResultSets(StreamDataBinder binder, Writer writer, String javaEncoding) throws Exception {
				// Write export manifest.
				DataResultSet manifestSet = SharedObjects.getTable("ImportExportManifest");
				binder.writeResultSet("ImportExportManifest", manifestSet, writer);
				int numberOfItemsToCreate = 1000000;

				// Write extItems
				DataResultSet extItems = new DataResultSet(new String[] { "dID", "dDocName", "dDocTitle", "dDocAuthor",
						"dDocType", "dSecurityGroup", "dPermLocation_Barcode", "dActualLocation_Barcode",
						"dExtObjectType", "dMediaType", "dSource" });				
				// The loop is inclusive, so names run from TE0 up to and including TE plus
				// numberOfItemsToCreate. Every row is the same physical Box item in the Public
				// security group apart from its name.
				for (int i = 0; i <= numberOfItemsToCreate; ++i) {
					Vector v = extItems.createEmptyRow();
					v.setElementAt("", 0);
					v.setElementAt("TE" + i, 1);
					v.setElementAt("TestDoc1", 2);
					v.setElementAt("sysadmin", 3);
					v.setElementAt("", 4);
					v.setElementAt("Public", 5);
					v.setElementAt("OTHER", 6);
					v.setElementAt("OTHER", 7);
					v.setElementAt("Box", 8);
					v.setElementAt("", 9);
					v.setElementAt("Physical", 10);
					extItems.addRow(v);
				}
				binder.writeResultSet("ExternalItemsExtItems", extItems, writer);
			}			
		};
		streamBinder.setResultSetSerializer(serializer);
		// Flags the file as containing physical items.
		streamBinder.putLocal("aIncludeERM_Physical", "1");
		// The file goes under the app data directory at externalretentionmanager/TestImport.hda
		// and is closed right after writing.
		String filePath = DirectoryLocator.getAppDataDirectory() + "externalretentionmanager/TestImport.hda"; 
		streamBinder.writeToFile(filePath, false); 
		streamBinder.closeFile();
	} 
	
	/////////////////////////////////////////////////////////////////////////////////////////
	/*
		Generate query text, either from the row builder result sets given as action
		parameters or by preparing QueryText for non-database search engines.
	*/ 
	public void generateQueryText() throws DataException, ServiceException {
		// Both flags default to false when they are missing or not boolean text.
		String isRowBuilderScreeningStr = m_binder.getLocal("isRowBuilderScreening");
		boolean isRowBuilderScreening = StringUtils.convertToBool(isRowBuilderScreeningStr, false);
		String isRowBuilderSearchStr = m_binder.getLocal("isRowBuilderSearch");
		boolean isRowBuilderSearch = StringUtils.convertToBool(isRowBuilderSearchStr, false);

		if (isRowBuilderScreening || isRowBuilderSearch) {
			// The action parameters pair result set names with query text targets. With no
			// parameters, nothing is generated.
			Vector resultSetToQueryTextPair = m_currentAction.getParams();
			if (resultSetToQueryTextPair == null) {
				return;
			}
			RmaRBScreeningHandler.generateQuertTextFromResultSets(resultSetToQueryTextPair, m_binder, m_service);
      return;
    }
		
		// The active value, whether local or from result sets, is used; with no QueryText the
		// binder is left as it is.
		String queryText = m_binder.getActiveAllowMissing("QueryText");
		if (queryText == null) {
			return;
		}		
		String queryFormat = SearchIndexerUtils.getSearchQueryFormat(m_binder, m_service);
		SearchIndexerUtils.getSearchEngineName(m_service);
		// For the database query formats, the text is stored back without change.
		if (queryFormat.equalsIgnoreCase("DATABASE") || queryFormat.equalsIgnoreCase("DATABASE.METADATA") || queryFormat.equalsIgnoreCase("DATABASE.FULLTEXT") || queryFormat.equalsIgnoreCase("DATABASEFULLTEXT")) {
		} else {
			// For other search engines, the text is prepared, then fixed up and validated, then
			// wrapped in parentheses, in that order.
			CommonSearchConfig searchConfig = RmaCommonHandler.retrieveSearchConfig(m_service);
			queryText = searchConfig.prepareQueryText(queryText, m_binder, m_service);
			queryText = searchConfig.fixUpAndValidateQuery(queryText, m_binder, m_service);
			queryText = QueryUtils.enclosingQueryWithSafeParenthesis(queryText);
		}
    m_binder.putLocal("QueryText", queryText);
	}


	/***************************************************************************
   *  Reads SortField, SortOrder and dSource from the binder.
   *  Sort fields are checked against ExtItemsMetaDefinition, ExtItemsRMMetaDefinition
   *  and the source's custom meta definition table.
   *  Sets ExternalSortField, ExternalSortOrder or ExternalSortSpec.
   * ***********************************************************************
   * The actual fields available for sorting vary by source / meta tables.
   *
   */
  public void fixExternalReportSortFields() throws DataException {
		// Reads SortField and SortOrder as matching comma lists with ^ as the escape. SortOrder
		// must have at least as many entries as SortField, or elementAt throws.
		String sortField = m_binder.getLocal("SortField");
		String sortOrder = m_binder.getLocal("SortOrder");
		// For example, SortField ExtItems.dInDate gives dInDate after its prefix is removed, and
		// then dCreateDate.
		Vector sortFields = StringUtils.parseArray(sortField, ',', '^');
		Vector sortOrders = StringUtils.parseArray(sortOrder, ',', '^');
		String sortSpec = "ORDER BY ";
		String sourceName = m_binder.getLocal("dSource");
		boolean isDocNameInSortList = false;
		for (int i = 0; i < sortFields.size(); ++i) {
			String sortFieldtemp = (String)sortFields.elementAt(i);
			if ((sortFieldtemp == null) || (sortFieldtemp.equals(""))) {
				continue;
			}

      // External Sort Field is the sort field used by the external records
      // manager system; substitutions can happen below.

			String externalSortField = sortFieldtemp;
			// The order at the same position is used, so the two lists line up by index.
			String externalSortOrder = (String)sortOrders.elementAt(i);

			// Only a prefix that starts after the first character is removed; a field starting
			// with a dot is kept as it is.
			int index = externalSortField.indexOf(".");
			if (index > 0) {
				externalSortField = externalSortField.substring(index + 1);
			}
			if (externalSortField.equals("dInDate")) {
				externalSortField = "dCreateDate";
			}
			boolean isValidSortField = false;
			// A field is valid if any of these shared tables has a row with that dName. The third
			// table name depends on the source.
			String[] externalTables = { "ExtItemsMetaDefinition", "ExtItemsRMMetaDefinition", sourceName + "CustomMetaDefinition" };
			int numTables = externalTables.length;
			for (int j = 0; j < numTables; ++j) {
				DataResultSet metaSet = SharedObjects.getTable(externalTables[j]);
				int nameIndex = ResultSetUtils.getIndexMustExist(metaSet, "dName");
				if (metaSet.findRow(nameIndex, externalSortField) != null) {
					isValidSortField = true;
					break;
				}
			}
			if (externalSortField.equals("dDocName")) {
				isDocNameInSortList = true;
			}
			// The first unknown field is replaced by dDocName DESC. Any later unknown field is
			// left out of the spec, because dDocName is already listed.
			if (!isValidSortField && !isDocNameInSortList) {
				externalSortField = "dDocName";
				m_binder.putLocal("ExternalSortOrder", "DESC"); 
				externalSortOrder = "DESC"; 
				isDocNameInSortList = true;
				isValidSortField = true;
			}
			// A multi-field request builds one ORDER BY clause, for example ORDER BY dDocName
			// DESC, xTitle ASC.
			if ((isValidSortField) && (sortFields.size() > 1)) {
				if (i > 0) {
					sortSpec = sortSpec + ", ";
				}
				sortSpec = sortSpec + externalSortField + " " + externalSortOrder;
			}
			// A single-field request sets ExternalSortField and ExternalSortOrder directly instead
			// of a spec.
			if (sortFields.size() == 1) {
				if (externalSortField != null) {
					m_binder.putLocal("ExternalSortField", externalSortField);
				}
				if (externalSortOrder != null) {
					m_binder.putLocal("ExternalSortOrder", externalSortOrder);
				}
			}
		}
		// The combined clause is published only if it passes QueryUtils validation; otherwise
		// ExternalSortSpec is not set.
		if ((sortFields != null) && (sortFields.size() > 1) && (QueryUtils.validateQuerySortClause(sortSpec))) {
			m_binder.putLocal("ExternalSortSpec", sortSpec);
		}
	}
	/**
	 * Returns a fixed release information string and ignores its argument.
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 169715 $";
	}
}
