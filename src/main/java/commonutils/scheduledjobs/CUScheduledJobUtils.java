/*
 * Adds, updates and deletes scheduled jobs through the server's ScheduledJobStorage. The three
 * public entry points differ only in the add-only and update-only flags they pass to
 * addOrUpdateJobEx. That method looks up any existing job with getJobInfo, merges stored and
 * submitted parameters, applies sjDeleteFieldList and checks required fields. It then fills in
 * fixed and default values and calls addTask or updateTask. getJobInfo combines the job's database
 * row with the binder stored as an .hda file in the storage's active directory, and deletion
 * builds a JobState around a binder that holds only the job name.
 */
package commonutils.scheduledjobs;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;
import zendatra.server.jobs.JobState;
import zendatra.server.jobs.ScheduledJobManager;
import zendatra.server.jobs.ScheduledJobStorage;
import zendatra.shared.ProgressState;

import java.util.Properties;
import java.util.Vector;

/**
 * Scheduled Job Utilities
 * <p>
 * This class contains utility methods for adding, updating and deleting scheduled jobs.
 * <p>
 * Besides the scheduled job fields, the field <code>sjDeleteFieldList</code> can be set
 * to remove fields from an existing job when it is updated.
 */
public class CUScheduledJobUtils
{
    /**
     * These are checked in this order after deletions are applied, and the first null or empty one
     * raises a DataException. An update still needs all three, either submitted or already stored.
     */
    public static String[] m_requiredFields = {
        "dSjCategory", "dSjInitUser", "sjCommand"};

/**
 * Adds a scheduled job and returns job name.
 * <p>
 * The <code>binder</code> must include all necessary parameters for adding
 * a job, such as: <code>dSjCategory</code>, <code>dSjInitUser</code> and
 * <code>sjCommand</code>.
 * <p>
 * If the activation script is not provided via <code>sjActivationScript</code> field
 * from <code>binder</code>, then this local field is set to include
 * <code>cu_scheduledjobs_activation_script</code>.
 * <p>
 * If scheduled job configuration of a previously added job needs to be modified use <code>updateJob()</code> instead.
 *
 * @param ws workspace object
 * @param binder input parameter(s) - all necessary parameters for adding the job
 * @param cxt execution context
 * @throws ServiceException in case of failure return a service exception object with information about the failure.
 * @throws DataException throw the data exception container in case of non-service failure.
 */
    public static String addJob(Workspace ws, DataBinder binder, ExecutionContext cxt)
        throws DataException, ServiceException
    {
        // Fails with a DataException when a job with the given dSjName already exists.
        return addOrUpdateJobEx(ws, binder, cxt, true, false);
    }

/**
 * Updates an already added scheduled job and returns job name.
 * <p>
 * The <code>binder</code> must include all necessary parameters that
 * need to be updated.
 * <p>
 * Other fields, not coming from the scheduled job table, may be specified to
 * set specific parameters such as <code>sjDeleteFieldList</code>.
 *
 * @param ws workspace object
 * @param binder input parameter(s) - all necessary parameters for updating the job
 * @param cxt execution context
 * @throws ServiceException in case of failure return a service exception object with information about the failure.
 * @throws DataException throw the data exception container in case of non-service failure.
 */
    public static String updateJob(Workspace ws, DataBinder binder, ExecutionContext cxt)
        throws DataException, ServiceException
    {
        // Fails with a DataException when no job with the given dSjName exists.
        return addOrUpdateJobEx(ws, binder, cxt, false, true);
    }

/**
 * Updates an already added scheduled job if it exists, or adds a new job if it does not exist and returns job name.
 * <p>
 * If scheduled job configuration of a previously added job needs to be modified, only the new added parameters
 * from <code>binder</code> are updated.
 * <p>
 * The <code>binder</code> may include additional parameters that
 * need to be updated or included in the creation of a new scheduled job.
 * <p>
 * If the activation script is not provided via <code>sjActivationScript</code> field
 * from <code>binder</code>, then this local field is set to include
 * <code>cu_scheduledjobs_activation_script</code>.
 *
 * @param ws workspace object
 * @param binder input parameter(s) - all necessary parameters for adding or updating the job
 * @param cxt execution context
 * @throws ServiceException in case of failure return a service exception object with information about the failure.
 * @throws DataException throw the data exception container in case of non-service failure.
 */
    public static String addOrUpdateJob(Workspace ws, DataBinder binder, ExecutionContext cxt)
        throws DataException, ServiceException
    {
        // Neither flag is set, so whether the job exists only decides between addTask and
        // updateTask.
        return addOrUpdateJobEx(ws, binder, cxt, false, false);
    }

/**
 * Updates an already added scheduled job if it exists, or adds a new job if it does not exist and returns job name.
 *
 * @param ws workspace object
 * @param jobBinder input parameter(s) - all necessary parameters for adding the job
 * @param cxt execution context
 * @param isAddOnly add only the job. If the job exists an exception is thrown.
 * @param isUpdateOnly update only the job. If the job does not exit an exception is thrown.
 * @throws ServiceException in case of failure return a service exception object with information about the failure.
 * @throws DataException throw the data exception container in case of non-service failure.
 */
    public static String addOrUpdateJobEx(Workspace ws, DataBinder jobBinder, ExecutionContext cxt,
            boolean isAddOnly, boolean isUpdateOnly)
        throws DataException, ServiceException
    {
        // A null dSjName makes getJobInfo return null, so the job is treated as new. Passing both
        // flags as true always throws, because the job either exists or does not.
        String jobName = jobBinder.getLocal("dSjName");
        DataBinder prevJobBinder = getJobInfo(ws, jobName);
        boolean isJobExists = (prevJobBinder != null);

        if (isAddOnly && isJobExists)
            throw new DataException("The scheduled job '" + jobName + "' already exists.");
        if (isUpdateOnly && !isJobExists)
            throw new DataException("The scheduled job '" + jobName + "' does not exists.");

        if (isJobExists)
        {
            // Add newly submitted parameters to previous output binder.
            DataBinder newJobBinder = new DataBinder();
            // The stored parameters are merged first and the submitted binder second, and the
            // combined binder replaces jobBinder for the rest of the method.
            newJobBinder.merge(prevJobBinder);
            newJobBinder.merge(jobBinder);
            jobBinder = newJobBinder;

            // Delete the fields listed in sjDeleteFieldList.
            String deleteFieldListStr = jobBinder.getLocal("sjDeleteFieldList");
            // Deletions apply only to existing jobs. For example, sjDeleteFieldList
            // "sjActivationScript" removes the stored script, and the default include is added
            // again below. Listing a required field makes the later check fail. The
            // sjDeleteFieldList field itself is then removed on both paths before the binder
            // reaches storage.
            if (deleteFieldListStr != null)
            {
                Vector deleteFieldList = StringUtils.parseArrayEx(deleteFieldListStr, ',', '^', true);
                int numDeleteFields = deleteFieldList.size();
                for (int i = 0; i < numDeleteFields; i++)
                {
                    String deleteFieldName = (String)deleteFieldList.elementAt(i);
                    jobBinder.removeLocal(deleteFieldName);
                }
            }
        }

        // Remove non-DB local parameter.
        jobBinder.removeLocal("sjDeleteFieldList");

        // Check required fields.
        int numRequiredFields = m_requiredFields.length;
        for (int i = 0; i < numRequiredFields; i++)
        {
            String requiredField = m_requiredFields[i];
            String value = jobBinder.getLocal(requiredField);
            if ((value == null) || (value.length() == 0))
                throw new DataException("The scheduled job required field '" + requiredField + "' is missing.");
        }

        // These two values are set on every add and update and replace any submitted value.
        jobBinder.putLocal("dSjQueueType", "S");
        jobBinder.putLocal("SjUpdateOnProcess", "1");

        // Check if an activation filed needs to be added.
        String activationScript = jobBinder.getLocal("sjActivationScript");
        // Only a null value triggers the default; an empty string is kept as submitted.
        if (activationScript == null)
            jobBinder.putLocal("sjActivationScript", "<$include cu_scheduledjobs_activation_script$>");

        ScheduledJobStorage jobStorage = ScheduledJobManager.getStorage(ws);
        if (isJobExists)
            jobStorage.updateTask(jobBinder, null, ws, cxt);
        else
            jobStorage.addTask(jobBinder, ws, cxt);

        // The name is read back from the binder after the storage call instead of returning the
        // input value.
        jobName = jobBinder.getLocal("dSjName");
        return jobName;
    }

/**
 * Get all job information including activation condition script.
 *
 * @param ws workspace object
 * @param jobName job name
 * @return data binder containing all job parameters or <code>null</code>
 * if job is not found.
 * @throws ServiceException in case of failure return a service exception object with information about the failure.
 * @throws DataException throw the data exception container in case of non-service failure.
 */
    public static DataBinder getJobInfo(Workspace ws, String jobName)
        throws DataException, ServiceException
    {
        // Serves both to test whether a job exists and to supply stored parameters for merging;
        // null means the job is absent.
        if (jobName == null)
            return null;

        DataBinder binder = new DataBinder();
        binder.putLocal("dSjName", jobName);
        // The QscheduledJob query is keyed on dSjName; no rows means there is no such job.
        ResultSet rset = ws.createResultSet("QscheduledJob", binder);
        if (rset.isEmpty())
            return null;

        // Copy all columns.
        DataResultSet drset = new DataResultSet();
        // Copying into a DataResultSet makes the current row available as Properties for the merge
        // below.
        drset.copy(rset);

        ScheduledJobStorage jStorage = ScheduledJobManager.getStorage(ws);
        // The file name is the lower-cased job name, so job "NightlyJob" is read from
        // nightlyjob.hda in the active directory.
        String id = jobName.toLowerCase();
        String dir = jStorage.getActiveDir();

        // Read the job's stored binder from the active directory.
        binder = ResourceUtils.readDataBinder(dir, id +".hda");
        binder.setFieldType("dSjProgress","message");
        binder.setFieldType("sjException","message");

        // Add the columns.
        Properties jobInfoProps = drset.getCurrentRowProps();
        // The database row is merged into the file's local data after the file is read, so both
        // sources end up in one binder.
        DataBinder.mergeHashTables(binder.m_localData, jobInfoProps);

        return binder;
    }

/**
 * Delete an already added scheduled job.
 * @param ws workspace object
 * @param cxt execution context
 * @param jobName job name
 * @throws ServiceException in case of failure return a service exception object with information about the failure.
 * @throws DataException throw the data exception container in case of non-service failure.
 */
    public static void deleteJob(Workspace ws, ExecutionContext cxt, String jobName)
        throws DataException, ServiceException
    {
        deleteJobEx(ws, cxt, jobName, false);
    }

    /**
     * The JobState carries a fresh ProgressState and a binder holding only dSjName.
     * isDeleteHistory is passed to the storage unchanged, and deleteJob always passes false.
     */
    public static void deleteJobEx(Workspace ws, ExecutionContext cxt, String jobName, boolean isDeleteHistory)
        throws DataException, ServiceException
    {
        DataBinder binder = new DataBinder();
        binder.putLocal("dSjName", jobName);

        ProgressState progress = new ProgressState();
        JobState jState = new JobState(progress);
        jState.m_data = binder;

        ScheduledJobStorage jobStorage = ScheduledJobManager.getStorage(ws);
        jobStorage.deleteJob(jState, isDeleteHistory, ws, cxt);
    }

    /** Returns version information about this file. */
    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev$";
    }
}
