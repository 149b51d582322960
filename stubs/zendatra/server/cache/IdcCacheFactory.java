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
    return m_regions.computeIfAbsent(name, k -> new LocalCacheRegion());
  }

  protected static boolean m_isClusterInitialized;

  /** The columns of the list of cache regions. */
  public static String[] m_cacheFields = {"cacheName", "numEntries", "isPersistent", "isAutoExpiry", "autoExpiryTime"};

  /**
   * The region of that name: with IdcCacheType coherence the cluster cache's region
   * (zendatra.server.cache.CoherenceCacheRegion; the cache manager is initialized at first use),
   * else one in memory.
   */
  public static IdcCacheRegion getCacheRegion(String name, boolean isPersistent, boolean isAutoExpiry, String expiry)
    throws zendatra.common.ServiceException
  {
    if (!"coherence".equalsIgnoreCase(getCacheType()))
    {
      return m_regions.computeIfAbsent(name, k -> new LocalCacheRegion());
    }
    try
    {
      synchronized (IdcCacheFactory.class)
      {
        if (!m_isClusterInitialized)
        {
          Class.forName("zendatra.server.cache.CoherenceCacheManager").getMethod("init").invoke(null);
          m_isClusterInitialized = true;
        }
      }
      return (IdcCacheRegion) Class.forName("zendatra.server.cache.CoherenceCacheRegion")
        .getConstructor(String.class, boolean.class, boolean.class, String.class)
        .newInstance(name, isPersistent, isAutoExpiry, expiry);
    }
    catch (ReflectiveOperationException e)
    {
      throw new zendatra.common.ServiceException(e, "!csIdcCacheRegionError," + name);
    }
  }

  /** The name of the cache service of the kind: ucm(Persistent|NonPersistent)[AutoExpiry_<time>]. */
  public static String getServiceName(boolean isPersistent, boolean isAutoExpiry, String expiry)
  {
    return "ucm" + (isPersistent ? "Persistent" : "NonPersistent")
      + ((isAutoExpiry && expiry != null && !expiry.isEmpty()) ? "AutoExpiry_" + expiry : "");
  }

  public static boolean isPersistentService(String service)
  {
    return service.startsWith("ucmPersistent");
  }

  public static boolean isAutoExpiryService(String service)
  {
    return service.contains("AutoExpiry_");
  }

  public static String getAutoExpiryTimeFromService(String service)
  {
    int i = service.indexOf("AutoExpiry_");
    return (i < 0) ? null : service.substring(i + "AutoExpiry_".length());
  }
}
