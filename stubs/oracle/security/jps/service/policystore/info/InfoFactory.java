/* Stand-in of the platform security API: creates policy entries. */
package oracle.security.jps.service.policystore.info;

public class InfoFactory
{
}
