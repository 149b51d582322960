/*
 * Tracks job counters and a bounded table of recent jobs for a conversion agent, and reports them
 * as DataBinder values. startJob and finishJob keep counts per conversion state. appendAuditJob
 * adds a row per job with its conversion time, and finishAuditJob later fills in that row's pickup
 * time and IBR time. The build methods turn these into a binder with cumulative and moving-average
 * seconds per job, and the delta variant also moves the "previous audit" baseline. Counters are
 * guarded by one static lock and the job table by another, so the locks are shared by all
 * instances.
 */
package cymevik.agent;

import cymevik.queue.ConversionJobsManager;
import cymevik.queue.QueueData;

import zendatra.common.FileUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.IdcManagerBase;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcVector;

import java.math.BigDecimal;
import java.util.List;
import java.util.Properties;

/**
 * This class collects the IBR system counters and builds up an auditing data binder
 */
public class AgentAuditInfo
{

	public int m_numCurJobs;
	public int m_numTotalCompletedJobs;
	/**
	 * Sum of CalcConversionTime in milliseconds over every row that had both start and finish
	 * times.
	 */
	public long m_totConversionTime;
	public long m_totalIBRTime; // time from accepting the job to picking it up
	/**
	 * Each counter array is indexed by the three constants below. This class writes only the
	 * current slot and the previous-audit slot.
	 */
	public int[] m_numSuccessJobs = { 0, 0, 0 };
	public int[] m_numFailedJobs = { 0, 0, 0 };
	public int[] m_numPassThruJobs = { 0, 0, 0 };
	public int[] m_numIncompleteJobs = { 0, 0, 0 };

	public static final int F_CUR_INDX = 0;
	public static final int F_PREV_INDX = 1;
	public static final int F_PREV_AUDIT_INDX = 2;

	/** Cache of complete jobs */
	protected DataResultSet m_completedJobs;
	/** Maximum number of rows in the m_completedJobs result set */
	protected int m_maxAuditRows;
	/** Audit fields for managing job data */
	protected List m_auditFields;

	/**
	 * Source of the pre- and post-converter queue count arrays used in reports.
	 */
	protected QueueData m_queueData;

	/**
	 * Time of the last delta report; 0 means no delta report has been built yet.
	 */
	protected long m_lastAuditReportTs;

	// special indices into our results lists
	protected int m_timeAcceptedIndx;
	/**
	 * Column positions are looked up once in the constructor. If a column is missing, that
	 * position and those after it stay 0.
	 */
	protected int m_timeConversionStartIndx;
	protected int m_timeConversionFinishIndx;
	protected int m_timePickedupIndx;
	protected int m_calcIbrTimeIndx;
	protected int m_calcConversionTimeIndx;
	/**
	 * Static locks, so every instance shares them even though the fields they guard are per
	 * instance.
	 */
	static final protected Object m_countersSyncObj = new Object();
	static final protected Object m_auditResourceSyncObj = new Object();

	/**
	 * Initialize the counters and the audit result set
	 */
	public AgentAuditInfo(QueueData queueData)
	{
		m_queueData = queueData;
		m_auditFields = new IdcVector();
                // Columns are the ibrJobKey values of RequiredJobKeys followed by those of
                // AuditJobKeys, in table order. findRow in finishAuditJob relies on the job ID
                // being the first column.
                getFieldsFromTable("RequiredJobKeys");
                getFieldsFromTable("AuditJobKeys");

		m_completedJobs = new DataResultSet(m_auditFields);
		// Defaults to 25 rows when MaxJobsToAudit is not set.
		m_maxAuditRows = SharedObjects.getEnvironmentInt("MaxJobsToAudit",
			25);
		m_lastAuditReportTs = 0;

		try
		{
			// getIndexMustExist throws DataException for an absent column. The catch below only
			// logs it, so the remaining positions stay at 0.
			m_timeAcceptedIndx = ResultSetUtils
				.getIndexMustExist(m_completedJobs,
					"TimeAccepted");
			m_timeConversionStartIndx = ResultSetUtils
				.getIndexMustExist(m_completedJobs,
					"TimeConversionStart");
			m_timeConversionFinishIndx = ResultSetUtils
				.getIndexMustExist(m_completedJobs,
					"TimeConversionFinish");
			m_timePickedupIndx = ResultSetUtils.getIndexMustExist(
				m_completedJobs, "TimePickedup");
			m_calcIbrTimeIndx = ResultSetUtils.getIndexMustExist(
				m_completedJobs, "CalcIbrTime");
			m_calcConversionTimeIndx = ResultSetUtils
				.getIndexMustExist(m_completedJobs,
					"CalcConversionTime");
		} catch (DataException notlikely)
		{
			// these fields should exist
			Report.debug(null, null, notlikely);
		}
	}

