/* The model's entry points: the configuration, the current user's session, the content server instances and the shared cache. */
package oracle.wcc.adf.model;

import oracle.wcc.adf.model.impl.CacheImpl;
import oracle.wcc.adf.model.impl.UserDataImpl;
import oracle.wcc.adf.model.impl.WccConfigurationImpl;
import oracle.wcc.adf.model.impl.WccInstanceImpl;
import oracle.wcc.adf.model.impl.WccSessionImpl;

public final class WccContext
{
  private static final CacheImpl s_SharedCache = new CacheImpl(1000);

  private WccContext()
  {
  }

  public static WccConfiguration getWccConfiguration()
  {
    return WccConfigurationImpl.getWccConfiguration();
  }

  /** The session of the current user. */
  public static WccSession getWccSession()
  {
    return WccSessionImpl.getWccSession();
  }

  /** The content server instance of the name, or the default one for null. */
  public static WccInstance getWccInstance(String name)
  {
    return WccInstanceImpl.getWccInstance(name);
  }

  /** The data of the users the model has read. */
  public static UserDataImpl getUserData()
  {
    return UserDataImpl.getInstance();
  }

  /** Points the model at the content server holding an imaging document (its connection details). */
  public static void initializeIpmContext(java.util.Map<String, Object> connInfo)
  {
    WccInstanceImpl.initializeIpmContext(connInfo);
  }

  public static Object getFromSharedCache(String key)
  {
    return s_SharedCache.get(key);
  }

  static Object getFromSharedCache(String key, int maxAge)
  {
    return s_SharedCache.get(key, maxAge);
  }

  static void putInSharedCache(String key, Object value, int timeToLiveInSeconds)
  {
    s_SharedCache.put(key, value, timeToLiveInSeconds);
  }
}
