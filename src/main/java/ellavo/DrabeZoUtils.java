/*
 * Connects an OPSS policy store to extended user attributes. It resolves a user's enterprise
 * principal and collects the application roles granted to that user across application policies,
 * either those named in ApplicationStripesToLookup or all of them. It then rewrites the user's
 * OPSS-sourced role rows in the database. The policy store handle and the policy list are cached
 * in static fields on first successful use and are never refreshed here. It also adds or removes
 * the scheduled jobs listed in the EUAScheduledJobs table according to two configuration flags.
 */
package ellavo;

import zendatra.common.ExecutionContext;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.jobs.JobState;
import zendatra.server.jobs.ScheduledJobManager;
import zendatra.server.jobs.ScheduledJobStorage;
import zendatra.shared.ProgressState;
import zendatra.shared.SharedObjects;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.security.jps.JpsContext;
import oracle.security.jps.JpsContextFactory;
import oracle.security.jps.JpsException;
import oracle.security.jps.internal.api.util.JpsPrincipalUtil;
import oracle.security.jps.principals.JpsApplicationRole;
import oracle.security.jps.search.SearchQuery;
import oracle.security.jps.service.policystore.ApplicationPolicy;
import oracle.security.jps.service.policystore.PolicyStore;
import oracle.security.jps.service.policystore.PolicyStoreType;
import oracle.security.jps.service.policystore.search.ApplicationPolicySearchQuery;
import oracle.security.jps.service.policystore.search.ComparatorType;

public class DrabeZoUtils
{
    /**
     * Written into dApplication on every row created here, so deleteOpssUserAttributes can remove
     * exactly those rows as a group.
     */
    protected static final String APP_NAME = "OPSS";
    /**
     * Obtained lazily from the JPS context by isSupportedPolicyStore or getApplicaitionPolicies,
     * whichever runs first, and then reused.
     */
    protected static PolicyStore m_policyStore = null;
    /**
     * Policies matched on the first successful lookup; later changes to ApplicationStripesToLookup
     * have no effect while this is non-null.
     */
    protected static List<ApplicationPolicy> m_appPolicies = null;

    /**
     * Logs and wraps any JpsException as a ServiceException with key csEUAOpssSystemError, so
     * callers deal only with ServiceException.
     */
    public static Principal getUserPrincipal(String username) throws ServiceException
    {
        Principal user = null;
        try
        {
            Report.trace("ellavo",
            "Getting user principal for user - " + username, null);
            user = JpsPrincipalUtil.getEnterpriseUserPrincipal(username);
            Report.trace("ellavo",
                "User principal is - " + user, null);
        }
        catch(JpsException e)
        {
            Report.error("ellavo",
            "Error getting user principal for user - " + username, e);
            throw new ServiceException(e, "csEUAOpssSystemError");
        }
        return user;
    }

    public static boolean isSupportedPolicyStore() throws ServiceException
    {
        boolean result = false;
        try
        {
            // create context
            if(m_policyStore == null)
            {
                JpsContextFactory ctxFactory = JpsContextFactory.getContextFactory();
                JpsContext ctx = ctxFactory.getContext();
                m_policyStore = (PolicyStore) ctx.getServiceInstance(PolicyStore.class);
            }
            // determine policy store
            PolicyStoreType type = m_policyStore.getPolicyStoreType();
            // Every store type other than XML counts as supported.
            result = (type != PolicyStoreType.XML);
        }
        catch(JpsException e)
        {
            throw new ServiceException(e, "csEUAOpssSystemError");
        }
        return result;
    }

