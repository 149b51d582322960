/* Stand-in of the platform security API: an application role. */
package oracle.security.jps.service.policystore.info;

public class AppRoleEntry
{
}
