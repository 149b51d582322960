/* Stand-in of the environment-move (test to production) framework that loads and calls the plug-in: the framework's log of the plug-ins, written to standard error. */
package oracle.as.t2p.sdk.util;

public class T2PPluginLogger
{
  static final T2PPluginLogger s_logger = new T2PPluginLogger();

  public static T2PPluginLogger getPluginLogger()
  {
    return s_logger;
  }

  void write(String level, String message, String componentType)
  {
    System.err.println("[" + level + "] [" + componentType + "] " + message);
  }

  public void logInfo(String message, String componentType)
  {
    write("INFO", message, componentType);
  }

  public void logTrace(String message, String componentType)
  {
    write("TRACE", message, componentType);
  }

  public void logSevere(String message, String componentType)
  {
    write("SEVERE", message, componentType);
  }

  public void logErrorCauseAction(String error, String cause, String action, String componentType)
  {
    write("SEVERE", error + " Cause: " + cause + " Action: " + action, componentType);
  }
}
