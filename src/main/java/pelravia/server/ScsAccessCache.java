/*
 * Filters static log entries so that repeated reads of the same document by the same client and
 * user within a configured interval count only once. isNewAccess accepts security events and
 * non-GET requests outright and validates date, time and client IP. It then looks up a
 * per-client-and-user entry in m_accessEvents and compares the uriStem and timestamp with the last
 * access seen. makeDate turns the log's date and time strings into a Calendar, and notCloseEnough
 * compares two of them against m_minInterval. The table persists across calls, so the result for
 * one entry depends on every entry passed before it, and nothing in this class removes entries.
 */
package pelravia.server;

import pelravia.common.ScsLogException;

import zendatra.common.LocaleResources;
import zendatra.common.Report;

import java.util.Calendar;
import java.util.Hashtable;

/**
 * Class to manage cache of user accesses to static service-of-record content.
 * For the moment, this is implemented as a hashtable with one entry per
 * client IP address and user, used as key. The hash table entries have the form
 * <hash key> -> <accessCacheEntry>
 */
public class ScsAccessCache
{
	protected	Hashtable<String, ScsAccessCacheEntry>	m_accessEvents;
	/**
	 * Read once at construction and compared directly with millisecond differences in
	 * notCloseEnough; a value of zero makes every entry new.
	 */
	protected	long									m_minInterval;
	protected	int					m_dateIdx			= -1;
	protected	int					m_timeIdx			= -1;
	protected	int					m_clientIPIdx		= -1;
	protected	int					m_userIdx			= -1;
	protected	int					m_uriStemIdx		= -1;
	protected	int					m_uriQueryIdx		= -1;
	protected	int					m_methodIdx			= -1;
	protected	boolean				m_indexesOK			= false;

/**
 * Constructor for ScsAccessCache
 */

	public ScsAccessCache()
	{
		m_accessEvents	= new Hashtable<String, ScsAccessCacheEntry>( );
		m_minInterval	= SctConfigInfo.getMaxRereadTime( );
	}

