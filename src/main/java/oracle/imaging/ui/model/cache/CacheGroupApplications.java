/*
 * Invalidating this group invalidates every cache of applications.
 */
package oracle.imaging.ui.model.cache;

/**
 * A cache with no data of its own whose invalidation is passed on to the three application list
 * caches, one class at a time.
 */
public class CacheGroupApplications extends ImagingADFCache
{
    protected Object getInternalCache()
    {
        // Null, as the group loads and keeps no data.
        return null;
    }

    protected void invalidateInternalCache()
    {
        invalidateCache(ListApplicationsCache.class);
        invalidateCache(ListManagedApplicationsCache.class);
        invalidateCache(ListCreateDocumentApplicationsCache.class);
    }
}
