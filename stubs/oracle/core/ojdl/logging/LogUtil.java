/* Stand-in of the platform's diagnostic logging helper: writes a record with a message key,
 * its arguments and a thrown object through java.util.logging. */
package oracle.core.ojdl.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LogUtil
{
  public static void logp(Logger logger, Level level, String sourceClass, String sourceMethod, String msgKey,
                          Object[] params, Throwable thrown)
  {
    LogRecord record = new LogRecord(level, msgKey);
    record.setSourceClassName(sourceClass);
    record.setSourceMethodName(sourceMethod);
    record.setParameters(params);
    record.setThrown(thrown);
    record.setLoggerName(logger.getName());
    record.setResourceBundle(logger.getResourceBundle());
    logger.log(record);
  }
}
