/*
 * Service handler that imports process configurations from an application XML file uploaded with
 * the request.
 */
package privador.migration;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.server.ServiceHandler;

import java.util.Vector;

public class BpelMigrationHandler extends ServiceHandler {
	public void importProcessConfigurationFromApplicationXML() throws ServiceException, DataException {
		// Only the first temp file of the request is used. With none, the request fails with
		// wwUploadFileNotFound before anything is parsed.
		Vector tempFiles = m_binder.getTempFiles();
		if (tempFiles.size() <= 0) {
			String msg = LocaleUtils.encodeMessage("wwUploadFileNotFound", null);
			throw new ServiceException(msg);
		}
		String fileName = (String) tempFiles.elementAt(0);

		MigrationUtils.parseApplicationXMLAndUpload(fileName);
	}
    public static Object idcVersionInfo(Object ignored)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 123017 $";
    }
}
