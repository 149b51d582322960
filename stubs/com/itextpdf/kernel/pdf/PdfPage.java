/* Stand-in of the PDF library: a page of the document; OpenPDF writes each page out as the next begins. */
package com.itextpdf.kernel.pdf;

public class PdfPage
{
  public void flush(boolean flushResourcesContentStreams)
  {
  }
}
