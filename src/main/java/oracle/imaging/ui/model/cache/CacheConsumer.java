/*
 * A bean that keeps data read from an ImagingADFCache: the cache tells it when it was refreshed.
 */
package oracle.imaging.ui.model.cache;

public interface CacheConsumer
{
    /**
     * The cache of that type was invalidated; false drops the consumer from the cache.
     */
    Boolean cacheWasRefreshed(Class cacheType);
}
