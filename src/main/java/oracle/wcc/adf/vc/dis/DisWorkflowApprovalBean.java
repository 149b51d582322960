/*
 * Runs sign-and-approve for the latest revision given in the request and reports to the JavaScript
 * callback named by the disCallback parameter. The constructor checks the SIGN_AND_APPROVE
 * capability, initializes the shared WorkflowApprovalBean for that revision, and sends an onload
 * status based on whether a form exists. signAndApprove and cancel tear the shared bean down,
 * clear the form flag, and refresh the psl1 component before sending their result script.
 */
package oracle.wcc.adf.vc.dis;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.faces.component.UIComponent;
import javax.faces.event.ActionEvent;

import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.wcc.adf.model.CapabilitiesManager;
import oracle.wcc.adf.model.Revision;
import oracle.wcc.adf.model.WccLogger;
import oracle.wcc.adf.model.impl.Profiler;
import oracle.wcc.adf.vc.WccExceptionHandler;
import oracle.wcc.adf.vc.WorkflowApprovalBean;
import oracle.wcc.adf.vc.resource.DisBundle;
import oracle.wcc.adf.vc.util.JsfUtils;
import oracle.wcc.adf.vc.util.MessageUtils;
import oracle.wcc.adf.vc.util.UrlUtils;

public class DisWorkflowApprovalBean implements Serializable 
{
 
  /**
   * Minimum width passed with a null height to the onload callback.
   */
  private final static Integer PAGE_MINIMUM_WIDTH  = 500;
  private final static Integer PAGE_MINIMUM_HEIGHT = null;
  
   /*-------------------------------------------------------------------------*
    * Static Variables
    *-------------------------------------------------------------------------*/


  private static final WccLogger s_Logger = WccLogger.getLogger();

   /*-------------------------------------------------------------------------*
    * Member Variables
    *-------------------------------------------------------------------------*/

  private String  m_TriggerParameter  = null;

  private String  m_DisCallback;

  /**
   * Set true at construction only when a form exists. It is cleared after any finished approval or
   * a cancel, so the re-rendered psl1 region sees it as false.
   */
  private boolean m_FormDefined = false;
 
   /*-------------------------------------------------------------------------*
    * Constructors
    *-------------------------------------------------------------------------*/

  public DisWorkflowApprovalBean()
  {
    s_Logger.log(Level.FINE, "constructor");
    // An expired page skips all setup and sends no onload script.
    if (DisHelper.isPageExpired())
      return;
    m_DisCallback = (String) JsfUtils.resolveExpression("#{param.disCallback}");
    DisHelper.processLocalizationPreferences();
    
    Revision revision = UrlUtils.getLatestRevisionFromRequest();
    if (revision != null) {
      CapabilitiesManager cm = CapabilitiesManager.getInstance();
      Set<CapabilitiesManager.Capability> testSet = new HashSet<CapabilitiesManager.Capability>();
      testSet.add(CapabilitiesManager.Capability.SIGN_AND_APPROVE);
      List<Revision> items = new ArrayList<Revision>();
      items.add(revision);
      Map<String, Boolean> capabilities = cm.getCapabilities(items, testSet);
      // A missing or null map entry counts as no capability, because only Boolean.TRUE passes
      // equals.
      boolean hasCapability = Boolean.TRUE.equals(capabilities.get(CapabilitiesManager.Capability.SIGN_AND_APPROVE.toString()));
      if (!hasCapability)
        MessageUtils.addWccErrorMessage(DisBundle.class, "ERROR_MESSAGE_NO_SIGN_AND_APPROVE_CAPABILITY", new Object[] {revision.getDisplayName() });
      else {
        WorkflowApprovalBean wfaBean = WorkflowApprovalBean.getCurrentInstance();
        // Must run before the form check, since the form is read from the shared bean it
        // initializes.
        wfaBean.initializeForDis(revision);
        if (wfaBean.getMetadataFormBean().getForm() != null)
          m_FormDefined = true;
      }
    }
    DisHelper.RenderStatus status = isFormDefined() ? DisHelper.RenderStatus.SUCCESS : DisHelper.RenderStatus.ERROR;
    String script = DisHelper.generateOnloadCallback(status, PAGE_MINIMUM_WIDTH, PAGE_MINIMUM_HEIGHT, getDisCallback());
    JsfUtils.invokeJavaScript(script);
  }

