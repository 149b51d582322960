/* Stand-in of the host server core: the SQL of the data sources (the shared table DataSources: name, dataSource). */
package zendatra.server;

import zendatra.data.DataResultSet;
import zendatra.shared.SharedObjects;

public class DataUtils
{
  /** {{sql}} of the data source, or null when there is none. */
  public static String[][] lookupSQL(String dataSource)
  {
    DataResultSet sources = SharedObjects.getTable("DataSources");
    for (boolean more = sources != null && sources.first(); more; more = sources.next())
    {
      if (dataSource.equals(sources.getStringValueByName("name")))
      {
        return new String[][] {{sources.getStringValueByName("dataSource")}};
      }
    }
    return null;
  }

  public static boolean getBoolean(zendatra.data.DataBinder binder, String key, boolean dflt)
  {
    return zendatra.common.StringUtils.convertToBool(binder.getAllowMissing(key), dflt);
  }

  public static boolean getLocalBoolean(zendatra.data.DataBinder binder, String key, boolean dflt)
  {
    return zendatra.common.StringUtils.convertToBool(binder.getLocal(key), dflt);
  }

  public static int getLocalInteger(zendatra.data.DataBinder binder, String key, int dflt)
  {
    return zendatra.common.NumberUtils.parseInteger(binder.getLocal(key), dflt);
  }

  /** Puts the time of an action, now plus the offset in milliseconds: dActionDate and dActionMillis. */
  public static void computeActionDates(zendatra.data.DataBinder binder, long offset)
  {
    long now = System.currentTimeMillis() + offset;
    binder.putLocal("dActionDate", zendatra.common.LocaleUtils.formatODBC(new java.util.Date(now)));
    binder.putLocal("dActionMillis", String.valueOf(now % 1000));
  }

  public static int getInteger(zendatra.data.DataBinder binder, String key, int dflt)
  {
    return zendatra.common.NumberUtils.parseInteger(binder.getAllowMissing(key), dflt);
  }
}
