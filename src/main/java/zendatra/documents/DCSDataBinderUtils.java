/*
 * Copies one local value between DataBinders, writing only when the source holds a String.
 */
package zendatra.documents;

import zendatra.data.DataBinder;

public class DCSDataBinderUtils
{
  public static Object idcVersionInfo(Object dummy)
  {
    return "releaseInfo=" + "dev" + ",releaseRevision=$" + "Rev: 134422 $";
  }

  public static void copyLocalIfNotEmpty(DataBinder srcBinder, DataBinder destBinder, String key)
  {
    Object val = srcBinder.getLocal(key);
    // An empty string is copied; null leaves the destination unchanged.
    if (val instanceof String)
    {
      destBinder.putLocal(key, (String)val);
    }
  }
}
