/*
 * Stand-in of the cluster cache library (com.tangosol): makes the caches its configuration
 * describes. Here one node: each cache is a map in memory, one per name, that tells its listeners
 * of each change.
 */
package com.tangosol.net;

import com.tangosol.run.xml.XmlElement;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultConfigurableCacheFactory
{
  /**
   * One map per name, shared by every factory; the configuration and class loader are ignored,
   * whereas Coherence picks each cache's kind from the configuration.
   */
  protected static Map<String, NamedCache> s_caches = new ConcurrentHashMap<>();
  protected XmlElement m_config;

  public DefaultConfigurableCacheFactory(XmlElement config)
  {
    m_config = config;
  }

  public DefaultConfigurableCacheFactory(XmlElement config, ClassLoader loader)
  {
    m_config = config;
  }

  public NamedCache ensureCache(String name, ClassLoader loader)
  {
    return s_caches.computeIfAbsent(name, LocalCache::new);
  }

  /**
   * Here putAll and putIfAbsent change entries without telling listeners, unlike Coherence's
   * caches.
   */
  static class LocalCache extends ConcurrentHashMap implements NamedCache
  {
    protected String m_name;
    protected List<MapListener> m_listeners = new CopyOnWriteArrayList<>();

    LocalCache(String name)
    {
      m_name = name;
    }

    public String getCacheName()
    {
      return m_name;
    }

    public void addMapListener(MapListener listener)
    {
      m_listeners.add(listener);
    }

    public void removeMapListener(MapListener listener)
    {
      m_listeners.remove(listener);
    }

    public Object put(Object key, Object value)
    {
      Object old = super.put(key, value);
      for (MapListener l : m_listeners)
      {
        if (old == null)
        {
          l.entryInserted(new MapEvent(key, null, value));
        }
        else
        {
          l.entryUpdated(new MapEvent(key, old, value));
        }
      }
      return old;
    }

    public Object remove(Object key)
    {
      Object old = super.remove(key);
      for (MapListener l : m_listeners)
      {
        if (old != null)
        {
          l.entryDeleted(new MapEvent(key, old, null));
        }
      }
      return old;
    }

    public Map getAll(Collection keys)
    {
      Map all = new HashMap();
      for (Object key : keys)
      {
        if (containsKey(key))
        {
          all.put(key, get(key));
        }
      }
      return all;
    }
  }
}
