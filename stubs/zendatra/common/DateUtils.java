/* Stand-in of the host server core: parsing of time spans such as "30second" or "1day". */
package zendatra.common;

import zendatra.data.DataException;

public class DateUtils
{
  /** Milliseconds of a span: a number and a unit (ms, second, minute, hour, day, week); no unit is ms. */
  public static long parseTime(String str) throws DataException
  {
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\s*(\\d+)\\s*([a-zA-Z]*)\\s*").matcher(str == null ? "" : str);
    if (!m.matches())
    {
      throw new DataException(LocaleUtils.encodeMessage("syInvalidTime", null, str));
    }
    long n = Long.parseLong(m.group(1));
    String unit = m.group(2).toLowerCase();
    long mult = unit.isEmpty() || unit.equals("ms") || unit.startsWith("milli") ? 1
      : unit.startsWith("s") ? 1000L
      : unit.startsWith("mi") || unit.equals("m") ? 60000L
      : unit.startsWith("h") ? 3600000L
      : unit.startsWith("d") ? 86400000L
      : unit.startsWith("w") ? 7 * 86400000L : -1;
    if (mult < 0)
    {
      throw new DataException(LocaleUtils.encodeMessage("syInvalidTime", null, str));
    }
    return n * mult;
  }

  /** The time of now, so many days back. */
  public static java.util.Date getDateXDaysAgo(int days)
  {
    return new java.util.Date(System.currentTimeMillis() - days * 86400000L);
  }
}
