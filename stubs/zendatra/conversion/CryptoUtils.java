/* Stand-in of the host server core: cryptographic helpers. */
package zendatra.conversion;

public class CryptoUtils
{
  static final java.security.SecureRandom RANDOM = new java.security.SecureRandom();

  /** Fills the array with random bytes. */
  public static void getRandomBytes(byte[] bytes)
  {
    RANDOM.nextBytes(bytes);
  }
}
