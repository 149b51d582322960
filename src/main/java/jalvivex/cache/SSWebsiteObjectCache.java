/*
 * Loads a document's file contents by docName, optionally evaluates embedded Idoc script, and
 * returns either an object converted from a DOM or the raw string. Results are cached at two
 * levels, both keyed by "SSwebobjID:" plus the docName. The first is a map held in the service's
 * cached objects, which maps keys to ResourceCacheInfo entries. The second is the shared timed
 * temporary cache in ResourceCacheState. loadWebsiteObjectEx checks the service map first, then
 * the temporary cache, then disk, and addDefinitionToCache stores newly built objects, giving
 * region definitions a shorter lifetime. All switches are static values read from the environment
 * once, when the class initializes.
 */
package jalvivex.cache;

import zendatra.common.ServiceException;
import zendatra.resource.ResourceCacheInfo;
import zendatra.resource.ResourceCacheState;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.util.HashMap;

import org.w3c.dom.Document;

import jalvivex.SSCommon;
import jalvivex.SSDomLoader;
import jalvivex.SSScriptExtensions;
import jalvivex.definition.SSRegionDefinition;

/**
 *
 * <p>
 * Class for caching and retrieving WebsiteObjects loaded from the files
 * of their DocNames.
 * </p>
 *
 *
 */
public class SSWebsiteObjectCache
{
  /**
   * Holder stored as the m_resourceObj of a ResourceCacheInfo; the loader takes a cached value
   * only from infos whose resource object is this type.
   */
  public static class SSWebsiteObjectCacheEntry
  {
    /**
     * Instance object for the Object contents
     */
    public Object m_websiteObject = null;
    /**
     * Website Object type
     */
    public String m_websiteObjectType;
    /**
     * Prefix to be used for the CacheId
     */
    public static final String m_cacheIdPrefix = "SSwebobjID:";
  }

  /**
   * Master switch: when false, no object is read from or written to either cache level, though the
   * service map still records resolved file paths.
   */
  public static boolean m_bEnableCache =
    SharedObjects.getEnvValueAsBoolean("SSEnableWebsiteObjectCache", true);
  public static boolean m_bEnableRegionDefinitionCaching =
    SharedObjects.getEnvValueAsBoolean(
      "SSEnableRegionDefinitionCaching", true);
  /**
   * Only when true are files containing m_strIdocMarker evaluated, and such evaluated loads are
   * then never cached.
   */
  public static boolean m_bAllowDynamicDefinitions =
    SharedObjects.getEnvValueAsBoolean(
      "SSAllowDynamicDefinitions", false);
  public static boolean m_bCheckWebObjectSecurity =
    SharedObjects.getEnvValueAsBoolean(
      "SSCheckWebsiteObjectSecurity", true);
  /**
   * This is the String which defines if a given definition XML file has
   * dynamically evaluated inner content or not.
   */
  public static String m_strIdocMarker =
    SSCommon.getEnvironmentValue("SSIdocMarker", "!--$");

  /**
   * Bit flags combined into the flags argument; IS_DOM is tested before IS_STRING, so when both
   * are set the DOM path wins.
   */
  public static int WOC_FLAG_IS_DOM = 1;
  public static int WOC_FLAG_IS_STRING = 2;
  public static int WOC_FLAG_CACHE_OBJECT = 0x0100;
  public static int WOC_FLAG_EVAL_OBJECT = 0x0200;
  public static int WOC_FLAG_WANT_FILE_PATH = 0x1000;
  /**
   * Default is 1 | 0x100 | 0x200 = 0x301: DOM result, cached, Idoc-evaluated, with no file path
   * published to the service.
   */
  public static int m_websiteObjectCacheFlags =
    SharedObjects.getEnvironmentInt(
      "SSWebsiteObjectCacheFlags", 
      WOC_FLAG_IS_DOM |
      WOC_FLAG_CACHE_OBJECT |
      WOC_FLAG_EVAL_OBJECT);

  /**
   * Milliseconds added to the load timestamp to give a region definition's removal time.
   */
  public static int m_regionDefinitionCacheTimeout =
    SharedObjects.getEnvironmentInt(
      "SSRegionDefinitionCacheTimeout", 5000);

  /**
   * Load the requested DocName as a website object, using website objects
   * from the cache when possible.
   *
   * @param service             current service object
   * @param docName             document name
   * @param forceReload         true if the object must be reloaded, not from the cache
   * @param objectType          the website object type of the desired objects
   * @param converter           XML to object converter (from dom to website
   *                            object); optional, when the caller want's the
   *                            dom object
   * @return the requested website object or NULL on error
   * @throws ServiceException
   */
  public static Object loadWebsiteObject(Service service, String docName,
                                         boolean forceReload,
                                         String objectType,
                                         SSDomToWebsiteObjectConverter converter)
          throws ServiceException
  {
    // Uses the environment-configured default flags.
    return loadWebsiteObjectEx(service, docName, forceReload, objectType,
                               converter, m_websiteObjectCacheFlags);
  }

