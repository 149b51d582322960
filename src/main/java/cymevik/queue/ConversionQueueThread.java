/*
 * Runs beside a conversion and keeps its reservation in the preconverted queue alive. run loops,
 * sleeping before each renewal, until setConversionComplete is called, the reservation is lost, or
 * the server stops. init must be called before run to bind the agent's queues and the message
 * header, id and properties. After the loop, the preconverted queue is released; a completed job
 * then moves to the converted queue and history, while a lost reservation goes through jobAborted.
 */
package cymevik.queue;

import cymevik.agent.AgentData;
import cymevik.data.RefineryHistory;

import zendatra.common.FileMessageHeader;
import zendatra.common.FileQueue;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.Report;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.refinery.RefineryUtils;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcAppendableBase;

import java.io.File;
import java.util.Date;
import java.util.Properties;

/**
 ****************************************************************************
 * Keeps a job's reservation in the preconverted queue alive until the
 * conversion is done or aborted, then finishes the job.
 */
public class ConversionQueueThread implements Runnable
{
	protected AgentData m_agentData;
	protected QueueData m_docQueueData=null;
	protected FileQueue m_docPreConvertedQueue=null;
	protected FileMessageHeader m_msgHeader;
	protected String m_msgId;
	protected Properties m_msgProps;
	protected long m_lockSleep;

	/**
	 * Set from another thread through setConversionComplete and polled by the run loop.
	 */
	protected volatile boolean m_conversionDone;
	protected boolean m_isAborted;
	
	public void init(AgentData aData, String curId, FileMessageHeader curHeader, Properties curMsgProps)
	{
		m_agentData = aData;
		m_docQueueData = m_agentData.getQueueData();
		m_docPreConvertedQueue = m_docQueueData.getPreConvertedQueue();
		m_msgHeader = curHeader;
		m_msgId = curId;
		m_msgProps = curMsgProps;
		// Used as the Thread.sleep argument, so the value is milliseconds, with 5000 as the
		// default.
		m_lockSleep = SharedObjects.getTypedEnvironmentInt("BackgroundJobReservationIntervalInSeconds", 5000, 18, 24);
		m_conversionDone = false;
		m_isAborted = false;
	}
	
	public void setConversionComplete()
	{
		m_conversionDone = true;
	}
	
	public void jobAborted()
	{			
		// Nothing is recorded during shutdown, so the job's data stays where it is.
		if ( !SystemUtils.m_isServerStopped )
		{
			try 
			{
				boolean removed = ConversionJobsManager.removeJobFromAbortedMap(m_msgId);
				// History is written only if the abort mark was still present, so one abort
				// produces at most one failed entry. Without a mark the method does nothing.
				if ( removed )
				{
					m_msgProps.put("dConversionState", "Failed");
					m_msgProps.put("dConvMessage", "!csJobAborted");
					// The "---" values fill the output fields so that the history entry shows no
					// converted file.
					m_msgProps.put("dFormat", "---");
					m_msgProps.put("dWebExtension", "---");
					m_msgProps.put("RefineryConvertedFile", "---");
					m_msgProps.put("RefineryPrimaryConvertedPath", "---");

					// TimeConverted holds UTC ODBC text, while TimeConversionFinish holds epoch
					// milliseconds.
					IdcAppendableBase timeConverted = LocaleResources.m_utcOdbcFormat.format(null, new Date(), LocaleResources.UTC, 0);
					m_msgProps.put("TimeConverted", timeConverted.toString());
					m_msgProps.put("TimeConversionFinish", System.currentTimeMillis() + "");

					RefineryHistory history = m_agentData.getHistory();
					history.appendCached(m_msgProps);

					if ( RefineryUtils.m_refineryTransferCleanUp )
					{
						String dir = RefineryUtils.getJobDataDir(m_agentData.getAgentName(), m_msgId);
						FileUtils.deleteDirectory(new File(dir), true);
					}
				}
			}
			catch (Exception exp)
			{
				Report.trace(null, null, exp);
			}
		}
		else
		{
			Report.trace(null, "IBR shutting down; skipping job abort", null);
		}
	}

	public void run()
	{
		// The loop ends on server stop, on completion, or when updateCurrentLock sets m_isAborted.
		// Each pass sleeps inside updateCurrentLock, so completion is noticed within about one
		// sleep interval.
		while (!SystemUtils.m_isServerStopped && !m_conversionDone && !m_isAborted)
		{
			if ( ! m_conversionDone )
			{
				updateCurrentLock();
			}
		}
		m_docPreConvertedQueue.release();
		// On shutdown neither the transfer nor the abort handling runs.
		if ( !SystemUtils.m_isServerStopped )
		{
			if ( m_conversionDone )
			{
				transferToDoneQueue();
			}
			else if (m_isAborted )
			{
				jobAborted();
			} 
			else
			{
				Report.trace("refinery", "job is in unknown post conversion state", null);
			}
		}
	}


	protected void updateCurrentLock()
	{
		try
		{
			Thread.sleep(m_lockSleep);

			// A failed renewal may only mean the header is stale. The message is therefore found
			// again by id to get a fresh header and renewed once more, and only if that also fails
			// is the job released and marked aborted.
			if ( !m_docPreConvertedQueue.continueReservation("preconverted", m_msgHeader ) )
			{
				boolean isActive = ConversionJobsManager.isReservedJob(m_msgId);
				Report.trace("refinery", "current job: " + m_msgId + " not available in " + 
							"preconverted" + " queue; " +
							"job is converted:" + m_conversionDone + ";" +
							"job in active list: " + isActive, null); 

				// Rechecked because completion or shutdown may have happened during the sleep and
				// renewal.
				if ( !SystemUtils.m_isServerStopped && !m_conversionDone && !m_isAborted )
				{
					m_msgHeader = new FileMessageHeader();
					String msg = m_docPreConvertedQueue.findMessage("preconverted", m_msgId, true, m_msgHeader);

					boolean itemValid = false;
					if ( msg != null )
					{
						itemValid = m_docPreConvertedQueue.continueReservation("preconverted", m_msgHeader );
					}

					if ( ! itemValid )
					{
						ConversionJobsManager.releaseJob(m_msgId);
						m_isAborted = true;
					}
					Report.trace("refinery", "current document still valid in preconverted queue: " + itemValid, null);
				}
			}
		}
		catch (Exception ignore)
		{
			if (SystemUtils.m_verbose)
			{
				Report.trace(null, null, ignore);
			}
		}
	}

	protected void transferToDoneQueue()
	{
		// If the transfer throws, the history append and temp-file deletion are skipped and the
		// error is only traced.
		try
		{
			m_docQueueData.transferMsgFromPreConvertedToConvertedQueue(m_msgId, m_msgProps, false);
			RefineryHistory history = m_agentData.getHistory();
			history.appendCached(m_msgProps);

			boolean inFileStoredInTempDir = StringUtils.convertToBool(m_msgProps.getProperty("InFileStoredInTempDir"), false);
			// The input file is deleted only when InFileStoredInTempDir marks it as a temporary
			// copy.
			if ( inFileStoredInTempDir )
			{
				String tmpInFilePath = m_msgProps.getProperty("InFilePath");
				FileUtils.deleteFile(tmpInFilePath);
			}
		}
		catch (Exception exp)
		{
			Report.trace(null, null, exp);
		}
	}

    public static Object idcVersionInfo(Object idcVersion) {
            return "releaseInfo=dev,releaseRevision=$Rev: 97752 $";
    }
}
