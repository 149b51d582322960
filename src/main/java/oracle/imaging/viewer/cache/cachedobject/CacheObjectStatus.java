/*
 * Where a cached object stands: not cached, queued, being rendered, in the cache, or failed
 * (an error, or a render that ran out of time).
 */
package oracle.imaging.viewer.cache.cachedobject;

public enum CacheObjectStatus
{
  NOT_CACHED, QUEUED_FOR_PROCESSING, PROCESSING, IN_CACHE, ERROR, TIMEOUT
}
