/* The timing sensors of the service calls, one per instance, manager and service. */
package oracle.wcc.adf.model.impl.metrics;

import java.util.concurrent.ConcurrentHashMap;

public final class Metrics
{
  private final ConcurrentHashMap<String, TimingSensor> m_Sensors = new ConcurrentHashMap<String, TimingSensor>();

  public TimingSensor getServiceTimingSensor(String wccInstanceName, String managerName, String serviceName)
  {
    return m_Sensors.computeIfAbsent(wccInstanceName + "/" + managerName + "/" + serviceName, k -> new TimingSensor());
  }
}
