/*
 * Stand-in of the platform security API: the keystore service. Its properties are the system
 * properties that start with "kss." (kss.STRIPE.KEYSTORE=path), without that prefix. A stripe's
 * keystores are those files (JKS) and the ones created in the process, kept in memory.
 */
package oracle.security.jps.service.keystore;

import java.util.HashMap;
import java.util.Map;

public class KeyStoreService
{
  protected static final Map<String, java.security.KeyStore> m_created = new java.util.concurrent.ConcurrentHashMap<>();
  protected static final java.util.Set<String> m_deleted = java.util.concurrent.ConcurrentHashMap.newKeySet();

  /** The keystore of the stripe; null when it has none of that name. */
  public java.security.KeyStore getKeyStore(String stripe, String name, char[] password) throws KeyStoreServiceException
  {
    String key = stripe + "." + name;
    String path = System.getProperty("kss." + key);
    if (m_created.containsKey(key) || path == null || m_deleted.contains(key))
    {
      return m_created.get(key);
    }
    try (java.io.InputStream in = new java.io.FileInputStream(path))
    {
      java.security.KeyStore ks = java.security.KeyStore.getInstance("JKS");
      ks.load(in, password);
      return ks;
    }
    catch (Exception e)
    {
      throw new KeyStoreServiceException(key, e);
    }
  }

  /** A new empty keystore in the stripe. */
  public void createKeyStore(String stripe, String name, Object protection, Object permission) throws KeyStoreServiceException
  {
    try
    {
      java.security.KeyStore ks = java.security.KeyStore.getInstance("JKS");
      ks.load(null, null);
      m_created.put(stripe + "." + name, ks);
      m_deleted.remove(stripe + "." + name);
    }
    catch (Exception e)
    {
      throw new KeyStoreServiceException(name, e);
    }
  }

  public void deleteKeyStore(String stripe, String name, char[] password)
  {
    m_created.remove(stripe + "." + name);
    m_deleted.add(stripe + "." + name);
  }

  /** The names of the stripe's keystores. */
  public String[] listKeyStores(String stripe)
  {
    java.util.Set<String> names = new java.util.TreeSet<>();
    for (String key : getProperties().keySet())
    {
      if (key.startsWith(stripe + ".") && !m_deleted.contains(key))
      {
        names.add(key.substring(stripe.length() + 1));
      }
    }
    for (String key : m_created.keySet())
    {
      if (key.startsWith(stripe + "."))
      {
        names.add(key.substring(stripe.length() + 1));
      }
    }
    return names.toArray(new String[0]);
  }

  public Map<String, String> getProperties()
  {
    Map<String, String> properties = new HashMap<>();
    for (String name : System.getProperties().stringPropertyNames())
    {
      if (name.startsWith("kss."))
      {
        properties.put(name.substring(4), System.getProperty(name));
      }
    }
    return properties;
  }
}
