/* Stand-in of the platform security API: the actions granted on a resource. */
package oracle.security.jps.service.policystore.info.resource;

public class ResourceActionsEntry
{
}
