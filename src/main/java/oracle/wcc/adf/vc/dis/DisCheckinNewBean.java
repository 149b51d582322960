/*
 * Backs a view-scoped JSF page that checks in a new document inside an iframe driven by a DIS
 * client script. The setter phase rebuilds the page through setupPage whenever it sees a change in
 * the original name, the parent folder or the dpTriggerValue request parameter. setupPage reads
 * the request, resolves the upload profile and folder, and then either builds the form at once or
 * tells the client to ask for it later through renderForm. The client sends extra parameters with
 * passAdditionalParams and then calls validateForm, which validates a fresh Revision, serializes
 * the response binder to an HDA string, may retain the form in a session bean under a batch, and
 * answers through the client callback.
 */
package oracle.wcc.adf.vc.dis;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.faces.component.UIComponent;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.servlet.http.HttpServletRequest;

import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.render.ClientEvent;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.impl.DataFactoryImpl;
import oracle.stellent.ridc.model.serialize.HdaBinderSerializer;
import oracle.wcc.adf.model.DocumentManager;
import oracle.wcc.adf.model.Folder;
import oracle.wcc.adf.model.Profile;
import oracle.wcc.adf.model.ProfileManager;
import oracle.wcc.adf.model.Revision;
import oracle.wcc.adf.model.WccException;
import oracle.wcc.adf.model.WccLogger;
import oracle.wcc.adf.model.form.Form;
import oracle.wcc.adf.model.form.FormManager;
import oracle.wcc.adf.model.impl.Profiler;
import oracle.wcc.adf.vc.DynamicFormBean;
import oracle.wcc.adf.vc.WccExceptionHandler;
import oracle.wcc.adf.vc.message.GlobalMessageBean;
import oracle.wcc.adf.vc.resource.DisBundle;
import oracle.wcc.adf.vc.util.CollectionUtils;
import oracle.wcc.adf.vc.util.JsfUtils;
import oracle.wcc.adf.vc.util.MessageUtils;
import oracle.wcc.adf.vc.util.UrlUtils;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * A JSF backing bean for the Check In New page, used in the DIS Checkin Flow.
 * 
 * The bean is referenced through view scope
 * (<code>viewScope.disCheckinNewBean</code>).
 * 
 * The possible parameters for <code>passAdditionalParams</code> are:
 * <ul>
 * <li><b>parameterSetOne</b> Additional parameters used when validating the
 * revision.</li>
 * <li><b>parameterSetTwo</b> Additional parameters added to the response
 * binder.</li>
 * <li><b>batchId</b> The batch the validated form is retained for.</li>
 * </ul>
 */
public class DisCheckinNewBean implements java.io.Serializable
{
  /**
   * Passed unchanged, together with the null height below, to every onload callback generator in
   * this class.
   */
  private static final Integer PAGE_MINIMUM_WIDTH = 510;
  private static final Integer PAGE_MINIMUM_HEIGHT = null;

  private static final WccLogger s_Logger = WccLogger.getLogger();

  public DisCheckinNewBean()
  {
    s_Logger.log(Level.FINE, "constructor");
    // No page state is built here; setupPage builds it later, when setUrlDOriginalName detects a
    // change during the setter phase.
    if (DisHelper.isPageExpired())
      return;
  }

  // Make sure this implements a 'getter' and 'setter'.
  public void setTriggerParameter(String triggerParameter)
  {
    // Dummy setter, do not do anything here.
  }

  /**
   * Getter for the trigger parameter.
   */
  public String getTriggerParameter()
  {
    // m_TriggerParameter is never assigned in this class and the matching setter discards its
    // argument, so this always returns null.
    return m_TriggerParameter;
  }

  public String getDisCallback()
  {
    return m_DisCallback;
  }

  public DynamicFormBean getDynamicFormBean()
  {
    return m_DynamicFormBean;
  }

  public boolean isFormDefined()
  {
    return m_FormDefined;
  }

  //
  // Handle a Page Refresh
  //
  // Flag set when a refresh is detected and used to re-initialize the page
  // during the setter phase.
  private boolean __MustRefreshPage = false;

