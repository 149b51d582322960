/*
 * Keeps a fixed set of MAX_TABS tab slots for one user, each holding either a real web
 * conversation or an empty placeholder whose cid is its own slot index as a string ("0" to "14"),
 * plus a map from cid to conversation for lookup. Page events drive it: checkConversation admits a
 * conversation id and returns the task flow to show, and addConversation fills the first
 * placeholder slot. Tab close and the remove buttons go through removeConversation, which puts a
 * placeholder back and ends the session manager's conversation. The active cid, with "-1" meaning
 * none, is shared by every path and is reassigned whenever the active conversation is removed.
 */
package oracle.imaging.axf.view.management;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.model.BindingContext;
import oracle.adf.model.binding.DCBindingContainer;
import oracle.adf.model.binding.DCIteratorBinding;
import oracle.adf.view.rich.component.rich.fragment.RichRegion;
import oracle.adf.view.rich.component.rich.layout.RichPanelTabbed;
import oracle.adf.view.rich.component.rich.layout.RichShowDetailItem;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.event.ItemEvent;
import oracle.imaging.ImagingException;
import oracle.imaging.axf.AxfServiceLocator;
import oracle.imaging.axf.data.version2.AxfConversation;
import oracle.imaging.axf.dmslogging.AxfTimingLogPoint;
import oracle.imaging.axf.resources.ResourceStrings;
import oracle.imaging.axf.service.AxfSessionManager;
import oracle.imaging.config.IpmSystemConfig;

import org.apache.myfaces.trinidad.event.DisclosureEvent;

/**
 * This container keeps a list of conversation containers, one for each tab
 * that is available.
 */
public class AxfConversationContainer
{

  /** Class level logger. */
  private static final Logger logger = Logger.getLogger("oracle.imaging.axf");

  /**
   * Resolved from AxfServiceLocator on the first termination and then reused; while the locator
   * returns null the field stays null and the lookup is retried on the next call.
   */
  private AxfSessionManager sessionManager;

  /**
   * Lookup by cid; starts with the fifteen placeholder entries and gains an entry for each
   * admitted conversation. Real entries leave it through removeConversation, and placeholder
   * entries leave only when removeConversation is called with their own index cid.
   */
  private Map<String,AxfWebConversation> conversations;
  /**
   * Slot array of fixed length MAX_TABS whose elements are never set to null, since every removal
   * writes a fresh placeholder back; a slot is empty exactly when its cid equals its index as a
   * string.
   */
  private AxfWebConversation[] conversationsList;

  /**
   * Currently selected conversation
   */
  private String activeCid = "-1";

  /**
   * TaskFlow CSS name to be shown in the dialog layer, where the viewer 
   * is free to change and select whatever taskflow should be shown.
   */
  private String currentDialogResource = null;
  
  /**
   * Flag to store what type of dialog window needs to be displayed, if a
   * taskflow or window attached to a taskflow needs to be displayed for help,
   * getHelp, etc.
   * 
   * true if currentDialogResource contains the CSS name of a taskflow
   * false if the page has been assigned manually
   */
  private boolean dialogIsTaskflow = false;
  
  /**
   * Sizes the slot array and the map and bounds every slot scan, so once all slots hold real
   * conversations addConversation refuses more.
   */
  public static final int MAX_TABS = 15;
  
  /**
   * The tab component that contains all conversation tabs.
   */
  private RichPanelTabbed conversationTabComponents;

  /**
   * Constructor
   */
  public AxfConversationContainer()
  {
    // Timing probe opened on entry and closed with exit before returning; the same pairing wraps
    // most methods below.
    AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
    conversationsList = new AxfWebConversation[MAX_TABS];
    conversations = new HashMap<String,AxfWebConversation>(MAX_TABS);

    for (int i=0;i<MAX_TABS;i++)
    {
      // The placeholder for slot i gets the cid "" + i, for example "3" for slot 3, which is how
      // the other methods recognise an empty slot.
      AxfWebConversation conversation = new AxfWebConversation("" + i, this);
      conversationsList[i] = conversation;
      
      // Placeholders are keyed in the map as well, so getConversation("3") returns slot 3's
      // placeholder.
      conversations.put(conversation.getCid(), conversation);
    }
    logPoint.exit();
  }

