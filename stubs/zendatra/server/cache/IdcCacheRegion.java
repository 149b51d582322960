/* Stand-in of the host server core: a region of the cluster cache (LocalCacheRegion on one node). */
package zendatra.server.cache;

import java.io.Serializable;

public interface IdcCacheRegion
{
  void put(String key, Serializable value);

  void addListener(IdcCacheListener listener);

  int size();
}
