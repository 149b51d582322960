/* Stand-in of the PDF library: the size of a page. */
package com.itextpdf.kernel.geom;

public class PageSize extends Rectangle
{
  public PageSize(Rectangle size)
  {
    super(size.getWidth(), size.getHeight());
  }

  public PageSize(float width, float height)
  {
    super(width, height);
  }
}
