/*
 * Runs a conversion server's service actions: admitting, running, returning and signing off
 * conversion jobs sent by agents, plus agent administration pages. Admission uses queue load
 * figures that buildCurrentJobLoadStatus puts into m_binder and submitJobData reads through
 * isBusy. Accepted jobs are unpacked into a per-job directory and either queued
 * (submitJobForConversion) or converted at once (doConversion, then handleCurrentConversionItem,
 * then convertDocument). The return methods zip the results and set m_isSendFile, which tells
 * doResponse to stream the zip. The static m_returnedJob map, guarded by m_syncObj, records
 * recently returned jobs so one job is not handed back twice within the timeout.
 */
package cymevik.server;

import cymevik.agent.AgentData;
import cymevik.agent.AgentManager;
import cymevik.convert.ConversionDriver;
import cymevik.data.AdditionalRenditionUtils;
import cymevik.data.DocumentConversions;
import cymevik.data.RefineryHistory;
import cymevik.jms.JMSPublisher;
import cymevik.queue.ConversionJobsManager;
import cymevik.queue.QueueData;

import zendatra.common.DataStreamWrapper;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.FileMessageHeader;
import zendatra.common.FileQueue;
import zendatra.common.FileUtils;
import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Log;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.io.zip.IdcZipException;
import zendatra.io.zip.IdcZipFile;
import zendatra.refinery.RefineryUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.IdcManagerBase;
import zendatra.server.Service;
import zendatra.shared.AdditionalRenditions;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcAppendableBase;
import zendatra.util.IdcMessage;
import zendatra.util.IdcMessageUtils;
import zendatra.zip.IdcZipFunctions;
import zendatra.zip.ZipFunctions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * Each public action method reads request values from m_binder and writes its answers back into
 * m_binder as local string values or named result sets, so later actions in the same request can
 * read what earlier ones wrote.
 */
public class RefineryService extends Service
{
	/**
	 * Set only by pullConvertedWork and returnConvertedJob, which first reset it to false and set
	 * it to true once a result zip has been built; doResponse then streams that zip instead of the
	 * binder.
	 */
	protected boolean m_isSendFile = false;
	/**
	 * Full path of the result zip: the job directory plus a fresh file counter plus ".zip";
	 * packageConvertedJob writes the zip to this path, so it must be set before that call.
	 */
	protected String m_resultFilePath = null;
	protected String m_resultFileName = null;
	protected String m_resultFileFormat = null;
	/**
	 * Keys that updateConvertedHistory copies, split at the commas, into a separate property set;
	 * keys whose value is null are traced and skipped.
	 */
	protected String m_conversionKeysToTransfer = "dConvJobID,dID,dConversionState,dConvMessage,dFormat,dWebExtension,dConversion,"
		+ "RefineryConvertedFile,RefineryPrimaryConvertedPath,TimeConverted,AdditionalRenditions,ClusterNodeName,TimeAccepted,TimeConversionStart,TimeConversionFinish,dDocName,dDocTitle,dDocType,dSecurityGroup,dDocAccount";

	/**
	 * Status codes that submitJobData writes to JobAcceptStatus: ERROR for an empty conversion
	 * name, NEVER_ACCEPT for an unknown or disabled conversion, BUSY for a queue limit, and ACCEPT
	 * otherwise.
	 */
	protected final int ERROR = -1;
	protected final int NEVER_ACCEPT = 0;
	protected final int ACCEPT_CONDITIONALLY = 1;
	protected final int ACCEPT = 2;
	protected final int BUSY = 3;
	
	/**
	 * Results of isBusy, checked in this order with the first match winning: post-converted queue,
	 * then incoming queue total, then per-conversion count.
	 */
	public enum BusyStates { NOT_BUSY, POST_Q_FULL, PRE_Q_FULL, JOB_TYPE_FULL };
		
	/**
	 * Shared by all instances of the service: maps agent name + "_" + job id to the millisecond
	 * time the job was returned; every read and write goes through m_syncObj.
	 */
	protected static HashMap m_returnedJob = new HashMap();
	/**
	 * -1 means the timeout has not been read yet; it is filled on first use from
	 * ReturnedJobTimeoutInMillis, with 60000 as the default.
	 */
	protected static long m_returnedJobTimeout = -1;
	protected static Object m_syncObj = new Object();
	
	/**
	 * Per-job data file inside the job directory: rewritten when a native input path is supplied
	 * and loaded by handleCurrentConversionItem before a conversion.
	 */
	final String INCOMING_JOB_FILE_NAME = "conversiondata.hda";
	
	/**
	 * Builds the AgentStatus table, one row per agent with its name, localized status message and
	 * "1"/"0" verbose flag, then copies the outcome of the last delete attempt into the binder.
	 */
	public void getAgentStatusList() throws ServiceException, DataException
	{
		Properties agents = AgentManager.getAgentList();
		String fields[] = 
		{ 
			"curAgentName", "curStatus", "curIsVerboseLog"
		};		
		DataResultSet curAgents = new DataResultSet(fields);

		for (Enumeration e = agents.keys() ; e.hasMoreElements() ;) 
		{
			String name = (String)e.nextElement();
			AgentData adata = (AgentData)agents.get(name);
			QueueData qdata = adata.getQueueData();
			// Each call overwrites the single QueuesAreMonitored value, so after the loop it holds
			// the value for the last agent enumerated.
			computeQueueMonitorStatus(qdata);
			
			Vector statusRow = new Vector();
			statusRow.add(name);
			
			IdcMessage agentMsg = buildStatusMsg(adata);
			statusRow.add(LocaleResources.localizeMessage(null, agentMsg, this).toString());
			statusRow.add( (adata.getIsVerboseLogging()) ? "1" : "0" );
			curAgents.addRow(statusRow);
		}
		m_binder.addResultSet("AgentStatus", curAgents);
		
		// deleteAgent records its attempt in process-wide environment values; they are read here
		// and then removed, so the result appears only on the first listing after the delete.
		boolean attemptedAgentDelete = SharedObjects.getEnvValueAsBoolean("AttemptedAgentDelete", false);
		m_binder.putLocal("AttemptedAgentDelete", (attemptedAgentDelete ? "1" : "0"));
		if (attemptedAgentDelete == true)
		{
			boolean agentSuccessfullyDeleted = SharedObjects.getEnvValueAsBoolean("AgentSuccessfullyDeleted", false);
			m_binder.putLocal("AgentSuccessfullyDeleted", (agentSuccessfullyDeleted ? "1" : "0"));
			
			String attemptedAgentDeleteName = SharedObjects.getEnvironmentValue("AttemptedAgentDeleteName");
			m_binder.putLocal("AttemptedAgentDeleteName", attemptedAgentDeleteName);
			SharedObjects.removeEnvironmentValue("AttemptedAgentDelete");	
			SharedObjects.removeEnvironmentValue("AgentSuccessfullyDeleted");
			SharedObjects.removeEnvironmentValue("AttemptedAgentDeleteName");
		}
	}
	
	public void getRefineryRunningStatus()
	{
		int numCurJobs = ConversionJobsManager.getCurrentJobCount();
		m_binder.putLocal("numCurJobs", "" + numCurJobs);
			
		int numTotJobs = ConversionJobsManager.getTotalJobCount();
		m_binder.putLocal("numTotalJobs", "" + numTotJobs);
		
		long totalExec = IdcManagerBase.getUpTime();
		m_binder.putLocal("serverUpTime", "" + totalExec);
	}
	
	protected void computeQueueMonitorStatus(QueueData qdata)
	{
		m_binder.putLocal("QueuesAreMonitored", (qdata.isMonitored()) ? "1" : "0");
	}

	/**
	 * A missing "<agent>_verboseLog" field counts as false, so every agent whose checkbox is not
	 * submitted has verbose logging turned off and its options saved.
	 */
	public void configureAgents() throws ServiceException, DataException
	{		
		Properties agents = AgentManager.getAgentList();
		for (Enumeration e = agents.keys() ; e.hasMoreElements() ;) 
		{
			String curAgentName = (String)e.nextElement();
			AgentData adata = AgentManager.getAgent(curAgentName);
			
			String enableVerbose = m_binder.getAllowMissing(curAgentName + "_verboseLog");
			boolean isVerboseLog = false;
			if (enableVerbose != null)
				isVerboseLog = StringUtils.convertToBool(enableVerbose, false);
					
			adata.setVerboseLogging(isVerboseLog);
			adata.saveOptions();
		}
	}
	
	/**
	 * Sets AgentCanBeDelete to "1" before agentQueueStatus runs, because getQueueDetails lowers it
	 * to "0" when either queue has entries; the reverse order would always allow deletion. The
	 * named agent must exist, since getAgent's result is used without a null check.
	 */
	public void prepareDeleteAgent() throws ServiceException, DataException
	{
		String agentName = m_binder.get("Agent_Name");
		AgentData adata = AgentManager.getAgent(agentName);
		
		m_binder.putLocal("AgentCanBeDelete", "1");
		agentQueueStatus();
		m_binder.putLocal("LogDir", adata.getAgentLogger().getLogDir());
		m_binder.putLocal("HistoryDir", adata.getHistory().getHistoryDir());
		m_binder.putLocal("QueueDir", adata.getQueueData().getQueueDir());
		String jobRoot = DataBinder.getTemporaryDirectory() + agentName + "/";
		m_binder.putLocal("JobDirRoot", jobRoot);
	}

	/**
	 * An unknown agent leaves the binder unchanged, so no queue details or deletability flag are
	 * added for it.
	 */
	public void agentQueueStatus() throws ServiceException, DataException
	{
		String agentName = m_binder.get("Agent_Name");
		AgentData adata = AgentManager.getAgent(agentName);
		if (adata != null)
		{
			QueueData qdata = adata.getQueueData();
			computeQueueMonitorStatus(qdata);
			getQueueDetails("preconverted", qdata.getPreConvertedQueue());
			getQueueDetails("postconverted", qdata.getPostConvertedQueue());
		}
	}
	
