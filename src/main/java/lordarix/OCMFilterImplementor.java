/*
 * Filter hook that, once services have loaded, reconciles scheduled jobs against the
 * OCMScheduledJobs table. A listed job is created when it is missing and wanted, and deleted when
 * it exists and is not wanted. Whether a job is wanted comes from two environment flags, one tied
 * to the hourly collector job name and one to the daily one. Other names in the table are never
 * added or deleted. Provisional servers skip the reconciliation entirely. doFilter stores its
 * arguments in fields that addScheduledJobs reads, so addScheduledJobs needs doFilter to have run
 * first.
 */
package lordarix;

import zendatra.common.ExecutionContext;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.jobs.JobState;
import zendatra.server.jobs.ScheduledJobManager;
import zendatra.server.jobs.ScheduledJobStorage;
import zendatra.shared.FilterImplementor;
import zendatra.shared.ProgressState;
import zendatra.shared.SharedObjects;

import java.util.Properties;

/**
 * Filter that registers or removes the OCM data collector scheduled jobs.
 */
public class OCMFilterImplementor implements FilterImplementor
{
  /**
   * Set on every doFilter call and read by addScheduledJobs; they hold the values from the most
   * recent call.
   */
  Workspace m_ws;
  DataBinder m_binder;
  ExecutionContext m_cxt;
  
  /* (non-Javadoc)
   * @see zendatra.shared.FilterImplementor#doFilter(zendatra.data.Workspace, 
   * zendatra.data.DataBinder, zendatra.common.ExecutionContext)
   */
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    m_ws = ws;
    m_binder = binder;
    m_cxt = cxt;
    int returnCode = 0;
    // The filter parameter names the event that triggered this hook. Only the post-services-load
    // event with a workspace present starts job setup, and the method returns 0 in every case.
    String myCachedObject = (String)cxt.getCachedObject("filterParameter");
  
    if (myCachedObject.equals("extraAfterServicesLoadInit") && (ws != null)) {
      
      // Configure the scheduler.
      addScheduledJobs();
    }
    return returnCode;
  }
  
  /**
   * Adds the scheduled jobs.
   *
   * @throws DataException the data exception
   * @throws ServiceException the service exception
   */
  public void addScheduledJobs() throws DataException, ServiceException {
    boolean isProvisional = SharedObjects.getEnvValueAsBoolean("IsProvisionalServer", false);
    if (isProvisional) {
      return;
    } 
    
    // By default the daily job is wanted and the hourly job is not, unless the environment
    // overrides them.
    boolean isDailyJobToProcess = SharedObjects.getEnvValueAsBoolean("ProcessDailyDataCollector", true);
    boolean isHourlyJobToProcess = SharedObjects.getEnvValueAsBoolean("ProcessHourlyDataCollector", false);

    String jobName = null;
    DataResultSet jobSet = SharedObjects.getTable("OCMScheduledJobs");
    for (jobSet.first(); jobSet.isRowPresent(); jobSet.next()) {
      ScheduledJobStorage jobStorage = ScheduledJobManager.getStorage(m_ws);
      Properties jobRowProps = jobSet.getCurrentRowProps();
      jobName = jobRowProps.getProperty("ocmSjName");
      DataBinder jobBinder = new DataBinder();
      jobBinder.putLocal("dSjName", jobName);
      
      // add the job if it does not exist yet, delete it if it exists but is not to be processed
      ResultSet rset = m_ws.createResultSet("QscheduledJob", jobBinder);
      boolean isJobExists = rset.isRowPresent();

      if (!isJobExists) {
        // With the default flags, a missing DailyComponentsConfigDataCollector is added and a
        // missing HourlyComponentsConfigDataCollector is not.
        if (("HourlyComponentsConfigDataCollector".equals(jobName) && isHourlyJobToProcess) ||
            ("DailyComponentsConfigDataCollector".equals(jobName) && isDailyJobToProcess)) {
          String jobDescription = jobRowProps.getProperty("ocmSjDesc");
          String jobCategory = jobRowProps.getProperty("ocmSjCategory");
          String jobInitUser = jobRowProps.getProperty("ocmSjInitUser");
          String jobQueueType = jobRowProps.getProperty("ocmSjQueueType");
          String jobInterval = jobRowProps.getProperty("ocmSjInterval");
          String jobType = jobRowProps.getProperty("ocmSjType");
          String jobServiceName = jobRowProps.getProperty("ocmSjCommand");
          String jobActivationScript = jobRowProps.getProperty("ocmSjActivationScript");
          
          // The table's ocm-prefixed columns are copied under the field names the scheduler
          // storage uses.
          jobBinder.putLocal("dSjDescription", jobDescription);
          jobBinder.putLocal("dSjCategory", jobCategory);
          jobBinder.putLocal("dSjInitUser", jobInitUser);
          jobBinder.putLocal("dSjQueueType", jobQueueType);
          jobBinder.putLocal("dSjInterval", jobInterval);
          jobBinder.putLocal("dSjType", jobType);
          jobBinder.putLocal("sjCommand", jobServiceName);
          jobBinder.putLocal("sjActivationScript", jobActivationScript);
          // Every column of the table row is then merged into local data as well, so any extra
          // columns travel with the job definition.
          DataBinder.mergeHashTables(jobBinder.m_localData, jobRowProps);
          jobStorage.checkOrAddTaskWithLock(jobBinder, m_ws, m_cxt, 0);
        }
      } else {
        // For example, setting ProcessDailyDataCollector to false deletes an existing daily job on
        // the next startup.
        if (("HourlyComponentsConfigDataCollector".equals(jobName) && !isHourlyJobToProcess) ||
            ("DailyComponentsConfigDataCollector".equals(jobName) && !isDailyJobToProcess)) {
          
          Report.trace("ocm", "deleteing scheduled job " + jobName, null);
          DataBinder tmpBinder = new DataBinder();
          tmpBinder.putLocal("dSjName", jobName);
          ProgressState progress = new ProgressState();
          // The job state carries a binder holding only dSjName, which is how deleteJob identifies
          // the job.
          JobState jState = new JobState(progress);
          jState.m_data = tmpBinder;
          try {
            jobStorage.deleteJob(jState, true, m_ws, m_cxt);
          } catch ( Exception e ) {
            // A failed delete is logged, and the loop goes on with the next table row.
            Report.error("ocm", jobName + " schedule job was not deleted", e);
          }
        } 
      }
    }
    
  }
  public static Object idcVersionInfo(Object obj) {
    return "releaseInfo=,releaseRevision=$Rev: 156746 $";
  }

}
