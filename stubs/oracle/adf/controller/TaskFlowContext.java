/* Stand-in of the application framework (ADF): the task flow a view port runs. */
package oracle.adf.controller;

import java.io.Serializable;

public class TaskFlowContext implements Serializable
{
  private TaskFlowId taskFlowId;

  public TaskFlowId getTaskFlowId()
  {
    return taskFlowId;
  }

  public void setTaskFlowId(TaskFlowId taskFlowId)
  {
    this.taskFlowId = taskFlowId;
  }
}
