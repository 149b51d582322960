/*
 * One object of the session's transient object cache, with the time it was put there.
 */
package oracle.imaging.ui.model.cache;

public class ExpiringCache
{
    private final Object cachedObject;
    private final long created = System.currentTimeMillis();

    public ExpiringCache(Object cachedObject)
    {
        this.cachedObject = cachedObject;
    }

    public Object getCachedObject()
    {
        return cachedObject;
    }

    public boolean isExpired(long lifetimeMillis)
    {
        return System.currentTimeMillis() - created > lifetimeMillis;
    }
}
