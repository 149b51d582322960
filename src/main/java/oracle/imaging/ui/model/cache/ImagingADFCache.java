/*
 * Base of the UI's reference data caches. A subclass loads its data in getInternalCache and drops
 * it in invalidateInternalCache; one instance per session is kept by ImagingADFBean's
 * getCacheImplementor. Consumers registered with the cache are told when it is invalidated.
 */
package oracle.imaging.ui.model.cache;

import java.util.ArrayList;
import java.util.List;

import oracle.imaging.ui.model.ImagingADFBean;
import oracle.imaging.ui.model.exception.ImagingUIException;

public abstract class ImagingADFCache extends ImagingADFBean
{
    private final List<CacheConsumerTicket> consumers = new ArrayList<CacheConsumerTicket>();

    protected abstract Object getInternalCache() throws ImagingUIException;

    protected abstract void invalidateInternalCache();

    public Object getInternalCachedObject(Class dataType) throws ImagingUIException
    {
        return getInternalCache();
    }

    public <T> List<T> getInternalCachedList(Class<T> dataType) throws ImagingUIException
    {
        return (List<T>)getInternalCache();
    }

    /** Drops the data and tells each consumer; one answering false is unregistered. */
    public void invalidateCache()
    {
        invalidateInternalCache();
        CacheConsumerTicket[] tickets;
        synchronized (consumers)
        {
            tickets = consumers.toArray(new CacheConsumerTicket[consumers.size()]);
        }
        for (CacheConsumerTicket ticket : tickets)
        {
            if (Boolean.FALSE.equals(ticket.getConsumer().cacheWasRefreshed(getClass())))
            {
                unregisterCacheConsumer(ticket);
            }
        }
    }

    public CacheConsumerTicket registerCacheConsumer(CacheConsumer consumer)
    {
        CacheConsumerTicket ticket = new CacheConsumerTicket(getClass(), consumer);
        synchronized (consumers)
        {
            consumers.add(ticket);
        }
        return ticket;
    }

    public void unregisterCacheConsumer(CacheConsumerTicket ticket)
    {
        synchronized (consumers)
        {
            consumers.remove(ticket);
        }
    }
}
