/*
 * Runs a background loop that takes messages from an agent's pre-converted queue, loads each job's
 * conversion data file from its job directory, and hands the job to two threads: a
 * ConversionQueueThread and a daemon thread that runs the ConversionDriver. init must run before
 * startPreConvertedQueueMonitor, because starting writes into the queue context that init creates.
 * ConversionJobsManager gates concurrency in both the polling loop and startConversionThread, and
 * job IDs are reserved so a job is not picked up twice. Failed jobs move to the converted queue
 * marked Failed, and an alert is posted when the loop ends unless the stop came from
 * stopPreConvertedQueueMonitor.
 */
package cymevik.queue;

import cymevik.agent.AgentData;
import cymevik.agent.Logger;
import cymevik.convert.ConversionDriver;
import cymevik.convert.ThreadWaitManager;

import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.FileMessageHeader;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Log;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.refinery.QueueMonitor;
import zendatra.refinery.RefineryUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.alert.AlertUtils;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcAppendableBase;
import zendatra.util.IdcMessage;
import zendatra.util.IdcMessageUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

public class PreConvertedRefineryQueueMonitor extends QueueMonitor
{
	/** member references to the core classes accessed in every call */
	protected ThreadWaitManager m_wait = null;
	/**
	 * The agent's queue data, set on start; failed jobs are moved to the converted queue through
	 * it.
	 */
	protected QueueData m_docQueueData =  null;

	/**
	 * Set on start; supplies the agent name, current-job tracking and audit info that every job
	 * uses.
	 */
	protected AgentData m_agentData;
	protected Logger m_logger;
	protected ExecutionContext m_cxt = null;
	/* true if this is being stopped by the adapter internally */
	protected boolean m_isInternalStop;
	/**
	 * Job data file read in handleCurrentQueueItem; it is appended directly to the job directory
	 * string, with no separator added here.
	 */
	final String INCOMING_JOB_FILE_NAME = "conversiondata.hda";

	///////////////////////////////////////////////////////////////////////////
	// public methods
	///////////////////////////////////////////////////////////////////////////

	/**
     * called first. does general initialisation.
     */
	@Override
	public void init()
	{
		// Sets up the job manager whose canStartJob, reserveJob, isReservedJob and removeJobCount
		// calls gate and track jobs in this class.
		ConversionJobsManager.init();
		m_isExiting = false;
		// Cleared so that a later end of the polling loop posts the stop alert again, unless the
		// stop is internal.
		m_isInternalStop = false;

		m_curMsgHeader = null;
		// Lets the next start create the polling thread once; only init clears it.
		m_isBgInit = false;
		m_wait = new ThreadWaitManager();
		// Every job's conversion context uses this as its parent; dispose flips isAborting to TRUE
		// and aborts the shared wait manager.
		m_refineryQueueContext = new ExecutionContextAdaptor();
		m_refineryQueueContext.setCachedObject("isAborting", Boolean.FALSE);
		m_refineryQueueContext.setCachedObject("waitManager", m_wait);
	}

	/** stops the queue monitor and releases the pre-converted queue. */
	public void stopPreConvertedQueueMonitor()
	{
		// Set before m_isExiting so that when the loop ends, postProcessingTerminatedAlert skips
		// the AgentStopped alert.
		m_isInternalStop = true;
		m_isExiting = true;
		// Null when the monitor was never started.
		if(m_docPreConvertedQueue != null)
		{
			m_docPreConvertedQueue.release();
		}
	}

	/**
	 * starts the queue monitor used for conversions
	 *
	 * A background thread is started that processes
	 * the pre-converted queue
	 *
	 * @param agentData the agent whose queue is monitored
	 * @throws ServiceException
	 */
	public void startPreConvertedQueueMonitor(AgentData agentData) throws ServiceException
	{
		m_agentData = agentData;
		m_docQueueData = agentData.getQueueData();
		// Must be set before the thread starts, since the polling loop reads this field without a
		// null check.
		m_docPreConvertedQueue = m_docQueueData.getPreConvertedQueue();
		m_logger = agentData.getAgentLogger();

		final String qName = m_docQueueData.m_agentName;

		//make the agent data available to the queue context.
		m_refineryQueueContext.setCachedObject("AgentData", m_agentData);

		// A second start call after the thread exists only refreshes the agent fields and context
		// object.
		if(!m_isBgInit)
		{
			m_isBgInit = true;
			try
			{
				Runnable runProcessDocs = new Runnable() {
						@Override public void run() {
							monitorRefineryPreConverterQueue();
				}};
				Thread processThread = new Thread(runProcessDocs);
				// Daemon, so this thread does not keep the JVM running at shutdown.
				processThread.setDaemon(true);
				processThread.setName("MonitorPreconverterQueue[" + qName + "]");
				processThread.start();
			}
			catch (Throwable t)
			{
				m_logger.logError("csUnexpectedError", t);
				Log.errorEx2(null,null,t);
				// No loop will run to post the alert, so it is posted here after marking the
				// monitor as exiting.
				m_isExiting = true;
				postProcessingTerminatedAlert();
			}
		}
	}

