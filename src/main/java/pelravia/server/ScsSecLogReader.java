/*
 * Pairs each static log entry with the security log entry that carries the same sequence number.
 * findMatch first checks the buffer of entries already read but not yet matched. Otherwise it
 * reads one new entry from the security log that ScsLogFileMgr maps to the given static log path,
 * and an entry that does not match goes into the buffer. A change of static log path closes the
 * current file, drops the buffer and opens the new matching file; a missing security log yields
 * null rather than an error. close releases the open reader when processing ends.
 */
package pelravia.server;

import pelravia.common.ScsLogException;

import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Class that complements the ScsLogReader by providing support for reading
 * the corresponding entries in the security logs.
 */

public class ScsSecLogReader
{
	// The following Vector is used to hold any set of entries that have
	// been read in from the security logs, but have not yet been matched.

	protected	Vector<ScsSecLogEntry>	m_secLogCandidates	= new Vector<ScsSecLogEntry>( );

	/**
	 * Path of the security log chosen for m_currentStaticLogPath; used in traces and error
	 * messages.
	 */
	private		String					m_currentLogPath		= "";
	/**
	 * Starts empty, so the first call to getNextEntry always opens a file.
	 */
	private		String					m_currentStaticLogPath	= "";
	/**
	 * Null before the first open, after close, and while the security log for the current static
	 * log is missing.
	 */
	private		BufferedReader			m_scsSecLogReader		= null;
	private		String					m_secLogPath			= "";
	private		int						m_maxSeq				= 0;
	private		CombErrorLog			m_combErrorLog;
	private		String					m_logDate;



/**
 * Constructor for ScsSecLogReader
 *
 * @param logDate
 * @param combErrorLog
 */
	protected ScsSecLogReader(	String				logDate,
								CombErrorLog		combErrorLog
							)
	{
		m_logDate		= logDate;
		m_combErrorLog	= combErrorLog;
	}



	/**
	 * All entries are built through this protected method, so a subclass can substitute its own
	 * entry type.
	 */
	protected ScsSecLogEntry	makeNewEntry(
										String	inline
									)
	throws ScsLogException
	{
		return new ScsSecLogEntry( inline );
	}




/**
 * Cross reference the current entry from the static log with the sequence
 * number string passed as a parameter. Entries read from the security log
 * that do not match are cached for later calls.
 *
 * @return the matching security log entry, or null if there is none
 */

	protected ScsSecLogEntry	findMatch(	String			staticLogPath,
							String			seq	)
	throws ScsLogException
	{
		// A non-numeric seq or a null path gives null without reading anything.
		int	seqNum	= 0;

		try
		{
			seqNum	= Integer.parseInt( seq );
		}
		catch (NumberFormatException e)
		{
			return null;
		}

		if ( staticLogPath == null )
		{
			return null;
		}


		// Start by testing the cache from the last match. No further action is needed if found

		ScsSecLogEntry	secCandidate	= findMatchNoRead( seqNum );

		if ( secCandidate != null )
		{
			return secCandidate;
		}

		// Since not in the cache, read the next entry from the security log. If there is
		// none, return null. If its sequence matches, return it; otherwise put it on the
		// candidate Vector and return null, leaving it there for evaluation during later calls

		secCandidate		= getNextEntry( staticLogPath );

		if ( secCandidate == null )
		{
			return secCandidate;
		}

		// Only one line is read per call. Asking for 7 when the next entry is 8 buffers 8 and
		// returns null, and a later call for 8 is then answered from the buffer.
		if ( secCandidate.getSeqNum( ) == seqNum )
		{
			return secCandidate;
		}
		else
		{
			// The buffer keeps every unmatched entry until close replaces it.
			m_secLogCandidates.addElement( secCandidate );
			return null;
		}
	}




/**
 * Close the active security log file for this reader. Handle no-op request gracefully.
 *
 * @throws IOException
 */

	protected void	close( )
	throws IOException
	{
		// Calling close again only resets the buffer.
		if ( m_scsSecLogReader != null )
		{
			trace( "close", "Closing security log "+ m_currentLogPath );
			m_scsSecLogReader.close( );
			m_scsSecLogReader	= null;
		}

		m_secLogCandidates		= new Vector<ScsSecLogEntry>( );
	}

	/**
	 * Scans the buffer in order and removes the first entry with the given sequence number, so
	 * each buffered entry is returned at most once; an empty buffer gives null.
	 */
	protected ScsSecLogEntry	findMatchNoRead(
										int	seq
									)
	{
		ScsSecLogEntry	seqCandidate	= null;
		ScsSecLogEntry	matched			= null;

		trace( "findMatchNoRead", "Called to match sequence " + seq );

		// Check for presence of ready items in the cache of security log entries

		if ( m_secLogCandidates.size( ) > 0 )
		{
			boolean	found	= false;

			// Test for present in cache. If found, remove and return it

			for ( int i = 0; i < m_secLogCandidates.size( ); i++ )
			{
				seqCandidate		= m_secLogCandidates.elementAt( i );

				if ( seqCandidate.getSeqNum( ) == seq )
				{
					matched			= seqCandidate;
					m_secLogCandidates.removeElementAt( i );
					break;
				}
			}

			return matched;
		}

		return matched;
	}