  /**
   * Runs in the setter phase of each request. It merges three change checks (original name, folder
   * GUID, trigger value) into __MustRefreshPage and then calls setupPage at most once. On the
   * first render m_ResolvedDOriginalName is still null, so any name differs from it and forces
   * setup.
   */
  public void setUrlDOriginalName(String urlDOriginalName)
  {
    m_UrlDOriginalName = urlDOriginalName;
    
    // If the original name has changed from the resolved name, then mark
    // that the page needs to be reset.
    if (!urlDOriginalName.equals(m_ResolvedDOriginalName))
    {
      // This will be null if on first time render
      __MustRefreshPage = true;
    }
    
    //If the parent folder is different, mark page as needs refresh
    if (m_Folder != null && !m_Folder.getFFolderGUID().equals(UrlUtils.getFolderFromRequest(false).getFFolderGUID()))
    {
      // Compares the folder resolved at the last setup with the folder in the current request, so
      // moving to another folder rebuilds the page even when the name is unchanged.
      __MustRefreshPage = true;
    }
    
    // Retrieve the dpTriggerValue
    FacesContext ctx = FacesContext.getCurrentInstance();
    ExternalContext extCtx = ctx.getExternalContext();
    assert (extCtx.getRequest() != null && extCtx.getRequest() instanceof HttpServletRequest);

    HttpServletRequest request = (HttpServletRequest) extCtx.getRequest();
    // This call must come before the refresh check below, because setDpTriggerValue can itself set
    // __MustRefreshPage.
    setDpTriggerValue(request.getParameter("dpTriggerValue"));

    // Force the page to re-initialize if needed.
    if (__MustRefreshPage)
    {
      // setupPage stores dOriginalName in m_ResolvedDOriginalName when the request carries it as
      // an allowed URL default. A later request with the same name then compares equal and does
      // not trigger another rebuild.
      setupPage();
      // Cleared after the rebuild so the flag does not carry into the next request.
      __MustRefreshPage = false;
    }
  }
  
  public String getUrlDOriginalName()
  {
    return m_UrlDOriginalName;
  }

  /** The value of the "dpTriggerValue" parameter, if present. */
  public void setDpTriggerValue(String dpTriggerValue)
  {
    // Note-1: May be null or blank.
    // Note-2: This method is called as part of the Setter Phase. If the value
    // is different from the previous value, then there is a refresh.
    if (dpTriggerValue == null || dpTriggerValue.isEmpty())
    {
      // Null and empty both count as absent. A change from "x" to "" forces a refresh, but a
      // change from null to "" does not.
      if (m_DpTriggerValue != null && !m_DpTriggerValue.isEmpty())
        // Null value and previous value is not null
        __MustRefreshPage = true;
    }
    else
    {
      // Example: the previous value is null and the new one is "A"; "A".equals(null) is false, so
      // the page refreshes.
      if (!dpTriggerValue.equals(m_DpTriggerValue))
        // Different value from previous value
        __MustRefreshPage = true;
    }

    // Stored even when unchanged. setupPage also overwrites this field with the request value when
    // it runs.
    m_DpTriggerValue = dpTriggerValue;
  }

  public String getDpTriggerValue()
  {
    return m_DpTriggerValue;
  }

  /**
   * Invoked via client event to render the form (as opposed to initialize the
   * page upfront). This is used when it's requested to defer rendering the form
   * (e.g. pre-processing is required on the client side before form rendering.)
   * This handles one additional parameter which is "parameterSet".
   */
  public void renderForm(ClientEvent clientEvent)
  {
    Profiler.captureEventHandler();

    // If params is null, m_PostedValues keeps its previous content. Posted values take precedence
    // over retained and URL values in renderFormInternal.
    Map<String, Object> params = clientEvent.getParameters();
    if (params != null)
      m_PostedValues = CollectionUtils.asHashMap((Map) params.get("parameterSet"));

    renderFormInternal();

    // The component is looked up from the view root and added as a partial target so the newly
    // built form is repainted in the partial response.
    final UIComponent psl = JsfUtils.findComponentFromTop("psl1");
    AdfFacesContext.getCurrentInstance().addPartialTarget(psl);

    // Notify the DIS client that the iframe can be resized.
    DisHelper.RenderStatus status = m_FormDefined ? DisHelper.RenderStatus.SUCCESS : DisHelper.RenderStatus.ERROR;
    // ERROR is reported whenever no form was defined, for example when the profile yields no form
    // or when renderFormInternal turns an exception into a message.
    String script = DisHelper.generateOnloadCallback(status, PAGE_MINIMUM_WIDTH, PAGE_MINIMUM_HEIGHT, getDisCallback());

    JsfUtils.invokeJavaScript(script);
  }

