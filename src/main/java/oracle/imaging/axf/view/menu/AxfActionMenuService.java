/*
 * Backs the action menu fragment. getMenus loads the menu definitions for the active
 * conversation's solution, its current local task flow id and the block location, and wraps them
 * as components. executeAction turns a clicked item into an AxfRequest that is sent through the
 * solution mediator. handleResponse then either loads a returned task flow into the active
 * conversation's region and re-queries bound iterators, or opens a dialog or browser window from
 * OPEN_BROWSER commands. Delete-invoice actions go through a confirmation popup. The first click
 * stores the action id and shows the popup, and the popup's yes and no buttons re-enter
 * executeAction, so this instance keeps state between requests.
 */
package oracle.imaging.axf.view.menu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.component.UIParameter;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;

import oracle.adf.model.BindingContext;
import oracle.adf.model.binding.DCBindingContainer;
import oracle.adf.model.binding.DCIteratorBinding;
import oracle.adf.view.rich.component.rich.RichPopup;
import oracle.adf.view.rich.component.rich.fragment.RichRegion;
import oracle.adf.view.rich.component.rich.input.RichInputText;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.event.DialogEvent;
import oracle.imaging.axf.AxfServiceLocator;
import oracle.imaging.axf.data.AxfRequest;
import oracle.imaging.axf.data.AxfResponse;
import oracle.imaging.axf.data.ResponseCommand;
import oracle.imaging.axf.data.beans.AxfActionMenu;
import oracle.imaging.axf.data.beans.AxfActions;
import oracle.imaging.axf.data.beans.AxfMetadataBlocks;
import oracle.imaging.axf.data.version2.AxfConversation;
import oracle.imaging.axf.dmslogging.AxfTimingLogPoint;
import oracle.imaging.axf.resources.AxfException;
import oracle.imaging.axf.service.AxfConfigurationService;
import oracle.imaging.axf.service.AxfSessionManager;
import oracle.imaging.axf.service.AxfSolutionMediator;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskContext;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskInfo;
import oracle.imaging.axf.view.AxfFacesUtil;
import oracle.imaging.axf.view.AxfWebBlock;
import oracle.imaging.axf.view.management.AxfConversationContainer;
import oracle.imaging.axf.view.management.AxfSessionUtil;
import oracle.imaging.axf.view.management.AxfWebConversation;
import oracle.imaging.axf.view.metadata.AxfMetaDataService;

import org.apache.myfaces.trinidad.component.UIXIterator;

/**
 * AxfMenu Service to provide convenience procedures for the 
 * client action menu xhtml fragment within the web tier.
 * <br/>
 */
public class AxfActionMenuService implements AxfWebBlock {

  /**
   * Names with this prefix become request parameters with the first three characters removed, so
   * "rp.docId" is sent as "docId". The substring(3) calls depend on the prefix being three
   * characters long.
   */
  public static final String rpPrefix = "rp.";
  private static final Logger logger = Logger.getLogger("oracle.imaging.axf");
  private AxfConfigurationService confSvc;
  private AxfMetaDataService amds;
  /**
   * Must be bound through setDeleteConfirmation before a delete-invoice action is clicked, because
   * executeAction calls show and cancel on it.
   */
  private RichPopup deleteConfirmation = null;
  /**
   * Holds the action id of the most recent click that was not flagged as a delete-invoice popup
   * button; the yes button replays it.
   */
  private Long deleteInvoiceActionId;
  
  public AxfActionMenuService() {
    AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
    this.confSvc = AxfServiceLocator.getConfigurationService();
    amds = new AxfMetaDataService();
    logPoint.exit();
  }
  
