/* Stand-in of the remote client library of the content server: a row or the local data of a binder, values by field name. */
package oracle.stellent.ridc.model;

import java.text.ParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TimeZone;
import oracle.stellent.ridc.common.util.ISO8601;

public class DataObject extends LinkedHashMap<String, String>
{
  /** The value as a number; -1 when it is empty or missing. */
  public int getInteger(String name)
  {
    String value = get(name);
    return (value == null || value.trim().isEmpty()) ? -1 : Integer.parseInt(value.trim());
  }

  /** The value as a flag (1, true or yes); the default when it is empty or missing. */
  public boolean getBoolean(String name, boolean defaultValue)
  {
    String value = get(name);
    if (value == null || value.trim().isEmpty())
    {
      return defaultValue;
    }
    return value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes");
  }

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
