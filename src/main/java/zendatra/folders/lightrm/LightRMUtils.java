/*
 * Scheduled-job setup and assorted helpers for retention folders. addScheduledJobs walks the
 * shared LightRMScheduledJobs table and, per row, creates, deletes or leaves a scheduled job,
 * making sure an active-directory ".hda" file exists for each job that should exist. getJobInfo
 * reads that same "<lowercased job name>.hda" file back and overlays the database row. The
 * remaining static methods do field validation, result set reads, period and interval lookups,
 * query formatting, script splitting and running a service as sysadmin. No state is shared between
 * calls beyond the environment flags and shared tables that several methods read.
 */
package zendatra.folders.lightrm;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.IdcStringBuilder;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;
import zendatra.search.ParsedQueryElements;
import zendatra.server.DataUtils;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceManager;
import zendatra.server.UserStorage;
import zendatra.server.jobs.JobState;
import zendatra.server.jobs.ScheduledJobManager;
import zendatra.server.jobs.ScheduledJobStorage;
import zendatra.shared.CommonSearchConfig;
import zendatra.shared.ProgressState;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import zendatra.util.IdcMessage;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

/**
 * LightRMUtils contains utility methods that are specific to the
 * LightRM application.
 */
public class LightRMUtils
{
    /**
     * If the feature is enabled, adds one scheduled job for each row in the
     * LightRMScheduledJobs resultset; otherwise existing jobs are deleted.
     *
     * @param ws the system workspace
     * @param binder binder object
     * 
     * @throws DataException
     */
    public static void addScheduledJobs(Workspace ws, DataBinder binder, 
                                        ExecutionContext cxt) 
        throws DataException, ServiceException
    {
        // On a provisional server the method returns before touching any job, so nothing is
        // created or deleted there.
        boolean isProvisional = SharedObjects.getEnvValueAsBoolean(
                "IsProvisionalServer", false);
        if (isProvisional)
        {
            return;
        }

        // If the feature is disabled (DoD Configuration Management is installed),
        // all scheduled jobs should be deleted (instead of not created).
        boolean isFeatureEnabled = isFeatureEnabled();

        // If RM is not installed, all scheduled jobs that have
        // lrmSjIsFiscal set to 1 should be deleted (instead of not created).
        boolean isRMInstalled = isRMInstalled();

        // Each row drives one job; its lrmSjName becomes dSjName, and its lrmSjCaption and
        // lrmSjServiceName become the description and command below.
        DataResultSet jobSet = SharedObjects.getTable(
            "LightRMScheduledJobs");
        synchronized (jobSet)
        {
        jobSet.first();
        while (jobSet.isRowPresent())
        {
            // The storage is fetched again for every row. It supplies addTask, deleteJob and the
            // active directory used for the ".hda" check.
            ScheduledJobStorage jobStorage = ScheduledJobManager.getStorage(ws);

            Properties jobRowProps = jobSet.getCurrentRowProps();
            String jobName = jobRowProps.getProperty("lrmSjName");

            // See if the task already exists.
            DataBinder jobBinder = new DataBinder();
            jobBinder.putLocal("dSjName", jobName);
            // Existence is decided by the QscheduledJob row alone; a job can have a row but no
            // active file, which the end of the loop handles.
            ResultSet rset = ws.createResultSet("QscheduledJob", jobBinder);
            boolean isJobExists = rset.isRowPresent();

            // By default, the scheduled job is created, unless the feature
            // is disabled or it is fiscal and RM is not installed, in which
            // case the job is deleted.
            boolean isCreateJob = true;
            // Example: feature enabled, RM not installed and lrmSjIsFiscal = "1" leads to
            // isCreateJob = false, so an existing job is deleted. With lrmSjIsFiscal unreadable
            // the default false keeps the job.
            if (!isFeatureEnabled)
            {
                isCreateJob = false;
            }
            else if (!isRMInstalled)
            {
                boolean isFiscal = 
                        getResultSetBooleanValue(jobSet, "lrmSjIsFiscal", false);

                if (isFiscal)
                {
                    isCreateJob = false;
                }
            }

            // Set up the activation script used when the job is active
            String jobCaption = jobRowProps.getProperty("lrmSjCaption");
            String jobServiceName = jobRowProps.getProperty("lrmSjServiceName");
            String activationScript =
                "<$include lightrm_scheduledjobs_activation_script$>";

            // set up some information about the retention scheduled job
            jobBinder.putLocal("dSjDescription", jobCaption);
            jobBinder.putLocal("dSjCategory", "LightRM");
            jobBinder.putLocal("dSjInitUser", "sysadmin");
            jobBinder.putLocal("dSjType", "R");
            jobBinder.putLocal("sjCommand", jobServiceName);
            jobBinder.putLocal("dSjInterval", "1d");
            jobBinder.putLocal("sjActivationScript", activationScript);
            jobBinder.putLocal("dSjQueueType", "S");
            jobBinder.putLocal("SjUpdateOnProcess", "1");
            // The row's own properties are merged in after the fixed values, so every lrmSj*
            // column also ends up in the job's local data and in the written file.
            DataBinder.mergeHashTables(jobBinder.m_localData, jobRowProps);

            // An existing job is never re-added or updated here; only a missing one is created.
            if (isCreateJob)
            {
                // adding the task makes an hda file for it in the active dir.
                if (!isJobExists)
                {
                    jobStorage.addTask(jobBinder, ws, cxt);
                }
            }
            else if (isJobExists)
            {
                // delete the scheduled job
                DataBinder deleteJobBinder = new DataBinder();
                deleteJobBinder.putLocal("dSjName", jobName);
                ProgressState progress = new ProgressState();
                JobState jState = new JobState(progress);
                jState.m_data = deleteJobBinder;
                try
                {
                    // A failed delete is only logged as info and the loop goes on to the next row.
                    jobStorage.deleteJob(jState, true, ws, cxt);
                }
                catch (Exception e)
                {
                    SystemUtils.info("Retention folder scheduled job was not deleted.");
                }
            }

            // if the job should exist, make sure its hda file exists in the
            // active dir (the job might already exist without the file)
            if (isCreateJob)
            {
                // write the active hda file if it is missing
                String jobID = jobName.toLowerCase();
                // The file name is the job name lowercased plus ".hda", the same name getJobInfo
                // reads, so changing one means changing both.
                String jobFileName = jobID + ".hda";
                String jobDir = jobStorage.getActiveDir();
                jobDir = FileUtils.directorySlashes(jobDir);
                String jobFilePath = jobDir + jobFileName;
                // This runs whether or not the job was just added, so a job whose row exists but
                // whose file was lost gets a fresh file built from jobBinder.
                if (!FileUtils.checkPathExists(jobFilePath))
                {
                    DataBinder activeJobBinder = new DataBinder();
                    activeJobBinder.merge(jobBinder);
                    ResourceUtils.serializeDataBinder(
                        jobDir, jobFileName, activeJobBinder, true, false);
                }
            }

            // Advancing is the last step of the loop body; every path above falls through to it.
            jobSet.next();
        }
        }
    }

