/*
 * Links Report Publisher reports to scheduled jobs. addOrUpdateReportJob, called at checkin,
 * builds a job named from a localized prefix and the report's dDocName, fills it from the report's
 * schedule metadata, and adds or updates it; a job whose report is no longer scheduled is kept but
 * disabled. runScheduledReport does the job's work: it runs the report, then prepares the binder
 * to check the output in as a companion document whose name is the report name with
 * "_ScheduledReport" appended, revising that document when it already exists.
 */
package beltenia;

import commonutils.scheduledjobs.CUScheduledJobUtils;

import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.DataUtils;
import zendatra.server.Service;
import zendatra.shared.UserData;

import java.util.Date;

public class RPScheduleUtils
{
	/***
	 * Routine called from checkin to add a job to the Jobs table
	 * 
	 * @param ws
	 * @param binder
	 * @param service
	 * @throws DataException
	 * @throws ServiceException
	 */
	public static void addOrUpdateReportJob(Workspace ws, DataBinder binder, Service service)
			throws DataException, ServiceException
	{
		String docName = binder.getLocal("dDocName");
		// Lowercased so one report always maps to one job name; a prefix P and dDocName ABC give
		// "p_abc".
		String jobName = LocaleResources.getString("wwRPReportPrefix", null) + "_" + docName;
		jobName = jobName.toLowerCase();

		boolean isJobExists = false;
		DataBinder jobBinder = CUScheduledJobUtils.getJobInfo(ws, jobName);
		if (jobBinder != null)
		{
			isJobExists = true;
		} else
		{
			jobBinder = new DataBinder();
		}

		boolean isScheduled = DataUtils.getBoolean(binder, "xReportIsScheduled", false);
		// Nothing is stored when the report is not scheduled and has no job. An existing job is
		// still updated so that it can be disabled below.
		if (!isScheduled && !isJobExists)
		{
			return;
		}

		boolean isUpdate = DataUtils.getBoolean(binder, "isUpdate", false);
		// On an update, only the latest revision may change the job: if the binder's dID differs
		// from the newest dID for the name, the method returns.
		if (isUpdate)
		{
			ResultSet rset = ws.createResultSet("QdocName", binder);
			DataResultSet docInfoSet = new DataResultSet();
			docInfoSet.copy(rset);
			String curDocID = binder.getLocal("dID");
			String latestDocID = ResultSetUtils.getValue(docInfoSet, "dID");
			if (!curDocID.equals(latestDocID))
			{
				return;
			}
		}

		UserData userData = service.getUserData();
		boolean isRecurring = DataUtils.getBoolean(binder, "xReportIsRecurring", false);
		String interval = binder.getLocal("xReportScheduledInterval");
		String startHour = binder.getLocal("xReportScheduledStartHour");
		String endHour = binder.getLocal("xReportScheduledEndHour");

		jobBinder.putLocal("dSjName", jobName);
		jobBinder.putLocal("dSjCategory", "wwRPReport");
		jobBinder.putLocal("dSjDescription", "wwRPReport");
		jobBinder.putLocal("dSjInitUser", userData.m_name);
		jobBinder.putLocal("sjCommand", "RP_RUN_SCHEDULED_REPORT");
		jobBinder.putLocal("dSjInterval", interval);
		// The creation timestamp is the current time in ODBC format, and the start token and
		// progress are reset on every add or update.
		String beginTime = LocaleResources.m_odbcFormat.format(new Date(), null);
		jobBinder.putLocal("dSjStartToken", "");
		jobBinder.putLocal("dSjCreateTs", beginTime);
		jobBinder.putLocal("dSjState", "I");
		jobBinder.putLocal("dSjProgress", "");
		// dSjType is set only for recurring reports; for a non-recurring report, an existing job
		// keeps whatever type it already had.
		if (isRecurring)
		{
			jobBinder.putLocal("dSjType", "R"); // recurring job type
		}
		jobBinder.putLocal("dSjQueueType", "S");
		jobBinder.putLocal("sjStartHour", startHour);
		jobBinder.putLocal("sjEndHour", endHour);
		jobBinder.putLocal("dSjPriority", "10");
		jobBinder.putLocal("dSjExceptionParent", "");
		// An empty sjDisabled enables the job, and "1" disables it once scheduling has been turned
		// off.
		if (isScheduled)
		{
			jobBinder.putLocal("sjDisabled", "");
		} else
		{
			jobBinder.putLocal("sjDisabled", "1");
		}
		// Read back by runScheduledReport to find the report to run.
		jobBinder.putLocal("sjReportDocName", docName);

		CUScheduledJobUtils.addOrUpdateJob(ws, jobBinder, service);
	}

	/****
	 * Routine to run scheduled reports for this component. The docName of the report to run is
	 * stored in binder under the variable sjReportDocName.
	 * 
	 * @param ws
	 * @param binder
	 * @param service
	 * @throws DataException
	 * @throws ServiceException
	 */
	public static void runScheduledReport(Workspace ws, DataBinder binder, Service service)
			throws DataException, ServiceException
	{
		String reportDocName = binder.getLocal("sjReportDocName");
		binder.putLocal("dDocName", reportDocName);

		// Running the report sub-service leaves the output file path in rpOutputFile.
		service.executeService("RP_RUN_REPORT_ALL_SUB");
		String reportFilePath = binder.getLocal("rpOutputFile");
		String scheduledDocName = reportDocName + "_ScheduledReport";
		binder.putLocal("dDocName", scheduledDocName);

		// check for cached copy of previously scheduled report and checkout
		ResultSet rset = ws.createResultSet("QlatestDocName", binder);
		if (rset != null && !rset.isEmpty())
		{
			String docID = ResultSetUtils.getValue(rset, "dID");
			binder.putLocal("dID", docID);
			service.executeService("INTERNAL_CHECKOUT_SUB");
		} else
		{
			// Use original report to fill in metadata values
			binder.putLocal("dDocName", reportDocName);
			FieldInfo fi = new FieldInfo();
			rset = ws.createResultSet("QdocName", binder);
			for (int i = 0, numFields = rset.getNumFields(); i < numFields; i++)
			{
				String field = rset.getFieldName(i);
				String value = rset.getStringValue(i);
				rset.getIndexFieldInfo(i, fi);
				// skip date fields
				if (fi.m_type != 5)
				{
					binder.putLocal(field, value);
				}
			}
		}
		// dID and all result sets are cleared so the checkin does not reuse the rows looked up
		// above.
		binder.removeLocal("dID");
		binder.m_resultSets.clear();

		String extension = FileUtils.getExtension(reportFilePath);
		// The upload name keeps the output's extension in lower case; an output ending in .PDF is
		// checked in as scheduled_report.pdf.
		binder.putLocal("primaryFile", "scheduled_report." + extension.toLowerCase());
		binder.putLocal("primaryFile:path", reportFilePath);
		binder.putLocal("dDocName", scheduledDocName);
		binder.putLocal("dDocTitle", "Scheduled report for " + reportDocName);

		// These run in this order only after the binder holds the file, name and title set above.
		service.doCode("populateMissingDocumentValues");
		service.doCode("checkSecurity");
		service.doCode("determineCheckin");

	}

	public static Object idcVersionInfo(Object obj)
	{
		return "releaseInfo=dev,releaseRevision=$Rev$"; //$NON-NLS-1$
	}

}
