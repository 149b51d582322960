/*
 * Owns a lazily created singleton with five integer-valued DMS states under the CS_Cache noun
 * below /dmsCache. Callers such as CacheQuery obtain it through getInstance and push single values
 * through the update methods. Each update replaces the state's current reading.
 */
package norsator;

import oracle.dms.instrument.Noun;
import oracle.dms.instrument.State;

/**
* DMS sensor for resource cache statistics.
*/
public class CacheSensor
{
  private static volatile CacheSensor cacheSensor;
  /**
   * Lock object used only for the first creation in getInstance.
   */
  private static Object singletonCacheSensor = new Object();

  // Hierarchy
  /** dmsCache: top level noun  */
  protected Noun dmsCache = Noun.create("/dmsCache");

  /** CS_Cache: general noun  */
  protected Noun genCache = Noun.create(dmsCache, "CS_Cache", "CS_Cache");

  /** pgsPermLoad : Pages permanently loaded  */
  private State pgsPermLoad;

  /** resFilesPermLoad: Resource files permanently loaded  */
  private State resFilesPermLoad;

  /** tempCacheCap : Temporary cache capped at  */
  private State tempCacheCap;

  /** itemsTempLoad: Number of items temporarily loaded  */
  private State itemsTempLoad;

  /** tempItemsConsuming: Temporary items consuming  */
  private State tempItemsConsuming;


  /**
   * Gets singleton cache sensor object
   */
  public static CacheSensor getInstance()
  {

    if (cacheSensor == null)
    {
      // The outer check avoids locking after creation. The inner one, under the lock, stops a
      // second thread that passed the outer check from building another sensor and registering the
      // same nouns and states again.
      synchronized (singletonCacheSensor)
      {
        if (cacheSensor == null)
        {
          cacheSensor = new CacheSensor();
        }
      }
    }

    return cacheSensor;
  }


  private CacheSensor()
  {
    // States are created once here and never reassigned, so every update goes to the same DMS
    // entries for the life of the process.
    pgsPermLoad =  State.create(genCache, "pgsPermLoad", (byte) 3, "", "Pages Permanently Loaded");
    resFilesPermLoad =  State.create(genCache, "resFilesPermLoad", (byte) 3, "", "Resource files Permanently Loaded");
    tempCacheCap =  State.create(genCache, "tempCacheCap", (byte) 3, "", "Temporary Cache Capped at");
    itemsTempLoad =  State.create(genCache, "itemsTempLoad", (byte) 3, "", "Number of Items Temporarily Loaded");
    tempItemsConsuming =  State.create(genCache, "tempItemsConsuming", (byte) 2, "", "Temporary Items Consuming");
  }

  public void updatePgsPermLoad(int pgsPermLoad)
  {
    this.pgsPermLoad.update(pgsPermLoad);
  }

  public void updateResFilesPermLoad(int resFilesPermLoad)
  {
    this.resFilesPermLoad.update(resFilesPermLoad);
  }

  public void updateTempCacheCap(int tempCacheCap)
  {
    this.tempCacheCap.update(tempCacheCap);
  }

  public void updateItemsTempLoad(int itemsTempLoad)
  {
    this.itemsTempLoad.update(itemsTempLoad);
  }

  /**
   * Unlike the other setters, this one takes a long and passes it to the state as is.
   */
  public void updateTempItemsConsuming(long tempItemsConsuming)
  {
    this.tempItemsConsuming.update(tempItemsConsuming);
  }

  

  /**
   * Version Info method.
   * @param unused
   * @return string of version information.
   */
  public static Object idcVersionInfo(final Object unused)
  {
    return("releaseInfo=dev,releaseRevision=$Rev: 98047 $");
  }


} // class CacheSensor()
