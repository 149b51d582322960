/*
 * Runs a background loop that turns the global IdcStringBuilder counters into two text readings on
 * the BufferPoolIdcSensor singleton. start launches a thread whose run first waits one delay. It
 * then polls only while a SystemDatabase workspace exists and the server has not stopped, calling
 * getInfo once per minute to compute both figures and update the sensor.
 */
package norsator;

import zendatra.common.IdcStringBuilder;
import zendatra.common.SystemUtils;
import zendatra.data.Workspace;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.shared.SharedObjects;

/**
* Periodically reports IdcStringBuilder capacity statistics to the BufferPoolIdc sensor.
* @version $Revision: 98047 $
*/

public class BufferPoolIdcQuery implements Runnable
{

  // number of ms to sleep between info grabbing
  int timeDelay = 60000;
  Workspace workSpace = null;
  int numConnections = 0;

  // Constructor
  BufferPoolIdcQuery(int numCons)
  {
    numConnections = numCons;
  }

  // start thread
  public void start()
  {
    String idcName = SharedObjects.getEnvironmentValue("IDC_Name");
    // Each call starts another thread with its own loop, so start should be called once per
    // instance.
    Thread t = new Thread(this, "BufferPoolIdcMonitor " + idcName);
    t.start();
  }

  // run method
  public void run()
  {
    boolean done = false;
    // sleep at start of init for delay then look up the system database
    SystemUtils.sleep(timeDelay);

    // The workspace only gates the loop: with no SystemDatabase provider or workspace, the loop
    // never runs and the thread ends without a single report.
    Provider provider = Providers.getProvider("SystemDatabase");
    if (provider != null)
    {
      workSpace = (Workspace)provider.getProvider();
    }
    while (!done && workSpace != null && !SystemUtils.m_isServerStopped)
    {
      // collect builder statistics and update sensor
      getInfo();
      // sleep for specified period of time
      SystemUtils.sleep(timeDelay);
    }
  }

  // read IdcStringBuilder counters and update sensor.
  private void getInfo()
  {
    try
    {
      long idcStringBuilder_counter =  IdcStringBuilder.m_counter;
      long idcStringBuilder_capacityChanges =  IdcStringBuilder.m_capacityChanges;
      long idcStringBuilder_totalCapacity =  IdcStringBuilder.m_totalCapacity;

      // Both figures divide by m_counter. When it is zero, the long division throws
      // ArithmeticException, the catch prints it, and the sensor keeps its last values. Example:
      // totalCapacity 5000 and counter 100 give 5000/100 = 50, sent as "50 bytes".
      String idcStringBuilderAverageCapacity = String.valueOf(idcStringBuilder_totalCapacity/idcStringBuilder_counter) + " bytes";
      // Example: 3 capacity changes over 1000 builders give 3000000/1000 = 3000, sent as "3000 per
      // million".
      String idcStringBuilderCapacityChanges = String.valueOf(1000000*idcStringBuilder_capacityChanges/idcStringBuilder_counter + " per million");

      BufferPoolIdcSensor.getInstance().updateIsbAvgCap(idcStringBuilderAverageCapacity);
      BufferPoolIdcSensor.getInstance().updateIsbCapChgs(idcStringBuilderCapacityChanges);

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  
  
  // write out version information.
  public static Object idcVersionInfo(final Object unused)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 98047 $";
  }
} // class BufferPoolIdcQuery
