/*
 * Stand-in of the host server core: scheduled jobs, one row of the ScheduledJobs table each
 * (queries IscheduledJob, UscheduledJob, DscheduledJob on dSjName, dSjCategory, dSjInitUser,
 * dSjQueueType), with all their parameters in <AppDataDir>/scheduledjobs/active/<name>.hda.
 */
package zendatra.server.jobs;

import java.io.File;
import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;

public class ScheduledJobStorage
{
  public String getActiveDir()
  {
    return DirectoryLocator.getAppDataDirectory() + "scheduledjobs/active/";
  }

  protected void write(DataBinder binder) throws ServiceException
  {
    FileUtils.checkOrCreateDirectory(getActiveDir(), 3);
    ResourceUtils.serializeDataBinder(getActiveDir(), binder.getLocal("dSjName").toLowerCase() + ".hda", binder,
      true, false);
  }

  public void addTask(DataBinder binder, Workspace ws, ExecutionContext cxt) throws DataException, ServiceException
  {
    ws.execute("IscheduledJob", binder);
    write(binder);
  }

  public void updateTask(DataBinder binder, JobState state, Workspace ws, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    ws.execute("UscheduledJob", binder);
    write(binder);
  }

  public void deleteJob(JobState state, boolean isDeleteHistory, Workspace ws, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    ws.execute("DscheduledJob", state.m_data);
    new File(getActiveDir() + state.m_data.getLocal("dSjName").toLowerCase() + ".hda").delete();
  }

  /** Adds the job unless one of its name is already scheduled. */
  public void checkOrAddTaskWithLock(DataBinder binder, Workspace ws, ExecutionContext cxt, int flags)
    throws DataException, ServiceException
  {
    synchronized (ScheduledJobStorage.class)
    {
      if (!new File(getActiveDir() + binder.getLocal("dSjName").toLowerCase() + ".hda").exists())
      {
        addTask(binder, ws, cxt);
      }
    }
  }

  /** Adds the job unless one of its name is already scheduled. */
  public void checkOrAddTask(DataBinder binder, Workspace ws, ExecutionContext cxt, int flags)
    throws DataException, ServiceException
  {
    checkOrAddTaskWithLock(binder, ws, cxt, flags);
  }
}
