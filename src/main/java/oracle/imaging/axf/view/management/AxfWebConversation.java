/*
 * Holds the per-conversation UI state for one conversation id: the task flow shown, the pid of the
 * response that last loaded it, the selected view, the region binding, BPEL views and the current
 * task. Most members are plain accessors. getAxfConversation looks up the live conversation from
 * the session manager on every call. When that lookup fails or finds nothing, it removes the cid
 * from the parent container, so isValidConversation, getCurrentParameterSet and
 * getConversationName can have that side effect too. Parameter sets are resolved from the cid's
 * conversation together with the stored pid, so the pid should be updated whenever the task flow
 * is switched.
 */
package oracle.imaging.axf.view.management;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.view.rich.component.rich.fragment.RichRegion;
import oracle.imaging.axf.data.version2.AxfConversation;
import oracle.imaging.axf.service.AxfSessionManager;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskInfo;
import oracle.imaging.axf.view.AxfFacesUtil;

/**
 * Simple data container for a conversation. Contains the conversation id (CID)
 * and the name that is displayed to the user
 *
 */
public class AxfWebConversation {
  
  private static final Logger logger = Logger.getLogger("oracle.imaging.axf");

  /**
   * Overwritten by every getAxfConversation call; it only keeps the manager from the most recent
   * lookup.
   */
  private AxfSessionManager sessionManager;
  
  /**
   * Task flow references in "document#id" form, which getDynamicTaskFlowId parses; they are
   * package-private, so other classes in this package can read them.
   */
  static final String TASKLIST_TASKFLOW =     "/WEB-INF/taskflows/axf-tasklist-tfd.xml#axf-tasklist-tfd";
  static final String TASKVIEW_TASKFLOW =     "/WEB-INF/taskflows/axf-taskviewer-tfd.xml#axf-taskviewer-tfd";
  static final String WELCOME_TASKFLOW =      "/WEB-INF/taskflows/axf-welcome-tfd.xml#axf-welcome-tfd";
  static final String SESSION_INFO_TASKFLOW = "/WEB-INF/taskflows/axf-session-info-tfd.xml#axf-session-info-tfd";
  static final String CODING_TASKFLOW =       "/WEB-INF/taskflows/axf-coding-tfd.xml#axf-coding-tfd";
  /**
   * Used both as the initial task flow and as the fallback whenever the stored id is null.
   */
  static final String EMPTY_TASKFLOW =        "/WEB-INF/taskflows/empty-tfd.xml#empty-tfd";
  
  private String cid; /* Unique ID that corresponds to an Axfconversation */

  private String pid; /* Always the PID of the response message
                          * most recently used to load a task flow  */
  
  private String conversationName; /* Name that is displayed to the user to
                                    * identify this particular conversation  */
  

  private boolean selected = false; /* Indicator to be set upon selection
                                     * by the user                              */
  
  private AxfConversationContainer parent; /* The AxfConversationContainer
                                            * that contains this object         */

  private String taskFlowId = EMPTY_TASKFLOW; /* 
                                               * Try to always keep this
                                               * up to date with the latest
                                               * taskflow id for this cid
                                               * used to dynamically
                                               * display the correct UI      */

  private String currentlySelectedViewId; /* The AXF ID of the view currently
                                           * selected by the user             */

  private String currentlySelectedViewName; /* Displayed name of currently
                                             * selected view                  */

  private RichRegion regionBinding;
  private HashMap <String, String> bpelViews;
  private TaskInfo currentTask = null;
  
  /**
   * Creates the data container
   * @param cid The conversation id of the data container
   * @param container The AxfConversationContainer that contains this object
   */
  public AxfWebConversation(String cid,
                            AxfConversationContainer container){
    // No lookup happens here; whether the cid is usable is only checked later through
    // getAxfConversation.
    this.cid = cid;
    this.parent = container;
  }
   
  public void activate(){
    // The parent is told the active cid before this object marks itself selected.
    parent.setActiveCid(this.cid);
    setSelected(true);
  }
  
  public boolean isValidConversation(){
    // Ids shorter than three characters are rejected without a lookup, matching
    // getAxfConversation; for example "ab" gives false and does not touch the parent.
    if(this.cid == null || this.cid.length() < 3){
      return false;
    }else{
      // This lookup may remove this cid from the parent container as a side effect.
      if(this.getAxfConversation() == null){
        return false;
      }else{
        return true;
      }
    }
  }
 
  private void setCid(String cid){
    this.cid = cid;
  }
  
  public String getCid(){
    return this.cid;
  }
  
  public void setSelected(boolean selected){
    this.selected = selected;
  }
  