  /**
   * Invoked via client event to pass in additional parameters. This handles
   * two additional parameters which are "parameterSetOne" and
   * "parameterSetTwo". This also passes along the batchId.
   */
  public void passAdditionalParams(ClientEvent clientEvent)
  {
    Profiler.captureEventHandler();

    Map<String, Object> params = clientEvent.getParameters();
    if (params != null)
    {
      // Both sets replace any earlier values on every call and are sanitized by DisHelper before
      // validateForm uses them.
      m_DisParameterSetOne = DisHelper
          .sanitizeAdditionalParameters(CollectionUtils.asHashMap((Map<String, String>) params.get("parameterSetOne")));
      m_DisParameterSetTwo = DisHelper
          .sanitizeAdditionalParameters(CollectionUtils.asHashMap((Map<String, String>) params.get("parameterSetTwo")));
      
      // The client number arrives as a Double and intValue truncates it, so 7.0 becomes 7. A
      // missing batchId resets the stored batch to null, and validateForm then retains no form.
      Double batchId = (Double)params.get("batchId");
      m_BatchIdForValidation = (batchId == null)? null: batchId.intValue();
      s_Logger.log(Level.FINEST, "@@@ batch ID - ", m_BatchIdForValidation);
    }
  }

  /**
   * Performs validation on the input form. The user agent script can determine
   * if the checkin can proceed based on the <code>validated</code> flag which is
   * <code>true</code> if validation was successful.
   * 
   * The values of <b>parameterSetTwo</b> are added as local data to the
   * response binder that is returned to the client as an HDA string.
   */
  public void validateForm(ActionEvent actionEvent)
  {
    Profiler.captureEventHandler();

    try
    {
      // With these defaults, the failure paths still send a callback with validated=false; the
      // client gets no answer only when an exception reaches the outer catch.
      boolean validated = false;
      String hdaString = null;
      Integer formId = null;

      if (isFormDefined())
      {
        if (m_DynamicFormBean.validateForm())
        {
          // Update the Revision from the Field Values in the Form.
          Form form = m_DynamicFormBean.getForm();

          // A new Revision is built on every validation, so values from an earlier attempt do not
          // carry over; the form copies its field values into it.
          Revision revision = new Revision();
          form.updateRevision(revision);

          // Set dpTriggerValue here if not already set
          if (m_DpTriggerValue != null)
          {
            // The URL trigger value is added only when the form did not already fill the trigger
            // field, so a value entered in the form wins.
            String triggerFieldName = ProfileManager.getInstance().getDpTriggerField(null);
            if (!revision.getProperties().containsKey(triggerFieldName))
              revision.getProperties().put(triggerFieldName, m_DpTriggerValue);
          }

          // Set the parent folder guid if set, otherwise leave it alone
          if (m_ParentFolderGUID != null)
            revision.setFParentGUID(m_ParentFolderGUID);

          // true makes the validation treat this as a new-document check-in. parameterSetOne is
          // passed as extra validation parameters and is null until passAdditionalParams has run.
          boolean newDocument = true;
          DocumentManager.Validation validation = m_DynamicFormBean.validateRevision(revision, newDocument, m_DisParameterSetOne);
          if (validation.isValid())
          {
            validated = true;

            // The parameterSetTwo entries are added as local data to the binder that is serialized
            // for the client.
            DataBinder responseBinder = validation.getResponseBinder();
            if (m_DisParameterSetTwo != null)
            {
              for (Map.Entry<String, String> entry : m_DisParameterSetTwo.entrySet())
                responseBinder.putLocal(entry.getKey(), entry.getValue());
            }

            // Convert binder to string
            try
            {
              StringWriter sw = new StringWriter();
              // If serialization fails, the exception is handled and hdaString stays null.
              // generateJavaScript then sends validated=true but no hdaString, batchId or formId.
              new HdaBinderSerializer("UTF-8", new DataFactoryImpl()).serializeBinder(sw, responseBinder);
              hdaString = sw.toString();
            }
            catch (IOException e)
            {
              WccExceptionHandler.handleException(e);
            }
            
            // A form is retained only after successful validation and only when
            // passAdditionalParams supplied a batch. renderFormInternal reads retained values back
            // using the disBatchId and disFormId request parameters.
            if (m_BatchIdForValidation != null)
            {
              formId = DisCheckinNewSessionBean.getCurrentInstance().addRetainedForm(m_BatchIdForValidation, form);
            }
          }
        }
      }

      String script = generateJavaScript(validated, hdaString, m_BatchIdForValidation, formId);
      JsfUtils.invokeJavaScript(script);
    }
    catch (Exception exp)
    {
      // When an exception reaches this point, no callback script is sent to the client.
      WccExceptionHandler.handleException(exp);
    }
  }

