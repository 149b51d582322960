/* Stand-in of the platform security API: a policy object that does not exist. */
package oracle.security.jps.service.policystore;

public class PolicyObjectNotFoundException extends PolicyStoreException
{
  private static final long serialVersionUID = 1L;

  public PolicyObjectNotFoundException(String message)
  {
    super(message);
  }
}
