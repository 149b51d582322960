/*
 * Acts as the Coherence persistence hook for a region, deleting stored rows through the
 * superclass's workspace with the query DcacheStoreRegion, one key at a time or as a batch. The
 * workspace and region name come from IdcCacheStore; with no workspace, both erase methods do
 * nothing. Each call holds the workspace's monitor so concurrent erases do not interleave, and
 * database errors are logged rather than thrown back to the cache.
 */
package zendatra.server.cache;

import com.tangosol.net.cache.CacheStore;
import com.tangosol.net.cache.IterableCacheLoader;

import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.data.DataBinder;
import zendatra.data.DataException;

import java.util.Collection;
import java.util.Iterator;

/**
 * The CacheStore and IterableCacheLoader interfaces from Oracle Coherence 
 * are implemented to allow cached data to be retrieved from or written to 
 * a persistent database. This implementation of persistence methods invoke
 *  Idc methods to do so. 
 * 
 */
public class CoherenceCacheStore extends IdcCacheStore implements CacheStore, IterableCacheLoader
{

    /**
     * @param regionName persistent store name
     */
    public CoherenceCacheStore(String regionName)
    {
        super(regionName);
    }

    /** 
     * Remove the specified key from the persistent store.
     * @param oKey The key to remove
     */       
    @Override
    public void erase(Object oKey)
    {
        if (m_workspace != null) 
        {
            synchronized (m_workspace) 
            {
                try 
                {
                    DataBinder binder = new DataBinder();
                    binder.putLocal("dRegionName", m_cacheRegionName);
                    // Keys are stored in their String form, so String.valueOf turns a key of 42
                    // into "42".
                    binder.putLocal("dCacheKey", String.valueOf(oKey));
                    m_workspace.execute("DcacheStoreRegion", binder);
                } 
                catch (DataException e) 
                {
                    // The failure is logged and swallowed, so the cache still sees the erase as
                    // completed.
                    String errMsg = LocaleUtils.encodeMessage("csIdcCacheStoreRemoveFailed", null,
                            String.valueOf(oKey), m_cacheRegionName);
                    Report.error("idccache", errMsg, e);
                }
            }
        }
    }

    /**
     * Removes a collection of keys from the persistent store in one batch.
     * @param colKeys All the keys to remove
     */
    @Override
    public void eraseAll(Collection colKeys)
    {
        if(m_workspace != null)
        {
            synchronized(m_workspace)
            {
                // Same query as erase, but each key only adds a binder to the batch until
                // executeBatch sends them all together.
                String query = "DcacheStoreRegion";
                try
                {
                    Iterator iter = colKeys.iterator();
                    while (iter.hasNext())
                    {
                        Object oKey = iter.next();
                        DataBinder binder = new DataBinder();
                        binder.putLocal("dRegionName", m_cacheRegionName);
                        binder.putLocal("dCacheKey", String.valueOf(oKey));
                        m_workspace.addBatch(query, binder);
                    }

                    // An empty collection still reaches executeBatch with nothing added; if an
                    // addBatch fails, the loop stops and the batch is never executed.
                    m_workspace.executeBatch();
                }
                catch(DataException e)
                {
                    String errMsg = LocaleUtils.encodeMessage("csIdcCacheStoreRemoveAllFailed", null, m_cacheRegionName);
                    Report.error("idccache", errMsg, e);
                }
            }
        }
    }

    /**
     * Returns a fixed release descriptor; arg is ignored.
     */
    public static Object idcVersionInfo(Object arg)
    {
            return "releaseInfo=dev,releaseRevision=$Rev: 99324 $";
    }
}
