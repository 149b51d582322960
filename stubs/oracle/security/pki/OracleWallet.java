/* Stand-in of the credential wallet library: a wallet is a PKCS#12 key store (DIR/ewallet.p12, or the file named) whose secret-key entries hold the secrets. */
package oracle.security.pki;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

public class OracleWallet
{
  protected KeyStore m_store;
  protected char[] m_password;

  public void open(String location, char[] password) throws IOException, GeneralSecurityException
  {
    File file = new File(location);
    if (file.isDirectory())
    {
      file = new File(file, "ewallet.p12");
    }
    m_password = password;
    m_store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(file))
    {
      m_store.load(in, password);
    }
  }

  public OracleSecretStore getSecretStore()
  {
    return new OracleSecretStore(m_store, m_password);
  }
}
