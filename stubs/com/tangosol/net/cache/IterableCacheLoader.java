/* Stand-in of the cluster cache library (com.tangosol): a store whose keys can be listed to fill a cache. */
package com.tangosol.net.cache;

public interface IterableCacheLoader
{
}