    public static List<ApplicationPolicy> getApplicaitionPolicies() throws ServiceException, DataException
    {
        try
        {
            if(m_appPolicies == null)
            {
                if(m_policyStore == null)
                {
                    JpsContextFactory ctxFactory = JpsContextFactory.getContextFactory();
                    JpsContext ctx = ctxFactory.getContext();
                    m_policyStore = (PolicyStore) ctx.getServiceInstance(PolicyStore.class);
                }
                // NOTE: Cache of ApplicationPolicy may need to be cleared with custom
                // components that change the policies
                List<ApplicationPolicySearchQuery> list =
                    new ArrayList<ApplicationPolicySearchQuery>();
                String applicationsToLookup = SharedObjects.getEnvironmentValue("ApplicationStripesToLookup");
                Report.trace("ellavo",
                    "Application Stripes to lookup in OPSS Policy Store: " + applicationsToLookup, null);
                if((applicationsToLookup != null) && (!applicationsToLookup.trim().isEmpty()))
                {
                    // Each comma-separated name becomes an exact-match query on the policy name;
                    // an unset or blank value instead gives one query with a null value and
                    // MATCHER.ANY.
                    String[] applications = StringUtils.makeStringArrayFromSequence(applicationsToLookup);
                    for(String application : applications)
                        list.add(new ApplicationPolicySearchQuery(ApplicationPolicySearchQuery.SEARCH_PROPERTY.NAME,
                                                                  false,
                                                                  ComparatorType.EQUALITY,
                                                                  application,
                                                                  SearchQuery.MATCHER.EXACT));
                }
                else
                {
                    list.add(new ApplicationPolicySearchQuery(ApplicationPolicySearchQuery.SEARCH_PROPERTY.NAME,
                                                              false,
                                                             ComparatorType.EQUALITY,
                                                             null,
                                                             SearchQuery.MATCHER.ANY));
                }

                ApplicationPolicySearchQuery query = new ApplicationPolicySearchQuery(list, false, true);
                // When no policy store is available, nothing is cached and null is returned, so
                // the next call tries again.
                if (m_policyStore != null)
                {
                    m_appPolicies = m_policyStore.getApplicationPolicies(query);
                }
            }
        }
        catch(JpsException e)
        {
            Report.error("ellavo",
            "Error Retrieving Application Policies", e);
            throw new ServiceException(e, "csEUAOpssSystemError");
        }
        return m_appPolicies;
    }

    public static List<String> getUserAppRoles(Principal user) throws ServiceException, DataException
    {
        // Roles come back qualified as application name, slash, role name: application "app1"
        // granting "reviewer" yields "app1/reviewer". With no policies the list is empty.
        List<String> roles = new ArrayList<String>();
        try
        {
            if(m_appPolicies == null)
            {
                // Fills m_appPolicies as a side effect; the null check below covers the case where
                // the lookup still found no policy store.
                getApplicaitionPolicies();
            }

            if(m_appPolicies != null)
            {
                // search each policy for roles
                for(ApplicationPolicy m_appPolicy : m_appPolicies)
                {
                    String appName = m_appPolicy.getApplicationName();
                    Report.trace("ellavo",
                        "Invoking ApplicationPolicy.getAllGrantedAppRoles(" + user +
                        ") for application policy '" + appName + "'",
                        null);
                    List<JpsApplicationRole> appRoles = m_appPolicy.getAllGrantedAppRoles(user);
                    Report.trace("ellavo",
                        "ApplicationPolicy.getAllGrantedAppRoles(user) done.", null);
                    // The double cast reads the application roles as plain Principals so that
                    // getName can be used; the cast is unchecked.
                    for(Principal p : (List<Principal>) (List) appRoles)
                    {
                        String role = appName + "/" + p.getName();
                        Report.trace("ellavo",
                            "Adding role '" + role + "' to role list.",
                            null);
                        roles.add(role);
                    }
                }
            }
        }
        catch(JpsException e)
        {
            throw new ServiceException(e, "csEUAOpssSystemError");
        }
        return roles;
    }

    /**
     * Removes only rows of type role tagged with APP_NAME for this user, leaving per-user roles
     * from other sources in place.
     */
    public static void deleteOpssUserAttributes(Workspace ws, String username)
        throws DataException, ServiceException
    {
        Report.trace("ellavo", 
            "Deleting all roles added from multiple OPSS Policies for user '" +
            username + "'", null);

        DataBinder db = new DataBinder();
        db.putLocal("dUserName", username);
        db.putLocal("dAttributeType", "role");
        db.putLocal("dApplication", APP_NAME);
        ws.execute("DallExtendedAttributesForUserByApplication", db);
    }

    /**
     * Replaces the user's OPSS role rows: the delete runs at once, then one insert per role is
     * queued and the batch is executed. Synchronizing on the class keeps two calls in this JVM
     * from interleaving their delete and insert steps. An empty list leaves the user with no OPSS
     * roles.
     */
    public static synchronized void addOpssUserAttributes(Workspace ws, String username, List<String>
        roles) throws DataException, ServiceException
    {
        // clear existing OPSS roles
        deleteOpssUserAttributes(ws, username);

        // add roles
        Report.trace("ellavo",
            "Adding all roles from multiple OPSS Policies for user '"+
            username +" '", null);
        for(String role : roles)
        {
            DataBinder db = new DataBinder();
            db.putLocal("dName", username);
            db.putLocal("dAttributeType", "role");
            // Every OPSS role is stored with privilege 15, the same privilege the default lists in
            // this component use.
            db.putLocal("dAttributePrivilege", "15");
            db.putLocal("dAttributeName", role);
            db.putLocal("dApplication", APP_NAME);
            ws.addBatch("IuserExtendedAttribute", db);
        }
        ws.executeBatch();
    }

