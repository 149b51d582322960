/* Stand-in of the PDF library (not used here: its licence): a colour, held as an AWT colour (OpenPDF's colours extend it). */
package com.itextpdf.kernel.colors;

public class Color
{
  protected java.awt.Color m_color;

  protected Color(java.awt.Color color)
  {
    m_color = color;
  }

  public java.awt.Color getAwtColor()
  {
    return m_color;
  }

  /** The same colour in CMYK (OpenPDF's CMYK colour). */
  public static Color convertRgbToCmyk(DeviceRgb rgb)
  {
    float r = rgb.m_color.getRed() / 255f;
    float g = rgb.m_color.getGreen() / 255f;
    float b = rgb.m_color.getBlue() / 255f;
    float k = 1 - Math.max(r, Math.max(g, b));
    if (k >= 1)
    {
      return new Color(new com.lowagie.text.pdf.CMYKColor(0f, 0f, 0f, 1f));
    }
    return new Color(new com.lowagie.text.pdf.CMYKColor((1 - r - k) / (1 - k), (1 - g - k) / (1 - k), (1 - b - k) / (1 - k), k));
  }
}