	/**
	 * Records the attempt before checking, so the page reached through RedirectParams can report
	 * it. If deletion is refused, the redirect returns to the prepare page for the same agent.
	 */
	public void deleteAgent() throws ServiceException, DataException
	{
		String agentName = m_binder.get("Agent_Name");
		SharedObjects.putEnvironmentValue("AttemptedAgentDelete", "1");
		SharedObjects.putEnvironmentValue("AttemptedAgentDeleteName", agentName);
		
		if (canAgentBeDeleted())
		{
			boolean agentSuccessfullyDeleted = AgentManager.deleteAgent(agentName);
			SharedObjects.putEnvironmentValue("AgentSuccessfullyDeleted", "" + agentSuccessfullyDeleted);
			m_binder.putLocal("RedirectParams", "IdcService=AGENT_MANAGEMENT");
		}
		else
		{
			m_binder.putLocal("RedirectParams", "IdcService=PREPARE_DELETE_AGENT&Agent_Name=" + agentName);
		}
	}
	
	/**
	 * ForceAgentDelete overrides the queue check; otherwise AgentCanBeDelete must already be "1"
	 * in the binder, as prepareDeleteAgent and getQueueDetails leave it.
	 */
	protected boolean canAgentBeDeleted()
	{
		boolean forceDelete = DataBinderUtils.getBoolean(m_binder, "ForceAgentDelete", false);
		if (forceDelete)
			return true;
		return DataBinderUtils.getBoolean(m_binder, "AgentCanBeDelete", false);
	}
	
	/**
	 * Puts "<queue>-hasContents" as "1" when isQueueEmpty returns true. For a non-empty queue it
	 * also publishes "<queue>Docs", one row per listed message, and "<queue>-size".
	 */
	protected void getQueueDetails(String queueName, FileQueue fqueue) throws ServiceException
	{
		boolean qIsEmpty = fqueue.isQueueEmpty(queueName);
		m_binder.putLocal(queueName + "-hasContents", (qIsEmpty) ? "1" : "0");

		if (!qIsEmpty)
		{
			m_binder.putLocal("AgentCanBeDelete", "0");
			String fields[] = 
			{ 
				"dConvJobID", "dDocName", "dDocTitle", "dDocType", "dSecurityGroup", "dDocAccount", "dConversion"
			};		
			DataResultSet docsInQueue = new DataResultSet(fields);
			try
			{
				// The queue stays reserved while it is walked by index; the finally block releases
				// it even when an IOException is rethrown as a ServiceException.
				fqueue.reserve();
				// Stops at the first index with no message, or after 500000 indexes. Only messages
				// whose header state is 1 or 2 are listed; doesQueueHaveJob treats state 2 as an
				// active job.
				for (int i = 0; i < 500000; i++)
				{
					FileMessageHeader msgHeader = new FileMessageHeader();
					String msg = fqueue.getMessageByIndex(i, queueName, msgHeader, false);
					if (msg == null)
	        		{
						break;
					}
					else if ( (msgHeader.m_state == 1) || (msgHeader.m_state == 2) )
					{
						Properties props = new Properties();
						// Each message body is parsed as properties; a missing field becomes "" so
						// every row has all seven columns in order.
						StringUtils.parseProperties(props, msg);
						Vector row = new Vector(fields.length);
						for (int f = 0; f < fields.length; f++)
						{
							String key = fields[f];
							String val = props.getProperty(key);
							if (val == null)
								val = "";
							row.add(f, val);
						}
						docsInQueue.addRow(row);
					}
				}
				m_binder.addResultSet(queueName + "Docs", docsInQueue);
				// The size is the number of listed rows, so messages in other header states are
				// not counted.
				m_binder.putLocal(queueName + "-size", "" + docsInQueue.getNumRows());
			}
			catch (IOException ioexp)
			{
				Report.debug(null, null, ioexp);
				throw new ServiceException(ioexp);
			}
			finally
			{
				fqueue.release();
			}
		}
	}
	
	/**
	 * For an unknown agent only an empty CurIBRStatusMsg is set and no CURRENT_JOBS table is
	 * added.
	 */
	public void getCurrentStatus() throws ServiceException, DataException
	{
		String agentName = m_binder.get("Agent_Name");
		AgentData adata = AgentManager.getAgent(agentName);
		if (adata != null)
		{
			computeQueueMonitorStatus(adata.getQueueData());
			DataResultSet currentJobs = adata.getCurrentJobSet();
			m_binder.addResultSet("CURRENT_JOBS", currentJobs);
			
			IdcMessage statusMsg = buildStatusMsg(adata);
			m_binder.putLocal("CurIBRStatusMsg", LocaleResources.localizeMessage(null, statusMsg, this).toString());
		}
		else
			m_binder.putLocal("CurIBRStatusMsg", "");
	}
	
	/**
	 * A count of zero or less gives the waiting message; for example a count of 3 gives
	 * csNumberOfActiveJobs with argument 3.
	 */
	protected IdcMessage buildStatusMsg(AgentData adata)
	{
		int numStatus = adata.getCurrentNumStatus();
		IdcMessage statusMsg = null;
		if (numStatus <= 0)
			statusMsg = IdcMessageUtils.lc("csWaitingForContent", new Object[]{});
		else
		{
			statusMsg = IdcMessageUtils.lc("csNumberOfActiveJobs", new Object[]
			{numStatus});
		}
		return statusMsg;
	}
	
	/**
	 * Admission check for an incoming job. The rules run in order and each later rule runs only
	 * while the job is still accepted: empty conversion name gives ERROR, a name not in
	 * DocumentConversions gives NEVER_ACCEPT, an AllowedConversions row whose third column is
	 * false gives NEVER_ACCEPT, and any busy state gives BUSY. In debug mode every job is rejected
	 * with the configured status.
	 */
	public void submitJobData() throws ServiceException, DataException, IOException
	{		
		boolean isDebugRejectJob = SharedObjects.getEnvValueAsBoolean("IsDebugRejectJob", false);
		// Runs first so the identity flags and IsAgentPostConvertedQueueEmpty go back with every
		// answer, whether the job is accepted or not.
		checkForConvertedWork();

		String agentName = m_binder.getLocal("Agent_Name");
		String jobId = m_binder.getLocal("dConvJobID");
		String dConversion = m_binder.getLocal("dConversion");

		boolean acceptJob = true;
		int status = ACCEPT;
		String statusMsg = null;
		if (isDebugRejectJob)
		{
			status = SharedObjects.getEnvironmentInt("DebugRejectJobStatus", NEVER_ACCEPT);
			acceptJob = false;
			statusMsg = "IBR DEBUG MODE; Reject job status: " + status;
			Report.debug(null, statusMsg, null);
		}
		else
		{
			statusMsg = LocaleUtils.encodeMessage("csJobAcceptedByAgent", null, 
				jobId, agentName);
			
			DocumentConversions docConversions = (DocumentConversions)
				SharedObjects.getTable("DocumentConversions");
			Vector allowedRow = null;
			// The AllowedConversions row is matched on column 0 with the conversion name; column 1
			// holds the per-type limit used by isBusy and column 2 the accepting flag.
			DataResultSet allowedConversions = SharedObjects.getTable("AllowedConversions");
			if (allowedConversions != null)
				allowedRow = allowedConversions.findRow(0, dConversion);

			if (dConversion.length() == 0)
			{
				acceptJob = false;
				statusMsg = LocaleUtils.encodeMessage("csJobRejectedConversionNotKnown", 
					null, jobId, agentName);
				status = ERROR;
			}
			if (acceptJob)
			{
				Vector matchRow = docConversions.findRow(0, dConversion);
				if (matchRow == null)
				{
					acceptJob = false;
					statusMsg = LocaleUtils.encodeMessage("csJobRejectedNotDefined", 
						null, new Object[]{jobId, agentName, dConversion});
					status = NEVER_ACCEPT;
				}
			}
			// With no AllowedConversions row the conversion has no per-type restriction, and only
			// the queue limits can reject it.
			if (acceptJob && allowedRow != null)
			{
				String acceptingConversion = (String)allowedRow.elementAt(2);
				if (!StringUtils.convertToBool(acceptingConversion, false))
				{
					acceptJob = false;
					statusMsg = LocaleUtils.encodeMessage("csJobRejectedNotAccepted", 
						null, new Object[]{jobId, agentName, dConversion});
					status = NEVER_ACCEPT;
				}
			}
			if (acceptJob)
			{
				BusyStates bstate = isBusy(agentName, dConversion, allowedRow);
				if (bstate == BusyStates.POST_Q_FULL )
				{
					acceptJob = false;
					
					// The post-queue size is read again here only to put it into the rejection
					// message.
					QueueData qdata = AgentManager.getAgentsQueueData(agentName);
					int jobsInPostQueue = qdata.getCurrentPostConvertedQueueSize();

					statusMsg = LocaleUtils.encodeMessage("csJobRejectedPostConveredQueueFull", 
						null, new Object[]{jobId, agentName, jobsInPostQueue});
					
					status = BUSY;
				}
				else if (bstate == BusyStates.PRE_Q_FULL)
				{
					acceptJob = false;
					statusMsg = LocaleUtils.encodeMessage("csJobRejectedQueueFull", 
						null, jobId, agentName);
					status = BUSY;
				}
				else if (bstate == BusyStates.JOB_TYPE_FULL)
				{
					acceptJob = false;
					statusMsg = LocaleUtils.encodeMessage("csJobRejectedTooManySpecificConversion", 
						null, new Object[] {jobId, agentName, dConversion});
					status = BUSY;
				}
			}
			// Only rejections are written to the log; accepted jobs keep their acceptance message
			// in the binder.
			if (status != ACCEPT)
				Log.info(statusMsg);
		}
		m_binder.putLocal("JobAcceptStatus", status + "");
		m_binder.putLocal("JobAcceptStatusMsg", statusMsg);
		m_binder.putLocal("JobCanAccept", (acceptJob) ? "1" : "0");
		
		int busySeconds = 0;
		// A retry delay is given only for BUSY; every other status reports 0 seconds.
		if (status == BUSY)
			busySeconds = SharedObjects.getTypedEnvironmentInt("RefineryBusyTimeSeconds", 30, 24, 24);
			
		m_binder.putLocal("RefineryBusyTimeSeconds", busySeconds + "");
	}
	
