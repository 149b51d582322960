/*
 * A task of the workflow simulator: made up on the spot, with the system attributes a task list
 * shows.
 */
package oracle.imaging.axf.servicemodules.bpel.sim;

import java.util.Calendar;

import oracle.imaging.axf.servicemodules.bpel.workflow.TaskAttribute;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskInfo;

public class TaskInfoSim extends TaskInfo
{
  public TaskInfoSim()
  {
    // The default id is "sim-" followed by the current System.nanoTime reading.
    this("sim-" + System.nanoTime());
  }

  public TaskInfoSim(String taskId)
  {
    setTaskID(taskId);
    // Each row holds key, label and value. The values mix types: strings, a Calendar for the
    // create date, and null for assigned user and outcome, hence Object[][].
    Object[][] attributes = {
      { "TASKID", "Task ID", taskId }, { "TASKNUMBER", "Task Number", "0" }, { "TITLE", "Title", "Simulated task " + taskId },
      { "PRIORITY", "Priority", "3" }, { "STATE", "State", "ASSIGNED" }, { "CREATEDATE", "Create Date", Calendar.getInstance() },
      { "ASSIGNEDUSER", "Assigned User", null }, { "OUTCOME", "Outcome", null }
    };
    for (Object[] attribute : attributes)
    {
      // The casts rely on the first two columns being strings; sortedAttribute receives the keys
      // in row order, TASKID first.
      taskAttributes.put(attribute[0], new TaskAttribute((String) attribute[0], (String) attribute[1], attribute[2]));
      sortedAttribute.add((String) attribute[0]);
    }
  }
}
