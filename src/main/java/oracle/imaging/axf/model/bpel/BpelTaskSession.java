/*
 * The task list's data control: the tasks of the active conversation's chosen view (inbox, or
 * one of the user's views), a window of them at a time, those holding the search text in one of
 * their attributes and sorted by an attribute when the table asks; and the conversation's current
 * task, read from the workflow at first by the conversation's TASK_ID.
 */
package oracle.imaging.axf.model.bpel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import oracle.imaging.axf.resources.AxfException;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskAttribute;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskInfo;
import oracle.imaging.axf.view.management.AxfSessionUtil;
import oracle.imaging.axf.view.management.AxfWebConversation;
import oracle.imaging.common.ExceptionHandler;

/**
 * The conversation and user are bound once at construction from the active session. getViewTasks
 * still reads the active cid again on each call.
 */
public class BpelTaskSession extends BPELFacade
{
  private final AxfSessionUtil sessUtil = new AxfSessionUtil();

  public BpelTaskSession()
  {
    initCid(sessUtil.getActiveCid(), sessUtil.getActiveUsername());
  }

  public AxfWebConversation getWebConversation()
  {
    return sessUtil.getActiveWebConversation();
  }

  public String getCurrentViewId()
  {
    AxfWebConversation wc = getWebConversation();
    // Null when no web conversation is active, which makes getViewTasks answer an empty list.
    return wc == null ? null : wc.getCurrentlySelectedViewId();
  }

  private List<TaskInfo> getViewTasks() throws AxfException
  {
    String viewId = getCurrentViewId();
    if (viewId == null)
    {
      return new ArrayList<TaskInfo>();
    }
    String cid = sessUtil.getActiveCid();
    // The view id "inbox", in any letter case, runs the conversation's own task query. Any other
    // id is queried as one of the user's views.
    return "inbox".equalsIgnoreCase(viewId) ? getTaskList(cid, sessUtil.getActivePid(), null)
                                             : getTaskListFromView(cid, viewId, null);
  }

  public int getTaskListSize() throws AxfException
  {
    // The whole view is read from the workflow on every call just to count it.
    return getViewTasks().size();
  }

  @SuppressWarnings("unchecked")
  public List<TaskInfo> getTaskList(int start, int range, final String sortProperty, String search, final boolean ascending)
    throws AxfException
  {
    List<TaskInfo> tasks = new ArrayList<TaskInfo>();
    for (TaskInfo task : getViewTasks())
    {
      // A null or empty search accepts every task. Otherwise a task is kept when any attribute
      // value's text contains the search, case-sensitively: "Inv" matches "Invoice 12" but not
      // "invoice".
      boolean found = search == null || search.length() == 0;
      for (Object attribute : task.getTaskAttributes().values())
      {
        Object value = ((TaskAttribute) attribute).getValue();
        // Once found is true, || skips contains, so a null search never reaches it.
        found = found || value != null && value.toString().contains(search);
      }
      if (found)
      {
        tasks.add(task);
      }
    }
    if (sortProperty != null)
    {
      // Tasks whose sort attribute is null come first when ascending and last when descending.
      // Non-null values must be comparable with each other, or the sort throws.
      Comparator<TaskInfo> order = Comparator.comparing(t -> (Comparable<Object>) t.getTaskAttributeValue(sortProperty),
                                                        Comparator.nullsFirst(Comparator.naturalOrder()));
      tasks.sort(ascending ? order : order.reversed());
    }
    // Both bounds are clamped to the filtered size. With 25 tasks, start 20 and range 10 give rows
    // 20 to 24, and start 30 gives an empty list. The copy is detached from the filtered list.
    return new ArrayList<TaskInfo>(tasks.subList(Math.min(start, tasks.size()), Math.min(start + range, tasks.size())));
  }

  public TaskInfo getCurrentTask()
  {
    AxfWebConversation wc = getWebConversation();
    if (wc == null)
    {
      return null;
    }
    // Only the first read goes to the workflow. After that the task is kept on the web
    // conversation.
    if (wc.getCurrentTask() == null)
    {
      // The active task id takes precedence over the TASK_ID item of the conversation.
      String taskId = sessUtil.getActiveTaskId();
      if (taskId == null)
      {
        taskId = (String) wc.getAxfConversation().getConversationItem("TASK_ID");
      }
      if (taskId != null)
      {
        try
        {
          wc.setCurrentTask(getTaskDetail(sessUtil.getActiveCid(), taskId));
        }
        catch (AxfException e)
        {
          // A failed read is logged and leaves no current task, so the next call tries the
          // workflow again.
          ExceptionHandler.logAndIgnoreException(e);
        }
      }
    }
    return wc.getCurrentTask();
  }

  public void setCurrentTask(TaskInfo task)
  {
    AxfWebConversation wc = getWebConversation();
    if (wc != null)
    {
      wc.setCurrentTask(task);
    }
  }
}
