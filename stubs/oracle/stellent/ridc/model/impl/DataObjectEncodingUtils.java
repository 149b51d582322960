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
    String text = value.trim();
    if (text.startsWith("{ts '") && text.endsWith("'}"))
    {
      text = text.substring(5, text.length() - 2);
    }
    java.time.Instant instant;
    try
    {
      instant = java.time.OffsetDateTime.parse(text.replace(' ', 'T')).toInstant();
    }
    catch (java.time.format.DateTimeParseException e)
    {
      try
      {
        instant = (text.length() <= 10 ? java.time.LocalDate.parse(text).atStartOfDay()
          : java.time.LocalDateTime.parse(text.replace(' ', 'T'))).toInstant(java.time.ZoneOffset.UTC);
      }
      catch (java.time.format.DateTimeParseException e2)
      {
        throw new java.text.ParseException("Not a date: " + value, 0);
      }
    }
    java.util.Calendar calendar = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    calendar.setTime(Date.from(instant));
    return calendar;
  }
}
