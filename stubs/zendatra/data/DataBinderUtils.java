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
}
