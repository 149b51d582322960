/* Stand-in of the application server's logging: the server log is the java.util.logging logger "weblogic". */
package weblogic.logging;

import java.util.logging.Logger;

public class LoggingHelper
{
  public static Logger getServerLogger()
  {
    return Logger.getLogger("weblogic");
  }
}
