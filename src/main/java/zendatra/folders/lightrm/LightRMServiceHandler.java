/*
 * Handles the LightRM service actions for scheduled jobs, retention folders and job dialogs, all
 * reading and writing the shared request binder m_binder. Job definitions come from the shared
 * LightRMScheduledJobs table, and fiscal jobs are dropped when RM is not installed; stored job
 * settings are merged in for display or overwritten from request fields and saved through the
 * scheduled-job storage. The retention actions walk folder rows, put query parameters into the
 * binder, and then delete or checksum-validate the matching revisions through sub-services. The
 * job-state and propagation actions refuse certain operations for LightRM jobs and retention
 * folders, then pass the call on to the default code.
 */
package zendatra.folders.lightrm;

import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.folders.BaseFolders;
import zendatra.folders.FoldersServiceUtils;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.server.jobs.ScheduledJobManager;
import zendatra.server.jobs.ScheduledJobStorage;
import zendatra.shared.DocFieldUtils;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

/**
 * The LightRMServiceHandler class contains methods that are associated with services to control
 * the processing of external scheduled jobs provided on behalf of the LightRM component.
 */
public class LightRMServiceHandler extends ServiceHandler
{
	/**
	 * Method: init()
	 *
	 * Description:
	 * Initializes the class.  This method is called before other methods in this class are executed.
	 *
	 * @param   service    The current executing Service object to use for this service.
	 * @throws  ServiceException    If a service handler error occurs
	 * @throws  DataException       If an error occurred in the data conversion.
	 */
	@Override
    public void init (Service service) throws ServiceException, DataException
	{
		// The base initialization must run first, because setFieldTypes works on the m_binder
		// field that it prepares.
		super.init(service);
		// Registers the document field types on the binder before any other method in the handler
		// uses the binder's values.
		DocFieldUtils.setFieldTypes(m_binder);
	}

	// =========================================================================================
	// Method: retrieveJobInfo
	// Description:
	// Retrieve the information about the job.
	//
	// LightRM jobs are redirected to the LightRM scheduled jobs page; other jobs use the
	// default handling.
	// =========================================================================================
	public void retrieveJobInfo ()
		throws DataException, ServiceException
	{
		String methodName = "retrieveJobInfo";

		// The job name comes from the request; only names that LightRMUtils recognises get the
		// redirect below.
		String jobName = m_binder.getLocal("dSjName");
		if (LightRMUtils.isLightRMJob(jobName)) {
			// LightRM jobs have no detail page of their own, so the response is sent to the
			// LightRM scheduled jobs listing instead.
			String redirectParams = "IdcService=LIGHTRM_GET_SCHEDULED_JOBS";
			m_binder.putLocal("RedirectParams", redirectParams);
			// Returning here skips the default job-info code entirely for LightRM jobs.
			return;
		}

		// Non-LightRM jobs go on to the default handling of the same method name.
		m_service.doCodeEx(methodName, this);
	}

	public void changeJobState ()
		throws DataException, ServiceException
	{
		String methodName = "changeJobState";
		String jobName = m_binder.getLocal("dSjName");
		if (LightRMUtils.isLightRMJob(jobName)) {
			// Only the cancel and delete states are refused for LightRM jobs; any other requested
			// state falls through to the default code.
			String state = m_binder.getLocal("sjState");
			if (state.equals("cancel")) {
				IdcMessage message = new IdcMessage("csLRMCannotCancelScheduledJob", new Object[0]);
				m_service.createServiceException(message);
			}
			else if (state.equals("delete")) {
				IdcMessage message = new IdcMessage("csLRMCannotDeleteScheduledJob", new Object[0]);
				m_service.createServiceException(message);
			}
		}
		// This runs for LightRM jobs whose state is not cancel or delete, and for every other job.
		m_service.doCodeEx(methodName, this);
	}

