/* Stand-in of the platform security API: a resource of a resource type. */
package oracle.security.jps.service.policystore.info.resource;

public class ResourceEntry
{
}
