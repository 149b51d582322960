/*
 * Wraps one Coherence NamedCache behind the IdcCacheRegion interface and remembers the persistence
 * and auto-expiry settings it was created with. The constructor gets the cache from
 * CoherenceCacheManager and registers the region under its service name, so the manager must be
 * initialized first. Reads, writes, removal and key queries go straight to the NamedCache. Each
 * IdcCacheListener is adapted by wrapping it in a MapListener, and the manager keeps that pairing
 * so the wrapper can be removed later. The locking methods do nothing and report fixed results.
 */
package zendatra.server.cache;

import com.tangosol.net.NamedCache;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapListener;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * An IdcCacheRegion implementation, CoherenceCacheRegion contains Coherence-specific
 * cache region implementation. It wraps the Coherence-specific NamedCache
 * interface with the IdcCacheRegion interface.
 * 
 */
public class CoherenceCacheRegion implements IdcCacheRegion {
	/**
	 * Set once in the constructor; every data operation on this region goes to this cache.
	 */
	private NamedCache m_cacheRegion;
	private String m_cacheRegionName;
	private boolean m_isPersistentCache = false;
	private boolean m_isAutoExpiryCache = false;
	private String m_autoExpiryTime = null;
	/**
	 * Derived from the persistence and expiry settings; it prefixes the name registered with the
	 * manager.
	 */
	private String m_serviceName;
	
	/**
     * Constructs a non-persistent cache region with the specified name
     * 
     * @param cacheRegionName Name of the cache region to be created
     */
	public CoherenceCacheRegion(String cacheRegionName) {
		// Chains to the non-persistent form, which in turn disables auto-expiry with a null expiry
		// time.
		this(cacheRegionName, false);
	}
	
	/**
     * Constructs cache region with the specified name and persistence value.
     * 
     * @param cacheRegionName Name of the cache region to be created
     * @param isPersistent Indicates if cache region is intended to be persistent
     */
	public CoherenceCacheRegion(String cacheRegionName, boolean isPersistent) {
		this(cacheRegionName, isPersistent, false, null);
	}

	/** 
	 * Constructs cache region with the specified name, persistence and autoexpiry enabled.
	 *  
	 * @param cacheRegionName Name of the cache region to be created
	 * @param isPersistent Indicates if cache region is intended to be persistent
	 * @param isAutoExpiryEnabled Indicates if cache region is auto expiry enabled
	 * @param autoExpiryTime Time after which cache entries expire
	 */
	public CoherenceCacheRegion(String cacheRegionName, boolean isPersistent, boolean isAutoExpiryEnabled, String autoExpiryTime) {
		// The cache is obtained before any field is set, so if the manager lookup throws, nothing
		// is registered.
		m_cacheRegion = CoherenceCacheManager.getCache(cacheRegionName, isPersistent, isAutoExpiryEnabled, autoExpiryTime);
		m_cacheRegionName = cacheRegionName;
		m_isPersistentCache = isPersistent;
		m_isAutoExpiryCache = isAutoExpiryEnabled;
		m_autoExpiryTime = autoExpiryTime;
		m_serviceName = IdcCacheFactory.getServiceName(m_isPersistentCache, m_isAutoExpiryCache, m_autoExpiryTime);
		// Registered as service.region, the form getCachesList later splits at the first dot.
		CoherenceCacheManager.addCacheRegionName(m_serviceName+"."+m_cacheRegionName);
	}
	
	/**
     * Returns the cache region name.
     * 
     * @return Name of the Cache Region
     */
	public String getRegionName() {
		return m_cacheRegionName;
	}
	
	/**
     * Places the item (value) into the cache indexed by 
     * a unique key into the cache region specified.
     * 
     * @param key Key value, as a String, to place cache item. This is used to index the item in 
     * Cache
     * @param value Serializable object to be inserted into the cache
     */
	public void put(String key, Serializable value) {
		// No local checks: key and value go straight to the NamedCache.
		m_cacheRegion.put(key, value);
	}
	