	/**
	 * Checks the post-converted queue first, and only when MaxPostConvertedJobsQueued is above 0
	 * (default 1000). The incoming-queue and per-type checks run only when IsQueueLoadDataPresent
	 * is set, and they read the totals that buildCurrentJobLoadStatus writes, so that method must
	 * already have run in the same request.
	 */
	protected BusyStates isBusy(String agentName, String dConversion, Vector allowedRow) 
		throws ServiceException, DataException, IOException
	{
		int maxConvertedWaitingJobsAllowed = SharedObjects.getEnvironmentInt("MaxPostConvertedJobsQueued", 1000);
		if (maxConvertedWaitingJobsAllowed > 0)
		{
			// Creates or restarts monitoring for the agent before its queue is read, so an unseen
			// agent gets a queue instead of a null QueueData.
			checkStartAgentQueue(agentName);
			QueueData qdata = AgentManager.getAgentsQueueData(agentName);
			
			int jobsInPostQueue = qdata.getCurrentPostConvertedQueueSize();		
			// Strictly greater than the limit: with a limit of 1000, 1000 waiting jobs still pass
			// and 1001 give POST_Q_FULL.
			if (jobsInPostQueue > maxConvertedWaitingJobsAllowed)
			{
				return BusyStates.POST_Q_FULL;
			}
		}
		boolean useQLoadData = DataBinderUtils.getBoolean(m_binder, "IsQueueLoadDataPresent", false);
		if (useQLoadData)
		{
			// This is the number of jobs in the pre-converted queues
			int maxIncomingJobsAllowed = SharedObjects.getEnvironmentInt("MaxJobAllowedQueued", 0);
			if (maxIncomingJobsAllowed > 0)
			{
				String intStr = m_binder.getLocal("TotalNumInPreconvertedQueued");		
				// Compared with >=, so with a limit of 50, 50 queued jobs already give PRE_Q_FULL.
				// A missing or non-numeric value makes parseInt throw NumberFormatException.
				int numInQueue = Integer.parseInt(intStr);
				if (numInQueue >= maxIncomingJobsAllowed)
					return BusyStates.PRE_Q_FULL;
			}	
			if (allowedRow != null)
			{
				String intStr = (String)allowedRow.elementAt(1);
				// A limit of 0 or less disables the per-type check. Example: with a limit of 4, 3
				// incoming plus 1 waiting jobs of that type make 4, which gives JOB_TYPE_FULL.
				int maxConversionsAllowed = Integer.parseInt(intStr);
				if (maxConversionsAllowed > 0)
				{
					// Check to see how many incoming this agent has of same type
					DataResultSet preConvertedJobs = (DataResultSet)
						m_binder.getResultSet("TotalPreConvertedJobsByType");

					int numInPreQ = calcNumJobsInQueue(preConvertedJobs, dConversion);		
					// Check to see how many post jobs this agent has of same type
					DataResultSet postConvertedJobs = (DataResultSet)
						m_binder.getResultSet("TotalPostConvertedJobsByType");
					int numInPostQ = calcNumJobsInQueue(postConvertedJobs, dConversion);
					int numJobsOfType = numInPreQ + numInPostQ;
					if (numJobsOfType >= maxConversionsAllowed)
						return BusyStates.JOB_TYPE_FULL;
				}
			}
		}
		return BusyStates.NOT_BUSY;
	}
	
	/**
	 * Looks up the conversion in column 0 of a dConversion/dConversionCnt table and parses column
	 * 1; a missing table or row counts as 0.
	 */
	protected int calcNumJobsInQueue(DataResultSet jobsRs, String dConversion)
	{
		if (jobsRs != null)
		{
			Vector jobRow = jobsRs.findRow(0, dConversion);
			if (jobRow != null)
			{
				String intStr = (String)jobRow.elementAt(1);
				return Integer.parseInt(intStr);
			}
		}
		return 0;
	}
	
	/**
	 * An unknown agent, or one whose queues are not monitored, is added and its incoming monitor
	 * started; InitedNewAgent is set to "1" to report that.
	 */
	protected void checkStartAgentQueue(String agentName) throws ServiceException, DataException, IOException
	{
		QueueData qdata = AgentManager.getAgentsQueueData(agentName);	// will return null if agent doesn't exist
		if (qdata == null || !qdata.isMonitored())
		{
			AgentData adata = AgentManager.addAgent(agentName);
			AgentManager.startIncomingQueueMonitorEx(adata, false);
			m_binder.putLocal("InitedNewAgent", "1");
		}
	}
	
	/**
	 * Publishes queue load per agent and in total, then a busy state per agent. The first pass
	 * fills the sizes and per-type tables and collects the totals. The totals are written to the
	 * binder before the second pass because isBusy reads them from there.
	 */
	public void buildCurrentJobLoadStatus() throws DataException, ServiceException, IOException
	{
		String clusterNodeName = m_binder.getLocal("ClusterNodeName");
		if (clusterNodeName == null)
			clusterNodeName = "";
		
		// Set first so isBusy, called in the second pass, applies the incoming-queue limit too.
		m_binder.putLocal("IsQueueLoadDataPresent", "1");

		setIdentityFlags();
		DataResultSet agentSet = AgentManager.getAgentAsResultSet();
		
		Vector fldinfo = ResultSetUtils.createFieldInfo(
			new String[] { "PreConvertedQueueSize", "PostConvertedQueueSize" } , 0);
		// setCurrentValue below writes the sizes at column indexes 1 and 2, so those must be where
		// these two merged fields end up.
		agentSet.mergeFieldsWithFlags(fldinfo, 2);
				
		Hashtable totPreJobsLoad = new Hashtable();
		Hashtable totPostJobsLoad = new Hashtable();
		int	totPreConvertedQueueLoad = 0;
		int	totPostConvertedQueueLoad = 0;
		for (agentSet.first(); agentSet.isRowPresent(); agentSet.next())
		{
			String curAgent = agentSet.getStringValueByName("AgentName");
			QueueData qdata = AgentManager.getAgentsQueueData(curAgent);
			int preConvertedQSize = qdata.getCurrentPreConvertedQueueSize();
			// A negative reported size is traced and counted as 0, so it cannot lower the totals.
			if (preConvertedQSize < 0)
			{
				Report.trace("refinery", "Preconverted Queue size reported: " + preConvertedQSize + "; setting to 0", null);
				preConvertedQSize = 0;
			}
			
			totPreConvertedQueueLoad += preConvertedQSize;
			agentSet.setCurrentValue(1, preConvertedQSize + "");
			
			Hashtable preConvertedJobLoadData = qdata.getPreConverterJobLoadData();
			// Adds this agent's per-type counts into totPreJobsLoad as a side effect while it
			// builds the agent's own table.
			DataResultSet agentJobs = buildCurrentJobLoadData(preConvertedJobLoadData, totPreJobsLoad);
			if (agentJobs != null)
				m_binder.addResultSet(curAgent + "PreConvertedJobLoad", agentJobs);

			int postConvertedQSize = qdata.getCurrentPostConvertedQueueSize();
			if (postConvertedQSize < 0)
			{
				Report.trace("refinery", "Postconverted Queue size reported: " + postConvertedQSize + "; setting to 0", null);
				postConvertedQSize = 0;
			}
				
			totPostConvertedQueueLoad += postConvertedQSize;
			agentSet.setCurrentValue(2, postConvertedQSize + "");
			
			Hashtable postConvertedJobLoadData = qdata.getPostConverterJobLoadData();
			DataResultSet agentJobsWaiting = buildCurrentJobLoadData(postConvertedJobLoadData, totPostJobsLoad);
			if (agentJobsWaiting != null)
				m_binder.addResultSet(curAgent + "PostConvertedJobLoad", agentJobsWaiting);
			
			DataResultSet agentPostQueue = qdata.getTopSortedPostConvertedAsTable(clusterNodeName);
			if (agentPostQueue != null)
				m_binder.addResultSetDirect(curAgent + "PostConvertedJobs", agentPostQueue);
		}

		DataResultSet totPreConverterJobs = buildTotalQueuesJobsData(totPreJobsLoad);
		m_binder.addResultSet("TotalPreConvertedJobsByType", totPreConverterJobs);
		DataResultSet totPostConverterJobs = buildTotalQueuesJobsData(totPostJobsLoad);
		m_binder.addResultSet("TotalPostConvertedJobsByType", totPostConverterJobs);
		m_binder.putLocal("TotalNumInPreconvertedQueued", totPreConvertedQueueLoad + "");
		m_binder.putLocal("TotalNumInPostQueued", totPostConvertedQueueLoad + "");
		m_binder.addResultSet("AgentsQueuedJobs", agentSet);
		m_binder.putLocal("TotalNumAgents", agentSet.getNumRows() + "");
		
		for (agentSet.first(); agentSet.isRowPresent(); agentSet.next())
		{
			String curAgent = agentSet.getStringValueByName("AgentName");

			// Called with no conversion or allowed row, so the per-type check is skipped and only
			// BusyPostQFull or BusyPreQFull can result. It may also add an agent or start its
			// queue monitor.
			BusyStates bstate = isBusy(curAgent, null, null);
			String busyState = "BusyNot";
			if (bstate == BusyStates.POST_Q_FULL)
				busyState = "BusyPostQFull";
			else if (bstate == BusyStates.PRE_Q_FULL)
				busyState = "BusyPreQFull";
			
		   m_binder.putLocal(curAgent + "BusyState", busyState);
		}
	}
	
