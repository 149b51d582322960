/*
 * The query of a task list: its sorts, first one first.
 */
package oracle.imaging.axf.servicemodules.bpel.workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TaskQuery implements Serializable
{
  private List<TaskSortAttribute> sorts = new ArrayList<TaskSortAttribute>();

  public List<TaskSortAttribute> getSorts()
  {
    return sorts;
  }

  public void setSorts(List<TaskSortAttribute> sorts)
  {
    this.sorts = sorts;
  }
}
