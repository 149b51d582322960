/*
 * Reloads every application file from disk into the shared cache whenever the ipmsys subject is
 * refreshed.
 */
package oracle.imaging.zendatra;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.server.SubjectCallbackAdapter;

public class ImagingSubjectCallback extends SubjectCallbackAdapter
{

	public void refresh(String subject) throws DataException, ServiceException
	{
		IpmRepositoryUtils.traceVerbose("Refreshing subject ipmsys.");

		ImagingData.loadApplicationData();
	}
	
	/**
	 * Provides the release information of this source file.
	 *
	 * @return String with release info and revision
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 120175 $"; //NOTRANS
	} // END: idcVersionInfo

}
