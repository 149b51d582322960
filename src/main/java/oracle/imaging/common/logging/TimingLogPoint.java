/*
 * A log point that also records when the method was entered, so the exit line gives the time
 * the call took.
 */
package oracle.imaging.common.logging;

public class TimingLogPoint extends LogPoint
{
  protected final long start = System.currentTimeMillis();

  public TimingLogPoint(String className, String methodName)
  {
    super(className, methodName);
  }

  public long getElapsed()
  {
    return System.currentTimeMillis() - start;
  }
}
