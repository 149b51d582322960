/*
 * Runs one log-reduction pass for a single log date on its own thread. init() must run before
 * start(), because run() uses the table writer, access cache, combined error log and exec path
 * that init() creates. run() lists the raw-log directories and opens a static log reader for each
 * one. combineLogs then merges matching security-log entries into each static entry, writes new
 * accesses to the tables and, unless content-access-only is set, collects user names.
 * doEverythingElse then writes user info, closes the readers, runs the configured executable and
 * updates the DocMeta snapshot fields, and it moves the raw logs only when every entry was
 * processed. stopReduction and getProgress are called from other threads and share m_doStop,
 * m_canStop, m_postReductionProc and m_logFileSummary with the worker.
 */
package pelravia.server;

import pelravia.common.ScsLogException;
import pelravia.common.ScsServiceExecutor;

import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.Workspace;
import zendatra.server.SubjectManager;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The class invoked to execute the data-reduction workcycle.
 */
public class SctDataEngine extends Thread
{

	// *** Server Method Interfaces ***

	public boolean m_doAbort = false; // Set if we are to stop immediately.
	/**
	 * combineLogs checks both flags once per entry. Only m_doStop is set in this class, by
	 * stopReduction, and seeing it leaves m_processedAllEntries false, so the raw logs stay where
	 * they are.
	 */
	public boolean m_doStop  = false; // Set if we are to stop "gracefully", i.e., data reduction cycle stopped via stopReduction( ).

	/**
	 * The date key passed to every reader, writer and file-manager call, and removed from
	 * DataReducer.m_reductionsInProgress when the run ends.
	 */
	private String  m_logDate           = "";
	/**
	 * The value "new" selects ScsLogFileMgr.getNewDirsList. Any other value is passed with the
	 * date to getScsLogDirPath to name a single directory, and it is also handed to
	 * moveToRecentLoc.
	 */
	private String  m_logInputCycle     = null;
	/**
	 * Replaced for each directory in run, and closed and set to null by closeDataFiles.
	 */
	private ScsStaticLogReader m_scsLogReader = null;
	/**
	 * Created for a directory only when SctLogSecurity is set. While it is null, combineLogs does
	 * no security lookup.
	 */
	private ScsSecLogReader m_secLogReader = null;
	/**
	 * Opened in init and used for both status and error messages until closeErrorLog closes it.
	 */
	private CombErrorLog m_combErrorLog = null;
	private SctTableWriter  m_tblWriter = null;
	private Workspace m_dbWorkspace     = null;
	/**
	 * Built in init after the error log, which it is given. writeSecondaryData later initializes
	 * it with the date and directory list before writing user info.
	 */
	private ScsInfo m_scsInfo                        = null;
	/**
	 * Used as sets: key and value are the same user name, so repeated names collapse to one entry.
	 * Filled by saveUserInfo during reading and by writeSecondaryData afterwards.
	 */
	private Hashtable<String, String> m_localUsers    = new Hashtable<String, String>();
	private Hashtable<String, String> m_externalUsers = new Hashtable<String, String>();

	private Vector m_unmatchedScsEntries = new Vector<ScsStaticLogEntry>();
	private boolean m_processedScsLogEntry = false;
	/**
	 * Becomes true after the first entry in any directory. When SctReductionRequireEventLogs is
	 * set, it decides whether the raw logs are moved.
	 */
	private boolean m_processedAtLeastOne = false;
	/**
	 * Starts true and is cleared only when a stop request is seen mid-read. It gates the raw-log
	 * move and is the second argument passed to the post-reduction executable.
	 */
	private boolean m_processedAllEntries = true;
	/**
	 * Reset to 1 once per run, before the directory loop, and never per directory, so database
	 * sequence numbers stay distinct across all directories of the run.
	 */
	private int m_staticRowSeq = 1;                       // Enables us to order-by the static rows

	private static final int CODE_EXEC_ERR = 1;      // Error executing post-reduction exec

	/**
	 * In non-proxy mode, writeSecondaryData treats any service user name containing this character
	 * as external.
	 */
	public static final String FORWARD_SLASH = "/";

	/**
	 * Serves as the lock object. doEverythingElse sets it to FALSE while the raw logs are moved,
	 * and stopReduction returns false while it holds that value.
	 */
	private Boolean m_canStop = Boolean.TRUE;   // Cannot-abort function if not TRUE
	/**
	 * Read in init from the configuration. A null or empty value makes runCustomExec return
	 * without doing anything.
	 */
	private String m_postReductionExecPath = null;
	/**
	 * Kept in a field so that stopReduction can destroy the external process while runCustomExec
	 * is waiting on it.
	 */
	private Process m_postReductionProc = null;
	
	/**
	 * Decides per entry whether the access is new enough to be written, which drops repeated
	 * accesses to the same content item.
	 */
	private ScsAccessCache m_accessCache = null;
	private Long m_totalLogFileSize = new Long(0L);
	private Long m_readSoFar = new Long(0L);
	/**
	 * Set in run from the sizes of all files across all directories. Its byte counters feed
	 * getProgress, and it is also passed to each reader and to moveToRecentLoc.
	 */
	private SctLogFileSummary m_logFileSummary = null;

	/**
	 * Filled in run and reused by writeSecondaryData when initializing m_scsInfo.
	 */
	String[] m_dirsToSearch;


	// *** Server Method Implementations ***

	public SctDataEngine( String logDate, String logCycle )
	throws IOException, ScsLogException
	{
		// The constructor only stores the arguments; every connection and file is opened later in
		// init.
		m_logDate = logDate;
		m_logInputCycle = logCycle;
	}


