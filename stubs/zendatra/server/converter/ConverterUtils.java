/* Stand-in of the host server core: settings of the conversion of files. */
package zendatra.server.converter;

import zendatra.shared.SharedObjects;

public class ConverterUtils
{
  /** How old an empty folder must be to be removed: EmptyFolderSkipThresholdInMinutes (default 60). */
  public static long getEmptyFolderSkipThresholdInMillis()
  {
    return SharedObjects.getEnvironmentInt("EmptyFolderSkipThresholdInMinutes", 60) * 60000L;
  }
}
