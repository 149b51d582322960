/*
 * Logs an exception that its caller goes on past.
 */
package oracle.imaging.common;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ExceptionHandler
{
  private static final Logger logger = Logger.getLogger("oracle.imaging.service");

  public static void logAndIgnoreException(Throwable e)
  {
    logger.log(Level.WARNING, String.valueOf(e.getMessage()), e);
  }

  /** Logs an exception as an error. */
  public static void logException(Throwable e)
  {
    logger.log(Level.SEVERE, String.valueOf(e.getMessage()), e);
  }

  /** The same, naming the method the log point entered. */
  public static void logAndIgnoreException(oracle.imaging.common.logging.LogPoint logPoint, Throwable e)
  {
    logger.log(Level.WARNING, logPoint.getClassName() + "." + logPoint.getMethodName() + ": " + e.getMessage(), e);
  }
}
