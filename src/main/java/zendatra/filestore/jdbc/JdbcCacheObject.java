/*
 * Records, for one document rendition, whether it was found in storage and in the cache, and keeps
 * its own copy of the storage row.
 */
package zendatra.filestore.jdbc;

import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;

public class JdbcCacheObject
{
	public int m_id;
	public String m_rendition;
	public boolean m_storageChecked;
	public boolean m_cacheChecked;
	public boolean m_isInStorage;
	public boolean m_isInCache;
	public DataResultSet m_storageSet;

	/**
	 * The flags and the copied row are set only when the result set has a current row.
	 */
	public void checkStorage(ResultSet rset)
	{
		m_isInStorage = rset.isRowPresent();
		if(m_isInStorage)
		{
			m_storageSet = new DataResultSet();
			m_storageSet.copy(rset);
			m_storageChecked = true;
		}
	}
	public static Object idcVersionInfo(Object obj)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 56693 $";
	}
}