	/**
	 * Polling loop on the background thread; runs until the server stops or m_isExiting is set,
	 * including when a conversion thread fails.
	 */
	public void monitorRefineryPreConverterQueue()
	{
		whileLoop:
		while(!SystemUtils.m_isServerStopped && !m_isExiting)
		{
			// Waits in five-second steps while the job limit is reached, tracing the running count
			// each time; this wait does not check m_isExiting.
			while(!ConversionJobsManager.canStartJob())
			{
				SystemUtils.sleep(5000);
				String jobCount = ConversionJobsManager.getCurrentJobCount() +"";
				Report.trace("refinery", "Not looking for more jobs; jobs currently running: " + jobCount, null);
			}
			FileMessageHeader msgHeader = new FileMessageHeader();
			String qMsg = null;
			try
			{
				// A null result means no message is ready, which leads to a rest of
				// m_queueWatchRestTime before the next poll.
				qMsg = m_docPreConvertedQueue.getFirstAvailableMessage("preconverted", true, msgHeader);
				// QUIT ONLY WHEN SERVER STOPPED OR IF THREAD ENCOUNTERS AN ERROR
				if (qMsg!=null)
				{
					Properties msgProps = parseQueueMsg(qMsg,msgHeader);
					String dConvJobID = msgProps.getProperty("dConvJobID");
					// An already reserved job is skipped without sleeping, so the loop polls again
					// at once.
					if(ConversionJobsManager.isReservedJob(dConvJobID))
					{
					  Report.trace("refperformance", "Job " + dConvJobID + " already active", null);
					  continue whileLoop;
					}
					// Reversed messages are neither reserved nor handled here.
					if (!(msgHeader.m_isReversed))
					{
						// Reserved before handling, so a later poll returning the same job ID
						// takes the continue branch.
						ConversionJobsManager.reserveJob(dConvJobID);
						handleCurrentQueueItem(msgProps, msgHeader);
					}
				}
				else
				{
					SystemUtils.sleep(m_queueWatchRestTime);
				}
				if (m_isExiting || SystemUtils.m_isServerStopped)
				{
					// EXIT WHILE LOOP CLEANLY
					break whileLoop;
				}
			}
			catch (Exception err)
			{
				// Try to recover by moving the failed job to the converted queue.
				String encodedMsg = null;
				Properties msgProps = null;
				// Any exception after a message was read, including a failed job-data load in
				// handleCurrentQueueItem, moves that message to the converted queue as Failed; the
				// log then names its document, or <unknown> when no message was read.
				if (qMsg != null)
				{
					transferUnconvertedJob(msgHeader, qMsg);
					msgProps = parseQueueMsg(qMsg, msgHeader);
				}
				Report.trace(null, "IBR cannot find job", err);
				String dDocName = "<unknown>";
				String dDocID = "<unknown>";
				if (msgProps != null)
				{
					dDocName = msgProps.getProperty("dDocName");
					dDocID = msgProps.getProperty("dDocID");
				}
				IdcMessage errMsg = IdcMessageUtils.lc("csDocumentDataErrorLog", m_agentData.getAgentName(), dDocName, dDocID);
				encodedMsg = LocaleUtils.encodeMessage(errMsg);
				m_logger.logError(encodedMsg, err);
				Log.errorEx2(encodedMsg, null, err);
			}
		}
		// Reached on every loop exit; the alert is skipped only when the stop was internal.
		postProcessingTerminatedAlert();
		Report.trace(null, "This PreConvertedQueue thread is terminating", null);
	}

	/**
	 * sends an alert notification that the agent has stopped.
	 */
	protected void postProcessingTerminatedAlert()
	{
		if(!m_isInternalStop)
		{
			try
			{
				// Posting failures are swallowed and traced only in verbose mode, so they cannot
				// end the caller.
				AlertUtils.setAlertSimple("AgentStopped",
										LocaleUtils.encodeMessage("csDocumentDataErrorAlert", null, m_agentData.getAgentName()),
										null, 2);
			}
			catch(Exception ignore)
			{
				if (SystemUtils.m_verbose)
				{
					Report.trace(null, null, ignore);
				}
			}
		}
	}

