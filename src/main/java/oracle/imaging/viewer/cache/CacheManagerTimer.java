/*
 * The viewer cache's timer bean, as the configuration finds it in the naming service.
 */
package oracle.imaging.viewer.cache;

public interface CacheManagerTimer
{
}
