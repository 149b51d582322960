/*
 * Runs scheduled external batch tasks (check-ins and deletes) queued in the system database. For
 * each source with pending tasks, it splits each task's item list across low-priority daemon child
 * threads and waits for them to finish. doWork obtains a workspace and calls handleBatchTasks.
 * That method claims each source in a shared processing file under a directory reservation, so a
 * parallel parent skips it; it then dispatches and monitors children per task and marks the task
 * complete or records a failure. Static fields hold the working flag, the active instance and the
 * last scheduling time, which every caller shares.
 */
package lorladex;

import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.IntervalData;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.shared.SharedObjects;

import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import norrano.RecordsProcessingUtils;
import norrano.RmaExternalHandler;
import norrano.RmaWorkThread;

/**
This work thread schedules external batch tasks using the system database
*/
public class ErmApiBatchWorkThread extends RmaWorkThread
{
  /**
   * Snapshot in doWork is compared with this when no source has work; a change means a batch was
   * scheduled during the run, so the work flag is not cleared.
   */
  private static long m_lastScheduledBatchTime = 0;
  /**
   * Set at the start of doWork and cleared in its finally block; isSerializedWorking also checks
   * that the recorded thread is alive.
   */
  private static boolean m_working = false;
  /**
   * Upper bound that init enforces on m_numThreads.
   */
  private static int m_maxNumThreads = 10;
  /**
   * Default number of child threads per batch, replaced by init from the ErmApiBatchThreads
   * setting.
   */
  private static int m_numThreads = 5;
  /**
   * Minimum rows each child should get; with 20, a 50-row batch gets 50 / 20 = 2 threads rather
   * than 5.
   */
  private static int m_minItemsPerThread = 20;
  /**
   * Failure count at which a task is marked F; with 3, stored dPeriod values 0 and 1 become 1 and
   * 2, and the failure that turns 2 into 3 marks it failed.
   */
  private static int m_batchErrorRetryThreshold = 3;
  /**
   * Instance currently inside doWork, or null; read by isSerializedWorking to reach its thread
   * handle.
   */
  private static ErmApiBatchWorkThread m_workThread = null;

  // Instance members
  private Vector m_childThreads;
  /**
   * Connection from the SystemDatabase provider, passed to every child thread and released in
   * doWork's finally block.
   */
  protected Workspace m_workspace = null;

  // Directory, file and table field names.
  static final String PROCESSING_LIST = "processingList";
  /**
   * Name under which the processing list is loaded and saved through ErmHandler.
   */
  static final String PROCESSING_FILE = "processingItems";
  static final String IN_DATA = "dInData";
  static final String PROCESSING_TIME = "processingTime";

  public ErmApiBatchWorkThread()
  {
    // Each entry is an Object[3] of the Thread, its child work thread and a "0"/"1" collected
    // flag; filled by the dispatch methods and emptied by monitorBatchThreadsForCompletion.
    m_childThreads = new Vector();
  }

  /******************************************************************************************
  * @function init                                                                          *
  ******************************************************************************************/
  public static void init()
  {
    // Clamps the configured count to 1..m_maxNumThreads; for example 25 gives 10, 0 gives 1, and
    // an unset value keeps the current 5.
    m_numThreads = Math.max(Math.min(SharedObjects.getEnvironmentInt("ErmApiBatchThreads",m_numThreads), m_maxNumThreads), 1);
  }

  public String getThreadName()
  {
    return "ErmApiBatchParentWorkThread";
  }

  /**
   * Stamps the time a batch was scheduled so a running handleBatchTasks can see that new work
   * arrived after its snapshot.
   */
  public static void updateLastScheduledBatchTime()
  {
    Date now = new Date();
    m_lastScheduledBatchTime = now.getTime();
  }

  public static void setWorkToDo(boolean workToDo)
  {
    // The flag lives in a static field of RmaExternalHandler, so both classes read and write the
    // same value.
    RmaExternalHandler.m_externalBatchWorkToDo = workToDo;
  }