	/**
	 * Actions to be taken before runtime session, e.g., data table setup.
	 */
	// The 'init' function culls out the ops that must be done prior to the actual data-gathering.
	public void init() throws ServiceException
	{
		// Order matters here: table writer, access cache, table sweep, executor, error log, exec
		// path, then ScsInfo. ScsInfo needs both the error log and the table writer.
		trace( "init", "Function entry for date " + m_logDate );
		
		m_tblWriter = new SctTableWriter();
		// A false result means no database connection, so initialization stops with a localized
		// ServiceException before anything else is created.
		boolean status = m_tblWriter.initIf();
		if ( !status )
		{
			trace( "init", "SctTableWriter.init( ) returned FALSE" );
			// If we can't create the connection to the database we can't continue.....
			throw new ServiceException( LocaleResources.localizeMessage( "!csSctErrTableWriterInit", null ));
		}

		trace( "init", "Creating access cache ..." );
		m_accessCache = new ScsAccessCache();

		trace( "init", "Calling SctTableWriter.sweepTables( ) for date " + m_logDate );
		// Runs for this date before any row of the run is written.
		m_tblWriter.sweepTables( m_logDate );
		trace( "init", "Completed SctTableWriter.sweepTables( ) for date " + m_logDate );

		// Only the steps that can throw ScsLogException are inside this block. On failure the
		// readers are closed and the message is rethrown as a ServiceException.
		try
		{
			ScsServiceExecutor.init();
			
			// Allocated here - closed in closeErrorLog( )
			m_combErrorLog = CombErrorLog.makeCombErrorLog( m_logDate );
			// These are the first status lines in the combined log for this run.
			m_combErrorLog.logError( LocaleResources.localizeMessage( "!csSctLogStsStartReduction", null ));
			m_combErrorLog.logError( LocaleResources.localizeMessage( "!csSctLogFileIntegration", null ));
			
			m_postReductionExecPath = SctConfigInfo.getPostReductionExecPath();
		}
		catch( ScsLogException ex )
		{
			trace( "init", "Unexpected ScsLogException " + ex );
			closeDataFiles();
			throw new ServiceException( ex.getMessage() );
		}

		// Must come after the error log is created, because ScsInfo receives it.
		m_scsInfo = new ScsInfo( m_combErrorLog );
		m_scsInfo.initWorkspace( m_tblWriter );
		trace( "init", "Completed init for date " + m_logDate );
	}

	@Override
	public void run()
	{
		trace( "run", "Starting reduction loop" );

		// When set, only content access is tracked and user info is not gathered
		boolean ca_only = SharedObjects.getEnvValueAsBoolean( "SctTrackContentAccessOnly", true );
		// ca_only defaults to true when SctTrackContentAccessOnly is unset. When true, no user
		// names are collected and writeSecondaryData is skipped.
		trace( "combineLogs", "For LogContentAccessOnly we got " + ca_only );

		// The global server-stop flag is checked before any directory is listed.
		if ( SystemUtils.m_isServerStopped )
		{
			trace( "run", "Server shutting down - Exit Data Reduction Now!" );
			return;
		}

		try
		{
			// The literal "new" selects the list of new directories; any other cycle name resolves
			// to exactly one directory.
			if ( m_logInputCycle.equals( "new" ))
			{
				trace( "run", "Calling getNewDirsList for date " + m_logDate );
				m_dirsToSearch = ScsLogFileMgr.getNewDirsList();
				if ( m_dirsToSearch != null )
				{
					trace( "run", "getNewDirsList found " + m_dirsToSearch.length + " directories" );
				}
				else
				{
					trace( "run", "getNewDirsList returned NULL" );
				}
			}
			else
			{
				// A one-element array, so the loop below handles both cycle kinds the same way.
				m_dirsToSearch = new String[ 1 ];
				m_dirsToSearch[ 0 ] = ScsLogFileMgr.getScsLogDirPath( m_logInputCycle, m_logDate );
			}

			if ( m_dirsToSearch == null )
			{
				// A null list is recorded in the combined log.
				m_combErrorLog.logError( LocaleResources.localizeMessage( "!csSctLogErrNullRawLogDirectoryList", null ));
			}

			// Sizes are totalled across all directories before reading starts, so the percentage
			// from getProgress covers the whole run and not one directory.
			m_logFileSummary = ScsStaticLogReader.seekAndSizeFiles( m_logDate, m_dirsToSearch );

			boolean initOk = false;
			m_staticRowSeq = 1;
			int dirIdx = 0;
			while ( dirIdx < m_dirsToSearch.length )
			{
				trace( "run", "Creating ScsStaticLogReader" );
				m_scsLogReader = new ScsStaticLogReader();
				trace( "run", "Initializing ScsStaticLogReader for directory " + m_dirsToSearch[dirIdx] );
				// A false result means this directory has no matching records for the date, so it
				// is skipped without creating a security reader.
				initOk = m_scsLogReader.init( m_dirsToSearch[dirIdx], m_logDate, m_combErrorLog, m_logFileSummary );
				if ( !initOk )
				{
					// No matching log records in this directory - move on to next directory..
					trace( "run", "m_scsLogReader.init( ) returned FALSE - continuing");
					++dirIdx;
					continue;
				}

				// A new security reader is made for each directory that has static entries.
				if ( SctConfigInfo.getConfigValBool( "SctLogSecurity" ))
				{
					m_secLogReader = new ScsSecLogReader( m_logDate, m_combErrorLog );
				}

				trace( "run", "Calling combineLogs for date " + m_logDate );
				combineLogs( ca_only );       // main processing loop, incl accumulate security info

				// Readers are closed after every directory, so the next pass starts with a new
				// reader.
				closeDataFiles();
			
				++ dirIdx;
			} // while ( dirIdx < m_dirsToSearch.length )
		}
		catch( Exception ex )
		{
			// Any exception ends the directory loop, so the remaining directories are not read,
			// but post-processing below still runs.
			trace( "run", "Unexpected Exception " + ex );
			m_combErrorLog.logError( ex.getMessage() );
			closeDataFiles();
		}

		trace( "run", "Done with all directories" );
		// Checked again because the server may have stopped while the logs were being read.
		if ( SystemUtils.m_isServerStopped )
		{
			trace( "run", "Server shutting down - Exit Data Reduction Now!" );
			return;
		}

		m_combErrorLog.logError( LocaleResources.localizeMessage( "!csSctLogStsLogFileIntegrationComplete", null ));
		trace( "run", "Calling doEverythingElse( )" );
		// Runs even when combineLogs stopped early; the raw-log move inside it is gated by
		// m_processedAllEntries and m_doStop.
		doEverythingElse( ca_only );

		trace( "run", "Data Engine data reduction complete" );
		m_combErrorLog.logError( LocaleResources.localizeMessage( "!csSctLogStsDataReductionComplete", null ));
		m_combErrorLog.logError( LocaleResources.localizeMessage( "!csSctLogStsEndReduction", null ));
		// The final status lines are written before the log is closed.
		closeErrorLog();

		// This'll open the way for another run on this date
		DataReducer m_dataReducer = DataReducer.m_dataReducer;
		// Removing the date key lets DataReducer start another reduction for the same date.
		DataReducer.m_reductionsInProgress.remove( m_logDate );	 // release the date slot
	}


