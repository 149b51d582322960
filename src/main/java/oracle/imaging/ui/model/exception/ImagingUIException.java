/*
 * A failure of the imaging UI's own work (a lookup, a tool parameter, a cache load), with the
 * message it shows and, where another failure caused it, that cause.
 */
package oracle.imaging.ui.model.exception;

public class ImagingUIException extends Exception
{
  public ImagingUIException(String message)
  {
    super(message);
  }

  public ImagingUIException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
