/* Stand-in of the host server core: the general server start, which is the host's start. */
package zendatra.server;

import java.io.File;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.host.Host;

public class IdcServerManager
{
  /** Starts the host in -Dhost.dir (default ./host-data): components, database, start-up filters. */
  public void init() throws DataException, ServiceException
  {
    Host.start(new File(System.getProperty("host.dir", "host-data")));
  }

  /** Stops the server: the objects registered to stop are stopped. */
  public void serviceStop()
  {
    zendatra.common.SystemUtils.stopServer();
  }
}