  public static boolean hasWorkToDo()
  {
    return RmaExternalHandler.m_externalBatchWorkToDo;
  }

  public boolean isWorking()
  {
    return isSerializedWorking();
  }

  public static boolean isSerializedWorking()
  {
    if(m_working)
    {
      //check to see if the m_working thread is actually running
      ErmApiBatchWorkThread workThreadHandleCopy = m_workThread;
      // The static handle is read once into a local because doWork nulls it in its finally block;
      // a null copy means the worker has just finished.
      if(workThreadHandleCopy==null) return false;
      Thread h = workThreadHandleCopy.getThreadHandle();
      // Reports idle when the flag is still set but the recorded thread is gone or no longer
      // alive.
      if(h==null || !h.isAlive())
      {
        return false;
      }
    }
    return m_working;
  }

  public void timedout()
  {
  }

  /********************************************************************************************
  * @function doWork                                                                          *
  ********************************************************************************************/
  public void doWork()
  {
    // Taken before any work so the comparison in handleBatchTasks detects batches scheduled while
    // this run was active.
    long scheduledBatchTime = m_lastScheduledBatchTime;
    try
    {
      m_working = true;
      m_workThread = this;

      // If the provider is missing or yields no workspace, the error below is reported and the
      // work flag cleared instead of running.
      Provider wsProvider = Providers.getProvider("SystemDatabase");
      if(wsProvider!=null)
        m_workspace = (Workspace) wsProvider.getProvider();

      if(m_workspace == null)
      {
        // Unable to get a workspace connection object.
        Report.error("urm.batchtask", "csErmaUnableToGetWorkspace", null);
        setWorkToDo(false);
        return;
      }
      handleBatchTasks(scheduledBatchTime);
    }
    catch(Exception e)
    {
      Report.trace("urm.batchtask", "parent thread:" + LocaleResources.getString("wwFailedExternalScheduledBatch", null,
        e.getMessage()), null);
      e.printStackTrace();
    }
    finally
    {
      // Runs on every exit path so isSerializedWorking reports idle and the database connection is
      // always released.
      m_working = false;
      m_workThread = null;
      if(m_workspace!=null)
        m_workspace.releaseConnection();
    }
  }