    /**
     * Returns true if the job name represents a LightRM job, otherwise
     * returns false.
     *
     * @param jobName
     *          the job name to check
     * @return true if the job name represents a LightRM job, otherwise
     *          returns false
     */
    public static boolean isLightRMJob(String jobName)
    {
        // The match is a case-sensitive prefix test, so "FoldersRetentionMonthly" matches but
        // "foldersRetention" does not.
        if (jobName.startsWith("FoldersRetention"))
        {
            return true;
        }
        return false;
    }

    /**
     * Retrieves information about the job with the given job name.
     *
     * @param ws
     *          the system database
     * @param jobName
     *            the name of the job that needs information read about it
     * @return the job information
     * @throws DataException
     * @throws ServiceException
     */
    public static DataBinder getJobInfo(Workspace ws, String jobName)
        throws DataException, ServiceException
    {
        if (jobName == null)
        {
            // Null is returned in three cases: null name, no database row, or an active file that
            // cannot be read.
            return null;
        }
        DataBinder binder = new DataBinder();
        binder.putLocal("dSjName", jobName);
        ResultSet rset = ws.createResultSet("QscheduledJob", binder);
        if (rset.isEmpty())
        {
            return null;
        }
        else
        {
            DataResultSet drset = new DataResultSet();
            // The database row is copied before the binder variable is replaced, so the row can
            // still be merged in after the file is read.
            drset.copy(rset);

            // read the hda file to get more info
            ScheduledJobStorage jStorage = ScheduledJobManager.getStorage(ws);
            String id = jobName.toLowerCase();
            String dir = jStorage.getActiveDir();
            // The file lives at the active directory with the lowercased job name, matching the
            // file addScheduledJobs writes.
            binder = ResourceUtils.readDataBinder(dir, id + ".hda");
            // if there is a problem with trying to read the hda file
            // then null is returned.
            if (binder == null)
            {
                return null;
            }
            // this job's binder might contain date objects in the
            // dSjProgress and a sjException fields so update the types
            // accordingly.
            binder.setFieldType("dSjProgress", "message");
            // Both fields are marked as message type so their values are handled as messages
            // rather than plain strings.
            binder.setFieldType("sjException", "message");

            // merge the current row of the resultset from the database
            // into the binder
            Properties jobInfoProps = drset.getCurrentRowProps();
            // Database values are merged in last, on top of what the file supplied.
            DataBinder.mergeHashTables(binder.m_localData, jobInfoProps);
        }
        return binder;
    }

