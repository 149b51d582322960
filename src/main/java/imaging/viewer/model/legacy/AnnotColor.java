/*
 * An older annotation's colour: its alpha, red, green and blue components.
 */
package imaging.viewer.model.legacy;

import java.awt.Color;
import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class AnnotColor implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Alpha starts at 255, fully opaque, for the no-argument constructor, which JAXB also uses, so
   * XML without an alpha value reads as opaque.
   */
  protected int a = 255;
  protected int r;
  protected int g;
  protected int b;

  public AnnotColor()
  {
  }

  public AnnotColor(Color color)
  {
    this(color.getAlpha(), color.getRed(), color.getGreen(), color.getBlue());
  }

  public AnnotColor(int a, int r, int g, int b)
  {
    this.a = a;
    this.r = r;
    this.g = g;
    this.b = b;
  }

  public int getA()
  {
    return a;
  }

  public int getR()
  {
    return r;
  }

  public int getG()
  {
    return g;
  }

  public int getB()
  {
    return b;
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof AnnotColor))
    {
      return false;
    }
    AnnotColor c = (AnnotColor) o;
    // Compares the four fields only, so any AnnotColor subclass with equal components counts as
    // equal.
    return a == c.a && r == c.r && g == c.g && b == c.b;
  }

  @Override
  public int hashCode()
  {
    // Packs the components as base-256 digits, a*2^24 + r*2^16 + g*2^8 + b for components in
    // 0..255; for example (255, 1, 2, 3) gives 0xFF010203, a negative int because alpha is 128 or
    // more. Equal colours give equal hashes.
    return ((a * 256 + r) * 256 + g) * 256 + b;
  }
}
