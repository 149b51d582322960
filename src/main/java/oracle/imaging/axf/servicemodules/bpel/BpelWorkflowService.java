/*
 * A workflow service as the framework uses it: tasks of the connection's user listed, read,
 * acquired, released, updated and completed, views listed, users and groups searched. The class of
 * a conversation's service is named by its task context's CONNECTION_PROVIDER property and made
 * ready by initialize with those properties.
 */
package oracle.imaging.axf.servicemodules.bpel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.imaging.axf.resources.AxfException;
import oracle.imaging.axf.servicemodules.bpel.workflow.BpelUser;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskContext;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskInfo;

public interface BpelWorkflowService
{
  void initialize(Map<String, String> properties) throws AxfException;

  String getAuthenticatedUser() throws AxfException;

  TaskContext getTaskContext() throws AxfException;

  List<TaskInfo> getTasks(TaskContext taskContext) throws AxfException;

  int getTaskCount(TaskContext taskContext) throws AxfException;

  TaskInfo getTaskDetails(String taskId, TaskContext taskContext) throws AxfException;

  TaskInfo acquireTask(String taskId) throws AxfException;

  TaskInfo acquireNextAvailableTask(TaskContext taskContext) throws AxfException;

  void releaseTask(String taskId) throws AxfException;

  Boolean validateTaskForUser(String taskId) throws AxfException;

  void updateTask(TaskInfo taskInfo) throws AxfException;

  TaskInfo updatePayLoad(TaskInfo taskInfo) throws AxfException;

  void completeTask(String taskId, String outcome) throws AxfException;

  void completeTask(TaskInfo taskInfo, String outcome) throws AxfException;

  void setComment(String taskId, String comment) throws AxfException;

  /** The views of the user: each view's name and id. */
  HashMap getViews() throws AxfException;

  List<BpelUser> searchBPELUsers(String attributeValue) throws AxfException;

  List<BpelUser> searchBPELUsers(String attributeName, String attributeValue) throws AxfException;

  List<BpelUser> searchBPELGroups(String attributeValue) throws AxfException;

  void destroy();

  void dispose();
}
