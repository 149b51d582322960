/*
 * An exception the framework shares with its callers unchanged (the mediator answers no error
 * response for it).
 */
package oracle.imaging.axf.resources;

public class AxfSharedException extends RuntimeException
{
  public AxfSharedException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
