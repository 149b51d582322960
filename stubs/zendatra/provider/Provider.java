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
}