	/**
	 * Method: lrmGetScheduledJobs
	 *
	 * Description:
	 * Get the information about the existing scheduled jobs, which are being used by LightRM.
	 *
	 * @throws  ServiceException    If a service handler error occurs
	 * @throws  DataException       If an error occurred in the data conversion.
	 */
	public void lrmGetScheduledJobs() throws DataException, ServiceException
	{
		// Makes sure the LightRM jobs are registered before the shared table is read below.
		LightRMUtils.addScheduledJobs(m_workspace, m_binder, m_service);

		DataResultSet sharedJobSet = SharedObjects.getTable("LightRMScheduledJobs");
		// Builds a new result set with the shared table's columns, so that filtered and merged
		// rows can be returned without touching the shared table's rows.
		DataResultSet jobSet = new DataResultSet();
		jobSet.copyFieldInfo(sharedJobSet);

		boolean isRMInstalled = LightRMUtils.isRMInstalled();
		synchronized (sharedJobSet) {
		for (sharedJobSet.first(); sharedJobSet.isRowPresent(); sharedJobSet.next()) {
			// Don't add a fiscal scheduled job if RM is not installed!
			boolean isFiscal = false;
			// Every row passes when RM is installed; otherwise only rows whose lrmSjIsFiscal flag
			// is false (the default when the flag is absent) are listed.
			if (isRMInstalled ||
					!(isFiscal = LightRMUtils.getResultSetBooleanValue(sharedJobSet, "lrmSjIsFiscal", false)))
			{
				// Retrieve the job information and update the row to be inserted in the resultset
				String jobName = ResultSetUtils.getValue(sharedJobSet, "lrmSjName");
				DataBinder jobBinder = LightRMUtils.getJobInfo(m_workspace, jobName);
				// A job with no stored information still gets a row, using only the shared table's
				// definition.
				if (jobBinder == null)
				{
					jobBinder = new DataBinder();
				}
				// The stored name and caption are removed so that the merge below keeps the shared
				// table's values for these columns.
				jobBinder.removeLocal("lrmSjName");
				jobBinder.removeLocal("lrmSjCaption");
				boolean isPeriod = LightRMUtils.getResultSetBooleanValue(sharedJobSet, "lrmSjIsPeriod", false);
				// Period jobs take their interval type from the shared definition, so any stored
				// value is dropped before merging.
				if (isPeriod)
					jobBinder.removeLocal("lrmSjIntervalType");

				Properties jobProps = sharedJobSet.getCurrentRowProps();
				Properties updatedJobProps = jobBinder.getLocalData();
				// Overlays the remaining stored settings, such as start month or hours, onto the
				// row's definition values.
				DataBinder.mergeHashTables(jobProps, updatedJobProps);

				// Then add the row
				LightRMUtils.addResultSetRow(jobSet, jobProps);
			}
		}
		}

		// The merged listing replaces the shared table's name in the response only, under the same
		// result set name.
		m_binder.addResultSet("LightRMScheduledJobs", jobSet);
	}

	/**
	 * Method: lrmGetCalendarMonths
	 *
	 * Description:
	 * Build a resultset containing the names of the months in long format.
	 *
	 * @throws  ServiceException    If a service handler error occurs
	 * @throws  DataException       If an error occurred in the data conversion.
	 */
	public void lrmGetCalendarMonths() throws DataException, ServiceException
	{
		// Reads the locale's long month names as one delimited string, so the list follows the
		// user's locale.
		String monthListStr = LocaleResources.getString("syLongMonthNames", m_service);
		// Splits the string on commas, with '^' passed as the escape character; each element
		// becomes one month name.
		Vector<String> monthList = StringUtils.parseArrayEx(monthListStr, ',', '^', true);
		int numMonths = monthList.size();
		// One row per month in the single column dMonth, in the order the locale string gives
		// them.
		DataResultSet drset = new DataResultSet(new String[] {"dMonth"});
		for (int i = 0; i < numMonths; i++)
		{
			String month = monthList.elementAt(i);
			Vector<String> row = new Vector<String>();
			row.addElement(month);
			drset.addRow(row);
		}
		m_binder.addResultSet("CalendarMonths", drset);
	}