  /**
   * Load the requested DocName as a website object, using website objects
   * from the cache when possible.
   * <p>
   * The following flags control the behavior of the method:
   * <ul>
   * <li>WOC_FLAG_IS_DOM - object is a DOM document
   * <li>WOC_FLAG_IS_STRING - object is a string
   * <li>WOC_FLAG_CACHE_OBJECT - cache the requested web object
   * <li>WOC_FLAG_EVAL_OBJECT - evaluate Idoc content in the file
   * <li>WOC_FLAG_WANT_FILE_PATH - store the file path in the service
   * </ul>
   * </p>
   *
   * @param service             current service object
   * @param docName             document name
   * @param forceReload         true if the object must be reloaded, not from the cache
   * @param objectType          the website object type of the desired objects
   * @param converter           XML to object converter (from dom to website
   *                            object); optional, when the caller want's the
   *                            dom object, or when "docName" is a string
   * @param flags               specifies the type of object caching
   * @return the requested website object or NULL on error
   * @throws ServiceException
   */
  public static Object loadWebsiteObjectEx(Service service, String docName,
                                           boolean forceReload,
                                           String objectType,
                                           SSDomToWebsiteObjectConverter converter,
                                           int flags)
          throws ServiceException
  {
    Object obj = null;
    String filePath = null;
    HashMap cacheMap = null;
    ResourceCacheInfo info = null;
    SSWebsiteObjectCacheEntry cacheEntry = null;
    // Cleared either by Idoc evaluation or by the object type; once false, the result is never
    // cached.
    boolean allowCache = true;
    String cacheId = "";
    // Stays 0 unless the temporary cache is consulted; caching later requires the same conditions,
    // so a stored entry always gets the real timestamp.
    long ts = 0;

    // Must be derived the same way as in freeCachedWebsiteObject so that eviction targets the same
    // entry.
    cacheId = getCacheKey(docName);
    // The map is attached to this service object, so it is shared only by loads made through the
    // same service.
    cacheMap = (HashMap)service.getCachedObject(
                    "JalviVexDocNameToWebObjectCacheInfoMap");
    if (cacheMap == null)
    {
      cacheMap = new HashMap();
      service.setCachedObject(
        "JalviVexDocNameToWebObjectCacheInfoMap", cacheMap);
    }

    //check local cache, is it known already?
    info = (ResourceCacheInfo)cacheMap.get(cacheId);
    // A known key reuses the recorded path and skips the docName-to-path lookup.
    if (info != null)
    {
      filePath = info.m_filePath;

      if (m_bEnableCache && !forceReload)
      {
        if ((flags & WOC_FLAG_CACHE_OBJECT) == WOC_FLAG_CACHE_OBJECT)
        {
          // instanceof also rejects a null resource object, such as the info created for a path
          // that has no object attached.
          if (info.m_resourceObj instanceof SSWebsiteObjectCacheEntry)
          {
            cacheEntry = (SSWebsiteObjectCacheEntry)info.m_resourceObj;
            if (cacheEntry != null)
              obj = cacheEntry.m_websiteObject;
          }
        }
      }
    }
    else
    {
      //find the path of the file for the docname
      filePath = SSCommon.getFilePathForDocName(
              service, docName, forceReload, m_bCheckWebObjectSecurity);
    }

    //if cached object was found, no need to load the config file
    if ((filePath != null && filePath.length() != 0) && (obj == null))
    {

      //not known yet: create cache info for the file
      if (info == null)
        info = new ResourceCacheInfo("", "", filePath);

      if (m_bEnableCache && !forceReload)
      {
        if ((flags & WOC_FLAG_CACHE_OBJECT) == WOC_FLAG_CACHE_OBJECT)
        {
          //try to find in temporary cache
          ts = System.currentTimeMillis();
          // Replaces the locally built info with the shared cache's result for this key at time
          // ts; that result, even if null, is what gets stored in the service map next.
          info = ResourceCacheState.getTemporaryCache(cacheId, ts);
          if (info != null)
          {
            if (info.m_resourceObj instanceof SSWebsiteObjectCacheEntry)
            {
              cacheEntry = (SSWebsiteObjectCacheEntry)info.m_resourceObj;
              if (cacheEntry != null)
                obj = cacheEntry.m_websiteObject;
            }
          }
        }
      }

      //re_attach
      cacheMap.put(cacheId, info);

      //not found, load from disk
      if (obj == null)
      {
        // The service is passed both as the service and as the context for loading the file.
        String contents = SSCommon.loadFileContents(service, service, filePath);

        //identify when the document has I-Docs
        if (m_bAllowDynamicDefinitions)
        {
          if ((flags & WOC_FLAG_EVAL_OBJECT) == WOC_FLAG_EVAL_OBJECT)
          {
            // With the default marker "!--$", any file containing that text is run through Idoc
            // evaluation before parsing.
            if (contents.indexOf(m_strIdocMarker) != -1)
            {
              allowCache = false;
              contents = SSScriptExtensions.evaluateIncludeXmlEx(
                service, contents, true);
            }
          }
        }
        if (allowCache)
        {
          // element definitions are never cached, region definitions only
          // when region definition caching is enabled
          if (objectType != null)
          {
            // A null objectType leaves allowCache unchanged.
            if (objectType.equals("Element Definition") ||
                (objectType.equals("Region Definition") &&
                 !m_bEnableRegionDefinitionCaching))
              allowCache = false;
          }
        }

        // Without a converter, obj stays null even when the DOM loads, so nothing is cached and
        // null is returned.
        if ((flags & WOC_FLAG_IS_DOM) == WOC_FLAG_IS_DOM)
        {
          Document doc = SSDomLoader.loadDomFromString(docName, contents, objectType);
          if (doc != null && converter != null)
            obj = converter.convertFromDocument(doc);
        }
        else if ((flags & WOC_FLAG_IS_STRING) == WOC_FLAG_IS_STRING)
        {
          // The string result is the possibly evaluated contents, and the converter is ignored;
          // with neither type flag set, obj stays null.
          obj = contents;
        }

        //cache Website Object
        if (obj != null && allowCache)
        {
          if ((flags & WOC_FLAG_CACHE_OBJECT) == WOC_FLAG_CACHE_OBJECT)
          {
            if (m_bEnableCache)
            {
              if (!forceReload)
              {
                //add to caches
                ResourceCacheInfo localAttachedInfo = null;
                // Reached only when the object is non-null, allowCache is set, the cache flag is
                // on, caching is enabled and forceReload is false; the returned info carries the
                // object so later loads on this service hit the check above.
                localAttachedInfo = addDefinitionToCache(
                        cacheId, ts, obj, filePath, objectType);

                // re_attach
                if (localAttachedInfo != null)
                  cacheMap.put(cacheId, localAttachedInfo);
              }
            }
          }
        }
      }

    }

    //hand the file path to the caller when requested
    if (obj != null && filePath != null)
    {
      // The path is published only when an object was produced, under the service key
      // "SSWebsiteObjectFilePath".
      if ((flags & WOC_FLAG_WANT_FILE_PATH) == WOC_FLAG_WANT_FILE_PATH)
        service.setCachedObject(
          "SSWebsiteObjectFilePath",
          filePath);
    }

    // Null when the path could not be resolved or is empty, when the DOM did not load or no
    // converter was given, or when neither type flag was set.
    return obj;
  }

