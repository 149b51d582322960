/*
 * Carries the settings and running totals for one cache-cleanup pass from JdbcFileCacheManager
 * into each per-file delete.
 */
package zendatra.filestore.jdbc;

import zendatra.common.ExecutionContext;
import zendatra.data.Workspace;

import java.util.Date;

public class JdbcCacheHelper
{
	public Workspace m_workspace;
	public ExecutionContext m_parentContext;
	public boolean m_isLog;
	public boolean m_useAccessDate;
	public Date m_currentDate;
	public long m_days;
	
	public boolean m_useThreshold;
	public long m_threshold;
	/**
	 * Holds the current cache size in bytes; deleteFile lowers it after each delete and compares
	 * it against m_threshold.
	 */
	public long m_totalByteCount;

	/**
	 * The defaults turn on logging and access-date filtering and turn off the size threshold.
	 */
	public JdbcCacheHelper(Workspace workspace)
	{
		m_workspace = workspace;
		m_isLog = true;
		m_useAccessDate = true;
		m_useThreshold = false;
	}
	public static Object idcVersionInfo(Object obj)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 79724 $";
	}
}
