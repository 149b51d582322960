/* Stand-in of the PDF library: the layout of a PDF document; an image fills the current page within the margins (OpenPDF). */
package com.itextpdf.layout;

import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.layout.element.Image;
import java.io.IOException;

public class Document
{
  protected PdfDocument m_pdf;

  public Document(PdfDocument pdf)
  {
    m_pdf = pdf;
  }

  public PdfDocument getPdfDocument()
  {
    return m_pdf;
  }

  public void setMargins(float top, float right, float bottom, float left)
  {
    m_pdf.getDocument().setMargins(left, right, top, bottom);
  }

  public Document add(Image image) throws IOException
  {
    com.lowagie.text.Document doc = m_pdf.getDocument();
    com.lowagie.text.Image pdfImage = com.lowagie.text.Image.getInstance(image.getImageData().getImage(), null);
    pdfImage.scaleToFit(doc.getPageSize().getWidth() - doc.leftMargin() - doc.rightMargin(),
      doc.getPageSize().getHeight() - doc.topMargin() - doc.bottomMargin());
    doc.add(pdfImage);
    return this;
  }

  public void close()
  {
    m_pdf.getDocument().close();
  }
}
