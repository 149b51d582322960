/*
 * Runs a daily data reduction on a background daemon thread. doFilter loads the scheduler
 * properties from SctConfigInfo, opens scheduler.log and starts the thread. The thread's run loop
 * asks runLaterToday whether today is a scheduled day with the run time still ahead, waits on
 * m_schedSynchObj until timeUntilRun reaches zero, then reduces yesterday's data through
 * DataReducer; on other days it waits until midnight. The static m_scheduleInfo and
 * m_schedSynchObj are shared with setConfigInfo, which swaps in new properties and wakes the
 * waiting thread, and with a watcher thread that wakes it when the server stops. doFilter must run
 * first, since run returns at once while m_scheduleInfo is null.
 */
package pelravia.server;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Log;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.Workspace;
import zendatra.provider.Providers;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;

public class Scheduler extends Thread
  implements FilterImplementor
{
  /**
   * One minute in milliseconds; its negative is what timeUntil returns on a
   * parse failure and that runLaterToday tests against.
   */
  protected static final int ONE_MINUTE = 60000;
  /**
   * One hour in milliseconds, the same span the watcher thread sleeps between its shutdown checks.
   */
  protected static final int WATCHER_SLEEP = 3600000;
  /**
   * Schedule properties read on every pass of the run loop; setConfigInfo can replace them from
   * another thread at any time.
   */
  protected static Properties m_scheduleInfo = null;
  /**
   * Set when run starts; until then setConfigInfo only stores new properties and sends no notify.
   */
  protected static Thread m_schedulerThread = null;
  /**
   * Monitor the scheduler thread waits on; the watcher thread and setConfigInfo call notify on it
   * to end a wait early.
   */
  protected static Object m_schedSynchObj = new Object();

  protected static String[] m_copyFilePrefixes = { "sctLog-", "sctSecurityLog-", "networkUserLog-" };

  boolean m_verbose = false;

  /**
   * Day of week (Calendar values 1 to 7) seen by the previous runLaterToday call, or -1 before the
   * first call; it stops a second run on the same day.
   */
  int m_lastDayTested = -1;

  String m_logPath;
  /**
   * Stays null when the log could not be created, and logMsg then writes to standard output.
   */
  CombErrorLog m_logger;

  /**
   * Always returns 0, so a failure here never stops the calling filter chain; the scheduler thread
   * simply is not started.
   */
  public int doFilter(Workspace catalogDB, DataBinder cfgData, ExecutionContext ctx)
  {
    trace( false, "doFilter", "Function entry ..." );

    try
    {
      SctConfigInfo.init();
    }
    catch (Exception e1)
    {
      trace( false, "doFilter", "Internal Error - Unexpected Exception " + e1 + " returned from SctConfigInfo.init( )" );
      String errMsg = LocaleUtils.encodeMessage("csSctLogErrNoConfig", null, e1.getMessage() );

      // m_logger is still null at this point, so logMsg sends this error to standard output.
      logMsg( LocaleResources.localizeMessage(errMsg, null) );
      return 0;
    }

    m_scheduleInfo = SctConfigInfo.getTrackerSchedulerInfo();

    trace( false, "doFilter", "See what's up with LogVerbose ..." );

    m_verbose = StringUtils.convertToBool(m_scheduleInfo.getProperty("CTrackerSchedulerLogVerbose"), false);

    trace( false, "doFilter", "Found LogVerbose = " + m_verbose );

    if (m_verbose)
    {
      try
      {
        // Dumps the schedule properties to standard output; an IOException from the dump is
        // ignored.
        m_scheduleInfo.store( System.out, "" );
      }
      catch ( IOException e ) { }
    }

    // Debug mode forces verbose logging only after the dump above, so the dump depends on the
    // property alone.
    if ( SctConfigInfo.isDebugOn() )
    {
      m_verbose = true;
    }

    try
    {
      String exeInstanceLog = SctConfigInfo.getConfigValString("SctSchedulerLogDir");
      if ((exeInstanceLog != null) && (exeInstanceLog.length() != 0))
      {
        m_logPath = FileUtils.fileSlashes(exeInstanceLog);

        FileUtils.checkOrCreateDirectory(m_logPath, 255);
      }
      else
      {
        m_logPath = CombErrorLog.validateErrorLogDir();
      }

      // The file name is appended straight onto the directory string. If either branch throws,
      // m_logger stays null.
      m_logPath = (m_logPath + "scheduler.log");

      trace( false, "doFilter", "Create scheduler log at " + m_logPath );

      m_logger = new CombErrorLog(m_logPath);
    }
    catch (IOException ex)
    {
      trace( false, "doFilter", "Unexpected IOException " + ex + " while creating scheduler log");
    }
    catch (ServiceException se)
    {
      trace( false, "doFilter", "Unexpected ServiceException " + se + " while creating scheduler log" );
    }

    // The thread starts only when a SystemServerSocket provider exists or the code runs inside an
    // application server.
    if ( ( Providers.getProviderData("SystemServerSocket") == null ) && ( ! SctConfigInfo.isInAppServer() ) )
    {
      trace( false, "doFilter", "Yikes!!! - Found NULL SystemServerSocket" );
      logIfVerbose( LocaleUtils.encodeMessage("csSctLogVerboseCannotStartSchedulerServerSocketNull", null) );
    }
    else
    {
      logIfVerbose( LocaleUtils.encodeMessage("csSctLogVerboseSchedulerStarting", null) );

      trace( false, "doFilter", "setDaemon ..." );

      // A daemon thread does not keep the JVM alive when the server exits.
      setDaemon(true);

      trace( false, "doFilter", "Start the scheduler ..." );

      start();
    }

    trace( false, "doFilter", "Function exit ..." );

    return 0;
  }

  public void run()
  {
    trace( false, "run", "Function entry ..." );

    logIfVerbose( LocaleUtils.encodeMessage("csSctLogVerboseSchedulerRunning", null) );

    // Recording the thread lets setConfigInfo start sending notify calls.
    m_schedulerThread = currentThread();

    trace( false, "run", "Create the Watcher ..." );

    // Checks the stop flag once an hour and, once the server has stopped, wakes the scheduler from
    // its wait and exits. A long wait therefore notices a shutdown within about an hour.
    Thread watcher = new Thread()
    {
      public void run()
      {
        while (true)
        {
          trace( false, "Watcher.run", "Synch on m_schedSynchObj ..." );

          synchronized (Scheduler.m_schedSynchObj)
          {
            if (SystemUtils.m_isServerStopped)
            {
              Scheduler.m_schedSynchObj.notify();
              break;
            }
          }

          trace( false, "Watcher.run", "Call SystemUtils.sleep( ) ..."  );
          SystemUtils.sleep(WATCHER_SLEEP);
        }
      }
    };
    watcher.setDaemon(true);

    trace( false, "run", "Start the Watcher ..." );

    watcher.start();

    SimpleDateFormat DSF = new SimpleDateFormat("yyyyMMdd");

    // The watcher is already running when this early return happens.
    if (m_scheduleInfo == null)
    {
      return;
    }

    while (true)
    {
      trace( false, "run", "Top of Scheduler main loop ..." );

      logIfVerbose( LocaleUtils.encodeMessage("csSctLogVerboseSchedulerMainLoopCheckShutdown", null) );

      if (SystemUtils.m_isServerStopped)
      {
        logIfVerbose( LocaleUtils.encodeMessage("csSctLogVerboseServerShutdown", null ) );

        if (m_logger != null)
        {
          m_logger.close();
        }

        return;
      }

      boolean schedEnabled = m_scheduleInfo.getProperty("CTrackerScheduleEnabled").equalsIgnoreCase("true");

      trace( false, "run", "Found schedEnabled = " + schedEnabled );

      if ( schedEnabled )
      {
        logIfVerbose( LocaleUtils.encodeMessage("csSctLogVerboseSchedulerEnabled", null) );
      }
      else
      {
        logIfVerbose( LocaleUtils.encodeMessage("csSctLogVerboseSchedulerNotEnabled", null) );
      }

      // A run happens only when scheduling is enabled and runLaterToday finds the run time still
      // ahead today.
      if ( schedEnabled && runLaterToday() )
      {
        long timeRemaining = timeUntilRun();

        trace( false, "run", "Got a job on today - timeRemaining = " + timeRemaining );

        logIfVerbose( LocaleUtils.encodeMessage("csSctLogVerboseSomethingToDoTodayTimeRemaining", null, Long.valueOf(timeRemaining)) );
        // Each wait can end early through notify, so the remaining time is recomputed after every
        // wake-up. A premature wake-up returns to the main loop, which checks the schedule again
        // and waits for any new CTrackerTimeToRun that came in through setConfigInfo.
        if (timeRemaining > 0L)
        {
          logIfVerbose( LocaleUtils.encodeMessage("csSctLogVerboseRunLaterTodaySleepFor", null, Long.valueOf(timeRemaining)) );
          synchronized (m_schedSynchObj)
          {
            try
            {
              trace( false, "run", "Wait on m_schedSynchObj for timeRemaining = " + timeRemaining );
              // wait releases the monitor while sleeping. Exceptions are only traced, and the main
              // loop then waits again.
              m_schedSynchObj.wait(timeRemaining);
              trace( false, "run", "Back from wait on m_schedSynchObj ..." );

              if (SystemUtils.m_isServerStopped)
              {
                trace( false, "run", "Acknowledge Server Emergency Pull ..." );
                logIfVerbose( LocaleUtils.encodeMessage("csSctLogVerboseServerShutdown", null) );

                if (m_logger != null)
                {
                  m_logger.close();
                }
                return;
              }

            }
            catch (InterruptedException iex)
            {
              trace( false, "run", "Unexpected InterruptedException " + iex );
            }
            catch (Exception ex)
            {
              trace( false, "run", "Unexpected Exception " + ex );
            }

          }

          timeRemaining = timeUntilRun();

          trace( false, "run", "Updated timeRemaining = " + timeRemaining );
          if (timeRemaining <= 0L)
          {
            logIfVerbose( LocaleUtils.encodeMessage("csSctLogVerboseNormalWakeupReadyToRun", null) );
          }
          else
          {
            logIfVerbose( LocaleUtils.encodeMessage("csSctLogVerbosePrematureWakeup", null, Long.valueOf(timeRemaining)) );
            continue;
          }
        }

        trace( false, "run", "Time to Run ...." );

        // The reduction always covers the previous calendar day. On the first of a month, add
        // rolls back into the previous month, so the last day of that month is formatted as
        // yyyyMMdd.
        GregorianCalendar yesterday = new GregorianCalendar();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);

        String dateString = DSF.format(yesterday.getTime());

        logIfVerbose( LocaleUtils.encodeMessage("csSctLogVerboseDateStringIs", null, dateString) );

        trace( false, "run", "Got dateString = " + dateString );

        // The environment value wins over the config value. StringUtils.convertToBool defaults to
        // true, so reduction runs unless a false value is found.
        String reductionEnabled = SharedObjects.getEnvironmentValue("SctScheduledReductionEnable");
        if ((reductionEnabled == null) || (reductionEnabled.length() == 0))
        {
          reductionEnabled = SctConfigInfo.getConfigVal("SctScheduledReductionEnable");
        }

        if (StringUtils.convertToBool(reductionEnabled, true))
        {
          logIfVerbose( LocaleUtils.encodeMessage("csSctLogVerboseCreatingDataReducerForDate", null, dateString) );

          DataReducer dr = new DataReducer();
          try
          {
            trace( false, "run", "Launch DataReduction for dateString = " + dateString );
            logIfVerbose( LocaleUtils.encodeMessage("csSctLogVerboseBeginDataReductionForDate", null, dateString) );

            // A ServiceException is logged and the loop goes on. On the next pass runLaterToday
            // sees the same weekday with the run time passed and returns false, so the day is not
            // reduced twice.
            dr.reduceData(dateString, "new");

            trace( false, "run", "Done with DataReduction for dateString = " + dateString );
            String stsMsg = LocaleUtils.encodeMessage("csSctLogStsComplete", null, dateString);

            logMsg( LocaleResources.localizeMessage(stsMsg, null) );
          }
          catch (ServiceException e)
          {
            String errMsg = LocaleUtils.encodeMessage("csSctLogErrRedFailed", null, dateString, e.toString() );

            logMsg( LocaleResources.localizeMessage(errMsg, null) );
          }
        }

      }
      else
      {
        trace( false, "run", "Nothing to do today - sleep until midnight" );
        logIfVerbose( LocaleUtils.encodeMessage("csSctLogVerboseNothingToDoTodaySleepUntilMidnight", null) );

        trace( false, "run", "Synch on m_schedSynchObj" );

        synchronized (m_schedSynchObj)
        {
          try
          {
            trace( false, "run", "Wait on m_schedSynchObj ..." );
            // Waits until about midnight so the next pass evaluates the new day. A notify ends the
            // wait early, and the loop then re-evaluates the current day.
            m_schedSynchObj.wait(timeUntilEndOfDay());
            trace( false, "run", "Back from Wait on m_schedSynchObj ..." );

            if (SystemUtils.m_isServerStopped)
            {
              trace( false, "run", "Acknowledge Server Emergency Pull ..." );
              logIfVerbose( LocaleUtils.encodeMessage("csSctLogVerboseServerShutdown", null) );

              if (m_logger != null)
              {
                m_logger.close();
              }
              return;
            }

          }
          catch (InterruptedException iex)
          {
            trace( false, "run", "Unexpected InterruptedException " + iex );
          }
          catch (Exception ex)
          {
            trace( false, "run", "Unexpected Exception " + ex );
          }
        }
      }
    }
  }

  /**
   * Returns true when today's weekday appears in CTrackerDaysToRun and today's run is still due.
   * The day codes are matched as substrings: Su, M, T, W, Th, F and S.
   */
  protected boolean runLaterToday()
  {
    logIfVerbose("runLaterToday( ) - Function entry");

    GregorianCalendar gc = new GregorianCalendar();
    // Field 7 is Calendar.DAY_OF_WEEK: 1 is Sunday and 7 is Saturday.
    int weekday = gc.get(7);

    String daysToRun = m_scheduleInfo.getProperty("CTrackerDaysToRun");

    logIfVerbose( LocaleUtils.encodeMessage("csSctLogVerboseRunLaterTodayDaysToRun", null, daysToRun) );

    boolean rlt = false;
    switch (weekday)
    {
    case 1:
      logIfVerbose( LocaleUtils.encodeMessage("csSctLogVerboseRunLaterTodayTodayIsSunday", null) );
      if (daysToRun.indexOf("Su") != -1)
      {
        rlt = true;
      }
      break;
    case 2:
      logIfVerbose( LocaleUtils.encodeMessage("csSctLogVerboseRunLaterTodayTodayIsMonday", null) );
      if (daysToRun.indexOf("M") != -1)
      {
        rlt = true;
      }
      break;
    case 3:
      logIfVerbose( LocaleUtils.encodeMessage("csSctLogVerboseRunLaterTodayTodayIsTuesday", null) );
      // The first T must not be the start of Th. For "MTW", indexOf("T") is 1 and indexOf("Th") is
      // -1, so Tuesday matches. For "Th" both are 0, so it does not.
      if ((daysToRun.indexOf("T") != -1) && (daysToRun.indexOf("T") != daysToRun.indexOf("Th")))
      {
        rlt = true;
      }
      break;
    case 4:
      logIfVerbose( LocaleUtils.encodeMessage("csSctLogVerboseRunLaterTodayTodayIsWednesday", null) );
      if (daysToRun.indexOf("W") != -1)
      {
        rlt = true;
      }
      break;
    case 5:
      logIfVerbose( LocaleUtils.encodeMessage("csSctLogVerboseRunLaterTodayTodayIsThursday", null) );
      if (daysToRun.indexOf("Th") != -1)
      {
        rlt = true;
      }
      break;
    case 6:
      logIfVerbose( LocaleUtils.encodeMessage("csSctLogVerboseRunLaterTodayTodayIsFriday", null) );
      if (daysToRun.indexOf("F") != -1)
      {
        rlt = true;
      }
      break;
    case 7:
      logIfVerbose( LocaleUtils.encodeMessage("csSctLogVerboseRunLaterTodayTodayIsSaturday", null) );
      // An S must appear that is not the one starting Su. For "SuS", idxSu and idxS are both 0,
      // and the search from index 1 finds S at 2, so Saturday matches. For "Su" alone it does not.
      int idxSu = daysToRun.indexOf("Su");
      if (idxSu == -1)
      {
        if (daysToRun.indexOf("S") != -1)
        {
          rlt = true;
        }
      }
      else
      {
        int idxS = daysToRun.indexOf("S");

        if (idxS != idxSu)
        {
          rlt = true;
        }
        else
        {
          if (daysToRun.indexOf("S", idxS + 1) != -1)
          {
            rlt = true;
          }

        }

      }

      break;
    }

    if (rlt)
    {
      logIfVerbose( LocaleUtils.encodeMessage("csSctLogVerboseRunLaterTodayRunIsScheduled", null) );
    }
    else
    {
      logIfVerbose( LocaleUtils.encodeMessage("csSctLogVerboseRunLaterTodayRunIsNotScheduled", null) );
    }

    if (rlt)
    {
      String timeToRun = m_scheduleInfo.getProperty("CTrackerTimeToRun");

      long timeRemaining = timeUntil(timeToRun + ":00");

      // A run time that has passed cancels the run when this weekday was already tested or the
      // time is at least a minute gone. With the run at 02:00 and the first check of the day at
      // 02:00:30, the remaining time is -30000, so the run still happens; a later check that day
      // returns false.
      if (((m_lastDayTested == weekday) || (timeRemaining <= -ONE_MINUTE)) && (timeRemaining <= 0L))
      {
        rlt = false;
      }

    }

    // Updated on every call, whether or not a run is scheduled.
    m_lastDayTested = weekday;

    logIfVerbose( LocaleUtils.encodeMessage("csSctLogVerboseRunLaterTodayReturning", null, Boolean.valueOf(rlt)) );

    return rlt;
  }

  protected long timeUntilEndOfDay()
  {
    // One second past 23:59:59 lands on midnight.
    long time = timeUntil("23:59:59") + 1000L;

    logIfVerbose( LocaleUtils.encodeMessage("csSctLogVerboseTimeUntilEndOfDay", null, Long.valueOf(time)) );

    return time;
  }

  /**
   * Gives the milliseconds from now until the given HH:mm:ss today. The result is negative when
   * that time has already passed today.
   */
  long timeUntil(String hoursMinutes)
  {
    logIfVerbose( LocaleUtils.encodeMessage("csSctLogVerboseTimeUntilCalledForTime", null, hoursMinutes) );

    SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");

    long rc = 0L;
    try
    {
      GregorianCalendar gctmp = new GregorianCalendar();
      gctmp.setTime(df.parse(hoursMinutes));

      GregorianCalendar gcRun = new GregorianCalendar();
      // Only hour, minute and second are copied onto today's date, so the target is never
      // tomorrow. At 01:00:00 with a target of 02:30:00, the result is 5400000.
      gcRun.set(Calendar.HOUR_OF_DAY, gctmp.get(Calendar.HOUR_OF_DAY));
      gcRun.set(Calendar.MINUTE, gctmp.get(Calendar.MINUTE));
      gcRun.set(Calendar.SECOND, gctmp.get(Calendar.SECOND));

      Date now = new GregorianCalendar().getTime();
      Date dateToRun = gcRun.getTime();

      long ngt = now.getTime();
      long dtrgt = dateToRun.getTime();

      logIfVerbose( LocaleUtils.encodeMessage("csSctLogVerboseCurrentTime", null, Long.valueOf(ngt)) );
      logIfVerbose( LocaleUtils.encodeMessage("csSctLogVerboseTimeOfRun", null, Long.valueOf(dtrgt), gcRun.get(Calendar.HOUR_OF_DAY) + ":" + gcRun.get(Calendar.MINUTE)) );

      rc = dtrgt - ngt;

      logIfVerbose( LocaleUtils.encodeMessage("csSctLogVerboseTimeUntilRun", null, Long.valueOf(rc)) );
    }
    catch (ParseException e)
    {

      logIfVerbose( LocaleUtils.encodeMessage("csSctLogVerboseCouldNotCalculateTimeUntil", null, hoursMinutes) );
      // Because -ONE_MINUTE meets the "at least a minute past" test in runLaterToday, an unparsable
      // time cancels the run.
      rc = -ONE_MINUTE;
    }

    return rc;
  }

  protected long timeUntilRun()
  {
    String timeToRun = m_scheduleInfo.getProperty("CTrackerTimeToRun");

    // CTrackerTimeToRun is expected as HH:mm, and seconds are appended: "02:30" becomes
    // "02:30:00".
    return timeUntil(timeToRun + ":00" );
  }

  /**
   * Replaces the shared schedule and, once the scheduler thread exists, wakes its current wait so
   * it recomputes its timing from the new properties.
   */
  static void setConfigInfo(Properties si)
  {
    trace( false, "setConfigInfo", "Function Entry ..." );

    m_scheduleInfo = si;
    if (m_schedulerThread != null)
    {
      trace( false, "setConfigInfo", "Synch on m_schedSynchObj ..." );

      synchronized (m_schedSynchObj)
      {
        trace( false, "setConfigInfo", "Notify on m_schedSynchObj ..." );
        m_schedSynchObj.notify();
      }
    }
  }

  protected void logIfVerbose(String msg)
  {
    if (m_verbose)
    {
      logMsg( LocaleResources.localizeMessage(msg, null) );
    }
  }

  /**
   * Prefixes each message with the local host name, or a localized placeholder when the name can't
   * be resolved.
   */
  protected void logMsg(String msg)
  {
    String host = LocaleResources.localizeMessage("!csSctLogUnknownHost", null);
    try
    {
      InetAddress addr = InetAddress.getLocalHost();
      host = addr.getHostName();
    }
    catch (UnknownHostException e)
    {
    }

    // hashCode tells apart the lines written by different Scheduler instances in the same log.
    String fullMsg = host + "::" + hashCode() + " " + msg;

    if (m_logger != null)
    {
      m_logger.logError(fullMsg);
      m_logger.flush();
      // After a write error the log is reopened at the same path. If reopening fails, m_logger
      // becomes null and later messages go to standard output.
      if (m_logger.checkError())
      {
        m_logger.close();
        try
        {
          m_logger = new CombErrorLog(m_logPath);
        }
        catch (Exception ex)
        {
          m_logger = null;
        }

      }

    }
    else
    {
      System.out.println(fullMsg);
    }
  }

  /**
   * Returns a fixed release string and ignores its argument.
   */
  public static Object idcVersionInfo(Object obj)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 81516 $";
  }

  /**
   * Logs the message through Log.error, then always throws it as a ServiceException.
   */
  protected static void showError(String msg) throws ServiceException
  {
    Log.error("Error Configuring PelraVia: " + msg + " - Cannot Continue");

    throw new ServiceException(msg);
  }

  /**
   * Writes to the pelravia trace section, and also to standard output when force is true.
   */
  protected static void trace( boolean force, String caller, String msg )
  {
    String origin = "Scheduler." + caller + "( )";
    String fullMsg = origin + " - " + msg;
    Report.trace( "pelravia", fullMsg, null );

    if ( force )
    {
      System.out.println( fullMsg );
    }
  }
}