  /******************************************************************************************
  * @function handleBatchTasks                                                              *
  * @description * Takes the time the work item is created.
  * *** Note: m_workspace must exist and must be fresh ***
  * @throws DataException, ServiceException
  ******************************************************************************************/
  protected void handleBatchTasks(long scheduledBatchTime)
    throws DataException, ServiceException
  {
    boolean isWorkActive = false;
    // One context is shared by the task start and finish calls and by message localization in the
    // error path.
    ExecutionContextAdaptor context = new ExecutionContextAdaptor();
    try
    {
      // First section works at the source level and checks to see if another thread is
      // processing some of their items. Then the second section tasks items for the source
      // and dispatches work to child threads.
      boolean potentiallyMoreWork = true;
      // Default 1800 s gives 1,800,000 ms, used both as the age after which another thread's claim
      // counts as dead and to pace claim refreshes.
      long secondWaitTime = GetBatchProcessingWaitTimeInSeconds();
      long milliSecondWaitTime = secondWaitTime*1000;
      while(potentiallyMoreWork)
      {
        potentiallyMoreWork = false;
        DataBinder sBinder = new DataBinder();
        // Each row supplies a dInData value that keys the per-source claim in the processing file
        // and the per-source task query.
        ResultSet srset = m_workspace.createResultSet("QnewExternalTaskUniqueSources",sBinder);
        DataResultSet externalBatchSourceRS = new DataResultSet();
        if(srset == null || !srset.isRowPresent())
        {
          // There are no scheduled tasks for batches in this thread.
          if(scheduledBatchTime == m_lastScheduledBatchTime)
          {
            // There is no work to do for scheduled batches.
            setWorkToDo(false);
            // Returns only when nothing was scheduled since the snapshot; otherwise the flag stays
            // set so a later run picks up the new batch.
            return;
          }
          // A new batch was scheduled meanwhile, so the work flag is left set.
          continue;
        }

        // Copied into a DataResultSet so it can be rewound with first() and walked while further
        // queries run on the same workspace.
        externalBatchSourceRS.copy(srset);
        externalBatchSourceRS.first();
        while(externalBatchSourceRS.isRowPresent())
        {
          String dInData = ResultSetUtils.getValue(externalBatchSourceRS, "dInData");
          DataBinder binder = new DataBinder();
          binder.putLocal("dInData", dInData);
          // Check for another thread processing this source's batch items.
          if(isSourceBeingProcessed(dInData, milliSecondWaitTime))
          {
            // This source is being processed by another thread.
            externalBatchSourceRS.next();
            continue;
          }

          Date now = new Date();
          // Starts at now because isSourceBeingProcessed has just stamped the claim with the
          // current time.
          Date lastUpdateDate = now;
          ResultSet rset = m_workspace.createResultSet("QnewExternalTasksBySource", binder);
          DataResultSet externalBatchRS = new DataResultSet();
          if(rset != null && rset.isRowPresent())
          {
            externalBatchRS.copy(rset);

            // Pending tasks were found, so the shared flag is kept set for this run.
            setWorkToDo(true);
            isWorkActive = true;

            // Status rows added here are written out by saveExternalBatchStatusDataToDB in the
            // outer finally block.
            ErmHandler.addExternalBatchStatusRows(externalBatchRS);

            externalBatchRS.first();
            while(externalBatchRS.isRowPresent())
            {
              String batchType = "";
              String dTaskID = "";
              String batchErrorMessage = "";
              try
              {
                dTaskID = ResultSetUtils.getValue(externalBatchRS, "dTaskID");
                String user = ResultSetUtils.getValue(externalBatchRS, "dRequestedUser");
                // The task's stored binder supplies batchType, dSource and, for multi-item tasks,
                // the batchList result set.
                DataBinder dBinder = ErmHandler.loadExternalBatchDataBinder(dTaskID);
                batchType = dBinder.getLocal("batchType");

                // A task with no batchType is not dispatched, but the finally block below still
                // marks it finished.
                if(batchType != null)
                {
                  Date currentDate = new Date();
                  long currentTimestamp = currentDate.getTime();
                  // Refreshes the claim once more than a fifth of the wait time has passed; with
                  // 1800 s, the stamp is rewritten after 360 s, well before another parent would
                  // take the source over.
                  if((currentTimestamp - lastUpdateDate.getTime())*5 > milliSecondWaitTime)
                  {
                    lastUpdateDate = currentDate;
                    sourceUpdateProcessingTime(dInData,currentDate);
                  }
                  String dSource = dBinder.getLocal("dSource");
                  DataResultSet batchListRS = (DataResultSet)dBinder.getResultSet("batchList");
                  if(batchType.equals("checkin"))
                  {
                    Report.trace("urm.perftest", "Parent thread: Start checkins", null);
                  }
                  else if(batchType.equals("delete"))
                  {
                    Report.trace("urm.perftest", "Parent thread: Start deletes", null);
                  }

                  // getInterval is divided by 1,000,000 below to report milliseconds.
                  IntervalData timer = new IntervalData();
                  timer.start();

                  // Mark the scheduled task as started.
                  ErmHandler.startScheduledExternalBatchTask(context, dTaskID);

                  // Without a batchList, the whole task binder describes one item and goes to a
                  // single child.
                  if(batchListRS == null)
                    // Check for single check ins and deletes and dispatch to one thread.
                    dispatchSingleWorkLoad(dSource, user, batchType, dBinder);
                  else
                    dispatchWorkLoad(dSource, user, batchType, batchListRS);

                  // Blocks until every dispatched child finishes, then marks the task complete and
                  // saves any merged error list.
                  monitorBatchThreadsForCompletion(binder, dSource, dTaskID, batchType);

                  timer.stop();
                  if(batchType.equals("checkin"))
                    Report.trace("urm.perftest", "Parent thread: End checkins - running time in ms: " + timer.getInterval()/1000000, null);
                  else if(batchType.equals("delete"))
                    Report.trace("urm.perftest", "Parent thread: End deletes - running time in ms: " + timer.getInterval()/1000000, null);
                }
              }
              catch(Exception e)
              {
                try
                {
                  // Any failure in dispatch or monitoring is logged, and the task's retry counter
                  // is updated instead of marking it complete.
                  Report.trace("urm.batchtask", "parent thread:" + LocaleResources.getString("wwFailedExternalScheduledBatch", null,
                    e.getMessage()), null);
                  e.printStackTrace();
                  dTaskID = ResultSetUtils.getValue(externalBatchRS, "dTaskID");
                  String dPeriodString = ResultSetUtils.getValue(externalBatchRS, "dPeriod");

                  // dSource is taken from the comma-separated dInData properties; an absent value
                  // becomes an empty string.
                  Properties prop = RecordsProcessingUtils.parseStringToProperties(dInData, ",", true);
                  String dSource = prop.getProperty("dSource");
                  if(dSource == null) dSource = "";
                  // dPeriod holds the task's previous failure count; a non-numeric value counts as
                  // 0.
                  int dPeriod = 0;
                  try
                  {
                    dPeriod = Integer.parseInt(dPeriodString);
                  }
                  catch(NumberFormatException nfe) { dPeriod = 0; }

                  batchErrorMessage = LocaleResources.localizeMessage(e.getMessage(), context);
                  // Replace commas in the message with spaces.
                  batchErrorMessage = batchErrorMessage.replace(',',' ');
                  // Either stores the incremented count or, at the threshold, marks the task F
                  // with this message in its history.
                  incrementScheduledTaskError(binder, m_workspace, dSource, dTaskID, dPeriod, batchErrorMessage);
                }
                catch(Exception ex)
                {
                  // Errors while recording the failure are reported so the lost update is visible.
                  Report.trace("urm.batchtask", "parent thread: unable to record failure for task " + dTaskID + ": " + ex.getMessage(), null);
                  ex.printStackTrace();
                }
              }
              finally
              {
                // Mark the scheduled task as finished.
                ErmHandler.finishScheduledExternalBatchTask(context, m_workspace, binder, dTaskID, batchErrorMessage);
              }
              // The next row is reached after success and failure alike, so one failing task does
              // not stop the rest of the source.
              externalBatchRS.next();
            }
          }
          // Removes the claim after all of the source's tasks, including when the task query
          // returned nothing.
          sourceFinishedProcessing(dInData);

          externalBatchSourceRS.next();
        }
      }
    }
    finally
    {
      // Status rows are saved even when an exception leaves the loop.
      ErmHandler.saveExternalBatchStatusDataToDB(m_workspace);
    }
  }

