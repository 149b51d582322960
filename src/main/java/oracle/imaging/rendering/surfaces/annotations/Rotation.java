/*
 * A page's rotation: kept with the page's annotations, it draws nothing on the page.
 */
package oracle.imaging.rendering.surfaces.annotations;

import oracle.external.annots.ImagingBaseAnnot;
import oracle.imaging.rendering.surfaces.ImagingGraphics;
import oracle.imaging.rendering.surfaces.annotations.base.AnnotationBase;
import oracle.imaging.rendering.surfaces.session.GraphicsSession;

public class Rotation extends AnnotationBase
{
  public Rotation(GraphicsSession activeSession, ImagingBaseAnnot annotData)
  {
    super.setDataClass(annotData);
    super.setImagingSession(activeSession);
  }

  public void renderAnnotation(ImagingGraphics imagingGfxs, RenderMode renderMode)
  {
  }
}