	/**
	 * Returns false only when the entry repeats the last document seen for its client IP and user
	 * within m_minInterval; every other path that does not throw returns true. Security events,
	 * non-GET methods and a zero interval return before the cache is read, so they neither add nor
	 * update an entry.
	 */
	protected boolean	isNewAccess(
							ScsStaticLogEntry	scsLogEntry
						)
	throws ScsLogException
	{
		trace( "isNewAccess", "Entry for scsLogEntry Seq = " + scsLogEntry.getSequence( ) );

		// Trivially, if the interval for discarding is disabled, all accesses are new.

		if ( m_minInterval == 0 )
		{
			trace( "isNewAccess", "Zero Interval - returning True" );
			return true;
		}

		// Check to see if this is a security event

		String	ispromptlogin		= scsLogEntry.getFieldValue( "sc_scs_isPrompt" );
		String	isaccessdenied		= scsLogEntry.getFieldValue( "sc_scs_isAccessDenied" );

		if (
				(
				ispromptlogin != null
				&& ispromptlogin.length( ) > 0
				)
		||
				(
				isaccessdenied != null
				&& isaccessdenied.length( ) > 0
				)
			)
		{
			trace( "isNewAccess", "Security Event - returning True" );
			return true;
		}


		// Check to see if this is an unusual method
		trace( "isNewAccess", "Getting method" );
		String	method	= scsLogEntry.getMethod( );
		trace( "isNewAccess", "Found method " + method );

		// A null method is not treated as unusual and goes on to the proximity check.
		if (
				method != null
				&& !method.equals( "GET" )
			)
		{
			trace( "isNewAccess", "Non-GET Method" );
			return true;
		}


		// Much of the logic is built on tests for unexpected null values
		// due to logging problems. The following boolean variable
		// enables a compact formulation of the full set of interactions.

		boolean	resetEvent		= false;

		String	date			= null;
		String	time			= null;
		String	clientIP		= null;
		String	user			= null;
		String	uriStem			= null;
		String	uriQuery		= null;

		trace( "isNewAccess", "Getting date" );
		date				= scsLogEntry.getDate( );
		trace( "isNewAccess", "For date field found " + date );

		time				= scsLogEntry.getTime( );
		trace( "isNewAccess", "For time field found " + time );

		clientIP			= scsLogEntry.getClientIP( );
		trace( "isNewAccess", "For clientIP field found " + clientIP );

		user				= scsLogEntry.getUser( );
		trace( "isNewAccess", "For user field found " + user );

		uriStem				= scsLogEntry.getUriStem( );
		trace( "isNewAccess", "For uriStem field found " + uriStem );

		uriQuery			= scsLogEntry.getUriQuery( );
		trace( "isNewAccess", "For uriQuery field found " + uriQuery );

		// Date, Time, and ClientIP must all be non-empty; otherwise an exception is thrown.

		trace( "isNewAccess", "Sanity checking date" );

		// These checks run before the cache is touched, so an entry that throws leaves the table
		// unchanged.
		if (
				date == null
				|| date.length( ) == 0
			)
		{
			trace( "isNewAccess", "Found null or empty Date" );
			throw new ScsLogException( "INTERNAL ERROR - Found null or empty Date in ScsAccessCache.isNewAccess( )" );
		}

		trace( "isNewAccess", "Sanity checking time" );

		if (
				time == null
				|| time.length( ) == 0
			)
		{
			trace( "isNewAccess", "Found null or empty Time" );
			throw new ScsLogException( "INTERNAL ERROR - Found null or empty Time in ScsAccessCache.isNewAccess( )" );
		}

		if (
				clientIP == null
				|| clientIP.length( ) == 0
			)
		{
			trace( "isNewAccess", "Found null or empty ClientIP" );
			throw new ScsLogException( LocaleResources.localizeMessage( "!csSctLogErrNullOrEmptyClientIP", null ) );
		}

		// Check against 'sensible' values for user and uriStem. They are a problem when the logging gets messed up, but we
		// still need a sensible hash, so substitute dummy values.

		if (
				user == null
				|| user.length( ) == 0
			)
		{
			trace( "isNewAccess", "Found null or empty User" );
			// All entries with no user from one client IP therefore share the single key ending in
			// "???".
			user	= "???";
		}
		else
		{
			trace( "isNewAccess", "Found actual User " + user );
		}

		if (
				uriStem == null
				|| uriStem.length( ) == 0
			)
		{
			trace( "isNewAccess", "Empty uriStem - is resetEvent" );
			// uriStem stays null or empty and is stored in the entry as it is, which makes the
			// next access with a real uriStem compare as a different document.
			resetEvent	= true;
		}


		// Proceed with the proximity check

		trace( "isNewAccess", "Proceeding with proximity check" );

		// makeDate throws NumberFormatException or StringIndexOutOfBoundsException if the strings
		// do not follow the expected layout; neither is caught here.
		Calendar	eventDate	= makeDate( date, time );
		String		key			= clientIP + "|" + user;

		// There will be only one entry in the cache for each client IP address and user.
		//
		// There are three possibilities:
		//
		// 1. Brand New Entry - no entry exists: add the new entry, return 'true'
		// 2. Reread, different document, or elapsed time exceeds Interval threshold
		//				- update cache entry, return 'true'
		// 3. Otherwise, the entry is discarded and 'false' is returned. The timestamp
		//				of the cache entry is still updated, so that a later entry from the
		//				same client & user is compared against the most recent access.

		trace( "isNewAccess", "Fetching cache entry for key " + key );

		ScsAccessCacheEntry	entry	= m_accessEvents.get( key );

		if ( entry == null )
		{
			entry		= new ScsAccessCacheEntry( eventDate, clientIP, user, uriStem );

			m_accessEvents.put( key, entry );
			trace( "isNewAccess", "First time ever for key " + key );
			return true;		// case 1.
		}

		// Subsequent Client/User. 'ReRead' entries are not subject to the min interval test.

		if ( resetEvent )
		{
			entry.m_eventDate	= eventDate;
			entry.m_uriStem		= uriStem;
			trace( "isNewAccess", "ReRead for key " + key );
			return true;		// case 2.
		}

		// A different document is always a new access; for the same document, the
		// min interval test compares the new eventDate against the cached one.

		if ( ! uriStem.equals( entry.m_uriStem ) )
		{
			// uriStem is non-empty here because the reset case returned earlier; a cached
			// m_uriStem left null by a reset makes equals return false, so the access counts as
			// new.
			entry.m_eventDate	= eventDate;
			entry.m_uriStem		= uriStem;
			trace( "isNewAccess", "Different document for key " + key );
			return true;		// case 2.
		}

		// For example, with m_minInterval 30000, a cached 10:00:00 and a new 10:00:45 differ by
		// 45000 ms, so the access is new and its time becomes the reference.
		if ( notCloseEnough( eventDate, entry.m_eventDate ) )
		{
			entry.m_eventDate	= eventDate;
			trace( "isNewAccess", "Time elapsed for key " + key );
			return true;		// case 2.
		}

		// If we get here, it's case three, so if tracing, report rejected entry

		trace( "isNewAccess", "Rejection - Build Summary" );

		String	summary	= "Seq = " + scsLogEntry.getSequence( ) + "; Date = " + date
						+ "; Time = " + time + "; clientIP = " + clientIP + "; user = " + user + "; uriStem = " + uriStem;

		trace( "isNewAccess", "Discarding Entry " + summary );

		// Before returning, set the timestamp for the rejected entry, so that the next one
		// is compared against this one.

		entry.m_eventDate = eventDate;

		// Because each rejection moves the reference time forward, with an m_minInterval of 30000
		// requests for one document 20 seconds apart are all rejected after the first, however
		// long the run lasts.
		return false;			// case 3.
	}


