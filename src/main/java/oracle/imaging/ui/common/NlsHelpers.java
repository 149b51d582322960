/*
 * Turns dates, decimals and whole numbers into display text for a given locale and time zone, and
 * gives the current date or instant in a user's zone. The date and decimal converters first ask
 * the session's IpmApplCorePreferences bean to format the value and return that text when it is
 * non-null. Only otherwise do they format with the locale and zone passed in. Formatting errors
 * are logged through ExceptionHandler and swallowed, so callers get fallback text instead of an
 * exception, and a null input value always gives null.
 */
package oracle.imaging.ui.common;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import oracle.i18n.text.DateFormat;
import oracle.i18n.text.NumberFormat;
import oracle.i18n.util.Calendar;
import oracle.i18n.util.UnsupportedItemException;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.ui.model.preferences.applCore.IpmApplCorePreferences;

public class NlsHelpers {
  public final static int SHORT_DATE = 1;
  public final static int MEDIUM_DATE = 2;

  public NlsHelpers() {
    super();
  }

  /**
   * When the preference formatter yields no text, formats with a locale date formatter on a
   * calendar in the user's zone, but only when both locale and zone are given. With no preferences
   * bean and a missing locale or zone, the value's toString is returned.
   */
  public static String convertDateToString(Locale locale, TimeZone userTimeZone, Date value, int dateFormatField) {
    if (value == null) {
      return null;
    }

    String valueText;
    valueText = value.toString();

    // use the preference defined formatting of the date
    IpmApplCorePreferences ipmAplPrefs = IpmApplCorePreferences.getSessionBean();
    if (null != ipmAplPrefs) {
        valueText = ipmAplPrefs.formatDate(value);
        if (null != valueText) {
          return valueText;
        }
    }

    // otherwise use the default formatting
    try {
      if (locale != null && userTimeZone != null) {
        oracle.i18n.util.TimeZone timeZone = oracle.i18n.util.TimeZone.getTimeZone(userTimeZone.getID());
        Calendar tzCalendar = Calendar.getInstance(10001, timeZone);
        DateFormat dateFormat = DateFormat.getDateInstance(dateFormatField, tzCalendar, locale);
        valueText = dateFormat.format(value);
      }

    } catch (Exception ex) {
      ExceptionHandler.logAndIgnoreException(ex);
    }

    return valueText;

  }

  /**
   * Unless the preference formatter already produced text, formats with the JDK's SHORT date plus
   * MEDIUM time pattern for the locale, in the user's zone, after widening a two-digit year to
   * four digits.
   */
  public static String convertDateTimeToString(Locale locale, TimeZone userTimeZone, Date value, int dateFormatField,
                                               int timeFormatField) {
    if (value == null) {
      return null;
    }

    String valueText;
    valueText = value.toString();

    // use the preference defined formatting of the date
    IpmApplCorePreferences ipmAplPrefs = IpmApplCorePreferences.getSessionBean();
    if (null != ipmAplPrefs) {
        valueText = ipmAplPrefs.formatDate(value);
        if (null != valueText) {
          return valueText;
        }
    }

    try {
      if (locale != null && userTimeZone != null) {
        // Convert the value to date time
        java.text.DateFormat dateTimeInstance = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, 
                                                                                          java.text.DateFormat.MEDIUM, 
                                                                                          locale);
        dateTimeInstance.setTimeZone(userTimeZone);
    
        // The casts assume the JDK returned a SimpleDateFormat; any other type throws
        // ClassCastException, which the catch below logs.
        String newPattern = ((SimpleDateFormat)dateTimeInstance).toPattern();
        // Widening only when no four-digit year is present keeps an existing yyyy from becoming
        // yyyyyyyy. For example, the pattern M/d/yy h:mm:ss a becomes M/d/yyyy h:mm:ss a.
        if(!newPattern.contains("yyyy")){
          newPattern = ((SimpleDateFormat)dateTimeInstance).toPattern().replaceAll("yy", "yyyy");
          }
        ((SimpleDateFormat)dateTimeInstance).applyPattern(newPattern);
        valueText = dateTimeInstance.format(value);
        
      }

    } catch (Exception ex) {
      ExceptionHandler.logAndIgnoreException(ex);
    }

