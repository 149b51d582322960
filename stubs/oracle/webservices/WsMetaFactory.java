/* Stand-in of the application server's web-service client factory: makes client factories. */
package oracle.webservices;

public class WsMetaFactory
{
  public static WsMetaFactory newInstance(ImplType type)
  {
    return new WsMetaFactory();
  }

  public ClientFactory createClientFactory()
  {
    return new ClientFactory(null);
  }

  public ClientFactory createClientFactory(ClientConfig config)
  {
    return new ClientFactory(config);
  }
}
