/*
 * The framework's business service over the workflow: a conversation's workflow service is made
 * from its task context (the TASK_CONTEXT item of the conversation), whose CONNECTION_PROVIDER
 * property names the BpelWorkflowService class; a conversation without one takes the
 * CONNECTION_PROVIDER attribute of its solution (AXF_SOLUTION_ATTRIBUTES) and keeps the context
 * the new service gives.
 */
package oracle.imaging.axf.model.bpel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.imaging.axf.AxfServiceLocator;
import oracle.imaging.axf.data.beans.AxfSolutionAttributes;
import oracle.imaging.axf.data.version2.AxfConversation;
import oracle.imaging.axf.resources.AxfException;
import oracle.imaging.axf.service.AxfSessionManager;
import oracle.imaging.axf.servicemodules.bpel.BpelWorkflowService;
import oracle.imaging.axf.servicemodules.bpel.workflow.BpelUser;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskAttachmentAttribute;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskContext;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskInfo;

/**
 * Each facade keeps one workflow service. The first call that needs it makes it, and every later
 * call reuses it whatever cid that call passes. dispose releases it.
 */
public class BPELFacade
{
  /**
   * Null until getWorkflowService first succeeds. Subclasses that read the field directly see null
   * before then.
   */
  protected BpelWorkflowService workflowService;
  private String cid;
  /**
   * The user that getTaskContext is given by the methods that take no task context of their own;
   * set only by initCid.
   */
  private String username;

  /**
   * Leaves the conversation and user null until initCid binds them, as BpelTaskSession does in its
   * own constructor.
   */
  public BPELFacade()
  {
  }

  public BPELFacade(String cid, String username)
  {
    initCid(cid, username);
  }

  /** Binds the facade to a conversation and its user; its workflow service is made at first use. */
  public void initCid(String cid, String username)
  {
    this.cid = cid;
    this.username = username;
  }

  /**
   * Asks the session manager on every call instead of keeping the conversation. A missing
   * conversation becomes TCM-90001 with the cid as argument, so callers never get null.
   */
  private AxfConversation getConversation(String cid) throws AxfException
  {
    AxfConversation conversation = AxfServiceLocator.getAxfSessionManager().getConversation(cid);
    if (conversation == null)
    {
      throw new AxfException("TCM-90001", new Object[] { cid });
    }
    return conversation;
  }

  protected BpelWorkflowService getWorkflowService(String cid) throws AxfException
  {
    // Only the first successful call builds the service. Any exception below is thrown before the
    // field is set, so the next call starts over.
    if (workflowService == null)
    {
      AxfConversation conversation = getConversation(cid);
      // A context already stored for the conversation, from an earlier facade or from
      // UpdateTaskContext, wins over the solution attribute.
      TaskContext taskContext = (TaskContext) conversation.getConversationItem("TASK_CONTEXT");
      Map<String, String> properties = new HashMap<String, String>();
      if (taskContext != null)
      {
        // The service is given a new map holding the context's entries, not the context's own
        // property map.
        properties.putAll(taskContext.getProperties());
      }
      else
      {
        // From the solution only the provider class name is taken, so the service is then
        // initialized with that one property.
        AxfSolutionAttributes provider = AxfServiceLocator.getConfigurationService()
          .queryAxfSolutionAttributesByNamespaceKeyName(conversation.getSolutionNamespace(), "CONNECTION_PROVIDER");
        if (provider != null)
        {
          properties.put("CONNECTION_PROVIDER", provider.getParameterValue());
        }
      }
      String provider = properties.get("CONNECTION_PROVIDER");
      if (provider == null)
      {
        // Neither the task context nor the solution named a provider class.
        throw new AxfException("TCM-91010");
      }
      BpelWorkflowService service;
      try
      {
        // The class must have a no-argument constructor reachable from here and must be a
        // BpelWorkflowService. A missing class, constructor or access, or a wrong type, becomes
        // TCM-91009 naming the class.
        service = (BpelWorkflowService) Class.forName(provider).getDeclaredConstructor().newInstance();
      }
      catch (ReflectiveOperationException | ClassCastException e)
      {
        throw new AxfException("TCM-91009", new Object[] { provider }, e);
      }
      // The service has to be initialized before getTaskContext is read from it in the no-context
      // case below.
      service.initialize(properties);
      if (taskContext == null)
      {
        // Storing the new service's context lets later getTaskContext calls, and other facades on
        // this conversation, find it and skip the solution lookup.
        UpdateTaskContext(cid, service.getTaskContext());
      }
      // Assigned last, so a failure in initialize or UpdateTaskContext leaves the facade without a
      // service.
      workflowService = service;
    }
    return workflowService;
  }

