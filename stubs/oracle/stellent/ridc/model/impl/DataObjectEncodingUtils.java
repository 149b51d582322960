/* Stand-in of the remote client library of the content server: how dates and the user's locale travel in a request. */
package oracle.stellent.ridc.model.impl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import oracle.stellent.ridc.model.DataBinder;

public class DataObjectEncodingUtils
{
  /** Asks the server for dates in ISO 8601 (UTC), the form the client reads them in. */
  public static void addLocaleInfo(DataBinder binder)
  {
    binder.putLocal("UserDateFormat", "iso8601");
    binder.putLocal("UserTimeZone", "UTC");
  }

  /** A date in the form the client sends it: ISO 8601 in UTC. */
  public static String encodeDate(Date date)
  {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(date);
  }
}
