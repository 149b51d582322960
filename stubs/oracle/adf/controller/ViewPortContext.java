/* Stand-in of the application framework (ADF): a view port, the view it shows, its task flow and the exception the
 * task flow raised. */
package oracle.adf.controller;

import java.io.Serializable;

public class ViewPortContext implements Serializable
{
  private String viewId;
  private final TaskFlowContext taskFlowContext = new TaskFlowContext();
  private Exception exceptionData;

  public String getViewId()
  {
    return viewId;
  }

  public void setViewId(String viewId)
  {
    this.viewId = viewId;
  }

  public TaskFlowContext getTaskFlowContext()
  {
    return taskFlowContext;
  }

  public Exception getExceptionData()
  {
    return exceptionData;
  }

  public void setExceptionData(Exception exceptionData)
  {
    this.exceptionData = exceptionData;
  }
}
