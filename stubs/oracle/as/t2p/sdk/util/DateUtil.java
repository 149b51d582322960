/* Stand-in of the environment-move (test to production) framework that loads and calls the plug-in: date helpers. */
package oracle.as.t2p.sdk.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil
{
  public static String getCurrentTimeStamp(String pattern)
  {
    return new SimpleDateFormat(pattern).format(new Date());
  }
}
