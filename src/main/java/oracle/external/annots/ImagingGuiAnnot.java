/*
 * The base of annotations drawn on the page: their opacity, solid unless set, the right a user
 * needs to see them and whether they are read-only.
 */
package oracle.external.annots;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public abstract class ImagingGuiAnnot extends ImagingBaseAnnot
{
  private static final long serialVersionUID = 1L;

  protected int opacity = 100;
  /** STANDARD, RESTRICTED or HIDDEN: which right a user needs to see the annotation. */
  protected String securitySetting;
  /** Set for annotations that users may not change, such as those a repository marks so. */
  protected boolean readOnly;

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
