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
  public Date parseDate(String str) throws ParseStringException
  {
    String s = str.trim();
    if (s.startsWith("{ts '") && s.endsWith("'}"))
    {
      s = s.substring(5, s.length() - 2);
    }
    for (int i = 0; m_variants != null && i < m_variants.length; i++)
    {
      SimpleDateFormat f = new SimpleDateFormat(m_variants[i]);
      f.setTimeZone(m_timeZone);
      java.text.ParsePosition pos = new java.text.ParsePosition(0);
      Date date = f.parse(s, pos);
      if (date != null && pos.getIndex() == s.length())
      {
        return date;
      }
    }
    try
    {
      return format((TimeZone) null).parse(s.length() == 19 ? s + ".000" : s);
    }
    catch (ParseException e)
    {
      throw new ParseStringException(e.getMessage(), e.getErrorOffset());
    }
  }

  /** The patterns a date is read with: the whole one, then without its optional [...] and {...} parts. */
  protected String[] m_variants;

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

  /**
   * Sets the format from a pattern: SimpleDateFormat's, where [...] and {...} enclose optional parts
   * and options follow a '!' (!tZONE: the time zone); a pattern it refuses is an error.
   */
  /** Sets a format by its name (iso8601, iso8601short: ISO 8601 with and without milliseconds) or pattern, in the time zone. */
  public void init(String name, TimeZone tz, Object resources, Object cxt) throws ParseStringException
  {
    init(name.equals("iso8601short") ? "yyyy-MM-dd'T'HH:mm:ss'Z'" : name.equals("iso8601") ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" : name);
    m_timeZone = tz;
  }

  /** A date formatted; any other value as its text. */
  public String format(Object value)
  {
    return (value instanceof Date) ? format((Date) value) : String.valueOf(value);
  }

  public void init(String pattern) throws ParseStringException
  {
    int bang = pattern.indexOf('!');
    if (bang >= 0)
    {
      for (String option : pattern.substring(bang + 1).split("!"))
      {
        if (option.startsWith("t"))
        {
          m_timeZone = TimeZone.getTimeZone(option.substring(1));
        }
      }
      pattern = pattern.substring(0, bang);
    }
    String square = "\\[[^\\]]*\\]", curly = "\\{[^}]*\\}";
    m_variants = new String[] {pattern.replaceAll("[\\[\\]{}]", "").trim(),
      pattern.replaceAll(square, "").replaceAll("[{}]", "").trim(),
      pattern.replaceAll(curly, "").replaceAll("[\\[\\]]", "").trim(),
      pattern.replaceAll(square, "").replaceAll(curly, "").trim()};
    pattern = m_variants[0];
    try
    {
      new SimpleDateFormat(pattern);
    }
    catch (IllegalArgumentException e)
    {
      throw new ParseStringException(e.getMessage(), 0);
    }
    m_pattern = pattern;
  }

  public String toPattern()
  {
    return m_pattern == null ? "yyyy-MM-dd HH:mm:ss.SSS" : m_pattern;
  }

  public Date parseDate(String str, Object parsePosition, Object flags) throws ParseStringException
  {
    return parseDate(str);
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

  public void setTimeZone(TimeZone tz)
  {
    m_timeZone = tz;
  }

  /** The date in this format in the given time zone. */
  public String format(Date date, TimeZone tz)
  {
    return (m_pattern == null) ? "{ts '" + format(tz).format(date) + "'}" : format(tz).format(date);
  }

  /** The tokens of the pattern: runs of one field letter, and literal text between them. */
  public IdcDateToken[] getAllFormatTokens()
  {
    java.util.List<IdcDateToken> tokens = new java.util.ArrayList<>();
    String p = toPattern();
    for (int i = 0; i < p.length(); )
    {
      char c = p.charAt(i);
      int j = i;
      if (Character.isLetter(c))
      {
        while (j < p.length() && p.charAt(j) == c)
        {
          j++;
        }
        tokens.add(new IdcDateToken(c, j - i, p.substring(i, j)));
      }
      else if (c == '\'')
      {
        j = p.indexOf('\'', i + 1);
        j = (j < 0) ? p.length() : j + 1;
        tokens.add(new IdcDateToken((char) 0, 0, p.substring(i + 1, Math.max(i + 1, j - 1))));
      }
      else
      {
        while (j < p.length() && !Character.isLetter(p.charAt(j)) && p.charAt(j) != '\'')
        {
          j++;
        }
        tokens.add(new IdcDateToken((char) 0, 0, p.substring(i, j)));
      }
      i = j;
    }
    return tokens.toArray(new IdcDateToken[0]);
  }

  /** The tokens of the date alone: those before the first time field, less the separator before it. */
  public IdcDateToken[] getDateFormatTokens()
  {
    IdcDateToken[] all = getAllFormatTokens();
    int end = 0;
    for (int i = 0; i < all.length && "HhKkmsSa".indexOf(all[i].m_field) < 0; i++)
    {
      if (all[i].m_field != 0)
      {
        end = i + 1;
      }
    }
    return java.util.Arrays.copyOf(all, end);
  }
}
