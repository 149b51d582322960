/*
 * Prepares the shared PropagateMetadataBean for the request's folder and reports to the JavaScript
 * callback named by the disCallback parameter. The constructor first checks the folder's
 * PROPAGATE_METADATA capability, then hands the folder over in DIS mode and records whether a
 * metadata form exists. That flag sets the onload status and gates checkMetadataSelected. The
 * propagate and cancel handlers delegate to the shared bean and reply through generateJavaScript.
 */
package oracle.wcc.adf.vc.dis;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.faces.event.ActionEvent;

import oracle.wcc.adf.model.CapabilitiesManager;
import oracle.wcc.adf.model.Folder;
import oracle.wcc.adf.model.WccException;
import oracle.wcc.adf.model.WccLogger;
import oracle.wcc.adf.model.impl.Profiler;
import oracle.wcc.adf.vc.PropagateMetadataBean;
import oracle.wcc.adf.vc.WccExceptionHandler;
import oracle.wcc.adf.vc.resource.DisBundle;
import oracle.wcc.adf.vc.util.JsfUtils;
import oracle.wcc.adf.vc.util.MessageUtils;
import oracle.wcc.adf.vc.util.UrlUtils;

public class DisPropagateMetadataBean implements Serializable
{
     
  /**
   * Minimum width passed with a null height to the onload callback.
   */
  private final static Integer PAGE_MINIMUM_WIDTH  = 540;
  private final static Integer PAGE_MINIMUM_HEIGHT = null;

   /*-------------------------------------------------------------------------*
    * Static Variables
    *-------------------------------------------------------------------------*/


  private static final WccLogger s_Logger = WccLogger.getLogger();

   /*-------------------------------------------------------------------------*
    * Member Variables
    *-------------------------------------------------------------------------*/

  private String  m_TriggerParameter  = null;

  /**
   * Stays null when the page had expired, since the constructor then returns before reading the
   * parameter.
   */
  private String  m_DisCallback;

  /**
   * True only when the folder has the capability and the shared bean produced a non-null form;
   * otherwise the onload status is ERROR.
   */
  private boolean m_FormDefined = false;
  
   /*-------------------------------------------------------------------------*
    * Constructors
    *-------------------------------------------------------------------------*/


