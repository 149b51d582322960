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

  /** The provider's data: its settings are the binder's local data, its tables its result sets. */
  public zendatra.data.DataBinder getProviderData()
  {
    if (m_providerDataBinder == null || m_providerDataBinder.getLocalData() != m_providerData)
    {
      m_providerDataBinder = new zendatra.data.DataBinder();
      m_providerDataBinder.setLocalData(m_providerData);
    }
    return m_providerDataBinder;
  }

  protected zendatra.data.DataBinder m_providerDataBinder;

  public void setProviderData(zendatra.data.DataBinder data)
  {
    m_providerDataBinder = data;
    m_providerData = data.getLocalData();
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

  /** An object of the provider's class for the key (its setting of that name), else of the default class. */
  public Object createClass(String key, String defaultClass) throws zendatra.data.DataException
  {
    String cls = m_providerData.getProperty(key, defaultClass);
    try
    {
      return zendatra.shared.ComponentClassFactory.createClassInstance(cls, cls, "!csProviderClassError," + cls);
    }
    catch (zendatra.common.ServiceException e)
    {
      throw new zendatra.data.DataException(e, "!csProviderClassError," + cls);
    }
  }

  public Object getProviderObject(String name)
  {
    return m_providerObjects.get(name);
  }

  public void addProviderObject(String name, Object obj)
  {
    m_providerObjects.put(name, obj);
  }

  /** Records the state (active, ...) of the provider's connection. */
  public void markState(String state)
  {
    m_providerState.put("ProviderState", state);
  }

  /** Marks the provider in error, with the error's code and message. */
  public void markErrorState(int code, Exception e)
  {
    m_providerState.put("IsInError", "1");
    m_providerState.put("LastErrorCode", String.valueOf(code));
    m_providerState.put("LastErrorMsg", String.valueOf(e.getMessage()));
  }

  /** The connection's state is what the last request left; nothing to poll here. */
  public void pollConnectionState()
  {
  }

  protected ProviderConfig m_providerConfig;

  public ProviderConfig getProviderConfig()
  {
    return m_providerConfig;
  }

  public void setProviderConfig(ProviderConfig config)
  {
    m_providerConfig = config;
  }

  /** Clears the recorded state and error of the provider. */
  public void resetState()
  {
    m_providerState.clear();
  }
}
