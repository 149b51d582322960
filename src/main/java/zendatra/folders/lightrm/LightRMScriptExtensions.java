/*
 * Registers five script functions and runs them by index. One copies a folder's retention row into
 * binder locals prefixed "Retention:", one decides whether a scheduled job should fire now, one
 * publishes the periods result set, and two return feature and install flags. evaluateFunction
 * checks the argument count against the definition row, runs the matching case and writes the
 * return value into the last args slot. The schedule check reads the job name and the current and
 * previous times from the page binder, loads the job settings through LightRMUtils, and signals
 * firing only by setting the local doEvent to "1".
 */
package zendatra.folders.lightrm;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.ScriptExtensionsAdaptor;
import zendatra.common.ScriptInfo;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.IdcSystemLoader;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.script.ScriptExtensionUtils;

import java.util.Calendar;

public class LightRMScriptExtensions extends ScriptExtensionsAdaptor
{
  public LightRMScriptExtensions()
  {
    // Each name's position matches the index in the first column of its definition row below.
    m_functionTable = new String[] {
      "lrmGetRetentionInfo", "lrmEvaluateScheduledJobScript", "lrmLoadPeriods",
      "lrmIsFeatureEnabled", "lrmIsRMInstalled"
    };

    // Definition: function index, allowed number of args (-1 = any), unused, unused, return type
    m_functionDefinitionTable = new int[][]
    {
      { 0, 1, 0, -1, -1 }, { 1, -1, -1, -1, -1 },
      { 2, -1, -1, -1, -1 }, { 3, -1, -1, -1, 1 },
      { 4, -1, -1, -1, 1 }
    };

  }

