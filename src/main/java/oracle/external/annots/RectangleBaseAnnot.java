/*
 * The base of annotations covering a rectangle of the page.
 */
package oracle.external.annots;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public abstract class RectangleBaseAnnot extends ImagingGuiAnnot
{
  private static final long serialVersionUID = 1L;

  protected int x;
  protected int y;
  protected int width;
  protected int height;



  @Override
  public boolean equals(Object other)
  {
    if (!(other instanceof RectangleBaseAnnot) || !super.equals(other))
    {
      return false;
    }
    RectangleBaseAnnot o = (RectangleBaseAnnot) other;
    return o.x == x && o.y == y && o.width == width && o.height == height;
  }

  @Override
  public int hashCode()
  {
    return super.hashCode();
  }
}