  public DisPropagateMetadataBean()
  {
    s_Logger.log(Level.FINE, "constructor");
    // An expired page skips all setup and sends no onload script.
    if (DisHelper.isPageExpired())
      return;
    m_DisCallback = (String) JsfUtils.resolveExpression("#{param.disCallback}");
    DisHelper.processLocalizationPreferences();

    Folder  folder = UrlUtils.getFolderFromRequest(true);
    if (folder != null) {
      CapabilitiesManager cm = CapabilitiesManager.getInstance();
      Set<CapabilitiesManager.Capability> testSet = new HashSet<CapabilitiesManager.Capability>();
      testSet.add(CapabilitiesManager.Capability.PROPAGATE_METADATA);
      List<Folder> items = new ArrayList<Folder>();
      items.add(folder);
      // Asks for one capability on a one-item list; the result map is keyed by the capability's
      // toString.
      Map<String, Boolean> capabilities = cm.getCapabilities(items, testSet);
      // A missing or null entry counts as no capability, because only Boolean.TRUE passes equals.
      boolean hasCapability = Boolean.TRUE.equals(capabilities.get(CapabilitiesManager.Capability.PROPAGATE_METADATA.toString()));
      // Without the capability an error naming the folder is added and m_FormDefined stays false,
      // so the status is ERROR.
      if (!hasCapability)
        MessageUtils.addWccErrorMessage(DisBundle.class, "ERROR_MESSAGE_NO_PROPAGATE_METADATA_CAPABILITY", new Object[] {folder.getFFolderName()});
      else {
        PropagateMetadataBean pmBean = PropagateMetadataBean.getCurrentInstance();
        try {
          // The folder must be set and DIS mode enabled before the form is read, because the form
          // check depends on the shared bean's state.
          pmBean.setFolder(folder);
          pmBean.setDisMode(true);
          if (pmBean.getMetadataFormBean().getForm() != null)
            m_FormDefined = true;
        } catch (Exception e) {
          // Exceptions here are not rethrown. A user error shows the same no-capability message,
          // other failures add no message, and either way m_FormDefined stays false and the status
          // is ERROR.
          WccException userError = WccExceptionHandler.getUserError(e);
          if (userError != null)
            MessageUtils.addWccErrorMessage(DisBundle.class, "ERROR_MESSAGE_NO_PROPAGATE_METADATA_CAPABILITY", new Object[] {folder.getFFolderName()});
        }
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
   * Action event handler to propagate the selected metadata.
   * @param actionEvent
   */
   public void propagate(ActionEvent actionEvent)
   {
     Profiler.captureEventHandler();
     try {
        // A false result sends no script, so the page stays open.
        boolean success = PropagateMetadataBean.getCurrentInstance().propagateMetadata(actionEvent);
        if (success) {
          String script = generateJavaScript("dismissHostControl", false);
          JsfUtils.invokeJavaScript(script);
        }
      }
      catch (Exception  exp) {
        WccExceptionHandler.handleException(exp);
      }   
  }

   /**
    * Action event handler to cancel metadata propagation
    * @param actionEvent
    */
  public void cancel(ActionEvent actionEvent)
  {
    Profiler.captureEventHandler();
    try {
      // The selection flag is passed but not emitted for dismissHostControl, so the dismiss script
      // does not depend on it.
      boolean isSelected = PropagateMetadataBean.getCurrentInstance().isMetadataSelected();
      String script = generateJavaScript("dismissHostControl", isSelected);
      JsfUtils.invokeJavaScript(script);
    }
    catch (Exception  exp) {
      WccExceptionHandler.handleException(exp);
    }   
  }
   
   /**
    * Action event handler to check if metadata has been selected
    * @param actionEvent
    */
  public void checkMetadataSelected(ActionEvent actionEvent)
  {
    Profiler.captureEventHandler();
    try {
      // With no form, this reports false without asking the shared bean.
      boolean isSelected = isFormDefined() ? PropagateMetadataBean.getCurrentInstance().isMetadataSelected() : false;
      
      s_Logger.log(Level.FINEST, "@@@ isSelected = ", isSelected);
      
      String script = generateJavaScript("checkSelectComplete", isSelected);
      JsfUtils.invokeJavaScript(script);
    }
    catch (Exception  exp) {
      WccExceptionHandler.handleException(exp);
    }   
  }

   /*-------------------------------------------------------------------------*
    * Private Methods
    *-------------------------------------------------------------------------*/

  private String generateJavaScript(String operation, boolean metadataSelected) {
    
    assert (operation != null);
    
    // Builds returnObj with the operation and, for checkSelectComplete only, a metadataSelected
    // flag, then calls _invokeDisCallback with the escaped callback name. For example,
    // ("checkSelectComplete", true) adds returnObj.metadataSelected = true;.
    StringBuilder sb = new StringBuilder();
    
    sb.append("var returnObj = new Object();");
    sb.append("returnObj.operation = '"+operation+"';");
    
    if (operation.equals("checkSelectComplete")) {
      sb.append("returnObj.metadataSelected = ");
      sb.append(metadataSelected ? "true;" : "false;");
    }
  
    sb.append("oracle.wcc.adf.dis._invokeDisCallback('");
    sb.append(DisHelper.escapeDisCallback(getDisCallback()));
    sb.append("', returnObj);");
   
    // Logged at FINEST, so the full script shows only at that log level.
    s_Logger.log(Level.FINEST, " ### script = " , sb.toString());
   
    return sb.toString();
  }
}
