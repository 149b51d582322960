/*
 * A point of a document's page (DocumentPoint), with the centre of two points and the moving of
 * two points together to a new centre.
 */
package oracle.imaging.rendering.surfaces;

import oracle.imaging.rendering.surfaces.annotations.DocumentPoint;

public class DocumentPointImpl implements DocumentPoint
{
  private double x;
  private double y;

  public DocumentPointImpl(double x, double y)
  {
    this.x = x;
    this.y = y;
  }

  public Double getX()
  {
    return x;
  }

  public Double getY()
  {
    return y;
  }

  public Boolean isContainedIn(DocumentPoint topLeft, DocumentPoint bottomRight)
  {
    return x >= Math.min(topLeft.getX(), bottomRight.getX()) && x <= Math.max(topLeft.getX(), bottomRight.getX())
      && y >= Math.min(topLeft.getY(), bottomRight.getY()) && y <= Math.max(topLeft.getY(), bottomRight.getY());
  }

  public DocumentPoint moveTo(DocumentPoint to)
  {
    x = to.getX();
    y = to.getY();
    return this;
  }

  public DocumentPoint moveToX(DocumentPoint to)
  {
    x = to.getX();
    return this;
  }

  public DocumentPoint moveToY(DocumentPoint to)
  {
    y = to.getY();
    return this;
  }

  public static DocumentPoint getCenterPoint(DocumentPoint a, DocumentPoint b)
  {
    return new DocumentPointImpl((a.getX() + b.getX()) / 2, (a.getY() + b.getY()) / 2);
  }

  /** Moves both points by the same offset, so that their centre lands on newCenter. */
  public static void moveCenterPoint(DocumentPoint a, DocumentPoint b, DocumentPoint newCenter)
  {
    DocumentPoint center = getCenterPoint(a, b);
    double dx = newCenter.getX() - center.getX();
    double dy = newCenter.getY() - center.getY();
    a.moveTo(new DocumentPointImpl(a.getX() + dx, a.getY() + dy));
    b.moveTo(new DocumentPointImpl(b.getX() + dx, b.getY() + dy));
  }

  @Override
  public String toString()
  {
    return "(" + x + ", " + y + ")";
  }
}