  /**
   * Removes any retained forms associated with the specified batch. This is
   * expected to be called when the batch has completed.
   */
  public void releaseRetainedForms(ClientEvent clientEvent)
  {
    Profiler.captureEventHandler();

    Map<String, Object> params = clientEvent.getParameters();
    if (params != null)
    {
      // Without a batchId in the event, nothing is removed.
      Double batchId = (Double) params.get("batchId");
      if (batchId != null)
        DisCheckinNewSessionBean.getCurrentInstance().removeRetainedForms(batchId.intValue());
    }
  }

  /**
   * Sets up the page from the request parameters and constructs the Form,
   * unless rendering is deferred. Unrecognized parameters that are allowed as
   * URL defaults are used as adhoc default values.
   */
  private void setupPage()
  {
    // Every field derived from the request is reset first, so a parameter missing from this
    // request cannot keep a stale value from the previous setup.
    m_DisCallback = null;
    m_DisHiddenFields = null;
    m_DpTriggerValue = null;
    m_ParentFolderGUID = null;
    
    m_DisBatchId = null;
    m_DisFormId = null;
    m_DisDeferRenderForm = null;

    m_Profile = null;
    m_Folder = null;
    m_FormDefined = false;
    m_DynamicFormBean = new DynamicFormBean();
    // The expression must match the view-scope name of this bean so that the page bindings resolve
    // to this DynamicFormBean.
    m_DynamicFormBean.setDynamicFormBeanExpression("viewScope.disCheckinNewBean.dynamicFormBean");
    m_AdhocValues = new HashMap<String, Serializable>();
    m_PostedValues = null; // No posted values
    m_ResolvedDOriginalName = null;
    String script = null;

    // Get page parameters associated with this request.
    FacesContext ctx = FacesContext.getCurrentInstance();
    ExternalContext extCtx = ctx.getExternalContext();
    HttpServletRequest request = (HttpServletRequest) extCtx.getRequest();

    @SuppressWarnings("rawtypes")
    Enumeration paramNames = request.getParameterNames();
    while (paramNames.hasMoreElements())
    {
      String paramName = (String) paramNames.nextElement();
      String paramValue = request.getParameter(paramName);

      // Do not set these (the profile and folder are picked up
      // during processing below).
      if ("disCallback".equals(paramName))
      {
        m_DisCallback = paramValue;
      }
      else if ("disHiddenFields".equals(paramName))
      {
        m_DisHiddenFields = paramValue;
      }
      else if ("dpTriggerValue".equals(paramName))
      {
        m_DpTriggerValue = paramValue;
      }
      else if ("disBatchId".equals(paramName))
      {
        try
        {
          // If parsing fails, the field stays null and an error message is registered. That
          // registered message also stops the form from being built up front later in this method.
          m_DisBatchId = Integer.parseInt(paramValue);
        }
        catch (NumberFormatException nfe)
        {
          MessageUtils.addWccErrorMessage(DisBundle.class, "ERROR_MESSAGE_INVALID_BATCH_ID");
        }
      }
      else if ("disFormId".equals(paramName))
      {
        try
        {
          m_DisFormId = Integer.parseInt(paramValue);
        }
        catch (NumberFormatException nfe)
        {
          MessageUtils.addWccErrorMessage(DisBundle.class, "ERROR_MESSAGE_INVALID_FORM_ID");
        }
      }
      else if ("disDeferRenderForm".equals(paramName))
      {
        // Boolean.valueOf returns true only for "true" in any case; any other text gives false.
        m_DisDeferRenderForm = Boolean.valueOf(paramValue);
      }
      else if ("fFolderGUID".equals(paramName))
      {
        // Do nothing (discard). The folder is resolved from the request below.
      }
      else if ("path".equals(paramName))
      {
        // Do nothing (discard).
      }
      else if ("preferredLanguage".equals(paramName))
      {
        // Do nothing (discard). This is set up by the
        // DisHelper.processLocalizationPreferences method.
      }
      else if ("formattingLocale".equals(paramName))
      {
        // Do nothing (discard).
      }
      else if ("timeZone".equals(paramName))
      {
        // Do nothing (discard).
      }
      else if (paramName.startsWith("_adf"))
      {
        // Oracle parameters. Do not process.
      }
      else if (paramName.startsWith("_afr"))
      {
        // Oracle parameters. Do not process.
      }
      else
      {
        // A remaining parameter becomes a form default only when DisHelper allows its name.
        // dOriginalName is also remembered for the refresh comparison in setUrlDOriginalName.
        if (paramValue != null && DisHelper.isUrlDefaultAllowed(paramName))
        {
          // Use the parameter as an adhoc default value for the form.
          m_AdhocValues.put(paramName, paramValue);

          s_Logger.log(Level.FINEST, "Adhoc parameter: ", paramName, " = ", paramValue);
          
          if ("dOriginalName".equals(paramName))
          {
            m_ResolvedDOriginalName = paramValue;
          }
        }
      }
    }
    
    // Localization preferences are processed before the profile is resolved and the form is built.
    DisHelper.processLocalizationPreferences();
    // Without a profile, no form is built and the callback below reports ERROR.
    m_Profile = UrlUtils.getUploadProfileFromRequest();
    if (m_Profile != null)
    {
      // The folder is optional. However if it is given then it needs to be
      // resolved.
      m_Folder = UrlUtils.getFolderFromRequest(false);
      if (m_Folder != null)
        m_ParentFolderGUID = m_Folder.getFFolderGUID();

      // Only construct the form upfront if no message has been registered.
      if (!GlobalMessageBean.getCurrentInstance().isMessageRegistered())
      {
        // Rendering is deferred only when the parameter was exactly true; a null or false value
        // builds the form now. The deferred script replaces the normal status callback, so only
        // one script is sent.
        if (!Boolean.TRUE.equals(m_DisDeferRenderForm))
        {
          renderFormInternal();
        }
        else
        {
          // Do not render now; the client requests rendering later.
          script = DisHelper.generateOnloadCallbackForDeferRender(PAGE_MINIMUM_WIDTH, PAGE_MINIMUM_HEIGHT, getDisCallback());
        }
      }
    }
    
    // script is still null when there is no profile, when a message is registered, or after an
    // immediate render.
    if (script == null)
    {
      // Notify the DIS client that the iframe can be resized.
      DisHelper.RenderStatus status = m_FormDefined ? DisHelper.RenderStatus.SUCCESS : DisHelper.RenderStatus.ERROR;
      script = DisHelper.generateOnloadCallback(status, PAGE_MINIMUM_WIDTH, PAGE_MINIMUM_HEIGHT, getDisCallback());
    }

    JsfUtils.invokeJavaScript(script);
  }

