/* Stand-in of the platform security API: the security context and its services; it holds the
 * identity store, credential store and keystore services. */
package oracle.security.jps;

import oracle.security.jps.service.idstore.IdentityStoreService;

public class JpsContext
{
  private final IdentityStoreService identityStore = new IdentityStoreService();
  private final oracle.security.jps.service.credstore.CredentialStore credentialStore =
    new oracle.security.jps.service.credstore.CredentialStore();
  private final oracle.security.jps.service.keystore.KeyStoreService keyStore =
    new oracle.security.jps.service.keystore.KeyStoreService();

  private final oracle.security.jps.service.policystore.PolicyStore policyStore =
    new oracle.security.jps.service.policystore.PolicyStore();

  public Object getServiceInstance(Class<?> serviceClass) throws JpsException
  {
    if (serviceClass == oracle.security.jps.service.policystore.PolicyStore.class)
    {
      return policyStore;
    }
    if (serviceClass == IdentityStoreService.class)
    {
      return identityStore;
    }
    if (serviceClass == oracle.security.jps.service.credstore.CredentialStore.class)
    {
      return credentialStore;
    }
    if (serviceClass == oracle.security.jps.service.keystore.KeyStoreService.class)
    {
      return keyStore;
    }
    throw new JpsException("No service " + serviceClass.getName());
  }
}
