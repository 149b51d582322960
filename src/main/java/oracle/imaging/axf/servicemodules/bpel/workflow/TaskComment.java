/*
 * A comment of a workflow task, as a task's details carry its comments.
 */
package oracle.imaging.axf.servicemodules.bpel.workflow;

import java.io.Serializable;

public class TaskComment implements Serializable
{
  private final String comment;

  public TaskComment(String comment)
  {
    this.comment = comment;
  }

  public String getComment()
  {
    return comment;
  }
}