	/**
	 * Method: lrmUpdateScheduledJobs
	 *
	 * Description:
	 * Update the modified scheduled jobs.
	 *
	 * @throws  ServiceException    If a service handler error occurs
	 * @throws  DataException       If an error occurred in the data conversion.
	 */
	public void lrmUpdateScheduledJobs() throws DataException, ServiceException
	{
		boolean isRMInstalled = LightRMUtils.isRMInstalled();
		// Works on the shared table's rows directly, applying the same fiscal filter as the
		// listing so hidden fiscal jobs are never changed.
		DataResultSet jobSet = SharedObjects.getTable("LightRMScheduledJobs");
		synchronized (jobSet) {
		for (jobSet.first(); jobSet.isRowPresent(); jobSet.next()) {

			// Don't update a fiscal scheduled job if RM is not installed!
			boolean isFiscal = false;
			if (isRMInstalled ||
					!(isFiscal = LightRMUtils.getResultSetBooleanValue(jobSet, "lrmSjIsFiscal", false)))
			{
				String jobName = ResultSetUtils.getValue(jobSet, "lrmSjName");
				String jobCaption = ResultSetUtils.getValue(jobSet, "lrmSjCaption");
				// The caption is resolved to locale text so that validation messages can name the
				// job in readable form.
				jobCaption = LocaleResources.getString(jobCaption, m_service);

				DataBinder jobBinder = LightRMUtils.getJobInfo(m_workspace, jobName);

				// If no job information was found, the job doesn't exist.
				if (jobBinder == null)
				{
					// A missing job is only reported to standard output; the loop goes on to the
					// next job.
					System.out.println("LightRM:  The scheduled job '" + jobName + "' does not exist.");
				}
				else {

					// Request fields carry the job name as a prefix: for a job named Foo the start
					// month arrives as Foo_lrmSjStartMonth. A field that is absent leaves the
					// stored value as it is.
					String startMonth = m_binder.getLocal(jobName + "_lrmSjStartMonth");
					if (startMonth != null)
					{
						// Each value is validated before it is copied into the job binder; the
						// job's caption is passed in for the message.
						LightRMUtils.validateMonth(startMonth, jobCaption, m_service);
						jobBinder.putLocal("lrmSjStartMonth", startMonth);
					}

					String startMonthDay = m_binder.getLocal(jobName + "_lrmSjStartMonthDay");
					if (startMonthDay != null)
					{
						LightRMUtils.validateMonthDay(startMonthDay, jobCaption, m_service);
						jobBinder.putLocal("lrmSjStartMonthDay", startMonthDay);
					}

					boolean isPeriod = LightRMUtils.getResultSetBooleanValue(jobSet, "lrmSjIsPeriod", false);
					// Interval and interval type are taken from the request only for jobs that are
					// not period jobs; period jobs keep their stored values for both.
					if (!isPeriod)
					{
						String interval = m_binder.getLocal(jobName + "_lrmSjInterval");
						if (interval != null)
						{
							LightRMUtils.validateInterval(interval, jobCaption, m_service);
							jobBinder.putLocal("lrmSjInterval", interval);
						}

						String intervalType = m_binder.getLocal(jobName + "_lrmSjIntervalType");
						if (intervalType != null)
						{
							LightRMUtils.validateIntervalType(intervalType, jobCaption, m_service);
							jobBinder.putLocal("lrmSjIntervalType", intervalType);
						}
					}

					String startHour = m_binder.getLocal(jobName + "_lrmSjStartHour");
					if (startHour != null)
					{
						LightRMUtils.validateHour(startHour, jobCaption, m_service);
						jobBinder.putLocal("lrmSjStartHour", startHour);
					}

					// The end hour uses the same hour validation as the start hour.
					String endHour = m_binder.getLocal(jobName + "_lrmSjEndHour");
					if (endHour != null)
					{
						LightRMUtils.validateHour(endHour, jobCaption, m_service);
						jobBinder.putLocal("lrmSjEndHour", endHour);
					}

					ScheduledJobStorage jobStorage = ScheduledJobManager.getStorage(m_workspace);
					// Each job is written back on its own, so jobs earlier in the loop are already
					// saved when a later job is processed.
					jobStorage.updateTask(jobBinder, null, m_workspace, m_service);
				}
			}
		}
		}
	}


	/**
	 * Method: lrmGetScheduledJobInfo
	 *
	 * Description:
	 * Get the information about the requested scheduled job.
	 *
	 * @throws  ServiceException    If a service handler error occurs
	 * @throws  DataException       If an error occurred in the data conversion.
	 */
	public void lrmGetScheduledJobInfo() throws DataException, ServiceException
	{
		String jobName = m_binder.getLocal("dSjName");
		// Both a missing and an empty job name are rejected before the lookup.
		if (jobName == null || jobName.length() == 0)
		{
			IdcMessage message = new IdcMessage("csLRMScheduledJobNameMissing", new Object[0]);
			m_service.createServiceException(message);
		}

		DataResultSet jobSet = SharedObjects.getTable("LightRMScheduledJobs");
		int nameIndex = ResultSetUtils.getIndexMustExist(jobSet, "lrmSjName");
		synchronized (jobSet) {
		// findRow also moves the table's current row to the match, and getCurrentRowProps below
		// depends on that position.
		if (jobSet.findRow(nameIndex, jobName) == null)
		{
			IdcMessage message = new IdcMessage("csLRMScheduledJobNotExists", new Object[] {jobName});
			m_service.createServiceException(message);
		}
		Properties jobProps = jobSet.getCurrentRowProps();
		// Copies the job's definition columns into the request's local data so the page can show
		// them.
		DataBinder.mergeHashTables(m_binder.m_localData, jobProps);
		}
	}

