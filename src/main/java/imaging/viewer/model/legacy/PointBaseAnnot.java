/*
 * An older annotation placed at one point of its page.
 */
package imaging.viewer.model.legacy;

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
}
