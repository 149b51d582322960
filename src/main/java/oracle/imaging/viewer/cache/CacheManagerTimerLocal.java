/*
 * The viewer cache's timer bean as the server's own beans reach it.
 */
package oracle.imaging.viewer.cache;

public interface CacheManagerTimerLocal
{
}