	/**
	 * Method: lrmRunScheduledJob
	 *
	 * Description:
	 * Run the requested scheduled job.
	 *
	 * @throws  ServiceException    If a service handler error occurs
	 * @throws  DataException       If an error occurred in the data conversion.
	 */
	public void lrmRunScheduledJob() throws DataException, ServiceException
	{
		// All the run and retention actions do nothing while the feature is disabled.
		if(!LightRMUtils.isFeatureEnabled())
			return;

		// The job runs on a separate thread that shares this request's binder and workspace, so
		// the service returns without waiting for the job to finish.
		LightRMJobThread thread = new LightRMJobThread();
		thread.m_binder = m_binder;
		thread.m_workspace = m_workspace;
		thread.start();
	}

	/**
	 * Method: lrmRunRetentionRevisions
	 *
	 * Description:
	 * Run content items retention based on the number of revisions.
	 *
	 * @throws  ServiceException    If a service handler error occurs
	 * @throws  DataException       If an error occurred in the data conversion.
	 */
	public void lrmRunRetentionRevisions() throws DataException, ServiceException
	{
		if(!LightRMUtils.isFeatureEnabled())
			return;

		// Selects the retention folders that have a revision-count rule; with no rows there is
		// nothing to do.
		ResultSet rset = m_workspace.createResultSet("QqflRetentionByNumRevisions", null);
		if (!rset.isRowPresent()) {
			return;
		}

		// Copy the data to another resultset
		DataResultSet folderSet = new DataResultSet();
		// Copies the folder rows into memory so they stay available while the loop runs further
		// queries and sub-services on the same workspace.
		folderSet.copy(rset);

		// Get the fiscal periods definition
		DataResultSet periodSet = LightRMUtils.getPeriods(m_workspace);

		for (folderSet.first(); folderSet.isRowPresent(); folderSet.next()) {

			// Get the query text and format with pattern and values
			String folderQueryText = ResultSetUtils.getValue(folderSet, "fQueryText");
			// Folders with a blank query text are skipped, because they give no way to select
			// documents.
			if (folderQueryText.trim().length() == 0)
				continue;

			// The folder's query text is formatted against the binder, and the revision query
			// reads it back through folderQueryText.
			folderQueryText = LightRMUtils.formatQueryText(folderQueryText, m_binder, m_service);
			m_binder.putLocal("folderQueryText", folderQueryText);

			int numRevisions = LightRMUtils.getResultSetIntValue(folderSet, "fNumRevisions", 0);
			// A revision count of zero or less, including a missing value, turns off revision
			// retention for this folder.
			if (numRevisions > 0)
			{

				m_binder.putLocal("fNumRevisions", ""+numRevisions);

				// The age flag is reset for every folder so that a previous folder's age date does
				// not carry over; it is set to 1 only when an age date is computed.
				m_binder.putLocal("isRetentionAge", "");
				int ageInterval = LightRMUtils.getResultSetIntValue(folderSet, "fAgeInterval", 0);
				String agePeriodUnits = ResultSetUtils.getValue(folderSet, "fAgePeriodUnits");

				Date retentionAgeDate = LightRMUtils.calculateRetentionAgeDate(ageInterval, agePeriodUnits, periodSet);
				if (retentionAgeDate != null)
				{
					String retentionAgeDateStr = LocaleResources.m_odbcFormat.format(retentionAgeDate);
					m_binder.putLocal("dCreateDate", retentionAgeDateStr);
					m_binder.putLocal("isRetentionAge", "1");
				}

				// The persistent result set keeps the connection open during iteration, so the
				// finally block below must release it even if the loop fails.
				ResultSet docInfoSet = m_service.createPersistResultSetFromDataSource(m_workspace, "QrevisionsByLightRMRetentionRevisions");
				try {
					for (docInfoSet.first(); docInfoSet.isRowPresent(); docInfoSet.next()) {

						String docCategoryID = ResultSetUtils.getValue(docInfoSet, "xCategoryID");
						String docFolderID = ResultSetUtils.getValue(docInfoSet, "xFolderID");

						// Only revisions with an empty category ID and an empty folder ID are
						// deleted.
						if ((docCategoryID == null) || (docCategoryID.length() <= 0)) {

							if ((docFolderID == null) || (docFolderID.length() <= 0)) {

								String docID = ResultSetUtils.getValue(docInfoSet, "dID");

								try {
									// Revision fields left by the previous deletion are cleared
									// before dID is set, so each DELETE_REV_EX call sees only the
									// current revision's ID.
									LightRMUtils.removeRevisionFields(m_workspace, m_binder);
									m_binder.putLocal("dID", docID);

									LightRMUtils.executeService(m_workspace, "DELETE_REV_EX", m_binder);
								}
								catch (Exception e) {
									// A failed deletion is printed and skipped, so one bad item
									// does not stop the rest of the run.
									System.out.println("Error occurred deleting content item.");
								}
							}
						}
					}
				}
				finally {
					m_workspace.releaseConnection();
				}
			}
		}
	}

