/* Stand-in of the maker's globalization library: dates in a locale and a calendar's time zone, the JDK's. */
package oracle.i18n.text;

import java.util.Date;
import java.util.Locale;

import oracle.i18n.util.Calendar;

public class DateFormat
{
  protected java.text.DateFormat m_format;

  public static DateFormat getDateInstance(int style, Calendar calendar, Locale locale)
  {
    DateFormat format = new DateFormat();
    format.m_format = java.text.DateFormat.getDateInstance(style, locale);
    format.m_format.setTimeZone(calendar.m_calendar.getTimeZone());
    return format;
  }

  public String format(Date date)
  {
    return m_format.format(date);
  }
}
