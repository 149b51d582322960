/* Stand-in of the platform security API: the security context and its services; it holds the
 * identity store service. */
package oracle.security.jps;

import oracle.security.jps.service.idstore.IdentityStoreService;

public class JpsContext
{
  private final IdentityStoreService identityStore = new IdentityStoreService();

  public Object getServiceInstance(Class<?> serviceClass) throws JpsException
  {
    if (serviceClass == IdentityStoreService.class)
    {
      return identityStore;
    }
    throw new JpsException("No service " + serviceClass.getName());
  }
}
