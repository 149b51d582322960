/*
 * An older redaction: a rectangle that hides what lies under it.
 */
package imaging.viewer.model.legacy;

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
  }
}