  public boolean isSelected(){
    return this.selected;
  }
  
  
  public void setParent(AxfConversationContainer parent){
    this.parent = parent;
  }
  
  public AxfConversationContainer getParent(){
    return this.parent;
  }

  public void setTaskFlowId(String taskFlowId) {
    if(logger.isLoggable(Level.FINER))
      logger.log(Level.FINER, "TaskFlow switched for CID " +
                 this.cid + " to " + taskFlowId);
    this.taskFlowId = taskFlowId;
  }

  public String getTaskFlowId() {
    // Guarding null keeps the result parseable even after setTaskFlowId(null).
    if(this.taskFlowId == null){
      return EMPTY_TASKFLOW;
    }
    
    return taskFlowId;
  }
  
  public TaskFlowId getDynamicTaskFlowId(){
    // Parsing splits the reference at '#'; getMenus uses the local id part to find menus.
    return (TaskFlowId.parse(this.getTaskFlowId()));
  }
  
  public AxfConversation getAxfConversation() {
    
    // A too-short cid returns null here without removing anything from the parent.
    if(cid == null || cid.length() < 3)
      return null;
    
    else{
      try
      {
        // The manager is fetched again from the data control on each call, not reused from the
        // field.
        sessionManager = AxfFacesUtil.getSessionManagerFromDC();
        AxfConversation convo = sessionManager.getConversation(cid);
        // A null result means the session manager does not know this cid.
        if(convo==null){
          // The conversation id is invalid and can be discarded
          parent.removeConversation(cid);
        }
        return  convo;
      }
      catch(Exception ae)
      {
        // There is an error with the sessionmanager and the CID cant be used
        // at least until the error is resolved, so discard it
        parent.removeConversation(cid);
        // Any exception is handled like an unknown cid: the conversation is dropped from the
        // container and null is returned.
        return null;
      }
    }
  }
  
  /**
   * Retrieves the current parameter set from the AxfSessionManager
   * @return The HashMap of parameters for the conversation
   */
  public HashMap <String, String> getCurrentParameterSet(){
  
    HashMap <String, String> map = null;
    // Without a pid there is no parameter set to choose, so null is returned.
    if(cid == null || pid == null){
        /* Do nothing */
      return map;
    }
    else{
      try {
        // Any failure in this chain is swallowed, including an unresolvable conversation, an
        // unknown pid or a missing set, so callers see null.
        map = getAxfConversation().getParameterSet(pid).getParameters();
      }
      catch (Exception e) {
        /* No-op */
      }
      return map;
    }
  }

  public void setPid(String pid) {
    if(logger.isLoggable(Level.FINER)){
      logger.log(Level.FINER, "WebConvo.PID changed to " + pid);
    }
    this.pid = pid;
  }

  public String getPid() {
    return pid;
  }

  public void setCurrentlySelectedViewId(String currentlySelectedViewId) {
    if(logger.isLoggable(Level.FINER)){
      logger.log(Level.FINER, "View ID for CID: " +
                 this.cid + " set to: "+ currentlySelectedViewId);
    }
    this.currentlySelectedViewId = currentlySelectedViewId;
  }

  public String getCurrentlySelectedViewId() {
    return currentlySelectedViewId;
  }

  public void setCurrentlySelectedViewName(String currentlySelectedViewName) {
    if(logger.isLoggable(Level.FINER)){
      logger.log(Level.FINER, "View ID for CID: " +
                 this.cid + " set to: "+ currentlySelectedViewName);
    }
    this.currentlySelectedViewName = currentlySelectedViewName;
  }

  public String getCurrentlySelectedViewName() {
    return currentlySelectedViewName;
  }

  public void setConversationName(String conversationName) {
    this.conversationName = conversationName;
  }

  public String getConversationName(){
    // The name is filled in lazily from the solution namespace and cached. If the lookup fails it
    // stays null and is tried again on the next call.
    if(conversationName == null){
      try {
        conversationName = this.getAxfConversation().getSolutionNamespace();
      }
      catch (Exception e) {
        /* No-op */
      }
    }
    return conversationName;
  }

  public void setRegionBinding(RichRegion regionBinding) {
    this.regionBinding = regionBinding;
  }

  public RichRegion getRegionBinding() {
    return regionBinding;
  }

  public void setBpelViews(HashMap<String, String> bpelViews) {
    this.bpelViews = bpelViews;
  }

  public HashMap<String, String> getBpelViews() {
    return bpelViews;
  }

  public void setCurrentTask(TaskInfo currentTask) {
    this.currentTask = currentTask;
  }

  public TaskInfo getCurrentTask() {
    return currentTask;
  }
}
