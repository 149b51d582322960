/*
 * Service actions that report reconciliation statistics and aggregate reconciliation events into
 * the IPMRECONSTATS table. Aggregation holds the reconciliation lock and a database transaction,
 * sums event counters older than one cutoff per batch and per filing, and overlays the latest
 * audited statuses on those in-memory rows. It then writes each row with an insert, falling back
 * to an additive update when the key already exists.
 */
package oracle.imaging.zendatra;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;

import java.sql.SQLIntegrityConstraintViolationException;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * IPM service to support reconciliation and grouping of different IPM pieces
 * into one logical hierarchy - Batch-Filing-Document-Page.
 */
public class IpmReconService extends AbstractIpmService
{
	// ------------------------------- Service methods ------------------------------
	/** {@inheritDoc} */
	@Override
	public void createHandlersForService() throws ServiceException, DataException
	{
		super.createHandlersForService();
	}

	/** {@inheritDoc} */
	@Override
	public void preActions() throws ServiceException
	{
		super.preActions();
	}

	@Override
	public void cleanUp(boolean isError)
	{
		super.cleanUp(isError);
	}

	// ------------------------------ Service actions ---------------------------------
	public void ipmPerformGetBatchStats() throws DataException, ServiceException
	{
		// execute request to retrieve information per batch
		traceAction();
		String qSelectBatchStats = "select IPMBATCHID, IPMSTATUSDATE, IPMSTATUS,  IPMDOCCOUNT, " +
				"IPMDOCSCREATED, IPMDOCSFAILED, IPMANNOTCREATED, IPMANNOTFAILED, " +
				"IPMWFCREATED, IPMWFFAILED, IPMWFPEND " +
				"from IPMRECONSTATS where IPMFILINGID = 0";

		ResultSet rs = m_workspace.createResultSetSQL(qSelectBatchStats);
		DataResultSet drs = new DataResultSet();
		drs.copy(rs);
		// The statistics reach the caller as the IPM_BATCH_STATS result set in the binder.
		m_binder.addResultSet("IPM_BATCH_STATS", drs);
	}

	// ---- service actions: aggregation logic ------------------------------------------
	/**
	 * Implements reconciliation and aggregation of the events, audits and stats of IPM
	 * artefacts, guarded by the reconciliation lock.
	 * Counters of events older than the processing date are summed per batch and per
	 * filing, the latest audit statuses are applied to these rows, and the result is
	 * merged into the STATS table.
	 */
	public void ipmPerformAggregation() throws ServiceException, DataException
	{
		traceAction();

		// When another request holds the lock, the message csIpmAppOperationIsLocked is passed to
		// createServiceException.
		if (!ImagingData.getReconLock())
		{
			IpmRepositoryUtils.trace("Aggregation operation blocked by lock placed by another request.");
			String msg = LocaleUtils.encodeMessage("csIpmAppOperationIsLocked", null);
			createServiceException(null, msg);
		}

		try
		{
			m_workspace.beginTran();

			// One cutoff, taken once, is shared by both selects and the delete and audit
			// statements so they all cover the same events.
			String processingDate = LocaleUtils.formatODBC(new Date());
			DataResultSet batchCountsRS = selectBatchCounts(processingDate);
			DataResultSet filingCountsRS = selectFilingCounts(processingDate);;
			// Must run after both selects and before the merges, because it edits the in-memory
			// rows that are then written.
			calculateStatus(batchCountsRS, filingCountsRS);

			mergeAggregateCountsToStats(batchCountsRS);
			mergeAggregateCountsToStats(filingCountsRS);
			deleteAggregatedEvent(processingDate);
			processAuditEvents(processingDate);

			m_workspace.commitTran();
		}
		finally
		{
			m_workspace.rollbackTran();
			// The lock is released on every exit path, including exceptions from any step above.
			ImagingData.releaseReconLock();
		}
	}

