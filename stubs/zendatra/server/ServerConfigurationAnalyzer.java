/* Stand-in of the host server core: checks of the server configuration; what it finds becomes an alert. */
package zendatra.server;

import zendatra.server.alert.AlertUtils;
import zendatra.util.IdcMessage;

public class ServerConfigurationAnalyzer
{
  public static void addAlert(String id, IdcMessage msg, String url)
  {
    AlertUtils.setAlertSimple(id, String.valueOf(msg), url, 0);
  }
}
