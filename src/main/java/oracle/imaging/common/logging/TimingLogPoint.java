/*
 * A log point that also records when the method was entered, so the exit line gives the time
 * the call took.
 */
package oracle.imaging.common.logging;

import oracle.dms.instrument.PhaseEvent;

public class TimingLogPoint extends LogPoint
{
  protected final long start = System.currentTimeMillis();

  /** The monitoring phase this call is timed under, if any, and the token of its running phase. */
  private PhaseEvent phaseEvent;
  private Long phaseToken;

  /** A timing point of no named method, such as one request to a repository. */
  public TimingLogPoint()
  {
    this(null, null);
  }

  public TimingLogPoint(String className, String methodName)
  {
    super(className, methodName);
  }

  public long getElapsed()
  {
    return System.currentTimeMillis() - start;
  }

  public void setPhaseEvent(PhaseEvent phaseEvent)
  {
    this.phaseEvent = phaseEvent;
  }

  public void startPhaseEvent()
  {
    if (phaseEvent != null)
    {
      phaseToken = phaseEvent.start();
    }
  }

  /** Ends the running phase; without one (no phase event, or never started) it does nothing. */
  public void stopPhaseEvent()
  {
    if (phaseEvent != null && phaseToken != null)
    {
      phaseEvent.stop(phaseToken);
      phaseToken = null;
    }
  }
}
