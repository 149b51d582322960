package oracle.wcc.adf.vc.resource;

import java.util.ListResourceBundle;

/** The messages and labels of the task flow. */
public class TaskFlowBundle extends ListResourceBundle
{
  protected Object[][] getContents()
  {
    return new Object[][] {
      { "GENERIC_TASK_FLOW_ERROR", "Generic task flow error" },
    };
  }
}
