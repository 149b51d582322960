/*
 * An older line annotation from its start point to its end point, with its arrow heads and weight.
 */
package imaging.viewer.model.legacy;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "lineAnnot")
@XmlAccessorType(XmlAccessType.FIELD)
public class LineAnnot extends RectangleBaseAnnot
{
  private static final long serialVersionUID = 1L;

  /** Where the line's arrow heads are: FRONT at its end, BACK at its start. */
  public enum ArrowType
  {
    NONE, FRONT, BACK, BOTH
  }

  protected ArrowType arrowType = ArrowType.NONE;
  protected int lineWeight = 2;

  public LineAnnot()
  {
    annType = AnnotationType.LINE;
  }

  public ArrowType getArrowType()
  {
    return arrowType;
  }

  public int getLineWeight()
  {
    return lineWeight;
  }
}
