/*
 * Makes random identifier strings from one shared Random that is seeded from the clock when the
 * class loads. Every result starts with "A". setSeed resets the shared generator, which makes the
 * following values repeat for the same seed.
 */
package relatedcontent;

import zendatra.common.Report;

import java.io.UnsupportedEncodingException;
import java.util.Random;

public class RelatedRandomUtils
{
  private static Random m_random = new Random(System.currentTimeMillis());

  /**
   * The 64 symbols here are indexed by 6-bit values from 0 to 63.
   */
  private static final byte[] m_ALPHABET = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
                                              'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
                                              'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
                                              'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f',
                                              'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n',
                                              'o', 'p', 'q', 'r', 's', 't', 'u', 'v',
                                              'w', 'x', 'y', 'z', '0', '1', '2', '3',
                                              '4', '5', '6', '7', '8', '9', '.', '_' };

  public static String get128bitHex()
  {
    // toHexString drops leading zeros, so the length varies from 3 to 33 characters. For example,
    // the values 0x1F and 0xABC give "A1fabc".
    return "A" + Long.toHexString(m_random.nextLong()) +
           Long.toHexString(m_random.nextLong());
  }

  /**
   * Each of the two random longs gives 11 symbols of 6 bits each, so the result is always "A" plus
   * 22 characters.
   */
  public static String get128bitBase64()
  {
    byte[] byteArray = new byte[11];
    int alphabetIndex = 0;
    StringBuffer retVal = new StringBuffer(22);
    for(int j = 0; j < 2; j++)
    {
      long randomNumber = m_random.nextLong();
      for( int i = 0; i < 11; i++ )
      {
        // The shifts run from 60 down to 0 in steps of 6. The first symbol takes only the top 4
        // bits, so its index stays below 16. For example, i = 10 takes the lowest 6 bits.
        alphabetIndex = ((int)(randomNumber >>> ((10 - i) * 6))) & 0x3f;
        byteArray[i] = m_ALPHABET[alphabetIndex];
      }
      try
      {
        retVal.append(new String(byteArray,"UTF8"));
      }
      catch (UnsupportedEncodingException e)
      {
        Report.error("relatedcontent", e, null);
        // The symbols are ASCII, so the fallback decoding gives the same characters under common
        // default charsets.
        retVal.append(new String(byteArray)); // Fall back to the default charset
      }
    }
    return "A" + retVal.toString();
  }

  public static void setSeed(long seed)
  {
    m_random.setSeed(seed);
  }

///////////////////////////////////////////////////////////////////////////////
// static versioning method
///////////////////////////////////////////////////////////////////////////////
  /**
   * Retrieves version information.
   *
   * @return version string
   */
  public static Object idcVersionInfo(Object thisClass)
  {
      return "releaseInfo=dev,releaseRevision=$Rev$";
  }

}
