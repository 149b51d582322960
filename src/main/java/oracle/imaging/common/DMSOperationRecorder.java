/*
 * Times an operation of the imaging server as a phase of the monitoring container of its metric
 * table: the phase starts with the operation and stops when it ends.
 */
package oracle.imaging.common;

import java.util.HashMap;
import java.util.Map;

import oracle.imaging.common.logging.TimingLogPoint;

public class DMSOperationRecorder
{
  private static final Map<String, DMSContainer> containers = new HashMap<String, DMSContainer>();

  /** Starts the phase of the operation under the table's container; a nested phase is timed in its own right. */
  public static void startPhaseEvent(TimingLogPoint logPoint, String metricsTableName, String operationName, boolean nested)
  {
    DMSContainer container;
    synchronized (containers)
    {
      container = containers.get(metricsTableName);
      if (container == null)
      {
        container = new DMSContainer("/imaging-server", metricsTableName, metricsTableName);
        containers.put(metricsTableName, container);
      }
    }
    logPoint.setPhaseEvent(container.createPhaseEvent(operationName, operationName));
    logPoint.startPhaseEvent();
  }

  public static void stopPhaseEvent(TimingLogPoint logPoint)
  {
    logPoint.stopPhaseEvent();
  }
}
