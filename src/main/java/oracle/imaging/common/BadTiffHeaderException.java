/*
 * A file that does not start as a TIFF file does.
 */
package oracle.imaging.common;

public class BadTiffHeaderException extends Exception
{
  private static final long serialVersionUID = 1L;

  public BadTiffHeaderException(String message)
  {
    super(message);
  }
}
