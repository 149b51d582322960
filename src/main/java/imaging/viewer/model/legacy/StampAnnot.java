/*
 * An older stamp annotation: its stamp and rotation at its placement point.
 */
package imaging.viewer.model.legacy;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "stampAnnot")
@XmlAccessorType(XmlAccessType.FIELD)
public class StampAnnot extends PointBaseAnnot
{
  private static final long serialVersionUID = 1L;

  /**
   * JAXB writes and reads enum values by constant name by default, so renaming a constant stops
   * existing XML that uses the old name from reading.
   */
  public enum StampType
  {
    APPROVED, ONHOLD, RECEIVED, REJECTED
  }

  /** The stamp's rotation in steps of 45 degrees. */
  public enum StampRotationStops
  {
    /**
     * XML holds the constant name, not the degrees; value() gives the degrees, for example
     * TwoTwentyFive.value() is 225.
     */
    Zero(0), FortyFive(45), Ninety(90), OneThrityFive(135), OneEighty(180), TwoTwentyFive(225), TwoSeventy(270),
    ThreeFifteen(315);

    private final int rotValue;

    StampRotationStops(int value)
    {
      rotValue = value;
    }

    public int value()
    {
      return rotValue;
    }
  }

  /**
   * These defaults stay when the XML omits the element, because JAXB starts from the no-argument
   * constructor below.
   */
  protected StampType stampType = StampType.APPROVED;
  protected StampRotationStops rotation = StampRotationStops.Zero;

  public StampAnnot()
  {
    // JAXB also builds stamps through this constructor, so every stamp read from XML has its type
    // set to STAMP.
    annType = AnnotationType.STAMP;
  }

  public StampType getStampType()
  {
    return stampType;
  }

  public StampRotationStops getRotation()
  {
    return rotation;
  }
}