	public boolean stopReduction()
	{
		// Returns false only while m_canStop is FALSE, which is during the raw-log move. Otherwise
		// it sets m_doStop, and the worker acts on it at its next per-entry check.
		boolean result = true;

		synchronized( m_canStop )
		{
			if ( m_canStop.equals( Boolean.TRUE ))
			{
				m_doStop = true;

				if ( m_combErrorLog != null )   // will be unless, e.g., initialization yielded failure
				{
					m_combErrorLog.logError( LocaleResources.localizeMessage( "!csSctLogStsStoppingRedAdminReq", null ));
				}
				
				if ( m_postReductionProc != null )
				{
					try
					{
						// Ending the external process makes waitFor in runCustomExec return. Any
						// exception from destroy is ignored so the stop request still succeeds.
						m_postReductionProc.destroy();
					}
					catch( Exception ex ) { }
				}
			}
			else
			{
				// Too late to stop reduction - the raw logs are being moved
				result = false;
			}
		}

		return result;
	}       // public boolean stopReduction()


	/**
	 * Reads entries one at a time from the current static reader. For each entry it merges
	 * security info, resolves data, assigns a sequence number, writes the entry if it is a new
	 * access and saves the user, until the reader returns null or a stop is seen.
	 */
	public void combineLogs( boolean ca_only )
	{
		try
		{
			trace( "combineLogs", "Calling m_scsLogReader.getEntry( )" );

			ScsStaticLogEntry scsLogEntry = m_scsLogReader.getEntry();
			while ( scsLogEntry != null )
			{
				// The server-stop check returns at once, skipping the summary messages after the
				// loop.
				if ( SystemUtils.m_isServerStopped )
				{
					trace( "combineLogs", "Server shutting down - Exit Data Reduction Now!" );
					return;
				}

				trace( "combineLogs", "Have new scsLogEntry" );

				ScsSecLogEntry secEntry = null;
				// An entry with no sequence is never matched to a security entry.
				String scsSeq = scsLogEntry.getSequence();
				if ( scsSeq != null )
				{
					// Find the matching ScsSecLogEntry
					if ( m_secLogReader != null )
					{
						// Find the matching event, if any, and get its securityInfo
						secEntry = m_secLogReader.findMatch( m_scsLogReader.getLogFilePath(), scsSeq );
					}
				}		// if ( scsSeq != null )

				// Checked before the merge and write, so the entry in hand is discarded and the
				// loop ends with the stop or abort handling below.
				if ( m_doAbort || m_doStop )
				{
					trace( "combineLogs", "Run aborted per user directive" );
					m_processedAllEntries = false;  // keeps the raw logs from being moved
					break;
				}
					
				if ( secEntry != null )
				{
					// Security info from the matching event is copied into the static entry before
					// it is resolved and written.
					secEntry.mergeSecurityInfo( scsLogEntry );
				}

				trace( "combineLogs", "Call resolveData( ) ..." );

				// Resolved before numbering and before the access-cache check.
				scsLogEntry.resolveData();

				trace( "combineLogs", "Assign a sequence number ..." );
				// Post-increment: the first entry of the run gets 1 and the counter becomes 2, and
				// numbering continues into later directories.
				scsLogEntry.setDbSequence( m_staticRowSeq ++ );

				trace( "combineLogs", "Checking newAccess for scsLogEntry Seq = " + scsLogEntry.getSequence() );

				// The access-cache lets us drop continuous access events to the same content item..
				if ( m_accessCache.isNewAccess( scsLogEntry ))
				{
					// Entries the cache rejects still get a sequence number, count as processed
					// and have their user saved.
					trace( "combineLogs", "Writing scsLogEntry Seq = " + scsLogEntry.getSequence() );
					m_tblWriter.writeStaticEvent( m_logDate, scsLogEntry );
				}

				if ( !ca_only )
				{
					// User names are collected only when full tracking is on.
					saveUserInfo( scsLogEntry );
				}

				trace( "combineLogs", "Set m_processedAtLeastOne" );
				m_processedAtLeastOne = true;

				// The stop-flag is set by stopReduction( )
				if ( m_doStop )
				{
					// The stop is noticed after this entry has been written, so it is the last one
					// stored. Clearing m_processedAllEntries keeps the raw logs unmoved.
					trace( "combineLogs", "Found m_doStop set" );
					m_combErrorLog.logError( LocaleResources.localizeMessage( "!csSctLogStsStoppingRedAdminReq", null ));
					m_processedAllEntries = false;  // keeps the raw logs from being moved
					break;
				}

				trace( "combineLogs", "Fetching next scsLogEntry" );
				// A null entry ends the loop normally.
				scsLogEntry = m_scsLogReader.getEntry();
			}   // while ( scsLogEntry != null )

			if ( m_processedAllEntries )
			{
				// The completion message is written only when no stop interrupted reading.
				m_combErrorLog.logError( LocaleResources.localizeMessage( "!csSctLogStsCompletedReadingLogs", null ));
			}
			else if ( m_doStop )
			{
				trace( "combineLogs", "Calling doCleanup" );
				// doCleanup closes the readers and the error log and releases the date slot.
				doCleanup();
			}
			else    // Dang we aborted
			{
				m_combErrorLog.logError( LocaleResources.localizeMessage( "!csSctLogStsAbortedReadingLogs" , null ));
			}
		}
		catch( Exception ex )
		{
			// Exceptions are logged and not rethrown, so run still closes the files and goes on to
			// the next directory.
			String errMsg = LocaleUtils.encodeMessage( "csSctLogErrUnexException", null, ex );
			m_combErrorLog.logError( LocaleResources.localizeMessage( errMsg , null ));
		}
	}