	/**
     * Retrieves the object from the cache region specified by a key.
     * 
     * @param key Key to identify the cached item to be retrieved. 
	 * @return Object corresponding to the key which is the retrieved from the
     * cache.return type is Serializable as the NamedCache.get returns Object and
     * cast to Serializable object.
     */
	public Serializable get(String key) {
		// A stored value that is not Serializable raises ClassCastException here; a missing key
		// yields null, which casts without error.
		Serializable obj =  (Serializable) m_cacheRegion.get(key);
		return obj;
	}

	/**
     * Removes an object from the cache through a specified key.
     * 
     * @param key Key to identify the cached item to be removed.
     */
	public void remove(String key) {
		m_cacheRegion.remove(key);
	}
	
	/**
     * Removes all objects from the cache
     */
	public void clear() {
		m_cacheRegion.clear();
	}
	
	/**
	 * Obtains cache region object with the specified name
	 * 
     * @param cacheRegionName Name of the cache region to be obtained
     * @return an IdcCacheRegion object with specified name
	 */
	public IdcCacheRegion getCacheRegion(String cacheRegionName) {
		// Ignores the argument and always returns this region.
		return this;
	}

	/**
     * Returns a boolean value (true if object has no entries; otherwise, false)
     * indicating whether the cache contains no object entries. 
     * 
     * @return true if there are no objects in the cache; otherwise false
     */
	public boolean isEmpty() {
		return m_cacheRegion.isEmpty();
	}

	/**
	 * Returns a Set allowing iteration over the keys in the cache region
	 * @return Set of keys
	 */
	public Set keyset() {
		return m_cacheRegion.keySet();
	}

	/**
	 * Returns the number of objects stored in the cache region
	 * @return int number of objects in the cache.
	 */
	@Override
	public int size() {
		// Counts entries through the wrapped cache's key set.
		return m_cacheRegion.keySet().size();
	}

	/**
	 * To determine if a that implementation of cache is capable of doing persistence.
	 * @return boolean return true if persistence is supported, otherwise false
	 */
	public boolean isPersistenceSupported() {
		// Always true, even for regions built as non-persistent; isPersistentCache reports the
		// actual setting.
		return true;
	}
	
	/**
	 * Loads all cached values from persistent store
	 */
	public void loadAllFromPersistentStore() {
		// Non-persistent regions skip this entirely.
		if(m_isPersistentCache) {
			Set keys = keyset();
			// The map returned by getAll is discarded; only the effect of the call on the cache
			// matters.
			m_cacheRegion.getAll(keys);
		}
	}
	
	/**
	 * Puts all entries of passed map into cache region
     * @param map Map to be inserted into the cache
	 */
	public void putAll(Map<String, Serializable> map) {
		m_cacheRegion.putAll(map);
	}
	
	/**
	 * Adds the Cache region listener.
     * @param listener IdcCacheListener to be added
	 */
	public void addListener(final IdcCacheListener listener) {
		// One event object is created per registration and reused by every callback, and each
		// callback overwrites type, key and value before dispatch.
		final IdcCacheEvent cacheEvent = new IdcCacheEvent(this);
		
		// Keys are cast to String and values to Serializable, so entries of other types make the
		// callbacks throw ClassCastException.
		MapListener mapListener = (MapListener) new MapListener() {
		    public void entryInserted(MapEvent mapEvent) {
			    // event type 0: insert
			    cacheEvent.setEventType(0);
			    cacheEvent.setKey((String)mapEvent.getKey());
			    cacheEvent.setValue((Serializable)mapEvent.getNewValue());
			    listener.insertEvent(cacheEvent);
		    }

			public void entryUpdated(MapEvent mapEvent) {
			    // event type 1: update
			    cacheEvent.setEventType(1);
				cacheEvent.setKey((String)mapEvent.getKey());
				cacheEvent.setValue((Serializable)mapEvent.getNewValue());
				listener.updateEvent(cacheEvent);
			}

			public void entryDeleted(MapEvent mapEvent) {
			    // event type 2: delete
			    cacheEvent.setEventType(2);
			    cacheEvent.setKey((String)mapEvent.getKey());
			    cacheEvent.setValue((Serializable)mapEvent.getOldValue());		
			    listener.deleteEvent(cacheEvent);
			}	
		};
		
		// Registered on the cache first, then recorded in the manager so removeListener can find
		// the wrapper from the original listener.
		m_cacheRegion.addMapListener(mapListener);
		CoherenceCacheManager.putMapListener(listener, mapListener);
	}
	
