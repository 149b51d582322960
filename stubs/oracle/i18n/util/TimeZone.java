/* Stand-in of the maker's globalization library: a time zone by its id, the JDK's. */
package oracle.i18n.util;

public class TimeZone
{
  public final java.util.TimeZone m_zone;

  protected TimeZone(java.util.TimeZone zone)
  {
    m_zone = zone;
  }

  public static TimeZone getTimeZone(String id)
  {
    return new TimeZone(java.util.TimeZone.getTimeZone(id));
  }
}
