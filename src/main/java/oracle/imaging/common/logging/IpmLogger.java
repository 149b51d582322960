/*
 * The imaging services' logger: a java.util.logging logger per area (service, security), with
 * entering/exiting lines that carry the elapsed time of the call.
 */
package oracle.imaging.common.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each getter builds a new wrapper, but Logger.getLogger answers the same logger for the same
 * name, so wrappers of one area share its level and handlers.
 */
public class IpmLogger
{
  public static final String SERVICE = "oracle.imaging.service";
  public static final String SECURITY = "oracle.imaging.security";
  public static final String REPOSITORY = "oracle.imaging.repository";
  public static final String UI = "oracle.imaging.ui";

  protected final Logger logger;

  protected IpmLogger(String name)
  {
    logger = Logger.getLogger(name);
  }

  /**
   * The owner argument is ignored here and in the other owner getters; the area alone picks the
   * logger.
   */
  public static IpmLogger getServiceLogger(Object owner)
  {
    return new IpmLogger(SERVICE);
  }

  public static IpmLogger getServiceLogger()
  {
    return new IpmLogger(SERVICE);
  }

  public static IpmLogger getUILogger()
  {
    return new IpmLogger(UI);
  }

  public static IpmLogger getUILogger(Object owner)
  {
    return new IpmLogger(UI);
  }

  public static IpmLogger getRepositoryLogger()
  {
    return new IpmLogger(REPOSITORY);
  }

  public static IpmLogger getRepositoryLogger(Object owner)
  {
    return new IpmLogger(REPOSITORY);
  }

  public static IpmLogger getSecurityLogger(Object owner)
  {
    return new IpmLogger(SECURITY);
  }

  public static IpmLogger getSecurityLogger()
  {
    return new IpmLogger(SECURITY);
  }

  public Logger getJavaLogger()
  {
    return logger;
  }

  public Level getLevel()
  {
    return logger.getLevel();
  }

  public boolean isLoggable(Level level)
  {
    return logger.isLoggable(level);
  }

  /**
   * Logs the ENTRY record at FINER and starts the clock; hand the returned point to exiting so the
   * exit line names the same class and method.
   */
  public TimingLogPoint entering(Class<?> cls, String methodName)
  {
    logger.entering(cls.getName(), methodName);
    return new TimingLogPoint(cls.getName(), methodName);
  }

  public TimingLogPoint logEnteringMethod(String methodName, Class<?> cls)
  {
    return entering(cls, methodName);
  }

  /** Entering a method of the logger's own area. */
  public TimingLogPoint logEnteringMethod(String methodName)
  {
    // The area's name is logged as the source class, for example oracle.imaging.service.
    logger.entering(logger.getName(), methodName);
    return new TimingLogPoint(logger.getName(), methodName);
  }

  public TimingLogPoint logEnteringDependency(String methodName, Class<?> cls)
  {
    return entering(cls, methodName);
  }

  /** Whether exit lines carry the call's elapsed time; they do unless set to false. */
  private Boolean detailedTiming;

  /**
   * Null, the initial value, counts as on; only Boolean.FALSE turns the elapsed time off.
   */
  public void setDetailedTiming(Boolean detailedTiming)
  {
    this.detailedTiming = detailedTiming;
  }

  public void exiting(LogPoint logPoint)
  {
    // A plain LogPoint has no start time, so it gets the exit line without elapsed time; a null
    // point logs nothing.
    if (logPoint instanceof TimingLogPoint && !Boolean.FALSE.equals(detailedTiming))
    {
      // The elapsed time goes as the RETURN record's result: a call that took 42 milliseconds logs
      // 42ms.
      logger.exiting(logPoint.getClassName(), logPoint.getMethodName(), ((TimingLogPoint) logPoint).getElapsed() + "ms");
    }
    else if (logPoint != null)
    {
      logger.exiting(logPoint.getClassName(), logPoint.getMethodName());
    }
  }

  /** The same, with the call's result. */
  public void exiting(LogPoint logPoint, Object result)
  {
    if (logPoint != null)
    {
      // Here the result takes the place of the elapsed time, whatever the detailed timing setting.
      logger.exiting(logPoint.getClassName(), logPoint.getMethodName(), result);
    }
  }

  public void logAndIgnoreException(Throwable e)
  {
    // String.valueOf turns a null message into the text null.
    logger.log(Level.WARNING, String.valueOf(e.getMessage()), e);
  }

  public void logAndIgnoreException(LogPoint logPoint, Throwable e)
  {
    // Logs as logException does: a WARNING naming the point's class and method, with the throwable
    // attached.
    logException(logPoint, e);
  }

  public void logExitingDependency(LogPoint logPoint)
  {
    exiting(logPoint);
  }

  public void logException(LogPoint logPoint, Throwable e)
  {
    // A null point leaves the record's source class and method null rather than failing.
    logger.logp(Level.WARNING, logPoint == null ? null : logPoint.getClassName(),
      logPoint == null ? null : logPoint.getMethodName(), e.getMessage(), e);
  }

  public void log(Level level, String msg)
  {
    logger.log(level, msg);
  }

  public void log(Level level, String msg, Throwable e)
  {
    logger.log(level, msg, e);
  }

  public void log(Level level, String msg, Object param)
  {
    logger.log(level, msg, param);
  }

  public void log(Level level, String msg, Object[] params)
  {
    logger.log(level, msg, params);
  }

  public void severe(String msg)
  {
    logger.severe(msg);
  }

  public void warning(String msg)
  {
    logger.warning(msg);
  }

  public void info(String msg)
  {
    logger.info(msg);
  }

  public void fine(String msg)
  {
    logger.fine(msg);
  }

  public void finer(String msg)
  {
    logger.finer(msg);
  }

  public void finest(String msg)
  {
    logger.finest(msg);
  }

  public void severe(LogPoint logPoint, String msg)
  {
    // These LogPoint overloads, down to finest, read the point without a null check, so each needs
    // a non-null point.
    logger.logp(Level.SEVERE, logPoint.getClassName(), logPoint.getMethodName(), msg);
  }

  public void warning(LogPoint logPoint, String msg)
  {
    logger.logp(Level.WARNING, logPoint.getClassName(), logPoint.getMethodName(), msg);
  }

  public void info(LogPoint logPoint, String msg)
  {
    logger.logp(Level.INFO, logPoint.getClassName(), logPoint.getMethodName(), msg);
  }

  public void fine(LogPoint logPoint, String msg)
  {
    logger.logp(Level.FINE, logPoint.getClassName(), logPoint.getMethodName(), msg);
  }

  public void finer(LogPoint logPoint, String msg)
  {
    logger.logp(Level.FINER, logPoint.getClassName(), logPoint.getMethodName(), msg);
  }

  public void finest(LogPoint logPoint, String msg)
  {
    logger.logp(Level.FINEST, logPoint.getClassName(), logPoint.getMethodName(), msg);
  }
}