	/**
	 * Removes the Cache region listener.
     * @param idcListener IdcCacheListener to be removed
	 */
	public void removeListener(IdcCacheListener idcListener) {
		MapListener mapListener = CoherenceCacheManager.getMapListener(idcListener);
		// A listener that was never added, or was already removed, maps to null and the call does
		// nothing.
		if(mapListener != null) {
			m_cacheRegion.removeMapListener(mapListener);
			CoherenceCacheManager.removeMapListener(idcListener);
		}
	}
	
	/**
     * Returns true when cache is persistent else false
     * @return boolean
     */
	public boolean isPersistentCache() {
		return m_isPersistentCache;
	}
	
    /**
     * Returns bool value as to whether auto expiry is turned on for this cache region.
     * @return boolean
     */
	public boolean isAutoExpiryCache() {
		return m_isAutoExpiryCache;
	}
	
    /**
     * Returns String with the auto expiry time if auto expiry is turned on for this cache
     * region else returns null.
     * @return String
     */
	public String getAutoExpiryTime() {
		return m_autoExpiryTime;
	}

    /** Locks cache item with specified key.  Returns true on success, or
     * false if key could not be locked. Note that this is a no-op for Coherence API.
     * @param key Key to be locked.
     * @return <b>true</b> item successfully locked.<br>
     * <b>false</b> if key could not be locked.
     */
	public boolean lock(String key) {
		// Always false, so callers must treat locking as unavailable for this region.
		return false;
	}
	
	/**
     * Attempts to lock the cache item specified by its
     * key and returns true if succeeded; otherwise, false, indicating the lock
     * wasn't achieved in the time period specified.  Note that this is a no-op
     * for Coherence API.
     * 
     * @param key Key corresponding to item to be locked.
     * @param cWait Length of time to wait for lock to succeed, in milliseconds.
     * @return true if item was locked successfully; Otherwise false.
     */
	public boolean lock (String key, long cWait) {
		return false;
	}
	
	/**
     * Locks the cache item specified by its Key, assuming cache already has a lock.
     *  Returns true on success.  Note that this is a no-op
     * for Coherence API.
     * 
     * @param key Key corresponding to item to be locked.
     * @param cWait Length of time to wait for lock to succeed, in milliseconds.
     * @return true if item was locked successfully; Otherwise false.
     */
	public boolean lockAdvanced(String key, long cWait) {
		return false;
	}
	
    /**
     * Call to unlock the cache item specified by its key.  Returns true on success. Note that this is a no-op for Coherence API.
     * 
     * @param key Key corresponding to item to be unlocked.
     * @return true if item was unlocked successfully; Otherwise false.
     */
	public boolean unlock(String key) {
		// Always true, even though nothing was locked.
		return true;
	}
    
    /**
     * Call to unlock the cache item specified by its key.  Returns true on success. Note that this is a no-op for Coherence API.
     * 
     * @param key - Key corresponding to item to be unlocked.
     * @return <b>true</b> item successfully unlocked.<br>
     * <b>false</b> if item could not be unlocked.
     */
	public boolean unlockAdvanced(String key) {
		return true;
	}

    /**
     * Returns the latest value for the specified key.
     * @param key Key of the cached item
     * @return the cached value
     */
    public Serializable getLatest(String key) {
        // For Coherence, we just return the cached value.
        return (Serializable) m_cacheRegion.get(key);
    }
    
    /**
     * Returns a fixed release descriptor; arg is ignored.
     */
    public static Object idcVersionInfo(Object arg)
    {
            return "releaseInfo=dev,releaseRevision=$Rev: 173243 $";
    }

}
