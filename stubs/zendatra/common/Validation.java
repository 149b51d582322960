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

  /** The encoded error of checkUrlFileSegmentForDB, or null. */
  public static String checkUrlFileSegmentForDB(String value, String labelKey, int maxLen)
  {
    zendatra.util.IdcMessage msg = checkUrlFileSegmentForDB(value == null ? "" : value, labelKey, maxLen, null);
    return msg == null ? null : LocaleUtils.encodeMessage(msg);
  }

  /** Null when the form value is given and fits a database column of maxLen; else the error, labelled by the key. */
  public static String checkFormFieldForDB(String value, String labelKey, int maxLen)
  {
    if (value == null || value.trim().length() == 0)
    {
      return LocaleUtils.encodeMessage("csValueRequired", null, labelKey);
    }
    if (value.length() > maxLen)
    {
      return LocaleUtils.encodeMessage("csValueTooLong", null, labelKey, value, maxLen);
    }
    return null;
  }

  /** The same check, its error as a message labelled by the key. */
  public static zendatra.util.IdcMessage checkFormFieldForDB(String value, String labelKey, int maxLen,
    zendatra.util.IdcMessage prior)
  {
    if (value == null || value.trim().length() == 0)
    {
      return new zendatra.util.IdcMessage("csValueRequired", labelKey);
    }
    return (value.length() > maxLen) ? new zendatra.util.IdcMessage("csValueTooLong", labelKey, value, maxLen) : null;
  }

  /** 0 for a name a database column can take; -1 empty, -2 with spaces, -3 with another invalid character. */
  public static int checkDatabaseFieldName(String name)
  {
    if (name == null || name.length() == 0)
    {
      return -1;
    }
    for (int i = 0; i < name.length(); i++)
    {
      char c = name.charAt(i);
      if (isSpace(c))
      {
        return -2;
      }
      if (!isAlphaNum(c) && c != '_' || i == 0 && !isAlpha(c))
      {
        return -3;
      }
    }
    return 0;
  }

  /** Whether the text is an absolute URL with a scheme and a host, or a path under the server. */
  public static boolean isValidURL(String url)
  {
    try
    {
      java.net.URI uri = new java.net.URI(url);
      return uri.getScheme() != null ? uri.getHost() != null : url.startsWith("/");
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /** A sort field is one column name (letters, digits, underscore, a table's dot). */
  public static void validateSortField(String field) throws ServiceException
  {
    if (!field.matches("[A-Za-z_][A-Za-z0-9_.]*"))
    {
      throw new ServiceException(LocaleUtils.encodeMessage("csInvalidSortField", null, field));
    }
  }

  /** A sort order is ASC or DESC. */
  public static void validateSortOrder(String order) throws ServiceException
  {
    if (!order.equalsIgnoreCase("ASC") && !order.equalsIgnoreCase("DESC"))
    {
      throw new ServiceException(LocaleUtils.encodeMessage("csInvalidSortOrder", null, order));
    }
  }
}
