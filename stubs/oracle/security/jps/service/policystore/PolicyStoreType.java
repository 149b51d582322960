/* Stand-in of the platform security API: where the policy store keeps its policies. */
package oracle.security.jps.service.policystore;

public enum PolicyStoreType
{
  XML, DB
}