  /**
   * Renders the input form. Default values are taken from the retained form
   * (if any), then the adhoc URL values, then the posted values.
   */
  private void renderFormInternal()
  {
    try
    {
      // Each later putAll overwrites earlier keys. Example: retained dTitle=A, URL dTitle=B and
      // posted dTitle=C produce the default C.
      Map<String, Serializable> defaultValues = new HashMap<String, Serializable>();

      Map<String, Serializable> retainedFormValues = null;
      // A retained-form lookup needs both IDs. If the lookup returns null, a warning is added but
      // rendering goes on with the other defaults.
      if (m_DisBatchId != null && m_DisFormId != null)
      {
        retainedFormValues = DisCheckinNewSessionBean.getCurrentInstance().getRetainedFormValues(m_DisBatchId, m_DisFormId);
        if (retainedFormValues == null)
          MessageUtils.addWccWarningMessage(DisBundle.class, "ERROR_MESSAGE_RETAINED_FORM_NOT_FOUND");
      }

      if (retainedFormValues != null)
        defaultValues.putAll(retainedFormValues);

      // 1) Retained form values.
      // 2) Replaced by adhoc default values specified as URL parameters.
      // 3) Replaced by posted values.
      if (m_AdhocValues != null)
        defaultValues.putAll(m_AdhocValues);
      
      if (m_PostedValues != null)
        defaultValues.putAll(m_PostedValues);

      // Generate the Form, but do not apply a filter.
      Form form = FormManager.getInstance().getUploadForm(m_Profile, m_Folder, defaultValues, null);

      // A null form leaves m_FormDefined unchanged and the dynamic form bean without a new form.
      if (form != null)
      {
        m_FormDefined = true;
        m_DynamicFormBean.setForm(form);

        // Hide those fields specified by the comma-delimited parameter.
        List<String> hiddenFields = DisHelper.getHiddenFields(m_DisHiddenFields);
        // Fields are hidden after setForm, on the same Form instance the bean now holds.
        if (hiddenFields != null)
          form.hideFields(hiddenFields);
      }
    }
    catch (Exception exp)
    {
      // Only exceptions that map to a user error produce a message; any other exception leaves the
      // form undefined with no message.
      WccException userError = WccExceptionHandler.getUserError(exp);
      if (userError != null)
        MessageUtils.addWccErrorMessage(DisBundle.class, "ERROR_MESSAGE_NO_CHECKIN_NEW_FORM", m_Profile.getDpName());
    }
  }