  /**
   * Called by a RichShowDetailItem to indicate that it's going to be closed
   * 
   * @param event The cid to close, sent as a property of event
   */
  public void terminateCurrent(ItemEvent event)
  {
    AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
    Object source = event.getSource();
    if(RichShowDetailItem.class.isInstance(source))
    {
      RichShowDetailItem item = (RichShowDetailItem)source;
      // The tab component carries its conversation id in the "cid" attribute; a tab without that
      // attribute yields null here.
      String cidToClose = (String)item.getAttributes().get("cid");
 
      if (logger.isLoggable(Level.FINE))
      {
        logger.log(Level.FINE, "Terminating conversation from tab close event: " + cidToClose);
      }
      // Detaches the tab first, which for a real conversation already asks the session manager to
      // end it, then requests termination by cid directly.
      removeConversation(cidToClose);
      terminateJocConversation(cidToClose);
    }
    logPoint.exit();
  }

  /**
   * Tells the session manager to remove the conversation
   * 
   * @param cid The conversation ID to close
   */
  private void terminateJocConversation(String cid)
  {
    AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
    try
    {
      if(sessionManager == null)
      {
        sessionManager = AxfServiceLocator.getAxfSessionManager();
      }
      if (sessionManager != null)
      {
        sessionManager.terminateConversation(cid);
      }
      else
      {
        if (logger.isLoggable(Level.WARNING))
        {
          logger.log(Level.WARNING, "Unable to get reference to AxfSessionManager to remove conversation: " + cid);
        }
      }
    }
    catch (Exception e)
    {
      // Any failure from the locator or the session manager is logged without the exception and
      // not rethrown, so closing a tab does not fail because of the back end.
      if (logger.isLoggable(Level.WARNING))
      {
        logger.log(Level.WARNING, "There was an error in AxfSessionManager while trying to remove conversation: " + cid);
      }
    }
    finally
    {
      logPoint.exit();
    }
  }

  /**
   * Returns a boolean to indicate if the default viewer is AdfView or DocView
   * 
   * @return True for ADF viewer, false for DocView
   */
  public boolean isViewerAdfByDefault ()
  {
    IpmSystemConfig config = new IpmSystemConfig();
    // This value is true when there is an exception
    Boolean defaultAdfViewer = true;
    try
    {
      // Reading the configuration can throw ImagingException; in that case the initial true
      // stands, so the ADF viewer is the fallback.
      defaultAdfViewer = config.getViewerAdfByDefault();
   }
    catch (ImagingException e)
    {
      logger.log(Level.SEVERE,"Cannot get the Default Config Parameter" );
    }
    return  defaultAdfViewer;
  }