	protected void getFieldsFromTable(String tbl)
	{
		// A key listed in both tables is added as a column twice.
		DataResultSet jobKeys = SharedObjects.getTable(tbl);
		jobKeys.first();
		while (jobKeys.isRowPresent())
		{
			String key = jobKeys.getStringValueByName("ibrJobKey");
			m_auditFields.add(key);
			jobKeys.next();
		}
	}

	public void startJob()
	{
		// The global count in ConversionJobsManager is updated outside this lock.
		ConversionJobsManager.addJobCount();
		synchronized (m_countersSyncObj)
		{
			m_numCurJobs += 1;
		}
	}

	public void finishJob(Properties jprops)
	{
		ConversionJobsManager.removeJobCount();
		synchronized (m_countersSyncObj)
		{
			m_numCurJobs -= 1;
			m_numTotalCompletedJobs += 1;

			String dConversionState = jprops
				.getProperty("dConversionState");
			// dConversionState must be present, because a null value throws NullPointerException
			// here. Any state other than these four still counts toward total completed jobs but
			// toward no state counter.
			if (dConversionState.equalsIgnoreCase("Converted"))
			{
				m_numSuccessJobs[F_CUR_INDX] += 1;
			} else if (dConversionState.equalsIgnoreCase("Failed"))
			{
				m_numFailedJobs[F_CUR_INDX] += 1;
			} else if (dConversionState.equalsIgnoreCase("PassThru"))
			{
				m_numPassThruJobs[F_CUR_INDX] += 1;
			} else if (dConversionState.equalsIgnoreCase("Incomplete"))
			{
				m_numIncompleteJobs[F_CUR_INDX] += 1;
			}
		}
	}

	/**
	 * Annotate the job with dependent information and append to the audit
	 * result. Called when the job is first picked up by the IBR. Time picked
	 * up is not known yet and is set to -1
	 * 
	 * @param jprops
	 *            the IBR job properties
	 */
	public void appendAuditJob(Properties jprops)
	{

		// The caller's properties are changed, since TimePickedup is written into them.
		synchronized (m_auditResourceSyncObj)
		{
			// initial state is -1 until computed
			jprops.put("TimePickedup", "-1");

			// loop through the columns we care
			// copy them to our list

			int numFlds = m_auditFields.size();
			List<String> row = new IdcVector(numFlds);
			for (int i = 0; i < numFlds; ++i)
			{
				String key = (String) m_auditFields.get(i);
				// Calc columns start as "-1" placeholders because they are computed, and keys
				// missing from jprops become empty strings.
				String val = "-1";
				// calculated from other fields
				if (!key.startsWith("Calc"))
				{
					val = jprops.getProperty(key);
				}
				if (val == null)
				{
					val = "";
				}
				row.add(val);
			}

			String timeValue = row.get(m_timeConversionStartIndx);
			boolean isUpdate = true;
			// compute conversion time
			if (timeValue != null && timeValue.length() > 0)
			{
				// Conversion time is computed only when both start and finish are non-empty;
				// non-numeric text throws NumberFormatException. For example, a start of 1000 and
				// a finish of 4500 give "3500", which is also added to the running total.
				long tConvStart = Long.parseLong(timeValue);

				timeValue = row.get(m_timeConversionFinishIndx);
				if (timeValue != null && timeValue.length() > 0)
				{
					long tConverted = Long.parseLong(timeValue);
					long calcConvTime = tConverted - tConvStart;
					m_totConversionTime += calcConvTime;
					row.set(m_calcConversionTimeIndx, calcConvTime + "");
					isUpdate = false;
				}
			}
			if (isUpdate)
			{
				row.set(m_calcConversionTimeIndx, "N/A");
			}

			m_completedJobs.addRowWithList(row);
			int numConverted = m_completedJobs.getNumRows();
			// drop the oldest row once over the limit
			if (numConverted > m_maxAuditRows)
			{
				m_completedJobs.deleteRow(0);
			}
		}
	}

