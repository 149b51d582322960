/*
 * The query of a task list: its sorts, first one first, and the ids of tasks to skip (those the
 * user passed over when taking the next task).
 */
package oracle.imaging.axf.servicemodules.bpel.workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TaskQuery implements Serializable
{
  private List<TaskSortAttribute> sorts = new ArrayList<TaskSortAttribute>();
  private List<String> skipIDs;

  public List<TaskSortAttribute> getSorts()
  {
    return sorts;
  }

  public void setSorts(List<TaskSortAttribute> sorts)
  {
    this.sorts = sorts;
  }

  public void setSkipIDs(List<String> skipIDs)
  {
    this.skipIDs = skipIDs;
  }
}
