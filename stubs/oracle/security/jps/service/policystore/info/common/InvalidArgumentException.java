/* Stand-in of the platform security API: an invalid argument of a policy call. */
package oracle.security.jps.service.policystore.info.common;

public class InvalidArgumentException extends oracle.security.jps.service.policystore.PolicyStoreException
{
  private static final long serialVersionUID = 1L;

  public InvalidArgumentException(String message)
  {
    super(message);
  }
}
