/*
 * The viewer's log.
 */
package oracle.imaging.viewer.common;

import java.util.logging.Logger;

public class ViewerLogger
{
  /**
   * One shared instance, made when the class loads, wraps the JDK logger "oracle.imaging.viewer";
   * fine and warning pass messages straight to it.
   */
  private static final ViewerLogger instance = new ViewerLogger();

  private final Logger logger = Logger.getLogger("oracle.imaging.viewer");

  public static ViewerLogger getLogger()
  {
    return instance;
  }

  public void fine(String message)
  {
    logger.fine(message);
  }

  public void warning(String message)
  {
    logger.warning(message);
  }
}