	/**
	 * Copies each conversion name and count string into a row and adds the count into totJobsLoad
	 * through QueueData.adjustJobLoadData; a non-numeric count throws NumberFormatException. An
	 * empty table gives an empty result set.
	 */
	protected DataResultSet buildCurrentJobLoadData(Hashtable agentJobLoadTbl, Hashtable totJobsLoad)
	{
		DataResultSet agentJobs = new DataResultSet(new String[] {"dConversion", "dConversionCnt"} );

		for (Enumeration e = agentJobLoadTbl.keys(); e.hasMoreElements(); )
		{
			String dConversion = (String)e.nextElement();
			String numConversion = (String)agentJobLoadTbl.get(dConversion);		

			Vector row = new Vector();
			row.add(dConversion);
			row.add(numConversion);
			agentJobs.addRow(row);
			
			QueueData.adjustJobLoadData(totJobsLoad, dConversion, Integer.parseInt(numConversion));
		}
		return agentJobs;
	}
	
	/**
	 * Values are cast to String, so the totals table must hold its counts as strings.
	 */
	protected DataResultSet buildTotalQueuesJobsData(Hashtable jobLoadData)
	{
		DataResultSet totJobsRS = new DataResultSet(new String[] {"dConversion", "dConversionCnt"} );

		for (Enumeration e = jobLoadData.keys(); e.hasMoreElements(); )
		{
			String dConversion = (String)e.nextElement();
			String numConversion = (String)jobLoadData.get(dConversion);
			Vector row = new Vector();
			row.add(dConversion);
			row.add(numConversion);
			totJobsRS.addRow(row);
		}
		return totJobsRS;
	}

	/**
	 * Queued submission. The agent name is checked before any path is built from it. The uploaded
	 * zip is extracted into the job directory, the native input path is recorded if one was given,
	 * and the request's local data is added to the agent's incoming queue. JobAccepted is "1" only
	 * when the agent and its queue data exist.
	 */
	public void submitJobForConversion() throws ServiceException, DataException, IOException
	{
		checkAgentName(m_binder.getAllowMissing("Agent_Name"), m_binder.getAllowMissing("dConvJobID"));
		Report.trace("refperformance", "job progress for: " + m_binder.get("dConvJobID") + " -- accepting job", null);
		// make temp directory, move zip file to temp directory, and extract files
		String zipFile = m_binder.get("ZipFile:path");					
		String tempDir = RefineryUtils.getJobDataDir(m_binder);
		
		FileUtils.checkOrCreateDirectory(tempDir, 3);				
		// RefineryUtils.m_useIdcZip chooses between the two zip libraries; both extract every
		// entry into tempDir.
		if (RefineryUtils.m_useIdcZip == false)
		{
			ZipFunctions.extractZipFiles(zipFile, tempDir);
		}
		else
		{
			IdcZipFile zip = null;
			try
			{
				zip = IdcZipFunctions.newIdcZipFile(zipFile);
				IdcZipFunctions.extractEntries(zip, tempDir, null);
			}
			catch (IdcZipException zipExp)
			{
				throw new ServiceException(zipExp);
			}
			finally
			{
				// Runs even when extraction throws, so the zip handle is finished on both paths.
				finishZip(zip);
			}
		}
		
		String nativeFile = m_binder.getAllowMissing("NativeFile:path");
		if (nativeFile != null && nativeFile.length() > 0)
		{
			String fileName = INCOMING_JOB_FILE_NAME;
			DataBinder binder = new DataBinder();
			// The first call loads the extracted job file into an empty binder and the second
			// writes it back with the native path, so InFilePath points at the supplied file and
			// convertDocument does not rebuild it.
			ResourceUtils.serializeDataBinder(tempDir, fileName, binder, false, true);
			binder.putLocal("InFilePath", nativeFile);
			binder.putLocal("InFileStoredInTempDir", "1");
			ResourceUtils.serializeDataBinder(tempDir, fileName, binder, true, true);
		}

		String agentName = m_binder.getLocal("Agent_Name");
		AgentData adata = AgentManager.addAgent(agentName);
		boolean jobAccepted = false;
		if (adata != null)
		{
			QueueData qdata = adata.getQueueData();
			if (qdata != null)
			{
				// start monitoring the agent's queues as we will enqueue data
				if (!qdata.isMonitored())
					AgentManager.startIncomingQueueMonitorEx(adata, false);
				// Monitoring is started before the job is queued so the new entry is picked up.
				qdata.addDocToConversionQueue(m_binder.getLocalData());

				// The uploaded zip is deleted only after the job is queued, and only when transfer
				// clean-up is on.
				if (RefineryUtils.m_refineryTransferCleanUp)
					FileUtils.deleteFile(zipFile);
				jobAccepted = true;
			}
		}
		// Replaces the binder's temporary-file list with an empty one before the response is
		// built.
		m_binder.m_tempFiles = new Vector();
		setIdentityFlags();
		m_binder.putLocal("JobAccepted", (jobAccepted) ? "1"  : "0");
	}

	/**
	  * Action method used to gather and populate the data necessary for a 
	  * particular conversion job and to actually initiate and persist the 
	  * conversion itself.
	  */
	public void doConversion() throws ServiceException, DataException, IOException
	{
		// The request body arrives as serialized binder text in requestData; receive parses it
		// into m_binder, so every value below comes from that text.
		String requestData = m_binder.get("requestData");
		m_binder.receive(new BufferedReader(new StringReader(requestData)));
		checkAgentName(m_binder.getAllowMissing("Agent_Name"), m_binder.getAllowMissing("dConvJobID"));

		Report.trace("refperformance", "job progress for: " + m_binder.get("dConvJobID") + " -- accepting job", null);
		// make temp directory, move zip file to temp directory, and extract files
		String tempDir = RefineryUtils.getJobDataDir(m_binder);

		FileUtils.checkOrCreateDirectory(tempDir, 3);			
		String zipFile = m_binder.get("ZipFile:path");
		if (RefineryUtils.m_useIdcZip == false)
		{
			ZipFunctions.extractZipFiles(zipFile, tempDir);
		}
		else
		{
			IdcZipFile zip = null;
			try
			{
				zip = IdcZipFunctions.newIdcZipFile(zipFile);
				IdcZipFunctions.extractEntries(zip, tempDir, null);
			}
			catch (IdcZipException zipExp)
			{
				throw new ServiceException(zipExp);
			}
			finally
			{
				finishZip(zip);
			}
		}

		String nativeFile = m_binder.getAllowMissing("NativeFile:path");
		if (nativeFile != null && nativeFile.length() > 0)
		{
			String fileName = INCOMING_JOB_FILE_NAME;
			DataBinder binder = new DataBinder();
			ResourceUtils.serializeDataBinder(tempDir, fileName, binder, false, true);
			binder.putLocal("InFilePath", nativeFile);
			binder.putLocal("InFileStoredInTempDir", "1");
			ResourceUtils.serializeDataBinder(tempDir, fileName, binder, true, true);
		}

		// Unlike submitJobForConversion, nothing is queued: the job data is loaded and converted
		// inside this request. JobAccepted is set to "1" whenever the method gets this far,
		// because convertDocument catches conversion failures itself.
		String agentName = m_binder.get("Agent_Name");		
		String docQueueDir = SharedObjects.getEnvironmentValue("QueueDir") + "jmsconversion/"; 
		// A non-empty agent name adds a subfolder: the QueueDir value + "jmsconversion/agentA/"
		// for agent agentA.
		if (agentName != null && agentName.length() > 0)
			docQueueDir = docQueueDir + agentName +"/";

		FileUtils.checkOrCreateDirectory(docQueueDir, 5);

		m_binder.putLocal("TimeAccepted", System.currentTimeMillis() + "");
		Report.trace("refperformance", "job progress for: " + m_binder.getLocal("dConvJobID") + " -- Sending For Conversion ", null);
		handleCurrentConversionItem();
		convertDocument();
		
		if (RefineryUtils.m_refineryTransferCleanUp)
			FileUtils.deleteFile(zipFile);
		
		m_binder.m_tempFiles = new Vector();
		setIdentityFlags();
		m_binder.putLocal("JobAccepted", "1");
	}

	/**
	 * Null is skipped because newIdcZipFile may throw before the variable is assigned. Errors are
	 * only traced, so they cannot replace an exception already leaving the try block.
	 */
	private void finishZip(IdcZipFile zip)
	{
		if (zip == null)
			return;
		try
		{
			zip.finish(-1);
		}
		catch (Exception e)
		{
			Report.trace(null, null, e);
		}
	}

	/**
	 * Marks the local data Failed, drops the job from the agent's current list and closes its
	 * audit entry. Any exception is traced and not rethrown, since this runs inside
	 * convertDocument's catch.
	 */
	private void endFailedJob(AgentData adata, String dConvJobID)
	{
		try
		{
			m_binder.putLocal("dConversionState", "Failed");
			adata.removeCurrentJobAndStatusMsg(dConvJobID);
			adata.m_auditInfo.finishJob(m_binder.getLocalData());
		}
		catch (Exception e)
		{
			Report.trace(null, null, e);
		}
	}

