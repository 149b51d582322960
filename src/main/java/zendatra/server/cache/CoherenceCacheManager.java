/*
 * Builds and hands out Coherence caches for two base configurations, persistent and
 * non-persistent, loaded from classpath XML resources. init must run first: it sets the log
 * destination, loads both XML trees, writes front and back size limits from the environment into
 * them, and builds one shared factory per tree. Regions then get caches through getCache, either
 * from a shared factory or, with auto-expiry, from a fresh factory built on a patched clone of a
 * base tree. Static state also records every registered region name for getCachesList and maps
 * each IdcCacheListener to the MapListener that wraps it.
 */
package zendatra.server.cache;

import com.tangosol.net.CacheFactory;
import com.tangosol.net.DefaultConfigurableCacheFactory;
import com.tangosol.net.NamedCache;
import com.tangosol.run.xml.SimpleElement;
import com.tangosol.run.xml.XmlElement;
import com.tangosol.run.xml.XmlHelper;
import com.tangosol.util.MapListener;

import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataResultSet;
import zendatra.server.DirectoryLocator;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcVector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A Cache Manager uses Coherence-specific APIs to manage caches.
 * 
  */
public class CoherenceCacheManager {

    /**
     * Keyed by IdcCacheListener and shared by all regions, so one listener object maps only to the
     * MapListener most recently registered for it.
     */
    private static HashMap m_cacheRegionListeners = null;
    private static XmlElement m_persistentElement = null;
    private static DefaultConfigurableCacheFactory m_persistentCachefactory = null;
    private static XmlElement m_nonpersistentElement = null;
    private static DefaultConfigurableCacheFactory m_nonpersistentCachefactory = null;
    /**
     * Entries take the form service name, a dot, then region name; addCacheRegionName refuses
     * duplicates.
     */
    private static List<String> m_cacheServiceNames = null;
    /**
     * This class's loader, used both to find the XML resources and to resolve classes for caches
     * from the shared factories.
     */
    private static ClassLoader m_classLoader = null;
    
    /**
     * Resource name of the configurable cache file for persistent cache.
     */
    private static String m_persistentCacheConfig = "ucm-persistent-cache-config.xml";
    
    /**
     * Resource name of the configurable cache file for non-persistent cache.
     */
    private static String m_nonpersistentCacheConfig = "ucm-nonpersistent-cache-config.xml";
    

    /**
     * Initialize the cache manager
     *
     * @throws ServiceException
     */
    public static void init() throws ServiceException {

        // Runs before any factory is built, so the log destination is already in place when caches
        // are created.
        loggingConfig();
        
        // All static collections are created here, so every other method assumes init has already
        // run.
        m_cacheRegionListeners = new HashMap();
        m_cacheServiceNames = new ArrayList();

        m_classLoader = CoherenceCacheManager.class.getClassLoader();

        // Initialize the persistent cache using resource specified by "m_persistentCacheConfig"
        m_persistentElement = XmlHelper.loadFileOrResource(m_persistentCacheConfig, null, m_classLoader);
        Report.trace("idccache", "Loaded resource for Coherence cache configuration " +
                m_persistentCacheConfig, null);

        // Initialize the non-persistent cache using resource specified by "m_nonpersistentCacheConfig"
        m_nonpersistentElement = XmlHelper.loadFileOrResource(m_nonpersistentCacheConfig, null, m_classLoader);
        Report.trace("idccache", "Loaded resource for Coherence cache configuration " +
                m_nonpersistentCacheConfig, null);

        // Set Near Cache Front Limit
        String frontCacheLimit = SharedObjects.getEnvironmentValue("CoherenceLocalCacheLimit");
        // Each limit is written into both trees before the factories below are constructed from
        // them.
        if (frontCacheLimit != null) {
            setCacheConfigProperty(m_persistentElement, "front-size-limit", frontCacheLimit);
            setCacheConfigProperty(m_nonpersistentElement, "front-size-limit", frontCacheLimit);
            Report.trace("idccache", "Front cache limit of Coherence Near Cache set to " + frontCacheLimit, null);
        }

        // Set Near Cache Back Limit
        String distributedCacheSize = SharedObjects.getEnvironmentValue("CoherenceDistributedCacheSize");
        if (distributedCacheSize != null) {
            setCacheConfigProperty(m_persistentElement, "back-size-limit", distributedCacheSize);
            setCacheConfigProperty(m_nonpersistentElement, "back-size-limit", distributedCacheSize);
            Report.trace("idccache", "Back cache size of Coherence Near Cache set to " + distributedCacheSize, null);
        }

        // These two factories serve every region without auto-expiry; auto-expiry regions get
        // separate factories from setCacheAutoExpiry.
        m_persistentCachefactory = new DefaultConfigurableCacheFactory(m_persistentElement, m_classLoader);
        m_nonpersistentCachefactory = new DefaultConfigurableCacheFactory(m_nonpersistentElement, m_classLoader);

        Report.trace("idccache", "Coherence Cache initialization successful", null);
    }

