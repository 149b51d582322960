/*
 * Stand-in of the host server core: encoded messages ("!key,arg,arg" segments) and date formats.
 */
package zendatra.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LocaleUtils
{
  public static String encodeMessage(String key, String priorMsg, Object... args)
  {
    StringBuilder msg = new StringBuilder("!").append(key);
    for (Object arg : (args == null) ? new Object[0] : args)
    {
      msg.append(',').append(arg == null ? "" : arg.toString().replace("\\", "\\\\").replace(",", "\\,")
        .replace("!", "\\!"));
    }
    return appendMessage(msg.toString(), priorMsg);
  }

  /** Joins two messages; text that is not an encoded message becomes a literal segment. */
  public static String appendMessage(String msg, String priorMsg)
  {
    String m = (msg == null || msg.startsWith("!")) ? msg : "!$" + msg;
    if (priorMsg == null || priorMsg.length() == 0)
    {
      return (m == null) ? "" : m;
    }
    String p = priorMsg.startsWith("!") ? priorMsg : "!$" + priorMsg;
    return (m == null) ? p : m + p;
  }

  public static String formatODBC(Date date)
  {
    return "{ts '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date) + "'}";
  }

  public static IdcDateFormat m_utcOdbcDateFormat = LocaleResources.m_utcOdbcFormat;
  public static IdcDateFormat m_odbcDateFormat = LocaleResources.m_odbcFormat;

  /** The throwable's message as a message, after those of its causes. */
  public static zendatra.util.IdcMessage createMessageListFromThrowable(Throwable t)
  {
    zendatra.util.IdcMessage msg = new zendatra.util.IdcMessage(t);
    msg.m_prior = (t.getCause() == null) ? null : createMessageListFromThrowable(t.getCause());
    return msg;
  }

  public static String encodeMessage(zendatra.util.IdcMessage msg)
  {
    return (msg == null) ? null : msg.toString();
  }

  /** Reads an ODBC date, {ts 'yyyy-MM-dd HH:mm:ss.SSS'}, as written in UTC. */
  public static Date parseODBC(String str) throws ServiceException
  {
    try
    {
      return m_utcOdbcDateFormat.parseDate(str);
    }
    catch (Exception e)
    {
      throw new ServiceException(e, encodeMessage("syUnableToParseDate", null, str));
    }
  }

  /**
   * The first user locale whose language (lcLanguageId of the shared table LanguageLocaleMap)
   * the Accept-Language list names, in the list's order; null when none.
   */
  public static IdcLocale getLocaleFromAcceptLanguageList(String list)
  {
    zendatra.data.DataResultSet map = zendatra.shared.SharedObjects.getTable("LanguageLocaleMap");
    for (String lang : list.split(","))
    {
      String tag = lang.split(";")[0].trim();
      for (boolean more = map != null && map.first(); more; more = map.next())
      {
        if (tag.equalsIgnoreCase(map.getStringValueByName("lcLanguageId")))
        {
          return new IdcLocale(map.getStringValueByName("lcLocaleId"));
        }
      }
    }
    return null;
  }

  public static String formatRFC1123Date(Date date)
  {
    java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", java.util.Locale.US);
    fmt.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
    return fmt.format(date);
  }

  public static String formatUtcODBC(Date date)
  {
    return m_utcOdbcDateFormat.format(date);
  }

  public static Date parseUtcODBC(String str) throws ServiceException
  {
    try
    {
      return m_utcOdbcDateFormat.parseDate(str);
    }
    catch (java.text.ParseException e)
    {
      throw new ServiceException(e);
    }
  }

  public static java.util.Locale constructJavaLocaleFromContext(ExecutionContext cxt)
  {
    return java.util.Locale.getDefault();
  }

  /** The user's locale of the context (UserLocale), else the system's. */
  public static IdcLocale getLocaleFromContext(ExecutionContext cxt)
  {
    Object locale = (cxt == null) ? null : cxt.getCachedObject("UserLocale");
    return (locale instanceof IdcLocale) ? (IdcLocale) locale : LocaleResources.getSystemLocale();
  }

  /** The date of the time in milliseconds (the text of the number). */
  public static java.util.Date parseDateMillis(String millis)
  {
    return new java.util.Date(Long.parseLong(millis.trim()));
  }

  /** A language id in the server's form: lower case, '-' for '_'. */
  public static String normalizeId(String id)
  {
    return (id == null) ? null : id.replace('_', '-').toLowerCase(java.util.Locale.ROOT);
  }
}