  /* Actually get the action menus for the caller from the service/proxy */
  public List<AxfActionMenuComponent> getMenus(BlockLocation location) {
    AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
    if (logger.isLoggable(Level.FINER))
      logger.entering(this.getClass().getName(), "getMenus", location);
    
    List<AxfActionMenuComponent> menus = null;
    // May be null; in that case no menus are returned.
    AxfWebConversation wc = new AxfSessionUtil().getActiveWebConversation();
  
    // Returns null rather than an empty list when there is no active conversation, when its
    // conversation cannot be resolved, when location is null, or when no menus are configured.
    // Each getAxfConversation call repeats the lookup.
    if (wc !=null && wc.getAxfConversation()!=null && location!=null) {
      // Menus are keyed by solution namespace, by the part of the task flow reference after '#',
      // and by the location's string form.
      List<AxfActionMenu> beanMenus =
        this.confSvc.getActionMenusByTaskflowIdAndMenuType(wc.getAxfConversation().getSolutionNamespace(),
                                                           wc.getDynamicTaskFlowId().getLocalTaskFlowId(),
                                                           location.toString());
      if (beanMenus != null && beanMenus.size()>0) {
        
        menus = this.convertMenuActions(beanMenus);
        
      }
      if (logger.isLoggable(Level.FINER))
        logger.log(Level.FINER, "Found " + (beanMenus == null ? 0 : beanMenus.size()) +" menu blocks");

    }
    logPoint.exit();
    if (logger.isLoggable(Level.FINER))
      logger.exiting(this.getClass().getName(), "getMenus", menus);
    
    return menus;
  }
  
  public void executeSearch(ActionEvent event) throws AxfException {
     Map<String, Object> pfs =
     AdfFacesContext.getCurrentInstance().getPageFlowScope();
     // The page-flow-scope entry "tasklistDS" is dropped before currentTaskIterator is
     // re-executed. If the binding container or the iterator is missing, only the removal happens.
     pfs.remove("tasklistDS");
    
    DCBindingContainer bc = 
      (DCBindingContainer)BindingContext.getCurrent()
                          .getCurrentBindingsEntry();
    if (bc != null)
    {
        
      DCIteratorBinding dc = 
       bc.findIteratorBinding("currentTaskIterator");
      if (dc != null)
      {
        dc.executeQuery();
      }
    }
   }
  
