/*
 * Backs the DIS folder-information dialog. The constructor reads disCallback and the localization
 * parameters, resolves the folder named by the request, and reports renderComplete with SUCCESS or
 * ERROR. The URL setters rerun that resolution only when the requested GUID or path differs from
 * the last resolved one. A resolved non-library folder is pushed into the shared FolderInfoBean in
 * DIS mode, and its metadata-update capability is recorded. The save, cancel and
 * checkUnsavedChanges handlers read that bean's dirty state and answer the DIS client with
 * dismissHostControl or checkChangeComplete scripts, while the resolved GUID serves as the
 * folder-defined flag.
 */
package oracle.wcc.adf.vc.dis;

import java.io.Serializable;
import java.util.logging.Level;

import javax.faces.component.UIComponent;
import javax.faces.event.ActionEvent;

import oracle.wcc.adf.model.CapabilitiesManager;
import oracle.wcc.adf.model.Folder;
import oracle.wcc.adf.model.WccLogger;
import oracle.wcc.adf.model.impl.Profiler;
import oracle.wcc.adf.model.util.StringUtils;
import oracle.wcc.adf.vc.FolderInfoBean;
import oracle.wcc.adf.vc.WccExceptionHandler;
import oracle.wcc.adf.vc.resource.DisBundle;
import oracle.wcc.adf.vc.util.JsfUtils;
import oracle.wcc.adf.vc.util.MessageUtils;
import oracle.wcc.adf.vc.util.UrlUtils;

/**
 * DIS folder information backing bean implementation.
 */

public class DisFolderInfoBean implements Serializable
{
  private static final Integer PAGE_MINIMUM_WIDTH = 545;
  /**
   * A null height makes generateOnloadCallback leave minHeight out of the script, so only the
   * width of 545 is sent.
   */
  private static final Integer PAGE_MINIMUM_HEIGHT = null;
  
  /**
   * Common Wcc logger.
   */
  private static final WccLogger s_Logger = WccLogger.getLogger();

  private String m_TriggerParameter = null;

  private String m_DisCallback;

  /**
   * Last values given to the URL setters, with empty strings stored as null.
   */
  private String m_UrlFFolderGUID;
  private String m_UrlPath;

  /**
   * Set only by a successful non-library lookup in updateFolderSetup; a non-null GUID is what
   * makes isFolderDefined true.
   */
  private String m_ResolvedFFolderGUID;
  private String m_ResolvedPath;

  /**
   * Taken from the FolderInfoBean's UPDATE_METADATA capability once a folder resolves; false until
   * then.
   */
  private boolean m_Updatable = false;

  public DisFolderInfoBean()
  {
    s_Logger.log(Level.FINE, "constructor");
    if (DisHelper.isPageExpired())
      return;

    // All four start as null, so the setters' change checks compare against "nothing resolved"
    // until updateFolderSetup succeeds.
    m_UrlFFolderGUID = null;
    m_UrlPath = null;
    m_ResolvedFFolderGUID = null;
    m_ResolvedPath = null;

    // Get the DIS page parameters.

    m_DisCallback = (String) JsfUtils.resolveExpression("#{param.disCallback}");

    // Get the localization preferences from the request parameters and store
    // them in the session.

    DisHelper.processLocalizationPreferences();

    // Do a dynamic lookup to see if the urlFolder is valid/exists, and update
    // the resolved folder.
    updateFolderSetup();
  }

  // The trigger parameter setter ignores its value; the getter always
  // returns null.

  public void setTriggerParameter(String triggerParameter)
  {
  }

  public String getTriggerParameter()
  {
    return m_TriggerParameter;
  }

  public String getDisCallback()
  {
    return m_DisCallback;
  }

  /**
   * Empty input is stored as null, and resolution reruns only on a change. With resolved GUID A,
   * setting A does nothing, setting B re-resolves, and setting "" (now null) re-resolves because a
   * folder was resolved. The lookup itself reads the folder from the request, not from this value.
   */
  public void setUrlFFolderGUID(String urlFFolderGUID)
  {
    s_Logger.log(Level.FINE, "ENTER");
    assert urlFFolderGUID != null;
    urlFFolderGUID = StringUtils.normalizeEmptyStringToNull(urlFFolderGUID);
    m_UrlFFolderGUID = urlFFolderGUID;

    // Detect changes in the urlFFolder and resolve the folder.
    if (((urlFFolderGUID != null) && (!urlFFolderGUID.equals(m_ResolvedFFolderGUID)))
        || ((urlFFolderGUID == null) && (m_ResolvedFFolderGUID != null)))
    {
      updateFolderSetup();
    }
  }

  public String getUrlFFolderGUID()
  {
    return m_UrlFFolderGUID;
  }

  /**
   * Uses the same change rule as setUrlFFolderGUID, but compares against the resolved path instead
   * of the GUID.
   */
  public void setUrlPath(String urlPath)
  {
    s_Logger.log(Level.FINE, "ENTER");
    assert urlPath != null;
    urlPath = StringUtils.normalizeEmptyStringToNull(urlPath);
    m_UrlPath = urlPath;

    // Detect changes in the urlPath and resolve the folder.
    if (((urlPath != null) && (!urlPath.equals(m_ResolvedPath)))
        || ((urlPath == null) && (m_ResolvedPath != null)))
    {
      updateFolderSetup();
    }
  }

  public String getUrlPath()
  {
    return m_UrlPath;
  }

  public boolean isFolderDefined()
  {
    return (m_ResolvedFFolderGUID != null);
  }

  public boolean isUpdatable()
  {
    return m_Updatable;
  }

