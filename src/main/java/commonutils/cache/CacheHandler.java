/*
 * Caches query results keyed by the values of the query's parameters. Each cache leaf is a
 * DiskMirroredHashTable that also writes its entries to files under the application data cache
 * directory. getCachedQueryResultSetEx is the central path: it finds the leaf through
 * getCachedQueryHashtable, then returns a copy of a cached result set or runs the query and stores
 * the result. The other lookups wrap it after putting a key into the binder. The static fields are
 * shared by every handler instance and are reset from environment settings in each init.
 */
package commonutils.cache;

import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.DirectoryLocator;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

/* This service class (CacheHandler) is a generic service that exposes methods
 * to manipulate cached query data.  Methods are exposed to pull cached
 * query data.
 *
 */

public class CacheHandler extends ServiceHandler
{
	/**
	 * Nested tables: the query name, then one level per leading parameter value, then the query
	 * name again, which holds the leaf DiskMirroredHashTable.
	 */
	public static Hashtable m_cachedQueries = new Hashtable();

	/**
	 * Set to false after the first persisted lookup wipes every cache once.
	 */
	public static boolean m_shouldDeleteCache = true;
	
	public static boolean m_persistCache = true;

	public static boolean m_cacheQueryResultSet = true;

	public static int m_maxEntries = 100;

	/**
	 * Root of the mirror files; each query gets a subdirectory below it.
	 */
	public static String m_strDirPrefix = DirectoryLocator.getAppDataDirectory()
		+ "cache/";


	@Override
	public void init(Service service)
		throws DataException, ServiceException
	{
		super.init(service);
		// Environment settings overwrite the static fields, so the most recent init decides them
		// for all callers.
		m_persistCache = SharedObjects.getEnvValueAsBoolean("PersistRmaQueryCache",
			true);
		m_cacheQueryResultSet = SharedObjects.getEnvValueAsBoolean(
			"EnableRmaCacheQueryResults", true);

		m_maxEntries = SharedObjects.getEnvironmentInt("RmaMaxCacheEntries",
			100);
	}

	public static void emptyAllCachedQueryResultSets()
			throws ServiceException, DataException
	{
		m_cachedQueries = new Hashtable();
		FileUtils.deleteDirectory(new File(m_strDirPrefix), false);
	}

	/*
	 *   Empty all cached query data
	 */
	public void emptyCachedQueryResultSets()
			throws ServiceException, DataException
	{
		Report.trace("commonutilities.cache", "Empty all cached queries",
			null);
		// Every action parameter names a query to empty, and at least one is required.
		int nParams = m_currentAction.getNumParams();
		if (nParams < 1)
		{
			String msg = "getCachedQuery(): requires at least one query name";
			throw new ServiceException(msg);
		}

		for (int i = 0; i < nParams; i++)
		{
			String strQuery = m_currentAction.getParamAt(i);
			emptyCachedQueryResultSetsEx(strQuery);
		}

	}
	public static void  emptyCachedQueryResultSetsEx(String strQuery)
			throws ServiceException, DataException
	{
		Report.trace("commonutilities.cache",
			"Empty cached query resultsets for query '" + strQuery
				+ "'", null);
		// Replaces the query's whole tree with an empty table and deletes its directory, so the
		// next lookup rebuilds both.
		m_cachedQueries.put(strQuery, new Hashtable());
		FileUtils.deleteDirectory(new File(m_strDirPrefix, strQuery), true);

	}

	public void removeCachedQueryValue()
		throws ServiceException, DataException
	{
		int nParams = m_currentAction.getNumParams();
		if (nParams < 1)
		{
			String msg = "getCachedQuery(): requires at least one query name";
			throw new ServiceException(msg);
		}

		for (int i = 0; i < nParams; i++)
		{
			String strQuery = m_currentAction.getParamAt(i);
			removeCachedQueryValue(strQuery, m_binder, m_workspace);
		}
	}

