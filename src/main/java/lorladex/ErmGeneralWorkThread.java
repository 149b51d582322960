/*
 * Background worker for the scheduled batch: doWork gets the SystemDatabase workspace and holds
 * the search-freeze directory lock. It then runs every pending general external task and marks
 * each one complete. Static flags are shared by all instances and other threads: whether work
 * remains, when a batch was last requested, and which thread is running. The lock, working flag
 * and connection are released in a finally block whether processing succeeds or fails.
 */
package lorladex;

import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.server.Service;
import zendatra.server.ServiceManager;

import java.util.Date;
import java.util.Properties;

import norrano.RecordsProcessingUtils;
import norrano.RmaWorkThread;

/**
 * This class is used to hold the general external tasks that run during the scheduled batch job.
 */
public class ErmGeneralWorkThread extends RmaWorkThread
{

	/**
	 * Starts true so the first run always queries for tasks; cleared only when a run finds nothing
	 * and no new batch was requested meanwhile.
	 */
	private static boolean m_hasWorkToDo = true;
	/**
	 * Milliseconds since the epoch of the latest batch request; 0 until
	 * updateLastScheduledBatchTime runs.
	 */
	private static long m_lastScheduledBatchTime = 0;
	private static boolean m_working = false;
	private static ErmGeneralWorkThread m_workThread = null;
	protected Workspace m_workspace = null;
	
	public static void init() {} 

	public String getThreadName()
	{
		return "ErmGeneralWorkThread";
	}

	public static void updateLastScheduledBatchTime()
	{
		m_lastScheduledBatchTime = new Date().getTime();
	}

	protected static void loadExternalLogDirMapRS()
				throws ServiceException, DataException { } 
	public static void setWorkToDo(boolean workToDo) { m_hasWorkToDo = workToDo; }

	public static boolean hasWorkToDo()	{ return m_hasWorkToDo; }

	public boolean isWorking()
	{
		return isSerializedWorking();			
	}

	/**
	 * Reports working only while the flag is set and the recorded thread is still alive, so a
	 * thread that died without reaching its finally block does not block new runs. m_workThread is
	 * read once into a local because doWork's finally can null it between the check and the use.
	 */
	public static boolean isSerializedWorking()
	{
		if(m_working){
			ErmGeneralWorkThread workThreadHandleCopy = m_workThread; // prevents threading issue
			if(workThreadHandleCopy == null) { return false; }       // null pointer
				Thread handle = workThreadHandleCopy.getThreadHandle();
				if(handle == null)						return false; 
				if(!handle.isAlive())					return false;
		}
		return m_working;
	}

	public void timedout() { } // dummy placeholder
	public void doWork()
	{
		// Snapshot taken before any work; handleGeneralTasks compares it later to detect a batch
		// requested during this run.
		long scheduledBatchTime = m_lastScheduledBatchTime;
		try
		{
			m_working = true;
			m_workThread = this;
			Provider wsProvider = Providers.getProvider("SystemDatabase");
			if(wsProvider != null) m_workspace = (Workspace)wsProvider.getProvider();
			if(m_workspace == null){
				Report.error("urm.scheduled", "csErmaUnableToGetWorkspace", null);
				// With no workspace the work flag is cleared, so this worker stops being asked to
				// run until work is flagged again.
				setWorkToDo(false);
				return;
			}
			// The lock is held for the whole pass; the finally block releases it under the same
			// path.
			ErmHandler.reserveLongTermDirectoryLock("externalretentionmanager/locks/search/freeze", false, ErmHandler.GetBatchWaitTimeInSeconds(), true);
			handleGeneralTasks(scheduledBatchTime);
		}
		catch (Exception e)
		{
			Report.trace("urm.scheduled", LocaleResources.getString("wwFailedExternalScheduledBatch", null, e.getMessage()), null);
			e.printStackTrace();
		}
		finally
		{
			ErmHandler.releaseLongTermDirectoryLock("externalretentionmanager/locks/search/freeze", false);
			m_working = false;
			m_workThread = null;
			
			if(m_workspace != null) m_workspace.releaseConnection();
		}
	}