  /**
   * Called via actionlistener from the selected item on the 
   * RichPanelTapped component. This tells components that need to 
   * take action to perform their actions
   * 
   * @param event Tab change event
   */
  public void selectedTabChanged(DisclosureEvent event)
  {
    AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
    Object source = event.getSource();
    if(RichShowDetailItem.class.isInstance(source))
    {
      RichShowDetailItem item = (RichShowDetailItem)source;
      String cid = (String)item.getAttributes().get("cid");
 
      if (logger.isLoggable(Level.FINE))
      {
        logger.log(Level.FINE, "Tab selection event: " + cid);
      }

      // Set only when this tab is expanded, so a collapse event leaves the active cid alone;
      // getActiveConversation below relies on it already being set.
      if (event.isExpanded())
      {
        setActiveCid(cid);
      }
      

      // Load up the contents of the conversation in the sub panels. Since these
      // need query executions, we will execute these queries that needs to filtered on
      // currentTaskIDs
      if ((event != null) && (event.isExpanded()))
      {
        AxfWebConversation wcc  = getActiveConversation();
        RichRegion   region = null;

        if (wcc != null) { 
            region =  wcc.getRegionBinding();
        }
        
        if (region != null) { 
            AdfFacesContext adfContext = AdfFacesContext.getCurrentInstance();
            
            if (adfContext != null){
              // Marks the conversation's region for partial page rendering so it is redrawn in
              // this response.
              adfContext.addPartialTarget(region);
            }
            
            // The three iterators are re-executed so the current task and bottom panel data are
            // queried again for the newly active conversation; an iterator the current binding
            // container lacks is skipped.
            DCBindingContainer    bc = (DCBindingContainer)BindingContext.getCurrent().getCurrentBindingsEntry();
  
            if(bc != null) {
              
              DCIteratorBinding     dc = bc.findIteratorBinding("currentTaskIterator");
              if (dc != null) {
                dc.executeQuery();
              }
              
              dc = null;
              
              dc = bc.findIteratorBinding("bottomPanelMetadataBlocksIterator");
              if (dc != null) {
                dc.executeQuery(); 
              }
              
              dc = null;
              
              dc = bc.findIteratorBinding("bottomMetadataTableTabsIterator");
  
              if (dc != null) {          
                dc.executeQuery();
              }
            }
        } // region null condition ends
      }
    }
    logPoint.exit();
  }

  /**
   * This fires when the RemoveAll button is clicked within the dialog window.
   * This works the same way as terminateCurrent but removes ALL web sessions
   * and their associated SOA layer sessions for the current HTTP session
   */
  public void removeAll(ActionEvent event)
  {
    AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
    if (logger.isLoggable(Level.FINE))
    {
      logger.log(Level.FINE, "Removing and terminating all conversations for current user web session");
    }
    // Visits every slot, placeholders included: a real conversation's slot is reset and its
    // session manager conversation ended, while a placeholder only loses its own map entry. The
    // event is never read, which is why finalize can pass null.
    for (AxfWebConversation wc : conversationsList)
    {
      removeConversation(wc.getCid());
    }
    if (logger.isLoggable(Level.FINE))
    {
      logger.log(Level.FINE, "All conversations for current session cleared.");
    }
    logPoint.exit();
  }

  /**
   * This fires when the RemoveNotCurrent button is clicked within the dialog window.
   * This works the same way as removeAll but keeps the current context
   */
  public void removeAllButCurrent(ActionEvent event)
  {
    AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
    if (logger.isLoggable(Level.FINE))
    {
      logger.log(Level.FINE, "Terminating all conversations for current user web session");
    }
    for (AxfWebConversation wc : conversationsList)
    {
      // Every slot whose cid differs from the active one is removed, placeholders included; with
      // no active conversation ("-1") this removes everything, just like removeAll.
      if(!wc.getCid().equals(activeCid))
      {
        removeConversation(wc.getCid());
      }
    }
    if (logger.isLoggable(Level.FINE))
    {
      logger.log(Level.FINE, "All conversations for current session cleared.");
    }
    logPoint.exit();
  }