  /**
   * Commits only when the bean is dirty, and a clean form counts as success. If
   * commitFolderChanges returns false, no script is sent and the dialog stays open. Any exception
   * goes to WccExceptionHandler.
   */
  public void save(ActionEvent actionEvent)
  {
    Profiler.captureEventHandler();
    try
    {
      // Get the current folder information bean and the event originator.

      UIComponent component = actionEvent.getComponent();
      FolderInfoBean folderInfoBean = FolderInfoBean.getCurrentInstance();
      boolean success = true;

      // If the fields are dirty then commit the change and check the result.

      if (folderInfoBean.isDirty())
        success = folderInfoBean.commitFolderChanges(component);

      // If there were no errors then ask the DIS client to dismiss the host
      // control.
      if (success)
      {
        String script = generateJavaScript(DisHelper.OPERATION_DISMISSHOSTCONTROL, false);
        JsfUtils.invokeJavaScript(script);
      }
    }
    catch (Exception exp)
    {
      WccExceptionHandler.handleException(exp);
    }
  }

  /**
   * Always asks the client to dismiss the dialog. isChanged is passed along, but
   * generateJavaScript writes unsavedChanges only for checkChangeComplete, so the dismiss script
   * does not carry it.
   */
  public void cancel(ActionEvent actionEvent)
  {
    Profiler.captureEventHandler();
    try
    {
      // Get the changed state of the current folder information bean.

      FolderInfoBean folderInfoBean = FolderInfoBean.getCurrentInstance();
      boolean isChanged = folderInfoBean.isDirty();

      // Generate and invoke the callback to the Desktop Integration Suite.

      String script = generateJavaScript(DisHelper.OPERATION_DISMISSHOSTCONTROL, isChanged);
      JsfUtils.invokeJavaScript(script);
    }
    catch (Exception exp)
    {
      WccExceptionHandler.handleException(exp);
    }
  }

  public void checkUnsavedChanges(ActionEvent actionEvent)
  {
    Profiler.captureEventHandler();
    try
    {
      // Only a defined folder can have unsaved changes.
      boolean isChanged = false;
      // Without a resolved folder the FolderInfoBean is not consulted, and the reply reports no
      // unsaved changes.
      if (isFolderDefined())
      {
        // Get the current folder's changed state.
        FolderInfoBean folderInfoBean = FolderInfoBean.getCurrentInstance();
        isChanged = folderInfoBean.isDirty();
      }
      s_Logger.log(Level.FINEST, "@@@ folder is ", isChanged ? "dirty" : "clean");

      // Generate and invoke the callback to the Desktop Integration Suite.
      String script = generateJavaScript(DisHelper.OPERATION_CHECKCHANGECOMPLETE, isChanged);
      JsfUtils.invokeJavaScript(script);
    }
    catch (Exception exp)
    {
      WccExceptionHandler.handleException(exp);
    }
  }

  /**
   * Clears the resolved state first, so a missing folder or a library leaves the folder undefined
   * and sends status ERROR ('1'). Only a non-library folder yields SUCCESS. A new renderComplete
   * script is queued on every call, including each re-resolution triggered by a setter.
   */
  private void updateFolderSetup()
  {
    m_ResolvedFFolderGUID = null;
    m_ResolvedPath = null;
    m_Updatable = false;

    Folder folder = UrlUtils.getFolderFromRequest(true);
    if (folder != null)
    {
      if (folder.isLibrary())
        MessageUtils.addWccErrorMessage(DisBundle.class,
            "ERROR_MESSAGE_FFOLDERGUID_SHOULD_NOT_BE_A_LIBRARY");
      else
      {
        m_ResolvedFFolderGUID = folder.getFFolderGUID();
        m_ResolvedPath = folder.getPath();

        // Populate the "selected folder" property on the FolderInfoBean. Set
        // DIS mode on.

        FolderInfoBean fldInfoBean = FolderInfoBean.getCurrentInstance();
        fldInfoBean.setSelectedFolder(folder);
        fldInfoBean.setDisMode(true);

        // Update "updatability" of the folder.
        m_Updatable = Boolean.TRUE.equals(fldInfoBean.getCapabilities().get(
            CapabilitiesManager.Capability.UPDATE_METADATA.toString()));
      }
    }
    // Generate and invoke the JavaScript for the onload callback.
    DisHelper.RenderStatus status = isFolderDefined() ? DisHelper.RenderStatus.SUCCESS : DisHelper.RenderStatus.ERROR;
    String script = DisHelper.generateOnloadCallback(status, PAGE_MINIMUM_WIDTH, PAGE_MINIMUM_HEIGHT, getDisCallback());
    JsfUtils.invokeJavaScript(script);
  }

  /**
   * Builds the reply object for the given operation. unsavedChanges is emitted only for
   * checkChangeComplete, e.g. true gives returnObj.unsavedChanges = true;, and it comes before the
   * _invokeDisCallback call with the escaped callback name.
   */
  private String generateJavaScript(String operation, boolean unsavedChanges)
  {
    assert (operation != null);
    StringBuilder sb = new StringBuilder();
    sb.append("var returnObj = new Object();");
    sb.append("returnObj.operation = '" + operation + "';");
    if (operation.equals(DisHelper.OPERATION_CHECKCHANGECOMPLETE))
    {
      sb.append("returnObj.unsavedChanges = ");
      sb.append(unsavedChanges ? "true;" : "false;");
    }
    sb.append("oracle.wcc.adf.dis._invokeDisCallback('");
    sb.append(DisHelper.escapeDisCallback(getDisCallback()));
    sb.append("', returnObj);");
    s_Logger.log(Level.FINEST, " ### script = ", sb.toString());
    return sb.toString();
  }
}