	/**
	 * A null user name is skipped. Otherwise the entry's own isUserLocal flag picks the local or
	 * the external table.
	 */
	private void saveUserInfo( ScsStaticLogEntry scsLogEntry )
	{
		String user = scsLogEntry.getDbUser();
		if ( user != null )
		{
			if ( scsLogEntry.isUserLocal())
			{
				trace( "saveUserInfo", "Saving local user " + user );
				m_localUsers.put( user, user );
			}
			else
			{
				trace( "saveUserInfo", "Saving external user " + user );
				m_externalUsers.put( user, user );
			}
		}
	}


	/**
	 * Runs the post-read steps in a fixed order: secondary data, close readers, custom exec,
	 * snapshot, raw-log move. The server-stop flag is checked between steps. An exception from any
	 * step skips every later step.
	 */
	protected void doEverythingElse( boolean ca_only )
	{
		trace( "doEverythingElse", "Function entry with m_doStop = " + m_doStop +
							"; m_processedAtLeastOne = " + m_processedAtLeastOne +
							"; requireEventLogs( ) = " + SctConfigInfo.getConfigVal( "SctReductionRequireEventLogs" ));
		try 
		{
			if ( SystemUtils.m_isServerStopped )
			{
				trace( "doEverythingElse", "Server shutting down - Exit Data Reduction Now!" );
				return;
			}

			// User info is written only when full tracking is on, matching the collection done in
			// combineLogs.
			if ( !ca_only )
			{
				trace( "doEverythingElse", "Call writeSecondaryData( ) ..." );
				writeSecondaryData();
			}

			if ( SystemUtils.m_isServerStopped )
			{
				trace( "doEverythingElse", "Server shutting down - Exit Data Reduction Now!" );
				return;
			}

			trace( "doEverythingElse", "Call closeDataFiles( ) ..." );
			// The readers are closed before the external executable runs.
			closeDataFiles();

			if ( SystemUtils.m_isServerStopped )
			{
				trace( "doEverythingElse", "Server shutting down - Exit Data Reduction Now!" );
				return;
			}

			trace( "doEverythingElse", "Call runCustomExec( ) ..." );
			// Throws ScsLogException on a failed or nonzero exit. The outer catch then skips the
			// snapshot and the raw-log move.
			runCustomExec();
			if ( SystemUtils.m_isServerStopped )
			{
				trace( "doEverythingElse", "Server shutting down - Exit Data Reduction Now!" );
				return;
			}

			trace( "doEverythingElse", "Call doSnapshot( ) ..." );
			// A ServiceException here likewise skips the raw-log move.
			doSnapshot();

			if ( SystemUtils.m_isServerStopped )
			{
				trace( "doEverythingElse", "Server shutting down - Exit Data Reduction Now!" );
				return;
			}

			// The raw logs are only moved once every entry has been processed
			if ( m_processedAllEntries )
			{
				try
				{
					// Taking the same lock as stopReduction means a stop request either lands
					// before this block or is refused while the logs are moved.
					synchronized( m_canStop )
					{
						// Too late to stop now
						m_canStop = Boolean.FALSE;

						trace( "doEverythingElse", "Yo! Post reduction cleanup with m_doStop = " + m_doStop +
											"; m_processedAtLeastOne = " + m_processedAtLeastOne +
											"; requireEventLogs( ) = " + SctConfigInfo.getConfigValBool( "SctReductionRequireEventLogs" ));

						// The logs move only when no stop was requested and either at least one
						// entry was processed or the configuration does not require event logs.
						// For example, zero entries with SctReductionRequireEventLogs true leaves
						// the raw logs in place.
						if ( !m_doStop && 
							(m_processedAtLeastOne ||
							!SctConfigInfo.getConfigValBool( "SctReductionRequireEventLogs" )))
						{
							trace( "doEverythingElse", "Call moveToRecentLoc ..." );
							ScsLogFileMgr.moveToRecentLoc( m_logDate, m_logInputCycle, m_logFileSummary );   // Move the raw logs into recent
						}

						// The stop function is allowed again once the move has finished.
						m_canStop = Boolean.TRUE;
					}
				}
				catch ( Exception ex )
				{
					// A failed move is logged and ends this method; the caller still writes the
					// final messages.
					trace( "doEverythingElse", "Unexpected Exception " + ex );
					m_combErrorLog.logError( ex.getMessage() );
					return;
				}
			}
		}
		catch ( Exception ex )
		{
			trace( "doEverythingElse", "Unexpected Exception " + ex );
			m_combErrorLog.logError( ex.getMessage() );
			closeDataFiles();
		}

	}


