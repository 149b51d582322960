/*
 * An older text annotation in a rectangle: its text, font, colours and rotation.
 */
package imaging.viewer.model.legacy;

import java.awt.Color;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "textAnnot")
@XmlAccessorType(XmlAccessType.FIELD)
public class TextAnnot extends RectangleBaseAnnot
{
  private static final long serialVersionUID = 1L;

  /** The text's rotation in steps of 90 degrees. */
  public enum TextRotationStops
  {
    Zero(0), Ninety(90), OneEighty(180), TwoSeventy(270);

    private final int rotValue;

    TextRotationStops(int value)
    {
      rotValue = value;
    }

    public int value()
    {
      return rotValue;
    }
  }

  protected String fontName;
  protected String text;
  protected int fontHeight;
  /**
   * Both colours start as opaque black, because AnnotColor(Color) copies Color.BLACK's alpha of
   * 255, and XML values replace them when present.
   */
  protected AnnotColor textColor = new AnnotColor(Color.BLACK);
  protected AnnotColor borderColor = new AnnotColor(Color.BLACK);
  protected TextRotationStops rotation = TextRotationStops.Zero;

  public TextAnnot()
  {
    // JAXB builds text annotations through this constructor too, so those read from XML have the
    // TEXT type.
    annType = AnnotationType.TEXT;
  }

  /**
   * Returns the stored text, which is null when the XML held no text.
   */
  public String getTextContent()
  {
    return text;
  }

  public String getFontName()
  {
    return fontName;
  }

  public int getFontHeight()
  {
    return fontHeight;
  }

  public Color getTextColor()
  {
    // Makes a new Color on each call. Color's constructor takes (r, g, b, a), an order unlike
    // AnnotColor's (a, r, g, b). It throws IllegalArgumentException for any component outside
    // 0..255.
    return new Color(textColor.getR(), textColor.getG(), textColor.getB(), textColor.getA());
  }

  public Color getBorderColor()
  {
    // Uses the same conversion as getTextColor, on the border components.
    return new Color(borderColor.getR(), borderColor.getG(), borderColor.getB(), borderColor.getA());
  }

  public TextRotationStops getRotation()
  {
    return rotation;
  }
}
