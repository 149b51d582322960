/* Stand-in of the platform security API: the identity store service. */
package oracle.security.jps.service.idstore;

public class IdentityStoreService
{
}