	// Snapshot Notes:
	//
	// Content Tracker can update metadata in DocMeta with its per-item last-access date and
	// access counts over a short and a long interval.  If any of the updated fields is indexed,
	// the Indexer is notified.

	protected void doSnapshot()
		throws ServiceException
	{

		// Builds one rollup keyed by dID from up to four query results (history, last access,
		// short count, long count). It then writes the enabled fields into DocMeta and notifies
		// the indexer when an indexed field changed.
		trace( "doSnapshot", "Begin Snapshot post processing for log date " + m_logDate );
		
		// Nothing is written to DocMeta unless SctSnapshotEnable is true.
		if ( !SctConfigInfo.getConfigValBool( "SctSnapshotEnable" ))
		{
			trace( "doSnapshot", "Snapshot not enabled - exiting" );
			m_combErrorLog.logError( LocaleResources.localizeMessage( "!csSctLogStsSnapshotNotEnabled", null ));
			return;
		}

		DataResultSet drsDocMeta       = null;
		DataResultSet drsHistoricalAccess = null;
		DataResultSet drsLastAccess    = null;
		DataResultSet drsShortCount    = null;
		DataResultSet drsLongCount     = null;
		String mdLastAccess = null;
		String mdShortCount = null;
		String mdLongCount = null;

		// Each row is looked up by field name in column 0. A column-1 value of "1" marks that
		// field as indexed, which is what sets kickIndexer.
		drsDocMeta = m_tblWriter.getDocMeta();

		// Will update index if an indexed metadata field is changed
		boolean kickIndexer = false;


		// Get historical access count-data.
		//
		if ( SctConfigInfo.getConfigValBool( "SctSnapshotShortCountEnable" ) || SctConfigInfo.getConfigValBool( "SctSnapshotLongCountEnable" ))
		{
			if ( SctConfigInfo.getConfigValBool( "SctSnapshotShortCountEnable" ))
			{
				trace( "doSnapshot", "Short Count enabled");

				mdShortCount = SctConfigInfo.getConfigVal( "SctSnapshotShortCountField" );

				// findRow positions the current row, and getStringValue reads column 1 of that
				// row.
				drsDocMeta.findRow( 0,  mdShortCount );
				String ki = drsDocMeta.getStringValue( 1 );
				trace( "doSnapshot", "For shortCount indexed we got " + ki );
				if ( ki != null && ki.equals( "1" ))
				{
					kickIndexer = true;
				}
			}

			if ( SctConfigInfo.getConfigValBool( "SctSnapshotLongCountEnable" ) )
			{
				trace( "doSnapshot", "Long Count enabled");

				mdLongCount = SctConfigInfo.getConfigVal( "SctSnapshotLongCountField" );

				drsDocMeta.findRow( 0,  mdLongCount );
				String ki = drsDocMeta.getStringValue( 1 );
				trace( "doSnapshot", "For longCount indexed we got " + ki );
				if ( ki != null && ki.equals( "1" ))
				{
					kickIndexer = true;
				}
			}

			trace( "doSnapshot", "Call SctTableWriter.getAccessHistory for ShortCount/LongCount" );
			// Fetched when either count is enabled. A disabled count passes a null field name.
			drsHistoricalAccess = m_tblWriter.getAccessHistory( "shortCount", "longCount", mdShortCount, mdLongCount );
		}

		// Get last-access date from static log.
		//
		if ( SctConfigInfo.getConfigValBool( "SctSnapshotLastAccessEnable" ))
		{
			// Get the metadata field into which we'll copy the date-data
			mdLastAccess = SctConfigInfo.getConfigVal( "SctSnapshotLastAccessField" );

			// Get metadata row for our requested item
			drsDocMeta.findRow( 0,  mdLastAccess );
			String ki = drsDocMeta.getStringValue( 1 );
			trace( "doSnapshot", "For lastAccess indexed we got " + ki );
			if ( ki != null && ki.equals( "1" ))
			{
				kickIndexer = true;
			}

			trace( "doSnapshot", "Call SctTableWriter.getLastAccessInfo( ) for log date " + m_logDate );
			// The query name selects the last-access query, run for the log date.
			drsLastAccess = m_tblWriter.getLastAccessInfo( m_logDate, "qSctLastAccessDate" );
		}

		// Get access counts over specified time interval from static, if desired.
		//
		if ( SctConfigInfo.getConfigValBool( "SctSnapshotShortCountEnable" ))
		{
			trace( "doSnapshot", "Call SctTableWriter.getAccessCount for ShortCount " + SctConfigInfo.getConfigVal( "SctSnapshotShortCountInterval" ));
			// The interval comes from configuration as an integer and is passed with the date to
			// the count query.
			drsShortCount = m_tblWriter.getAccessCount( m_logDate, SctConfigInfo.getConfigValInt( "SctSnapshotShortCountInterval" ), "qSctAccessCountShort" );
		}

		if ( SctConfigInfo.getConfigValBool( "SctSnapshotLongCountEnable" ))
		{
			trace( "doSnapshot", "Call SctTableWriter.getAccessCount for LongCount " + SctConfigInfo.getConfigVal( "SctSnapshotLongCountInterval" ));
			drsLongCount = m_tblWriter.getAccessCount( m_logDate, SctConfigInfo.getConfigValInt( "SctSnapshotLongCountInterval" ), "qSctAccessCountLong" );
		}

		// Gather up all the historical/last access/short/long count ResultSets and merge them
		// on dID into a single result with the columns:
		//                 ID
		//                 lastAccess
		//                 shortCount
		//                 longCount

		DataResultSet drsRollup = new DataResultSet();
		Vector<FieldInfo> rollupFields = new Vector<FieldInfo>();
		FieldInfo fiID = new FieldInfo();
		FieldInfo fiLA = new FieldInfo();
		FieldInfo fiSC = new FieldInfo();
		FieldInfo fiLC = new FieldInfo();

		// The ID column definition comes from the first non-null result: last access, then short
		// count, then long count. With none of them, the method logs an error and returns without
		// updating DocMeta, even if history was loaded.
		if ( drsLastAccess != null )
		{
			drsLastAccess.getIndexFieldInfo( 0, fiID );
		}
		else if ( drsShortCount != null )
		{
			drsShortCount.getIndexFieldInfo( 0, fiID );
		}
		else if ( drsLongCount != null )
		{
			drsLongCount.getIndexFieldInfo( 0, fiID );
		}
		else
		{
			m_combErrorLog.logError( LocaleResources.localizeMessage( "!csSctLogErrSnapshotNoResultSets", null ));
			return;
		}

		if ( drsLastAccess != null )
		{
			trace( "doSnapshot", "Found non-null drsLastAccess" );
			// Column 1 of each result supplies that value's field definition.
			drsLastAccess.getIndexFieldInfo( 1, fiLA );
		}
		else
		{
			trace( "doSnapshot", "drsLastAccess is NULL - defaulting LA type to Date" );
			// When a result is missing, a default definition with the standard name is used, so
			// the rollup always has all four columns.
			fiLA.m_name = "lastAccess";
			fiLA.m_type = 5;   // date
			fiLA.m_maxLen = 20;
		}

		if ( drsShortCount != null )
		{
			drsShortCount.getIndexFieldInfo( 1, fiSC );
		}
		else
		{
			fiSC.m_name = "shortCount";
			fiSC.m_type = 3;   // integer
			fiSC.m_maxLen = 10;
		}

		if ( drsLongCount != null )
		{
			drsLongCount.getIndexFieldInfo( 1, fiLC );
		}
		else
		{
			fiLC.m_name = "longCount";
			fiLC.m_type = 3;   // integer
			fiLC.m_maxLen = 10;
		}

		// The column order is ID, last access, short count, long count.
		rollupFields.addElement( fiID );
		rollupFields.addElement( fiLA );
		rollupFields.addElement( fiSC );
		rollupFields.addElement( fiLC );

		// Set the fields while the rollup DRS doesn't know anything about them.
		//
		drsRollup.mergeFieldsWithFlags( rollupFields, 0 );

		// The date format comes from the first result merged among last access, short count and
		// long count. The history result never sets it.
		boolean dateFormatSet = false;
		try
		{
			if ( drsHistoricalAccess != null )
			{
				trace( "doSnapshot", "Merge HistoricalAccess row count = " + drsHistoricalAccess.getNumRows( ));
				// Every merge is keyed on dID. History goes first, then last access, short count
				// and long count, in that order.
				drsRollup.merge( "dID", drsHistoricalAccess, false );
				trace( "doSnapshot", "Post HistoricalAccess Merge Rollup row-count = " + drsRollup.getNumRows( ));
			}

			if ( drsLastAccess != null )
			{
				trace( "doSnapshot", "Merge LastAccess row count = " + drsLastAccess.getNumRows( ));
				drsRollup.merge( "dID", drsLastAccess, false );
				trace( "doSnapshot", "Post LastAccess Merge Rollup row-count = " + drsRollup.getNumRows( ));

				// Guarantee that we preserve the date-format for the rollup..
				drsRollup.setDateFormat( drsLastAccess.getDateFormat( ));
				dateFormatSet = true;
			}

			if ( drsShortCount != null )
			{
				trace( "doSnapshot", "Merge ShortCount row count = " + drsShortCount.getNumRows( ));
				drsRollup.merge( "dID", drsShortCount, false );
				trace( "doSnapshot", "Post ShortCount Merge Rollup row-count = " + drsRollup.getNumRows( ));

				if ( !dateFormatSet )
				{
					drsRollup.setDateFormat( drsShortCount.getDateFormat( ));
					dateFormatSet = true;
				}
			}

			if ( drsLongCount != null )
			{
				trace( "doSnapshot", "Merge LongCount row count = " + drsLongCount.getNumRows( ));
				drsRollup.merge( "dID", drsLongCount, false );
				trace( "doSnapshot", "Post LongCount Merge Rollup row-count = " + drsRollup.getNumRows( ));

				if ( !dateFormatSet )
				{
					drsRollup.setDateFormat( drsLongCount.getDateFormat( ));
					dateFormatSet = true;
				}
			}
		}
		catch( DataException de )
		{
			// Any merge failure ends the snapshot as a localized ServiceException.
			String errMsg = LocaleUtils.encodeMessage( "csSctErrUnexDataException", null, de.toString() );
			throw new ServiceException( LocaleResources.localizeMessage( errMsg , null ));
		}

		int docUpdateCount = 0;
		// Snapshot is enabled but no target field is configured; this is logged and the update
		// count stays 0.
		if ( mdLastAccess == null && mdShortCount == null && mdLongCount == null )
		{
			// Snapshot is enabled but none of the metadata fields to update is configured.
			//
			m_combErrorLog.logError( LocaleResources.localizeMessage( "!csSctLogErrSnapshotNoOptions", null ));
		}
		else  // one of the, some of the, or all of the last-access, short-count, long-count mds were specified
		{
			trace( "doSnapshot", "Apply the changes to DocMeta" );
			// Returns the number of documents updated, which gates the indexer notice and appears
			// in the status message.
			docUpdateCount = m_tblWriter.updateDocMeta( drsRollup, mdLastAccess, mdShortCount, mdLongCount );

			// Changes were made to DocMeta - if we are changing any of the indexed
			// fields, then we have to kick the indexer..
			//
			if ( kickIndexer && docUpdateCount != 0 )
			{
				// Notified only when an indexed field was targeted and at least one document
				// actually changed.
				trace( "doSnapshot", "Signal the Indexer there's work to be done" );
				SubjectManager.notifyChanged( "indexerwork" );
			}
		}

		// The count is turned into a string for the localized message.
		String stsMsg = LocaleUtils.encodeMessage( "csSctLogStsSnapshotCompletedDocCount", null ,  ( "" + docUpdateCount ));
		m_combErrorLog.logError( LocaleResources.localizeMessage( stsMsg, null ));

		trace( "doSnapshot", "Snapshot completed - docUpdateCount = " + docUpdateCount );
	}       // protected void doSnapshot()


