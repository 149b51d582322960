/*
 * A point of a document's page, its coordinates fractions of the page's width and height (0 to 1
 * from the top left).
 */
package oracle.imaging.rendering.surfaces.annotations;

public interface DocumentPoint
{
  Double getX();

  Double getY();

  /** Whether the point lies in the rectangle from topLeft to bottomRight, its edges included. */
  Boolean isContainedIn(DocumentPoint topLeft, DocumentPoint bottomRight);

  /** Moves this point to the other one; returns this point. */
  DocumentPoint moveTo(DocumentPoint to);

  /** Moves this point to the other one's x; returns this point. */
  DocumentPoint moveToX(DocumentPoint to);

  /** Moves this point to the other one's y; returns this point. */
  DocumentPoint moveToY(DocumentPoint to);
}
