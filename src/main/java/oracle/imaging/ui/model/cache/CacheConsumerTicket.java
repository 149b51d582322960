/*
 * What registering a consumer with a cache gives back: the cache's class and the consumer, so the
 * consumer can be unregistered from the same cache later.
 */
package oracle.imaging.ui.model.cache;

public class CacheConsumerTicket
{
    private final Class theCacheClass;
    private final CacheConsumer consumer;

    public CacheConsumerTicket(Class theCacheClass, CacheConsumer consumer)
    {
        this.theCacheClass = theCacheClass;
        this.consumer = consumer;
    }

    public Class getTheCacheClass()
    {
        return theCacheClass;
    }

    public CacheConsumer getConsumer()
    {
        return consumer;
    }
}
