/* Stand-in of the PDF library (not used here: its licence): the content over or under a page's, OpenPDF's content of a stamped page. */
package com.itextpdf.kernel.pdf.canvas;

import com.itextpdf.io.image.ImageData;
import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfPage;

public class PdfCanvas
{
  protected com.lowagie.text.pdf.PdfContentByte m_content;

  /** Over the page's content. */
  public PdfCanvas(PdfPage page)
  {
    m_content = page.getOverContent();
  }

  /** On a content stream put before the page's own (PdfPage.newContentStreamBefore). */
  public PdfCanvas(com.lowagie.text.pdf.PdfContentByte contentStream, Object resources, PdfDocument document)
  {
    m_content = contentStream;
  }

  public com.lowagie.text.pdf.PdfContentByte getContentByte()
  {
    return m_content;
  }

  public PdfCanvas setFillColor(Color color)
  {
    m_content.setColorFill(color.getAwtColor());
    return this;
  }

  public PdfCanvas saveState()
  {
    m_content.saveState();
    return this;
  }

  public PdfCanvas restoreState()
  {
    m_content.restoreState();
    return this;
  }

  /** The image at its data's size, its lower left corner at x, y. */
  public void addImageAt(ImageData data, float x, float y, boolean asInline)
    throws com.lowagie.text.DocumentException, java.io.IOException
  {
    com.lowagie.text.Image image = data.getPdfImage();
    m_content.addImage(image, data.getWidth(), 0, 0, data.getHeight(), x, y, asInline);
  }
}