	/**
	 * @param msgHeader
	 * @param msg
	 * @return true if transfer is successful
	 */
	protected boolean transferUnconvertedJob(FileMessageHeader msgHeader,
			String msg)
	{
		// Parsed again so the properties sent to the converted queue carry dDocID from the header.
		Properties msgProps = parseQueueMsg(msg, msgHeader);
		String dConvJobID = msgProps.getProperty("dConvJobID");
		IdcAppendableBase timeConverted = LocaleResources.m_utcOdbcFormat.format(null, new Date(), LocaleResources.UTC, 0);
		msgProps.put("TimeConverted", timeConverted.toString());
		IdcMessage errMsg = IdcMessageUtils.lc("csRefineryJobRemovedFromQueue", dConvJobID);
		msgProps.put("dConvMessage", LocaleUtils.encodeMessage(errMsg));
		// The job is marked Failed with a message naming its job ID before its current-job entry
		// is cleared and removeJobCount is called.
		msgProps.put("dConversionState", "Failed");

		m_agentData.removeCurrentJobAndStatusMsg(dConvJobID);
		ConversionJobsManager.removeJobCount();
		try
		{
			// The header ID selects the message to move; an IOException is traced and reported as
			// false.
			m_docQueueData.transferMsgFromPreConvertedToConvertedQueue(msgHeader.m_id, msgProps, false);
		}
		catch(IOException badqueues)
		{
			Report.trace(null, null, badqueues);
			return false;
		}
		return true;
	}

	/**
     * disposes of all resources used in this class.
     */
    @Override
	public void dispose()
    {
		if(m_docPreConvertedQueue != null )
		{
			m_docPreConvertedQueue.release();
		}
		m_isExiting = true;
		// Each job's conversion context has this context as its parent.
		m_refineryQueueContext.setCachedObject("isAborting", Boolean.TRUE);
		if (m_wait != null)
		{
			m_wait.setAborting();
			// Called after setAborting as the last step of disposal.
			m_wait.waitFinished();
		}
    }

	/**
	 * handleCurrentQueueItem
	 * @param msgProps
	 * @param msgHeader
	 * @throws ServiceException
	 */
	protected void handleCurrentQueueItem(
			Properties msgProps,
			FileMessageHeader msgHeader) throws ServiceException {

		String dConvJobID = msgProps.getProperty("dConvJobID");
		// The directory comes from the agent name and the job ID in the queue message.
		String jobDir = RefineryUtils.getJobDataDir(m_agentData.getAgentName(), dConvJobID);
		DataBinder conversionBinder = new DataBinder();

		// A result of 0 is taken as the file being present; any other result is treated as a data
		// error.
		if (FileUtils.checkFile(jobDir + INCOMING_JOB_FILE_NAME, true, false) == 0)
		{
			try
			{
				ResourceUtils.serializeDataBinder(jobDir, INCOMING_JOB_FILE_NAME,
						conversionBinder, false, true);
			} catch (Exception badLoadExp)
			{
				Report.trace("refinery", "Unable to load conversion data for job: " + dConvJobID +
					"; from:" + jobDir + INCOMING_JOB_FILE_NAME, badLoadExp);
				// Load failures become a ServiceException so the polling loop's catch moves the
				// job to the converted queue.
				throw new ServiceException(badLoadExp, IdcMessageUtils.lc("csDocumentDataError", dConvJobID, m_agentData.getAgentName()));
			}
			//carry TimeAccepted from the queue message over into the job data.
			String stAccepted = msgProps.getProperty("TimeAccepted");
			conversionBinder.putLocal("TimeAccepted", stAccepted);
			// From here msgProps is the job file's local data, now holding TimeAccepted, not the
			// queue message.
			msgProps = conversionBinder.getLocalData();
			//Validate the HDA.
			String inFileName = msgProps.getProperty("InFile");
			String outFileName = msgProps.getProperty("OutFile");
			String conversionType = msgProps.getProperty("dConversion");
			// InFile, OutFile and dConversion are required; convertJob calls toLowerCase on the
			// first two without a null check.
			if (inFileName == null || outFileName == null
				|| conversionType == null)
			{
				throw new ServiceException(null, IdcMessageUtils.lc("csDocumentDataError", dConvJobID, m_agentData.getAgentName()));
			}
			m_curItemSuccess = true;
			startConversionThread(conversionBinder, msgHeader);
		}
		else
		{
			Report.trace("refinery", "Unable to load conversion data for job: " + dConvJobID +
				"; from:" + jobDir + INCOMING_JOB_FILE_NAME, null);
			throw new ServiceException(null, IdcMessageUtils.lc("csDocumentDataError", dConvJobID, m_agentData.getAgentName()));
		}
	}

