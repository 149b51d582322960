/*
 * The records installation's configuration level on this server: the level set as
 * RmaConfigLevelUcm, looked up among the levels the component knows (RmfcInstallConfigUcmLevels).
 */
package pelmetia;

import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.shared.SharedObjects;

public class PelmeTiaHandler
{
  /** The configured level, null when none is set. */
  public static String getConfigLevelUcm()
  {
    return SharedObjects.getEnvironmentValue("RmaConfigLevelUcm");
  }

  /**
   * Finds the binder's configLevelUcm among the levels: ConfigLevelUcmFound is 1 and the level's
   * row goes into the local data when it is there, else ConfigLevelUcmFound is 0 and
   * configLevelUcm nourm.
   */
  public static void parseInstallConfigUcmLevels(DataResultSet levels, DataBinder binder) throws DataException
  {
    String level = binder.getLocal("configLevelUcm");
    int index = ResultSetUtils.getIndexMustExist(levels, "configLevelUcm");
    if (level != null && levels.findRow(index, level) != null)
    {
      binder.putLocal("ConfigLevelUcmFound", "1");
      DataBinder.mergeHashTables(binder.getLocalData(), levels.getCurrentRowProps());
      return;
    }
    binder.putLocal("ConfigLevelUcmFound", "0");
    binder.putLocal("configLevelUcm", "nourm");
  }
}