	/**
	 * Method: lrmRunRetentionAge
	 *
	 * Description:
	 * Run retention of content items based on age.
	 *
	 * @throws  ServiceException    If a service handler error occurs
	 * @throws  DataException       If an error occurred in the data conversion.
	 */
	public void lrmRunRetentionAge() throws DataException, ServiceException
	{
		if(!LightRMUtils.isFeatureEnabled())
			return;

		// The job supplies its interval type; without one the age run does nothing.
		String intervalType = m_binder.getLocal("lrmSjIntervalType");
		if (intervalType == null) {
			return;
		}

		// Run ages interval type retention
		m_binder.putLocal("fAgeIntervalType", intervalType);
		// Only folders whose age interval type matches the running job's interval type are
		// returned.
		ResultSet rset = m_workspace.createResultSet("QqflRetentionByAgeIntervalType", m_binder);

		if (!rset.isRowPresent()) {
			return;
		}

		// Copy the data to another resultset
		DataResultSet folderSet = new DataResultSet();
		folderSet.copy(rset);

		// Get the fiscal periods definition
		DataResultSet periodSet = LightRMUtils.getPeriods(m_workspace);

		for (folderSet.first(); folderSet.isRowPresent(); folderSet.next()) {

			// Get the query text and format with pattern and values
			String folderQueryText = ResultSetUtils.getValue(folderSet, "fQueryText");
			if (folderQueryText.trim().length() == 0)
				continue;

			folderQueryText = LightRMUtils.formatQueryText(folderQueryText, m_binder, m_service);
			m_binder.putLocal("folderQueryText", folderQueryText);

			int interval = LightRMUtils.getResultSetIntValue(folderSet, "fAgeInterval", 0);
			// A folder with an age interval of zero or less is skipped; otherwise its age date
			// becomes the dCreateDate query parameter.
			if (interval > 0)
			{
				// Format retention age date field to date based on age value
				String periodUnits = ResultSetUtils.getValue(folderSet, "fAgePeriodUnits");
				Date createDate = LightRMUtils.calculateRetentionAgeDate(interval, periodUnits, periodSet);

				String createDateStr = LocaleResources.m_odbcFormat.format(createDate);
				m_binder.putLocal("dCreateDate", createDateStr);

				// fNumRevisions is cleared for every folder and set again only when the folder
				// defines a positive count, so a previous folder's value is never reused.
				m_binder.putLocal("fNumRevisions", "");
				int numRevisions = LightRMUtils.getResultSetIntValue(folderSet, "fNumRevisions", 0);
				if (numRevisions > 0)
				{
					m_binder.putLocal("fNumRevisions", ""+numRevisions);
				}

				ResultSet docInfoSet = m_service.createPersistResultSetFromDataSource(m_workspace, "QrevisionsByLightRMRetentionAge");
				try {
					for (docInfoSet.first(); docInfoSet.isRowPresent(); docInfoSet.next()) {

						String docCategoryID = ResultSetUtils.getValue(docInfoSet, "xCategoryID");
						String docFolderID = ResultSetUtils.getValue(docInfoSet, "xFolderID");

						// The same empty-category and empty-folder rule as in the revision-count
						// run decides which revisions are deleted.
						if ((docCategoryID == null) || (docCategoryID.length() <= 0)) {

							if ((docFolderID == null) || (docFolderID.length() <= 0)) {

								String docID = ResultSetUtils.getValue(docInfoSet, "dID");

								try {
									LightRMUtils.removeRevisionFields(m_workspace, m_binder);
									m_binder.putLocal("dID", docID);

									LightRMUtils.executeService(m_workspace, "DELETE_REV_EX", m_binder);
								}
								catch (Exception e) {
									System.out.println("Error occurred deleting content item.");
								}
							}
						}
					}
				}
				finally {
					m_workspace.releaseConnection();
				}
			}
		}
	}

