/* Stand-in of the host server core: a date format of the server, here the ODBC one: {ts 'yyyy-MM-dd HH:mm:ss.SSS'}. */
package zendatra.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import zendatra.util.IdcAppendableBase;

public class IdcDateFormat implements Cloneable
{
  protected TimeZone m_timeZone;

  public IdcDateFormat(TimeZone tz)
  {
    m_timeZone = tz;
  }

  protected SimpleDateFormat format(TimeZone tz)
  {
    SimpleDateFormat f = new SimpleDateFormat(m_pattern == null ? "yyyy-MM-dd HH:mm:ss.SSS" : m_pattern);
    f.setTimeZone(tz == null ? m_timeZone : tz);
    return f;
  }

  /** Appends the date to the buffer (a new one when null) and returns the buffer. */
  public IdcAppendableBase format(IdcAppendableBase buf, Date date, TimeZone tz, int flags)
  {
    IdcAppendableBase out = (buf == null) ? new IdcStringBuilder() : buf;
    out.append("{ts '" + format(tz).format(date) + "'}");
    return out;
  }

  /** Reads a date written by format, with or without the {ts '...'} wrapping. */
  public Date parseDate(String str) throws ParseException
  {
    String s = str.trim();
    if (s.startsWith("{ts '") && s.endsWith("'}"))
    {
      s = s.substring(5, s.length() - 2);
    }
    return format((TimeZone) null).parse(s.length() == 19 ? s + ".000" : s);
  }

  /** A pattern of SimpleDateFormat that replaces the ODBC one; null keeps the ODBC one. */
  protected String m_pattern;

  public IdcDateFormat()
  {
    this(TimeZone.getDefault());
  }

  public void setPattern(String pattern)
  {
    m_pattern = pattern;
  }

  public void setTZ(TimeZone tz)
  {
    m_timeZone = tz;
  }

  public String format(Date date)
  {
    return format(date, 0);
  }

  /** The date in this format: the ODBC form {ts '...'}, or the pattern set. */
  public String format(Date date, int flags)
  {
    return (m_pattern == null) ? "{ts '" + format((TimeZone) null).format(date) + "'}" : format((TimeZone) null).format(date);
  }

  public Object clone()
  {
    try
    {
      return super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /** Sets the format from a SimpleDateFormat pattern. */
  public void init(String pattern)
  {
    m_pattern = pattern;
  }

  public String toPattern()
  {
    return m_pattern == null ? "yyyy-MM-dd HH:mm:ss.SSS" : m_pattern;
  }

  public Date parseDate(String str, Object parsePosition, Object flags) throws ParseStringException
  {
    try
    {
      return parseDate(str);
    }
    catch (ParseException e)
    {
      throw new ParseStringException(e.getMessage(), e.getErrorOffset());
    }
  }

  /** The AM and PM symbols when the format shows them (its pattern has an "a"), else null: a 24-hour format. */
  public String[] getMeridianSymbols()
  {
    return toPattern().replaceAll("'[^']*'", "").contains("a") ? new java.text.DateFormatSymbols().getAmPmStrings() : null;
  }

  public String format(Date date, Object cxt)
  {
    return format(date);
  }

  /** The date alone (yyyy-MM-dd). */
  public String formatDateOnly(Date date, Object cxt)
  {
    return new java.text.SimpleDateFormat("yyyy-MM-dd").format(date);
  }
}
