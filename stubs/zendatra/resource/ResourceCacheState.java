/*
 * Stand-in of the host server core: the server's temporary resource cache. An entry added with a
 * timestamp is found until it is removed or, when it has a removal time (m_removalTS), until that
 * time has passed.
 */
package zendatra.resource;

import java.util.concurrent.ConcurrentHashMap;

public class ResourceCacheState
{
  static ConcurrentHashMap<String, ResourceCacheInfo> m_temporaryCache = new ConcurrentHashMap<>();

  public static void addTimedTemporaryCache(String key, ResourceCacheInfo info, long ts)
  {
    info.m_lastLoaded = (info.m_lastLoaded == 0) ? ts : info.m_lastLoaded;
    m_temporaryCache.put(key, info);
  }

  public static void addTemporaryCache(String key, ResourceCacheInfo info)
  {
    addTimedTemporaryCache(key, info, System.currentTimeMillis());
  }

  public static ResourceCacheInfo getTemporaryCache(String key, long ts)
  {
    ResourceCacheInfo info = m_temporaryCache.get(key);
    if (info != null && info.m_removalTS > 0 && info.m_removalTS < ts)
    {
      m_temporaryCache.remove(key, info);
      return null;
    }
    return info;
  }

  /**
   * The cache's report: the pages and resource files loaded for good (none here: the host loads its
   * resources at start, outside this cache), the temporary entries and the cap in millions (setting
   * TemporaryCacheMaxSizeMillions, 0 uncapped).
   */
  public static void getReport(boolean isVerbose, zendatra.data.DataBinder binder)
  {
    binder.putLocal("cacheInfoSize", "0");
    binder.putLocal("resourceListSize", "0");
    binder.putLocal("temporaryCacheSize", "" + m_temporaryCache.size());
    binder.putLocal("maximumCacheSizeMillions",
      "" + zendatra.shared.SharedObjects.getEnvironmentInt("TemporaryCacheMaxSizeMillions", 0));
  }

  public static void removeTemporaryCache(String key)
  {
    m_temporaryCache.remove(key);
  }
}
