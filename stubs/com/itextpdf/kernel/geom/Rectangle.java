/* Stand-in of the PDF library: a rectangle of a width and height in points. */
package com.itextpdf.kernel.geom;

public class Rectangle
{
  protected float m_width;
  protected float m_height;

  public Rectangle(float width, float height)
  {
    m_width = width;
    m_height = height;
  }

  public float getWidth()
  {
    return m_width;
  }

  public float getHeight()
  {
    return m_height;
  }

  public String toString()
  {
    return "Rectangle: " + m_width + "x" + m_height;
  }
}
