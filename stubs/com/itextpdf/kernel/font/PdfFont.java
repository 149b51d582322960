/* Stand-in of the PDF library (not used here: its licence): a font, handing on to OpenPDF's base font. */
package com.itextpdf.kernel.font;

public class PdfFont
{
  protected com.lowagie.text.pdf.BaseFont m_font;

  PdfFont(com.lowagie.text.pdf.BaseFont font)
  {
    m_font = font;
  }

  public com.lowagie.text.pdf.BaseFont getBaseFont()
  {
    return m_font;
  }

  /** The highest point of the text's glyphs above the base line, at that size. */
  public int getAscent(String text, float fontSize)
  {
    return Math.round(m_font.getAscentPoint(text, fontSize));
  }
}
