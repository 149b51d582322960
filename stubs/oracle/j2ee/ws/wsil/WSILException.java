/* Stand-in of the WSIL reader API: a document that is not WS-Inspection. */
package oracle.j2ee.ws.wsil;

public class WSILException extends Exception
{
  private static final long serialVersionUID = 1L;

  public WSILException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
