/* Stand-in of the host server core: hands out the storage of scheduled jobs. */
package zendatra.server.jobs;

import zendatra.data.Workspace;

public class ScheduledJobManager
{
  public static ScheduledJobStorage getStorage(Workspace ws)
  {
    return new ScheduledJobStorage();
  }
}
