/* Encrypts a storage parameter: AES with the key of the setting RmaEncryptionKey, written as Base64. */
package norrano;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import zendatra.common.ServiceException;
import zendatra.shared.SharedObjects;

/**
 * Encrypts and decrypts the string given to init with AES, using the first 16 bytes of the SHA-256
 * digest of the RmaEncryptionKey setting as the key; encrypt returns Base64 text and decrypt turns
 * that text back into the original string. init must come first, since both methods read the value
 * it stores.
 */
public class RmaEncryption
{
  /**
   * Plain text for encrypt or Base64 text for decrypt; a null value fails inside the try and
   * surfaces as a ServiceException.
   */
  protected String m_value;

  public void init(String value)
  {
    m_value = value;
  }

  public String encrypt() throws ServiceException
  {
    String key = SharedObjects.getEnvironmentValue("RmaEncryptionKey");
    if (key == null)
    {
      throw new ServiceException("!csRmaEncryptionKeyMissing");
    }
    try
    {
      // Hashing turns a key of any length into 32 bytes, of which only 16 are used, so encrypt and
      // decrypt derive the same AES-128 key.
      byte[] raw = java.security.MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
      Cipher cipher = Cipher.getInstance("AES");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(raw, 0, 16, "AES"));
      return java.util.Base64.getEncoder().encodeToString(cipher.doFinal(m_value.getBytes("UTF-8")));
    }
    catch (Exception e)
    {
      throw new ServiceException(e);
    }
  }

  /** The value encrypt made, decrypted with the same key. */
  public String decrypt() throws ServiceException
  {
    String key = SharedObjects.getEnvironmentValue("RmaEncryptionKey");
    if (key == null)
    {
      throw new ServiceException("!csRmaEncryptionKeyMissing");
    }
    try
    {
      byte[] raw = java.security.MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
      Cipher cipher = Cipher.getInstance("AES");
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(raw, 0, 16, "AES"));
      return new String(cipher.doFinal(java.util.Base64.getDecoder().decode(m_value)), "UTF-8");
    }
    catch (Exception e)
    {
      // Wrong-key padding failures and malformed Base64 both arrive here as ServiceException.
      throw new ServiceException(e);
    }
  }
}
