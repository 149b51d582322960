/*
 * The base of annotations drawn on the page: their colour, red unless set, their opacity, solid
 * unless set, the right a user needs to see them and whether they are read-only.
 */
package oracle.external.annots;

import java.awt.Color;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public abstract class ImagingGuiAnnot extends ImagingBaseAnnot
{
  private static final long serialVersionUID = 1L;

  protected AnnotColor color = new AnnotColor(Color.RED);
  protected int opacity = 100;
  /** STANDARD, RESTRICTED or HIDDEN: which right a user needs to see the annotation. */
  protected String securitySetting;
  /** Set for annotations that users may not change, such as those a repository marks so. */
  protected boolean readOnly;

  public Color getColor()
  {
    return new Color(color.getR(), color.getG(), color.getB(), color.getA());
  }

  public void setColor(Color newColor)
  {
    color = new AnnotColor(newColor);
  }

  public void setPage(int newPage)
  {
    pageNumber = newPage;
  }

  public int getOpacity()
  {
    return opacity;
  }

  public String getSecuritySetting()
  {
    return securitySetting;
  }

  public void setSecuritySetting(String securitySetting)
  {
    this.securitySetting = securitySetting;
  }

  public boolean isReadOnly()
  {
    return readOnly;
  }

  @Override
  public boolean equals(Object other)
  {
    return super.equals(other) && other instanceof ImagingGuiAnnot && ((ImagingGuiAnnot) other).opacity == opacity;
  }

  @Override
  public int hashCode()
  {
    return super.hashCode();
  }
}