	/**
	 * Initializes ScsInfo, adds the service user names recorded for the date to the local and
	 * external tables, then writes user info for both tables.
	 */
	private void writeSecondaryData()
	{                                                             // Go get the metadata..

		trace( "writeMetaData", "Function entry" );

		try
		{
			// If this fails, the method returns early and no user info is written.
			m_scsInfo.init( m_logDate, m_dirsToSearch );
		}
		catch( ScsLogException e )
		{
			trace( "writeMetaData", "Unexpected ScsLogException " + e );
			String errMsg = LocaleUtils.encodeMessage( "csSctLogErrRetrieveMetadata", null, e );
			m_combErrorLog.logError( LocaleResources.localizeMessage( errMsg, null ));
			return;
		}

		DataResultSet drs_users = null;
		try
		{
			// These names join the same tables that saveUserInfo filled while reading, so
			// duplicates collapse.
			drs_users = m_tblWriter.getServiceUserNames( m_logDate );

			// Sort the service user names into local and external users
			drs_users.first();
			while ( drs_users.isRowPresent() )
			{
				String user = drs_users.getStringValue( 0 );

				// In proxy mode, a name starting with the proxy prefix has the prefix removed and
				// counts as local. For example, with prefix "px_", "px_jdoe" becomes local "jdoe";
				// a name without the prefix is external.
				if ( SctConfigInfo.getIsProxy())
				{
					String pup = SctConfigInfo.getProxyUserPrefix();
					if ( pup != null && user.startsWith( pup ))
					{
						user = user.substring( pup.length() );
						m_localUsers.put( user, user );
					}
					else
					{
						m_externalUsers.put( user, user );
					}
				}
				else // if ( SctConfigInfo.getIsProxy())
				{
					// Local users have no domain-prefix..
					if ( user.indexOf( FORWARD_SLASH ) != -1 )
					{
						m_externalUsers.put( user, user );
					}
					else
					{
						m_localUsers.put( user, user );
					}
				} // else  // if ( SctConfigInfo.getIsProxy())

				drs_users.next();
			}
		}
		catch( Exception ex )
		{
			// An exception ends the sorting early, but writeUserInfo below still runs with the
			// names gathered so far.
			String errMsg = LocaleUtils.encodeMessage( "csSctLogErrRetrieveServiceUserNames", null, ex );
			m_combErrorLog.logError( LocaleResources.localizeMessage( errMsg , null ));
		}

		try
		{
			trace( "writeMetaData", "Calling writeUserInfo( )" );
			m_combErrorLog.logError( LocaleResources.localizeMessage( "!csSctLogStsGatherUserInfo", null ));
			// Both tables are handed over together. An ScsLogException is logged with its own
			// message; other exceptions are logged under a generic key.
			m_scsInfo.writeUserInfo( m_localUsers, m_externalUsers );
		}
		catch( ScsLogException e7 )
		{
			m_combErrorLog.logError ( e7.getMessage() );
		}
		catch( Exception e8 )
		{
			String errMsg = LocaleUtils.encodeMessage( "csSctLogErrWritingUserInfo", null, e8 );
			m_combErrorLog.logError( LocaleResources.localizeMessage( errMsg, null ));
		}

		trace( "writeMetaData", "Normal exit" );
	}