	/**
	 * Method: lrmRunRetentionChecksumValidation
	 *
	 * Description:
	 * Run the checksum validation for content items in the defined retention folders.
	 *
	 * @throws  ServiceException    If a service handler error occurs
	 * @throws  DataException       If an error occurred in the data conversion.
	 */
	public void lrmRunRetentionChecksumValidation() throws DataException, ServiceException
	{
		if(!LightRMUtils.isFeatureEnabled())
			return;

		// The job's interval type picks the folders whose checksum schedule matches it.
		String intervalType = m_binder.getLocal("lrmSjIntervalType");
		if (intervalType == null) {
			return;
		}

		// Run checksum interval type retention
		m_binder.putLocal("fChecksumIntervalType", intervalType);
		ResultSet rset = m_workspace.createResultSet("QqflRetentionByChecksumIntervalType", m_binder);

		if (!rset.isRowPresent()) {
			return;
		}

		// Copy the data to another resultset
		DataResultSet folderSet = new DataResultSet();
		folderSet.copy(rset);

		// Get the fiscal periods definition
		DataResultSet periodSet = LightRMUtils.getPeriods(m_workspace);

		for (folderSet.first(); folderSet.isRowPresent(); folderSet.next()) {

			// Get the query text and format with pattern and values
			String folderQueryText = ResultSetUtils.getValue(folderSet, "fQueryText");
			if (folderQueryText.trim().length() == 0)
				continue;

			folderQueryText = LightRMUtils.formatQueryText(folderQueryText, m_binder, m_service);
			m_binder.putLocal("folderQueryText", folderQueryText);

			// Folders with a checksum interval of zero or less are not validated.
			int interval = LightRMUtils.getResultSetIntValue(folderSet, "fChecksumInterval", 0);
			if (interval > 0)
			{
				// Get the checksum validation due date and its last run date to determine
				// if we should proceed with the checksum validation...
				String periodUnits = ResultSetUtils.getValue(folderSet, "fChecksumPeriodUnits");
				// The date computed from the checksum interval acts as the due line; the folder is
				// validated only if its last run is not after this date.
				Date checksumValidationDueDate = LightRMUtils.calculateRetentionAgeDate(interval, periodUnits, periodSet);

				// With no recorded last run, the date starts at the Java epoch, which is before
				// any due date, so a folder that has never been checked is always validated.
				Date checksumValidationLastRunDate = new Date((long) 0);
				String checksumValidationLastRunDateStr = ResultSetUtils.getValue(folderSet, "fChecksumLastRunDate");
				if ((checksumValidationLastRunDateStr != null) && (!checksumValidationLastRunDateStr.isEmpty())) {
					checksumValidationLastRunDate = LocaleResources.parseDate(checksumValidationLastRunDateStr, m_service);
				}

				// For example, if the last run falls later than the computed due date, the
				// interval has not yet passed and the folder is skipped.
				if (checksumValidationLastRunDate.after(checksumValidationDueDate)) {
					continue;
				}

				m_binder.putLocal("fNumRevisions", "");
				int numRevisions = LightRMUtils.getResultSetIntValue(folderSet, "fNumRevisions", 0);
				if (numRevisions > 0)
				{
					m_binder.putLocal("fNumRevisions", ""+numRevisions);
				}

				// The age filter is set up as in the revision-count run, so validation can be
				// limited to revisions past the folder's retention age.
				m_binder.putLocal("isRetentionAge", "");
				int ageInterval = LightRMUtils.getResultSetIntValue(folderSet, "fAgeInterval", 0);
				String agePeriodUnits = ResultSetUtils.getValue(folderSet, "fAgePeriodUnits");

				Date retentionAgeDate = LightRMUtils.calculateRetentionAgeDate(ageInterval, agePeriodUnits, periodSet);
				if (retentionAgeDate != null)
				{
					String retentionAgeDateStr = LocaleResources.m_odbcFormat.format(retentionAgeDate);
					m_binder.putLocal("dCreateDate", retentionAgeDateStr);
					m_binder.putLocal("isRetentionAge", "1");
				}

				ResultSet docInfoSet = m_service.createPersistResultSetFromDataSource(m_workspace, "QrevisionsByLightRMChecksum");
				try {
					for (docInfoSet.first(); docInfoSet.isRowPresent(); docInfoSet.next()) {

						boolean isValidChecksum = true;

						String isValidChecksumStr = ResultSetUtils.getValue(docInfoSet, "xIsValidChecksum");
						// A positive xIsValidChecksum value skips the revision; a missing, zero or
						// negative value sends it to VALIDATE_CHECKSUM_SUB.
						if (isValidChecksumStr != null && isValidChecksumStr.length() > 0) {
							int isValidChecksumInt = Integer.parseInt(isValidChecksumStr);
							if (isValidChecksumInt > 0) {
								isValidChecksum = false;
							}
						}
						if (isValidChecksum) {

							String docID = ResultSetUtils.getValue(docInfoSet, "dID");
							String docName = ResultSetUtils.getValue(docInfoSet, "dDocName");

							try {
								m_binder.putLocal("dID", docID);
								m_binder.putLocal("dDocName", docName);

								// Each revision is validated through its own sub-service call; a
								// failure is printed and the loop continues.
								LightRMUtils.executeService(m_workspace, "VALIDATE_CHECKSUM_SUB", m_binder);
							}
							catch (Exception e) {
								System.out.println("Error occurred validating checksum.");
							}
						}
					}
				}
				finally {
					m_workspace.releaseConnection();
				}

				// Report the revisions with invalid checksums to the log.
				if (retentionAgeDate != null)
					m_binder.putLocal("dCreateDate", LocaleResources.m_odbcFormat.format(retentionAgeDate));
				ResultSet rsetInvalidChecksum = m_service.createPersistResultSetFromDataSource
								(m_workspace, "QrevisionsByIsValidChecksum");
				try {
					for (rsetInvalidChecksum.first(); rsetInvalidChecksum.isRowPresent(); rsetInvalidChecksum.next()) {

						String docName = ResultSetUtils.getValue(rsetInvalidChecksum, "dDocName");
						String revID = ResultSetUtils.getValue(rsetInvalidChecksum, "dRevisionID");
						String isValidChecksumStr = ResultSetUtils.getValue(rsetInvalidChecksum, "xIsValidChecksum");
						// The stored checksum value is turned into a message key, which is then
						// encoded with the document name and revision ID.
						String invalidChecksumMsg = LightRMUtils.parseIsValidChecksum(isValidChecksumStr);

						String msg = LocaleUtils.encodeMessage(invalidChecksumMsg, null, docName, revID);
						// Each revision with a bad checksum is written to the frameworkfolders log
						// at info level.
						Report.info("frameworkfolders", msg, null);
					}
				}
				finally {
					m_workspace.releaseConnection();
				}

				// Update the checksum last run date of the folder.
				String currentDateStr = LocaleUtils.formatODBC(new Date());

				String fFolderGUID = ResultSetUtils.getValue(folderSet, "fFolderGUID");
				if (fFolderGUID == null) {
					// A missing folder GUID is stored as an empty string so the update query
					// always gets a value.
					fFolderGUID = "";
				}
				m_binder.putLocal("fFolderGUID", fFolderGUID);

				m_binder.putLocal("fChecksumLastRunDate", currentDateStr);

				// Recording the run moves the folder's last run date forward, which makes the next
				// run skip it until the interval has passed again.
				m_workspace.execute("UqflRetentionChecksumLastRunDate", m_binder);
			}
		}
	}