	private DataResultSet selectFilingCounts(String processingDate)
			throws DataException
	{
		String qAggrCounts;
		// Filing-level counters skip filing ID 0; status columns are null placeholders that
		// calculateStatus fills, and column order matches getNewBlankStatsRow, with batch at index
		// 0, filing at 1, status at 4 and date at 5.
		qAggrCounts = "select IPMBATCHID, " +
				" IPMFILINGID, " +
				" IPMAPPID, " +
				" IPMINPUTID, " +
				" null as IPMSTATUS, " +
				" null as IPMSTATUSDATE, " +
				" sum(IPMDOCCOUNT) as ipmDocCount, " +
				" sum(IPMDOCSCREATED) as ipmDocsCreated, " +
				" sum(IPMDOCSFAILED) as ipmDocsFailed, " +
				" sum(IPMSCCREATED) as ipmScCreated, " +
				" sum(IPMSCFAILED) as ipmScFailed, " +
				" sum(IPMANNOTCREATED) as ipmAnnotCreated, " +
				" sum(IPMANNOTFAILED) as ipmAnnotFailed, " +
				" sum(IPMWFCREATED) as ipmWfCreated, " +
				" sum(IPMWFFAILED) as ipmWfFailed, " +
				" sum(IPMWFPEND)  as ipmWfPend " +
				"from IPMRECONEVENTS " +
				"where IPMSTATUSDATE < " + processingDate + " " +
				"and IPMFILINGID <> 0 " +
				"group by IPMBATCHID, IPMFILINGID, IPMAPPID, IPMINPUTID";

		ResultSet rs = m_workspace.createResultSetSQL(qAggrCounts);
		DataResultSet drs = new DataResultSet();
		drs.copy(rs);
		return drs;
	}

	private DataResultSet selectBatchCounts(String processingDate)
			throws DataException
	{
		String qAggrCounts;
		// Note: all batch level events must be assigned filing ID 0
		qAggrCounts = "select IPMBATCHID as ipmBatchId, " +
				" 0 as IPMFILINFID, " +
				" 0 as IPMAPPID, " +
				" 0 as IPMINPUTID, " +
				" null as IPMSTATUS, " +
				" null as IPMSTATUSDATE, " +
				" sum(IPMDOCCOUNT) as ipmDocCount, " +
				" sum(IPMDOCSCREATED) as ipmDocsCreated, " +
				" sum(IPMDOCSFAILED) as ipmDocsFailed, " +
				" sum(IPMSCCREATED) as ipmScCreated, " +
				" sum(IPMSCFAILED) as ipmScFailed, " +
				" sum(IPMANNOTCREATED) as ipmAnnotCreated, " +
				" sum(IPMANNOTFAILED) as ipmAnnotFailed, " +
				" sum(IPMWFCREATED) as ipmWfCreated, " +
				" sum(IPMWFFAILED) as ipmWfFailed, " +
				" sum(IPMWFPEND)  as ipmWfPend " +
				"from IPMRECONEVENTS " +
				"where IPMSTATUSDATE < " + processingDate + " " +
				"group by IPMBATCHID";

		ResultSet rs = m_workspace.createResultSetSQL(qAggrCounts);
		DataResultSet drs = new DataResultSet();
		drs.copy(rs);
		return drs;
	}

	private Vector getNewBlankStatsRow(String batchId,
			String filingId,
			String appId,
			String inputId,
			String status,
			String statusDate)
	{
		// Six key and status columns followed by ten counters set to "0", in the same order as the
		// aggregate selects.
		Vector<String> row = new Vector<String>(14);
		row.add(batchId);
		row.add(filingId);
		row.add(appId);
		row.add(inputId);
		row.add(status);
		row.add(statusDate);
		// counters initialization
		row.add("0");
		row.add("0");
		row.add("0");
		row.add("0");
		row.add("0");
		row.add("0");
		row.add("0");
		row.add("0");
		row.add("0");
		row.add("0");
		return row;
	}

