/*
 * Builds an advanced search form for the profile given in the request, turns the validated form
 * into a search spec string, and sends it to the JavaScript callback named by the disCallback
 * parameter. The constructor loads the form into its own DynamicFormBean and sends an onload
 * status. generateSearchSpec then validates the form, builds the spec scoped by the optional
 * request folder's GUID, and answers through generateJavaScript.
 */
package oracle.wcc.adf.vc.dis;

import java.io.Serializable;
import java.util.logging.Level;

import javax.faces.event.ActionEvent;

import oracle.wcc.adf.model.Folder;
import oracle.wcc.adf.model.Profile;
import oracle.wcc.adf.model.WccException;
import oracle.wcc.adf.model.WccLogger;
import oracle.wcc.adf.model.form.Form;
import oracle.wcc.adf.model.form.FormManager;
import oracle.wcc.adf.model.impl.Profiler;
import oracle.wcc.adf.vc.DynamicFormBean;
import oracle.wcc.adf.vc.WccExceptionHandler;
import oracle.wcc.adf.vc.message.GlobalMessageBean;
import oracle.wcc.adf.vc.resource.DisBundle;
import oracle.wcc.adf.vc.util.JsfUtils;
import oracle.wcc.adf.vc.util.MessageUtils;
import oracle.wcc.adf.vc.util.UrlUtils;

import org.apache.commons.lang.StringEscapeUtils;

public class DisSearchFormBean implements Serializable
{
     
  /**
   * Minimum width passed with a null height to the onload callback.
   */
  private final static Integer PAGE_MINIMUM_WIDTH  = 800;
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
   * Null when the request has no folder. Form.getUqlExpression then receives null.
   */
  private String  m_ParentFolderGUID = null;

  /**
   * Created in the constructor, so it stays null if the page had expired. Its expression names
   * this bean's dynamicFormBean property in view scope under disSearchFormBean.
   */
  private DynamicFormBean m_DynamicFormBean;
  
  private boolean m_FormDefined = false;
  
   /*-------------------------------------------------------------------------*
    * Constructors
    *-------------------------------------------------------------------------*/


  public DisSearchFormBean()
  {
    s_Logger.log(Level.FINE, "constructor");
    if (DisHelper.isPageExpired())
      return;
    m_DisCallback = (String) JsfUtils.resolveExpression("#{param.disCallback}");
    m_DynamicFormBean = new DynamicFormBean();
    m_DynamicFormBean.setDynamicFormBeanExpression("viewScope.disSearchFormBean.dynamicFormBean"); 
    DisHelper.processLocalizationPreferences();

    Profile  profile = UrlUtils.getAdvancedSearchProfileFromRequest();

    if (profile != null)
    {
      // The folder is optional here; its absence only leaves the parent GUID null and does not
      // stop the form from loading.
      Folder  folder = UrlUtils.getFolderFromRequest(false);
      if (folder != null) {
        m_ParentFolderGUID = folder.getFFolderGUID();
      }

      // Don't invoke FormManager if a global message is already registered
      if (!GlobalMessageBean.getCurrentInstance().isMessageRegistered()) {
        try {
          // When a message is already registered, this lookup is skipped and m_FormDefined stays
          // false, so the onload status is ERROR.
          Form form = FormManager.getInstance().getAdvancedSearchForm(profile);
          if (form != null) {
            m_FormDefined = true;
            m_DynamicFormBean.setForm(form);
          }
        } catch (Exception exp) {
          // Exceptions are not rethrown. Only a user error adds a message naming the profile's
          // getDpName value, and any failure leaves the status ERROR.
          WccException userError = WccExceptionHandler.getUserError(exp);
          if (userError != null)
            MessageUtils.addWccErrorMessage(DisBundle.class, "ERROR_MESSAGE_NO_ADVANCED_SEARCH_FORM", new Object[] {profile.getDpName()});
        }      
      }
    }
    DisHelper.RenderStatus status = m_FormDefined ? DisHelper.RenderStatus.SUCCESS : DisHelper.RenderStatus.ERROR;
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


  public String getParentFolderGUID()
  {
    return m_ParentFolderGUID;
  }

  
  public DynamicFormBean getDynamicFormBean()
  {
    return m_DynamicFormBean;
  }


  public boolean isFormDefined()
  {
    return m_FormDefined;
  }

   /*-------------------------------------------------------------------------*
    * Action methods
    *-------------------------------------------------------------------------*/

   /**
    * Action event generate the search spec
    * @param actionEvent
    */
  public void generateSearchSpec(ActionEvent actionEvent)
  {
    Profiler.captureEventHandler();
    try {
      // These defaults are sent when there is no form or validation fails, so the callback always
      // gets an answer with validated false and an empty spec.
      String   searchSpec = "";
      boolean  validated  = false;
      
      // Short-circuit: validateForm is never called when no form was loaded.
      if (isFormDefined() && m_DynamicFormBean.validateForm())
      {
        validated = true;
        Form form = m_DynamicFormBean.getForm();
        
        searchSpec = form.getUqlExpression(getParentFolderGUID());
      }
      String script = generateJavaScript(validated, searchSpec);
      JsfUtils.invokeJavaScript(script);
    }
    catch (Exception  exp) {
      WccExceptionHandler.handleException(exp);
    }   
  }


   /*-------------------------------------------------------------------------*
    * Private methods
    *-------------------------------------------------------------------------*/

  private String generateJavaScript(boolean validated, String searchSpec) {
    
    // Always reports operation validateComplete with the validated flag and the spec. For example,
    // validated true with spec a"b gives returnObj.searchSpec = "a\"b";.
    StringBuilder sb = new StringBuilder();
    
    sb.append("var returnObj = new Object();");
    sb.append("returnObj.operation = 'validateComplete';");
    
    sb.append("returnObj.validated = ");
    sb.append(validated ? "true;" : "false;");

    sb.append("returnObj.searchSpec = \"");
    // The spec sits inside a double-quoted JavaScript literal, so it is escaped to keep quotes or
    // backslashes in it from ending the string.
    sb.append(StringEscapeUtils.escapeJavaScript(searchSpec));
    sb.append("\";");

    sb.append("oracle.wcc.adf.dis._invokeDisCallback('");
    sb.append(DisHelper.escapeDisCallback(getDisCallback()));
    sb.append("', returnObj);");
   
    s_Logger.log(Level.FINEST, " ### script = " , sb.toString());

    return sb.toString();
  }
    
}
