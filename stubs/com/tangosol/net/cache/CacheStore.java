/* Stand-in of the cluster cache library (com.tangosol): the persistent store behind a cache. */
package com.tangosol.net.cache;

import java.util.Collection;

public interface CacheStore
{
  void erase(Object key);

  void eraseAll(Collection keys);
}
