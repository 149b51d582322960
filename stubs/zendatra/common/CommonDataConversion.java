/* Stand-in of the host server core: the server's text encoding of bytes (the base64 alphabet, no line breaks). */
package zendatra.common;

import java.util.Base64;

public class CommonDataConversion
{
  public static String uuencode(byte[] bytes, int offset, int length)
  {
    return Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(bytes, offset, offset + length));
  }

  /** The bytes of the text; len[0] gets their number. */
  public static byte[] uudecode(String text, int[] len)
  {
    byte[] bytes = Base64.getDecoder().decode(text.trim());
    if (len != null)
    {
      len[0] = bytes.length;
    }
    return bytes;
  }
}
