/* Stand-in of the PDF library (not used here: its licence): places text on a page's canvas, through OpenPDF's text operators. */
package com.itextpdf.layout;

import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.properties.TextAlignment;
import com.itextpdf.layout.properties.VerticalAlignment;

public class Canvas
{
  protected PdfCanvas m_canvas;
  protected Rectangle m_area;

  public Canvas(PdfCanvas canvas, Rectangle area)
  {
    m_canvas = canvas;
    m_area = area;
  }

  /** One line of text at x, y, aligned on that point, turned by radians about it. */
  public Canvas showTextAligned(Paragraph p, float x, float y, int pageNumber, TextAlignment textAlign,
    VerticalAlignment vertAlign, float radians)
  {
    com.lowagie.text.pdf.BaseFont font = p.getFont().getBaseFont();
    float drop = 0;
    if (vertAlign == VerticalAlignment.MIDDLE)
    {
      drop = font.getAscentPoint(p.getText(), p.getFontSize()) / 2;
    }
    else if (vertAlign == VerticalAlignment.TOP)
    {
      drop = font.getAscentPoint(p.getText(), p.getFontSize());
    }
    int align = textAlign == TextAlignment.LEFT ? com.lowagie.text.Element.ALIGN_LEFT
      : textAlign == TextAlignment.RIGHT ? com.lowagie.text.Element.ALIGN_RIGHT : com.lowagie.text.Element.ALIGN_CENTER;
    com.lowagie.text.pdf.PdfContentByte content = m_canvas.getContentByte();
    content.beginText();
    content.setFontAndSize(font, p.getFontSize());
    content.showTextAligned(align, p.getText(), x + drop * (float) Math.sin(radians), y - drop * (float) Math.cos(radians),
      (float) Math.toDegrees(radians));
    content.endText();
    return this;
  }

  public void close()
  {
  }
}
