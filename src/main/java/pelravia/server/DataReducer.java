/*
 * Keeps a shared, date-keyed table of running reduction engines and builds a result set describing
 * every date that could be reduced. reduceData checks capacity, pending deletion and duplicates
 * while holding the table's lock, registers a new engine, then initialises and starts it outside
 * the lock, dropping the entry again if either step fails. getAvailDates merges new, recent,
 * archive and, when configuration allows, dynamic dates. makeDateRsRow marks each date running,
 * archiving or ready by consulting the same table, and stopReduction forwards a stop request to
 * the engine registered for a date.
 */
package pelravia.server;

import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataResultSet;

import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Vector;

/**
Starts, tracks and stops the reduction of Content Tracker data for a given date,
and lists the dates that are available for reduction.
*/

public class DataReducer
{
  public DataReducer()
  {
  }

  /*
   * The main method to request data reduction on an indicated date.
   */
  public void reduceData( String inputDate, String reason ) throws ServiceException
  {
    trace( false, "reduceData", "Function entry for date " + inputDate );

    // A null date is rejected before any table lookup, since Hashtable.get throws on a null key.
    if( null == inputDate )
    {
      throw new ServiceException( "!csSctErrNeedDate" );
    }

    /*
     * We first need to determine if a data reduction is in progress or is even
     * pending removal at all.  If all clear, we will put ourselves into the
     * table that keeps track of which days are being reduced.
     */
    SctDataEngine engine = null;
    // All checks and the insert happen under the table's own lock, so two requests for the same
    // date cannot both see it absent and both create an engine.
    synchronized( m_reductionsInProgress )
    {
      // The cap counts every registered engine. With four entries a fifth request fails here even
      // if it names a date already being reduced, because this test comes before the duplicate
      // check.
      if( m_reductionsInProgress.size() >= MAX_REDUCTIONS )
      {
        trace( false, "reduceData", "Max reductions exceeded" );
        throw new ServiceException( "!csSctErrDataRedAlreadyInProgress" );
      }

      // A date queued for deletion by the log file manager cannot be reduced.
      if( null != ScsLogFileMgr.m_markedForDelete.get( inputDate ) )
      {
        trace( false, "reduceData", "Data being deleted" );
        throw new ServiceException( "!csSctErrDaysDataBeingDeleted" );
      }

      // Only start a new engine if this date isn't already being reduced
      if( null == m_reductionsInProgress.get( inputDate ) )
      {
        try
        {
          trace( false, "reduceData", "Create a new SctDataEngine ..." );
          // If building the engine fails, the failure is reported with its message and nothing is
          // put in the table.
          engine = new SctDataEngine( inputDate, reason );
        }
        catch( Exception e1 )
        {
          trace( false, "reduceData", "Unexpected Exception " + e1 +  " creating SctDataEngine" );

          String errMsg = LocaleUtils.encodeMessage( "csSctErrCouldNotStartDataRed", null,
                                                     e1.getMessage());
          throw new ServiceException( errMsg );
        }

        // Registering before init and start means concurrent callers and makeDateRsRow already see
        // the date as running.
        m_reductionsInProgress.put( inputDate, engine );
      }
    }

    // The engine is still null only when the date was already in the table, so this reports a
    // duplicate request.
    if( null == engine )
    {
      trace( false, "reduceData", "??? Null DataEngine ???" );

      String errMsg = LocaleUtils.encodeMessage( "csSctErrDataRedAlreadyStarted", null, inputDate );
      throw new ServiceException( errMsg );
    }

    // During shutdown the method returns without initialising or starting the engine.
    if( SystemUtils.m_isServerStopped )
    {
      trace( false, "reduceData", "Server shutting down - Exit DataReducer Now!" );
      return;
    }

    getAvailDates();

    try
    {
      trace( false, "reduceData", "Start the SctDataEngine ..." );

      // init must finish before start. A failure in either removes the date from the table, so it
      // no longer shows as running and can be requested again.
      engine.init();
      trace( false, "reduceData", "dataEngine.init( ) completed ..." );

      engine.start();
      trace( false, "reduceData", "dataEngine.start( ) started ..." );
    }
    catch( Exception e2 )
    {
      trace( false, "reduceData", "Unexpected Exception e2 = " + e2 );

      m_reductionsInProgress.remove( inputDate);

      String errMsg = LocaleUtils.encodeMessage( "csSctErrGenericDataRed", null, inputDate, e2.getMessage());
      throw new ServiceException( errMsg );
    }

    trace( false, "reduceData", "Normal Exit" );
    return;
  }

