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

  /** The stamper of a page of a document read and written, else null. */
  protected com.lowagie.text.pdf.PdfStamper m_stamper;

  public com.itextpdf.kernel.geom.Rectangle getPageSize()
  {
    com.lowagie.text.Rectangle size = m_reader.getPageSize(m_number);
    return new com.itextpdf.kernel.geom.Rectangle(size.getWidth(), size.getHeight());
  }

  public PdfDictionary getPdfObject()
  {
    return new PdfDictionary(m_reader.getPageN(m_number));
  }

  /** OpenPDF's stamper puts content over an unrotated page's own as it is. */
  public void setIgnorePageRotationForContent(boolean ignore)
  {
    m_stamper.setRotateContents(!ignore);
  }

  /** The content drawn before (under) the page's own. */
  public com.lowagie.text.pdf.PdfContentByte newContentStreamBefore()
  {
    return m_stamper.getUnderContent(m_number);
  }

  public com.lowagie.text.pdf.PdfContentByte getOverContent()
  {
    return m_stamper.getOverContent(m_number);
  }

  /** The page's resources, kept by the stamper with its content. */
  public Object getResources()
  {
    return m_reader.getPageN(m_number).get(com.lowagie.text.pdf.PdfName.RESOURCES);
  }

  /** The page, to be added to the other document. */
  public PdfPage copyTo(PdfDocument target)
  {
    return new PdfPage(m_reader, m_number);
  }
}
