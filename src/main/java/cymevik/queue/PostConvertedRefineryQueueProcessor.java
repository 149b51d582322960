/*
 * Starts one daemon thread that keeps running until the server stops, each pass walking every
 * agent to prune stale conversion work. For each agent, it may first delete temp job directories
 * that neither the preconverted nor the postconverted queue knows about. Then, with the
 * postconverted queue reserved, it deletes messages whose TimeConverted is older than the expiry
 * time. Every removal marks the job failed in the agent history, and expired jobs also adjust
 * queue load, the post-converter jobs table and the agent log. An error on one agent is logged and
 * the scan continues with the next agent.
 */
package cymevik.queue;

import cymevik.agent.AgentData;
import cymevik.agent.AgentManager;
import cymevik.data.RefineryHistory;

import zendatra.common.FileMessageHeader;
import zendatra.common.FileQueue;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.refinery.RefineryUtils;
import zendatra.server.DirectoryLocator;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class PostConvertedRefineryQueueProcessor
{

    public PostConvertedRefineryQueueProcessor()
    {
    }

    public void startQueueMonitor() throws ServiceException
    {
        String docQueueDir = DirectoryLocator.getDocConversionDirectory();
        // If this throws a ServiceException, the method ends before any thread is created.
        FileUtils.checkOrCreateDirectory(docQueueDir, 2);

        Runnable runMonitorConvertedQueue = new Runnable()
        {
            @Override
            public void run()
            {
                convertedQueueMonitor();
            }
        };

        Thread postConverterThread = new Thread(runMonitorConvertedQueue);
        postConverterThread.setName("ConvertedQueueMonitor");
        // A daemon thread, so it does not keep the JVM running at exit.
        postConverterThread.setDaemon(true);
        postConverterThread.start();
    }

    public void convertedQueueMonitor()
    {		
        /**
         * 2 hours, check the converted queue for ejected jobs.
         * 
         */
        long interval = SharedObjects.getTypedEnvironmentInt("PostConversionQueueCleanup", 2 * 60 * 60000, 18, 19);
        /**
         * 24 hours, cleanup expired post converted jobs
         * 
         */
        long expirationTime = SharedObjects.getTypedEnvironmentInt("PostConversionJobExpirationTime", 24 * 60 * 60000, 18, 20);
        // Orphaned directory clean-up runs unless this setting turns it off.
        boolean doOrphanedJobDirCleanup = SharedObjects.getEnvValueAsBoolean("DoOraphanedConversionJobDirCleanup", true);

        // The stop flag is checked only between passes, so a pass and the sleep after it always
        // finish first.
        while (!SystemUtils.m_isServerStopped)
        {
            DataResultSet drset = AgentManager.getAgentAsResultSet();
            drset.first();
            while (drset.isRowPresent())
            {
                String agentName = drset.getStringValueByName("AgentName");
                AgentData adata = AgentManager.getAgent(agentName);
                QueueData qData = adata.getQueueData();
                
                if ( doOrphanedJobDirCleanup )
                {
                    doJobDirCleanup(adata);
                }

                FileQueue queue = qData.getPostConvertedQueue();
                // The queue stays reserved for the whole scan and is released in finally, even
                // when the scan throws.
                queue.reserve();

                try
                {
                    int count = queue.getCount("postconverted");
                    Report.trace("refinery", "Starting check expired jobs on agent " + agentName + "; postconverted queue size: " + count, null);

                    // Walks from the last index down, so deleting message i does not shift the
                    // indexes still to be visited. For example, a count of 3 visits 2, 1, 0.
                    for (int i = count - 1; i >= 0; i--)
                    {
                        FileMessageHeader header = new FileMessageHeader();
                        String msg = queue.getMessageByIndex(i, "postconverted", header, false);
                        // Messages with state 0 are skipped, and only the others are tested for
                        // expiry.
                        if (header.m_state != 0)
                        {
                            Properties props = new Properties();                                    
                            StringUtils.parseProperties(props, msg);
                            String timeConvertedStr = props.getProperty("TimeConverted");

                            // Any exception while reading or parsing ends this agent's scan in the
                            // catch below. The lower indexes are left for the next pass.
                            long timeConverted = LocaleUtils.parseODBC(timeConvertedStr).getTime();
                            long curTime = System.currentTimeMillis();
                            // A job has expired when its converted time plus expirationTime is
                            // before now. With the 24-hour default, a job converted 25 hours ago
                            // is removed and one converted 23 hours ago stays.
                            if ( (timeConverted + expirationTime) < curTime )
                            {
                                queue.deleteMessage("postconverted", header.m_id);

                                cleanUpHistory(adata, props);

                                // print error message
                                String dDocName = props.getProperty("dDocName");
                                String dConvJobID = props.getProperty("dConvJobID");
                                String dConversion = props.getProperty("dConversion");

                                // Lowers the post-converted load for this conversion type by one
                                // and drops the job from the jobs table, to match the deleted
                                // message.
                                qData.computePostConvertedQueueLoad(dConversion, -1);
                                qData.removeMessageFromPostConverterJobsTable(dConvJobID);

                                String errMsg = LocaleUtils.encodeMessage(
                                        "csConvertedDocumentExpired",
                                        null,
                                        new Object[]{dConvJobID, dDocName, agentName, timeConvertedStr} );
                                Report.info(null, errMsg, null);
                                adata.getAgentLogger().logMsg(dConvJobID, errMsg);

                                if ( RefineryUtils.m_refineryTransferCleanUp )
                                {
                                    String dir = RefineryUtils.getJobDataDir(agentName, dConvJobID );
                                    FileUtils.deleteDirectory(new File(dir), true);
                                }
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    String errMsg = LocaleUtils.encodeMessage("csAgentErrorScanExpiredJobs", null);
                    adata.getAgentLogger().logError(errMsg, e);
                    Report.trace(null, "Unable to check expired converted job on agent '" +
                                 agentName + "'", e);
                }
                finally
                {
                    queue.release();
                }

                // The cursor advances after finally, so one agent's failure does not stop the
                // others.
                drset.next();
            }

            Report.trace("refinery", "finished check expired jobs on all agents; next check in " +
                         interval + " ms", null );
            SystemUtils.sleep(interval);
        }
    }
    
    /**
     * Treats every entry under the agent's temp directory as a job id. An entry found in neither
     * queue has its directory deleted and its history entry marked failed. A ServiceException on
     * one entry is logged, and the scan moves on to the next entry.
     */
    protected void doJobDirCleanup( AgentData adata )
    {
        String agentName = adata.getAgentName();
        String agentDir = DataBinder.getTemporaryDirectory() + agentName + "/";
        String[] dirs = FileUtils.getMatchingFileNames(agentDir, "*");
        int numDirs = dirs.length;
        
        Report.trace("refinery", "Starting check old job directories on agent: " + agentName + "; number of directories: " + numDirs, null);
        
        for (int i=0; i<numDirs; i++)
        {
            try
            {
                String jobId = dirs[i].trim();
                String jobDir = agentDir + jobId;
                QueueData qdata = adata.getQueueData(); 
                // The preconverted queue is checked first, and the postconverted lookup only runs
                // when the job is not there.
                boolean inPreQ = doesQueueHaveJob(jobId, "preconverted", qdata.getPreConvertedQueue());
                
                if (inPreQ)
                {
                    Report.trace("refinery", "Found job: " + jobId + "; in: " + "preconverted" + " queue", null);
                }
                else
                {
                    boolean inPostQ = doesQueueHaveJob(jobId, "postconverted", qdata.getPostConvertedQueue());
                    if (inPostQ)
                    {
                        Report.trace("refinery", "Found job: " + jobId + "; in: " + "postconverted" + " queue", null);
                    }
                    else
                    {                            
                        Report.trace("refinery", "Job: " + jobId + "; was NOT found in either queue; deleting job dir: " + jobDir, null);
                        FileUtils.deleteDirectory(new File(jobDir), true);
                        // update history log to indicate that job has been cleaned up
                        Properties jProp = new Properties(); 
                        jProp.put("dConvJobID", jobId);
                        cleanUpHistory(adata, jProp);
                    }
                }
            }
            catch (ServiceException e)
            {
                String errMsg = LocaleUtils.encodeMessage("csAgentErrorScanExpiredJobDirs", null);
                adata.getAgentLogger().logError(errMsg, e);
                Report.trace(null, "Error checking job directories on agent: " + agentName, e);
            }
        }

        Report.trace("refinery", "Finished checking old job directories on agent: " + agentName, null);
    }

    protected boolean doesQueueHaveJob( String dConvJobID, String queueName, FileQueue fqueue ) throws ServiceException
    {    
        boolean hasJob = false;
        // An empty queue returns false without any lookup. Otherwise the job counts as present
        // when findMessage by id returns a message.
        boolean emptyq = fqueue.isQueueEmpty(queueName);
        if ( !emptyq )
        {        
            try
            {
                FileMessageHeader msgHeader = new FileMessageHeader();
                String msg = fqueue.findMessage(queueName, dConvJobID, false, msgHeader);
                if (msg != null)
                {
                    hasJob = true;                        
                }
                else
                {
                    hasJob = false;
                }
            }
            catch (IOException ioexp)
            {
                Report.debug(null, null, ioexp);
                // The error is rethrown as a ServiceException, which doJobDirCleanup catches for
                // each directory.
                throw new ServiceException( ioexp );
            }
        }

        return hasJob;
    }

    protected void cleanUpHistory(AgentData adata, Properties jProps ) throws ServiceException
    {
        // Changes the caller's properties in place and then passes them to editCache, rather than
        // appendCached, on the agent history.
        jProps.put("dConversionState", "Failed");
        jProps.put("dConvMessage", "!csJobAborted");
        jProps.put("dFormat", "---");
        jProps.put("dWebExtension", "---");
        jProps.put("RefineryConvertedFile", "---");
        jProps.put("RefineryPrimaryConvertedPath", "---");

        RefineryHistory history = adata.getHistory();		
        history.editCache(jProps);
    }

    /**
     * Returns a fixed release string and ignores the argument.
     */
    public static Object idcVersionInfo(Object idcVersion) {
        return "releaseInfo=dev,releaseRevision=$Rev: 121856 $";
    }
}
