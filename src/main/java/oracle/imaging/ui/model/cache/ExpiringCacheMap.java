/*
 * The session's transient object cache (documents by id and version): an entry older than the
 * lifetime is dropped when it is next asked for.
 */
package oracle.imaging.ui.model.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExpiringCacheMap
{
    /** How long an entry is kept, in milliseconds. */
    public static final long LIFETIME = 5 * 60 * 1000L;

    private final Map<String, ExpiringCache> entries = new ConcurrentHashMap<String, ExpiringCache>();

    public ExpiringCache getExpiringCache(String key)
    {
        ExpiringCache entry = entries.get(key);
        if (entry != null && entry.isExpired(LIFETIME))
        {
            entries.remove(key, entry);
            return null;
        }
        return entry;
    }

    public void putExpiringCache(String key, ExpiringCache entry)
    {
        entries.put(key, entry);
    }

    public void removeExpiringCache(String key)
    {
        entries.remove(key);
    }
}
