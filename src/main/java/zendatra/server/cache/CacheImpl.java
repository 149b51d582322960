/*
 * Keeps values in an in-memory map. Each value is stamped with its creation time and a lifetime in
 * milliseconds, converted from seconds. Expired entries are dropped lazily: get removes a stale
 * entry it finds, and put triggers a full sweep at most once per cleanup interval. All state lives
 * in the instance's map and its last-sweep time.
 */
package zendatra.server.cache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class CacheImpl implements Cache {
    private final Map<String, Entry> m_Map;
    private final long m_CleanupInterval;
    private long m_LastCleanupTime;

    public CacheImpl(int cleanupInterval) {
        m_CleanupInterval = cleanupInterval * 1000L;
        m_LastCleanupTime = System.currentTimeMillis();
        m_Map = new HashMap<String, Entry>();
    }

    @Override
    public final void put(String key, Object value, int expirationPeriod) {
        // Sweeping happens only here, so stale entries build up until the next put after the
        // interval has passed; get alone never starts a sweep.
        cleanup();
        // A null value or a non-positive period deletes the key instead, so put(key, null, n) acts
        // as a remove.
        if ((value != null) && (expirationPeriod > 0)) {
            m_Map.put(key, new Entry(value, expirationPeriod * 1000L));
        } else {
            m_Map.remove(key);
        }
    }

    private void cleanup() {
        long currentTime = System.currentTimeMillis();
        // Example: interval 60 gives 60000 ms; a put 59 s after the last sweep skips it, while one
        // at 61 s sweeps and resets the timer.
        if ((currentTime - m_LastCleanupTime) > m_CleanupInterval) {
            m_LastCleanupTime = currentTime;
            for(Iterator<Map.Entry<String, Entry>> mapEntries = m_Map.entrySet().iterator(); mapEntries.hasNext(); ) {
                Map.Entry<String, Entry> mapEntry = mapEntries.next();
                Entry cacheEntry = mapEntry.getValue();
                if ((currentTime - cacheEntry.timestamp) > cacheEntry.expiration) {
                    mapEntries.remove();
                }
            }
        }
    }

    @Override
    public final Object get(String key) {
        // Integer.MAX_VALUE seconds becomes about 2.1e12 ms in long arithmetic, so only the
        // entry's own expiration limits the result.
        return get(key, Integer.MAX_VALUE);
    }

    @Override
    public final Object get(String key, int maxAge) {
        Object data = null;
        Entry entry = m_Map.get(key);
        if (entry != null) {
            long entryAge = System.currentTimeMillis() - entry.timestamp;
            // Example: an entry put with period 30 and read 31 s later is removed and null is
            // returned; read 15 s later with maxAge 10, it yields null but stays cached.
            if (entryAge > entry.expiration) {
                m_Map.remove(key);
            } else if (entryAge < (maxAge*1000L)) {
                data = entry.data;
            }
        }
        return data;
    }

    @Override
    public final void clear(String keyStartsWith) {
        if (keyStartsWith == null) {
            m_Map.clear();
        } else {
            Iterator<String> iter = m_Map.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                if (key.startsWith(keyStartsWith)) {
                    iter.remove();
                }
            }
        }
    }

    private static final class Entry {
        private final Object data;
        private final long expiration;
        private final long timestamp;

        private Entry(Object data, long expiration) {
            this.data = data;
            this.expiration = expiration;
            timestamp = System.currentTimeMillis();
        }

    }

    public static Object idcVersionInfo(Object arg) {
        return IDC_VERSION_INFO;
    }
}
