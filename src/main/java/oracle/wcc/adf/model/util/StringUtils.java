/* String helpers of the model. */
package oracle.wcc.adf.model.util;

public final class StringUtils
{
  private StringUtils()
  {
  }

  public static boolean isNullOrEmpty(String s)
  {
    return s == null || s.length() == 0;
  }

  /** The string, or null when it is empty. */
  public static String normalizeEmptyStringToNull(String s)
  {
    return isNullOrEmpty(s) ? null : s;
  }

  /** The trimmed string, or null when that is empty. */
  public static String trimAndNormalizeEmptyToNull(String s)
  {
    return s == null ? null : normalizeEmptyStringToNull(s.trim());
  }

  /** The strings joined by the separator. */
  public static String concatenate(Iterable<String> strings, String separator)
  {
    StringBuilder sb = new StringBuilder();
    for (String s : strings)
    {
      if (sb.length() > 0)
      {
        sb.append(separator);
      }
      sb.append(s);
    }
    return sb.toString();
  }

  /** The string's bytes in the encoding given, as lower-case hexadecimal digits. */
  public static String encodeToHexString(String s, String encoding)
  {
    try
    {
      StringBuilder sb = new StringBuilder();
      for (byte b : s.getBytes(encoding))
      {
        sb.append(String.format("%02x", b & 0xff));
      }
      return sb.toString();
    }
    catch (java.io.UnsupportedEncodingException e)
    {
      throw new IllegalArgumentException(encoding, e);
    }
  }
}