	/**
     *
     * @param msg
     * @param msgHeader
     * @return the parsed message properties, or null if msg is null
     */
	protected Properties parseQueueMsg(String msg, FileMessageHeader msgHeader)
	{
		Properties props = null;
		if(msg != null)
		{
			props = new Properties();
			StringUtils.parseProperties(props, msg);
			// dDocID always comes from the header ID, overriding any value parsed from the message
			// text.
			props.put("dDocID", msgHeader.m_id);
			//avoid any funky NPE
			if(props.getProperty("dDocAccount") == null)
			{
				props.put("dDocAccount", "");
			}
		}
		return props;
	}

	/**
	 * @param conversionBinder
	 * @param msgHeader
	 * @throws ServiceException
	 */
	protected void startConversionThread(DataBinder conversionBinder, FileMessageHeader msgHeader) throws ServiceException
	{
		String dConvJobID = conversionBinder.getLocal("dConvJobID");
		String jobName = "Job_" + dConvJobID + "_" + m_agentData.getAgentName();
		// Checked again because time has passed since the polling loop's check; waits in
		// five-second steps.
		while(!ConversionJobsManager.canStartJob())
		{
			SystemUtils.sleep(5000);
			Report.trace("refinery", "Unable to start job " + jobName + " too many concurrent jobs", null);
		}
		// Audit start is recorded here; convertJob records the finish only when the conversion
		// returns normally.
		m_agentData.m_auditInfo.startJob();

		final DataBinder convBinder = conversionBinder;
		ConversionQueueThread queueThread = new ConversionQueueThread();
		// The queue thread gets the header and the job's local data; convertJob later calls
		// setConversionComplete or jobAborted on it.
		queueThread.init(m_agentData, msgHeader.m_id, msgHeader, convBinder.getLocalData());

		Runnable runConversion = new Runnable() {
			@Override public void run() {
				// Skips the conversion if the server stopped between scheduling and running.
				if (!SystemUtils.m_isServerStopped)
				{
					convertJob(dConvJobID, convBinder, queueThread);
				}
			}
		};

		//starting up QueueLockId thread
		Thread reserveQueueLock = new Thread(queueThread);
		reserveQueueLock.setName("QueueLockId_" + dConvJobID);
		// Unlike the conversion thread, the queue-lock thread is not marked as a daemon.
		reserveQueueLock.start();

		Thread convertThread = new Thread(runConversion);
		convertThread.setName(jobName);
		convertThread.setDaemon(true);
		convertThread.start();
	}

