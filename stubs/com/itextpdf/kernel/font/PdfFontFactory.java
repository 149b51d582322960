/* Stand-in of the PDF library (not used here: its licence): makes fonts through OpenPDF (built-in names, CJK names, font files). */
package com.itextpdf.kernel.font;

import java.io.IOException;

public class PdfFontFactory
{
  public enum EmbeddingStrategy
  {
    PREFER_EMBEDDED, PREFER_NOT_EMBEDDED, FORCE_EMBEDDED, FORCE_NOT_EMBEDDED
  }

  public static PdfFont createFont(String fontProgram, String encoding, EmbeddingStrategy strategy, boolean cached) throws IOException
  {
    String enc = "CP1252".equalsIgnoreCase(encoding) ? com.lowagie.text.pdf.BaseFont.CP1252 : encoding;
    boolean embedded = strategy == EmbeddingStrategy.PREFER_EMBEDDED || strategy == EmbeddingStrategy.FORCE_EMBEDDED;
    return new PdfFont(com.lowagie.text.pdf.BaseFont.createFont(fontProgram, enc, embedded, cached));
  }
}
