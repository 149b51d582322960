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
}
