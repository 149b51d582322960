/*
 * Session calls that take no arguments: login, logout, and lookups returning the user's
 * SecurityMember record and group memberships. getUserGroups is the only one without @WebMethod.
 */
package oracle.imaging;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebService;

@WebService
public interface LoginService {
  String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 120175 $";

  @WebMethod
  void login() throws ImagingException;

  @WebMethod
  void logout() throws ImagingException;

  @WebMethod
  SecurityMember getUserInfo() throws ImagingException;

  List<SecurityMember> getUserGroups() throws ImagingException;

  List<SecurityMember> getUserRoles() throws ImagingException;
}
