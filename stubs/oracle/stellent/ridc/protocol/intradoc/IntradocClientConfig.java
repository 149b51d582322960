/* Stand-in of the remote client library of the content server: the settings of a client of the server's own protocol, with its keystore for SSL. */
package oracle.stellent.ridc.protocol.intradoc;

import oracle.stellent.ridc.IdcClientConfig;

public class IntradocClientConfig extends IdcClientConfig
{
  protected String m_keystoreFile;
  protected String m_keystorePassword;
  protected String m_keystoreAlias;
  protected String m_keystoreAliasPassword;

  public IntradocClientConfig(String connectionString)
  {
    super(connectionString);
  }

  public void setKeystoreFile(String keystoreFile)
  {
    m_keystoreFile = keystoreFile;
  }

  public void setKeystorePassword(String keystorePassword)
  {
    m_keystorePassword = keystorePassword;
  }

  public void setKeystoreAlias(String keystoreAlias)
  {
    m_keystoreAlias = keystoreAlias;
  }

  public void setKeystoreAliasPassword(String keystoreAliasPassword)
  {
    m_keystoreAliasPassword = keystoreAliasPassword;
  }
}
