/*
 * A document's content that cannot be read or rendered: its page images or their codec.
 */
package imaging.viewer;

public class ContentException extends Exception
{
  public ContentException(String message)
  {
    super(message);
  }

  public ContentException(Throwable cause)
  {
    super(cause);
  }

  public ContentException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
