/* Stand-in of the host server core: the cluster cache of the server; here a single node. */
package zendatra.server.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import zendatra.shared.SharedObjects;

public class IdcCacheFactory
{
  protected static Map<String, IdcCacheRegion> m_regions = new ConcurrentHashMap<>();

  /** The cache type set up (IdcCacheType), null when there is no cluster cache. */
  public static String getCacheType()
  {
    return SharedObjects.getEnvironmentValue("IdcCacheType");
  }

  public static IdcCacheRegion getAutoExpiryCacheRegion(String name, String expiry)
  {
    return m_regions.computeIfAbsent(name, k -> new IdcCacheRegion());
  }
}
