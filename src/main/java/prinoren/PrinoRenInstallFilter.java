/*
 * The component's start: when one of its tasks (PrinoRenTasks) has no scheduled job yet, the
 * tasks' jobs are made (PrinoRenUtils.uaCreateScheduledJobs), each running the service
 * PRINOREN_RUN_SCHEDULED_TASK for its task.
 */
package prinoren;

import commonutils.scheduledjobs.CUScheduledJobUtils;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

public class PrinoRenInstallFilter implements FilterImplementor
{
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
		throws DataException, ServiceException
	{
		DataResultSet taskSet = SharedObjects.getTable("PrinoRenTasks");
		for (taskSet.first(); taskSet.isRowPresent(); taskSet.next())
		{
			String jobName = PrinoRenUtils.getTaskJobName(ResultSetUtils.getValue(taskSet, "uaTaskName"));
			if (CUScheduledJobUtils.getJobInfo(ws, jobName) == null)
			{
				PrinoRenUtils.uaCreateScheduledJobs(ws, binder, cxt);
				break;
			}
		}
		return CONTINUE;
	}
}