	/**
	 * Applies the latest audit status of every not yet aggregated batch and filing
	 * to the aggregated rows, adding new rows for batches or filings that have no
	 * counters yet.
	 * The batch status is the latest audited status unless BATCH_ARCHIVE_FAIL has
	 * been seen for the batch.
	 * @param batchResultSet
	 * @param filingResultSet
	 * @throws DataException 
	 */
	private void calculateStatus(DataResultSet batchResultSet,
			DataResultSet filingResultSet)
			throws DataException
	{
		// Builds a quoted, comma-separated list of batches that have audits not yet aggregated,
		// for example 'B1','B2'.
		String qSelectBatchIds = "select IPMBATCHID, count(*) from IPMRECONAUDIT where IPMAGGR=0 group by IPMBATCHID";
		ResultSet batchIdsResultSet = m_workspace.createResultSetSQL(qSelectBatchIds);
		StringBuilder batchIds = new StringBuilder();
		while (batchIdsResultSet.isRowPresent())
		{
			String batchId = batchIdsResultSet.getStringValueByName("ipmBatchId");
			batchIds.append("'").append(escapeSqlString(batchId)).append("'");
			batchIdsResultSet.next();
			if (batchIdsResultSet.isRowPresent())
			{
				batchIds.append(",");
			}
		}
		if (batchIds.length() == 0)
		{
			return;
		}
		// The subquery keeps, for each batch and filing, only the audit with the latest status
		// date; ascending order makes later statuses overwrite earlier ones in the loop.
		String qSelectAuditsFormat = "select IPMBATCHID, IPMFILINGID, IPMAPPID, "
				+ "IPMINPUTID, IPMSTATUS, IPMSTATUSDATE "
				+ "from IPMRECONAUDIT ira1 "
				+ "where IPMBATCHID in (%s) and "
				+ "IPMSTATUSDATE = (select max(IPMSTATUSDATE) from IPMRECONAUDIT ira2 "
				+ "where ira1.IPMBATCHID=ira2.IPMBATCHID "
				+ "and ira1.IPMFILINGID=ira2.IPMFILINGID) "
				+ "order by IPMSTATUSDATE";
		String qSelectAudits = String.format(qSelectAuditsFormat, batchIds.toString());
		ResultSet batchAuditsResultSet = m_workspace.createResultSetSQL(qSelectAudits);
		
		// Indexes on the batch column and the filing column so findRow can look rows up by those
		// columns.
		batchResultSet.createIndex(null, new int[] { 0 });
		filingResultSet.createIndex(null, new int[] { 1 });
		while (batchAuditsResultSet.isRowPresent())
		{
			String batchId = batchAuditsResultSet.getStringValueByName("ipmBatchId");
			String filingId = batchAuditsResultSet.getStringValueByName("ipmFilingId");
			String appId = batchAuditsResultSet.getStringValueByName("ipmAppId");
			String inputId = batchAuditsResultSet.getStringValueByName("ipmInputId");
			String status = batchAuditsResultSet.getStringValueByName("ipmStatus");
			String statusDate = batchAuditsResultSet.getStringValueByName("ipmStatusDate");
			
			// Audits with filing 0 are batch-level and only update the batch row below.
			if (false == filingId.equals("0"))
			{
				List filingRow = filingResultSet.findRow(1, filingId, 0, 0);
				if (null != filingRow)
				{
					filingRow.set(4, status);
					filingRow.set(5, statusDate);
				}
				else
				{
					Vector newfilingRow = getNewBlankStatsRow(
							batchId,
							filingId, appId, inputId,
							status,
							statusDate);
					filingResultSet.addRow(newfilingRow);
				}
			}
			
			List batchRow = batchResultSet.findRow(0, batchId, 0, 0);
			if (null != batchRow)
			{
				String currentBatchStatus = (String) batchRow.get(4);
				// BATCH_ARCHIVE_FAIL is sticky: if a batch row already has it and a later audit
				// says, say, BATCH_DONE, the row keeps BATCH_ARCHIVE_FAIL.
				if ("BATCH_ARCHIVE_FAIL".equalsIgnoreCase(currentBatchStatus)
						|| status.equalsIgnoreCase("BATCH_ARCHIVE_FAIL"))
				{
					status = "BATCH_ARCHIVE_FAIL";
				}
				batchRow.set(4, status);
				batchRow.set(5, statusDate);
			}
			else
			{
				Vector newbatchRow = getNewBlankStatsRow(
						batchId,
						"0", "0", "0",
						status, statusDate);
				batchResultSet.addRow(newbatchRow);
				// The index is rebuilt so later audits of the same batch find the row just added
				// instead of adding a duplicate.
				batchResultSet.createIndex(null, new int[] { 0 });
			}
			
			batchAuditsResultSet.next();
		}
	}
	
