/*
 * Helpers for the component: converts 0..24 hours to 12-hour text for messages, trims property
 * values in place, and throws a DataException whose message is the localized text for a key with
 * zero to three parameters.
 */
package commonutils.scheduledtimeevents;

import zendatra.common.LocaleResources;
import zendatra.data.DataException;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Utility class for Scheduled Time Events.
 */
public class ScheduledTimeEventsUtils
{
  /**
   * Convert a 0..24 hour to AM/PM format.
   * @param hour the hour from 0 .. 24
   * @return return an array with two strings, first one contains the hour and
   *   second string contains either AM or PM
   */
  public static String[] getHourValues(int hour)
    throws DataException
  {
    String meridian = null;
    // Both 0 and 24 map to 12 AM, so the start and the end of a day read the same; for example,
    // getHourValues(24) gives ["12", "AM"].
    if (hour == 0 || hour == 24)
    {
      hour = 12;
      meridian = "AM";
    }
    else
    {
      if (hour < 12)
      {
        meridian = "AM";
      }
      else if (hour == 12)
      {
        // Noon keeps the number 12 but is marked PM.
        meridian = "PM";
      }
      else if (hour < 24)
      {
        // For example, 13 becomes 1 PM and 23 becomes 11 PM.
        hour = hour - 12;
        meridian = "PM";
      }
      else
      {
        // Only values above 24 reach this throw.
        String errorMsg = "The hour value '" + hour + "' is invalid.";
        throw new DataException(errorMsg);
      }
    }

    String[] values = new String[2];
    values[0] = "" + hour;
    values[1] = meridian;
    return values;
  }

  /**
   * Trim Properties values.
   * @param props the properties
   */
  public static void trimValues(Properties props)
  {
    // Trim each of the parameter values (in case a value has extra spaces)
    Enumeration en = props.keys();
    // Every key and value must be a String because of the casts and trim. Only changed values are
    // put back, and replacing the value of an existing key adds no new key.
    while (en.hasMoreElements())
    {
      String key = (String)en.nextElement();
      String value = props.getProperty(key);
      String trimValue = value.trim();
      if (!value.equals(trimValue))
      {
        props.put(key, trimValue);
      }
    }
  }

  /**
   * Throw a new DataException with a localized message.
   * @param key the message key
   * @throws DataException
   */
  public static void throwException(String key)
    throws DataException
  {
    // The text is looked up with a null context and becomes the exception message.
    String errorMsg = LocaleResources.getString(key, null);
    throw new DataException(errorMsg);
  }

  /**
   * Throw a new DataException with a localized message.
   * @param key the message key
   * @param param the message parameter
   * @throws DataException
   */
  public static void throwException(String key, String param)
    throws DataException
  {
    String errorMsg = LocaleResources.getString(key, null, param);
    throw new DataException(errorMsg);
  }

  /**
   * Throw a new DataException with a localized message.
   * @param key the message key
   * @param param1 the first message parameter
   * @param param2 the second message parameter
   * @throws DataException
   */
  public static void throwException(String key, String param1, String param2)
    throws DataException
  {
    String errorMsg = LocaleResources.getString(key, null, param1, param2);
    throw new DataException(errorMsg);
  }

  /**
   * Throw a new DataException with a localized message.
   * @param key the message key
   * @param param1 the first message parameter
   * @param param2 the second message parameter
   * @param param3 the third message parameter
   * @throws DataException
   */
  public static void throwException(String key, String param1, String param2, String param3)
    throws DataException
  {
    String[] params = {param1, param2, param3};
    // The three parameters are passed as one Object array to the variable-argument form of
    // getString.
    String errorMsg = LocaleResources.getString(key, null, (Object[])params);
    throw new DataException(errorMsg);
  }

  /**
   * Return version information for Scheduled Time Events component.
   * @param obj
   * @return version information
   */
  public static Object idcVersionInfo(Object obj)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 89550 $";
  }
}