	/**
	 * Both paths are made absolute and normalized, so ".." segments are resolved before the
	 * compare. Path.startsWith compares whole name elements: /tmp/job1/out.pdf is inside
	 * /tmp/job1, but /tmp/job10/out.pdf is not. A path the platform cannot parse counts as
	 * outside.
	 */
	private boolean isInJobDir(String path, String jobDir)
	{
		try
		{
			Path dir = new File(jobDir).getAbsoluteFile().toPath().normalize();
			return new File(path).getAbsoluteFile().toPath().normalize().startsWith(dir);
		}
		catch (InvalidPathException e)
		{
			return false;
		}
	}

	/**
	 * A null or empty agent name passes. Any other name must resolve to a direct child of the
	 * temporary directory: "agentA" passes, "a/b" has parent base/a and "../x" normalizes outside
	 * the base, so both throw csDocumentDataError.
	 */
	private void checkAgentName(String agentName, String jobId) throws ServiceException
	{
		if (agentName == null || agentName.length() == 0)
			return;
		try
		{
			Path base = new File(DataBinder.getTemporaryDirectory()).getAbsoluteFile().toPath().normalize();
			Path agentDir = base.resolve(agentName).normalize();
			if (base.equals(agentDir.getParent()))
				return;
		}
		catch (InvalidPathException e)
		{
			// fall through to the error below
		}
		throw new ServiceException(null, IdcMessageUtils.lc("csDocumentDataError", 
			new Object[]{jobId, agentName}));
	}

	/**
	 * Loads conversiondata.hda from the job directory into m_binder, then requires InFile, OutFile
	 * and dConversion. A checkFile result of 0 is taken to mean the file is present; any other
	 * result, a load failure or a null value throws csDocumentDataError.
	 */
	protected void handleCurrentConversionItem() throws ServiceException, DataException
	{
		String dConvJobID = m_binder.get("dConvJobID");
		String agentName = m_binder.get("Agent_Name");
		
		String jobDir = RefineryUtils.getJobDataDir(agentName, dConvJobID);		
		if (FileUtils.checkFile(jobDir+INCOMING_JOB_FILE_NAME, true, false) == 0)
		{
			try
			{
				ResourceUtils.serializeDataBinder(jobDir, INCOMING_JOB_FILE_NAME, m_binder, false, true);
			}
			catch (Exception badLoadExp)
			{
				Report.trace("refinery", "Unable to load conversion data for job: " + dConvJobID + "; from:" + 
					jobDir + INCOMING_JOB_FILE_NAME, badLoadExp);
				throw new ServiceException(badLoadExp, IdcMessageUtils.lc("csDocumentDataError", 
					new Object[]{dConvJobID, agentName}));
			}	

			// Set after the load so a TimeAccepted value stored in the job file does not replace
			// the time this request accepted the job.
			m_binder.putLocal("TimeAccepted", System.currentTimeMillis() + "");
			// Do some sanity checks here...
			String inFileName = m_binder.get("InFile");
			String outFileName = m_binder.get("OutFile");
			String conversionType = m_binder.get("dConversion");
			if (inFileName == null || outFileName == null || conversionType == null)
			{
				throw new ServiceException(null, IdcMessageUtils.lc("csDocumentDataError", 
					new Object[]{dConvJobID, agentName}));
			}
		}
		else
		{
			Report.trace("refinery", "Unable to load conversion data for job: " + dConvJobID + "; from:" + jobDir + INCOMING_JOB_FILE_NAME, null);
			throw new ServiceException(null, IdcMessageUtils.lc("csDocumentDataError", 
				new Object[]{dConvJobID, agentName}));
		}
	}
	
	/**
	  * Runs the conversion of the current job through the conversion driver
	  * and records the resulting job data.
	  */				
	public void convertDocument() throws ServiceException, DataException
	{
		String dConvJobID = m_binder.get("dConvJobID");
		String agentName = m_binder.get("Agent_Name");		
		String jobName = "Job_" + dConvJobID + "_" + agentName;
		
		AgentData adata = AgentManager.addAgent(agentName);
		
        // Polls every 5 seconds, with no limit, until ConversionJobsManager allows another
        // concurrent job, so the request thread waits here under load.
        while (!ConversionJobsManager.canStartJob())
        {
        	SystemUtils.sleep(5000);
        	Report.trace("refinery", "Unable to start job " + jobName + " too many concurrent jobs", null);
        }
		
		adata.m_auditInfo.startJob();		
		Report.trace("refinery", "Starting Conversion Process for Job :" + jobName, null);
		
		long size = 0;
		try
		{
			// The conversion context carries the job directory, job id, agent and
			// additional-renditions table to ConversionDriver, with this service's context as its
			// parent.
			ExecutionContextAdaptor convContext = new ExecutionContextAdaptor();
			convContext.setParentContext(m_parentCxt);
			String jobDir = RefineryUtils.getJobDataDir(agentName, dConvJobID);
			convContext.setCachedObject("dataExchangePath", jobDir);
			convContext.setCachedObject("jobId", dConvJobID);		
			Properties props = m_binder.getLocalData();
			// Lower-case the in/out file names
			String inFileName = props.getProperty("InFile");
			String outFileName = props.getProperty("OutFile");
			// Both names are lower-cased before any path is built from them: "Report.DOC" becomes
			// "report.doc", and InFilePath is then the job directory plus "report.doc".
			inFileName = inFileName.toLowerCase();
			outFileName = outFileName.toLowerCase();

			props.put("InFile", inFileName);
			props.put("OutFile", outFileName);

			// enable IBR over JMS
			props.put( "EnableIBROverJMS", "1" );

			boolean inFileStoredInTempDir = DataBinderUtils.getBoolean(m_binder, "InFileStoredInTempDir", false);
			// A native file recorded by the submit step keeps its own InFilePath; otherwise the
			// input is taken from the extracted job directory.
			if (inFileStoredInTempDir == false)
				props.put("InFilePath", jobDir + inFileName);
		
			// Use a 7bit clean output file name unless the outfile already is one
			boolean forceClean = SharedObjects.getEnvValueAsBoolean("Ensure7bitFilenameForConversion", false);
			boolean outFileClean = false;
			if (!forceClean)
				outFileClean = is7bitClean(outFileName);
								
			String webFilePath = jobDir + outFileName;
			if (!outFileClean)
			{
				String outExt = FileUtils.getExtension(outFileName);
				webFilePath = jobDir + dConvJobID + "." + outExt;
			}
			
			props.put("WebFilePath", webFilePath);
			
			adata.setCurrentJobData(dConvJobID, props);
			
			Report.trace("refperformance", "job progress for: " + dConvJobID + " -- starting conversion", null);
			props.put("TimeConversionStart", System.currentTimeMillis() + "");
			Report.trace("monitor", null, "ibrJobs", new Object[]
			{ dConvJobID, m_binder.getLocal("dConversion"), "BEGIN" });
			File infile = new File((String)props.get("InFilePath"));
			if (infile.exists() == true)
			{
				// The size is used only in the monitor traces and stays 0 when the input file is
				// absent.
				size = infile.length();
			}
			Report.trace("monitor", null, "ibrJobsSize", new Object[]
			{ dConvJobID, new Long(size), "BEGIN" });
			convContext.setCachedObject("AgentData", adata);
						
			AdditionalRenditions renSet = (AdditionalRenditions) (Object) SharedObjects.getTable("AdditionalRenditions");
			convContext.setCachedObject("AdditionalRenditions", renSet);

			convContext.setCachedObject("AgentData", adata);
			ConversionDriver convDrvr = new ConversionDriver();
			convDrvr.init(props, convContext);
			ConversionJobsManager.init();
			convDrvr.mergeConversionData(m_binder);
			convDrvr.convertDocument(m_binder.getLocal("dConversion"));
			// The job leaves the agent's current list and its audit entry closes only after
			// convertDocument returns; a throw takes the catch path and endFailedJob does both
			// instead.
			adata.removeCurrentJobAndStatusMsg(dConvJobID);
			adata.m_auditInfo.finishJob(props);
			props.put("TimeConversionFinish", System.currentTimeMillis() + "");
			
			Report.trace("refperformance", "job progress for: " + dConvJobID + " -- finished conversion", null);
			Report.trace("monitor", null, "ibrJobs", new Object[]
			{ dConvJobID, m_binder.getLocal("dConversion"), "END", props.get("dConversionState") });
			Report.trace("monitor", null, "ibrJobsSize", new Object[]
			{ dConvJobID, new Long(size), "END", props.get("dConversionState") });
			// TimeConverted is not set while the server is stopping; updateConvertedHistory fills
			// it later if it is still missing.
			if (SystemUtils.m_isServerStopped == false)
			{
				IdcAppendableBase timeConverted = LocaleResources.m_utcOdbcFormat.format(
					null, new Date(), LocaleResources.UTC, 0);			
				props.put("TimeConverted", timeConverted.toString());
			}

		}
		catch (Throwable t)
		{
			Report.trace(null, null, t);
			Report.trace("monitor", null, "ibrJobs", new Object[]
			{ dConvJobID, m_binder.getLocal("dConversion"), "END", "Failed" });
			Report.trace("monitor", null, "ibrJobsSize", new Object[]
			{ dConvJobID, new Long(size), "END", "Failed" });

			adata.getAgentLogger().logError("csUnexpectedError", t);
			endFailedJob(adata, dConvJobID);
		}
	}

