/*
 * Hears of the changes of the annotations it is registered on.
 */
package oracle.imaging.rendering.surfaces.session;

import java.util.EventListener;

public interface AnnotationChangeListener extends EventListener
{
  void annotationChanged(AnnotationChangeEvent event);
}
