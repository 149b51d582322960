/* Stand-in of the PDF library (not used here: its licence): a text with its font and size. */
package com.itextpdf.layout.element;

import com.itextpdf.kernel.font.PdfFont;

public class Paragraph
{
  protected String m_text;
  protected PdfFont m_font;
  protected float m_fontSize = 12;

  public Paragraph(String text)
  {
    m_text = text;
  }

  public Paragraph setFont(PdfFont font)
  {
    m_font = font;
    return this;
  }

  public Paragraph setFontSize(float fontSize)
  {
    m_fontSize = fontSize;
    return this;
  }

  public String getText()
  {
    return m_text;
  }

  public PdfFont getFont()
  {
    return m_font;
  }

  public float getFontSize()
  {
    return m_fontSize;
  }
}
