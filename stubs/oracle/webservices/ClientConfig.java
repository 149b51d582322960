/* Stand-in of the application server's web-service client factory: what a client factory is made for. */
package oracle.webservices;

import java.net.URL;
import java.util.Map;
import javax.xml.namespace.QName;

public class ClientConfig
{
  protected QName m_serviceQName;
  protected URL m_wsdlURL;
  protected Map<String, Object> m_properties;

  public void setServiceQName(QName name)
  {
    m_serviceQName = name;
  }

  public void setWsdlURL(URL url)
  {
    m_wsdlURL = url;
  }

  public Map<String, Object> getProperties()
  {
    return m_properties;
  }

  public void setProperties(Map<String, Object> properties)
  {
    m_properties = properties;
  }
}