  @Override
  public boolean evaluateFunction(ScriptInfo info, Object[] args, ExecutionContext context)
    throws ServiceException
  {
    // The entry holds the definition row of the function being called.
    int[] config = (int[]) info.m_entry;
    String function = info.m_key;
    DataBinder binder = ScriptExtensionUtils.getBinder(context);
    PageMerger pageMerger = ScriptExtensionUtils.getPageMerger(context);
    // A workspace is available only when the context is a Service; the retention and period cases
    // query through it.
    Workspace ws = null;
    if (context instanceof Service)
    {
      Service service = (Service)context;
      ws = service .getWorkspace();
    }
    // When any of these is missing, false is returned so the function is treated as not handled
    // here.
    if ((config != null) && (binder != null) && (pageMerger != null))
    {
      // args holds the parameters followed by one slot for the result, so
      // lrmGetRetentionInfo("abc") arrives with length 2 and nargs 1.
      int nargs = args.length - 1;
      int allowedParams = config[1];
      if ((allowedParams >= 0) && (allowedParams != nargs) )
      {
        String msg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null,
          function, "" + allowedParams);
        throw new IllegalArgumentException(msg);
      }
      boolean bResult = false;
      int iResult = 0;
      double dResult = 0.0;
      Object oResult = null;

      switch(config[0])
      {
      case 0:
        String folderGUID = (String)args[0];
        if (folderGUID == null)
        {
          // A null GUID skips the query, but the return value is still computed below.
          break;
        }
        try
        {
          DataBinder queryBinder = new DataBinder();
          queryBinder.putLocal("fFolderGUID", folderGUID);
          // Each column of the first row becomes a local such as Retention:<column>; if there is
          // no row, the binder is left unchanged. Any exception is ignored.
          ResultSet rset = ws.createResultSet("QqflRetention", queryBinder);
          if (rset.isRowPresent() == true)
          {
            int numFields = rset.getNumFields();
            for (int i = 0; i < numFields; ++i)
            {
              String fieldName = rset.getFieldName(i);
              String cacheFieldName = "Retention:" + fieldName;
              String fieldValue = rset.getStringValue(i);
              binder.putLocal(cacheFieldName, fieldValue);
            }
          }
        }
        catch (Exception ex) {}
        break;
      case 1:
        try
        {
          // Its result is written straight into the page's binder rather than returned.
          lrmEvaluateScheduledJobScript(binder);
        }
        catch(DataException e)
        {
          throw new ServiceException(e);
        }
        break;

      case 2:
        try
        {
          DataResultSet drset = LightRMUtils.getPeriods(ws);
          // The periods are published under the name "Periods" in the page binder.
          binder.addResultSet("Periods", drset);
        }
        catch (DataException e)
        {
          throw new ServiceException(e);
        }
        break;

      case 3:
        bResult = LightRMUtils.isFeatureEnabled();
        break;
      case 4:
        bResult = LightRMUtils.isRMInstalled();
        break;

      default:
        return false;
      }
      // The cases that set no result pass the zero and null defaults.
      args[nargs] = ScriptExtensionUtils.computeReturnObject(config[4], bResult, iResult,
                                                             dResult, oResult);
      return true;
    }
    return false;
  }

  /**
   *
   * lrmEvaluateScheduledJobScript method based on the current time this method computes whether the schedule
   * allows the event to be triggered
   *
   */
  public void lrmEvaluateScheduledJobScript(DataBinder binder) throws DataException, ServiceException
  {
    // The loader workspace is used, so this method does not depend on a Service context.
    Workspace ws = IdcSystemLoader.m_extendedLoader.getLoaderWorkspace();
    String jobName = binder.getLocal("dSjName");
    DataBinder jobBinder = LightRMUtils.getJobInfo(ws, jobName);
    if (jobBinder == null)
    {
      // An unknown job leaves doEvent unset.
      return;
    }
    boolean isRMInstalled = LightRMUtils.isRMInstalled();
    if (!isRMInstalled)
    {
      boolean isFiscal = DataBinderUtils.getLocalBoolean(jobBinder, "lrmSjIsFiscal", false);
      if (isFiscal)
      {
        //Fiscal schedules are only evaluated when RM is installed
        return;
      }
    }

    // curTime is in milliseconds; a missing value defaults to 0.
    long currentTime = DataBinderUtils.getLocalLong(binder, "curTime", 0L);
    Calendar currentCalendar = Calendar.getInstance();
    currentCalendar.setTimeInMillis(currentTime);
    int currentYear = currentCalendar.get(Calendar.YEAR);
    int currentMonth = currentCalendar.get(Calendar.MONTH);
    // +1 since JAN is considered 0...
    currentMonth++;
    int currentDayOfMonth = currentCalendar.get(Calendar.DAY_OF_MONTH);
    int currentDayOfYear = currentCalendar.get(Calendar.DAY_OF_YEAR);
    int curHour = currentCalendar.get(Calendar.HOUR_OF_DAY);

    boolean isPeriod = DataBinderUtils.getLocalBoolean(jobBinder, "lrmSjIsPeriod", false);
    String intervalType = jobBinder.getLocal("lrmSjIntervalType");
    // With the default of 100, the month and day comparisons below never pass, so monthly and
    // yearly periods fire only when these are set.
    int startMonth = DataBinderUtils.getLocalInteger(jobBinder, "lrmSjStartMonth", 100);
    int startMonthDay = DataBinderUtils.getLocalInteger(jobBinder, "lrmSjStartMonthDay", 100);
    int startHour = DataBinderUtils.getLocalInteger(jobBinder, "lrmSjStartHour", -1);
    int endHour = DataBinderUtils.getLocalInteger(jobBinder, "lrmSjEndHour", -1);

    // A Java remainder keeps the sign of its left operand, so a missing -1 stays -1, while 24
    // becomes 0 and 25 becomes 1.
    startHour %= 24;
    endHour %= 24;

    if (intervalType == null)
    {
      return;
    }

    if ((startHour == -1) || (endHour == -1))
    {
      return;
    }

    //Determine if we are within the hours
    boolean isInHoursInterval = false;
    // Equal start and end hours mean the whole day qualifies.
    if (startHour == endHour)
    {
      isInHoursInterval = true;
    }
    else if (startHour < endHour)
    {
      if ((curHour >= startHour) && (curHour <= endHour))
      {
        isInHoursInterval = true;
      }
    }
    else
    {
      // The window wraps past midnight: with start 22 and end 3, hours 22, 23 and 0 through 3
      // pass.
      if ((curHour >= startHour) || (curHour <= endHour))
      {
        isInHoursInterval = true;
      }
    }
    if (!isInHoursInterval)
    {
      return;
    }

    // Unlike curTime, prevTime is read with getLong; the default of 0 places the previous run at
    // the epoch.
    long previousTime = DataBinderUtils.getLong(binder, "prevTime", 0L);

    Calendar previousCalendar = Calendar.getInstance();
    previousCalendar.setTimeInMillis(previousTime);
    int previousYear = previousCalendar.get(Calendar.YEAR);
    int previousMonth = previousCalendar.get(Calendar.MONTH);
    previousMonth++;
    int previousDayOfYear = previousCalendar.get(Calendar.DAY_OF_YEAR);

    boolean doEvent = false;

    if (isPeriod)
    {
      // Period types are matched by their last letter, so a type ending in "D" fires once whenever
      // the day of the year has changed.
      if (intervalType.endsWith("D"))
      {
        if (currentDayOfYear != previousDayOfYear)
        {
          doEvent = true;
        }
      }
      else if (intervalType.endsWith("M"))
      {
        if (currentMonth != previousMonth)
        {
          if (currentDayOfMonth >= startMonthDay)
          {
            doEvent = true;
          }
        }
      }
      else if (intervalType.endsWith("Y"))
      {
        // For a start of March 15, the yearly period fires on March 15 or any later date in a year
        // after the previous run.
        if (currentYear > previousYear)
        {
          if (currentMonth > startMonth)
          {
            doEvent = true;
          }
          else if ((currentMonth == startMonth) && (currentDayOfMonth >= startMonthDay))
          {
            doEvent = true;
          }
        }
      }
    }
    else
    {
      // Fixed intervals match the type exactly, and a missing interval means the job never fires.
      int interval = DataBinderUtils.getLocalInteger(jobBinder, "lrmSjInterval", -1);
      if (interval == -1)
      {
        return;
      }

      if (intervalType.equals("W"))
      {
        // Weeks become days and years become months, so 2 "W" is checked as 14 "D".
        interval = interval * 7;
        intervalType = "D";
      }
      else if (intervalType.equals("Y"))
      {
        interval = interval * 12;
        intervalType = "M";
      }
      if (intervalType.equals("D"))
      {
        long diffTime = currentTime - previousTime;
        long milliSecondsInDay = 1000 * 60 * 60 * 24;
        // Integer division truncates, so 13.9 elapsed days count as 13.
        long diffDays = diffTime / milliSecondsInDay;
        if (diffDays >= interval)
        {
          doEvent = true;
        }
      }
      else if (intervalType.equals("M"))
      {
        // The previous time is moved forward by the interval, and the job fires only strictly
        // after that instant; Calendar clamps January 31 plus one month to the end of February.
        previousCalendar.add(Calendar.MONTH, interval);
        if (currentCalendar.after(previousCalendar))
        {
          doEvent = true;
        }
      }
    }
    if (doEvent)
    {
      // doEvent is only ever set here and never cleared.
      binder.putLocal("doEvent", "1");
    }
  }

  public static Object idcVersionInfo(Object arg)
  {
    // The method returns a fixed release string and ignores its argument.
    return "releaseInfo=dev,releaseRevision=$Rev: 95284 $";
  }
}
