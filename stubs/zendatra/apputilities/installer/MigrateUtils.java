/* Stand-in of the host server core: makes a migrator and words its progress. */
package zendatra.apputilities.installer;

import java.math.BigDecimal;

public class MigrateUtils
{
  public static Migrator createMigrator()
  {
    return new Migrator();
  }

  /** "message (done of max)", or the message alone when the amounts are not known. */
  public static String createProgressString(String msg, BigDecimal amtDone, BigDecimal max)
  {
    if (amtDone == null || max == null || max.signum() <= 0)
    {
      return msg;
    }
    return msg + " (" + amtDone + " of " + max + ")";
  }
}
