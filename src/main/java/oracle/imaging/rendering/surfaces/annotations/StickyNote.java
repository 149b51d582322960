/*
 * A sticky note: a square of 32 pixels in its NoteAnnot's colour, centred on its placement point.
 */
package oracle.imaging.rendering.surfaces.annotations;

import java.awt.Color;

import oracle.external.annots.ImagingBaseAnnot;
import oracle.external.annots.ImagingGuiAnnot;
import oracle.imaging.rendering.surfaces.DocumentPointImpl;
import oracle.imaging.rendering.surfaces.ImagingGraphics;
import oracle.imaging.rendering.surfaces.annotations.base.PointAnnotationBase;
import oracle.imaging.rendering.surfaces.session.GraphicsSession;

public class StickyNote extends PointAnnotationBase
{
  public StickyNote(GraphicsSession activeSession, ImagingBaseAnnot annotData)
  {
    super.setDataClass(annotData);
    super.setImagingSession(activeSession);
  }

  /**
   * Size in pixels of the page image, not a page fraction; Stamp overrides both sizes with 150 by
   * 50.
   */
  protected double getWidth()
  {
    return 32;
  }

  protected double getHeight()
  {
    return 32;
  }

  protected Color getHoverRectangleColor()
  {
    return Color.BLUE;
  }

  /** Draws the box at the point (the pointer's while placed); returns its centre. */
  protected DocumentPoint renderAnnotationImage(ImagingGraphics imagingGfxs, RenderMode renderMode)
  {
    // Kept in the inherited field on each render, so the box follows the size of the page image
    // now shown.
    imageDims = imagingGfxs.getBackgroundImageDimensions();
    // While being placed the box follows the pointer; in every other mode it sits on the stored
    // centre.
    DocumentPoint center = renderMode == RenderMode.Placement ? imagingGfxs.getCurrentDocumentPoint() : getCenterPoint();
    // Pixels become page fractions so the box keeps its pixel size at any zoom: 32 pixels on an
    // image 640 wide gives 0.05, half of it 0.025, so the box spans the centre's x plus or minus
    // 0.025.
    double halfWidth = getWidth() / imageDims.getWidth() / 2;
    double halfHeight = getHeight() / imageDims.getHeight() / 2;
    ImagingGuiAnnot gui = (ImagingGuiAnnot) annotData;
    // Each mode, hover and selection included, draws the same applied rectangle, with the opacity
    // percentage made a fraction.
    imagingGfxs.drawAppliedRectangle(new DocumentPointImpl(center.getX() - halfWidth, center.getY() - halfHeight),
      new DocumentPointImpl(center.getX() + halfWidth, center.getY() + halfHeight), gui.getColor(), gui.getOpacity() / 100f);
    return center;
  }
}
