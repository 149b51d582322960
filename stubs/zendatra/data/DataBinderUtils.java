/* Stand-in of the host server core: typed reads of binder values. */
package zendatra.data;

import zendatra.common.StringUtils;

public class DataBinderUtils
{
  public static boolean getBoolean(DataBinder binder, String key, boolean dflt)
  {
    return StringUtils.convertToBool(binder.getAllowMissing(key), dflt);
  }

  public static String getLocal(DataBinder binder, String key)
  {
    return binder.getLocal(key);
  }

  public static boolean getLocalBoolean(DataBinder binder, String key, boolean dflt)
  {
    return StringUtils.convertToBool(binder.getLocal(key), dflt);
  }

  public static int getInteger(DataBinder binder, String key, int dflt)
  {
    return zendatra.common.NumberUtils.parseInteger(binder.getAllowMissing(key), dflt);
  }

  public static int getLocalInteger(DataBinder binder, String key, int dflt)
  {
    return zendatra.common.NumberUtils.parseInteger(binder.getLocal(key), dflt);
  }

  public static long getLong(DataBinder binder, String key, long dflt)
  {
    return zendatra.common.NumberUtils.parseLong(binder.getAllowMissing(key), dflt);
  }

  public static long getLocalLong(DataBinder binder, String key, long dflt)
  {
    return zendatra.common.NumberUtils.parseLong(binder.getLocal(key), dflt);
  }

  /** Whether the binder marks the field as a date, or the field is a date column of the documents. */
  public static boolean isDateField(String name, DataBinder binder)
  {
    return "date".equals(binder.m_fieldTypes.get(name)) || name.equals("dInDate") || name.equals("dOutDate")
      || name.equals("dCreateDate") || name.equals("dReleaseDate");
  }

  /** A binder over the parameters: the binder itself, or one holding a map's values (MapParameters). */
  public static DataBinder createBinderFromParameters(Parameters params, zendatra.common.ExecutionContext cxt)
  {
    if (params instanceof DataBinder)
    {
      return (DataBinder) params;
    }
    DataBinder binder = new DataBinder();
    if (params instanceof MapParameters)
    {
      MapParameters mp = (MapParameters) params;
      if (mp.m_defaultValues != null)
      {
        binder = createBinderFromParameters(mp.m_defaultValues, cxt);
      }
      for (Object key : mp.m_map.keySet())
      {
        Object value = mp.m_map.get(key);
        if (value != null)
        {
          binder.putLocal(key.toString(), value.toString());
        }
      }
    }
    return binder;
  }
}
