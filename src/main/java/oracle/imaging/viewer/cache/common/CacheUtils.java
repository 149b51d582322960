/*
 * The viewer cache's logger and its logging of bundle messages.
 */
package oracle.imaging.viewer.cache.common;

import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CacheUtils
{
  public static final String LOGGER_NAME = "oracle.imaging.viewer.cache";

  public static Logger createLogger()
  {
    return Logger.getLogger(LOGGER_NAME);
  }

  /** Logs the message of the rendering bundle's key, as the class's method, with the exception. */
  public static void logBundleMessage(Level level, Class<?> source, String method, String key, Throwable e)
  {
    createLogger().logp(level, source.getName(), method,
      ResourceBundle.getBundle("oracle.imaging.resources.RenderingStringValues").getString(key), e);
  }
}
