/* Stand-in of the platform security API: the credentials of one map of the credential store, by key. */
package oracle.security.jps.service.credstore;

import java.util.HashMap;
import java.util.Map;

public class CredentialMap
{
  final Map<String, Credential> credentials = new HashMap<>();

  public Credential getCredential(String key) throws CredStoreException
  {
    return credentials.get(key);
  }

  public boolean containsKey(String key)
  {
    return credentials.containsKey(key);
  }

  /** Adds a credential; one that stands already under the key is an error. */
  public void setCredential(String key, Credential credential) throws CredStoreException
  {
    if (credentials.containsKey(key))
    {
      throw new CredStoreException("Credential " + key + " already exists");
    }
    credentials.put(key, credential);
  }

  public void resetCredential(String key, Credential credential) throws CredStoreException
  {
    credentials.put(key, credential);
  }
}
