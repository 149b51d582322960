/* Stand-in of the platform security API: a resource type and its actions. */
package oracle.security.jps.service.policystore.info.resource;

public class ResourceTypeEntry
{
}
