/* Stand-in of the platform security API: a failed credential store call. */
package oracle.security.jps.service.credstore;

public class CredStoreException extends oracle.security.jps.JpsException
{
  private static final long serialVersionUID = 1L;

  public CredStoreException(String message)
  {
    super(message);
  }
}