  /**
   * Used to either create a new conversation or switch to an existing one 
   * 
   * @param cid Conversation ID that will be set to "current"
   * @param pid  Parameter ID that will be set to "current"
   *
   * @return TaskflowIDsuitable for the TaskFlowId.parse() 
   */
  public String checkConversation(String cid, String pid)
  {
    AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
    if (logger.isLoggable(Level.FINER))
    {
      logger.entering(this.getClass().getName(), "checkConversation", new Object[]{cid, pid});
    }
    AxfWebConversation webConvo = null;
    // Stays null unless a task flow id is found, which makes the method return the empty task
    // flow. Ids of three characters or fewer, including every placeholder cid such as "14", are
    // treated as no conversation at all.
    String tfid = null;
    // If there is no CID, just let the caller know nothing.
    if (cid != null && cid.length()>3)
    {
      // Check to see if we have already handled this CID
      if (conversations.containsKey(cid))
      {
        webConvo = conversations.get(cid);
      }
      else // Make a new web conversation and add it in to the conversation map
      {
        // An unknown id gets a new web conversation placed in the first free slot; when all slots
        // are taken addConversation only shows the limit message and does not store it, but the
        // object is still used below for this request.
        webConvo = new AxfWebConversation(cid, this);
        addConversation(webConvo);
      }

      if(webConvo != null)
      {
        AxfConversation c = webConvo.getAxfConversation();
        if(c == null)
        {
          if (logger.isLoggable(Level.FINER))
          {
            logger.log(Level.FINER, "AxfWebConversation not linked to Conversation by CID, removing: " + cid);
          }
          // A web conversation with no linked AxfConversation is dropped straight away, so a stale
          // id does not keep a slot.
          removeConversation(cid);
        }
        else if (pid != null && webConvo != null)
        {
          if (logger.isLoggable(Level.FINER))
          {
            logger.log(Level.FINER, "Updating web conversation " + cid + " with PID: " + pid);
          }
          // Only a linked conversation with a pid becomes active and has its pid updated.
          setActiveCid(webConvo.getCid());
          webConvo.setPid(pid);
        }

        // Read even when the conversation was just removed above; its TASK_FLOW_ID entry decides
        // the return value.
        HashMap<String,String> pSet = webConvo.getCurrentParameterSet();
        if (pSet != null)
        {
          tfid = pSet.get("TASK_FLOW_ID");
          if(tfid == null)
          {
            if (logger.isLoggable(Level.FINE))
            {
              logger.log(Level.FINE, "No taskflow ID was provided in parameter set: " + pid);
            }
          }
          else
          {
            if (logger.isLoggable(Level.FINE))
            {
              logger.log(Level.FINE, "Taskflow ID provided in parameter set: " + tfid);
            }
            // Stored on the conversation so its tab region can load that flow.
            webConvo.setTaskFlowId(tfid);

            if (conversationTabComponents != null)
            {
              // Notifies the tab panel and every RichRegion sitting directly inside one of its
              // tabs (two levels down) for partial update, so those regions pick up the new task
              // flow in this response.
              AdfFacesContext.getCurrentInstance().partialUpdateNotify(conversationTabComponents);
              
              List<UIComponent> l = conversationTabComponents.getChildren();
              for(UIComponent comp : l)
              {
                if(comp.getChildCount()>0)
                {
                  List<UIComponent> l2 = comp.getChildren();
                  for(UIComponent comp2 : l2)
                  {
                    if(comp2 != null && comp2 instanceof RichRegion)
                    {
                      AdfFacesContext.getCurrentInstance().partialUpdateNotify(comp2);
                    }
                  }
                }
              }
            }
          }
        }
        
      }
    }
    logPoint.exit();
    // A parameter set with TASK_FLOW_ID returns that id; a short cid, a missing parameter set or a
    // missing TASK_FLOW_ID all return the empty task flow, a value TaskFlowId.parse accepts.
    return tfid != null ? tfid : "/WEB-INF/taskflows/empty-tfd.xml#empty-tfd";
  }

  /**
   * Sets the conversation name to its current name; no renaming of
   * duplicate names is performed here.
   * 
   * @param conversation Conversation whose name is set
   */
  private void convertToIndexedName(AxfWebConversation conversation)
  {
    AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
    if (logger.isLoggable(Level.FINER))
    {
      logger.entering(this.getClass().getName(), "convertToIndexedName", new Object[]{conversation});
    }
      try
      {
        // Writes the conversation's current name back unchanged, so the only numbering a name gets
        // is the slot suffix addConversation appends; any exception is swallowed and the timing
        // probe still closes in finally.
        int nameIndex = 1;
        String tempName = conversation.getConversationName();

        String indexedName = tempName;
          if (logger.isLoggable(Level.FINER))
          {
            logger.log(Level.FINER, "setting conversation name from "+conversation.getConversationName()+" to: " + indexedName);
          }
          conversation.setConversationName(indexedName);
        
      }
      catch (Exception e)
      {
        return;
      }
      finally
      {
        logPoint.exit();
      }
  }

