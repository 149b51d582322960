/*
 * The base of annotations covering a rectangle of the page, from its start point (top left) to
 * its end point (bottom right), as fractions of the page.
 */
package oracle.external.annots;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public abstract class RectangleBaseAnnot extends ImagingGuiAnnot
{
  private static final long serialVersionUID = 1L;

  protected AnnotPoint startPoint = new AnnotPoint();
  protected AnnotPoint endPoint = new AnnotPoint();

  public AnnotPoint getStartPoint()
  {
    return startPoint;
  }

  public void setStartPoint(AnnotPoint startPoint)
  {
    this.startPoint = startPoint;
  }

  public AnnotPoint getEndPoint()
  {
    return endPoint;
  }

  public void setEndPoint(AnnotPoint endPoint)
  {
    this.endPoint = endPoint;
  }

  @Override
  public boolean equals(Object other)
  {
    if (!(other instanceof RectangleBaseAnnot) || !super.equals(other))
    {
      return false;
    }
    RectangleBaseAnnot o = (RectangleBaseAnnot) other;
    return o.startPoint.equals(startPoint) && o.endPoint.equals(endPoint);
  }

  @Override
  public int hashCode()
  {
    return super.hashCode();
  }
}