  /**
   * Builds a script that creates returnObj with operation 'validateComplete' and the validated
   * flag. hdaString, batchId and formId are added only when validation passed and an HDA string
   * exists. The HDA string is escaped to fit a double-quoted literal, and the callback name is
   * escaped by DisHelper to fit single quotes. Example: batch 7 and form 3 add "returnObj.batchId
   * = 7;returnObj.formId = 3;".
   */
  private String generateJavaScript(boolean validated,
                                    String hdaString,
                                    Integer batchId,
                                    Integer formId)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("var returnObj = new Object();");
    sb.append("returnObj.operation = 'validateComplete';");
    sb.append("returnObj.validated = ");
    sb.append(validated ? "true;" : "false;");

    if (validated && hdaString != null)
    {
      sb.append("returnObj.hdaString = \"");
      sb.append(StringEscapeUtils.escapeJavaScript(hdaString));
      sb.append("\";");

      // This is generated so long as hdaString is non null
      if (batchId != null)
      {
        sb.append("returnObj.batchId = ");
        sb.append(batchId);
        sb.append(";");
      }
      
      // This is generated so long as hdaString is non null
      if (formId != null)
      {
        sb.append("returnObj.formId = ");
        sb.append(formId);
        sb.append(";");
      }
    }

    sb.append("oracle.wcc.adf.dis._invokeDisCallback('");
    sb.append(DisHelper.escapeDisCallback(getDisCallback()));
    sb.append("', returnObj);");

    // At FINEST level the full script is logged, including the serialized binder content.
    s_Logger.log(Level.FINEST, " ### script = ", sb.toString());
    return sb.toString();
  }

  /** The callback string passed in. null if none. */
  private String m_DisCallback;
  /** The hide fields passed in. null if none. */
  private String m_DisHiddenFields;
  /** The value of the "dpTriggerValue" parameter, if present. */
  private String m_DpTriggerValue;

  /** The batch ID stored in the bean. */
  private Integer m_BatchIdForValidation;
  
  /** The parent folder FFolderGUID. */
  private String m_ParentFolderGUID;
  
  /** The value of the "disBatchId" parameter, if present. */
  private Integer m_DisBatchId;
  /** The value of the "disFormId" parameter, if present. */
  private Integer m_DisFormId;
  /** The value of the "disDeferRenderForm" parameter, if present. */
  private Boolean m_DisDeferRenderForm;

  /**
   * Resolved from the request in setupPage. While it is null no form is built, and
   * renderFormInternal uses its name in the error message.
   */
  private Profile m_Profile;
  /**
   * Optional. Its GUID becomes the parent of the validated revision and is compared with the
   * request folder in setUrlDOriginalName.
   */
  private Folder m_Folder;
  /**
   * Set to true when the form is successfully defined.
   */
  private boolean m_FormDefined = false;

  /**
   * The set of adhoc parameters passed in on the URL, or null if none. The
   * use case is for input fields specifying default values (over-written by
   * posted values).
   */
  private HashMap<String, Serializable> m_AdhocValues;

  /**
   * The set of values posted via the client "parameterSet", or null if none.
   */
  private HashMap<String, Serializable> m_PostedValues;

  /** The dynamic form bean. */
  private DynamicFormBean m_DynamicFormBean;

  /** Implements the getter for the URL parameter. */
  private String m_TriggerParameter = null;
  /** Implements the getter for the URL parameter. */
  private String m_UrlDOriginalName = null;
  /** The original name as resolved from the request parameters. */
  private String m_ResolvedDOriginalName = null;

  /** The key/value set of additional parameters passed in via the client javascript. */
  private HashMap<String, String> m_DisParameterSetOne = null;
  /**
   * The key/value set of additional parameters passed in via the client
   * javascript, which are added as local data to the response binder.
   */
  private HashMap<String, String> m_DisParameterSetTwo = null;
}
