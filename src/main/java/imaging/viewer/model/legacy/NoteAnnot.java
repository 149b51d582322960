/*
 * An older sticky note annotation: its text and rotation at its placement point.
 */
package imaging.viewer.model.legacy;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "noteAnnot")
@XmlAccessorType(XmlAccessType.FIELD)
public class NoteAnnot extends PointBaseAnnot
{
  private static final long serialVersionUID = 1L;

  protected String noteText;
  protected int rotationValue = 0;

  public NoteAnnot()
  {
    annType = AnnotationType.NOTE;
  }

  public String getNoteText()
  {
    return noteText;
  }

  public int getRotationValue()
  {
    return rotationValue;
  }
}
