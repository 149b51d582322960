/*
 * A page or document of the viewer that could not be rendered.
 */
package oracle.imaging.viewer.render;

public class RenderException extends Exception
{
  private static final long serialVersionUID = 1L;

  public RenderException(String message)
  {
    super(message);
  }

  public RenderException(Throwable cause)
  {
    super(cause);
  }
}
