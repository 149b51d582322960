/* Stand-in of the WSIL reader API: a document that cannot be read. */
package oracle.j2ee.ws.wsil;

public class WSILException extends Exception
{
  private static final long serialVersionUID = 1L;

  public WSILException()
  {
  }

  public WSILException(String message)
  {
    super(message);
  }

  public WSILException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public WSILException(Throwable cause)
  {
    super(cause);
  }
}
