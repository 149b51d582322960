/*
 * What the viewer's surface draws a page's annotations with: lines and rectangles between points
 * of the page, in a colour at an opacity, as applied, placed, hovered or selected; the page
 * image's size, and the point under the pointer.
 */
package oracle.imaging.rendering.surfaces;

import java.awt.Color;
import java.awt.Dimension;

import oracle.external.annots.LineAnnot;
import oracle.imaging.rendering.surfaces.annotations.DocumentPoint;

public interface ImagingGraphics
{
  /** The size of the page image in pixels. */
  Dimension getBackgroundImageDimensions();

  /** The point of the page under the pointer. */
  DocumentPoint getCurrentDocumentPoint();

  void drawAppliedLine(DocumentPoint start, DocumentPoint end, Color color, float opacity, float width, LineAnnot.ArrowType arrowType);

  void drawHoveredLine(DocumentPoint start, DocumentPoint end, Color color, float opacity, float width, LineAnnot.ArrowType arrowType);

  void drawSelectedLine(DocumentPoint start, DocumentPoint end, Color color, float opacity, float width, LineAnnot.ArrowType arrowType);

  /** The line being placed, from where the drag started to the pointer. */
  void drawPlacementLine(Color color, Float opacity, Float width, LineAnnot.ArrowType arrowType);

  /** A filled rectangle. */
  void drawAppliedRectangle(DocumentPoint topLeft, DocumentPoint bottomRight, Color color, float opacity);

  void drawHoveredRectangle(DocumentPoint topLeft, DocumentPoint bottomRight, Color color, float opacity);

  /** The rectangle being placed, from where the drag started to the pointer. */
  void drawPlacementRectangle(Color color, float opacity);

  void drawPlacementPoint(DocumentPoint point);
}
