/*
 * Stand-in of the platform security API: the credential store. Its password credentials come from
 * the system property jps.credentials, entries MAP/KEY=user:password separated by ';'
 * (e.g. oracle.wsm.security/MA_CSF_KEY=weblogic:welcome1), read again at each refresh, and the
 * credential maps stored in it (setCredentialMap, resetCredentialMap), which stand over those.
 */
package oracle.security.jps.service.credstore;

import java.util.HashMap;
import java.util.Map;

public class CredentialStore
{
  private Map<String, Credential> credentials = new HashMap<>();
  private final Map<String, CredentialMap> stored = new HashMap<>();

  public CredentialStore()
  {
    refresh();
  }

  public synchronized void refresh()
  {
    Map<String, Credential> read = new HashMap<>();
    for (String entry : System.getProperty("jps.credentials", "").split(";"))
    {
      int eq = entry.indexOf('=');
      int colon = entry.indexOf(':', eq + 1);
      if (eq > 0 && colon > eq)
      {
        read.put(entry.substring(0, eq).trim(),
          new PasswordCredential(entry.substring(eq + 1, colon), entry.substring(colon + 1).toCharArray()));
      }
    }
    for (Map.Entry<String, CredentialMap> map : stored.entrySet())
    {
      for (Map.Entry<String, Credential> c : map.getValue().credentials.entrySet())
      {
        read.put(map.getKey() + "/" + c.getKey(), c.getValue());
      }
    }
    credentials = read;
  }

  /** A copy of the map's credentials; null when the store has none under it. */
  public synchronized CredentialMap getCredentialMap(String map) throws CredStoreException
  {
    if (!containsMap(map))
    {
      return null;
    }
    CredentialMap copy = new CredentialMap();
    credentials.forEach((k, v) -> {
      if (k.startsWith(map + "/"))
      {
        copy.credentials.put(k.substring(map.length() + 1), v);
      }
    });
    return copy;
  }

  /** Stores a new map; one that stands already is an error. */
  public synchronized void setCredentialMap(String map, CredentialMap credentialMap) throws CredStoreException
  {
    if (containsMap(map))
    {
      throw new CredStoreException("Credential map " + map + " already exists");
    }
    resetCredentialMap(map, credentialMap);
  }

  /** Stores the map in place of the one of that name. */
  public synchronized void resetCredentialMap(String map, CredentialMap credentialMap) throws CredStoreException
  {
    credentials.keySet().removeIf(k -> k.startsWith(map + "/"));
    CredentialMap copy = new CredentialMap();
    copy.credentials.putAll(credentialMap.credentials);
    stored.put(map, copy);
    copy.credentials.forEach((k, v) -> credentials.put(map + "/" + k, v));
  }

  /** The credential under the key of the map, or null. */
  public synchronized Credential getCredential(String map, String key) throws CredStoreException
  {
    return credentials.get(map + "/" + key);
  }

  /** Whether a credential stands under the map. */
  public synchronized boolean containsMap(String map)
  {
    return credentials.keySet().stream().anyMatch(k -> k.startsWith(map + "/"));
  }

  /** Removes the map's credentials. */
  public synchronized void deleteCredentialMap(String map) throws CredStoreException
  {
    credentials.keySet().removeIf(k -> k.startsWith(map + "/"));
    stored.remove(map);
  }
}
