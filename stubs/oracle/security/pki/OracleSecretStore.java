/* Stand-in of the credential wallet library: the secrets of an open wallet, by alias. */
package oracle.security.pki;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;

public class OracleSecretStore
{
  protected KeyStore m_store;
  protected char[] m_password;

  public OracleSecretStore(KeyStore store, char[] password)
  {
    m_store = store;
    m_password = password;
  }

  /** The secret stored under the alias, its key bytes read as UTF-8 text. */
  public char[] getSecret(String alias) throws GeneralSecurityException
  {
    Key key = m_store.getKey(alias, m_password == null ? new char[0] : m_password);
    if (key == null)
    {
      throw new GeneralSecurityException("No secret " + alias);
    }
    return new String(key.getEncoded(), StandardCharsets.UTF_8).toCharArray();
  }
}