	/**
	 * Mark the finish time and update the audit. Called when the job is
	 * completely finished convert step
	 * 
	 * @param dConvJobID
	 *            the ID to locate the correct job
	 */
	public void finishAuditJob(String dConvJobID)
	{
		synchronized (m_auditResourceSyncObj)
		{
			// Searches column 0, the job ID column, for the matching row. Jobs already trimmed
			// from the table are not found and add nothing to m_totalIBRTime.
			List<String> row = m_completedJobs.findRow(F_CUR_INDX,
				dConvJobID, 0, 2);
			if (row != null)
			{
				try
				{
					// set the pickup time
					String timeValue = row
						.get(m_timeAcceptedIndx);
					// IBR time is now minus TimeAccepted; accepted at 10000 with now at 12500
					// gives 2500 ms. An empty or non-numeric TimeAccepted throws
					// NumberFormatException, which the DataException catch does not handle.
					long tAccepted = Long.parseLong(timeValue);
					long tPickedup = System.currentTimeMillis();
					long calcIbrTime = tPickedup - tAccepted;
					m_totalIBRTime += calcIbrTime;

					// update the result set with the new data
					m_completedJobs.setCurrentValue(
						m_timePickedupIndx, tPickedup + "");
					m_completedJobs.setCurrentValue(
						m_calcIbrTimeIndx, calcIbrTime + "");

				} catch (DataException notlikely)
				{
					// should exist
					Report.debug(null, null, notlikely);
				}
			}
		}
	}

	/**
	 * Copy the audit result set. Make a copy to avoid current processing issues
	 * 
	 * @return a copy of the audit result set
	 */
	public DataResultSet getCopyAuditRs()
	{
		synchronized (m_auditResourceSyncObj)
		{
			DataResultSet rset = new DataResultSet();
			rset.copy(m_completedJobs);
			return rset;
		}
	}

	/**
	 * Build up the audit data binder from current counters and move them to
	 * prev level
	 * 
	 * @return the binder
	 */
	public DataBinder buildCurrentAuditBinderComputeDeltas()
	{
		return buildCurrentAuditBinder(true);
	}

	/**
	 * Build a simple binder to this point in time with no calculations or
	 * changes.
	 * 
	 * @return the binder
	 */
	public DataBinder buildSimpleCurrentAuditBinder()
	{
		return buildCurrentAuditBinder(false);
	}

	protected DataBinder buildCurrentAuditBinder(boolean computeDeltas)
	{
		// load a debug audit data binder from the bin directory if one exists
		String binDir = SystemUtils.getBinDir();
		// When the bin directory holds auditBinderDebug.hda and the check returns 0, that file's
		// contents are returned instead. No counters are read, and no deltas or baselines change.
		if (FileUtils.checkFile(binDir + "/auditBinderDebug.hda",
			1) == 0)
		{
			Report.trace(null, "Loading IBR debug audit data", null);
			DataBinder dbg = new DataBinder();
			try
			{
				ResourceUtils.serializeDataBinder(binDir,
					"auditBinderDebug.hda", dbg, false, true);
			} catch (ServiceException e)
			{
				Report.debug(null, null, e);
			}
			return dbg;
		}

		long upTime = IdcManagerBase.getUpTime();

		DataBinder binder = new DataBinder();
		long curReportTs = System.currentTimeMillis();
		binder.putLocal("AuditReportTime", curReportTs + "");

		if (computeDeltas)
		{
			if (m_lastAuditReportTs > 0)
			{
				// compute in nanoseconds
				long diff = (curReportTs - m_lastAuditReportTs)
					* (1000L * 1000L);
				binder.putLocal("TimeSinceLastAgentReport", diff + "");
			} else
			{
				// The first delta report falls back to the server's uptime.
				binder.putLocal("TimeSinceLastAgentReport", upTime + "");
			}
			// Only delta builds move the baseline, so simple builds do not affect the next delta.
			m_lastAuditReportTs = curReportTs;
		}
		binder.putLocal("IBRUpTime", upTime + "");
		buildAuditBinderByField(binder, "IBRTotalJobCount",
			ConversionJobsManager.m_numTotalJobs, computeDeltas);
		buildAuditBinderByField(binder, "IBRProcessingJobCount",
			ConversionJobsManager.m_numCurJobs, computeDeltas);

		// Moving averages are computed from the copy, so the table lock is not held while the rows
		// are summed.
		DataResultSet curAuditSet = getCopyAuditRs();
		binder.addResultSet("AgentAuditData", curAuditSet);
		computeMovingAverageRate(curAuditSet, binder);

		binder.putLocal("AgentTotalJobs", m_numTotalCompletedJobs + "");
		binder.putLocal("AgentConversionRate",
			computeCummulativeConversionRate());
		binder.putLocal("AgentThroughputRate",
			computeCummulativeThroughputRate());

		buildAuditBinderByField(binder, "AgentNumPreConverterJobs",
			m_queueData.getPreConvertedQueueCounts(), computeDeltas);
		buildAuditBinderByField(binder, "AgentNumPostConverterJobs",
			m_queueData.getPostConvertedQueueCounts(), computeDeltas);

		buildAuditBinderByField(binder, "AgentNumSuccessfulJobs",
			m_numSuccessJobs, computeDeltas);
		buildAuditBinderByField(binder, "AgentNumFailedJobs",
			m_numFailedJobs, computeDeltas);
		buildAuditBinderByField(binder, "AgentNumPassthruJobs",
			m_numPassThruJobs, computeDeltas);
		buildAuditBinderByField(binder, "AgentNumIncompleteJobs",
			m_numIncompleteJobs, computeDeltas);

		return binder;
	}

