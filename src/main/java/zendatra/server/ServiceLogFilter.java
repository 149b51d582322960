/*
 * Limits how often a service's log messages are written. init parses a comma-separated list of
 * service-to-substring rules into a shared static map. shouldLog then checks each message against
 * the rule for its service. A matching message opens a window if the silent interval has passed
 * since the last logged match; after that, a capped number of further matches pass before the rest
 * are suppressed. Messages with no rule for their service, or without the rule's substring, always
 * pass.
 */
package zendatra.server;

import zendatra.common.StringUtils;
import zendatra.shared.SharedObjects;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ServiceLogFilter 
{
	private static Long m_silentInterval = 60 * 60 * 1000L;// in millisecond
	private static int m_maxCount = 25;

	private static Map<String, ServiceLogFilter> m_logFilter = new Hashtable<String, ServiceLogFilter> ();
	private String m_idcService, m_contains;
	private Integer m_count;
	private Long m_lastTimeLogged;
	
	public ServiceLogFilter (String idcService, String contains)
	{
		m_idcService = idcService;
		m_contains = contains;
		m_count = 0;
		m_lastTimeLogged = 0l;
	}
	
	public Long getAllowedTimeLogged ()
	{
		return m_lastTimeLogged + m_silentInterval;
	}
	
	public static void init (String serverLogFilter)
	{
		// Runs only once: after the map is filled, later calls do nothing and the first settings
		// stay.
		if (serverLogFilter != null && m_logFilter.isEmpty ())
		{
			m_silentInterval = SharedObjects.getEnvironmentLong ("ServerLogFilterSilentIntervalMS", 60*60*1000L);
			m_maxCount = SharedObjects.getEnvironmentInt ("ServerLogFilterMaxCount", 25);
			//rowStr format: <IDC_SERVICE>:<MESSAGE/LOG string>
			List<String> list = StringUtils.makeListFromSequence (serverLogFilter, ',', '\\', 32);
			for (String rowStr : list) 
			{
				// The split is at the first colon, so the message part may itself contain colons.
				int indx = rowStr.indexOf (':');
				if (indx < 0)
				{
					continue;
				}
				String service = rowStr.substring (0, indx);
				String msg = rowStr.substring (indx + 1);
				ServiceLogFilter filter = new ServiceLogFilter (service, msg);
				m_logFilter.put (service, filter);
			}
		}
	}
	
	/**
	 * 
	 * @param idcService
	 * @param msg
	 * @return true if the message should be logged, false otherwise
	 */
	public static boolean shouldLog (String idcService, String msg)
	{
		if (idcService != null && msg != null && !msg.isEmpty ())
		{
			ServiceLogFilter filter = m_logFilter.get (idcService);
			if (filter != null && msg.contains (filter.m_contains))
			{
				long currentTime = System.currentTimeMillis ();
	
				synchronized (filter)
				{
					boolean timeToLog = currentTime > filter.getAllowedTimeLogged ();
					
					if (timeToLog)
					{
						filter.m_lastTimeLogged = currentTime;
						filter.m_count = 0;
						return true;								
					}
					else if (filter.m_count <= m_maxCount)
					{
						// Counts 0 through m_maxCount pass, so with the default of 25, up to 26
						// matches are logged after the one that opened the window. Each of these also
						// moves m_lastTimeLogged forward, which pushes back the next reset.
						filter.m_lastTimeLogged = System.currentTimeMillis ();
						++ filter.m_count;
						return true;
					}
					else
					{
						// Suppressed messages leave the timestamp alone, so logging resumes once the
						// interval has passed since the last logged match.
						return false;
					}
				}
			}
		}
		// messages without a matching filter are always logged
		return true;
	}

	public static Object idcVersionInfo (Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 174703 $";
	}
	
}
