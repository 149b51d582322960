/*
 * The base of annotations drawn on the page: their opacity, solid unless set.
 */
package oracle.external.annots;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public abstract class ImagingGuiAnnot extends ImagingBaseAnnot
{
  private static final long serialVersionUID = 1L;

  protected int opacity = 100;

  public int getOpacity()
  {
    return opacity;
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
