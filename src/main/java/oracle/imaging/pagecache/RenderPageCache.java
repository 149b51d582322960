/*
 * Keeps a per-process cache of three kinds of rendering input: document content, annotation sets
 * and transformed documents. Every entry lives in the shared coherence manager and is keyed by
 * document id and version; annotation keys also carry a permission mask. Each public getter
 * follows the same path: build the key, take the entry if present or load it through a loader,
 * then compare the entry's stored status with the document's current status and reload on
 * mismatch. The singleton is built by getInstance, which reads the configured cache location and
 * idle time and registers the cache listeners; dropRenderCache destroys the caches and clears the
 * singleton. Timing goes through TimingLogPoint objects that every method closes in a finally
 * block.
 */
package oracle.imaging.pagecache;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataSource;

import oracle.dms.instrument.Event;
import oracle.dms.instrument.PhaseEvent;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.cache.CacheManagerBase;
import oracle.imaging.common.DMSContainer;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.session.SessionContext;

/**
 * RenderPageCache: This class provides a simple cache for each document that is used in rendering.
 */
public class RenderPageCache extends CacheManagerBase
  implements PageCacheAPI
{      
  /**
   * Per-instance logger that opens and closes the timing log points used by every public method;
   * the static helpers never touch it.
   */
  private IpmLogger localLogger = IpmLogger.getServiceLogger(this);

  /**
   * Static and created at class load, so every instance and every re-created singleton shares the
   * same three caches: documents, annotations and transformed documents.
   */
  private final static RenderCoherence mCoherenceManager = new RenderCoherenceImpl();
  //
  // Location of the cache, read from the system configuration.
  private static String cacheConfigLocation = null;
  //
  // Idle time, in milliseconds, after which cache entries expire.
  private static long configIdleTime;
  
  //
  // Singleton instance.
  private static RenderPageCache instance = null;
  
  /**
   * DMS containers keyed by name, created on first request; the sensor and timer helpers share
   * this map, so a name used by both gets one container.
   */
  static Map<String, DMSContainer> monitors = new HashMap<String,DMSContainer>(5);
  /**
   * Phase-event timers keyed by the name passed to getCacheRetrieveTimer, each created once and
   * then reused.
   */
  static Map<String, PhaseEvent> timers = new HashMap<String,PhaseEvent>(5);
  /**
   * Cache-access events keyed by cache name, created once by getCacheHitSensor.
   */
  static Map<String, Event> sensors = new HashMap<String,Event>(5);
  
  /**
   * Finds or creates the container for cacheName under the activity path, then finds or creates
   * its event; a second call with the same name returns the same event.
   */
  private Event getCacheHitSensor(String cacheName) {
    DMSContainer namedContainer = monitors.get(cacheName);
    if (namedContainer == null) {
      namedContainer = new DMSContainer("/imaging-activity", cacheName, "IPM Activity");
      monitors.put(cacheName, namedContainer);
    }
    Event namedSensor = sensors.get(cacheName);
    if (null == namedSensor) {
      namedSensor = namedContainer.createEvent("Operations", "Result of Cache Access");
      sensors.put(cacheName, namedSensor);
    }
    return namedSensor;
  }
  /**
   * Finds or creates the container for methodName under the server path, then its phase event.
   * Callers pass fixed labels such as Document Cache Retrieve, so all three document getters
   * record into one shared timer.
   */
  private PhaseEvent getCacheRetrieveTimer(String methodName) {
    DMSContainer namedContainer = monitors.get(methodName);
    if (namedContainer == null) {
      namedContainer = new DMSContainer("/imaging-server", methodName, "IPM Rendering");
      monitors.put(methodName, namedContainer);
    }
    PhaseEvent namedTimer = timers.get(methodName);
    if (null == namedTimer) {
      namedTimer = namedContainer.createPhaseEvent("Operations", "Time to Load a Page Into the Cache.");
      timers.put(methodName, namedTimer);
    }
    return namedTimer;
  }

  /**
   * initializeRegions: Initializes the page cache
   * @param dummy Unused.
   * @return The new cache instance.
   */
  private static RenderPageCache initializeRegions(String dummy) 
  {
    Logger.getLogger("oracle.imaging.service");
    try {
      // Read configuration
      IpmSystemConfig config = new IpmSystemConfig();
      // The configured age limit is taken as minutes and turned into milliseconds; for example, a
      // limit of 60 gives 60*60*1000 = 3,600,000 ms.
      configIdleTime = config.getCacheAgeLimit().intValue()*60*1000;
      cacheConfigLocation = config.getCacheLocation();
      // The document, annotation and transformed-document listeners are registered here, before
      // the instance exists. They are registered again on every re-initialisation after
      // dropRenderCache.
      mCoherenceManager.initializeDocListener();
      mCoherenceManager.initializeAnnotationListener();
      mCoherenceManager.initializeXFormedDocEventListener();
    }
    catch (RuntimeException e) {
      // Unchecked exceptions propagate, so getInstance stores nothing and the next call tries
      // again.
      throw e;
    }
    catch (Exception e) { 
      // Any checked exception is logged and the idle time falls back to one hour (3,600,000 ms).
      // This happens even if the age limit was already read before the failure.
      ExceptionHandler.logAndIgnoreException(e);
      configIdleTime = 3600000;
    } 
    // The constructor reads the cache location a second time and overwrites the value set above.
    return new RenderPageCache();
  } 
  
  /**
   * RenderPageCache: Private constructor for this class.  This class enables all callers to get 
   * content of documents (or page annotations) from a single consistent location.
   */
  private RenderPageCache() {
    // A new config object is read here, separate from the one used in initializeRegions.
    IpmSystemConfig config = new IpmSystemConfig();
    try {
      // Every loader built later is given this static location, so resetting it here changes the
      // location for all later loads.
      cacheConfigLocation = config.getCacheLocation();
    } catch (ImagingException e) {
      //
      // In case of exception, set to null.
      ExceptionHandler.logAndIgnoreException(e);
      // After a failed read the location stays null, and loaders are then constructed with null.
      cacheConfigLocation = null;
    }
  }
  
  /**
   * getInstance: Returns the singleton instance of this object.
   * @return The singleton instance, created on first use.
   */
  public static synchronized RenderPageCache getInstance() {
    // The instance is created lazily on the first call, and again on the first call after
    // dropRenderCache has cleared it.
    if (null == instance) {
      instance = initializeRegions(null);
    }
    return instance;
  }
  
  /**
   * dropRenderCache: Drop the cache.
   */
  public static void dropRenderCache() {
    // All three caches are destroyed before the instance is cleared, so a later getInstance starts
    // with empty caches and fresh listeners.
    mCoherenceManager.destroyDocsCache();
    mCoherenceManager.destroyAnnotsCache();
    mCoherenceManager.destroyXFormedDocsCache();
    instance = null;
  }
  
  /**
   * documentExists: Utility method to determine if a document is in the cache.
   * 
   * A cache entry whose status does not match the document's current status is
   * invalidated and reported as missing.
   * 
   * @param document Document fetched from metadata store.
   * @return true if the document is in the cache, false otherwise.
   * @throws ImagingException
   * 
   */
  public boolean documentExists(Document document) throws ImagingException {
    String methodName="documentExists";
    TimingLogPoint lp = localLogger.logEnteringMethod(methodName, this.getClass());
    if (null == document) {
       throw new ImagingException(SessionContext.getUserLocale(), 
                                     "TCM-07022", new String[] {});
    }
    boolean itExists = false;
    // first determine if the cache entry exists
    String cacheDocId = constructDocumentCacheId(document);
    String currentStatus = document.getProperties().getStatus();
    try {
      // This check only inspects the cache; it never loads, so a miss simply returns false.
      if (mCoherenceManager.isDocsCacheEntryPresent(cacheDocId)) {
    	  //  
        // Cache entry exists, now check the status of each.  If they match, the document exists,
        // otherwise the cache entry needs to be invalidated.
        TimingLogPoint lp1  = null;
        //
        // Check cached entry for status.
        lp1 = localLogger.logEnteringDependency("docsCache.get", this.getClass());
        DocumentCacheEntry cacheEntry = null;
        cacheEntry  = mCoherenceManager.getDocsCacheEntry(cacheDocId);
        localLogger.logExitingDependency(lp1);
        // When the status differs, the stale entry is removed and false is returned. No reload
        // happens here; the next getDocumentCacheEntry call repopulates the entry.
        if (! currentStatus.equals(cacheEntry.getItemCurrentStatus())) {
          lp1 = localLogger.logEnteringDependency("docsCache.invalidate", this.getClass());
          mCoherenceManager.removeDocsCacheEntry(cacheDocId);
          localLogger.logExitingDependency(lp1);
        }
        else {
          itExists = true;
        }               
      }
    }
    finally {
      localLogger.exiting(lp);
    }
    return itExists;
  } 
  
  /**
   * getDocumentDataSource: Returns a datasource for the document content from the cache.
   * @param document Document who's content is needed
   * @return DataSource for the cached document content.
   */
  public DataSource getDocumentDataSource(Document document) throws ImagingException {
    String methodName = "getDocument";
    TimingLogPoint lp = localLogger.logEnteringMethod(methodName, this.getClass());
    //
    // If document is null an IpmException was not thrown.  This is a rendering service exception.
    if (null == document) {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-07022", new String[] {});
    }
    try {
      // The phase timer is attached before the lookup so that any loading done by
      // getDocumentCacheEntry is included in the measured time.
      lp.setPhaseEvent(getCacheRetrieveTimer("Document Cache Retrieve"));
      lp.startPhaseEvent();
      // Returns a current entry, loading or reloading the content when it is missing or its status
      // is stale.
      DocumentCacheEntry docEntry = getDocumentCacheEntry(document);
      return docEntry.getDataSource();
    }
    catch (FileNotFoundException e) {
      // A FileNotFoundException from the entry, for example when the cached content file cannot be
      // opened, is rethrown wrapped in an ImagingException.
      throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-07024", new String[] {});
    }
    finally {
      // The phase is stopped before the log point exits, so the exit record covers the finished
      // timing.
      lp.stopPhaseEvent();
      localLogger.exiting(lp);
    }
  }
  
  /**
   * getDocumentCachePath: Returns the path to the document content.  Can be used by other components
   * that need the content of the document.
   * @param document Document used to define content needed.
   * @return String defining the path to the cached document content.
   * @throws oracle.imaging.ImagingException
   */
  public String getDocumentCachePath(Document document) throws ImagingException {
    String methodName = "getDocumentCachePath";
    TimingLogPoint lp = localLogger.logEnteringMethod(methodName, this.getClass());
    //
    // If document is null an IpmException was not thrown.  This is a rendering service exception.
    if (null == document) {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-07022", new String[] {});
    }
    try {
      lp.setPhaseEvent(getCacheRetrieveTimer("Document Cache Retrieve"));
      lp.startPhaseEvent();
      // The filename comes from the same refreshed entry used by getDocumentDataSource, so calling
      // this may load the document into the cache.
      return getDocumentCacheEntry(document).getContentCacheFilename();
    }
    finally {
      localLogger.exiting(lp);
      lp.stopPhaseEvent();
    }
  }
  
  /**
   * isDocumentSealed: Returns whether the cached document is sealed.
   * @param document the document to check
   * @return boolean true if the document is sealed, false otherwise.
   * @throws ImagingException
   */
  public boolean isDocumentSealed(Document document) throws ImagingException {
    String methodName = "getDocumentCachePath";
    TimingLogPoint lp = localLogger.logEnteringMethod(methodName, this.getClass());
    //
    // If document is null an IpmException was not thrown.  This is a rendering service exception.
    if (null == document) {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-07022", new String[] {});
    }
    try {
      lp.setPhaseEvent(getCacheRetrieveTimer("Document Cache Retrieve"));
      lp.startPhaseEvent();
      DocumentCacheEntry docEntry = getDocumentCacheEntry(document);
      // The sealed flag is read from the current cache entry, so asking about a missing document
      // triggers a full load of its content.
      return docEntry.isSealed();
    }
    finally {
      localLogger.exiting(lp);
      lp.stopPhaseEvent();
    }
  }
  
  /**
   * getDocumentCacheEntry: Returns an object representing the document, loading it into the cache
   * if it is missing or out of date.
   * @param document Document used to define content needed.
   * @return DocumentCacheEntry
   * @throws oracle.imaging.ImagingException
   */
  protected DocumentCacheEntry getDocumentCacheEntry(Document document) throws ImagingException {
    // Callers must null-check the document first, because this method dereferences it immediately
    // to build the key and read the status.
    String methodName = "getDocumentCacheEntry";
    TimingLogPoint lp = localLogger.logEnteringMethod(methodName, this.getClass());
    String documentCacheId = constructDocumentCacheId(document);
    String currentStatus = document.getProperties().getStatus();
    DocumentCacheEntry docEntry = null;
    try {
      TimingLogPoint lp1 = null;
      //
      // If the document cache entry is found, check to see if the current status of the
      // document in question matches the cache entry status.  If it matches, the cached
      // document is good.
      Object o = null;
      // Presence is tested first, and the entry is fetched only when present. On a miss, a freshly
      // loaded entry is stored with the configured idle time in milliseconds.
      boolean isInCache = mCoherenceManager.isDocsCacheEntryPresent(documentCacheId);
      if (isInCache) {
        docEntry = mCoherenceManager.getDocsCacheEntry(documentCacheId);
      }
      else {
        //
        // If the document is not in the cache, fetch the document entry.
        DocumentCacheLoader docsLoader = new DocumentCacheLoader(cacheConfigLocation);
        // Each miss builds a new loader bound to the configured cache location; the loaded entry
        // records the status the document had when it was loaded.
        docEntry = docsLoader.loadDocument(document);
        mCoherenceManager.setDocsCacheEntry(documentCacheId, docEntry, configIdleTime);
      }
      // This runs for both hits and fresh loads. A hit with a different status, such as an entry
      // stored as one status while the document now reports another, is dropped and replaced.
      if (! currentStatus.equals(docEntry.getItemCurrentStatus())) {
        lp1 = localLogger.logEnteringDependency("docsCache.invalidate", this.getClass());
        mCoherenceManager.removeDocsCacheEntry(documentCacheId);
        localLogger.logExitingDependency(lp1);
        //
        // Given the above call, we now have a cache miss.  Check again to verify miss, then update the cache.
        boolean isInCacheNow = mCoherenceManager.isDocsCacheEntryPresent(documentCacheId);
        // The presence result is only logged at the finest level; nothing depends on it.
        localLogger.finest(lp,documentCacheId.toString()+" cache presence check: "+isInCacheNow);
        //
        // Cache the document.
        lp1 = localLogger.logEnteringDependency("docsCache.get", this.getClass());
        DocumentCacheLoader docsLoader = new DocumentCacheLoader(cacheConfigLocation);
        // The reload replaces the removed entry under the same key, so the entry returned is
        // always the one stored last.
        docEntry = docsLoader.loadDocument(document);
        mCoherenceManager.setDocsCacheEntry(documentCacheId, docEntry, configIdleTime);
        localLogger.logExitingDependency(lp1);
        docEntry = DocumentCacheEntry.class.cast(docEntry);
      }
    }
    finally {
      localLogger.exiting(lp);
    }
    return docEntry;
  }
  
  /**
   * removeDocument: Remove the specified document from the cache.
   * @param document that defines the cache entry to remove.
   * @throws oracle.imaging.ImagingException
   */
  public void removeDocument(Document document) throws ImagingException { 
    String methodName = "removeDocument";
    TimingLogPoint lp = localLogger.logEnteringMethod(methodName, this.getClass());
    if (null == document) {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-07022", new String[] {});
    }
    String cacheDocId = constructDocumentCacheId(document);
    try {
      // Removal happens only when an entry is present, so removing an uncached document is a
      // silent no-op.
      if (mCoherenceManager.isDocsCacheEntryPresent(cacheDocId)) {
        TimingLogPoint lp1  = localLogger.logEnteringDependency("docsCache.invalidate", this.getClass());
        mCoherenceManager.removeDocsCacheEntry(cacheDocId);
        localLogger.logExitingDependency(lp1);
        //
        // Verify, should not be there, but can not err because there is no invalidate return.  Just
        // check and log.
        boolean isInCache = mCoherenceManager.isDocsCacheEntryPresent(cacheDocId);
        // The removal call returns nothing, so the follow-up presence check only feeds the
        // finest-level log.
        localLogger.finest(lp, cacheDocId.toString()+" cache presence check: "+isInCache);
      }
    }
    finally {
      localLogger.exiting(lp);
    }
  } 
   
  /**
   * documentAnnotationSetExists: Determines if a document's annotation exists.  The document parameter
   * includes a document properties object that is used to determine whether the annotation entry
   * exists and if it is up to date.
   * @param document object that defines the annotation being fetched.
   * @return boolean indicating whether the document's annotation set exists (true indicates
   *  it does exist).
   * @throws oracle.imaging.ImagingException
   */
  public boolean documentAnnotationSetExists(Document document) throws ImagingException { 
    String methodName = "documentAnnotationSetExists";
    TimingLogPoint lp = localLogger.logEnteringMethod(methodName, this.getClass());
    if (null == document) {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-07022", new String[] {});
    }
    boolean itExists = false;
    // Throws when the document has no permissions object, before any cache access.
    long securityFlags = getAnnotationSecurityFlags(document);
    document.getId();
    // The key adds the permission mask to the document key; for example, document 42 at version 3
    // with mask 5 gives 42[3]{5}. Users with different annotation rights therefore get separate
    // entries.
    String annotId = constructAnnotationCacheId(document, securityFlags);
    try {
      if (mCoherenceManager.isAnnotationCacheEntryPresent(annotId)) {
        // If it exists, does the document status match the cache entry status?
        String currentStatus = document.getProperties().getStatus();
        AnnotCacheEntry cacheEntry = mCoherenceManager.getAnnotationCacheEntry(annotId);
        // A stale entry is removed but not replaced; reloading waits for
        // getDocumentAnnotationStrm.
        if (! currentStatus.equals(cacheEntry.getItemCurrentStatus())) {
        // The cache entry annotation set exists, but it not current. Invalidate.  Do not put new entry in cache, 
        // wait until get is called.
         TimingLogPoint lp1  = localLogger.logEnteringDependency("annotsCache.invalidate", this.getClass());
          mCoherenceManager.removeAnnotationCacheEntry(annotId);
          localLogger.logExitingDependency(lp1);
        }
        else {
          itExists = true;
        }
      }
    }
    finally {
      localLogger.exiting(lp);
    }
    return itExists;
  }
  
  /**
   * getDocumentAnnotationStrm: Retrieve the annotation set stored in the cache for the
   * specified document and permission level.
   * @param document defines the document and permission level to render the annotation at.
   * @return InputStream representing the annotation set for the document and permissions.
   * @throws oracle.imaging.ImagingException
   */
  public InputStream getDocumentAnnotationStrm(Document document) throws ImagingException {
    String methodName = "getDocumentAnnotationStrm";
    TimingLogPoint lp = localLogger.logEnteringMethod(methodName, this.getClass());
    if (null == document) {
       throw new ImagingException(SessionContext.getUserLocale(), "TCM-07022", new String[] {});
    }
    InputStream annotContent = null;
    try {
      lp.setPhaseEvent(getCacheRetrieveTimer("Annotation Cache Retrieve"));
      lp.startPhaseEvent();
      // The mask is part of both the key and the load request, so each mask value is cached and
      // rendered separately.
      long securityFlags = getAnnotationSecurityFlags(document);
      String annotId = constructAnnotationCacheId(document, securityFlags);
      String currentStatus = document.getProperties().getStatus();
      AnnotCacheEntry annotEntry = null;
      //
      // Check to see if the annotation is in the cache.
      TimingLogPoint lp1 = null;
      Object o = null;
      boolean isInCache = mCoherenceManager.isAnnotationCacheEntryPresent(annotId);
      if (isInCache) {
        // Annot entry could be stale, checked below.
        annotEntry = mCoherenceManager.getAnnotationCacheEntry(annotId);
      }
      else {
        //
        // Load the annotation.
        AnnotCacheLoader annotLoader = new AnnotCacheLoader(cacheConfigLocation);
        // PageCacheRequest carries the mask, so the loader builds the set for that permission
        // level, and the result is stored with the idle time.
        annotEntry = annotLoader.loadAnnotations(new PageCacheRequest(document , securityFlags));
        mCoherenceManager.setAnnotationCacheEntry(annotId, annotEntry, configIdleTime);
      }
      // This compares statuses exactly as the document path does; a mismatch forces a fresh load
      // under the same key.
      if (! currentStatus.equals(annotEntry.getItemCurrentStatus())) {
        //
        // Annotation has expired, get the entry from the loader.
        lp1 = localLogger.logEnteringDependency("annotsCache.invalidate", this.getClass());
        mCoherenceManager.removeAnnotationCacheEntry(annotId);
        localLogger.logExitingDependency(lp1);
        //
        // Log that it is not there.
        localLogger.finest(lp,annotId.toString()+" cache presence check: "+mCoherenceManager.isAnnotationCacheEntryPresent(annotId));
        //
        // Put back in cache.
        lp1 = localLogger.logEnteringDependency("annotsCache.get", this.getClass());
        AnnotCacheLoader annotLoader = new AnnotCacheLoader(cacheConfigLocation);
        annotEntry = annotLoader.loadAnnotations(new PageCacheRequest(document , securityFlags));
        mCoherenceManager.setAnnotationCacheEntry(annotId, annotEntry, configIdleTime);
        localLogger.logExitingDependency(lp1);
        annotEntry = AnnotCacheEntry.class.cast(annotEntry);
      }
      // The stream is opened from the final entry; a FileNotFoundException here is wrapped in an
      // ImagingException like the document path does.
      annotContent = annotEntry.getInputStream();
    }
    catch (FileNotFoundException e) {
      throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-07024", new String[] {});
    }
    finally {
      lp.stopPhaseEvent();
      localLogger.exiting(lp);
    }
    return annotContent;
  }
  
  /**
   * removeDocumentAnnotationSet: Removes a document from the annotation cache.
   * @param document that will be removed from the cache.
   * @throws oracle.imaging.ImagingException
   */
  public void removeDocumentAnnotationSet(Document document) throws ImagingException { 
    String methodName = "removeDocumentAnnotationSet";
    TimingLogPoint lp = localLogger.logEnteringMethod(methodName, this.getClass());
    if (null == document) {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-07022", new String[] {});
    }
    // Only the entry for the caller's own permission mask is removed; entries cached for other
    // masks of the same document remain.
    long annotSecurityFlags = getAnnotationSecurityFlags(document);
    String annotId = constructAnnotationCacheId(document, annotSecurityFlags);
    try {
      if (mCoherenceManager.isAnnotationCacheEntryPresent(annotId)) {
        TimingLogPoint lp1 = localLogger.logEnteringDependency("annotsCache.invalidate", this.getClass());
        mCoherenceManager.removeAnnotationCacheEntry(annotId);
        localLogger.logExitingDependency(lp1);
        //
        // Verify, should not be there, but can not err because there is no invalidate return.  Just
        // check and log.
        boolean isInCache = mCoherenceManager.isAnnotationCacheEntryPresent(annotId);
        localLogger.finest(lp, annotId.toString()+" cache presence check: "+isInCache);
      }
    }
    finally {
      localLogger.exiting(lp);
    }
  } 
  
  // --------------------------------------------------------------------------------------------
  // Transformed Document Methods
  // --------------------------------------------------------------------------------------------
  public void invalidateXformedDoc(Document doc) throws ImagingException {
    // The transformed-document key is the plain document key, for example 42[3]; it is removed
    // only from the transformed-document cache.
    String xformedDocId = constructXformedDocCacheId(doc);
    
    logger.log(Level.INFO, "Invalidating Cache");
    // The entry is removed without a presence check, and document and annotation entries for the
    // same document are left in place.
    mCoherenceManager.removeXFormedDocsCacheEntry(xformedDocId);
  }
   
  /**
   * getTransformedSourcePath: Returns the path to the on-disk source document by first checking the cache for 
   * the path to transformed document files in the disk cache.
   * @param document that will be transformed to html content.
   * @return String containing path on disk to transformed document content.
   * @throws oracle.imaging.ImagingException
   */
  public String getTransformedSourcePath(Document document) throws ImagingException { 
    String methodName = "getTransformedSourcePath";
    TimingLogPoint lp = localLogger.logEnteringMethod(methodName, this.getClass());
    if (null == document) {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-07022", new String[] {});
    }
    String xformedDocContent = null;
    try {
      // This timer label is separate from the document and annotation labels, so
      // transformed-document time is recorded on its own.
      lp.setPhaseEvent(getCacheRetrieveTimer("Render Transformed Document Cache Retrieve"));
      lp.startPhaseEvent();
      String xformedDocId = constructXformedDocCacheId(document);
      String currentStatus = document.getProperties().getStatus();
      XformedDocCacheEntry xformedDocEntry = null;
      //
      // Check to see if the transformed document is in the cache.
      TimingLogPoint lp1 = null;
      Object o = null;
      boolean isInCache = mCoherenceManager.isXFormedDocsCacheEntryPresent(xformedDocId);
      if (isInCache) {
        // Transformed document entry could be stale, checked below.
        xformedDocEntry = mCoherenceManager.getXFormedDocCacheEntry(xformedDocId);
      }
      else {
        //
        // Load the transformed document.
        XformedDocCacheLoader xformedLoader = new XformedDocCacheLoader(cacheConfigLocation);
        // The request carries no permission mask, so one transformed entry serves every user of a
        // given id and version.
        xformedDocEntry = xformedLoader.loadXFormedDocCache(new PageCacheRequest(document));
        mCoherenceManager.setXFormedDocCacheEntry(xformedDocId, xformedDocEntry, configIdleTime);
      }
      // The logged value is the presence seen before any load, so it reads false even after the
      // entry was just stored.
      localLogger.finest(lp,xformedDocId.toString()+" cache presence check: "+isInCache);
      //
      // The cache is now set
      lp1 = localLogger.logEnteringDependency("xformedDocCache.get", this.getClass());
      localLogger.logExitingDependency(lp1);
      //
      // Check for expiration of the document.
      if (! currentStatus.equals(xformedDocEntry.getItemCurrentStatus())) {
        //
        // Transformed document has expired, get the entry from the loader.
        lp1 = localLogger.logEnteringDependency("xformedDocCache.invalidate", this.getClass());
        mCoherenceManager.removeXFormedDocsCacheEntry(xformedDocId);
        localLogger.logExitingDependency(lp1);
        //
        // Log that it is not there.
        localLogger.finest(lp,xformedDocId.toString()+" cache presence check: "+mCoherenceManager.isXFormedDocsCacheEntryPresent(xformedDocId));
        //
        // Put back in cache.
        lp1 = localLogger.logEnteringDependency("xformedDocCache.get", this.getClass());
        XformedDocCacheLoader xformedLoader = new XformedDocCacheLoader(cacheConfigLocation);
        xformedDocEntry = xformedLoader.loadXFormedDocCache(new PageCacheRequest(document));
        mCoherenceManager.setXFormedDocCacheEntry(xformedDocId, xformedDocEntry, configIdleTime);
        localLogger.logExitingDependency(lp1);
        xformedDocEntry = XformedDocCacheEntry.class.cast(xformedDocEntry);
      }
      // Returns the on-disk filename of the transformed content, not the content itself.
      xformedDocContent = xformedDocEntry.getContentCacheFilename();
    }
    finally {
      lp.stopPhaseEvent();
      localLogger.exiting(lp);
    }
    return xformedDocContent;
  }
   

  // --------------------------------------------------------------------------------------------
  // Document Page Methods
  //
  // NOTE: Placeholder methods, these page caches are not implemented.
  // --------------------------------------------------------------------------------------------
  
  /**
   * documentPageExists: Determines if a the page of a document exists. 
   * 
   * @param document defines the document with the permission to access the page.
   * @param pageNumber The number of the page to check.
   * @return boolean indicating whether the document's page exists; currently always false.
   * @throws oracle.imaging.ImagingException
   */
  public boolean documentPageExists(Document document, int pageNumber) throws ImagingException { 
    String methodName = "documentPageExists";
    TimingLogPoint lp = localLogger.logEnteringMethod(methodName, this.getClass());
    if (null == document) {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-07022", new String[] {});
    }
    boolean itExists = false;
    try {
      long securityFlags = getAnnotationSecurityFlags(document);
      String annotId = constructPageCacheId(document, securityFlags, pageNumber);
    }
    finally {
      localLogger.exiting(lp);
    }
    return itExists;
  }

  /**
   * getDocumentPageCount: Returns the number of pages in the document. If the document cache entry
   * holds no page count, the count is taken from the transformed document cache.
   * @param document Document to get the number of page in.
   * @return The number of pages in the document being requested.
   * @throws oracle.imaging.ImagingException
   */
  public int getDocumentPageCount(Document document) throws ImagingException {
    String methodName = "getDocumentPageCount";
    TimingLogPoint lp = localLogger.logEnteringMethod(methodName, this.getClass());
    // Stays 0 unless one of the caches provides a value.
    int pageCount = 0;
    try {
      if (null == document) {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-07022", new String[] {});
      }
      // The document cache is consulted first, which loads the document content if it is missing.
      DocumentCacheEntry docEntry = getDocumentCacheEntry(document);
      pageCount = docEntry.getPageCount();
      //
      // A page count of 0 may indicate the document cache was not filled with the count value.  This
      // is not a valid page count.  Read it from the transformed document cache instead.
      if (0 == pageCount) {
          // The fallback reads the transformed cache under the same id-and-version key.
          String xformedDocId = constructXformedDocCacheId(document);
          XformedDocCacheEntry xformedDocEntry = null;
          boolean isInCache = mCoherenceManager.isXFormedDocsCacheEntryPresent(xformedDocId);
          if (isInCache) {
            xformedDocEntry = mCoherenceManager.getXFormedDocCacheEntry(xformedDocId);
          }
          else {
            // The transformed page count is unknown, call to get the path.
            this.getTransformedSourcePath(document);
            // The entry is read back from the cache, relying on getTransformedSourcePath having
            // stored it just before.
            xformedDocEntry = mCoherenceManager.getXFormedDocCacheEntry(xformedDocId);
          }
          // Whatever the transformed entry holds is returned, so 0 is still possible when neither
          // cache has a count.
          pageCount = xformedDocEntry.getPageCount();
      }
    }
    finally {
      localLogger.exiting(lp);
    }
    return pageCount;
  }
   
  /**
   * constructXformedDocCacheId: Returns the cache entry Id based solely on document Id and version.
   * @param document
   * @return Unique identifier for a transformed document.
   */
  public static String constructXformedDocCacheId(Document document) {
    //
    // Construct based on document id and version.
    String xformedDocCacheId =  constructDocumentCacheId(document);
    // This is the same string as the document key; only storage in the transformed-document cache
    // keeps the two apart.
    return xformedDocCacheId;
  }
  
  /**
   * constructAnnotationCacheId: Returns the cache entry Id based on document Id and version + 
   * annotation security flags
   * @param document
   * @param securityFlags
   * @return Unique identifier for an annotation set.
   */
  public static String constructAnnotationCacheId(Document document, Long securityFlags) {
    //
    // Construct based on document id and version, and security flags.
    String annotCacheId =  (constructDocumentCacheId(document) + "{" + securityFlags.toString() + "}");
    // Braces wrap the mask, so mask 0 on document 42 at version 3 gives 42[3]{0}, distinct from
    // 42[3]{1}.
    return annotCacheId;
  }
  
  /**
   * constructDocumentCacheId: Returns the cache entry Id based on document Id and version.
   * @param document
   * @return Unique identifier for a document.
   */
  public static String constructDocumentCacheId(Document document) {
    //
    // Construct based on document id and version.
    String docCacheId =String.valueOf(document.getId()) + "["+document.getProperties().getVersion()+"]";
    // The id is turned into a string and the version appended in brackets; document 42 at version
    // 3 becomes 42[3].
    return docCacheId;
  }
  
  /**
   * Delegates to the two-argument form and appends a dash and the page number; document 42 at
   * version 3, page 7 gives 42[3]--7.
   */
  public static String constructPageCacheId(Document document, Long securityFlags, Integer pageNo) {
    //
    // Construct based on document id and version and page number.
    String pageId = constructPageCacheId(document, securityFlags) + "-" + pageNo.toString();
    return pageId;
  }

  /**
   * The result is built from id and version alone plus a trailing dash, for example 42[3]-.
   */
  public static String constructPageCacheId(Document document, Long securityFlags) {
    //
    // Construct based on document id and version.
    String docSecurityId = constructDocumentCacheId(document) + "-";
    return docSecurityId;
  }
  
  /**
   * Fails with an ImagingException when the document has no permissions object. Otherwise it
   * returns a mask from 0 to 7 that becomes part of the annotation key.
   */
  public long getAnnotationSecurityFlags(Document document) throws ImagingException {
    //
    // Builds the annotation security flags from the user's annotation permissions:
    // standard = 1, restricted = 2, hidden = 4.
    long flags = 0;
    Document.Permissions annotPermissions = document.getPermissions();
    if (null == annotPermissions) {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-07021", new String[] {});
    }
    // Annotation security permissions mask
    boolean userHasHiddenPermission = annotPermissions.getAnnotateHidden();
    boolean userHasRestrictedPermission = annotPermissions.getAnnotateRestricted();
    boolean userHasStandardPermission = annotPermissions.getAnnotateStandard();
    // Each power of two is computed as a double and rounded back to an int: 2^2 gives 4, 2^1 gives
    // 2 and 2^0 gives 1.
    int tempFlags = (userHasHiddenPermission?(int)Math.round(Math.pow((double)2,2)):0);
    flags = flags + tempFlags;
    tempFlags = (userHasRestrictedPermission?(int)Math.round(Math.pow((double)2,1)):0);
    flags = flags + tempFlags;
    tempFlags = (userHasStandardPermission?(int)Math.round(Math.pow((double)2,0)):0);
    flags = flags + tempFlags;
    // Example: a user with hidden and standard rights but no restricted right gets 4 + 0 + 1 = 5;
    // a user with no annotation rights gets 0.
    return flags;
  }
}