  public void executeAction(ActionEvent event) throws AxfException {
    if (logger.isLoggable(Level.FINER))
      logger.entering(this.getClass().getName(), "executeAction", event);
    AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
    AxfWebConversation wc = new AxfSessionUtil().getActiveWebConversation();
    String commandNamespace = null;
    boolean popup = false;
    UIComponent component = event.getComponent();
    Map<String, Object> attributes = component.getAttributes();
    Long actionId = null;
    // This attribute marks the confirmation popup's buttons; it takes effect only when its value
    // is exactly "deleteInvoiceAction".
    String deleteInvoiceAction = 
      (String)attributes.get("AXF_DELETE_INVOICE_ACTION");
    if (deleteInvoiceAction != null && !deleteInvoiceAction.isEmpty() &&
        "deleteInvoiceAction".equals(deleteInvoiceAction))
      {
          // The "noDeleteInvoice" button just closes the popup. The "yesDeleteInvoice" button
          // replays the action id stored from the click that opened it.
          if (component.getId().equals("noDeleteInvoice"))
          {
              getDeleteConfirmation().cancel();
              return;
          }
          else if (component.getId().equals("yesDeleteInvoice"))
          {
              actionId = deleteInvoiceActionId;
          }
          else
          {
              actionId = (Long)attributes.get("AXF_ACTION_ID");
          }
      }
      else
      {
          // Ordinary clicks record their action id so that a later yes button can reuse it.
          actionId = (Long)attributes.get("AXF_ACTION_ID");
          deleteInvoiceActionId = actionId;
      }
    if (logger.isLoggable(Level.FINER))
      logger.log(Level.FINER, "Menu Action ID: "+actionId);
    if (actionId != null) {
      // A configured action supplies the command namespace and the popup flag. parseBoolean gives
      // false for null or for any value other than "true", ignoring case.
      AxfActions axfAction = confSvc.getAxfActionById(actionId);
      if (axfAction != null) {
        commandNamespace = axfAction.getCommandNamespace();
        popup = Boolean.parseBoolean(axfAction.getUsePopup());
      }
    }
      
    if (commandNamespace == null) {
      commandNamespace = (String) attributes.remove("COMMAND_NAMESPACE"); // Removing this guarantees the following for loops will not process it
    }
    
    AxfResponse response = null;
      
      
    // Only the "id" attribute is examined, and the loop stops once it is found. For "task_auto"
    // with a selected view, the active task query's skip ids are cleared and the conversation is
    // saved back before the request is built. With no selected view it returns without sending
    // anything. When wc is null it just continues.
    for (String key: attributes.keySet()) {
        if (key.equals("id")) { // If this is the menu item ID, lets get the value of it
            String val = (String) (attributes.get(key));
            if (val.equals("task_auto")) {
                // Clear the skip IDs of the active task query and store the conversation back
                if(wc != null)
                    if(wc.getCurrentlySelectedViewId() != null && wc.getCurrentlySelectedViewId().length() != 0) {
                        AxfSessionUtil sessUtil = new AxfSessionUtil();
                        TaskContext taskCtx = sessUtil.getActiveTaskContext();
                        if(taskCtx != null) {
                            taskCtx.getTaskQuery().setSkipIDs(null); // Clear the skipID list
                            AxfConversation convo = wc.getAxfConversation();
                            new AxfServiceLocator();
                            AxfSessionManager sessionMan = AxfServiceLocator.getAxfSessionManager();
                            sessionMan.setConversation(wc.getCid(), convo); // Store the conversation in the session manager
                        }                        
                    }
                    else
                        return;
            } //If not task_auto, we do nothing and carry on.
            break;
        }
    }

    if (commandNamespace != null) {
        // A DeleteInvoice namespace from an ordinary click only opens the confirmation. The
        // request is sent only when the yes button re-enters with the marker attribute set.
        if ((deleteInvoiceAction == null ||
               deleteInvoiceAction.isEmpty()) &&
               ("DeleteInvoice".equalsIgnoreCase(commandNamespace))) {
            getDeleteConfirmation().show(new RichPopup.PopupHints());
            return;
        }
      AxfRequest request = new AxfRequest();
      // From here on wc must be non-null and its conversation resolvable.
      request.setSolutionNamespace(wc.getAxfConversation().getSolutionNamespace());
      request.setConversationId(wc.getCid());
      request.setCommandNamespace(commandNamespace);
      
      // Parameters are gathered first from "rp." attributes on the clicked component, then from
      // UIParameter children of its first UIXIterator child. A later put replaces an earlier value
      // for the same stripped key.
      for (String key: attributes.keySet()) {
        
        if (key.startsWith(AxfActionMenuService.rpPrefix)) {
          String nakedKey = key.substring(3);
          
          String value = (String) attributes.get(key);
          
          request.getRequestParameters().put(nakedKey, value);
        }
      }
      
      List<UIComponent> children = component.getChildren();
      UIComponent iterator = null;
      
      // children should be a UIXIterator, if attributes were present
      for (UIComponent comp: children) { 
        if (comp instanceof UIXIterator) {
          iterator = comp;
          break;
        }
      }
      
      if (iterator != null) { // now collect the request parameters from the iterator's children
        for (UIComponent comp: iterator.getChildren()) {
          
          if (comp instanceof UIParameter) {
            UIParameter param = (UIParameter) comp;
            String key = param.getName();
            if (key.startsWith(AxfActionMenuService.rpPrefix)) {
              String value = (String)param.getValue();
              
              String nakedKey = key.substring(3);
              request.getRequestParameters().put(nakedKey,  value);
            }
          }
          else if (comp instanceof RichInputText) {
            RichInputText rit = (RichInputText) comp;
            rit.getLabel();
            String value = (String) rit.getValue();
          }
        }
      }

      // A null response is logged and otherwise ignored.
      response = executeRequest(request);
    }
    
    logPoint.exit();
    
    if (response != null) {
      handleResponse(response, popup);
    } else {
      if (logger.isLoggable(Level.INFO))
        logger.log(Level.FINER, "Response was null, ignoring");
    }
    
  }
  
  private AxfResponse executeRequest(AxfRequest request) {
    AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
    // The timing point covers only the mediator lookup, not the execute call.
    AxfSolutionMediator sm = AxfFacesUtil.getSolutionMediatorFromDC();
    logPoint.exit();
    return sm.execute(request);
  }
  
