/*
 * Runs as a server filter that, after services load, sets up the daily identity store sync jobs
 * and makes sure a JpsUserProvider definition exists on disk. The filter parameter cached in the
 * execution context picks the branch: only extraAfterServicesLoadInit with a workspace touches the
 * scheduled jobs, and every path ends in createSystemProviders. Job creation depends on two
 * features and one environment flag, and the roles job is deleted again when its feature is off.
 */
package idc.provider.jps;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;
import zendatra.server.DirectoryLocator;
import zendatra.server.jobs.JobState;
import zendatra.server.jobs.ScheduledJobManager;
import zendatra.server.proxy.ProviderFileUtils;
import zendatra.shared.Features;
import zendatra.shared.FilterImplementor;
import zendatra.shared.ProgressState;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcVector;

public class JpsUserProviderFilter implements FilterImplementor
{
	/**
	 * These names also serve as the keys by which the jobs are added and deleted.
	 */
	protected final static String SYNCHRONIZE_USERS_JOB_NAME = "SynchronizeUsers";
	protected final static String SYNCHRONIZE_ROLES_JOB_NAME = "SynchronizeRoles";
	
	 public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
	 throws DataException, ServiceException
	 { 
		 String param = null;
		 // A missing or non-String parameter skips job handling and only checks the provider.
		 Object paramObj = cxt.getCachedObject("filterParameter");
		 if((paramObj != null) && (paramObj instanceof String))
		 {
			 param = (String)paramObj;
			 
			 if(param.equals("extraAfterServicesLoadInit"))
			 {
				 // Without a workspace the jobs cannot be stored, so only the provider is checked.
				 if(ws == null)
					 return createSystemProviders();
				 
				 boolean faAttachmentsComponentEnabled = Features.checkLevel("FusionAppsAttachments", "0");
				 Report.trace("jps", "FusionAppsAttachments component enabled? = " + faAttachmentsComponentEnabled, null);
				 
				 // Defaults to true, so jobs are created only when DisableSyncUsers is set false
				 // and FusionAppsAttachments is off.
				 boolean disableSyncUsers = SharedObjects.getEnvValueAsBoolean("DisableSyncUsers", true);
				 
				 if ((!faAttachmentsComponentEnabled) && (!disableSyncUsers))
				 {
					 Report.trace("jps", "Creating " + SYNCHRONIZE_USERS_JOB_NAME + " scheduled job", null);
					 
					 //Create Synchronize Users scheduled job
					 DataBinder jobdefUsers = new DataBinder();
					 
					 jobdefUsers.putLocal("dSjName", SYNCHRONIZE_USERS_JOB_NAME);
					 jobdefUsers.putLocal("dSjInitUser", "sysadmin");
					 jobdefUsers.putLocal("dSjCategory", "IdentityStore");
					 jobdefUsers.putLocal("dSjDescription", "User synchronization job");
					 jobdefUsers.putLocal("dSjQueueType", "L");
					 jobdefUsers.putLocal("dSjType", "R");
					 jobdefUsers.putLocal("dSjInterval", "1d");
					 jobdefUsers.putLocal("sjCommand", "SYNC_USERS");
					 // checkOrAddTask is called on every startup that qualifies; the definition
					 // asks for a job with a 1d interval, started as sysadmin, that issues
					 // SYNC_USERS.
					 ScheduledJobManager.getStorage(ws).checkOrAddTask(jobdefUsers, ws, cxt, 0);
				
					 Report.trace("jps", "Created " + SYNCHRONIZE_USERS_JOB_NAME + " scheduled job", null);
					 
					 boolean roleEntityAclComponentEnabled = Features.checkLevel("RoleEntityACL", "0");
					 Report.trace("jps", "RoleEntityACL component enabled? = " + roleEntityAclComponentEnabled, null);
					 
					 // The roles job is handled only inside the users branch, so it is never
					 // created when user sync is disabled or FusionAppsAttachments is on.
					 if (roleEntityAclComponentEnabled)
						 {
   					Report.trace("jps", "Creating " + SYNCHRONIZE_ROLES_JOB_NAME + " scheduled job", null);
						 
						 //Create Synchronize Roles scheduled job
						 DataBinder jobdefRoles = new DataBinder();
						 
						 jobdefRoles.putLocal("dSjName", SYNCHRONIZE_ROLES_JOB_NAME);
						 jobdefRoles.putLocal("dSjInitUser", "sysadmin");
						 jobdefRoles.putLocal("dSjCategory", "IdentityStore");
						 jobdefRoles.putLocal("dSjDescription", "Role synchronization job");
						 jobdefRoles.putLocal("dSjQueueType", "L");
						 jobdefRoles.putLocal("dSjType", "R");
						 jobdefRoles.putLocal("dSjInterval", "1d");
						 jobdefRoles.putLocal("sjCommand", "SYNC_ROLES");
						 ScheduledJobManager.getStorage(ws).checkOrAddTask(jobdefRoles, ws, cxt, 0);
					
						 Report.trace("jps", "Created " + SYNCHRONIZE_ROLES_JOB_NAME + " scheduled job", null);
				 	}
				 	else
				 	{
   					Report.trace("jps", SYNCHRONIZE_ROLES_JOB_NAME + " scheduled job not created as RoleEntityACL component is not enabled", null);
   					
   					//Delete any existing Synchronize Roles scheduled job as the RoleEntityACL component is not enabled
   					DataBinder binderTemp = new DataBinder();
   					binderTemp.putLocal("dSjName", SYNCHRONIZE_ROLES_JOB_NAME);
   					ProgressState progress = new ProgressState();
   					JobState jState = new JobState(progress);
   					// The JobState's data holds only dSjName, so the delete finds the stored roles
   					// job by name and removes it once the feature is off.
   					jState.m_data = binderTemp;
   					
   					Report.trace("jps", "Deleting " + SYNCHRONIZE_ROLES_JOB_NAME + " scheduled job if one exists", null);
   					ScheduledJobManager.getStorage(ws).deleteJob(jState, true, ws, cxt);
				 	}
				 }
				 else if (disableSyncUsers)
				 {
					 // When both conditions block the jobs, this message is the one logged, since
					 // the disable flag is tested first in this else chain.
					 Report.trace("jps", SYNCHRONIZE_USERS_JOB_NAME + " and " + SYNCHRONIZE_ROLES_JOB_NAME + 
													" scheduled jobs are not created because they are manually disabled.", null);
				 }
				 else
				 {
					 Report.trace("jps", SYNCHRONIZE_USERS_JOB_NAME + " and " + SYNCHRONIZE_ROLES_JOB_NAME + 
													" scheduled jobs not created as this is FA environment", null);
				 }
						 
			 }
		 }

	   return createSystemProviders();
	 }