  /**
   * Loops through the webConversation list looking for a specific name,
   * ignoring case.
   * 
   * @param name Conversation name to check for
   * 
   * @return True if the name exists in the list
   */
  private boolean convoListContainsName(String name)
  {
    for(AxfWebConversation c : conversationsList)
    {
      // Case-insensitive, so "Task - 1" matches "task - 1"; every slot, placeholder or real, is
      // checked.
      if(c.getConversationName().equalsIgnoreCase(name))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the list of conversation keys currently managed by this container.
   * 
   * @return List of CID's
   */
  public List<String> getConversationIdList()
  {
    AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
    List<String> cidList = new ArrayList<String>();
    // A new list is built on each call, so the caller may change it without touching the map; it
    // includes placeholder cids such as "0".
    cidList.addAll(conversations.keySet());
    logPoint.exit();
    return cidList;
  }

  /**
   * Returns a conversation object using the give conversation ID
   * 
   * @param cid Conversation ID
   * 
   * @return Conversation Object
   */
  public AxfWebConversation getConversation(String cid)
  {
    return conversations.get(cid);
  }

  /**
   * Returns the full conversation map in the container
   * 
   * @return Conversation Map
   */
  public Map<String,AxfWebConversation> getConversations()
  {
    // The live map, not a copy; changes made through it bypass the slot array.
    return this.conversations;
  }

  /**
   * Returns the full list for all possible tabs.
   * 
   * @return List of all conversations in container;
   */
  public AxfWebConversation[] getConversationList()
  {
    // The live slot array, not a copy.
    return conversationsList;
  }

  /**
   * Sets the active conversation ID.
   * 
   * @param cid The CID to assign as the active ID.
   */
  protected void setActiveCid(String cid)
  {
    AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
    if (logger.isLoggable(Level.FINER))
    {
      logger.log(Level.FINER, "Setting active conversation to "+ cid);
    }
    for(AxfWebConversation webConvo : conversationsList)
    {
      // Clears the selected flag on every slot and sets it on none, the new active one included.
      webConvo.setSelected(false);
    }
    activeCid = cid;
    logPoint.exit();
  }

 /**
  * Returns the current active conversation ID.
  *
  * @return Conversation ID
  */
  public String getActiveCid()
  {
    AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
    // If the active ID is null for any reason, return the last non-empty tab's cid
    if(activeCid == null)
    {
      // When activeCid is null, falls back to the highest-indexed slot whose cid differs from its
      // index; the result is stored, so later calls return it without scanning.
      activeCid = getLastNonEmptyCid();
    }
    // If it is still null, return -1 as a last resort.
    if(activeCid == null)
    {
      activeCid = "-1";
    }
    logPoint.exit();
    return activeCid;
  }

 /**
  * Returns the current active conversation.
  * 
  * @return Active conversation, or null if there is none
  */
  public AxfWebConversation getActiveConversation()
  {
    AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
    String tempCid = getActiveCid();
    AxfWebConversation webConvo = null;
    // A placeholder cid resolves to its placeholder object; "-1" gives null unless the map holds
    // that key.
    if(tempCid != null && conversations.containsKey(tempCid))
    {
      webConvo = conversations.get(tempCid);
    }
    logPoint.exit();
    return webConvo;
  }

 /**
  * Adds a conversation to the first empty slot of the list.
  * 
  * @param conversation Conversation to be added to the list
  */
  public void addConversation(AxfWebConversation conversation)
  {
    AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
    if (logger.isLoggable(Level.FINER))
    {
      logger.entering(this.getClass().getName(), "addConversation", new Object[]{conversation.getCid()});
    }
    // Name handling runs before the slot search; the number suffix below depends on which slot is
    // found.
    convertToIndexedName(conversation);
    int index = findFirstEmptyConversation();
    if(index < 0)
    {
      // Notify the user that they have exceeded the limit of tabs.
      showTabLimitDialog();
    }
    else
    {
      // With the first free slot at index 2, "Invoice" becomes "Invoice - 3", so the suffix is the
      // one-based tab position.
      String newName = conversation.getConversationName()+" - " + (index+1);
      conversation.setConversationName(newName);
      // Replaces the placeholder in the array; the placeholder's own map entry, for example under
      // "2", is left in place.
      conversationsList[index] = conversation;
      conversations.put(conversation.getCid(), conversation);
      // if this is not an empty conversation, make it active. (Empty conversations take up a slot as a "loading.." and should not be selected)
        if(conversation.isValidConversation())
        {
        // Only a conversation that reports itself valid becomes active; a loading entry keeps its
        // slot but does not take the selection.
        setActiveCid(conversation.getCid());
        }
        else
        {
          if (logger.isLoggable(Level.FINER))
          {
            logger.log(Level.FINER, "Not a real conversation, not activating: " + conversation.getCid());
          }
        }
      if (logger.isLoggable(Level.FINER))
      {
        logger.log(Level.FINER, "Web conversation added successfully");
      }
    }
    logPoint.exit();
  }

 /**
  * Removes a conversation from the manager using the conversation ID
  * 
  * @param cid Conversation ID
  */
  public void removeConversation(String cid)
  {
    AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
    // Removing from the map first decides the slot work below: an unknown cid skips the slot reset
    // but still reaches the active cid check.
    AxfWebConversation convoToRemove = conversations.remove(cid);
    if(convoToRemove != null)
    {
      int index = -1;
      for (int i=0;i<MAX_TABS;i++)
      {
        if(conversationsList[i].getCid().equals(cid))
        {
          index = i;
          break;
        }
      }
      // Insert a "Tab" that is actually empty into the list only if we have not removed an actual tab
      if(!cid.equals(index+""))
      {
        // Only a real conversation (cid unlike its index) gets a fresh placeholder and a session
        // manager termination; removing a placeholder cid such as "4" leaves its slot untouched.
        conversationsList[index] = new AxfWebConversation(""+index, this);
        terminateJocConversation(cid);
      }
    }
    // If we happened to remove the active CID, find a new one
    if(activeCid.equals(cid))
    {
      // The replacement is the highest-indexed valid conversation, or "-1" when none is left.
      AxfWebConversation ac = findLastValidConversation();
      if(ac != null)
      {
        setActiveCid(ac.getCid());
      }
      else
      {
        setActiveCid("-1");
      }
    }

    if (logger.isLoggable(Level.FINER))
    {
      logger.log(Level.FINER, "Removed web conversation: " + cid);
    }
    logPoint.exit();
  }

  /**
   * setter method to assign the dialogResource to a conversation
   * 
   * @param currentDialogResource Recourse name of the open jspx page.
   */
  public void setCurrentDialogResource(String currentDialogResource)
  {
    // getCurrentDialogTaskFlow parses this value as a task flow id, so it must be in
    // TaskFlowId.parse form whenever it is set.
    this.currentDialogResource = currentDialogResource;
  }

  /**
   * Getter for the dialogResource
   */
  public String getCurrentDialogResource()
  {
    return currentDialogResource;
  }

  /**
   * Returns the taskflowID of the current dialog resource, or the empty
   * taskflow if no resource is set.
   * 
   * @return TaskFlowID
   */
  public TaskFlowId getCurrentDialogTaskFlow()
  {
    if(currentDialogResource == null)
    {
      // With nothing set the dialog shows the empty task flow, the same default that
      // checkConversation returns.
      return TaskFlowId.parse("/WEB-INF/taskflows/empty-tfd.xml#empty-tfd");
    }
    
    return TaskFlowId.parse(currentDialogResource);
  }

  /**
   * Sets the boolean value to determine if it is a taskflow or not.
   * 
   * @param dialogIsTaskflow Value to determine dialog type.
   */
  public void setDialogIsTaskflow(boolean dialogIsTaskflow)
  {
    this.dialogIsTaskflow = dialogIsTaskflow;
  }

  /**
   * Getter for the dialogIsTaskflow variable. Use this to determine the dialog
   * type.
   */
  public boolean isDialogIsTaskflow()
  {
    return dialogIsTaskflow;
  }

  /**
   * Finds the next index that is an empty conversation
   * 
   * @return Index of first empty conversation
   */
  private int findFirstEmptyConversation()
  {
    AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
    for (int i=0;i<MAX_TABS;i++)
    {
      // A slot is free when its cid equals its index; the scan is ascending, so the lowest free
      // tab is reused first, and -1 comes back only when all 15 slots hold real conversations.
      if((i+"").equals(conversationsList[i].getCid()))
      {
        logPoint.exit();
        return i;
      }
    }
    logPoint.exit();
    return -1;
  }

  /**
   * Shows a popup window to the user with a message to indicate that they have reached
   * the maximum capacity of the viewer.
   */
  private void showTabLimitDialog()
  {
    // For now, just show an alert notification that they have reached the tab limit
    FacesContext context = FacesContext.getCurrentInstance();
    // Message text comes from the resource bundle
    ResourceStrings axfResources = new ResourceStrings();
    // Queued as a global FacesMessage (null client id) with warning severity; summary and detail
    // come from the web resource bundle keys.
    context.addMessage(null,
      new FacesMessage(FacesMessage.SEVERITY_WARN, 
        axfResources.getWebString("TAB_LIMIT_SUMMARY"),
        axfResources.getWebString("TAB_LIMIT_DETAIL")));
    
  }

  /**
  * Gets the last conversation CID that is not empty
  * 
  * @return CID of the last non-empty tab
  */
  private String getLastNonEmptyCid()
  {
    AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
    for (int i=(MAX_TABS-1);i>=0;i--)
    {
      String c = conversationsList[i].getCid();
      // Descending scan: with real conversations in slots 1 and 4 it returns slot 4's cid, and
      // null when every slot is a placeholder.
      if(!c.equals(""+i))
      {
        logPoint.exit();
        return c;
      }
    }
    logPoint.exit();
    return null;
  }

 /**
  * Interates over the list from the highest to the lowest index to find the
  * most recently created or referenced conversation that still exists. If 
  * no conversation are found that are non-empty, it will return null to
  * indicate this.
  * 
  * @return Last non-empty conversation (or null)
  */
  private AxfWebConversation findLastValidConversation()
  {
    AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
    for(int i=(MAX_TABS-1);i>=0;i--)
    {
      AxfWebConversation con = conversationsList[i];
      // Unlike getLastNonEmptyCid, which tests only the cid, this asks the conversation whether it
      // is valid, so a non-placeholder that reports itself invalid, such as one still loading, is
      // skipped.
      if(con.isValidConversation())
      {
        logPoint.exit();
        return con;
      }
    }
    logPoint.exit();
    return null;
  }

    /**
     * Sets the conversationTabComponents attribute value.
     * 
     * @param conversationTabComponents The tab component that 
     * contains all of the tabs for this UI
     */
    public void setConversationTabComponents(RichPanelTabbed conversationTabComponents)
    {
      // Needed by checkConversation to refresh the tab regions; while it is null that refresh is
      // skipped.
      this.conversationTabComponents = conversationTabComponents;
    }

    /**
     * Gets the conversationTabComponents attribute value.
     * 
     * @return The tab component that contains all of the tabs 
     */
    public RichPanelTabbed getConversationTabComponents()
    {
      return conversationTabComponents;
    }
  
  
  /**
   * This is there as a precaution to ensure that when this managed bean is shutdown
   * (on session timeout for example) the conversations are properly cleared.
   * 
   * This should only be used for back up purposes. There might be an issue since finalize()
   * may not always be called immediately, but it is a precaution for cleaning up the
   * interface and SOA layer in case something goes wrong.
   * 
   * @throws Throwable Standard Exception.
   */
  @Override
  protected void finalize() throws Throwable
  {
    // Runs at garbage collection, at no guaranteed time; removeAll ignores its event, so null is
    // accepted.
    removeAll(null);
    super.finalize();
  }
}
