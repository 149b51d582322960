/*
 * Stands in for the BPEL workflow service by returning canned data instead of contacting a
 * workflow server. Task lookups build fresh TaskInfoSim objects on every call. Operations that
 * would change a task only check that the task id is present and do nothing else. The object keeps
 * two pieces of state: the current TaskContext, built by the constructor and replaced by
 * initialize, and a user list that is built on first search and shared by both searchBPELUsers
 * overloads. The id checks print the stack trace before throwing.
 */
package oracle.imaging.axf.servicemodules.bpel.sim;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.imaging.axf.resources.AxfException;
import oracle.imaging.axf.servicemodules.bpel.BpelWorkflowService;
import oracle.imaging.axf.servicemodules.bpel.workflow.BpelUser;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskComment;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskContext;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskDetailsAttributes;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskInfo;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskQuery;

public class BpelWorkflowSimulator implements BpelWorkflowService
{
    /**
     * Holds the context built by the constructor, which sets CONNECTION_PROVIDER to this class's
     * name; initialize replaces it with one built from the caller's properties, and getTaskContext
     * returns whichever was set last.
     */
    private TaskContext taskContext = null;

    /**
     * Checks the TaskInfo itself for null before passing its id to the String overload, so a null
     * argument produces a message naming the method instead of a NullPointerException from
     * getTaskID.
     */
    private void verifyTaskId(String method, TaskInfo taskInfo)
    {
        RuntimeException re = null;

        if (taskInfo == null)
            re = new RuntimeException("task Info sent to " + method +
                                      " was null.");

        if (re != null)
        {
            // The trace is printed before the throw, so it reaches standard error even when a
            // caller catches the exception.
            re.printStackTrace();
            throw re;
        }

        verifyTaskId(method, taskInfo.getTaskID());
    }

    /**
     * Rejects null and empty ids only; compareTo("") is 0 only for "", so "" fails with "was
     * empty" while a blank id such as " " passes.
     */
    private void verifyTaskId(String method, String taskId)
    {
        RuntimeException re = null;

        if (taskId == null)
            re = new RuntimeException("Task Id sent to " + method +
                                      " was null.");
        else if (taskId.compareTo("") == 0)
            re = new RuntimeException("Task Id sent to " + method +
                                      " was empty.");

        if (re != null)
        {
            re.printStackTrace();
            throw re;
        }
    }

    public BpelWorkflowSimulator()
    {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("CONNECTION_PROVIDER", this.getClass().getName());
        taskContext =
                new TaskContext(new TaskQuery(), properties, new TaskDetailsAttributes());
    }

    public String getAuthenticatedUser() throws AxfException
    {
        return authenticatedUser;
    }


    /**
     * Ignores the context argument and returns a new default TaskInfoSim on every call.
     */
    public TaskInfo acquireNextAvailableTask(TaskContext taskContext)
    {
        return new TaskInfoSim();
    }

    public TaskInfo acquireTask(String taskId)
    {
        verifyTaskId("acquireTask", taskId);

        return new TaskInfoSim(taskId);
    }

    public void completeTask(String taskId, String outcome){
        verifyTaskId("completeTask", taskId);
    }

    public void completeTask(TaskInfo taskInfo, String outcome)
    {
        verifyTaskId("completeTask", taskInfo);
    }

    public TaskContext getTaskContext()
    {
        return taskContext;
    }

    /**
     * Builds a simulated task for the id, then copies the payload attribute names from the
     * supplied context's TaskDetailsAttributes. The context must not be null. An AxfException from
     * that copy is printed and the task is returned anyway.
     */
    public TaskInfo getTaskDetails(String taskId, TaskContext taskContext)
    {
        verifyTaskId("getTaskDetails", taskId);

        TaskInfoSim sim = new TaskInfoSim(taskId);
        try
        {
            sim.updateTaskPayloadAttributes(taskContext.getTaskDetailsAttribute().getPayloadAttributes());
        }
        catch (AxfException e)
        {
            e.printStackTrace();
        }

        return sim;
    }

