/* Stand-in of the platform security API: a grant of permissions to principals. */
package oracle.security.jps.service.policystore.info;

public class GrantEntry
{
}
