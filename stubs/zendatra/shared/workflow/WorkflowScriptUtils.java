/* Stand-in of the host server core: moves a workflow step's scripts between binders. */
package zendatra.shared.workflow;

import zendatra.data.DataBinder;

public class WorkflowScriptUtils
{
  static final String[] SCRIPT_KEYS = {"wfEntryScript", "wfExitScript", "wfUpdateScript"};

  /**
   * Copies the step's scripts: from the step binder into the binder under "<step>:<key>" when
   * isToStep is false, the other way round when it is true.
   */
  public static void exchangeScriptStepInfo(String stepName, DataBinder binder, DataBinder stepBinder,
    boolean isToStep, boolean isAll)
  {
    for (String key : SCRIPT_KEYS)
    {
      String value = isToStep ? binder.getLocal(stepName + ":" + key) : stepBinder.getLocal(key);
      if (value != null)
      {
        (isToStep ? stepBinder : binder).putLocal(isToStep ? key : stepName + ":" + key, value);
      }
    }
  }

  /** The step type in its current form; this server stores step types in that form already. */
  public static String getUpgradedStepType(String stepType)
  {
    return stepType;
  }

  /** Whether contributors of the step are its reviewers too (type ":CA:"). */
  public static boolean isAutoContributorStep(String stepType)
  {
    return stepType != null && stepType.contains(":CA:");
  }
}
