/*
 * Runs PCM background work on a worker thread from RmaWorkThread; the only run type acted on is
 * "storagecleanup". While doWork runs, it publishes the running instance in static fields, so
 * isSerializedWorking can report activity across instances. doWork then waits a configured delay
 * and calls handleStorageCleanUp, which runs the CLEAN_UP_STORAGE service internally as
 * "anonymous". The RunStorageCleanup environment flag gates the cleanup. The flag is set to "0"
 * when background processes are disabled or when a run leaves PcmReservationHandler's last-cleanup
 * time unchanged.
 */
package evvotia;

import zendatra.common.LocaleResources;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.server.Service;
import zendatra.server.ServiceManager;
import zendatra.shared.SharedObjects;

import norrano.RmaWorkThread;

/**
 * PcmProcessWorkThread class performs PCM background processes which can be
 * performed in a worker-thread environment, in background. It supports the
 * storage clean up process.
 */
public class PcmProcessWorkThread extends RmaWorkThread
{
  /**
   * Seconds that waitForDelay sleeps when DelaySecondsBeforeLifecycleUpdate is not configured.
   */
  private static final int m_defaultDelaySeconds = 5;

  /**
   * Static, so every instance sees the same status; set and cleared only in doWork.
   */
  private static boolean m_working = false;
  private static PcmProcessWorkThread m_workThread = null;
  private String m_run_type = "";

  /**
   * Stores the run_type parameter.
   * @param type pcm background process
   */
  public PcmProcessWorkThread( String type )
  {
    super();
    m_run_type = type;
  }

  /**
   * Returns the Thread name.
   * @return thread name
   */
  public String getThreadName()
  {
    return "PcmProcessWorkThread";
  }

  /**
   * Returns the working status of the Work Thread.
   * @return true or false depending on the status of the thread
   */
  public boolean isWorking()
  {
    return isSerializedWorking();
  }

  /**
   * Returns the working status of the Work Thread.
   * @return true or false depending on the status of the thread
   */
  public static boolean isSerializedWorking()
  {
    // A true flag is believed only if the published instance still has a live thread handle. The
    // instance is copied to a local first because doWork's finally may null the field between the
    // check and the use.
    if ( m_working )
    {
      PcmProcessWorkThread workThreadHandleCopy = m_workThread;
      if ( workThreadHandleCopy == null )
      {
        return false;
      }

      Thread handle = workThreadHandleCopy.getThreadHandle();
      if ( handle == null || handle.isAlive() == false )
      {
        return false;
      }
    }

    return m_working;
  }

  /**
   * Default implementation. Not used.
   */
  public void timedout() {}

  /**
   * Waits for a while before performing background process. The delay period is
   * given in the configuration file.
   */
  public void waitForDelay()
  {
    // Reads the delay on each call, defaulting to 5 seconds; an interrupt only cuts the sleep
    // short and work proceeds.
    int delaySeconds = SharedObjects.getEnvironmentInt( "DelaySecondsBeforeLifecycleUpdate",
        m_defaultDelaySeconds );
    try
    {
      Thread.sleep( delaySeconds * 1000 );
    }
    catch ( InterruptedException e )
    {
      //Do nothing.
    }
  }

  /**
   * Performs the actual processing work. Flag whether background processes
   * are to be performed or not is checked here.
   */
  public void doWork()
  {
    try
    {
      // Published before any check, so isSerializedWorking reports true even during the delay; the
      // finally clears both fields on every exit path.
      m_working = true;
      m_workThread = this;

      if ( SharedObjects.getEnvValueAsBoolean(
          "DisablePcmBackgroundProcesses", false ) )
      {
        // When background processes are disabled, RunStorageCleanup is also set to "0" and doWork
        // returns without the delay.
        SharedObjects.putEnvironmentValue( "RunStorageCleanup", "0" );
        return;
      }

      waitForDelay();

      if ( m_run_type.equals( "storagecleanup" ) )
      {
        handleStorageCleanUp();
      }
    }
    finally
    {
      m_working = false;
      m_workThread = null;
    }
  }

  /**
   * Performs the storage clean up process called by the doWork method.
   */
  public void handleStorageCleanUp()
  {
    // Snapshot of the last-run time, compared after the service call to see whether the cleanup
    // recorded a run.
    long updateTime = PcmReservationHandler.m_lastRunStorageCleanupTime;
    try
    {
      if ( !SharedObjects.getEnvValueAsBoolean( "RunStorageCleanup", true ) )
      {
        return;
      }

      executeService( "CLEAN_UP_STORAGE" );

      long lastUpdatedTime = PcmReservationHandler.m_lastRunStorageCleanupTime;
      // An unchanged time sets RunStorageCleanup to "0", so later runs return before calling the
      // service.
      if ( updateTime == lastUpdatedTime )
      {
        SharedObjects.putEnvironmentValue( "RunStorageCleanup", "0" );
      }
    }
    catch ( Exception e )
    {
      Report.trace( "scheduledevents", LocaleResources.getString(
          "wwFailedRunStorageCleanup", null, e.getMessage() ), null );

      // A failure is traced under scheduledevents and follows the same unchanged-time rule, so an
      // error also disables later runs unless the time moved.
      if ( updateTime == PcmReservationHandler.m_lastRunStorageCleanupTime )
      {
        SharedObjects.putEnvironmentValue( "RunStorageCleanup", "0" );
      }

      e.printStackTrace();
    }
  }

  /**
   * Utility to execute a service.
   * @param command service name whose execution is to be performed
   * @throws DataException if execution has problems
   * @throws ServiceException if execution has problems
   */
  protected void executeService( String command ) throws DataException,
      ServiceException
  {
    // Builds a fresh binder for an internal request as "anonymous", marked with
    // isPcmInternalService and with token validation skipped. The request runs on a workspace from
    // the SystemDatabase provider, and nothing runs when that provider is absent. Any failure is
    // rethrown as ServiceException, and the connection is released and the service cleared in
    // every case.
    DataBinder db = new DataBinder();
    db.putLocal( "dUser", "anonymous" );

    Workspace ws = null;
    Service service = null;
    try
    {
      String user = db.getLocal("dUser");
      db.putLocal("IdcService", command);
      db.putLocal("isPcmInternalService", "1");
      db.setEnvironmentValue("REMOTE_USER", user);

      Provider wsProvider = Providers.getProvider("SystemDatabase");
      if (wsProvider != null)
      {
        ws = (Workspace)wsProvider.getProvider();
        service = ServiceManager.getInitializedService(command, db, ws);

        service.fillUserData(user);

        service.setConditionVar("SkipIdcTokenValidation", true);
        service.doRequestInternal();
      }
    }
    catch ( Exception e )
    {
      throw new ServiceException( e );
    }
    finally
    {
      if ( ws != null )
      {
        ws.releaseConnection();
      }

      if ( service != null )
      {
        service.clear();
      }
    }
  }

  /**
   * Returns a fixed release-info string; arg is ignored.
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev$";
  }
}
