package linkmanager;

import zendatra.common.FileUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.server.Service;

import java.io.File;

/**
 * LinkManagerService drives various operations related to link management, such
 * as searching and updating. The creation of the service handlers is handled by
 * the parent class. The cleanup processing removes the output directory.
 * 
 */
public class LinkManagerService extends Service {

	/**
	 * Create the base handlers and the LinkManagerService handlers.
	 */
	@Override
	public void createHandlersForService() throws ServiceException, DataException {
		super.createHandlersForService();
		createHandlers("LinkManagerService");
	}

	/**
	 * Delete the output directory, if one has been set.
	 * 
	 * @param isError if this is set to true, the cycle is being exited because of
	 * an error
	 */
	@Override
	public void cleanUp(boolean isError) {
		super.cleanUp(isError);
		try {
			String outDir = m_binder.getLocal("outputDirectory");
			if (outDir != null && outDir.length() > 0) {
				FileUtils.deleteDirectory(new File(outDir), true);
			}
		} catch (ServiceException e) {
			Report.trace("linkmanager", null, e);
		}
	}

	public static Object idcVersionInfo(Object object) {
		return "releaseInfo=dev,releaseRevision=$Rev: 76648 $";
	}
}
