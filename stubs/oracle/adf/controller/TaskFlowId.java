/* Stand-in of the application framework (ADF): the id of a task flow, DOCUMENT#ID. */
package oracle.adf.controller;

import java.io.Serializable;

public class TaskFlowId implements Serializable
{
  private final String documentName;
  private final String localTaskFlowId;

  public TaskFlowId(String documentName, String localTaskFlowId)
  {
    this.documentName = documentName;
    this.localTaskFlowId = localTaskFlowId;
  }

  public static TaskFlowId parse(String id)
  {
    int hash = id.indexOf('#');
    if (hash < 0)
    {
      throw new IllegalArgumentException("Not a task flow id: " + id);
    }
    return new TaskFlowId(id.substring(0, hash), id.substring(hash + 1));
  }

  public String getLocalTaskFlowId()
  {
    return localTaskFlowId;
  }

  public String toString()
  {
    return documentName + "#" + localTaskFlowId;
  }
}
