/* A cache of at most a number of entries, the oldest put dropped first; expired entries read as null. */
package oracle.wcc.adf.model.impl;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CacheImpl implements Cache
{
  private static final class Entry
  {
    final Object value;
    final long putAt;
    final long expiresAt;

    Entry(Object value, int timeToLiveInSeconds)
    {
      this.value = value;
      this.putAt = System.currentTimeMillis();
      // A time to live of Integer.MAX_VALUE never expires; otherwise the product is taken in long,
      // so 60 seconds gives putAt + 60000 without int overflow.
      this.expiresAt = timeToLiveInSeconds == Integer.MAX_VALUE ? Long.MAX_VALUE : putAt + timeToLiveInSeconds * 1000L;
    }
  }

  private final Map<String, Entry> m_Entries;

  public CacheImpl(final int maximumSize)
  {
    m_Entries = new LinkedHashMap<String, Entry>()
    {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest)
      {
        // LinkedHashMap keeps insertion order, so a put that exceeds maximumSize drops the entry
        // put longest ago.
        return size() > maximumSize;
      }
    };
  }

  public synchronized void put(String key, Object value, int timeToLiveInSeconds)
  {
    // Removing first makes a re-put key the newest; a plain put on an existing key would keep its
    // old place in the order.
    m_Entries.remove(key);
    m_Entries.put(key, new Entry(value, timeToLiveInSeconds));
  }

  public synchronized Object get(String key)
  {
    return get(key, Integer.MAX_VALUE);
  }

  public synchronized Object get(String key, int maxAge)
  {
    Entry entry = m_Entries.get(key);
    long now = System.currentTimeMillis();
    // A maxAge of Integer.MAX_VALUE means no age limit; an expired entry reads as null but stays
    // in the map until it is evicted, replaced or cleared.
    if (entry == null || now > entry.expiresAt || (maxAge != Integer.MAX_VALUE && now - entry.putAt > maxAge * 1000L))
    {
      return null;
    }
    return entry.value;
  }

  public synchronized void clear(String prefix)
  {
    // keySet is a view of the map, so removeIf removes the matching entries from the map itself.
    m_Entries.keySet().removeIf(k -> k.startsWith(prefix));
  }
}
