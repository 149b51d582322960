/*
 * A comment of a workflow task: its text, who wrote it and when.
 */
package oracle.imaging.axf.servicemodules.bpel.workflow;

import java.io.Serializable;
import java.util.Date;

public class TaskComment implements Serializable
{
  private final String comment;
  private final String updatedBy;
  private final Date updatedDate;

  public TaskComment(String comment, String updatedBy, Date updatedDate)
  {
    this.comment = comment;
    this.updatedBy = updatedBy;
    this.updatedDate = updatedDate;
  }

  public String getComment()
  {
    return comment;
  }

  public String getUpdatedBy()
  {
    return updatedBy;
  }

  public Date getUpdatedDate()
  {
    return updatedDate;
  }
}
