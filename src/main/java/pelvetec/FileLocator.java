/*
 * Defines how to compute the file paths a dynamic conversion uses: a document's native file, the
 * input for a view format, the web path of its current release, its output paths and the export
 * program's directories. getLatestReleasedDocInfo takes an implementation from the service's
 * cached objects and calls computeCurrentReleaseWebPath and computeNative with a binder that holds
 * DOC_INFO.
 */
package pelvetec;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.server.Service;

import java.util.Map;

/**
 * Computes the document, input, output and export paths used by a service.
 */
public interface FileLocator
{
  static final String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 98682 $";
  public String computeNative(DataBinder binder, Service service) throws DataException, ServiceException;
  public String computeInputPath(DataBinder binder, DataBinder serviceBinder, String viewFormat, Service service) throws DataException, ServiceException;
  public String computeCurrentReleaseWebPath(DataBinder binder, Service service) throws DataException, ServiceException;
  public Map computeOutputPaths(DataBinder binder, Service service) throws DataException, ServiceException;
  public String computeExportDirectoryStub(String clientID, DataBinder binder, Service service, boolean needsDirectory) throws DataException;
  public void computeExportProgramDirectories() throws DataException, ServiceException;

}
