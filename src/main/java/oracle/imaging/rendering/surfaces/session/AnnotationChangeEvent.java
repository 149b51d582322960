/*
 * Tells that a property of an annotation, its source, changed.
 */
package oracle.imaging.rendering.surfaces.session;

import java.util.EventObject;

public class AnnotationChangeEvent extends EventObject
{
  private static final long serialVersionUID = 1L;

  public AnnotationChangeEvent(Object source)
  {
    super(source);
  }
}