    /**
     * Sets the given property name to the given value in the cache scheme element
     *
     * @param cacheSchemeElement Cache scheme XML element
     * @param paramName Name of the property that needs to be set
     * @param paramValue New value of the property
     */
    private static void setCacheConfigProperty(XmlElement cacheSchemeElement, String paramName, String paramValue) {
        // Only the first cache-mapping under caching-scheme-mapping is examined, and the resource
        // must contain this element path.
        XmlElement temp = cacheSchemeElement.getElement("caching-scheme-mapping").getElement("cache-mapping").getElement("init-params");
        Iterator<XmlElement> it = temp.getElements("init-param");
        XmlElement itElem;
        String name;
        while (it.hasNext()) {
            itElem = it.next();
            name = itElem.getElement("param-name").getString();
            // The first init-param with a matching name gets the new value; if none matches, the
            // tree is left unchanged and no error is raised.
            if (name.equals(paramName)) {
                itElem.getElement("param-value").setString(paramValue);
                break;
            }
        }
    }

    /**
     * Adds the name of cache region to a list of cacheRegionNames that are successfully created
     * @param regionName cache region name that was successfully created
     */
    public static void addCacheRegionName(String regionName) {
        // The contains check keeps each service.region name once, even when the same region is
        // constructed repeatedly.
        if(!m_cacheServiceNames.contains(regionName))
            m_cacheServiceNames.add(regionName);
    }

    /**
     * Builds a DataResultSet of all the cache regions and their properties
     * @return DataResultSet of cache regions and properties
     */
    public static DataResultSet getCachesList() {
        DataResultSet drset = new DataResultSet(IdcCacheFactory.m_cacheFields);
        Iterator<String> it = m_cacheServiceNames.iterator();
        while (it.hasNext()) {
            String cacheNameFromList = it.next();
            // Splits at the first dot: "svc.a.b" yields service "svc" and cache "a.b".
            String serviceName = cacheNameFromList.substring(0, cacheNameFromList.indexOf('.'));
            String cacheName = cacheNameFromList.substring(cacheNameFromList.indexOf('.')+1);
            // Persistence, auto-expiry and expiry time are recovered from the service name, so the
            // row reflects the service the region was registered under.
            boolean isPersistent = IdcCacheFactory.isPersistentService(serviceName);
            boolean isAutoExpiry = IdcCacheFactory.isAutoExpiryService(serviceName);
            String autoExpiryTime = IdcCacheFactory.getAutoExpiryTimeFromService(serviceName);

            try {
                IdcCacheRegion cacheRegion = null;
                Vector v = new IdcVector();

                cacheRegion = IdcCacheFactory.getCacheRegion(cacheName, isPersistent, isAutoExpiry, autoExpiryTime);
                // Columns are appended by position (name, entry count, persistent, auto-expiry,
                // expiry time), so this order has to follow IdcCacheFactory.m_cacheFields.
                v.addElement(cacheName);
                v.addElement(cacheRegion.size());
                v.addElement(isPersistent);
                v.addElement(isAutoExpiry);
                // A null expiry time becomes an empty string so the column always holds a value.
                if(autoExpiryTime == null)
                    autoExpiryTime = "";
                v.addElement(autoExpiryTime);
                drset.addRow(v);

            } catch (Exception e) {
                // A failing region is logged and skipped; the remaining regions still appear in
                // the result.
                String errMsg = LocaleUtils.encodeMessage("csIdcCacheGetRegionsFailed", null);
                Report.error("idccache", errMsg, e);
            }
        }
        return drset;
    }

    /**
     * Adds the IdcCacheListener and MapListener to the m_cacheRegionListeners HashMap
     * @param idcListener IdcCacheListener to be added
     * @param mapListener MapListener to be mapped to the IdcCacheListener
     */

    protected static void putMapListener(IdcCacheListener idcListener, MapListener mapListener) {
        // Putting the same listener again replaces its earlier MapListener in this map without
        // detaching that MapListener from any cache.
        m_cacheRegionListeners.put(idcListener, mapListener);
    }

    /**
    * Get MapListener for IdcCacheListener
    * @param idcListener IdcCacheListener to look up
    * @return MapListener
    */
    protected static MapListener getMapListener(IdcCacheListener idcListener) {
        return (MapListener)m_cacheRegionListeners.get(idcListener);
    }

    /**
     * Removes the map entry for the IdcCacheListener from m_cacheRegionListeners HashMap
     * @param idcListener IdcCacheListener to be removed
     */
    protected static void removeMapListener (IdcCacheListener idcListener) {
        // Only drops the bookkeeping; the caller detaches the MapListener from the NamedCache
        // first.
        m_cacheRegionListeners.remove(idcListener);
    }

