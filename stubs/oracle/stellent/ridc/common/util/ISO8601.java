/* Stand-in of the remote client library of the content server: dates in ISO 8601 form. */
package oracle.stellent.ridc.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class ISO8601
{
  static final String[] PATTERNS = {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
    "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd"};

  /** The date of an ISO 8601 text; a text without zone is read in the zone given. */
  public static Calendar parseISO8601(String text, TimeZone zone) throws ParseException
  {
    String value = text.trim().replaceFirst("Z$", "+00:00").replace(' ', 'T');
    for (String pattern : PATTERNS)
    {
      SimpleDateFormat format = new SimpleDateFormat(pattern);
      format.setLenient(false);
      format.setTimeZone(zone == null ? TimeZone.getDefault() : zone);
      try
      {
        Calendar calendar = Calendar.getInstance(format.getTimeZone());
        calendar.setTime(format.parse(value));
        return calendar;
      }
      catch (ParseException e)
      {
        // try the next form
      }
    }
    throw new ParseException(text, 0);
  }
}
