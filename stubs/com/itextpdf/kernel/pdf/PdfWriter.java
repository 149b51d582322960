/* Stand-in of the PDF library (not used here: its licence): the output a PDF is written to. */
package com.itextpdf.kernel.pdf;

import java.io.OutputStream;

public class PdfWriter
{
  protected OutputStream m_output;

  public PdfWriter(OutputStream output)
  {
    m_output = output;
  }

  public PdfWriter(String path) throws java.io.FileNotFoundException
  {
    m_output = new java.io.FileOutputStream(path);
  }
}
