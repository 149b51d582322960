/*
 * The service a task's scheduled job runs (PRINOREN_RUN_SCHEDULED_TASK, uaTaskName naming the
 * task): the task runs on a PrinoRenTaskThread with the service PrinoRenTasks gives it
 * (uaTaskServiceName), from the last run date of its job (sjLastRunDateTs, empty before the first
 * run) to now; on success the thread moves the job's last run date to that end.
 */
package prinoren;

import commonutils.scheduledjobs.CUScheduledJobUtils;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;

import java.util.Date;

public class PrinoRenServiceHandler extends ServiceHandler
{
	public void runScheduledTask() throws DataException, ServiceException
	{
		String taskName = m_binder.get("uaTaskName");
		DataResultSet taskSet = SharedObjects.getTable("PrinoRenTasks");
		String taskServiceName;
		synchronized (taskSet)
		{
			if (taskSet.findRow(ResultSetUtils.getIndexMustExist(taskSet, "uaTaskName"), taskName) == null)
			{
				throw new ServiceException("!csPrinoRenTaskNotFound," + taskName);
			}
			taskServiceName = ResultSetUtils.getValue(taskSet, "uaTaskServiceName");
		}
		DataBinder jobBinder = CUScheduledJobUtils.getJobInfo(m_workspace, PrinoRenUtils.getTaskJobName(taskName));
		String lastRunDate = (jobBinder == null) ? null : jobBinder.getLocal("sjLastRunDateTs");

		PrinoRenTaskThread taskThread = new PrinoRenTaskThread();
		taskThread.m_taskName = taskName;
		taskThread.m_taskServiceName = taskServiceName;
		taskThread.m_startDateStr = (lastRunDate == null) ? "" : lastRunDate;
		taskThread.m_endDateStr = LocaleUtils.formatODBC(new Date());
		taskThread.m_workspace = m_workspace;
		taskThread.start();
		try
		{
			taskThread.join();
		}
		catch (InterruptedException e)
		{
			throw new ServiceException(e, "!csPrinoRenTaskInterrupted," + taskName);
		}
		m_binder.putLocal("uaStartDate", taskThread.m_startDateStr);
		m_binder.putLocal("uaEndDate", taskThread.m_endDateStr);
		m_binder.putLocal("uaIsFinished", String.valueOf(taskThread.m_isFinished));
		m_binder.putLocal("uaUpdateLastRunDate", String.valueOf(taskThread.m_updateLastRunDate));
	}
}
