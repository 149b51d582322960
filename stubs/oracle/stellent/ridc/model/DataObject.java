/* Stand-in of the remote client library of the content server: a row or the local data of a binder, values by field name. */
package oracle.stellent.ridc.model;

import java.text.ParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TimeZone;
import oracle.stellent.ridc.common.util.ISO8601;

public class DataObject extends LinkedHashMap<String, String>
{
  /** The value read as an ISO 8601 date (UTC where it names no zone); null when empty. */
  public Date getDate(String name)
  {
    String value = get(name);
    try
    {
      return (value == null || value.trim().isEmpty()) ? null : ISO8601.parseISO8601(value, TimeZone.getTimeZone("UTC")).getTime();
    }
    catch (ParseException e)
    {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }
}
