/*
 * Backs a view-scoped JSF page that checks in a new revision of an existing document inside a DIS
 * client iframe. All setup happens once, in the constructor: it reads request parameters, resolves
 * the revision from the request, builds the check-in form with URL defaults and tells the client
 * the iframe can be resized. The client later supplies extra parameters with passAdditionalParams
 * and calls validateForm. validateForm validates a writable copy of the revision as an existing
 * document and returns the serialized response binder through the client callback.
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

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.servlet.http.HttpServletRequest;

import oracle.adf.view.rich.render.ClientEvent;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.impl.DataFactoryImpl;
import oracle.stellent.ridc.model.serialize.HdaBinderSerializer;
import oracle.wcc.adf.model.DocumentManager;
import oracle.wcc.adf.model.Revision;
import oracle.wcc.adf.model.WccException;
import oracle.wcc.adf.model.WccLogger;
import oracle.wcc.adf.model.form.Form;
import oracle.wcc.adf.model.form.FormManager;
import oracle.wcc.adf.model.impl.Profiler;
import oracle.wcc.adf.vc.DynamicFormBean;
import oracle.wcc.adf.vc.WccExceptionHandler;
import oracle.wcc.adf.vc.resource.DisBundle;
import oracle.wcc.adf.vc.util.CollectionUtils;
import oracle.wcc.adf.vc.util.JsfUtils;
import oracle.wcc.adf.vc.util.MessageUtils;
import oracle.wcc.adf.vc.util.UrlUtils;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * A JSF backing bean for the Check In Revision page, used in the DIS Checkin
 * Flow.
 * 
 * The bean is referenced through view scope
 * (<code>viewScope.disCheckinRevisionBean</code>).
 */
public class DisCheckinRevisionBean implements java.io.Serializable
{
  /**
   * Passed unchanged, together with the null height below, to the onload callback generator.
   */
  private static final Integer PAGE_MINIMUM_WIDTH = 510;
  private static final Integer PAGE_MINIMUM_HEIGHT = null;