    /**
     * Checks to see if the monthStr is a number between 1 and 12
     * (inclusive).  If not, a ServiceException is thrown.
     *
     * @param monthStr the month to check
     * @param field the field name where the monthStr originally came from
     * @param service the service object, used to create the exception
     */
    public static void validateMonth(String monthStr, String field,
        Service service) throws ServiceException
    {
        // Unparsable or null input parses to -1, which falls outside the range and is reported;
        // "0" and "13" are likewise reported.
        int month = NumberUtils.parseInteger(monthStr, -1);
        if (month < 1 || month > 12)
        {
            IdcMessage message = new IdcMessage(
                "csLRMInvalidMonthValue", new Object[] {monthStr, field});
            // The message carries both the raw string and the field name. Whether the exception is
            // raised comes from createServiceException, since no throw appears here.
            service.createServiceException(message);
        }
    }

    /**
     * Checks to see if the monthDayStr is a number between 1 and 31
     * (inclusive).  If not, a ServiceException is thrown.
     *
     * @param monthDayStr the month day to check
     * @param field the field name where the monthDayStr originally came from
     * @param service the service object, used to create the exception
     */
    public static void validateMonthDay(String monthDayStr, String field,
        Service service) throws ServiceException
    {
        // The check is 1 to 31 for every month, so "31" passes even where the month is shorter;
        // "abc" becomes -1 and fails.
        int monthDay = NumberUtils.parseInteger(monthDayStr, -1);
        if (monthDay < 1 || monthDay > 31)
        {
            IdcMessage message = new IdcMessage(
                "csLRMInvalidMonthDayValue", new Object[] {monthDayStr, field});
            service.createServiceException(message);
        }
    }

