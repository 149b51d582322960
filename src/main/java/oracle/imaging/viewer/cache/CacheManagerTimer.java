package oracle.imaging.viewer.cache;

public interface CacheManagerTimer
{
}
