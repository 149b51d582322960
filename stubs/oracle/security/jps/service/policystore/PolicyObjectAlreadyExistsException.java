/* Stand-in of the platform security API: a policy store change that is refused. */
package oracle.security.jps.service.policystore;

public class PolicyObjectAlreadyExistsException extends PolicyStoreException
{
  private static final long serialVersionUID = 1L;

  public PolicyObjectAlreadyExistsException(String message)
  {
    super(message);
  }
}
