/* Stand-in of the PDF library: a PDF document being written, handing on to OpenPDF. */
package com.itextpdf.kernel.pdf;

import com.itextpdf.kernel.geom.PageSize;

public class PdfDocument
{
  protected com.lowagie.text.Document m_document = new com.lowagie.text.Document();

  public PdfDocument(PdfWriter writer)
  {
    com.lowagie.text.pdf.PdfWriter.getInstance(m_document, writer.m_output);
  }

  /** A new page of that size: the first opens the document. */
  public PdfPage addNewPage(PageSize size)
  {
    m_document.setPageSize(new com.lowagie.text.Rectangle(size.getWidth(), size.getHeight()));
    if (m_document.isOpen())
    {
      m_document.newPage();
    }
    else
    {
      m_document.open();
    }
    return new PdfPage();
  }

  public com.lowagie.text.Document getDocument()
  {
    return m_document;
  }
}
