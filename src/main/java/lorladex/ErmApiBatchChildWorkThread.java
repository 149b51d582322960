/*
 * Runs one sub task of a batch operation as a service request and records its outcome for the
 * thread that started it. The caller builds it with a workspace, user and binder, may assign a
 * thread id, runs it on a thread, then polls isComplete before reading hasError and getErrorList.
 * handleBatchSubTask runs the service under the given user, reads the outcome back from the same
 * binder, and always releases the workspace connection and clears the service afterwards, so this
 * object owns that connection once started.
 */
package lorladex;

import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.server.ServiceManager;
import zendatra.shared.PluginFilters;
import zendatra.util.IdcMessage;

import java.util.Date;

/**
  * This class executes a sub task of an batch operation against the Records Management repository.
  * It is run in its own thread.
  * It uses a binder which contains data specically passed to this task, 
  * and calls the PROCESS_EXTERNAL_BATCH_SUB_TASK service in the repository.
  */
public class ErmApiBatchChildWorkThread implements Runnable
{
  /**
   * The binder is shared with the service: inputs go in before the request and results are read
   * back from it afterwards.
   */
  protected DataBinder m_binder = null;
  protected String m_batchType;
  protected String m_dSource;
  protected String m_user;
  protected Workspace m_workspace = null;
  protected Service m_service = null;
  protected volatile boolean m_isComplete = false;    // a flag to tell when the batch task thread has completed
  protected volatile boolean m_hasError = false;      // a flag to indicate if there was an error during batch task execution
  protected volatile DataResultSet m_batchErrorRS;
  protected int m_threadId = 0;
  protected long m_uniqueId = 0;
  
  static final String m_batchErrorCode = "errorCode";
  static final String m_batchErrorMessage = "errorMessage";
  
  public ErmApiBatchChildWorkThread(Workspace ws, String batchType, String dSource, String user, DataBinder dBinder)
  {
    m_batchType = batchType;
    m_dSource = dSource;
    m_user = user;
    m_binder = dBinder;
    m_workspace = ws;
    // The random number keeps log names apart when several workers share one thread id.
    m_uniqueId = NumberUtils.getRandomLong(true);
  }
  
  public String getName()
  {
    return "ErmApiBatchChildWorkThread";
  }

  public String getUniqueThreadName()
  {
    // Example: thread id 3 gives "ErmApiBatchChildWorkThread-3-" followed by the random number;
    // the id stays 0 until setThreadId is called.
    return getName() + "-" + getThreadId() + "-" + m_uniqueId;
  }

  public void setThreadId(int threadId)
  {
    m_threadId = threadId;
  }
  
  public int getThreadId()
  {
    return m_threadId;
  }

  public boolean isComplete() 
  {
    return m_isComplete;
  }

  public boolean hasError() 
  {
    return m_hasError;
  }

  public DataResultSet getErrorList()
  {
    return m_batchErrorRS;
  }

  public void run()
  {
    try
    {
      handleBatchSubTask();
    }
    catch (Exception e)
    {
      // Exceptions are logged through SystemUtils; other throwables, such as errors, are reported
      // and traced under urm.batchtask with this worker's unique name.
      SystemUtils.err(e, "!csRmaWorkThreadError");
      m_hasError = true;
      return;
    }
    catch (Throwable t)
    {
      IdcMessage msg = new IdcMessage("csRmaWorkThreadError");
      Report.error("urm.batchtask", t, msg);
      Report.trace("urm.batchtask", getUniqueThreadName() + ":"  + msg, null);
      m_hasError = true;
      return;
    }
    finally
    {
      // Set in finally so a polling caller sees completion even when the sub task throws; in that
      // case hasError is set to true and the error list, when the service set none, is empty.
      if (m_hasError && m_batchErrorRS == null)
        m_batchErrorRS = new DataResultSet(new String[] {"idKey", m_batchErrorCode, m_batchErrorMessage});
      m_isComplete = true;
    }
  }

  protected void handleBatchSubTask() throws DataException, ServiceException
  {

    try
    {
    // Set the action to be executed and run it as the given user.
    String action = "PROCESS_EXTERNAL_BATCH_SUB_TASK";

    // The service name and REMOTE_USER must be in the binder before the service is created from
    // it, and fillUserData runs before the request so it executes as the given user.
    m_binder.putLocal("IdcService", action);
    m_binder.setEnvironmentValue("REMOTE_USER", m_user);

    m_service = ServiceManager.getInitializedService(action, m_binder, m_workspace);
    m_service.fillUserData(m_user);

    // onStartProcessExternalBatchSubTask is a filter point for use when debugging and monitoring the service
    PluginFilters.filter("onStartProcessExternalBatchSubTask", m_workspace, m_binder, m_service);

    // Start and finish messages carry the unique thread name so concurrent sub tasks can be told
    // apart in the log.
    Report.message(null, "urm.batchtask", 6000,
        getUniqueThreadName() + " - start processing batch sub task :", null, -1, -1, null,
        new Date(System.currentTimeMillis()));

    // skip checking the security token
    m_service.setConditionVar("SkipIdcTokenValidation", true);

    m_service.doRequestInternal();

    Report.message(null, "urm.batchtask", 6000,
        getUniqueThreadName() + " - finished processing batch sub task :", null, -1, -1, null,
        new Date(System.currentTimeMillis()));

    // onEndProcessExternalBatchSubTask is a filter point for use when debugging and monitoring the service
    PluginFilters.filter("onEndProcessExternalBatchSubTask", m_workspace, m_binder, m_service);

    // keep the state of the batch operation for the calling methood
    String hasErrorString = m_binder.getLocal("hasError");
    // Only a local hasError equal to "true", in any case, marks the sub task as failed; a missing
    // value counts as success. The batchErrors result set is then kept as returned, null if the
    // service set none.
    if (hasErrorString != null && hasErrorString.equalsIgnoreCase("true"))
    {
      m_hasError = true;
    }
    else
    {
      m_hasError = false;
    }
    
    // save the errors for the calling methood
    m_batchErrorRS = (DataResultSet)m_binder.getResultSet("batchErrors");
    }
    finally
    {
      // free db connection the was passed to the thread
      if (m_workspace != null)
      {
        // The connection is released whether the request succeeded or threw, so it is never held
        // past this call.
        m_workspace.releaseConnection();
      }
      Report.trace("urm.batchtask", getUniqueThreadName() + ":" +
          "released database connection", null);
      // free the memory of the service object
      if (m_service != null)
      {
        // clear runs only if the service was created; a failure in getInitializedService leaves
        // m_service null.
        m_service.clear();
      }
    }
  }
  /**
   * Returns a fixed release-information string and ignores its argument.
   */
  public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev$";
  }
}