	/**
	 * Method: lrmRunRetentionCategory()
	 *
	 * Description:
	 * Run content items retention for retention category.
	 *
	 * @throws  ServiceException    If a service handler error occurs
	 * @throws  DataException       If an error occurred in the data conversion.
	 */
	public void lrmRunRetentionCategory() throws DataException, ServiceException
	{
		if(!LightRMUtils.isFeatureEnabled())
			return;

		// trigger the plugin filter
		PluginFilters.filter("runLightRMRetentionCategory", m_workspace, m_binder, m_service);
	}


	// =========================================================================================
	// Method: lrmSetLocalValuesAfterEval
	// Description:
	// Evaluate the action parameters in pairs: the first is the name of a local variable,
	// the second is a script whose evaluated result is stored in that local variable.
	// =========================================================================================
	public void lrmSetLocalValuesAfterEval () throws DataException, ServiceException
	{
		// Parameters are read in pairs, a variable name followed by a script. For params [a,
		// "<$x$>", b] the local a gets the result of the script, and b, which has no value after
		// it, is ignored.
		Vector<String> params = m_currentAction.getParams();
		int size = params.size();
		for(int i = 0; i < size; ++i)
		{
			// Get the variable name to set
			String key = m_currentAction.getParamAt(i);
			++i;

			// Get the value to set the variable to
			if(i < size)
			{
				// Try to evaluate any script included in the value
				PageMerger pageMerger = (PageMerger)m_service.getCachedObject("PageMerger");
				String raw = m_currentAction.getParamAt(i);
				String value = "";
				try {
					// If evaluation fails, the variable is set to an empty string rather than the
					// raw script.
					value = pageMerger.evaluateScript(raw);
				}
				catch (Exception e) {		// On failure the value stays empty.
				}

				// Now set the requested variable to the requested value
				m_binder.putLocal(key, value);
			}
		}
	}