    /**
     * Checks to see if the hourStr is a number between 0 and 23
     * (inclusive).  If not, a ServiceException is thrown.
     *
     * @param hourStr the hour to check
     * @param field the field name where the hourStr originally came from
     * @param service the service object, used to create the exception
     *
     * @throws DataException
     * @throws ServiceException
     */
    public static void validateHour(String hourStr, String field, Service service)
        throws DataException, ServiceException
    {
        // Valid hours are 0 through 23; "24" and anything unparsable (-1) fail.
        int hour = NumberUtils.parseInteger(hourStr, -1);
        if (hour < 0 || hour >= 24)
        {
            IdcMessage message = new IdcMessage(
                "csLRMInvalidHour", new Object[] {hourStr, field});
            service.createServiceException(message);
        }
    }

    /**
     * Checks to see if the intervalStr is a number between 1 and 1000
     * (inclusive).  If not, a ServiceException is thrown.
     *
     * @param intervalStr the interval to check
     * @param field the field name where the intervalStr originally came from
     * @param service the service object, used to create the exception
     *
     * @throws DataException
     * @throws ServiceException
     */
    public static void validateInterval(String intervalStr, String field,
        Service service) throws DataException, ServiceException
    {
        // Accepted range is 1 to 1000 inclusive; "0", "1001" and non-numbers fail.
        int interval = NumberUtils.parseInteger(intervalStr, -1);
        if (interval < 1 || interval > 1000)
        {
            IdcMessage message = new IdcMessage(
                "csLRMInvalidInterval", new Object[] {intervalStr, field});
            service.createServiceException(message);
        }
    }

    /**
     * Checks to see if the intervalTypeStr is either "D", "W", "M", or "Y".
     * Case is ignored.  If not, a ServiceException is thrown.
     *
     * @param intervalTypeStr the interval type to check
     * @param field the field name where the intervalTypeStr originally came from
     * @param service the service object, used to create the exception
     *
     * @throws DataException
     * @throws ServiceException
     */
    public static void validateIntervalType(String intervalTypeStr, String field,
        Service service) throws DataException, ServiceException
    {
        boolean isInvalid = false;
        // Upper-casing first makes "m" and "M" equivalent; the reported value is also the
        // upper-cased form.
        intervalTypeStr = intervalTypeStr.toUpperCase();
        int length = intervalTypeStr.length();
        // The length test is needed because indexOf alone would accept substrings such as "DW" or
        // "WM" and the empty string, which indexOf finds at position 0.
        if (length != 1)
        {
            isInvalid = true;
        }

        // Only a single character found in "DWMY" passes; for example "x" upper-cases to "X", is
        // not found, and is rejected.
        if ("DWMY".indexOf(intervalTypeStr) == -1)
        {
            isInvalid = true;
        }

        if (isInvalid)
        {
            IdcMessage message = new IdcMessage(
                "csLRMInvalidIntervalType",
                new Object[] {intervalTypeStr, field});
            service.createServiceException(message);
        }
    }

    /**
     * Returns a boolean value from a result set, given the column name
     * and the default value to be used if the column value cannot be
     * converted into a boolean value.
     *
     * @param drset
     *            the DataResultSet object
     * @param fieldName
     *            the column name of a value in the result set
     * @param defaultValue
     *            the default value
     * @return a boolean value
     */
    public static boolean getResultSetBooleanValue(DataResultSet drset,
                 String fieldName, boolean defaultValue)
    {
        // The value is read from the result set's current row, so callers must position the row
        // first.
        String valueStr = ResultSetUtils.getValue(drset, fieldName);
        return StringUtils.convertToBool(valueStr, defaultValue);
    }

    /**
     * Returns an integer value from a result set, given the column name
     * and the default value to be used if the column value cannot be
     * converted into an integer value.
     *
     * @param drset
     *            the DataResultSet object
     * @param fieldName
     *            the column name of a value in the result set
     * @param defaultValue
     *            the default value
     * @return an integer value
     */
    public static int getResultSetIntValue(DataResultSet drset,
                        String fieldName, int defaultValue)
    {
        String valueStr = ResultSetUtils.getValue(drset, fieldName);
        // A missing or non-numeric value yields defaultValue instead of an exception.
        int value = NumberUtils.parseInteger(valueStr, defaultValue);
        return value;
    }

