/*
 * The base of annotations placed at a point of the page.
 */
package oracle.external.annots;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public abstract class PointBaseAnnot extends ImagingGuiAnnot
{
  private static final long serialVersionUID = 1L;

  protected int x;
  protected int y;

  @Override
  public boolean equals(Object other)
  {
    if (!(other instanceof PointBaseAnnot) || !super.equals(other))
    {
      return false;
    }
    PointBaseAnnot o = (PointBaseAnnot) other;
    return o.x == x && o.y == y;
  }

  @Override
  public int hashCode()
  {
    return super.hashCode();
  }
}
