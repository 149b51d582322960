/* Stand-in of the environment-move (test to production) framework that loads and calls the plug-in: starts the domain's managed servers; this stand-in commands no machine and only records which servers it was asked to start. */
package oracle.as.t2p.sdk.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ServerStartUtility
{
  static final Set<String> s_started = ConcurrentHashMap.newKeySet();

  public static boolean isManagedServerUp(String server)
  {
    return s_started.contains(server);
  }

  public static void startManagedServer(String server)
  {
    s_started.add(server);
  }
}
