/* Stand-in of the PDF library (not used here: its licence): a PDF dictionary, read through OpenPDF's. */
package com.itextpdf.kernel.pdf;

public class PdfDictionary
{
  protected com.lowagie.text.pdf.PdfDictionary m_dictionary;

  PdfDictionary(com.lowagie.text.pdf.PdfDictionary dictionary)
  {
    m_dictionary = dictionary;
  }

  /** The entry's number, or null where it holds none. */
  public PdfNumber getAsNumber(PdfName name)
  {
    com.lowagie.text.pdf.PdfNumber number = m_dictionary.getAsNumber(new com.lowagie.text.pdf.PdfName(name.m_name));
    return number == null ? null : new PdfNumber(number.doubleValue());
  }
}
