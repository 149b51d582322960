/*
 * A highlight: a rectangle of the page drawn over in its colour, yellow unless set, at its
 * opacity.
 */
package oracle.external.annots;

import java.awt.Color;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "highlightAnnot")
@XmlAccessorType(XmlAccessType.FIELD)
public class HighlightAnnot extends RectangleBaseAnnot
{
  private static final long serialVersionUID = 1L;

  public HighlightAnnot()
  {
    annType = AnnotationType.HIGHLIGHT;
    color = new AnnotColor(Color.YELLOW);
  }

  public void setOpacity(int newOpacity)
  {
    opacity = newOpacity;
  }
}
