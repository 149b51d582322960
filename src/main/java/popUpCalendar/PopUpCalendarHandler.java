/*
 * Builds the localized month and weekday names, date format, AM/PM strings, first weekday and
 * default time of day that a pop-up calendar needs, and puts them in the request binder. The
 * instance method passes its service and binder to the static method. That method reads the user's
 * cached locale, time zone and date format, fills two result sets through lookupLocaleArray, and
 * turns any configured default time into seconds after midnight with parseTimeString. Missing or
 * malformed locale data is padded or defaulted rather than rejected; only an unparsable default
 * time stops the load with a DataException.
 */
package popUpCalendar;

import zendatra.common.ExecutionContext;
import zendatra.common.IdcDateFormat;
import zendatra.common.IdcDateToken;
import zendatra.common.IdcDateUtils;
import zendatra.common.IdcLocale;
import zendatra.common.LocaleResources;
import zendatra.common.ParseStringException;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

public class PopUpCalendarHandler extends ServiceHandler
{
  /**
   * The zendatra server caches localized month and day names.  
   * Ideally, the displayed dates and times will be based on this
   * data.
   */
  public void pucLoadLocalizedDateStrings()
    throws DataException, ServiceException
  {
    // Delegates to the static form, so code that holds only an ExecutionContext and a DataBinder
    // can load the same values.
    pucLoadLocalizedDateStrings(m_service, m_binder);
  }

