/*
 * Burns the annotations of a page of the viewer's document into its image: those the document holds
 * for the user, the editable ones only when asked (the page renderer of imaging.viewer).
 */
package oracle.imaging.viewer.render;

import java.awt.Image;

import imaging.viewer.model.document.Page;

public class PageRenderer extends imaging.viewer.render.PageRenderer
{
  private static final long serialVersionUID = 1L;

  public PageRenderer(Page page, Image pageImage, boolean withAnnots)
  {
    super(page, pageImage, withAnnots, false, 0, true);
  }
}
