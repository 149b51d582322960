/*
 * Polls the resource cache report every 15 seconds on a background thread and forwards three of
 * its counts to the CacheSensor singleton. run waits one delay, then loops only while a
 * SystemDatabase workspace exists and the server has not stopped, calling getInfo each round.
 * getInfo compares the fresh values with the last ones kept in fields and updates the sensor only
 * when a value changes.
 */
package norsator;

import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.Workspace;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.resource.ResourceCacheState;
import zendatra.shared.SharedObjects;

/**
* The Cache Monitor.
* @version $Revision: 98047 $
*/

public class CacheQuery implements Runnable
{

  // number of ms to sleep between info grabbing
  int timeDelay = 15000;
  Workspace workSpace = null;
  int numConnections = 0;

  /**
   * Last values sent to the sensor. Because they start at 0, a count of 0 is never pushed on the
   * first round, since it already matches.
   */
  int pagesPermanentlyLoaded = 0;
  int resourceFilesPermanentlyLoaded = 0;
  int temporaryCacheCappedAt = 0;

  // Constructor
  CacheQuery(int numCons)
  {
    numConnections = numCons;
  }

  // start thread
  public void start()
  {
    String idcName = SharedObjects.getEnvironmentValue("IDC_Name");
    Thread t = new Thread(this, "CacheMonitor " + idcName);
    t.start();
  }

  // run method
  public void run()
  {
    boolean done = false;
    // sleep at start of init for delay then look up the system database
    SystemUtils.sleep(timeDelay);

    Provider provider = Providers.getProvider("SystemDatabase");
    if (provider != null)
    {
      workSpace = (Workspace)provider.getProvider();
    }
     while (!done && workSpace != null && !SystemUtils.m_isServerStopped)
    {
      // fetch Cache data
      getInfo();
      // sleep for specified period of time
      SystemUtils.sleep(timeDelay);
    }
  }

  // read the resource cache report and update sensor.
  public void getInfo()
  {
    // count of diff items in cache
    DataBinder CQ_databinder = new DataBinder();
    // Fills the binder's local data with the report; the keys read below must be present as
    // integer strings.
    ResourceCacheState.getReport(false, CQ_databinder);    
   
    // if the count changed from when last fetched we update    
    if (pagesPermanentlyLoaded != Integer.parseInt(CQ_databinder.getLocal("cacheInfoSize")))
    {
      pagesPermanentlyLoaded =  Integer.parseInt(CQ_databinder.getLocal("cacheInfoSize"));
      CacheSensor.getInstance().updatePgsPermLoad(pagesPermanentlyLoaded);
    }
    if (resourceFilesPermanentlyLoaded != Integer.parseInt(CQ_databinder.getLocal("resourceListSize")))
    {
      resourceFilesPermanentlyLoaded =  Integer.parseInt(CQ_databinder.getLocal("resourceListSize"));
      CacheSensor.getInstance().updateResFilesPermLoad(resourceFilesPermanentlyLoaded);
    }
    if (temporaryCacheCappedAt != Integer.parseInt(CQ_databinder.getLocal("maximumCacheSizeMillions")))
    {
      temporaryCacheCappedAt =  Integer.parseInt(CQ_databinder.getLocal("maximumCacheSizeMillions"));
      CacheSensor.getInstance().updateTempCacheCap(temporaryCacheCappedAt);
    }         
    
  }
       // write out version information.
  public static Object idcVersionInfo(final Object unused)
  {
    return("releaseInfo=dev,releaseRevision=$Rev: 98047 $");
  }
} // class CacheQuery
