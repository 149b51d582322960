/*
 * Runs one PrinoRen task on its own thread in two phases. First it creates and reserves a per-task
 * directory under the app data directory. It then fills a binder with the task name, the date
 * range and a duration read from the task's scheduled job, and runs the task service. After
 * releasing the directory it logs the outcome and, only on success, moves the job's last run date
 * to m_endDateStr. Callers must set the public fields before start() and read m_isFinished and
 * m_updateLastRunDate afterwards.
 */
package prinoren;

import commonutils.scheduledjobs.CUScheduledJobUtils;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.NumberUtils;
import zendatra.data.DataBinder;
import zendatra.data.Workspace;
import zendatra.server.DirectoryLocator;
import zendatra.shared.SharedObjects;

import java.io.File;

/**
 * This is the thread used to execute an PrinoRen task.
 */
public class PrinoRenTaskThread	extends	Thread
{
	/**
	 * Name of the PrinoRen task to execute.
	 */
	public String m_taskName;

	/**
	 * Name of the PrinoRen task service to execute.
	 */
	public String m_taskServiceName;

	/**
	 * Start date from which the task will get the items to process.
	 */
	public String m_startDateStr;

	/**
	 * End date until which the task will get the items to process.
	 */
	public String m_endDateStr;

	/**
	 * This is used to indicate that the last run date of the task's scheduled
	 * job has been set to the end date. This is set to true once the task
	 * completes successfully and the job has been updated.
	 */
	public boolean m_updateLastRunDate;

	/**
	 * Workspace that can be used by tasks.
	 */
	public Workspace m_workspace;

	/**
	 * This flag is used to indicate that the PrinoRen task has finished.
	 */
	public boolean m_isFinished;

	/**
	 * Constructor
	 */
	public PrinoRenTaskThread()
	{
		m_taskName = null;
		m_taskServiceName = null;
		m_startDateStr = null;
		m_endDateStr = null;
		m_updateLastRunDate = false;
		m_workspace = null;
		m_isFinished = false;
	}

	/**
	 * This is where the actual processing for the task happens. The task service
	 * is executed and afterwards the execution is logged and the scheduled job
	 * is updated.
	 */
	public void run()
	{
		// Built outside the try so the finally block can release the same path; the task name is
		// lowercased, so "Retention" and "retention" share one directory.
		String taskDir = DirectoryLocator.getAppDataDirectory() + "prinoren/";
		taskDir += "tasks/" + m_taskName.toLowerCase() + "/";
		boolean isError = false;
		String errorMessage = null;
		ExecutionContext cxt = null;
		try
		{
			File file = new File(taskDir);
			if (!file.exists())
			{
				// Create the task directory
				FileUtils.checkOrCreateDirectoryPrepareForLocks(taskDir, 3, true);
			}
			// The directory stays reserved while the service runs and is released in the finally
			// block on every outcome of the first phase.
			FileUtils.reserveDirectory(taskDir);
			DataBinder binder = new DataBinder(SharedObjects.getSecureEnvironment());
			binder.putLocal("uaTaskName", m_taskName);
			binder.putLocal("uaStartDate", m_startDateStr);
			binder.putLocal("uaEndDate", m_endDateStr);

			// Determine the duration of the job so that the service knows how long
			// it has to process items.
			String jobDuration = "2";
			try
			{
				String jobName = PrinoRenUtils.getTaskJobName(m_taskName);
				DataBinder jobBinder = CUScheduledJobUtils.getJobInfo(m_workspace, jobName);
				if (jobBinder != null)
				{
					String jobStartHour = jobBinder.getLocal("sjStartHour");
					String jobEndHour = jobBinder.getLocal("sjEndHour");
					// Duration is end hour minus start hour, with 2 and 0 when they are missing;
					// for jobs made by uaCreateScheduledJobs a daily job gives 2 - 0 = 2 and an
					// hourly one gives 24 - 0 = 24.
					int jobDurationInt = NumberUtils.parseInteger(jobEndHour, 2) -
									  NumberUtils.parseInteger(jobStartHour, 0);
					jobDuration = jobDurationInt + "";
				}
			}
			catch (Exception ignore)
			{
				// Ok to ignore. The duration stays at the default of 2.
			}

			binder.putLocal("jobDuration", jobDuration);

			// Execute the task service
			cxt = PrinoRenUtils.executeService(m_taskServiceName, m_workspace, binder, null);
		}
		catch (Exception e)
		{
			// Any failure here, including directory or binder setup, marks the run as an error;
			// the log entry is still written below, and cxt stays null if the service never ran.
			isError = true;
			errorMessage = PrinoRenUtils.getExceptionMessage(e);
		}
		finally
		{
			FileUtils.releaseDirectory(taskDir);
		}

		// Failures in logging or in the job update are swallowed, so m_updateLastRunDate stays
		// false whenever the job could not be updated.
		try
		{
			// Add this task execution to the log.
			PrinoRenLogUtils.addTaskLog(m_taskName, m_startDateStr, m_endDateStr,
										isError, errorMessage, cxt);

			if (!isError)
			{
				// The task has completed successfully. So we need to set the last
				// run date of its job to the end date. The next "run" of this task
				// should start from the end date.
				String jobName = PrinoRenUtils.getTaskJobName(m_taskName);
				DataBinder jobBinder = CUScheduledJobUtils.getJobInfo(m_workspace, jobName);
				if (jobBinder != null)
				{
					// Moving the last run date to the end date makes the next run's range begin
					// where this one stopped.
					jobBinder.putLocal("sjLastRunDateTs", m_endDateStr);
					CUScheduledJobUtils.addOrUpdateJob(m_workspace, jobBinder, cxt);
					m_updateLastRunDate = true;
				}
			}
		}
		catch (Exception ignore)
		{
			// Ok to ignore exception.
		}

		// Indicate that the task has finished.
		m_isFinished = true;
	}

	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 145852 $";
	}
}
