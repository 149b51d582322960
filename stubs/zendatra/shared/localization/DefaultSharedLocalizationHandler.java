/* Stand-in of the host server core: the server's own handler of time zone lists. */
package zendatra.shared.localization;

import java.util.TimeZone;
import zendatra.common.IdcComparator;

public class DefaultSharedLocalizationHandler implements SharedLocalizationHandler
{
  /** Orders rows {TimeZone, row} by the zone's offset, then by its id. */
  public class TimeZoneComparator implements IdcComparator
  {
    public int compare(Object obj1, Object obj2)
    {
      TimeZone a = (TimeZone) ((Object[]) obj1)[0];
      TimeZone b = (TimeZone) ((Object[]) obj2)[0];
      int cmp = Integer.compare(a.getRawOffset(), b.getRawOffset());
      return (cmp != 0) ? cmp : a.getID().compareTo(b.getID());
    }
  }
}