    /**
     * Adds a row to a given DataResultSet object, given the row properties.
     *
     * @param drset
     *            the DataResultSet object
     * @param rowProps
     *            the row properties
     */
    public static void addResultSetRow(DataResultSet drset, Properties rowProps)
        throws DataException
    {
        PropParameters rowParams = new PropParameters(rowProps);
        // The row is built from the result set's own columns, each looked up in rowProps through
        // PropParameters.
        Vector row = drset.createRow(rowParams);
        drset.addRow(row);
    }

    /**
     * Returns a DataResultSet containing the rows returned by the query
     * given the data source, up to the configured batch size.
     * 
     * @param ws
     *            the Workspace to which we are currently connected
     * @param dataSource
     *            the name of the data source to be queried
     * @param service
     *            the original service that contains the PageMerger
     * @return a DataResultSet containing up to FoldersRetentionBatchSize
     *         rows returned by the query, or null if the data source is unknown
     * @throws ServiceException
     */
    public static ResultSet createDataSourceResultSet(Workspace ws,
            String dataSource, Service service) 
        throws DataException, ServiceException
    {
        // get the SQL associated with this dataSource
        String[][] sqlInfo = DataUtils.lookupSQL(dataSource);
        if (sqlInfo == null)
        {
            return null;
        }
        // Only the first element of the first entry is used as the SQL text.
        String sql = sqlInfo[0][0];
        try
        {
            PageMerger pageMerger = service.getPageMerger();
            // The SQL is run through the service's page merger first, so script in the stored
            // query resolves against that service's data; an IOException from this is rethrown as
            // a ServiceException.
            sql = pageMerger.evaluateScript(sql);
        }
        catch (IOException e)
        {
            throw new ServiceException(e);
        }

        // Return up to this many rows of data at one time.
        int numRows = SharedObjects.getEnvironmentInt(
            "FoldersRetentionBatchSize", 10000);

        // create a resultset object that will be used on a retention folder
        ResultSet rset = ws.createResultSetSQL(sql);
        DataResultSet drset = new DataResultSet();
        // Only up to numRows rows are copied, so with the default a query returning 25000 rows
        // yields 10000 here and the rest are not read.
        drset.copy(rset, numRows);

        return drset;
    }

    /**
     * Returns true if RM is installed, otherwise returns false.
     *
     * @return true if RM is installed, otherwise returns false
     */
    public static boolean isRMInstalled()
    {
        boolean isInstalled = SharedObjects.getEnvValueAsBoolean(
            "IsNorraNoInstalled", false);
        return isInstalled;
    }

    /**
     * Parse out the HTML and the JavaScript from a given string, and
     * store them in an array.
     *
     * @param str the string containing both HTML and JavaScript
     * @return the array of strings, with HTML in the first element and
     *          JavaScript in the second.
     */
    public static String[] parseOutHtmlAndJavascript(String str)
    {
        String ret[] = new String[2];
        
        IdcStringBuilder html = new IdcStringBuilder();
        IdcStringBuilder js = new IdcStringBuilder();

        // start marks the first character not yet assigned to either output; everything before it
        // has been copied.
        int start = 0;
        while (true)
        {
            // look for the next occurrence of <script>
            int begin1 = str.indexOf("<script", start);
            if (begin1 == -1)
            {
                break;
            }
            // The closing ">" of the opening tag ends its attributes, so the script body starts
            // right after it.
            int begin2 = str.indexOf(">", begin1);
            if (begin2 == -1)
            {
                break;
            }

            // look for the next occurrence of </script>
            int end = str.indexOf("</script>", begin2);
            if (end == -1)
            {
                // An unterminated script stops the loop, and its whole text from start onward is
                // later kept as HTML.
                break;
            }

            // append the HTML and JS
            html.append(str.substring(start, begin1));
            // Example: "a<script type=x>f()</script>b" adds "a" to html and "f()" to js, then
            // start moves past "</script>" and "b" is appended after the loop, giving {"ab",
            // "f()"}.
            js.append(str.substring(begin2 + 1, end));

            // Adding the tag length skips the nine characters of "</script>" so the next search
            // begins after it.
            start = end + "</script>".length();
        }
        // if there is more text, append it to the HTML
        if (start < str.length())
        {
            html.append(str.substring(start));
        }

        ret[0] = html.toString();
        ret[1] = js.toString();

        return ret;
    }

