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

  /** A date the server sent: ISO 8601, or the server's plain date and time (in UTC when no zone is given). */
  public static java.util.Calendar decodeDate(String value) throws java.text.ParseException
  {
    String[] patterns = {"yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
    String text = value.trim();
    if (text.startsWith("{ts '") && text.endsWith("'}"))
    {
      text = text.substring(5, text.length() - 2);
    }
    for (String pattern : patterns)
    {
      SimpleDateFormat format = new SimpleDateFormat(pattern);
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      format.setLenient(false);
      java.text.ParsePosition position = new java.text.ParsePosition(0);
      Date date = format.parse(text, position);
      if (date != null && position.getIndex() == text.length())
      {
        java.util.Calendar calendar = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);
        return calendar;
      }
    }
    throw new java.text.ParseException("Not a date: " + value, 0);
  }
}