  private void handleResponse(AxfResponse response, boolean popup) throws AxfException {
    AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
    
    if (response == null)
      return;
    
    String errorMessage = response.getErrorMessage();
    // An error message is shown as a global Faces error. Processing continues only if some
    // OPEN_BROWSER command exists; the last one found wins, and its value is not used in this
    // block.
    if (errorMessage != null && errorMessage.length() > 0) {
      addMessage(FacesMessage.SEVERITY_ERROR, errorMessage);
      
      String url = null;
      // Use the value of the last OPEN_BROWSER command
      List<ResponseCommand> responseCommands = response.getResponseCommands();
      for (ResponseCommand cmd : responseCommands) {
        if (cmd.getCommand().equals("OPEN_BROWSER")) {
          url = cmd.getValue();
        }
      }
      
      if (url == null) {
        logPoint.exit();
        return;
      }
    }
    
    AxfConversationContainer wcc =
        (AxfConversationContainer)AxfFacesUtil.getELValue("#{AxfConversationContainer}");
    AxfWebConversation wc = new AxfSessionUtil().getActiveWebConversation();
    if ( logger.isLoggable(Level.FINER))
      logger.log(Level.FINER, "Got AxfWebConversationContainer to fire action update");
    
    // In popup mode the last OPEN_BROWSER value decides the dialog. A value containing
    // "AxfSession" is resolved to the TASK_FLOW_ID in the response's parameter set and shown as a
    // task-flow dialog. A value starting with "http:" becomes the dialog resource, and the
    // "axfTpl:axfpopup" component is shown by client script. Any other value leaves the dialog
    // untouched.
    if (popup) {
        if ( logger.isLoggable(Level.FINER))
            logger.log(Level.FINER, "The invoked action is configured to open in a popup");
        // Use the value of the last OPEN_BROWSER command
        String dialogUrl = null;
        List<ResponseCommand> responseCommands = response.getResponseCommands();
        for (ResponseCommand cmd : responseCommands) {
            if (cmd.getCommand().equals("OPEN_BROWSER")) {
                dialogUrl = cmd.getValue();
            }
        }
        if(dialogUrl != null) {
            if(dialogUrl.contains("AxfSession")) {
                AxfFacesUtil.getSessionManagerFromDC();
                if(response.getPid() != null) {
                    AxfConversation convo = wc.getAxfConversation();
                    // The map is named pid but holds the parameters of the response's parameter
                    // set.
                    HashMap <String, String> pid =
                       convo.getParameterSet(response.getPid()).getParameters();

                    if(pid.containsKey("TASK_FLOW_ID")) {
                        String tfid = pid.get("TASK_FLOW_ID");
                        wcc.setCurrentDialogResource(tfid);
                        wcc.setDialogIsTaskflow(true);
                    }
                }
            }
            else if (dialogUrl.startsWith("http:")) {
                wcc.setCurrentDialogResource(dialogUrl);
                wcc.setDialogIsTaskflow(false);
                AxfSessionUtil.executeClientScript("AdfPage.PAGE.findComponent(\"axfTpl:axfpopup\").show()");
            }
        }
    }
    else {
      AxfFacesUtil.getSessionManagerFromDC();
      // Without popup mode, a TASK_FLOW_ID in the response's parameter set switches the active
      // conversation to that task flow. Its region is refreshed, the bound iterators are
      // re-queried, and the method returns early.
      if (response.getPid() != null) {
      
          AxfConversation convo = wc.getAxfConversation();
   
          HashMap <String, String> pid =
               convo.getParameterSet(response.getPid()).getParameters();

          if (pid.containsKey("TASK_FLOW_ID")) {
              String tfid = pid.get("TASK_FLOW_ID");
              AxfWebConversation webConvo = wcc.getActiveConversation();
              if (tfid != null && webConvo != null) {
                  // The pid is stored right after the task flow id, so getCurrentParameterSet
                  // reads the set that loaded this task flow.
                  webConvo.setTaskFlowId(tfid);
                  webConvo.setPid(response.getPid());
                
                  RichRegion region = null;
                  if (wcc != null) {
                      region = wcc.getActiveConversation().getRegionBinding();
                  } else {
                      logger.log(Level.WARNING, "The AxfConversationContainer was null when trying to refresh bound region");
                  }
                
                  if (region != null) {
                      if (logger.isLoggable(Level.FINER))
                          logger.log(Level.FINER, "Got region binding for action refresh");
                      AdfFacesContext adfContext = AdfFacesContext.getCurrentInstance();
                      if (adfContext != null) {
                          // Marking the region as a partial target re-renders it, and it then
                          // picks up the new id through getDynamicTaskFlowId.
                          adfContext.addPartialTarget(region);                                  
                      } 
                  } else {
                      logger.warning("Could not fire update, region not bound");
                  }
               
                  BindingContext bctx = BindingContext.getCurrent();                
                  DCBindingContainer bc = 
                      (DCBindingContainer)bctx.getCurrentBindingsEntry();
                  
                  // The task iterator and both bottom-panel metadata iterators are re-queried so
                  // they reflect the new state; any iterator that is not found is skipped.
                  if (bc != null) {
                      DCIteratorBinding dc = 
                          bc.findIteratorBinding("currentTaskIterator");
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
                
                  logPoint.exit();
                  return;
              }
          }
      }
      
      // If we got to here, then we havent been able to read the 
      // task flow out of conversation according to the PID so let's just see
      // if we have a navigate in the response. If so let's launch it in a
      // new window
      List<ResponseCommand> commands = response.getResponseCommands();
      // As a fallback only the first command is checked: it must be OPEN_BROWSER with an "http:"
      // URL. Backslashes are escaped before quotes so the quotes' added backslashes are not
      // doubled; for example a'b becomes a\'b. The window name "mywindow" makes later opens reuse
      // the same browser window.
      if ( commands.size() > 0 &&
           commands.get(0).getCommand().equals("OPEN_BROWSER") &&
           commands.get(0).getValue().startsWith("http:"))
      {
          // Escape the URL for use inside a single-quoted script string
          String openUrl = commands.get(0).getValue()
              .replace("\\", "\\\\").replace("'", "\\'");
          AxfSessionUtil.executeClientScript("window.open('" +
              openUrl + "','mywindow')");
      }

    }
    
  }
  
  private void addMessage(FacesMessage.Severity severity, String message) {
    // A null client id makes the message global rather than tied to a component.
    FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(severity, message, null));
  }

