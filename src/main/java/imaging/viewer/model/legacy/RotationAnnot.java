/*
 * An older page rotation: the page turned by one of four 90-degree stops.
 */
package imaging.viewer.model.legacy;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "rotationAnnot")
@XmlAccessorType(XmlAccessType.FIELD)
public class RotationAnnot extends ImagingBaseAnnot
{
  private static final long serialVersionUID = 1L;

  public enum PageRotationStops
  {
    Zero(0), Ninety(90), OneEighty(180), TwoSeventy(270);

    private final int rotValue;

    PageRotationStops(int value)
    {
      rotValue = value;
    }

    public int value()
    {
      return rotValue;
    }
  }

  protected int rotationValue = 0;

  public RotationAnnot()
  {
    annType = AnnotationType.ROTATION;
  }

  /** The stored degrees as their stop; any other value is Zero. */
  public PageRotationStops getRotationStop()
  {
    for (PageRotationStops stop : PageRotationStops.values())
    {
      if (stop.value() == rotationValue)
      {
        return stop;
      }
    }
    return PageRotationStops.Zero;
  }
}
