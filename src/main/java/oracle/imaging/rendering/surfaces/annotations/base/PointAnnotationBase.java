/*
 * Base for annotations drawn around a single placement point, such as a stamp or note, with size
 * and appearance supplied by subclasses through getWidth, getHeight, getHoverRectangleColor and
 * renderAnnotationImage. The placement point is kept in the PointBaseAnnot record and read back
 * through getCenterPoint for hit testing and hover drawing. Page coordinates are fractions of the
 * image, so pixel sizes are divided by imageDims to get the hover and hit box. appliedAnnotation
 * sets the new annotation's point and then defers to AnnotationBase for session, security and
 * creator.
 */
package oracle.imaging.rendering.surfaces.annotations.base;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.external.annots.AnnotPoint;
import oracle.external.annots.PointBaseAnnot;
import oracle.imaging.rendering.surfaces.DocumentPointImpl;
import oracle.imaging.rendering.surfaces.GrabPoint;
import oracle.imaging.rendering.surfaces.ImagingGraphics;
import oracle.imaging.rendering.surfaces.annotations.AnnotationPlacement;
import oracle.imaging.rendering.surfaces.annotations.DocumentPoint;

public abstract class PointAnnotationBase extends AnnotationBase implements Annotation {
  protected Logger logger = Logger.getLogger("oracle.imaging.service");


  protected abstract double getWidth();
  protected abstract double getHeight();

  protected abstract Color getHoverRectangleColor();

  protected abstract DocumentPoint renderAnnotationImage(ImagingGraphics imagingGfxs, RenderMode renderMode);

  protected void drawHoverRectangle(ImagingGraphics imagingGfxs, DocumentPoint docPt) {
    // Half extents as fractions of the image, e.g. a 100-pixel-wide annotation on a
    // 1000-pixel-wide image gives halfWidth 0.05, so a centre x of 0.5 spans 0.45 to 0.55.
    double halfHeight = this.getHeight()/this.imageDims.getHeight()/2;
    double halfWidth = this.getWidth()/this.imageDims.getWidth()/2;
    imagingGfxs.drawHoveredRectangle(
            new DocumentPointImpl(
              docPt.getX() - halfWidth, 
              docPt.getY() - halfHeight), 
            new DocumentPointImpl(
              docPt.getX() + halfWidth,
              docPt.getY() + halfHeight), 
            this.getHoverRectangleColor(), 0.0f);
  }

  @Override
  public void renderAnnotation(ImagingGraphics imagingGfxs, RenderMode renderMode) {
    this.logger.log(Level.FINE, "Enter renderAnnotation - " + this.getClass().getSimpleName());

    try {
      DocumentPoint docPt;

      PointBaseAnnot pointAnnot = (PointBaseAnnot)annotData;

      // While being placed the annotation follows the cursor's current document point; in every
      // other mode it uses the stored placement point.
      if (renderMode == RenderMode.Placement)
          docPt = imagingGfxs.getCurrentDocumentPoint();
      else
          docPt = new DocumentPointImpl(pointAnnot.getPlacementPoint().getX(), 
                                                pointAnnot.getPlacementPoint().getY());

      if (renderMode == RenderMode.Placement) {
          renderAnnotationImage(imagingGfxs, renderMode);
      } else if (renderMode == RenderMode.Applied) {
          renderAnnotationImage(imagingGfxs, renderMode);
      } else if (renderMode == RenderMode.Hover) {
          // The hover box is drawn first so the annotation image is painted over it.
          drawHoverRectangle(imagingGfxs, docPt);
          renderAnnotationImage(imagingGfxs, renderMode);
      } else if (renderMode == RenderMode.Selected) {
          // In Selected mode the placement marker is drawn at the point renderAnnotationImage
          // returns.
          DocumentPoint point = renderAnnotationImage(imagingGfxs, renderMode);
          imagingGfxs.drawPlacementPoint(point);
      }
    } catch (Exception ee) {
      // Any failure while drawing is logged at FINE and not rethrown, so rendering simply stops
      // for this annotation.
      this.logger.log(Level.FINE, "renderAnnotation didn't successfully complete.", ee);
    } finally {
      this.logger.log(Level.FINE, "Exit renderAnnotation - " + this.getClass().getSimpleName());
    }
  }

