/*
 * Invalidating this group invalidates every cache of connections.
 */
package oracle.imaging.ui.model.cache;

/**
 * A cache with no data of its own whose invalidation is passed on to the four connection list
 * caches, one class at a time.
 */
public class CacheGroupConnections extends ImagingADFCache
{
    protected Object getInternalCache()
    {
        // Null, as the group keeps nothing to hand out.
        return null;
    }

    protected void invalidateInternalCache()
    {
        // Subclasses are named as well, because each cache class is kept and invalidated apart.
        invalidateCache(ListConnectionsCache.class);
        invalidateCache(ListManagedConnectionsCache.class);
        invalidateCache(ListRepositoryConnectionsCache.class);
        invalidateCache(ListBpelConnectionsCache.class);
    }
}
