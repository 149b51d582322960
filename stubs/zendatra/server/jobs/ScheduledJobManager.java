/*
 * Stand-in of the host server core: hands out the storage of scheduled jobs, and is the running
 * server's scheduler, which runs the stored jobs when they are due.
 */
package zendatra.server.jobs;

import java.io.File;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.data.DataBinder;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;
import zendatra.server.ServiceManager;
import zendatra.server.UserStorage;

public class ScheduledJobManager
{
  public static ScheduledJobStorage getStorage(Workspace ws)
  {
    return new ScheduledJobStorage();
  }

  /**
   * Runs, one after another, each stored job that is due: not run yet, or its interval (dSjInterval:
   * 30m, 1h, 1d, hourly, daily) past since its last run (dSjLastProcessedTs, stored before it runs).
   * A job runs its class's processJob (sjClassName), else its service (sjCommand) on its values as
   * its user (dSjInitUser); a job without an interval runs once.
   */
  public static void runDueJobs(Workspace ws)
  {
    ScheduledJobStorage storage = getStorage(ws);
    File[] files = new File(storage.getActiveDir()).listFiles((d, name) -> name.endsWith(".hda"));
    for (int i = 0; files != null && i < files.length; i++)
    {
      try
      {
        DataBinder job = new DataBinder();
        ResourceUtils.serializeDataBinder(storage.getActiveDir(), files[i].getName(), job, false, true);
        String interval = job.getLocal("dSjInterval");
        long last = NumberUtils.parseLong(job.getLocal("dSjLastProcessedTs"), 0);
        long now = System.currentTimeMillis();
        if (last > 0 && (interval == null || interval.isEmpty() || now - last < intervalMillis(interval)))
        {
          continue;
        }
        job.putLocal("dSjLastProcessedTs", String.valueOf(now));
        storage.write(job);
        JobState state = new JobState();
        state.m_data = job;
        String cls = job.getLocal("sjClassName");
        Report.info("scheduledjobs", "running the job " + job.getLocal("dSjName"), null);
        if (cls != null && !cls.isEmpty())
        {
          ((ScheduledJobImplementor) Class.forName(cls).getDeclaredConstructor().newInstance())
            .processJob(state, ws, new ExecutionContextAdaptor());
        }
        else
        {
          ServiceManager.executeService(ws, job.getLocal("sjCommand"), job,
            UserStorage.getUserData(job.getLocal("dSjInitUser")));
        }
      }
      catch (Exception e)
      {
        Report.error("scheduledjobs", "the job of " + files[i].getName() + " failed", e);
      }
    }
  }

  /** The interval's milliseconds: a number (1 when none) of minutes (m), hours (h, hourly), days or weeks. */
  static long intervalMillis(String interval)
  {
    long n = NumberUtils.parseLong(interval.replaceAll("\\D", ""), 1);
    String unit = interval.replaceAll("\\d", "");
    return n * (unit.startsWith("m") ? 60000L : unit.startsWith("h") ? 3600000L : unit.startsWith("w") ? 604800000L : 86400000L);
  }
}