    /**
     * Executes the service with the given name, given the binder that
     * will be used by service object.
     *
     * @param ws the workspace to which we are currently connected
     * @param serviceName the name of the service to execute
     * @param binder the binder object to be used by the executing service
     * @return the ExecutionContext used to execute this service, which will
     *         be needed sometimes to retrieve results
     * @throws DataException
     * @throws ServiceException
     */
    public static ExecutionContext executeService(Workspace ws,
                String serviceName, DataBinder binder)
        throws DataException, ServiceException
    {
        // make sure the service runs as sysadmin
        UserData userData = UserStorage.getUserData("sysadmin");
        // The sysadmin user data and REMOTE_USER are set so the service runs under that account
        // regardless of the caller.
        binder.setEnvironmentValue("REMOTE_USER", "sysadmin");

        ServiceData serviceData = ServiceManager.getService(serviceName);
        if (serviceData == null)
        {
            // An unknown service name fails here, before any service object is created.
            throw new ServiceException("The service '" + serviceName +
                "' does not exist.");
        }
        Service service = ServiceManager.createService(serviceData.m_classID, 
            ws, null, binder, serviceData);
        // Token validation is skipped for this internal call; user data is then attached before
        // initDelegatedObjects and doRequest run.
        service.setConditionVar("SkipIdcTokenValidation", true);
        service.setUserData(userData);
        service.initDelegatedObjects();
        service.setSendFlags(true, false);
        service.doRequest();

        // The Service itself is returned as the ExecutionContext, so callers can read results the
        // request left on it.
        return service;
    }

    /**
     * Returns a DataResultSet containing all of the retention periods
     * that the user can currently create for a retention folder.
     *
     * @param ws the workspace to which we are currently connected
     * @return DataResultSet the retention periods
     * @throws DataException
     */
    public static DataResultSet getPeriods(Workspace ws)
        throws DataException
    {
        DataResultSet drset = null;
        if (isRMInstalled())
        {
            // With RM installed the periods come from the database and are copied into a new
            // DataResultSet.
            ResultSet rset = ws.createResultSet("QperiodsAllBuiltIn", null);
            drset = new DataResultSet();
            drset.copy(rset);
        }
        else
        {
            // Without RM the shared LightRMPeriods table is returned as obtained from
            // SharedObjects, with no copy made here.
            drset = SharedObjects.getTable("LightRMPeriods");
        }
        return drset;
    }

