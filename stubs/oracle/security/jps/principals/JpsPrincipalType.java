/* Stand-in of the platform security API: the kinds of principal. */
package oracle.security.jps.principals;

public enum JpsPrincipalType
{
  JPS_USER, JPS_ENTERPRISE_ROLE, JPS_APPLICATION_ROLE
}
