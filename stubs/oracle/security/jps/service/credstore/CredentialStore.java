/*
 * Stand-in of the platform security API: the credential store. Its password credentials come from
 * the system property jps.credentials, entries MAP/KEY=user:password separated by ';'
 * (e.g. oracle.wsm.security/MA_CSF_KEY=weblogic:welcome1), read again at each refresh.
 */
package oracle.security.jps.service.credstore;

import java.util.HashMap;
import java.util.Map;

public class CredentialStore
{
  private Map<String, Credential> credentials = new HashMap<>();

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
    credentials = read;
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
  }
}
