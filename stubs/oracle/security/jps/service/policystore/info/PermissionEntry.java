/* Stand-in of the platform security API: a permission of a grant. */
package oracle.security.jps.service.policystore.info;

public class PermissionEntry
{
}
