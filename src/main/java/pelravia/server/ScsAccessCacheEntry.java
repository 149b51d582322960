/*
 * Holds the state ScsAccessCache keeps for one client IP and user: the time and document of the
 * most recent access. Its fields are public and the cache rewrites them directly.
 */
package pelravia.server;

import java.util.Calendar;

/**
 * Class providing the values for an access cache entry.
 */

public class ScsAccessCacheEntry
{
	public	Calendar	m_eventDate	= null;
	public	String		m_clientIP	= null;
	public	String		m_user		= null;
	public	String		m_uriStem	= null;

/**
 * Constructor for ScsAccessCacheEntry
 */

	public ScsAccessCacheEntry(
								Calendar	eventDate,
								String		clientIP,
								String		user,
								String		uriStem
							)
	{
		m_eventDate	= eventDate;
		m_clientIP	= clientIP;
		m_user		= user;
		m_uriStem	= uriStem;
	}

	public static Object idcVersionInfo( Object param )
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 79461 $";
	}

}
