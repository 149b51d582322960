/*
 * Declares a key-value cache contract: store with an expiration period, read with an optional
 * maximum age, and clear entries by key prefix.
 */
package zendatra.server.cache;

/**
 * IDC-specific cache interface.
 *
 */
public interface Cache {
    String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 114678 $";

    public void put(String key, Object value, int expirationPeriod);

    public Object get(String key);
    public Object get(String key, int maxAge);

    public void clear(String keyStartsWith);
}
