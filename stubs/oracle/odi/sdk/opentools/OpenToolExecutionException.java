/* Stand-in of the data-integration agent's open-tool interface: the failure of a tool's execution. */
package oracle.odi.sdk.opentools;

public class OpenToolExecutionException extends Exception
{
  public OpenToolExecutionException(String message)
  {
    super(message);
  }

  public OpenToolExecutionException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
