/* Stand-in of the host server core: digests. */
package zendatra.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class CryptoCommonUtils
{
  public static MessageDigest getSha1Digest()
  {
    try
    {
      return MessageDigest.getInstance("SHA-1");
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /** The SHA-256 digest of the value and the key, in Base64. */
  public static String sha256UuencodeHash(String value, String key)
  {
    try
    {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      md.update(value.getBytes(StandardCharsets.UTF_8));
      if (key != null)
      {
        md.update(key.getBytes(StandardCharsets.UTF_8));
      }
      return Base64.getEncoder().encodeToString(md.digest());
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /** The SHA-1 digest of the value and the key, in Base64. */
  public static String sha1UuencodeHash(String value, String key)
  {
    MessageDigest md = getSha1Digest();
    md.update(value.getBytes(StandardCharsets.UTF_8));
    if (key != null)
    {
      md.update(key.getBytes(StandardCharsets.UTF_8));
    }
    return Base64.getEncoder().encodeToString(md.digest());
  }

  static final java.security.SecureRandom m_random = new java.security.SecureRandom();

  /** Fills the array with random bytes. */
  public static void getRandomBytes(byte[] bytes)
  {
    m_random.nextBytes(bytes);
  }

  /** A random positive number. */
  public static long getRandomLong()
  {
    return m_random.nextLong() & Long.MAX_VALUE;
  }
}
