/* Stand-in of the platform security API: a keystore service failure. */
package oracle.security.jps.service.keystore;

public class KeyStoreServiceException extends Exception
{
  public KeyStoreServiceException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