    /**
     * Returns the IntervalType string for a retention folder with a given
     * period.  The IntervalType represents the interval units for scheduling
     * an execution.  The first letter indicates whether the type is calendar
     * or fiscal, and the second letter represents the interval (daily,
     * monthly or yearly).
     * 
     * @param ws the workspace to which we are connected
     * @param periodUnits the period units of the retention folder
     * @return the IntervalType for the retention folder
     * @throws DataException
     */
    public static String getIntervalType(Workspace ws, String periodUnits)
        throws DataException
    {
        // get the primitive counts and units, and start type, of the period
        // of this retention folder
        DataBinder binder = new DataBinder();
        binder.putLocal("dPeriodUnits", periodUnits);
        ResultSet rset = ws.createResultSet("Qperiod", binder);
        // An unknown period yields the two-letter marker "NA" instead of an exception.
        if (!rset.isRowPresent())
        {
            // no period exists with these units
            return "NA";
        }
        String primitiveUnits = ResultSetUtils.getValue(rset, "dPrimitiveUnits");
        int primitiveCount = NumberUtils.parseInteger(
            ResultSetUtils.getValue(rset, "dPrimitiveCount"), 0);
        String startType = ResultSetUtils.getValue(rset,
            "dPeriodStartType");

        String intervalType = null;
        // Only "wwRmaFiscalDate" gives the fiscal prefix "F"; any other start type counts as
        // calendar "C".
        if (startType.equals("wwRmaFiscalDate"))
        {
            intervalType = "F";
        }
        else
        {
            intervalType = "C";
        }

        // determine whether the interval type of the job should be
        // for days, months or years
        if (primitiveUnits.equalsIgnoreCase("days"))
        {
            intervalType = intervalType + "D";
        }
        else if (primitiveCount % 12 == 0)
        {
            intervalType = intervalType + "Y";
        }
        else
        {
            intervalType = intervalType + "M";
        }

        return intervalType;
    }

    /**
     * Calculate the age date of a record, given a retention age, interval type,
     * and the DataResultSet that stores the periods. Because there is no reference
     * to the workspace or execution context, this method does not support
     * calendar information.
     *
     * @param interval the retention age
     * @param periodUnits the period units of the retention folder
     * @param periodSet the result set of retention periods
     * @return the age date of a record
     * @throws DataException
     */
    public static Date calculateRetentionAgeDate(int interval,
            String periodUnits, DataResultSet periodSet) throws DataException
    {
        int periodUnitsIndex = 
            ResultSetUtils.getIndexMustExist(periodSet, "dPeriodUnits");
        // Looking up the row by its dPeriodUnits value positions the set there; the reads below
        // use that row, and an unknown unit returns null.
        if (periodSet.findRow(periodUnitsIndex, periodUnits) == null)
        {
            return null;
        }
        int primitiveCount = getResultSetIntValue(periodSet, "dPrimitiveCount", 0);
        String primitiveUnits = ResultSetUtils.getValue(periodSet, "dPrimitiveUnits");

        Date currentDate = new Date();
        Calendar createCalendar = Calendar.getInstance();
        createCalendar.setTime(currentDate);

        // calculate the new date
        interval = interval * primitiveCount;
        // The product is negated so the calendar moves backwards from now. Example: interval 2
        // with primitiveCount 12 in "months" subtracts 24 months from the current date.
        interval = interval * -1;
        // Unit names are compared case-sensitively here, unlike getIntervalType; any unit other
        // than "months" or "days" returns null.
        if (primitiveUnits.equals("months"))
        {
            createCalendar.add(Calendar.MONTH, interval);
        }
        else if (primitiveUnits.equals("days"))
        {
            createCalendar.add(Calendar.DAY_OF_YEAR, interval);
        }
        else
        {
            return null;
        }
        return createCalendar.getTime();
    }

    /**
     * Formats the query text based on the database search engine.
     * 
     * @param queryText the query text to format
     * @param binder the binder object to be used for formatting
     *            the query text
     * @param cxt the current execution context object
     * @return the query text
     * @throws DataException
     * @throws ServiceException
     */
    public static String formatQueryText(String queryText, DataBinder binder,
                        ExecutionContext cxt) throws DataException, ServiceException
    {
        // format the query text, if it exists
        if (queryText != null && queryText.length() != 0)
        {
            CommonSearchConfig csc = null;
            {
                CommonSearchConfig searchConfig =
                    (CommonSearchConfig)SharedObjects.getObject("globalObjects",
                    "CommonSearchConfig");
                // The config is taken from the shared "globalObjects" entry and shallow-cloned,
                // and setCurrentConfig is called on the clone, not on the shared object.
                csc = searchConfig.shallowClone();
            }
            csc.setCurrentConfig("DATABASE.METADATA");
            // The binder is told the same engine name so later formatting steps see
            // DATABASE.METADATA.
            binder.putLocal("SearchEngineName", "DATABASE.METADATA");
            ParsedQueryElements queryElts = new ParsedQueryElements();
            // A fresh ParsedQueryElements is placed in the context before preparing, replacing any
            // cached under that name.
            cxt.setCachedObject("ParsedQueryElements", queryElts);
            queryText = csc.prepareQueryText(queryText, binder, cxt);
            // Preparation comes first and validation runs on its output; both may alter the text.
            queryText = csc.fixUpAndValidateQuery(queryText, binder, cxt);
        }
        // if the query text is null, make it empty
        else
        {
            // Null and empty input both become "", so callers never receive null.
            queryText = "";
        }
        return queryText;
    }