	public static void removeCachedQueryValue(String strQuery, DataBinder binder, Workspace ws)
		throws ServiceException, DataException
	{
		Report.trace("commonutilities.cache",
			"Remove cached query value for query '"
			+ strQuery + "'", null);

		String[] parametersArray = ws.getQueryParameters(strQuery);

		try
		{
			// The binder value of the query's last parameter is the entry key. If the binder lacks
			// any needed value, binder.get throws DataException and the whole query cache is
			// emptied instead.
			String key = binder.get(parametersArray[parametersArray.length - 1]);
			Map queryHash = getCachedQueryHashtable(strQuery, parametersArray,
				binder);
			synchronized (queryHash)
			{
				queryHash.remove(key);
			}
		}
		catch (DataException de)
		{
			emptyCachedQueryResultSetsEx(strQuery);
		}

	}


	public void getCachedQueryResultSet()
		throws ServiceException, DataException
	{

		if (m_currentAction.getNumParams() < 2)
		{
			String msg = "getCachedQuery(): requires a query name and a result set";
			throw new ServiceException(msg);
		}
		String strQuery = m_currentAction.getParamAt(0);
		String strRsetName = m_currentAction.getParamAt(1);
		// Parameter 0 is the query name, and parameter 1 is the name under which the result set is
		// added to the binder.
		DataResultSet rset = getCachedQueryResultSetEx(strQuery,m_binder,m_workspace);

		m_binder.addResultSet(strRsetName, rset);
	}

	public static DataResultSet getCachedQueryResultSetEx(String strQuery, DataBinder binder,Workspace ws)
		throws ServiceException, DataException
	{
		Report.trace("commonutilities.cache",
			"Get cached query resultset for query '" + strQuery
				+ "'", null);

		String[] parametersArray = ws.getQueryParameters(strQuery);
		// The last parameter supplies the key, so the query needs at least one parameter. With
		// parameters p1, p2, p3 bound to x, y, k, the entry is k in the leaf reached through x and
		// y.
		String key = binder.get(parametersArray[parametersArray.length - 1]);
		DataResultSet drset = null;
		Map queryHash = null;

		if (m_persistCache)
		{
			queryHash = getCachedQueryHashtable(strQuery, parametersArray,
				binder);

			// On the first persisted lookup, every cached table and all files under the cache
			// directory are discarded once before reading.
			if (m_shouldDeleteCache)
			{
				emptyAllCachedQueryResultSets();
				m_shouldDeleteCache = false;
				queryHash = getCachedQueryHashtable(strQuery, parametersArray,
					binder);
			}
			synchronized (queryHash)
			{
				drset = (DataResultSet) queryHash.get(key);
			}
		}

		// A miss, or persistence turned off, runs the query. Its rows are copied into a
		// DataResultSet with ODBC date formatting and are stored only when persistence is on.
		if (drset == null)
		{
			ResultSet rs = ws.createResultSet(strQuery, binder);
			if (rs != null)
			{
				rs.setDateFormat(LocaleResources.m_odbcFormat);
				drset = new DataResultSet();
				drset.copy(rs);

				if (m_persistCache)
				{
					synchronized (queryHash)
					{
						queryHash.put(key, drset);
					}
				}
			}
		}

		// hand out a copy so the cached result set is not shared with callers
		DataResultSet tempdrset = null;
		// A copy positioned on the first row is returned, so callers cannot move or alter the
		// cached set. A null query result yields null.
		if (drset != null)
		{
			synchronized (drset)
			{
				tempdrset = new DataResultSet();
				tempdrset.copy(drset);
				tempdrset.first();
			}
		}
		return tempdrset;

	}
	public static Map getCachedQueryHashtable(String strQuery, String[] parametersArray, DataBinder binder)
			throws DataException, ServiceException
	{
		Report.trace("commonutilities.cache",
			"Get cached query hashtable for query '" + strQuery + "'",
			null);

		// Creates each missing level on the way down, so the walk always ends at a leaf table.
		Hashtable newHashTable = (Hashtable) m_cachedQueries.get(strQuery);
		if (newHashTable == null)
		{
			m_cachedQueries.put(strQuery, new Hashtable());
			newHashTable = (Hashtable) m_cachedQueries.get(strQuery);
		}

		StringBuffer thePath = new StringBuffer();
		// Walks every parameter but the last. Each value is a nesting key and, URL-encoded with a
		// ".dir/" suffix, a path segment. For query Q with leading values x and y, the directory
		// is cache/Q/x.dir/y.dir/. With one parameter the loop is skipped and the leaf sits in
		// cache/Q/.
		for (int i = 0; i < parametersArray.length - 1; i++)
		{
			String strParameter = binder.get(parametersArray[i]);
			
			String tempPathSegment = StringUtils.urlEncodeEx(strParameter,
				true, "Full", "UTF8");

			thePath.append(tempPathSegment);
			thePath.append(".dir/");

			Hashtable oldHashTable = newHashTable;
			newHashTable = (Hashtable) oldHashTable.get(strParameter);
			if (newHashTable == null)
			{
				oldHashTable.put(strParameter, new Hashtable());
			}
			newHashTable = (Hashtable) oldHashTable.get(strParameter);

		}

		Map queryHash = (HashMap) newHashTable.get(strQuery);

		if (queryHash == null)
		{
			// The leaf gets m_maxEntries as its in-memory limit and the current in-memory caching
			// flag.
			queryHash = new DiskMirroredHashTable(m_strDirPrefix + strQuery
				+ "/" + thePath.toString(), m_maxEntries, m_cacheQueryResultSet);
			newHashTable.put(strQuery, queryHash);
		}

		return queryHash;

	}

