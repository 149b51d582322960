/*
 * The base of annotations placed at a point of the page, their placement point (their centre), as
 * fractions of the page.
 */
package oracle.external.annots;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public abstract class PointBaseAnnot extends ImagingGuiAnnot
{
  private static final long serialVersionUID = 1L;

  protected AnnotPoint placementPoint = new AnnotPoint();

  public AnnotPoint getPlacementPoint()
  {
    return placementPoint;
  }

  public void setPlacementPoint(AnnotPoint placementPoint)
  {
    this.placementPoint = placementPoint;
  }

  @Override
  public boolean equals(Object other)
  {
    if (!(other instanceof PointBaseAnnot) || !super.equals(other))
    {
      return false;
    }
    return ((PointBaseAnnot) other).placementPoint.equals(placementPoint);
  }

  @Override
  public int hashCode()
  {
    return super.hashCode();
  }
}
