/* Stand-in of the PDF library: a page of the document; OpenPDF writes each page out as the next begins. */
package com.itextpdf.kernel.pdf;

public class PdfPage
{
  public void flush(boolean flushResourcesContentStreams)
  {
  }

  /** The document and number of a page read; null for a page being written. */
  protected com.lowagie.text.pdf.PdfReader m_reader;
  protected int m_number;

  public PdfPage()
  {
  }

  PdfPage(com.lowagie.text.pdf.PdfReader reader, int number)
  {
    m_reader = reader;
    m_number = number;
  }

  /** The page, to be added to the other document. */
  public PdfPage copyTo(PdfDocument target)
  {
    return new PdfPage(m_reader, m_number);
  }
}