	/**
	 * Performes merge adding aggregated rows to STATS table.
	 * 
	 * Each row is inserted; if the insert violates an integrity constraint the
	 * existing row is updated instead, incrementing counters by aggregated values
	 * and overriding the status with the new values.
	 * @throws DataException 
	 */
	private void mergeAggregateCountsToStats(ResultSet rs) throws DataException
	{
		// Rewinds so every row is merged whatever the cursor position left by earlier processing.
		rs.first();
		while (rs.isRowPresent())
		{
			try
			{
				String iReconStats = getInsertOrUpdateSQL(rs, true);
				m_workspace.executeSQL(iReconStats);
			}
			catch (DataException e)
			{
				// Only a constraint violation, meaning a row with this key exists, switches to the
				// update; any other failure is rethrown and ends the aggregation.
				if (e.getCause() instanceof SQLIntegrityConstraintViolationException)
				{
					String uReconStats = getInsertOrUpdateSQL(rs, false);
					m_workspace.executeSQL(uReconStats);
				}
				else
				{
					throw e;
				}
			}
			rs.next();
		}
	}

	private String getInsertOrUpdateSQL(ResultSet rs, boolean insert)
	{
		// Positional arguments: 1 is the quoted batch ID, 2 to 14 are integer IDs and counters, 15
		// and 16 are the optional status column names and values, and 17 is the update's status
		// assignments.
		String iReconStatsFormat =
				"insert into IPMRECONSTATS (IPMBATCHID, IPMFILINGID, IPMAPPID, " +
						"IPMINPUTID," +
						"IPMDOCCOUNT, IPMDOCSCREATED, IPMDOCSFAILED, " +
						"IPMSCCREATED, IPMSCFAILED, " +
						"IPMANNOTCREATED, IPMANNOTFAILED, IPMWFCREATED, " +
						"IPMWFFAILED, IPMWFPEND %15$s) " +
						"VALUES ('%1$s', %2$d, %3$d, " +
						"%4$d, %5$d, %6$d, %7$d, %8$d, %9$d, " +
						"%10$d, %11$d, %12$d, %13$d, %14$d %16$s)";
		// Counters are added to the stored values, so a stored IPMDOCCOUNT of 5 merged with an
		// aggregated 3 becomes 8.
		String uReconStatsFormat =
				"update IPMRECONSTATS set " +
						"IPMDOCCOUNT=IPMDOCCOUNT+%5$d, " +
						"IPMDOCSCREATED=IPMDOCSCREATED+%6$d, " +
						"IPMDOCSFAILED=IPMDOCSFAILED+%7$d, " +
						"IPMSCCREATED=IPMSCCREATED+%8$d, " +
						"IPMSCFAILED=IPMSCFAILED+%9$d, " +
						"IPMANNOTCREATED=IPMANNOTCREATED+%10$d, " +
						"IPMANNOTFAILED=IPMANNOTFAILED+%11$d, " +
						"IPMWFCREATED=IPMWFCREATED+%12$d, " +
						"IPMWFFAILED=IPMWFFAILED+%13$d, " +
						"IPMWFPEND=IPMWFPEND+%14$d %17$s" +
						"where IPMBATCHID='%1$s' and IPMFILINGID=%2$d";
		String sqlFormat = insert ? iReconStatsFormat : uReconStatsFormat;

		String ipmStatusInsertLabels = "";
		String ipmStatusInsertValue = "";
		String ipmStatusUpdateSets = "";
		String ipmStatus = rs.getStringValueByName("ipmStatus");
		// When the row has no status, the three fragments stay empty and the stored status and
		// date are left unchanged.
		if (null != ipmStatus)
		{
			Date ipmStatusDate = rs.getDateValueByName("ipmStatusDate");
			String ipmStatusDateStr = LocaleUtils.formatODBC(ipmStatusDate);
			ipmStatusInsertLabels = ", IPMSTATUS, IPMSTATUSDATE";
			ipmStatusInsertValue = ("," + "'" + escapeSqlString(ipmStatus) + "'" + "," +
					ipmStatusDateStr);
			ipmStatusUpdateSets =
					(", IPMSTATUS='" + escapeSqlString(ipmStatus) + "', " +
							"IPMSTATUSDATE=" + ipmStatusDateStr + " ");
		}

		// Missing numeric values become 0 through getIntegerFromRS.
		return String.format(sqlFormat,
				escapeSqlString(rs.getStringValueByName("ipmBatchId")),
				getIntegerFromRS(rs, "ipmFilingId"),
				getIntegerFromRS(rs, "ipmAppId"),
				getIntegerFromRS(rs, "ipmInputId"),
				getIntegerFromRS(rs, "ipmDocCount"),
				getIntegerFromRS(rs, "ipmDocsCreated"),
				getIntegerFromRS(rs, "ipmDocsFailed"),
				getIntegerFromRS(rs, "ipmScCreated"),
				getIntegerFromRS(rs, "ipmScFailed"),
				getIntegerFromRS(rs, "ipmAnnotCreated"),
				getIntegerFromRS(rs, "ipmAnnotFailed"),
				getIntegerFromRS(rs, "ipmWfCreated"),
				getIntegerFromRS(rs, "ipmWfFailed"),
				getIntegerFromRS(rs, "ipmWfPend"),
				ipmStatusInsertLabels, ipmStatusInsertValue,
				ipmStatusUpdateSets);
	}

