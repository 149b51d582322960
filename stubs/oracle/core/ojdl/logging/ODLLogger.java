/*
 * Stand-in of the platform's diagnostic logging: a logger whose messages are keys of its bundle
 * (else plain text), printed as "LEVEL: message" on standard error; a record may carry both
 * arguments and a thrown exception (without arguments, the exception is the argument).
 */
package oracle.core.ojdl.logging;

import java.util.ResourceBundle;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class ODLLogger extends Logger
{
  protected ODLLogger(String name, ResourceBundle bundle)
  {
    super(name, null);
    if (bundle != null)
    {
      setResourceBundle(bundle);
    }
    setUseParentHandlers(false);
    ConsoleHandler handler = new ConsoleHandler();
    handler.setFormatter(new Formatter()
    {
      public String format(LogRecord record)
      {
        String line = record.getLevel().getName() + ": " + formatMessage(record);
        Throwable thrown = record.getThrown();
        return (thrown == null || line.contains(thrown.toString())) ? line + "\n" : line + " " + thrown + "\n";
      }
    });
    addHandler(handler);
  }

  /** A logger of that name whose message keys are looked up in the bundle (null: none). */
  public static ODLLogger getODLLogger(String name, ResourceBundle bundle)
  {
    return new ODLLogger(name, bundle);
  }

  /** Logs the key with the exception, which is also its argument {0}. */
  public void log(Level level, String msgKey, Throwable thrown)
  {
    log(level, msgKey, (Object) thrown, thrown);
  }

  /** Logs the key with its argument (an array: its arguments) and the exception. */
  public void log(Level level, String msgKey, Object param, Throwable thrown)
  {
    if (!isLoggable(level))
    {
      return;
    }
    LogRecord record = new LogRecord(level, msgKey);
    record.setParameters((param instanceof Object[]) ? (Object[]) param : new Object[] {param});
    record.setThrown(thrown);
    record.setLoggerName(getName());
    record.setResourceBundle(getResourceBundle());
    log(record);
  }
}
