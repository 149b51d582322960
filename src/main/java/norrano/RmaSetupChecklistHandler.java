/*
 * The records set-up checklist: the steps an administrator completes before the records features
 * are used, each a setting RmaSetupStep_<step>=1; the steps are the rows of the shared table
 * RmaSetupChecklistSteps (step).
 */
package norrano;

import zendatra.common.ExecutionContext;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.shared.SharedObjects;

public class RmaSetupChecklistHandler
{
  /** Whether every step of the checklist is done (no steps: done). */
  public static boolean checkSetupStepsCompleted(DataBinder binder, ExecutionContext cxt)
  {
    DataResultSet steps = SharedObjects.getTable("RmaSetupChecklistSteps");
    for (boolean more = steps != null && steps.first(); more; more = steps.next())
    {
      if (!SharedObjects.getEnvValueAsBoolean("RmaSetupStep_" + steps.getStringValueByName("step"), false))
      {
        return false;
      }
    }
    return true;
  }
}
