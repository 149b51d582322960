/* Stand-in of the platform security API: a principal of a grant. */
package oracle.security.jps.service.policystore.info;

public class PrincipalEntry
{
}
