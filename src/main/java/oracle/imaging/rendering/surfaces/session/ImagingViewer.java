/*
 * The viewer a graphics session and a transform engine work for (none on the server): its
 * parameters (as an applet's), its display and its main work area, the annotation being placed,
 * and the images it loads.
 */
package oracle.imaging.rendering.surfaces.session;

import java.awt.Image;
import java.net.URL;

import oracle.imaging.rendering.surfaces.ImagingGraphics;
import oracle.imaging.rendering.surfaces.annotations.AnnotationPlacement;
import oracle.imaging.rendering.surfaces.annotations.base.Annotation;

public interface ImagingViewer
{
  /** The kinds of message a viewer shows a user. */
  enum VwrMessageType
  {
  }

  /** What a user chooses when the viewer's document can't be shown. */
  enum FailureAction
  {
  }

  String getParameter(String name);

  String[][] getParameterInfo();

  Image getImage(URL url);

  /** Redraws the current page of the session's document. */
  void resetDisplay();

  /** The surface the pages are drawn on, which hears of its annotations' changes. */
  Object getMainWorkArea();

  void notifyServerOfCurrentPage(Integer pageNumber);

  void renderActiveAnnotationPlacement(ImagingGraphics imagingGfxs);

  Annotation generateAppliedAnnotation(AnnotationPlacement annotationPlacement);

  void commandSaveCurrentPageAnnotations();
}