  /******************************************************************************************
  * @function isSourceBeingProcessed                                                        *
  * @description Checks the processing file to see if this source is currently being
   * processed.  If the source is not in the processing file or the source is in
   * the processing file, but the extra time has been exceeded then return false.
   * Otherwise return true.
  ******************************************************************************************/
  protected boolean isSourceBeingProcessed(String dInData,long milliSecondWaitTime)
    throws ServiceException, DataException
  {
    boolean isBeingProcessed = false;
    try
    {
      //Reserve erm/batch directory
      ErmHandler.reserveDirectory("externalretentionmanager/batch",false);

      Date currentDate = new Date();
      long currentTimestamp = currentDate.getTime();

      DataBinder dBinder = ErmHandler.loadExternalBatchDataBinder(PROCESSING_FILE);
      DataResultSet processingListRS = (DataResultSet)dBinder.getResultSet(PROCESSING_LIST);
      // A missing list is created with the two columns so the first claim can be added.
      if(processingListRS == null)
      {
        processingListRS = new DataResultSet(new String [] {IN_DATA, PROCESSING_TIME});
      }

      // The reads and writes below act on the current row, so they depend on this lookup leaving
      // the result set on the matching row.
      Vector row = RecordsProcessingUtils.findRowFromDataResultSet(processingListRS, IN_DATA, dInData);
      // Unclaimed source: add a row stamped with the current UTC time, which makes this thread the
      // owner.
      if(row == null)
      {
        // The source is not found in the processing list --- add it.
        Vector newSourceRow = new Vector();
        newSourceRow.add(dInData);
        newSourceRow.add(LocaleUtils.formatUtcODBC(currentDate));
        processingListRS.addRow(newSourceRow);
        dBinder.addResultSet(PROCESSING_LIST, processingListRS);
      }
      else
      {
        String odbcTime = ResultSetUtils.getValue(processingListRS, PROCESSING_TIME);
        // Check the extended wait time to see if the process has stopped.
        Date lastDate;
        try
        {
          lastDate = LocaleUtils.parseUtcODBC(odbcTime);
        }
        catch( ServiceException se )
        {
          // An unreadable timestamp becomes the epoch, so the claim is treated as stale and taken
          // over.
          lastDate = new Date(0);
        }
        // With a 1800 s wait and a claim stamped at 10:00, a check at 10:20 finds it active, while
        // one at 10:31 restamps it and takes the source.
        if(currentTimestamp > lastDate.getTime()+milliSecondWaitTime)
        {
          // The wait time has been exceeded because the previous thread died, set the processing time again.
          RecordsProcessingUtils.setCurrentValueForDataResultSet(processingListRS, PROCESSING_TIME, LocaleUtils.formatUtcODBC(currentDate));
        }
        else
        {
          // This means another thread is currently working on this source.
          isBeingProcessed = true;
        }
      }
      // The file is written only when this call added or renewed the claim; an active claim from
      // another thread is left unchanged.
      if(!isBeingProcessed)
        ErmHandler.saveExternalBatchDataBinder(PROCESSING_FILE, dBinder);
    }
    finally
    {
      ErmHandler.releaseDirectory("externalretentionmanager/batch",false);
    }
    return isBeingProcessed;
  }