	/**
	 * Returns true only when the absolute difference in milliseconds is strictly greater than
	 * m_minInterval; equal instants and a gap exactly equal to the interval both give false.
	 */
	protected boolean	notCloseEnough(
							Calendar			one,
							Calendar			two
						)
	{
		long	t_one	= one.getTime( ).getTime( );
		long	t_two	= two.getTime( ).getTime( );

		if ( t_one == t_two )
		{
			return false;
		}

		long	diff;

		if ( t_one < t_two )
		{
			diff	= t_two - t_one;
		}
		else
		{
			diff	= t_one - t_two;
		}

		return ( diff > m_minInterval );
	}

	// date		- Should be of the form	YYYYMMDD
	// time		- Of the form			HH:MM:SS

	protected Calendar	makeDate( String date, String time )
	{
		trace( "makeDate", "Entry with date = " + date + "; time = " + time );

		// The instance starts at the current time in the default time zone before its date and
		// time fields are set.
		Calendar	c	= Calendar.getInstance( );

		// Positions 0-3, 4-5 and 6-7 of date give year, month and day; time is read at 0-1, 3-4
		// and 6-7, skipping the separators.
		int	year	= Integer.parseInt( date.substring( 0, 4 ) );
		// Calendar months are zero-based
		int	month	= Integer.parseInt( date.substring( 4, 6 ) ) - 1;
		int	day		= Integer.parseInt( date.substring( 6, 8 ) );

		int	hour	= Integer.parseInt( time.substring( 0, 2 ) );
		int	minute	= Integer.parseInt( time.substring( 3, 5 ) );
		int	second	= Integer.parseInt( time.substring( 6, 8 ) );

		c.set( year, month, day, hour, minute, second );
		c.set( Calendar.MILLISECOND, 0 );

		trace( "makeDate", "Normal exit with Calendar " + c );

		return c;
	}


	public static Object idcVersionInfo( Object param )
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 81516 $";
	}

	/**
	 * Prefixes the runtime class name and caller, sends the text to the pelravia trace
	 * section, and also prints it to standard output when forceIt is true.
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
