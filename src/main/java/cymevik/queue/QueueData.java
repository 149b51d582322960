/*
 * Keeps an agent's two conversion file queues under its conversion directory. Jobs enter the
 * preconverted queue when submitted and move to the postconverted queue once converted. Alongside
 * the files it keeps in-memory counters for each queue: a running message count and a
 * per-dConversion job count. It also keeps a three-column table of postconverted jobs, which is
 * copied and sorted to choose jobs to hand back. Submission, transfer and removal each change the
 * queue files under the queue's reserve/release lock and then adjust the counters. initQueues
 * should run first so the directories exist and the counters start from the files' contents.
 */
package cymevik.queue;

import cymevik.agent.AgentData;
import cymevik.agent.AgentManager;
import cymevik.agent.Logger;

import zendatra.common.FileMessageHeader;
import zendatra.common.FileQueue;
import zendatra.common.FileUtils;
import zendatra.common.IdcComparator;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StackTrace;
import zendatra.common.StringUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.QueueProcessor;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcAppendableBase;
import zendatra.util.IdcVector;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class QueueData
{
    /**
     * Root of this agent's queues: the conversion directory plus the agent name and a slash. Queue
     * types such as preconverted are appended to it as subdirectories.
     */
    protected String m_qDir;
    protected String m_agentName;
    protected Logger m_logger; 

    /**
     * Set by the first initQueues call, so directory creation and counting from the files happen
     * only once per instance.
     */
    protected boolean m_queuesInited;
    protected PreConvertedRefineryQueueMonitor m_queueMonitor;
    /**
     * Only the first slot is read or changed in this class. It holds the running number of
     * messages in the preconverted queue.
     */
    protected int[] m_curPreConvertedSize = {0,0,0};
    protected int[] m_curPostConvertedSize = {0,0,0};
    /**
     * Maps a dConversion value to the number of queued jobs of that conversion. adjustJobLoadData
     * removes an entry when its count returns to zero.
     */
    protected Hashtable<String, Integer>  m_preConvertedJobLoadData;
    protected Hashtable<String, Integer>  m_postConvertedJobLoadData;
    /**
     * One row per postconverted job: dConvJobID, TimeConverted and ClusterNodeName. It is only
     * touched through addOrDeleteOrCopyPostConvertedJobs, which holds m_syncObj.
     */
    protected DataResultSet             m_postConvertedJobsTable; 

    /**
     * Selects what addOrDeleteOrCopyPostConvertedJobs does with the shared postconverted jobs
     * table.
     */
    public static enum ACTION
    {
        ADDJOB, DELETEJOB, COPYJOBS;
    }

    /**
     * Static, so one lock is shared by every instance and serializes all edits and copies of the
     * postconverted jobs tables.
     */
    protected static Object             m_syncObj;
    
    /**
     * Comma-separated keys copied from a finished job into its postconverted message. Keys from
     * ExtraConversionTransferKeys are appended in the constructor.
     */
    protected String m_conversionKeysToTransfer = "dConvJobID,dID,dConversionState,dConvMessage,dFormat,dWebExtension,dConversion,"
        + "RefineryConvertedFile,RefineryPrimaryConvertedPath,TimeConverted,AdditionalRenditions,ClusterNodeName,TimeAccepted,TimeConversionStart,"
        + "TimeConversionFinish,dDocName,dDocTitle,dDocType,dSecurityGroup,dDocAccount";

    static
    {
      m_syncObj = new Object();
    }

    public QueueData(String agentName, Logger logger)
    {
        m_agentName = agentName;      
        // getQueueDir reads m_agentName, so the name must be assigned before this call.
        m_qDir = getQueueDir();
        m_logger = logger;

        m_preConvertedJobLoadData = new Hashtable<String, Integer>();
        m_postConvertedJobLoadData = new Hashtable<String, Integer>();
        m_postConvertedJobsTable = new DataResultSet(new String[] {"dConvJobID", "TimeConverted", "ClusterNodeName"}); 
        m_queueMonitor = null;
        m_queuesInited = false;
        
        // A setting such as "x,y" is appended after a comma, so x and y become transfer keys in
        // addition to the defaults.
        String extraTransferKeys = SharedObjects.getEnvironmentValue("ExtraConversionTransferKeys");
        if (extraTransferKeys != null && extraTransferKeys.length() > 0) {
          m_conversionKeysToTransfer += "," +  extraTransferKeys;
        }
    }
  
  public String getQueueDir()
  {
    return DirectoryLocator.getDocConversionDirectory() + m_agentName + "/";
  }


  /**
   * Creates the queue directories on the first call and optionally loads
   * the current queue load.
   * @throws ServiceException 
   * @throws IOException 
   */
  public void initQueues(boolean computeCurrentQueueLoad) throws ServiceException,  IOException
  {
      // Both stay null unless this call performed the first-time setup. So the queue load is only
      // computed on that call; later calls with true change nothing.
      FileQueue preConvertedQueue = null;
      FileQueue postConvertedQueue = null;
      if (!m_queuesInited) {    
        m_queuesInited = true;
        
        String preQueueDir = m_qDir + "preconverted" + "/";
        // should be careful here only create directory on initialization time
        FileUtils.checkOrCreateDirectoryPrepareForLocks(preQueueDir, 5, true);
        preConvertedQueue = new FileQueue(preQueueDir);
  
        String postQueueDir = m_qDir + "postconverted" + "/";
        FileUtils.checkOrCreateDirectoryPrepareForLocks(postQueueDir, 5, true);
        postConvertedQueue = new FileQueue(postQueueDir);
      }
      
      if (computeCurrentQueueLoad)
      {
          if (preConvertedQueue != null) {
                // iterate over entities and keep counting.
                m_curPreConvertedSize[0] = preConvertedQueue.getCount("preconverted");
                loadCurrentQueueData(preConvertedQueue, "preconverted", m_curPreConvertedSize[0], m_preConvertedJobLoadData);   
          }
                    
          if (postConvertedQueue != null) { 
              m_curPostConvertedSize[0] = postConvertedQueue.getCount("postconverted");
              // For the postconverted queue, loading also refills m_postConvertedJobsTable, one
              // row per message.
              loadCurrentQueueData(postConvertedQueue, "postconverted", m_curPostConvertedSize[0], m_postConvertedJobLoadData);
          }
      }
  }
  
  public void setMonitor(PreConvertedRefineryQueueMonitor queueMonitor) {
    m_queueMonitor = queueMonitor;
  }

  public void stopMonitor() {
    // Does nothing when no monitor was set or the monitor already reports it is exiting.
    if (isMonitored()) {
        m_queueMonitor.stopPreConvertedQueueMonitor();

        m_logger.logMsg(null, "!csAgentLogIsNotMonitored");
    }    
  }

  public boolean isMonitored() {
    if (m_queueMonitor == null) {
        return false;
    }
    
    // A monitor counts as active only while its exit flag is unset.
    return !m_queueMonitor.m_isExiting;
  }


  /**
   * Get FileQueue by type 
   * @param qtype the queue type.
   * @return the result FileQueue object.
   */
  public FileQueue getConvertionQueue(String qtype)
  {
    String dir = m_qDir + qtype + "/";
    // Each call builds a new FileQueue object over the same directory, so two calls return
    // distinct objects.
    FileQueue fileQueue = new FileQueue(dir);

    return fileQueue;
  }

  /**
     * Get the PreConvertedQueue of this agent.
     * @return the FileQueue object.
   */

  public FileQueue getPreConvertedQueue()
  {
    return getConvertionQueue("preconverted");
  }

  /**
     * Get the PostConvertedQueue of this agent.
     * @return the FileQueue object.
   */

  public FileQueue getPostConvertedQueue()
  {
    return getConvertionQueue("postconverted");
  }

  public Hashtable getPreConverterJobLoadData()
  {
    return m_preConvertedJobLoadData;
  } 

 public Hashtable getPostConverterJobLoadData()
  {
    return m_postConvertedJobLoadData;
  } 


   /*
   * Function that can be called to trigger the processing of 
   * a content item.
   *
   * Given a JobID, trigger the beginning of the converter's
   * lifecycle, conversion.
   */
   public void addDocToConversionQueue(Properties conversionParams)
        throws ServiceException, DataException
    { 
       // Only keys listed in the RequiredJobKeys table, under column ibrJobKey, are carried into
       // the queued message. Keys whose value is null in conversionParams are skipped.
       String agentName = conversionParams.getProperty("Agent_Name"); 
       String jobID = conversionParams.getProperty("dConvJobID");
       String dConversion = conversionParams.getProperty("dConversion");

       Properties qProps = new Properties();

       //prepare Props to be passed in message
       DataResultSet jobKeys = SharedObjects.getTable("RequiredJobKeys");
       jobKeys.first();
       while(jobKeys.isRowPresent())
       {
         String key = jobKeys.getStringValueByName("ibrJobKey");
         String value = conversionParams.getProperty(key);
         if (value != null)
         {
           qProps.put(key, value);
         }
         jobKeys.next();
       }

       FileQueue docQueue = QueueProcessor.loadConversionQueue("preconverted", agentName);
       
       try
       {
            // reserve holds the queue lock while the message is appended. release runs in finally,
            // so the lock is freed even if the append throws.
            docQueue.reserve();
            // TimeAccepted is recorded as epoch milliseconds at the moment the job is queued.
            qProps.put("TimeAccepted", System.currentTimeMillis()+"");
            String msg = StringUtils.convertToString(qProps);
            Report.trace("refperformance", "job progress for: " + jobID + " -- putting in preconversion queue ", null);
            // The message is keyed by the job id, which is what later lookups and deletions pass
            // as msgID or jobID.
            docQueue.appendMessage("preconverted", jobID, msg);
            Report.trace("monitor", null, "ibrPreConvertedQueue".intern(), new Object[]{ m_agentName, "1"} );
       }
       catch (IOException e)
       {
          /* report the failure as a DataException */
          String errMsg = LocaleUtils.encodeMessage("csQueueUnableToAppend", e.getMessage());
          // The IOException is rethrown as a DataException whose message is encoded from
          // csQueueUnableToAppend and the original message text.
          throw new DataException(errMsg);
       }
       finally
       {
           docQueue.release();
       }
       // Counters change only after a successful append, because a failure throws before reaching
       // this line.
       computePreConvertedQueueLoad(dConversion, 1);
    }

   /*
    * 
    * @param msgID
    * @param convertedProps
    * @param isReversed
    * @throws IOException
    */
    public void transferMsgFromPreConvertedToConvertedQueue(String msgID, Properties convertedProps, boolean isReversed)
        throws IOException
    {
        //just in case!
        String timeConverted = convertedProps.getProperty("TimeConverted");
        // A missing TimeConverted is filled with the current UTC time in ODBC format. That format
        // is what the sort comparator later parses from the jobs table.
        if (timeConverted == null) {
          IdcAppendableBase tConverted = LocaleResources.m_utcOdbcFormat.format(null, new Date(), LocaleResources.UTC, 0);
          convertedProps.put("TimeConverted", tConverted.toString());
          Report.trace("jobtransfer", "Transfering job: " + msgID + " to postconverted queue.The 'TimeConverted' field was not set", null);
        }
        
        String timeFinished = convertedProps.getProperty("TimeConversionFinish");
        if (timeFinished == null) {
            // A missing TimeConversionFinish is filled with epoch milliseconds, unlike
            // TimeConverted, which is stored as ODBC text.
            convertedProps.put("TimeConversionFinish", System.currentTimeMillis()+"");
            Report.trace("jobtransfer", "Transfering job: " + msgID + " to postconverted queue.The 'TimeConversionFinish' field was not set", null);
        }

        // The transfer key list is re-parsed from m_conversionKeysToTransfer on every call.
        List<String> transferKeys = StringUtils.parseArray(m_conversionKeysToTransfer, ',', ' ');

        Properties doneProps = new Properties();
        for(int i = 0; i<transferKeys.size(); i++)
        {
            String key = transferKeys.get(i);
            String val = convertedProps.getProperty(key);
            if (val != null)
            {
              //if the value is too long, chop it down
              if (val.length() > 255) {
                val = val.substring(0, 252) + "...";
              }
              doneProps.put(key, val);
            }
            else
            {
              Report.trace("jobtransfer", "Refinery tryied to return key '" + key + "' but value was null", null);
            }
        }

        AgentData adata = AgentManager.getAgent(m_agentName);
        // The audit receives the full convertedProps, not the filtered and shortened copy.
        adata.m_auditInfo.appendAuditJob(convertedProps);
        
        FileQueue postConvertedQueue = getPostConvertedQueue();
        FileQueue preConvertedQueue = getPreConvertedQueue();
  
        synchronized(postConvertedQueue)
        {
            // Both queues are reserved before any change, so the move happens under both locks.
            // Both are released in finally.
            preConvertedQueue.reserve();
            postConvertedQueue.reserve();
  
            String msg = StringUtils.convertToString(doneProps);
  		    try
            {
                Report.trace("refperformance", "job progress for: " + msgID + " -- moving to postconverted queue", null);
  
                // When isReversed is true, nothing is written to the postconverted queue or the
                // jobs table; the job is only deleted from preconverted.
                if (!isReversed) // if we didn't reverse
                {
                    //put doc msg into the converted queue
                    postConvertedQueue.appendMessage("postconverted", msgID, msg);
                    addRowPostConvertedQueue(doneProps); 
                }
                //take the doc msg out of the pre conversion queue
                boolean deleted = preConvertedQueue.deleteMessage("preconverted", msgID);
  
                if (deleted) {
                    Report.trace("monitor", null, "ibrPreConvertedQueue".intern(), new Object[]{m_agentName, "-1"});
                }
                if (!isReversed) {
                    Report.trace("monitor", null, "ibrPostConvertedQueue".intern(), new Object[]{m_agentName, "1"});
                }
  
                // dConversion comes from the filtered copy, so it is null when the finished job
                // had no dConversion and at most 255 characters otherwise.
                String dConversion = doneProps.getProperty("dConversion");
                if (deleted) {
                    computePreConvertedQueueLoad(dConversion, -1);
                }
                if (!isReversed) {
                    computePostConvertedQueueLoad(dConversion, 1);
                }
            }
            finally {
            	preConvertedQueue.release();
                // unblock main postConverted queue lock.
                postConvertedQueue.release();
            }
        }
	    
        String dConvJobID = convertedProps.getProperty("dConvJobID");
        // The job is released with ConversionJobsManager only after both queue locks have been
        // dropped.
        ConversionJobsManager.releaseJob(dConvJobID);
    }

   /*
    * 
    * @param jobID
    * @throws IOException
    */
    public boolean removeMessageFromPreConverteredQueue(String jobID)
        throws IOException
    {
        // Removes from the preconverted queue and adjusts only the preconverted counters.
        return removeMessageFromQueueEx(jobID, false);
    }


   /*
    * 
    * @param jobID
    * @throws IOException
    */
    public boolean removeMessageFromPostConverteredQueue(String jobID)
        throws IOException
    {
       // The table row is dropped before the file deletion is attempted, even when the message is
       // not in the queue. The -1 monitor trace is emitted only when the message was deleted.
       removeMessageFromPostConverterJobsTable(jobID);

       boolean deleted = removeMessageFromQueueEx(jobID, true);
       if (deleted) {
           Report.trace("monitor", null, "ibrPostConvertedQueue".intern(), new Object[]{m_agentName, "-1"});
       }
       return deleted;
    }

   /*
    * 
    * @param jobID
    */
    public void removeMessageFromPostConverterJobsTable(String jobID)
    {
        addOrDeleteOrCopyPostConvertedJobs(null, jobID, ACTION.DELETEJOB); 
    }


    /**
     * Deletes a job's message from one queue under that queue's lock and returns whether the
     * deletion succeeded. Counters are decremented only when the message was both found and
     * deleted.
     */
    public boolean removeMessageFromQueueEx(String jobID, boolean isPostQueue)
        throws IOException
    {
        FileQueue convertedQueue = null;
        String queueName = null;
        if (isPostQueue) {
            convertedQueue = getPostConvertedQueue();
            queueName = "postconverted";
        }
        else {
            convertedQueue = getPreConvertedQueue();
            queueName = "preconverted";
        }
        
        boolean deleted = false;

        try
        {
            convertedQueue.reserve();

            FileMessageHeader msgHeader = new FileMessageHeader();
            // The message is read before deleting it because its dConversion, needed to adjust the
            // load counters, is unavailable afterwards.
            String msg = convertedQueue.findMessage(queueName, jobID, false, msgHeader);

            deleted = convertedQueue.deleteMessage(queueName, jobID);

            if (deleted && msg != null) {
                Properties doneProps = new Properties();
                StringUtils.parseProperties(doneProps, msg);
                
                String dConversion = doneProps.getProperty("dConversion");        
                
                if (isPostQueue) {
                    computePostConvertedQueueLoad(dConversion, -1);
                }
                else {
                    computePreConvertedQueueLoad(dConversion, -1);
                }
            }
        }
        finally {
            convertedQueue.release();
        }

        return deleted;
    }    
    
    /**
     * Returns the live array rather than a copy, so callers see later count changes.
     */
    public int[] getPreConvertedQueueCounts() {
        return m_curPreConvertedSize;
    }
    
    public int[] getPostConvertedQueueCounts() {
        return m_curPostConvertedSize;
    }
  
    public int getCurrentPreConvertedQueueSize() {
      return m_curPreConvertedSize[0];
    }
    
    public int getCurrentPostConvertedQueueSize() {
        return m_curPostConvertedSize[0];
    }
  
    
    /**
     * Returns a sorted snapshot of the postconverted jobs table. The order is set by conversion
     * time, by whether the job came from nodeName, and by a hash of id plus node.
     */
    public DataResultSet getTopSortedPostConvertedAsTable(final String nodeName)
        throws DataException
    {
      /*copy current jobs*/

      final DataResultSet rset = addOrDeleteOrCopyPostConvertedJobs(null, null, ACTION.COPYJOBS);
      /*sort*/
      final long minsOlder = ((long) 300 * 60 * 1000);
      final String submissionNode = nodeName;
      IdcComparator cmp = new IdcComparator() {
        @Override
        public int compare(Object obj1, Object obj2)
        {
          int result = 0;
          try
          {
            Vector<String> v1 = (Vector<String>) obj1;
            Vector<String> v2 = (Vector<String>) obj2;

            String dConvJobID1 = v1.elementAt(0);

            String timeStr = v1.elementAt(1);
            long timeConverted1 = (LocaleUtils.parseODBC(timeStr)).getTime();

            String node1 = v1.elementAt(2);
            
            String dConvJobID2 = v2.elementAt(0);

            timeStr = v2.elementAt(1);
            long timeConverted2 = (LocaleUtils.parseODBC(timeStr)).getTime();

            String node2 = v2.elementAt(2);
            
            // Rows converted more than five hours apart go by time, the older first; otherwise a
            // row from the submission node goes after one from another node; otherwise the hash of
            // id plus node decides. For example, rows converted at 10:00 and 04:00 differ by six
            // hours, so the result is 1, and -1 with the rows swapped.
            if (Math.abs(timeConverted1 - timeConverted2) > minsOlder)
            {
              result = (timeConverted1 > timeConverted2) ? 1 : -1;
            }
            else if (node1.equals(submissionNode) != node2.equals(submissionNode))
            {
              result = node1.equals(submissionNode) ? 1 : -1;
            }
            else
            {
              result = Integer.compare((dConvJobID1.concat(node1)).hashCode(), (dConvJobID2.concat(node2)).hashCode());
            }
          } catch (ServiceException ignore)
          {
            //unparseable time - treat as equal
            result = 0;
          }
          return result;
        }
      };

      // Only the copy is sorted; the shared table keeps its order.
      ResultSetUtils.sortResultSet(rset, cmp);
      
      return rset;
    }

    
    /**
     * Adjusts the pre-converted queue size and its job load by delta.
     * @param dConversion
     * @param delta
     */
    public void computePreConvertedQueueLoad(String dConversion, int delta)
    {
        // Callers pass +1 or -1, and the running size changes by exactly that amount.
        m_curPreConvertedSize[0] += delta;
        adjustJobLoadData(m_preConvertedJobLoadData, dConversion, delta);
    }

    public void computePostConvertedQueueLoad(String dConversion, int delta)
    {
        m_curPostConvertedSize[0] += delta;
        adjustJobLoadData(m_postConvertedJobLoadData, dConversion, delta);
    }
  

    /**
     * Adds delta to the job count of the conversion; removes the entry when it reaches zero.
     * @param jobLoadData
     */
    public static void adjustJobLoadData(Hashtable jobLoadData, String dConversion, int delta)
    {
        // Counts are read and written as decimal strings, and a missing key counts as 0. For
        // example, "2" with delta -1 becomes "1", while "1" with delta -1 removes the entry.
        if (dConversion == null)
        {
            return;
        }
        Object obj = jobLoadData.get(dConversion);
        int jobCnt = 0;
        if (obj != null)
        {
            jobCnt = Integer.parseInt((String)obj);
        }

        jobCnt += delta;
        if (jobCnt == 0)
        {
            jobLoadData.remove(dConversion);
        }
        else
        {
            jobLoadData.put(dConversion, (jobCnt + ""));
        }
    }

    
    protected void addRowPostConvertedQueue(Properties props)
    {
        // now add the rows in

        IdcVector<String> row = new IdcVector<String>(3);
        String dConvJobID = props.getProperty("dConvJobID");
        String timeConverted = props.getProperty("TimeConverted");
        String clusterNodeName = props.getProperty("ClusterNodeName");
        //in simple clustering, we don't have a node name
        if (clusterNodeName == null) {
          // An empty node name keeps the comparator's node1.equals call from receiving null.
          clusterNodeName = "";
        }
        
        row.add(dConvJobID);
        row.add(timeConverted);
        row.add(clusterNodeName);
        
        addOrDeleteOrCopyPostConvertedJobs(row, dConvJobID, ACTION.ADDJOB); 
    } 

    
    public DataResultSet addOrDeleteOrCopyPostConvertedJobs(IdcVector<String> newRow, String jobID, ACTION action)
    {
          // All three actions run under the class-wide lock, so a copy never sees a half-finished
          // add or delete.
          synchronized (m_syncObj)
          {
            if (jobID == null) {
              // The placeholder also becomes the search key for DELETEJOB, so a null id finds no
              // row and the "not in table" trace is logged.
              jobID = "<no id passed>";
            }
            Report.trace("jobtransfer", "entered m_postConvertedJobsTable edit with action: " + action + "; on jobID: " + jobID, null);
            switch(action)
            {
                case ADDJOB:
                {
                    m_postConvertedJobsTable.addRow(newRow);
                    break;
                }
      
                case COPYJOBS:
                {
                    //create new rset so can't be tampered with
                    DataResultSet rset = new DataResultSet();

                    // The caller receives a separate DataResultSet object, so sorting or changing
                    // it leaves m_postConvertedJobsTable as it was.
                    rset.copy(m_postConvertedJobsTable, 50);
                    return rset;
                }
                
                case DELETEJOB:
                {
                  // Searches column 0, dConvJobID, for the id. deleteCurrentRow relies on findRow
                  // leaving the match as the current row.
                  List row = m_postConvertedJobsTable.findRow(0, jobID, 0, 2);
                  if (row != null) {
                    //we found it delete
                    m_postConvertedJobsTable.deleteCurrentRow();
                  }
                  else {
                    Report.trace("jobtransfer", "Job NOT IN TABLE ID: " + jobID, new StackTrace());
                  }
                  break;
                }
                default:
                  break;
            }
          }

        // ADDJOB and DELETEJOB return null; only COPYJOBS returns a table.
        return null;
    }

    protected void loadCurrentQueueData(FileQueue queue, String qName, int curSize, Hashtable jobLoadData)
        throws IOException
    {
        String dConversion = null;
        // Messages are read by index from 0 to curSize - 1, with curSize taken from the queue's
        // count.
        for (int i = 0; i < curSize; i++) { 
  
            FileMessageHeader msgHeader = new FileMessageHeader();
            String msg = queue.getMessageByIndex(i, qName, msgHeader, false);
            Properties props = new Properties();
            StringUtils.parseProperties(props, msg);
            dConversion = props.getProperty("dConversion");        
            
            if (qName.equals("postconverted")) {
              // Rebuilds the jobs table from the postconverted messages, so after a restart the
              // table matches the files on disk.
              addRowPostConvertedQueue(props);
            }
            
            //adjust the job load counts.
            adjustJobLoadData(jobLoadData,  dConversion, 1);
        }
    }

    /**
     * Ignores its argument and always returns the same fixed release-info string.
     */
    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 97037 $";
    }
}