  private static final WccLogger s_Logger = WccLogger.getLogger();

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
    // m_TriggerParameter is never assigned in this class and the setter ignores its argument, so
    // this returns null.
    return m_TriggerParameter;
  }

  public String getDisCallback()
  {
    return m_DisCallback;
  }

  public Revision getRevision()
  {
    return m_Revision;
  }

  public DynamicFormBean getDynamicFormBean()
  {
    return m_DynamicFormBean;
  }

  public boolean isFormDefined()
  {
    return m_FormDefined;
  }

  /**
   * Invoked via client event to pass in additional parameters. This handles
   * two additional parameters which are "parameterSetOne" and
   * "parameterSetTwo".
   */
  public void passAdditionalParams(ClientEvent clientEvent)
  {
    Profiler.captureEventHandler();

    Map<String, Object> params = clientEvent.getParameters();
    if (params != null)
    {
      // Both sets replace earlier values on each call. No batch is read here, so this page never
      // retains forms.
      m_DisParameterSetOne = DisHelper
          .sanitizeAdditionalParameters(CollectionUtils.asHashMap((Map<String, String>) params.get("parameterSetOne")));
      m_DisParameterSetTwo = DisHelper
          .sanitizeAdditionalParameters(CollectionUtils.asHashMap((Map<String, String>) params.get("parameterSetTwo")));
    }
  }

  /**
   * Performs validation on the input form. The user agent script can determine
   * if the checkin can proceed based on the <code>validated</code> flag which is
   * <code>true</code> if validation was successful.
   */
  public void validateForm(ActionEvent actionEvent)
  {
    Profiler.captureEventHandler();

    try
    {
      // With these defaults, a failed validation still sends a callback with validated=false.
      boolean validated = false;
      String hdaString = null;

      if (isFormDefined())
      {
        if (m_DynamicFormBean.validateForm())
        {
          // Update the Revision from the Field Values in the Form.
          Form form = m_DynamicFormBean.getForm();

          // Work on a writable copy of the checkin revision.
          Revision revision = (Revision) getRevision().createWritableCopy();
          // Form values are applied to the copy, so each validation starts from m_Revision as it
          // was loaded in the constructor.
          form.updateRevision(revision);

          // false makes the validation treat this as a revision of an existing document.
          // m_DisParameterSetOne is null until passAdditionalParams has run.
          boolean newDocument = false;
          DocumentManager.Validation validation = m_DynamicFormBean.validateRevision(revision, newDocument, m_DisParameterSetOne);
          if (validation.isValid())
          {
            validated = true;

            DataBinder responseBinder = validation.getResponseBinder();
            // The parameterSetTwo entries are added as local data to the binder that is returned
            // to the client.
            if (m_DisParameterSetTwo != null)
            {
              for (Map.Entry<String, String> entry : m_DisParameterSetTwo.entrySet())
                responseBinder.putLocal(entry.getKey(), entry.getValue());
            }

            // Convert binder to string
            try
            {
              StringWriter sw = new StringWriter();
              // If serialization fails, hdaString stays null and the script reports validated=true
              // without an hdaString.
              new HdaBinderSerializer("UTF-8", new DataFactoryImpl()).serializeBinder(sw, responseBinder);
              hdaString = sw.toString();
            }
            catch (IOException e)
            {
              WccExceptionHandler.handleException(e);
            }
          }
        }
      }

      String script = generateJavaScript(validated, hdaString);
      JsfUtils.invokeJavaScript(script);
    }
    catch (Exception exp)
    {
      // When an exception reaches this point, no callback script is sent.
      WccExceptionHandler.handleException(exp);
    }
  }

  /**
   * CONSTRUCTOR: Construct a Form using the dID given on the URL.
   */
  public DisCheckinRevisionBean()
  {
    s_Logger.log(Level.FINE, "constructor");
    // An expired page returns before any setup: no form is built, m_DynamicFormBean stays null and
    // no callback script is sent.
    if (DisHelper.isPageExpired())
      return;

    // This bean takes no retained or posted values, so these URL defaults are the only default
    // source for the form.
    m_DefaultValues = new HashMap<String, Serializable>();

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

      // Do not set these (the revision is picked up
      // during processing below).
      if ("disCallback".equals(paramName))
        m_DisCallback = paramValue;
      else if ("disHiddenFields".equals(paramName))
        m_DisHiddenFields = paramValue;
      else if ("dID".equals(paramName))
      {
        // Do nothing (discard). The revision is resolved from the request below.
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
        // A remaining parameter becomes a default only when DisHelper allows its name and its
        // value is non-null.
        if (paramValue != null && DisHelper.isUrlDefaultAllowed(paramName))
        {
          // Use the parameter as a default value for the form.
          m_DefaultValues.put(paramName, paramValue);

          s_Logger.log(Level.FINEST, "Adhoc parameter: ", paramName, " = ", paramValue);
        }
      }
    }

    m_DynamicFormBean = new DynamicFormBean();
    // The expression must match the view-scope name of this bean so that the page bindings resolve
    // to this DynamicFormBean.
    m_DynamicFormBean.setDynamicFormBeanExpression("viewScope.disCheckinRevisionBean.dynamicFormBean");

    DisHelper.processLocalizationPreferences();
    // A null revision means no form is built and the callback reports ERROR.
    m_Revision = UrlUtils.getRevisionFromRequest();
    if (m_Revision != null)
    {
      try
      {
        // Resolve the Form, using the 'm_DefaultValues' specified on the URL.
        // Do not apply filtering.
        Form form = FormManager.getInstance().getCheckInForm(m_Revision, m_DefaultValues);

        // A null form leaves m_FormDefined false, so validateForm later always answers
        // validated=false.
        if (form != null)
        {
          m_FormDefined = true;
          m_DynamicFormBean.setForm(form);

          // Hide those fields specified by the comma-delimited parameter.
          List<String> hiddenFields = DisHelper.getHiddenFields(m_DisHiddenFields);
          if (hiddenFields != null)
            form.hideFields(hiddenFields);
        }
      }
      catch (Exception exp)
      {
        // Only exceptions that map to a user error produce a message; others leave the form
        // undefined with no message.
        WccException userError = WccExceptionHandler.getUserError(exp);
        if (userError != null)
          MessageUtils.addWccErrorMessage(DisBundle.class, "ERROR_MESSAGE_NO_CHECKIN_REVISION_FORM");
      }
    }

    // Notify the DIS client that the iframe can be resized.
    DisHelper.RenderStatus status = m_FormDefined ? DisHelper.RenderStatus.SUCCESS : DisHelper.RenderStatus.ERROR;
    // The status is decided only by whether a form was built in this constructor.
    String script = DisHelper.generateOnloadCallback(status, PAGE_MINIMUM_WIDTH, PAGE_MINIMUM_HEIGHT, getDisCallback());

    JsfUtils.invokeJavaScript(script);

  }

  /**
   * Same script shape as the new-document page, but without batchId or formId. The HDA string is
   * escaped for a double-quoted literal and the callback name for single quotes.
   */
  private String generateJavaScript(boolean validated, String hdaString)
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
    }

    sb.append("oracle.wcc.adf.dis._invokeDisCallback('");
    sb.append(DisHelper.escapeDisCallback(getDisCallback()));
    sb.append("', returnObj);");

    s_Logger.log(Level.FINEST, " ### script = ", sb.toString());
    return sb.toString();
  }

  /** The callback string passed in. null if none. */
  private String m_DisCallback;
  /** The hidden fields string passed in. null if none. */
  private String m_DisHiddenFields;

  /**
   * Loaded from the request in the constructor and never replaced afterwards; each validation
   * works on a writable copy of it.
   */
  private Revision m_Revision;
  /**
   * Set to true when the form is successfully defined.
   */
  private boolean m_FormDefined = false;
  /** The set of default values passed in on the URL. */
  private HashMap<String, Serializable> m_DefaultValues;
  /** The dynamic form bean. */
  private DynamicFormBean m_DynamicFormBean;
  /** Implements the getter for the URL parameter. */
  private String m_TriggerParameter = null;
  /** The key/value set of additional parameters passed in via the client javascript (set #1). */
  private HashMap<String, String> m_DisParameterSetOne = null;
  /** The key/value set of additional parameters passed in via the client javascript (set #2). */
  private HashMap<String, String> m_DisParameterSetTwo = null;
}