  public static void pucLoadLocalizedDateStrings(ExecutionContext service,
    DataBinder binder)
    throws DataException, ServiceException
  {
    if (SystemUtils.m_isDevelopmentEnvironment)
    {
      // pucDebug is set only when the server runs as a development environment.
      binder.putLocal("pucDebug", "1");
    }
    IdcLocale locale = (IdcLocale)service.getCachedObject("UserLocale");

    // Default meridian strings, replaced by the date format's symbols
    // when it provides them.
    String dateAmString = "AM";
    String datePmString = "PM";

    String sUse70DateStrings = SharedObjects.getEnvironmentValue("pucUse70DateStrings");
    if(null != sUse70DateStrings)
    {
      SystemUtils.reportDeprecatedUsage("pucUse70DateStrings is no longer necessary");
    }

    String sUse70DisplayDateStrings = SharedObjects.getEnvironmentValue("pucUse70DisplayDateStrings");
    if(null != sUse70DisplayDateStrings)
    {
      SystemUtils.reportDeprecatedUsage("pucUse70DisplayDateStrings is no longer necessary");
    }


    // Seconds after midnight; stays 0 when neither the request nor the environment supplies
    // pucDefaultTime.
    int defaultTime = 0;
	
    // A request value takes precedence over the server environment value.
    String defaultTimeString = binder.getAllowMissing("pucDefaultTime");
    if(null == defaultTimeString)
    {
      defaultTimeString = SharedObjects.getEnvironmentValue("pucDefaultTime");
	}
    if(null == defaultTimeString)
    {
      // The separate hour, minute and second settings are only reported as deprecated; their
      // values are never read, so the offset stays 0.
      if(( null != SharedObjects.getEnvironmentValue("pucDefaultHour"))
        || (null != SharedObjects.getEnvironmentValue("pucDefaultMinute"))
        || (null != SharedObjects.getEnvironmentValue("pucDefaultSecond")))
      {
        SystemUtils.reportDeprecatedUsage("pucDefaultHour, pucDefaultMinute, and pucDefaultSecond are deprecated.  Use pucDefaultTime instead.");
	  }
	}
    else
    {
      if(defaultTimeString.equals("current"))
      {
        // "current" means the present time in the user's cached time zone, so 9:05:07 gives
        // ((9*60)+5)*60+7 = 32707.
        TimeZone tz = (TimeZone)service.getCachedObject("UserTimeZone");
        GregorianCalendar cal = new GregorianCalendar(tz);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        defaultTime = ((hour * 60) + minute) * 60 + second;
      }
      else
      {
        try
        {
          defaultTime = parseTimeString(defaultTimeString);
        }
        catch(ParseStringException pse)
        {
          // A malformed time fails the whole load rather than falling back to 0, so the binder
          // receives none of the values set below.
          throw new DataException("Unable to parse pucDefaultTime", pse);
        }
      }
    }

    // From here on this string holds the computed seconds, not the configured text.
    defaultTimeString = String.valueOf(defaultTime);
    String[] longMonthNames = 
          lookupLocaleArray("syLongMonthNames", 12, service);
    String[] shortMonthNames = 
          lookupLocaleArray("syShortMonthNames", 12, service);
    String[] longWeekNames = 
          lookupLocaleArray("syLongWeekNames", 7, service);
    String[] shortWeekNames = 
          lookupLocaleArray("syShortWeekNames", 7, service);
    String[] singleCharWeekNames = 
          lookupLocaleArray("sySingleCharWeekNames", 7, service);
    String[] doubleCharWeekNames = 
          lookupLocaleArray("syDoubleCharWeekNames", 7, service);
    String weekdayOffsetString;
    try
    {
      // The catch also covers a missing cached locale, because the resulting NullPointerException
      // is an Exception; in either case the syWeekdayOffsetForLocale resource string is tried
      // next.
      weekdayOffsetString = locale.getProperty("lcWeekdayOffset");
    }
    catch (Exception e)
    {
      weekdayOffsetString = null;
    }      
    if (null == weekdayOffsetString)
    {
      weekdayOffsetString = LocaleResources.getString("syWeekdayOffsetForLocale",
                                            service);
    }
    int weekdayOffset;
    try
    {
      weekdayOffset = Integer.parseInt(weekdayOffsetString);
    }
    catch (Exception e)
    {
      // A missing or non-numeric offset becomes 1.
      weekdayOffset = 1;
    }
    weekdayOffsetString = String.valueOf(weekdayOffset);


    IdcDateFormat dateFormat;
    dateFormat = LocaleResources.getUserDateFormat(service);

    boolean hideTime = SharedObjects.getEnvValueAsBoolean("pucHideTimeInDateFields", false); 
    String hideTimeStr = binder.getAllowMissing("pucHideTimeInDateFields");
    // A request value that can be converted overrides the environment setting; otherwise the
    // environment value, false by default, stands.
    hideTime = StringUtils.convertToBool(hideTimeStr, hideTime);

    IdcDateToken[] tokens;
    // Hiding the time keeps only the date tokens of the user's format, so the C-style format
    // string has no time fields.
    if(hideTime)
    {
      tokens = dateFormat.getDateFormatTokens();
    }
    else
    {
      tokens = dateFormat.getAllFormatTokens();
	}
    String dateCFormat = IdcDateUtils.computeCFormatStringFromTokens(tokens);

    String[] meridianSymbols = dateFormat.getMeridianSymbols();
    // The AM/PM defaults are kept unless the format supplies exactly two symbols.
    if((null != meridianSymbols) && (2 == meridianSymbols.length))
    {
      dateAmString = meridianSymbols[0];
      datePmString = meridianSymbols[1];
    }

    String[] fieldNames = { "monthNumber", "monthShort", "monthLong" };
    DataResultSet resultSet = new DataResultSet(fieldNames);
    // Always twelve rows, numbered 0 to 11. A name array shorter than twelve, such as the empty
    // one from a missing resource, yields empty strings, and entries past the twelfth are ignored.
    for(int i=0; i<12; ++i)
    {
      Vector fieldValues = new Vector();
      fieldValues.addElement(new Integer(i));
      fieldValues.addElement(i < shortMonthNames.length ? shortMonthNames[i] : "");
      fieldValues.addElement(i < longMonthNames.length ? longMonthNames[i] : "");
      resultSet.addRow(fieldValues);
    }
    binder.addResultSet("pucLocalizedMonths", resultSet);

    fieldNames = new String[] { "dayNumber", "dayShort", "dayLong", "day1Char", "day2Char" };
    resultSet = new DataResultSet(fieldNames);
    // The same padding rule applies to the seven weekday rows, numbered 0 to 6 in the order the
    // resource lists them.
    for(int i=0; i<7; ++i)
    {
      Vector fieldValues = new Vector();
      fieldValues.addElement(new Integer(i));
      fieldValues.addElement(i < shortWeekNames.length ? shortWeekNames[i] : "");
      fieldValues.addElement(i < longWeekNames.length ? longWeekNames[i] : "");
      fieldValues.addElement(i < singleCharWeekNames.length ? singleCharWeekNames[i] : "");
      fieldValues.addElement(i < doubleCharWeekNames.length ? doubleCharWeekNames[i] : "");
      resultSet.addRow(fieldValues);
    }

    binder.addResultSet("pucLocalizedDays", resultSet);

    binder.putLocal("pucDateFormat", dateCFormat);
    binder.putLocal("pucDateAM", dateAmString);
    binder.putLocal("pucDatePM", datePmString);
    binder.putLocal("pucFirstWeekday", weekdayOffsetString);
    // Every value is set only after all of the parsing above has succeeded.
    binder.putLocal("pucTimeOffset", defaultTimeString);
  }