	/**
	 * Post-reduction custom-action invoker.  Runs the configured executable with the
	 * log date and whether all log entries were processed as arguments.
	 */
	private void runCustomExec() 
		throws ScsLogException
	{
		// Runs the configured executable with two arguments, the log date and "true" or "false"
		// for whether all entries were processed. Any failure is reported by throwing
		// ScsLogException.
		trace( "runCustomExec", "Function entry with m_postReductionExecPath = " + m_postReductionExecPath );
		int execResult = 0;

		// No path configured means no post-reduction step.
		if ( m_postReductionExecPath == null || m_postReductionExecPath.length() == 0 )
		{
			// No executable - nothing to do
			trace( "runCustomExec", "Nothing to run." );
			return;
		}

		File exe = new File( m_postReductionExecPath );
		// A missing path or a directory returns without error.
		if ( !exe.exists() || exe.isDirectory() )
		{
			trace( "runCustomExec", "No executable to run." );
			return;
		}

		// Only a zero result from the file check runs the command; any other value is reported as
		// not found.
		if ( FileUtils.checkFile( m_postReductionExecPath, true, false ) == 0 )
		{
			String[] cmdArray = new String[ 3 ];
			cmdArray[ 0 ] = m_postReductionExecPath;       // File Name for command to execute
			cmdArray[ 1 ] = m_logDate;                     // Arg #1 - the date we just processed
			// Boolean.toString gives "true" or "false" as the second argument.
			cmdArray[ 2 ] = ((Boolean) m_processedAllEntries ).toString() ;    // Arg #2 - did we finish all the logs

			try
			{
				// The process is stored before waiting so stopReduction can destroy it. waitFor
				// blocks this thread until the process ends.
				ProcessBuilder procBuilder = new ProcessBuilder( cmdArray );
				procBuilder.redirectErrorStream( true );
				procBuilder.redirectOutput( ProcessBuilder.Redirect.DISCARD );
				m_postReductionProc = procBuilder.start();
				m_postReductionProc.getOutputStream().close();
				execResult = m_postReductionProc.waitFor();
				// Any nonzero exit code becomes an ScsLogException that carries the path and the
				// code.
				if ( execResult != 0 )
				{
					String errMsg = LocaleUtils.encodeMessage( "csSctLogErrExecResult", null, m_postReductionExecPath, Integer.toString( execResult ));
					throw new ScsLogException( LocaleResources.localizeMessage( errMsg, null ));
				}
				else
				{
					m_combErrorLog.logError( "Executed " + m_postReductionExecPath );
				}
			}
			catch( ScsLogException e )
			{
				// Rethrown as is, so the generic catch below does not wrap it a second time.
				throw e;
			}
			catch( InterruptedException iex )
			{
				// An interrupt while waiting is reported separately from other launch failures.
				String errMsg = LocaleUtils.encodeMessage( "csSctLogErrExecInterrupted", null, m_postReductionExecPath );
				throw new ScsLogException(  LocaleResources.localizeMessage( errMsg, null ));
			}
			catch( Exception ex )
			{
				String errMsg = LocaleUtils.encodeMessage( "csSctLogErrExecProc", null, m_postReductionExecPath, m_logDate, ex.getMessage() );
				throw new ScsLogException(  LocaleResources.localizeMessage( errMsg, null ));
			}
		}
		else   // couldn't open for exec
		{
			String errMsg = LocaleUtils.encodeMessage( "csSctLogErrExecNotFound", null, m_postReductionExecPath );
			throw new ScsLogException(  LocaleResources.localizeMessage( errMsg, null ));
		}
	}