	// =========================================================================================
	// Method: lrmConstructStandardDialog
	// Description:
	// Build the markup and script of the default time-driven job execution dialog
	// from the requested resource include.
	// =========================================================================================
	public void lrmConstructStandardDialog() throws ServiceException
	{
		String dialogIncludeName = m_binder.getLocal("dialogIncludeName");
		String setJsGlobal = m_binder.getLocal("setJsGlobal");
		if (setJsGlobal == null) {
			// A missing setJsGlobal becomes an empty string, so the value written back at the end
			// is never null.
			setJsGlobal = "";
		}

		if (dialogIncludeName != null && dialogIncludeName.length() > 0)
		{
			PageMerger pm = m_service.getPageMerger();
			Properties oldProps = m_binder.getLocalData();
			// The new Properties uses the old local data as its defaults, so the include can read
			// request values while its own writes go only to the temporary layer.
			m_binder.setLocalData(new Properties(oldProps));

			try {
				String result = pm.evaluateResourceInclude(dialogIncludeName);

				// The result splits into two parts: element 0 is the markup and element 1 is the
				// script.
				String[] ret = LightRMUtils.parseOutHtmlAndJavascript(result);
				// Restores the original local data first, so only the three values set next
				// survive the include's evaluation.
				m_binder.setLocalData(oldProps);
				m_binder.putLocal("dialogMarkup", ret[0]);
				m_binder.putLocal("dialogScript", ret[1]);
				m_binder.putLocal("setJsGlobal", setJsGlobal);
			} catch (IOException e) {
				SystemUtils.traceDumpException("idocscript", null, e);
				// On an I/O failure the original local data is still restored; no dialog values
				// are set and no exception is thrown.
				m_binder.setLocalData(oldProps);
			}
			return;
		}

		// Reached only when no include name is given, which the dialog cannot be built without.
		String msg = LocaleUtils.encodeMessage("csDialogScriptNotInitialized", null);
		throw new ServiceException(msg);
	}

	/**
	 * Method: lrmJobTest
	 *
	 * Description:
	 * Test job that prints the name of the running job.
	 *
	 * @throws  ServiceException    If a service handler error occurs
	 * @throws  DataException       If an error occurred in the data conversion.
	 */
	public void lrmJobTest() throws DataException, ServiceException
	{
		String jobName = m_binder.getLocal("dSjName");

		// Writes the running job's name to standard output and does nothing else.
		System.out.println("Running job -- " + jobName);
	}


	public void preparePropagateForm ()
		throws DataException, ServiceException
	{
		String methodName = "preparePropagateForm";

		// Gets the folders object for the request; its current item is the folder the propagation
		// is aimed at.
		BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
		if (framework.m_currentItem != null) {
			String application = framework.m_currentItem.get("fApplication");
			// Folders whose application is query.retention may not be propagated, so the
			// propagation form is refused for them.
			if (application != null && application.equals("query.retention")) {
				IdcMessage message = new IdcMessage("csLRMCannotPropagate", new Object[0]);
				m_service.createServiceException(message);
			}
		}

		// Other folders, and requests with no current item, go on to the default handling.
		m_service.doCodeEx(methodName, this);
	}

	public void preparePropagate ()
		throws DataException, ServiceException
	{
		String methodName = "preparePropagate";

		BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
		if (framework.m_currentItem != null) {
			String application = framework.m_currentItem.get("fApplication");
			// Applies the same query.retention check as the form step, so propagation is refused
			// even when the form step was skipped.
			if (application != null && application.equals("query.retention")) {
				IdcMessage message = new IdcMessage("csLRMCannotPropagate", new Object[0]);
				m_service.createServiceException(message);
			}
		}

		m_service.doCodeEx(methodName, this);
	}

	public static Object idcVersionInfo(Object arg)
	{
		// Returns a fixed release info string and ignores its argument.
		return "releaseInfo=dev,releaseRevision=$Rev: 169024 $";
	}

}
