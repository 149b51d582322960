/*
 * Read-only lookups scoped to one repository identified by a NameId: its volumes, its default
 * volume, and its retention policy names as strings. The repository parameter and the
 * single-volume result are namespace-qualified on the wire, so changing those annotation
 * attributes changes the message format clients expect.
 */
package oracle.imaging;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

@WebService
public interface LifecycleService {
  String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 120175 $";

  @WebMethod
  @WebResult(name = "volumes")
  List<Volume> listVolumes(@WebParam(name = "repositoryNameId", targetNamespace = "http://imaging.oracle/")
                           NameId repositoryNameId) throws ImagingException;

  @WebMethod
  @WebResult(name = "volume", targetNamespace = "http://imaging.oracle/")
  Volume getDefaultVolume(@WebParam(name = "repositoryNameId", targetNamespace = "http://imaging.oracle/")
                          NameId repositoryNameId) throws ImagingException;

  @WebMethod
  @WebResult(name = "retentionPolicies")
  List<String> listRetentionPolicies(@WebParam(name = "repositoryNameId", targetNamespace = "http://imaging.oracle/")
                                     NameId repositoryNameId) throws ImagingException;
}
