/*
 * A point of an annotation that external callers exchange: the point of the viewer model, under
 * this package's name.
 */
package oracle.external.annots;

public class AnnotPoint extends imaging.viewer.model.legacy.AnnotPoint
{
  private static final long serialVersionUID = 1L;

  public AnnotPoint()
  {
  }

  public AnnotPoint(double x, double y)
  {
    super(x, y);
  }
}
