/* Stand-in of the platform security API: a failed policy store call. */
package oracle.security.jps.service.policystore;

public class PolicyStoreException extends oracle.security.jps.JpsException
{
  private static final long serialVersionUID = 1L;

  public PolicyStoreException(String message)
  {
    super(message);
  }
}
