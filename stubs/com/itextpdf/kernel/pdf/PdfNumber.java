/* Stand-in of the PDF library (not used here: its licence): a number of a PDF object. */
package com.itextpdf.kernel.pdf;

public class PdfNumber
{
  protected double m_value;

  public PdfNumber(double value)
  {
    m_value = value;
  }

  public int intValue()
  {
    return (int) m_value;
  }
}