    /**
     * Removes from a binder object the local fields named by the columns
     * of the Revisions table.
     *
     * @param ws the workspace object, the Revisions view must be mapped
     * @param binder the binder to which the revision fields will be removed
     * @throws DataException
     */
    public static void removeRevisionFields(Workspace ws, DataBinder binder)
        throws DataException
    {
        FieldInfo[] fieldInfos = ws.getColumnList("Revisions");
        int numFields = fieldInfos.length;
        for (int i = 0; i < numFields; i++)
        {
            // Every local field whose name is a column of the Revisions table is removed, whether
            // or not the binder held it.
            binder.removeLocal(fieldInfos[i].m_name);
        }
    }
    
    /**
     * Returns true if LightRM's feature is enabled, otherwise returns false.
     * 
     * @return true if LightRM's feature is enabled, otherwise returns false.
     */
    public static boolean isFeatureEnabled()
    {
        // An absent flag leaves the feature enabled; only an explicit true turns it off.
        boolean isPrileVelInstalled = SharedObjects.getEnvValueAsBoolean(
            "IsPrileVelInstalled", false);
        // Don't enable the LightRM feature if DoD config is installed.
        return !isPrileVelInstalled;
    }
    
    /**
     * Returns the invalid checksum resource message key.  If the isValidChecksumStr
     * does not contain a valid value, the default value is returned.
     * 
     * @param isValidChecksumStr the isValidChecksum value
     * @return the invalid checksum resource message key
     */
    public static String parseIsValidChecksum(String isValidChecksumStr)
    {
        final int INVALID_PRIMARY_CHECKSUM = 1;
        final int INVALID_ALTERNATE_CHECKSUM = 2;
        final int INVALID_METADATA_CHECKSUM = 4;
        if (isValidChecksumStr == null)
        {
            isValidChecksumStr = "";
        }
        String invalidChecksumMsg = "csLRMContentWithInvalidChecksum";
        // Null, blank or non-numeric input parses to 0, which leaves the generic message.
        int isValidChecksum = NumberUtils.parseInteger(isValidChecksumStr.trim(), 0);
        // The value is a bit set, checked in order primary, alternate, metadata, so only the first
        // set bit chosen counts. Example: "6" has bits 2 and 4, skips primary and returns the
        // alternate message.
        if ((isValidChecksum & INVALID_PRIMARY_CHECKSUM) != 0) 
        {
            invalidChecksumMsg = "csLRMContentWithInvalidPrimaryChecksum";
        }
        else if ((isValidChecksum & INVALID_ALTERNATE_CHECKSUM) != 0) 
        {
            invalidChecksumMsg = "csLRMContentWithInvalidAlternateChecksum";
        }
        else if ((isValidChecksum & INVALID_METADATA_CHECKSUM) != 0)
        {
            invalidChecksumMsg = "csLRMContentWithInvalidMetadataChecksum";
        }
        return invalidChecksumMsg;
    } 

    /**
     * The argument is ignored and a fixed release-info string is always returned.
     */
    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 165339 $";
    }
}
