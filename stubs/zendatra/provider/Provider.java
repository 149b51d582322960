/* Stand-in of the host server core: a configured provider (an outgoing server connection). */
package zendatra.provider;

import java.util.Properties;

public class Provider
{
  protected String m_name;
  protected Properties m_providerData = new Properties();
  protected Properties m_providerState = new Properties();

  public Provider(String name, Properties data)
  {
    m_name = name;
    m_providerData = data;
  }

  public String getName()
  {
    return m_name;
  }

  public Properties getProviderData()
  {
    return m_providerData;
  }

  public Properties getProviderState()
  {
    return m_providerState;
  }

  public boolean isEnabled()
  {
    return !"0".equals(m_providerData.getProperty("IsEnabled", "1"));
  }

  public boolean isInError()
  {
    return "1".equals(m_providerState.getProperty("IsInError"));
  }

  protected Object m_provider;
  protected java.util.Map<String, Object> m_providerObjects = new java.util.HashMap<>();

  /** The provider's object; a database provider's is the server's database here. */
  public Object getProvider()
  {
    if (m_provider == null && "database".equalsIgnoreCase(m_providerData.getProperty("ProviderType")))
    {
      return zendatra.server.IdcExtendedLoader.m_systemWorkspace;
    }
    return m_provider;
  }

  public void setProvider(Object provider)
  {
    m_provider = provider;
  }

  public Object getProviderObject(String name)
  {
    return m_providerObjects.get(name);
  }

  public void addProviderObject(String name, Object obj)
  {
    m_providerObjects.put(name, obj);
  }
}
