/*
 * Times one call of the framework: made as the call starts (named after the calling class and
 * method), exit() logs the elapsed time under "oracle.imaging.axf" at FINER when the point was made
 * to be logged.
 */
package oracle.imaging.axf.dmslogging;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.imaging.common.logging.TimingLogPoint;

public class AxfTimingLogPoint extends TimingLogPoint
{
  private static final Logger logger = Logger.getLogger("oracle.imaging.axf");
  private final boolean logged;

  public AxfTimingLogPoint(boolean logged)
  {
    this(StackWalker.getInstance().walk(s -> s.skip(1).findFirst().get()), logged);
  }

  private AxfTimingLogPoint(StackWalker.StackFrame caller, boolean logged)
  {
    super(caller.getClassName(), caller.getMethodName());
    this.logged = logged;
  }

  public void exit()
  {
    if (logged && logger.isLoggable(Level.FINER))
    {
      logger.log(Level.FINER, getClassName() + "." + getMethodName() + ": " + getElapsed() + " ms");
    }
  }
}
