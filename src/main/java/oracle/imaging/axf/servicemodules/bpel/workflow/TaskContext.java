/*
 * The context of a conversation's work with the workflow: its task query, the connection
 * properties of its workflow service (CONNECTION_PROVIDER names the BpelWorkflowService class) and
 * what a task's details carry. A conversation keeps it as its TASK_CONTEXT item.
 */
package oracle.imaging.axf.servicemodules.bpel.workflow;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class TaskContext implements Serializable
{
  private final TaskQuery taskQuery;
  private final HashMap<String, String> properties;
  private final TaskDetailsAttributes taskDetailsAttribute;

  public TaskContext(TaskQuery taskQuery, Map<String, String> properties, TaskDetailsAttributes taskDetailsAttribute)
  {
    this.taskQuery = taskQuery;
    this.properties = new HashMap<String, String>(properties);
    this.taskDetailsAttribute = taskDetailsAttribute;
  }

  public TaskQuery getTaskQuery()
  {
    return taskQuery;
  }

  public Map<String, String> getProperties()
  {
    return properties;
  }

  public TaskDetailsAttributes getTaskDetailsAttribute()
  {
    return taskDetailsAttribute;
  }
}
