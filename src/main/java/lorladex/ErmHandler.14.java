package lorladex;
import zendatra.common.CommonLocalizationHandler;
import zendatra.common.CommonLocalizationHandlerFactory;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

public class ErmHandler extends ServiceHandler
{
	protected AdapterCommonHandler m_adapterCommonHandler = null;

	/** Save updated totals to the external batch summary table */
	private static void saveExternalBatchCounts(Workspace ws)
			throws DataException
	{
		DataResultSet drset = (DataResultSet) SharedObjects
				.getTable("ErmBatchStatusCounts");
		drset.first();
		while (drset.isRowPresent())
		{
			// Initialize variables
			long batchesPending = 0, batchesSucceeded = 0, batchesFailed = 0;
			long itemsPending = 0, itemSucceeded = 0, itemsFailed = 0;
			String query = "";
			String source = ResultSetUtils.getValue(drset, "dSource");
			String batchType = ResultSetUtils.getValue(drset, "dBatchType");
			Properties queryProps = new Properties();
			PropParameters args = new PropParameters(queryProps);

			// Populate properties and create a result set to query the db for
			// the actual count values
			queryProps.put("dSource", source);
			queryProps.put("dBatchType", batchType);
			ResultSet rset = ws.createResultSet(
					"QermBatchStatusCountsBySourceBatch", args);

			// Found a record in the database, increment those fetched values in
			// memory with new values
			if (rset.isRowPresent()) // update on existing record
			{
				query = "UermBatchStatusCounts";

				batchesPending = NumberUtils.parseLong(ResultSetUtils.getValue(
						rset, "dBatchesPending"), 0);
				itemsPending = NumberUtils.parseLong(ResultSetUtils.getValue(
						rset, "dItemsPending"), 0);

				batchesSucceeded = NumberUtils.parseLong(ResultSetUtils
						.getValue(rset, "dBatchesSucceeded"), 0);
				itemSucceeded = NumberUtils.parseLong(ResultSetUtils.getValue(
						rset, "dItemsSucceeded"), 0);

				batchesFailed = NumberUtils.parseLong(ResultSetUtils.getValue(
						rset, "dBatchesFailed"), 0);
				itemsFailed = NumberUtils.parseLong(ResultSetUtils.getValue(
						rset, "dItemsFailed"), 0);
			} else
			// insert as new record in the database
			{
				query = "IermBatchStatusCounts";
			}

			// Add the value that are in memory to the fetched count values from
			// database
			batchesPending += NumberUtils.parseLong(ResultSetUtils.getValue(
					drset, "dBatchesPending"), 0);
			itemsPending += NumberUtils.parseLong(ResultSetUtils.getValue(
					drset, "dItemsPending"), 0);

			batchesSucceeded += NumberUtils.parseLong(ResultSetUtils.getValue(
					drset, "dBatchesSucceeded"), 0);
			itemSucceeded += NumberUtils.parseLong(ResultSetUtils.getValue(
					drset, "dItemsSucceeded"), 0);

			batchesFailed += NumberUtils.parseLong(ResultSetUtils.getValue(
					drset, "dBatchesFailed"), 0);
			itemsFailed += NumberUtils.parseLong(ResultSetUtils.getValue(drset,
					"dItemsFailed"), 0);

			// Save the total aggregated count in a result set
			queryProps.put("dBatchesPending", batchesPending + "");
			queryProps.put("dBatchesSucceeded", batchesSucceeded + "");
			queryProps.put("dBatchesFailed", batchesFailed + "");
			queryProps.put("dItemsPending", itemsPending + "");
			queryProps.put("dItemsSucceeded", itemSucceeded + "");
			queryProps.put("dItemsFailed", itemsFailed + "");
			ws.addBatch(query, args);
			drset.next();
		}

		// Write result set to database
		boolean inTran = false;
		try
		{
			ws.beginTran();
			inTran = true;
			// Update counts
			ws.executeBatch();
			ws.commitTran();
			inTran = false;
		} finally
		{
			if (inTran)
			{
				ws.rollbackTran();
			}
			ws.clearBatch();
		}

		// Clear the in-memory counts table in the shared cache
		drset.removeAll();
		SharedObjects.putTable("ErmBatchStatusCounts", drset);
	}

	
	/**
	 * Get error details for an external batch
	 * 
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void getExternalBatchErrorsInfo() throws DataException,
			ServiceException
	{
		// Get details of the task to retrieve the correct batch data file
		Properties p = m_binder.m_localData;
		String taskID = (String) p.get("batchID");
		DataBinder tempBinder = loadExternalBatchDataBinder(taskID + ".errors");
		DataResultSet drset = (DataResultSet) tempBinder
				.getResultSet("batchErrorList");
		DataResultSet externalTaskRS = new DataResultSet(
				AdapterConstants.m_externalBatchErrorsColumnInfo);
		Vector newRow = null;
		String batchType = tempBinder.getAllowMissing("batchType");
		if (batchType == null)
		{
			batchType = "";
		}
		String[] keys =
		{ "idKey", "errorCode", "errorMessage" };
		FieldInfo[] fi = ResultSetUtils.createInfoList(drset, keys, true);
		// Iterate over the batch error records
		for (drset.first(); drset.isRowPresent(); drset.next())
		{
			newRow = new Vector();
			newRow.add(ResultSetUtils.getValue(drset, fi[0].m_name));
			newRow.add(ResultSetUtils.getValue(drset, fi[1].m_name));
			newRow.add(ResultSetUtils.getValue(drset, fi[2].m_name));
			newRow.add(batchType);

			externalTaskRS.addRow(newRow);
		}

		// Set the total rows available
		m_binder.putLocal("TotalRows", externalTaskRS.getNumRows() + "");

		// Pagination code
		String start_Row = m_binder.getAllowMissing("startRow");
		if (start_Row == null
				&& externalTaskRS.getNumRows() > 20)
		{
			DataResultSet tempSet = new DataResultSet();
			tempSet.copyFieldInfo(externalTaskRS);
			for (int i = 0; i < 20; i++)
			{
				Vector rowValues = externalTaskRS.getRowValues(i);
				tempSet.addRow(rowValues);
			}
			externalTaskRS = tempSet;
		}
		if (start_Row != null)
		{
			Integer row = new Integer(start_Row);
			int upTo;
			if ((row.intValue() + 20) < externalTaskRS
					.getNumRows())
				upTo = row.intValue() + 20;
			else
				upTo = externalTaskRS.getNumRows();
			DataResultSet tempSet = new DataResultSet();
			tempSet.copyFieldInfo(externalTaskRS);
			for (int i = row.intValue(); i < upTo; i++)
			{
				Vector rowValues = externalTaskRS.getRowValues(i);
				tempSet.addRow(rowValues);
			}
			externalTaskRS = tempSet;
		}

		// Add new result set to binder
		m_binder.addResultSet(
				"EXTERNAL_BATCH_STATUS_ERRORS_INFO",
				externalTaskRS);
	}
	
	/**
	 * Get status errors details for an external batch with batch meta data
	 * 
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void getExternalBatchErrorsDetailsInfo() throws DataException,
			ServiceException
	{
		// Get details of the task to retrieve the correct batch data file
		Properties p = m_binder.m_localData;
		String taskID = (String) p.get("batchID");
		String batchView = m_binder.getAllowMissing("batchView");
		if (batchView == null)
		{
			batchView = "";
		}

		// Get the batch information which will include batch metadata
		DataBinder tempBinder = loadExternalBatchDataBinder(taskID);
		DataResultSet drset = null;
		
		// Get the list of batches in error. If we're only displaying all
		// batches, then errors aren't required as all batches are included in
		// the result set
		if (!batchView.equalsIgnoreCase("all"))
		{
			// Get our errors bulk status information
			DataBinder mergeBinder = loadExternalBatchDataBinder(taskID
					+ ".errors");
			drset = (DataResultSet) mergeBinder.getResultSet("batchErrorList");
		}
		DataResultSet batchDataSet = (DataResultSet) tempBinder
				.getResultSet("batchList");
		DataResultSet columns = new DataResultSet(new String[]
		{ "dName", "dCaption" });
		String extSourceName = m_adapterCommonHandler.getExternalSourceName();
		boolean useLongKeyName = AdapterUtils.isUseLongKeyName(extSourceName);
		String docKeyName = "dDocName";
		
		// Identify if we're using dDocName or dLongName as our key
		if (useLongKeyName)
		{
			docKeyName = "dLongName";
		}

		// Create our source custom field result set
		String customName = extSourceName
				+ "CustomMetaDefinition";
		DataResultSet externalCustomMetaDefinitionRS = (DataResultSet) SharedObjects
				.getTable(customName);

		// Create our source map field result set
		String mapSetName = extSourceName + "Map";
		DataResultSet mapSet = (DataResultSet) SharedObjects.getTable(mapSetName);

		// Work out the unique key and title field for the external source table
		String externalKey = AdapterUtils.getMappedExternalFieldName(extSourceName,
				docKeyName);
		String externalTitle = AdapterUtils.getMappedExternalFieldName(
				extSourceName, "dDocTitle");
		if (externalTitle == null)
		{
			externalTitle = "dDocTitle";
		}

		// Merge our metadata with our errors
		if (drset != null)
		{
			drset.renameField("idKey", externalKey);

			drset.mergeFields(batchDataSet);

			drset.merge(externalKey, batchDataSet, true);
		} else
		{	
			drset = batchDataSet;
		}

		// Create our Metadata result sets
		DataResultSet existingMetaDefinitionRS = (DataResultSet) SharedObjects
				.getTable("ExtItemsMetaDefinition");
		DataResultSet existingMetaDefinitionRMRS = (DataResultSet) SharedObjects
				.getTable("ExtItemsRMMetaDefinition");
		DataResultSet combinedMetaDefinitionRS = new DataResultSet();
		combinedMetaDefinitionRS.copy(existingMetaDefinitionRS);
		// Merge our result sets together without creating null rows, so we can
		// lookup values
		combinedMetaDefinitionRS.merge("dName",
				existingMetaDefinitionRMRS, false);

		// Keep a track of the value we use as the description
		String descriptionFieldSetup = "";

		if (!drset.isEmpty())
		{
			// Iterate over the fields in the metadata result set
			drset.first();
			String descriptionField = "";
			int numFields = drset.getNumFields();
			for (int i = 0; i < numFields; i++)
			{
				Vector newRow = new Vector();
				// Save the field name in our result set
				String extFieldName = drset.getFieldName(i);
				newRow.add(extFieldName);
				String rmFieldName = AdapterUtils.getMappedFieldName(
						extSourceName, extFieldName);
				// Firstly lets try and find this field name in the map table
				Vector keyRow = AdapterUtils.findRowFromDataResultSet(mapSet,
						"rmField", rmFieldName);
				String caption = "";
				if (keyRow != null) // Item was found in the map table
				{
					caption = (String) keyRow.get(2);
					if (caption == null || caption.length() == 0)
					{
						// No caption was found, lets get the shared object
						caption = "ww" + rmFieldName;
					}
				} else
				{
					// Could not find the field in the map table, lets try and
					// find it in the custom metadata fields table
					keyRow = AdapterUtils.findRowFromDataResultSet(
							externalCustomMetaDefinitionRS,
							"dName", "x"
									+ extFieldName);
					if (keyRow != null) // Item was found in the custom fields
					// table
					{
						caption = (String) keyRow.get(1);
					} else
					// Not found in custom field table either, so finally lets
					// search the existing OOTB RM fields
					{
						keyRow = AdapterUtils.findRowFromDataResultSet(
								combinedMetaDefinitionRS, "dName",
								extFieldName);
						if (keyRow != null)
						{
							// Fetch the dCaption value from the result set if
							// it exists, or put it in the shared object format
							int index = combinedMetaDefinitionRS
									.getFieldInfoIndex("dCaption");
							if (index > -1)
							{
								caption = combinedMetaDefinitionRS
										.getStringValue(index);
							} else
							{
								caption = "ww"
										+ extFieldName;
							}
						}
					}
					if (caption == null || caption.length() == 0)
					{
						// Still not found, lets just use the external field
						// name
						caption = extFieldName;
					}
				}
				// We've at found a caption, lets add it to our result set
				newRow.add(caption);

				// Save the caption to be used in the description
				descriptionField = caption;

				// Only the key and title fields get their own columns; all
				// other fields go into the description
				if (extFieldName.equals(externalKey)
						|| extFieldName.equals(externalTitle))
				{
					columns.addRow(newRow);
				} else
				{
					descriptionFieldSetup += "<b><$lcCaption(\""
							+ descriptionField + "\")$></b> <$" + extFieldName
							+ "$> <br />";
				}
			}
		}

		// Create a dummy row for myViewDescription
		Vector myViewDescriptionRow = new Vector();
		myViewDescriptionRow.add("myViewDescription");
		myViewDescriptionRow.add("Description");
		columns.addRow(myViewDescriptionRow);

		// Set the total rows available
		m_binder.putLocal("TotalRows", drset.getNumRows() + "");

		// Pagination code
		String start_Row = m_binder.getAllowMissing("startRow");
		if (start_Row == null
				&& drset.getNumRows() > 20)
		{
			DataResultSet tempSet = new DataResultSet();
			tempSet.copyFieldInfo(drset);
			for (int i = 0; i < 20; i++)
			{
				Vector rowValues = drset.getRowValues(i);
				tempSet.addRow(rowValues);
			}
			drset = tempSet;
		}
		if (start_Row != null)
		{
			Integer row = new Integer(start_Row);
			int upTo;
			if ((row.intValue() + 20) < drset
					.getNumRows())
				upTo = row.intValue() + 20;
			else
				upTo = drset.getNumRows();
			DataResultSet tempSet = new DataResultSet();
			tempSet.copyFieldInfo(drset);
			for (int i = row.intValue(); i < upTo; i++)
			{
				Vector rowValues = drset.getRowValues(i);
				tempSet.addRow(rowValues);
			}
			drset = tempSet;
		}

		// Add new result set to binder
		m_binder.addResultSet(
				"EXTERNAL_BATCH_STATUS_ERRORS_DETAILS_INFO", drset);
		m_binder.addResultSet("columnTitles", columns);
		m_binder.putLocal("descriptionFieldSetup", descriptionFieldSetup);
	}

	/**
	 * Run a batch again. The new batch id is put in the binder as BatchID
	 * 
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void reRunBatch() throws DataException, ServiceException
	{
		// Get details of the task to retrieve the correct batch data file
		Properties p = m_binder.m_localData;
		String taskID = (String) p.get("batchID");
		// Get the task details which will include batch information
		DataBinder db = loadExternalBatchDataBinder(taskID);
		String source = db.getActiveAllowMissing("dSource");
		String batchType = db.get("batchType");
		DataResultSet batchResultSet = (DataResultSet) db
				.getResultSet("batchList");

		// Prepare the binder for our new task and data
		DataBinder dBinder = new DataBinder();
		dBinder.putLocal("dSource", source);
		dBinder.putLocal("batchType", batchType);
		dBinder.addResultSet("batchList", batchResultSet);

		// Schedule a new external task for the batch
		String newTaskID = addScheduledExternalTask(source,
				"external", "wwExternalBatch", batchType, null);

		// Report the new task id
		Report.message(null, "urmbatchcheckin", 6000,
				"Added batch rerun to scheduled task '" + newTaskID + "' : ",
				null, -1, -1, null, new Date(System.currentTimeMillis()));

		// Save our batch data file under the new task id
		saveExternalBatchDataBinder(newTaskID, dBinder);

		// Add binder data required by our notification method
		m_binder.putLocal("BatchID", newTaskID);
		m_binder.putLocal("batchType", batchType);
		m_binder.putLocal("oldTaskID", taskID);
	}

	/**
	 * Get status details for an external batch
	 * 
	 * @throws DataException
	 */
	public void getExternalBatchDetailsInfo() throws DataException
	{
		Workspace ws = m_service.getWorkspace();
		DataResultSet sourceTasksRS = new DataResultSet();
		String[] externalTaskRSColummsList = new String[]
		{ "dSourceDisplayName", "dBatchType",
				"dStartTime",
				"dCompletedTime",
				"dElapsedTime",
				"dNumberOfItems",
				"dHasErrors",
				"dBatchErrorMessage", "dTaskID" };
		DataResultSet externalTaskRS = new DataResultSet(
				externalTaskRSColummsList);
		Vector newRow = null;

		// Save our param
		String source = m_binder.get("dSource");
		String statusType = m_binder.get("status");
		String batchType = m_binder.getAllowMissing("dBatchType");
		if (batchType == null)
		{
			batchType = "";
		}

		if (source.equalsIgnoreCase("total"))
		{
			// First of all fetch our total counts
			DataResultSet drset = (DataResultSet) SharedObjects
					.getTable("ExternalBatchesInfo");

			// Query for the start and end times
			ResultSet rset = ws.createResultSet("QermBatchStatusDetails",
					m_binder);

			if (rset != null)
			{
				drset.merge("dTaskID", rset, false);
			}

			sourceTasksRS.copy(drset);
		} else
		{
			if (statusType.equalsIgnoreCase("succeeded"))
			{
				// Set our binder parameter
				m_binder.putLocal("dHasErrors", "0");
				ResultSet rset = ws.createResultSet(
						"QermBatchStatusDetailsBySourceAndErrorStatus",
						m_binder);
				// Copy our result set instead of tracking the current row
				sourceTasksRS.copy(rset);
			} else
			{
				// Query for the start and end times
				ResultSet rset = ws.createResultSet(
						"QermBatchStatusDetailsBySource", m_binder);
				// Copy our result set instead of tracking the current row
				sourceTasksRS.copy(rset);
			}
		}

		String[] keys =
		{ "dSource", "dBatchType",
				"dStartTime",
				"dCompletedTime",
				"dElapsedTime",
				"dNumberOfItems",
				"dHasErrors",
				"dBatchErrorMessage", "dTaskID" };
		FieldInfo[] fi = ResultSetUtils.createInfoList(sourceTasksRS, keys, true);
		for (sourceTasksRS.first(); sourceTasksRS.isRowPresent(); sourceTasksRS
				.next())
		{
			boolean addRow = true;
			// Check for the status of the batch
			boolean hasErrors = StringUtils.convertToBool(ResultSetUtils
					.getValue(sourceTasksRS, fi[6].m_name), false);
			long completedTime = NumberUtils.parseLong(ResultSetUtils.getValue(
					sourceTasksRS, fi[3].m_name), 0);
			if (((statusType.equals("processed")) || (statusType
					.equals("succeeded")))
					&& (hasErrors || (completedTime <= 0)))
			{
				addRow = false;
			} else if (statusType.equals("failed") && !hasErrors)
			{
				addRow = false;
			} else if (statusType.equals("pending") && completedTime > 0)
			{
				addRow = false;
			}

			// Batch type check
			if (addRow && batchType.length() > 0)
			{
				String rowBatchType = ResultSetUtils.getValue(sourceTasksRS,
						fi[1].m_name);
				if (!batchType.equals(rowBatchType))
				{
					addRow = false;
				}
			}

			if (addRow)
			{
				// Format the time element
				long elapsedTime = NumberUtils.parseLong(ResultSetUtils
						.getValue(sourceTasksRS, fi[4].m_name), 0);
				double val = (double) elapsedTime / 1000;
				CommonLocalizationHandler clh = CommonLocalizationHandlerFactory
						.createInstance();
				String formattedTime = clh.formatDecimal(val, 3, m_service);
				String strElapsedTime = formattedTime;

				newRow = new Vector();
				newRow
						.add(ResultSetUtils.getValue(sourceTasksRS,
								fi[0].m_name));
				newRow
						.add(ResultSetUtils.getValue(sourceTasksRS,
								fi[1].m_name));
				newRow
						.add(ResultSetUtils.getValue(sourceTasksRS,
								fi[2].m_name));
				newRow
						.add(ResultSetUtils.getValue(sourceTasksRS,
								fi[3].m_name));
				newRow.add(strElapsedTime);
				newRow
						.add(ResultSetUtils.getValue(sourceTasksRS,
								fi[5].m_name));
				newRow
						.add(ResultSetUtils.getValue(sourceTasksRS,
								fi[6].m_name));
				newRow
						.add(ResultSetUtils.getValue(sourceTasksRS,
								fi[7].m_name));
				newRow
						.add(ResultSetUtils.getValue(sourceTasksRS,
								fi[8].m_name));

				externalTaskRS.addRow(newRow);
			}
		}

		// Add new result set to binder
		m_binder.addResultSet(
				"EXTERNAL_BATCH_DETAILS_INFO", externalTaskRS);

		// Set the total rows available
		m_binder.putLocal("TotalRows", externalTaskRS.getNumRows() + "");
	}
}