  /******************************************************************************************
  * @function GetBatchProcessingWaitTimeInSeconds                                           *
  * @description getting additional time to wait based on threads dieing or not being
  *  responsive.  The default is 30 minutes - 1800 seconds.
  ******************************************************************************************/
  public static int GetBatchProcessingWaitTimeInSeconds()
  {
    String batchWaitString = SharedObjects.getEnvironmentValue("BatchWaitInSeconds");
    int batchWait = 1800;
    // An empty or non-numeric BatchWaitInSeconds leaves the 1800-second default.
    if(batchWaitString != null && batchWaitString.length() > 0)
    {
      try
      {
        batchWait = Integer.parseInt(batchWaitString);
      }
      catch(Throwable e)
      {
      }
    }
    return batchWait;
  }

  /******************************************************************************************
  * @function sourceUpdateProcessingTime                                                    *
  * @description Updates the processing file with the current time for a source.
  *  The time is sent in by the parent.
  * @throws ServiceException
  ******************************************************************************************/
  protected void sourceUpdateProcessingTime(String dInData, Date currentDate)
    throws ServiceException, DataException
  {
    try
    {
      //Reserve erm/batch directory
      ErmHandler.reserveDirectory("externalretentionmanager/batch",false);

      // Same locked read-modify-write of the processing file as isSourceBeingProcessed, except
      // that the stamp is always rewritten.
      DataBinder dBinder = ErmHandler.loadExternalBatchDataBinder(PROCESSING_FILE);
      DataResultSet processingListRS = (DataResultSet)dBinder.getResultSet(PROCESSING_LIST);
      if(processingListRS == null)
      {
        processingListRS = new DataResultSet(new String [] {IN_DATA, PROCESSING_TIME});
      }

      Vector row = RecordsProcessingUtils.findRowFromDataResultSet(processingListRS, IN_DATA, dInData);
      // A missing entry is re-added, so a refresh also restores a claim that was removed.
      if(row == null)
      {
        // The source is not found in the processing list --- add it.
        Vector newSourceRow = new Vector();
        newSourceRow.add(dInData);
        newSourceRow.add(LocaleUtils.formatUtcODBC(currentDate));
        processingListRS.addRow(newSourceRow);
        dBinder.addResultSet(PROCESSING_LIST, processingListRS);
      }
      else
      {
      // Change the processing time to the current time.
        RecordsProcessingUtils.setCurrentValueForDataResultSet(processingListRS, PROCESSING_TIME, LocaleUtils.formatUtcODBC(currentDate));
      }
      // Saved unconditionally because every path above changed the list.
      ErmHandler.saveExternalBatchDataBinder(PROCESSING_FILE, dBinder);
    }
    finally
    {
      ErmHandler.releaseDirectory("externalretentionmanager/batch",false);
    }
  }

