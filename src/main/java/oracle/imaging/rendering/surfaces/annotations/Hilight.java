/*
 * A highlight: a rectangle of the page drawn over in its HighlightAnnot's colour at its opacity.
 */
package oracle.imaging.rendering.surfaces.annotations;

import java.awt.Color;

import oracle.external.annots.ImagingBaseAnnot;
import oracle.external.annots.ImagingGuiAnnot;
import oracle.imaging.rendering.surfaces.annotations.base.RectangleAnnotationBase;
import oracle.imaging.rendering.surfaces.session.GraphicsSession;

public class Hilight extends RectangleAnnotationBase
{
  public Hilight(GraphicsSession activeSession, ImagingBaseAnnot annotData)
  {
    // The annotation data is set before the session, and the colour and opacity below are read
    // from it, so it must be an ImagingGuiAnnot or drawing fails with a ClassCastException.
    super.setDataClass(annotData);
    super.setImagingSession(activeSession);
  }

  /**
   * The render mode is not consulted, so every mode gets the same opacity.
   */
  @Override
  protected float getOpacity(RenderMode renderMode)
  {
    // The stored opacity is a percentage; dividing by the float 100f gives the 0 to 1 fraction the
    // graphics take, so 40 gives 0.4.
    return ((ImagingGuiAnnot) annotData).getOpacity() / 100f;
  }

  @Override
  protected Color getColor(RenderMode renderMode)
  {
    return ((ImagingGuiAnnot) annotData).getColor();
  }
}
