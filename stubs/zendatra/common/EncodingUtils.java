/* Stand-in of the host server core: Base64 encoding. */
package zendatra.common;

public class EncodingUtils
{
  /** The bytes [start, start + len) in Base64; the other arguments (line breaks) are not used. */
  public static char[] encodeBase64(byte[] bytes, int start, int len, char[] buf, int bufStart, int flags)
  {
    return java.util.Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(bytes, start, start + len))
      .toCharArray();
  }
}