  /******************************************************************************************
  * @function sourceFinishedProcessing                                                      *
  * @description Removes the source from the processing list file.
  * @throws ServiceException
  ******************************************************************************************/
  protected void sourceFinishedProcessing(String dInData)
    throws ServiceException
  {
    try
    {
      //Reserve erm/batch directory
      ErmHandler.reserveDirectory("externalretentionmanager/batch",false);

      DataBinder dBinder = ErmHandler.loadExternalBatchDataBinder(PROCESSING_FILE);
      DataResultSet processingListRS = (DataResultSet)dBinder.getResultSet(PROCESSING_LIST);
      // Nothing to remove when no list exists; the finally block still releases the directory.
      if(processingListRS == null) return;

      Vector row = RecordsProcessingUtils.findRowFromDataResultSet(processingListRS, IN_DATA, dInData);
      if(row != null)
      {
        // Deletes the row the lookup positioned on, and saves only when something was removed.
        processingListRS.deleteCurrentRow();
        ErmHandler.saveExternalBatchDataBinder(PROCESSING_FILE, dBinder);
      }
    }
    finally
    {
      ErmHandler.releaseDirectory("externalretentionmanager/batch",false);
    }
  }

  /******************************************************************************************
  * @function dispatchWorkLoad                                                              *
  * @description * Given the number of rows in the batch list this function divides them up
  * among the child threads.  *** Note: m_workspace must exist and must be fresh ***
  ******************************************************************************************/
  protected void dispatchWorkLoad(String dSource, String user, String batchType, DataResultSet batchListRS)
  {
    int numRows = batchListRS.getNumRows();
    if(numRows <= 0)
      // Nothing to be done
      return;

    Report.trace("urm.batchtask", "parent thread: " + numRows + " items to dispatch.", null);
    // Calculate the number of threads using the total number of rows and the minimum
    // number of items per thread.
    int numThreads = Math.max(Math.min(m_numThreads, numRows / m_minItemsPerThread), 1);
    Report.trace("urm.batchtask", "parent thread: " + numThreads + " threads to launch.", null);
    // Calculate the maximum number of items (rows) per thread.
    int threadBatchSize = (numRows + numThreads - 1) / numThreads;
    Report.trace("urm.batchtask", "parent thread: " + threadBatchSize + " items per thread.", null);

    DataResultSet childBatchListRS = new DataResultSet();
    // Each chunk gets the same columns as the full list so children can read rows by field name.
    childBatchListRS.copyFieldInfo(batchListRS);
    int threadId = 1;
    ErmApiBatchChildWorkThread childWorkThread = null;
    Thread childThread = null;
    Object[] childArray = null;
    for(int index = 0; index < numRows;)
    {
      Vector vec = batchListRS.getRowValues(index);
      childBatchListRS.addRow(vec);
      index++;
      // A child is launched when a chunk fills or at the last row; for 45 rows with 2 threads of
      // 23, chunks end at 23 and 45, the second holding 22 rows.
      if(index % threadBatchSize != 0 && index != numRows) continue;

      DataBinder dBinder = new DataBinder();
      dBinder.putLocal("dSource", dSource);
      dBinder.putLocal("batchType", batchType);
      dBinder.addResultSet("batchList", childBatchListRS);

      Report.trace("urm.batchtask", "parent thread: before launching the child thread with " + childBatchListRS.getNumRows(), null);

      // Every child receives the parent's m_workspace and its own binder holding its chunk.
      childWorkThread = new ErmApiBatchChildWorkThread(m_workspace, batchType, dSource, user, dBinder);
      childWorkThread.setThreadId(threadId++);

      childThread = new Thread(childWorkThread, childWorkThread.getUniqueThreadName());
      childThread.setPriority(Thread.MIN_PRIORITY);
      // Daemon at minimum priority, so children do not keep the JVM alive or compete strongly with
      // other work.
      childThread.setDaemon(true);
      childThread.start();
      Report.trace("urm.batchtask", "parent thread:" + childWorkThread.getUniqueThreadName(), null);

      // "0" marks a child whose results monitorBatchThreadsForCompletion has not yet collected.
      childArray = new Object[3];
      childArray[0] = childThread;
      childArray[1] = childWorkThread;
      childArray[2] = "0";
      m_childThreads.add(childArray);

      // A fresh set is needed because the previous chunk now belongs to the launched child's
      // binder.
      childBatchListRS = new DataResultSet();
      childBatchListRS.copyFieldInfo(batchListRS);
    }
  }

