/* Stand-in of the PDF library (not used here: its licence): encrypts a PDF read, through OpenPDF's encryptor. */
package com.itextpdf.kernel.pdf;

import java.io.IOException;
import java.io.OutputStream;

public class PdfEncryptor
{
  public static void encrypt(PdfReader reader, OutputStream output, EncryptionProperties properties) throws IOException
  {
    try
    {
      com.lowagie.text.pdf.PdfStamper stamper = new com.lowagie.text.pdf.PdfStamper(reader.m_reader, output);
      stamper.setEncryption(properties.m_userPassword, properties.m_ownerPassword, properties.m_permissions,
        properties.m_encryptionAlgorithm);
      stamper.close();
    }
    catch (com.lowagie.text.DocumentException e)
    {
      throw new IOException(e);
    }
    finally
    {
      output.close();
    }
  }
}