	/**
	 * This method holds the actual code that converts the file. It follows the
	 * common description of message format which may be met by handling the
	 * following keys defined in the configuration binder: InFile: name
	 * of input file OutFile: name of the output file and also
	 * the dConversion key used in the DAgent.
	 *
	 * @param dConvJobID
	 * @param convBinder
	 * @param queueThread
	 */
	protected void convertJob(String dConvJobID, DataBinder convBinder, ConversionQueueThread queueThread)
	{
		long size = 0;
		try
		{
			// Each job gets its own context, whose parent is the shared queue context, with
			// dataExchangePath and jobId cached for the driver.
			ExecutionContextAdaptor convContext = new ExecutionContextAdaptor();
			convContext.setParentContext(m_refineryQueueContext);
			String jobDir = RefineryUtils.getJobDataDir(m_agentData.getAgentName(), dConvJobID);
			convContext.setCachedObject("dataExchangePath", jobDir);
			convContext.setCachedObject("jobId", dConvJobID);

			// first make sure all paths and names are set
			Properties props = convBinder.getLocalData();
			// Normalize File names to lower case
			String inFileName = props.getProperty("InFile");
			String outFileName = props.getProperty("OutFile");
			// Lower-casing means an InFile of Report.DOC is looked up as report.doc.
			inFileName = inFileName.toLowerCase();
			outFileName = outFileName.toLowerCase();
			props.put("InFile", inFileName);
			props.put("OutFile", outFileName);
			// 'InFilePath' tells the conversion engine where to find the file

			boolean inFileStoredInTempDir = DataBinderUtils.getBoolean(convBinder, "InFileStoredInTempDir", false);

			// Unless the input file is stored in a temp dir, it is in the job directory.
			if (!inFileStoredInTempDir)
			{
				props.put("InFilePath", jobDir + inFileName);
			}

			// the config file may force clean filename for web file
			boolean forceClean = SharedObjects.getEnvValueAsBoolean("Ensure7bitFilenameForConversion", false);

			boolean outFileClean = false;

			// With Ensure7bitFilenameForConversion set, outFileClean stays false and the job-ID
			// file name is always used.
			if (!forceClean)
			{
				outFileClean = is7bitClean(outFileName);
			}
			String webFilePath = jobDir + outFileName;

			// Example: job 17 with OutFile café.pdf gives jobDir + 17.pdf, because é is 0xE9,
			// while out.pdf keeps jobDir + out.pdf.
			if (!outFileClean)
			{
				String outExt = FileUtils.getExtension(outFileName);
				webFilePath = jobDir + dConvJobID + '.' + outExt;
			}
			props.put("WebFilePath", webFilePath);

			// create shared properties structure for the current job
			m_agentData.setCurrentJobData(dConvJobID, props);

			Report.trace("refperformance", "job progress for: " + dConvJobID + " -- starting conversion", null);
			// Start and finish times are stored as epoch milliseconds in the shared job
			// properties.
			props.put("TimeConversionStart", (System.currentTimeMillis() + "") );
			Report.trace("monitor", null, "ibrJobs", new Object [] { dConvJobID, convBinder.getLocal("dConversion"), "BEGIN" });

			// IBR "jobs Size" monitor
			File infile = new File((String) props.get("InFilePath"));
			// Size stays 0 when the input file is absent, so the BEGIN and END size traces still
			// report.
			if (infile.exists()) {
				size = infile.length();
			}
			Report.trace("monitor", null, "ibrJobsSize", new Object [] { dConvJobID, Long.valueOf(size), "BEGIN" });

			ConversionDriver convDrvr = new ConversionDriver();
			convDrvr.init(props, convContext);

			convDrvr.mergeConversionData(convBinder);
			convDrvr.convertDocument(convBinder.getLocal("dConversion"));
			// Cleared only after convertDocument returns; a throw skips this and the audit finish.
			m_agentData.removeCurrentJobAndStatusMsg(dConvJobID);
			m_agentData.m_auditInfo.finishJob(convBinder.getLocalData());
			props.put("TimeConversionFinish", (System.currentTimeMillis() + ""));
			Report.trace("refperformance", "job progress for: " + dConvJobID + " -- finished conversion", null);
			Report.trace("monitor", null, "ibrJobs", new Object [] {dConvJobID, convBinder.getLocal("dConversion"), "END", props.get("dConversionState") });

			// IBR "jobs Size" monitor
			Report.trace("monitor", null, "ibrJobsSize", new Object [] { dConvJobID, Long.valueOf(size), "END", props.get("dConversionState") });

			// The presence of IsAborted, with any value, selects jobAborted.
			boolean isAborted = props.containsKey("IsAborted");
			// When the server has stopped, the queue thread is told neither outcome.
			if (!SystemUtils.m_isServerStopped)
			{
				IdcAppendableBase timeConverted = LocaleResources.m_utcOdbcFormat.format(null, new Date(), LocaleResources.UTC, 0);
				props.put("TimeConverted", timeConverted.toString());
				if (!isAborted)
				{
					queueThread.setConversionComplete();
				}
				else
				{
					queueThread.jobAborted();
				}
			}
		}
		catch (Throwable t)
		{
			// Any throwable traces Failed END events and sets m_isExiting, which ends the polling
			// loop after its current pass and posts the stop alert.
			Report.trace(null,null, t);
			Report.trace("monitor", null, "ibrJobs", new Object [] { dConvJobID, convBinder.getLocal("dConversion"), "END", "Failed" });
			// IBR "jobs Size" monitor
			Report.trace("monitor", null, "ibrJobsSize", new Object [] { dConvJobID, Long.valueOf(size), "END", "Failed" });
			m_logger.logError("csUnexpectedError", t);
			m_isExiting = true;
		}
	}

	/**
	 * Checks file name to see if it is 7-bit clean.
	 *
	 * @param str
	 *            the file name to check
	 * @return true if it's a 7-bit string, false if it is not
	 */
	protected boolean is7bitClean(String str)
	{
		// Example: out.pdf has every character below 0x80 and returns true; é.pdf returns false at
		// 0xE9.
		for (int i = 0; i < str.length(); i++)
		{
			char ch = str.charAt(i);
			if ((ch < 0) || (ch >= 0x80))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns a fixed release-info string; factory is not used.
	 */
	public static Object idcVersionInfo(Object factory)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 122631 $";
	}
}
