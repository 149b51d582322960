/* Stand-in of the application framework (ADF): a failure of the page flow controller. */
package oracle.adf.controller;

public class ControllerException extends RuntimeException
{
  public ControllerException(String message)
  {
    super(message);
  }
}
