/* Stand-in of the remote client library of the content server: the server could not be talked to. */
package oracle.stellent.ridc.protocol;

import oracle.stellent.ridc.IdcClientException;

public class ProtocolException extends IdcClientException
{
  public ProtocolException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
