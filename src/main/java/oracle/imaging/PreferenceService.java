/*
 * Stores and reads preferences as single strings keyed by a context string, either system-wide or
 * for the user, plus a system-wide list of input directory paths. Each setter has a matching
 * getter; both preference setters publish their value parameter under the wire name "preferences".
 */
package oracle.imaging;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

/**
 *  PreferenceService interface to set and get system and user preferences
 */

@WebService
public interface PreferenceService {
  String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 120175 $";

  @WebMethod
  void setSystemPreference(@WebParam(name = "context") String context,
                            @WebParam(name = "preferences") String preference) throws ImagingException;

  @WebMethod
  @WebResult(name = "preference")
  String getSystemPreference(@WebParam(name = "context") String context) throws ImagingException;

  /**
   * Takes the whole directory list as one array; getInputDirectories returns it under the wire
   * name pathList.
   */
  @WebMethod
  void setInputDirectories(@WebParam(name = "directories") String[] directories) throws ImagingException;

  @WebMethod
  @WebResult(name = "pathList")
  String[] getInputDirectories() throws ImagingException;

  @WebMethod
  void setUserPreference(@WebParam(name = "context") String context,
                         @WebParam(name = "preferences") String preferences) throws ImagingException;

  @WebMethod
  @WebResult(name = "preference")
  String getUserPreference(@WebParam(name = "context") String context) throws ImagingException;
}