	protected void handleGeneralTasks(long scheduledBatchTime) throws DataException, ServiceException 
	{
		DataBinder binder = new DataBinder();
		// The rows are copied into a DataResultSet so the loop can move through them with first
		// and next while other queries run on the same workspace.
		ResultSet rset = m_workspace.createResultSet("QnewExternalGeneralTasks", binder);
		if (rset != null && rset.isRowPresent())
		{
			// Rows were found, so another pass is requested; only an empty query can clear the
			// flag.
			setWorkToDo(true);

			DataResultSet externalGeneralRS = new DataResultSet();
			externalGeneralRS.copy(rset);
			String dTaskID, extraParameter, dInData;
			boolean hasError = false;

			for(externalGeneralRS.first(); externalGeneralRS.isRowPresent(); externalGeneralRS.next())
			{
				/** Initialize the local variables */
				dTaskID = ResultSetUtils.getValue(externalGeneralRS, "dTaskID");
				binder.putLocal("hasError", "false");
				extraParameter = ResultSetUtils.getValue(externalGeneralRS, "dExtraParameter");
				
				dInData = ResultSetUtils.getValue(externalGeneralRS, "dInData");
				// dInData is split on commas into properties; a missing dSource or sourceList
				// becomes an empty string.
				Properties prop = RecordsProcessingUtils.parseStringToProperties(dInData, ",", true);
				String extSourceName = prop.getProperty("dSource");
				if(extSourceName == null) extSourceName = "";
				String extSourceList = prop.getProperty("sourceList");
				if(extSourceList == null) extSourceList = "";
				Service service = null;
				try
				{
					// Only federatedFreeze tasks start a service; any other task still reaches the
					// completion update below.
					if(extraParameter.equals("federatedFreeze"))
					{
						String command 		= "HANDLE_SCHEDULED_FREEZE_FEDERATED_SEARCH_RESULTS";
						String user 		= "sysadmin";
						binder.putLocal("sourceList", extSourceList);
						binder.putLocal("dTaskID", dTaskID);
						binder.putLocal("dUser", "sysadmin");
						// The internal request runs as sysadmin, and token validation is switched
						// off because no browser token exists here.
						binder.setEnvironmentValue("REMOTE_USER", user);
						binder.putLocal("IdcService", command);

						service = ServiceManager.getInitializedService(command, binder,
								m_workspace);
						service.fillUserData(user);
						service.setConditionVar("SkipIdcTokenValidation", true);
						service.doRequestInternal();
					}
				}
				catch (Exception e)
				{
					Report.trace("urm.scheduled", e.getMessage(), e);
					binder.putLocal("hasError", "true");
				}
				finally
				{
					// Read in finally so the error flag is taken even when the service threw; a
					// missing value counts as false.
					hasError = StringUtils.convertToBool(binder.getLocal("hasError"), false);
					if (service != null) service.clear();
				}	
				// Every task is marked complete whatever its outcome, so a failed task is not
				// picked up again by the next query.
				updateSchedulerAndHandleErrors(binder, m_workspace, extSourceName, dTaskID, hasError);
			}
		}
		else
		{
			// If updateLastScheduledBatchTime ran during this pass the times differ, the flag
			// stays true and another pass follows.
			if (scheduledBatchTime == m_lastScheduledBatchTime)
			{
				setWorkToDo(false);
			}
		}
	}
	protected void updateSchedulerAndHandleErrors(DataBinder binder, Workspace ws, String extSourceName, String dTaskID, boolean hasError)
			throws DataException, ServiceException
	{
		// Stored as "true" or "false" in the task history row.
		String hasErrorString = hasError ? "true" : "false";
		Properties props = new Properties();
		PropParameters args = new PropParameters(props);
		props.put("dTaskID", dTaskID);
		props.put("dStatus", "C");
		props.put("dLastProcessed", LocaleUtils.formatODBC(new Date()));
		// Marks the task completed with status C and stamps dLastProcessed with the current time
		// in ODBC format.
		m_workspace.execute("UscheduledTask", args);
		RecordsProcessingUtils.addScheduledExternalTaskHistory(binder,ws, extSourceName, dTaskID, "C", hasErrorString, null);
	}
	    public static Object idcVersionInfo(Object arg){
	        return "releaseInfo=dev,releaseRevision=$Rev$";
	    }
}