  /******************************************************************************************
  * @function dispatchSingleWorkLoad                                                        *
  * @description Dispatch a single check in or delete.
  * *** Note: m_workspace must exist and must be fresh ***
  ******************************************************************************************/
  protected void dispatchSingleWorkLoad(String dSource, String user, String batchType, DataBinder dBinder)
  {
    int threadId = 1;
    ErmApiBatchChildWorkThread childWorkThread = null;
    Thread childThread = null;
    Object[] childArray = null;

    // The task's whole binder is passed on, since a single item carries no batchList to split.
    childWorkThread = new ErmApiBatchChildWorkThread(m_workspace, batchType, dSource, user, dBinder);
    childWorkThread.setThreadId(threadId++);

    childThread = new Thread(childWorkThread, childWorkThread.getUniqueThreadName());
    childThread.setPriority(Thread.MIN_PRIORITY);
    childThread.setDaemon(true);
    childThread.start();

    childArray = new Object[3];
    childArray[0] = childThread;
    childArray[1] = childWorkThread;
    childArray[2] = "0";
    m_childThreads.add(childArray);
  }

  /******************************************************************************************
  * @function monitorBatchThreadsForCompletion                                              *
  * @description Monitors the batch child threads for completion, merges their error lists
  * and then updates the scheduled task. *** Note: m_workspace must exist and must be fresh ***
  * @throws DataException, ServiceException
  ******************************************************************************************/
  protected void monitorBatchThreadsForCompletion(DataBinder binder, String extSourceName, String dTaskID, String batchType)
    throws DataException, ServiceException
  {
    try
    {
      int threadIndex;
      ErmApiBatchChildWorkThread childWorkThread;
      Object [] childThreadArray;
      DataResultSet batchErrorRS = null;
      DataResultSet errorList;
      boolean error;

      boolean hasError = false;
      // Counted once; children are only added by the dispatch methods called before this.
      int numThreads = m_childThreads.size();
      boolean done = false;
      // Each pass scans from the first entry; at the first unfinished child it sleeps one second
      // and rescans, so results are collected in dispatch order.
      while(!done)
      {
        done = true;
        for(threadIndex = 0; threadIndex < numThreads; threadIndex++)
        {
          childThreadArray = (Object[])m_childThreads.get(threadIndex);
          // "1" marks a child thread whose results were already collected.
          if(childThreadArray[2] == "1") continue;
          childWorkThread = (ErmApiBatchChildWorkThread)childThreadArray[1];
          if(childWorkThread.isComplete()==false)
          {
            done = false;
            try
            {
              // Wait for the child thread to complete.
              Thread.sleep(1000);
              // Breaks out to restart the scan from the first entry after the pause.
              break;
            }
            catch(InterruptedException ie)
            {
              // An interrupt also just restarts the scan, so monitoring continues until all
              // children finish.
              break;
            }
          }
          // Marked collected before its errors are read, so later passes skip it and its errors
          // are merged only once.
          childThreadArray[2] = "1";
          error = childWorkThread.hasError();
          if(error)
          {
            hasError = true;
            errorList = childWorkThread.getErrorList();
            // The first error list becomes the accumulator, and later lists are merged into it.
            if(batchErrorRS == null)
              batchErrorRS = errorList;
            else
              batchErrorRS.merge(null, errorList, false);
          }
        }
      }
      // Cleared so the next task's dispatch starts with an empty child list.
      m_childThreads.removeAllElements();
      updateSchedulerAndHandleErrors(binder, m_workspace, extSourceName, dTaskID, batchType, hasError, batchErrorRS);
    }
    catch(Exception e)
    {
      // Any failure, including from the task update, is rethrown as a ServiceException carrying
      // only the message.
      throw new ServiceException(e.getMessage());
    }
  }

