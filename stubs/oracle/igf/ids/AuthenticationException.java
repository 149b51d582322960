/* Stand-in of the identity directory API: a user's name and password that don't match. */
package oracle.igf.ids;

public class AuthenticationException extends IDSException
{
  private static final long serialVersionUID = 1L;

  public AuthenticationException(String message)
  {
    super(message);
  }
}