	/**
	 * Completes the history of a signed-off job: fills TimeConverted and TimeConversionFinish if
	 * missing, appends the full properties to the audit, releases the job's slot in
	 * ConversionJobsManager, caches the history row and deletes an input file stored in the
	 * temporary directory. Any exception is only traced, so the caller's sign-off is never
	 * interrupted.
	 */
	public void updateConvertedHistory()
	{
		try
		{
			Properties convertedProps = m_binder.getLocalData();
			String agentName = m_binder.get("Agent_Name");

			String timeConverted = convertedProps.getProperty("TimeConverted");
			if (timeConverted == null)
			{
				IdcAppendableBase tConverted = LocaleResources.m_utcOdbcFormat.format(
						null, new Date(), LocaleResources.UTC, 0);			
				convertedProps.put("TimeConverted", tConverted.toString());
			}
			
			String timeFinished = convertedProps.getProperty("TimeConversionFinish");
			if (timeFinished == null)
			{
				convertedProps.put("TimeConversionFinish", System.currentTimeMillis() + "");
			}
			
			// Create structure with only keys that should be transferred
			List<String> transferKeys = StringUtils.parseArray(m_conversionKeysToTransfer, ',', ' ');
			Properties doneProps = new Properties();
			
			for (int i = 0; i < transferKeys.size(); i++)
			{
				String key = transferKeys.get(i);
				String val = convertedProps.getProperty(key);
				
				if (val != null)
				{
					// Longer values are cut to 252 characters plus "...": a 300-character message
					// is stored as 255 characters.
					if (val.length() > 255)
						val = val.substring(0, 252) + "...";
					doneProps.put(key, val);		
				}
				else
					Report.trace("jobtransfer", "Refinery tryied to return key '" + key + "' but value was null", null);
			}
			
			AgentData adata = AgentManager.getAgent(agentName);
			adata.m_auditInfo.appendAuditJob(convertedProps);
			
			String dConvJobID = convertedProps.getProperty("dConvJobID");
			ConversionJobsManager.releaseJob(dConvJobID);
			
			RefineryHistory history = adata.getHistory();
			history.appendCached(convertedProps);
	
			boolean inFileStoredInTempDir = StringUtils.convertToBool(
				convertedProps.getProperty("InFileStoredInTempDir"), 
					false);
	
			if (inFileStoredInTempDir)
			{
				String tmpInFilePath = convertedProps.getProperty("InFilePath");
				FileUtils.deleteFile(tmpInFilePath);
			}
		}
		catch (Exception exp)
		{
			Report.trace(null, null, exp);
		}
	}
	
	/**
	  *Method is used to determine whether the parameter is seven bit clean or not.
	  */
	protected boolean is7bitClean(String str)
	{
		for (int i = 0; i < str.length(); i++)
		{
			char ch = str.charAt(i);
			if (ch < 0 || ch > 127)
				return false;
		}
		return true;
	}
	
	/**
	  * Action method which is used to determine whether any work 
	  * requested has completed.
	  */
	public void checkForConvertedWork() throws ServiceException, DataException
	{
		// IsAgentPostConvertedQueueEmpty is "1" when the agent has nothing waiting, and also when
		// the agent or its queue is unknown.
		setIdentityFlags();
		String agentName = m_binder.getLocal("Agent_Name");		
		boolean isEmptyQueue =  isQueueEmpty("postconverted", agentName);
		m_binder.putLocal("IsAgentPostConvertedQueueEmpty", (isEmptyQueue) ? "1" : "0");
	}
	
	protected void setIdentityFlags()
	{
		m_binder.putLocal("IsValidRefinery", "1");
		String id = SharedObjects.getEnvironmentValue("IDC_Name");
		m_binder.putLocal("RefineryID", id);
	}
	
	/**
	 * Always checks the agent's post-converted FileQueue; queueType only names the queue inside
	 * it, and every caller here passes "postconverted". An unknown agent or missing queue counts
	 * as empty.
	 */
	protected boolean isQueueEmpty(String queueType, String agentName) throws ServiceException
	{
		boolean isQueueEmpty = true;
		QueueData qdata = AgentManager.getAgentsQueueData(agentName);
		if (qdata != null)
		{
			FileQueue agentQueue = qdata.getPostConvertedQueue();
			if (agentQueue != null)
				isQueueEmpty = agentQueue.isQueueEmpty(queueType);
		}
		return isQueueEmpty;
	}
	
	/**
	  * Action method used to determine if converted work is complete, 
	  * and if it is, collating it and returning it to the
	  * requesting agent.
	  */
	public void pullConvertedWork() throws ServiceException, DataException, IOException
	{
		m_isSendFile = false;

		String agentName = m_binder.getLocal("Agent_Name");
		String dConvJobID = m_binder.getLocal("dConvJobID");
		
		Report.trace("refperformance", "job progress for: " + dConvJobID + " -- cs " + agentName + " pulling job", null);
		boolean isPostConvertedQueueEmpty = isQueueEmpty("postconverted", agentName);
		// A job returned within the timeout is skipped, so a repeated pull before sign-off does
		// not package it a second time.
		boolean isProcessing = isConvertedWorkReturned(agentName, dConvJobID);
		if ( (isPostConvertedQueueEmpty == false) && (isProcessing == false) )
		{	
			QueueData qdata = AgentManager.getAgentsQueueData(agentName);
			FileQueue convertedQueue = qdata.getPostConvertedQueue();
		
			FileMessageHeader msgHeader = new FileMessageHeader();
			String qMsg = convertedQueue.findMessage("postconverted", dConvJobID, false, msgHeader);
			if (qMsg != null)
			{
				Properties convertedProps = new Properties();
				StringUtils.parseProperties(convertedProps, qMsg);
				convertedProps.put("MsgID", msgHeader.m_id);
				convertedProps.put("Agent_Name", agentName);
				String dDocName = convertedProps.getProperty("dDocName");
				// The job directory is computed from the request's values before setLocalData
				// replaces the binder's local data with the queued properties.
				String jobDir = RefineryUtils.getJobDataDir(m_binder);
				String conversionState = convertedProps.getProperty("dConversionState");
				m_binder.setLocalData(convertedProps);
				// For a Failed job no zip is built, but the queued properties, including its
				// message, go back in the binder.
				if (!conversionState.equalsIgnoreCase("Failed"))
				{
					String convertedFile = convertedProps.getProperty("RefineryPrimaryConvertedPath");
					
					if (FileUtils.checkFile(convertedFile, true, false) == 0)
					{
						m_isSendFile = true;
						m_resultFileName = DataBinder.getNextFileCounter() + ".zip";
						m_resultFilePath = jobDir + m_resultFileName;
						m_resultFileFormat = "Application/zip";
						
						packageConvertedJob(convertedProps, jobDir);
						m_binder.putLocal("ConversionQueueDataMsg", "RETURNED");
					}
					else
					{
						Report.trace(null, "The post converted queue for agent: " + agentName + 
							" states that Job ID: " + dConvJobID + " conversion state is: " + conversionState +
							" but converted primary webviewable was not located at " + convertedFile, null);
											
						// A job marked converted whose primary file is missing is answered as
						// Failed, with a message naming the job and document.
						convertedProps.put("dConversionState", "Failed");
						String dMessage = LocaleUtils.encodeMessage("csJobCannotBeReturnedConvertedFileMissing", 
							null, dConvJobID, dDocName);
						convertedProps.put("dConvMessage", dMessage);
						
						String logMsg = LocaleUtils.encodeMessage("csJobCannotBeReturnedConvertedFileMissingDetails", 
							null, agentName, dConvJobID, dDocName);
						Log.error(logMsg);
					}						
				}
				// Recorded for every job found in the queue, Failed ones included, so
				// isConvertedWorkReturned holds off repeats until sign-off or timeout.
				addOrDeleteConvertedWorkReturned(agentName, dConvJobID, true);
			}
			else
			{
				Report.trace(null, "The Job ID: " + dConvJobID + "; for agent: " + agentName + 
					"; is not found in the post converted queue", null);
				String logMsg = LocaleUtils.encodeMessage("csJobCannotBeReturnedConvertedNoQueueEntry", 
					null, dConvJobID, agentName);
				Log.error(logMsg);
				m_binder.putLocal("dConversionState", "Failed");
				m_binder.putLocal("dConvMessage", logMsg);					
			}
		}

		// When no zip was built the answer is the binder itself, with ConversionQueueDataMsg set
		// to NONE.
		if (m_isSendFile == false)
		{
			setIdentityFlags();
			m_binder.putLocal("ConversionQueueDataMsg", "NONE");
		}
	}
	
