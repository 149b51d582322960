/*
 * Runs the folder size update service as a scheduled timer task, using a service built once in the
 * constructor with admin user data. Each run executes the update service, logs any failure and
 * releases the workspace connection.
 */
package zendatra.folders.quota;

import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.shared.SecurityUtils;
import zendatra.shared.UserData;

import java.util.TimerTask;

/**
 * Timer task to update Folder Sizes.
 *
 */
public class QuotaUpdateFolderSizeThread extends TimerTask
{
	/**
	 * One service instance is reused by every run of this task.
	 */
	private Service m_service = new Service();

	public QuotaUpdateFolderSizeThread(Workspace ws) throws DataException, ServiceException
	{
		m_service.init(ws, null, new DataBinder(), new ServiceData()); 
		m_service.initDelegatedObjects();
		// Runs as the default admin user, so the update is not limited by a caller's permissions.
		UserData userData = SecurityUtils.createDefaultAdminUserData();
		m_service.setUserData(userData);
	}

	@Override
	public void run()
	{
		try
		{
			m_service.executeServiceSimple("FLD_UPDATE_FOLDER_SIZES");
		}
		catch( Exception e )
		{
			// Failures are logged, not rethrown, so one failed run does not end the timer's later
			// runs.
			Report.error("frameworkfolders", "Unable to do scheduled fld_update_folder_sizes", e);
		}
		finally
		{
			// The connection is released after every run, whether it succeeded or failed.
			m_service.getWorkspace().releaseConnection();
		}
	}

	/*
	 * Description of this class
	 * 
	 * @return Returns the revision of this class
	 */
	public static Object idcVersionInfo( Object argument )
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 99005 $";
	}
}
