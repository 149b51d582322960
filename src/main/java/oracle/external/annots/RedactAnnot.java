/*
 * A redaction: a rectangle of the page covered with its colour, black unless set.
 */
package oracle.external.annots;

import java.awt.Color;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "redactAnnot")
@XmlAccessorType(XmlAccessType.FIELD)
public class RedactAnnot extends RectangleBaseAnnot
{
  private static final long serialVersionUID = 1L;

  public RedactAnnot()
  {
    annType = AnnotationType.REDACT;
    color = new AnnotColor(Color.BLACK);
  }
}
