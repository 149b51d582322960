/*
 * Times one operation of the viewer cache: started when made, its time logged when stopped.
 */
package oracle.imaging.viewer.cache.common;

import java.util.logging.Level;

public class OperationStopwatch
{
  private final String operation;
  private final long start = System.currentTimeMillis();

  public OperationStopwatch(String operation)
  {
    this.operation = operation;
  }

  public long stop()
  {
    long elapsed = System.currentTimeMillis() - start;
    CacheUtils.createLogger().log(Level.FINEST, operation + ": " + elapsed + "ms");
    return elapsed;
  }
}
