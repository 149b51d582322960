/*
 * An annotation as the viewer's surface handles it: drawn in a render mode, on its page, with its
 * id and type, telling its listeners of its changes.
 */
package oracle.imaging.rendering.surfaces.annotations.base;

import oracle.external.annots.ImagingBaseAnnot;
import oracle.imaging.rendering.surfaces.ImagingGraphics;
import oracle.imaging.rendering.surfaces.session.AnnotationChangeListener;

public interface Annotation
{
  /** How an annotation is drawn: being placed, applied to the page, under the pointer, selected. */
  enum RenderMode
  {
    Placement, Applied, Hover, Selected
  }

  void renderAnnotation(ImagingGraphics imagingGfxs, RenderMode renderMode);

  String getId();

  int getAssignedPageNumber();

  void setAssignedPageNumber(int pageNum);

  ImagingBaseAnnot.AnnotationType getAnnotationType();

  void addAnnotationChangeListener(AnnotationChangeListener newListener);
}
