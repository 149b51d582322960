/* Stand-in of the host server core: the configured providers. */
package zendatra.provider;

import java.util.Vector;

public class Providers
{
  public static Vector m_allProviderList = new Vector();

  public static void addProvider(Provider provider)
  {
    m_allProviderList.add(provider);
  }

  public static Vector getAllProviderList()
  {
    return m_allProviderList;
  }

  public static Provider getFromAllProviders(String name)
  {
    for (Object p : m_allProviderList)
    {
      if (((Provider) p).getName().equals(name))
      {
        return (Provider) p;
      }
    }
    return null;
  }

  /** The provider of that name when it is enabled and not in error. */
  public static Provider getProvider(String name)
  {
    Provider p = getFromAllProviders(name);
    return (p != null && p.isEnabled() && !p.isInError()) ? p : null;
  }

  /** The providers whose ProviderType is the type. */
  public static Vector getProvidersOfType(String type)
  {
    Vector list = new Vector();
    for (Object p : m_allProviderList)
    {
      if (type.equalsIgnoreCase(((Provider) p).getProviderData().getLocal("ProviderType")))
      {
        list.add(p);
      }
    }
    return list;
  }

  /** The data of the provider of that name; null for none. */
  public static zendatra.data.DataBinder getProviderData(String name)
  {
    Provider p = getFromAllProviders(name);
    return (p == null) ? null : p.getProviderData();
  }

  public static void setProviderData(String name, zendatra.data.DataBinder data)
  {
    Provider p = getFromAllProviders(name);
    if (p != null)
    {
      p.setProviderData(data);
    }
  }

  /** Adds a provider of that name with the data, or gives the existing one the data. */
  public static void addProviderData(String name, zendatra.data.DataBinder data)
  {
    Provider p = getFromAllProviders(name);
    if (p == null)
    {
      p = new Provider(name, data.getLocalData());
      addProvider(p);
    }
    p.setProviderData(data);
  }

  /** Connections are opened per request here; nothing is held to release. */
  public static void releaseConnections()
  {
  }
}
