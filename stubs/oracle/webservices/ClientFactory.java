/* Stand-in of the application server's web-service client factory: creates a generated service class on its WSDL through the served JAX-WS runtime. */
package oracle.webservices;

import java.net.URL;
import javax.xml.namespace.QName;
import javax.xml.ws.WebServiceException;

public class ClientFactory
{
  protected ClientConfig m_config;

  public ClientFactory(ClientConfig config)
  {
    m_config = config;
  }

  /** The service class made through its (URL, QName) constructor. */
  public <T> T create(URL wsdl, QName serviceName, Class<T> serviceClass)
  {
    try
    {
      return serviceClass.getConstructor(URL.class, QName.class).newInstance(wsdl, serviceName);
    }
    catch (ReflectiveOperationException e)
    {
      throw new WebServiceException(e.getCause() == null ? e : e.getCause());
    }
  }
}