	/**
	 * Sends a job's result over JMS. Properties come from the request, or from the post-converted
	 * queue when the request has no dConversionState; a job found in neither becomes Failed. A zip
	 * is built only when the primary file exists inside the job directory. The whole binder then
	 * goes out as a PROCESS_CONVERSION_RESPONSE message.
	 */
	public void returnConvertedJob() throws ServiceException, DataException, IOException
	{
		m_isSendFile = false;

		String agentName = m_binder.getLocal("Agent_Name");
		String dConvJobID = m_binder.getLocal("dConvJobID");
		
		Report.trace("refperformance", "job progress for: " + dConvJobID + " -- cs " + agentName + " pulling job", null);

		checkAgentName(agentName, dConvJobID);
		Properties convertedProps = m_binder.getLocalData();
		// a job the request only names (agent and job) is read from the agent's post-converted queue
		if (convertedProps.getProperty("dConversionState") == null && !isQueueEmpty("postconverted", agentName))
		{
			FileMessageHeader msgHeader = new FileMessageHeader();
			String qMsg = AgentManager.getAgentsQueueData(agentName).getPostConvertedQueue()
				.findMessage("postconverted", dConvJobID, false, msgHeader);
			if (qMsg != null)
			{
				StringUtils.parseProperties(convertedProps, qMsg);
				convertedProps.put("MsgID", msgHeader.m_id);
			}
		}
		// a job the queue lacks fails as PULL_CONVERTED_WORK fails it
		if (convertedProps.getProperty("dConversionState") == null)
		{
			String logMsg = LocaleUtils.encodeMessage("csJobCannotBeReturnedConvertedNoQueueEntry",
				null, dConvJobID, agentName);
			Log.error(logMsg);
			convertedProps.put("dConversionState", "Failed");
			convertedProps.put("dConvMessage", logMsg);
		}
		
		String dDocName = m_binder.get("dDocName");
		String jobDir = RefineryUtils.getJobDataDir(m_binder);
		String conversionState = convertedProps.getProperty("dConversionState");
		Report.trace("refperformance", "conversionState: " + conversionState, null);
		if (!conversionState.equalsIgnoreCase("Failed"))
		{
			String convertedFile = convertedProps.getProperty("RefineryPrimaryConvertedPath");
			Report.trace("refperformance", "convteredFile: " + convertedFile, null);
			// The file must exist and lie inside the job directory; a queued path outside it is
			// handled the same way as a missing file.
			if (FileUtils.checkFile(convertedFile, true, false) == 0 && isInJobDir(convertedFile, jobDir))
			{
				Report.trace("refperformance", "convteredFile Exists: " , null);
				m_isSendFile = true;
				m_resultFileName = DataBinder.getNextFileCounter() + ".zip";
				m_resultFilePath = jobDir + m_resultFileName;
				m_resultFileFormat = "Application/zip";
				
				packageConvertedJob(convertedProps, jobDir);
				m_binder.putLocal("ConversionQueueDataMsg", "RETURNED");
				
				// The zip path is also put in the binder, so the JMS message below carries it.
				// Because m_isSendFile stays true, doResponse also streams the zip.
				m_binder.putLocal("downloadzipfile:path", m_resultFilePath);
			}
			else
			{
				Report.trace(null, "The post converted queue for agent: " + agentName + 
					" states that Job ID: " + dConvJobID + " conversion state is: " + conversionState +
					" but converted primary webviewable was not located at " + convertedFile, null);
									
				convertedProps.put("dConversionState", "Failed");
				String dMessage = LocaleUtils.encodeMessage("csJobCannotBeReturnedConvertedFileMissing", 
					null, dConvJobID, dDocName);
				convertedProps.put("dConvMessage", dMessage);
				
				String logMsg = LocaleUtils.encodeMessage("csJobCannotBeReturnedConvertedFileMissingDetails", 
					null, agentName, dConvJobID, dDocName);
				Log.error(logMsg);
			}						
		

			// Only non-Failed jobs are recorded as returned here, including those just downgraded
			// to Failed because their file is missing.
			addOrDeleteConvertedWorkReturned(agentName, dConvJobID, true);
		}
		
		Report.trace("refperformance", "m_isSendFile: " + m_isSendFile, null);
		if (m_isSendFile == false)
		{
			setIdentityFlags();
			m_binder.putLocal("ConversionQueueDataMsg", "NONE");
		}
		
		DataBinder responseBinder = new DataBinder();
		// The response is a merged copy of m_binder with IdcService set to
		// PROCESS_CONVERSION_RESPONSE.
		responseBinder.merge(m_binder);
		responseBinder.putLocal("IdcService", "PROCESS_CONVERSION_RESPONSE");
		
    if ( SystemUtils.m_verbose )
    {
    	Report.trace("refperformance", "Invoking PROCESS_CONVERSION_RESPONSE with binder data: " + responseBinder.toString(), null);
    }
  	JMSPublisher.getInstance().sendIbrResponse(responseBinder);
		
		
	}
	
	/**
	 * True while the job's return time is within the timeout. With a timeout of 60000 and a return
	 * at time 1000, a check at 50000 gives true; a check at 70000 finds 69000 elapsed, removes the
	 * entry and gives false.
	 */
	public boolean isConvertedWorkReturned(String agentName, String docID)
	{
		if (m_returnedJobTimeout == -1)
			m_returnedJobTimeout = SharedObjects.getEnvironmentInt("ReturnedJobTimeoutInMillis", 60000);
		String key = agentName + "_" + docID;
		Long value;
		// Only the lookup is done under the lock; an expired entry is removed later by
		// addOrDeleteConvertedWorkReturned, which takes the lock again.
		synchronized (m_syncObj)
		{
			value = (Long)m_returnedJob.get(key);
		}
		long curTime = System.currentTimeMillis();
		boolean isReturned = false;
		if (value != null)
		{
			if (curTime - value.longValue() > m_returnedJobTimeout)
				addOrDeleteConvertedWorkReturned(agentName, docID, false);
			else
				isReturned = true;
		}
		return isReturned;
	}
	
	/**
	 * Adding overwrites any earlier time with the current time, which restarts the timeout;
	 * deleting a key that is absent does nothing.
	 */
	public void addOrDeleteConvertedWorkReturned(String agentName, String docID, boolean isAdd)
	{
		synchronized (m_syncObj)
		{
			String key = agentName + "_" + docID;
			Long returnedTime = (Long)m_returnedJob.get(key);
			if (isAdd)
			{
				long curTime = System.currentTimeMillis();
				m_returnedJob.put(key, new Long(curTime));
			}
			else
			{
				if (returnedTime != null)
					m_returnedJob.remove(key);
			}					
		}
	}
	
	/**
	 * Static, so it can run without a request. It drops every entry older than the timeout,
	 * removing through the iterator while holding the lock so the map stays consistent during the
	 * walk.
	 */
	public static void cleanupReturnedConvertedWorksHash()
	{
		if (m_returnedJobTimeout == -1)
			m_returnedJobTimeout = SharedObjects.getEnvironmentInt("ReturnedJobTimeoutInMillis", 60000);
		synchronized (m_syncObj)
		{
			Set keySet = m_returnedJob.keySet();
			Iterator keys = keySet.iterator();
			long curTime = System.currentTimeMillis();
			while (keys.hasNext() == true)
			{
				String key = (String)keys.next();
				Long time = (Long)m_returnedJob.get(key);
				if (curTime - time.longValue() > m_returnedJobTimeout)
					keys.remove();
			}
		}
	}

	public void signOffConvertedWork() throws ServiceException, DataException, IOException
	{
		setIdentityFlags();
		String agentName = m_binder.getLocal("Agent_Name");
		String dConvJobID = m_binder.getLocal("dConvJobID");

		// The returned marker is cleared first, so the job is no longer held off even if removing
		// it from the queue fails.
		addOrDeleteConvertedWorkReturned(agentName, dConvJobID, false);

		AgentData adata = AgentManager.getAgent(agentName);
		QueueData qdata = adata.getQueueData();
		// SuccessSignOff is "true" or "false" from this removal. The audit entry closes and the
		// job directory is deleted only when the message was actually removed.
		boolean deleted = qdata.removeMessageFromPostConverteredQueue(dConvJobID);
		m_binder.putLocal("SuccessSignOff", deleted + "");
		
		if (deleted == true)
		{
			adata.m_auditInfo.finishAuditJob(dConvJobID);
			if (RefineryUtils.m_refineryTransferCleanUp)
			{
				// Checks the agent name before it becomes part of a directory that is deleted
				// recursively.
				checkAgentName(agentName, dConvJobID);
				String dir = RefineryUtils.getJobDataDir(m_binder);
				FileUtils.deleteDirectory(new File(dir), true);
			}
			Report.trace("refperformance", "job progress for: " + dConvJobID + " -- cs " + agentName + " signed off on job", null);
		}
	}

	/**
	 * JMS sign-off. The request binder is parsed from requestData and nothing is removed from any
	 * queue, so SuccessSignOff is always "true". The job directory is deleted before
	 * updateConvertedHistory, which then records the job's properties and releases its conversion
	 * slot.
	 */
	public void signOffConvertedWorkOverJMS() throws ServiceException, DataException, IOException
	{
		String requestData = m_binder.get("requestData");
		m_binder.receive(new BufferedReader(new StringReader(requestData)));
		checkAgentName(m_binder.getAllowMissing("Agent_Name"), m_binder.getAllowMissing("dConvJobID"));
		
		setIdentityFlags();
		String agentName = m_binder.getLocal("Agent_Name");
		String dConvJobID = m_binder.getLocal("dConvJobID");

		addOrDeleteConvertedWorkReturned(agentName, dConvJobID, false);

		m_binder.putLocal("SuccessSignOff", "" + true);
		
		if (RefineryUtils.m_refineryTransferCleanUp)
		{
			String dir = RefineryUtils.getJobDataDir(m_binder);
			Report.trace( "refperformance" , "Deleting Directory : "+ dir , null );
			FileUtils.deleteDirectory(new File(dir), true);
		}
		updateConvertedHistory();
		Report.trace("refperformance", "job progress for: " + dConvJobID + " -- cs " + agentName + " signed off on job", null);
	}