   /*-------------------------------------------------------------------------*
    * External Bindings
    *-------------------------------------------------------------------------*/

  public void setTriggerParameter(String triggerParameter)
  {
    // empty
  }
  
  public String getTriggerParameter()
  {
    return m_TriggerParameter;
  }


  public String getDisCallback()
  {
    return m_DisCallback;
  }


  public boolean isFormDefined()
  {
    return m_FormDefined;
  }

   /*-------------------------------------------------------------------------*
    * Action methods
    *-------------------------------------------------------------------------*/

   /**
    * Event handler to sign and approve the workflow item
    * 
    * @param actionEvent
    */
  public void signAndApprove(ActionEvent actionEvent)
  {
    Profiler.captureEventHandler();
    try {
      WorkflowApprovalBean.OperationStatus status = WorkflowApprovalBean.getCurrentInstance().signAndApprove(actionEvent);
      
      // SUCCESS, TIMEOUT and ERROR fall through to the same teardown and reply. LOGOUT only
      // replies and keeps the shared bean. Any other status sends nothing.
      switch (status) {
        case SUCCESS:
        case TIMEOUT:
        case ERROR:
          WorkflowApprovalBean.getCurrentInstance().tearDown();
          m_FormDefined = false;

          // psl1 is found through the event component's parents and added as a partial target, so
          // it re-renders after the teardown.
          UIComponent psl = JsfUtils.findComponentViaParent(actionEvent.getComponent(), "psl1");
          AdfFacesContext.getCurrentInstance().addPartialTarget(psl);

          // For example, SUCCESS produces returnObj.operationStatus = 'SUCCESS'; in the script.
          String script = generateJavaScript("approveComplete", status);
          JsfUtils.invokeJavaScript(script);
          break;
        case LOGOUT:
          // Reuses the script variable declared in the earlier case, which Java allows because it
          // is in scope for the whole switch block; here it is assigned before use.
          script = generateJavaScript("approveComplete", status);
          JsfUtils.invokeJavaScript(script);
          break;
      default:
        break;
      }
    }
    catch (Exception  exp) {
      WccExceptionHandler.handleException(exp);
    }   
  }

  /**
    * Event handler to cancel the approval
    * 
    * @param actionEvent
    */
  public void cancel(ActionEvent actionEvent)
  {
    Profiler.captureEventHandler();
    try {
      // Cancel tears down the same way as a finished approval, whatever state the approval was in.
      WorkflowApprovalBean.getCurrentInstance().tearDown();
      m_FormDefined = false;

      UIComponent psl = JsfUtils.findComponentViaParent(actionEvent.getComponent(), "psl1");
      AdfFacesContext.getCurrentInstance().addPartialTarget(psl);

      // A null status means no operationStatus is written for this operation.
      String script = generateJavaScript("dismissHostControl", null);
      JsfUtils.invokeJavaScript(script);
    }
    catch (Exception  exp) {
      WccExceptionHandler.handleException(exp);
    }   
  }


   /*-------------------------------------------------------------------------*
    * Methods
    *-------------------------------------------------------------------------*/

  private String generateJavaScript(String operation, WorkflowApprovalBean.OperationStatus status) {
    
    assert (operation != null);
    
    StringBuilder sb = new StringBuilder();
    
    sb.append("var returnObj = new Object();");
    sb.append("returnObj.operation = '"+operation+"';");
    
    // operationStatus is written only for approveComplete with a non-null status; it is the
    // status's toString inside single quotes.
    if (operation.equals("approveComplete") && status != null) {
      sb.append("returnObj.operationStatus = '");
      sb.append(status.toString());
      sb.append("';");
    }
  
    sb.append("oracle.wcc.adf.dis._invokeDisCallback('");
    sb.append(DisHelper.escapeDisCallback(getDisCallback()));
    sb.append("', returnObj);");
   
    // Logged at FINEST, so the full script shows only at that log level.
    s_Logger.log(Level.FINEST, " ### script = " , sb.toString());

    return sb.toString();
  }

}
