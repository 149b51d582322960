/*
 * Background monitor that, every 15 seconds until the server reports it has stopped, finds the
 * root thread group and writes its active thread count to the monitor trace, along with an uptime
 * value of zero.
 */
package norsator;

import zendatra.common.Report;
import zendatra.common.SystemUtils;
import zendatra.shared.SharedObjects;

public class ThreadCount implements Runnable
{
  int timeDelay = 15000;

  ThreadCount() {}

  /**
   * Spawns a new thread, named after the IDC_Name environment value, that runs run(), so the
   * caller does not block.
   */
  public void start()
  {
    String idcName = SharedObjects.getEnvironmentValue("IDC_Name");
    Thread t = new Thread(this, "ThreadCountMonitor " + idcName);
    t.start();
  }

  public void run()
  {
    boolean done = false;
    while ((!done) && (!SystemUtils.m_isServerStopped))
    {
      createThreadInformation();
      SystemUtils.sleep(this.timeDelay);
    }
  }

  private void createThreadInformation()
  {
    ThreadGroup tmpTopTG = Thread.currentThread().getThreadGroup();
    ThreadGroup topThreadGroup = tmpTopTG;
    // Walk up to the root thread group
    while ((tmpTopTG = topThreadGroup.getParent()) != null) {
      topThreadGroup = tmpTopTG;
    }
    Thread[] list = new Thread[100];
    topThreadGroup.enumerate(list, true);

    Report.trace("monitor", null, "csMonitorThreadCount", new Object[] { Integer.valueOf(topThreadGroup.activeCount()) });
    Report.trace("monitor", null, "csMonitorUpdateUPTime", new Object[] { Integer.valueOf(0) });
  }
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 92405 $";
	}
}
