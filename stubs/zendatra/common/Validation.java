/* Stand-in of the host server core: checks of values that name files and URL parts. */
package zendatra.common;

public class Validation
{
  /** 0 when the value can be one segment of a URL or file path: not empty, no slash, no "..", no control or reserved character. */
  public static int checkUrlFileSegment(String value)
  {
    if (value == null || value.isEmpty())
    {
      return -1;
    }
    if (value.contains("..") || value.matches(".*[/\\\\:*?\"<>|%#&\\x00-\\x1f].*"))
    {
      return -2;
    }
    return 0;
  }

  /** 0 when the value is a whole number, else -1. */
  public static int checkInteger(String value)
  {
    return (value != null && value.matches("[-+]?\\d+")) ? 0 : -1;
  }

  public static boolean isSpace(char c)
  {
    return Character.isWhitespace(c);
  }

  /** Null when the value can name a file and fits a database column of maxLen; else the error, labelled by the key. */
  public static zendatra.util.IdcMessage checkUrlFileSegmentForDB(String value, String labelKey, int maxLen,
    zendatra.util.IdcMessage prior)
  {
    if (checkUrlFileSegment(value) != 0)
    {
      return new zendatra.util.IdcMessage("csValueIllegalUrlSegment", labelKey, value);
    }
    if (value.length() > maxLen)
    {
      return new zendatra.util.IdcMessage("csValueTooLong", labelKey, value, maxLen);
    }
    return null;
  }

  public static boolean isAlpha(char c)
  {
    return Character.isLetter(c);
  }

  public static boolean isAlphaNum(char c)
  {
    return Character.isLetterOrDigit(c);
  }
}