  @Override
  public Boolean appliedAnnotation(AnnotationPlacement annotationPlacement, Annotation newAnnot) {
    this.logger.log(Level.FINE, "Enter appliedAnnotation - " + this.getClass().getSimpleName());

    PointAnnotationBase baseAnnot = (PointAnnotationBase)newAnnot;

    // With a placement, the new annotation is put at the placement's end point; without one, it
    // takes this annotation's centre, as when copying.
    if (annotationPlacement != null) {
      PointBaseAnnot pointAnnot = (PointBaseAnnot)baseAnnot.annotData;
      pointAnnot.setPlacementPoint(new AnnotPoint(annotationPlacement.getEndPoint().getX(), annotationPlacement.getEndPoint().getY()));

    } else {
      this.logger.log(Level.FINE, this.getClass().getSimpleName() + " - Copy this coordinates to newAnnot");

      PointBaseAnnot pointAnnot = (PointBaseAnnot)baseAnnot.annotData;
      pointAnnot.setPlacementPoint(new AnnotPoint(this.getCenterPoint().getX(), this.getCenterPoint().getY()));
    }

    // The base class then attaches the session, copies the security level, stamps the creator and
    // marks the new annotation dirty.
    return super.appliedAnnotation(annotationPlacement, newAnnot);
  }

  @Override
  public Boolean isHit(DocumentPoint testPoint) {
    // Without image dimensions the box can't be scaled, so nothing is hit.
    if(null == this.imageDims) {
        return false;
    }
    if (super.isHit(testPoint)) {
      // Builds the same box as drawHoverRectangle around the centre, e.g. halfHeight 0.025 for a
      // 50-pixel-high annotation on a 1000-pixel-high image.
      double halfHeight = this.getHeight() / this.imageDims.getHeight() / 2;
      double halfWidth = this.getWidth() / this.imageDims.getWidth() / 2;

      double tlX = this.getCenterPoint().getX() - halfWidth;
      double tlY = this.getCenterPoint().getY() - halfHeight;
      double brX = this.getCenterPoint().getX() + halfWidth;
      double brY = this.getCenterPoint().getY() + halfHeight;

      DocumentPoint topLeft     = new DocumentPointImpl(tlX, tlY);
      DocumentPoint bottomRight = new DocumentPointImpl(brX, brY);
      return testPoint.isContainedIn(topLeft, bottomRight);
    }
    return false;
  }

  /**
   * Moves the stored centre so that the dragged handle lands on newLocation, e.g. dragging
   * RectRight to x puts the centre at x minus half of getWidth() as a fraction of the image; the
   * offsets divide getWidth and getHeight by imageDims, as drawHoverRectangle does.
   */
  public void updateGrabPoint(GrabPoint.GrabBoxType grabPointType, DocumentPoint newLocation) {
      PointBaseAnnot pointAnnot = (PointBaseAnnot)annotData;
      double widthHalf = this.getWidth()/this.imageDims.getWidth()/2.0;
      double heightHalf = this.getHeight()/this.imageDims.getHeight()/2.0;

      switch (grabPointType) {
      case Center:
          pointAnnot.setPlacementPoint(new AnnotPoint(newLocation.getX(), newLocation.getY()));
          break;
      case RectRight:
          pointAnnot.setPlacementPoint(new AnnotPoint(newLocation.getX() - widthHalf, newLocation.getY()));
          break;
      case RectLeft:
          pointAnnot.setPlacementPoint(new AnnotPoint(newLocation.getX() + widthHalf, newLocation.getY()));
          break;
      case RectTop:
          pointAnnot.setPlacementPoint(new AnnotPoint(newLocation.getX(), newLocation.getY() + heightHalf));
          break;
      case RectBottom:
          pointAnnot.setPlacementPoint(new AnnotPoint(newLocation.getX(), newLocation.getY() - heightHalf));
          break;
      case UpperLeft:
          pointAnnot.setPlacementPoint(new AnnotPoint(newLocation.getX() + widthHalf, newLocation.getY() + heightHalf));
          break;
      case UpperRight:
          pointAnnot.setPlacementPoint(new AnnotPoint(newLocation.getX() - widthHalf, newLocation.getY() + heightHalf));
          break;
      case BottomLeft:
          pointAnnot.setPlacementPoint(new AnnotPoint(newLocation.getX() + widthHalf, newLocation.getY() - heightHalf));
          break;
      case BottomRight:
          pointAnnot.setPlacementPoint(new AnnotPoint(newLocation.getX() - widthHalf, newLocation.getY() - heightHalf));
          break;
      }
  }

  public void commandSelected(ActionEvent e) {
  }

  public DocumentPoint getCenterPoint() {
    // Returns a new point built from the stored placement point on every call.
    PointBaseAnnot pointAnnot = (PointBaseAnnot)this.annotData;
    return new DocumentPointImpl(pointAnnot.getPlacementPoint().getX(), 
                                 pointAnnot.getPlacementPoint().getY());
  }
}
