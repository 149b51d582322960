/*
 * A stamp: a box of 150 by 50 pixels in its StampAnnot's colour, centred on its placement point,
 * drawn as a sticky note is.
 */
package oracle.imaging.rendering.surfaces.annotations;

import oracle.external.annots.ImagingBaseAnnot;
import oracle.imaging.rendering.surfaces.session.GraphicsSession;

public class Stamp extends StickyNote
{
  public Stamp(GraphicsSession activeSession, ImagingBaseAnnot annotData)
  {
    super(activeSession, annotData);
  }

  @Override
  protected double getWidth()
  {
    return 150;
  }

  @Override
  protected double getHeight()
  {
    return 50;
  }
}
