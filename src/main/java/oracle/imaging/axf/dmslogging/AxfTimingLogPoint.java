/*
 * Times one call of the framework: made as the call starts (named after the calling class and
 * method), it starts the phase event of that method under the monitoring noun
 * /imaging-server/AXF_PERFORMANCE/CLASS; exit() stops it and logs the elapsed time under
 * "oracle.imaging.axf" at FINER when the point was made to be logged.
 */
package oracle.imaging.axf.dmslogging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dms.instrument.Noun;
import oracle.dms.instrument.PhaseEvent;
import oracle.imaging.common.logging.TimingLogPoint;

public class AxfTimingLogPoint extends TimingLogPoint
{
  private static final Logger logger = Logger.getLogger("oracle.imaging.axf");
  private static final Map<String, PhaseEvent> phases = new ConcurrentHashMap<String, PhaseEvent>();
  private final boolean logged;

  public AxfTimingLogPoint(boolean logged)
  {
    this(StackWalker.getInstance().walk(s -> s.skip(1).findFirst().get()), logged);
  }

  private AxfTimingLogPoint(StackWalker.StackFrame caller, boolean logged)
  {
    super(caller.getClassName(), caller.getMethodName());
    this.logged = logged;
    setPhaseEvent(phases.computeIfAbsent(getClassName() + "." + getMethodName(), k -> PhaseEvent.create(
      Noun.create(Noun.create("/imaging-server/AXF_PERFORMANCE"), getClassName(), "class"), getMethodName(), "time of the calls")));
    startPhaseEvent();
  }

  public void exit()
  {
    stopPhaseEvent();
    if (logged && logger.isLoggable(Level.FINER))
    {
      logger.log(Level.FINER, getClassName() + "." + getMethodName() + ": " + getElapsed() + " ms");
    }
  }
}