	// doubles single quotes so the value can be placed inside an SQL string literal
	private static String escapeSqlString(String value)
	{
		if (null == value)
		{
			// A null input gives null, which String.format renders as the text null.
			return null;
		}
		return value.replace("'", "''");
	}

	private int getIntegerFromRS(ResultSet rs, String valueName)
	{
		int value = 0;
		String valueStr = rs.getStringValueByName(valueName);
		if (null != valueStr)
		{
			// Null gives 0; a non-numeric string makes Integer.valueOf throw
			// NumberFormatException.
			value = Integer.valueOf(valueStr);
		}
		return value;
	}

	/**
	 * Builds the statement deleting aggregated events from the reconciliation table;
	 * the statement is not executed.
	 * @param processingDate 
	 * @throws DataException 
	 */
	private void deleteAggregatedEvent(String processingDate) throws DataException
	{
		// Uses the same strict less-than cutoff as the aggregate selects.
		String dDeleteAggregatedEvent = "delete IPMRECONEVENTS " +
				"where IPMSTATUSDATE < " + processingDate;
	}

	/**
	 * Builds the statement flagging old enough audits as aggregated;
	 * the statement is not executed.
	 * @param processingDate 
	 * @throws DataException 
	 */
	private void processAuditEvents(String processingDate) throws DataException
	{
		// Uses the same strict less-than cutoff as the event selects.
		String uUpdateAuditsAggregated = "update IPMRECONAUDIT set IPMAGGR=1 " +
				"where IPMSTATUSDATE < " + processingDate;
	}

	/**
	 * Provides the release information of this source file.
	 *
	 * @return String with release info and revision
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 120175 $"; //NOTRANS
	} // END: idcVersionInfo
} // END: IpmReconService
