/*
 * Stand-in of the host server core: the server's string table. It holds the strings the components ship
 * (LocalizationStrings); another key reads as itself, and a message reads as its segments, key and arguments, in order.
 */
package zendatra.common;

public class LocaleResources
{
  public static String getString(String key, ExecutionContext cxt)
  {
    // the calendar's names are the JDK's of the default locale, comma separated
    java.text.DateFormatSymbols symbols = java.text.DateFormatSymbols.getInstance();
    String[] names = key.equals("syLongMonthNames") ? symbols.getMonths() : key.equals("syShortMonthNames") ? symbols.getShortMonths() : null;
    return (names == null) ? key : String.join(",", java.util.Arrays.copyOf(names, 12));
  }

  public static String localizeMessage(String msg, ExecutionContext cxt)
  {
    if (msg == null)
    {
      return null;
    }
    StringBuilder out = new StringBuilder();
    for (String segment : msg.split("(?<!\\\\)!"))
    {
      if (segment.isEmpty())
      {
        continue;
      }
      if (out.length() > 0)
      {
        out.append(' ');
      }
      // a key of the components' string table (LocalizationStrings: name, text) reads as its text, {1}... its arguments
      String[] parts = segment.split("(?<!\\\\),", -1);
      zendatra.data.DataResultSet strings = zendatra.shared.SharedObjects.getTable("LocalizationStrings");
      String text = (strings == null || segment.startsWith("$") || strings.findRow(0, parts[0]) == null) ? null : strings.getStringValue(1);
      for (int i = 1; text != null && i < parts.length; i++)
      {
        text = text.replace("{" + i + "}", parts[i].replaceAll("\\\\(.)", "$1"));
      }
      out.append(text != null ? text : segment.startsWith("$") ? segment.substring(1)
        : segment.replaceAll("(?<!\\\\),", " ").replace("\\", ""));
    }
    return out.toString();
  }

  public static final java.util.TimeZone UTC = java.util.TimeZone.getTimeZone("UTC");
  public static IdcDateFormat m_utcOdbcFormat = new IdcDateFormat(UTC);

  /** The key's string with its arguments: reads as the message of the key. */
  public static String getString(String key, ExecutionContext cxt, Object... args)
  {
    return localizeMessage(LocaleUtils.encodeMessage(key, null, args), cxt);
  }

  public static String localizeMessage(IdcStringBuilder buf, zendatra.util.IdcMessage msg, ExecutionContext cxt)
  {
    String text = localizeMessage(String.valueOf(msg), cxt);
    return (buf == null) ? text : buf.append(text).toString();
  }

  public static IdcDateFormat m_odbcFormat = new IdcDateFormat();
  /** The indexed string store; the host keeps none, its strings are not localized. */
  public static IdcLocalizationStrings m_stringData;
  public static IdcDateFormat m_systemDateFormat = m_odbcFormat;
  public static IdcDateFormat m_iso8601Format = createPatternFormat("yyyy-MM-dd'T'HH:mm:ss");
  public static ExecutionContext m_defaultContext = new ExecutionContextAdaptor();

  static IdcDateFormat createPatternFormat(String pattern)
  {
    IdcDateFormat fmt = new IdcDateFormat();
    fmt.setPattern(pattern);
    return fmt;
  }

  public static IdcDateFormat getSystemDateFormat()
  {
    return m_systemDateFormat;
  }

  /** The context's own date format, else the cached UserDateFormat, else the system's. */
  public static IdcDateFormat getUserDateFormat(ExecutionContext cxt)
  {
    if (cxt instanceof ExecutionContextAdaptor && ((ExecutionContextAdaptor) cxt).m_dateFormat != null)
    {
      return ((ExecutionContextAdaptor) cxt).m_dateFormat;
    }
    Object fmt = (cxt == null) ? null : cxt.getCachedObject("UserDateFormat");
    return (fmt instanceof IdcDateFormat) ? (IdcDateFormat) fmt : m_systemDateFormat;
  }

  /** Reads a date in the context's format, else in the ODBC or ISO form. */
  public static java.util.Date parseDate(String str, ExecutionContext cxt) throws ServiceException
  {
    if (str == null || str.trim().isEmpty())
    {
      return null;
    }
    try
    {
      return getUserDateFormat(cxt).parseDate(str);
    }
    catch (java.text.ParseException e)
    {
      java.util.Date date = zendatra.data.DataResultSet.parseDateValue(str.replace("{ts '", "").replace("'}", ""));
      if (date == null)
      {
        // the English (US) locale's entry form, M/d/yy
        try
        {
          java.text.SimpleDateFormat us = new java.text.SimpleDateFormat("M/d/yy");
          us.setLenient(false);
          return us.parse(str.trim());
        }
        catch (java.text.ParseException e2)
        {
          throw new ServiceException(e, "!csUnableToParseDate," + str);
        }
      }
      return date;
    }
  }

  public static java.util.Date parseDateDataEntry(String str, ExecutionContext cxt, String usage) throws ServiceException
  {
    return parseDate(str, cxt);
  }

  public static String localizeDate(java.util.Date date, ExecutionContext cxt)
  {
    return getUserDateFormat(cxt).format(date);
  }

  /** The date alone, in the user's format. */
  public static String localizeDateOnly(java.util.Date date, ExecutionContext cxt)
  {
    return getUserDateFormat(cxt).formatDateOnly(date, cxt);
  }

  /** The time of day alone (hours and minutes). */
  public static String localizeTimeOnly(java.util.Date date, ExecutionContext cxt)
  {
    return java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(date);
  }

  public static IdcLocale getSystemLocale()
  {
    return new IdcLocale(java.util.Locale.getDefault().toString());
  }

  public static IdcLocale getLocale(String name)
  {
    return (name == null) ? null : new IdcLocale(name);
  }

  public static IdcTimeZone m_utc = new IdcTimeZone(0, "UTC");
  /** The server's time zone (the JVM's). */
  public static java.util.TimeZone m_systemTimeZone = java.util.TimeZone.getDefault();

  /** The time zone of the id. */
  public static java.util.TimeZone getTimeZone(String id, ExecutionContext cxt)
  {
    return java.util.TimeZone.getTimeZone(id);
  }

  /** The key's string, null when there is none: the stand-in holds no strings. */
  public static String getStringInternal(String key)
  {
    return null;
  }

  public static String getStringInternal(String key, ExecutionContext cxt)
  {
    return getStringInternal(key);
  }
}