	protected void buildAuditBinderByField(DataBinder binder, String key,
		int cnts[], boolean computeDeltas)
	{
		// When deltas are requested, the caller's array is updated in place. A current value of 12
		// with a previous audit of 9 gives Delta "3", and the previous audit becomes 12.
		// The current value is read once, so a count that changes meanwhile, here or in
		// ConversionJobsManager under its own lock, is reported in the next delta.
		synchronized (m_countersSyncObj)
		{
		int cur = cnts[F_CUR_INDX];
		binder.putLocal(key, cur + "");

		if (computeDeltas)
		{
			int delta = cur - cnts[F_PREV_AUDIT_INDX];
			cnts[F_PREV_AUDIT_INDX] = cur;
			binder.putLocal(key + "Delta", delta + "");
		}
		}
	}

	protected String computeCummulativeConversionRate()
	{
		return computeConversionRate(m_totConversionTime,
			m_numTotalCompletedJobs);
	}

	protected String computeCummulativeThroughputRate()
	{
		return computeConversionRate(m_totalIBRTime, m_numTotalCompletedJobs);
	}

	public void computeMovingAverageRate(DataResultSet auditSet,
		DataBinder binder)
	{
		int numItems = auditSet.getNumRows();
		long sumConvTime = 0, sumIbrTime = 0;
		// Every row's CalcIbrTime and any CalcConversionTime other than "N/A" must parse as long
		// values, or Long.parseLong throws NumberFormatException. "N/A" counts as 0.
		for (auditSet.first(); auditSet.isRowPresent(); auditSet.next())
		{
			@SuppressWarnings("unchecked")
			List<String> row = auditSet.getCurrentRowAsList();
			String convTime = row.get(m_calcConversionTimeIndx);
			long calcConvTime = "N/A".equals(convTime) ? 0 : Long.parseLong(convTime);
			sumConvTime += calcConvTime;

			String ibrTime = row.get(m_calcIbrTimeIndx);
			long calcIbrTime = Long.parseLong(ibrTime);
			sumIbrTime += calcIbrTime;

		}

		binder.putLocal("AgentMovingAuditNumJobs", numItems + "");
		binder.putLocal("AgentMovingAuditConversionRate",
			computeConversionRate(sumConvTime, numItems));
		binder.putLocal("AgentMovingAuditThroughputRate",
			computeConversionRate(sumIbrTime, numItems));
	}

	/**
	 * Milliseconds are truncated to whole seconds before dividing, so 7900 ms over 4 jobs gives 7
	 * / 4 = 1.75. Non-positive time or a job count of zero gives "0".
	 */
	protected String computeConversionRate(long time, int numJobs)
	{
		if (time > 0 && numJobs > 0)
		{
			// time is in milliseconds, so we need to do accounting for
			// whole
			// seconds
                       float rate = (float) (time / 1000L) / numJobs;
                       return floatToString(rate);
		}
		return "0";

	}

       /**
        * Double.toString uses scientific notation below 10^-3 or at 10^7 and above. Such text is
        * rewritten in plain notation.
        */
       protected String floatToString(float value)
       {
               String text = Double.toString(value);
               // Remove exponent
               int indx = text.indexOf('E');
               if (indx > -1)
               {
                       text = new BigDecimal(text).toPlainString();
               }
               return text;
       }

	public static Object idcVersionInfo(Object dummy) {
		return "releaseInfo=dev,releaseRevision=$Rev: " +
				"90708 $";
	}
}