    public List<TaskInfo> getTasks(TaskContext taskContext)
    {
        List<TaskInfo> tasks = new ArrayList<TaskInfo>();

        // Produces exactly five tasks whose TASKNUMBER values are the strings "0" to "4"; for
        // example, i = 3 gives "3" through i + "". The context is not consulted.
        for (int i = 0; i < 5; i++)
        {
            TaskInfoSim task = new TaskInfoSim();
            try
            {
                task.setTaskAttributeValue("TASKNUMBER", i + "");
            }
            catch (AxfException e)
            {
            }
            tasks.add(task);
        }

        return tasks;
    }

    /**
     * Returns a raw HashMap with one entry, mapping a view's display name to its id.
     */
    public HashMap getViews()
    {
        HashMap<String, String> views = new HashMap<String, String>();
        views.put("Test View", "test_view_id");
        return views;
    }

    public void releaseTask(String taskId)
    {
        verifyTaskId("releaseTask", taskId);
    }

    /**
     * Both filter arguments are ignored. The four fixed users are created on the first call, and
     * this same list instance is returned every time, so a caller that changes it changes later
     * results.
     */
    public List<BpelUser> searchBPELUsers(String attributeName, String attributeValue)
    {
        if (bpelUsers == null)
        {
            bpelUsers = new ArrayList<BpelUser>();
            BpelUser bu = new BpelUser();
            bu.setDisplayName("James Cooper");
            bu.setUserName("jcooper");
            bpelUsers.add(bu);
            bu = new BpelUser();
            bu.setDisplayName("Mark Twain");
            bu.setUserName("mtwain");
            bpelUsers.add(bu);
            bu = new BpelUser();
            bu.setDisplayName("Robert Johnson");
            bu.setUserName("rjohnson");
            bpelUsers.add(bu);
            bu = new BpelUser();
            bu.setDisplayName("Jack London");
            bu.setUserName("jlondon");
            bpelUsers.add(bu);

        }
        return bpelUsers;
    }

    /**
     * Group searches always return an empty, immutable list.
     */
    public List<BpelUser> searchBPELGroups(String attributeValue)
    {
        return Collections.emptyList();
    }

    public List<BpelUser> searchBPELUsers(String attributeValue){
        
        
        // Builds the same four entries as the two-argument overload. Whichever overload runs first
        // fills bpelUsers, and the other then returns that list.
        if (bpelUsers == null)
        {
            bpelUsers = new ArrayList<BpelUser>();
            BpelUser bu = new BpelUser();
            bu.setDisplayName("James Cooper");
            bu.setUserName("jcooper");
            bpelUsers.add(bu);
            bu = new BpelUser();
            bu.setDisplayName("Mark Twain");
            bu.setUserName("mtwain");
            bpelUsers.add(bu);
            bu = new BpelUser();
            bu.setDisplayName("Robert Johnson");
            bu.setUserName("rjohnson");
            bpelUsers.add(bu);
            bu = new BpelUser();
            bu.setDisplayName("Jack London");
            bu.setUserName("jlondon");
            bpelUsers.add(bu);

        }
        return bpelUsers;        
    }
    public void setComment(String taskId, String comment)
    {
        verifyTaskId("releaseTask", taskId);
    }

    private List<TaskComment> taskComments;

    private String authenticatedUser;

    private List<BpelUser> bpelUsers;

    public void updateTask(TaskInfo taskInfo)
    {
        verifyTaskId("releaseTask", taskInfo);
    }

    /**
     * Any non-null, non-empty id is accepted as valid for the user.
     */
    public Boolean validateTaskForUser(String taskId)
    {
        verifyTaskId("releaseTask", taskId);
        return true;
    }

    /**
     * Replaces the context made in the constructor with one built from the supplied properties, so
     * CONNECTION_PROVIDER is no longer set here.
     */
    @Override
    public void initialize(Map<String, String> properties)
    {        
        this.taskContext =
                new TaskContext(new TaskQuery(), properties, new TaskDetailsAttributes());
    }

    @Override
    public void destroy()
    {
    }



        @Override
        public TaskInfo updatePayLoad(TaskInfo taskInfo) {
            return taskInfo;
        }

        /**
         * Always reports zero, whatever context is passed.
         */
        @Override
        public int getTaskCount(TaskContext taskContext) {
            return 0;
        }

        public void dispose() {
        }
    }
