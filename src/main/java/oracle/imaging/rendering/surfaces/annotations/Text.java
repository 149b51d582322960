/*
 * A text box: a rectangle of the page filled with its TextAnnot's colour at its opacity, as a
 * highlight is.
 */
package oracle.imaging.rendering.surfaces.annotations;

import oracle.external.annots.ImagingBaseAnnot;
import oracle.imaging.rendering.surfaces.session.GraphicsSession;

public class Text extends Hilight
{
  public Text(GraphicsSession activeSession, ImagingBaseAnnot annotData)
  {
    super(activeSession, annotData);
  }
}