  /**
   * Remove the cached object for the requested docName from the
   * temporary cache
   *
   * @param docName             document name
*/
  public static void freeCachedWebsiteObject(String docName)
  {
    // Evicts only from the shared temporary cache; entries already held in services' maps are
    // untouched.
    String cacheId = getCacheKey(docName);
    ResourceCacheState.removeTemporaryCache(cacheId);
  }

  /**
   * Create a cache key for the cached objects using the specified docName.
   *
   * @param docName the target docname
   */
  public static String getCacheKey(String docName)
  {
    // For example, "home" gives "SSwebobjID:home"; a null docName gives "SSwebobjID:null" through
    // string concatenation.
    return SSWebsiteObjectCacheEntry.m_cacheIdPrefix + docName;
  }

  /**
   * Add the current object to the cache
   *
   * @return ResourceCacheInfo object of the cached object
   */
  protected static ResourceCacheInfo addDefinitionToCache(
    String cacheId, 
    long ts, 
    Object targetObj, 
    String filePath, 
    String targetObjectType)
  {
    ResourceCacheInfo info = null;
    SSWebsiteObjectCacheEntry cacheEntry = null;

    long lastLoaded = 0;
    File file = new File(filePath);
    // File.lastModified returns 0 if the file does not exist, so the entry then records a zero
    // load time.
    lastLoaded = file.lastModified();

    cacheEntry = new SSWebsiteObjectCacheEntry();
    cacheEntry.m_websiteObject = targetObj;
    // The type string is kept alongside the object, but the loader reads back only
    // m_websiteObject.
    cacheEntry.m_websiteObjectType = targetObjectType;

    ResourceCacheState.getTemporaryCache(cacheId, ts);
    info = new ResourceCacheInfo(cacheId, "DataRecord", filePath);
    info.m_lastLoaded = lastLoaded;
    // A fixed nominal size, whatever the object's real footprint.
    info.m_size = 2000;
    info.m_resourceObj = cacheEntry;

    // After adding, a region definition's removal time is set on this same info, for example ts
    // 1000000 with the default 5000 gives 1005000.
    ResourceCacheState.addTimedTemporaryCache(cacheId, info, ts);

    //special case: Region Definition: shorter cache lifespan
    if (targetObj instanceof SSRegionDefinition)
    {

      //note: info will already be known to tempCache

      //note: removal ts is the base timeStamp, plus RDTimeout...
      info.m_removalTS = ts + m_regionDefinitionCacheTimeout;
    }

    // The caller stores this info in the service map, replacing the entry without an object.
    return info;
  }
}
