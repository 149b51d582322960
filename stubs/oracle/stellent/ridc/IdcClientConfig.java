/* Stand-in of the remote client library of the content server: the connection settings of a client. */
package oracle.stellent.ridc;

public class IdcClientConfig
{
  protected String m_connectionString;
  protected int m_socketTimeout;

  public IdcClientConfig(String connectionString)
  {
    m_connectionString = connectionString;
  }

  public String getConnectionString()
  {
    return m_connectionString;
  }

  public void setSocketTimeout(int timeout)
  {
    m_socketTimeout = timeout;
  }

  public int getSocketTimeout()
  {
    return m_socketTimeout;
  }
}
