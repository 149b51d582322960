/*
 * Every minute, a background thread totals four configuration bookkeeping maps kept in
 * AppObjectRepository and publishes the counts on the ConfigEntrySensor singleton. run waits one
 * delay, then loops only while a SystemDatabase workspace is available and the server is running,
 * calling getInfo each round.
 */
package norsator;

import zendatra.common.AppObjectRepository;
import zendatra.common.SystemUtils;
import zendatra.data.Workspace;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcVector;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
* Gets configuration entry metrics.
* @version $Revision: 115986 $
*/

public class ConfigEntryQuery implements Runnable
{
  // number of ms to sleep between info grabbing
  int timeDelay = 60000;
  Workspace workSpace = null;
  int numConnections = 0;

  // Constructor
  ConfigEntryQuery(int numCons)
  {
    numConnections = numCons;
  }

  // start thread
  public void start()
  {
    String idcName = SharedObjects.getEnvironmentValue("IDC_Name");
    Thread t = new Thread(this, "ConfigurationMonitor " + idcName);
    t.start();
  }

  // run method
  public void run()
  {
    boolean done = false;
    // sleep at start of init for delay then check for information
    SystemUtils.sleep(timeDelay);

    Provider provider = Providers.getProvider("SystemDatabase");
    if (provider != null)
    {
      workSpace = (Workspace)provider.getProvider();
    }
    while (!done && workSpace != null && !SystemUtils.m_isServerStopped)
    {
      // get info and update sensor
      getInfo();
      // sleep for specified period of time
      SystemUtils.sleep(timeDelay);
    }
  }

  // update metrics
  private void getInfo()
  {
    try
    {
      // The four maps are looked up again each round. If one is absent, the null causes an
      // exception that the catch prints, and any sensor updates already made in that round stay in
      // place.
      Map<String, List> events = (Map<String, List>) AppObjectRepository.getObject("envKeyEvents");
      Map ignoredKeys = (Map) AppObjectRepository.getObject("envIgnoredKeys");
      Map replacedKeys = (Map) AppObjectRepository.getObject("envReplacedKeys");
      Map removedKeys = (Map) AppObjectRepository.getObject("envRemovedKeys");

      int eventCounter = 0;
      // The key event count is the total of all list sizes, not the number of keys: lists of 2 and
      // 1 entries give 3.
      Iterator it = events.entrySet().iterator();
      while (it.hasNext()) 
      {
        Map.Entry<String, List> entry = (Map.Entry<String, List>)it.next();
        int size = entry.getValue().size();
        eventCounter += size;
      }

      ConfigEntrySensor.getInstance().updateEnvKeyCount(eventCounter);
      // The other three counts are simply the number of keys in each map.
      ConfigEntrySensor.getInstance().updateOvtnCfgValsCount(replacedKeys.size());
      ConfigEntrySensor.getInstance().updateIgnoredSettingsCount(ignoredKeys.size());
      ConfigEntrySensor.getInstance().updateRemovedSettingsCount(removedKeys.size());
    } catch(Exception e) {
      System.out.println("Error in Metric collection: " + e);
      e.printStackTrace();
    }
  }

  /**
   * Builds a two-element [key, value] row. A null key yields null instead of a row, and a null
   * value is stored as the string "NULL".
   */
  protected Vector createNewRow(String key, String value)
  {
    if (key == null)
    {
      return null;
    }

    if (value == null)
    {
      value = "NULL";
    }

    Vector row = new IdcVector();
    row.addElement(key);
    row.addElement(value);

    return row;
  }


  public static Object idcVersionInfo(final Object unused)
  {
    return("releaseInfo=dev,releaseRevision=$Rev: 115986 $");
  }

} // class ConfigEntryQuery