	public void abortJob() throws ServiceException, DataException, IOException
	{
		// When EnableIBROverJMS is on the method returns at once and leaves the binder unchanged,
		// so SuccessAbortSignOff is not set.
		if (SharedObjects.getEnvValueAsBoolean("EnableIBROverJMS", false))
		{
			Report.trace("refinery", "ABORT_JOB not supported for conversions via JMS.", null);
			return;
		}
		setIdentityFlags();
		String agentName = m_binder.getLocal("Agent_Name");
		checkStartAgentQueue(agentName);

		String dConvJobID = m_binder.getLocal("dConvJobID");
		AgentData adata = AgentManager.getAgent(agentName);
		QueueData qdata = adata.getQueueData();
		// The job is dropped from the agent's current list whichever queue, if any, holds it.
		adata.removeCurrentJobAndStatusMsg(dConvJobID);

		// See where the job is located
		Report.trace("refinery", "Abort requested for job " + dConvJobID + " from agent " + agentName, null);
		
		String traceMsg = "Job " + dConvJobID + " was not found in either queue";
		// Starts true, so a job found in neither queue still reports SuccessAbortSignOff as
		// "true".
		boolean deleted = true;
		boolean cleanupJob = false;
		
		// doesQueueHaveJob sets IsActiveJob to "1" for a message in state 2, which the next lines
		// read, so the lookup must come first. The incoming queue is searched before the
		// post-converted one.
		boolean inPreQ = doesQueueHaveJob(dConvJobID, "preconverted", qdata.getPreConvertedQueue());
		if (inPreQ)
		{
			traceMsg = "Job " + dConvJobID + " was in " + "preconverted";
			boolean isActive = DataBinderUtils.getBoolean(m_binder, "IsActiveJob", false);
			// An active job is told to abort and its directory is left in place; an inactive one
			// is removed from the queue and its directory cleaned up.
			if (isActive)
			{
				ConversionJobsManager.abortJob(dConvJobID);
				traceMsg += " and is active -- set to abort";
			}
			else
			{
				cleanupJob = true;
			}
			deleted = qdata.removeMessageFromPreConverteredQueue(dConvJobID);
		}
		else
		{
			boolean inPostQ = doesQueueHaveJob(dConvJobID, "postconverted", qdata.getPostConvertedQueue());
			if (inPostQ)
			{
				traceMsg = "Job " + dConvJobID + " was in " + "postconverted";
				deleted = qdata.removeMessageFromPostConverteredQueue(dConvJobID);
				cleanupJob = true;
			}
		}

		if (cleanupJob && RefineryUtils.m_refineryTransferCleanUp)
		{
			checkAgentName(agentName, dConvJobID);
			String dir = RefineryUtils.getJobDataDir(m_binder);
			FileUtils.deleteDirectory(new File(dir), true);
		}

		Report.trace("refinery", traceMsg, null);		
		m_binder.putLocal("SuccessAbortSignOff", deleted + "");
	}
	
	/**
	 * Puts "<queue>-hasContents" as "1" when the queue is empty, as getQueueDetails does. An empty
	 * queue gives false without a search, and a found message in state 2 also sets IsActiveJob to
	 * "1".
	 */
	protected boolean doesQueueHaveJob(String dConvJobID, String queueName, FileQueue fqueue) throws ServiceException
	{
		boolean hasJob = false;
		boolean emptyq = fqueue.isQueueEmpty(queueName);
		m_binder.putLocal(queueName + "-hasContents", (emptyq) ? "1" : "0");
		if (!emptyq)
		{
			try
			{
				FileMessageHeader msgHeader = new FileMessageHeader();
				String msg = fqueue.findMessage(queueName, dConvJobID, false, msgHeader);
				if (msg != null)
				{
					hasJob = true;
					if (msgHeader.m_state == 2)
						m_binder.putLocal("IsActiveJob", "1");
				}
				else
				{
					hasJob = false;
				}
			}
			catch (IOException ioexp)
			{
				Report.debug(null, null, ioexp);
				throw new ServiceException(ioexp);
			}
		}
		return hasJob;
	}


	/**
	  * Helper method used to package the converted job.
	  * @param convertedProps - Collection of properties of the converted job
	  * @param jobDir         - Directory where the job actually resides.
	  * @throws ServiceException, DataException, FileNotFoundException
	  */
	protected void packageConvertedJob(Properties convertedProps, String jobDir) throws ServiceException, DataException, FileNotFoundException
	{
		DataResultSet fileSet = new DataResultSet(ZipFunctions.ZIP_FILE_COLUMNS);
		Vector row = null;
		String outFile = convertedProps.getProperty("RefineryConvertedFile");
		String webFilePath = convertedProps.getProperty("RefineryPrimaryConvertedPath");
		row = new Vector();
		row.addElement(outFile);
		row.addElement(webFilePath);
		fileSet.addRow(row);
		
		String additionalRenditions = convertedProps.getProperty("AdditionalRenditions");
		if (additionalRenditions != null && additionalRenditions.length() > 0)
		{
			// The rendition list is split at its commas; a step that produced no file is skipped
			// and gets no filename key.
			Vector rendList = StringUtils.parseArray(additionalRenditions, ',', ',');
			ExecutionContextAdaptor cxt = new ExecutionContextAdaptor();
			cxt.setCachedObject("dataExchangePath", jobDir);
			cxt.setCachedObject("currentDocProps", convertedProps);			
			AdditionalRenditionUtils rendUtils = new AdditionalRenditionUtils(cxt);
			for (int i = 0; i < rendList.size(); i++)
			{
				String renProductionStep = (String)rendList.elementAt(i);
				boolean rendConverted = rendUtils.setAdditionRenditionByProdStep(renProductionStep);
				if (rendConverted)
				{
					String rendPath = rendUtils.getRenditionFilePath();
					row = new Vector();
					String rendFileName = FileUtils.getName(rendPath);
					row.addElement(rendFileName);
					row.addElement(rendPath);
					fileSet.addRow(row);
					// Added before the manifest is written, so the manifest carries a
					// "<step>:filename" key for each packaged rendition, for example
					// "stepA:filename".
					convertedProps.put(renProductionStep + ":filename", rendFileName);
				}
			}
		}
		
		DataBinder binder = new DataBinder();
		binder.setLocalData(convertedProps);
		// Written under a unique counter name so that jobs sharing a directory do not collide, but
		// always stored in the zip as "conversion.hda".
		String manifestName = DataBinder.getNextFileCounter() + "_conversion.hda";
		ResourceUtils.serializeDataBinder(jobDir, manifestName, binder, true, false);
		row = new Vector();
		row.addElement("conversion.hda");
		row.addElement(jobDir + manifestName);
		fileSet.addRow(row);

		if (RefineryUtils.m_useIdcZip == false)
		{		
			ZipFunctions.createZipFile(m_resultFilePath, fileSet);
		}
		else
		{
			try
			{
				// Column 0 of the file set gives the entry name and column 1 the path on disk, for
				// either zip library.
				IdcZipFile zip = IdcZipFunctions.newIdcZipFile(m_resultFilePath);
				Map zipOptions = new HashMap();
				zipOptions.put("entryNameField", ZipFunctions.ZIP_FILE_COLUMNS[0]);
				zipOptions.put("filePathField", ZipFunctions.ZIP_FILE_COLUMNS[1]);
				IdcZipFunctions.addEntriesFromResultSet(zip, fileSet, zipOptions);
				zip.finish(-1);
			}
			catch (Exception zipExp)
			{
				Report.trace(null, "Error creating package for agent", zipExp);
				throw new ServiceException(zipExp);
			}
		}
		
		if (SystemUtils.m_verbose)
		{
			String agentName = convertedProps.getProperty("Agent_Name");
			IdcStringBuilder debug = new IdcStringBuilder("Transfering to agent: " + agentName + "; with attachments:");
			for (fileSet.first(); fileSet.isRowPresent(); fileSet.next())
			{
				Map<String, String> zipRow = fileSet.getCurrentRowMap();
				String file = zipRow.get(ZipFunctions.ZIP_FILE_COLUMNS[1]); 
				debug.append("\nfile in zip: " + file);
			}
				
			Report.trace("jobtransfer", debug.toString() + "\nTransfer binder:" + binder.toString(), null);
		}
	}
	
	/**
	 * Publishes the agent's cached history as HISTORY_LIST; for an unknown agent or an empty cache
	 * nothing is added.
	 */
	public void getHistory() throws ServiceException
	{
		String agentName = m_binder.getLocal("Agent_Name");
		AgentData adata = AgentManager.getAgent(agentName);
		if (adata != null)
		{
			RefineryHistory historyMgr = adata.getHistory();
			DataResultSet history = historyMgr.getCached();
			if (history != null)
				m_binder.addResultSet("HISTORY_LIST", history);
		}
	}
	
	/**
	 * Reads HISTORY_LIST from the binder, so getHistory must have run first in the request.
	 * FoundJob is set only when that table exists. It relies on findRow leaving the matched row
	 * current, since its values are then merged into local data.
	 */
	public void getJobHistory() throws ServiceException
	{
		DataResultSet history = (DataResultSet)m_binder.getResultSet("HISTORY_LIST");
		if (history != null)
		{
			String jobId = m_binder.getLocal("dConvJobID");
			Vector row = history.findRow(0, jobId);
			m_binder.putLocal("FoundJob", "0");
			if (row != null)
			{
				m_binder.putLocal("FoundJob", "1");
				DataBinder.mergeHashTables(m_binder.getLocalData(), history.getCurrentRowProps());
			}
		}
	}	
	
	public void retrieveCurrentAuditReport()
	{
		String agentName = m_binder.getLocal("Agent_Name");
		AgentData adata = AgentManager.getAgent(agentName);
		DataBinder auditBinder = adata.m_auditInfo.buildCurrentAuditBinderComputeDeltas();
		m_binder.merge(auditBinder);
	}
	  
	/**
	 * Without a result zip the normal response is sent, traced first when the service is listed in
	 * RefineryDebugTraceServices. On error the binder is sent instead of the zip, so the caller
	 * sees the error. Otherwise the zip is streamed with the name and format set when it was
	 * built.
	 */
	@Override
	public void doResponse(boolean isError, ServiceException err) throws ServiceException
	{
		if (m_isSendFile == false)
		{
			String svcName = m_binder.getLocal("IdcService");
			DataResultSet ibrServiceTrace = SharedObjects.getTable("RefineryDebugTraceServices");
			if (ibrServiceTrace.findRow(0, svcName) != null)
			{
				String agentName = m_binder.getLocal("Agent_Name");
				Report.trace("jobtransfer", "Transfering to agent: " + agentName + "; on service: " + svcName + 
					"; without attachments; binder contents:" + m_binder.toString(), null);
			}
			super.doResponse(isError, err);
			return;
		}

		if (isError)
		{
			// Send back the data binder instead of the file on error
			sendDataBinder(isError);
			return;
		}
		DataStreamWrapper streamWrapper =
			new DataStreamWrapper(m_resultFilePath, m_resultFileName, m_resultFileFormat);
		m_httpImplementor.sendStreamResponse(m_binder, streamWrapper);
	}

	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 152873 $";
	}
}
