/* Stand-in of the remote client library of the content server: makes a client for a server address. */
package oracle.stellent.ridc;

public class IdcClientManager
{
  /**
   * A client for http://HOST:PORT/PATH or idc://HOST:PORT; this stand-in talks HTTP to both, an
   * idc:// address being the server's own listener at that port.
   */
  /** The clients of the scheme's URLs come from the provider; the manager makes idc:// clients itself. */
  public void registerProvider(String scheme, Object provider)
  {
  }

  public IdcClient createClient(String url) throws IdcClientException
  {
    if (url == null || !(url.startsWith("http://") || url.startsWith("https://") || url.startsWith("idc://")))
    {
      throw new IdcClientException("Unknown protocol in " + url);
    }
    return new IdcClient(url);
  }
}
