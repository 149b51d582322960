/* Stand-in of the PDF library: a PDF document being written, handing on to OpenPDF. */
package com.itextpdf.kernel.pdf;

import com.itextpdf.kernel.geom.PageSize;

public class PdfDocument
{
  protected com.lowagie.text.Document m_document = new com.lowagie.text.Document();
  protected com.lowagie.text.pdf.PdfWriter m_writer;
  /** The document read, for a document opened on a reader. */
  protected com.lowagie.text.pdf.PdfReader m_reader;

  public PdfDocument(PdfWriter writer)
  {
    m_writer = com.lowagie.text.pdf.PdfWriter.getInstance(m_document, writer.m_output);
  }

  public PdfDocument(PdfReader reader)
  {
    m_reader = reader.m_reader;
  }

  /** The document read, changed and written (OpenPDF's stamper). */
  protected com.lowagie.text.pdf.PdfStamper m_stamper;

  public PdfDocument(PdfReader reader, PdfWriter writer) throws java.io.IOException
  {
    m_reader = reader.m_reader;
    try
    {
      m_stamper = new com.lowagie.text.pdf.PdfStamper(m_reader, writer.m_output);
    }
    catch (com.lowagie.text.DocumentException e)
    {
      throw new java.io.IOException(e);
    }
  }

  public PdfPage getFirstPage()
  {
    return getPage(1);
  }

  public int getPageNumber(PdfPage page)
  {
    return page.m_number;
  }

  /** Inserts an empty page of that size at that number (a stamped document). */
  public PdfPage addNewPage(int index, PageSize size)
  {
    m_stamper.insertPage(index, new com.lowagie.text.Rectangle(size.getWidth(), size.getHeight()));
    return getPage(index);
  }

  public int getNumberOfPages()
  {
    return m_reader.getNumberOfPages();
  }

  /** The page of that number (from 1) of the document read. */
  public PdfPage getPage(int number)
  {
    PdfPage page = new PdfPage(m_reader, number);
    page.m_stamper = m_stamper;
    return page;
  }

  /** Adds a page copied from another document, at its own size. */
  public PdfPage addPage(PdfPage page)
  {
    com.lowagie.text.Rectangle size = page.m_reader.getPageSizeWithRotation(page.m_number);
    m_document.setPageSize(size);
    if (m_document.isOpen())
    {
      m_document.newPage();
    }
    else
    {
      m_document.open();
    }
    m_writer.getDirectContent().addTemplate(m_writer.getImportedPage(page.m_reader, page.m_number), 0, 0);
    return page;
  }

  /** Closes the document: one written is finished, one read is released. */
  public void close()
  {
    if (m_stamper != null)
    {
      try
      {
        m_stamper.close();
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    }
    else if (m_reader != null)
    {
      m_reader.close();
    }
    else if (m_document.isOpen())
    {
      m_document.close();
    }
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
