/*
 * Stand-in of the host server core: uuencoding of binary values in text settings. Each three bytes
 * are four characters (six bits each, plus 32; a zero is `); a last group of one or two bytes is
 * two or three characters, so the decoded length follows from the text's.
 */
package zendatra.conversion;

public class DataConversion
{
  public static String uuencode(byte[] data)
  {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < data.length; i += 3)
    {
      int n = Math.min(3, data.length - i);
      int v = 0;
      for (int j = 0; j < 3; j++)
      {
        v = (v << 8) | ((j < n) ? (data[i + j] & 0xFF) : 0);
      }
      for (int j = 0; j <= n; j++)
      {
        int c = (v >> (18 - 6 * j)) & 0x3F;
        out.append((char) ((c == 0) ? '`' : c + 32));
      }
    }
    return out.toString();
  }

  /** The decoded bytes (the array may be longer); length[0] is set to their number. */
  public static byte[] uudecode(String text, int[] length)
  {
    byte[] out = new byte[(text.length() * 3) / 4 + 3];
    int count = 0;
    for (int i = 0; i < text.length(); i += 4)
    {
      int n = Math.min(4, text.length() - i);
      int v = 0;
      for (int j = 0; j < 4; j++)
      {
        v = (v << 6) | ((j < n) ? ((text.charAt(i + j) - 32) & 0x3F) : 0);
      }
      for (int j = 0; j < n - 1; j++)
      {
        out[count++] = (byte) (v >> (16 - 8 * j));
      }
    }
    length[0] = count;
    return out;
  }
}