	/**
	 * Registers JpsUserProvider once: if the Providers table has no row whose first column equals
	 * the name, it writes the provider's definition file and then the updated providers list.
	 * Returns 0 on every path.
	 */
	public static int createSystemProviders()
			throws ServiceException, DataException {
		String name = "JpsUserProvider";
		String dir = DirectoryLocator.getProviderDirectory();
		FileUtils.checkOrCreateDirectory(dir, 1);
		ProviderFileUtils.init(dir);
		ProviderFileUtils.loadProviders();
		DataBinder providers = ProviderFileUtils.checkAndLoadProviders();
		DataResultSet drset = (DataResultSet) providers.getResultSet("Providers");
		String desc;
		if (drset.findRow(0, name) == null) {
			desc = "csJpsUserProviderDescription";
			// The definition binder starts from the secure environment and sets the type, class,
			// source path and default network accounts and roles.
			DataBinder cd = new DataBinder(SharedObjects.getSecureEnvironment());

			cd.putLocal("ProviderName", name);
			cd.putLocal("ProviderDescription", desc);
			cd.putLocal("pDescription", desc);
			cd.putLocal("ProviderType", "jpsuser");
			cd.putLocal("ProviderClass", "idc.provider.jps.JpsUserProvider");
			cd.putLocal("ProviderName", "JpsUserProvider");
			cd.putLocal("SourcePath", "jpsuser");
			cd.putLocal("DefaultNetworkAccounts", "#none");
			cd.putLocal("DefaultNetworkRoles", "guest");

			IdcVector row = new IdcVector();
			row.add(name);
			row.add(desc);

			// The row holds name then description, matching the lookup on column 0; it is added
			// before the providers list is written so the saved file includes it.
			drset.addRow(row);
			ProviderFileUtils.writeProviderFile(name, cd, true);
			ProviderFileUtils.writeProvidersFile(providers, true);
		}
		return 0;
	}

	/**
	 * Returns a fixed release info string.
	 */
	public static Object idcVersionInfo(Object paramObject)
	{
	    return "releaseInfo=dev,releaseRevision=$Rev: 114292 $";
	}
	
}
