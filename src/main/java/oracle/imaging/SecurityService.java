/*
 * Sets and reads the members' rights on the system areas.
 */
package oracle.imaging;

import java.util.List;

import javax.jws.WebService;

/**
 * Web service for security settings. The set and get calls each work on a single system area
 * through a list of SystemSecurity entries. The find calls each take a filter and return matching
 * members of one type.
 */
@WebService
public interface SecurityService
{
  void setSystemSecurity(SystemSecurity.SystemArea systemArea, List<SystemSecurity> systemSecurityList) throws ImagingException;

  List<SystemSecurity> getSystemSecurity(SystemSecurity.SystemArea systemArea) throws ImagingException;

  SystemSecurity.Permissions getSystemPermissions(SystemSecurity.SystemArea systemArea) throws ImagingException;

  List<SecurityMember> findUsers(String userFilter) throws ImagingException;

  List<SecurityMember> findGroups(String groupFilter) throws ImagingException;

  List<SecurityMember> findRoles(String roleFilter) throws ImagingException;
}
