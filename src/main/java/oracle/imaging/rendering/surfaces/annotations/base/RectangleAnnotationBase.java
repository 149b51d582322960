/*
 * Base for annotations covering a rectangle of the page, such as a redaction, highlight or text
 * box, from the start point (top left) to the end point (bottom right) of their RectangleBaseAnnot;
 * subclasses give the colour and opacity of each render mode.
 */
package oracle.imaging.rendering.surfaces.annotations.base;

import java.awt.Color;

import oracle.external.annots.AnnotPoint;
import oracle.external.annots.RectangleBaseAnnot;
import oracle.imaging.rendering.surfaces.DocumentPointImpl;
import oracle.imaging.rendering.surfaces.ImagingGraphics;
import oracle.imaging.rendering.surfaces.annotations.AnnotationPlacement;
import oracle.imaging.rendering.surfaces.annotations.DocumentPoint;

public abstract class RectangleAnnotationBase extends AnnotationBase implements Annotation
{
  protected abstract float getOpacity(RenderMode renderMode);

  protected abstract Color getColor(RenderMode renderMode);

  private DocumentPoint topLeft()
  {
    AnnotPoint start = ((RectangleBaseAnnot) annotData).getStartPoint();
    return new DocumentPointImpl(start.getX(), start.getY());
  }

  private DocumentPoint bottomRight()
  {
    AnnotPoint end = ((RectangleBaseAnnot) annotData).getEndPoint();
    return new DocumentPointImpl(end.getX(), end.getY());
  }

  public void renderAnnotation(ImagingGraphics imagingGfxs, RenderMode renderMode)
  {
    imageDims = imagingGfxs.getBackgroundImageDimensions();
    if (renderMode == RenderMode.Placement)
    {
      imagingGfxs.drawPlacementRectangle(getColor(renderMode), getOpacity(renderMode));
    }
    else if (renderMode == RenderMode.Hover)
    {
      imagingGfxs.drawHoveredRectangle(topLeft(), bottomRight(), getColor(renderMode), getOpacity(renderMode));
    }
    else
    {
      imagingGfxs.drawAppliedRectangle(topLeft(), bottomRight(), getColor(renderMode), getOpacity(renderMode));
    }
  }

  /** The new annotation covers the placement's rectangle, or this one's where none is given (a copy). */
  @Override
  public Boolean appliedAnnotation(AnnotationPlacement annotationPlacement, Annotation newAnnot)
  {
    RectangleBaseAnnot rect = (RectangleBaseAnnot) ((AnnotationBase) newAnnot).annotData;
    DocumentPoint start = annotationPlacement != null ? annotationPlacement.getStartPoint() : topLeft();
    DocumentPoint end = annotationPlacement != null ? annotationPlacement.getEndPoint() : bottomRight();
    rect.setStartPoint(new AnnotPoint(Math.min(start.getX(), end.getX()), Math.min(start.getY(), end.getY())));
    rect.setEndPoint(new AnnotPoint(Math.max(start.getX(), end.getX()), Math.max(start.getY(), end.getY())));
    return super.appliedAnnotation(annotationPlacement, newAnnot);
  }

  @Override
  public Boolean isHit(DocumentPoint testPoint)
  {
    return super.isHit(testPoint) && testPoint.isContainedIn(topLeft(), bottomRight());
  }
}