    /**
     * Returns a cache region with the specified region name
     * @param cacheRegionName Cache Region name
     * @param isPersistent - indicates if the cache has to be persistent
     * @return NamedCache - is a Coherence-specific cache region interface.
     */
    protected static NamedCache getCache(String cacheRegionName, boolean isPersistent) {
        if(isPersistent) {
            if (Report.m_verbose) {
                Report.trace("idccache", "Persistent cache region " + cacheRegionName + " returned by cache factory ", null);
            }
            // ensureCache returns the cache of that name from the shared factory and creates it on
            // first use.
            return m_persistentCachefactory.ensureCache(cacheRegionName, m_classLoader);
        }
        else {
            if (Report.m_verbose) {
                Report.trace("idccache", "Nonpersistent cache region " + cacheRegionName + " returned by cache factory ", null);
            }
            return m_nonpersistentCachefactory.ensureCache(cacheRegionName, m_classLoader);
        }
    }

    /**
     * Sets the auto entry expiry time to the cache configuration and returns the cache factory for that cache scheme
     * @param isPersistent - indicates if the cache has to be persistent
     * @param autoExpiryTime - the time to expire the cache entries
     * @return DefaultConfigurableCacheFactory for the cache scheme
     */

    protected static DefaultConfigurableCacheFactory setCacheAutoExpiry(boolean isPersistent, String autoExpiryTime) {
        // The expiry time is normalized by a round trip through the service name, so the value
        // written matches what getAutoExpiryTimeFromService reports for that service.
        String serviceName = IdcCacheFactory.getServiceName(isPersistent, true, autoExpiryTime);
        autoExpiryTime = IdcCacheFactory.getAutoExpiryTimeFromService(serviceName);
        XmlElement cacheSchemeElement;
        // The base tree is cloned so the shared factories' configuration keeps its values; the
        // clone inherits any size limits init already set.
        if(!isPersistent)
            cacheSchemeElement = (XmlElement)m_nonpersistentElement.clone();
        else
            cacheSchemeElement = (XmlElement)m_persistentElement.clone();

        setCacheConfigProperty(cacheSchemeElement, "ucm-service-name", serviceName);
        setCacheConfigProperty(cacheSchemeElement, "expiry-delay-time", autoExpiryTime);
        // A new factory is built on every call, and unlike the shared factories it gets no class
        // loader.
        return new DefaultConfigurableCacheFactory(cacheSchemeElement);
    }

    /**
     * Returns a cache region with the specified region name
     * @param cacheRegionName Cache Region name
     * @param isPersistent - indicates if the cache has to be persistent
     * @param isAutoExpiryEnabled - indicates if the cache entries have to be auto expired
     * @param autoExpiryTime - the time to expire the cache entries
     * 
     * @return NamedCache - is a Coherence-specific cache region interface.
     */

    protected static NamedCache getCache(String cacheRegionName, boolean isPersistent, boolean isAutoExpiryEnabled, String autoExpiryTime) {
        // When auto-expiry is off, autoExpiryTime is ignored and the shared factory for the
        // persistence flag is used.
        if(isAutoExpiryEnabled) {
            if (Report.m_verbose) {
                Report.trace("idccache", (isPersistent?"Persistent":"Nonpersistent") +
                            " cache region " + cacheRegionName + " returned by cache factory with auto expiry time as " + autoExpiryTime, null);
            }
            return setCacheAutoExpiry(isPersistent, autoExpiryTime).ensureCache(cacheRegionName, m_classLoader);
        }
        return getCache(cacheRegionName, isPersistent);

    }

    /**
     * Configures the path for Coherence logs owing to specific environment variable.
     * @throws ServiceException
     */
    protected static void loggingConfig() throws ServiceException{
        // When CoherenceCacheLogDir is set, the directory is used as given and is not created
        // here.
        String logDir = SharedObjects.getEnvironmentValue("CoherenceCacheLogDir");
        String coherenceLog = "coherence.log";

        // Coherence logs default to /data/cache, if CoherenceCacheLogDir is not set
        if(logDir == null) {
            logDir = DirectoryLocator.getSystemBaseDirectory("data") + "/cache/";
            FileUtils.checkOrCreateDirectory(logDir, 0);
        }

        XmlElement logConfig = new SimpleElement("logging-config");
        // Example: with the default directory, the destination is the data base directory plus
        // "/cache//coherence.log", because logDir already ends in a slash.
        logConfig.addElement("destination").setString(logDir + "/" + coherenceLog);
        logConfig.addElement("severity-level").setString("9");
        CacheFactory.setLoggingConfig(logConfig);
        Report.trace("idccache", "Coherence caching log file is located at " + logDir, null);
    }

    /**
     * Returns a fixed release descriptor; arg is ignored.
     */
    public static Object idcVersionInfo(Object arg)
    {
            return "releaseInfo=dev,releaseRevision=$Rev: 99324 $";
    }

}
