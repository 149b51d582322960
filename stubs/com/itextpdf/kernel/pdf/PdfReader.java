/* Stand-in of the PDF library (not used here: its licence): a PDF read from a stream, handing on to OpenPDF. */
package com.itextpdf.kernel.pdf;

import java.io.IOException;
import java.io.InputStream;

public class PdfReader
{
  protected com.lowagie.text.pdf.PdfReader m_reader;

  public PdfReader(InputStream in) throws IOException
  {
    m_reader = new com.lowagie.text.pdf.PdfReader(in);
  }

  public PdfReader(String path) throws IOException
  {
    m_reader = new com.lowagie.text.pdf.PdfReader(path);
  }
}