  /**
   * Converts "H:M" or "H:M:S" to seconds after midnight, checking hour 0-23 and minute and second
   * 0-59. A ParseStringException carries the character offset of the part that failed; with no
   * colon at all, the offset is the length of the whole string.
   */
  protected static int parseTimeString(String timeString)
    throws ParseStringException
  {
    String[] timeArray = StringUtils.makeStringArrayFromSequenceEx(timeString, ':', ':', 0);

    if(timeArray.length < 2)
    {
      throw new ParseStringException("missing colon", timeString.length());
    }

    int pos = 0;

    int hour;
    try
    {
      hour = Integer.parseInt(timeArray[0]);
    }
    catch(NumberFormatException nfe)
    {
      ParseStringException pse = new ParseStringException("", pos);
      pse.initCause(nfe);
      throw pse;
    }
    if(hour < 0 || hour > 23)
    {
      throw new ParseStringException("hour out of range", pos);
    }
    // The offset moves past the hour and its colon, so for "12:75" the minute error is reported at
    // 3.
    pos += (timeArray[0].length() + 1);

    int minute;
    try
    {
      minute = Integer.parseInt(timeArray[1]);
    }
    catch(NumberFormatException nfe)
    {
      ParseStringException pse = new ParseStringException("", pos);
      pse.initCause(nfe);
      throw pse;
    }
    if(minute < 0 || minute > 59)
    {
      throw new ParseStringException("minute out of range", pos);
    }
    pos += (timeArray[1].length() + 1);

    int second = 0;
    if(timeArray.length > 2)
    {
      try
      {
        second = Integer.parseInt(timeArray[2]);
      }
      catch(NumberFormatException nfe)
      {
        ParseStringException pse = new ParseStringException("", pos);
        pse.initCause(nfe);
        throw pse;
      }
      if(second < 0 || second > 59)
      {
        throw new ParseStringException("second out of range", pos);
      }
      if(timeArray.length > 3)
      {
        pos += timeArray[2].length();
        // For "1:2:3:4" the offset advances by 2, then by 2, then by 1, so the extra colon is
        // reported at 5.
        throw new ParseStringException("extra colon", pos);
      }
    }

    // Seconds default to 0 when absent, so "14:30" gives ((14*60)+30)*60 = 52200.
    return ((((hour * 60) + minute) * 60) + second);
  }

  /**
   * Fetches a localized list by key and splits it on commas. A missing string gives an empty
   * array. A count other than numRequired is only written to the system trace as a warning, so
   * callers must handle arrays that are too short or too long.
   */
  public static String[] lookupLocaleArray(String localeKey, int numRequired,
    ExecutionContext cxt)
  {
    String strArr = LocaleResources.getString(localeKey,cxt);
    String[] result;
    if (strArr == null)
    {
      result = new String[0];
    } else
    {
      Vector resultV = StringUtils.parseArrayEx(strArr,',','^',true);
      result = StringUtils.convertListToArray(resultV);
    }
    if (numRequired != result.length)
    {
      SystemUtils.trace("system","warning: incorrect number elements found for " +
        localeKey + " (expected " + String.valueOf(numRequired) + 
        " but parsed " + String.valueOf(result.length) + ")");
    }
    return result;
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 94233 $";
  }
}
