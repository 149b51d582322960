/* Stand-in of the PDF library (not used here: its licence): a name of a PDF dictionary's entry. */
package com.itextpdf.kernel.pdf;

public class PdfName
{
  public static final PdfName Rotate = new PdfName("Rotate");

  protected String m_name;

  public PdfName(String name)
  {
    m_name = name;
  }
}
