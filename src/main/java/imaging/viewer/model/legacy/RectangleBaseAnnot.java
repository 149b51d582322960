/*
 * An older annotation drawn in a rectangle, from its start point to its end point.
 */
package imaging.viewer.model.legacy;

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

  public AnnotPoint getEndPoint()
  {
    return endPoint;
  }
}
