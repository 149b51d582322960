/*
 * Caches JdbcCacheObject entries in a Hashtable keyed by document id and rendition, so that
 * storage and cache lookups can be answered without repeating a query. Every method first derives
 * the key from the parameters with buildId, so callers must pass dID and dRenditionId.
 */
package zendatra.filestore.jdbc;

import zendatra.data.DataException;
import zendatra.data.Parameters;
import zendatra.data.ResultSet;

import java.util.Hashtable;
import java.util.Map;

public class JdbcCacheOptimizer
{
	/**
	 * Keys have the form "dID:dRenditionId", as built by buildId.
	 */
	public Map m_storageMap;

	public JdbcCacheOptimizer()
	{
		m_storageMap = new Hashtable();
	}
	
	/**
	 * Create a JdbcCacheObject and cache it.
	 */
	public JdbcCacheObject createCacheObject(Parameters params, ResultSet rset) throws DataException
	{
		String id = buildId(params);
		JdbcCacheObject obj = new JdbcCacheObject();
		// The storage check runs before the entry is stored, so the cached object already reflects
		// the given result set.
		obj.checkStorage(rset);
		m_storageMap.put(id, obj);
		return obj;
	}
	
	/**
	 * Retrieve cache object. If not found, return null.
	 */
	public JdbcCacheObject getCacheObject(Parameters params) throws DataException
	{
		String id = buildId(params);
		return (JdbcCacheObject)m_storageMap.get(id);
	}
	
	public boolean isInStorage(Parameters params) throws DataException
	{
		String id = buildId(params);
		JdbcCacheObject obj = (JdbcCacheObject)m_storageMap.get(id);
		// An id that has never been cached counts as not in storage rather than as unknown.
		return (obj != null) && obj.m_isInStorage;
	}

	public boolean isInCache(Parameters params) throws DataException
	{
		String id = buildId(params);
		JdbcCacheObject obj = (JdbcCacheObject)m_storageMap.get(id);
		// Like isInStorage, this gives false when no entry exists for the key.
		return (obj != null) && obj.m_isInCache;
	}

	public void addCacheObject(Parameters params, JdbcCacheObject cacheObject) throws DataException
	{
		String id = buildId(params);
		m_storageMap.put(id, cacheObject);
	}
	
	public void clearCacheObject(Parameters params) throws DataException
	{
		String id = buildId(params);
		m_storageMap.remove(id);
	}
	
	public String buildId(Parameters params) throws DataException
	{
		String id = params.get("dID");
		String ren = params.get("dRenditionId");
		// For example, dID 42 and rendition primaryFile give "42:primaryFile"; a missing value
		// becomes the text "null" in the key.
		id = id + ":" + ren;
		return id;
	}

	public void resetAll()
	{
		m_storageMap.clear();
	}

	public static Object idcVersionInfo(Object obj)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 56693 $";
	}
}
