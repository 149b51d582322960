/* Stand-in of the application server's web-service client factory: creates a generated service class on its WSDL, or a service of a name, through the served JAX-WS runtime. */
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

  /** A service without a WSDL, its ports added by the caller (the served JAX-WS runtime). */
  public javax.xml.ws.Service create(QName serviceName)
  {
    javax.xml.ws.Service service = javax.xml.ws.Service.create(serviceName);
    try
    {
      java.lang.reflect.Field field = javax.xml.ws.Service.class.getDeclaredField("delegate");
      field.setAccessible(true);
      field.set(service, new JrfServiceDelegate((javax.xml.ws.spi.ServiceDelegate) field.get(service)));
    }
    catch (ReflectiveOperationException e)
    {
      throw new WebServiceException(e);
    }
    return service;
  }

  /**
   * The served runtime's service, whose dispatches' request contexts can be cleared (the served
   * runtime's context fails to clear itself, so its keys are removed one by one, but for those the
   * dispatch must keep).
   */
  static class JrfServiceDelegate extends javax.xml.ws.spi.ServiceDelegate
  {
    final javax.xml.ws.spi.ServiceDelegate m_served;

    JrfServiceDelegate(javax.xml.ws.spi.ServiceDelegate served)
    {
      m_served = served;
    }

    public <T> T getPort(QName n, Class<T> c) { return m_served.getPort(n, c); }
    public <T> T getPort(QName n, Class<T> c, javax.xml.ws.WebServiceFeature... f) { return m_served.getPort(n, c, f); }
    public <T> T getPort(javax.xml.ws.EndpointReference r, Class<T> c, javax.xml.ws.WebServiceFeature... f) { return m_served.getPort(r, c, f); }
    public <T> T getPort(Class<T> c) { return m_served.getPort(c); }
    public <T> T getPort(Class<T> c, javax.xml.ws.WebServiceFeature... f) { return m_served.getPort(c, f); }
    public void addPort(QName n, String binding, String address) { m_served.addPort(n, binding, address); }
    public <T> javax.xml.ws.Dispatch<T> createDispatch(QName n, Class<T> c, javax.xml.ws.Service.Mode m) { return clearable(m_served.createDispatch(n, c, m)); }
    public <T> javax.xml.ws.Dispatch<T> createDispatch(QName n, Class<T> c, javax.xml.ws.Service.Mode m, javax.xml.ws.WebServiceFeature... f) { return clearable(m_served.createDispatch(n, c, m, f)); }
    public <T> javax.xml.ws.Dispatch<T> createDispatch(javax.xml.ws.EndpointReference r, Class<T> c, javax.xml.ws.Service.Mode m, javax.xml.ws.WebServiceFeature... f) { return clearable(m_served.createDispatch(r, c, m, f)); }
    public javax.xml.ws.Dispatch<Object> createDispatch(QName n, javax.xml.bind.JAXBContext j, javax.xml.ws.Service.Mode m) { return clearable(m_served.createDispatch(n, j, m)); }
    public javax.xml.ws.Dispatch<Object> createDispatch(QName n, javax.xml.bind.JAXBContext j, javax.xml.ws.Service.Mode m, javax.xml.ws.WebServiceFeature... f) { return clearable(m_served.createDispatch(n, j, m, f)); }
    public javax.xml.ws.Dispatch<Object> createDispatch(javax.xml.ws.EndpointReference r, javax.xml.bind.JAXBContext j, javax.xml.ws.Service.Mode m, javax.xml.ws.WebServiceFeature... f) { return clearable(m_served.createDispatch(r, j, m, f)); }
    public QName getServiceName() { return m_served.getServiceName(); }
    public java.util.Iterator<QName> getPorts() { return m_served.getPorts(); }
    public URL getWSDLDocumentLocation() { return m_served.getWSDLDocumentLocation(); }
    public javax.xml.ws.handler.HandlerResolver getHandlerResolver() { return m_served.getHandlerResolver(); }
    public void setHandlerResolver(javax.xml.ws.handler.HandlerResolver r) { m_served.setHandlerResolver(r); }
    public java.util.concurrent.Executor getExecutor() { return m_served.getExecutor(); }
    public void setExecutor(java.util.concurrent.Executor e) { m_served.setExecutor(e); }

    @SuppressWarnings("unchecked")
    static <T> javax.xml.ws.Dispatch<T> clearable(javax.xml.ws.Dispatch<T> dispatch)
    {
      java.util.Map<String, Object> context = dispatch.getRequestContext();
      java.util.Map<String, Object> clearable = new java.util.AbstractMap<String, Object>()
      {
        public java.util.Set<Entry<String, Object>> entrySet()
        {
          return context.entrySet();
        }

        public Object put(String key, Object value)
        {
          return context.put(key, value);
        }

        public Object get(Object key)
        {
          return context.get(key);
        }

        public void clear()
        {
          for (String key : new java.util.ArrayList<>(context.keySet()))
          {
            try
            {
              context.remove(key);
            }
            catch (IllegalArgumentException e)
            {
              // a property the dispatch must keep (its endpoint address) stays
            }
          }
        }
      };
      return (javax.xml.ws.Dispatch<T>) java.lang.reflect.Proxy.newProxyInstance(ClientFactory.class.getClassLoader(),
        new Class<?>[] {javax.xml.ws.Dispatch.class}, (proxy, method, args) -> {
          if (method.getName().equals("getRequestContext"))
          {
            return clearable;
          }
          try
          {
            return method.invoke(dispatch, args);
          }
          catch (java.lang.reflect.InvocationTargetException e)
          {
            throw e.getCause();
          }
        });
    }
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