  /**
   * This method returns a list of dates that are available.
   */
   public DataResultSet getAvailDates() throws ServiceException
   {
    // The seven columns are in the order makeDateRsRow fills them. The two display columns are
    // always left empty there.
    DataResultSet drs = new DataResultSet( new String[] { "displayLocation", "keylocation", "displayDate", "keyDate",
                                        "status", "progress", "when_done" } );

    // Start with the new dates.
    LogDate[] sctNewDates = ScsLogFileMgr.getAvailNewDates();
    // Holds every date key already emitted, so a date found in several sources appears once, under
    // the first source checked: new, then recent, then archive, then dynamic. For example, a date
    // in both recent and archive is listed only as recent.
    Vector alreadyHave = new Vector();

    if( sctNewDates != null )
    {
      for( int i = 0; i < sctNewDates.length; i++ )
      {
        trace( false, "getAvailDates", "Adding NEW date " + sctNewDates[i].m_dateCreated );
        alreadyHave.addElement(sctNewDates[i].m_dateCreated);

        Vector dateRow = makeDateRsRow(sctNewDates[i], "new");
        drs.addRow(dateRow);
      }
    }

    // Add all the dates from the recent folder
    LogDate[] sctLogDates = ScsLogFileMgr.getAvailLogDates("recent");
    for(int i = 0; i < sctLogDates.length; i++ )
    {
      if( ! alreadyHave.contains( sctLogDates[i].m_dateCreated ) )
      {
        trace( false, "getAvailDates", "Adding RECENT date " + sctLogDates[i].m_dateCreated );

        alreadyHave.addElement( sctLogDates[i].m_dateCreated );

        Vector dateRow = makeDateRsRow(sctLogDates[i], "recent");
        drs.addRow(dateRow);
      }
    }

    sctLogDates = ScsLogFileMgr.getAvailLogDates("archive");
    for(int i = 0; i < sctLogDates.length; i++ )
    {
      if( ! alreadyHave.contains( sctLogDates[i].m_dateCreated ) )
      {
        alreadyHave.addElement(sctLogDates[i].m_dateCreated);

        Vector dateRow = makeDateRsRow(sctLogDates[i], "archive");
        drs.addRow(dateRow);
      }
    }

    trace( false, "getAvailDates", "Found require event logs " + SctConfigInfo.getConfigVal( "SctReductionRequireEventLogs" ) );

    // Dynamic dates are only offered when event logs are not required for reduction.
    if( !SctConfigInfo.getConfigValBool( "SctReductionRequireEventLogs" ) )
    {
      int iLookBack = SctConfigInfo.getConfigValInt( "SctReductionAvailableDatesLookback" );

      // Add the dynamic dates within the lookback limit
      LogDate[] sctDynamicDates = ScsLogFileMgr.getDynDates(iLookBack);
      if ( sctDynamicDates != null)
      {
        for( int i = 0; i < sctDynamicDates.length; i++ )
        {
          if( ! alreadyHave.contains( sctDynamicDates[i].m_dateCreated ) )
          {
            trace( false, "getAvailDates", "Adding DYNAMIC date " + sctDynamicDates[i].m_dateCreated );

            alreadyHave.addElement( sctDynamicDates[i].m_dateCreated );

            // Dynamic dates are labelled new, the same as dates from the new source, rather than
            // with a location of their own.
            Vector dateRow = makeDateRsRow(sctDynamicDates[i], "new");
            drs.addRow(dateRow);
          }
        }
      }
    }

    return drs;
  }

  /*
   * Interrupt a reduction in progress.
   */
  public boolean stopReduction( String inputDate)
  {
    // Returns false when no engine is registered for the date; otherwise it returns the engine's
    // own answer. The table entry is left in place here.
    boolean b = false;

    SctDataEngine engine = m_reductionsInProgress.get( inputDate );

    if( engine == null )
      b = false;
    else
      b = engine.stopReduction();

    return b;
  }

  /**
   * Create a ResultSet row for the given log date.
   */
  private Vector makeDateRsRow(LogDate logDate, String location)
  {
    // Values are appended in the exact column order of the result set in getAvailDates, so adding
    // or moving a column means changing both.
    Vector dateRow = new Vector();
    dateRow.addElement("");
    dateRow.addElement(location);
    dateRow.addElement("");
    dateRow.addElement(logDate.m_dateCreated);

    SctDataEngine engine = m_reductionsInProgress.get(logDate.m_dateCreated);

    // A registered engine takes precedence over an archive in progress, and only a running date
    // reports progress. The other states add an empty progress value to keep the row seven wide.
    if( engine != null )
    {
      dateRow.addElement("running");
      dateRow.addElement(engine.getProgress());
    }
    else if( ScsLogFileMgr.m_archivesInProgress.contains(logDate))
    {
      dateRow.addElement("archiving");
      dateRow.addElement("");
    }
    else
    {
      dateRow.addElement("ready");
      dateRow.addElement("");
    }

    if( logDate.m_dateFinished != null )
    {
      // The finish time becomes fourteen digits from year to second in the default time zone, so
      // half past two in the afternoon ends in 143000.
      SimpleDateFormat sdf = new SimpleDateFormat ( "yyyyMMddHHmmss" );
      String whenDone = sdf.format(logDate.m_dateFinished);
      dateRow.addElement(whenDone);
    }
    else
    {
      dateRow.addElement("");
    }

    return dateRow;
  }

  public static Object idcVersionInfo( Object idcVersion )
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 142419 $";
  }

  protected static void trace(boolean bForceStdout, String inCaller, String inMsg)
  {
    // Messages read like "DataReducer.reduceData( ) - Normal Exit" and go to the pelravia
    // trace section. Stdout gets a copy only when forced.
    final String TRACE_CLASS = "DataReducer." + inCaller + "( )";
    final String traceMsg = TRACE_CLASS + " - " + inMsg;

    final String m_ScsLogSection = "pelravia";
    Report.trace(m_ScsLogSection, traceMsg, null);

    if( (bForceStdout) )
    {
      System.out.println(traceMsg);
    }
  }

  protected static void trace(String inCaller, String inMsg)
  {
    trace(false, inCaller, inMsg);
  }

  /**
   * Upper bound on the table's size, checked in reduceData before a new date is registered.
   */
  private static final int MAX_REDUCTIONS = 4;
  /**
   * Maps a date key to its engine and is shared by every caller, being public and static.
   * Hashtable synchronizes single calls, and reduceData also locks on it for its
   * check-then-insert.
   */
  public static Hashtable<String,SctDataEngine> m_reductionsInProgress = new Hashtable<String,SctDataEngine>();

  /**
   * Shared instance. The class keeps no instance state, so every instance sees the same table.
   */
  public static final DataReducer m_dataReducer = new DataReducer();

}
