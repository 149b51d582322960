package pelravia.common;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * String helpers of the Content Tracker log processing.
 */
public class CombStringUtils
{
  /**
   * Whether the log date (yyyyMMdd, as the raw log files are named) is today's date.
   */
  public static boolean isTodaysDate(String date)
  {
    return new SimpleDateFormat("yyyyMMdd").format(new Date()).equals(date);
  }
}
