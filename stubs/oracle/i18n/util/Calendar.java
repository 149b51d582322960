/* Stand-in of the maker's globalization library: a calendar in a time zone (type 10001, the Gregorian one; fields 4-7 hour, minute, second, millisecond), the JDK's. */
package oracle.i18n.util;

import java.util.Date;
import java.util.GregorianCalendar;

public class Calendar
{
  private static final int[] FIELDS = { java.util.Calendar.ERA, java.util.Calendar.YEAR, java.util.Calendar.MONTH,
    java.util.Calendar.DAY_OF_MONTH, java.util.Calendar.HOUR_OF_DAY, java.util.Calendar.MINUTE,
    java.util.Calendar.SECOND, java.util.Calendar.MILLISECOND };

  public final java.util.Calendar m_calendar;

  protected Calendar(java.util.Calendar calendar)
  {
    m_calendar = calendar;
  }

  public static Calendar getInstance(int type, TimeZone zone)
  {
    return new Calendar(new GregorianCalendar(zone.m_zone));
  }

  public void set(int field, int value)
  {
    m_calendar.set(FIELDS[field], value);
  }

  public Date getTime()
  {
    return m_calendar.getTime();
  }
}
