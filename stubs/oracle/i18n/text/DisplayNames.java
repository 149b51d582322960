/* Stand-in of the maker's globalization library: names of time zones in a locale, the JDK's. */
package oracle.i18n.text;

import java.util.Locale;
import oracle.i18n.util.TimeZone;

public class DisplayNames
{
  protected Locale m_locale;

  public DisplayNames(Locale locale)
  {
    m_locale = locale;
  }

  /** Style 1 the short name, 2 the long name, else the long name with its offset, "(GMT+01:00) Central European Time". */
  public String getTimeZoneName(int style, TimeZone tz)
  {
    java.util.TimeZone zone = tz.m_zone;
    if (style == 1 || style == 2)
    {
      return zone.getDisplayName(false, style == 1 ? java.util.TimeZone.SHORT : java.util.TimeZone.LONG, m_locale);
    }
    int minutes = zone.getRawOffset() / 60000;
    return String.format("(GMT%s%02d:%02d) %s", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60,
      zone.getDisplayName(false, java.util.TimeZone.LONG, m_locale));
  }
}