	/*
	 *   Get Cached Query where the key is a single string value
	 */
	public static DataResultSet getCachedQuery(String key, String[] strQueryArray, Workspace ws, DataBinder binder)
			throws ServiceException, DataException
	{
		Hashtable queryHash = null;
		return getCachedQueryEx(key, strQueryArray, queryHash, ws, binder);

	}

	/**
	 * Same lookup, optionally returning a shallow clone of the copy that getCachedQueryResultSetEx
	 * already made.
	 */
	public static DataResultSet getCachedQuery(String key, String[] strQueryArray,
			Workspace ws, DataBinder binder, boolean cloneResultSet) throws ServiceException, DataException
	{
		Hashtable queryHash = null;
		DataResultSet drset =  getCachedQueryEx(key, strQueryArray, queryHash, ws, binder);
		if (cloneResultSet && drset != null)
		{
			return drset.shallowClone();
		}
		return drset;
	}

	/*
	 *   Get Cached Query where the key is a single string value
	 */
	public static DataResultSet getCachedQueryEx(String key, String[] strQueryArray,
					Hashtable queryHash, Workspace ws, DataBinder binder)
					throws ServiceException, DataException
	{

		// strQueryArray holds the query name, then the binder field that receives key. A null or
		// empty field name leaves the binder's own value in use.
		String strQuery = strQueryArray[0];
		String strParameter = strQueryArray[1];
		// The local data is cloned and restored in finally, so the key never stays in the caller's
		// binder, even when the query throws.
		Properties oldLocalData = (Properties) binder.getLocalData().clone();

		DataResultSet rset = null;

		try
		{
			if (strParameter != null && strParameter.length() > 0)
			{
				binder.putLocal(strParameter, key);

			}
			rset = getCachedQueryResultSetEx(strQuery, binder, ws);

		}
		finally
		{
			binder.setLocalData(oldLocalData);
		}

		return rset;

	}

	public static void removeCachedQueryEntry(String key, String[] strQueryArray,
			Workspace ws, DataBinder binder) throws ServiceException, DataException
	{
		// Same steps as getCachedQueryEx: the key goes into the named field, the entry is removed,
		// and the binder's local data is restored.
		String strQuery = strQueryArray[0];
		String strParameter = strQueryArray[1];
		Properties oldLocalData = (Properties) binder.getLocalData().clone();

		try
		{
			if (strParameter != null && strParameter.length() > 0)
			{
				binder.putLocal(strParameter, key);
			}
			removeCachedQueryValue(strQuery, binder, ws);
		}
		finally
		{
			binder.setLocalData(oldLocalData);
		}
	}

	public static Object idcVersionInfo(Object arg)
	  {
	    return "releaseInfo=dev,releaseRevision=$Rev: 95236 $";
	  }
}