  /**
   * Builds the service first, because that step stores a context when the conversation had none.
   * It then returns the stored item, which is still null if the service gave none.
   */
  public TaskContext getTaskContext(String cid, String username) throws AxfException
  {
    getWorkflowService(cid);
    return (TaskContext) getConversation(cid).getConversationItem("TASK_CONTEXT");
  }

  /**
   * Sets the item, then hands the conversation back to the session manager under the same cid.
   */
  public void UpdateTaskContext(String cid, TaskContext taskContext) throws AxfException
  {
    AxfConversation conversation = getConversation(cid);
    conversation.setConversationItem("TASK_CONTEXT", taskContext);
    AxfSessionManager sessionManager = AxfServiceLocator.getAxfSessionManager();
    sessionManager.setConversation(cid, conversation);
  }

  /** The tasks of the conversation's task query (of the given context, else the conversation's). */
  public List<TaskInfo> getTaskList(String cid, String pid, TaskContext taskContext) throws AxfException
  {
    BpelWorkflowService service = getWorkflowService(cid);
    return service.getTasks(taskContext != null ? taskContext : getTaskContext(cid, username));
  }

  /** The tasks of one of the user's views: the view's id is the VIEW_ID property of the query's context. */
  public List<TaskInfo> getTaskListFromView(String cid, String viewId, TaskContext taskContext) throws AxfException
  {
    TaskContext context = taskContext != null ? taskContext : getTaskContext(cid, username);
    // VIEW_ID is written into the context's own property map, which is the conversation's stored
    // context when none is passed. previous keeps any earlier value.
    Object previous = context.getProperties().put("VIEW_ID", viewId);
    try
    {
      return getWorkflowService(cid).getTasks(context);
    }
    finally
    {
      // Runs even when getTasks throws. It removes VIEW_ID if there was none before, else puts the
      // old value back, so the stored context ends unchanged.
      if (previous == null)
      {
        context.getProperties().remove("VIEW_ID");
      }
      else
      {
        context.getProperties().put("VIEW_ID", (String) previous);
      }
    }
  }

  /** The user's views, each view's id to its name. */
  public HashMap<String, String> getViews(String cid, String pid) throws AxfException
  {
    // The service maps view names to ids, and this inverts that for lookup by id. For example {"My
    // Tasks"="v1"} becomes {"v1"="My Tasks"}. If two names share an id, only the last one iterated
    // is kept.
    HashMap<String, String> views = new HashMap<String, String>();
    Map<?, ?> byName = getWorkflowService(cid).getViews();
    if (byName == null)
    {
      // A null map from the service is treated as an error, not as no views.
      throw new AxfException("TCM-91230");
    }
    for (Map.Entry<?, ?> view : byName.entrySet())
    {
      views.put((String) view.getValue(), (String) view.getKey());
    }
    return views;
  }

  public ArrayList<TaskAttachmentAttribute> getAttachments(String cid, String taskId) throws AxfException
  {
    // Reads the full task detail with the conversation's task context and returns only its
    // attachments.
    return getTaskDetail(cid, taskId).getAttachments();
  }

  public void addComment(String cid, String taskId, String comment) throws AxfException
  {
    // A null comment is refused before the service is made or called. An empty comment is passed
    // on.
    if (comment == null)
    {
      throw new AxfException("TCM-91241");
    }
    getWorkflowService(cid).setComment(taskId, comment);
  }

  public TaskInfo getTaskDetail(String cid, String taskId) throws AxfException
  {
    return getTaskDetail(cid, getTaskContext(cid, username), taskId);
  }

  public TaskInfo getTaskDetail(String cid, TaskContext taskContext, String taskId) throws AxfException
  {
    // Checked before the service is made, so a null id costs no workflow call.
    if (taskId == null)
    {
      throw new AxfException("TCM-91235");
    }
    return getWorkflowService(cid).getTaskDetails(taskId, taskContext);
  }

  public void updateTaskInfo(String cid, TaskInfo taskInfo) throws AxfException
  {
    getWorkflowService(cid).updateTask(taskInfo);
  }

  public TaskInfo updatePayload(String cid, TaskInfo taskInfo) throws AxfException
  {
    return getWorkflowService(cid).updatePayLoad(taskInfo);
  }

  public List<BpelUser> searchUsers(String cid, String attributeName, String attributeValue) throws AxfException
  {
    return getWorkflowService(cid).searchBPELUsers(attributeName, attributeValue);
  }

  public List<BpelUser> searchGroups(String cid, String attributeValue) throws AxfException
  {
    return getWorkflowService(cid).searchBPELGroups(attributeValue);
  }

  /**
   * The field is not cleared, so calls after dispose reuse the disposed service.
   */
  public void dispose()
  {
    if (workflowService != null)
    {
      workflowService.dispose();
    }
  }
}
