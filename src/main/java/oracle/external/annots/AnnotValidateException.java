/*
 * An annotation whose values are not valid.
 */
package oracle.external.annots;

public class AnnotValidateException extends imaging.viewer.model.legacy.AnnotValidateException
{
  private static final long serialVersionUID = 1L;

  public AnnotValidateException()
  {
  }

  public AnnotValidateException(String message)
  {
    super(message);
  }
}