	/**
	 * Can be called more than once: the static reader is set to null after closing, and exceptions
	 * are only traced.
	 */
	void closeDataFiles()
	{
		trace( "closeDataFiles", "Function entry" );
		try
		{
			if ( m_scsLogReader != null )
			{
				trace( "closeDataFiles", "Closing m_scsLogReader" );
				m_scsLogReader.close();
				m_scsLogReader = null;
			}

			if ( m_secLogReader != null )
			{
				m_secLogReader.close();
			}
		}
		catch( Exception ex )
		{
			trace( "closeDataFiles", "Unexpected Exception " + ex );
		}
	}


	/**
	 * Returns the percentage of bytes read as a string. It gives an "unknown" message before run
	 * has sized the files, and "90" when there were no bytes to read.
	 */
	public String getProgress( )
	{
		trace( "getProgress", "Called" );
		String percent = LocaleResources.localizeMessage( "!csSctLogStsUnknownPercentComplete", null );
		
		if ( m_logFileSummary != null )
		{
			if ( m_logFileSummary.m_totalBytesToRead != 0 )
			{
				trace( "getProgress", "Have totalToRead = " + m_logFileSummary.m_totalBytesToRead + "; totalSoFar = " + m_logFileSummary.m_totalReadSoFar );
				// Integer percentage; for example, 250 of 1000 bytes read gives 25.
				long pct = ( m_logFileSummary.m_totalReadSoFar * 100 ) / m_logFileSummary.m_totalBytesToRead;
				if ( pct != 0 && pct >= 100 )
				{
					// A result of 100 or more is held at 99 so that only the end of the run
					// reports completion; 0 is returned unchanged.
					pct = 99;   // let completion return be the decider
				}
				percent = "" + pct;
			}
			else
			{
				trace( "getProgress", "No files to read - setting arbitrary pct done" );
				percent = "90";
			}
		}
		else
		{
			trace( "getProgress", "Null m_logFileSummary" );
		}
		
		return percent;
	}

	
	/**
	 * Exceptions are ignored, because this is reached from run, doCleanup and finalize, possibly
	 * more than once.
	 */
	protected void closeErrorLog()
	{
		try
		{
			m_combErrorLog.closeLog();
		}
		catch ( Exception ex )
		{
		}
	}


	/**
	 * Upon reaching end-of-life call closeDataFiles to release all open resources.
	 * @throws Throwable re-throw any throwable
	 */
	@Override
	protected void finalize()
		throws Throwable
	{
		// Resources are released as a last resort when the engine is collected.
		super.finalize();

		closeDataFiles();
		closeErrorLog();
	}


 	/**
 	 * Used when a stop request ends reading. It closes readers and the error log and frees the
 	 * date slot so the same date can be reduced again.
 	 */
 	private void doCleanup()
	{
		closeDataFiles();
		closeErrorLog();

		// This'll open the way for another run on this date
		DataReducer m_dataReducer = DataReducer.m_dataReducer;
		DataReducer.m_reductionsInProgress.remove( m_logDate );         // release the date slot
	}


	public static Object idcVersionInfo( Object arg )
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 93734 $";
	}   // public static Object idcVersionInfo()

	/**
	 * Prefixes the message with the runtime class name and the caller, and writes it to the
	 * "pelravia" trace section. When force is true it also prints to standard output.
	 */
	protected void trace( boolean force, String caller, String msg )
	{
		String origin = this.getClass().getName() + "." + caller + "( )";
		String fullMsg = origin + " - " + msg;
		Report.trace( "pelravia", fullMsg, null );
		
		if ( force )
		{
			System.out.println( fullMsg );
		}
	}

	/**
	 * This form never forces console output.
	 */
	protected void trace( String caller, String msg )
	{
		trace( false, caller, msg );
	}

}       // public class SctDataEngine extends Thread
