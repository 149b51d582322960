/*
 * Handles two scheduled actions named by the binder's "action" value: writing the hint cache to
 * disk, and reloading hint data through HintStore. Each step records its status through
 * ScheduledSystemEvents. The filter returns 1 when an action ran or was skipped by the hour check,
 * -1 when persistence failed, and 0 for any other action.
 */
package cydemex.shared;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.FileUtilsCfgBuilder;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.server.IdcSystemLoader;
import zendatra.server.ScheduledSystemEvents;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Calendar;

/**
 * Used for scheduled events such as cache persistance and hint value refresh.
 */
public class QueryTransformerScheduledEventsFilter implements FilterImplementor
{
  public int doFilter(Workspace ws, DataBinder binder,
    ExecutionContext ctxt) throws ServiceException, DataException
  {
    ScheduledSystemEvents sse = 
      IdcSystemLoader.getOrCreateScheduledSystemEvents(ws);

    String action = binder.getLocal("action");
    int returnValue = 0;

    if (action.equals("QueryTransformerCachePersistance"))
    {
      String msg = LocaleUtils.encodeMessage("csQueryOptimizerCachePersistanceStarted",
        null,null);
      sse.updateEventStateWithLock(action, msg);

      String dataDir = SharedObjects.getEnvironmentValue("DataDir");
      // The cache goes to the .tmp file first, so a failed write leaves the previous .hda file
      // untouched.
      File f = FileUtilsCfgBuilder.getCfgFile(dataDir + QueryHintCache.CACHE_TMP_LOCATION, "QueryTransformer", false);
      FileUtils.checkOrCreateDirectory(dataDir + "/querytransformer", 3);

      Writer writer = null;
      try
      {
        // Writing, flushing and closing must all succeed before the rename replaces the .hda file
        // that the init filter loads.
        writer = new BufferedWriter(FileUtilsCfgBuilder.getCfgWriter(f));
        QueryHintCache.writeObject(writer);

        writer.flush();
        writer.close();

        // only rename if successful
        FileUtils.renameFile(f.getAbsolutePath(), dataDir + QueryHintCache.CACHE_DATA_LOCATION);

        msg = LocaleUtils.encodeMessage("csQueryOptimizerFinished", null, null);
        returnValue = 1;
      }

      catch (IOException e)
      {
        // The exception text replaces the status recorded below in place of the finished message.
        msg = e.getMessage();
        Report.error("queryoptimizer", "csQueryOptimizerCachePersistanceStartedQueryTransformer", e);
        returnValue = -1;
      }
      finally
      {
        FileUtils.closeObject(writer);
      }
      sse.updateEventStateWithLock(action, msg);
    }

    if (action.equals("QueryTransformerHintValueRefresh"))
    {
      // Only reload during the hour starting at 1 o'clock
      returnValue = 1;
      Calendar c = Calendar.getInstance();
      int hour = c.get(Calendar.HOUR_OF_DAY);
      // HOUR_OF_DAY is read in the default time zone, so the reload runs only when the event fires
      // between 01:00 and 01:59; at other hours the action still returns 1 without doing anything.
      if (hour == 1)
      {
        String msg = LocaleUtils.encodeMessage("csQueryOptimizerReloadingHintRules", null, null);
        sse.updateEventStateWithLock(action, msg);
  
        HintStore.loadTableIndexes(ctxt);
  
        msg = LocaleUtils.encodeMessage("csQueryOptimizerFinished", null, null);
        sse.updateEventStateWithLock(action, msg);
      }
    }

    return returnValue;
  }

  /**
   * just to produce info about the version
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 97061 $";
  }
}