    public static void addScheduledJobs(Workspace ws, ExecutionContext cxt)
        throws DataException, ServiceException
    {
        // Scheduled jobs are not managed on provisional servers.
        boolean isProvisional = SharedObjects.getEnvValueAsBoolean("IsProvisionalServer", false);
        if(isProvisional)
            return;

        String jobName = null;
        // Jobs are wanted only when RetrieveMultiplePolicyRoles is true (default false) and
        // ScheduledJobToInvlidateMultiplePolicyRoles is not false (default true).
        boolean jobsRequired = (SharedObjects.getEnvValueAsBoolean("RetrieveMultiplePolicyRoles", false)
                                && SharedObjects.getEnvValueAsBoolean("ScheduledJobToInvlidateMultiplePolicyRoles", true));
        DataResultSet jobSet = SharedObjects.getTable("EUAScheduledJobs");
        // For each listed job: if jobs are wanted and the job is absent, it is added; if jobs are
        // unwanted and the job exists, it is deleted; any other combination is left as it is.
        for(jobSet.first(); jobSet.isRowPresent(); jobSet.next())
        {
            ScheduledJobStorage jobStorage = ScheduledJobManager.getStorage(ws);
            Properties jobRowProps = jobSet.getCurrentRowProps();
            jobName = jobRowProps.getProperty("euaSjName");
            DataBinder jobBinder = new DataBinder();
            jobBinder.putLocal("dSjName", jobName);

            ResultSet rset = ws.createResultSet("QscheduledJob", jobBinder);
            // Existence is judged only by whether QscheduledJob returns a row for the job name.
            boolean jobExists = rset.isRowPresent();
            if(jobsRequired)
            {
                if(!jobExists)
                {
                    Report.trace("ellavo",
                        "adding scheduled job " + jobName, null);
                    String jobDescription = jobRowProps.getProperty("euaSjDesc");
                    String jobCategory = jobRowProps.getProperty("euaSjCategory");
                    String jobInitUser = jobRowProps.getProperty("euaSjInitUser");
                    String jobQueueType = jobRowProps.getProperty("euaSjQueueType");
                    String jobInterval = jobRowProps.getProperty("euaSjInterval");
                    String jobType = jobRowProps.getProperty("euaSjType");
                    String jobServiceName = jobRowProps.getProperty("euaSjCommand");
                    String jobActivationScript = jobRowProps.getProperty("euaSjActivationScript");

                    jobBinder.putLocal("dSjDescription", jobDescription);
                    jobBinder.putLocal("dSjCategory", jobCategory);
                    jobBinder.putLocal("dSjInitUser", jobInitUser);
                    jobBinder.putLocal("dSjQueueType", jobQueueType);
                    jobBinder.putLocal("dSjInterval", jobInterval);
                    jobBinder.putLocal("dSjType", jobType);
                    jobBinder.putLocal("sjCommand", jobServiceName);
                    jobBinder.putLocal("sjActivationScript", jobActivationScript);

                    // Every column of the table row is also copied into the local data, so the job
                    // storage receives the raw euaSj* values next to the mapped dSj and sj keys.
                    DataBinder.mergeHashTables(jobBinder.m_localData, jobRowProps);

                    jobStorage.addTask(jobBinder, ws, cxt);
                    Report.trace("ellavo",
                        jobName + " schedule job was added successfully", null);
                }
            }
            else
            {
                if(jobExists)
                {
                    Report.trace("ellavo",
                        "deleteing scheduled job " + jobName, null);

                    DataBinder deleteJobBinder = new DataBinder();
                    deleteJobBinder.putLocal("dSjName", jobName);

                    ProgressState progress = new ProgressState();
                    JobState jState = new JobState(progress);
                    jState.m_data = deleteJobBinder;
                    // A failed delete is traced and swallowed so the remaining rows are still
                    // processed.
                    try
                    {
                        jobStorage.deleteJob(jState, true, ws, cxt);
                    }
                    catch(Exception e)
                    {
                        Report.trace("ellavo",
                            jobName + " schedule job was not deleted successfully", e);

                    }
                }
            }
        }
    }

    // To change the version of this component, change the revision tag here.
    public static Object idcVersionInfo(Object arg)
    {
        // Returns a constant descriptor string and ignores its argument.
        return "releaseInfo=dev,releaseRevision=$Rev: 122697 $";
    }
    
}
