/*
 * Where a user placed a new annotation: the point the drag started at and the one it ended at.
 */
package oracle.imaging.rendering.surfaces.annotations;

public interface AnnotationPlacement
{
  DocumentPoint getStartPoint();

  DocumentPoint getEndPoint();
}
