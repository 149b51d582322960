/* Stand-in of the PDF library (not used here: its licence): the passwords, permissions and strength a PDF is encrypted with. */
package com.itextpdf.kernel.pdf;

public class EncryptionProperties
{
  protected byte[] m_userPassword;
  protected byte[] m_ownerPassword;
  protected int m_permissions;
  /** 0: 40-bit, 1: 128-bit RC4, 2: 128-bit AES (OpenPDF's numbers too). */
  protected int m_encryptionAlgorithm;

  public EncryptionProperties setStandardEncryption(byte[] userPassword, byte[] ownerPassword, int permissions, int encryptionAlgorithm)
  {
    m_userPassword = userPassword;
    m_ownerPassword = ownerPassword;
    m_permissions = permissions;
    m_encryptionAlgorithm = encryptionAlgorithm;
    return this;
  }
}
