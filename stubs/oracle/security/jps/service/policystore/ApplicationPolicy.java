/* Stand-in of the platform security API: an application's policy, kept in memory. */
package oracle.security.jps.service.policystore;

public class ApplicationPolicy
{
}
