/*
 * Stand-in of the host server core: the server's symmetric cipher for stored secrets (AES, its
 * 128-bit key the first bytes of the SHA-256 of the key given, PKCS#5 padding).
 */
package zendatra.conversion;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ZendatraCrypto
{
  public byte[] encrypt(byte[] data, byte[] key)
  {
    return run(Cipher.ENCRYPT_MODE, data, key);
  }

  public byte[] decrypt(byte[] data, byte[] key)
  {
    return run(Cipher.DECRYPT_MODE, data, key);
  }

  static byte[] run(int mode, byte[] data, byte[] key)
  {
    try
    {
      byte[] k = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key), 16);
      Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
      cipher.init(mode, new SecretKeySpec(k, "AES"));
      return cipher.doFinal(data);
    }
    catch (GeneralSecurityException e)
    {
      throw new IllegalArgumentException("csCryptoError", e);
    }
  }
}
