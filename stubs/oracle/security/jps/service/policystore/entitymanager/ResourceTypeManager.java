/* Stand-in of the platform security API: the resource types of a policy. */
package oracle.security.jps.service.policystore.entitymanager;

public class ResourceTypeManager
{
}