    return valueText;
  }

  /**
   * A non-null scale fixes the number of fractional digits, and the value is formatted as a
   * double. Only UnsupportedItemException is caught, so other runtime errors reach the caller.
   */
  public static String convertDecimalToString(Locale locale, BigDecimal value, Integer scale) {
    if (value == null) {
      return null;
    }

    String valueText;
    valueText = value.toString();

    // use the preference defined formatting of the decimal
    IpmApplCorePreferences ipmAplPrefs = IpmApplCorePreferences.getSessionBean();
    if (null != ipmAplPrefs && null != ipmAplPrefs) {
        valueText = ipmAplPrefs.formatDecimal(value);
        if (null != valueText) {
          return valueText;
        }
    }

    // otherwise use the default formatting
    try {
      NumberFormat numberFormat = NumberFormat.getInstance(2, locale);
      if (scale != null) {
        numberFormat.setNumberOfFractionalDigits(scale.intValue());
      }
      valueText = numberFormat.format(value.doubleValue());
    } catch (UnsupportedItemException ex) {
      ExceptionHandler.logAndIgnoreException(ex);
    }

    return valueText;

  }
  
  /**
   * Formats with the locale's integer format but without grouping, so 1234567 stays 1234567 rather
   * than 1,234,567. If formatting throws, the plain toString text is returned.
   */
  public static String convertLongToString(Locale locale, Long value) {
    if (value == null) {
      return null;
    }

    String valueText;
    valueText = value.toString();
    try {
      java.text.NumberFormat nf = java.text.NumberFormat.getIntegerInstance(locale);
      nf.setGroupingUsed(false);
      valueText = nf.format(value.longValue());
   } catch (Exception ex) {
      ExceptionHandler.logAndIgnoreException(ex);
    }
    return valueText;
  }
  
  public static String convertIntToString(Locale locale, Integer value) {
    if (value == null) {
      return null;
    }
    
    // Widened to long so int values get the same grouping-free formatting.
    return convertLongToString(locale, new Long(value.longValue()));
  } 

  /**
   * Returns midnight at the start of the current day in the user's zone. Any failure, including a
   * null userTimeZone, falls back to a calendar in the JVM default zone for the locale, cleared to
   * midnight in the same way.
   */
  public static Date getNowDate(TimeZone userTimeZone, Locale locale) {

    Date returnDate;

    try {
      oracle.i18n.util.TimeZone timeZone = oracle.i18n.util.TimeZone.getTimeZone(userTimeZone.getID());

      Calendar tzCalendar = Calendar.getInstance(10001, timeZone);

      // clear out hour, minute, second and milli second
      tzCalendar.set(4, 0);
      tzCalendar.set(5, 0);
      tzCalendar.set(6, 0);
      tzCalendar.set(7, 0);

      returnDate = tzCalendar.getTime();
    } catch (Exception ex) {
      ExceptionHandler.logAndIgnoreException(ex);
      // Pessimistically used Initial date
      java.util.Calendar calendar = java.util.Calendar.getInstance(locale);
      calendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
      calendar.set(java.util.Calendar.MINUTE, 0);
      calendar.set(java.util.Calendar.SECOND, 0);
      calendar.set(java.util.Calendar.MILLISECOND, 0);

      returnDate = calendar.getTime();
    }

    return returnDate;

  }

  /**
   * Returns the current instant as a Timestamp, which is a Date. Unlike getNowDate it has no
   * fallback, so a failure such as a null userTimeZone returns null.
   */
  public static Date getNowDateTime(TimeZone userTimeZone, Locale locale) {
    Timestamp returnTimestamp = null;

    Date returnDate;

    try {
      oracle.i18n.util.TimeZone timeZone = oracle.i18n.util.TimeZone.getTimeZone(userTimeZone.getID());

      Calendar tzCalendar = Calendar.getInstance(10001, timeZone);

      returnDate = tzCalendar.getTime();
      returnTimestamp = new Timestamp(returnDate.getTime());

    } catch (Exception ex) {
      ExceptionHandler.logAndIgnoreException(ex);
    }

    return returnTimestamp;

  }

}
