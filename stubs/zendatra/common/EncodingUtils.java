/* Stand-in of the host server core: Base64 encoding. */
package zendatra.common;

public class EncodingUtils
{
  /** The bytes [start, start + len) in Base64, written into buf at bufStart when one is given; flags (line breaks) are not used. */
  public static char[] encodeBase64(byte[] bytes, int start, int len, char[] buf, int bufStart, int flags)
  {
    char[] chars = java.util.Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(bytes, start, start + len))
      .toCharArray();
    if (buf == null)
    {
      return chars;
    }
    System.arraycopy(chars, 0, buf, bufStart, chars.length);
    return buf;
  }
}