  public List<AxfActionMenuComponent> getLeftSidebarMenus() {
    return this.getMenus(BlockLocation.LEFT_SIDEBAR);
  }
  
  public void dismissAxfPopup(DialogEvent dialogEvent) {
    
    AxfConversationContainer wcc =
        (AxfConversationContainer)AxfFacesUtil.getELValue("#{AxfConversationContainer}");
    // Closing the dialog clears both the resource and the task-flow flag, so the next popup starts
    // without stale values.
    wcc.setCurrentDialogResource(null);
    wcc.setDialogIsTaskflow(false);
  }

/*METADATA BLOCK METHODS*/  
  /**
   * Get a list of the metadata blocks for the left sidebar.
   * @return the left sidebar metadata blocks
   */
  public List<AxfMetadataBlocks> getLeftSidebarMetadataBlocks() {
    return this.amds.getLeftSidebarMetadataBlocks();
  }
  
  /**
   * Gets the task that is currently active, including its metadata values.
   * @return the current task with metadata
   */
  public TaskInfo getCurrentTaskWithMetadata() {
    return this.amds.getCurrentTaskWithMetadata();
  }
  
  /*CLEANUP METHODS*/
  /**
   * Cleans up the internal references of the service
   */
  public void dispose(){
    // Nulling amds afterwards makes repeated dispose calls, including the one from finalize,
    // harmless; after dispose the metadata-block getters can no longer be used.
    if(amds != null){
      amds.dispose();
    }
    amds = null;
  }
  
  /**
   * Log that the object is being collected and call any additional
   * cleanup procedures (such as dispose()).
   * @throws Throwable
   */
  @Override
  protected void finalize() throws Throwable {
    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, "Cleaning up instance of AxfActionMenuService: "+this);  
    }
    this.dispose();
    super.finalize();
  }
  
  /* Convert the list of AxfActionMenu beans returned by the service into
   * a list of their corresponding AxfActionMenuComponents
   */
  private List<AxfActionMenuComponent> convertMenuActions(List<AxfActionMenu> beanMenus) {
    List<AxfActionMenuComponent> menus = new ArrayList<AxfActionMenuComponent>();
    
    for (AxfActionMenu menu: beanMenus) {
      // Wraps each bean one for one, keeping the service's order.
      menus.add(new AxfActionMenuComponent(menu));
    }
    
    return menus;
  }

  public void setDeleteConfirmation(RichPopup deleteConfirmationPopup) {
    this.deleteConfirmation = deleteConfirmationPopup;
  }

  public RichPopup getDeleteConfirmation() {
    return deleteConfirmation;
  }
}
