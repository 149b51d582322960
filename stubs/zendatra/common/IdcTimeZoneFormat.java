/* Stand-in of the host server core: time zones read by their ids (the JDK's). */
package zendatra.common;

import java.util.Arrays;
import java.util.TimeZone;

public class IdcTimeZoneFormat
{
  /** The time zone of the id, null when there is none. */
  public TimeZone parseTimeZone(Object position, String id, int flags)
  {
    return Arrays.asList(TimeZone.getAvailableIDs()).contains(id) ? TimeZone.getTimeZone(id) : null;
  }
}