  /******************************************************************************************
  * @function updateSchedulerAndHandleErrors                                                *
  * @description Saves the error list and updates the ScheduleTaskHistory *** Note: m_workspace
  * must exist and must be fresh ***
  * @throws DataException, ServiceException
  ******************************************************************************************/
  protected void updateSchedulerAndHandleErrors(DataBinder binder, Workspace ws, String extSourceName, String dTaskID, String batchType,
    boolean hasError, DataResultSet batchErrorRS)
    throws DataException, ServiceException
  {
    // -------------------------------------------------------------------------
    // On errors, save the error list in a file named after the task.
    // -------------------------------------------------------------------------
    String hasErrorString = hasError?"true":"false";
    // Errors go to a file named after the task, for example 42.errors for task 42, and the status
    // row is set to failed.
    if(hasError)
    {
      DataBinder dBinder = new DataBinder();
      dBinder.putLocal("dSource", extSourceName);
      dBinder.putLocal("batchType", batchType);
      dBinder.putLocal("hasError", hasErrorString);
      dBinder.addResultSet("batchErrorList", batchErrorRS);

      ErmHandler.saveExternalBatchDataBinder(dTaskID + ".errors", dBinder);

      ErmHandler.updateExternalBatchStatusRow(dTaskID, "failed", 0, null, 0);
    }

    // The task is set to status C with a fresh timestamp whether or not children reported errors.
    Properties props = new Properties();
    PropParameters args = new PropParameters(props);
    props.put("dTaskID", dTaskID);
    props.put("dStatus", "C");
    props.put("dLastProcessed", LocaleUtils.formatODBC(new Date()));
    ws.execute("UscheduledTask", args);

    // The history row records C with hasError "true" or "false" from the merged child results.
    RecordsProcessingUtils.addScheduledExternalTaskHistory(binder, ws, extSourceName, dTaskID, "C",
      hasErrorString, null);
  }

  /******************************************************************************************
  * @function incrementScheduledTaskError                                                   *
  * @description Increments the error count for the scheduled batch task.                   *
  ******************************************************************************************/
  protected void incrementScheduledTaskError(DataBinder binder, Workspace ws, String extSourceName, String dTaskID, int dPeriod, String batchErrorMessage)
    throws DataException
  {
    Properties props = new Properties();
    PropParameters args = new PropParameters(props);
    props.put("dTaskID", dTaskID);
    // The stored value counts earlier failures, so it is raised by one for this failure before
    // comparing with the threshold.
    dPeriod++;
    if(dPeriod >= m_batchErrorRetryThreshold)
    {
      props.put("dStatus", "F");
      props.put("dLastProcessed", LocaleUtils.formatODBC(new Date()));
      ws.execute("UscheduledTask", args);

      RecordsProcessingUtils.addScheduledExternalTaskHistory(binder, ws, extSourceName, dTaskID, "F",
        "true", batchErrorMessage);
    }
    else
    {
      // Below the threshold only dPeriod is updated; the task's status is not changed here.
      props.put("dPeriod", dPeriod + "");
      ws.execute("UscheduledTaskPeriod", args);
    }
  }

  /**
   * Returns a fixed release-info string for this class.
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,"
          +"releaseRevision=$Rev$";
  }
}
