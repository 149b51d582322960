/*
 * The model's logger: java.util.logging under the name oracle.wcc.adf, with the component's
 * message levels. A keyed message ("11400") is logged at the level MessagesImpl gives it, as its
 * text from MessageResourceBundle with its parameters.
 */
package oracle.wcc.adf.model;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.wcc.adf.model.resource.MessageResourceBundle;
import oracle.wcc.adf.model.resource.impl.Message;
import oracle.wcc.adf.model.resource.impl.MessagesImpl;

public final class WccLogger
{
  /** The levels of the component's messages. */
  public static final class LogLevel extends Level
  {
    public static final LogLevel INCIDENT_ERROR = new LogLevel("INCIDENT_ERROR", 1100);
    public static final LogLevel SYSTEM_ALERT = new LogLevel("SYSTEM_ALERT", 1050);
    public static final LogLevel SEVERE = new LogLevel("SEVERE", Level.SEVERE.intValue());
    public static final LogLevel USER_ERROR = new LogLevel("USER_ERROR", 950);
    public static final LogLevel WARNING = new LogLevel("WARNING", Level.WARNING.intValue());
    public static final LogLevel INFO = new LogLevel("INFO", Level.INFO.intValue());

    private LogLevel(String name, int value)
    {
      super(name, value);
    }
  }

  /** The logger of the exceptions the model raises. */
  public static final WccLogger EXCEPTION_LOGGER = new WccLogger("oracle.wcc.adf.model.exception");

  private static final WccLogger s_Logger = new WccLogger("oracle.wcc.adf");

  private final Logger m_Logger;

  private WccLogger(String name)
  {
    m_Logger = Logger.getLogger(name);
  }

  public static WccLogger getLogger()
  {
    return s_Logger;
  }

  public boolean isLoggable(Level level)
  {
    return m_Logger.isLoggable(level);
  }

  /** Logs the message and its parts, concatenated. */
  public void log(Level level, String message, Object... parts)
  {
    if (m_Logger.isLoggable(level))
    {
      StringBuilder sb = new StringBuilder(String.valueOf(message));
      if (parts != null)
      {
        for (Object part : parts)
        {
          sb.append(part);
        }
      }
      m_Logger.log(level, sb.toString());
    }
  }

  /** Logs the component's message of this key. */
  public void log(String msgKey, Object... params)
  {
    log(msgKey, null, params);
  }

  public void log(String msgKey, Throwable cause, Object... params)
  {
    Message msg = MessagesImpl.getInstance().getMessage(msgKey);
    Level level = msg == null ? Level.INFO : msg.getLevel();
    if (m_Logger.isLoggable(level))
    {
      String text = MessageFormat.format(ResourceBundle.getBundle(MessageResourceBundle.class.getName()).getString(msgKey),
        params == null ? new Object[0] : params).replaceAll("\\s*\\{\\d+\\}", "");
      m_Logger.log(level, MessagesImpl.getInstance().getPrefix() + "-" + msgKey + ": " + text, cause);
    }
  }
}
