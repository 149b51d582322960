/*
 * A line annotation: from its start point to its end point (the corners of its rectangle), with
 * arrow heads at none, one or both of its ends and a line weight.
 */
package oracle.external.annots;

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

  public void setArrowType(ArrowType arrowType)
  {
    this.arrowType = arrowType;
  }

  public int getLineWeight()
  {
    return lineWeight;
  }

  public void setLineWeight(int lineWeight)
  {
    this.lineWeight = lineWeight;
  }
}