	// Read the next entry from the security log that belongs to the given static log,
	// switching security log files when the static log changes.

	protected ScsSecLogEntry	getNextEntry(
										String	staticLogPath
										)
	throws ScsLogException
	{
		String				inLine		= null;
		ScsSecLogEntry		secLogEntry	= null;

		trace( "getNextEntry", "Find an entry that matches " + staticLogPath );

		try
		{

			// Only switch security log files when the static log file has changed.

			if ( ! staticLogPath.equals( m_currentStaticLogPath ) )
			{
				trace( "getNextEntry", "Switching security log files to match " + staticLogPath );

				try
				{
					// Any failure while closing the previous file is ignored so the switch can go
					// on.
					close( );
				}
				catch (Exception e)
				{
				}


				// Recorded before the open attempt, so later calls for the same static log do not
				// retry a missing or unreadable file; they find no reader and return null.
				m_currentStaticLogPath	= staticLogPath;

				m_currentLogPath		= ScsLogFileMgr.getMatchingFilePath( m_currentStaticLogPath, "sctSecurityLog-" );

				try
				{
					trace( "getNextEntry", "Trying for file " + m_currentLogPath );
					// For some sites, there may be NO Security logs, so a
					// missing file is not an error.

					File	secFile	= new File( m_currentLogPath );

					// If no such file, return without an entry

					if (
							secFile.exists( )
							&& secFile.isFile( )
						)
					{
						trace( "getNextEntry", "Creating BufferedReader for " + m_currentLogPath );
						// The security log is decoded as UTF-8.
						m_scsSecLogReader	= new BufferedReader(
													new InputStreamReader(
														new FileInputStream( m_currentLogPath ),
															"UTF8")
															);
					}
					else
					{
						trace( "getNextEntry", "Data Engine log file " + m_currentLogPath + " not found." );
						return null;
					}
				}
				catch (Exception ex)
				{
					// Unexpected Exception while opening the security log file

					trace( "getNextEntry", "Unexpected Exception " + ex + "while opening " + m_currentLogPath );

					String	errMsg	= LocaleUtils.encodeMessage(
														"csSctLogErrCantReadLogFile",
														null, m_currentLogPath,
														ex.getMessage( ) );

					throw new ScsLogException( LocaleResources.localizeMessage( errMsg, null ) );
				}
			}

			if ( m_scsSecLogReader == null )
			{
				trace( "getNextEntry", "No log file active" );
				return null;
			}

			// Read lines until a non-empty one can be parsed into an entry. Lines that
			// fail to parse are logged as errors and skipped.

			while (
					m_scsSecLogReader.ready( )
					&& ( inLine == null || inLine.equals( "" ) )
				)
			{
				// The loop ends once a line parses or the reader no longer reports input ready;
				// blank lines and a null read keep it going.
				inLine	= m_scsSecLogReader.readLine( );

				if (inLine != null
					&& ! inLine.equals( ""))
				{
					// Check for Parse exceptions on the input lines

					try
					{
						trace( "getNextEntry", "Try to create security log entry for " + inLine );
						secLogEntry = makeNewEntry( inLine );
					}
					catch (ScsLogException ex)
					{
						// Parse exception creating log entry from the log line

						m_combErrorLog.logError( ex.getMessage( ) );
						// Clearing inLine keeps the loop reading after a line that fails to parse;
						// the error goes to m_combErrorLog instead of to the caller.
						inLine	= null;
					}
				}
			}

			// Null when no further parseable line was ready.
			return secLogEntry;
		}
		catch (IOException ex)
		{
			// Read failures are reported as ScsLogException naming the security log path.
			trace( "getNextEntry", "Unexpected IOException " + ex + " while seeking match for " + staticLogPath );

			String	errMsg	= LocaleUtils.encodeMessage(
												"csSctLogErrCantReadSecLogFile",
												null, m_currentLogPath,
												ex.getMessage( ) );

			throw new ScsLogException( LocaleResources.localizeMessage( errMsg, null ) );
		}
	}

	public static Object idcVersionInfo( Object param )
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 81516 $";
	}

	/**
	 * Prefixes the runtime class name and caller, writes to the pelravia trace section, and
	 * echoes to standard output only when forceIt is true.
	 */
	protected void	trace( boolean forceIt, String caller, String msg )
	{
		String fullMsg = getClass( ).getName( ) + "." + caller + "( ) - " + msg;

		Report.trace( "pelravia", fullMsg, null );

		if ( forceIt )
		{
			System.out.println( fullMsg );
		}
	}

	protected void	trace( String caller, String msg )
	{
		trace( false, caller, msg );
	}
}
